package http;

import core.ResponseInfo;

import stream.Source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * A finished HTTP response: its status and headers, which are looked up by name regardless of case,
 * its request, and its body, read as a Source.
 */
public class HttpResponse extends ResponseInfo implements Source {
    private final HttpRequest request;
    private final byte[] body;

    public HttpResponse(HttpRequest request, int code, String message, Map<String, String> headers, byte[] body) {
        super(code, message, headers);
        this.request = request;
        this.body = body;
    }

    public HttpRequest getRequest() {
        return request;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(body);
    }
}
