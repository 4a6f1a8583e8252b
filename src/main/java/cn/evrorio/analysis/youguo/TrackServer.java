/*
 * Stores tracking events locally and uploads them in batches. track adds the app key, device id, a
 * fresh request id, a timestamp and an MD5 sign to each event, then saves it in EventDatabase.
 * sendImpression posts a TrackRequest. On run, the request pulls up to 50 stored events as a batch
 * id and body, sends them, and deletes that batch only on success, so failed batches remain
 * stored. sendClickUrls starts one ClickReporter per url. Both send methods act only when the
 * configuration allows and the process is the main one.
 */
package cn.evrorio.analysis.youguo;

import android.content.Context;

import cn.evrorio.analysis.data.TestinDataApi;
import cn.evrorio.analysis.data.common.BaseServer;
import cn.evrorio.analysis.data.common.net.Callback;
import cn.evrorio.analysis.data.common.net.HttpPostRequest;
import cn.evrorio.analysis.data.common.utils.DeviceUtils;
import cn.evrorio.analysis.data.common.utils.JSONUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;
import cn.evrorio.analysis.data.common.utils.MD5Utils;
import cn.evrorio.analysis.youguo.utils.ClickReporter;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 统计服务端
 *
 */
public class TrackServer extends BaseServer {
    private final String TAG = "AdSdk.TrackServer";
    /**
     * Upper bound on events pulled into one upload.
     */
    private final int MAX_BATCH_SIZE = 50;
    private Context context;
    private AllocationPrefs settings;
    private static TrackServer instance;

    /**
     * Returns null while AppConfig.context is unset and tries to create the instance again on the
     * next call.
     */
    public static  TrackServer getInstance() {
        if (instance == null) {
            synchronized (TrackServer.class) {
                if (instance == null && AppConfig.context != null) {
                    instance = new TrackServer(AppConfig.context);
                }
            }
        }
        return instance;
    }

    public TrackServer(Context context) {
        super(context);
        this.context = context;
        settings = AllocationPrefs.getInstance(context);
    }

    public void track(JSONObject jsonObject) {
        try {
            // Events are dropped, not stored, while the configuration forbids the SDK.
            if (!settings.isAllowed() || jsonObject == null) return;

            String key = AppConfig.appKey;
            String deviceId = TestinDataApi.getClientId(context);
            String reqId = UUID.randomUUID().toString();
            long reqTime = System.currentTimeMillis();

            JSONObject requestObject = new JSONObject();
            requestObject.put("appKey", key);
            requestObject.put("platform", "android");
            requestObject.put("sdkVersion", "v1.0.2-beta");
            requestObject.put("reqTime", reqTime);
            requestObject.put("deviceId", deviceId);
            requestObject.put("reqId", reqId);
            // The sign is the MD5 of key, deviceId, the event's adSeatId (empty when absent),
            // reqId and reqTime concatenated in that order; the random reqId and current time make
            // every sign differ.
            requestObject.put("sign", MD5Utils.md5(key + deviceId + jsonObject.optString("adSeatId","") + reqId + reqTime));
            JSONUtils.mergeJSONObject(jsonObject, requestObject);

            LogUtils.e(TAG, "track--->" + requestObject.toString());
            EventDatabase.getInstance(context).addEvent(requestObject);
        } catch (Throwable t) {
            LogUtils.e(t);
        }
    }

    public void sendImpression() {
        if (!settings.isAllowed()) return;
        if (DeviceUtils.isMainProcess(context)) {
            // The upload body is filled in only when the request runs, so it picks up every event
            // stored up to then.
            startRequest(new TrackRequest(AppConfig.baseUrl + "/sspserver/ad/api/adseatimpression"));
        }
    }

    public void sendClickUrls(String[] urls) {
        if (!settings.isAllowed()) return;

        // Null or empty arrays are ignored; each url gets its own request.
        if (urls != null && urls.length != 0 && DeviceUtils.isMainProcess(context)) {
            for (int i=0; i<urls.length; i++) {
                startRequest(new ClickReporter(urls[i]));
            }
        }
    }


    /**
     * A self-handling upload: it is its own callback and sends the stored batch without gzip.
     */
    private class TrackRequest extends HttpPostRequest implements Callback {

        private String batchId;

        public TrackRequest(String url) {
            super(url, null, null);
            this.callback = this;
            this.setGzip(false);
        }

        public String[] loadPendingEvents() {
            return EventDatabase.getInstance(context).getEvents(MAX_BATCH_SIZE);
        }

        @Override
        public void run() {
            // getEvents gives a two-element array, batch id then body, or null when nothing is
            // stored.
            String[] data = loadPendingEvents();
            if (data != null) {
                batchId = data[0];
                params = data[1];
                super.run();
            }else {
                // With nothing stored, the request is not sent and only a log line results.
                this.onError(-1, "无可上传埋点");
            }
        }


        @Override
        public void onResponse(String response) {
           // Only a successful response removes the batch, so the same events are retried by a
           // later impression.
           EventDatabase.getInstance(context).deleteEvents(batchId);
        }

        @Override
        public void onError(int code, String errorMsg) {
            LogUtils.e(errorMsg);
        }
    }
}
