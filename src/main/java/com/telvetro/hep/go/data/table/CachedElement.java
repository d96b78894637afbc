/*
 * Stores which pathology and exercise elements are cached for each episode, with one row per
 * episode, element and type. Rows are written through toSql and read back through fromCursor. The
 * per-episode lookups use fromCursor to build maps keyed by element id, and the is_exercise
 * column, holding TYPE_EXERCISE (1) or TYPE_PATHOLOGY (0), decides which lookup returns a row.
 * Saving the same combination again replaces the earlier row, and removeAllByEpisodeId clears an
 * episode in one statement.
 */
package com.telvetro.hep.go.data.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvetro.hep.go.data.Table;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.Map;

import static android.util.Log.e;

/**
 * Tracks which elements are cached for each episode
 */
@Instrumented
public class CachedElement extends Table<CachedElement> {
    private static final String C_ID = "_id";
    private static final String C_EPISODE_ID = "episode_id";
    private static final String C_ELEMENT_ID = "element_id";
    private static final String C_IS_EXERCISE = "is_exercise";
    private static final String C_UPDATED_AT = "updated_at";
    /**
     * These are bound as strings against is_exercise and match the 1 and 0 that toSql writes for
     * the isExercise flag.
     */
    public static final Integer TYPE_PATHOLOGY = 0;
    public static final Integer TYPE_EXERCISE = 1;

    public long _id;
    public long episodeId;
    public long elementId;
    public boolean isExercise;
    public long updatedAt;

    // No SQL column for this one; not persisted
    public boolean stillInEpisode = false;

    @Override
    public String PK() {
        return String.valueOf(_id);
    }

    @Override
    public String PKname() { return C_ID; }

    @Override
    public String[] getCreateSql() {
        // With ON CONFLICT REPLACE, inserting an existing episode, element and type combination
        // deletes the old row and adds a new one with a fresh _id, so each combination has at most
        // one row. The concat call only supplies the comma after the _id column.
        return new String[]{"CREATE TABLE " + getTableName() + " (" + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT " +
                ",".concat(C_EPISODE_ID + " LONG NOT NULL, ") +
                C_ELEMENT_ID + " LONG NOT NULL, " +
                C_IS_EXERCISE + " INT NOT NULL, " +
                C_UPDATED_AT + " LONG NOT NULL," +
                "UNIQUE(" + C_EPISODE_ID + "," + C_ELEMENT_ID + "," + C_IS_EXERCISE + " ) ON CONFLICT REPLACE);"};
    }

    /**
     * Keys the result by elementId. Type and episode are fixed here and the combination is unique,
     * so no entry overwrites another. The map is empty when no database is available or nothing
     * matches.
     */
    public Map<Long, CachedElement> getExercisesByEpisodeId(Long episodeId) {
        Map<Long, CachedElement> map = new HashMap<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null)
            return map;

        String sql = "SELECT * FROM " + getTableName() + " WHERE " + C_IS_EXERCISE + " = ? AND " + C_EPISODE_ID + " = ?";
        // For episode 42 this binds "1" and "42", selecting rows with is_exercise = 1 and
        // episode_id = 42.
        String[] args = {TYPE_EXERCISE.toString(), episodeId.toString()};
        Cursor c = watchedCursor(db.rawQuery(sql, args));
        if (c.moveToFirst()) {
            do {
                CachedElement ce = new CachedElement().fromCursor(c);
                map.put(ce.elementId, ce);
            }while (c.moveToNext()) ;
        }
        c.close();
        return map;
    }

    public Map<Long, CachedElement> getPathologiesByEpisodeId(Long episodeId) {
        Map<Long, CachedElement> map = new HashMap<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null)
            return map;

        String sql = "SELECT * FROM " + getTableName() + " WHERE " + C_IS_EXERCISE + " = ? AND " + C_EPISODE_ID + " = ?";
        // Binding TYPE_PATHOLOGY selects the rows saved with isExercise false.
        String[] args = {TYPE_PATHOLOGY.toString(), episodeId.toString()};
        Cursor c = watchedCursor(db.rawQuery(sql, args));
        if (c.moveToFirst()) {
            do {
                CachedElement ce = new CachedElement().fromCursor(c);
                map.put(ce.elementId, ce);
            }while (c.moveToNext()) ;
        }
        c.close();
        return map;
    }

    @Override
    public String getTableName() {
        return "cachedelement";
    }

    /**
     * Returns true if any row exists for the episode, exercise or pathology; only the first row is
     * checked.
     */
    public boolean hasEpisode(Long episodeId) {
        Cursor cursor = query(C_EPISODE_ID + " = ? ", new String[]{episodeId.toString()});
        boolean flag = cursor.moveToFirst();
        cursor.close();
        return flag;
    }

    public void removeAllByEpisodeId(Long episodeId) {

        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null)
            return;

        String sql = "DELETE FROM " + getTableName() + " WHERE " + C_EPISODE_ID + " = ?";
        String[] args = {episodeId.toString()};
        Cursor c = watchedCursor(db.rawQuery(sql, args));
        // rawQuery runs a statement only when its cursor is first stepped, so this moveToFirst is
        // what performs the delete.
        c.moveToFirst();
        c.close();
    }

    @Override
    public void setPK(long id) {
        this._id = id;
    }

    @Override
    public ContentValues toSql() {
        ContentValues values = new ContentValues();

        values.put(C_EPISODE_ID, episodeId);
        values.put(C_ELEMENT_ID, elementId);
        values.put(C_IS_EXERCISE, isExercise ? 1: 0);
        values.put(C_UPDATED_AT, updatedAt);

        return values;
    }

    @Override
    public String[] upgrade(int priorVersion) {
        return null;
    }

    @Override
    public CachedElement fromCursor(Cursor cursor) {
        // Clears the inherited isNew flag to mark the instance as read from the database.
        isNew = false;
        // Each column is read in its own try block, so a failed read is logged and leaves only
        // that field at its previous value while the rest still load.
        try{ _id = cursor.getLong(cursor.getColumnIndex(C_ID)); }
        catch (Throwable e) { e(TAG, "Get ID error", e); }

        try{ episodeId = cursor.getLong(cursor.getColumnIndex(C_EPISODE_ID)); }
        catch (Throwable e) { e(TAG, "Get episode ID error", e); }

        try{ elementId = cursor.getLong(cursor.getColumnIndex(C_ELEMENT_ID)); }
        catch (Throwable e) { e(TAG, "Get element ID error", e); }

        try{ isExercise = cursor.getInt(cursor.getColumnIndex(C_IS_EXERCISE)) != 0; }
        catch (Throwable e) { e(TAG, "Get element ID error", e); }

        try{ updatedAt = cursor.getLong(cursor.getColumnIndex(C_UPDATED_AT)); }
        catch (Throwable e) { e(TAG, "Get updated date error", e); }

        return this;
    }
}
