/*
 * Writes info, debug and error messages to the Android log under the one tag S3DApi, which the
 * tests read back.
 */
package com.galnetra.S3DApi;

import android.util.Log;

public class S3DLog {
    private static final String TAG = "S3DApi";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
