package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding filter for the coded body of .uct themes (SettingsStore.applyTheme) and bookmark imports
 * (BookmarkPage.loadData, after base64). Nothing in the code tells which coding the original used, so this is an
 * identity filter that stops after limit bytes: the bundled themes and the sync server (stubs.SyncServer) send
 * their bodies uncoded.
 */
public class DecodingStream extends InputStream {

    /** The most bytes this stream gives; the callers set Integer.MAX_VALUE. */
    public int limit = Integer.MAX_VALUE;

    private final InputStream in;

    public DecodingStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        // Once limit reaches 0, reads report end of stream without reading from the wrapped
        // stream.
        if (limit <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            limit--;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 even at the limit, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (limit <= 0) {
            return -1;
        }
        // The request is capped at limit, so no more than limit bytes ever pass through.
        int n = in.read(b, off, Math.min(len, limit));
        if (n > 0) {
            limit -= n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
