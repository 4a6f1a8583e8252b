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

    /**
     * Depth-first search that returns leaf views of the given class, in child order. A ViewGroup
     * is never added itself, even when it is an instance of the class. Null arguments throw.
     */
    public static List<View> findViewsByClass(View view, Class<?> class1)
    {
        if (view == null)
        {
            throw new IllegalArgumentException("View must not be null");
        }
        if (class1 == null)
        {
            throw new IllegalArgumentException("View class must not be null");
        }
        ArrayList<View> arraylist = new ArrayList<View>();
        if (view instanceof ViewGroup)
        {
            ViewGroup viewgroup = (ViewGroup)view;
            for (int i = 0; i < viewgroup.getChildCount(); i++)
            {
                arraylist.addAll(findViewsByClass(viewgroup.getChildAt(i), class1));
            }

        } else
        if (class1.isInstance(view))
        {
            arraylist.add(view);
        }
        return arraylist;
    }
}
