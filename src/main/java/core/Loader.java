package core;

import android.content.Context;

import http.HttpRequest;

import response.ResponseTask;

import stream.Source;

import task.ResultCallback;
import task.Task;

import java.lang.reflect.Type;

/**
 * Loads a request for the engine. A loader returns null from a call whose request it does not take.
 */
public interface Loader {
    ResponseTask loadAs(Engine engine, HttpRequest request, Type type);

    Task load(Engine engine, HttpRequest request, ResultCallback callback);

    Task resolve(Context context, Engine engine, HttpRequest request);

    /**
     * What load hands its callback: the source of the bytes, their length (-1 when unknown), where
     * they came from, and the response's details and request where there are any.
     */
    class LoadResult {
        public final Source source;
        public final long length;
        public final ServedFrom servedFrom;
        public final ResponseInfo responseInfo;
        public final HttpRequest request;

        public LoadResult(Source source, long length, ServedFrom servedFrom, ResponseInfo responseInfo, HttpRequest request) {
            this.source = source;
            this.length = length;
            this.servedFrom = servedFrom;
            this.responseInfo = responseInfo;
            this.request = request;
        }
    }
}
