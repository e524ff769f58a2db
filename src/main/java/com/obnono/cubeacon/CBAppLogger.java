/*
 * Routes the SDK's messages to android.util.Log under one fixed tag, with a static process-wide
 * switch that gates only v and d.
 */
package com.obnono.cubeacon;

import android.util.Log;

/**
 * The SDK's log, all under one tag. Verbose and debug lines are written only once debug logging is
 * enabled.
 */
class CBAppLogger {

    /**
     * RetailTest reads the logs back by this tag.
     */
    private static final String TAG = "Cubeacon";
    private static boolean debugLogging = false;

    static void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    static void v(String message) {
        if (debugLogging) {
            Log.v(TAG, message);
        }
    }

    static void d(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}
