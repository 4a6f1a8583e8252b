package cn.evrorio.analysis.data.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * API14 后的生命周期
 */
@TargetApi(14)
public class TestinActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public interface AppDisplayStateListener {

        // 前台
        void switchForeground(Activity activity);

        // 后台
        void switchBackground(Activity activity);
    }

    private AtomicInteger startCount;
    private AppDisplayStateListener listener;

    public TestinActivityLifecycleCallbacks(AppDisplayStateListener listener) {
        this.listener = listener;
        startCount = new AtomicInteger();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            if (startCount.get() == 0) {
                LogUtils.d("switch to foreground!");
                if (listener != null) {
                    listener.switchForeground(activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        startCount.incrementAndGet();
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            startCount.decrementAndGet();
            if (startCount.get() == 0) {
                if (listener != null) {
                    listener.switchBackground(activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
