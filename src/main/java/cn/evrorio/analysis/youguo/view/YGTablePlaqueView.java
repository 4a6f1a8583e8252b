/*
 * Shows an ad in a dialog that hosts an inner BaseAdView of type AppConfig.TYPE_TABLE_PLAQUE. The
 * dialog forwards the ad seat id, the listener and the close-button setting to that view. The
 * caller sets these and an optional size, then calls loadAd, which hands the dialog itself to the
 * view so it can show the dialog once an ad arrives. onCreate applies the size, clamped to the
 * screen, and every dismiss also releases the inner view.
 */
package cn.evrorio.analysis.youguo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;

import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.youguo.AppConfig;
import cn.evrorio.analysis.youguo.YGAdListener;

public class YGTablePlaqueView extends AlertDialog {
    private Context context;
    private TableView tableView;
    private Window window;
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;
    int screenWidth;
    int screenHeight;
    private int dialogWidth;
    private int dialogHeight;


    public YGTablePlaqueView(Context context, int themeResId) {
        super(context, themeResId);
        // Exceptions while building the inner view are printed, and tableView stays null.
        try {
            this.context = context;
            this.tableView = new TableView(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(tableView);
            this.window = getWindow();
            windowParams = window.getAttributes();
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
            // The size is applied only when both values are positive, otherwise the dialog keeps
            // its default size; e.g. if setSize(400, 300) converts to 800 x 600 px on a 720 x 1280
            // screen, the window becomes 720 x 600, and both fields now hold pixels.
            if (dialogWidth > 0 && dialogHeight > 0) {
                dialogWidth = DeviceUtils.dp2px(context, dialogWidth) > screenWidth ? screenWidth : DeviceUtils.dp2px(context, dialogWidth);
                windowParams.width = dialogWidth;
                dialogHeight = DeviceUtils.dp2px(context, dialogHeight) > screenHeight ? screenHeight : DeviceUtils.dp2px(context, dialogHeight);
                windowParams.height = dialogHeight;
                window.setAttributes(windowParams);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setAdSeatId(String adSeatId) {
        tableView.setAdSeatId(adSeatId);
    }

    public void setYGAdListener(YGAdListener listener) {
        tableView.setYGAdListener(listener);
    }

    public void setShowClose(boolean showClose) {
        tableView.setShowClose(showClose);
    }

    /**
     * 对话框大小, 单位 dp, 不超过屏幕; 未设置时为对话框的默认大小
     */
    public void setSize(int width, int height) {
        // Stored in dp and read only in onCreate, so this must be called before the dialog is
        // first shown.
        dialogWidth = width;
        dialogHeight = height;
    }

    /**
     * 请求广告, 获取成功后显示对话框
     */
    public void loadAd() {
        tableView.loadAd(this);
    }

    /**
     * Hides the dialog if it is still showing, then destroys the inner ad view; it can also be
     * called directly without dismiss.
     */
    public void release() {
        if (isShowing()) {
            super.dismiss();
        }

        if (tableView != null) {
            tableView.destory();
        }
    }

    @Override
    public void dismiss() {
        // release runs after super.dismiss, so isShowing is already false there and release only
        // destroys the inner view.
        super.dismiss();
        release();
    }


    /**
     * A non-static inner class, so each instance belongs to its dialog; it only overrides the view
     * type.
     */
    class TableView extends BaseAdView {

        public TableView(Context context) {
            super(context);
        }

        public TableView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected int getViewType() {
            return AppConfig.TYPE_TABLE_PLAQUE;
        }
    }


}
