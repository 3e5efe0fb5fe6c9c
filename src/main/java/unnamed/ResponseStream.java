package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body, returned by PageLoader.openInput. Bodies come as sent: the browser's own requests ask for no
 * content coding; a gzip body is inflated for the cloud-download server, the one caller that asks for gzip.
 */
public class ResponseStream extends InputStream {

    private final InputStream in;

    public ResponseStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
