/*
 * A drawing surface that paints three layers in order: the screenshot, a mutable overlay bitmap
 * holding finished annotations, and the pen stroke still in progress. Touches are mapped from view
 * to bitmap coordinates by inverting the fit-to-view scaling that draw applies. In pen mode they
 * build a smoothed path that is committed to the overlay on release, and in spray mode they stamp
 * grey noise along the finger's path. The mode and gesture detector come from the EditorLayout
 * given to setOverlayLayout, which must be set before any touch arrives.
 */
package cn.evrorio.analysis.bug.feed.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class OverlayView extends View {

    /**
     * Minimum movement in bitmap pixels, on either axis, before a pen move extends the path; it
     * also decides whether a release with no curve draws anything.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private EditorLayout overlayLayout;
    private Bitmap screenshotBitmap;
    Bitmap overlayBitmap;
    /**
     * Draws into overlayBitmap and is created together with it, so a non-null overlayBitmap means
     * this canvas exists.
     */
    private Canvas overlayCanvas;

    private Path strokePath;
    private Paint strokePaint;
    private Paint sprayPaint = new Paint();
    private Bitmap sprayBitmap;

    /**
     * Bounding box of raw touch points in view coordinates; resetDirtyRect sets it to opposite
     * extremes so the first point sets all four edges.
     */
    Rect dirtyRect;
    private float lastX;
    private float lastY;

    public OverlayView(Context context) {
        super(context);
        init(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public void setOverlayLayout(EditorLayout layout) {
        overlayLayout = layout;

    }

    private void init(Context context) {
        // 5x5 tile that is filled with random grey noise for spraying
        sprayBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

        strokePath = new Path();

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(5);

        dirtyRect = new Rect();

        resetDirtyRect();
        setDrawingCacheEnabled(false);
    }

    public Bitmap createBlankBitmap() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
    }

    /**
     * Does nothing while no screenshot is set. A null overlay yields a transparent layer the size
     * of the display; otherwise a mutable ARGB_8888 copy is drawn on, since a Canvas needs a
     * mutable bitmap.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        if(screenshotBitmap == null) return;
        if(bitmap == null) {
            overlayBitmap = createBlankBitmap();
        }else {
            overlayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Create a Canvas from the bitmap
        overlayCanvas = new Canvas(overlayBitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (isInEditMode()) return;
        if (overlayBitmap == null) return;
        canvas.save();

        //draw screenshot
        float bitmapWidth = overlayBitmap.getWidth();
        float bitmapHeight = overlayBitmap.getHeight();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Fits by width when the overlay is wider than the view, else by height when it is taller,
        // and centres along the other axis; otherwise it draws unscaled at the origin. Example: a
        // 1440x2560 overlay in a 720x1400 view gives scale 0.5, a scaled height of 1280 and h =
        // 120, so the image shifts down by 60.
        if (bitmapWidth > viewWidth) {
            float h = viewHeight - ((viewWidth / bitmapWidth) * bitmapHeight);
            canvas.translate(0, h / 2);
            canvas.scale(viewWidth / bitmapWidth, viewWidth / bitmapWidth);
        } else if (bitmapHeight > viewHeight) {
            float w = viewWidth - ((viewHeight / bitmapHeight) * bitmapWidth);
            canvas.translate(w / 2, 0);
            canvas.scale(viewHeight / bitmapHeight, viewHeight / bitmapHeight);
        }
        // Clips both images to the overlay's bounds, so a larger screenshot is cut to the
        // overlay's size.
        canvas.clipRect(new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()), Region.Op.INTERSECT);

        canvas.drawBitmap(screenshotBitmap, 0, 0, null);
        //draw draw layer
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        //draw unclosed path
        canvas.drawPath(strokePath, strokePaint);
        canvas.restore();
    }

    private void startStroke(float tx, float ty) {
        strokePath.reset();
        strokePath.moveTo(tx, ty);
        lastX = tx;
        lastY = ty;
    }

    private void continueStroke(float tx, float ty) {
        float dx = Math.abs(tx - lastX);
        float dy = Math.abs(ty - lastY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as the control point and the midpoint as the end, so the
            // path curves through the touches instead of turning corners.
            strokePath.quadTo(lastX, lastY, (tx + lastX) / 2, (ty + lastY) / 2);
            lastX = tx;
            lastY = ty;
        }
    }

    /**
     * Commits the path to the overlay bitmap with a final line to the last accepted point, then
     * clears it so draw no longer shows it as in progress. A path holding only its moveTo counts
     * as empty.
     */
    private void endStroke(float tx, float ty) {
        // If the pointer barely moved and no stroke has been started,
        // there is nothing to draw.
        if (Math.hypot(lastX - tx, lastY - ty) < TOUCH_TOLERANCE && strokePath.isEmpty()) {
            return;
        }
        // Complete the stroke
        strokePath.lineTo(lastX, lastY);
        // Draw the stroke to the canvas
        overlayCanvas.drawPath(strokePath, strokePaint);
        // Clear the stroke path
        strokePath.reset();
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first, so onDown hides the header and toolbar before
        // drawing starts.
        overlayLayout.gestureDetector.onTouchEvent(ev);

        float tx = ev.getX();
        float ty = ev.getY();

        // Update dirty rectangle region
        dirtyRect.left = Math.min(dirtyRect.left, (int) tx);
        dirtyRect.top = Math.min(dirtyRect.top, (int) ty);
        dirtyRect.right = Math.max(dirtyRect.right, (int) tx);
        dirtyRect.bottom = Math.max(dirtyRect.bottom, (int) ty);

        // A false return on a down event means the rest of that gesture is not delivered to this
        // view.
        if (overlayBitmap == null) {
            // If we got a touch event before the bitmap has been set (sanity)
            return false;
        }

        // Map point to fit view
        Matrix matrix = new Matrix();
        float bitmapWidth = overlayBitmap.getWidth();
        float bitmapHeight = overlayBitmap.getHeight();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Inverse of draw's transform: the centring offset is undone, then the point is scaled up.
        // With draw's example, a touch at (100, 160) becomes (100, 100) after the -60 shift and
        // (200, 200) after scaling by 2.
        if (bitmapWidth > viewWidth) {
            matrix.preScale(bitmapWidth / viewWidth, bitmapWidth / viewWidth);
            float h = viewHeight - ((viewWidth / bitmapWidth) * bitmapHeight);
            matrix.preTranslate(0, -h / 2);
        } else if (bitmapHeight > viewHeight) {
            matrix.preScale(bitmapHeight / viewHeight, bitmapHeight / viewHeight);
            float w = viewWidth - ((viewHeight / bitmapHeight) * bitmapWidth);
            matrix.preTranslate(-w / 2, 0);
        }
        float points[] = {tx, ty};
        matrix.mapPoints(points);

        // Any mode other than PEN is handled as spray.
        if (overlayLayout.mode == EditorLayout.DrawMode.PEN) {
            // Handle events when on pen mode
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(points[0], points[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(points[0], points[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endStroke(points[0], points[1]);
                    invalidate();
                    break;
                default:
                    break;
            }
        } else {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                int sprayRadius = 30;

                Random random = new Random(System.currentTimeMillis());
                sprayPaint.setAntiAlias(false);
                float diffX = lastX - points[0];
                float diffY = lastY - points[1];
                float distance = (float) Math.hypot(lastX - points[0], lastY - points[1]);
                // Uses one 60px square stamp per radius of travel, and at least one. Example: a
                // 75px move gives ceil(2.5) = 3 stamps, at fractions 0, 1/3 and 2/3 of the way
                // from the current point back toward the last one.
                float stamps = (float) Math.ceil(Math.max(1f, distance / sprayRadius));
                for (int i = 0; i < stamps; i++) {
                    for (int x = 0; x < 5; x++) {
                        for (int y = 0; y < 5; y++) {
                            // Greys run from 100 to 249 and are refilled for each stamp, so every
                            // square shows fresh noise.
                            int grey = random.nextInt(150) + 100;
                            sprayBitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
                        }
                    }
                    int nx = (int) (i / stamps * diffX + points[0]);
                    int ny = (int) (i / stamps * diffY + points[1]);
                    overlayCanvas.drawBitmap(sprayBitmap,
                            new Rect(0, 0, sprayBitmap.getWidth() - 1, sprayBitmap.getHeight() - 1),
                            new RectF(nx - sprayRadius, ny - sprayRadius, nx + sprayRadius, ny + sprayRadius),
                            sprayPaint);
                }
                invalidate();
            }
            // Spray mode records every event, including the down, so the first move measures its
            // distance from where the finger landed.
            lastX = points[0];
            lastY = points[1];
        }

        return true;
    }

    public void resetDirtyRect() {
        dirtyRect.left = Integer.MAX_VALUE;
        dirtyRect.top = Integer.MAX_VALUE;
        dirtyRect.right = Integer.MIN_VALUE;
        dirtyRect.bottom = Integer.MIN_VALUE;
    }

    /**
     * Erases the overlay to transparent so only the screenshot remains, and drops any unfinished
     * stroke. postInvalidate allows this to be called from any thread.
     */
    public void clearCanvas() {
        resetDirtyRect();
        if (overlayCanvas != null) {
            overlayCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        }
        strokePath.reset();
        postInvalidate();
    }


    public void setScreenshotBitmap(Bitmap screenshotBitmap) {
        this.screenshotBitmap = screenshotBitmap;
        postInvalidate();
    }
}
