/*
 * Thin wrappers over android.util.Log; message variants pass the text through String.valueOf, so a
 * null message logs as null instead of throwing.
 */
package cn.evrorio.analysis.data.common.utils;

import android.util.Log;

/**
 * SDK 日志. 小写方法为调试日志, 大写方法(I/W/E)为面向宿主的提示.
 */
public class LogUtils {
    private static final String TAG = "TestinData";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * I, W and E log exactly like i, w and e with the default tag; only the names differ.
     */
    public static void I(String msg) {
        i(TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void W(String msg) {
        w(TAG, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void E(String msg) {
        e(TAG, msg);
    }

    /**
     * SDK 内部异常: 只记录, 不抛给宿主
     */
    public static void writeErr(Throwable t) {
        // Logs a fixed message with the throwable attached, whereas e(Throwable) uses the
        // throwable's text as the message.
        Log.e(TAG, "sdk error", t);
    }
}
