/*
 * Runs SDK startup and event tracking on one background thread. init starts a HandlerThread at max
 * priority and posts message 1. The startup handler launches environment checks, asks for a config
 * fetch (message 2) when the stored download interval has passed, and posts message 3 to upload
 * stored events. sendTrack posts message 4, which stores the event and schedules one upload 3
 * seconds later unless one is already queued, so bursts of events share a batch.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.evrorio.analysis.data.TestinDataConfig;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import org.json.JSONObject;

/**
 * 消息分发器
 *
 */
public class MessageDispatcher {

    /**
     * Events tracked within 3000 ms of the first pending one go out in the same upload.
     */
    private final int REPORT_DELAY_MS = 3000;
    private static MessageDispatcher instance;
    private Context context;
    private DispatchHandler handler;

    /**
     * Creates the dispatcher lazily; it posts nothing until init has created the handler.
     */
    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Messages sent before this are silently dropped, because handler is still null.
     */
    void init(Context context, TestinDataConfig config) {
        this.context = context;
        HandlerThread handlerThread = new HandlerThread(MessageDispatcher.class.getCanonicalName());
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        // Bound to the new thread's looper, so every message below runs in order on that single
        // thread.
        handler = new DispatchHandler(handlerThread.getLooper());
        // 1: 启动
        sendMessage(1);
    }

    /**
     * The what codes are 1 startup, 2 config fetch, 3 upload and 4 track; only 4 reads an
     * argument.
     */
    public void sendMessage(int what, Object... args) {
        if (handler != null) {
            // The args arrive as an Object[] in msg.obj, so the handlers index into it.
            handler.sendMessage(handler.obtainMessage(what, args));
        }
    }

    public void sendTrack(JSONObject object) {
        // 4: 埋点
        sendMessage(4, object);
    }


    protected class DispatchHandler extends Handler {

        DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A delayed empty message 3 has a null obj; casting null succeeds, and case 3
                // never reads args.
                Object[] args = (Object[]) msg.obj;
                switch(msg.what) {
                    case 1:
                        onStartup();
                        break;
                    case 2:
                        ConfigServer.getInstance().fetchConfig();
                        break;
                    case 4:
                        TrackServer.getInstance().track((JSONObject) args[0]);
                        // 3秒后上报已记录的埋点
                        if(!hasMessages(3)) {
                            sendEmptyMessageDelayed(3, REPORT_DELAY_MS);
                        }
                        break;
                    case 3:
                        // A queued delayed 3 would upload again right after this one, so it is
                        // removed first.
                        if(hasMessages(3)) {
                            removeMessages(3);
                        }
                        TrackServer.getInstance().sendImpression();
                        break;
                }
            } catch (Throwable e) {
                // An exception in one message is only logged, and the thread goes on handling
                // later messages.
                LogUtils.e(e);
            }
        }

        /**
         * The environment checks run without being awaited, so early ad requests may be built
         * before the flags are stored. Processes other than the main one skip the upload.
         */
        private void onStartup() {
            // 检测SDK运行的环境
            runSdkChecks();

            if (!DeviceUtils.isMainProcess(context)) return;

            AllocationPrefs configPrefs = AllocationPrefs.getInstance(context);
            long lastTime = configPrefs.getLastDownTime();
            // With an interval of 3600000 and a last download two hours ago, the difference is
            // 7200000, so message 2 is sent.
            if (System.currentTimeMillis() - lastTime > configPrefs.getDownInterval()) {
                MessageDispatcher.this.sendMessage(2);
            }

            // 上报曝光埋点
            MessageDispatcher.this.sendMessage(3);
        }

        /**
         * Detection runs on its own thread so slow checks do not hold up dispatcher messages.
         * Results are stored as emulator, hook, root.
         */
        private void runSdkChecks() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EmulatorDetector emulatorDetector = new EmulatorDetector(context);
                        boolean isEmulator = emulatorDetector.detect();

                        HookDetector hookDetector = new HookDetector(context);
                        boolean isHooker = hookDetector.hasHookFramework();

                        RootDetector rootDetector = new RootDetector(context);
                        boolean isRooted = rootDetector.detect();

                        // All three flags are stored together only after every check finishes; an
                        // exception in any detector stores none.
                        AllocationPrefs.getInstance(context).setEnvironmentFlags(isEmulator, isHooker, isRooted);
                    } catch (Throwable e) {
                        LogUtils.e(e);
                    }
                }
            }).start();
        }
    }
}
