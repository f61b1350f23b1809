package com.velledex.common.billing.license;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductForClient;

import java.util.List;
import java.util.Set;

/**
 * The products and licences loaded for a category, with how the load went.
 */
public class LicenseHolder {
    public Set<ProductForClient> products;
    public List<License> licenses;
    /** True when every licence has expired (or there is none). */
    public boolean expired;
    /** True when the products came from the local database. */
    public boolean fromDb;
    public boolean permissionMissing;
    public boolean productsRetrieved;

    public List<License> getLicenses() {
        return licenses;
    }

    public Set<ProductForClient> getProducts() {
        return products;
    }

    public boolean isExpired() {
        return expired;
    }
}
