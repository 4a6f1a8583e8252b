/*
 * Keeps a rolling log of user steps, page resume and pause events and clicks, as a JSON array of
 * at most 100 entries. Each entry holds a time, a title (a class name) and a content string.
 * Recording and reading both check BugSettings.userStepsEnabled. appendRecord is synchronized, and
 * getRecordsJson serializes the array for BugReport.createInstance.
 */
package cn.evrorio.analysis.bug;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.evrorio.analysis.data.common.utils.JSONUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BugTraceRecorder {

    private static final String TAG = BugTraceRecorder.class.getSimpleName();
    private static BugTraceRecorder instance;
    public JSONArray records;

    public static BugTraceRecorder getInstance(){
        if (instance == null){
            synchronized (BugTraceRecorder.class){
                if (instance == null){
                    instance = new BugTraceRecorder();
                }
            }
        }
        return instance;
    }

    public String getRecordsJson() {
        // Returns null when steps are disabled or nothing has been recorded.
        if (records == null || records.length() == 0 || !BugSettings.userStepsEnabled) return null;
        return records.toString();
    }

    private synchronized void appendRecord(String type, String content) {
        if (TextUtils.isEmpty(type)) return;

        JSONObject log = new JSONObject();
        JsonUtils.putLong(log, "testin_bug_s_time", System.currentTimeMillis());
        JsonUtils.putString(log, "testin_bug_s_tit", type);
        JsonUtils.putString(log, "testin_bug_s_con", content);

        if (records == null) {
            records = new JSONArray();
        }

        // Dropping the oldest entry once 100 are held keeps the log at 100 entries or fewer.
        if (records.length() >= 100) {
            records = JSONUtils.remove(records, 0);
        }

        JsonUtils.addItem(records, log);
    }

    public void recordLifecycle(Object page, boolean resumed) {
        if (page == null || !BugSettings.userStepsEnabled) return;
        String event = resumed ? "onResumed" : "onPaused";
        // The title is the page's class name and the content is onResumed or onPaused.
        appendRecord(page.getClass().getName(), event);
    }

    public void recordClick(Activity activity, MotionEvent motionEvent) {
        if (activity == null || !BugSettings.userStepsEnabled) return;

        // No entry is added when TouchTracker finds no touched view.
        View touchedView = TouchTracker.getInstance().findTouchedView(activity, motionEvent);
        String viewId = "";

        if (touchedView != null) {
            String activityName = activity.getClass().getName();
            try {
                // Positive ids are resolved to resource entry names; others, such as View.NO_ID,
                // are written as "resourceID=-1".
                if (touchedView.getId() > 0) {
                    viewId = activity.getResources().getResourceEntryName(touchedView.getId());
                } else {
                    viewId = String.format("resourceID=%d", touchedView.getId());
                }
            } catch (Throwable t) {
                // getResourceEntryName throws for ids that have no resource entry, so the numeric
                // form is used instead.
                try {
                    viewId = String.format("resourceID=%d", touchedView.getId());
                } catch (Throwable t1) {
                    LogUtils.d(TAG, "get view resource failed: " + t.toString());
                }
            }

            String desc = "Event:(click) ViewId:(" + viewId + ") Type:(" + touchedView.getClass().getName() + ")";
            appendRecord(activityName, desc);
        }
    }
}
