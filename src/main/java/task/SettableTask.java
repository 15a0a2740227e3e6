package task;

import java.util.concurrent.CountDownLatch;

/**
 * A task whose result or error is set by the work it stands for.
 */
public class SettableTask<T> implements Task<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private Exception error;

    public void setResult(T result) {
        this.result = result;
        done.countDown();
    }

    public void setError(Exception error) {
        this.error = error;
        done.countDown();
    }

    @Override
    public T get() throws Exception {
        done.await();
        if (error != null) {
            throw error;
        }
        return result;
    }
}
