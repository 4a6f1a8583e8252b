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
        return (WindowManager)context.getSystemService("window");
    }

    /**
     * Walks the root views from the end of the list backwards. Returns the first view whose
     * context resolves to an Activity: directly, by unwrapping ContextWrapper base contexts, or
     * through the DecorView's window. Returns null if none does.
     */
    public static Activity getTopActivity(Context context)
    {
        List list = getWindowViews(context);
        int i = list.size() - 1;
        while (i >= 0)
        {
            View view = (View)list.get(i);
            Context context1 = view.getContext();
            if (context1 instanceof Activity)
            {
                return (Activity)context1;
            }
            if (context1 instanceof ContextWrapper)
            {
                while (!(context1 instanceof Activity) && (context1 instanceof ContextWrapper))
                {
                    context1 = ((ContextWrapper)context1).getBaseContext();
                }
                if (context1 instanceof Activity)
                {
                    return (Activity)context1;
                }
            }
            if (!(context1 instanceof Activity))
            {
                context1 = getActivityFromDecorView(view);
            }
            if (context1 instanceof Activity)
            {
                return (Activity)context1;
            }
            i--;
        }
        return null;
    }

    /**
     * Reads the mWindow field of the internal DecorView class by reflection. A missing class or
     * field, an inaccessible field, a null window or a context that is not an Activity all give
     * null.
     */
    private static Activity getActivityFromDecorView(View view)
    {
        try
        {
            Class class1 = Class.forName("com.android.internal.policy.DecorView");
            if (class1.isAssignableFrom(view.getClass()))
            {
                Field field = class1.getDeclaredField("mWindow");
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
        catch (ClassNotFoundException classnotfoundexception)
        {
            classnotfoundexception.printStackTrace();
            return null;
        }
        catch (NoSuchFieldException nosuchfieldexception)
        {
            nosuchfieldexception.printStackTrace();
            return null;
        }
        catch (IllegalAccessException illegalaccessexception)
        {
            illegalaccessexception.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Finds the window manager's mGlobal or mWindowManager field, or uses the manager itself, then
     * reads that object's mViews. Reflection failures give an empty list. The List read on newer
     * SDKs is returned directly, not copied.
     */
    public static List<View> getWindowViews(Context context)
    {
        WindowManager windowmanager = getWindowManager(context);
        Field afield[] = windowmanager.getClass().getDeclaredFields();
        Field field = null;
        try
        {
            for (Field field1 : afield)
            {
                if ("mGlobal".equals(field1.getName()))
                {
                    field = windowmanager.getClass().getDeclaredField("mGlobal");
                    break;
                }
                if ("mWindowManager".equals(field1.getName()))
                {
                    field = windowmanager.getClass().getDeclaredField("mWindowManager");
                    break;
                }
            }
        }
        catch (NoSuchFieldException nosuchfieldexception)
        {
        }
        // the object holding the view list: the global window manager if found, else the manager itself
        Object obj;
        if (field == null)
        {
            obj = windowmanager;
        } else
        {
            field.setAccessible(true);
            try
            {
                obj = field.get(windowmanager);
            }
            catch (IllegalAccessException illegalaccessexception)
            {
                return new ArrayList<View>();
            }
        }
        try
        {
            Field field2 = obj.getClass().getDeclaredField("mViews");
            field2.setAccessible(true);
            // Above SDK 18 mViews is read as a List. On older versions it is read as an array, and
            // a null array becomes an empty list.
            if (Build.VERSION.SDK_INT > 18)
            {
                return (List<View>)field2.get(obj);
            }
            View aview[] = (View[])field2.get(obj);
            return aview == null ? new ArrayList<View>() : Arrays.asList(aview);
        }
        catch (NoSuchFieldException nosuchfieldexception1)
        {
            return new ArrayList<View>();
        }
        catch (IllegalAccessException illegalaccessexception1)
        {
            return new ArrayList<View>();
        }
    }
}
