package cn.evrorio.analysis.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.evrorio.analysis.bug.BugOutApi;
import cn.evrorio.analysis.youguo.view.YGBannerView;

/**
 * One screen: a banner ad and a check box whose listener is woven with the auto-track aspects.
 */
public class ExampleActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        YGBannerView banner = new YGBannerView(this);
        banner.setAdSeatId("example-banner");
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        checkBox = new CheckBox(this);
        checkBox.setText("remember me");
        checkBox.setOnCheckedChangeListener(this);
        layout.addView(checkBox);
        setContentView(layout);
        banner.loadAd();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        BugOutApi.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BugOutApi.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        BugOutApi.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }
}
