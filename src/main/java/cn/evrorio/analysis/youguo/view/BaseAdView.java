/*
 * Hosts one advertisement inside a RelativeLayout: loadAd asks a YGAdServer for the seat set by
 * setAdSeatId, onReceived stores the AdInfo, shows the image and adds a skip or close control, and
 * ImageLoader reports back through onImageReceived. Every outcome goes through postEvent, which
 * calls the YGAdListener directly on the main thread or relays it through the main-looper handler.
 * When the view sits in a ListView, RecyclerView or ViewPager, hooks on that container re-run the
 * exposure check after scrolling or paging. Subclasses only choose the ad type through
 * getViewType, and destory stops callbacks and releases the server.
 */
package cn.evrorio.analysis.youguo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.youguo.AppConfig;
import cn.evrorio.analysis.youguo.ImageLoader;
import cn.evrorio.analysis.youguo.OnAdGetListener;
import cn.evrorio.analysis.youguo.R;
import cn.evrorio.analysis.youguo.YGAdListener;
import cn.evrorio.analysis.youguo.YGAdServer;
import cn.evrorio.analysis.youguo.bean.AdInfo;
import cn.evrorio.analysis.youguo.utils.DeviceInfoUtils;

import java.lang.reflect.Field;

/**
 * 描述：各种广告视图的基类
 */
public abstract class BaseAdView extends RelativeLayout implements View.OnClickListener, OnAdGetListener,
        ImageLoader.ImageLoadListener {
    /**
     * Event codes used as Message.what and switched on in dispatchEvent.
     */
    private static final int EVENT_RECEIVED = 0;
    private static final int EVENT_FAILED = 1;
    private static final int EVENT_EXPOSED = 2;
    private static final int EVENT_CLICKED = 3;
    private static final int EVENT_CLOSED = 4;

    private YGAdServer adServer;
    private YGAdListener adListener;
    private ImageLoader.LoadTask imageTask;
    private AdInfo adInfo;
    private View adView;
    private String adSeatId;
    private boolean imageLoaded;
    private View.OnClickListener clickListener;
    /**
     * Written by destory, which may run off the main thread, and read by the loader callbacks,
     * hence volatile.
     */
    private volatile boolean destroyed;
    private boolean showClose;
    private CountdownTask countdownTask;
    /**
     * Seconds shown on the skip button; CountdownTask lowers it once per second and closes the ad
     * when it drops below zero. Starting at 4, the ticks give 3, 2, 1 and 0 over four seconds, and
     * the fifth tick closes the ad.
     */
    private int skipCountdown = 4;
    /**
     * When true a click is handed to the listener together with the AdInfo; when false the SDK
     * opens the target page itself.
     */
    private boolean customClick = false;
    private AlertDialog dialog;

    private RecyclerView.OnScrollListener recyclerScrollListener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * First ListView, RecyclerView or ViewPager ancestor that watchContainer hooked; it is never
     * cleared, so the hooks are added only once per view.
     */
    private ViewGroup container;
    /**
     * The list's own scroll listener, read by reflection so the wrapper can keep calling it.
     */
    private AbsListView.OnScrollListener listViewOriginalListener;
    private AbsListView.OnScrollListener listViewScrollListener;
    private Runnable exposureCheckTask;
    private PageSelectTask pageSelectTask;
    private boolean paused;

    // 在主线程把事件分发给监听器，obj 为 {监听器, 参数}
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The listener travels inside the message instead of being read from adListener,
                // so an event queued before destory still reaches the listener that was current
                // when it was posted.
                Object[] args = (Object[]) msg.obj;
                YGAdListener listener = (YGAdListener) args[0];
                dispatchEvent(listener, msg.what, args.length > 1 ? args[1] : null);
            } catch (Throwable e) {
                LogUtils.e(e);
            }
        }
    };

    public BaseAdView(Context context) {
        this(context, null);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers the view itself as the platform click listener; the overridden
        // setOnClickListener only stores the caller's listener, so ad click reporting always runs
        // first and then forwards to it.
        super.setOnClickListener(this);
    }

    public void setAdSeatId(String adSeatId) {
        this.adSeatId = adSeatId;
    }

    public void setYGAdListener(YGAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Each call builds a fresh YGAdServer for the current seat, and the answer arrives
     * asynchronously through onReceived or onFailed. Nothing is requested while the seat id is
     * null or empty.
     */
    public void loadAd() {
        try {
            if (TextUtils.isEmpty(adSeatId)) {
                LogUtils.W("Please set the adSeatId first!");
                return;
            }
            adServer = new YGAdServer(getContext(), adSeatId);
            adServer.setOnAdGetListener(this);
            adServer.loadAd();
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    /**
     * 请求广告，获取成功后显示传入的对话框
     */
    public void loadAd(AlertDialog dialog) {
        try {
            // The dialog is kept even when the seat id check below fails; onReceived shows it only
            // for TYPE_TABLE_PLAQUE views, and the close button dismisses it.
            this.dialog = dialog;
            if (TextUtils.isEmpty(adSeatId)) {
                LogUtils.W("Please set the adSeatId first!");
                return;
            }
            adServer = new YGAdServer(getContext(), adSeatId);
            adServer.setOnAdGetListener(this);
            adServer.loadAd();
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    protected abstract int getViewType();

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Adds a full-size image view for the ad's image URL and starts the download; ImageLoader
     * reports the result to onImageReceived, and any exception here is reported to the listener as
     * a failure.
     */
    private void loadImage() {
        try {
            String imgUrl = adInfo.getAdSeatUrl();
            adView = null;
            // GIF URLs get a GifImageView; other images are stretched to the view with FIT_XY.
            if (DeviceInfoUtils.isGifUrl(imgUrl)) {
                adView = new GifImageView(getContext());
            } else {
                adView = new ImageView(getContext());
                ((ImageView) adView).setScaleType(ImageView.ScaleType.FIT_XY);
            }
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(adView, params);
            imageTask = ImageLoader.getInstance(getContext()).load(adView, imgUrl, this);
        } catch (Throwable e) {
            LogUtils.e(e);
            postEvent(EVENT_FAILED, "获取图片失败");
        }

    }

    /**
     * Does nothing unless setShowClose(true) was called before the ad arrived. The button sits at
     * the top right; tapping it clears every child including the ad image, reports a close and,
     * for table plaque ads, dismisses the dialog passed to loadAd.
     */
    private void addCloseButton() {
        if (!showClose){
            return;
        }
        ImageView closeButton = new ImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        closeButton.setBackgroundResource(R.drawable.yg_close);
        addView(closeButton, params);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllViews();
                sendEvent(EVENT_CLOSED);
                if (getViewType() == AppConfig.TYPE_TABLE_PLAQUE){
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    private void addSkipButton() {
        TextView skipText = new TextView(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.setMargins(0, 20, 20, 0);
        skipText.setBackgroundResource(R.drawable.yg_skip_style);
        skipText.setTextSize(14);
        skipText.setText("点击跳过 " + skipCountdown);
        skipText.setTextColor(Color.WHITE);
        skipText.setPadding(20, 20, 20, 20);
        addView(skipText, params);

        countdownTask = new CountdownTask(skipText);
        // The first tick comes one second after the button appears; each tick then reposts itself.
        handler.postDelayed(countdownTask, 1000);

        skipText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping skip clears the ad, reports a close and cancels the pending countdown so
                // it cannot close a second time.
                removeAllViews();
                sendEvent(EVENT_CLOSED);
                handler.removeCallbacks(countdownTask);
            }
        });
    }

    @Override
    public void onImageReceived(Object image) {
        // After destory the image result is ignored.
        if (destroyed) return;
        try {
            if (image != null) {
                imageLoaded = true;
                // A loaded image counts as an exposure: the server is told and the listener gets
                // onAdExposed.
                adServer.adExposed();
                sendEvent(EVENT_EXPOSED);
            } else {
                postEvent(EVENT_FAILED, "获取图片失败");
            }
        } catch (Throwable e) {
            LogUtils.e(e);
            postEvent(EVENT_FAILED, "获取图片失败");
        }
    }

    @Override
    public void onReceived(AdInfo adInfo) {
        // A destroyed view still posts the failure, but destory has cleared adListener, so
        // postEvent drops it.
        if (adInfo == null || destroyed) {
            postEvent(EVENT_FAILED, "获取广告信息失败");
            return;
        }
        // adInfo must be set before watchContainer, because the exposure checks it schedules read
        // the image size from it.
        this.adInfo = adInfo;
        sendEvent(EVENT_RECEIVED);
        watchContainer();
        // The image is added before the skip or close button, so the button, added later, draws
        // above it.
        loadImage();
        if (getViewType() == AppConfig.TYPE_TABLE_PLAQUE){
            if (dialog != null){
                dialog.show();
            }
        }

        if (getViewType() == AppConfig.TYPE_OPEN_SCREEN) {
            addSkipButton();
        } else {
            addCloseButton();
        }
    }

    @Override
    public void onFailed(String error) {
        postEvent(EVENT_FAILED, error);
    }

    /**
     * Reports an exposure only when the view and its window are visible and the view is at least
     * half the image size in each direction. For a 600 by 300 image, a view 280 pixels wide is
     * rejected while 300 by 150 passes.
     */
    private void checkExposure() {
        if (!isShown()) {
            LogUtils.W("The adview is not shown");
            return;
        } else if (getWindowVisibility() != VISIBLE) {
            LogUtils.W("The window is not shown");
            return;
        } else if (getWidth() < adInfo.getImgWidth() / 2 ||
                getHeight() < adInfo.getImgHeight() / 2) {
            LogUtils.W("Ad size is not valid");
            return;
        }
        sendEvent(EVENT_EXPOSED);
    }


    private void sendEvent(int event) {
        postEvent(event, null);
    }

    /**
     * Without a listener the event is dropped. On the main thread the listener is called at once;
     * from another thread the event and the current listener are queued on the main-looper
     * handler.
     */
    private void postEvent(int event, Object obj) {
        try {
            if (adListener == null) return;
            if (DeviceInfoUtils.isMainThread()) {
                dispatchEvent(adListener, event, obj);
            } else {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(
                            event, new Object[]{adListener, obj}));
                }
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    private void dispatchEvent(YGAdListener listener, int event, Object obj) {
        try {
            switch (event) {
                case EVENT_RECEIVED:
                    LogUtils.d("ad received");
                    listener.onAdReceived();
                    break;
                case EVENT_FAILED:
                    LogUtils.d("ad failed:" + obj);
                    listener.onAdFailed((String) obj);
                    break;
                case EVENT_EXPOSED:
                    LogUtils.d("ad exposed");
                    listener.onAdExposed();
                    break;
                case EVENT_CLICKED:
                    LogUtils.d("ad clicked");
                    AdInfo info = (AdInfo) obj;
                    // Records whether the SDK handles the click itself; the web page reads this
                    // flag through YouGuoJavaScriptInteface.isIntegratedSDK.
                    AppConfig.integratedSdk = !customClick;
                    if (customClick) {
                        listener.onAdClicked(info);
                    } else {
                        // Opens the ad's target URL in WebActivity with the context stored in
                        // AppConfig, then notifies the listener without arguments.
                        WebActivity.startWebActivity(AppConfig.context, info.getTargetUrl());
                        listener.onAdClicked();
                    }
                    break;
                case EVENT_CLOSED:
                    LogUtils.d("ad closed");
                    listener.onAdClosed();
                    break;
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setIsCustomClick(boolean isCustomClick) {
        this.customClick = isCustomClick;
    }

    public boolean getIsCustomClick() {
        return customClick;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void onClick(View v) {
        // Clicks before an ad has arrived are not reported, but they are still forwarded to the
        // caller's listener.
        try {
            if (adInfo != null) {
                if (adServer != null) adServer.adClick();
                postEvent(EVENT_CLICKED, adInfo);
            }
            if (clickListener != null) {
                clickListener.onClick(v);
            }

        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    public void destory() {
        try {
            // The flag and the cleared listener make later loader and server callbacks do nothing
            // visible.
            destroyed = true;
            adListener = null;
            if (adServer != null) {
                adServer.release();
            }
            if (imageTask != null) {
                imageTask.cancelTask();
            }
            // Views are only changed on the UI thread, so from another thread the removal is
            // posted there.
            if (DeviceInfoUtils.isMainThread()) {
                removeAllViews();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeAllViews();
                    }
                });
            }
        } catch (Throwable e) {
            LogUtils.e(e);
        }
    }

    /**
     * Sizes the view to the image's aspect ratio. If only the width is exact, the height follows
     * it: a 600 by 300 image with width EXACTLY 1080 and height AT_MOST 2000 gives w 1080 and h
     * 1080 / 600 * 300 = 540. An exact height alone works the other way; otherwise each side is
     * the image size limited by its spec. Without image dimensions the suggested minimum is passed
     * with the parent's modes, and any exception falls back to the parent's own specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (adInfo != null && adInfo.getImgWidth() > 0 && adInfo.getImgHeight() > 0) {
                int imgWidth = adInfo.getImgWidth(), imgHeight = adInfo.getImgHeight();
                float w, h;
                if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                    w = resolveMeasuredSize(imgWidth, widthMeasureSpec);
                    // w is a float, so w / imgWidth keeps its fraction before the product is
                    // truncated to int.
                    h = resolveMeasuredSize((int) (w / imgWidth * imgHeight),
                            heightMeasureSpec);
                } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                    h = resolveMeasuredSize(imgHeight, heightMeasureSpec);
                    w = resolveMeasuredSize((int) (h / imgHeight * imgWidth),
                            widthMeasureSpec);
                } else {
                    w = resolveMeasuredSize(imgWidth, widthMeasureSpec);
                    h = resolveMeasuredSize(imgHeight, heightMeasureSpec);
                }
                // The computed sizes keep the parent's modes, so an AT_MOST height stays an upper
                // bound for the children.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) w, widthMode),
                        MeasureSpec.makeMeasureSpec((int) h, heightMode));
            } else {
                super.onMeasure(MeasureSpec.makeMeasureSpec(getSuggestedMinimumWidth(), widthMode),
                        MeasureSpec.makeMeasureSpec(getSuggestedMinimumHeight(), heightMode));
            }
        } catch (Throwable e) {
            LogUtils.e(e);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Fits a desired size into a spec: UNSPECIFIED keeps it, AT_MOST caps it at the spec size, and
     * EXACTLY replaces it with the spec size.
     */
    private float resolveMeasuredSize(int size, int measureSpec) {
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                return size;

            case MeasureSpec.AT_MOST:
                return Math.min(size, MeasureSpec.getSize(measureSpec));

            case MeasureSpec.EXACTLY:
                return MeasureSpec.getSize(measureSpec);
        }
        return size;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the ad arrived before the view was attached, there was no parent chain to search
        // then, so the container is looked for again now.
        if (adInfo != null) watchContainer();
    }

    /**
     * 广告在列表、RecyclerView 或 ViewPager 中时, 监听其滚动与翻页, 重新检查曝光
     */
    private void watchContainer() {
        // Walks up the parents to the first ListView, RecyclerView or ViewPager; continue skips
        // the assignment for other ViewGroups. The loop stops once container is set, so repeated
        // calls add no second listener.
        for (ViewParent p = getParent(); container == null && p instanceof ViewGroup; p = p.getParent()) {
            if (p instanceof AbsListView) setListViewOnScrollListener((AbsListView) p);
            else if (p instanceof RecyclerView) ((RecyclerView) p).addOnScrollListener(getRecyclerScrollListener());
            else if (p instanceof ViewPager) ((ViewPager) p).addOnPageChangeListener(getPageChangeListener());
            else continue;
            container = (ViewGroup) p;
        }
    }

    private void setListViewOnScrollListener(AbsListView view) {
        if (view == null) return;
        try {
            // AbsListView has no getter for its scroll listener, so the private field is read to
            // chain the existing listener instead of replacing it.
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(view);
            // The wrapper is installed only when the list holds a listener other than the one
            // already saved.
            if (listener != listViewOriginalListener) {
                listViewOriginalListener = listener;
                view.setOnScrollListener(getListViewScrollListener());
            }
        } catch (Throwable e) {
            LogUtils.e("ListView's scrollListener get failed");
        }
    }

    /**
     * Built once and reused. Both callbacks are forwarded to the list's original listener, and
     * only a change of scroll state schedules an exposure check.
     */
    private AbsListView.OnScrollListener getListViewScrollListener() {
        if (listViewScrollListener == null) {
            listViewScrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (listViewOriginalListener != null) {
                        listViewOriginalListener.onScrollStateChanged(view, scrollState);
                    }
                    scheduleExposureCheck();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    if (listViewOriginalListener != null) {
                        listViewOriginalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            };
        }
        return listViewScrollListener;
    }

    private RecyclerView.OnScrollListener getRecyclerScrollListener() {
        if (recyclerScrollListener == null) {
            recyclerScrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Only changes of scroll state trigger a check; onScrolled adds no work of its
                    // own.
                    scheduleExposureCheck();
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            };
        }
        return recyclerScrollListener;
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        if (pageChangeListener == null) {
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Half a second after a page is selected, PageSelectTask checks whether that
                    // page holds an ad; one task object is reused with the newest position.
                    if (!paused) {
                        if (pageSelectTask == null) {
                            pageSelectTask = new PageSelectTask();
                        }
                        pageSelectTask.setPosition(position);
                        handler.postDelayed(pageSelectTask, 500);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
        }
        return pageChangeListener;
    }


    /**
     * Runs checkExposure 100 ms after a scroll state change, reusing one Runnable, and only while
     * paused is false.
     */
    private void scheduleExposureCheck() {
        if (!paused) {
            if (exposureCheckTask == null) {
                exposureCheckTask = new Runnable() {
                    @Override
                    public void run() {
                        checkExposure();
                    }
                };
            }
            handler.postDelayed(exposureCheckTask, 100);
        }
    }

    /**
     * 跳过广告
     */
    private class CountdownTask implements Runnable {
        private TextView skipText;

        public CountdownTask(TextView skipText) {
            this.skipText = skipText;
        }

        /**
         * Lowers the count, updates the text and reposts itself for the next second; once the
         * count is below zero it removes its pending callback, clears the ad and reports a close.
         */
        @Override
        public void run() {
            skipCountdown -= 1;
            skipText.setText("点击跳过 " + skipCountdown);
            handler.postDelayed(this, 1000);
            if (skipCountdown < 0) {
                handler.removeCallbacks(this);
                removeAllViews();
                sendEvent(EVENT_CLOSED);
            }
        }
    }

    /**
     * Runs after a ViewPager page is selected and checks exposure only if the page at that
     * position contains a BaseAdView.
     */
    class PageSelectTask implements Runnable {
        private int position;

        @Override
        public void run() {
            View page = findPage();
            if (page != null && findAdView(page) != null) {
                checkExposure();
            }
        }

        // ViewPager 销毁页面后子视图下标不再等于页码, 按布局参数里的页码查找
        private View findPage() {
            try {
                // ViewPager.LayoutParams keeps the page number in a private field, which is read
                // by reflection.
                Field pagePosition = ViewPager.LayoutParams.class.getDeclaredField("position");
                pagePosition.setAccessible(true);
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    ViewPager.LayoutParams params = (ViewPager.LayoutParams) child.getLayoutParams();
                    // Decor children are not pages, so they are skipped.
                    if (!params.isDecor && pagePosition.getInt(params) == position) {
                        return child;
                    }
                }
            } catch (Throwable e) {
                LogUtils.e(e);
            }
            return null;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Depth-first search that returns the first BaseAdView at or below the given view, or null
         * when none is found or an error occurs.
         */
        private View findAdView(View child) {
            try {
                if (child instanceof BaseAdView) {
                    return child;
                } else if (child instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) child;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View candidate = group.getChildAt(i);
                        if (candidate instanceof BaseAdView) {
                            return candidate;
                        } else {
                            candidate = findAdView(candidate);
                            if (candidate != null) {
                                return candidate;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                LogUtils.e(e);
            }
            return null;
        }
    }
}
