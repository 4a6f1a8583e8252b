/*
 * Reports root status by handing each detect() call to DeviceStateUtils.isRooted(), so the result
 * follows that method and is not cached here.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;

import cn.evrorio.analysis.bug.DeviceStateUtils;

/**
 * Detects a rooted device with the suite's one root check, DeviceStateUtils.isRooted().
 */
public class RootDetector {
    private Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    public boolean detect() {
        return DeviceStateUtils.isRooted();
    }
}
