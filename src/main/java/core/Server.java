package core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the work posted to it, one piece after another, on its own background thread.
 */
public class Server {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server");
        thread.setDaemon(true);
        return thread;
    });

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
