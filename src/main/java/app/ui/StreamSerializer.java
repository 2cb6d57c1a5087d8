package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an object to a stream and reads it back (disk persistence of caches and snapshots).
 */
public interface StreamSerializer {
    void write(OutputStream outputStream, Object obj) throws IOException;

    Object read(InputStream inputStream) throws IOException;
}
