package com.velledex.common.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.common.data.source.StatisticDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The licences of this client's products, as written by the licence code. */
public class LicenseDataSource extends StatisticDataSource {

    public static final String CREATE_TABLE = "CREATE TABLE license (licenseId TEXT PRIMARY KEY,"
            + " productId TEXT, category TEXT, name TEXT, sku TEXT, description TEXT, title TEXT, price TEXT,"
            + " currency TEXT, status TEXT, type INTEGER, availableForPurchase INTEGER, expiration INTEGER,"
            + " cancelTime INTEGER, createdDate INTEGER, modifiedDate INTEGER, displayName TEXT,"
            + " billingMethod TEXT, orderId TEXT, purchaseToken TEXT, signature TEXT)";

    public LicenseDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "license", null);
    }

    public void create(String productId, String licenseId, String category, String name, String sku,
                       String description, String title, String price, String currency, String status, int type,
                       boolean availableForPurchase, long expiration, long cancelTime, long createdDate,
                       long modifiedDate, String displayName, String billingMethod, String orderId,
                       String purchaseToken, String signature) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("licenseId", licenseId);
        values.put("productId", productId);
        values.put("category", category);
        values.put("name", name);
        values.put("sku", sku);
        values.put("description", description);
        values.put("title", title);
        values.put("price", price);
        values.put("currency", currency);
        values.put("status", status);
        values.put("type", type);
        values.put("availableForPurchase", availableForPurchase);
        values.put("expiration", expiration);
        values.put("cancelTime", cancelTime);
        values.put("createdDate", createdDate);
        values.put("modifiedDate", modifiedDate);
        values.put("displayName", displayName);
        values.put("billingMethod", billingMethod);
        values.put("orderId", orderId);
        values.put("purchaseToken", purchaseToken);
        values.put("signature", signature);
        open();
        try {
            database.insertOrThrow(table, null, values);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Rewrites the stored licence with the same licence id; returns the number of rows changed. */
    public int update(License license) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("productId", license.productId);
        values.put("category", license.category == null ? null : license.category.name());
        values.put("name", license.name);
        values.put("sku", license.sku);
        values.put("description", license.description);
        values.put("title", license.title);
        values.put("price", license.price);
        values.put("currency", license.currency);
        values.put("status", license.status == null ? null : license.status.toString());
        values.put("type", license.type);
        values.put("availableForPurchase", license.availableForPurchase);
        values.put("expiration", license.expiration);
        values.put("cancelTime", license.cancelTime);
        values.put("createdDate", license.createdDate == null ? null : license.createdDate.getTime());
        values.put("modifiedDate", license.modifiedDate == null ? null : license.modifiedDate.getTime());
        values.put("displayName", license.displayName);
        values.put("billingMethod", license.billingMethod == null ? null : license.billingMethod.name());
        values.put("orderId", license.orderId);
        values.put("purchaseToken", license.purchaseToken);
        values.put("signature", license.signature);
        return update(values, "licenseId = ?", license.licenseId);
    }

    public List<License> getLicenses() throws SQLException {
        return find(null);
    }

    public List<License> getLicenses(String productId) throws SQLException {
        return find(productId);
    }

    private List<License> find(String productId) throws SQLException {
        open();
        List<License> licenses = new ArrayList<>();
        try (Cursor c = database.query(table, null, productId == null ? null : "productId = ?",
                productId == null ? null : new String[]{productId}, null, null, "licenseId")) {
            while (c.moveToNext()) {
                License license = new License();
                license.licenseId = c.getString(c.getColumnIndexOrThrow("licenseId"));
                license.productId = c.getString(c.getColumnIndexOrThrow("productId"));
                String category = c.getString(c.getColumnIndexOrThrow("category"));
                license.category = category == null ? null : ProductCategory.valueOf(category);
                license.name = c.getString(c.getColumnIndexOrThrow("name"));
                license.sku = c.getString(c.getColumnIndexOrThrow("sku"));
                license.description = c.getString(c.getColumnIndexOrThrow("description"));
                license.title = c.getString(c.getColumnIndexOrThrow("title"));
                license.price = c.getString(c.getColumnIndexOrThrow("price"));
                license.currency = c.getString(c.getColumnIndexOrThrow("currency"));
                String status = c.getString(c.getColumnIndexOrThrow("status"));
                license.status = status == null ? null : Integer.valueOf(status);
                license.type = c.getInt(c.getColumnIndexOrThrow("type"));
                license.availableForPurchase = c.getInt(c.getColumnIndexOrThrow("availableForPurchase")) != 0;
                license.expiration = c.getLong(c.getColumnIndexOrThrow("expiration"));
                license.cancelTime = c.getLong(c.getColumnIndexOrThrow("cancelTime"));
                license.createdDate = new Date(c.getLong(c.getColumnIndexOrThrow("createdDate")));
                license.modifiedDate = new Date(c.getLong(c.getColumnIndexOrThrow("modifiedDate")));
                license.displayName = c.getString(c.getColumnIndexOrThrow("displayName"));
                String method = c.getString(c.getColumnIndexOrThrow("billingMethod"));
                license.billingMethod = method == null ? null : ProductBillingMethod.valueOf(method);
                license.orderId = c.getString(c.getColumnIndexOrThrow("orderId"));
                license.purchaseToken = c.getString(c.getColumnIndexOrThrow("purchaseToken"));
                license.signature = c.getString(c.getColumnIndexOrThrow("signature"));
                licenses.add(license);
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
        return licenses;
    }
}
