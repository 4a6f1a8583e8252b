/*
 * Shows an open-screen ad; all behaviour comes from BaseAdView, and this subclass only supplies
 * AppConfig.TYPE_OPEN_SCREEN as its view type.
 */
package cn.evrorio.analysis.youguo.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.evrorio.analysis.youguo.AppConfig;

public class YGOpenScreenView extends BaseAdView {
    public YGOpenScreenView(Context context) {
        super(context);
    }

    public YGOpenScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected int getViewType() {
        return AppConfig.TYPE_OPEN_SCREEN;
    }
}
