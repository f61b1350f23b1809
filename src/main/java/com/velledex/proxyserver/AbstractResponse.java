package com.velledex.proxyserver;

import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.http.message.ResponseInfo;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Handles an origin's response to a request as its bytes arrive in the client's buffer: the
 * header block is parsed first, then the body passes. Subclasses hook the headers, the end of
 * the body and the end of the exchange.
 */
public abstract class AbstractResponse {

    protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(AbstractResponse.class.getSimpleName());

    protected final HttpRequest request;
    protected final ResponseInfo responseInfo;
    protected final ResponseModel response;
    /** Whether the origin's bytes go on to the client as they come. */
    protected boolean passThrough = true;
    protected boolean complete;

    protected AbstractResponse(HttpRequest request, ResponseInfo responseInfo) {
        this.request = request;
        this.responseInfo = responseInfo;
        this.response = new ResponseModel(request, 0, null);
    }

    /**
     * Takes the bytes in session from its offset: the header block while it is not parsed, the
     * body after. status is the result of the read that brought them; below 0 the origin closed.
     */
    public void processResponse(int status, ResponseBuffer session) throws IOException, ParseException {
        if (!response.isBodyBuffered()) {
            InputStream inputStream = session.getInputStream();
            response.parse(inputStream, responseInfo, logger, null, this);
        }
        finishResponse(status, session);
    }

    /** The session's bytes are done with; a body without a length ends when the origin closes. */
    protected void finishResponse(int status, ResponseBuffer session) {
        session.setOffset(0);
        if (status < 0 && !complete && response.isBodyBuffered()) {
            onRequestComplete(response, responseInfo.contentLength);
        }
    }

    public boolean isPassThrough() {
        return passThrough;
    }

    public void onHeaders(ResponseModel response) {
    }

    public void onRequestComplete(ResponseModel response, int contentLength) {
        complete = true;
    }

    public void onFinish(int status) {
        if (logger.isDebugEnabled()) {
            logger.debug("Finished " + request.line + " status=" + status);
        }
    }

    /** Whether the response is written to the cache. */
    public boolean isStorable() {
        return false;
    }
}
