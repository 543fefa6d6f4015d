package com.midevio.travel.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's log, on android.util.Log under one tag. Debug and info lines are written while the app
 * is debuggable (assumed until {@link #init(Context)} says otherwise); errors always are.
 */
public class Logger {

    private static final String TAG = "travel";
    private static volatile boolean debuggable = true;

    /** Reads from the application info whether the app is debuggable. */
    public static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void debug(String msg) {
        if (debuggable) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (debuggable) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
