/*
 * Sends the module's debug, error and warning messages to Android's log under one shared tag,
 * which tests read back by that tag.
 */
package com.cm.base.infoc.util;

import android.util.Log;

/**
 * 上报模块的日志，统一使用一个tag
 */
public final class InfocLog {

    public static final String TAG = "infoc";

    private InfocLog() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(Throwable t) {
        Log.e(TAG, t.getMessage(), t);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }
}
