package cn.evrorio.analysis.bug;

import android.content.Context;

public class BugSettings {

    public static boolean debugEnabled = false;

    public static boolean networkEnabled = false;

    public static boolean crashEnabled = false;

    public static boolean screenshotEnabled = false;

    public static boolean voiceEnabled = false;

    public static boolean logEnabled = false;

    public static boolean autoUploadEnabled = false;

    /**
     * Set by BugOutApi.initSdk; it stays null until that runs.
     */
    public static Context appContext;

    public static int delayMillis = 1500;
}
