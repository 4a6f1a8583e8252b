/*
 * Finds the activity behind the topmost window by reading the window manager's private list of
 * root views through reflection. getWindowViews finds the object that owns that list, either a
 * field of the manager or the manager itself, and reads its mViews field. getTopActivity walks
 * that list from its last entry back. For each root view it tries the view's context, then the
 * context's ContextWrapper chain, then the private window of a DecorView, and returns the first
 * Activity found. Reflection failures lead to an empty list or null, not an exception.
 */
package cn.evrorio.analysis.bug;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WindowUtils
{
    private static WindowManager getWindowManager(Context context)
    {
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns null when the list is empty or no entry resolves to an Activity.
     */
    public static Activity getTopActivity(Context context)
    {
        List<View> views = getWindowViews(context);
        int i = views.size() - 1;
        while (i >= 0)
        {
            View view = views.get(i);
            Context viewContext = view.getContext();
            if (viewContext instanceof Activity)
            {
                return (Activity)viewContext;
            }
            if (viewContext instanceof ContextWrapper)
            {
                // Unwraps base contexts until it reaches an Activity or a context that is not a
                // wrapper. For example, a ContextThemeWrapper around an Activity resolves to that
                // Activity.
                while (!(viewContext instanceof Activity) && (viewContext instanceof ContextWrapper))
                {
                    viewContext = ((ContextWrapper)viewContext).getBaseContext();
                }
                if (viewContext instanceof Activity)
                {
                    return (Activity)viewContext;
                }
            }
            if (!(viewContext instanceof Activity))
            {
                // Last resort for this view: take the activity from the window that owns the view.
                viewContext = getActivityFromDecorView(view);
            }
            if (viewContext instanceof Activity)
            {
                return (Activity)viewContext;
            }
            i--;
        }
        return null;
    }

    /**
     * Only views whose class is, or extends, com.android.internal.policy.DecorView are examined,
     * and their private mWindow field supplies the context. Returns null for any other view or a
     * non-Activity window context. A missing class or field, or denied access, also returns null
     * after printing a stack trace.
     */
    private static Activity getActivityFromDecorView(View view)
    {
        try
        {
            Class decorViewClass = Class.forName("com.android.internal.policy.DecorView");
            if (decorViewClass.isAssignableFrom(view.getClass()))
            {
                Field field = decorViewClass.getDeclaredField("mWindow");
                field.setAccessible(true);
                Window window = (Window)field.get(view);
                if (window == null)
                {
                    return null;
                }
                Context context = window.getContext();
                if (!(context instanceof Activity))
                {
                    return null;
                } else
                {
                    return (Activity)context;
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public static List<View> getWindowViews(Context context)
    {
        WindowManager windowManager = getWindowManager(context);
        // getDeclaredFields sees only the fields declared by the manager's runtime class, not
        // inherited ones.
        Field fields[] = windowManager.getClass().getDeclaredFields();
        Field globalField = null;
        try
        {
            // The loop stops at the first field, in field order, named either mGlobal or
            // mWindowManager.
            for (Field declared : fields)
            {
                if ("mGlobal".equals(declared.getName()))
                {
                    globalField = windowManager.getClass().getDeclaredField("mGlobal");
                    break;
                }
                if ("mWindowManager".equals(declared.getName()))
                {
                    globalField = windowManager.getClass().getDeclaredField("mWindowManager");
                    break;
                }
            }
        }
        catch (NoSuchFieldException ignored)
        {
        }
        // the object holding the view list: the global window manager if found, else the manager itself
        Object viewHolder;
        // Without either field, mViews is read straight from the manager.
        if (globalField == null)
        {
            viewHolder = windowManager;
        } else
        {
            globalField.setAccessible(true);
            try
            {
                viewHolder = globalField.get(windowManager);
            }
            catch (IllegalAccessException ignored)
            {
                return new ArrayList<View>();
            }
        }
        try
        {
            Field viewsField = viewHolder.getClass().getDeclaredField("mViews");
            viewsField.setAccessible(true);
            // Above JELLY_BEAN_MR2, mViews is read as a List and returned as the same object the
            // field holds, not a copy. On older levels it is read as a View array.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                return (List<View>)viewsField.get(viewHolder);
            }
            View views[] = (View[])viewsField.get(viewHolder);
            // Arrays.asList gives a fixed-size list backed by that array, so adding or removing
            // entries throws.
            return views == null ? new ArrayList<View>() : Arrays.asList(views);
        }
        catch (NoSuchFieldException ignored)
        {
            // A missing mViews field or denied access yields an empty list, and getTopActivity
            // then returns null.
            return new ArrayList<View>();
        }
        catch (IllegalAccessException ignored)
        {
            return new ArrayList<View>();
        }
    }
}
