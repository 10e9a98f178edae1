package app.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSink implements OutputSink {
    private final RandomAccessFile randomAccessFile;
    private final FileDescriptor fileDescriptor;
    private final BufferedOutputStream bufferedOutput;

    private FileSink(File outputFile) throws IOException {
        this.randomAccessFile = new RandomAccessFile(outputFile, "rw");
        this.fileDescriptor = randomAccessFile.getFD();
        // The buffered stream writes through the same descriptor as randomAccessFile, so both
        // share one file position. seek flushes the buffer first, so buffered bytes land where
        // they were written.
        this.bufferedOutput = new BufferedOutputStream(new FileOutputStream(randomAccessFile.getFD()));
    }

    public static OutputSink open(File file) throws IOException {
        return new FileSink(file);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // Aquí NO se hace flush a disco.
        bufferedOutput.write(data, offset, length);
    }

    @Override
    public void flush() throws IOException {
        // Llamar sync() fuerza el write-back, pero puede causar IO overhead.
        // Úsalo con intervalos o menos frecuencia para rendimiento.

        bufferedOutput.flush();
        // The buffer is emptied into the descriptor first, so sync covers everything written so
        // far.
        fileDescriptor.sync();
    }

    @Override
    public void close() throws IOException {
        // The stream is closed first so any buffered bytes are written before the shared
        // descriptor is released.
        bufferedOutput.close();
        randomAccessFile.close();
    }

    @Override
    public void seek(long offset) throws IOException {
        bufferedOutput.flush();
        randomAccessFile.seek(offset);
    }
}
