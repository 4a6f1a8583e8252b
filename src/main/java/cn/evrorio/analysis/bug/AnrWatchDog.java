/*
 * Background thread that detects a blocked main thread by posting a counter increment to the main
 * looper and checking after a timeout whether it ran. If the counter is unchanged, it calls the
 * callback once with null and ends. While a debugger is attached, a stall is logged once per
 * stalled tick value and then ignored. requestStop or an interrupt ends the loop at the next
 * check.
 */
package cn.evrorio.analysis.bug;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import cn.evrorio.analysis.data.common.utils.LogUtils;

public class AnrWatchDog extends Thread {

    private final int timeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnrMonitor.AnrCallback callback;
    private volatile int tick = 0;
    private volatile boolean stopRequested;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // At MAX_VALUE - 1, the next value is MAX_VALUE % MAX_VALUE = 0, so tick wraps to zero
            // instead of going negative.
            tick = (tick + 1) % Integer.MAX_VALUE;
        }
    };

    public AnrWatchDog() {
        // Default timeout of 5000 ms.
        this(5000);
    }

    public AnrWatchDog(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public AnrWatchDog setCallback(AnrMonitor.AnrCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
        try {
            setName("|BugOut-ANR-WatchDog|");

            // No tick value is -1, so the first stall seen under a debugger is always logged.
            int lastTick = -1;

            while (!isInterrupted() && !stopRequested) {
                final int t = tick;
                handler.post(tickRunnable);
                try {
                    Thread.sleep(timeoutMillis);
                } catch (InterruptedException e) {
                    LogUtils.e(e);
                    break;
                }
                // Removes any increment still pending so it cannot bump tick during the next
                // round.
                handler.removeCallbacksAndMessages(null);
                if (t == tick) {
                    if (Debug.isDebuggerConnected()) {
                        if (t != lastTick) {
                            LogUtils.w("An ANR was detected but ignored because the debugger is connected");
                        }
                        lastTick = t;
                        continue;
                    }
                    if (callback != null) {
                        callback.onAnr(null);
                    }
                    // Ends after one report; detecting again needs a new watchdog thread.
                    break;
                }
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    public void requestStop(){
        stopRequested = true;
    }
}
