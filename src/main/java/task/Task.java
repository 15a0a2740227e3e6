package task;

/**
 * Work that finishes later.
 */
public interface Task<T> {
    /**
     * Waits until the work is done, then returns its result or throws its error.
     */
    T get() throws Exception;
}
