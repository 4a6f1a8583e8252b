/*
 * Decides whether the app runs on an emulator in two stages. First, a chain of Build property
 * tests returns true on the first match. Only if none match does it probe a fixed list of device
 * and system paths.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Detects emulators: build properties of emulator images and the emulator's own device files.
 */
public class EmulatorDetector {
    /**
     * Paths are tested only for existence, so any one present makes detect() true, whether it is a
     * file, a socket or a directory.
     */
    private static final String[] emulatorFiles = {"/dev/socket/qemud", "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props"};
    private Context context;

    public EmulatorDetector(Context context) {
        this.context = context;
    }

    public boolean detect() {
        // Short-circuit OR: the BRAND and DEVICE pair count only when both start with "generic",
        // while every other test decides alone. For example, a FINGERPRINT such as
        // "generic/sdk/..." returns true here without touching the file system.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")) {
            return true;
        }
        // Reached only when no Build property matched; it returns at the first existing path, so
        // the array order only changes how many checks run.
        for (String path : emulatorFiles) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
