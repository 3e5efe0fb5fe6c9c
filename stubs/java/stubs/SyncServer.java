/*
 * Replacement for the vendor's bookmark sync service (u:bsc, BookmarkPage.sync), for runs and tests; not part of the
 * phone code. It keeps the union of the bookmark lists phones send and gives it back.
 *   POST /bsc?n=<piece>&of=<pieces>   piece n of the export (BookmarkPage.exportEntries: UTF-8 text, a header record,
 *                                     then records "id|parent id|title|url|direct" each ended by '`'); 200, empty.
 *                                     After the last piece the server keeps the union of the phone's list and the one
 *                                     it had: the phone's records, then those it kept that the phone has not (the same
 *                                     title and address in the same folder), with ids above the phone's. It answers
 *                                     the union in one line, coded as BookmarkPage.loadData reads it (base64 of the
 *                                     UTF-8 text; DecodingStream passes it as is).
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SyncServer {

    private String kept = "";                           // the union of the lists synced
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

    /** The union of the lists synced, as one export text. */
    public synchronized String kept() {
        return kept;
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
                kept = union(String.join("", incoming), kept);
                incoming = null;
                answer.append(Base64.getEncoder().encodeToString(kept.getBytes(StandardCharsets.UTF_8))).append('\n');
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

    /** The phone's list, then the records of kept that it has not, their ids (and folder ids) above the phone's. */
    static String union(String phone, String kept) {
        List<String[]> mine = records(phone), theirs = records(kept);
        Map<String, String> idOfKey = new HashMap<>(), ids = new HashMap<>();
        int next = 0;
        for (String[] r : mine) {
            idOfKey.put(key(r, mine, 0), r[0]);
            next = Math.max(next, Integer.parseInt(r[0]));
        }
        for (String[] r : theirs) {
            String id = idOfKey.get(key(r, theirs, 0));
            ids.put(r[0], id != null ? id : String.valueOf(++next));
        }
        StringBuilder out = new StringBuilder(phone);
        for (String[] r : theirs) {
            if (!idOfKey.containsKey(key(r, theirs, 0))) {
                out.append(ids.get(r[0])).append('|').append(ids.getOrDefault(r[1], "")).append('|').append(r[2])
                        .append('|').append(r[3]).append('|').append(r[4]).append('`');
            }
        }
        return out.toString();
    }

    /** The records "id|parent id|title|url|direct" of an export (the header and broken records left out). */
    private static List<String[]> records(String list) {
        List<String[]> out = new ArrayList<>();
        for (String r : list.split("`")) {
            String[] f = r.split("\\|", -1);
            if (f.length >= 5 && f[0].matches("\\d+")) {
                out.add(f);
            }
        }
        return out;
    }

    /** A record's folders, title and url: what matches it in another list. */
    private static String key(String[] r, List<String[]> list, int depth) {
        for (String[] p : list) {
            if (p[0].equals(r[1]) && depth < 16) {
                return key(p, list, depth + 1) + "/" + r[2] + "|" + r[3];
            }
        }
        return r[2] + "|" + r[3];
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
