package cn.evrorio.analysis.bug;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A single shared instance, created on first use, that keeps the last press point between touch
 * events.
 */
public class TouchTracker
{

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

    /**
     * ACTION_DOWN (0) records the raw press point. ACTION_UP (1) returns the deepest view holding
     * both the press and release points. Other actions, and anything thrown, give null.
     */
    public View findTouchedView(Activity activity, MotionEvent motionevent)
    {
        View view = null;
        try
        {
            int i = motionevent.getAction();
            if (i == 0)
            {
                downX = motionevent.getRawX();
                downY = motionevent.getRawY();
            } else
            if (i == 1)
            {
                view = findViewAt(activity.getWindow().getDecorView(), motionevent.getRawX(), motionevent.getRawY());
            }
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
        return view;
    }

    // both the press and the release point must lie within the view
    private View findViewAt(View view, float f, float f1)
    {
        View view1 = null;
        if (isPointInView(view, f, f1) && isPointInView(view, downX, downY))
        {
            // Children are tried in index order and the first match wins. A group that holds the
            // points but has no matching child gives null, not the group.
            if (view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                {
                    view1 = findViewAt(((ViewGroup)view).getChildAt(i), f, f1);
                    if (null != view1)
                    {
                        return view1;
                    }
                }
                return view1;
            }
            view1 = view;
        }
        return view1;
    }

    /**
     * All edges are inclusive, so a point on a border shared by two children matches the earlier
     * child.
     */
    private boolean isPointInView(View view, float f, float f1)
    {
        int ai[] = new int[2];
        view.getLocationInWindow(ai);
        return f >= (float)ai[0] && f <= (float)(ai[0] + view.getWidth()) && f1 >= (float)ai[1] && f1 <= (float)(ai[1] + view.getHeight());
    }

    private float downX;
    private float downY;
    private static TouchTracker instance;
}
