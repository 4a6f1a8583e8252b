package cn.evrorio.analysis.bug;

import android.graphics.Bitmap;

/**
 * onCaptured may run before the file exists. onSaved runs after the write attempt, even a failed
 * one, and with a null path when there was no window to capture.
 */
public interface ScreenshotCallback {
    void onCaptured(Bitmap bitmap, String path);
    void onSaved(String path);
}
