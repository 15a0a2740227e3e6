package core;

import android.content.Context;

import http.HttpClient;

/**
 * What every loader is handed: the application context and the one HTTP client that does the work.
 */
public class Engine {
    private final Context context;
    private final HttpClient httpClient = new HttpClient();

    public Engine(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
