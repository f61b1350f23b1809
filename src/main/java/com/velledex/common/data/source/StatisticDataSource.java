package com.velledex.common.data.source;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.common.storage.datasource.DatabaseFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SQLite data sources. A table holds one row type: each public field of the row class
 * that is not static, final or transient is a column of the same name, and a long field named id is the row key. Android's
 * unchecked database errors come out as java.sql.SQLException, which the callers catch.
 */
public class StatisticDataSource {

    protected final DatabaseFactory databaseFactory;
    protected final String table;
    protected final Class<?> rowClass;
    protected SQLiteDatabase database;

    public StatisticDataSource(DatabaseFactory databaseFactory, String table, Class<?> rowClass) {
        this.databaseFactory = databaseFactory;
        this.table = table;
        this.rowClass = rowClass;
    }

    /** Must be called before use; opening an open source does nothing. */
    public void open() throws SQLException {
        if (database == null || !database.isOpen()) {
            try {
                database = databaseFactory.getDatabase();
            } catch (android.database.SQLException e) {
                throw new SQLException(e);
            }
        }
    }

    public void ensureOpen() throws SQLException {
        open();
    }

    public int deleteAll() throws SQLException {
        return delete(null);
    }

    public int deleteForDomain(String domain) throws SQLException {
        return delete("domain = ?", domain);
    }

    protected int delete(String where, Object... args) throws SQLException {
        open();
        try {
            return database.delete(table, where, toStrings(args));
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** Inserts the row, sets its id when it has one, and returns the id. */
    protected long insertRow(Object row) throws SQLException {
        open();
        try {
            long id = database.insertOrThrow(table, null, toValues(row));
            Field idField = idField(row.getClass());
            if (idField != null) {
                idField.setLong(row, id);
            }
            return id;
        } catch (android.database.SQLException | IllegalAccessException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Writes the columns of the row with the given id, but for the columns named as kept; returns
     * the number of rows changed.
     */
    protected int updateRow(Object row, String... keptColumns) throws SQLException {
        open();
        try {
            ContentValues values = toValues(row);
            for (String column : keptColumns) {
                values.remove(column);
            }
            return database.update(table, values, "id = ?",
                    new String[]{String.valueOf(idField(row.getClass()).getLong(row))});
        } catch (android.database.SQLException | IllegalAccessException e) {
            throw new SQLException(e);
        }
    }

    protected int update(ContentValues values, String where, Object... args) throws SQLException {
        open();
        try {
            return database.update(table, values, where, toStrings(args));
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    protected <T> List<T> query(Class<T> type, String where, String orderBy, String limit, Object... args)
            throws SQLException {
        open();
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database.query(table, null, where, toStrings(args), null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(row, read(cursor, index, field.getType()));
                    }
                }
                result.add(row);
            }
        } catch (android.database.SQLException | ReflectiveOperationException e) {
            throw new SQLException(e);
        }
        return result;
    }

    protected long queryLong(String sql, Object... args) throws SQLException {
        open();
        try (Cursor cursor = database.rawQuery(sql, toStrings(args))) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /** A new row of the same class with the same column values. */
    @SuppressWarnings("unchecked")
    protected static <T> T copy(T row) throws SQLException {
        try {
            T copy = (T) row.getClass().getDeclaredConstructor().newInstance();
            for (Field field : columns(row.getClass())) {
                field.set(copy, field.get(row));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    /** The CREATE TABLE statement for a row class, used by the schema factories. */
    public static String createTable(String table, Class<?> rowClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        String separator = "";
        for (Field field : columns(rowClass)) {
            sql.append(separator).append(field.getName()).append(' ');
            Class<?> type = field.getType();
            if (field.getName().equals("id") && type == long.class) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else if (type == double.class || type == float.class || type == Double.class) {
                sql.append("REAL");
            } else if (type == String.class || type.isEnum()) {
                sql.append("TEXT");
            } else {
                sql.append("INTEGER");
            }
            separator = ", ";
        }
        return sql.append(')').toString();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !Modifier.isTransient(modifiers)
                    && storable(field.getType())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean storable(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || type == String.class || type == Long.class
                || type == Integer.class || type == Boolean.class || type == Double.class;
    }

    private static Field idField(Class<?> type) {
        try {
            Field field = type.getField("id");
            return field.getType() == long.class ? field : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static ContentValues toValues(Object row) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(row.getClass())) {
            if (field.getName().equals("id")) {
                continue;
            }
            Object value = field.get(row);
            String name = field.getName();
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Enum) {
                values.put(name, ((Enum<?>) value).name());
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value.toString());
            }
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, cursor.getString(index));
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getLong(index);
    }

    static String[] toStrings(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            strings[i] = arg instanceof Boolean ? (((Boolean) arg) ? "1" : "0")
                    : arg instanceof Enum ? ((Enum<?>) arg).name() : String.valueOf(arg);
        }
        return strings;
    }
}
