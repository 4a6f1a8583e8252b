/*
 * Runs Robolectric tests of the data SDK against a StandIn server. A sub-SDK listener registered
 * before any init records each callback as a text token in a shared list, and tests poll that list
 * or the server's stored events. The main test drives dialog, checkbox, radio group, rating bar,
 * seek bar and fragment callbacks on a host activity, then counts the clicks, page views and
 * tracked event in the upload. Other tests cover a denied key, cancelling timers, events kept
 * after a failed upload, device info by level with a denied serial, and the event store's 50-row
 * cap through a test content provider. The tests share static server, agent and call-list state,
 * and several re-run init.
 */
package cn.evrorio.analysis.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.UriMatcher;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.evrorio.analysis.StandIn;
import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.agent.TestinListener;
import cn.evrorio.analysis.data.common.db.EventDBAccess;
import cn.evrorio.analysis.data.common.db.TestinContentProviderMonitor;
import cn.evrorio.analysis.data.common.utils.TimerUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DataSdkTest {
    private static StandIn server;
    /**
     * The list is copy-on-write, so listener callbacks from other threads can append while the
     * test thread polls; tests that check it clear it first.
     */
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    /** A sub-SDK as the host sees it: registered with the agent before init. */
    private static final TestinListener subSdk = new TestinListener() {
        // Each callback records a token, such as config200 for an answer with errNo 200; optInt
        // gives 0 when errNo is absent, which records config0.
        public void init(TestinDataConfig config, Handler handler) { calls.add("init"); }
        public void handleMessage(Message msg) { calls.add("msg" + msg.what); }
        public void onConfigChanged(JSONObject config) { calls.add("config" + config.optInt("errNo")); }
        public void switchForeground(Activity activity) { calls.add("foreground"); }
        public void switchBackground(Activity activity) { calls.add("background"); }
    };

    /** Host-side listeners and fragment; ajc weaves them with the auto-track aspects. */
    static class HostListeners implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener,
            RadioGroup.OnCheckedChangeListener, RatingBar.OnRatingBarChangeListener, SeekBar.OnSeekBarChangeListener {
        public void onClick(DialogInterface dialog, int which) { }
        public void onCheckedChanged(CompoundButton button, boolean checked) { }
        public void onCheckedChanged(RadioGroup group, int checkedId) { }
        public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) { }
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { }
        public void onStartTrackingTouch(SeekBar bar) { }
        public void onStopTrackingTouch(SeekBar bar) { }
    }

    public static class HostFragment extends Fragment {
        /**
         * A plain TextView gives the fragment a view, so the instanceof check in the test holds.
         */
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new TextView(inflater.getContext());
        }
        /**
         * These overrides only call super, but they make the methods exist on HostFragment itself;
         * its class name is what the page events must carry.
         */
        @Override public void onResume() { super.onResume(); }
        @Override public void onHiddenChanged(boolean hidden) { super.onHiddenChanged(hidden); }
        @Override public void setUserVisibleHint(boolean visible) { super.setUserVisibleHint(visible); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn("data-key");
        cn.evrorio.analysis.youguo.AppConfig.baseUrl = server.url;
        // Added once per class, before any init, so the init of every test reaches this listener.
        TestinAgent.addTestinListener(subSdk);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static Application app() {
        // Robolectric's log goes to standard output for every test that calls app().
        ShadowLog.stream = System.out;
        return RuntimeEnvironment.getApplication();
    }

    private static void init(String appKey, String serverUrl) {
        TestinDataApi.init(app(), appKey, new TestinDataConfig(app()).setServerUrl(serverUrl));
    }

    private static void awaitCall(String call) throws InterruptedException {
        // Checks every 100 ms for about 10 s; the failure message prints the whole list, to show
        // what did arrive.
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            Thread.sleep(100);
        }
        assertTrue(call + " in " + calls, calls.contains(call));
    }

    /** A woven host's tracked and auto-tracked events reach the stand-in in one upload. */
    @Test
    public void hostEventsReachStandIn() throws Exception {
        // Cleared first, so tokens left by earlier tests cannot satisfy the awaits below.
        calls.clear();
        init("data-key", server.url);
        awaitCall("init");
        awaitCall("config200");
        assertTrue(TestinAgent.isLegal(app()));
        // The client id must stay the same across calls and match the client_id value stored in
        // the testin.data prefs.
        String id = TestinDataApi.getClientId(app());
        assertEquals(id, TestinDataApi.getClientId(app()));
        assertEquals(id, app().getSharedPreferences("testin.data", Context.MODE_PRIVATE).getString("client_id", null));

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        HostListeners host = new HostListeners();
        AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton("ok", host).create();
        dialog.show();
        // The positive button click goes through the DialogInterface listener. Idling the main
        // looper then runs the work the dialog posted before the next widget is used.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox box = new CheckBox(activity);
        box.setOnCheckedChangeListener(host);
        // setChecked, the radio's performClick and setRating each fire one host listener; the seek
        // bar is never dragged, so onStopTrackingTouch is called directly.
        box.setChecked(true);
        RadioGroup group = new RadioGroup(activity);
        RadioButton radio = new RadioButton(activity);
        radio.setId(android.R.id.button1);
        group.addView(radio);
        group.setOnCheckedChangeListener(host);
        radio.performClick();
        RatingBar bar = new RatingBar(activity);
        bar.setOnRatingBarChangeListener(host);
        bar.setRating(3);
        SeekBar seek = new SeekBar(activity);
        seek.setProgress(40);
        host.onStopTrackingTouch(seek);
        HostFragment fragment = new HostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.getView() instanceof TextView && fragment.isResumed());
        // Together with the resume from commitNow, the unhide and the visible-hint calls are
        // expected to give the three testin_page events counted below.
        fragment.onHiddenChanged(true);
        fragment.onHiddenChanged(false);
        fragment.setUserVisibleHint(false);
        fragment.setUserVisibleHint(true);
        TestinDataApi.track("buy", new JSONObject().put("price", 3));
        // Pausing and stopping the activity, then idling 4 s of main-looper time, lets delayed
        // work run; after that both foreground and background must have reached the sub-SDK.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(calls.toString(), calls.contains("foreground") && calls.contains("background"));

        // Reads the stored events once their body holds testin_end, waiting at most 10000 ms;
        // every event must carry the client id as testin_id.
        JSONArray events = new JSONArray(server.await("/stored/events", "testin_end", 10000));
        int clicks = 0, pages = 0;
        JSONObject buy = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            assertEquals(id, event.getString("testin_id"));
            if (event.getString("event").equals("testin_click")) clicks++;
            if (event.getString("event").equals("testin_page")) {
                pages++;
                assertEquals(HostFragment.class.getName(), event.getJSONObject("properties").getString("testin_page"));
            }
            if (event.getString("event").equals("buy")) buy = event;
        }
        // Five clicks, one each for the dialog button, checkbox, radio group, rating bar and seek
        // bar stop.
        assertEquals(events.toString(), 5, clicks);
        assertEquals(3, pages);
        assertNotNull(buy);
        assertEquals(3, buy.getJSONObject("properties").getInt("price"));
        // button1 is the id given to the radio button above, so the radio click is reported by
        // that id's entry name.
        assertTrue(events.toString().contains("\"testin_value\":\"button1\""));
        assertTrue(events.toString().contains("testin_start"));
    }

    /** An app key the server denies (10007) makes the SDK illegal. */
    @Test
    public void deniedKeyIsIllegal() throws Exception {
        calls.clear();
        init("unknown-key", server.url);
        // The unknown key gets errNo 10007. The empty key is then checked right after init,
        // without waiting for any server answer.
        awaitCall("config10007");
        assertFalse(TestinAgent.isLegal(app()));
        init("", server.url);
        assertFalse(TestinAgent.isLegal(app()));
    }

    /** cancelAll drops pending timers, and timers started after it still run. */
    @Test
    public void timersRunAfterCancelAll() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        // The 300 ms timer is cancelled before it is due. The 0 ms timer is awaited with get, and
        // the 500 ms sleep runs past the old timer's due time, so only new may appear.
        TimerUtils.startTimer(() -> ran.add("old"), 300);
        TimerUtils.cancelAll();
        TimerUtils.startTimer(() -> ran.add("new"), 0).get();
        Thread.sleep(500);
        assertEquals("[new]", ran.toString());
    }

    /** A failed upload keeps its events until an upload succeeds. */
    @Test
    public void failedUploadKeepsEvents() throws Exception {
        // Port 1 on localhost is not the server, so this init's upload cannot reach StandIn.
        init("data-key", "http://127.0.0.1:1");
        TestinDataApi.track("kept_event", null);
        TestinDataApi.willCrash(true);
        // Waits up to 5 s, in 100 ms steps, for lastDataUploadDone after willCrash(true).
        for (int i = 0; i < 50 && !TestinAgent.lastDataUploadDone(); i++) {
            Thread.sleep(100);
        }
        assertFalse(server.get("/stored/events").contains("kept_event"));
        // A second init aims at the live server, and the next willCrash(true) must deliver the
        // kept event within 5 s.
        init("data-key", server.url);
        TestinDataApi.willCrash(true);
        assertTrue(server.await("/stored/events", "kept_event", 5000).contains("kept_event"));
    }

    /** As Android 10 and later answer an ordinary app that asks for the serial number. */
    @Implements(Build.class)
    public static class DeniedSerial {
        @Implementation
        protected static String getSerial() {
            throw new SecurityException("no access to device identifiers");
        }
    }

    /** Each level flag adds its group of device info; a serial number the system denies is left out. */
    @Test
    @Config(shadows = DeniedSerial.class)
    public void deviceInfoByLevel() throws Exception {
        Context context = app();
        // Wi-Fi scanning starts off; the asserts show the apps level leaves it off and only the
        // gps level (fourth flag) turns it on.
        TestinDataState.wifiScanAllowed = false;
        JSONObject none = TestinAgent.getDeviceInfoByLevel(context, false, false, false, false, false);
        assertFalse(none.has("testin_model") || none.has("testin_apps") || none.has("testin_gps") || none.has("testin_ime"));
        assertTrue(TestinAgent.getDeviceInfoByLevel(context, true, false, false, false, false).has("testin_model"));
        // An android id, READ_PHONE_STATE and one package signature give the ids level (second
        // flag) its data. DeniedSerial makes getSerial throw, so testin_serial must be absent
        // while testin_sign is present.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        JSONObject ids = TestinAgent.getDeviceInfoByLevel(context, false, true, false, false, false);
        assertEquals("a1b2c3d4", ids.getString("testin_aid"));
        assertTrue(ids.toString(), ids.has("testin_sign") && !ids.has("testin_serial"));
        assertTrue(TestinAgent.getDeviceInfoByLevel(context, false, false, true, false, false).has("testin_apps"));
        assertFalse(TestinDataState.wifiScanAllowed);
        assertTrue(TestinAgent.getDeviceInfoByLevel(context, false, false, false, true, false).has("testin_gps"));
        assertTrue(TestinDataState.wifiScanAllowed);
        assertTrue(TestinAgent.getDeviceInfoByLevel(context, false, false, false, false, true).has("testin_ime"));
        // An added SDK channel appears in testin_schan even with every level flag off.
        TestinDataApi.addSDKChannel("bugout");
        assertTrue(TestinAgent.getDeviceInfoByLevel(context, false, false, false, false, false).getString("testin_schan").contains("bugout"));
    }

    /** The event store through the content provider keeps 50, reads and deletes in batches. */
    @Test
    public void eventStoreKeepsFiftyAndDeletesBatches() throws Exception {
        // The anonymous subclass supplies the provider uri and TestMonitor, so the store runs on a
        // test-only SQLite database.
        EventDBAccess store = new EventDBAccess(app()) {
            public Uri bindUri(Context context) {
                return Uri.parse("content://cn.evrorio.analysis.TestinContentProvider/event");
            }

            public TestinContentProviderMonitor bindMonitor(Context context) {
                return new TestMonitor(context);
            }
        };
        int count = 0;
        // 55 adds leave the count at 50, so the five oldest (n 1 to 5) are gone and the first
        // batch of 10 starts at n 6.
        for (int i = 1; i <= 55; i++) {
            count = store.addEvent(new JSONObject().put("n", i));
        }
        assertEquals(50, count);
        // The pair returned holds the value for deleteEvents at index 0 and the JSON array of
        // events at index 1.
        String[] batch = store.getEvents(10);
        JSONArray first = new JSONArray(batch[1]);
        assertEquals(10, first.length());
        assertEquals(6, first.getJSONObject(0).getInt("n"));
        // Deleting that batch removes 10 rows, leaving 50 − 10 = 40.
        assertEquals(10, store.deleteEvents(batch[0]));
        assertEquals(40, store.countEvents());
        // A null argument clears the remaining rows, after which getEvents returns null.
        store.deleteEvents(null);
        assertNull(store.getEvents());
    }

    /**
     * Answers only the event uri (code 1), backed by a test_events database whose event table has
     * an autoincrement _id and a non-null data text column.
     */
    static class TestMonitor extends TestinContentProviderMonitor {
        private UriMatcher matcher;
        private SQLiteOpenHelper helper;

        TestMonitor(Context context) {
            super(context);
        }

        /**
         * The matcher and helper are built here, not in the constructor, so match and getDbHelper
         * only work after onCreate has run.
         */
        public boolean onCreate(Context context) {
            matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI("cn.evrorio.analysis.TestinContentProvider", "event", 1);
            helper = new SQLiteOpenHelper(context, "test_events", null, 1) {
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
                }

                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public boolean match(Uri uri) {
            // Any other uri gives NO_MATCH (-1) and so returns false.
            return matcher.match(uri) == 1;
        }

        public SQLiteOpenHelper getDbHelper() {
            return helper;
        }
    }
}
