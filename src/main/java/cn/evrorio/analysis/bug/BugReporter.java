/*
 * Turns Java exceptions, ANRs, native crash JSON and shake feedback into testin_bug events for
 * TestinDataApi, and uploads stored screenshot events to the image endpoint. Both exception paths
 * end in saveBugReport, which gathers device info, user steps and the stack. It then tracks the
 * event directly or, for a crash with screenshots enabled, captures the screen and stores the
 * event with its image for upload. uploadPending reads stored events from BugEventStore on one
 * lazily created background thread. Each upload answered with errNo 200 tracks the event with its
 * image URL and removes the record and its file.
 */
package cn.evrorio.analysis.bug;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.common.agent.TestinAgent;
import cn.evrorio.analysis.data.common.net.Callback;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.FileUtils;
import cn.evrorio.analysis.data.common.utils.ImageUtils;
import cn.evrorio.analysis.data.common.utils.JSONUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BugReporter extends BugSettings implements ShakeDetector.ShakeListener {
    private final String TAG = "testin." + BugReporter.class.getSimpleName();
    private static BugReporter instance;
    private ExecutorService executor;
    /**
     * Number of stored events fetched by uploadPendingEvents, while finishReport uploads just 1.
     */
    private final int pendingUploadLimit = 10;
    private final int pendingCrashType = 1;
    private final int pendingNativeType = 1;

    public static BugReporter getInstance() {
        if (instance == null) {
            synchronized (BugReporter.class) {
                if (instance == null) {
                    instance = new BugReporter();
                }
            }
        }
        return instance;
    }

    public void onConfigUpdated(JSONObject config) {
        try {
            if (config == null) {
                return;
            }
            BugConfig bugConfig = BugConfig.getInstance(BugSettings.appContext);
            bugConfig.updateFromJson(config);
            // When collection is no longer allowed, everything under the bug directory, saved
            // screenshots included, is deleted and shake listening stops.
            if (!bugConfig.isAllowed()) {
                FileUtils.delete(BugUtils.getBugDir(BugSettings.appContext));
                stopListening();
            }
            // Feedback turned off only stops shake listening; stored files are kept.
            if (!bugConfig.isFeedEnabled()) {
                stopListening();
            }

        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    public void startListening() {
        try {
            // Shake listening starts only when shakeEnabled is set and feedback is enabled. Errors
            // here are swallowed.
            if (!BugSettings.shakeEnabled || !BugConfig.getInstance(BugSettings.appContext).isFeedEnabled()) {
                return;
            }
            ShakeDetector.getInstance().setListener(this);
            ShakeDetector.getInstance().register(BugSettings.appContext);
        } catch (Throwable e) {
        }
    }

    public void stopListening() {
        // Returns early when shakeEnabled is false, the same case in which startListening never
        // registered.
        if (!BugSettings.shakeEnabled) {
            return;
        }
        ShakeDetector.getInstance().unregister(BugSettings.appContext);
    }


    @Override
    public void onShake() {
        try {
            // Runs for sensed shakes and for reportShake alike; a failure to open the dialog is
            // logged, not thrown to the caller.
            BugFeedbackDialog.show(BugSettings.appContext);
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }

    }

    /**
     * A shake the host reports itself (BugOutApi.onShake) opens the same dialog as a sensed one.
     */
    public void reportShake() {
        onShake();
    }

    public void reportNdkCrash(String data) {
        // Null or empty input and an empty array are ignored; only the first crash object in the
        // array is reported.
        if (TextUtils.isEmpty(data)) return;
        try {
            JSONArray crashes = new JSONArray(data);
            if (crashes.length() == 0) return;

            StringBuilder crashHeadBuilder = new StringBuilder();
            JSONObject crash = crashes.getJSONObject(0);
            // getString throws JSONException when errorClass or message is missing, which the
            // outer catch logs, so no report is saved.
            String signal = crash.getString("errorClass");

            // Header example: message "SIGSEGV" in process p gives "SIGSEGV (p)\n", which becomes
            // both the report's reason and the first line of the stack text.
            crashHeadBuilder.append(crash.getString("message")).append(" (").append(DeviceUtils.getProcessName(appContext)).append(")").append("\n");

            String crashHead = crashHeadBuilder.toString();
            StringBuilder reasonBuilder = new StringBuilder();
            reasonBuilder.append(crashHead);
            JSONArray traces = crash.optJSONArray("stacktrace");
            if (traces != null && traces.length() > 0) {
                // Each frame becomes one indented line, with file, method and line each left out
                // when empty or not positive, and the line number printed in hex; e.g. file
                // libx.so, method f, lineNumber 4660 gives "          at libx.so (f) + 0x1234".
                for (int i = 0; i < traces.length(); ++i) {
                    reasonBuilder.append("          at ");
                    JSONObject item = traces.getJSONObject(i);
                    String method = item.optString("method");
                    String file = item.optString("file");
                    int line = item.optInt("lineNumber");

                    if (!TextUtils.isEmpty(file)) {
                        reasonBuilder.append(file + " ");
                    }

                    if (!TextUtils.isEmpty(method)) {
                        reasonBuilder.append("(" + method + ")" + " ");
                    }

                    if (line > 0) {
                        reasonBuilder.append("+ 0x" + Integer.toHexString(line));
                    }

                    reasonBuilder.append("\n");
                }
            }
            String reason = reasonBuilder.toString();
            LogUtils.e(reason);

            String ndkVersion = crash.optString("version");
            JSONObject extra = new JSONObject();
            extra.put("testin_ndkv", ndkVersion);
            // The argument order puts the one-line header in the reason slot and the full text in
            // the stack slot; event 0 sends it down the same path as a Java crash, including the
            // screenshot and the wait in finishReport.
            saveBugReport(signal, crashHead, reason, 0, 2, extra);

        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    public void reportException(Throwable e, int event, int lan) {
        if (e == null) {
            return;
        }
        try {
            // The stack text is built from e as thrown, while the signal and header come from the
            // innermost cause found by getRootCause.
            String reason = BugUtils.getStackTrace(e);
            Throwable t = this.getRootCause(e);
            String crashHead = t.getMessage();
            String signal = null;
            JSONObject extra = new JSONObject();
            // An ANRError gets the fixed signal and adds its detail under testin_bug_anr; any
            // other root cause is named by its fully qualified class name, e.g.
            // java.lang.NullPointerException.
            if (t instanceof ANRError) {
                signal = "ANRError";
                extra.put("testin_bug_anr", ((ANRError) t).getDetail());
            } else {
                signal = t.getClass().getName();
            }
            // An empty message is stored as null.
            crashHead = TextUtils.isEmpty(crashHead) ? null : crashHead;

            saveBugReport(signal, crashHead, reason, event, lan, extra);

        } catch (Throwable e2) {
            LogUtils.e(e2);
        }
    }

    /**
     * Dropped unless bugs are allowed and error collection is enabled. Event 0 is marked
     * synchronous and stops ANR monitoring. With crashScreenshotEnabled on, it goes through a
     * screenshot and the event store instead of being tracked here.
     */
    public void saveBugReport(String signal, String reason, String stackTrace, int event, int lan, JSONObject extra) {
        try {
            BugConfig config = BugConfig.getInstance(BugSettings.appContext);
            if (!config.isAllowed() || !config.isErrorEnabled()) {
                return;
            }


            // Properties start from the collected device info and get the testin_bug_* keys and
            // the recorded user steps; extra is merged in through JSONUtils, which is how
            // testin_ndkv and testin_bug_anr reach the event.
            JSONObject properties = BugUtils.collectBugInfo(BugSettings.appContext);
            properties.put("testin_bug_stack", stackTrace);
            properties.put("testin_bug_type", event);
            properties.put("testin_bug_lan", lan);
            properties.put("testin_bug_name", signal);
            properties.put("testin_bug_rea", reason);
            properties.put("testin_bug_steps", BugTraceRecorder.getInstance().getRecordsJson());
            JSONUtils.mergeJSONObject(extra, properties);
            if (event == 0) {
                properties.put("testin_syn", true);
                AnrMonitor.getInstance().stopMonitoring();
                // With screenshots on, captureAndSend does the tracking and its own finishReport,
                // so returning here keeps the crash from being tracked twice.
                if (BugSettings.crashScreenshotEnabled) {
                    captureAndSend(properties);
                    return;
                }
            }

            trackBug(properties);
            // An ANR (event 2) also notifies, but only event 0 waits in finishReport; any other
            // event is tracked with neither step.
            if (event == 0 || event == 2) {
                finishReport(event, false);
            }

        } catch (Throwable e2) {
            LogUtils.e(e2);
        }

    }

    /**
     * uploadStored=true uploads the oldest stored event instead of notifying. For event 0 the
     * calling thread blocks in 500 ms steps, at most 6 polls.
     */
    private void finishReport(int event, boolean uploadStored) {
        try {
            if (uploadStored) {
                // Used after a crash screenshot was stored, so that stored event is uploaded in
                // place of a plain notification.
                uploadPending(1);
            } else {
                notifyBugReported();
            }
            if (event == 0) {
                TestinDataApi.willCrash(true);
                // wait up to 3 seconds for the last data upload before the process dies
                int left = 3000;
                // An interrupt during sleep throws into the catch below and ends the wait early.
                while (left > 0 && !TestinAgent.lastDataUploadDone()) {
                    Thread.sleep(500);
                    left -= 500;
                }
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    public void reportScreenshot() {
        // The report is created before the capture starts, ahead of the BugReport.getInstance()
        // calls in onSaved.
        BugReport.createInstance();
        // onCaptured receives the path before the file is written. Once onSaved runs, the path is
        // stored on the report and handed to the editor registered there, which reloads it.
        new ScreenCapture(BugSettings.appContext).capture(new ScreenshotCallback() {
            @Override
            public void onCaptured(final Bitmap bitmap, String path) {
                try {
                    BugOutActivity.start(BugSettings.appContext, path, null, true);
                } catch (Throwable e) {
                    LogUtils.e(e);
                }
            }

            @Override
            public void onSaved(String path) {
                BugReport.getInstance().setImagePath(path);
                BugReport.getInstance().onSaved(path);
            }
        });
    }

    /**
     * synchronous=true saves on this thread with targetDensity 160, and onCaptured is never called.
     * With an image, the event is stored for upload. Without one, it is tracked plainly. Both ways
     * end in finishReport(0, …), which waits for the last upload.
     */
    private void captureAndSend(final JSONObject properties) {
        new ScreenCapture(BugSettings.appContext).capture(new ScreenshotCallback() {
            @Override
            public void onCaptured(Bitmap bitmap, String path) {
            }

            @Override
            public void onSaved(String path) {
                try {
                    if (path != null && (new File(path)).exists()) {
                        BugEventStore.getInstance(BugSettings.appContext).insertEvent(path, properties, 0);
                        finishReport(0, true);
                        return;
                    }
                } catch (Throwable e) {
                    LogUtils.e(e);
                }
                trackBug(properties);
                finishReport(0, false);
            }
        }, true, DisplayMetrics.DENSITY_MEDIUM);
    }

    /**
     * Follows getCause recursively until it is null; e.g. a RuntimeException caused by an
     * IOException yields the IOException, and an exception with no cause is its own root.
     */
    private Throwable getRootCause(Throwable t) {
        Throwable cause = t.getCause();
        return cause == null ? t : getRootCause(cause);
    }

    public void trackBug(JSONObject properties) {
        TestinDataApi.track("testin_bug", properties);
    }

    private void notifyBugReported() {
        BugController.getInstance().sendMessage(1);
    }

    public void uploadPendingEvents() {
        uploadPending(pendingUploadLimit);
    }

    /**
     * Merges screenshotPath and overlayPath into one image, stores the report, then uploads up to 10
     * of the oldest stored events. The two source files are always deleted. The merged file is
     * deleted only when an exception occurs, using whatever imagePath holds at that time.
     */
    public void saveMergedScreenshot(BugReport bugReport) {
        if (bugReport == null) return;
        try {
            Bitmap bitmap = BugUtils.mergeBitmaps(bugReport.screenshotPath, bugReport.overlayPath);
            if (bitmap == null) {
                LogUtils.w(TAG, "bitmap is merge error!");
                return;
            }
            // The merged image gets a random merge_screen_ name in the bug directory, so earlier
            // merges are not overwritten.
            String path = BugUtils.getBugDir(BugSettings.appContext) + "/" + FileUtils.getRandomName("merge_screen_", ".png");
            File file = new File(path);
            ImageUtils.save2File(file, bitmap);
            // save2File is checked only by the file's existence; an early return leaves imagePath
            // unchanged, while finally still removes both sources.
            if (!file.exists()) {
                LogUtils.w(TAG, "bitmap is save error!");
                return;
            }
            // imagePath is set only once the file exists and before saveReport stores the report.
            bugReport.imagePath = path;
            BugEventStore.getInstance(BugSettings.appContext).saveReport(bugReport);
            // Uploads the newly stored report together with older pending ones, at most 10 in all.
            uploadPendingEvents();
        } catch (Throwable e) {
            FileUtils.delete(bugReport.imagePath);
            LogUtils.writeErr(e);
        } finally {
            FileUtils.delete(bugReport.screenshotPath);
            FileUtils.delete(bugReport.overlayPath);
        }
    }

    public void uploadPending(final int limit) {
        // Outside the main process nothing is queued, and stored events stay in the store.
        if (!DeviceUtils.isMainProcess(BugSettings.appContext)) return;
        if (executor == null) {
            // One executor per reporter, created on first use, so upload batches run one after
            // another on a single background thread.
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<BugEventRecord> records =
                            BugEventStore.getInstance(BugSettings.appContext).queryEvents(limit);
                    // An empty or null result ends the batch; otherwise run is called directly on
                    // this thread for each record, in the order queryEvents returned them.
                    if (records == null || records.size() == 0) return;
                    for (BugEventRecord bugEventRecord : records) {
                        (new UploadTask(bugEventRecord)).run();
                    }
                } catch (Throwable e) {
                    LogUtils.e(e);
                }
            }
        });
    }

    class UploadTask extends FileUploadRequest implements Callback {
        private BugEventRecord record;

        public UploadTask(BugEventRecord record) {
            // Each record's image file is posted to the API server's upload path, with this task
            // set as its own callback.
            super(TestinAgent.getApiServer() + "/abtest-api/services/ossImgUpload");
            this.record = record;
            this.callback = this;
            setFile(new File(record.filePath));
        }

        @Override
        public void onResponse(String response) {
            if (TextUtils.isEmpty(response)) return;
            try {
                JSONObject json = new JSONObject(response);
                // Only errNo 200 counts as success; a missing errNo reads as -1, and any other
                // value leaves the record and file stored.
                if (json.optInt("errNo", -1) == 200) {
                    String url = json.getJSONObject("data").getString("url");
                    // The stored JSON is rebuilt with the returned URL and the record's own type
                    // and tracked, then the record is deleted from the store and its image file
                    // removed.
                    JSONObject properties = new JSONObject(this.record.data);
                    properties.put("testin_bug_image_url", url);

                    properties.put("testin_bug_type", this.record.type);

                    trackBug(properties);

                    notifyBugReported();
                    BugEventStore.getInstance(BugSettings.appContext).
                            deleteById(this.record.id);

                    FileUtils.delete(record.filePath);
                }

            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            try {
                LogUtils.e(errorMsg);
                // Only errorCode 3001 removes the stored record; on any other error it stays in
                // the store.
                if (errorCode == 3001) {
                    BugEventStore.getInstance(BugSettings.appContext).
                            deleteById(record.id);
                }
            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }
    }
}
