package com.velledex.agent.messaging.model;

import java.util.Date;

/**
 * A store purchase, as reported to the console.
 */
public class Purchase {

    private String productType;
    private String packageName;
    private String productId;
    private String sku;
    private String purchaseToken;
    private int purchaseState;
    private String orderId;
    private String developerPayload;
    private Date purchaseDate;
    private Date expirationDate;

    public Purchase(String productType, String packageName, String productId, String sku, String purchaseToken,
                    int purchaseState, String orderId, String developerPayload, Date purchaseDate, Date expirationDate) {
        this.productType = productType;
        this.packageName = packageName;
        this.productId = productId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.purchaseDate = purchaseDate;
        this.expirationDate = expirationDate;
    }

    public Purchase(LicenseType licenseType, String packageName, String productId, String sku, String purchaseToken,
                    int purchaseState, String orderId, String developerPayload, Date purchaseDate, Date expirationDate) {
        this(licenseType == null ? null : licenseType.name(), packageName, productId, sku, purchaseToken,
                purchaseState, orderId, developerPayload, purchaseDate, expirationDate);
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public String toString() {
        return "Purchase[productId=" + productId + " sku=" + sku + " purchaseDate=" + purchaseDate
                + " expirationDate=" + expirationDate + "]";
    }
}
