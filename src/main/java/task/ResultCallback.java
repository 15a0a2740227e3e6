/*
 * Receives a load's outcome: an error, or a result when e is null.
 */
package task;

public interface ResultCallback<T> {
    void onCompleted(Exception e, T result);
}
