/*
 * Schedules one-shot and fixed-rate tasks on one shared pool held in a static field. Every
 * startTimer returns the ScheduledFuture that cancelTimer takes. cancelAll swaps in a fresh pool
 * so scheduling keeps working afterwards.
 */
package cn.evrorio.analysis.data.common.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerUtils {
    private static final int MAX_TIMER_NUM = 10;

    /**
     * Up to ten tasks run at once, and further due tasks wait for a free thread.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(MAX_TIMER_NUM);

    /**
     * 对制定的 Runnable 延迟多少毫秒处理
     */
    public static ScheduledFuture startTimer(Runnable task, long delay) {
        return startTimer(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * 对制定的 Runnable 延迟多久处理
     */
    public static ScheduledFuture startTimer(Runnable task, long delay, TimeUnit unit) {
        return scheduler.schedule(task, delay, unit);
    }

    /**
     * 延迟多少秒后按制定的频率重复执行制定的 command
     */
    public static ScheduledFuture startTimer(long initialDelay, long period, Runnable command) {
        // The default unit here is seconds, while the two-argument one-shot form uses
        // milliseconds.
        return startTimer(initialDelay, period, TimeUnit.SECONDS, command);
    }

    /**
     * 延迟多久后按制定的频率重复执行制定的 command
     */
    public static ScheduledFuture startTimer(long initialDelay, long period, TimeUnit unit, Runnable command) {
        // Runs fall at initialDelay, initialDelay+period, and so on. An overrunning run delays the
        // next instead of overlapping it, and an exception stops all later runs.
        return scheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public static void cancelTimer(ScheduledFuture future) {
        cancelTimer(future, false);
    }

    /**
     * 取消 Timer
     */
    public static void cancelTimer(ScheduledFuture future, boolean mayInterruptIfRunning) {
        if (future == null || future.isCancelled()) {
            return;
        }
        future.cancel(mayInterruptIfRunning);
    }

    /**
     * 取消全部 Timer, 之后仍可再 startTimer
     */
    public static void cancelAll() {
        // shutdownNow interrupts running tasks and drops pending ones, repeating tasks included.
        scheduler.shutdownNow();
        scheduler = Executors.newScheduledThreadPool(MAX_TIMER_NUM);
    }
}
