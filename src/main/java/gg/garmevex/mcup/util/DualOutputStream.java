/*
 * Copies every write to two output streams in turn and flushes each one right after writing. The
 * first stream is always written before the second.
 */
package gg.garmevex.mcup.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes and flushes everything to two streams, e.g. the console and a log file.
 */
public class DualOutputStream extends OutputStream {
    private final OutputStream first;
    private final OutputStream second;

    public DualOutputStream(OutputStream first, OutputStream second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the array write, so it gets the same write-then-flush order.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // If the first stream throws, the second receives nothing for this call.
        first.write(b, off, len);
        first.flush();
        second.write(b, off, len);
        second.flush();
    }

    @Override
    public void flush() throws IOException {
        first.flush();
        second.flush();
    }
}
