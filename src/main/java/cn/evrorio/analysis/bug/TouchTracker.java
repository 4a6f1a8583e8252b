/*
 * Finds which view a tap landed on, given an activity's touch events in order. An ACTION_DOWN
 * stores its raw coordinates in the shared singleton. The next ACTION_UP searches the window's
 * decor view tree for the deepest view that contains both the stored down point and the up point.
 * Every other action, and any failure, yields null.
 */
package cn.evrorio.analysis.bug;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchTracker
{

    /**
     * Created on the first call; all callers share its single stored down point.
     */
    public static TouchTracker getInstance()
    {
        if (null == instance)
        {
            instance = new TouchTracker();
        }
        return instance;
    }

    private TouchTracker()
    {
    }

    public View findTouchedView(Activity activity, MotionEvent event)
    {
        View view = null;
        try
        {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                // These values are kept for the next ACTION_UP; before any ACTION_DOWN they are 0.
                downX = event.getRawX();
                downY = event.getRawY();
            } else
            if (action == MotionEvent.ACTION_UP)
            {
                view = findViewAt(activity.getWindow().getDecorView(), event.getRawX(), event.getRawY());
            }
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
        return view;
    }

    // both the press and the release point must lie within the view
    private View findViewAt(View view, float rawX, float rawY)
    {
        View found = null;
        if (isPointInView(view, rawX, rawY) && isPointInView(view, downX, downY))
        {
            if (view instanceof ViewGroup)
            {
                // Children are tried in index order and the first hit is returned. A group whose
                // children all miss returns null rather than itself, so only non-group views are
                // found.
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                {
                    found = findViewAt(((ViewGroup)view).getChildAt(i), rawX, rawY);
                    if (null != found)
                    {
                        return found;
                    }
                }
                return found;
            }
            found = view;
        }
        return found;
    }

    private boolean isPointInView(View view, float x, float y)
    {
        int location[] = new int[2];
        view.getLocationInWindow(location);
        // Edges count as inside: a 50x40 view at (100, 200) accepts x from 100 to 150 and y from
        // 200 to 240.
        return x >= location[0] && x <= (location[0] + view.getWidth()) && y >= location[1] && y <= (location[1] + view.getHeight());
    }

    private float downX;
    private float downY;
    private static TouchTracker instance;
}
