/*
 * Replacement for the vendor's share service (NavTools.urls[3]: "Share" of a download in the download manager), for
 * runs and tests on this machine; not part of the phone code. One Java SE HTTP server on 127.0.0.1:<port>:
 *   GET|POST /share   resource_title, resource_url (URL-encoded once more by the phone), x_back (a page to go back
 *                     to, may be empty): records the share and answers the share page: the resource as a link and a
 *                     form to send it to a friend
 *   GET|POST /send    id, to, msg: puts share <id> with the message into the inbox of <to>; answers a confirmation
 *   GET /inbox?to=<name>   the shares sent to <name>, each a link to its resource
 *   GET /             every share so far, newest first, each a link to its resource
 * Run: java -cp target/classes stubs.ShareServer [port] (default 8767) and start the MIDlet with
 * -Dwebclient.share=127.0.0.1:<port>. Each request is logged on standard output.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShareServer {

    private final List<String[]> shares = new ArrayList<>();           // {title, url}, by id
    private final Map<String, List<String[]>> inboxes = new HashMap<>(); // to -> {share id, message}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8767);
        System.out.println("ShareServer: http://127.0.0.1:" + server.getAddress().getPort() + "/share");
    }

    /** Starts the service on 127.0.0.1:port (0 = any free port). */
    public static HttpServer start(int port) throws IOException {
        ShareServer s = new ShareServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", x -> {
            try {
                s.handle(x);
            } finally {
                x.close();
            }
        });
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = params(x);
        StringBuilder page = new StringBuilder();
        if (path.equals("/share") && q.containsKey("resource_url")) {
            String title = q.getOrDefault("resource_title", ""), url = URLDecoder.decode(q.get("resource_url"), "UTF-8");
            shares.add(new String[] {title, url});
            int id = shares.size() - 1;
            page.append(head("Share " + title)).append("<p>").append(link(shares.get(id))).append("</p>")
                    .append("<form action=\"/send\" method=\"post\"><input type=\"hidden\" name=\"id\" value=\"")
                    .append(id).append("\">To: <input name=\"to\"><br>Message: <input name=\"msg\"><br>")
                    .append("<input type=\"submit\" value=\"Send\"></form>");
            String back = q.get("x_back");
            if (back != null && back.length() > 0) {
                page.append("<p><a href=\"").append(esc(back)).append("\">Back</a></p>");
            }
        } else if (path.equals("/send") && q.containsKey("to") && index(q.get("id")) >= 0) {
            String to = q.get("to").trim();
            inboxes.computeIfAbsent(to, k -> new ArrayList<>()).add(new String[] {q.get("id"), q.getOrDefault("msg", "")});
            page.append(head("Sent")).append("<p>").append(link(shares.get(index(q.get("id"))))).append(" was sent to ")
                    .append(esc(to)).append(".</p>");
        } else if (path.equals("/inbox")) {
            page.append(head("Inbox")).append("<ul>");
            for (String[] m : inboxes.getOrDefault(q.getOrDefault("to", ""), new ArrayList<>())) {
                page.append("<li>").append(link(shares.get(index(m[0])))).append(" ").append(esc(m[1])).append("</li>");
            }
            page.append("</ul>");
        } else if (path.equals("/")) {
            page.append(head("Shares")).append("<ul>");
            for (int i = shares.size() - 1; i >= 0; i--) {
                page.append("<li>").append(link(shares.get(i))).append("</li>");
            }
            page.append("</ul>");
        } else {
            send(x, 404, head("Not Found") + "<p>" + esc(path) + " is not a share service address or lacks its fields.</p>");
            return;
        }
        send(x, 200, page.toString());
    }

    private int index(String id) {
        try {
            int i = Integer.parseInt(id);
            return i < shares.size() ? i : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The query's and the urlencoded body's fields. */
    private static Map<String, String> params(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getRawQuery();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        String body = bytes.toString("ISO-8859-1");
        Map<String, String> m = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String head(String title) {
        return "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>";
    }

    private static String link(String[] share) {
        return "<a href=\"" + esc(share[1]) + "\">" + esc(share[0].length() > 0 ? share[0] : share[1]) + "</a>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange x, int code, String html) throws IOException {
        byte[] body = (html + "</body></html>").getBytes("UTF-8");
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " " + code);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(code, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }
}
