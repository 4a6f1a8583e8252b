/*
 * Static helpers for device facts: permission checks, process name, memory and data-partition
 * sizes, screen pixels and Build fields. Permission and process lookups catch every exception and
 * fall back to false or null; the memory, storage and screen helpers do not catch.
 */
package cn.evrorio.analysis.data.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.List;

public class DeviceUtils {

    public static boolean checkPermissions(Context context, String permission) {
        try {
            // checkCallingOrSelfPermission also passes when this process itself holds the
            // permission, not only an IPC caller.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            LogUtils.e(e);
            return false;
        }
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 进程名与包名相同即为主进程
     */
    public static boolean isMainProcess(Context context) {
        // A null process name compares unequal, so an unknown process counts as not the main one.
        return context != null && context.getPackageName().equals(getProcessName(context));
    }

    public static String getProcessName(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            // The running-process list is searched for this pid first; Application.getProcessName
            // on API 28 and later is only the fallback when no entry matches.
            if (processes != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        return process.processName;
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return null;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 内存: {总量, 可用, 已用}, 单位字节
     */
    public static long[] getMemoryInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Used memory is derived as total minus available, not read directly.
        return new long[]{info.totalMem, info.availMem, info.totalMem - info.availMem};
    }

    /**
     * 数据分区存储: {总量, 可用, 已用}, 单位字节
     */
    public static long[] getStorageState(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Block count times block size gives bytes; the long getters keep the product in long on
        // large partitions.
        long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
        long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return new long[]{total, free, total - free};
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 屏幕像素尺寸, x 为宽, y 为高
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
