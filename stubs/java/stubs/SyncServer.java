/*
 * Replacement for the vendor's bookmark sync service (u:bsc, BookmarkPage.sync), for runs and tests; not part of the
 * phone code. It keeps the bookmark list a phone sends and gives it back.
 *   POST /bsc?n=<piece>&of=<pieces>   piece n of the export (BookmarkPage.exportEntries: UTF-8 text, a header record,
 *                                     then records "id|parent id|title|url|direct" each ended by '`'); 200, empty.
 *                                     After the last piece the server keeps the whole list (in place of the one it
 *                                     had) and answers it: one piece a line, each coded as BookmarkPage.loadData
 *                                     reads it (base64 of the UTF-8 text; DecodingStream passes it as is).
 * Pieces out of order, or a last piece before the first, get 400. Each exchange is logged on standard output.
 * Run: java -cp target/classes stubs.SyncServer [port] (default 8770), and start the MIDlet with
 * -Dwebclient.sync=127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class SyncServer {

    private List<String> kept = new ArrayList<>();      // the list last synced, as its pieces
    private List<String> incoming;                      // the pieces of the sync in progress
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = new SyncServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8770);
        System.out.println("SyncServer: bookmark sync on http://127.0.0.1:" + port + "/bsc");
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/bsc", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The list kept, as the text of its pieces joined. */
    public synchronized String kept() {
        return String.join("", kept);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String q = x.getRequestURI().getRawQuery();
        int n = param(q, "n"), of = param(q, "of");
        String piece = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
        int code = 200;
        StringBuilder answer = new StringBuilder();
        if (!"POST".equals(x.getRequestMethod()) || n < 0 || n >= of || n > 0 && (incoming == null || incoming.size() != n)) {
            code = 400;
        } else {
            if (n == 0) {
                incoming = new ArrayList<>();
            }
            incoming.add(piece);
            if (n == of - 1) {
                kept = incoming;
                incoming = null;
                for (String p : kept) {
                    answer.append(Base64.getEncoder().encodeToString(p.getBytes(StandardCharsets.UTF_8))).append('\n');
                }
            }
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " " + piece.length() + " chars -> " + code);
        byte[] body = answer.toString().getBytes(StandardCharsets.US_ASCII);
        x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static int param(String query, String name) {
        for (String p : (query == null ? "" : query).split("&")) {
            if (p.startsWith(name + "=")) {
                try {
                    return Integer.parseInt(p.substring(name.length() + 1));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
