package cn.evrorio.analysis.bug.feed.overlay;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener base of the editor overlays. Presses, scrolls and long presses are not used;
 * subclasses handle down, fling and single tap.
 */
public abstract class BaseOverlay implements GestureDetector.OnGestureListener {

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
