package http;

import stream.Source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * A finished HTTP response. Its headers are looked up by name regardless of case, and its body is
 * read as a Source.
 */
public class HttpResponse implements Source {
    private final HttpRequest request;
    private final int code;
    private final String message;
    private final Map<String, String> headers;
    private final byte[] body;

    public HttpResponse(HttpRequest request, int code, String message, Map<String, String> headers, byte[] body) {
        this.request = request;
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public Map<String, String> headers() {
        return headers;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(body);
    }
}
