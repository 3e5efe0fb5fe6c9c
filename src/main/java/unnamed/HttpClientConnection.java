package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;

/**
 * HTTP/1.1 client connection over a plain socket. It can also parse a
 * response from a byte[] (see {@link #fromBytes(byte[])}).
 *
 * <h3>HTTP/1.1 features implemented</h3>
 * <ul>
 *   <li><b>Keep-Alive / connection pooling</b> &mdash; sockets are held open
 *       and the Keep-Alive response header guides reuse.</li>
 *   <li><b>100 Continue</b> &mdash; an interim 100 response is skipped in
 *       {@link #readResponse()}.</li>
 *   <li><b>Chunked transfer-encoding</b> &mdash; the body is delivered in
 *       length-prefixed chunks when the server sends
 *       {@code Transfer-Encoding: chunked}.</li>
 * </ul>
 */
public final class HttpClientConnection extends InputStream
        implements HttpConnection {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------
    private String proxy            = null;
    private String host             = null;
    private String file             = null;
    private String protocol         = null;
    private String requestMethod    = "GET";

    private int    responseCode     = -1;
    private String responseMessage  = null;

    /** Expresses the value of the Content-Length HTTP header. */
    private int            contentLength      = -1;

    /** Contains the Request-Properties. */
    private Vector         requestProperties  = null;

    /** Contains the Response-Headers. Each being an String element with two entries. */
    private Vector         responseHeaders    = null;

    /** in case of a POST request this byte[] contains the Post-Data. */
    protected byte[]       postData           = null;

    // -----------------------------------------------------------------------
    // Connection state
    // -----------------------------------------------------------------------
    /** True, if the connect() method was called. */
    private boolean        connected          = false;
    /** if the connection has already been established - also the request is sent. */
    private boolean        requestSent        = false;

    /** Reusable buffer for reading header lines. */
    private StringBuffer   lineBuffer         = null;

    // -----------------------------------------------------------------------
    // Chunked transfer-encoding state
    // -----------------------------------------------------------------------
    /**
     * True when the server responded with
     * {@code Transfer-Encoding: chunked}.
     * In that case every body byte arrives inside a chunk header/footer.
     */
    private boolean        chunked            = false;

    /**
     * Number of body bytes in the current chunk (or total body size when
     * not chunked). For chunked responses the size of the first chunk is
     * read right after the headers.
     */
    private int            bodyLength         = 0;

    /**
     * Number of body bytes already consumed from the current chunk (or the
     * current position within a non-chunked Content-Length body).
     */
    private int            bytesRead          = 0;

    // -----------------------------------------------------------------------
    // Misc state
    // -----------------------------------------------------------------------
    /** Set once the body has ended or the stream has been closed. */
    private boolean        bodyEnded          = false;

    /** used by the read()-method to read one byte from the stream. */
    private byte[]         singleByte         = new byte[1];

    /** Socket connection to a host - either directly or to the proxy. */
    private SocketConnection socket           = null;
    private InputStream      socketInput      = null;
    private OutputStream     socketOutput     = null;

    /** Outputstream to write directly to the socket. */
    private OutputStream     httpOutputStream = null;

    // -----------------------------------------------------------------------
    // Keep-Alive
    // -----------------------------------------------------------------------
    /** Guards close() so that its work is done only once. */
    private byte  closesLeft = 1;
    /** True when the socket was taken from the connection pool. */
    private boolean pooled   = false;

    /** Set when sending the request failed. */
    private boolean errored;

    // -----------------------------------------------------------------------
    // Connection pool
    // -----------------------------------------------------------------------
    /** Idle keep-alive sockets by host, at most two. */
    private static Hashtable connectionPool = new Hashtable(2);

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------
    /**
     * Construct an HTTP connection object.
     * Called by {@link #open(String, String, String, String, boolean)}.
     */
    private HttpClientConnection(String prot, String h, String f, String prox) {
        this.protocol = prot;
        this.host     = h;
        this.file     = f;
        this.proxy    = prox;
        this.requestProperties = new Vector(6);
        this.responseHeaders   = new Vector(10);
        this.lineBuffer        = new StringBuffer(32);
    }

    /**
     * Default constructor used by {@link #fromBytes(byte[])}.
     */
    private HttpClientConnection() {
        this(null, null, null, null);
    }

    // -----------------------------------------------------------------------
    // HttpConnection interface
    // -----------------------------------------------------------------------

    public final int getResponseCode() throws IOException {
        connect();
        return this.responseCode;
    }

    public final String getResponseMessage() throws IOException {
        connect();
        return this.responseMessage;
    }

    public final long getExpiration() throws IOException {
        return getHeaderFieldDate("expires", 0);
    }

    public final long getDate() throws IOException {
        return getHeaderFieldDate("date", 0);
    }

    public final long getLastModified() throws IOException {
        return getHeaderFieldDate("last-modified", 0);
    }

    public final String getHeaderField(String name) throws IOException {
        connect();
        return findHeader(name, this.responseHeaders);
    }

    /**
     * Any failure, including a missing header, gives defaultValue.
     */
    public final int getHeaderFieldInt(String name, int defaultValue)
            throws IOException {
        connect();
        int rc;
        try {
            rc = Integer.parseInt(getHeaderField(name));
        } catch (Exception ex) {
            rc = defaultValue;
        }
        return rc;
    }

    public final long getHeaderFieldDate(String name, long defaultValue)
            throws IOException {
        // date parsing is not supported
        return 0;
    }

    public final String getHeaderField(int index) throws IOException {
        connect();
        String retVal = null;
        if (index >= 0 && index < responseHeaders.size()) {
            retVal = ((String[]) responseHeaders.elementAt(index))[1];
        }
        return retVal;
    }

    public final String getHeaderFieldKey(int index) throws IOException {
        connect();
        String retVal = null;
        if (index >= 0 && index < responseHeaders.size()) {
            retVal = ((String[]) responseHeaders.elementAt(index))[0];
        }
        return retVal;
    }

    public final String getType() {
        try {
            return getHeaderField("content-type");
        } catch (IOException ex) {}
        return null;
    }

    public final String getEncoding() {
        try {
            return getHeaderField("content-encoding");
        } catch (IOException ex) {}
        return null;
    }

    /**
     * Errors from connect() are swallowed; -1 means no Content-Length was received.
     */
    public final long getLength() {
        try {
            connect();
        } catch (IOException ex) {}
        return contentLength;
    }

    public final void setRequestMethod(String method) {
        this.requestMethod = method;
    }

    // -----------------------------------------------------------------------
    // Header helpers
    // -----------------------------------------------------------------------

    /**
     * Finds an HTTP header from a list of parameter/value pairs.
     * Scans linearly and returns the value for the first matching key.
     */
    private static String findHeader(String key, Vector v) {
        // Names compare case-insensitively and the first match wins. Entries that are not
        // two-element arrays are skipped.
        if (v == null || v.isEmpty()) {
            return null;
        }
        int size = v.size();
        for (int i = 0; i < size; i++) {
            String[] pair = (String[]) v.elementAt(i);
            if (pair != null && pair.length == 2) {
                if (StringUtil.equalsIgnoreCase(pair[0], key)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    public final void setRequestProperty(String key, String value) {
        this.requestProperties.addElement(new String[] { key, value });
    }

    public final DataInputStream openDataInputStream() throws IOException {
        connect();
        return new DataInputStream(openInputStream());
    }

    /**
     * The connection itself is the body stream, so closing that stream closes the connection.
     */
    public final InputStream openInputStream() throws IOException {
        connect();
        return this;
    }

    public final DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public final OutputStream openOutputStream() {
        if (httpOutputStream == null) {
            httpOutputStream = new HttpOutputStream(this);
        }
        return this.httpOutputStream;
    }

    // -----------------------------------------------------------------------
    // connect() - HTTP/1.1 request sending
    // -----------------------------------------------------------------------
    /**
     * Sends the HTTP/1.1 request to the host (or proxy) and reads the
     * response headers via {@link #readResponse()}.
     *
     * <p>When no proxy is used and the request carries
     * {@code Connection: Keep-Alive}, an idle pooled socket to the same
     * host is reused if it has not expired and still has uses left.</p>
     */
    protected final void connect() throws IOException {
        // connected is set before any work, so after a failure later calls return at once with
        // whatever state was reached. fromBytes sets requestSent, so no request is ever sent for
        // such an object.
        if (this.connected || this.requestSent) {
            return;
        }
        this.connected = true;

        String target = this.host;
        if (StringUtil.hasText(this.proxy)) {
            target = this.proxy;
        }

        // if no port is set, use port 80
        String address = target;
        // A target that already contains ':' keeps its own port.
        if (address.indexOf(":") == -1) {
            address = StringUtil.concat(address, ":80");
        }

        // Build the request file string
        String reqFile = null;
        // The request target is then the full URL from getURL() rather than the path alone.
        if ("https://".equals(this.protocol)) {
            reqFile = getURL();
        } else {
            reqFile = this.file;
        }
        if (StringUtil.isEmpty(reqFile)) {
            reqFile = "/";
        }

        // write request header
        StringBuffer req = new StringBuffer(256);
        req.append(this.requestMethod).append(" ").append(reqFile)
           .append(" ").append("HTTP/1.1").append("\r\n");

        try {
            // Host header is mandatory in HTTP/1.1
            setRequestProperty("Host", this.host);
            if (postData != null) {
                // POST, auto-add content-length
                if (StringUtil.isEmpty(findHeader("Content-Length",
                        requestProperties))) {
                    // Added only when the caller set no Content-Length; the value is
                    // postData.length.
                    setRequestProperty("Content-Length",
                            Integer.toString(postData.length));
                }
            }

            // send request properties (includes Host, Content-Length, etc.)
            int count = requestProperties.size();
            for (int i = 0; i < count; i++) {
                String[] val = ((String[]) requestProperties.elementAt(i));
                req.append(val[0]).append(": ").append(val[1])
                   .append("\r\n");
            }
            req.append("\r\n");

            // check keep-alive connection
            String keepAliveHeader = findHeader("Connection",
                    this.requestProperties);
            // Pooling applies only to direct connections whose request asks for Connection:
            // Keep-Alive. Entries are keyed by host name alone.
            if (StringUtil.isEmpty(proxy)
                    && StringUtil.equalsIgnoreCase(keepAliveHeader, "Keep-Alive")) {
                Object[] objs;
                if (!StringUtil.isEmpty(this.host)
                        && (objs = HttpClientConnection.getPooled(this.host)) != null) {
                    // [0] = remaining uses, [1] = 1 while in use
                    short[] state = (short[]) objs[4];
                    // An entry marked in use by another connection is left alone, and a new socket
                    // is opened below.
                    if (state[1] != 1) {
                        long expires = ((long[]) objs[3])[0];
                        // An entry is reused only before its expiry and with at least two uses
                        // left; one remaining use counts as used up.
                        if (System.currentTimeMillis() < expires && state[0] > 1) {
                            state[1] = 1;
                            this.socket       = (SocketConnection) objs[0];
                            this.socketInput  = (InputStream) objs[1];
                            this.socketOutput = (OutputStream) objs[2];
                            this.pooled       = true;
                        } else {
                            // expired or used up
                            HttpClientConnection.closeConnection(objs);
                            connectionPool.remove(this.host);
                        }
                    }
                }
            }

            // if sockets haven't been opened yet, open new one
            if (socket == null) {
                socket = (SocketConnection) Connector.open(
                        StringUtil.concat("socket://", address),
                        Connector.READ_WRITE, true);
                // With a linger time of 0, closing the socket does not wait for unsent data.
                socket.setSocketOption(SocketConnection.LINGER, 0);
            }
            // there can be inputStream to read from socket - set it up
            if (socketInput == null) {
                socketInput = socket.openInputStream();
            }

            // open the output stream unless it was taken from the pool
            if (socketOutput == null) {
                socketOutput = socket.openOutputStream();
            }
            // mark that request was sent
            this.requestSent = true;
            // send request header
            socketOutput.write(req.toString().getBytes());
            socketOutput.flush();

            // if request is post request then also write postdata
            if (postData != null && postData.length > 0) {
                socketOutput.write(postData);
                // Dropped once written, so the post data is not kept after sending.
                postData = null;
                socketOutput.flush();
            }

            // read response
            readResponse();

        } catch (IOException ioE) {
            // errored stops close() from returning this socket to the pool.
            this.errored = true;
            throw ioE;
        } catch (RuntimeException rtE) {
            this.errored = true;
            throw rtE;
        }
    }

    // -----------------------------------------------------------------------
    // readResponse() - HTTP/1.1: handles 100 Continue and chunked encoding
    // -----------------------------------------------------------------------
    /**
     * Reads the HTTP response status line and headers.
     *
     * <p>If the first response code is {@code 100 Continue} it is discarded
     * and the following status line and headers are read.</p>
     */
    private void readResponse() {
        // Read the first status line + headers
        readStatusLine();
        readHeaders();

        // An interim "100 Continue" response precedes the real one:
        // discard it and read the actual response now.
        if (responseCode == 100) {
            // Only one interim 100 is skipped. Headers of the interim response stay in
            // responseHeaders ahead of the final ones, and findHeader returns the first match.
            readStatusLine();
            readHeaders();
        }
    }

    /**
     * Reads response headers from the HTTP/1.1 response.
     * Stores all key-value pairs in {@link #responseHeaders} and parses
     * the {@code Transfer-Encoding} and {@code Content-Length} headers.
     */
    private void readHeaders() {
        try {
            String line = null;
            while (true) {
                try {
                    line = readLine(socketInput);
                } catch (IOException e) {
                    throw new IOException(e.getMessage());
                }

                // finally we reach the last line - body will follow there
                if (StringUtil.isEmpty(line)) {
                    break;
                }

                // split header to key and value and add them to the headers list
                int delimiter = line.indexOf(':');

                // A line without ':' or with an empty name aborts the whole response with
                // IOException.
                if (delimiter < 0) {
                    throw new IOException("");
                }

                // Keys are stored in lower case, so the equals tests below and getHeaderFieldKey
                // see lower-case names.
                String key = line.substring(0, delimiter).toLowerCase();

                if (key.length() == 0) {
                    throw new IOException("");
                }

                String val = line.length() <= (delimiter + 1)
                        ? ""
                        : line.substring(delimiter + 1).trim();

                // Detect "Transfer-Encoding: chunked"
                if (key.equals("transfer-encoding")
                        && StringUtil.equalsIgnoreCase(val, "chunked")) {
                    this.chunked = true;
                }

                // store Content-Length for non-chunked response
                if (key.equals("content-length")) {
                    // This value is kept even for chunked responses, and getLength() still reports
                    // it.
                    this.contentLength = StringUtil.parseInt(val);
                }

                // add header to headers-list
                responseHeaders.addElement(new String[] { key, val });
            }

            // Determine how to read the body:
            //  - chunked response  -> size of the first chunk
            //  - HEAD request      -> no body
            //  - otherwise         -> Content-Length
            if (this.chunked) {
                this.bodyLength = readChunkSize();
            } else if (this.requestMethod.equals("HEAD") || this.responseCode == HTTP_NO_CONTENT || this.responseCode == HTTP_NOT_MODIFIED) {
                this.bodyLength = 0;
            } else {
                // Without a Content-Length header this is -1, and read() then reads until the
                // server closes the connection.
                this.bodyLength = this.contentLength;
            }

            // This also covers a chunked response whose first chunk size is 0.
            if (this.bodyLength == 0) {
                this.bodyEnded = true;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads the HTTP status line and stores the response code and message.
     */
    private void readStatusLine() {
        try {
            String statusLine = readLine(socketInput);

            // skip blank lines and "0" lines before the status line
            if (StringUtil.isEmpty(statusLine)) {
                statusLine = readLine(socketInput);
                while (statusLine != null && ("0".equals(statusLine) || StringUtil.isEmpty(statusLine))) {
                    statusLine = readLine(socketInput);
                }
            }

            if (statusLine == null) {
                throw new IOException("");
            }

            // the status line needs at least the version and the code
            String[] lineArr = StringUtil.split(statusLine, " ");
            if (lineArr.length >= 2 && lineArr[0].startsWith("HTTP")) {
                this.responseCode    = StringUtil.parseInt(lineArr[1]);
                // "HTTP/1.1 404 Not Found" gives code 404 and message "Not Found". Without a
                // reason phrase the message is "".
                this.responseMessage = statusLine.substring(lineArr[0].length() + 1 + lineArr[1].length()).trim();
            } else {
                throw new IOException(statusLine);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads a single HTTP header line terminated by CRLF or LF.
     */
    private String readLine(InputStream is) throws IOException {
        lineBuffer.setLength(0);
        try {
            int ch;
            while ((ch = is.read()) >= 0) {
                if (ch == '\r') {
                    // ignore CR
                    continue;
                }
                if (ch == '\n') {
                    // entire line parsed
                    return lineBuffer.toString();
                }
                lineBuffer.append((char) ch); // add character to result buffer
            }
            // End of stream before '\n' gives null, dropping any partial line.
            return null;
        } finally {
            // Runs after the return value has been built, leaving the shared buffer empty for the
            // next line.
            lineBuffer.setLength(0);
        }
    }

    /**
     * Reads the Chunk Size header of a chunk and returns the chunk size
     * as an int.
     */
    private int readChunkSize() throws IOException {
        try {
            String line;
            try {
                line = readLine(socketInput);
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            }

            if (line == null) {
                throw new IOException("");
            }

            int k;
            for (k = 0; k < line.length(); k++) {
                if (Character.digit(line.charAt(k), 16) == -1) {
                    break;
                }
            }
            // Only the leading hex digits count, so chunk extensions after ';' are ignored:
            // "1a;name=x" gives 26. A line with no leading digit, or a size beyond int range,
            // raises NumberFormatException and ends as IOException.
            return Integer.parseInt(line.substring(0, k), 16);

        } catch (NumberFormatException e) {
            throw new IOException("");
        }
    }

    // -----------------------------------------------------------------------
    // InputStream methods  -- read body (handles chunked transfer-encoding)
    // -----------------------------------------------------------------------

    public final int read() {
        // Returns 0..255, or -1 at the end of the body.
        if (read(singleByte, 0, 1) > 0) {
            return singleByte[0] & 0xFF;
        }
        return -1;
    }

    public final int read(byte[] b) {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) {
        try {
            if (this.bodyEnded) {
                return -1;
            }

            // All body bytes for the current chunk have been
            // consumed - start the next chunk.
            if (this.bytesRead == this.bodyLength) {
                if (!this.chunked) {
                    // Content-Length body is finished
                    this.bodyEnded = true;
                    return -1;
                }
                // Chunked: every chunk's data is followed by CRLF
                if (((socketInput.read()) != '\r')
                        || ((socketInput.read()) != '\n')) {
                    throw new IOException("");
                }
                this.bodyLength = readChunkSize();
                if (this.bodyLength == 0) {
                    // final (zero-length) chunk received: end of body
                    this.bodyEnded = true;
                    return -1;
                }
                this.bytesRead = 0;
            }

            // -1 comes from a missing Content-Length. End of stream is then the normal end of the
            // body, not an error.
            if (this.bodyLength == -1) {
                // neither Content-Length nor chunking: the body ends with the connection
                int n = socketInput.read(b, off, len);
                this.bodyEnded = n == -1;
                return n;
            }
            // Capping at the bytes left in the current chunk keeps the next chunk's CRLF and size
            // line from being handed out as data.
            int readRetVal = Math.min(len, this.bodyLength - this.bytesRead);
            readRetVal = socketInput.read(b, off, readRetVal);
            this.bytesRead += readRetVal;

            // A -1 inside a body of known length means the server closed the connection early.
            if (readRetVal == -1) {
                this.bodyEnded = true;
                throw new IOException("");
            }
            return readRetVal;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Always 0, so callers cannot learn how much body data is buffered.
     */
    public final int available() {
        return 0;
    }

    // -----------------------------------------------------------------------
    // close() - Keep-Alive connection management
    // -----------------------------------------------------------------------
    public final void close() {
        try {
            // check if close was already called once
            if (closesLeft <= 0) {
                return;
            }
            boolean forceClose = true;
            boolean inputReadAtEnd = false;
            try {
                // Reading one more byte after the body looks finished pulls in the CRLF and the
                // zero-size final chunk of a chunked body, so the socket is left at the next
                // response. If the caller stopped early or this read fails, the flag stays false
                // and the socket is not kept.
                inputReadAtEnd = (bodyEnded || bytesRead == bodyLength) && read() == -1;
            } catch (Exception e) {
                // ignore
            }
            String keepAliveHeader = findHeader("Connection", responseHeaders);
            closesLeft--;

            bodyEnded = true;

            // Keep the socket for further use only if the entire body was
            // read without errors and the server allows keep-alive.
            if (!this.errored && inputReadAtEnd) {
                if (StringUtil.equalsIgnoreCase("Keep-Alive", keepAliveHeader)) {
                    Object[] objs = null;
                    // A socket taken from the pool goes back to its entry: expiry and remaining
                    // uses are refreshed and the in-use flag is cleared.
                    if (this.pooled) {
                        // give the pooled socket back
                        objs = HttpClientConnection.getPooled(this.host);
                        setKeepAlive(objs);
                        HttpClientConnection.setIdle(objs);
                        forceClose = false;
                    } else if (this.host != null && !connectionPool.containsKey(this.host)) {
                        // try to put in the pool
                        // first cleanup expired or used-up idle connections
                        Enumeration pooledHosts
                                = HttpClientConnection.connectionPool.keys();
                        String next;
                        while (pooledHosts.hasMoreElements()) {
                            next = (String) pooledHosts.nextElement();
                            objs = HttpClientConnection.getPooled(next);
                            short[] state = (short[]) objs[4];
                            // Entries in use are skipped. Idle entries past their expiry or with
                            // one or no uses left are closed and removed to make room.
                            if (state[1] != 1) {
                                long expires = ((long[]) objs[3])[0];
                                short max = state[0];
                                if (System.currentTimeMillis() < expires
                                        && max > 1) {
                                    continue;
                                }
                                HttpClientConnection.closeConnection(objs);
                                HttpClientConnection.connectionPool.remove(next);
                            }
                        }
                        // At most two hosts are pooled, and addToPool checks the limit again.
                        if (connectionPool.size() < 2) {
                            // Pool entry layout: [0] socket, [1] its input stream, [2] its output
                            // stream, [3] long[1] with the expiry time in ms, [4] short[2] with
                            // {remaining uses, 1 while in use}.
                            objs = new Object[5];
                            objs[0] = this.socket;
                            objs[1] = this.socketInput;
                            objs[2] = this.socketOutput;
                            objs[3] = new long[1];
                            objs[4] = new short[2];
                            setKeepAlive(objs);
                            HttpClientConnection.setIdle(objs);
                            if (addToPool(this.host, objs)) {
                                forceClose = false;
                            }
                        }
                    }
                } else if (this.pooled) {
                    // the server ends the kept-alive connection: its socket is closed below
                    connectionPool.remove(this.host);
                }
            } else {
                // close Keep-Alive connection in case of error
                if (this.pooled) {
                    // The entry is removed, and forceClose closes its socket below.
                    connectionPool.remove(this.host);
                }
            }

            // reset data
            singleByte = null;
            // After this point the object is not reusable. Reads return -1 because bodyEnded is
            // already set, before singleByte is touched.
            responseHeaders.removeAllElements();
            responseHeaders = null;

            requestProperties.removeAllElements();
            requestProperties = null;

            lineBuffer      = null;
            this.proxy      = null;
            this.host       = null;
            this.file       = null;
            this.protocol   = null;
            this.requestMethod = null;
            this.responseCode    = -1;
            this.responseMessage = null;
            this.contentLength   = -1;
            this.postData        = null;
            this.errored         = false;

            // Nested finally blocks close the socket and both streams and null the fields even if
            // one close throws.
            if (forceClose) {
                try {
                    if (this.socket != null) {
                        this.socket.close();
                    }
                } finally {
                    this.socket = null;
                    try {
                        if (this.socketOutput != null) {
                            this.socketOutput.close();
                        }
                    } finally {
                        this.socketOutput = null;
                        try {
                            if (this.socketInput != null) {
                                this.socketInput.close();
                            }
                        } finally {
                            this.socketInput = null;
                        }
                    }
                }
            } else {
                // The pool now owns these objects, so only the references are dropped.
                this.socket       = null;
                this.socketOutput = null;
                this.socketInput  = null;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final synchronized void mark(int readlimit) {}

    public final synchronized void reset() {}

    public final boolean markSupported() {
        return false;
    }

    public final String getURL() {
        return StringUtil.concat(this.protocol, this.host, this.file);
    }

    public final String getProtocol() {
        return this.protocol;
    }

    public final String getHost() {
        return this.host;
    }

    public final String getFile() {
        return "";
    }

    public final String getRef() {
        return null;
    }

    public final String getQuery() {
        return "";
    }

    public final int getPort() {
        return 0;
    }

    public final String getRequestMethod() {
        return this.requestMethod;
    }

    public final String getRequestProperty(String key) {
        return findHeader(key, requestProperties);
    }

    // -----------------------------------------------------------------------
    // Static factory methods
    // -----------------------------------------------------------------------

    /**
     * Opens an HTTP connection object to the given address.
     */
    public static HttpConnection open(String protocol, String host,
            String file, String proxy, boolean ownClient) throws IOException {
        // Returns null rather than throwing when the protocol, host or file is empty.
        if (StringUtil.isEmpty(protocol)
                || StringUtil.isEmpty(host)
                || StringUtil.isEmpty(file)) {
            return null;
        }
        HttpConnection retVal = null;
        boolean https = StringUtil.equalsIgnoreCase("https://", protocol);

        if (StringUtil.hasText(proxy) && https) {
            // the plain socket would carry it unencrypted: the platform's TLS connection goes to the host itself
            retVal = (HttpsConnection) Connector.open(StringUtil.concat(protocol, host, file),
                    Connector.READ_WRITE, true);
        } else if (ownClient && !https) {
            // Only plain HTTP with ownClient uses this class. Every other case gets the platform's
            // connection, which goes to the proxy when one is given.
            retVal = new HttpClientConnection(protocol, host, file, proxy);
        } else {
            String url = StringUtil.concat(protocol, StringUtil.hasText(proxy)
                    ? proxy : host, file);
            if (https) {
                retVal = (HttpsConnection) Connector.open(url,
                        Connector.READ_WRITE, true);
            } else {
                retVal = (HttpConnection) Connector.open(url,
                        Connector.READ_WRITE, true);
            }
        }
        return retVal;
    }

    /**
     * Creates an HttpConnection from a cached byte[].
     */
    public static HttpConnection fromBytes(byte[] content) {
        // content must start with a status line and headers, and the body is then read from the
        // array. No host is set, so close() never pools this object.
        HttpClientConnection retVal = new HttpClientConnection();
        retVal.socketInput = new ByteArrayInputStream(content);
        retVal.readResponse();
        // requestSent makes connect() a no-op, so the header getters work without any network
        // access.
        retVal.requestSent = true;
        return retVal;
    }

    // -----------------------------------------------------------------------
    // Connection-pool helpers
    // -----------------------------------------------------------------------
    private static void closeConnection(Object[] objs) {
        SocketConnection socket = (SocketConnection) objs[0];
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    private synchronized boolean addToPool(String key, Object[] objs) {
        if (StringUtil.isEmpty(key) || objs == null) {
            return false;
        }
        if (!connectionPool.containsKey(key)
                && connectionPool.size() < 2) {
            connectionPool.put(key, objs);
            return true;
        }
        return false;
    }

    public static final void closeAllPooled() {
        // After the first call the pool is null, so a second call returns at once.
        if (connectionPool == null) {
            return;
        }
        Enumeration values = connectionPool.elements();
        Object[]    obj    = null;
        while (values.hasMoreElements()) {
            obj = (Object[]) values.nextElement();
            closeConnection(obj);
        }
        connectionPool.clear();
        connectionPool = null;
    }

    /**
     * Sets expiry time and remaining uses of a pooled entry from the
     * Keep-Alive response header.
     */
    private void setKeepAlive(Object[] objs) {
        // Example: "timeout=5, max=100" gives an expiry of now + 5000 ms and 100 remaining uses.
        // The timeout defaults to 30 s and is capped at 60 s. Parameter names match
        // case-sensitively, and a bad number stops parsing while keeping the values found so far.
        String keepAlive = findHeader("Keep-Alive", responseHeaders);
        long expires = 30000L;
        short max = 0;
        String[] params = StringUtil.split(keepAlive, ",");
        try {
            for (int i = 0; i < params.length; i++) {
                String[] keepAliveParm
                        = StringUtil.split(params[i].trim(), "=");
                if (keepAliveParm.length != 2) {
                    continue;
                }
                if ("timeout".equals(keepAliveParm[0])) {
                    expires = Long.parseLong(keepAliveParm[1]) * 1000L;
                    if (expires > 60000L) {
                        expires = 60000L;
                    }
                } else if ("max".equals(keepAliveParm[0])) {
                    max = Short.parseShort(keepAliveParm[1]);
                }
            }
        } catch (Exception e) {}
        ((long[]) objs[3])[0] = System.currentTimeMillis() + expires;
        short[] state = (short[]) objs[4];
        // Without max, each return to the pool costs one use. A fresh entry starts at 0 and gets
        // 100, then 99, 98 and so on with later returns.
        if (max > 0) {
            state[0] = max;
        } else { // no max given
            if (state[0] > 0) { // reduce number of uses by one
                state[0]--;
            } else {
                state[0] = 100;
            }
        }
    }

    private static Object[] getPooled(String hostname) {
        return (Object[]) connectionPool.get(hostname);
    }

    private static void setIdle(Object[] objs) {
        if (objs == null) {
            return;
        }
        ((short[]) objs[4])[1] = 0;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Java erases T, so the cast is unchecked and the exception leaves unchanged. At each call
        // site T is inferred as RuntimeException, which lets an IOException escape methods that
        // declare no throws. The method never returns; writing "throw rethrow(t)" only tells the
        // compiler that the statement ends there.
        throw (T) thrown;
    }
}
