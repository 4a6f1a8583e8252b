/*
 * Sends one POST with a JSON body and reports the outcome to a Callback; run makes it usable on an
 * executor or a thread. performRequest opens the connection, writes the body, reads the response
 * or error stream and always disconnects. The body is encrypted before it is compressed, so the
 * receiver must gunzip first and then decrypt. Any exception is reported with code -1 and the
 * exception text.
 */
package cn.evrorio.analysis.data.common.net;

import cn.evrorio.analysis.data.common.utils.AESUtils;
import cn.evrorio.analysis.data.common.utils.FileUtils;
import cn.evrorio.analysis.data.common.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

/**
 * POST 请求. 请求体可先经 AES 加密(AESUtils, 密钥 AES_KEY, 结果为 Base64 文本), 再经 gzip 压缩;
 * 两者分别以请求头 Content-Encrypt: aes 与 Content-Encoding: gzip 标明.
 * HTTP 200 时把响应体交给 onResponse, 其他情况交给 onError.
 */
public class HttpPostRequest implements Runnable {
    public static final String AES_KEY = "evrorio.analysis";
    /**
     * 15 seconds, applied to both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    private String url;
    protected String params;
    protected Callback callback;
    /**
     * Compression is on unless setGzip(false) is called; encryption stays off until
     * setEncrypt(true).
     */
    private boolean gzip = true;
    private boolean encrypt;

    public HttpPostRequest(String url) {
        this(url, null, null);
    }

    public HttpPostRequest(String url, String params, Callback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public void run() {
        performRequest();
    }

    public void performRequest() {
        HttpURLConnection connection = null;
        int code;
        String body;
        try {
            connection = getConnection(url);
            writeData(connection);
            code = connection.getResponseCode();
            // Non-200 responses read the error stream, which can be null, leaving body null. That
            // body is not passed on; onError gets only the code and the URL.
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? null : readAll(in);
        } catch (Throwable e) {
            LogUtils.e(e);
            // Failures before a status is known report code -1 and the exception text.
            onErr(-1, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // 回调放在 try 之外: 回调自身抛出的异常不会再被当作请求失败回调一次
        if (code != HttpURLConnection.HTTP_OK) {
            onErr(code, "HTTP " + code + " " + url);
        } else if (callback != null) {
            callback.onResponse(body);
        }
    }

    public void onErr(int code, String msg) {
        if (callback != null) {
            callback.onError(code, msg);
        }
    }

    /**
     * Lombok's SneakyThrows rethrows checked exceptions without declaring them, so IO failures
     * here reach the catch in performRequest.
     */
    @SneakyThrows
    public HttpURLConnection getConnection(String url) {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        return connection;
    }

    @SneakyThrows
    public void writeData(HttpURLConnection connection) {
        // A null params sends an empty body, which is still encrypted or gzipped when those flags
        // are set.
        String body = params == null ? "" : params;
        if (encrypt) {
            // Encryption comes first, so gzip compresses the encrypted text rather than the raw
            // JSON.
            body = AESUtils.encrypt(body, AES_KEY);
            connection.setRequestProperty("Content-Encrypt", "aes");
        }
        byte[] data = body.getBytes("UTF-8");
        if (gzip) {
            // Headers must be set before getOutputStream, because a connected HttpURLConnection
            // rejects further request properties.
            connection.setRequestProperty("Content-Encoding", "gzip");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream(buffer);
            gzipOut.write(data);
            // Closing writes the gzip trailer; reading the buffer before close would give an
            // incomplete stream.
            gzipOut.close();
            data = buffer.toByteArray();
        }
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data);
            out.flush();
        } finally {
            FileUtils.close(out);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Decodes as UTF-8 whatever charset the response declares.
            return buffer.toString("UTF-8");
        } finally {
            FileUtils.close(in);
        }
    }
}
