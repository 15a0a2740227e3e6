/*
 * Handles http and https URIs by passing the request to the engine's HTTP client and turning the
 * connect result into a Loader.LoadResult. The connect callback derives the content length from
 * the response headers. It picks the cache origin from an X-Served-From header. When there is no
 * response it still calls back, with the exception and null info.
 */
package image.loader;

import android.text.TextUtils;

import callback.ConnectCallback;

import core.Engine;
import core.Loader;
import core.ResponseInfo;
import core.ServedFrom;

import http.HttpRequest;
import http.HttpResponse;
import http.HttpUtil;

import task.ResultCallback;
import task.Task;

public class NetworkLoader extends BaseLoader {
    @Override
    public Task load(Engine engine, HttpRequest request, final ResultCallback callback) {
        // startsWith("http") admits both http and https.
        if(request.getUri().getScheme() == null || !request.getUri().getScheme().startsWith("http")) {
            return null;
        }

        return engine.getHttpClient().execute(request, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception e, HttpResponse result) {
                ResponseInfo responseInfo;
                HttpRequest actualRequest;
                // Stays -1 when no response arrives.
                long contentLength = -1;
                ServedFrom loadedFrom = ServedFrom.LOADED_FROM_NETWORK;

                if(result != null) {
                    actualRequest = result.getRequest();
                    responseInfo = new ResponseInfo(result.code(), result.message(), result.headers());
                    contentLength = HttpUtil.contentLength(responseInfo.headers());
                    // A value of cache maps to LOADED_FROM_CACHE and conditional-cache maps to
                    // LOADED_FROM_CONDITIONAL_CACHE. A missing or other value leaves
                    // LOADED_FROM_NETWORK, since TextUtils.equals accepts null.
                    String servedFrom = result.headers().get("X-Served-From");
                    if(TextUtils.equals(servedFrom, "cache")) {
                        loadedFrom = ServedFrom.LOADED_FROM_CACHE;
                    } else if(TextUtils.equals(servedFrom, "conditional-cache")) {
                        loadedFrom = ServedFrom.LOADED_FROM_CONDITIONAL_CACHE;
                    }
                } else {
                    actualRequest = null;
                    responseInfo = null;
                }

                // A LoadResult is passed even on error, with a null response and null info in that
                // case.
                callback.onCompleted(e, new Loader.LoadResult(result, contentLength, loadedFrom, responseInfo, actualRequest));
            }
        });
    }
}
