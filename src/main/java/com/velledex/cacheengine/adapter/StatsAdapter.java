/*
 * Feeds a ListView with a mixed list held in the public rows list: String entries become section
 * headers, a TotalsRow becomes one summary block, and CacheStats entries become either per-account
 * or per-domain rows. getItemViewType classifies each entry by its runtime type, RowType maps that
 * code back to a case, and getView inflates or reuses the matching layout and fills it with
 * formatted byte counts, durations and ratios. Callers must set context and fill rows before the
 * list binds, then call notifyDataSetChanged to redraw; account rows also write the shared
 * percentSaved field while binding.
 */
package com.velledex.cacheengine.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velledex.cacheengine.report.TotalsRow;
import com.velledex.resources.R;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.CacheStats;
import com.velledex.settings.TextUtils2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

// Adapter for the statistics list: section headers, a totals row, and per-account and per-domain rows

public final class StatsAdapter extends BaseAdapter
{
  /**
   * Row kinds with codes 0 to 3; getViewTypeCount returns the number of constants, so the codes
   * must stay contiguous from 0 for the list to accept them as view types.
   */
  public enum RowType
  {
    HEADER(0),
    ACCOUNT_ROW(1),
    DOMAIN_ROW(2),
    TOTAL_ROW(3);

    public final int code;

    RowType(int code){
      this.code = code;
    }

    /**
     * Linear search over the constants; returns null when no constant carries the given code.
     */
    public static RowType fromCode(int code){
      for (RowType type : RowType.values()) {
        if (type.code == code) {
          return type;
        }
      }
      return null;
    }
  }

  /**
   * Formats the speedup ratio with a grouping separator and exactly one decimal, so 2 prints as
   * "2.0" and 1234.56 as "1,234.6".
   */
  private final DecimalFormat oneDecimalFormat = new DecimalFormat("#,##0.0");
  /**
   * Formats the rounded whole-number percentage, so 30 prints as "30".
   */
  private final DecimalFormat shortDecimalFormat = new DecimalFormat("###.##");

  /**
   * Scratch value shared across binds: each account row overwrites it and then reads it within the
   * same call.
   */
  private long percentSaved = 0;

  /**
   * Must be set before the first getView, since every layout inflation goes through it.
   */
  public Context context;
  /**
   * Entries are String, TotalsRow or CacheStats; getCount treats a null list as empty.
   */
  public List<Object> rows = new ArrayList<>();

  /**
   * Only delegates; callers change rows and then call this so the list rebinds.
   */
  @Override
  public void notifyDataSetChanged(){
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount(){
    return rows != null ? rows.size() : 0;
  }

  @Override
  public Object getItem(int index){
    return rows.get(index);
  }

  @Override
  public long getItemId(int position){
    // Uses the position as the id, so an entry's id changes when rows are inserted or removed
    // before it.
    return position;
  }

  /**
   * Caches a row's TextViews in the view tag so recycled views skip findViewById; headers use only
   * titleView, account and domain rows use all five, and the totals row uses none.
   */
  public final class ViewHolder {
    public TextView titleView;
    public TextView line1View;
    public TextView line2View;
    public TextView line3View;
    public TextView line4View;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent){

    // ListView only hands back a convertView created for the same view type, which is what lets
    // each case below cast and reuse it.
    final RowType type = RowType.fromCode(getItemViewType(position));
    ViewHolder holder;

    switch (type){
      case HEADER:
        // Header rows are always inflated fresh
        convertView = LayoutInflater.from(context).inflate(R.layout.list_header, parent, false);
        holder = new ViewHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.header_text_view);
        convertView.setTag(holder);

        String title = (String) getItem(position);
        // The three top-level titles, matched ignoring case, get 30sp text; other headers keep the
        // layout's size, and the larger size cannot carry over to them.
        if ((title.equalsIgnoreCase("App Statistics") ||
                (title.equalsIgnoreCase("Totals")) ||
                (title.equalsIgnoreCase("Cached Domains")))){
          holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        }
        holder.titleView.setText(title);
        break;

      case TOTAL_ROW:

        // The totals layout is reused without a holder, so each bind looks every id up again with
        // findViewById.
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.debug_totals_row, parent, false);
        }

        final TotalsRow totals = (TotalsRow)rows.get(position);
        final int childViewCount = ((ViewGroup)convertView).getChildCount();
        // Only the video savings title has no branch below, so it keeps the text from the layout;
        // every other listed view is overwritten on each bind.
        final int[] textViewIds = { R.id.textView10, R.id.textView11, R.id.textView12, R.id.textView20, R.id.textView21, R.id.textView30, R.id.textView31, R.id.textView40, R.id.textView41,
                R.id.textView50, R.id.textView51, R.id.textView60, R.id.textView61, R.id.textView70, R.id.textView71, R.id.textView80, R.id.textView81, R.id.textView90, R.id.textView91,
                R.id.debug_totals_row_video_savings_title, R.id.debug_totals_row_video_savings_requests_throttled, R.id.debug_totals_row_video_savings_bytes_saved};

        TextView textView;

        for (int i = 0; i < textViewIds.length; i++)
        {
          textView = (TextView)convertView.findViewById(textViewIds[i]);
          int viewId = textViewIds[i];
          if (viewId == R.id.textView10){
            textView.setText(totals.accountCount + " total");
          } else if (viewId == R.id.textView11) {
            textView.setText(totals.activeAccountCount + " active");
          } else if (viewId == R.id.textView12){
            textView.setText(totals.fileCount + " files");
          } else if (viewId == R.id.textView20){
            textView.setText(ByteFormat.formatBytes(totals.httpBytes) + " http");
          } else if (viewId == R.id.textView21){
            textView.setText(ByteFormat.formatBytes(totals.httpsBytes) + " https");
          } else if (viewId == R.id.textView30){
            textView.setText(ByteFormat.formatBytes(totals.totalBytes) + " total");
          } else if (viewId == R.id.textView31){
            textView.setText(ByteFormat.formatBytes(totals.totalBytesFromCache) + " from cache");
          } else if (viewId == R.id.textView40){
            textView.setText(ByteFormat.formatBytes(totals.cacheableBytes) + " total");
          } else if (viewId == R.id.textView41){
            textView.setText(ByteFormat.formatBytes(totals.cacheableBytesFromCache) + " from cache");
          } else if (viewId == R.id.textView50){
            textView.setText(ByteFormat.formatBytes(totals.trackedBytes) + " total");
          } else if (viewId == R.id.textView51){
            textView.setText(ByteFormat.formatBytes(totals.trackedBytesFromCache) + " from cache");
          } else if (viewId == R.id.textView60){
            textView.setText(ByteFormat.formatBytes(totals.networkBytes) + " from network");
          } else if (viewId == R.id.textView61){
            textView.setText(ByteFormat.formatBytes(totals.cachedBytes) + " from cache");
          } else if (viewId == R.id.textView70){
            textView.setText(totals.connectionCount + " count");
          } else if (viewId == R.id.textView71){
            textView.setText(TextUtils2.formatDuration(totals.connectionDuration) + " duration");

          } else if (viewId == R.id.textView80){
            textView.setText(totals.requestCount + " count");
          } else if (viewId == R.id.textView81){
            textView.setText(totals.requestsFromCache + " from cache");
          } else if (viewId == R.id.textView90){
            // Shows original and compressed sizes side by side, for example 10,000 and 4,000
            // bytes; the next view shows their difference, 6,000, as savings.
            textView.setText(ByteFormat.formatBytes(totals.originalBytes) + " -> " + ByteFormat.formatBytes(totals.compressedBytes));
          } else if (viewId == R.id.textView91){
            textView.setText(ByteFormat.formatBytes(totals.originalBytes - totals.compressedBytes) + " savings");
          } else if (viewId == R.id.debug_totals_row_video_savings_requests_throttled){
            textView.setText(totals.videoRequestsThrottled + " requests");
          } else if (viewId == R.id.debug_totals_row_video_savings_bytes_saved){
            textView.setText(ByteFormat.formatBytes(totals.videoBytesSaved) + " saved");
          }
        }

        break;

      case ACCOUNT_ROW:
        if (convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.list_domain_item, parent, false);
          holder = new ViewHolder();
          holder.titleView = (TextView) convertView.findViewById(R.id.domain_text_view);
          holder.line1View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental1);
          holder.line2View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental2);
          holder.line3View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental3);
          holder.line4View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental4);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        CacheStats cacheStats = (CacheStats)rows.get(position);
        holder.titleView.setText(cacheStats.getAccountName());

        // Network throughput is the bytes not served from cache divided by network seconds, e.g.
        // (2,000,000 − 500,000) / (3000 ms / 1000) = 500,000 bytes per second; it stays 0 when no
        // network time was recorded.
        double bytesPerSecondTotal = 0;
        if (cacheStats.getNetworkTime() > 0) bytesPerSecondTotal = (cacheStats.getTotalBytes() - cacheStats.getCachedBytes()) / ((double)cacheStats.getNetworkTime() / 1000);
        // Overall throughput over the total time, e.g. 2,000,000 / (2000 ms / 1000) = 1,000,000
        // bytes per second; the speedup line divides this by the network rate, giving 2.0X in this
        // example.
        double bytesPerSecondQueued = 0;
        if (cacheStats.getTotalTime() > 0) bytesPerSecondQueued = cacheStats.getTotalBytes() / ((double)cacheStats.getTotalTime() / 1000);

        // Cached share of total bytes, rounded to the nearest whole percent by adding 0.5 before
        // truncation: 1 cached of 8 total gives 12.5 + 0.5 = 13; either count at zero yields 0.
        if (cacheStats.getCachedBytes() > 0 && cacheStats.getTotalBytes() > 0) percentSaved = (long)(0.5 + 100 * (double)cacheStats.getCachedBytes() / (double)cacheStats.getTotalBytes());
        else percentSaved = 0;

        // Set visible on every bind so the Dups line shows whatever state the reused view was left
        // in.
        holder.line4View.setVisibility(View.VISIBLE);
        holder.line1View.setText("Bytes: " + ByteFormat.formatBytes( cacheStats.getCachedBytes()) + " cache " + ByteFormat.formatBytes(cacheStats.getTotalBytes()) + " total" + " (" + shortDecimalFormat.format(percentSaved) + "%)");
        holder.line2View.setText("Speedup: " + oneDecimalFormat.format(bytesPerSecondQueued / bytesPerSecondTotal) + "X");
        holder.line3View.setText("Cache: " + cacheStats.getCachedItemCount() +  " items " + ByteFormat.formatBytes(cacheStats.getCacheSize()));
        holder.line4View.setText("Dups: " + cacheStats.getDuplicateCount() +  " items " + ByteFormat.formatBytes(cacheStats.getDuplicateBytes()));

        break;

      case DOMAIN_ROW:
        if(convertView == null) {
          convertView = LayoutInflater.from(context).inflate(R.layout.list_domain_item, parent, false);
          holder = new ViewHolder();
          holder.titleView = (TextView) convertView.findViewById(R.id.domain_text_view);
          holder.line1View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental1);
          holder.line2View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental2);
          holder.line3View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental3);
          holder.line4View = (TextView) convertView.findViewById(R.id.debug_domain_textview_supplemental4);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        CacheStats cacheStatsSpecω = (CacheStats)rows.get(position);
        // Domain rows share the account layout but fill it from domain-level counters.
        holder.titleView.setText(cacheStatsSpecω.getDomainName());

        String line = "Bytes: " + ByteFormat.formatBytes( cacheStatsSpecω.getTransferredBytes()) + " total " + ByteFormat.formatBytes( cacheStatsSpecω.getCachedBytes()) + " from cache";
        // Line one grows to up to three lines: the compressed line is added only when uncompressed
        // bytes were recorded, and the video line only when video savings are positive.
        if (cacheStatsSpecω.getUncompressedBytes() > 0) line += "\nCompressed: " + ByteFormat.formatBytes(cacheStatsSpecω.getCompressedBytes()) + " actual " + ByteFormat.formatBytes(cacheStatsSpecω.getUncompressedBytes()) + " orig " + cacheStatsSpecω.getCompressedRequestCount() + " reqs " + cacheStatsSpecω.getCompressionLargerCount() + " larger";
        if (cacheStatsSpecω.getVideoBytesSaved() > 0) line += "\nVideo: " + cacheStatsSpecω.getVideoRequestCount() + " reqs " + ByteFormat.formatBytes(cacheStatsSpecω.getVideoBytesSaved()) + " saved";
        holder.line1View.setText(line);
        holder.line2View.setText("Cacheable: " + ByteFormat.formatBytes( cacheStatsSpecω.getCacheableBytes()) + " total " + ByteFormat.formatBytes( cacheStatsSpecω.getTrackedBytes()) + " tracked " + ByteFormat.formatBytes(cacheStatsSpecω.getRepeatBytes()) + " repeat");
        holder.line3View.setText("Connections: " + cacheStatsSpecω.getConnectionCount() + " for " + TextUtils2.formatDuration(cacheStatsSpecω.getConnectionDuration()));
        // Packs request counts and the http/https byte split into one view, separated by a
        // newline.
        holder.line4View.setText("Requests: " + cacheStatsSpecω.getRequestCount() + " total " + cacheStatsSpecω.getCachedRequestCount() + " from cache" + "\nEncrypted: " + ByteFormat.formatBytes(cacheStatsSpecω.getHttpBytes()) + " http " + ByteFormat.formatBytes( cacheStatsSpecω.getHttpsBytes()) + " https ");

        break;
    }

    return convertView;
  }

  @Override
  public int getItemViewType(int position){
    // Classification is by runtime type: a String is a header, a TotalsRow is the totals block,
    // and a CacheStats is split by its name prefix, "(a) " meaning an account row and anything
    // else a domain row.
    final Object datum = rows.get(position);
    if (datum instanceof java.lang.String) return RowType.HEADER.code;
    if (datum instanceof com.velledex.cacheengine.report.TotalsRow) return RowType.TOTAL_ROW.code;
    if (datum instanceof CacheStats) {
      CacheStats cacheStats = (CacheStats)datum;
      return cacheStats.getNamePrefix() == "(a) " ? RowType.ACCOUNT_ROW.code : RowType.DOMAIN_ROW.code;
    }
    // Any other object falls back to the base class's view type.
    return super.getItemViewType(position);
  }

  @Override
  public int getViewTypeCount(){
    // Returns 4, one type per RowType constant, so recycled views are only exchanged between rows
    // of the same kind.
    return RowType.values().length;
  }
}
