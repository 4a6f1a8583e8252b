/*
 * Base editor for annotating a screenshot: it holds the editor's views, the current draw mode and
 * a gesture detector that OverlayView feeds with every touch. The constructor calls createView,
 * which subclasses override to inflate the views and to assign the public view fields and
 * mainHandler. loadScreenshots decodes on a worker thread and hands both bitmaps to OverlayView on
 * mainHandler's thread. The gesture callbacks hide the header and toolbar on each touch down and
 * fade them back in on a tap-up or fling.
 */
package cn.evrorio.analysis.bug.feed.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.evrorio.analysis.bug.BugSettings;
import cn.evrorio.analysis.bug.R;

public class EditorLayout extends BaseOverlay {

	/** Current draw mode */
	DrawMode mode = DrawMode.PEN;
	public View contentView;
	public OverlayView overlayView;
	public View headerView;
	public View toolbarView;
	public View reportView;
	public View cancelView;
	public Handler mainHandler;
	/**
	 * Gets this layout's gesture callbacks; OverlayView passes each MotionEvent here before
	 * drawing and ignores the result.
	 */
	GestureDetector gestureDetector = new GestureDetector(this);

	
	public EditorLayout(Activity ctx) {
		// Runs before subclass constructors and subclass field initializers. A subclass field
		// assigned in createView keeps its value only if it has no initializer.
		createView(ctx);
	}

	public void createView(Activity ctx) {
	}
	
	public View getView() {
		return contentView;
	}

	public Bitmap getBitmap() {
		return overlayView.overlayBitmap;
	}

	/**
	 * Decodes off the UI thread and posts the results to mainHandler. Out of memory gives a
	 * warning icon instead. An empty overlayPath leaves the overlay null, so a blank layer is
	 * created. A screenshot that fails to decode leaves nothing drawable.
	 */
	public void loadScreenshots(final String overlayPath, final String screenshotPath) {
		new Thread() {
			@Override
			public void run() {
				Bitmap result[] = new Bitmap[2];
				try {
					result[0] = BitmapFactory.decodeFile(screenshotPath);
				} catch (OutOfMemoryError oom) {
					result[0] = BitmapFactory.decodeResource(BugSettings.appContext.getResources(),
							R.drawable.testin_bug_ic_warn);
				}
				try {
					if(!TextUtils.isEmpty(overlayPath)) {
						result[1] = BitmapFactory.decodeFile(overlayPath);
					}
				} catch (OutOfMemoryError oom) {
					result[1] = BitmapFactory.decodeResource(BugSettings.appContext.getResources(),
							R.drawable.testin_bug_ic_warn);
				}
				// mainHandler must already be assigned by createView, because the updater applies
				// both bitmaps on that handler's looper.
				mainHandler.post(new ScreenshotUpdater(result));
				super.run();
			}
		}.start();
	}


	class ScreenshotUpdater implements Runnable {
		private Bitmap[] bitmaps;

		public ScreenshotUpdater(Bitmap[] loadedBitmap) {
			bitmaps = loadedBitmap;
		}

		@Override
		public void run() {
			try {
				// The screenshot must go in first because setOverlayBitmap does nothing while the
				// screenshot is null.
				overlayView.setScreenshotBitmap(bitmaps[0]);
				overlayView.setOverlayBitmap(bitmaps[1]);
				overlayView.invalidate();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void clearDrawing() {
		overlayView.clearCanvas();
	}

	/** Enum holding draw modes */
	enum DrawMode {
		PEN, SPRAY
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// Only restores chrome that onDown hid; header and toolbar share one fade-in animation.
		if (headerView.getVisibility() == View.GONE) {
			Animation anim = AnimationUtils
					.loadAnimation(getView().getContext(),
							R.anim.qamaster_edit_screeshot_fadein);
			headerView.startAnimation(anim);
			toolbarView.startAnimation(anim);
			headerView.setVisibility(View.VISIBLE);
			toolbarView.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (headerView.getVisibility() == View.GONE) {
			Animation anim = AnimationUtils
					.loadAnimation(getView().getContext(),
							R.anim.qamaster_edit_screeshot_fadein);
			headerView.startAnimation(anim);
			toolbarView.startAnimation(anim);
			headerView.setVisibility(View.VISIBLE);
			toolbarView.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Hides on every touch down, even when already hidden, so the chrome stays out of the way
		// while drawing.
		Animation anim = AnimationUtils.loadAnimation(getView().getContext(),
				R.anim.qamaster_edit_screeshot_fadeout);
		headerView.startAnimation(anim);
		toolbarView.startAnimation(anim);
		headerView.setVisibility(View.GONE);
		toolbarView.setVisibility(View.GONE);
		return false;
	}

	public String getTitle() {
		return "";
	}

	public String getMessage() {
		return "";
	}
}
