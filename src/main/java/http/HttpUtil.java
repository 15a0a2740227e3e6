package http;

import java.util.Map;

public final class HttpUtil {
    private HttpUtil() {
    }

    /**
     * The Content-Length header's value, or -1 when it is absent or not a number.
     */
    public static long contentLength(Map<String, String> headers) {
        String value = headers.get("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
