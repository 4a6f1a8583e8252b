package cn.evrorio.analysis.bug;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.io.File;

/**
 * Device state for bug reports: battery, root and CPU ABI.
 */
public class DeviceStateUtils {

    /**
     * The sticky ACTION_BATTERY_CHANGED broadcast; registering a null receiver only reads it.
     * Null when the system has not sent one.
     */
    public static Intent getBatteryIntent(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Remaining charge in percent, or -1 without a battery intent.
     */
    public static int getBatteryLevel(Intent intent) {
        if (intent == null) return -1;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return -1;
        return level * 100 / scale;
    }

    /**
     * One of the BatteryManager.BATTERY_STATUS_* values (charging, discharging, full...),
     * BATTERY_STATUS_UNKNOWN without a battery intent.
     */
    public static int getBatteryStatus(Intent intent) {
        if (intent == null) return BatteryManager.BATTERY_STATUS_UNKNOWN;
        return intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    /**
     * True when an su binary is found in one of its usual places.
     */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * The device's preferred ABI, e.g. "arm64-v8a".
     */
    public static String getCpuAbi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null
                && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }
}
