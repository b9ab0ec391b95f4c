package com.veltevex.efatura.utils;

import android.content.Context;

/**
 * Usage events. No analytics service is used: each event is one log line.
 */
public class TrackerUtil {

    private static final String TAG = "TrackerUtil";

    public static void logLogin(Context context, String method) {
        Log.i(TAG, "login:" + method);
    }

    public static void logError(Context context, String description, Throwable e) {
        Log.e(TAG, "error:" + description, e);
    }

    public static void logEventWithTime(Context context, String category, String name, long time) {
        Log.i(TAG, "event:" + category + " " + name + " " + time + "ms");
    }
}
