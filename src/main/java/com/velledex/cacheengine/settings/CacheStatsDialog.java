/*
 * Shows a dialog of cache statistics for either a whole account, when the stats carry no domain,
 * or a single domain, and builds all the figures into one text block in onCreateView. The stats
 * and listener come from the constructor. The data-source factory, store manager and cache service
 * are injected in onActivityCreated and are read only inside button handlers, which run after
 * that. The prune button asks for confirmation, finds the account whose name equals the stats
 * name, purges it if that is permitted, and refreshes its usage. The reset handler clears the
 * account counters and the per-domain rows in four data sources; both handlers may notify the
 * listener before closing.
 */
package com.velledex.cacheengine.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velledex.cache.CacheService;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.StatsSession;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.source.ConnectionUsageStore;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.ResponseHashDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.store.ObjectStoreException;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.resources.R;
import com.velledex.settings.ByteFormat;
import com.velledex.settings.CacheStats;
import com.velledex.settings.DurationFormat;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.text.StringUtils;

import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The fields are set only by the two-argument constructor. The no-argument one, which the system
 * uses to recreate the dialog, leaves stats and listener null, and such a dialog closes itself.
 */
@SuppressLint("ValidFragment")
public class CacheStatsDialog extends DialogFragment {
	/** The stats object helper. */
	@Inject
	protected DataUsageDataSourceFactory dataSources;

	/**
	 * Supplies the account manager, used both to list accounts and to persist reset account stats.
	 */
	@Inject
	protected ObjectStoreManager accountProvider;

	/**
	 * Performs the actual cache purge and the usage refresh for a matched account.
	 */
	@Inject
	protected CacheService accountHelper;

	private static final Logger logger = LoggerProvider.INSTANCE
			.getLogger(CacheStatsDialog.class.getName());

	/** Number formatter. */
	private static DecimalFormat percentFormat = new DecimalFormat("###.##");

	/** Number formatter. */
	private static DecimalFormat countFormat = new DecimalFormat(
			"###,###,###,###");

	/**  Number formatter. */
	private static DecimalFormat secondsFormat = new DecimalFormat("0.00");

	/** Number formatter. */
	private static DecimalFormat rateFormat = new DecimalFormat("#,##0.0");

	/**
	 * Source of every figure shown; whether its domain is null decides between the account view
	 * and the domain view.
	 */
	private CacheStats stats;

	/**
	 * May be null, so each call site checks it first.
	 */
	private StatsClearedListener listener;

	/** Allow constructor to be call. */
	public CacheStatsDialog() {
	}

	/**
	 * Instantiates a new cache stats dialog.
	 * 
	 * @param stats
	 *            the stats
	 * @param listener
	 *            the listener
	 */
	public CacheStatsDialog(CacheStats stats, StatsClearedListener listener) {
		this.stats = stats;
		this.listener = listener;
	}

	/**
	 * Injection happens here rather than in the constructor so the application context is
	 * available; onCreateView does not touch the injected fields itself, only its click handlers
	 * do.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getActivity().getApplicationContext())
                .getComponent()).inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup root,
			Bundle savedInstanceState) {
		getDialog().setTitle("Detailed Stats");
		// A dialog recreated through the no-argument constructor has no stats, so it stops showing
		// as a dialog and dismisses itself, allowing state loss in case state was already saved.
		if (stats == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
			return null;
		}

		View view = inf.inflate(R.layout.debug_details_dialog, root,
				false);
		// A null domain marks account-wide stats; an empty but non-null domain still counts as the
		// domain view here.
		boolean isAll = stats.getDomain() == null;

		Button reset = (Button) view
				.findViewById(R.id.clear_stats_button);
		// The reset button starts hidden, and nothing below makes it visible again.
		reset.setVisibility(View.GONE);
		Button prune = (Button) view
				.findViewById(R.id.clear_cache_button);
		prune.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Uses the account name when the domain is null or empty, so the prompt always
                // names something.
                String domain = StringUtils.isEmpty(stats.getDomain()) ? stats.getName() : stats.getDomain();
                new AlertDialog.Builder(getActivity())
						.setMessage("Are you sure you want to delete the cache for "
								+ domain
								+ "?")
						.setPositiveButton(
								"Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										StringBuilder builder = new StringBuilder();
                                        builder.append("You do not have permission to purge these sites:");
                                        Account account = null;
										try {
											// Scans every account and keeps the last one whose
											// name equals the stats name; if the lookup throws,
											// the error is logged and account stays null.
											Account[] accounts = accountProvider.getAccountManager().getAll();
                                            for (Account accountIterator : accounts) {
                                                if (stats.getName() != null && stats.getName().equals(accountIterator.getName()))
                                                    account = accountIterator;
                                            }
										} catch (ObjectStoreException e1) {
											logger.error("Getting all accounts", e1);
										} catch (Throwable t) {
											logger.error("Getting all accounts", t);
										}
										// With no matching account nothing is purged or refreshed,
										// and the dialog is simply dismissed.
										if (account != null) {
											if (account.canPurge()) {
												if (logger.isDebugEnabled()) {
													logger.debug("Clearing account: "
															+ account);
												}
												new StatsSession();
												accountHelper.purgeCache(
														account, true);
												if (listener != null) {
													listener.onCleared();
												}
											} else {
												// Accounts without purge rights are not purged; the
												// toast appends the account to the permission
												// message, and the listener is not notified.
												builder.append("\n  ");
												builder.append(account.toString());
												Toast.makeText(getActivity(), builder.toString(), Toast.LENGTH_LONG).show();
											}

											// The usage refresh runs whether or not the purge was
											// allowed.
											Account[] accounts = { account };
											accountHelper.refreshUsage(
													accounts, true);
										}
										dismiss();
										logger.debug("User cleared cache for domain: "
												+ (StringUtils.isEmpty(stats.getDomain()) ? stats
														.getName() : stats.getDomain()));
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										logger.debug("User declined to clear cache for domain: "
												+ (StringUtils.isEmpty(stats.getDomain()) ? stats
														.getName() : stats.getDomain()));
									}
								}).show();
			}
		});
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Account counters are reset only for account-wide stats, found by the same name
				// match as in the prune handler.
				if (stats.getDomain() == null) {
					Account account = null;
					try {
						Account[] accounts = accountProvider.getAccountManager().getAll();
                        for (Account accountIterator : accounts) {
                            if (stats.getName() != null && stats.getName().equals(accountIterator.getName()))
                                account = accountIterator;
                        }
					} catch (ObjectStoreException e1) {
						logger.error("Getting all accounts", e1);
					} catch (Throwable t) {
						logger.error("Getting all accounts", t);
					}
					if (account != null) {
						// Both the current and the historic stats are zeroed and then written back
						// in a single update.
						account.getCurrentStats().reset();
						account.getHistoricStats().reset();

						try {
                            // If the store reports the account as not found, the dialog closes at
                            // once, and neither the data-source deletes nor the listener run;
                            // other store errors only print a trace and the handler carries on.
                            accountProvider.getAccountManager().updateObject(
									account);
						} catch (AgentNotFoundException ex) {
							logger.error("Reseting stats for Account: "
									+ account.getId(), ex);
							// Skip the data source reset but still close the dialog
							dismiss();
							return;
						} catch (ObjectStoreException e) {
							e.printStackTrace();
						}
					}
				}

                // Each data source is opened and cleared inside its own try, so an SQL failure in
                // one still lets the rest be cleared.
                ConnectionUsageStore ds = dataSources.getConnectionUsageStore();
				try {
					ds.open();
					ds.deleteForDomain(stats.getDomain());
				} catch (SQLException ex) {
					logger.error(
							"Reseting stats for DailyDomainCachedBytesDataSource",
							ex);
				}
				
				DomainStatisticDataSource domainDs = dataSources.getDomainStatisticDataSource();
				try {
					domainDs.open();
					domainDs.deleteStatsForDomain(stats.getDomain());
				} catch (SQLException ex) {
					logger.error(
							"Reseting stats for DomainStatisticDataSource",
							ex);
				}
				
				TrackedResourceDataSource resourceDs = dataSources.getTrackedResourceDataSource();
				try {
					resourceDs.open();
					resourceDs.deleteForDomain(stats.getDomain());
				} catch (SQLException ex) {
					logger.error(
							"Reseting stats for TrackedResourceDataSource",
							ex);
				}
				
				ResponseHashDataSource responseDs = dataSources.getResponseHashDataSource();
				try {
					responseDs.open();
					responseDs.deleteForDomain(stats.getDomain());
				} catch (SQLException ex) {
					logger.error(
							"Reseting stats for ResponseHashDataSource",
							ex);
				}
				
				// The listener is told after all four deletes have been attempted, even if some of
				// them failed.
				if (listener != null) {
					listener.onCleared();
				}

				dismiss();
			}
		});
		// The header line is the account name in the account view and the domain in the domain
		// view.
		StringBuilder builder = new StringBuilder();
		if (isAll) {
			builder.append(stats.getName());
		} else {
			builder.append(stats.getDomain());
			// Purging is offered only in the account view.
			prune.setVisibility(View.GONE);
		}

		TextView info = (TextView) view.findViewById(R.id.textView);
		long percent = 0;
		// Rounded to the nearest whole percent, and left at 0 when either byte count is not
		// positive, which avoids a division by zero; for example, 250 cached of 1000 total gives
		// 25.0 + 0.5, truncated to 25.
		if (stats.getCachedBytes() > 0 && stats.getTotalBytes() > 0) {
			percent = (long) ((stats.getCachedBytes() * 100.0) / (stats.getTotalBytes()) + 0.5);
		}

		if (isAll) {
			builder.append("\n\nbytes: ");
			builder.append(ByteFormat.formatBytes(stats.getTotalBytes()));
			builder.append(" total ");
			builder.append(ByteFormat.formatBytes(stats.getCachedBytes()));
			builder.append(" from-cache (");
			builder.append(percentFormat.format(percent));
			builder.append("%)\n");

			builder.append("requests: ");
			// countFormat groups thousands, so 1234567 prints as "1,234,567".
			builder.append(countFormat.format(stats.getRequestCount()));
			builder.append(" total ");
			builder.append(countFormat.format(stats.getCachedRequestCount()));
			builder.append(" from-cache\n");

			builder.append("cache: ");
			builder.append(countFormat.format(stats.getCacheFileCount()));
			builder.append(" files  ");
			builder.append(ByteFormat.formatBytes(stats.getCacheSize()));
			builder.append("\n");

			builder.append("repeat responses: ");
			builder.append(countFormat.format(stats.getRepeatResponseCount()));
			builder.append(" count  ");
			builder.append(ByteFormat.formatBytes(stats.getRepeatResponseBytes()));
			builder.append("\n\n");

			double speed = 0.0;
			// Average time per request, where total time is treated as milliseconds; 5000 over 10
			// requests gives 0.5, shown as "0.50 secs".
			if (stats.getRequestCount() > 0) {
				speed = (double) stats.getTotalTime() / stats.getRequestCount() / 1000.0;
			}
			builder.append(getString(R.string.stats_speed_avg_objects));
			builder.append(" ");
			builder.append(secondsFormat.format(speed));
			builder.append(" secs\n");

			double thruput = 0;
			// Network throughput counts only the bytes not served from cache, divided by network
			// time in seconds; it stays 0 when no network time was recorded.
			if (stats.getNetworkTime() > 0) {
				thruput = (stats.getTotalBytes() - stats.getCachedBytes())
						/ (stats.getNetworkTime() / 1000.0);
			}
			builder.append(
                    getString(R.string.stats_speed_net_thruput))
					.append(" ");
			// Values above 1024*1024 are shown with the Mbits label, after multiplying by 10 and
			// dividing by 1024 twice; 2,097,152 therefore prints as "20.0". Smaller values are
			// divided by 1024 only.
			if (thruput > (1024.0 * 1024.0)) {
				builder.append(rateFormat.format((thruput * 10) / 1024.0
						/ 1024.0)
						+ " Mbits/sec\n");
			} else {
				builder.append(rateFormat.format((thruput * 10) / 1024.0)
						+ " Kbits/sec\n");
			}

			double totalThruput = 0;
			// Overall throughput counts all bytes against total time, so cached bytes also
			// contribute.
			if (stats.getTotalTime() > 0) {
				totalThruput = (stats.getTotalBytes())
						/ (stats.getTotalTime() / 1000.0);
			}
			builder.append(
                    getString(R.string.stats_speed_total_thruput))
					.append(" ");
			if (totalThruput > (1024.0 * 1024.0)) {
				builder.append(rateFormat.format((totalThruput * 10) / 1024.0
						/ 1024.0)
						+ " Mbits/sec \n");
			} else {
				builder.append(rateFormat.format((totalThruput * 10) / 1024.0)
						+ " Kbits/sec \n");
			}
			builder.append(
                    getString(R.string.stats_speed_thruput_increase))
					.append(" ");
			// The increase is the ratio of overall to network throughput; for example, 4000 over
			// 1000 prints "4.0X". When network throughput is 0 the value is left blank to avoid
			// dividing by zero.
			if (thruput > 0) {
				builder.append(
						rateFormat.format((totalThruput / thruput)) + "X \n");
			} else {
				builder.append(" \n");
			}
		} else {
			// The domain view lists in and out byte splits in place of the account totals.
			builder.append("\n\ntotal bytes: ");
			builder.append(ByteFormat.formatBytes(stats.getTotalBytesOut()));
			builder.append(" out ");
			builder.append(ByteFormat.formatBytes(stats.getTotalBytesIn()));
			builder.append(" in\n");

			builder.append("ssl bytes: ");
			builder.append(ByteFormat.formatBytes(stats.getHttpBytes()));
			builder.append(" http ");
			builder.append(ByteFormat.formatBytes(stats.getHttpsBytes()));
			builder.append(" https\n");

			builder.append("bytes from cache: ");
			builder.append(ByteFormat.formatBytes(stats.getCachedBytesOut()));
			builder.append(" out ");
			builder.append(ByteFormat.formatBytes(stats.getCachedBytesIn()));
			builder.append(" in\n");

			builder.append("requests: ");
			// Request counts in this view are appended raw, without the grouping used in the
			// account view.
			builder.append(stats.getDomainRequestCount());
			builder.append(" total ");
			builder.append(stats.getCachedRequestCount());
			builder.append(" from-cache\n");

			builder.append("cacheable: ");
			builder.append(stats.getCacheableRequestCount());
			builder.append(" requests ");
			builder.append(ByteFormat.formatBytes(stats.getCacheableBytes()));
			builder.append("\n");

			// The repeat line appears only when tracking is on, and its tracked part only when
			// some bytes were tracked.
			if (stats.isRepeatTrackingEnabled()) {
				builder.append("repeat cacheable bytes: ");
				builder.append(ByteFormat.formatBytes(stats.getRepeatCacheableBytes()));
				builder.append(" repeat ");
				if (stats.getTrackedBytes() > 0) {
					builder.append(ByteFormat.formatBytes(stats.getTrackedBytes()));
					builder.append(" tracked");
				}
				builder.append("\n");
			}

			// The chunk line is shown only when some chunked bytes were processed.
			if (stats.getChunkedBytes() > 0) {
				builder.append("processed chunks: ");
				builder.append(stats.getChunkedResponseCount());
				builder.append(" responses ");
				builder.append(ByteFormat.formatBytes(stats.getChunkedBytes()));
				builder.append("\n");
			}
			builder.append("Connections: ");
			builder.append(stats.getConnectionCount());
			builder.append(" count ");
			builder.append(DurationFormat.format(stats
					.getConnectionTime()));
			builder.append("\n");
		}
		info.setText(builder.toString());

		return view;
	}

	/**
	 * Interface used to notify the listener when the cache contents have been
	 * cleared.
	 */
	public interface StatsClearedListener {
		/**
		 * Callback method when the cache contents have been cleared.
		 */
		public void onCleared();
	}
}
