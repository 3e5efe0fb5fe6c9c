package unnamed;

import java.io.OutputStream;

/**
 * The request body of an HttpClientConnection. Every write appends to conn.postData at once, since
 * callers write and then ask for the response without closing or flushing (DownloadScreen.workerLoop).
 */
public class HttpOutputStream extends OutputStream {

    private final HttpClientConnection conn;

    public HttpOutputStream(HttpClientConnection conn) {
        this.conn = conn;
    }

    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) {
        byte[] old = conn.postData;
        int n = old == null ? 0 : old.length;
        byte[] data = new byte[n + len];
        if (n > 0) {
            System.arraycopy(old, 0, data, 0, n);
        }
        System.arraycopy(b, off, data, n, len);
        conn.postData = data;
    }
}
