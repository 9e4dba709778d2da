/*
 * Thin wrappers that route SDK logging through android.util.Log under a caller-given tag.
 */
package com.galdador.aop.debug;

import android.util.Log;

/**
 * Static log facade of the SDK over android.util.Log. A null message is logged as "null" instead of
 * making Log throw.
 */
public final class L {

    private L() {
    }

    /**
     * Logs only a trace line: the name of the calling method.
     */
    public static void i(String tag) {
        // stack[0] is this method and stack[1] its caller. A VM may omit frames, hence the length
        // check and the empty fallback.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        Log.i(tag, stack.length > 1 ? stack[1].getMethodName() + "()" : "");
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
