package com.velledex.common.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.AccountManagerImpl;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.common.store.odb.ObjectStoreHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The object store: serializable objects kept by key in the app's SQLite database
 * "objectstore.db". It is usable once opened; work that spans several calls takes a handle and
 * gives it back.
 */
public class ObjectStoreManager {

    static final String DATABASE_NAME = "objectstore.db";

    private SQLiteOpenHelper helper;
    private File databaseFile;
    private int handles;
    private PreferencesManager preferencesManager;
    private AccountManager accountManager;

    public synchronized void open(Context context) {
        if (helper == null) {
            databaseFile = context.getDatabasePath(DATABASE_NAME);
            helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE object (key TEXT PRIMARY KEY, value BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /** The agent preferences kept in this store; IllegalStateException until it is opened. */
    public synchronized PreferencesManager getPreferencesManager() {
        database();
        if (preferencesManager == null) {
            preferencesManager = new PreferencesManager(this);
        }
        return preferencesManager;
    }

    /** The accounts kept with this store; IllegalStateException until it is opened. */
    public synchronized AccountManager getAccountManager() {
        database();
        if (accountManager == null) {
            accountManager = new AccountManagerImpl();
        }
        return accountManager;
    }

    public void put(String key, Serializable value) throws ObjectStoreException {
        ContentValues values = new ContentValues();
        values.put("key", key);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            values.put("value", bytes.toByteArray());
            database().insertWithOnConflict("object", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IOException | RuntimeException e) {
            throw new ObjectStoreException("Cannot store " + key, e);
        }
    }

    /** The object stored under key, or null when there is none. */
    public Object get(String key) throws ObjectStoreException {
        try (Cursor cursor = database().query("object", new String[]{"value"}, "key = ?", new String[]{key},
                null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            throw new ObjectStoreException("Cannot read " + key, e);
        }
    }

    public void remove(String key) throws ObjectStoreException {
        try {
            database().delete("object", "key = ?", new String[]{key});
        } catch (RuntimeException e) {
            throw new ObjectStoreException("Cannot remove " + key, e);
        }
    }

    public synchronized ObjectStoreHandle getHandle() {
        database();
        handles++;
        return new ObjectStoreHandle();
    }

    /** Gives a handle back; giving back more handles than were taken is an error. */
    public synchronized void putHandle(ObjectStoreHandle handle) throws ObjectStoreException {
        if (handles == 0) {
            throw new ObjectStoreException("No object store handle is out", null);
        }
        handles--;
    }

    /** The size of the database file in bytes. */
    public long getSize() {
        return databaseFile == null ? 0 : databaseFile.length();
    }

    /** Deletes backup copies of the database file and says how many there were. */
    public String clearBackups() {
        int count = 0;
        File[] files = databaseFile == null ? null : databaseFile.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(DATABASE_NAME + ".bak") && file.delete()) {
                    count++;
                }
            }
        }
        return "Cleared " + count + " object store backups.";
    }

    private synchronized SQLiteDatabase database() {
        if (helper == null) {
            throw new IllegalStateException("Object store not opened");
        }
        return helper.getWritableDatabase();
    }
}
