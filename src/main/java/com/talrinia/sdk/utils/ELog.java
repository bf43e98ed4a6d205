package com.talrinia.sdk.utils;

import android.util.Log;

import com.talrinia.sdk.BuildConfig;

/**
 * The SDK's log calls. They reach android.util.Log only in debug builds.
 */
public class ELog {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
