/*
 * Runs HTTP POST requests off the caller's thread. The overloads fill in defaults (gzip on,
 * encryption off) and wrap url, body and callback in an HttpPostRequest. They hand it to one
 * lazily created single-thread executor, so requests queued through one instance run one at a time
 * in submission order.
 */
package cn.evrorio.analysis.data.common;

import android.content.Context;

import cn.evrorio.analysis.data.common.net.Callback;
import cn.evrorio.analysis.data.common.net.HttpPostRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseServer {

    protected Context mContext;
    private ExecutorService mExecutor;

    public BaseServer(Context context)
    {
        this.mContext = context;
    }

    public void startRequest(String url, String postData, Callback callback)
    {
        startRequest(url, postData, callback, true, false);
    }

    public void startRequest(String url, String postData, Callback callback, boolean isGzip)
    {
        startRequest(url, postData, callback, isGzip, false);
    }

    public void startRequest(String url, String postData, Callback callback, boolean isGzip, boolean isEncrypt)
    {
        HttpPostRequest httpRequest = new HttpPostRequest(url, postData, callback);
        httpRequest.setGzip(isGzip);
        httpRequest.setEncrypt(isEncrypt);
        startRequest(httpRequest);
    }

    public void startRequest(Runnable runnable)
    {
        // The executor is created on first use, and any Runnable passed here shares the same queue
        // as the POST requests.
        if(mExecutor == null) mExecutor = Executors.newFixedThreadPool(1);
        mExecutor.execute(runnable);
    }
}
