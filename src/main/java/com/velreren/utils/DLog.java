/*
 * Thin wrapper over Log.e that uses a fixed "DLog" tag when none is given.
 */
package com.velreren.utils;

import android.util.Log;

public class DLog {

    private static final String TAG = "DLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
