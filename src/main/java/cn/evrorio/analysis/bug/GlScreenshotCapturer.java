/*
 * Reads the current OpenGL frame into an Android Bitmap. Installed as a GLSurfaceView GL wrapper,
 * it records the GL object in wrap. captureBitmap is then called on the GL thread: it reads the
 * view's pixels with glReadPixels, flips the rows, swaps red and blue, and returns a cached
 * bitmap.
 */
package cn.evrorio.analysis.bug;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GlScreenshotCapturer implements GLSurfaceView.GLWrapper {

    private final static String TAG = GlScreenshotCapturer.class.getSimpleName();

    private GLSurfaceView glView;

    private Bitmap cachedBitmap;
    /**
     * Set by wrap; until then captureBitmap returns null.
     */
    private AtomicReference<GL> glRef;
    /**
     * A reused pixel buffer, allocated again only when the view's width times height changes.
     */
    private int[] pixels;


    public GlScreenshotCapturer() {
        glRef = new AtomicReference<GL>();
    }

    public Bitmap captureBitmap() {

        GL10 gl = (GL10) glRef.get();
        if (gl == null) {
            return null;
        }

        try {
            int width = glView.getWidth();
            int height = glView.getHeight();
            if (pixels == null || width * height != pixels.length) {
                pixels = new int[width * height];
            }

            pixels = readPixels(gl, width, height);
            pixels = flipImage(pixels, width, height);

            // The previous result is recycled here, so a bitmap returned earlier must not be used
            // after the next capture.
            if (cachedBitmap != null) {
                LogUtils.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
                cachedBitmap.recycle();
            }
            cachedBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

            return cachedBitmap;

        } catch (OutOfMemoryError oom) {
            Log.w(TAG, "Unable to capture OpenGL screenshot due to lack of memory");
            return null;
        }
    }

    private int[] readPixels(GL10 gl, int width, int height) {
        IntBuffer buffer = IntBuffer.wrap(pixels);
        buffer.position(0);
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        return pixels;
    }

    /**
     * GL rows start at the bottom, so row y swaps with row height-1-y. The loop runs to
     * (height+1)/2: a height of 5 covers rows 0 to 2, with row 2 swapped with itself, and a height
     * of 4 covers rows 0 and 1.
     */
    private int[] flipImage(int[] pixels, int width, int height) {
        int temp;
        for (int y = 0; y < (height + 1) / 2; y++) {
            for (int x = 0; x < width; x++) {
                temp = pixels[y * width + x];
                int value = pixels[(height - 1 - y) * width + x];

                // Swap the red and blue channels
                temp = (temp & 0xFF00FF00 | ((temp & 0x000000FF) << 16) | ((temp & 0x00FF0000) >> 16));
                // Exchanges the lowest byte and the third byte, keeping alpha and green, so
                // 0x11223344 becomes 0x11443322.
                value = (value & 0xFF00FF00 | ((value & 0x000000FF) << 16) | ((value & 0x00FF0000) >> 16));

                // Swap pixels
                pixels[(height - 1 - y) * width + x] = temp; // swap pixels
                pixels[y * width + x] = value;
            }
        }
        return pixels;
    }

    /**
     * GLSurfaceView calls wrap with each new GL object. Returning that object unchanged leaves
     * rendering unaltered.
     */
    @Override
    public GL wrap(GL gl) {
        glRef.set(gl);
        return gl;
    }

}
