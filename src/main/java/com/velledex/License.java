package com.velledex;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;

import java.io.Serializable;
import java.util.Date;

/**
 * One licence of a product as the client keeps it: the server's record with its local state. Type
 * 100 is a one-time (in-app) licence, 200 and 300 are subscriptions. A licence is active until
 * its expiration time has passed.
 */
public class License implements Serializable {

    /** Whether the licence's purchase must still be reported to the licence service. */
    public enum ReportType {
        NOT_NEEDED,
        PURCHASE
    }

    public String licenseId;
    public String productId;
    public String sku;
    public String name;
    public String description;
    public String title;
    public String displayName;
    public String price;
    public String currency;
    public String provider;
    public ProductCategory category;
    public ProductBillingMethod billingMethod;
    public LicenseType licenseType;
    public int type;
    public Integer status;
    public boolean availableForPurchase;
    public boolean resubscribed;
    /** Expiration time, ms since the epoch. */
    public long expiration;
    /** The last expiration the provider validated, 0 if none. */
    public long providerExpiration;
    /** When the subscription was cancelled, 0 if it was not. */
    public long cancelTime;
    public long freeTrialPeriod;
    public Date createdDate;
    public Date modifiedDate;
    public String orderId;
    public String purchaseToken;
    public String signature;
    public ReportType reportType = ReportType.NOT_NEEDED;

    public boolean isExpired() {
        return expiration <= System.currentTimeMillis();
    }

    public boolean isActive() {
        return !isExpired();
    }

    /**
     * Sets the expiration; a validated one (by the provider or the server) is also kept as the
     * provider expiration.
     */
    public void setExpiration(long expiration, boolean validated) {
        this.expiration = expiration;
        if (validated) {
            this.providerExpiration = expiration;
        }
    }

    public long getExpirationTime() {
        return expiration;
    }

    public long getCancellationTime() {
        return cancelTime;
    }

    public void setCancellationTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }

    /** Marks whether the purchase behind this licence must be reported to the licence service. */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.reportType = needsUpdate ? ReportType.PURCHASE : ReportType.NOT_NEEDED;
    }

    public void setFreeTrialPeriod(long freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getSku() {
        return sku;
    }

    public LicenseType getType() {
        return licenseType;
    }

    @Override
    public String toString() {
        return "License licenseId=" + licenseId + " productId=" + productId + " sku=" + sku + " type=" + type
                + " billingMethod=" + billingMethod + " expiration=" + expiration + " providerExpiration="
                + providerExpiration + " cancelTime=" + cancelTime + " availableForPurchase=" + availableForPurchase;
    }
}
