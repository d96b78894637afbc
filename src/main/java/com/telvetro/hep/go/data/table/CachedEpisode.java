/*
 * Records cached episodes, each with an updated_at value and a visited integer that the table
 * defaults to 0. Rows are written through toSql and loaded through fromCursor.
 * getAllEpisodesAsList builds a new object for each row, while getByEpisodeId loads its match into
 * the instance it is called on.
 */
package com.telvetro.hep.go.data.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvetro.hep.go.data.Table;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import static android.util.Log.e;

/**
 * Tracks which episodes are cached
 */

@Instrumented
public class CachedEpisode extends Table<CachedEpisode>{
    private static final String C_ID = "_id";
    private static final String C_EPISODE_ID = "episode_id";
    private static final String C_UPDATED_AT = "updated_at";
    private static final String C_VISITED = "visited";

    public long _id;
    public long episodeId;
    public long updatedAt;
    public int visited;

    @Override
    public String PK() {
        return String.valueOf(_id);
    }

    @Override
    public String PKname() {
        return C_ID;
    }

    /**
     * Returns every row with the newest _id first; because _id is AUTOINCREMENT, that is the
     * reverse of insertion order. The list is empty if there is no database or no rows.
     */
    public List<CachedEpisode> getAllEpisodesAsList() {
        List<CachedEpisode> lst = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            return lst;
        }

        String sql = "SELECT * FROM " + getTableName() + " ORDER BY _id DESC";
        Cursor c = watchedCursor(db.rawQuery(sql, null));
        if (c.moveToFirst()) {
            do {
                lst.add(new CachedEpisode().fromCursor(c));
            } while(c.moveToNext());
        }
        c.close();

        return lst;
    }

    /**
     * Loads the first matching row into this instance and returns it. episode_id has no uniqueness
     * rule, so with duplicates the row order of the query decides which one is used. When nothing
     * matches, the fields and isNew are left unchanged, so isNew() reports the same value as
     * before the call.
     */
    public CachedEpisode getByEpisodeId(Long episodeId) {
        Cursor c = query(C_EPISODE_ID + " = ?", new String[] { episodeId.toString() });
        if (c.moveToFirst()) {
            this.fromCursor(c);
        }
        c.close();
        return this;
    }

    @Override
    public String[] getCreateSql() {
        return new String[]{"CREATE TABLE " + getTableName() + " (" + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                C_EPISODE_ID + " LONG NOT NULL, " +
                C_UPDATED_AT + " LONG NOT NULL, " +
                C_VISITED + " INTEGER NOT NULL DEFAULT(0)" +
                ");"};
    }

    @Override
    public String getTableName() {
        return "cachedepisode";
    }

    /**
     * Exposes the inherited flag that fromCursor clears, so callers can see whether this object
     * was filled from a row.
     */
    public boolean isNew() {
        return this.isNew;
    }

    @Override
    public void setPK(long id) {
        this._id = id;
    }

    @Override
    public ContentValues toSql() {
        ContentValues values = new ContentValues();

        values.put(C_EPISODE_ID, episodeId);
        values.put(C_UPDATED_AT, updatedAt);
        values.put(C_VISITED, visited);

        return values;
    }

    @Override
    public String[] upgrade(int priorVersion) {
        return null;
    }

    @Override public CachedEpisode fromCursor(Cursor cursor) {
        this.isNew = false;
        // Each column is read separately, so a failure is logged and leaves only that field
        // unchanged.
        try{ _id = cursor.getLong(cursor.getColumnIndex(C_ID)); }
        catch (Throwable e) { e(TAG, "Get ID error", e); }

        try{ episodeId = cursor.getLong(cursor.getColumnIndex(C_EPISODE_ID)); }
        catch (Throwable e) { e(TAG, "Get episode ID error", e); }

        try{ updatedAt = cursor.getLong(cursor.getColumnIndex(C_UPDATED_AT)); }
        catch (Throwable e) { e(TAG, "Get updated date error", e); }

        try{ visited = cursor.getInt(cursor.getColumnIndex(C_VISITED)); }
        catch (Throwable e) { e(TAG, "Get visited error", e); }

        return this;
    }
}
