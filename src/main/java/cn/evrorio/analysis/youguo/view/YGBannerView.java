/*
 * Shows a banner ad; all behaviour comes from BaseAdView, and this subclass only supplies
 * AppConfig.TYPE_BANNER as its view type.
 */
package cn.evrorio.analysis.youguo.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.evrorio.analysis.youguo.AppConfig;

public class YGBannerView extends BaseAdView {

    public YGBannerView(Context context) {
        super(context);
    }

    public YGBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected int getViewType() {
        return AppConfig.TYPE_BANNER;
    }
}
