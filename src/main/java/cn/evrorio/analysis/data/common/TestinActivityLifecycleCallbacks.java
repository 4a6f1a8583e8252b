package cn.evrorio.analysis.data.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TestinActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private AtomicInteger startCount;
    private AppDisplayStateListener listener;

    public TestinActivityLifecycleCallbacks(AppDisplayStateListener listener) {
        this.listener = listener;
        startCount = new AtomicInteger();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        try{
            if(startCount.get() == 0){
                LogUtils.d("switch to foreground!");
                if(listener != null){
                    listener.switchForeground(activity);
                }
            }
        }catch(Throwable e){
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
        try{
            startCount.decrementAndGet();
            if(startCount.get() == 0){
                LogUtils.d("switch to background!");
                if(listener != null){
                    listener.switchBackground(activity);
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface AppDisplayStateListener{
        void switchForeground(Activity activity);
        void switchBackground(Activity activity);
    }
}
