package app.storage;

import java.io.IOException;

public interface OutputSink {
    /**
     * Writes length bytes of data starting at offset; persistence depends on flush.
     */
    void write(byte[] data, int offset, int length) throws IOException;

    // commit al disco no a cache en ram
    void flush() throws IOException;

    void close() throws IOException;

    // poner el puntero en un offset
    void seek(long offset) throws IOException;
}
