package stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a caller reads loaded bytes from, whichever loader produced them.
 */
public interface Source {
    InputStream openStream() throws IOException;
}
