/*
 * Holds only the Uri that HttpClient opens and loaders check.
 */
package http;

import android.net.Uri;

public class HttpRequest {
    private final Uri uri;

    public HttpRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
