/*
 * Shows a full-screen editor over a captured screenshot, where the user marks up the image and
 * types a title and description, then submits the report or discards it. A caller launches it
 * through start, which passes the screenshot and overlay paths as extras. onCreate builds a
 * ScreenEditor from those paths and registers the activity as the BugReport singleton's callback.
 * Submitting checks both text fields, writes the editor's bitmap to a new PNG beside the
 * screenshot, stores the paths and text on the shared BugReport, hands it to BugController and
 * shows a short success popup before finishing. Discarding deletes both image files and clears the
 * shared report.
 */
package cn.evrorio.analysis.bug;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.evrorio.analysis.bug.feed.overlay.EditorLayout;
import cn.evrorio.analysis.bug.feed.overlay.HintDialog;
import cn.evrorio.analysis.bug.feed.overlay.ScreenEditor;
import cn.evrorio.analysis.data.common.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BugOutActivity extends Activity implements View.OnClickListener, ScreenshotCallback {

    /**
     * Path of the marked-up overlay image. It starts as the launch extra, and saveScreenshot
     * replaces it with the path of the newly written file.
     */
    private String overlayPath;
    private String screenshotPath;
    private EditorLayout editor;
    /**
     * Main-thread handler created in onCreate. Its only use here is to dismiss the success popup
     * after a delay.
     */
    private Handler handler;

    public static void start(Context ctx, String screenshotPath, String overlayPath, boolean edit) {
        Intent intent = new Intent(ctx, BugOutActivity.class);
        intent.putExtra("screenshot", screenshotPath);
        intent.putExtra("overlay", overlayPath);
        intent.putExtra("edit", edit);
        // NEW_TASK lets this screen be started from a context that is not an Activity, such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String error = String.format("Activity %s not found in AndroidManifest.xml - did you forget to add it?", BugOutActivity.class.getSimpleName());
            Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Window features must be requested before the setContentView call below, or the
            // platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Locks the screen to the orientation recorded on the report. The sensor variants
            // allow either direction of that orientation, so a report taken in
            // ORIENTATION_PORTRAIT gives SENSOR_PORTRAIT.
            int newRequestOrientation = BugReport.getInstance().orientation == Configuration.ORIENTATION_PORTRAIT ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            setRequestedOrientation(newRequestOrientation);

            screenshotPath = getIntent().getStringExtra("screenshot");
            overlayPath = getIntent().getStringExtra("overlay");

            editor = new ScreenEditor(this);
            setContentView(editor.getView());
            editor.loadScreenshots(overlayPath, screenshotPath);

            editor.reportView.setOnClickListener(this);
            editor.cancelView.setOnClickListener(this);

            handler = new Handler(Looper.getMainLooper());

            // Registering here lets onSaved reload the editor. onDestroy removes the registration
            // by passing null.
            BugReport.getInstance().setCallback(this);

            showHintDialog();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }


    public void saveScreenshot() {
        try {
            Bitmap bitmap = editor.getBitmap();


            // The new file goes in the screenshot's parent directory, with a random name built
            // from the native_screen_overlay_ prefix and the .png suffix.
            File file = new File(new File(screenshotPath).getParent(), FileUtils.getRandomName("native_screen_overlay_", ".png"));
            String overlayFilePath = file.getAbsolutePath();

            saveBitmap(bitmap, file);

            // From here on, overlayPath points at the saved file, so later reloads and deleteFiles
            // use it.
            overlayPath = overlayFilePath;

            // Store the screenshot and overlay paths on the report
            BugReport bugReport = BugReport.getInstance();
            bugReport.screenshotPath = screenshotPath;
            bugReport.overlayPath = overlayPath;
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void saveBitmap(Bitmap bitmap, File file) {

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (FileNotFoundException e) {
        } finally {
            // Flush and close run in finally, so the stream is released even if compress throws.
            // Errors while closing are ignored.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }



    @Override
    public void onClick(View v) {
        if (editor.cancelView == v) {
            confirmExit();
        } else if (editor.reportView == v) {
            submitReport();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    void deleteFiles() {
        try {
            FileUtils.delete(overlayPath);
            FileUtils.delete(screenshotPath);
            BugReport.getInstance().clearInstance();
            finish();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shake detection is turned back on in onDestroy, not in onStop, so it stays off while
        // this activity is in the background too.
        ShakeDetector.getInstance().setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback stops the BugReport singleton from calling back into a destroyed
        // activity.
        BugReport.getInstance().setCallback(null);
        ShakeDetector.getInstance().setEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void submitReport() {
        String title = editor.getTitle();
        // The title is checked before the description, so with both empty only the title message
        // appears. Either failure returns before anything is saved or sent.
        if (TextUtils.isEmpty(title)) {
            showErrorToast("请输入问题标题(限20个中文字符)");
            return;
        }
        String description = editor.getMessage();
        if (TextUtils.isEmpty(description)) {
            showErrorToast("描述一下遇到的问题");
            return;
        }

        // Saving first means the report carries the new overlay path before it is sent.
        saveScreenshot();

        BugReport bugReport = BugReport.getInstance();
        bugReport.title = title;
        bugReport.description = description;

        // The report object goes to the controller as message 104 before clearInstance runs on the
        // singleton.
        BugController.getInstance().sendMessage(104, new Object[]{bugReport});
        BugReport.getInstance().clearInstance();

        // The popup finishes the activity, not this method. The image files are not deleted on
        // this path.
        showSuccessPopup();
    }

    protected void showSuccessPopup() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.testin_bug_report_success, null);
            // Creates a focusable popup sized to its content. A background drawable is set so
            // touches outside the popup can dismiss it.
            final PopupWindow popup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setTouchable(true);
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            // Whether the popup closes by timeout or by a touch, this restores full window opacity
            // and finishes the activity.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                    BugOutActivity.this.finish();
                }
            });

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Dims the activity window to 40% opacity behind the popup.
            lp.alpha = 0.4f;
            getWindow().setAttributes(lp);

            popup.showAtLocation(editor.getView(), Gravity.CENTER, 0, 0);
            // Dismisses the popup after 1000 ms, which fires the dismiss listener above.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup.dismiss();
                }
            }, 1000);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void showHintDialog() {
        new HintDialog(this).show();
    }

    protected void confirmExit() {
        // The positive button discards everything through deleteFiles. The negative button has no
        // listener, so it only closes the dialog and the user's input stays.
        new AlertDialog.Builder(this)
                .setTitle("退出")
                .setMessage("确定退出反馈吗？您已输入的信息将不会被上传")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BugOutActivity.this.deleteFiles();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself. It reloads with the
        // current overlayPath, which after a save is the new file.
        editor.loadScreenshots(overlayPath, screenshotPath);
    }


    private void showErrorToast(String msg) {
        try {
            ((ScreenEditor)editor).showPopup(this, false, false);
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void onCaptured(Bitmap bitmap, String screenshotPath) {
    }

    @Override
    public void onSaved(String screenshotPath) {
        // Reloads with the path passed in. The screenshotPath field keeps its launch value, so
        // deleteFiles and saveScreenshot still use that value.
        editor.loadScreenshots(overlayPath, screenshotPath);
    }
}
