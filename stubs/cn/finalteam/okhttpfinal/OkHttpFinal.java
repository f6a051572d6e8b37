// Stand-in for the OkHttpFinal library (not served by any registry): holds the okhttp3 client that
// HttpRequest uses, built with the timeout the app sets.
package cn.finalteam.okhttpfinal;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpFinal {
    private static OkHttpClient client = new OkHttpClient();

    private final long timeout;

    private OkHttpFinal(long timeout) {
        this.timeout = timeout;
    }

    /** Makes the client HttpRequest uses from now on. */
    public void init() {
        client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }

    static OkHttpClient getClient() {
        return client;
    }

    public static class Builder {
        private long timeout = 10000L;

        /** Connect, read and write timeout in milliseconds. */
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public OkHttpFinal build() {
            return new OkHttpFinal(timeout);
        }
    }
}
