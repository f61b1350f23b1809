package com.velledex.common.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseDataSourceTest {

    @Test
    public void productsAndLicencesAreReadBackAndReplacedOnSync() throws Exception {
        DataUsageDataSourceFactory factory = DataUsageDataSourceFactoryTest.newFactory();
        ProductDataSource products = factory.getProductDataSource();
        LicenseDataSource licenses = factory.getLicenseDataSource();
        String method = ProductBillingMethod.values()[0].name();
        products.open();
        products.create("p1", "Secure Wi-Fi", 7L, "short", "long", "terms", "SECURE_WIFI", 1000L, 2000L, method);
        licenses.open();
        licenses.create("p1", "l1", "SECURE_WIFI", "name", "sku1", "description", "title", "0.99", "USD", "0",
                200, true, 5000L, 0L, 1000L, 2000L, "Monthly", method, "order", "token", "signature");

        List<ProductForClient> stored = products.getProducts(ProductCategory.SECURE_WIFI);
        assertEquals(1, stored.size());
        assertEquals(Long.valueOf(7), stored.get(0).getOid());
        License license = licenses.getLicenses("p1").get(0);
        assertEquals("sku1", license.sku);
        assertEquals(Integer.valueOf(0), license.status);
        assertEquals(2000L, license.modifiedDate.getTime());

        license.expiration = 9000L;
        license.availableForPurchase = false;
        assertEquals(1, licenses.update(license));
        ProductForClient product = stored.get(0);
        product.setProductName("Secure Wi-Fi Plus");
        assertEquals(1, products.update(product));

        License synced = licenses.getLicenses().get(0);
        assertEquals(9000L, synced.expiration);
        assertFalse(synced.availableForPurchase);
        assertEquals("Secure Wi-Fi Plus", products.getProducts(ProductCategory.SECURE_WIFI).get(0).getProductName());
        assertEquals(0, licenses.getLicenses("p2").size());
        products.deleteAll();
        assertEquals(0, products.getProducts(ProductCategory.SECURE_WIFI).size());
    }
}
