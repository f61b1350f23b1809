/*
 * Developer screen that lists cache statistics rows, can show a text statistics report instead,
 * and exports the statistics stores to files in the public Downloads directory. onCreate injects
 * dependencies, sets up the list with the cache adapter and builds a DebugPresenter from the data
 * sources. onResume registers with CacheLifecycleHelper and reloads rows through
 * CacheRowsLoadTask. The options menu exports CSV and text files, opens a dialog with the summary
 * that the last row load captured, or toggles the list between the cache adapter and a text
 * adapter filled once by StatsLoadTask. The presenter, adapters, summary and the showCache and
 * textLoaded flags are shared between the listeners and the background tasks.
 */
package com.velledex.cacheengine.app.misc;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheLifecycleHelper;
import com.velledex.cacheengine.DebugPresenter;
import com.velledex.cacheengine.StatsSession;
import com.velledex.cacheengine.adapter.StatsAdapter;
import com.velledex.cacheengine.settings.CacheStatsDialog;
import com.velledex.cacheengine.settings.DebugInfoDialog;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.ConnectionUsageStore;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.common.data.model.DailyDomainCachedBytesRow;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.data.model.ResourceStatistic;
import com.velledex.resources.R;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.CacheStats;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DebugActivity extends ListActivity {

	static final Logger logger = LoggerProvider.INSTANCE.getLogger(DebugActivity.class.getSimpleName());

	/**
	 * Resolved once when the class loads; every export file is written into this directory.
	 */
	static final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	@Inject
	protected ProxyServer proxyServer;

	@Inject
	protected SettingsStore appSettings;

    @Inject
    protected ObjectStoreManager accountService;

    @Inject
    protected DataUsageDataSourceFactory statsProvider;

    @Inject
    protected CacheUsageTracker debugDataSource;

	private ArrayAdapter<String> textAdapter;

	private StatsAdapter cacheAdapter;

    /**
     * Holds the last text report built, whether by StatsLoadTask or by an export; it stays empty
     * until one of them runs.
     */
    List<String> stats = new ArrayList<>();

	/**
	 * The backing list handed to textAdapter when the adapter is created.
	 */
	private List<String> statsItems = new ArrayList<>();

	/**
	 * Created at the end of onCreate; the tasks and the export dialog all read it, so none of them
	 * can run before onCreate completes.
	 */
	DebugPresenter presenter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.warn("onCreate()....");
		super.onCreate(savedInstanceState);

		((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

		setContentView(R.layout.activity_debug);
		// The progress bar serves as the list's empty view, so it stays visible until the first
		// row load fills the adapter.
		getListView().setEmptyView(findViewById(R.id.progressBar));

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks act only in cache view and only on account or domain rows. Those rows are
				// cast to CacheStats for the dialog, and clearing their stats reloads the list.
				if (showCache) {
					Object item = getListView().getItemAtPosition(position);
					if (cacheAdapter.getItemViewType(position) == StatsAdapter.RowType.ACCOUNT_ROW.code ||
					        cacheAdapter.getItemViewType(position) == StatsAdapter.RowType.DOMAIN_ROW.code)
					{
                        CacheStatsDialog dialog = new CacheStatsDialog((CacheStats)item, new CacheStatsDialog.StatsClearedListener() {
                            @Override
                            public final void onCleared() {
                                refresh();
                            }
                        });
                        dialog.show(getFragmentManager(), "dialog");
					}
				}
			}
		});

		textAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, statsItems);
		cacheAdapter = new StatsAdapter();
		cacheAdapter.context = this;
		// Cache view is the default, which matches showCache starting as true.
		getListView().setAdapter(cacheAdapter);

        // These sources go to the presenter; the export path fetches its own sources from
        // statsProvider again.
        TransactionalStatisticSource transactionalStats = statsProvider.getUserStatisticDataSource();
        TransactionalStatisticSource transactionalStatsCached = statsProvider.getMonthlyStatisticDataSource();
        DomainStatisticDataSource domainStatistics = statsProvider.getDomainStatisticDataSource();
        TrackedResourceDataSource resourceStatistics = statsProvider.getTrackedResourceDataSource();
        ConnectionUsageStore connectionStatsSource = statsProvider.getConnectionUsageStore();

        StatsSession statsSession = new StatsSession();

        AccountManager accountManager = null;
        PreferencesManager preferencesManager = null;

        try {
            accountManager = accountService.getAccountManager();
            preferencesManager = accountService.getPreferencesManager();
        } catch (IllegalStateException e) {
            // managers stay null when unavailable
        }

        presenter = new DebugPresenter(transactionalStats, transactionalStatsCached, domainStatistics,
                resourceStatistics, connectionStatsSource, preferencesManager, accountManager, statsSession,
                appSettings, this, debugDataSource);

	}

	@Override
	protected void onResume() {
		super.onResume();

        CacheLifecycleHelper.INSTANCE.register(this, appSettings);

		// Reloads rows on each resume, so returning from a CacheStatsDialog or another screen
		// shows current values.
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_debug, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		// Export asks for confirmation first. On OK it writes three CSV files and a stats text
		// file into downloadsDir on the main thread, and FileWriter truncates any existing file of
		// the same name.
		if (itemId == R.id.action_save_debug) {

			int dialogTitle = R.string.btn_export_stats;
			int dialogMessage = R.string.export_stats_warning;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(dialogTitle);
			builder.setMessage(dialogMessage);
			builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    try {
				        /* Copy the datasources to CSV */
				        StringBuilder buf = new StringBuilder();

				        /* Generate daily bytes file */
				        File daily = new File(downloadsDir, "cfDailyBytes.csv");
				        // An IOException while opening or writing any file jumps to the outer
				        // catch and skips every later file. An SQLException ends only that file's
				        // section, and the next file is still attempted.
				        FileWriter out = new FileWriter(daily);
				        BufferedWriter bufferedWriterA = new BufferedWriter(out);
				        bufferedWriterA.write("Domain, Date, Bytes From Cache, Connection Type\r\n");
				        ConnectionUsageStore usageStore = statsProvider.getConnectionUsageStore();

				        try {
					        // NB: Always open before use
					        usageStore.open();
					        // Each row becomes one comma-separated line; for example, domain a.com
					        // with 2048 cached bytes and no connection type gives
					        // "a.com,<yyyy-MM-dd date>,2048,<Unknown>".
					        for (DailyDomainCachedBytesRow row : usageStore.getRows()) {
					            buf.setLength(0);
					            buf.append(row.getDomain()).append(",");
					            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					            buf.append(sdf.format(row.getTimestamp())).append(",");
					            buf.append(row.getBytesFromCache()).append(",");
					            buf.append(row.getConnectionType() == null ? "<Unknown>" : row.getConnectionType().toString()).append("\r\n");
					            bufferedWriterA.write(buf.toString());
					        }
					        bufferedWriterA.close();
					    } catch(SQLException ex) {
					        logger.error("Exporting stats for DailyDomainCachedBytesDataSource", ex);
					    }

                        /* Generate domain stats */
						File domainStats = new File(downloadsDir, "cfDomainStats.csv");
						out = new FileWriter(domainStats);
						BufferedWriter bufferedWriterB = new BufferedWriter(out);
						bufferedWriterB.write("Domain, Source, ConnectionType, isTunnelled, BytesInTotal, BytesInCachable, BytesOutTotal, BytesOutCachable, BytesOutFromCache, BytesInFromCache, Requests, RequestsCachable, RequestsFromCache\r\n");
						DomainStatisticDataSource domainStatistics = statsProvider.getDomainStatisticDataSource();

						try {
						    // NB: Always open before use
							domainStatistics.open();
							// Values are appended in the header's column order, so changing one
							// side without the other misaligns the file.
							for (DomainStatisticRow row : domainStatistics.getRows()) {
								buf.setLength(0);
								buf.append(row.getDomain()).append(",");
								buf.append(row.getSource()).append(",");
								buf.append(row.getConnectionType()).append(",");
								buf.append(row.isTunnelled()).append(",");
								buf.append(row.getBytesInTotal()).append(",");
								buf.append(row.getBytesInCachable()).append(",");
								buf.append(row.getBytesOutTotal()).append(",");
								buf.append(row.getBytesOutCachable()).append(",");
								buf.append(row.getBytesOutFromCache()).append(",");
								buf.append(row.getBytesInFromCache()).append(",");
								buf.append(row.getRequests()).append(",");
								buf.append(row.getRequestsCachable()).append(",");
								buf.append(row.getRequestsFromCache()).append("\r\n");
								bufferedWriterB.write(buf.toString());
							}
							bufferedWriterB.close();
						} catch(SQLException ex) {
							logger.error("Exporting stats for DomainStatisticDataSource", ex);
						}

                        /* Generate resource stats */
						File resourceStats = new File(downloadsDir, "cfTrackedResourceData.csv");
						out = new FileWriter(resourceStats);
						BufferedWriter bufferedWriterC = new BufferedWriter(out);
						bufferedWriterC.write("Domain, Resource, Requests, BytesIn, BytesOut, LastRequested\r\n");
						TrackedResourceDataSource resourceStatistics = statsProvider.getTrackedResourceDataSource();

						try {
						    // NB: Always open before use
						    resourceStatistics.open();
							for (ResourceStatistic row : resourceStatistics.getRows()) {
								buf.setLength(0);
								buf.append(row.getDomain()).append(",");
								buf.append(row.getResource()).append(",");
								buf.append(row.getRequests()).append(",");
								buf.append(row.getBytesIn()).append(",");
								buf.append(row.getBytesOut()).append(",");
								// LastRequested is wrapped in a Date and written in Date's
								// toString form, unlike the yyyy-MM-dd form used in the daily
								// bytes file.
								buf.append(new Date(row.getLastRequested())).append("\r\n");
								bufferedWriterC.write(buf.toString());
							}
							bufferedWriterC.close();
						} catch(SQLException ex) {
							logger.error("Exporting stats for TrackedResourceDataSource", ex);
						}

						// Rebuilds the text report, which also replaces stats, and writes it as
						// cfStats.txt through ByteFormat.
						stats = presenter.buildStats(DebugActivity.this, proxyServer, logger);
						ByteFormat.writeStatsFile(downloadsDir, "cfStats.txt", stats, logger);
				   } catch(IOException ie) {
						ie.printStackTrace();
				   }
				 }
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			         dialog.cancel();
			    }
			});

			builder.create().show();

			return true;
		} else if (itemId == R.id.action_more_info) {
			FragmentManager manager = getFragmentManager();

			DebugInfoDialog dialog = new DebugInfoDialog();
			// summary is whatever the last CacheRowsLoadTask captured, so it is null before the
			// first load finishes.
			dialog.summary = summary;

			dialog.show(manager, "debug_info_dialog");

			return true;
		} else if (itemId == R.id.action_swap_debug) {
			// The text report is loaded only on the first switch to text view. textLoaded is set
			// right away, so later switches show what that first load produced without rebuilding
			// it.
			showCache = !showCache; // toggle
			if (showCache) {
				getListView().setAdapter(cacheAdapter);
			} else {
				if (!textLoaded) {
					new StatsLoadTask().execute("");
					textLoaded = true;
				}
				getListView().setAdapter(textAdapter);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private String summary;

	/**
	 * Selects which adapter the list shows; the item click handler also reads it, so rows are
	 * clickable only in cache view.
	 */
	private boolean showCache = true;
	private boolean textLoaded = false;

	private void refresh() {
		getListView().setFastScrollEnabled(true);
		new CacheRowsLoadTask().execute(true);
	}

    final class CacheRowsLoadTask extends AsyncTask<Boolean, Void, List<Object>> {

        @Override
        protected final List<Object> doInBackground(Boolean[] run) {
            // A true argument, as refresh passes, makes this task start one more load with false,
            // so each refresh fetches the rows twice and the chain stops there. A null array
            // counts as false.
            boolean shouldReload = run == null ? false : run[0];
            List<Object> rows = presenter.getCacheRows();
            // Written in the background and read later by the more-info menu item.
            summary = presenter.summary;
            if (shouldReload) {
                new CacheRowsLoadTask().execute(false);
            }
            return rows;
        }

        @Override
        protected final void onPostExecute(List<Object> rows) {
            // The rows replace the adapter's list as a whole on the main thread.
            cacheAdapter.rows = rows;
            cacheAdapter.notifyDataSetChanged();
        }
    }

    final class StatsLoadTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected final List<String> doInBackground(String[] nullDummies) {
            // Also stores the report in stats, the same field the export overwrites.
            stats = presenter.buildStats(DebugActivity.this, proxyServer, logger);
            return stats;
        }

        @Override
        protected final void onPostExecute(List<String> results) {
            // The results are copied into statsItems and pushed into the adapter, replacing its
            // previous entries.
            statsItems = new ArrayList<>(results);
            textAdapter.clear();
            textAdapter.addAll(results);
            textAdapter.notifyDataSetChanged();
        }
    }

}
