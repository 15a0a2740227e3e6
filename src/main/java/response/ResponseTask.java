package response;

import task.Task;

/**
 * A task whose result is the response loaded as the type that was asked for.
 */
public interface ResponseTask<T> extends Task<T> {

}
