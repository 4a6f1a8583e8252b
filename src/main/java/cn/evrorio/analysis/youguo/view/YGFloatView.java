/*
 * Shows a floating ad; all behaviour comes from BaseAdView, and this subclass only supplies
 * AppConfig.TYPE_FLOAT as its view type.
 */
package cn.evrorio.analysis.youguo.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.evrorio.analysis.youguo.AppConfig;

public class YGFloatView extends BaseAdView {

    public YGFloatView(Context context) {
        super(context);
    }

    public YGFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected int getViewType() {
        return AppConfig.TYPE_FLOAT;
    }
}
