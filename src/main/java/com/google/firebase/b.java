package com.google.firebase;

import java.io.File;

/**
 * File helper.
 */
public final class b {
    private b() {
    }

    /** Deletes a file or a directory with everything under it. True when all is gone. */
    public static boolean f(File file) {
        boolean deleted = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleted = f(child) && deleted;
            }
        }
        return (file.delete() || !file.exists()) && deleted;
    }
}
