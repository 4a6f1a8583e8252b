/*
 * Collects every view under a root that is an instance of a given class, depth first and in child
 * order.
 */
package cn.evrorio.analysis.bug;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils
{

    public ViewUtils()
    {
    }

    public static List<View> findViewsByClass(View view, Class<?> viewClass)
    {
        if (view == null)
        {
            throw new IllegalArgumentException("View must not be null");
        }
        if (viewClass == null)
        {
            throw new IllegalArgumentException("View class must not be null");
        }
        ArrayList<View> views = new ArrayList<View>();
        // Groups are only descended into and never tested themselves, so a matching ViewGroup is
        // not added. A root that is not a group is tested directly.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                views.addAll(findViewsByClass(group.getChildAt(i), viewClass));
            }

        } else
        if (viewClass.isInstance(view))
        {
            views.add(view);
        }
        return views;
    }
}
