package files;

import core.Server;

import stream.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file that a loader found on the server's thread. Each read opens it anew.
 */
public class FileSource implements Source {
    private final File file;

    public FileSource(Server server, File file) {
        this.file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new FileInputStream(file);
    }
}
