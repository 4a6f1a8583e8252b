/*
 * Options dialog shown over the top activity, letting the user start a screenshot report or close
 * it. A static reference keeps at most one dialog showing: show returns early while one is
 * visible, and dismissal or detachment clears the reference. Every button cancels the dialog, and
 * the screenshot button then calls BugReporter.reportScreenshot. A shared touch listener makes
 * button text bold while pressed, and the dialog dismisses itself when it loses window focus.
 */
package cn.evrorio.analysis.bug;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

public class BugFeedbackDialog extends Dialog implements View.OnTouchListener {

    private static BugFeedbackDialog current;

    public BugFeedbackDialog(@NonNull Context context) {
        super(context);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }

    public static void show(Context context) {
        try {
            // Keeps a second dialog from stacking over a visible one.
            if (current != null && current.isShowing()) return;

            Activity activity = WindowUtils.getTopActivity(context);
            // The dialog needs an activity window; with no top activity, nothing is shown.
            if (activity == null) return;

            current = new BugFeedbackDialog(activity);
            current.show();
        } catch (Throwable t) {
            LogUtils.e(t);
            // Clearing the reference after a failure lets the next call try again.
            current = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up in initViews only exist after the layout is set.
        setContentView(R.layout.testin_bug_feedback_options);

        initViews();
    }

    private void initViews() {
        TextView titleTv = (TextView) findViewById(R.id.qamaster_feedback_title_tv);
        titleTv.getPaint().setFakeBoldText(true);

        Button continueButton = (Button) findViewById(R.id.qamaster_feedback_start_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        continueButton.setOnTouchListener(this);

        Button screenshotFeedbackButton = (Button) findViewById(R.id.qamaster_problem_start_btn);
        screenshotFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                BugReporter.getInstance().reportScreenshot();
            }
        });
        screenshotFeedbackButton.setOnTouchListener(this);

        Button reportCancelBtn = (Button) findViewById(R.id.qamaster_report_cancel_btn);
        reportCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        reportCancelBtn.setOnTouchListener(this);

        Button reportEndBtn = (Button) findViewById(R.id.qamaster_report_end_btn);
        reportEndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        reportEndBtn.setOnTouchListener(this);

        //set dialog width to 280dp
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = DeviceUtils.dp2px(getContext(), 280f);
        // A transparent window background leaves only the layout's own drawing visible.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Button b = (Button)v;
                b.setTypeface(null, Typeface.BOLD);
                break;
            case MotionEvent.ACTION_UP:
                b = (Button)v;
                b.setTypeface(null, Typeface.NORMAL);
                break;
            default:
                break;
        }
        // Returning false lets the click listeners still receive the touch.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When another window takes focus, the dialog closes instead of staying behind it.
        if (!hasFocus && isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (current != null) {
            current.dismiss();
        }
        current = null;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the reference allows show to open a new dialog.
        current = null;
    }

}
