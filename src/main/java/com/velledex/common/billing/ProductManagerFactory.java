/*
 * Builds ProductManager instances that share one set of dependencies and one billing-method array.
 * The constructor reads the supported billing method names from the global configuration and
 * converts each with ProductBillingMethod.valueOf, so an unknown name makes construction throw
 * IllegalArgumentException. Each createProductManager call returns a new manager for the given
 * category, with a new BillingManagerFactory created by the setup for the dry-run flag.
 */
package com.velledex.common.billing;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.cache.TelephonyManager2;
import com.velledex.common.billing2.BillingProviderFactory;
import com.velledex.common.billing.setup.BillingSetup;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Collection;

import org.slf4j.Logger;

public class ProductManagerFactory {
    
	private final static Logger LOG = LoggerProvider.INSTANCE.getLogger(ProductManagerFactory.class.getSimpleName());
	
	protected final String agentId;
	protected final ClientContext settings;
    protected final BillingProviderFactory providerFactory;
	
	protected final SettingsStore preferences;
	protected final DataUsageDataSourceFactory mmcClient;
	protected final TelephonyManager2 context;
	protected final BillingSetup setup;
	
	protected final ProductBillingMethod[] billingMethods;
	
	protected final PropertyBuilder storage;
	
	public ProductManagerFactory(
	        final String agentId, final ClientContext settings,
            final BillingProviderFactory providerFactory,
            final DataUsageDataSourceFactory mmcClient,
            final SettingsStore preferences,
            final TelephonyManager2 context,
            final BillingSetup setup,
            final PropertyBuilder storage) {
	    this.agentId = agentId;
		this.providerFactory = providerFactory;
		this.settings = settings;
		this.preferences = preferences;
		this.mmcClient = mmcClient;
		this.context = context;
		this.setup = setup;
		this.storage = storage;
		
		// The array follows this collection's iteration order, and its first element becomes the
		// default billing method in getProductHolder.
		Collection<String> supportedBillingMethods = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values();
		
		String[] billingMethodArray = supportedBillingMethods.toArray(new String[0]);
		billingMethods = new ProductBillingMethod[billingMethodArray.length];
		for(int i = 0; i < billingMethodArray.length; i++){
			billingMethods[i] = ProductBillingMethod.valueOf(billingMethodArray[i]);
		}
	}
	

	/**
	 * Nothing is cached: each call creates a new manager with its own executor, and every manager
	 * receives the same billingMethods array instance.
	 */
	public final ProductManager createProductManager(final ProductCategory category, final boolean isDryRun) {
		LOG.warn("creating new ProductManager");
		
		return new ProductManager(
				providerFactory, settings, mmcClient,
				setup.createManagerFactory(isDryRun),
				category,
				billingMethods,
				preferences,
				context,
				storage);
	}
}
