/*
 * Contract for building an HttpRequest from a Uri, an identifier string and request options.
 */
package image.loader;

import http.HttpRequest;
import http.RequestOptions;

import android.net.Uri;

public interface RequestFactory {
    HttpRequest createRequest(Uri uri, String identifier, RequestOptions options);
}
