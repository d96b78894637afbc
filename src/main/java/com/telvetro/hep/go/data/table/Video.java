/*
 * Stores video records in the "videos" table, each keyed by a token and grouped by an access code,
 * and manages the encrypted file saved for each token. fromCursor and toSql convert between cursor
 * rows and fields, in the same pattern as the other table classes. deleteAllForAccessCode first
 * counts how many rows share each token across the whole table. It then walks the rows of one
 * access code and removes a video's file only when its token appears once, deleting each row
 * afterwards. getStorageLocation picks the file root from a preference.
 */
package com.telvetro.hep.go.data.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.data.Table;
import com.telvetro.hep.go.support.PrefKey;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Instrumented
public class Video extends Table {

    /**
     * The key column here is named "id", and C_FILE maps to the column "stream".
     */
    private static final String C_ID = "id";
    private static final String C_TOKEN = "token";
    private static final String C_THUMBNAIL = "thumbnail";
    private static final String C_FILE = "stream";
    private static final String C_DURATION = "duration";
    private static final String C_ACCESS_CODE = "access_code";

    public long _id;

    public String token;
    public String thumbnail;
    public long duration;
    public String stream;
    public String accessCode;

    @Override
    public String getTableName() {
        return "videos";
    }

    @Override
    public String[] getCreateSql() {
        // access_code is NOT NULL DEFAULT(''), so rows written without a code still satisfy the
        // constraint.
        String sql = "CREATE TABLE " + getTableName()
                + " (" + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + C_DURATION + " INTEGER,"
                + C_TOKEN + " TEXT NOT NULL, "
                + C_THUMBNAIL + " TEXT, "
                + C_FILE + " TEXT, "
                + C_ACCESS_CODE + " TEXT NOT NULL DEFAULT('')"
                + ");";
        return new String[]{sql};
    }

    @Override
    public String[] upgrade(int oldVersion) {
        // For versions 10 and 14, the step empties the table. Any other unlisted version returns
        // null and changes nothing.
        switch (oldVersion) {
            case 10:
            case 14:
                return new String[]{"DELETE FROM " + getTableName()};
            // Version 7 clears the rows and then adds access_code. SQLite needs the non-null
            // default to add a NOT NULL column.
            case 7:
                return new String[]{
                        "DELETE FROM " + getTableName(),
                        "ALTER TABLE " + getTableName() + " ADD COLUMN " + C_ACCESS_CODE + " TEXT NOT NULL DEFAULT('')"
                };
        }
        return null;
    }

    @Override
    public void setPK(long id) {

    }

    @Override
    public String PK() {
        return String.valueOf(_id);
    }

    @Override
    public String PKname() {
        return C_ID;
    }

    @Override
    public Video fromCursor(Cursor cursor) {
        // Columns are read one by one with separate try blocks. A failed read is logged and leaves
        // that field unchanged.
        try {
            _id = cursor.getLong(cursor.getColumnIndex(C_ID));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get ID error", t);
        }
        isNew = _id <= 0;

        try {
            token = cursor.getString(cursor.getColumnIndex(C_TOKEN));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get token error", t);
        }

        try {
            thumbnail = cursor.getString(cursor.getColumnIndex(C_THUMBNAIL));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get thumbnail error", t);
        }

        try {
            duration = cursor.getLong(cursor.getColumnIndex(C_DURATION));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get duration error", t);
        }

        try {
            stream = cursor.getString(cursor.getColumnIndex(C_FILE));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get stream error",  t);
        }

        try {
            token = cursor.getString(cursor.getColumnIndex(C_TOKEN));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get token error",  t);
        }

        try {
            accessCode = cursor.getString(cursor.getColumnIndex(C_ACCESS_CODE));
        } catch (Throwable t) {
            LogInstrumentation.e(TAG, "Get access code error", t);
        }

        return this;
    }

    @Override
    public ContentValues toSql() {
        // id is not put, so inserts take an autoincremented key.
        ContentValues sql = new ContentValues();
        sql.put(C_TOKEN, token);
        sql.put(C_FILE, stream);
        sql.put(C_THUMBNAIL, thumbnail);
        sql.put(C_DURATION, duration);
        sql.put(C_ACCESS_CODE, accessCode);
        return sql;
    }

    public Video getByCodeAndToken(String token, String code) {
        // Only a row matching both the token and the access code is loaded into this instance. A
        // miss leaves the fields and isNew untouched.
        Cursor cursor = query(C_TOKEN + " = ? AND " + C_ACCESS_CODE + " = ?", new String[]{token, code});
        if (cursor.moveToFirst()) {
            fromCursor(cursor);
            isNew = false;
        }

        cursor.close();
        return this;
    }

    public Cursor getAllByAccessCode(String accessCode) {

        // Returns null instead of a cursor when no readable database is available. The caller owns
        // the returned cursor and must close it.
        final SQLiteDatabase dbr = helper.getReadableDatabase();
        if (dbr == null) {
            return null;
        }

        final String sql = "SELECT * FROM " + getTableName() + " WHERE " + C_ACCESS_CODE + " = ?";
        // String.valueOf keeps a null code matching the text "null" instead of failing to bind
        final String[] args = new String[]{String.valueOf(accessCode)};
        return watchedCursor(dbr == null ? dbr.rawQuery(sql, args) : SQLiteInstrumentation.rawQuery(dbr, sql, args));
    }

    public File getStorageLocation() {
        File loc;
        // The preference picks the external storage root or the app's internal files directory. A
        // file is looked up under whichever root the current setting selects.
        if (PrefKey.USE_EXTERNAL_STORAGE.getBoolean()) {
            loc = Environment.getExternalStorageDirectory();

        } else {
            loc = HepApplication.instance.getFilesDir();
        }

        return loc;
    }


    public boolean deleteAllForAccessCode(final String accessCode) {

        // Use counts are taken over all rows before anything is deleted in this call. For example,
        // if token "a" is in rows for codes X and Y, deleting X sees a count of 2 and keeps the
        // file. A later call for Y sees a count of 1 and removes it.
        Map<String, Integer> videoTokenUseCount = getVideoTokenUseCount();

        Cursor cursor = getAllByAccessCode(accessCode);
        // A null cursor or an access code with no rows counts as success and returns true.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return true;
        }

        do {
            // fromCursor returns this, so v is this same instance reloaded for each row, and
            // v.delete() acts on the row just read.
            Video v = fromCursor(cursor);
            try {

                File rootFile = new File(getStorageLocation(), "MedBridgeGO");
                if (videoTokenUseCount.containsKey(v.token) && videoTokenUseCount.get(v.token) == 1) {   // delete file when only used in one program
                    File file = new File(rootFile, v.token + "-enc");
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    LogInstrumentation.d(TAG, "cant delete file:  used in more than one exercise program");
                }

                // The row is deleted whether or not its file was removed.
                v.delete();

            } catch (Throwable t) {
                // The first failure closes the cursor and returns false. Rows already handled in
                // earlier iterations stay deleted.
                LogInstrumentation.d(TAG, "Error with deleting file", t);
                cursor.close();
                return false;
            }


        } while (cursor.moveToNext());
        cursor.close();
        return true;
    }

    private Map<String, Integer> getVideoTokenUseCount() {
        // Builds a map from each token to the number of rows holding it. For example, tokens a, a,
        // b give {a: 2, b: 1}.
        Map<String, Integer> videoUseCount = new HashMap<String, Integer>();
        Cursor all = getAll();
        if (all.moveToFirst()) {
            do {
                // A new Video is used for each row so that this instance's fields are not
                // overwritten while counting.
                Video v = new Video().fromCursor(all);
                if(videoUseCount.containsKey(v.token)){
                    int count = videoUseCount.get(v.token) + 1;
                    videoUseCount.put(v.token, count);
                } else {
                    videoUseCount.put(v.token, 1);
                }
            } while (all.moveToNext());
        }
        all.close();
        return videoUseCount;
    }

    public boolean isNew() {
        return isNew;
    }
}
