/*
 * Holds process-wide settings as public static fields that any class can read or overwrite with no
 * synchronization; all seven feature flags start false until some code assigns them.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;

public class BugSettings {

    public static boolean shakeEnabled = false;

    public static boolean crashReportEnabled = false;

    public static boolean ndkCrashEnabled = false;

    public static boolean logcatEnabled = false;

    public static boolean anrEnabled = false;

    public static boolean userStepsEnabled = false;

    public static boolean crashScreenshotEnabled = false;

    /**
     * Set by BugOutApi.initSdk; it stays null until that runs.
     */
    public static Context appContext;

    public static int shakeThreshold = 1500;
}
