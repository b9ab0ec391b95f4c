package com.veltevex.efatura.utils;

/**
 * The app's logger. Every call goes to android.util.Log with the same tag, message and
 * throwable.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * Detailed trace of the login and of each HTTP request, written at debug level.
     */
    public static void df(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
