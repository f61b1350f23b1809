package com.velledex.cacheengine.app.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.License;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing.provider.exception.BillingException;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.resources.R;
import com.velledex.settings.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Lists the products on offer and, on a tap, starts the provider's purchase ("subscribe") or
 * cancels the subscription ("unsubscribe").
 */
public class SubscriptionsActivity extends AppCompatActivity {

    private static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(SubscriptionsActivity.class.getSimpleName());

    static final String EXTRA_ACTION = "action";
    static final int PURCHASE_REQUEST_CODE = 1001;

    @Inject
    protected ProductManagerFactory productManagerFactory;

    ProductManager productManager;

    private final List<License> licenses = new ArrayList<License>();
    private final List<ProductForClient> products = new ArrayList<ProductForClient>();
    private ArrayAdapter<String> adapter;

    public static Intent createIntent(Context context, String action) {
        return new Intent(context, SubscriptionsActivity.class).putExtra(EXTRA_ACTION, action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        setContentView(R.layout.activity_subscriptions);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.subscriptions_list);
        list.setEmptyView(findViewById(R.id.subscriptions_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onLicenseSelected(licenses.get(position)));

        if (productManager == null && productManagerFactory != null) {
            productManager = productManagerFactory.createProductManager(ProductCategory.SECURE_WIFI, false);
        }
        if (productManager != null) {
            new Thread(() -> {
                try {
                    final LicenseHolder holder = productManager.getProductHolder(false);
                    runOnUiThread(() -> showProducts(holder));
                } catch (BillingException e) {
                    LOGGER.error("could not load products", e);
                }
            }).start();
        }
    }

    /** The screen's billing providers end their Play connections with it. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (productManager != null) {
            productManager.shutdown();
        }
    }

    void showProducts(LicenseHolder holder) {
        licenses.clear();
        products.clear();
        adapter.clear();
        if (holder.products != null) {
            products.addAll(holder.products);
        }
        if (holder.getLicenses() != null) {
            for (License license : holder.getLicenses()) {
                licenses.add(license);
                adapter.add(license.title + (license.price != null ? "  " + license.price : ""));
            }
        }
    }

    private void onLicenseSelected(final License license) {
        if ("unsubscribe".equals(getIntent().getStringExtra(EXTRA_ACTION))) {
            new Thread(() -> {
                List<License> updated = productManager.unsubscribe(license);
                runOnUiThread(() -> showResult(updated != null));
            }).start();
            return;
        }
        ProductForClient product = null;
        for (ProductForClient p : products) {
            if (p.getProductId().equals(license.productId)) {
                product = p;
            }
        }
        productManager.purchase(product, license, LicenseManager.licenseTypeKey(license), PURCHASE_REQUEST_CODE,
                new PurchaseCallback() {
                    @Override
                    public void onPurchaseResult(BillingResponse response, List<License> licenses) {
                        runOnUiThread(() -> showResult(response == BillingResponse.BILLING_RESPONSE_RESULT_OK));
                    }
                });
    }

    private void showResult(boolean done) {
        Toast.makeText(this, done ? R.string.subscriptions_done : R.string.subscriptions_failed, Toast.LENGTH_LONG).show();
        if (done) {
            finish();
        }
    }
}
