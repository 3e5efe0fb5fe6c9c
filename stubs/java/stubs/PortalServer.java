/*
 * Replacement for the vendor's start-page ("portal.example"), push and ad servers, for runs and tests on this machine;
 * not part of the phone code. One Java SE HTTP server on 127.0.0.1:<port> that serves a folder:
 *   GET /            the start page: the folder's index.html if it has one, else a page built from the folder, with a
 *                    link to each of its .html/.htm/.wml files (StatusCanvas mode 1; Start browser of mode 3)
 *   GET /<file>      a file of the folder, with its content type by extension; 404 for anything else
 *   GET /push?id=<selected id>&v=<the phone's server version>   the update check of StatusCanvas mode 3
 *                    (PushService): 200 text/plain "key=value" lines, the server settings: version, csi (the ad
 *                    service's address prefix, NavTools.csiPrefix), maxad, and service=1 (the share service is on,
 *                    ServerSettings.serviceMode) when the server was given the share server's address; the
 *                    folder's push.txt if it has one
 *   GET /ad?1;<id>   the UC ad service (UCAD directives): always "no ad", 204 No Content
 * Run: java -cp target/classes stubs.PortalServer [port [folder [share host:port]]] (defaults 8765, the current
 * folder and no share server), and start
 * the MIDlet with -Dwebclient.portal=127.0.0.1:<port>. Each request is logged on standard output.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public final class PortalServer implements HttpHandler {

    private final File folder;
    private final String self;
    private final String share;

    private PortalServer(File folder, String self, String share) {
        this.folder = folder;
        this.self = self;
        this.share = share;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : ".").getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", new PortalServer(folder, "127.0.0.1:" + port, args.length > 2 ? args[2] : null));
        server.start();
        System.out.println("PortalServer: http://127.0.0.1:" + port + "/ serves " + folder);
    }

    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.equals("/ad")) {
                System.out.println("GET " + x.getRequestURI() + " 204 (no ad)");
                x.sendResponseHeaders(204, -1);
            } else if (path.equals("/push")) {
                File f = new File(folder, "push.txt");
                send(x, 200, "text/plain; charset=utf-8", f.isFile() ? Files.readAllBytes(f.toPath())
                        : ("version=1\ncsi=http://" + self + "/ad?\nmaxad=3\n" + (share != null ? "service=1\n" : "")).getBytes("UTF-8"));
            } else if (path.equals("/") && !new File(folder, "index.html").isFile()) {
                send(x, 200, "text/html; charset=utf-8", startPage().getBytes("UTF-8"));
            } else {
                File f = new File(folder, path.equals("/") ? "index.html" : path.substring(1)).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(folder.getPath() + File.separator)) {
                    send(x, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
                } else {
                    send(x, 404, "text/html; charset=utf-8", ("<html><head><title>404 Not Found</title></head><body><h1>"
                            + "Not Found</h1><p>" + path + " is not on this server.</p></body></html>").getBytes("UTF-8"));
                }
            }
        } finally {
            x.close();
        }
    }

    /** The start page: a link to each page of the folder. */
    private String startPage() {
        StringBuilder sb = new StringBuilder("<html><head><title>Start</title></head><body><h1>Start</h1><p>Pages on "
                + self + ":</p><ul>");
        String[] names = folder.list();
        Arrays.sort(names);
        for (String n : names) {
            if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".wml")) {
                sb.append("<li><a href=\"/").append(n).append("\">").append(n).append("</a></li>");
            }
        }
        return sb.append("</ul></body></html>").toString();
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "wml": return "text/vnd.wap.wml; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " " + code);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }
}
