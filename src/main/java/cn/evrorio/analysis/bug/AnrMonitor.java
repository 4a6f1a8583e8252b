/*
 * Detects application-not-responding events and passes them to a registered listener. Before
 * Lollipop it watches the system ANR directory for closed trace files. On newer releases, or when
 * the observer cannot be set up, it runs an AnrWatchDog thread instead. Either trigger goes
 * through onAnrDetected, which keeps the slow work off the main thread, and then reportAnr polls
 * ActivityManager for a NOT_RESPONDING entry belonging to this process. Two timestamps throttle
 * this path: lastAttemptTime limits polling attempts and lastReportTime limits delivered reports,
 * each to one per ten seconds, and stopMonitoring sets a flag that makes later triggers return
 * early.
 */
package cn.evrorio.analysis.bug;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.os.Looper;
import android.support.annotation.Nullable;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.util.List;

public class AnrMonitor {

    /**
     * Receives an ANRError built from the system's short and long messages; the watchdog also uses
     * this interface and passes null.
     */
    public interface AnrCallback{
        void onAnr(Throwable e);
    }

    private static AnrMonitor instance;
    private AnrCallback listener;
    private FileObserver fileObserver;
    private AnrWatchDog watchDog;
    private boolean stopped;
    /**
     * Both timestamps start at zero, so the first trigger always passes its interval check; they
     * are only updated inside synchronized(this) blocks in reportAnr.
     */
    private volatile long lastReportTime;
    private volatile long lastAttemptTime;
    /**
     * Bounds how long waitForErrorInfo polls: 20000 / 500 gives at most 40 polls before it gives
     * up.
     */
    private final int errorWaitTimeoutMillis = 20000;
    private final int reportIntervalMillis = 10000;
    private final int pollIntervalMillis = 500;

    public static AnrMonitor getInstance(){
        if (instance == null){
            synchronized (AnrMonitor.class){
                if (instance == null){
                    instance = new AnrMonitor();
                }
            }
        }
        return instance;
    }

    public void startMonitoring(){
        try {
            // Only older releases use the file observer; any exception thrown here falls through
            // to the watchdog path after fileObserver is nulled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                fileObserver = new FileObserver("/data/anr/", FileObserver.CLOSE_WRITE) {
                    @Override
                    public void onEvent(int event, @Nullable String path) {
                        if (path == null) return;
                        // CLOSE_WRITE fires when a writer closes a file, and only file names
                        // containing "trace" count as an ANR.
                        if (!path.contains("trace")) return;
                        LogUtils.d("Anr event happend!");
                        onAnrDetected();
                    }
                };
                fileObserver.startWatching();
                // Returning here keeps a watchdog from also starting alongside the observer.
                return;
            }
        } catch (Throwable t){
            LogUtils.e(t);
            fileObserver = null;
        }

        // The watchdog's null argument is ignored; the error details come from ActivityManager in
        // reportAnr.
        watchDog = new AnrWatchDog();
        watchDog.setCallback(new AnrCallback() {
            @Override
            public void onAnr(Throwable e) {
                onAnrDetected();
            }
        });
        watchDog.start();
    }

    private void onAnrDetected(){
        try {
            // waitForErrorInfo can sleep for up to 20 seconds, so a trigger arriving on the main
            // looper is moved to a new thread; calls from other threads run directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reportAnr();
                    }
                }).start();
            } else {
                reportAnr();
            }
        } catch (Throwable e){
            LogUtils.e(e);
        }
    }

    private void reportAnr(){
        try {
            if (stopped) return;

            synchronized (this){
                long t = System.currentTimeMillis();
                // First throttle, applied before polling: attempts at t=1000 and t=8000 differ by
                // 7000 < 10000, so the second is dropped.
                if (t - lastAttemptTime < reportIntervalMillis) return;
                lastAttemptTime = t;
            }

            ActivityManager.ProcessErrorStateInfo info = waitForErrorInfo();
            // Null means no NOT_RESPONDING entry appeared within the timeout; an entry for another
            // process is also ignored.
            if (info == null || info.pid != android.os.Process.myPid()) {
                LogUtils.d("Anr not current pid!");
                return;
            }

            synchronized (this){
                long t = System.currentTimeMillis();
                // Second throttle on delivered reports, because the wait above can last up to 20
                // seconds and another attempt may have passed the first check meanwhile.
                if (t - lastReportTime < reportIntervalMillis) return;
                lastReportTime = t;
            }

            LogUtils.E(info.longMsg);
            ANRError anr = new ANRError(info.shortMsg, info.longMsg);
            // With no listener set, the ANR is only logged.
            if (listener != null) listener.onAnr(anr);
        } catch (Throwable t){
            LogUtils.e(t);
        }
    }

    /**
     * Polls every 500 ms and returns the first NOT_RESPONDING entry for any process; returns null
     * if there is no ActivityManager or the timeout passes.
     */
    private ActivityManager.ProcessErrorStateInfo waitForErrorInfo(){
        int elapsed = 0;
        ActivityManager manager = (ActivityManager) BugSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return null;

        do {
            // getProcessesInErrorState can return null when no process is in an error state.
            if (manager.getProcessesInErrorState() != null) {
                List<ActivityManager.ProcessErrorStateInfo> errorStates = manager.getProcessesInErrorState();
                if (errorStates != null && errorStates.size() != 0) {
                    for (ActivityManager.ProcessErrorStateInfo info : errorStates) {
                        if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                            return info;
                        }
                    }
                }
            }

            try {
                LogUtils.d("waiting target err info");
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            elapsed += pollIntervalMillis;
        } while (elapsed < errorWaitTimeoutMillis);

        return null;
    }

    public void stopMonitoring(){
        try {
            // The watchdog only exits once its current sleep ends and it checks the flag.
            stopped = true;
            if (fileObserver != null) fileObserver.stopWatching();
            if (watchDog != null) watchDog.requestStop();
        } catch (Throwable t){
            LogUtils.e(t);
        }
    }

    public void setListener(AnrCallback listener){
        this.listener = listener;
    }

}
