/*
 * install makes the singleton the default handler and remembers the one it displaced, skipping
 * itself so a repeated install cannot make it call itself. On an uncaught exception it reports
 * through the callback once, then hands the exception to the remembered handler. With no
 * remembered handler, it logs a crash summary and kills the process with exit status 10. A later
 * uncaught exception, after a report has been made, kills the process at once without reporting
 * again.
 */
package cn.evrorio.analysis.bug;

import android.os.Process;

import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

/**
 * Process-wide default uncaught-exception handler. It reports through the callback, then hands the
 * exception to the handler it replaced, even when the callback throws.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private CrashCallback callback;
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean handling;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void install(CrashCallback callback) {
        try {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();

            if (previousHandler instanceof CrashHandler) {
                previousHandler = null;
            }

            this.callback = callback;
            Thread.setDefaultUncaughtExceptionHandler(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(final Thread crashedThread, final Throwable t) {
        try {
            // handling is set only after a callback has run, so with no callback every exception
            // is handed on as usual.
            if (handling) {
                Process.killProcess(Process.myPid());
                System.exit(10);
                return;
            }
            if (callback != null) {
                try {
                    callback.onCrash(crashedThread, t);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                handling = true;
            }

            if (previousHandler != null) {
                previousHandler.uncaughtException(crashedThread, t);
            } else {
                // Summary example: a crash on thread main in process p with PID 1234 logs "CRASH
                // EXCEPTION: main", then "Process: p, PID: 1234", then the stack; the Process part
                // is left out when the name is null.
                StringBuilder builder = new StringBuilder();
                builder.append("CRASH EXCEPTION: ").append(crashedThread.getName()).append("\n");
                String process = DeviceUtils.getProcessName(BugSettings.appContext);
                if (process != null) {
                    builder.append("Process: ").append(process).append(", ");
                }
                builder.append("PID: ").append(Process.myPid()).append("\n");
                builder.append(BugUtils.getStackTrace(t));
                LogUtils.E(builder.toString());

                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        } catch (Throwable e) {
            // Anything thrown while handing on is printed and not rethrown, and the process ends.
            e.printStackTrace();
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }

    public interface CrashCallback {
        void onCrash(Thread crashedThread, Throwable t);
    }
}
