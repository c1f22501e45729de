/*
 * Single-tag debug logger gated on BuildConfig.DEBUG, so release builds write nothing.
 */
package com.valritro.yooo.utils;

import android.util.Log;

import com.valritro.yooo.BuildConfig;

/**
 * Debug log, written only in debug builds; a null message is skipped.
 */
public class L {

    private static final String TAG = "yooo";

    public static void d(String msg) {
        if (BuildConfig.DEBUG && msg != null) {
            Log.d(TAG, msg);
        }
    }
}
