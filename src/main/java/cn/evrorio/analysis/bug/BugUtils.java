package cn.evrorio.analysis.bug;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.FileUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.common.utils.NetUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build a bug report: device state, the tail of this process's logcat, stack
 * traces and a scaled-down screenshot.
 */
public class BugUtils
{
    /**
     * Returns only once the latch count reaches zero, because an interrupt just starts the wait
     * again. A null latch is rejected up front.
     */
    public static void awaitLatch(CountDownLatch latch)
    {
        if (latch == null)
        {
            throw new IllegalArgumentException("Countdown latch must not be null");
        } else
        {
            // keep waiting when interrupted
            do
            {
                try
                {
                    latch.await();
                    return;
                }
                catch (InterruptedException interruptedexception) { }
            } while (true);
        }
    }

    /**
     * Reports go in a "bug" folder under the shared base directory. This only builds the path and
     * does not create the folder.
     */
    public static String getBugDir(Context context)
    {
        String s = (new StringBuilder()).append(FileUtils.getBaseDir(context)).append("/bug").toString();
        LogUtils.d((new StringBuilder()).append("bugDir:").append(s).toString());
        return s;
    }

    public static int getOrientation(Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Needs at least two paths, otherwise returns null. The first file sets the size and is copied
     * into a mutable RGB_565 bitmap. Then every path, the first included, is drawn at the origin
     * in order, so later images cover earlier ones. The result is scaled toward density 160.
     */
    public static Bitmap mergeBitmaps(String... as)
    {
        if (as == null || as.length < 2)
        {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(as[0]);
        Bitmap bitmap1 = bitmap.copy(android.graphics.Bitmap.Config.RGB_565, true);
        Canvas canvas = new Canvas(bitmap1);
        Paint paint = new Paint();
        // Only the mutable copy is drawn on from here, so the decoded original can be freed now.
        bitmap.recycle();
        String as1[] = as;
        int i = as1.length;
        int j = 0;
        while (j < i)
        {
            Bitmap bitmap2 = BitmapFactory.decodeFile(as1[j]);
            canvas.drawBitmap(bitmap2, 0.0F, 0.0F, paint);
            bitmap2.recycle();
            j++;
        }
        return scaleBitmap(bitmap1, 160);
    }

    /**
     * Shrinks the bitmap so its density becomes i. It comes back unchanged when it is null, when i
     * is 0, when the scale is 1 or more, or when a size works out to zero. Returns null if
     * allocation throws an Error. Example: 1080x1920 at density 480 with i=160 gives f=1/3 and a
     * 360x640 result.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int i)
    {
        if (null != bitmap && i != 0)
        {
            float f = 1.0F;
            int j = bitmap.getDensity();
            // An unknown density (0) keeps f at 1, so the bitmap is returned as is.
            if (j != 0)
            {
                f = (float)i / (float)j;
            }
            if (f >= 1.0F)
            {
                return bitmap;
            }
            int k = bitmap.getWidth();
            int l = bitmap.getHeight();
            // Rounds half up, so a width of 1080 at f=1/3 gives 360.
            int i1 = (int)(0.5D + (double)((float)k * f));
            int j1 = (int)(0.5D + (double)((float)l * f));
            if (k > 0 && l > 0 && i1 > 0 && j1 > 0)
            {
                try
                {
                    Bitmap bitmap1 = Bitmap.createBitmap(i1, j1, android.graphics.Bitmap.Config.RGB_565);
                    // This must come before the Canvas is built: the canvas takes bitmap1's
                    // density, and drawBitmap scales the source from its own density to that one.
                    // This is what shrinks the image.
                    bitmap1.setDensity(i);
                    (new Canvas(bitmap1)).drawBitmap(bitmap, 0.0F, 0.0F, new Paint(2));
                    return bitmap1;
                }
                catch (Error error)
                {
                    return null;
                }
            } else
            {
                return bitmap;
            }
        } else
        {
            return bitmap;
        }
    }

    /**
     * Returns null when the agent has no device info; otherwise the fields are added to that same
     * object. A JSONException stops further fields but still returns the partly filled object. The
     * logcat is attached only while BugSettings.logcatEnabled is set.
     */
    public static JSONObject collectBugInfo(Context context)
    {
        JSONObject jsonobject = TestinAgent.getDeviceInfo(context);
        if (jsonobject == null)
        {
            return null;
        }
        try
        {
            int i = context.getResources().getDisplayMetrics().densityDpi;
            Intent intent = DeviceStateUtils.getBatteryIntent(context);
            int j = DeviceStateUtils.getBatteryLevel(intent);
            int k = DeviceStateUtils.getBatteryStatus(intent);
            boolean flag = DeviceStateUtils.isRooted();
            long al[] = DeviceUtils.getMemoryInfo(context);
            long al1[] = DeviceUtils.getStorageState(context);
            jsonobject.put("testin_dens", i);
            jsonobject.put("testin_bat_rem", j);
            jsonobject.put("testin_bat_state", k);
            jsonobject.put("testin_jbreak", flag);
            jsonobject.put("testin_mem_t", al[0]);
            jsonobject.put("testin_mem_f", al[1]);
            jsonobject.put("testin_mem_u", al[2]);
            jsonobject.put("testin_store_t", al1[0]);
            jsonobject.put("testin_store_f", al1[1]);
            jsonobject.put("testin_store_u", al1[2]);
            jsonobject.put("testin_bug_user", BugUserData.getInstance(context).toJsonString());
            // Time since markStartTime. If that was never called, startTime is 0 and this is the
            // time since boot.
            jsonobject.put("testin_app_dur", SystemClock.elapsedRealtime() - startTime);
            jsonobject.put("testin_wname", NetUtils.getWifiName(context));
            jsonobject.put("testin_ori", getOrientation(context));
            jsonobject.put("testin_bus", 2);
            jsonobject.put("testin_abi", DeviceStateUtils.getCpuAbi());
            if (BugSettings.logcatEnabled)
            {
                jsonobject.put("testin_bug_slog", getLogcat());
            }
        }
        catch (JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        return jsonobject;
    }

    /**
     * Runs logcat for the configured number of entries and keeps at most getLogLengthLimit
     * characters from the end. Returns null if anything throws before the text is built.
     */
    public static String getLogcat()
    {
        Process process = null;
        BufferedReader bufferedreader = null;
        String s = null;
        try
        {
            BugConfig bugconfig = BugConfig.getInstance(BugSettings.appContext);
            process = Runtime.getRuntime().exec(String.format(Locale.getDefault(), "logcat -v time -t %d %d",
                Integer.valueOf(bugconfig.getLogItemLimit()), Integer.valueOf(android.os.Process.myPid())));
            bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            StringBuilder stringbuilder = new StringBuilder();
            int i = 0;
            String s1;
            while ((s1 = bufferedreader.readLine()) != null)
            {
                // skip the first two lines of the output
                i++;
                if (i > 2)
                {
                    stringbuilder.append(s1);
                    stringbuilder.append("\n");
                }
            }
            s = stringbuilder.toString();
            // keep only the tail of the log
            int j = bugconfig.getLogLengthLimit();
            int k = s.length();
            if (k > j)
            {
                // With 5000 characters and a limit of 4096, this keeps the text from index 904 on.
                s = s.substring(k - j);
            }
        }
        catch (Throwable throwable)
        {
        }
        finally
        {
            try
            {
                try
                {
                    // exitValue throws while the process is still running, and only then is it
                    // destroyed.
                    if (process != null)
                    {
                        process.exitValue();
                    }
                }
                catch (IllegalThreadStateException illegalthreadstateexception)
                {
                    process.destroy();
                }
                if (bufferedreader != null)
                {
                    bufferedreader.close();
                }
            }
            catch (Throwable throwable1)
            {
            }
        }
        return s;
    }

    /**
     * Sets the base for testin_app_dur, so call it early.
     */
    public static void markStartTime()
    {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the printed trace, or null if printing fails.
     */
    public static String getStackTrace(Throwable throwable)
    {
        PrintWriter printwriter = null;
        String s = null;
        try
        {
            StringWriter stringwriter = new StringWriter();
            printwriter = new PrintWriter(stringwriter);
            throwable.printStackTrace(printwriter);
            printwriter.flush();
            return stringwriter.toString();
        }
        catch (Throwable throwable1)
        {
            LogUtils.e(throwable1);
            return s;
        }
        finally
        {
            FileUtils.close(printwriter);
        }
    }

    private static int logFilter = -1;
    private static long startTime;
}
