package com.telvetro.hep.go.data;

import com.telvetro.hep.go.HepApplication;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Holds the app's single DatabaseOpenHelper and provides operations against it.
 */
@Instrumented
public class Database {
    /**
     * _helper is set only by the private constructor, so deleteEverything does nothing until init
     * has run.
     */
    private static Database _instance;
    private static DatabaseOpenHelper _helper;

    private Database() {
        _helper = new DatabaseOpenHelper(HepApplication.instance);
    }

    private static Database getInstance() {
        if(_instance == null){
            _instance = new Database();
        }
        return _instance;
    }

    /**
     * Does nothing but gets the instance of the Database. Only here to init the reference
     */
    public static void init() {
        // Building the helper also runs every table's static init.
        getInstance();
    }

    /**
     * Deletes everything from this database
     */
    public static void deleteEverything() {
        if(_helper == null)
            return;
        _helper.clearAllTables();
    }
}
