/*
 * Receives an HttpPostRequest's outcome: the body on HTTP 200, otherwise a code and message.
 */
package cn.evrorio.analysis.data.common.net;

public interface Callback {

    void onResponse(String response);

    void onError(int code, String errorMsg);
}
