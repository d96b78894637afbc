package com.telvetro.hep.go.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.dynamite.g;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/**
 * Base of the row classes in data.table. Each subclass names its table, its CREATE and upgrade
 * statements, its primary key and how a row maps to and from the object. The helper is handed over
 * once through init, which DatabaseOpenHelper calls by reflection for every table.
 */
public abstract class Table<T> {
    protected static String TAG = g.i0("Table");
    protected static DatabaseOpenHelper helper;

    /** True until the object has been read from or written to a stored row. */
    public boolean isNew = true;

    public static void init(DatabaseOpenHelper openHelper) {
        helper = openHelper;
    }

    public abstract String getTableName();

    public abstract String[] getCreateSql();

    public abstract String[] upgrade(int oldVersion);

    public abstract void setPK(long id);

    public abstract String PK();

    public abstract String PKname();

    public abstract T fromCursor(Cursor cursor);

    public abstract ContentValues toSql();

    protected Cursor watchedCursor(Cursor cursor) {
        return cursor;
    }

    public Cursor query(String where, String[] args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return watchedCursor(db.query(getTableName(), null, where, args, null, null, null));
    }

    public Cursor getAll() {
        return query(null, null);
    }

    /**
     * Loads the row with this primary key into this instance. On a miss the fields stay as they
     * were.
     */
    @SuppressWarnings("unchecked")
    public T getByPK(String pk) {
        Cursor cursor = query(PKname() + " = ?", new String[]{pk});
        if (cursor.moveToFirst()) {
            fromCursor(cursor);
            isNew = false;
        }
        cursor.close();
        return (T) this;
    }

    /**
     * Inserts a new row (and takes its key) or updates the stored row with this primary key.
     */
    public boolean save() {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (isNew) {
            long id = db.insert(getTableName(), null, toSql());
            if (id == -1) {
                LogInstrumentation.e(TAG, "Unable to insert into " + getTableName());
                return false;
            }
            setPK(id);
            isNew = false;
            return true;
        }
        return db.update(getTableName(), toSql(), PKname() + " = ?", new String[]{PK()}) > 0;
    }

    public boolean delete() {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete(getTableName(), PKname() + " = ?", new String[]{PK()}) > 0;
    }
}
