/*
 * Receives the outcome of HttpClient.execute: an error or a response.
 */
package callback;

import http.HttpResponse;

public interface ConnectCallback {
    void onConnectCompleted(Exception e, HttpResponse response);
}
