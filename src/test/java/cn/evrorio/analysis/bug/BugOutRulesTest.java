/*
 * Robolectric tests of the limits and switches inside the bug reporter, reaching into its
 * singletons directly instead of going through host-app flows. Each test starts with the inherited
 * helpers, such as init and config, then drives CrashHandler, BugEventStore, BugReporter or
 * BugTraceRecorder. It checks counts, order, or what reached the server's stored events.
 */
package cn.evrorio.analysis.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The rules BugOut's features rest on: the event store's cap, the server's feed and err switches, the
 * step log's cap.
 */
@RunWith(RobolectricTestRunner.class)
public class BugOutRulesTest extends BugTestBase {

    /** Waits until the agent's thread has handled what BugOut queued on it. */
    private static void drainAgent() throws Exception {
        // Posts a countdown behind everything already queued on the controller's private handler,
        // read by reflection, so once it runs the earlier work has run too. A timeout after 5 s
        // returns silently.
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) get(BugController.getInstance(), "handler")).post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** A crash callback that throws still hands the crash on to the handler it replaced. */
    @Test
    public void throwingCrashCallbackHandsOn() {
        List<Throwable> handedOn = new ArrayList<>();
        // The recorder is set before install so that it is the handler install replaces and must
        // hand the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        CrashHandler.getInstance().install((thread, e) -> {
            throw new IllegalStateException("callback");
        });
        Throwable crash = new RuntimeException("crash");
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        // The crash reaches the replaced handler exactly once, even though the callback threw.
        assertEquals(Collections.singletonList(crash), handedOn);
    }

    /** The bug_event table keeps the 10 newest rows; reads come oldest first. */
    @Test
    public void storeKeepsTenNewest() throws Exception {
        BugSettings.appContext = app;
        BugEventStore store = BugEventStore.getInstance(app);
        // Twelve inserts into a store capped at 10 drop rows n=0 and n=1, leaving n=2 to n=11
        // oldest first. So index 0 has n=2 and index 9 holds image11.
        for (int i = 0; i < 12; i++) {
            store.insertEvent("/no/image" + i + ".png", new JSONObject().put("n", i), 3);
        }
        assertEquals(10, store.countEvents());
        List<BugEventRecord> records = store.queryEvents(10);
        assertEquals(2, new JSONObject(records.get(0).data).getInt("n"));
        assertEquals("/no/image11.png", records.get(9).filePath);
        store.deleteById(records.get(0).id);
        assertEquals(9, store.countEvents());
        // Inserting with a null file path adds no row, so the count stays at 9.
        store.insertEvent(null, new JSONObject(), 3);
        assertEquals(9, store.countEvents());
    }

    /**
     * err=false drops reports and feed=false stops shake listening; a bug config without keys turns
     * both back on, and one without "bug" leaves them as they are.
     */
    @Test
    public void feedAndErrSwitches() throws Exception {
        ShadowSensorManager sensors = sensors();
        init(config().setOpenShake(true));
        awaitListening(sensors, true);
        awaitServerConfig();
        BugReporter reporter = BugReporter.getInstance();
        // feed=false stops the accelerometer listener, and err=false makes the next
        // reportException a no-op.
        reporter.onConfigUpdated(new JSONObject("{\"data\":{\"bug\":{\"feed\":false,\"err\":false}}}"));
        awaitListening(sensors, false);
        BugOutApi.reportException(new Exception("err-off"));
        // A config with no "bug" object leaves both switches off, so "err-still-off" is dropped as
        // well.
        reporter.onConfigUpdated(new JSONObject("{\"data\":{}}"));
        BugOutApi.reportException(new Exception("err-still-off"));
        // Lets queued report work finish before the switches come back on, so a dropped report
        // sent late would still show in the final check.
        drainAgent();

        // An empty "bug" object turns both switches back on; listening itself has to be restarted
        // by hand.
        reporter.onConfigUpdated(new JSONObject("{\"data\":{\"bug\":{}}}"));
        reporter.startListening();
        awaitListening(sensors, true);
        BugOutApi.reportException(new Exception("err-on"));
        awaitBug("err-on");
        // The stored events are read only after err-on has arrived, so the earlier reports have
        // had their chance to be sent.
        String events = server.get("/stored/events");
        assertFalse(events.contains("err-off") || events.contains("err-still-off"));
    }

    /** The step log holds the last 100 steps, and none while steps are off. */
    @Test
    public void stepsKeepLastHundred() throws Exception {
        init(config().setCollectUserSteps(true));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // There are 105 alternating calls starting with a resume, so i=0 to 104 gives 53 resumes
        // and 52 pauses. The cap keeps i=5 to 104: the first kept step (i=5) is a pause and the
        // last (i=104) is a resume.
        for (int i = 0; i < 105; i++) {
            if (i % 2 == 0) BugOutApi.onResume(activity);
            else BugOutApi.onPause(activity);
        }
        JSONArray steps = new JSONArray(BugTraceRecorder.getInstance().getRecordsJson());
        assertEquals(100, steps.length());
        assertEquals("onPaused", steps.getJSONObject(0).getString("testin_bug_s_con"));
        assertEquals("onResumed", steps.getJSONObject(99).getString("testin_bug_s_con"));

        // With the switch off, getRecordsJson returns null even though 100 steps are held.
        BugSettings.userStepsEnabled = false;
        assertNull(BugTraceRecorder.getInstance().getRecordsJson());
    }
}
