package core;

import java.util.Map;

/**
 * The status and headers of the HTTP response that a result was loaded from.
 */
public class ResponseInfo {
    private final int code;
    private final String message;
    private final Map<String, String> headers;

    public ResponseInfo(int code, String message, Map<String, String> headers) {
        this.code = code;
        this.message = message;
        this.headers = headers;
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
}
