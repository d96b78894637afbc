/*
 * Opens the app's SQLite database and manages its schema through five registered table classes.
 * Construction calls each class's static init(DatabaseOpenHelper) by reflection. onCreate then
 * builds every table from its create SQL. onUpgrade deletes EncryptionManager files and creates
 * the cache tables that older versions lack. Then, for each version above the old one, it drops
 * three retired tables and runs every table's upgrade queries. clearAllTables empties all
 * registered tables but keeps their schema. Most per-table failures are logged and skipped, but a
 * failure in onUpgrade's own steps aborts the rest of that upgrade.
 */
package com.telvetro.hep.go.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.dynamite.g;
import com.telvetro.core.etc.EncryptionManager;
import com.telvetro.hep.go.data.table.CachedElement;
import com.telvetro.hep.go.data.table.CachedEpisode;
import com.telvetro.hep.go.data.table.Program;
import com.telvetro.hep.go.data.table.Reminder;
import com.telvetro.hep.go.data.table.Video;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.lang.reflect.Method;

@Instrumented
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    public static final String  TAG                         = g.i0("Database");
    public static final String  DB_NAME                     = "MEDBRIDGE_GO";
    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored version as
     * oldVersion and this value as newVersion.
     */
    public static final Integer DB_VERSION                  = 14;
    public static final Integer ENCRYPTION_VERSION_CHANGE   = 10;
    public static final Integer MEC_VERSION_CHANGE          = 12;
    public static final Integer CACHED_EPISODE_ELEMENTS     = 13;
    /**
     * Equal to DB_VERSION, so every upgrade from any earlier version deletes all encrypted files.
     */
    public static final Integer TARGET_SDK_34_CHANGE        = DB_VERSION;
    /**
     * Guards initTables so the reflective init calls happen once per helper, even though the
     * constructor, onCreate and onUpgrade all call it.
     */
    private boolean areTablesInitialized = false;
    /**
     * This order sets the order of creation, upgrade and clearing. Each class must be a Table with
     * a public no-arg constructor for newInstance and a public static init(DatabaseOpenHelper)
     * method for initTables.
     */
    private Class<?>[] tableRegistry = new Class<?>[]{
            Program.class,
            Video.class,
            Reminder.class,
            CachedEpisode.class,
            CachedElement.class
    };

    public DatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        initTables();
    }

    /**
     * Throws when there is no database so the callers' catch blocks log it; otherwise runs every
     * statement from getCreateSql in order.
     */
    private void createTable(SQLiteDatabase db, Table table) throws Throwable {
        if(db == null) {
            LogInstrumentation.e(TAG, "Unable to get writable DB.");
            throw(new Exception("Unable to get writable DB."));
        }

        for(String sql : table.getCreateSql()) {
            LogInstrumentation.e(TAG, "EXEC: " + sql);
            if(db == null)
                db.execSQL(sql);
            else
                SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    private void initTables() {
        if(areTablesInitialized)
            return;

        for(Class table : tableRegistry) {
            // call static Table.init() method
            LogInstrumentation.d(TAG, "Initializing table: " + table.getSimpleName());
            try {
                // getMethod finds only a public init taking a DatabaseOpenHelper, and invoking it
                // with a null receiver needs it to be static. Any failure is logged and the loop
                // moves on, so one broken table does not stop the others.
                Method init = table.getMethod("init", DatabaseOpenHelper.class);
                init.invoke(null, this);
            } catch(Throwable e) {
                LogInstrumentation.e(TAG, "Unable to init table: " + table.getSimpleName());
            }
        }

        // Set even when some inits failed, so those are not retried on later calls.
        areTablesInitialized = true;
    }

    /**
     Drops tables no longer used and runs each table's upgrade queries for the given revision.
     */
    private void upgradeDatabase(SQLiteDatabase db, int revision) {
        if(db == null) {
            LogInstrumentation.e(TAG, "Unable to get writable DB.");
            return;
        }
        LogInstrumentation.e(TAG, "purging tables no longer used");

        // These three DROP TABLE IF EXISTS statements run on every revision step and do nothing
        // once the tables are gone.
        if(db == null)
            db.execSQL("DROP TABLE IF EXISTS exercise");
        else
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS exercise");
        if(db == null)
            db.execSQL("DROP TABLE IF EXISTS stats");
        else
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS stats");
        if(db == null)
            db.execSQL("DROP TABLE IF EXISTS pathology");
        else
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS pathology");
        // Each table is asked for its queries at this revision; an exception for one table is
        // logged and the remaining tables still run.
        for(Class table : tableRegistry) {
            try {
                upgradeTableToVersion(db, (Table) table.newInstance(), revision);
            } catch(Throwable e) {
                LogInstrumentation.e(TAG, "Unable to drop and create " + table.getSimpleName());
            }
        }
    }

    private void upgradeTableToVersion(SQLiteDatabase db, Table table, int revision) throws Throwable {
        if(db == null) {
            LogInstrumentation.e(TAG, "Unable to get writable DB.");
            throw(new Exception("Unable to get writable DB."));
        }

        // A null array means the table has no change at this revision.
        String[] updateQueries = table.upgrade(revision);
        if(updateQueries != null) {
            // run the associated Table Update Queries
            for(String sql : updateQueries) {
                LogInstrumentation.e(TAG, "EXEC: " + sql);
                if(db == null)
                    db.execSQL(sql);
                else
                    SQLiteInstrumentation.execSQL(db, sql);
            }
        }
        else {
            // no update required for this table at this version
            LogInstrumentation.e(TAG, "no upgrade required for table=" + table.getTableName());
        }
    }

    /**
     * Clear all data in all the tables
     */
    public void clearAllTables() {
        SQLiteDatabase db = getWritableDatabase();
        if(db == null) {
            LogInstrumentation.e(TAG, "Unable to get writable DB.");
            return;
        }

        // Deletes all rows of each table through a null where clause but keeps the tables
        // themselves; a table that fails is logged and skipped.
        for(Class table : tableRegistry) {
            try {
                Table t = (Table) table.newInstance();
                String targetTable = t.getTableName();

                if(db == null)
                    db.delete(targetTable, null, null);
                else
                    SQLiteInstrumentation.delete(db, targetTable, null, null);
            } catch(Throwable e) {
                LogInstrumentation.e(TAG, "Unable to clear table " + table.getSimpleName());
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initTables();

        // A table whose creation fails is logged and left out, and the rest are still created.
        for(Class table : tableRegistry) {
            try {
                createTable(db, (Table) table.newInstance());
            } catch(Throwable e) {
                LogInstrumentation.e(TAG, "Unable to create table: " + table.getSimpleName());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        initTables();

        LogInstrumentation.d(TAG, "Upgrading DB from V" + oldVersion + " to V" + newVersion);

        try {
            // remove the encrypted files
            if(oldVersion < TARGET_SDK_34_CHANGE) {
                EncryptionManager.deleteAllFiles();
            }

            // Databases older than version 12 lack the cached episode table, so it is created
            // before the revision loop runs.
            if(oldVersion < MEC_VERSION_CHANGE) {
                LogInstrumentation.d(TAG, "creating new table for MEC cached episodes!");
                createTable(db, CachedEpisode.class.newInstance());
            }

            // Databases older than version 13 lack the cached element table; one coming from below
            // 12 gets both tables created in turn.
            if(oldVersion < CACHED_EPISODE_ELEMENTS) {
                LogInstrumentation.d(TAG, "creating new table for cached episode elements!");
                createTable(db, CachedElement.class.newInstance());
            }

            // upgrade chain from previous version ensuring we don't execute prior to oldVersion, but
            // executing all subsequent revisions up to and including the newVersion
            for(int i = 1; i <= newVersion; i++) {
                // From V12 to V14, i runs from 1 to 14 but only 13 and 14 pass this check, so
                // upgradeDatabase runs twice, in ascending order.
                if(i > oldVersion) {
                    LogInstrumentation.e(TAG, "calling database upgrade to version=" + i);
                    upgradeDatabase(db, i);
                }
            }
        } catch(Throwable e) {
            // Errors are only logged and onUpgrade returns normally, so the steps after the
            // failing one are simply skipped.
            LogInstrumentation.e(TAG, "Error:" + e.getMessage() + " e:" + e.toString());
            LogInstrumentation.e(TAG, "Unable to upgrade from V" + oldVersion + " to V" + newVersion);
        }
    }
}
