// Stand-in for the OkHttpFinal library (not served by any registry): the answer to HttpRequest.get,
// called on the main thread.
package cn.finalteam.okhttpfinal;

public class BaseHttpRequestCallback {

    /** errorCode is the HTTP status, or -1 when no answer came. */
    public void onFailure(int errorCode, String msg) {
    }

    /** t is the response body as a String. */
    protected void onSuccess(Object t) {
    }
}
