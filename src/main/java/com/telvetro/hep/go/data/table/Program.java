/*
 * Maps rows of the "program" table to and from the public fields of this class, so one instance is
 * both a row value and the handle used to run queries. getCreateSql gives the current schema and
 * upgrade gives the statements for one specific older schema version. fromCursor copies a cursor
 * row into the fields, and toSql turns the fields back into ContentValues for writing. The token
 * lookups load the matching row into this same instance, while getAllProgramsAsList builds a fresh
 * Program for each row.
 */
package com.telvetro.hep.go.data.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvetro.hep.go.data.Table;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class Program extends Table<Program> {

    private static final String C_ID = "_id";
    private static final String C_TOKEN = "token";
    private static final String C_MEDBRIDGE_ID = "mb_id";
    private static final String C_NAME = "name";
    private static final String C_EPISODE_ID = "episode_id";
    private static final String C_DESCRIPTION = "description";
    private static final String C_NOTE = "note";
    private static final String C_STUDENT_ID = "student_id";
    private static final String C_CREATED_AT = "created_at";
    private static final String C_UPDATED_AT = "updated_at";
    private static final String C_PREPARED_BY = "prepared_by";
    private static final String C_PATIENT_ID = "patient_id";
    private static final String C_BRAND_NAME = "brand_name";
    private static final String C_BRAND_PRIMARY_COLOR = "brand_primary_color";
    private static final String C_BRAND_LOGO_URL = "brand_logo";
    private static final String C_BRAND_ICON_URL = "brand_icon";

    /**
     * Row key. fromCursor treats a value of zero or below as "not stored yet" when it sets isNew.
     */
    public long _id;
    public long mb_id;
    public String token;
    public String name;
    public String description;
    public long episodeId;
    public String note;
    public long studentId;
    public long createdAt;
    public long updatedAt;
    /**
     * isActive is not a table column: fromCursor never reads it and toSql never writes it. It
     * starts at 1, so isActive() returns true unless a caller sets it to 0.
     */
    public long isActive = 1;
    public long preparedBy;
    public long patientId;

    public String brandName;
    public String brandPrimaryColor;
    public String brandLogoUrl;
    public String brandIconUrl;

    @Override
    public String getTableName() {
        return "program";
    }

    @Override
    public String[] getCreateSql() {
        // Every NOT NULL column without a default must be present in every insert. toSql always
        // puts token, student_id, episode_id, created_at and updated_at, and their long fields
        // default to 0. A database upgraded through the version 2 and 9 steps ends up with these
        // same columns.
        String sql = "CREATE TABLE " + getTableName()
                + " (" + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + C_TOKEN + " TEXT NOT NULL, "
                + C_NAME + " TEXT, "
                + C_DESCRIPTION + " TEXT, "
                + C_NOTE + " TEXT, "
                + C_STUDENT_ID + " INTEGER NOT NULL, "
                + C_EPISODE_ID + " INTEGER NOT NULL, "
                + C_CREATED_AT + " INTEGER NOT NULL, "
                + C_UPDATED_AT + " INTEGER NOT NULL,"
                + C_MEDBRIDGE_ID + " INTEGER NOT NULL DEFAULT(0), "
                + C_PREPARED_BY + " INTEGER NOT NULL DEFAULT(0), "
                + C_PATIENT_ID + " INTEGER NOT NULL DEFAULT(0),"
                + C_BRAND_NAME + " TEXT, "
                + C_BRAND_PRIMARY_COLOR + " TEXT,"
                + C_BRAND_LOGO_URL + " TEXT, "
                + C_BRAND_ICON_URL + " TEXT"
                + " );";
        return new String[]{sql};
    }

    @Override
    public String[] upgrade(int oldVersion) {
        // Each case returns only the statements for that exact old version; no case falls through
        // into another group. For example, oldVersion 9 returns four ALTER statements that add the
        // nullable brand columns.
        switch (oldVersion) {
            case 9:
                return new String[]{
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_BRAND_NAME + " TEXT",
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_BRAND_PRIMARY_COLOR + " TEXT",
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_BRAND_LOGO_URL + " TEXT",
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_BRAND_ICON_URL + " TEXT"
                };
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
                // For versions 3 to 7 and 11, the step sets updated_at to 0 on every program row.
                return new String[]{"UPDATE " + getTableName() + " SET " + C_UPDATED_AT + "=0"};
            case 2:
                // The version 2 step adds mb_id, prepared_by and patient_id as NOT NULL with
                // DEFAULT(0). Existing rows get 0, which SQLite requires when it adds a NOT NULL
                // column.
                return new String[]{
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_MEDBRIDGE_ID + " INTEGER NOT NULL DEFAULT(0)",
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_PREPARED_BY + " INTEGER NOT NULL DEFAULT(0)",
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_PATIENT_ID + " INTEGER NOT NULL DEFAULT(0)"
                };
        }
        // Any version not listed returns null, meaning this table needs no statements for that
        // step.
        return null;
    }

    @Override
    public Program fromCursor(Cursor cursor) {
        // Each column is read in its own try block. If one read fails, it is logged and that field
        // keeps its previous value, while the later columns still load.
        try {
            _id = cursor.getLong(cursor.getColumnIndex(C_ID));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get ID error", t);
        }
        // isNew is derived only from the id just read. If the id read fails, the old _id decides
        // the result.
        isNew = _id <= 0;
        try {
            mb_id = cursor.getLong(cursor.getColumnIndex(C_MEDBRIDGE_ID));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get Medbridge ID error", t);
        }
        try {
            token = cursor.getString(cursor.getColumnIndex(C_TOKEN));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get token error", t);
        }

        try {
            name = cursor.getString(cursor.getColumnIndex(C_NAME));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get name error", t);
        }
        try {
            episodeId = cursor.getLong(cursor.getColumnIndex(C_EPISODE_ID));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get episode ID error", t);
        }
        try {
            description = cursor.getString(cursor.getColumnIndex(C_DESCRIPTION));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get description error", t);
        }
        try {
            note = cursor.getString(cursor.getColumnIndex(C_NOTE));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get note error", t);
        }
        try {
            studentId = cursor.getLong(cursor.getColumnIndex(C_STUDENT_ID));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get student ID error", t);
        }
        try {
            preparedBy = cursor.getLong(cursor.getColumnIndex(C_PREPARED_BY));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get prepared_by error", t);
        }
        try {
            patientId = cursor.getLong(cursor.getColumnIndex(C_PATIENT_ID));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get patient ID error", t);
        }
        try {
            updatedAt = cursor.getLong(cursor.getColumnIndex(C_UPDATED_AT));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get updated date error", t);
        }
        try {
            createdAt = cursor.getLong(cursor.getColumnIndex(C_CREATED_AT));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get created date error", t);
        }

        try {
            brandName = cursor.getString(cursor.getColumnIndex(C_BRAND_NAME));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get brand name error", t);
        }
        try {
            brandPrimaryColor = cursor.getString(cursor.getColumnIndex(C_BRAND_PRIMARY_COLOR));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get brand primary color error", t);
        }
        try {
            brandLogoUrl = cursor.getString(cursor.getColumnIndex(C_BRAND_LOGO_URL));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get brand logo URL error", t);
        }
        try {
            brandIconUrl = cursor.getString(cursor.getColumnIndex(C_BRAND_ICON_URL));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get brand icon URL error", t);
        }

        return this;
    }

    @Override
    public ContentValues toSql() {
        // _id is left out, so an insert lets AUTOINCREMENT assign the key.
        ContentValues sql = new ContentValues();
        sql.put(C_TOKEN, token);
        sql.put(C_NAME, name);
        sql.put(C_DESCRIPTION, description);
        sql.put(C_NOTE, note);
        sql.put(C_STUDENT_ID, studentId);
        sql.put(C_EPISODE_ID, episodeId);
        sql.put(C_CREATED_AT, createdAt);
        sql.put(C_UPDATED_AT, updatedAt);
        sql.put(C_MEDBRIDGE_ID, mb_id);
        sql.put(C_PREPARED_BY, preparedBy);
        sql.put(C_PATIENT_ID, patientId);
        sql.put(C_BRAND_NAME, brandName);
        sql.put(C_BRAND_PRIMARY_COLOR, brandPrimaryColor);
        sql.put(C_BRAND_LOGO_URL, brandLogoUrl);
        sql.put(C_BRAND_ICON_URL, brandIconUrl);
        return sql;
    }

    @Override
    public void setPK(long id) {
        // Stores the key given from outside, for example after an insert, so that PK() returns it
        // afterwards.
        _id = id;
    }

    @Override
    public String PK() {
        return String.valueOf(_id);
    }

    @Override
    public String PKname() {
        return C_ID;
    }

    public boolean isActive() {
        return isActive != 0;
    }

    public boolean exists(final String token) {
        // Runs getByToken on this same instance, so a match also overwrites these fields with the
        // stored row.
        Program p = getByToken(token);
        return !p.isNew;
    }

    public List<Program> getAllProgramsAsList() {

        List<Program> programs = new ArrayList<>();

        // If no readable database is available, the method returns an empty list instead of
        // querying.
        final SQLiteDatabase dbr = helper.getReadableDatabase();
        if (dbr == null) {
            return programs;
        }

        // Rows come back in descending _id order, so the most recently inserted program is first.
        String sql = "SELECT * FROM " + getTableName() + " ORDER BY " + C_ID + " DESC";
        Cursor cursor = watchedCursor(dbr == null ? dbr.rawQuery(sql, null) : SQLiteInstrumentation.rawQuery(dbr, sql, null));

        if (cursor.moveToFirst()) {
            do {
                // A new Program is needed for each row because fromCursor fills and returns its
                // receiver. Reusing one instance would leave the list holding the same object many
                // times.
                Program p = new Program();
                p.fromCursor(cursor);
                programs.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return programs;
    }

    public boolean haveAccessToken(final String accessToken) {

        // Counts the rows whose token equals accessToken. The cursor is closed on both the true
        // and the false path.
        Cursor c = query(C_TOKEN + " =?", new String[]{accessToken});

        if (c.getCount() > 0) {
            c.close();
            return true;
        }

        c.close();
        return false;
    }

    public Program getByToken(final String token) {

        // On a match, the first row is loaded into this instance and isNew is forced to false. On
        // a miss, the fields and isNew stay as they were.
        Cursor cursor = query(C_TOKEN + " = ?", new String[]{token});
        if (cursor.moveToFirst()) {
            fromCursor(cursor);
            isNew = false;
        }
        cursor.close();

        // The token is set even when nothing matched, so a miss returns this instance carrying the
        // token that was asked for.
        this.token = token;
        return this;

    }

    public String getBrandName() {
        return this.brandName;
    }

    public String getBrandPrimaryColor() {
        return brandPrimaryColor;
    }

    public String getBrandLogoUrl() {
        return brandLogoUrl;
    }

    public String getBrandIconUrl() {
        return brandIconUrl;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setBrandPrimaryColor(String brandPrimaryColor) {
        this.brandPrimaryColor = brandPrimaryColor;
    }

    public void setBrandLogoUrl(String brandLogoUrl) {
        this.brandLogoUrl = brandLogoUrl;
    }

    public void setBrandIconUrl(String brandIconUrl) {
        this.brandIconUrl = brandIconUrl;
    }
}
