/*
 * Gives each Loader method a default that returns null, so subclasses override only what they
 * handle and a null Task means the request was not taken.
 */
package image.loader;

import android.content.Context;

import core.Engine;
import core.Loader;

import http.HttpRequest;

import response.ResponseTask;

import task.ResultCallback;
import task.Task;

import java.lang.reflect.Type;

public abstract class BaseLoader implements Loader {
    @Override
    public ResponseTask loadAs(Engine engine, HttpRequest request, Type type) {
        return null;
    }

    @Override
    public Task load(Engine engine, HttpRequest request, ResultCallback callback) {
        return null;
    }

    @Override
    public Task resolve(Context context, Engine engine, HttpRequest request) {
        return null;
    }
}
