/*
 * Builds the request form used for caching a POST. The superclass's transformation runs first. The
 * body is then replaced by the original body with every filter pattern removed and the text
 * lower-cased, the Content-Length header is dropped, and the '&'-separated inputs can be sorted.
 */
package com.velledex.common.config;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;

import java.text.ParseException;
import java.util.Arrays;

public class CachePostConfig extends CachedRequestConfig {
  private static final long serialVersionUID = 7240438988087304063L;
  private String[] filterBodyPatterns;
  private boolean sortInputs = false;

  @Override
  public HttpRequest apply(HttpRequest req) throws ParseException {
    HttpRequest newReq = super.apply(req);
    // The body is read from the original request, not from newReq, then filtered and lower-cased
    // before it is encoded with getBytes().
    newReq.setBody(filterBody(req.getBodyString()).toLowerCase().getBytes());
    // No content length.
    newReq.getHeaders().removeHeader(HttpHeaders.HeaderName.CONTENT_LENGTH);
    if (this.sortInputs) {
      String bodyStr = newReq.getBodyString();
      // For example "b=2&a=1" splits into "b=2" and "a=1", sorts to "a=1", "b=2", and is rebuilt
      // as "a=1&b=2&", since '&' follows every input including the last.
      String[] inputs = bodyStr.split("&");
      Arrays.sort(inputs);
      StringBuilder builder = new StringBuilder();
      for (String input : inputs) {
        builder.append(input).append('&');
      }
      newReq.setBody(builder.toString().getBytes());
    }
    return newReq;
  }

  /**
   * @param filterBodyPatterns the filterBodyPatterns to set
   */
  public void setFilterBodyPatterns(String[] filterBodyPatterns) {
    this.filterBodyPatterns = filterBodyPatterns;
  }

  /**
   * Patterns removed from the body of the POST.
   */
  public String[] getFilterBodyPatterns() {
    return filterBodyPatterns;
  }

  /**
   * @param sortInputs the sortInputs to set
   */
  public void setSortInputs(boolean sortInputs) {
    this.sortInputs = sortInputs;
  }

  /**
   * Whether the "&amp;"-separated post inputs are sorted.
   */
  public boolean isSortInputs() {
    return sortInputs;
  }

  public String filterBody(String bodyStr) {
    if (this.filterBodyPatterns != null && bodyStr != null) {
      for (int i = 0; i < this.filterBodyPatterns.length; i++) {
        // Each pattern is a regular expression applied in array order, so later patterns see
        // earlier removals. For example "ts=[0-9]+" turns "a=1&ts=123" into "a=1&".
        bodyStr = bodyStr.replaceAll(this.filterBodyPatterns[i], "");
      }
    }
    return bodyStr;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());
    sb.append("filter=");
    sb.append(Arrays.toString(this.filterBodyPatterns));
    return sb.toString();
  }

}
