/*
 * Renders all of the app's windows into one display-sized bitmap and saves it as a PNG in the bug
 * directory. capture gets the window views, puts overlays next to visible GLSurfaceViews under the
 * last window, and draws every window. It then removes the overlays, scales the bitmap to the
 * requested density and hands it to ScreenshotSaver. The save runs on the calling thread or on one
 * static background thread shared by all instances, and the callback receives the path. Wrapping
 * must come before renderViews and restoring after it, so the overlays exist only for this render.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 截屏
 */
public class ScreenCapture {
    private static final String TAG = ScreenCapture.class.getSimpleName();

    /**
     * Static, so saves from every instance share one thread and are written one at a time in queue
     * order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private Map<GLSurfaceView, GlScreenshotCapturer> wrappers = new HashMap<GLSurfaceView, GlScreenshotCapturer>();
    final Context context;
    private Paint strokePaint;
    private Paint textPaint;

    public ScreenCapture(Context context) {
        this.context = context;
        strokePaint = new Paint();
        strokePaint.setARGB(128, 0, 0, 0);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        // text
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLinearText(true);
        textPaint.setARGB(128, 64, 64, 64);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(24);
    }

    /**
     * Puts an overlay in front of each visible GLSurfaceView under rootView, because a
     * GLSurfaceView draws into its own surface and View.draw does not capture it. Returns true if
     * any GL view was found.
     */
    private boolean wrapGlViews(View rootView) {
        List<View> glViews = ViewUtils.findViewsByClass(rootView, GLSurfaceView.class);
        for (View glView : glViews) {
            // Only visible GL views get an overlay, yet the result is true whenever any GL view is
            // found.
            if (glView.getVisibility() == View.VISIBLE) wrapGlView((GLSurfaceView) glView);
        }
        return !glViews.isEmpty();
    }

    private void wrapGlView(GLSurfaceView glView) {
        GlOverlayView overlayView = new GlOverlayView(glView.getContext());
        // The overlay takes the GL view's bounds and is added at the GL view's child index, which
        // moves the GL view one slot later; the parent must be a ViewGroup, or the cast throws.
        overlayView.layout(glView.getLeft(), glView.getTop(), glView.getRight(), glView.getBottom());

        ViewGroup parent = (ViewGroup) glView.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).equals(glView)) {
                overlayView.setGlView(glView);
                overlayView.setWrapper(wrappers.get(glView));
                parent.addView(overlayView, i);
                break;
            }
        }
    }

    /**
     * Saves in the background with targetDensity 0 and reports both onCaptured and onSaved.
     */
    public void capture(final ScreenshotCallback callback) {
        capture(callback, false, 0);
    }

    /**
     * With an empty window list, or no bitmap for lack of memory, only onSaved is called, with a
     * null path. When synchronous is false, the save is queued and onCaptured fires at once on the
     * caller's thread, before the file is written. When synchronous is true, the save runs on the
     * calling thread and onCaptured is never called.
     */
    public void capture(final ScreenshotCallback callback, boolean synchronous, int targetDensity) {
        List<View> views = WindowUtils.getWindowViews(context);
        if (views.isEmpty()) {
            if (callback != null) callback.onSaved(null);
            return;
        }
        String fileName = FileUtils.getRandomName("testin_bug_screen_", ".png");
        final File file = new File(BugUtils.getBugDir(BugSettings.appContext), fileName);

        // The last window in the list is the root searched for GL views, both here and in
        // restoreGlViews; GL views in other windows are not wrapped.
        View rootView = views.get(views.size() - 1);
        wrapGlViews(rootView);
        // render
        Bitmap bitmap = renderViews(views, context);

        restoreGlViews(rootView);
        // Scaling comes after the restore, so the view tree is already back to normal even when
        // the bitmap turns out null.
        bitmap = BugUtils.scaleBitmap(bitmap, targetDensity);
        if (bitmap == null) {
            if (callback != null) callback.onSaved(null);
            return;
        }
        if (!synchronous) {
            // The save is queued before onCaptured fires, so the callback can run while the file
            // is still being written.
            executor.execute(new ScreenshotSaver(bitmap, file, callback));
            if (callback != null) {
                callback.onCaptured(bitmap, file.getAbsolutePath());
            }
        } else {
            new ScreenshotSaver(bitmap, file, callback).run();
        }
    }

    private void restoreGlViews(View rootView) {
        List<View> glViews = ViewUtils.findViewsByClass(rootView, GlOverlayView.class);
        for (View overlayView : glViews) {
            restoreGlView((GlOverlayView) overlayView);
        }
    }

    private void restoreGlView(GlOverlayView overlayView) {
        ViewGroup parent = (ViewGroup) overlayView.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).equals(overlayView)) {
                parent.removeView(overlayView);
                // Only visible GL views were wrapped, so this restores the visibility it had.
                overlayView.getGlView().setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public static Bitmap renderViews(List<View> views, Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The bitmap is sized to the default display's pixel metrics, e.g. 1080 by 2340, whatever
        // the sizes of the windows.
        int width = metrics.widthPixels, height = metrics.heightPixels;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // draw all windows of current application
            for (View window : views) {
                // Windows are drawn in list order, so later ones cover earlier ones; windows the
                // agent ignores are skipped.
                if (TestinAgent.isIgnore(window)) continue;
                canvas.save();
                int[] location = new int[2];
                window.getLocationOnScreen(location);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                // A dimming window first darkens everything drawn so far with black at alpha 255
                // times dimAmount, truncated: dimAmount 0.5 gives 127.
                if (params != null && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                    canvas.drawARGB((int) (255 * params.dimAmount), 0, 0, 0);
                }
                // The translate places each window at its screen position, and the save/restore
                // pair undoes it before the next window.
                canvas.translate(location[0], location[1]);
                window.draw(canvas);
                canvas.restore();
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Not enough memory to create bitmap");
        }
        return null;
    }

    static class ScreenshotSaver implements Runnable {
        private Bitmap bitmap;
        private File file;
        private ScreenshotCallback callback;

        public ScreenshotSaver(Bitmap bitmap, File file, ScreenshotCallback callback) {
            this.bitmap = bitmap;
            this.file = file;
            this.callback = callback;
        }

        @Override
        public void run() {
            FileOutputStream stream = null;
            try {
                // create parent dir
                if (!file.getParentFile().exists()) {
                    // Missing parent directories are created first, so a fresh bug directory does
                    // not make the write fail.
                    file.getParentFile().mkdirs();
                }
                stream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (FileNotFoundException e) {
                // If the file cannot be opened, the failure is only logged and onSaved below still
                // gets the path, so callers have to check that the file exists, as captureAndSend
                // does.
                Log.d(TAG, "File for screenshot doesn't exist");
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (callback != null) {
                callback.onSaved(file.getAbsolutePath());
            }
        }
    }
}
