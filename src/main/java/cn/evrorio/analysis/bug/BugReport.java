/*
 * Holds the fields of one bug report as a shared instance that can be replaced: title,
 * description, orientation, screenshot paths, user steps and device info. createInstance captures
 * orientation and the recorded steps right away and starts collecting device info on a background
 * thread. loadExtraData(false) later returns that result or collects it synchronously, and
 * screenshot save events are forwarded to a separate callback.
 */
package cn.evrorio.analysis.bug;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import org.json.JSONObject;

public class BugReport implements ScreenshotCallback{

    private static volatile BugReport instance;

    public String title;
    public String description;
    /**
     * Stays portrait until createInstance reads the current orientation.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;
    public String imagePath;
    public String steps;
    public JSONObject extraData;
    public ScreenshotCallback callback;
    public String overlayPath;
    public String screenshotPath;

    public static BugReport getInstance(){
        if (instance == null){
            synchronized (BugReport.class){
                if (instance == null){
                    createInstance();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any existing instance once orientation and the step log are captured.
     */
    public static BugReport createInstance(){
        BugReport report = new BugReport();
        report.orientation = BugUtils.getOrientation(BugSettings.appContext);
        report.steps = BugTraceRecorder.getInstance().getRecordsJson();
        // The asynchronous call returns before collection finishes; extraData is filled in later
        // by the background thread.
        report.loadExtraData(true);
        instance = report;
        return report;
    }

    public void setCallback(ScreenshotCallback callback){
        this.callback = callback;
    }

    public void setImagePath(String imagePath){
        this.imagePath = imagePath;
    }

    public void clearInstance(){
        // The next getInstance call builds a fresh report.
        instance = null;
    }

    @Override
    public void onCaptured(Bitmap bitmap, String imagePath){

    }

    @Override
    public void onSaved(String imagePath){
        // Only the save event is forwarded; capture events are ignored.
        if (callback != null){
            callback.onSaved(imagePath);
        }
    }

    public JSONObject loadExtraData(boolean async){
        if (async){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    extraData = BugUtils.collectBugInfo(BugSettings.appContext);
                }
            }).start();
        } else {
            // If the background collection has not finished, info is collected again here, and the
            // last write to extraData wins.
            if (extraData == null){
                extraData = BugUtils.collectBugInfo(BugSettings.appContext);
            }
        }
        return extraData;
    }
}
