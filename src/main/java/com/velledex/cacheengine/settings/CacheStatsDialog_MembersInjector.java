package com.velledex.cacheengine.settings;

import com.velledex.cache.CacheService;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.store.ObjectStoreManager;

/** Fills the fields CacheStatsDialog declares @Inject. */
public final class CacheStatsDialog_MembersInjector {

	private CacheStatsDialog_MembersInjector() {
	}

	public static void injectDataSources(CacheStatsDialog instance, DataUsageDataSourceFactory dataSources) {
		instance.dataSources = dataSources;
	}

	public static void injectAccountProvider(CacheStatsDialog instance, ObjectStoreManager accountProvider) {
		instance.accountProvider = accountProvider;
	}

	public static void injectAccountHelper(CacheStatsDialog instance, CacheService accountHelper) {
		instance.accountHelper = accountHelper;
	}
}
