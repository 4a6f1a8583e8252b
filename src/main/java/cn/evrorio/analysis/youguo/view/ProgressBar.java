/*
 * A horizontal platform progress bar built in code, with the maximum fixed at 100 so progress
 * values are percentages.
 */
package cn.evrorio.analysis.youguo.view;

import android.content.Context;

/**
 * 浏览器页面顶部的水平加载进度条, 进度 0-100
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
