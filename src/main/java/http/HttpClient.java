/*
 * Fetches a URL with a GET on the Server's single daemon thread. It reads the status, headers and
 * whole body into memory, then hands back an HttpResponse through both a callback and a
 * SettableTask. execute returns at once, and the task's get blocks until the posted work has set
 * it. Requests made through one client run one after another, in the order they were posted.
 */
package http;

import callback.ConnectCallback;

import core.Server;

import task.SettableTask;
import task.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Does HTTP GETs with HttpURLConnection on its server's thread.
 */
public class HttpClient {
    private final Server server = new Server();

    public Server getServer() {
        return server;
    }

    /**
     * Calls back (null, response) or (error, null), and returns a task that holds the same.
     */
    public Task<HttpResponse> execute(final HttpRequest request, final ConnectCallback callback) {
        final SettableTask<HttpResponse> task = new SettableTask<>();
        server.post(() -> {
            HttpResponse response;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                try {
                    int code = connection.getResponseCode();
                    // Header names compare without case, so a lookup of content-length finds
                    // Content-Length. A header sent more than once is joined with commas, so two
                    // Set-Cookie values become one string.
                    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        // The status line comes under a null name.
                        if (header.getKey() != null) {
                            headers.put(header.getKey(), String.join(",", header.getValue()));
                        }
                    }
                    // For codes 400 and up the body comes from the error stream, where
                    // getInputStream would throw. The error stream may be null, and the loop below
                    // stops at once then, leaving an empty body.
                    InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; body != null && (n = body.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    response = new HttpResponse(request, code, connection.getResponseMessage(), headers, bytes.toByteArray());
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // The task is set before the callback runs, so a callback that calls get on the
                // task returns without blocking.
                task.setError(e);
                callback.onConnectCompleted(e, null);
                return;
            }
            task.setResult(response);
            callback.onConnectCompleted(null, response);
        });
        return task;
    }
}
