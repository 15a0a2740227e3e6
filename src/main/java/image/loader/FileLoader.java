/*
 * Loads file: URIs on the HTTP client's server thread by wrapping the file in a FileSource. Unlike
 * the stream loaders, it reports File.length() as the content length and passes the request into
 * the LoadResult. The returned FileFuture receives either the source or the error.
 */
package image.loader;

import core.Engine;
import core.Loader;
import core.ServedFrom;

import files.FileSource;

import http.HttpRequest;

import task.ResultCallback;
import task.SettableTask;
import task.Task;

import java.io.File;
import java.net.URI;

public class FileLoader extends StreamLoader {
    private static final class FileFuture extends SettableTask {

    }

    @Override
    public Task load(final Engine engine, final HttpRequest request, final ResultCallback callback) {
        if(request.getUri().getScheme() == null || !request.getUri().getScheme().startsWith("file")) {
            return null;
        }

        final FileFuture future = new FileFuture();
        engine.getHttpClient().getServer().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI.create throws on a malformed string, and new File(URI) throws unless the
                    // URI is an absolute hierarchical file URI; both land in the catch below.
                    File file = new File(URI.create(request.getUri().toString()));
                    FileSource input = new FileSource(engine.getHttpClient().getServer(), file);
                    future.setResult(input);
                    // The int cast keeps only the low 32 bits, so a length above Integer.MAX_VALUE
                    // does not fit.
                    callback.onCompleted(null, new Loader.LoadResult(input, (int)file.length(), ServedFrom.LOADED_FROM_CACHE, null, request));
                } catch (Exception e) {
                    future.setError(e);
                    callback.onCompleted(e, null);
                }
            }
        });
        return future;
    }
}
