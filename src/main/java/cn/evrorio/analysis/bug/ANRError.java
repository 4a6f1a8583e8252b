/*
 * Wraps an ANR in a Throwable whose stack trace is the main thread's, taken when the error is
 * built, rather than the constructing thread's, and keeps a separate detail string.
 */
package cn.evrorio.analysis.bug;

import android.os.Looper;

public class ANRError extends Throwable {

    private String detail;

    public ANRError(String message, String detail) {
        super(message);
        this.detail = detail;
        this.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
    }

    @Override
    public String toString() {
        final String message = getLocalizedMessage();
        return (message != null) ? ("ANRError: " + message) : "ANRError";
    }

    public String getDetail() {
        return this.detail;
    }
}
