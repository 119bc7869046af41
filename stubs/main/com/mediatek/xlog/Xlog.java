/*
 * Stand-in for the platform's com.mediatek.xlog.Xlog log class, which only the device firmware
 * ships. It forwards the calls this app makes to android.util.Log.
 */
package com.mediatek.xlog;

import android.util.Log;

public final class Xlog {
    private Xlog() {
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
