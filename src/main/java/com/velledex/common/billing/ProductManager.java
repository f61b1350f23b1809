/*
 * Serves the products and licenses of one product category across an ordered list of billing
 * methods. A LicenseManager for each method comes from the billing provider factory and is cached
 * by method name the first time that method is looked up. Purchase, update, sync and unsubscribe
 * calls pick a manager by the license's billing method and delegate to it. Products are read from
 * the local database and refreshed from the server through the BillingManagerFactory when the
 * stored agent NAI differs, when the table is empty, or when a refresh is forced; the static LOCK
 * guards those checks. getProductHolder walks the configured methods to gather products and
 * licenses, then writes the preferred billing method and the license-active flag into preferences,
 * and both license loaders also fill licenseProducts.
 */
package com.velledex.common.billing;

import com.velledex.License;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cache.TelephonyManager2;
import com.velledex.common.billing.events.BillingEvent;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.billing.model.LicenseLoadListener;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing2.BillingProviderFactory;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.common.billing.provider.exception.BillingException;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.model.InAppPurchase;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.error.RpsException;
import com.velledex.settings.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class ProductManager {
	static final Logger LOG = LoggerProvider.INSTANCE.getLogger(ProductManager.class.getSimpleName());
	
	/**
	 * Being static, this lock is shared by every ProductManager, so managers for different
	 * categories also take turns on the product-table checks in getProduct2.
	 */
	private static final Object LOCK = new Object();   // guards the local product database
	
	/**
	 * One executor per manager, created in the constructor and stopped with shutdownNow in
	 * shutdown.
	 */
	private ExecutorService executor;
	
	/**
	 * Every product read is filtered to this category, and findProduct matches on it together with
	 * the billing method.
	 */
	protected final ProductCategory category;
	protected final SettingsStore preferences;
	protected ClientContext agentSettings;
	protected DataUsageDataSourceFactory mmcClient;
	private final PropertyBuilder storage;
	
	/**
	 * Supported methods in configured order. Element 0 is the fallback in getProductHolder, and
	 * getLicensesFromDb walks the methods in this order.
	 */
	private ProductBillingMethod[] billingMethods;
	
	/**
	 * Compared with the permission carried by an RpsException, so getProductHolder can decide
	 * whether to set permissionMissing.
	 */
	private String phoneStatePermission = "android.permission.READ_PHONE_STATE";
	
	protected TelephonyManager2 context;
	
    private BillingProviderFactory billingProviderFactory;
    /**
     * Filled lazily by setBillingProvider, so it holds only methods that have been looked up; the
     * keys are enum name() strings.
     */
    private Map<String, LicenseManager> billingProviders = new HashMap<String, LicenseManager>();  // license manager by billing method name
    /**
     * Null until getLicensesFromDb or getLicensesFromServer assigns it.
     */
    private Set<ProductForClient> licenseProducts;
    
	private ProductDataSource productDataSource;
	private LicenseDataSource licenseDataSource;

	private BillingManagerFactory providerBuilder;
	
    /**
     * Read by invokeResetCallback, which does nothing while this is null.
     */
    private Callback<Void> resetCallback;

    /**
     * Cleared and then set inside getProduct2 under LOCK. Because getProductHolder calls
     * getProduct2 once per method, the value copied into the holder reflects the last of those
     * calls.
     */
    private boolean productsFromDb;  // boolean set if the products being returned are from the database.
    
    public ProductManager(BillingProviderFactory billingProviderFactory,
            ClientContext settings, DataUsageDataSourceFactory mmcClient,
            BillingManagerFactory providerBuilder,
            ProductCategory category,
            ProductBillingMethod[] billingMethods,
            SettingsStore preferences,
            TelephonyManager2 context,
            PropertyBuilder storage) {
        this.billingProviderFactory = billingProviderFactory;
    	this.providerBuilder = providerBuilder;
        this.category = category;
        this.billingMethods = billingMethods;
        this.preferences = preferences;
        this.context = context;
        this.mmcClient = mmcClient;
        this.agentSettings = settings;
        executor = Executors.newSingleThreadExecutor();
        // The data sources are taken from mmcClient here, so a null mmcClient makes the
        // constructor throw a NullPointerException.
        productDataSource = mmcClient.getProductDataSource();
        licenseDataSource = mmcClient.getLicenseDataSource();
        this.storage = storage;
        LOG.warn("ProductManager constructor called");
        LOG.warn("billingProviderFactory class: {}", billingProviderFactory.getClass().getName());
        // A null billingMethods array fails here, since the enhanced for loop dereferences it.
        for(ProductBillingMethod bm: billingMethods){
        	LOG.warn("billingMethod: " + bm);
        }
    }
    
    public final void invokeResetCallback() {
        // Read once into a local, so the null check and the call use the same reference.
        Callback<Void> cb = resetCallback;
        if(cb == null) {
        	return;
        }
        cb.callback(null);
    }
    
    /**
     * Events reach only managers already cached by setBillingProvider; a method that was never
     * looked up receives nothing.
     */
    public final void dispatchEvent(final BillingEvent event) {
        for (LicenseManager p : billingProviders.values()) {
            p.dispatchEvent(event);
        }
    }
    
    /**
     * The executor stops first. The cached managers are then shut down but stay in the map, so
     * later lookups still return them.
     */
    public final void shutdown() {
    	executor.shutdownNow();
        if (null == billingProviders) {
            return;
        }
        
        for (LicenseManager p : billingProviders.values()) {
            p.shutdown();
        }

    }
	
    /**
     * Makes sure a manager exists through setBillingProvider, then looks it up by the method's
     * name. setBillingProvider stores the manager under its own method name, so the lookup returns
     * null and logs an error only if that name differs from the requested one. On a hit, the
     * manager's changeListener is pointed at this instance on every call.
     */
    final LicenseManager getBillingProvider(ProductBillingMethod billingMethod){
    	LOG.warn("getAvailableBillProvider for {}", billingMethod);
    	setBillingProvider(billingMethod);
    	LicenseManager lm = null;
    	if(null != billingProviders){
        	lm = billingProviders.get(billingMethod.name());
        	if(null != lm){
        		lm.changeListener = this;
        		return lm;
        	}
    	}
    	LOG.error("could not return billing provider");
		return lm;
    }

    /**
     * If no manager exists for the license's method, the callback gets
     * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE with a null second argument and no purchase
     * starts. Otherwise all arguments pass through unchanged.
     */
    public final void purchase(
			final ProductForClient product,
			License license,
			final String to,
			final int clientDirectedForwardLockType,
			final PurchaseCallback callback) {
    	
    	LicenseManager p = getBillingProvider(license.billingMethod);
        if (null == p) {
        	LOG.error("could not get billing provider for billing method {} in order to purchase", license.billingMethod);
        	callback.onPurchaseResult(
                    BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    null);
            return;
        }
        
        LOG.debug("purchase: billingProvider={}", p.getBillingMethod().toString());
        p.purchase(product, license, to, clientDirectedForwardLockType, callback);
    }
    
    /**
     * Delegates to updateAndSyncAfterPurchase, with the trailing arguments fixed to null, false
     * and -1.
     */
    public final void updateAndSyncLicense(
			final InAppPurchase i,
			License license) {
    	
    	LicenseManager p = getBillingProvider(license.billingMethod);
    	if (null == p) {
        	LOG.error("could not get billing provider for billing method {} in order to updateAndSyncLicense", license.billingMethod);
        	PurchaseCallback callback = null;
        	callback.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            return;
        }
        
    	LOG.debug("updateAndSyncLicense licenseId={}", license.licenseId);
        p.updateAndSyncAfterPurchase(i, license, null, false, -1);
        
    }
    
    /**
     * Opens the product data source on each call and reads the rows for this category. An
     * SQLException yields null rather than an empty list, so callers test for both.
     */
    public final List<ProductForClient> getProductsFromDb(){
    	List<ProductForClient> products;
    	try{
			productDataSource.open();
			products = productDataSource.getProducts(category);
		}catch(SQLException sqle){
			LOG.error("SQLException accessing productDataSource", sqle);
			return null;
		}
    	return products;
    }
    
    /**
     * Succeeds only when exactly one row changes. A product missing from the table gives 0 rows
     * and false; a count of 0 or of several rows is logged with the product id.
     */
    private boolean updateProductInDb(ProductForClient product){
    	
    	int rowsAffected = 0;
    	boolean success = false;
    	try{
    		productDataSource.open();
    		rowsAffected = productDataSource.update(product);
    		if(rowsAffected != 1){
    			LOG.warn("Updated products DB, " + rowsAffected + " number of rows affected for product: " + product.getProductId());
    		}else{
    			success = true;
    		}
    	}catch(SQLException sqle){
    		LOG.error("SQLException ", sqle);
    	}
    	
    	return success;
    }
    
    /**
     * Flattens the product into columns: the OID as a long, the category through toString(), the
     * create and update dates as epoch milliseconds, and the billing method as its enum name. Only
     * SQLException is caught, so a null among these fields ends the call with an exception.
     */
    private boolean createProductInDb(ProductForClient product){
    	
    	boolean success = false;
    	try{
        	LOG.warn("createProductInDB billingMethod: {}", product.getProductBillingMethod());
    		productDataSource.open();
	    	productDataSource.create(product.getProductId(), product.getProductName(), product.getOid().longValue(), product.getShortDescription(), product.getLongDescription(), 
	    			product.getTermsAndConditions(), product.getProductCategory().toString(), product.getCreateDate().getTime(), product.getUpdateDate().getTime(),
	    			product.getProductBillingMethod().name());
	    	success = true;
    	}catch(SQLException sqle){
    		LOG.error("error, SQLException", sqle);
    	}
    	return success;
    }
    
    /**
     * Loads products and licenses for each configured billing method and packs them into a
     * LicenseHolder. With force true, server data is requested and the stored billing method is
     * not read. An RpsException is caught and reported through the holder, and the licenses
     * gathered before it are still returned.
     */
    public final LicenseHolder getProductHolder(final boolean force) throws BillingException {
        
    	final LicenseHolder holder = new LicenseHolder();
    	final List<License> allLicenses = new ArrayList<License>();
    	boolean status = true;
    	boolean exception = false;
    	
        Set<ProductForClient> products = new HashSet<ProductForClient>();
        
        LOG.warn("getProductHolder, billing method set? {} as: {} ", preferences.getBoolean(PreferenceKey.BILLING_METHOD, false), preferences.getString(PreferenceKey.BILLING_METHOD));
        
        // use the billing method from preferences if it is set, otherwise
        // default to the first in the list of supported billing methods.
        ProductBillingMethod billingMethod;
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        if (!force && preferences.contains(PreferenceKey.BILLING_METHOD)) {
            billingMethod = ProductBillingMethod.valueOf(preferences.getString(PreferenceKey.BILLING_METHOD));
        } else {
            // An empty billingMethods array throws ArrayIndexOutOfBoundsException here.
            billingMethod = billingMethods[0];
        }
        
        if(force){
        	LOG.warn("getProductHolder force update: forcing billing method: {} default: {}", billingMethod, preferences.getString(PreferenceKey.BILLING_METHOD));
        }
        
        // A lower selection order wins. A method replaces the stored preference only when its
        // order is strictly below the best seen so far, starting from UNKNOWN's. Example: orders 3
        // then 1 store the first method and then overwrite it with the second. Orders 1 then 3
        // keep the first, and equal orders keep the earlier one.
        int order = ProductBillingMethod.UNKNOWN.getSelectionOrder();
        
        try {
        	
        	// get the licenses for each billing method and set the preferred one in the preferences.
        	for (ProductBillingMethod bilMeth : billingMethods){
        		
        		LOG.warn("getLicenses billingMethod: {}", bilMeth.toString());
        		
        		// A null product (client disabled, or no match for this method) skips the method
        		// entirely.
        		final ProductForClient product = getProduct2(force, bilMeth);
        		if(null != product){
        			
        			// This is a HashSet, so products that are equal by equals() are kept once.
        			products.add(product);
	            	LOG.warn("getLicenses productId: " + product.getProductId());
	            	
	                // A new LicenseManager comes from the factory for each method, not the one
	                // held in billingProviders. It serves this check alone, so it is ended after it.
	                final LicenseManager p = billingProviderFactory.create(bilMeth, providerBuilder.isDryRun());
	                
	                final List<License> licenses = p.getLicenses2(product.getProductId(), force);
	                p.shutdown();
	                
	                // A null or empty list leaves status, the preference and the provider cache
	                // untouched for this method.
	                if (licenses != null && licenses.size() > 0) {
	                	// stays true only while every license has expired.
	                	for(License l:licenses){
	                		// status is shared across all methods, so one unexpired license
	                		// anywhere makes it false for the rest of the loop. Example: method A
	                		// with one expired license keeps it true, then method B with one
	                		// active license turns it false.
	                		status &= l.isExpired();
	                	}
	                	// only set billing method in preferences if a license is not expired,
	                	// or if holder has no products yet.
	                	// check order.
	                	if(!status || null == holder.products){
		                	// The order compared is that of the first license's own billing
		                	// method, not that of bilMeth.
		                	if(licenses.get(0).billingMethod.getSelectionOrder() < order){
			                	order  = licenses.get(0).billingMethod.getSelectionOrder();
			                	LOG.warn("getProductHolder setting billing method in preferences: " + licenses.get(0).billingMethod);
			                	preferences.put(PreferenceKey.BILLING_METHOD, licenses.get(0).billingMethod.name());
		                	}
	                	}
	                    // Caches a long-lived manager for this product's method, so later calls
	                    // such as purchase find one.
	                    setBillingProvider(product.getProductBillingMethod());
	                    allLicenses.addAll(licenses);
	                }
        		}
        	}
        
        } catch (RpsException e) {
            
            // Only the phone-state permission sets permissionMissing, which getLicensesFromServer
            // checks before anything else.
            if (e.permission.equals(phoneStatePermission)) {
            	LOG.error("getlicenses RPS exception");
                holder.permissionMissing = true;
            } else {
                LOG.error("getLicenses(ProductHolder) - Unexpected error", e);
            }
            exception = true;
        } finally {
            exception = true;
        	// fromDb takes the value left by the last getProduct2 call in the loop.
        	holder.fromDb = productsFromDb;
        }
        
        // These are assigned after the try, so licenses and products collected before an
        // RpsException are still returned.
        holder.licenses = allLicenses;
        holder.products = products;
        LOG.warn("licenses set in product holder: {}", holder.licenses.size());
        // expired is true only if all of the licenses have expired.
        holder.expired = status;
        LOG.warn("getProductHolder expired? {}", status);
	    // licenses are active unless all of them have expired.
        preferences.putBoolean(PreferenceKey.LICENSE_ACTIVE, status ? false : exception);
        return holder;
    }
    
    
    /**
     * Passes true as the force flag and returns the manager's list unchanged, including null.
     */
    public static List<License> fetchLicenses(final LicenseManager p, final String productId) {
    	
        final List<License> licenses = p.getLicenses2(productId, true);
        return licenses;
    }
    
    /**
     * Returns false without touching the database when no manager exists for the license's method.
     */
    public final boolean updateLicense(License license){
    	
    	LicenseManager billingProvider = getBillingProvider(license.billingMethod);
        if (null == billingProvider) {
        	LOG.error("could not get billing provider to update license in database");
        	return false;
        }

    	return billingProvider.updateLicenseInDb(license);
    }
    
    /**
     * Verifies if the NAI stored in preferences matches the given NAI.
     * 
     * @param clientRecordNai
     * @return false if the stored NAI is empty or differs, true if they match.
     */
    private boolean verifyNai(String clientRecordNai){
    	
    	String preferenceNai = preferences.getString(PreferenceKey.AGENT_NAI);
    	LOG.warn("NAI verification preferenceNAI: {}   clientRecord NAI: {}", preferenceNai, clientRecordNai);
    	
    	// An empty stored NAI counts as a mismatch, so until an NAI has been saved, getProduct2
    	// takes its mismatch branch.
    	if(preferenceNai.isEmpty()){
    		LOG.warn("Preference NAI is empty!");
    		return false;
    	}else{
    		if(!clientRecordNai.equals(preferenceNai)){
        		LOG.warn("NAIs Do not match");
        		return false;
        	}else{
        		return true;
        	}
    	}
    }
    
    /**
     * Returns true as soon as one stored license is unexpired. An empty table, all-expired
     * licenses or an SQLException all give false. Example: licenses [expired, active] stop at the
     * second one and return true.
     */
    private boolean hasActiveLocalLicenses(){
    	
    	List<License> licenses;
    	boolean isExpired = true;
    	
    	try{
    		licenseDataSource.open();
    		licenses = licenseDataSource.getLicenses();
    		if(licenses.size() > 0){
    			for(License license:licenses){
    				if(!license.isExpired()){
    					isExpired = false;
    					break;
    				}
    			}
    			return !isExpired;
    		}
    	}catch(SQLException sqle){
    		LOG.info("hasActiveLocalLicenses sql exception: {}", sqle);
    	}
    	    	
    	return !isExpired;
    }

    /**
     * Clears local products and resets the related preferences to their defaults.
     * 
     * @return true if successful.
     */
	private boolean clearLocalProducts(){
		
		boolean result = false;
		
		try{
		
			LOG.warn("Clearing local products and resetting shared prefs");
				productDataSource.open();
				// The preferences below are reset only if the delete did not throw, since they
				// come after it in the same try.
				productDataSource.deleteAll();
			
	    	// reset these preferences to their default values
            preferences.put(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED, storage.getDefault(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED).asLong());
            preferences.put(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED, storage.getDefault(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED).asLong());
            preferences.put(PreferenceKey.SERVICE_PLAN_VERIFY_DATE, storage.getDefault(PreferenceKey.SERVICE_PLAN_VERIFY_DATE).asLong());
            preferences.put(PreferenceKey.BILLING_PROVIDER_INITIALIZED_LICENSES, storage.getDefault(PreferenceKey.BILLING_PROVIDER_INITIALIZED_LICENSES).asStringSet());
            preferences.putBoolean(PreferenceKey.LICENSE_ACTIVE, storage.getDefault(PreferenceKey.LICENSE_ACTIVE).asBoolean());
            // result is set only after all five preferences are written. AGENT_NAI is not among
            // them; getProduct2 writes it again after the next server fetch that returns products.
            result = true;
		}catch(SQLException sqle){
    		LOG.warn("Sql exception in clearing local products: {}", sqle);
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Local data is cleared only after the server-side reset succeeds, so true means both steps
     * succeeded and any failure returns false.
     */
    public final boolean resetClient(){
    	
    	LOG.warn("PM: ResetClient");
    	boolean mmcClientCleared  = false;
    	boolean localClientCleared = false;
    	
    	
	    if(providerBuilder.resetClient()) {
	    
		    mmcClientCleared  = true;
		    
		    if (clearLocalProducts()){
		    	localClientCleared = true;
		    }else{
		    	localClientCleared = false;
		    	LOG.warn("CLIENT_RESET: delete local products failed");
		    }
		    
	    }else{
	    	LOG.warn("CLIENT_RESET: delete MMC active licenses failed");
	    }
	    
	    LOG.warn("PM: ResetClient mmc: {}, client: {}", mmcClientCleared, localClientCleared);
	    
	    if(localClientCleared){
	    	return true;
	    }
	    
	    return false;
    }
    
    /**
     * Gets the product for the given billing method, from the local DB or
     * from the server, and updates the local DB with the server products.
     * 
     * @return the product for this category and billing method, or null
     * @throws RpsException
     * @throws BillingException
     */
    private ProductForClient getProduct2(boolean force, ProductBillingMethod billingMethod) throws RpsException, BillingException {
        
    	boolean needCreate = false;
		
		/* if the products are disabled, just return null*/
		if(preferences.getFlag(PreferenceKey.MMC_CLIENT_DISABLED)){
			return null;
		}
		LOG.debug("getProduct billingMethod={}", billingMethod);
		    
		ProductForClient product = null;
		            
		//get the mmc agent NAI
		final String currentNAI = providerBuilder.getCurrentNai();
		LOG.debug("getProduct: currentNAI={}", currentNAI);
		    
		// First locked pass: decides from the NAI and the table whether the server must be asked,
		// with needCreate meaning insert and force meaning update.
		synchronized(LOCK){
			// reset flag that tells if products are from DB.
		    productsFromDb = false;
		    
		    // check if the NAI stored in preferences matches the current NAI.
		    if(verifyNai(currentNAI)){
		    	
			    List<ProductForClient> products = getProductsFromDb();
			      
			    if(products != null && products.size()>0){
			    	LOG.warn("found products in DB, size: {}  billingMethod 0: {}", products.size(), products.get(0).getProductBillingMethod());
			    	productsFromDb = true;
				    // If no product matches, product stays null, and null is returned at the end
				    // unless force was passed in.
				    product = findProduct(products, billingMethod);
				    if(product != null){
				    	LOG.debug(product.toString());
		                       // An update date later than the device clock forces a server
		                       // refresh. Example: a row dated one hour ahead sets force even when
		                       // the caller passed false.
		                       if(product.getUpdateDate().getTime() > System.currentTimeMillis()){
		                              force = true;
		                       }
				    }
			    }else{
			    	LOG.warn("no products found in DB, getting them from server.");
			    	// An empty table means insert rather than update, so force is dropped.
			    	needCreate = true;
			    	force = false;
			    }
		    }else{
		    	
		    	// On a mismatch with an empty table, needCreate stays false, so nothing is fetched
		    	// unless force was passed in.
		    	List<ProductForClient> products = getProductsFromDb();
	        	if(products != null && products.size()>0){
	        		// do not clear DB while local licenses are still active.
	        		if(!hasActiveLocalLicenses()){
	        			if (clearLocalProducts()){
	        				LOG.warn("Local DB has been cleared due to NAI mismatch");
	        				// get the products from the server and set the current NAI in preferences.
	        				needCreate = true;
	        			}
	        		}
	        	}
		    }
		}
             
		List<ProductForClient> mmcGetProdResult = null;
		
		// The server call is made before LOCK is taken, so it does not hold up other managers'
		// database checks.
		if(needCreate || force){

			// Without the PURCHASE_TO_MMC_STATE_KNOWN flag, no server call is made and the result
			// stays null, which leads to the no-offering branch below.
			if (!preferences.getFlag(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN)){
				mmcGetProdResult = null;
			} else {
				 mmcGetProdResult = providerBuilder.getProducts(this.category, preferences);
			}
			
			// Second locked pass: the table and the NAI are checked again, since another manager
			// may have filled or cleared the table while the lock was free.
			synchronized(LOCK){
				
				List<ProductForClient> localProducts = null;
				
				// if we need to create DB products, make sure there are still no products
				// in the local DB, and set the flag telling if products are from db.
				if(needCreate){
					// If the NAI still matches and products now exist, those products are used
					// instead of inserting duplicates.
					if(verifyNai(currentNAI)){
						// if products already in db, then just return from db
						localProducts = getProductsFromDb();
						if((localProducts!=null) && !localProducts.isEmpty()){
			    	    	needCreate = false;
			    	    }
					}else{
			        	localProducts = getProductsFromDb();
			        	// needCreate is cleared first and set again only if the table is actually
			        	// cleared; an empty table or active local licenses leave it false.
			        	needCreate = false;
						if(localProducts != null && localProducts.size()>0){
							// do not clear DB while local licenses are still active.
							if(!hasActiveLocalLicenses()){
								if (clearLocalProducts()){
									LOG.warn("Local DB has been cleared due to NAI mismatch");
									// get the products from the server and set the current NAI in preferences.
									needCreate = true;
								}
							}
						}
					}
					// True when the local rows will serve this call instead of a server insert.
					productsFromDb = !needCreate;
	            }
				
				/* if we don't
				 * need to create or update, then get products from local db.
				 * */
				if (!needCreate && !force) {
					// Reuses the list read in this pass when there is one; otherwise reads the
					// table again.
					return findProduct(localProducts == null ? getProductsFromDb() : localProducts, billingMethod);
					
				}
				
				// Server products are inserted when needCreate is set, and otherwise updated
				// because force is set. Failures for a single product are logged and skipped. The
				// NAI is saved only when the server returned at least one product.
				if(mmcGetProdResult != null && mmcGetProdResult.size()>0){
					LOG.warn("products from server: " + mmcGetProdResult.size());
					LOG.warn("Setting sharedPref NAI: {}", currentNAI);
					// put current NAI in local shared preferences.
					preferences.put(PreferenceKey.AGENT_NAI, currentNAI);
					for(ProductForClient p:mmcGetProdResult){
						LOG.warn("productId: " + p.getProductId() + ", needCreate? " + needCreate + ", needUpdate? " + force);
						if(needCreate){
							if(!createProductInDb(p)){
								LOG.warn("could not create: " + p.getProductId() + ", in the db.");
							}
						}else if(force){
							if(!updateProductInDb(p)){
								LOG.warn("could not update: " + p.getProductId() + ", in the db.");
							}
						}
					}
					
					// The server product replaces the local one only when the server offers a
					// match for this method; otherwise the earlier value, which may be null, is
					// returned.
					ProductForClient serverProduct = findProduct(mmcGetProdResult, billingMethod);
					if (serverProduct != null) {
						product = serverProduct;
					}
				}else{
					LOG.warn("Could not find matching products in the server. No offering available for " + category.toString());
				}
			}
		}
        
        return product;
	}
	
    /**
     * Reports the methods of cached managers only, in HashMap iteration order, not the configured
     * array.
     */
    public final Collection<ProductBillingMethod> getBillingMethods() throws IllegalStateException {
        if (billingProviders == null) {
            throw new IllegalStateException("billing providers is null");
        }
        Collection<ProductBillingMethod> billingMethods = new ArrayList<ProductBillingMethod>();
        for (LicenseManager p : billingProviders.values()) {
            billingMethods.add(p.getBillingMethod());
        }
        return billingMethods;
    }
    
    /**
     * Adds a billing provider for the given billing method
     * unless one already exists.
     */
    private void setBillingProvider(ProductBillingMethod billingMethod){
    	
        // The cache check uses the requested method's name, but the stored key is the created
        // manager's own method name. The two must agree for a second call to find the first
        // manager.
        LOG.warn("setting billing provider: {} ", billingMethod.name());
        
    	if (billingProviders == null) {
            billingProviders = new HashMap<String, LicenseManager>();
        } else {
            // check if there is one for the billing method.
            if (billingProviders.containsKey(billingMethod.name())) {
            	LOG.warn("billing provider already exist for {}", billingMethod.name());
                return;
            }
        }
    	
    	// Created with the dry-run flag of the current BillingManagerFactory.
    	final LicenseManager p = billingProviderFactory.create(billingMethod, providerBuilder.isDryRun());
    	
        billingProviders.put(p.getBillingMethod().name(), p);
        
    	LOG.warn("total billing providers: {}", billingProviders.size());
    }
    
    /**
     * The manager is chosen by the first license's method and validates the whole list. An empty
     * list throws IndexOutOfBoundsException at get(0).
     */
    public final boolean syncLicenses(List<License> licenses) {
        if (null == billingProviders) {
            LOG.error("billing provider is null, is there no provider available?");
            return false;
        }
        
        LicenseManager billingProvider = getBillingProvider(licenses.get(0).billingMethod);
        if (null == billingProvider) {
        	LOG.error("could not get billing provider to sync licenses");
        	return false;
        }

        return billingProvider.validateLicenses(licenses);
    }	
    
    /**
     * Passes true as the dry-run argument and does not cache the result, so the caller owns the
     * returned manager and its shutdown.
     */
    public final LicenseManager createBillingProvider(ProductBillingMethod billingMethod) {
        return billingProviderFactory.create(billingMethod, true);
    }
    
    /**
     * Only asks the manager for licenses matching the given one and returns them; null means no
     * manager exists for the method.
     */
    public final List<License> unsubscribe(final License license){
    	
    	LicenseManager p = getBillingProvider(license.billingMethod);
    	if (null == p) {
        	LOG.error("billing provider is null, is there no provider available for productId: {}", license.productId);
        	return null;
        }
    	
    	LOG.debug("unsubscribe: billingProvider={}", p.getBillingMethod().toString());
    	final List<License> match = p.findLicenses(license);
    	
    	return match;
    }
    
    /**
     * Hands the license back to the manager through onLicenseUpdate; with no manager it only logs.
     */
    public final void handleUnsubscribeFail2(final License license) {
		
    	LicenseManager p = getBillingProvider(license.billingMethod);
    	if (null == p) {
        	LOG.error("handleUnsubscribeFail() billing provider is null, is there no provider available for productId: {}", license.productId);
        	return;
        }
    	
    	LOG.debug("handleUnsubscribeFail: billingProvider={}", p.getBillingMethod().toString());
        p.onLicenseUpdate(license);
    }
    
    /**
     * Returns the map's live values view, so managers added later by lookups appear in it.
     */
    public final Collection<LicenseManager> getBillingProviders() throws IllegalStateException {
        if (billingProviders == null) {
            throw new IllegalStateException("billing provider has not been set. Call getProduct() first.");
        }

        return billingProviders.values();
    }
    
    public final String getProviderName() {
        for (LicenseManager p: billingProviders.values()) {
            if (!LicenseManager.getEmptyString().isEmpty()) {
                return LicenseManager.getEmptyString();
            }
        }
        return "";
    }
    
    /**
     * Returns the first product, in list order, that matches both this manager's category and the
     * method, or null if none does.
     */
    private ProductForClient findProduct(List<ProductForClient> products, ProductBillingMethod billingMethod){
    	
    	for(ProductForClient product:products){
    		if((product.getProductCategory().equals(this.category)) && product.getProductBillingMethod().equals(billingMethod)){
    			return product;
    		}
    	}
    	return null;
    }
    
    /**
     * Serves licenses from the local database only. It needs products for this category and a
     * stored BILLING_METHOD preference, and otherwise returns null. It replaces licenseProducts
     * with the local products. Walking the methods in configured order, it asks each matching
     * product's manager, creating one if needed, for its stored licenses.
     */
    public final List<License> getLicensesFromDb(){
    	
    	List<ProductForClient> products = getProductsFromDb();

    	if((products != null) && (products.size() > 0) && preferences.contains(PreferenceKey.BILLING_METHOD)){
    		
    		LOG.warn("billing methods should be processed: {}", products.size());
    		
    		final List<License> allLicenses = new ArrayList<License>();
    		licenseProducts = new HashSet<ProductForClient>();
    		licenseProducts.addAll(products);
    		
	    	for (ProductBillingMethod bilMeth : billingMethods){

	    		for(ProductForClient product: products){
		    		if(product.getProductBillingMethod().equals(bilMeth)){
		    			final LicenseManager billingProvider = getBillingProvider(bilMeth);
		    	        if (null == billingProvider) {
		    	        	LOG.error("could not get billing provider to get licenses from database");
		    	        }else{
			    	        final List<License> licenses = billingProvider.getLicensesFromDb(product.getProductId());
			    	        allLicenses.addAll(licenses);
		    	        }
		    		}
	    		}
	    	}
	        
	        // An empty result is reported as null, not as an empty list.
	        if(!allLicenses.isEmpty()){
	        	LOG.warn("retreived {} licenses", allLicenses.size());
	        	return allLicenses;
	        }
	        LOG.warn("No licenses retrieved for billingMethods");
	        return null;
    	}
        return null;
    }
    
	/**
	 * Forces a full reload through getProductHolder(true) and logs how long it took.
	 */
	public final List<License> getLicensesFromServer(Runnable database, final LicenseLoadListener licenseLoadListener) throws BillingException {
        
    	LOG.warn("getLicenses from server");
    	
    	long start = System.currentTimeMillis();
    	
    	final LicenseHolder holder = getProductHolder(true);
	    // licenseProducts keeps its previous value if the holder's products are null.
	    if (null != holder.products) {
	    	licenseProducts = holder.products;
	    }
	    LOG.warn("took " + ((System.currentTimeMillis()-start)) + " to load licenses");
	    // must check this flag first: if the permission is missing,
	    // run the given runnable and return no licenses.
	    if (holder.permissionMissing) {
	    	// The runnable runs on the calling thread before null is returned.
	    	database.run();
	    	return null;
	    }
	    
	    
	    List<License> licenses = holder.licenses;
	    
	    // this is true if all licenses have expired, so flip result
	    // below when calling boolean in preference.
	    boolean isReallyExpired = holder.expired;
	    LOG.warn("expired? " + isReallyExpired);
	    // Overwrites the LICENSE_ACTIVE value written inside getProductHolder with the negation of
	    // expired. Example: one active license gives expired false and LICENSE_ACTIVE true.
	    preferences.putBoolean(PreferenceKey.LICENSE_ACTIVE, isReallyExpired==false?true:false);
	        
	    return licenses;
    }
	
	/**
	 * Returns the field itself, which is null until a license load has assigned it.
	 */
	public final Set<ProductForClient> getLicenseProducts(){
		return licenseProducts;
	}
	
    /**
     * Each cached manager gets the event; an exception from one is logged and the rest still
     * receive it.
     */
    public final void consume(final Object event) throws IllegalStateException {
        if (null == billingProviders) {
            throw new IllegalStateException("billing provider has not been set.");
        }
        for (LicenseManager p : billingProviders.values()) {
            try {
                p.onEventData(event);
            } catch (final Exception e) {
                LOG.warn("Consume failure: {}", e);
            }
        }
    }
    
    /**
     * Updates the license object first, then sends endDate to the BillingManagerFactory whatever
     * useActualEndDate is.
     */
    public final void expireLicense(License license, long endDate, boolean useActualEndDate){
    	license.setExpiration(endDate, useActualEndDate);
    	providerBuilder.setExpiration(license, endDate );
    	LOG.warn("lastExp: expireLicenseWithDateLong: license: {}, setValidatedExpiration {} expDat: {}, lastExpDt: {}", 
    			license.licenseId, useActualEndDate, license.expiration, license.providerExpiration);
    }
    
    /**
     * Only the BillingManagerFactory is told; the License object's own fields are not changed
     * here.
     */
    public final void setMmcExpiration(License license, long dateLong){
    	LOG.warn("lastExp: setting MMC Expiration for: {}, exp: {}", license.licenseId, dateLong);
    	providerBuilder.setExpiration(license, dateLong );
    }
    

    /**
     * Compares name() with each LicenseType constant and returns true at the first equal name, or
     * false if none matches.
     */
    public static boolean isKnownLicenseType(License license){
    	LicenseType type = license.licenseType;
    	for(LicenseType licType:LicenseType.values()){
    		if(licType.name().equals(type.name())){
    			return true;
    		}
    	}
    	return false;
    }


}
