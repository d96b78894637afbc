package com.telvetro.hep.go;

import com.telvetro.hep.go.data.Database;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.support.AdherenceFileStore;
import com.telvetro.hep.go.support.AdherenceManager;
import com.telvetro.hep.go.support.PatientAccountManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's singletons from one test to the next, where a device would start a
 * new process: called after a test, the next one starts as a fresh install.
 */
public final class FreshInstall {
    private FreshInstall() {
    }

    public static void next() throws ReflectiveOperationException {
        forget(ProgramManager.class, "instance");
        forget(Database.class, "_instance");
        forget(PatientAccountManager.class, "instance");
        forget(AdherenceFileStore.class, "instance");
        forget(AdherenceManager.class, "instance");
        HepApplication.Companion.setInitialized(false);
        HepApplication.Companion.setTelehealthInProgress(false);
    }

    static void forget(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
