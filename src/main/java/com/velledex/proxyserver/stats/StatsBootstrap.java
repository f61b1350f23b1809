package com.velledex.proxyserver.stats;

import android.content.Context;

import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.tasks.AgentTaskHandler;
import com.velledex.cacheengine.manager.TaskManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.managementconsole.ManagementConsoleManager;
import com.velledex.settings.SettingsStore;
import com.velledex.usage.aggregation.DataUsageAggregator;
import com.velledex.usage.aggregation.DataUsageAggregatorIntermediate;

/**
 * Sets up the statistics the console client uploads: the aggregation that turns the proxy's usage
 * samples into the rows of the data-usage database runs daily at the configured hour.
 */
public final class StatsBootstrap {

	private StatsBootstrap() {
	}

	public static void setup(DataUsageDataSourceFactory statsStore, AgentTaskHandler agentTaskHandler,
			ManagementConsoleManager statsUploader, Context context, TaskManager taskManager,
			DataUsageAggregator statsScheduler, SettingsStore settings, DomainBlacklist statsFilter,
			GlobalConfig statsConfig, DataUsageIntermediateStorage statsListener) {
		statsScheduler.setConfig(statsConfig);
		statsScheduler.setDataUsageStorage(agentTaskHandler);
		statsScheduler.setIntermediateStorage(statsListener);
		statsScheduler.setAggregatorIntermediate(new DataUsageAggregatorIntermediate());
		statsScheduler.setConnectionUsageStore(statsStore.getConnectionUsageStore());
		statsScheduler.setDomainStatisticSource(statsStore.getDomainStatisticDataSource());
		statsScheduler.setTrackedResourceSource(statsStore.getTrackedResourceDataSource());
		statsScheduler.setUserStatisticSource(statsStore.getUserStatisticDataSource());
		statsScheduler.setSecondaryUserStatisticSource(statsStore.getMonthlyStatisticDataSource());
		statsScheduler.setDomainBlacklist(statsFilter);
		statsScheduler.scheduleAggregation();
	}
}
