/*
 * Gathers material for a bug report: device state, the tail of this process's logcat, stack
 * traces, and merged screenshots. collectBugInfo adds fields to the agent's device-info object
 * and, while BugSettings.logcatEnabled is set, calls getLogcat, which takes its line and length
 * limits from BugConfig. markStartTime sets the shared startTime that collectBugInfo subtracts
 * from the current elapsed realtime, so the reported duration runs from that call. mergeBitmaps
 * layers image files on one canvas and shrinks the result through scaleBitmap.
 */
package cn.evrorio.analysis.bug;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;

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

public class BugUtils
{
    /**
     * Blocks until the latch count reaches zero, and a null latch throws IllegalArgumentException
     * at once. Each InterruptedException is caught and the wait restarts, so an interrupt can
     * never end the wait early.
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
                catch (InterruptedException ignored) { }
            } while (true);
        }
    }

    public static String getBugDir(Context context)
    {
        // The bug directory is the shared base directory plus "/bug". The path is only built and
        // logged here, not created.
        String bugDir = FileUtils.getBaseDir(context) + "/bug";
        LogUtils.d("bugDir:" + bugDir);
        return bugDir;
    }

    public static int getOrientation(Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Needs at least two paths, else returns null. The first file is decoded and copied into a
     * mutable RGB_565 bitmap that the canvas draws into. Each path in the array is then decoded
     * and drawn at (0,0) in order, so later images cover earlier ones where they overlap.
     */
    public static Bitmap mergeBitmaps(String... paths)
    {
        if (paths == null || paths.length < 2)
        {
            return null;
        }
        Bitmap first = BitmapFactory.decodeFile(paths[0]);
        Bitmap merged = first.copy(Bitmap.Config.RGB_565, true);
        Canvas canvas = new Canvas(merged);
        Paint paint = new Paint();
        // The original can be recycled because copy() produced a separate bitmap, which is the one
        // the canvas holds.
        first.recycle();
        for (String path : paths)
        {
            Bitmap layer = BitmapFactory.decodeFile(path);
            canvas.drawBitmap(layer, 0.0F, 0.0F, paint);
            // Each layer is recycled right after it is drawn, so only the merged bitmap and one
            // layer are held at a time.
            layer.recycle();
        }
        // DENSITY_MEDIUM is 160, so only a result whose density is above 160 is shrunk; any other
        // result comes back unchanged.
        return scaleBitmap(merged, DisplayMetrics.DENSITY_MEDIUM);
    }

    /**
     * Shrinks the bitmap so its density becomes targetDensity. It comes back unchanged when it is
     * null, when targetDensity is 0, when the scale is 1 or more, or when a size works out to zero.
     * Returns null if allocation throws an Error. Example: 1080x1920 at density 480 with
     * targetDensity=160 gives scale=1/3 and a 360x640 result.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetDensity)
    {
        if (null != bitmap && targetDensity != 0)
        {
            float scale = 1.0F;
            int density = bitmap.getDensity();
            // An unknown density (0) keeps scale at 1, so the bitmap is returned as is.
            if (density != 0)
            {
                scale = (float) targetDensity / density;
            }
            if (scale >= 1.0F)
            {
                return bitmap;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Rounds half up, so a width of 1080 at scale=1/3 gives 360.
            int scaledWidth = (int)(0.5D + width * scale);
            int scaledHeight = (int)(0.5D + height * scale);
            if (width > 0 && height > 0 && scaledWidth > 0 && scaledHeight > 0)
            {
                try
                {
                    Bitmap scaled = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
                    // This must come before the Canvas is built: the canvas takes scaled's
                    // density, and drawBitmap scales the source from its own density to that one.
                    // This is what shrinks the image.
                    scaled.setDensity(targetDensity);
                    (new Canvas(scaled)).drawBitmap(bitmap, 0.0F, 0.0F, new Paint(Paint.FILTER_BITMAP_FLAG));
                    return scaled;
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
        JSONObject info = TestinAgent.getDeviceInfo(context);
        if (info == null)
        {
            return null;
        }
        try
        {
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            // The battery intent is fetched once and used for both the level and the status, so
            // both values come from the same snapshot.
            Intent intent = DeviceStateUtils.getBatteryIntent(context);
            int batteryLevel = DeviceStateUtils.getBatteryLevel(intent);
            int batteryStatus = DeviceStateUtils.getBatteryStatus(intent);
            boolean rooted = DeviceStateUtils.isRooted();
            // Both arrays are read at indexes 0, 1 and 2 into the _t, _f and _u keys, so each must
            // hold at least three entries.
            long memory[] = DeviceUtils.getMemoryInfo(context);
            long storage[] = DeviceUtils.getStorageState(context);
            info.put("testin_dens", densityDpi);
            info.put("testin_bat_rem", batteryLevel);
            info.put("testin_bat_state", batteryStatus);
            info.put("testin_jbreak", rooted);
            info.put("testin_mem_t", memory[0]);
            info.put("testin_mem_f", memory[1]);
            info.put("testin_mem_u", memory[2]);
            info.put("testin_store_t", storage[0]);
            info.put("testin_store_f", storage[1]);
            info.put("testin_store_u", storage[2]);
            info.put("testin_bug_user", BugUserData.getInstance(context).toJsonString());
            // Gives the time since markStartTime: with startTime at 10000 ms and now at 25000 ms,
            // 15000 is stored. If markStartTime never ran, startTime is 0 and the full elapsed
            // realtime is stored.
            info.put("testin_app_dur", SystemClock.elapsedRealtime() - startTime);
            info.put("testin_wname", NetUtils.getWifiName(context));
            info.put("testin_ori", getOrientation(context));
            info.put("testin_bus", 2);
            info.put("testin_abi", DeviceStateUtils.getCpuAbi());
            if (BugSettings.logcatEnabled)
            {
                // getLogcat returns null when it fails, and putting a null value removes the key,
                // so the report then has no log entry.
                info.put("testin_bug_slog", getLogcat());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns null if starting or reading logcat fails, because every Throwable is swallowed. The
     * number of lines comes from BugConfig's item limit, and the process id is passed as a further
     * argument.
     */
    public static String getLogcat()
    {
        Process process = null;
        BufferedReader reader = null;
        String log = null;
        try
        {
            BugConfig config = BugConfig.getInstance(BugSettings.appContext);
            process = Runtime.getRuntime().exec(String.format(Locale.getDefault(), "logcat -v time -t %d %d",
                config.getLogItemLimit(), android.os.Process.myPid()));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null)
            {
                // skip the first two lines of the output
                lineCount++;
                if (lineCount > 2)
                {
                    builder.append(line);
                    builder.append("\n");
                }
            }
            log = builder.toString();
            // keep only the tail of the log
            int maxLength = config.getLogLengthLimit();
            int length = log.length();
            // Truncation keeps the end: with a limit of 1000 and a 1500-character log,
            // substring(500) returns the last 1000 characters.
            if (length > maxLength)
            {
                log = log.substring(length - maxLength);
            }
        }
        catch (Throwable ignored)
        {
        }
        finally
        {
            try
            {
                try
                {
                    if (process != null)
                    {
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running, which is how a live logcat gets destroyed. A process that has
                        // finished is left alone.
                        process.exitValue();
                    }
                }
                catch (IllegalThreadStateException stillRunning)
                {
                    process.destroy();
                }
                if (reader != null)
                {
                    // Failures while closing are ignored, so the log already gathered is still
                    // returned.
                    reader.close();
                }
            }
            catch (Throwable ignored)
            {
            }
        }
        return log;
    }

    public static void markStartTime()
    {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Writes the throwable's printStackTrace output, causes included, into a string. A null
     * throwable or any other failure is logged and yields null, and the writer is closed in every
     * case.
     */
    public static String getStackTrace(Throwable throwable)
    {
        PrintWriter printWriter = null;
        try
        {
            StringWriter stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            return stringWriter.toString();
        }
        catch (Throwable e)
        {
            LogUtils.e(e);
            return null;
        }
        finally
        {
            FileUtils.close(printWriter);
        }
    }

    private static int logFilter = -1;
    /**
     * Elapsed-realtime milliseconds at the last markStartTime call; it stays 0 until the first
     * call.
     */
    private static long startTime;
}
