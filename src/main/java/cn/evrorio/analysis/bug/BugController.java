/*
 * Routes crash, ANR and error reports into BugReporter, and runs setup work on a Handler the host
 * passes in. init copies config into BugSettings, queues the init message and installs the crash
 * handler. The queued init later starts shake listening, pending uploads, ANR monitoring and the
 * native library. Crash (event 0) and ANR (event 2) reports are handled at once on the calling
 * thread. Other events are posted as messages, and handleMessage decodes them with the same codes
 * and argument order that sendMessage callers use.
 */
package cn.evrorio.analysis.bug;

import android.os.Handler;
import android.os.Message;

import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

public class BugController implements CrashHandler.CrashCallback, AnrMonitor.AnrCallback {
    private static BugController instance;
    private final int MSG_INIT = 101;

    /**
     * handleMessage also handles the unnamed codes 102, 103 and 104, which fall between MSG_INIT
     * and MSG_ANR.
     */
    private final int MSG_ANR = 105;
    private final int MSG_EXCEPTION = 106;
    private final int MSG_ERROR_LOG = 107;

    private Handler handler;

    public static BugController getInstance() {
        if (instance == null) {
            instance = new BugController();
        }
        return instance;
    }

    /**
     * Copies config flags into BugSettings. shakeThreshold changes only when a shake speed is given.
     * MSG_INIT is queued first, so initialize runs later on the handler's thread. crashReportEnabled
     * decides whether the crash handler is installed.
     */
    public void init(TestinDataConfig config, Handler handler) {
        BugSettings.shakeEnabled = config.isOpenShake();
        BugSettings.crashReportEnabled = config.isCollectCrash();
        BugSettings.logcatEnabled = config.isCollectLogCat();
        BugSettings.userStepsEnabled = config.isCollectUserSteps();
        BugSettings.anrEnabled = config.isCollectANR();
        BugSettings.ndkCrashEnabled = config.isCollectNDKCrash();
        BugSettings.crashScreenshotEnabled = config.isScreenshot();
        if(config.getShakeSpeed()!=null){
            BugSettings.shakeThreshold = config.getShakeSpeed();
        }

        // The handler has to be stored before sendMessage, which drops messages while handler is
        // null; otherwise MSG_INIT would be lost and initialize would never run.
        this.handler = handler;
        sendMessage(MSG_INIT);

        // The crash handler is installed right away on the calling thread, not in initialize, so
        // crashes that happen before MSG_INIT is processed are still reported.
        if (BugSettings.crashReportEnabled) {
            CrashHandler.getInstance().install(this);
        }
    }

    public void sendMessage(int msg, Object... data) {
        if (handler != null) {
            // Varargs always arrive as an Object[], which is empty when no data is given, and that
            // array becomes obj for handleMessage to cast back.
            handler.sendMessage(handler.obtainMessage(msg, data));
        }
    }

    @Override
    public void onCrash(Thread crashedThread, Throwable t) {
        // Crashes go straight to BugReporter on the crashing thread, because CrashHandler hands
        // the exception on and the process ends afterwards, so a queued message could never run.
        reportException(t, 0, 0);
    }

    @Override
    public void onAnr(Throwable e) {
        reportException(e, 2, 0);
    }

    public void reportException(Throwable e, int event, int lan) {
        // Events 0 and 2 are saved synchronously on the caller's thread; any other event value is
        // boxed with its lan into a MSG_EXCEPTION message and handled later on the handler's
        // thread.
        if (event == 0 || event == 2) {
            BugReporter.getInstance().reportException(e, event, lan);
        } else {
            sendMessage(MSG_EXCEPTION, e, event, lan);
        }
    }

    public void reportBug(String signal, String reason, String stackTrace, int event, int lan) {
        // Same split as reportException, with the five values posted as MSG_ERROR_LOG in the order
        // handleMessage reads them back.
        if (event == 0 || event == 2) {
            BugReporter.getInstance().saveBugReport(signal, reason, stackTrace, event, lan, null);
        } else {
            sendMessage(MSG_ERROR_LOG, signal, reason, stackTrace, event, lan);
        }
    }

    public void reportNdkCrash(String data) {
        BugReporter.getInstance().reportNdkCrash(data);
    }

    public void handleMessage(Message message) {
        // Ignored until init has set a handler.
        if (handler == null) {
            return;
        }
        try {
            // The cast holds for messages built by sendMessage; a message whose obj is another
            // type throws ClassCastException, which the catch below logs.
            Object[] args = (Object[]) message.obj;
            switch (message.what) {
                case MSG_INIT:
                    initialize();
                    break;
                case 102:
                    BugReporter.getInstance().stopListening();
                    break;
                case 103:
                    BugReporter.getInstance().startListening();
                    break;
                case 104:
                    // args[0] must be the BugReport posted with code 104.
                    BugReport bugReport = (BugReport) args[0];
                    BugReporter.getInstance().saveMergedScreenshot(bugReport);
                    break;
                case MSG_ANR:
                    BugReporter.getInstance().uploadPendingEvents();
                    break;
                case MSG_EXCEPTION:
                    // The ints posted through sendMessage were autoboxed, so these Integer casts
                    // unbox back to the original event and lan.
                    BugReporter.getInstance().reportException(
                            (Throwable) args[0],
                            (Integer) args[1],
                            (Integer) args[2]);
                    break;
                case MSG_ERROR_LOG:
                    BugReporter.getInstance().saveBugReport(
                            (String) args[0],
                            (String) args[1],
                            (String) args[2],
                            (Integer) args[3],
                            (Integer) args[4],
                            null);
                    break;
            }
        } catch (Throwable e) {
            LogUtils.writeErr(e);
        }
    }


    /**
     * Starts shake listening and marks the start time. In the main process it also uploads up to
     * 10 of the oldest stored events. Then it starts ANR monitoring if anrEnabled is set and loads
     * the native library.
     */
    private void initialize() {
        BugReporter.getInstance().startListening();
        BugUtils.markStartTime();

        if (DeviceUtils.isMainProcess(BugSettings.appContext)) {
            BugReporter.getInstance().uploadPendingEvents();
        }

        if (BugSettings.anrEnabled) {
            AnrMonitor.getInstance().setListener(this);
            AnrMonitor.getInstance().startMonitoring();
        }
        // The boolean result is ignored here; a failure is only logged inside loadNdkLibrary.
        loadNdkLibrary();
    }

    /**
     * Returns false when ndkCrashEnabled is off, or when loading the library or its setup throws,
     * which includes UnsatisfiedLinkError.
     */
    public boolean loadNdkLibrary() {
        if (!BugSettings.ndkCrashEnabled) {
            return false;
        }
        try {
            // setupBugoutNDK runs only after loadLibrary returns; if loading throws, setup is
            // skipped and the catch leads to false.
            System.loadLibrary("bugout-ndk");
            BugOutApi.setupBugoutNDK();
            return true;
        } catch (Throwable e) {
            LogUtils.e(e);
        }
        return false;

    }
}
