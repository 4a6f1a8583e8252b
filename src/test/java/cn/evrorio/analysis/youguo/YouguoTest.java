/*
 * Runs the ad SDK end to end under Robolectric against a local StandIn HTTP server that lives for
 * the whole class. Before each test, freshStart clears the SDK's static singletons and points
 * AppConfig.baseUrl at that server, and start initialises the SDK and waits until the allocation
 * config is stored. The tests then drive ad views, the native-ad API, the browser bridge, the
 * caches and the config and upload rules. Background work is awaited with until, which alternates
 * running the main looper with real sleeps so that worker threads and main-thread callbacks both
 * advance. Results are read from the listener's event list and from the batches the server stored,
 * counted by seat id and reqType (1 for exposures, 2 for clicks, as the tests count them).
 */
package cn.evrorio.analysis.youguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Movie;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evrorio.analysis.StandIn;
import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.youguo.bean.AdInfo;
import cn.evrorio.analysis.youguo.utils.DeviceInfoUtils;
import cn.evrorio.analysis.youguo.view.BaseAdView;
import cn.evrorio.analysis.youguo.view.GifImageView;
import cn.evrorio.analysis.youguo.view.WebActivity;
import cn.evrorio.analysis.youguo.view.YGBannerView;
import cn.evrorio.analysis.youguo.view.YGFloatView;
import cn.evrorio.analysis.youguo.view.YGOpenScreenView;
import cn.evrorio.analysis.youguo.view.YGTablePlaqueView;
import cn.evrorio.analysis.youguo.view.YouGuoJavaScriptInteface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Youguo's features as a host runs them, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class YouguoTest {
    static final String KEY = "yg-key";
    /**
     * The StandIn constructor below registers this key with code 10009, so its config comes back
     * denied; any key the server does not know gets 10007 instead, as denyCodesStopAds checks.
     */
    static final String SUSPENDED = "yg-suspended";
    /**
     * Started once per class, so the impression batches it stores pile up across tests; each test
     * therefore uses its own seat ids, and impressionsOf picks a batch by its content rather than
     * by position.
     */
    static StandIn server;

    /** What a host's YGAdListener hears. */
    static class Heard implements YGAdListener {
        /**
         * Copy-on-write because SDK callbacks can add events on other threads while the test
         * thread reads the list inside until, and iterating it then never throws
         * ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Only the custom-click callback sets this, so it stays null on the default click path.
         */
        AdInfo clicked;

        public void onAdReceived() { events.add("received"); }
        public void onAdFailed(String message) { events.add("failed " + message); }
        public void onAdExposed() { events.add("exposed"); }
        /**
         * Recorded as "custom click" and not "clicked", so count("clicked") counts only clicks
         * that went through the SDK's own handling.
         */
        public void onAdClicked(AdInfo adInfo) { clicked = adInfo; events.add("custom click"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }

        /**
         * Counts exact matches only: failures are stored as "failed " plus the message, so
         * count("failed") is always 0 and tests look for failures with startsWith.
         */
        int count(String event) {
            int n = 0;
            for (String e : events) if (e.equals(event)) n++;
            return n;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The second argument pairs the suspended key with the deny code its config returns.
        server = new StandIn(KEY, SUSPENDED + ":10009");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Each test is a fresh app start: the SDK's singletons go with the old application. */
    @Before
    public void freshStart() throws Exception {
        // Sends Robolectric's log output, including the SDK's logging, to standard output so
        // failed waits can be diagnosed.
        ShadowLog.stream = System.out;
        // Must come before any SDK call in the test; it also undoes tests that switch baseUrl to
        // an unreachable address.
        AppConfig.baseUrl = server.url;
        // The fields are reached by name through reflection, so renaming one of them makes every
        // test fail here with NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{AllocationPrefs.class, ConfigServer.class, TrackServer.class,
                EventDatabase.class, ImageLoader.class, MessageDispatcher.class}) {
            setStatic(c, "instance", null);
        }
        // The memory cache is a static of its own and is not cleared by nulling the instance; left
        // in place, bitmaps loaded by earlier tests would be served from memory.
        setStatic(ImageLoader.class, "memoryCache", null);
        // Resetting this flag lets each test's init be treated as a first start.
        setStatic(YouguoApi.class, "initialized", false);
    }

    /**
     * A null receiver is what Field.set takes for a static field; setAccessible lets private
     * fields be written.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls for at most 100 rounds of 100 ms, about ten seconds; idle runs every task due on the
     * paused main looper, and the sleep gives real threads such as network calls time to finish.
     */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, so one that turns true on the last
        // round still passes; the message names what was awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Starts the ad SDK, waits for its config. */
    static void start(String appKey) throws InterruptedException {
        YouguoApi.init(app(), appKey);
        // Preferences are kept per app key, so the deny test, which starts with two keys, checks
        // each key's own file; the config counts as arrived once its "code" entry is written.
        until("config", () -> app().getSharedPreferences("testin.youguo.allocation" + appKey, Context.MODE_PRIVATE).contains("code"));
    }

    static Activity activity() {
        // setup runs the activity through create, start and resume, so views added to it are
        // attached to a window.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A host's ad view in its layout, loaded until its image is shown. */
    static <V extends BaseAdView> V show(V view, ViewGroup parent, String seat, Heard heard) throws InterruptedException {
        // With a null parent the view stays wherever the caller put it, or detached; 600 by 150
        // gives it a size so its image can be laid out and exposed.
        if (parent != null) parent.addView(view, new ViewGroup.LayoutParams(600, 150));
        view.setAdSeatId(seat);
        view.setYGAdListener(heard);
        view.loadAd();
        // Waits for "exposed" rather than "received", since exposure comes after the image is
        // shown; the message carries the events heard so far.
        until("exposed " + heard.events, () -> heard.events.contains("exposed"));
        return view;
    }

    /** Waits until this many events are stored, then lets MessageDispatcher's 3-second upload delay pass. */
    static void uploadAfter(int stored) throws InterruptedException {
        // Once the events are stored, advancing the looper clock by 4 seconds runs the upload the
        // dispatcher posted with a 3-second delay, with no real waiting.
        until("stored", () -> EventDatabase.getInstance(app()).countEvents() >= stored);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** How many events of this seat and type a batch holds. */
    static int count(JSONArray batch, String seat, int type) throws Exception {
        int n = 0;
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.getJSONObject(i);
            // Both the seat and the type must match; getString and getInt throw if an event lacks
            // either field.
            if (event.getString("adSeatId").equals(seat) && event.getInt("reqType") == type) n++;
        }
        return n;
    }

    static JSONArray impressionsOf(String seat) throws Exception {
        // The server answers with every batch it has stored as an array of arrays; the first batch
        // whose text contains the given string wins, and null means none has arrived.
        JSONArray batches = new JSONArray(server.get("/stored/impressions"));
        for (int i = 0; i < batches.length(); i++) {
            if (batches.getJSONArray(i).toString().contains(seat)) return batches.getJSONArray(i);
        }
        return null;
    }

    /** Started by TestinDataApi.init, the ad SDK stores its environment checks, fetches its config and sends stored impressions. */
    @Test
    public void startsFromDataApi() throws Exception {
        // A leftover event from an earlier run; its upload shows the start-up path sends stored
        // events before any ad is shown.
        EventDatabase.getInstance(app()).addEvent(new JSONObject().put("reqType", 1).put("adSeatId", "earlier-run"));
        // Starts the ad SDK through the data SDK's init rather than through YouguoApi.init.
        TestinDataApi.init(app(), KEY, new TestinDataConfig(app()).setServerUrl(server.url));
        AllocationPrefs prefs = AllocationPrefs.getInstance(app());
        until("config", () -> prefs.getMd5() != null);
        // 3600 × 1000 ms, so the stored config may not be fetched again for one hour.
        assertEquals(3600 * 1000L, prefs.getDownInterval());
        until("environment flags", () -> prefs.get().contains("isEmulator") && prefs.get().contains("isRoot"));
        // Blocks for up to 5000 ms until the server has stored something on this path containing
        // the given text.
        server.await("/stored/impressions", "earlier-run", 5000);
        assertNotNull(impressionsOf("earlier-run"));
        assertTrue(YouguoApi.isInit());
    }

    /** Movie's decoder is native code that Robolectric lacks: this one takes a GIF's header for a movie. */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        @Implementation
        protected static Movie decodeStream(InputStream in) throws Exception {
            byte[] head = new byte[4];
            // GIF files begin with the ASCII signature "GIF8" (as in GIF87a and GIF89a); anything
            // else yields null, the decoder's result for an unreadable stream, so PNG images are
            // not taken for movies.
            if (in.read(head) != 4 || !new String(head, "US-ASCII").equals("GIF8")) return null;
            // The Movie is built through its hidden long-argument constructor, so no native
            // decoding is needed.
            Constructor<Movie> movie = Movie.class.getDeclaredConstructor(long.class);
            movie.setAccessible(true);
            return movie.newInstance(1L);
        }
    }

    /** Each view type loads its seat's ad and shows the image (a GIF plays); the table plaque shows once loaded. */
    @Test
    @Config(shadows = ShadowGifMovie.class)
    public void showsEachViewType() throws Exception {
        start(KEY);
        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        for (BaseAdView view : new BaseAdView[]{new YGBannerView(activity), new YGFloatView(activity), new YGOpenScreenView(activity)}) {
            Heard heard = new Heard();
            show(view, root, "seat-" + view.getClass().getSimpleName(), heard);
            // Exact order and content: a successful load yields just these two events, with no
            // failure, click or close.
            assertEquals(Arrays.asList("received", "exposed"), heard.events);
            ImageView image = (ImageView) view.getChildAt(0);
            assertNotNull(image.getDrawable());
            assertEquals(server.url + "/images/seat-" + view.getClass().getSimpleName() + ".png", view.getAdInfo().getAdSeatUrl());
        }
        // Child 1 of the open-screen view is its countdown TextView; startsWith is used because
        // the text ends with the seconds left.
        assertTrue(((TextView) ((ViewGroup) root.getChildAt(2)).getChildAt(1)).getText().toString().startsWith("点击跳过"));

        Heard gifHeard = new Heard();
        YGBannerView gif = show(new YGBannerView(activity), root, "seat-gif", gifHeard);
        // The server serves a GIF for this seat, so the banner shows it through GifImageView,
        // which needs ShadowGifMovie to decode it.
        assertTrue(gif.getChildAt(0) instanceof GifImageView);

        Heard plaqueHeard = new Heard();
        // The table plaque is a dialog rather than a child view, so it is not added to the root
        // and is checked through isShowing and ShadowDialog.
        YGTablePlaqueView plaque = new YGTablePlaqueView(activity, 0);
        plaque.setAdSeatId("seat-plaque");
        plaque.setYGAdListener(plaqueHeard);
        plaque.setSize(300, 75);
        // Nothing is shown before loadAd; the dialog appears only after the ad has been loaded.
        assertFalse(plaque.isShowing());
        plaque.loadAd();
        until("plaque shown", () -> plaque.isShowing() && plaqueHeard.events.contains("exposed"));
        assertEquals(plaque, ShadowDialog.getLatestDialog());
    }

    /** A click tracks once and opens WebActivity on the target URL, or hands the AdInfo to a custom-click host. */
    @Test
    public void clickOpensBrowserOrHandsAdInfo() throws Exception {
        start(KEY);
        Heard heard = new Heard();
        YGBannerView banner = show(new YGBannerView(activity()), null, "seat-click", heard);
        banner.performClick();
        banner.performClick();
        for (int i = 0; i < 2; i++) {
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(server.url + "/landing/seat-click", started.getStringExtra("browser_url"));
        }
        assertEquals(2, heard.count("clicked"));
        assertTrue(AppConfig.integratedSdk);

        Heard custom = new Heard();
        YGBannerView own = show(new YGBannerView(activity()), null, "seat-own", custom);
        // Switched on after loading and before the click; the click then hands over the AdInfo and
        // starts no activity.
        own.setIsCustomClick(true);
        own.performClick();
        assertEquals("seat-own", custom.clicked.getAdSeatId());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(AppConfig.integratedSdk);
        // Four events: an exposure and a click for each of the two seats.
        uploadAfter(4);
        server.await("/stored/impressions", "content-seat-own", 5000);
        // Batches are looked up by content id, which the server builds from the seat id with the
        // prefix "content-".
        assertEquals(1, count(impressionsOf("content-seat-click"), "seat-click", 2));
        assertEquals(1, count(impressionsOf("content-seat-own"), "seat-own", 2));
    }

    /** The close button closes a view; the open-screen view counts down and closes itself. */
    @Test
    public void closeAndSkip() throws Exception {
        start(KEY);
        Heard heard = new Heard();
        YGBannerView banner = new YGBannerView(activity());
        // Asked for before loading, so the close button becomes the banner's child 1, next to the
        // image.
        banner.setShowClose(true);
        show(banner, null, "seat-close", heard);
        banner.getChildAt(1).performClick();
        // Closing removes every child view, not only the image.
        assertEquals(0, banner.getChildCount());
        assertTrue(heard.events.contains("closed"));

        Heard plaqueHeard = new Heard();
        YGTablePlaqueView plaque = new YGTablePlaqueView(activity(), 0);
        plaque.setAdSeatId("seat-plaque-close");
        plaque.setYGAdListener(plaqueHeard);
        plaque.setShowClose(true);
        plaque.loadAd();
        until("plaque shown", () -> plaque.isShowing() && plaqueHeard.events.contains("exposed"));
        // The dialog window is given a width other than 0 before it is shown.
        assertNotEquals(0, plaque.getWindow().getAttributes().width);
        // The dialog's content layout: its first child holds the table, whose child 1 is the close
        // button.
        ViewGroup table = (ViewGroup) ((ViewGroup) plaque.findViewById(android.R.id.content)).getChildAt(0);
        table.getChildAt(1).performClick();
        assertFalse(plaque.isShowing());
        assertEquals(1, plaqueHeard.count("closed"));

        Heard skip = new Heard();
        YGOpenScreenView open = show(new YGOpenScreenView(activity()), null, "seat-open", skip);
        TextView countdown = (TextView) open.getChildAt(1);
        // Looper time drives the countdown: after 1 second the text ends in 3, and after 4 more
        // seconds the view has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("点击跳过 3", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, open.getChildCount());
        // The countdown reports closing once, not once for each tick.
        assertEquals(1, skip.count("closed"));
    }

    /** The native-ad API hands the host the ad and reports its exposure and click. */
    @Test
    public void nativeAd() throws Exception {
        start(KEY);
        List<Object> got = new CopyOnWriteArrayList<>();
        YGAdNative ad = new YGAdNative(app(), "seat-native");
        ad.setOnAdGetListener(new OnAdGetListener() {
            public void onReceived(AdInfo adInfo) { got.add(adInfo); }
            public void onFailed(String reason) { got.add(reason); }
        });
        ad.loadAd();
        until("native ad", () -> !got.isEmpty());
        AdInfo info = (AdInfo) got.get(0);
        assertEquals("content-seat-native", info.getContentId());
        // 36 characters is the length of a UUID's canonical text form.
        assertEquals(36, info.getReqId().length());
        assertEquals(600, info.getImgWidth());
        assertEquals(server.url + "/landing/seat-native", info.getTargetUrl());
        // The host reports exposure and click itself, since the native API has no view to watch.
        ad.adExposed();
        ad.adClick();
        uploadAfter(2);
        server.await("/stored/impressions", "content-seat-native", 5000);
        JSONArray batch = impressionsOf("content-seat-native");
        // The product is 1 only when there is exactly one exposure and exactly one click.
        assertEquals(1, count(batch, "seat-native", 1) * count(batch, "seat-native", 2));
    }

    /** Exposure and click events reach the stand-in in one batch and are deleted after its answer. */
    @Test
    public void eventsUploadInOneBatch() throws Exception {
        start(KEY);
        Heard heard = new Heard();
        YGBannerView banner = show(new YGBannerView(activity()), null, "seat-batch", heard);
        banner.performClick();
        uploadAfter(2);
        server.await("/stored/impressions", "content-seat-batch", 5000);
        JSONArray batch = impressionsOf("content-seat-batch");
        // Only this test's two events carry this seat, so the batch holds nothing else.
        assertEquals(2, batch.length());
        assertEquals(1, count(batch, "seat-batch", 1));
        assertEquals(1, count(batch, "seat-batch", 2));
        JSONObject exposure = batch.getJSONObject(0);
        assertEquals(KEY, exposure.getString("appKey"));
        // The device id sent is the data SDK's client id.
        assertEquals(TestinDataApi.getClientId(app()), exposure.getString("deviceId"));
        // Events stay stored until the server has answered, and are then deleted.
        until("deleted", () -> EventDatabase.getInstance(app()).countEvents() == 0);
    }

    /** The config deny codes 10009 and 10007 stop ad loading. */
    @Test
    public void denyCodesStopAds() throws Exception {
        for (String key : new String[]{SUSPENDED, "unknown-key"}) {
            // Called by hand because both keys are tried in one test; it also restores baseUrl.
            freshStart();
            start(key);
            assertFalse(AllocationPrefs.getInstance(app()).isAllowed());
            assertEquals(key.equals(SUSPENDED) ? 10009 : 10007,
                    AllocationPrefs.getInstance(app()).get().getInt("code", 0));
            Heard heard = new Heard();
            YGBannerView banner = new YGBannerView(activity());
            banner.setAdSeatId("seat-denied");
            banner.setYGAdListener(heard);
            banner.loadAd();
            // The sleep gives any background load time to run, then idle delivers any posted
            // callbacks; the rule checked is that nothing is heard at all, not even a failure.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(heard.events.isEmpty());
            assertNull(banner.getAdInfo());
        }
    }

    /** The browser and its JavaScript bridge: getters, full-screen video, close button, APK download, install. */
    @Test
    public void browserAndBridge() throws Exception {
        start(KEY);
        String landing = server.url + "/landing/seat-web";
        // The landing URL is passed in the "browser_url" extra, the same one a banner click puts
        // in its intent.
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app(), WebActivity.class).putExtra("browser_url", landing)).setup().get();
        // The browser layout is built in code: the WebView is child 0 and the close bar, whose
        // child 1 shows the page title, is child 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        LinearLayout closeBar = (LinearLayout) root.getChildAt(1);
        assertEquals(landing, shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The chrome client's title callback is called directly to simulate a page announcing its
        // title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "广告");
        assertEquals("广告", ((TextView) closeBar.getChildAt(1)).getText().toString());

        YouGuoJavaScriptInteface js = (YouGuoJavaScriptInteface) shadowOf(webView).getJavascriptInterface("youguoApi");
        // mainOsCode is the major number of the release string, for example 9 for "9" or 4 for
        // "4.4".
        assertEquals(Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]), js.mainOsCode());
        assertEquals(Build.MODEL, js.getModel());
        assertEquals(15, js.getImei().length());
        // playVideo posts its work to the main thread, hence the idle; it hides the close bar and
        // sets the full-screen window flag.
        js.playVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, closeBar.getVisibility());
        assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With history to go back to, the back press leaves video mode, showing the bar and
        // clearing the flag again.
        shadowOf(webView).setCanGoBack(true);
        web.onBackPressed();
        assertEquals(View.VISIBLE, closeBar.getVisibility());
        assertEquals(0, web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // endVideo restores the same state as the back press did.
        js.playVideo();
        shadowOf(Looper.getMainLooper()).idle();
        js.endVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, closeBar.getVisibility());
        // The page can hide the close bar outside video mode as well.
        js.isShowClose(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, closeBar.getVisibility());

        // two downloads in a row: each completion is tracked once and opens the installer once
        String track = server.url + "/track/";
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        for (int id = 0; id < 2; id++) {
            String apk = server.url + "/files/game" + id + ".apk";
            js.downLoad("com.example.game" + id, apk, new String[]{track + "start?c=__CLICKID__"},
                    new String[]{track + "done?c=__CLICKID__"}, new String[]{track + "installed"}, null, null, "ck" + id);
            shadowOf(Looper.getMainLooper()).idle();
            // Each downLoad call enqueues exactly one request with the download manager.
            assertEquals(id + 1, shadowOf(manager).getRequestCount());
            // The loop index doubles as the request index and the download id, since the requests
            // are made in order.
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            assertEquals(apk, shadowOf(request).getUri().toString());
            assertTrue(server.await("/stored/tracked", "start?c=ck" + id, 5000).contains("start?c=ck" + id));

            // Marks the download as finished before the completion broadcast is sent.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            ResolveInfo installer = new ResolveInfo();
            installer.activityInfo = new ActivityInfo();
            installer.activityInfo.packageName = "com.android.packageinstaller";
            installer.activityInfo.name = "InstallActivity";
            // Registers an installer for the view intent of the download's content URI with the
            // APK MIME type, so the intent the SDK starts for this download resolves.
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
                    android.net.Uri.parse("content://downloads/all_downloads/" + id), "application/vnd.android.package-archive"), installer);
            // The download id extra must be a long, hence the cast.
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(server.await("/stored/tracked", "done?c=ck" + id, 5000).contains("done?c=ck" + id));
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/vnd.android.package-archive", started.getType());
            // One installer start per completion; a second start would mean the first download's
            // receiver also answered.
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
        Thread.sleep(500);
        // Counts stored "done" trackers by splitting: text holding "done?c=ck0" and "done?c=ck1"
        // splits into 3 pieces, giving 2, so each completion was tracked once.
        assertEquals(2, server.get("/stored/tracked").split("done\\?c=ck").length - 1);
    }

    /** Scrolling the recycler or turning the pager that holds the ad re-checks its exposure. */
    @Test
    public void scrollRechecksExposure() throws Exception {
        start(KEY);
        Activity activity = activity();
        Heard heard = new Heard();
        YGBannerView banner = new YGBannerView(activity);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // Type 0, used only for position 0, is the banner; the other 19 items are plain
                // views, enough to make the list scrollable.
                View item = type == 0 ? banner : new View(activity);
                item.setLayoutParams(new RecyclerView.LayoutParams(600, 150));
                return new RecyclerView.ViewHolder(item) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemViewType(int position) { return position == 0 ? 0 : 1; }
            public int getItemCount() { return 20; }
        });
        activity.setContentView(recycler);
        // Robolectric leaves the activity's window GONE until the app is told it is visible
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        // A null parent, because the recycler already holds the banner.
        show(banner, null, "seat-list", heard);
        assertEquals(1, heard.count("exposed"));
        // A 10-pixel smooth scroll; the second of looper time lets its animation and the scroll
        // callbacks run.
        recycler.smoothScrollBy(0, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Any exposure beyond the first comes from the re-check that scrolling triggers.
        assertTrue(heard.events.toString(), heard.count("exposed") > 1);

        // a pager whose page 2 is the ad: turning 0 -> 1 -> 2 destroys page 0, and the ad is re-checked
        Activity pagerHost = activity();
        Heard paged = new Heard();
        YGBannerView pageAd = new YGBannerView(pagerHost);
        ViewPager pager = new ViewPager(pagerHost);
        pager.setAdapter(new PagerAdapter() {
            public Object instantiateItem(ViewGroup container, int position) {
                // Page 2 is the ad, out of four pages.
                View page = position == 2 ? pageAd : new View(pagerHost);
                container.addView(page);
                return page;
            }
            public void destroyItem(ViewGroup container, int position, Object page) { container.removeView((View) page); }
            public boolean isViewFromObject(View view, Object page) { return view == page; }
            public int getCount() { return 4; }
        });
        pagerHost.setContentView(pager);
        pagerHost.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // From page 1, ViewPager's default off-screen limit of one page builds pages 0 to 2, so
        // the ad exists and can load before it is selected.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        show(pageAd, null, "seat-page", paged);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.indexOfChild(pageAd));
        // Exactly two exposures: the load and one re-check after the page turn.
        assertEquals(paged.events.toString(), 2, paged.count("exposed"));
    }

    /** A host WebView gets the JavaScript bridge. */
    @Test
    public void supportWebView() throws Exception {
        start(KEY);
        WebView webView = new WebView(activity());
        // The host WebView gets JavaScript turned on and the bridge under the name "youguoApi",
        // the same name WebActivity uses.
        YouguoApi.supportWebView(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        YouGuoJavaScriptInteface js = (YouGuoJavaScriptInteface) shadowOf(webView).getJavascriptInterface("youguoApi");
        assertEquals(1, js.getOsType());
        assertTrue(js.getScreenWidth() > 0);
    }

    // The rules the features rest on.

    /** The disk cache keeps entries across a reopen (its journal), drops unfinished edits and evicts the least recently used past its size. */
    @Test
    public void diskCacheJournalAndEviction() throws Exception {
        File dir = new File(app().getCacheDir(), "lru");
        // A 10-byte limit with one value per entry; each put stores 4 bytes.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 10);
        put(cache, "a");
        put(cache, "b");
        // Reading a makes it the most recently used, so when c raises the total to 12 bytes, over
        // 10, the entry evicted is b.
        assertNotNull(cache.get("a"));
        put(cache, "c");
        assertNull(cache.get("b"));
        assertEquals(4, cache.get("c").getLength(0));
        // An edit whose stream is closed but never committed is an unfinished edit; flush writes
        // the journal before the reopen.
        cache.edit("d").newOutputStream(0).close();
        cache.flush();

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 10);
        assertNotNull(reopened.get("a"));
        assertNotNull(reopened.get("c"));
        assertNull(reopened.get("b"));
        assertNull(reopened.get("d"));
        // Reopening drops the unfinished entry and deletes its temporary file as well.
        assertFalse(new File(dir, "d.0.tmp").exists());
        DiskLruCache.Editor aborted = reopened.edit("e");
        aborted.newOutputStream(0).close();
        // An aborted edit leaves no entry, even after its stream was written and closed.
        aborted.abort();
        assertNull(reopened.get("e"));
        // Opened with a different second argument, the cache starts empty, so that argument
        // versions its contents.
        assertNull(DiskLruCache.open(dir, 2, 1, 10).get("c"));
    }

    /**
     * Writes 4 zero bytes to value 0; try-with-resources closes the stream before commit.
     */
    static void put(DiskLruCache cache, String key) throws Exception {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(new byte[4]);
        }
        editor.commit();
    }

    /** An image comes from memory, then from the disk cache without the network, then from the network. */
    @Test
    public void imageFromMemoryDiskOrNetwork() throws Exception {
        String url;
        List<Object> images = new CopyOnWriteArrayList<>();
        // The listener receives a bitmap, or null when loading fails.
        ImageLoader.ImageLoadListener listener = images::add;
        // A second server just for this image; it is closed after the first load, so later
        // successful loads cannot have come from the network.
        try (StandIn other = new StandIn()) {
            url = other.url + "/images/once.png";
            assertNotNull(ImageLoader.getInstance(app()).load(null, url, listener));
            until("from network", () -> images.size() == 1);
        }
        assertNull(ImageLoader.getInstance(app()).load(null, url, listener));
        assertEquals(2, images.size());
        setStatic(ImageLoader.class, "memoryCache", null);
        // With the memory cache and the instance both cleared, the only source left for the image
        // is the disk cache.
        ImageLoader.instance = null;
        ImageLoader.getInstance(app()).load(null, url, listener);
        until("from disk", () -> images.size() == 3);
        assertTrue(images.get(2) instanceof Bitmap);
        // An address that fails reports null to the listener instead of a bitmap.
        ImageLoader.getInstance(app()).load(null, url.replace("once", "gone"), listener);
        until("failed", () -> images.size() == 4);
        assertNull(images.get(3));
        // a view rebound from a loading image to one in memory keeps the one in memory
        ImageView view = new ImageView(app());
        ImageLoader.getInstance(app()).load(view, server.url + "/images/late.png", listener);
        // The view is rebound while the late image is still loading; the image in memory is
        // delivered during this call, which is why it is expected at index 4.
        ImageLoader.getInstance(app()).load(view, url, listener);
        until("late image", () -> images.size() == 6);
        // The late image arrives as index 5, but the view keeps the bitmap of its latest binding.
        assertSame(images.get(4), ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /** Config: none within its interval, an unchanged one (1501) keeps what is stored, a failed one may retry at once. */
    @Test
    public void configIntervalUnchangedAndFailure() throws Exception {
        start(KEY);
        AllocationPrefs prefs = AllocationPrefs.getInstance(app());
        String md5 = prefs.getMd5();
        List<Boolean> updates = new CopyOnWriteArrayList<>();
        // Within the one-hour interval the callback is called at once with false and nothing is
        // fetched, which is why no wait comes before the assertion.
        ConfigServer.getInstance().requestConfig(updates::add, 0);
        assertEquals(Arrays.asList(false), updates);
        // A last fetch time of 0 makes the interval appear to have passed.
        prefs.setLastDownTime(0);
        ConfigServer.getInstance().requestConfig(updates::add, 0);
        until("unchanged", () -> updates.size() == 2);
        assertTrue(updates.get(1));
        // Reported as an update, yet the stored md5 and code 200 stay as they were.
        assertEquals(md5, prefs.getMd5());
        assertEquals(200, prefs.get().getInt("code", 0));
        prefs.setLastDownTime(0);
        // Nothing listens on port 1, so the request fails.
        AppConfig.baseUrl = "http://127.0.0.1:1";
        ConfigServer.getInstance().requestConfig(updates::add, 0);
        until("failed", () -> updates.size() == 3);
        assertFalse(updates.get(2));
        // The failure resets the last fetch time to 0, so the next request is not held back by the
        // interval.
        assertEquals(0, prefs.getLastDownTime());
    }

    /** A failed impression upload keeps its events for the next one. */
    @Test
    public void failedUploadKeepsImpressions() throws Exception {
        start(KEY);
        YGAdNative ad = new YGAdNative(app(), "seat-kept");
        ad.setOnAdGetListener(new OnAdGetListener() {
            public void onReceived(AdInfo adInfo) { }
            public void onFailed(String reason) { }
        });
        ad.loadAd();
        // The ad is awaited through the private server field, since this listener records nothing.
        until("ad", () -> ((YGAdServer) field(ad, "server")).getAdInfo() != null);
        // The server becomes unreachable only after the ad has loaded, so just the upload fails.
        AppConfig.baseUrl = "http://127.0.0.1:1";
        ad.adExposed();
        uploadAfter(1);
        // Extra real time for the failed upload attempt to finish before the count is read.
        Thread.sleep(500);
        assertEquals(1, EventDatabase.getInstance(app()).countEvents());
        AppConfig.baseUrl = server.url;
        // Asks the dispatcher to upload at once instead of waiting for a new event to trigger it.
        MessageDispatcher.getInstance().sendMessage(3);
        until("uploaded", () -> EventDatabase.getInstance(app()).countEvents() == 0);
        assertNotNull(impressionsOf("content-seat-kept"));
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses;
            // reflection errors are rethrown unchecked so lambdas can call this.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An ad server that cannot be reached, or a seat without an id, shows nothing. */
    @Test
    public void unreachableServerFailsTheView() throws Exception {
        start(KEY);
        AppConfig.baseUrl = "http://127.0.0.1:1";
        Heard heard = new Heard();
        YGBannerView banner = new YGBannerView(activity());
        banner.setYGAdListener(heard);
        // Loading before a seat id is set must not lead to a received event: the first thing the
        // listener hears is a failure.
        banner.loadAd();
        banner.setAdSeatId("seat-unreachable");
        banner.loadAd();
        until("failed", () -> !heard.events.isEmpty());
        assertTrue(heard.events.get(0).startsWith("failed"));
        // A failed load adds no views, and a click on the empty banner starts nothing.
        assertEquals(0, banner.getChildCount());
        banner.performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** The download button of an app already installed sends its installed URLs and downloads nothing. */
    @Test
    public void installedAppIsNotDownloaded() throws Exception {
        start(KEY);
        // Registered with the package manager so the SDK sees the app as installed.
        shadowOf(app().getPackageManager()).addPackage("com.example.installed");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app(), WebActivity.class).putExtra("browser_url", server.url + "/landing/x")).setup().get();
        // Only the installed trackers are given; the start and done trackers are null.
        new YouGuoJavaScriptInteface().downLoad("com.example.installed", server.url + "/files/x.apk", null, null,
                new String[]{server.url + "/track/installed?c=__CLICKID__"}, null, null, "ck2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.await("/stored/tracked", "installed?c=ck2", 5000).contains("installed?c=ck2"));
        // No download request is made for an installed app.
        assertEquals(0, shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        web.finish();
    }

    /** Device rules: GIF URLs, operators by MCC+MNC, emulator build properties. */
    @Test
    public void deviceInfoRules() throws Exception {
        // The extension check ignores case and the query string.
        assertTrue(DeviceInfoUtils.isGifUrl("http://h/a.GIF?x=1"));
        // Only the extension of the path counts; the text after # is a fragment and "gif" in the
        // file name does not match.
        assertFalse(DeviceInfoUtils.isGifUrl("http://h/gif.png#a.gif"));
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Each code is an MCC of three digits followed by an MNC; a code outside the mapped ones
        // gives type 0.
        String[][] operators = {{"46000", "1"}, {"46001", "2"}, {"46011", "3"}, {"31026", "0"}};
        for (String[] operator : operators) {
            shadowOf(telephony).setSimOperator(operator[0]);
            assertEquals(Integer.parseInt(operator[1]), DeviceInfoUtils.getOperatorType(app()));
        }
        // The fallback IMEI is the same on every call.
        assertEquals(DeviceInfoUtils.getFallbackImei(), DeviceInfoUtils.getFallbackImei());
        assertFalse(new EmulatorDetector(app()).detect());
        // A build fingerprint that starts with "generic" makes the detector report an emulator.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "generic/sdk/generic:15");
        assertTrue(new EmulatorDetector(app()).detect());
    }
}
