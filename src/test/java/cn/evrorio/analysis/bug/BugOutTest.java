/*
 * End-to-end Robolectric tests of the bug reporter as a host app uses it. Each test starts the
 * reporter through inherited helpers with chosen config switches on. It then drives a crash, a
 * reported exception, an ANR, a native error, lifecycle calls, user info or a shake, waits with
 * awaitBug for the matching report on the local server, and checks its testin_bug_* fields. Tests
 * that need a second start call freshBugOut between runs. The shake tests share shakeToEditor,
 * which walks from sensor events through the feedback dialog to the screenshot editor.
 */
package cn.evrorio.analysis.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.evrorio.analysis.bug.feed.overlay.HintDialog;
import cn.evrorio.analysis.bug.feed.overlay.ScreenEditor;
import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * BugOut's features as a host app and its user drive them, checked at the stand-in or
 * on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BugOutTest extends BugTestBase {

    /**
     * Throws on a new thread and joins it, so the uncaught exception passes through the default
     * handler before the call returns and the test thread itself never throws.
     */
    private static void crashOnThread(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    /** An uncaught exception becomes a type-0 report with device state, steps, user info and log. */
    @Test
    public void crashIsReported() throws Exception {
        init(config().setCollectCrash(true).setCollectUserSteps(true).setCollectLogCat(true));
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        // The tap before the crash puts a click step into the step log.
        tap(host.get(), host.get().button);
        // User info is set before the crash so the report carries it as testin_bug_user.
        BugOutApi.setUserInfo(new JSONObject().put("uid", "u1"));
        Log.i("host", "host line before the crash");
        crashOnThread("crash-uncaught");

        JSONObject bug = awaitBug("crash-uncaught");
        assertEquals(0, bug.getInt("testin_bug_type"));
        assertEquals("java.lang.IllegalStateException", bug.getString("testin_bug_name"));
        assertEquals("crash-uncaught", bug.getString("testin_bug_rea"));
        assertTrue(bug.getString("testin_bug_stack").contains("IllegalStateException: crash-uncaught"));
        assertTrue(bug.getBoolean("testin_syn"));
        // Passing bug.toString() as the message prints the whole report if any device-state key is
        // missing.
        assertTrue(bug.toString(), bug.has("testin_bat_rem") && bug.has("testin_mem_t") && bug.has("testin_store_f")
                && bug.has("testin_abi") && bug.has("testin_model"));
        assertEquals("{\"uid\":\"u1\"}", bug.getString("testin_bug_user"));
        String steps = bug.getString("testin_bug_steps");
        assertTrue(steps, steps.contains(HostActivity.class.getName()) && steps.contains("onResumed")
                && steps.contains("Event:(click) ViewId:(button1) Type:(android.widget.Button)"));
        // the log tail comes from stubs/logcat, which the run puts on PATH (README)
        assertTrue("log tail: " + bug.optString("testin_bug_slog"),
                bug.optString("testin_bug_slog").contains("host line before the crash"));
    }

    /**
     * A crash with the screenshot switch: before any window the report goes without an image; with one,
     * the image is stored, uploaded, and the report carries its URL.
     */
    @Test
    public void crashWithScreenshotUploadsImage() throws Exception {
        init(config().setCollectCrash(true).setScreenshot(true));
        // No activity is set up yet, so there is no window to capture and the report goes out
        // without testin_bug_image_url.
        crashOnThread("crash-no-window");
        assertFalse(awaitBug("crash-no-window").has("testin_bug_image_url"));

        freshBugOut();
        init(config().setCollectCrash(true).setScreenshot(true));
        Robolectric.buildActivity(HostActivity.class).setup();
        crashOnThread("crash-shot");

        JSONObject bug = awaitBug("crash-shot");
        String url = bug.getString("testin_bug_image_url");
        assertTrue(url, url.startsWith(server.url + "/files/"));
        // startsWith("PNG", 1) checks bytes 1 to 3 of the body, where the PNG signature spells PNG
        // after its first byte.
        assertTrue(server.get(url.substring(server.url.length())).startsWith("PNG", 1));
        // Zero stored events shows the pending record was removed once the upload succeeded.
        assertEquals(0, BugEventStore.getInstance(app).countEvents());
    }

    /** Both forms of a hand-reported exception become type-1 reports. */
    @Test
    public void reportedExceptionsAreSent() throws Exception {
        init(config());
        // Name and reason come from the root cause, the IllegalArgumentException, while the stack
        // text still holds the outer RuntimeException.
        BugOutApi.reportException(new RuntimeException("outer", new IllegalArgumentException("root-cause")));
        // The five-argument form supplies name, reason and stack text directly; its last argument
        // comes back as testin_bug_lan 3.
        BugOutApi.reportException("LuaError", "script-error", "at main.lua:3", 1, 3);

        JSONObject bug = awaitBug("root-cause");
        assertEquals(1, bug.getInt("testin_bug_type"));
        assertEquals("java.lang.IllegalArgumentException", bug.getString("testin_bug_name"));
        assertTrue(bug.getString("testin_bug_stack").contains("RuntimeException: outer"));
        JSONObject lua = awaitBug("script-error");
        assertEquals("LuaError", lua.getString("testin_bug_name"));
        assertEquals("at main.lua:3", lua.getString("testin_bug_stack"));
        assertEquals(3, lua.getInt("testin_bug_lan"));
        assertEquals(1, lua.getInt("testin_bug_type"));
    }

    /** The system's view of this process as not responding, for the ANR test. */
    @Implements(ActivityManager.class)
    public static class NotResponding extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Marks this process NOT_RESPONDING. awaitBug finds the report by shortMsg, and
            // longMsg is expected back as testin_bug_anr.
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            info.pid = Process.myPid();
            info.shortMsg = "anr-main";
            info.longMsg = "Input dispatching timed out";
            return Collections.singletonList(info);
        }
    }

    /** With the main thread blocked past the watchdog's 5 s, an ANR report of type 2 is sent. */
    @Test
    @Config(shadows = NotResponding.class)
    public void anrIsReported() throws Exception {
        init(config().setCollectANR(true));
        // the paused main looper never runs the watchdog's tick
        JSONObject bug = awaitBug("anr-main");
        assertEquals(2, bug.getInt("testin_bug_type"));
        assertEquals("ANRError", bug.getString("testin_bug_name"));
        assertEquals("Input dispatching timed out", bug.getString("testin_bug_anr"));
    }

    /** The native side's crash JSON becomes a type-0 report with a head and hex frames. */
    @Test
    public void ndkCrashIsReported() throws Exception {
        init(config().setCollectNDKCrash(true));
        // No native library loads under Robolectric, so the crash JSON is fed in through
        // notifyError instead.
        assertFalse(BugController.getInstance().loadNdkLibrary());
        BugOutApi.notifyError("[{\"errorClass\":\"SIGSEGV\",\"message\":\"ndk-crash\",\"version\":\"2.1\","
                + "\"stacktrace\":[{\"file\":\"libgame.so\",\"method\":\"update\",\"lineNumber\":4660},"
                + "{\"method\":\"start\"},{\"file\":\"libc.so\",\"lineNumber\":0}]}]");

        JSONObject bug = awaitBug("ndk-crash");
        // The reason is the message, then the process name in parentheses and a newline; the stack
        // text repeats this head before the frames.
        String head = "ndk-crash (" + DeviceUtils.getProcessName(app) + ")\n";
        assertEquals(head, bug.getString("testin_bug_rea"));
        // lineNumber 4660 prints as hex, 0x1234. A frame without file prints just "(start) ", one
        // without method prints the file alone, and lineNumber 0 adds no offset.
        assertEquals(head + "          at libgame.so (update) + 0x1234\n          at (start) \n          at libc.so \n",
                bug.getString("testin_bug_stack"));
        assertEquals("SIGSEGV", bug.getString("testin_bug_name"));
        assertEquals(0, bug.getInt("testin_bug_type"));
        // testin_bug_lan is 2 here against 3 for the Lua form, and the JSON's version comes back
        // as testin_ndkv.
        assertEquals(2, bug.getInt("testin_bug_lan"));
        assertEquals("2.1", bug.getString("testin_ndkv"));
    }

    /** Activity and fragment resume/pause and touches become the report's steps, in order. */
    @Test
    public void userStepsAreRecorded() throws Exception {
        init(config().setCollectUserSteps(true));
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        tap(host.get(), host.get().button);
        Fragment fragment = new Fragment();
        // Fragment steps come only from these explicit calls, while the activity's resume and
        // pause come from its own lifecycle through setup() and pause().
        BugOutApi.onResume(fragment);
        BugOutApi.onPause(fragment);
        host.pause();
        BugOutApi.reportException(new Exception("steps-report"));

        JSONArray steps = new JSONArray(awaitBug("steps-report").getString("testin_bug_steps"));
        // Order matters: activity resume, click, fragment resume and pause, then the activity
        // pause from host.pause().
        String[][] expected = {{HostActivity.class.getName(), "onResumed"},
                {HostActivity.class.getName(), "Event:(click) ViewId:(button1) Type:(android.widget.Button)"},
                {Fragment.class.getName(), "onResumed"}, {Fragment.class.getName(), "onPaused"},
                {HostActivity.class.getName(), "onPaused"}};
        assertEquals(steps.toString(), expected.length, steps.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], steps.getJSONObject(i).getString("testin_bug_s_tit"));
            assertEquals(expected[i][1], steps.getJSONObject(i).getString("testin_bug_s_con"));
        }
    }

    /** User info is merged, a key removed, kept across a restart, then cleared from reports. */
    @Test
    public void userInfoGoesIntoReports() throws Exception {
        init(config());
        BugOutApi.setUserInfo(new JSONObject().put("uid", "u7").put("vip", 1));
        BugOutApi.setUserInfo(new JSONObject().put("vip", 2).put("city", "sh"));
        BugOutApi.removeUserInfo("city");
        set(BugUserData.class, null, "instance", null);
        BugOutApi.reportException(new Exception("user-kept"));
        JSONObject user = new JSONObject(awaitBug("user-kept").getString("testin_bug_user"));
        // vip 2 replaced vip 1 and city was removed, so exactly two keys remain.
        assertEquals(2, user.length());
        assertEquals("u7", user.getString("uid"));
        assertEquals(2, user.getInt("vip"));

        BugOutApi.clearUserInfo();
        BugOutApi.reportException(new Exception("user-cleared"));
        // After clearUserInfo the report has no testin_bug_user key at all, not even an empty
        // object.
        assertFalse(awaitBug("user-cleared").has("testin_bug_user"));
    }

    /** The server's bug switches are stored; a key it denies turns reporting off. */
    @Test
    public void serverConfigRulesReporting() throws Exception {
        init(config());
        SharedPreferences prefs = awaitServerConfig();
        // The defaults passed are false and 0, so these checks pass only if the server's values
        // were written.
        assertTrue(prefs.getBoolean("err", false) && prefs.getBoolean("feed", false));
        assertEquals(100, prefs.getInt("slog_li", 0));

        freshBugOut();
        TestinDataApi.init(app, "denied-key", config());
        // Polls for up to 10 s until the agent marks the denied key illegal, before reporting.
        for (int i = 0; i < 100 && TestinAgent.isLegal(app); i++) {
            Thread.sleep(100);
        }
        BugOutApi.reportException(new Exception("denied-report"));
        TestinDataApi.track("after_denied", null);
        // Waiting for this later event gives the denied report time to have been sent, if it were
        // sent at all.
        awaitEvent("after_denied");
        assertFalse(server.get("/stored/events").contains("denied-report"));
    }

    /** A report whose image upload failed is uploaded at the next start. */
    @Test
    public void pendingReportIsUploadedAtStart() throws Exception {
        // With this server URL the image upload fails, as the single stored event below shows, so
        // the report stays pending.
        init(config().setServerUrl("http://127.0.0.1:1").setCollectCrash(true).setScreenshot(true));
        Robolectric.buildActivity(HostActivity.class).setup();
        crashOnThread("pending-image");
        assertEquals(1, BugEventStore.getInstance(app).countEvents());
        // The image path is kept to check afterwards that the file is deleted once the pending
        // report is sent.
        String image = BugEventStore.getInstance(app).queryEvents(1).get(0).filePath;

        freshBugOut();
        // A plain init against the test server sends the pending report with its image during
        // start-up.
        init(config());
        JSONObject bug = awaitBug("pending-image");
        assertTrue(bug.getString("testin_bug_image_url").startsWith(server.url + "/files/"));
        assertEquals(0, BugEventStore.getInstance(app).countEvents());
        assertFalse(new File(image).exists());
    }

    /** Shake listening starts in the foreground and stops in the background. */
    @Test
    public void shakeListeningFollowsForeground() throws Exception {
        ShadowSensorManager sensors = sensors();
        init(config().setOpenShake(true));
        awaitListening(sensors, true);
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        // Pause and stop send the app to the background; idling the main looper for 4 s runs the
        // delayed work that stops listening.
        host.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitListening(sensors, false);
        // Returning to the foreground restarts listening once the main looper has run.
        host.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        awaitListening(sensors, true);
    }

    /**
     * Shake, the options dialog, its report button: BugOutActivity opens before the screenshot is
     * saved, and is reloaded with it once it is.
     */
    private BugOutActivity shakeToEditor() throws Exception {
        ShadowSensorManager sensors = sensors();
        init(config().setOpenShake(true));
        Robolectric.buildActivity(HostActivity.class).setup();
        // a popup root over the host that is no activity's window, holding a hidden GL view
        FrameLayout popup = new FrameLayout(app);
        GLSurfaceView hiddenGl = new GLSurfaceView(app);
        hiddenGl.setVisibility(View.GONE);
        popup.addView(hiddenGl);
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(popup, new WindowManager.LayoutParams());
        awaitListening(sensors, true);
        CountDownLatch saving = new CountDownLatch(1);
        // A task waiting on the latch is queued on ScreenCapture's executor ahead of the save, so
        // the editor opens before the screenshot file exists.
        ExecutorService saver = ReflectionHelpers.getStaticField(ScreenCapture.class, "executor");
        saver.execute(() -> {
            try {
                saving.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Sensor accelerometer = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A resting reading, then 150 ms later a sharp one; the change between the two is what the
        // listener takes as a shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        Thread.sleep(150);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30, -40, 30}).build());

        BugFeedbackDialog dialog = (BugFeedbackDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("问题反馈", ((TextView) dialog.findViewById(R.id.qamaster_feedback_title_tv)).getText().toString());
        dialog.findViewById(R.id.qamaster_problem_start_btn).performClick();
        assertFalse(dialog.isShowing());
        // The dialog has closed and BugOutActivity was started with the screenshot path as an
        // extra; the file is still absent because the latch holds the save.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BugOutActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(new File(intent.getStringExtra("screenshot")).exists());
        BugOutActivity activity = Robolectric.buildActivity(BugOutActivity.class, intent).setup().get();
        ScreenEditor editor = (ScreenEditor) get(activity, "editor");
        // Robolectric decodes the missing file as a placeholder; the saved screenshot replaces it
        Object unsaved = null;
        // Up to 50 rounds of 100 ms, idling the main looper each time, until the first bitmap
        // appears.
        for (int i = 0; i < 50 && (unsaved = get(editor.overlayView, "screenshotBitmap")) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Releasing the latch lets the save finish; the second loop waits until the bitmap object
        // is replaced.
        saving.countDown();
        for (int i = 0; i < 50 && get(editor.overlayView, "screenshotBitmap") == unsaved; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(get(editor.overlayView, "screenshotBitmap") != unsaved);
        assertNotNull(editor.getBitmap());
        // Once the real screenshot is loaded, a HintDialog is the last dialog shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HintDialog);
        assertEquals(View.GONE, hiddenGl.getVisibility());
        return activity;
    }

    /**
     * Sends DOWN, ten MOVE events at equal steps, then UP, 10 ms apart and 120 ms in all; a drag
     * from 100 to 300 moves 20 px per step.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * On the shaken-up editor the pen draws and the eraser clears; submitting without a title,
     * then without a description, shows each toast and sends nothing; a stroke, a title and a
     * description submitted end with the merged image uploaded and the report tracked with its URL.
     */
    @Test
    public void shakeFeedbackIsDrawnTitledAndUploaded() throws Exception {
        BugOutActivity activity = shakeToEditor();
        ScreenEditor editor = (ScreenEditor) get(activity, "editor");
        // The pencil is the tool selected when the editor opens.
        assertTrue(editor.pencilButton.isSelected());
        drag(editor.overlayView, 100, 100, 300, 300);
        // the stroke went red onto the drawing layer over the touched area; the eraser clears it
        ShadowLegacyCanvas layer = Shadow.extract(get(editor.overlayView, "overlayCanvas"));
        assertEquals(Color.RED, layer.getDrawnPathPaint(0).getColor());
        Rect touched = (Rect) get(editor.overlayView, "dirtyRect");
        // The dirty rect spans exactly the stroke's start and end points, 100 to 300 on both axes.
        assertEquals(new Rect(100, 100, 300, 300), touched);
        editor.eraserButton.performClick();
        // Choosing the eraser resets the dirty rect to empty, with left at Integer.MAX_VALUE, so
        // it can grow again from the next stroke.
        assertEquals(Integer.MAX_VALUE, touched.left);
        drag(editor.overlayView, 100, 300, 300, 100);

        // Without a title the submit only shows a toast; the popup is dismissed before each retry.
        editor.reportView.performClick();
        assertEquals("请输入问题标题(限20个中文字符)", ShadowToast.getTextOfLatestToast());
        editor.popupWindow.dismiss();
        editor.titleEdit.setText("按钮无响应");
        editor.reportView.performClick();
        assertEquals("描述一下遇到的问题", ShadowToast.getTextOfLatestToast());
        editor.popupWindow.dismiss();
        // Neither refused submit stored an event.
        assertEquals(0, BugEventStore.getInstance(app).countEvents());

        editor.textButton.performClick();
        // The text button opens the popup for the description and takes the selection from the
        // pencil; dismissing the popup hands the selection back to the pencil.
        assertTrue(editor.popupWindow.isShowing() && editor.textButton.isSelected() && !editor.pencilButton.isSelected());
        editor.messageEdit.setText("点提交按钮没有反应");
        editor.popupWindow.dismiss();
        assertTrue(editor.pencilButton.isSelected());
        editor.reportView.performClick();
        // Two seconds of main-looper time let the submit finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());

        JSONObject bug = awaitBug("点提交按钮没有反应");
        // Shake feedback is type 3, with the title in its own field and the description as the
        // text awaitBug searched for.
        assertEquals(3, bug.getInt("testin_bug_type"));
        assertEquals("按钮无响应", bug.getString("testin_bug_title"));
        String url = bug.getString("testin_bug_image_url");
        assertTrue(server.get(url.substring(server.url.length())).startsWith("PNG", 1));
        assertEquals(0, BugEventStore.getInstance(app).countEvents());
    }

    /** Leaving the editor asks first; cancelling keeps it, confirming deletes the files. */
    @Test
    public void exitConfirmDeletesFiles() throws Exception {
        BugOutActivity activity = shakeToEditor();
        // The screenshot file named in the intent is checked after each answer.
        File shot = new File(activity.getIntent().getStringExtra("screenshot"));
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出反馈吗？您已输入的信息将不会被上传", shadowOf(dialog).getMessage().toString());
        // The negative button keeps the editor and its file; the positive one below finishes the
        // activity and deletes the screenshot.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(shot.exists());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(shot.exists());
    }
}
