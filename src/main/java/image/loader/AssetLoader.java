package image.loader;

import android.content.Context;
import android.net.Uri;

import core.Engine;
import core.Loader;
import core.ServedFrom;

import http.HttpRequest;

import stream.InputStreamSource;

import task.ResultCallback;
import task.Task;

import java.io.IOException;
import java.io.InputStream;

public class AssetLoader extends StreamLoader {
    @Override
    public Task load(final Engine engine, final HttpRequest request, final ResultCallback callback) {
        if(request.getUri().getScheme() == null || !request.getUri().toString().startsWith("file:///android_asset/")) {
            return null;
        }

        final LoadFuture future = new LoadFuture();
        engine.getHttpClient().getServer().post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream contentStream = openAsset(engine.getContext(), request.getUri().toString());
                    if(contentStream == null) {
                        throw new Exception("Unable to load content stream");
                    }
                    // available() counts the bytes readable without blocking, and that count
                    // serves as the content length here.
                    int contentLength = contentStream.available();
                    InputStreamSource input = new InputStreamSource(engine.getHttpClient().getServer(), contentStream);
                    future.setResult(input);
                    // The result is tagged LOADED_FROM_CACHE and carries no response info or
                    // request.
                    callback.onCompleted(null, new Loader.LoadResult(input, contentLength, ServedFrom.LOADED_FROM_CACHE, null, null));
                } catch (Exception e) {
                    future.setError(e);
                    callback.onCompleted(e, null);
                }
            }
        });

        return future;
    }

    protected InputStream openAsset(Context context, String path) throws IOException {
        Uri uri = Uri.parse(path);
        return context.getAssets()
                .open(uri.getPath().replaceFirst("^\\/android_asset\\/", ""));
    }
}
