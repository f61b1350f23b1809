package com.velledex.agent.messaging.model;

import java.util.Date;

/**
 * A product the console offers for a category and billing method.
 */
public class ProductForClient {

    private String productId;
    private String productName;
    private Long oid;
    private String shortDescription;
    private String longDescription;
    private String termsAndConditions;
    private ProductCategory productCategory;
    private Date createDate;
    private Date updateDate;
    private ProductBillingMethod productBillingMethod;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Long getOid() {
        return oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public ProductCategory getProductCategory() {
        return productCategory;
    }

    public void setProductCategory(ProductCategory productCategory) {
        this.productCategory = productCategory;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }

    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
        this.productBillingMethod = productBillingMethod;
    }

    @Override
    public String toString() {
        return "ProductForClient[productId=" + productId + " category=" + productCategory + " billingMethod=" + productBillingMethod
                + " updateDate=" + updateDate + "]";
    }
}
