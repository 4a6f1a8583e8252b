package cn.evrorio.analysis.youguo;

import android.content.Context;

import java.io.File;

/**
 * Detects a rooted device: an su binary in one of its usual places.
 */
public class RootDetector {
    private static final String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su", "/su/bin/su"};
    private Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    public boolean detect() {
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
