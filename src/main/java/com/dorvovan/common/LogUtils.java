/*
 * Thin wrappers over android.util.Log under one fixed tag; only debug fills placeholders, through
 * format.
 */
package com.dorvovan.common;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "oaf";

    // "{}" in the message takes the next argument
    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Each {} takes the next argument in order. Surplus arguments are dropped and surplus {} stay
     * literal, so ("a {} b {}", 1) gives "a 1 b {}".
     */
    static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
