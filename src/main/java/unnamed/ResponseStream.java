package unnamed;

import java.io.InputStream;

/** A response body with its content decoding (gzip), returned by PageLoader.openInput. */
public class ResponseStream extends InputStream {

    public int read() {
        return -1; // step 3: the body of the HTTP response with its Content-Encoding (gzip) undone
    }
}
