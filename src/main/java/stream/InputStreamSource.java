package stream;

import core.Server;

import java.io.InputStream;

/**
 * A stream that a loader opened on the server's thread. It can be read once.
 */
public class InputStreamSource implements Source {
    private final InputStream stream;

    public InputStreamSource(Server server, InputStream stream) {
        this.stream = stream;
    }

    @Override
    public InputStream openStream() {
        return stream;
    }
}
