/*
 * Loads content: URIs through the engine context's ContentResolver on the HTTP client's server
 * thread. load returns null for other schemes. Otherwise it returns a LoadFuture that receives the
 * stream, wrapped as an InputStreamSource, or the error. The callback gets the same outcome.
 */
package image.loader;

import core.Engine;
import core.Loader;
import core.ServedFrom;

import http.HttpRequest;

import stream.InputStreamSource;

import task.ResultCallback;
import task.Task;

import java.io.InputStream;

public class ContentLoader extends StreamLoader {
    @Override
    public Task load(final Engine engine, final HttpRequest request, final ResultCallback callback) {
        // The scheme is matched with startsWith rather than equals, so any scheme beginning with
        // content passes.
        if(request.getUri().getScheme() == null || !request.getUri().getScheme().startsWith("content")) {
            return null;
        }

        final LoadFuture future = new LoadFuture();
        engine.getHttpClient().getServer().post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream contentStream = engine.getContext()
                            .getContentResolver()
                            .openInputStream(request.getUri());
                    // openInputStream can return null; throwing here sends that case down the same
                    // error path as a failure to open.
                    if(contentStream == null) {
                        throw new Exception("Unable to load content stream");
                    }
                    // The length is the stream's non-blocking available() count, not a size looked
                    // up from the provider.
                    int contentLength = contentStream.available();
                    InputStreamSource input = new InputStreamSource(engine.getHttpClient().getServer(), contentStream);
                    future.setResult(input);
                    callback.onCompleted(null, new Loader.LoadResult(input, contentLength, ServedFrom.LOADED_FROM_CACHE, null, null));
                } catch (Exception e) {
                    future.setError(e);
                    callback.onCompleted(e, null);
                }
            }
        });

        return future;
    }
}
