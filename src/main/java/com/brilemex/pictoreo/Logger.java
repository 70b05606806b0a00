/*
 * Sends log messages at a chosen level through one private method. When Settings.DEBUG is false,
 * every message first goes to Health.log and then reaches logcat only if Log.isLoggable allows
 * that tag at that level; when it is true, every message goes to logcat. The public v, d, i, w, e
 * and wtf methods differ only in the level they pass.
 */
package com.brilemex.pictoreo;

import android.util.Log;

import com.brilemex.health.Health;

public class Logger {

    private static void log(int type, String tag, String msg) {
        log(type, tag, msg, null);
    }

    private static void log(int type, String tag, String msg, Throwable tr) {
        // In debug builds both Health.log and the isLoggable check are skipped, so every message
        // goes to logcat.
        if (!Settings.DEBUG) {
            Health.log(type, tag, msg, tr);
            if (!Log.isLoggable(tag, type)) {
                return;
            }
        }

        // Each level is mapped to its Log call; only the ERROR and default branches pass the
        // throwable on to logcat.
        switch (type) {
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg, tr);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            default:
                // Log.ASSERT and any unlisted level end up here.
                Log.wtf(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }


    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    // Log.ASSERT, the most severe level, falls through to the wtf branch.
    public static void wtf(String tag, String msg) {
        log(Log.ASSERT, tag, msg);
    }

    public static void wtf(String tag, Throwable tr) {
        // The message is null here, so only the throwable carries the details.
        log(Log.ASSERT, tag, null, tr);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        log(Log.ASSERT, tag, msg, tr);
    }
}
