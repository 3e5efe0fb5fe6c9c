package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output (a saved page's file): bytes reach the underlying stream when the buffer is full and on
 * commit(), which callers make inside their try so that failures are reported; close() commits what is left.
 */
public class OutputBuffer extends OutputStream {

    private final OutputStream out;
    private final byte[] buf = new byte[8192];
    private int count;
    private boolean closed;

    public OutputBuffer(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        if (count == buf.length) {
            drain();
        }
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= buf.length) {
            drain();
            out.write(b, off, len);
            return;
        }
        if (len > buf.length - count) {
            drain();
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void drain() throws IOException {
        if (count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    /** Writes out everything buffered and flushes the underlying stream. */
    public void commit() throws IOException {
        drain();
        out.flush();
    }

    /** Commits and closes the underlying stream; later calls do nothing. */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            commit();
        } finally {
            out.close();
        }
    }
}
