package com.velledex.common.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.data.source.StatisticDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The products offered to this client, as last synced. */
public class ProductDataSource extends StatisticDataSource {

    public static final String CREATE_TABLE = "CREATE TABLE product (productId TEXT PRIMARY KEY,"
            + " productName TEXT, oid INTEGER, shortDescription TEXT, longDescription TEXT,"
            + " termsAndConditions TEXT, productCategory TEXT, createDate INTEGER, updateDate INTEGER,"
            + " productBillingMethod TEXT)";

    public ProductDataSource(DatabaseFactory databaseFactory) {
        super(databaseFactory, "product", null);
    }

    public void create(String productId, String productName, long oid, String shortDescription,
                       String longDescription, String termsAndConditions, String productCategory,
                       long createDate, long updateDate, String productBillingMethod) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("productId", productId);
        values.put("productName", productName);
        values.put("oid", oid);
        values.put("shortDescription", shortDescription);
        values.put("longDescription", longDescription);
        values.put("termsAndConditions", termsAndConditions);
        values.put("productCategory", productCategory);
        values.put("createDate", createDate);
        values.put("updateDate", updateDate);
        values.put("productBillingMethod", productBillingMethod);
        open();
        try {
            database.insertOrThrow(table, null, values);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Rewrites the stored product with the same id; returns the number of rows changed. */
    public int update(ProductForClient product) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("productName", product.getProductName());
        values.put("oid", product.getOid());
        values.put("shortDescription", product.getShortDescription());
        values.put("longDescription", product.getLongDescription());
        values.put("termsAndConditions", product.getTermsAndConditions());
        values.put("productCategory", name(product.getProductCategory()));
        values.put("createDate", product.getCreateDate() == null ? null : product.getCreateDate().getTime());
        values.put("updateDate", product.getUpdateDate() == null ? null : product.getUpdateDate().getTime());
        values.put("productBillingMethod", name(product.getProductBillingMethod()));
        return update(values, "productId = ?", product.getProductId());
    }

    public List<ProductForClient> getProducts(ProductCategory category) throws SQLException {
        open();
        List<ProductForClient> products = new ArrayList<>();
        try (Cursor cursor = database.query(table, null, "productCategory = ?", new String[]{category.name()},
                null, null, "productId")) {
            while (cursor.moveToNext()) {
                ProductForClient product = new ProductForClient();
                product.setProductId(cursor.getString(cursor.getColumnIndexOrThrow("productId")));
                product.setProductName(cursor.getString(cursor.getColumnIndexOrThrow("productName")));
                product.setOid(cursor.getLong(cursor.getColumnIndexOrThrow("oid")));
                product.setShortDescription(cursor.getString(cursor.getColumnIndexOrThrow("shortDescription")));
                product.setLongDescription(cursor.getString(cursor.getColumnIndexOrThrow("longDescription")));
                product.setTermsAndConditions(cursor.getString(cursor.getColumnIndexOrThrow("termsAndConditions")));
                product.setProductCategory(category);
                product.setCreateDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("createDate"))));
                product.setUpdateDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("updateDate"))));
                String method = cursor.getString(cursor.getColumnIndexOrThrow("productBillingMethod"));
                product.setProductBillingMethod(method == null ? null : ProductBillingMethod.valueOf(method));
                products.add(product);
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
        return products;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
