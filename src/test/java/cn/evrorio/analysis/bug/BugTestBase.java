/*
 * Provides a shared Robolectric fixture for BugOutApi tests. A class-wide StandIn server supplies
 * the url for AppConfig.baseUrl, and per-test setup clears the static singletons of the bug
 * classes so each test's init starts over. Each test also gets a random process id, and
 * Robolectric's log is streamed to a /tmp file named after that pid. Helpers build a
 * TestinDataConfig aimed at the server, poll the server or shared preferences while moving the
 * shadow clock, drive the accelerometer and touches, and read or write private fields by
 * reflection. startServer must run before config() or awaitBug, since they read server.url and
 * server.
 */
package cn.evrorio.analysis.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.evrorio.analysis.StandIn;
import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.TestinDataConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A host app with BugOut against the stand-in: each test starts from TestinDataApi.init on a fresh
 * BugOut (its singletons outlive a Robolectric test), with its log where stubs/logcat reads it.
 */
public abstract class BugTestBase {
    /**
     * The same key is given both to the StandIn server and to every TestinDataApi.init call below.
     */
    static final String KEY = "bug-key";
    /**
     * Shared by every test of a subclass: created once in startServer and closed once in
     * stopServer.
     */
    static StandIn server;
    Application app;
    /**
     * Path of this test's log file, kept so freshBugOut and dropLog can delete it.
     */
    File logFile;

    /** A host activity forwarding its lifecycle and touches as the README says. */
    public static class HostActivity extends Activity {
        Button button;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // A fixed id of button1 lets tests find the button and name it in expectations.
            button = new Button(this);
            button.setId(android.R.id.button1);
            setContentView(button);
        }

        @Override
        protected void onResume() {
            super.onResume();
            BugOutApi.onResume(this);
        }

        @Override
        protected void onPause() {
            // BugOutApi hears of the pause before the superclass pause runs, which is the reverse
            // of the order in onResume.
            BugOutApi.onPause(this);
            super.onPause();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every touch goes to BugOutApi first; the value returned is only that of normal
            // dispatch.
            BugOutApi.onDispatchTouchEvent(this, ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn(KEY);
        // The youguo AppConfig is aimed at the same server, so its requests also reach StandIn.
        cn.evrorio.analysis.youguo.AppConfig.baseUrl = server.url;
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void freshBugOut() throws Exception {
        // A null target makes set write the static field, so each listed class loses its instance;
        // anything a previous test left in these singletons is dropped.
        for (Class<?> c : new Class<?>[]{BugController.class, BugReporter.class, BugConfig.class, BugUserData.class,
                BugEventStore.class, BugTraceRecorder.class, CrashHandler.class, ShakeDetector.class, AnrMonitor.class,
                BugReport.class}) {
            set(c, null, "instance", null);
        }
        set(BugOutApi.class, null, "initialized", false);
        // the host's own handler: CrashHandler hands crashes on to it instead of ending the process
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        if (logFile != null) {
            logFile.delete();
        }
        // A pid between 10000 and 59999 gives each test its own file; for example, pid 12345 gives
        // /tmp/logcat-12345.log.
        int pid = 10000 + new Random().nextInt(50000);
        ShadowProcess.setPid(pid);
        logFile = new File("/tmp/logcat-" + pid + ".log");
        // Autoflush is on, so each log line is in the file as soon as it is written, with no close
        // needed.
        ShadowLog.stream = new PrintStream(new FileOutputStream(logFile), true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void dropLog() {
        logFile.delete();
    }

    /**
     * Returns a config for the test application aimed at StandIn; callers can chain more settings
     * before passing it to init.
     */
    TestinDataConfig config() {
        return new TestinDataConfig(app).setServerUrl(server.url);
    }

    void init(TestinDataConfig config) {
        TestinDataApi.init(app, KEY, config);
    }

    /**
     * The properties of the testin_bug event holding text, once the stand-in has it. The clock moves
     * on meanwhile, so the agent's delayed upload comes due; the main looper does not run.
     */
    static JSONObject awaitBug(String text) throws Exception {
        String body = server.get("/stored/events");
        // Up to 150 rounds, each advancing the shadow clock 500 ms and sleeping 100 ms: about 75 s
        // of simulated time and 15 s of real time before giving up.
        for (int i = 0; i < 150 && !body.contains(text); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(100);
            body = server.get("/stored/events");
        }
        JSONArray events = new JSONArray(body);
        // Scans from the newest event backwards, so when several testin_bug events contain text,
        // the latest one's properties are returned.
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject event = events.getJSONObject(i);
            if ("testin_bug".equals(event.getString("event")) && event.toString().contains(text)) {
                return event.getJSONObject("properties");
            }
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no testin_bug with " + text);
        return null;
    }

    /** Waits for the data server's answer to reach BugConfig; returns BugOut's stored switches. */
    SharedPreferences awaitServerConfig() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("testin.bug.allocation", Context.MODE_PRIVATE);
        // Polls every 100 ms, up to 100 times, for an err entry. The prefs are returned even if it
        // never appears, so the caller's own asserts decide.
        for (int i = 0; i < 100 && !prefs.contains("err"); i++) {
            Thread.sleep(100);
        }
        return prefs;
    }

    /** Waits for the stand-in to hold an event named name (the clock moves on, as in awaitBug). */
    static void awaitEvent(String name) throws Exception {
        // Builds the compact JSON form; for example, name testin_end gives "event":"testin_end",
        // which is searched for in the raw body.
        String text = "\"event\":\"" + name + "\"";
        for (int i = 0; i < 150 && !server.get("/stored/events").contains(text); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        // Re-reads the server once more, so an event that lands after the last poll still passes.
        assertTrue(name, server.get("/stored/events").contains(text));
    }

    /** The sensor manager, with the accelerometer ShakeDetector listens to. */
    ShadowSensorManager sensors() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Without a registered accelerometer, ShakeDetector would have no sensor to listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    static void awaitListening(ShadowSensorManager sensors, boolean listening) throws Exception {
        // Polls every 50 ms, up to 100 times, until ShakeDetector's listener state equals
        // listening, then asserts it; this works for waiting on both start and stop.
        for (int i = 0; i < 100 && sensors.hasListener(ShakeDetector.getInstance()) != listening; i++) {
            Thread.sleep(50);
        }
        assertEquals(listening, sensors.hasListener(ShakeDetector.getInstance()));
    }

    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp and fall 5 px inside the view's on-screen top-left
            // corner. Both pass through the activity's dispatchTouchEvent, so HostActivity's hook
            // sees the whole tap.
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static Object get(Object target, String name) throws Exception {
        // Only fields declared on the runtime class itself are found, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        // Unlike get, the field is looked up on the given class, which lets static fields be set
        // with a null target.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
