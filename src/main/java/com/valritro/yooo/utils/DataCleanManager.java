/*
 * Sums file sizes under the internal and external cache directories for display. It deletes their
 * contents depth-first and keeps the directories themselves.
 */
package com.valritro.yooo.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and removal of the app's cache folders (internal and external).
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) {
        // Bytes become KB. For example, 1,536,000 bytes is 1500 KB, which shows as 1.5MB. A
        // missing external cache dir adds 0.
        double kb = (getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir())) / 1024.0;
        if (kb < 1) {
            return "0K";
        }
        if (kb < 1024) {
            // Locale.CHINA keeps the decimal separator a dot.
            return String.format(Locale.CHINA, "%.1fKB", kb);
        }
        if (kb < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1fMB", kb / 1024);
        }
        return String.format(Locale.CHINA, "%.1fGB", kb / 1024 / 1024);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            // A plain file, or a directory that cannot be listed, contributes its own length.
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, so each directory is already empty when its delete runs.
                // Failed deletes are ignored.
                deleteContents(child);
                child.delete();
            }
        }
    }
}
