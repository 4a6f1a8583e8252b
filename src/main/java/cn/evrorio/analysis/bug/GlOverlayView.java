/*
 * Draws a snapshot of a GLSurfaceView into an ordinary view canvas. On draw, it asks the GL thread
 * for the current frame through a GlScreenshotCapturer and blocks until that frame has been drawn
 * or the read has failed. On failure it draws a bordered "OpenGL" placeholder instead. After every
 * draw it hides the GL view. setGlView must be called before this view draws, and setWrapper
 * supplies the capturer that reads the pixels.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlOverlayView extends View {

    private final static String TAG = GlOverlayView.class.getSimpleName();

    private Paint borderPaint = new Paint();
    private Paint textPaint;

    private GLSurfaceView glView;
    GlScreenshotCapturer wrapper;


    public GlOverlayView(Context context) {
        super(context);
        // A half-transparent black 1 px border and grey monospace text, used only by the
        // placeholder.
        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLinearText(true);
        textPaint.setARGB(128, 64, 64, 64);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(24);
    }

    @Override
    public void draw(Canvas canvas) {
        drawGlContent(glView, canvas);
        // Hides the GL surface after each draw, whether the capture succeeded or the placeholder
        // was drawn.
        glView.setVisibility(GONE);
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public void setWrapper(GlScreenshotCapturer wrapper) {
        this.wrapper = wrapper;
    }

    private void drawGlContent(GLSurfaceView glView, Canvas canvas) {
        int[] location = new int[2];
        glView.getLocationOnScreen(location);
        LogUtils.v(TAG, "Attempting to overlay actual OpenGL content...");
        if (!captureGlContent(glView, canvas)) {
            drawPlaceholder(canvas);
        }
    }

    private void drawPlaceholder(Canvas canvas) {
        LogUtils.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        Rect drawingRect = new Rect(0, 0, getWidth(), getHeight());
        // Insets the rectangle 4 px from each edge. A 200x100 view gives a rectangle from (4,4) to
        // (196,96), with the label centred horizontally at x 100 and its baseline at y 50.
        drawingRect.inset(4, 4);
        canvas.drawRect(drawingRect, borderPaint);
        canvas.drawText("OpenGL", drawingRect.left + drawingRect.width() / 2, drawingRect.top + drawingRect.height() / 2, textPaint);
    }

    private boolean captureGlContent(final GLSurfaceView glView, final Canvas canvas) {
        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }

        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // The field is read once, so the queued runnable uses this capturer even if setWrapper is
        // called in the meantime.
        final GlScreenshotCapturer capturer = wrapper;

        if (capturer == null) {
            LogUtils.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
            return false;
        }

        LogUtils.v(TAG, "Waiting for GL rendering pass...");
        final int renderMode = glView.getRenderMode();
        // Switches to on-demand rendering and requests one frame. The runnable below restores the
        // original render mode.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.requestRender();
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean();
        // queueEvent runs on the GL thread, where the GL context is current and pixels can be
        // read. The canvas drawing also happens on that thread while this thread waits.
        glView.queueEvent(new Runnable() {
            public void run() {
                LogUtils.d(TAG, "Frame rendered; attempting to read pixels...");
                glView.setRenderMode(renderMode);
                Bitmap bitmap = capturer.captureBitmap();
                if (bitmap != null) {
                    LogUtils.v(TAG, "OpenGL pixels read successfully");
                    // Copies the frame to the canvas's top-left corner. The source and destination
                    // rectangles are equal, so no scaling takes place.
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                    success.set(true);
                } else {
                    LogUtils.i(TAG, "Could not read OpenGL pixels");
                    success.set(false);
                }
                latch.countDown();
            }
        });

        // Blocks until countDown runs. The result is an AtomicBoolean, so the value written on the
        // GL thread is visible here.
        BugUtils.awaitLatch(latch);
        return success.get();
    }

}
