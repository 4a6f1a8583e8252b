/*
 * Shows ad pages full screen in an in-app browser. The URL passed by startWebActivity loads into a
 * WebView built in code, and a close button, the page title and a thin progress bar sit on top of
 * it. While alive, the activity registers itself as the static
 * YouGuoJavaScriptInteface.notifyInterface. Through that hook its JsNotifyInterface callbacks can
 * switch video full screen, show or hide the close bar, and start an app download or report an
 * install. The videoFullscreen flag links those callbacks to back-button handling.
 */
package cn.evrorio.analysis.youguo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.youguo.AppConfig;
import cn.evrorio.analysis.youguo.R;
import cn.evrorio.analysis.youguo.TrackServer;
import cn.evrorio.analysis.youguo.YouguoApi;
import cn.evrorio.analysis.youguo.utils.AppDownloader;
import cn.evrorio.analysis.youguo.utils.DeviceInfoUtils;

public class WebActivity extends Activity implements JsNotifyInterface {
    private WebView webView;
    private RelativeLayout rootLayout;
    private LinearLayout closeContainer;
    private Button closeButton;
    private WebSettings webSettings;
    private TextView titleView;
    private String url;

    private ProgressBar progressBar;

    /**
     * True from playVideo until endVideo or a back press that navigates, the period when the close
     * bar is hidden and the window is full screen.
     */
    private boolean videoFullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView in initViews, because window features cannot be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
        initWebView();
    }

    private void initViews() {

        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Views are built on the application-wide AppConfig.context rather than on this activity.
        webView = new WebView(AppConfig.context);
        webView.setLayoutParams(webParams);


        // The progress bar is a fixed 10 px strip across the full width.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10);
        progressBar = new ProgressBar(getApplicationContext());
        progressBar.setLayoutParams(progressParams);


        closeContainer = new LinearLayout(AppConfig.context);
        closeContainer.setOrientation(LinearLayout.HORIZONTAL);

        // The close button is a 30 dp square, inset 20 dp from the top and left.
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(DeviceUtils.dp2px(AppConfig.context, 30), DeviceUtils.dp2px(AppConfig.context, 30));

        closeParams.setMargins(DeviceUtils.dp2px(AppConfig.context, 20), DeviceUtils.dp2px(AppConfig.context, 20), 0, 0);
        closeButton = new Button(AppConfig.context);
        closeButton.setLayoutParams(closeParams);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackgroundResource(R.drawable.yg_game_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(AppConfig.context, 50));
        // setMarginEnd exists only from API 17; older versions get the same 50 dp as a right
        // margin so the title stays clear of the edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleParams.setMarginEnd(DeviceUtils.dp2px(AppConfig.context, 50));
        } else {
            titleParams.setMargins(0, 0, DeviceUtils.dp2px(AppConfig.context, 50), 0);
        }

        titleView = new TextView(AppConfig.context);
        titleView.setLayoutParams(titleParams);
        titleView.setMaxLines(1);
        titleView.setGravity(Gravity.CENTER);

        closeContainer.addView(closeButton);
        closeContainer.addView(titleView);

        rootLayout = new RelativeLayout(AppConfig.context);
        // Order of addView sets stacking: the WebView is at the bottom with the close bar and then
        // the progress bar drawn over it, all at the top-left since no layout rules are given.
        rootLayout.addView(webView);
        rootLayout.addView(closeContainer);
        rootLayout.addView(progressBar);
        setContentView(rootLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // This static hook is cleared in onDestroy; a second WebActivity would overwrite it.
        YouGuoJavaScriptInteface.notifyInterface = this;

    }


    public static void startWebActivity(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        // A new task lets callers start the browser from a non-Activity context such as
        // AppConfig.context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("browser_url", url);
        context.startActivity(intent);

    }


    private void initWebView() {
        // Requires the extras set by startWebActivity; an intent without extras fails here with a
        // null dereference.
        url = getIntent().getExtras().getString("browser_url");
        webView.loadUrl(url);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        YouguoApi.supportWebView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Delegating to the default keeps link navigation inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                if (progressBar == null) {
                    return;
                }
                // For example, progress 95 hides the bar and progress 40 shows it at 40;
                // onPageFinished hides it as well.
                if (progress > 90) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (WebActivity.this.webView != null) {
                    titleView.setText(title);
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key whenever the page has history, so going back here
        // happens before onBackPressed and its AppConfig.allowBackClose check.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
        YouGuoJavaScriptInteface.notifyInterface = null;
    }

    @Override
    public void onBackPressed() {
        // With AppConfig.allowBackClose false, the back button never closes the activity; only the
        // close button's finish does.
        if (!AppConfig.allowBackClose) {//不允许
            return;
        }
        // Navigating back while a video is full screen also restores the close bar and the normal
        // window.
        if (webView.canGoBack()) {
            webView.goBack();
            if (videoFullscreen) {
                closeContainer.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                videoFullscreen = false;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void playVideo() {
        videoFullscreen = true;
        closeContainer.setVisibility(View.GONE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void endVideo() {
        videoFullscreen = true;
        closeContainer.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        videoFullscreen = false;
    }

    @Override
    public void isShowClose(boolean isShow) {
        if (isShow) {
            closeContainer.setVisibility(View.VISIBLE);
        } else {
            closeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void downLoad() {
        // If the target app is already installed, only the installed-tracking URLs are sent and no
        // download starts.
        if (AppConfig.packageName != null && DeviceInfoUtils.isAppInstalled(AppConfig.context, AppConfig.packageName)) {
            TrackServer.getInstance().sendClickUrls(AppConfig.installedTrackUrls);
        } else {
            // Without a download URL nothing is queued and nothing is reported.
            if (AppConfig.downloadUrl == null || AppConfig.downloadUrl.length() == 0) {
                return;
            }
            AppDownloader.download(AppConfig.downloadUrl);
            // Download-tracking URLs are sent right after queuing, even if download returned -1.
            TrackServer.getInstance().sendClickUrls(AppConfig.downloadTrackUrls);
        }
    }
}
