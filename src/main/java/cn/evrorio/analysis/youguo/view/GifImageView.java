/*
 * Draws an android.graphics.Movie stretched to the view and looping by elapsed uptime.
 * setGifMovie() clears the start time, the next onDraw records it, and each draw shows the frame
 * for the elapsed time and invalidates to schedule the next.
 */
package cn.evrorio.analysis.youguo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * 播放 GIF 的视图: 把 Movie 缩放到视图大小, 循环播放
 */
public class GifImageView extends View {
    private Movie movie;
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
        // Movie 只能画在软件绘制的 Canvas 上
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifMovie(Movie movie) {
        this.movie = movie;
        // Zero marks "not started", so the next onDraw restarts the loop from the first frame.
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // Elapsed time wraps at the duration: 2500 ms into a 1000 ms GIF shows time 500. A zero
        // duration always shows frame 0 and stops the redraw loop.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        canvas.save();
        // Separate x and y factors mean the aspect ratio is not kept; a 100x50 movie in a 300x300
        // view is scaled by 3 and 6.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (duration > 0) {
            invalidate();
        }
    }
}
