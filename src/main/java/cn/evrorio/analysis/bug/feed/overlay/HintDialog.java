/*
 * A dialog with a transparent background that shows the hint layout at 260dp converted to pixels,
 * and that can act as a touch listener that bolds a button's label while it is pressed.
 */
package cn.evrorio.analysis.bug.feed.overlay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.evrorio.analysis.bug.R;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;

public class HintDialog extends Dialog implements View.OnTouchListener{

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public HintDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testin_bug_hint);
        setupWindow();
    }

    private void setupWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = DeviceUtils.dp2px(getContext(), 260);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Attach only to Buttons, since the view is cast. DOWN sets bold and UP restores normal, while
     * other actions such as cancel leave the typeface as it is. Returning false lets the button
     * still handle the touch and fire its click.
     */
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((Button) view).setTypeface(null, Typeface.BOLD);
                break;
            case MotionEvent.ACTION_UP:
                ((Button) view).setTypeface(null, Typeface.NORMAL);
                break;
        }
        return false;
    }

}
