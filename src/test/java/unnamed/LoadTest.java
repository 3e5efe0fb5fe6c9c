/*
 * Starts an HTTP server on a free loopback port that serves a fixed table of pages, starts the
 * phone, then drives the program's Screen through openUrl, key presses and commands, and checks
 * each Document that a load produces. Every request is logged in HITS together with the Cookie it
 * carried, and every response sets the cookie "seen=<path without its leading slash>". A test can
 * therefore tell which page's load fetched a sub-resource. All tests share one Screen and its
 * history, so nearly every test loads its own page first and waits for it with waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages loaded from a server on 127.0.0.1 by the program's own classes: Screen, ScreenWindow, PageLoader, the parser. */
public class LoadTest {

    /**
     * A type of "redirect" makes the handler answer 302, with the body used as the Location.
     */
    private static final Hashtable PAGES = new Hashtable();  // path -> {content type, body}
    /**
     * Entries read "path cookie", where cookie is the request's first Cookie header, or "null"
     * when none was sent; e.g. "/b.html seen=r" after the redirect from /r. The handler threads
     * append while the test thread reads.
     */
    private static final Vector HITS = new Vector();         // paths asked for, and the cookies sent with them
    private static String base;

    /**
     * Runs once for the class, so the server and the phone stay up across all tests.
     */
    @BeforeClass
    public static void serve() throws Exception {
        // The first link's href "r" is relative, so following it hits the /r redirect;
        // theFocusedLinkOpensItsPage depends on this order of links.
        page("/a.html", "text/html", "<html><head><title>Page A</title></head><body><p>First page.</p>"
                + "<a href=\"r\">to B</a> <a href=\"/c.html\">to C</a></body></html>");
        page("/r", "redirect", "/b.html");
        // A charset in the content type plus a non-ASCII character; the handler encodes this body
        // as UTF-8.
        page("/b.html", "text/html; charset=utf-8", "<title>Page B</title><p>Second page, \u00fcber</p><a href=\"a.html\">to A</a>");
        page("/i.html", "text/html", "<title>Image</title><p>An image: <img src=\"p.png\" alt=\"pic\"></p>");
        // ISO-8859-1 maps each byte 0-255 to one char and back, so the handler's ISO-8859-1
        // getBytes for "image" types restores the exact PNG bytes.
        page("/p.png", "image/png", new String(png(), "ISO-8859-1"));
        page("/s.html", "text/html", "<html><head><title>Styled</title><link rel=\"stylesheet\" type=\"text/css\""
                + " href=\"s.css\"></head><body><p>Red text from the linked sheet</p></body></html>");
        page("/s.css", "text/css", "p {color:#ff0000}");
        // The 1000px block is what makes initialWidth fall in 1000-1009 under Original width in
        // eachTextLayoutGivesItsPage.
        page("/w.html", "text/html", "<title>Wide</title><p>Text</p><div style=\"width:1000px\">A wide block</div><img src=\"p.png\">");
        StringBuffer lines = new StringBuffer("<title>Lines</title>");
        // Sixty long paragraphs, so every line has to wrap at a space within the view.
        for (int i = 0; i < 60; i++) {
            lines.append("<p>Line " + i + ": lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor</p>");
        }
        page("/lines.html", "text/html", lines.toString());
        // The root page, reached by open("#/about"), because the fragment is not part of the
        // request path.
        page("/", "text/html", "<title>Routes</title><a href=\"b.html\">to B</a>");
        // Yellow body with a 40px block tiled with p.png, whose pixels are all black.
        page("/bg.html", "text/html", "<title>Colours</title><body bgcolor=\"#ffff00\"><div style=\"height:40px;"
                + "background-image:url(p.png)\">tiled</div></body>");
        // Port 0 lets the system pick a free port; the backlog is 8.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", (HttpExchange x) -> {
            String path = x.getRequestURI().getPath();
            // Logged before the lookup, so requests that get a 404 and redirects are recorded too.
            HITS.addElement(path + " " + x.getRequestHeaders().getFirst("Cookie"));
            String[] p = (String[]) PAGES.get(path);
            // Set on every response, redirects and 404s included; "/i.html" gives "seen=i.html".
            x.getResponseHeaders().add("Set-Cookie", "seen=" + path.substring(1) + "; Path=/");
            if (p != null && p[0].equals("redirect")) {
                x.getResponseHeaders().set("Location", p[1]);
                x.sendResponseHeaders(302, -1);
                x.close();
                return;
            }
            // An unknown path gets a small "Nothing" page with status 404. Image bodies are turned
            // back into their raw bytes through ISO-8859-1; all other bodies are encoded as UTF-8.
            byte[] body = (p == null ? "<title>Nothing</title>" : p[1]).getBytes(p != null && p[0].startsWith("image") ? "ISO-8859-1" : "UTF-8");
            x.getResponseHeaders().set("Content-Type", p == null ? "text/html" : p[0]);
            // The byte count becomes the Content-Length; -1 on the redirect means no body.
            x.sendResponseHeaders(p == null ? 404 : 200, body.length);
            OutputStream out = x.getResponseBody();
            out.write(body);
            x.close();
        });
        server.start();
        // Built from the port actually bound, since 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The phone starts only once the server is listening and base is known.
        Phone.start();
        // Static settings shared by every test in the class, fixed before any page is loaded.
        Screen.pageBackground = 0xFFFFFF;
        SettingsStore.colorTable[141] = 0;
    }

    private static void page(String path, String type, String body) {
        PAGES.put(path, new String[] {type, body});
    }

    /**
     * A 30x20 TYPE_INT_RGB image that is never drawn on, so every pixel is 0, i.e. black; the
     * image and background tests check against these sizes and that colour.
     */
    private static byte[] png() throws Exception {
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(bi, "png", out);
        return out.toByteArray();
    }

    /**
     * Re-read on each call, because commands can change which window is active.
     */
    private static ScreenWindow window() {
        return Screen.getScreen().activeWindow();
    }

    /** The page shown once its load is over and its title is title. */
    private static Document waitFor(String title) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s in all. Both conditions are needed: the
        // previous page can still be shown with its own title while the new load is busy. On
        // timeout the assert below fails and shows the title that was actually reached.
        for (int i = 0; i < 200 && (window().isBusy() || !title.equals(window().getDocument().getTitle())); i++) {
            Thread.sleep(50);
        }
        Document d = window().getDocument();
        assertEquals(title, d.getTitle());
        return d;
    }

    private static Document open(String path, String title) throws InterruptedException {
        Screen.getScreen().openUrl(base + path);
        return waitFor(title);
    }

    private static void press(int key) {
        Screen.getScreen().keyPressed(key);
    }

    @Test
    public void theAddressEntryOpensAPage() throws Exception {
        Screen screen = Screen.getScreen();
        // '5' brings up the address TextBox that Phone.shown returns.
        press('5');
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        box.setString(base.substring(7) + "/a.html");
        screen.commandAction(screen.okCommand, box);
        Document a = waitFor("Page A");
        assertSame("the main screen is back", screen, Phone.current());
        assertEquals(base + "/a.html", a.url);
        assertTrue("the page is laid out", a.isLaidOut() && a.baseHeight > 0);
        assertEquals("shown in the main window", screen.mainWindow, window());
    }

    @Test
    public void theFocusedLinkOpensItsPage() throws Exception {
        open("/a.html", "Page A");
        Screen screen = Screen.getScreen();
        press(screen.getKeyCode(Canvas.DOWN));
        // Down focuses the first link, whose href "r" is read back as "/r".
        assertEquals("/r", LayoutNode.readString(window().getDocument().getCursorBytes(), Document.linkLayout, 0));
        press(screen.getKeyCode(Canvas.FIRE));
        Document b = waitFor("Page B");
        assertEquals("the redirect is followed", base + "/b.html", b.url);
        // The cookie set by the 302 from /r is sent with the following request for /b.html.
        assertTrue("with the cookie the server set", HITS.contains("/b.html seen=r"));
    }

    @Test
    public void aLinkWithAPortIsFollowed() throws Exception {
        // a page on port p / 10 links to this server's port p: the page's own address is where the link's begins
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)) / 10;
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        site.createContext("/", x -> {
            byte[] b = ("<title>Ports</title><a href=\"" + base + "/b.html\">to B</a>").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        site.start();
        Screen.getScreen().openUrl("http://127.0.0.1:" + port + "/");
        waitFor("Ports");
        press(Screen.getScreen().getKeyCode(Canvas.DOWN));
        press(Screen.getScreen().getKeyCode(Canvas.FIRE));
        // Stopping the first site after the link fires does not matter, because /b.html is served
        // by the main server.
        site.stop(0);
        assertEquals(base + "/b.html", waitFor("Page B").url);
    }

    @Test
    public void aPageWithARouteInItsFragmentKeepsItsHostForItsLinks() throws Exception {
        // Requests base + "#/about"; the server sees path "/". The relative "b.html" must then
        // resolve to base + "/b.html".
        open("#/about", "Routes");
        press(Screen.getScreen().getKeyCode(Canvas.DOWN));
        press(Screen.getScreen().getKeyCode(Canvas.FIRE));
        assertEquals(base + "/b.html", waitFor("Page B").url);
    }

    /** A kept-alive socket that the server then ends is given up, so that the host's next one is kept and reused. */
    @Test
    public void aKeptAliveSocketTheServerEndsIsReplacedInThePool() throws Exception {
        ServerSocket s = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        // Written by the server threads and read by the test thread after s.close.
        int[] n = new int[2];  // sockets accepted, pages answered (the second without Keep-Alive)
        // The accept loop ends when s.close makes accept throw.
        new Thread(() -> {
            try {
                while (true) {
                    Socket c = s.accept();
                    n[0]++;
                    // One thread per connection keeps reading requests until the client closes it.
                    new Thread(() -> {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            for (String line; (line = in.readLine()) != null; ) {
                                // A blank line ends a request's headers, and each request gets the
                                // next title "Kept 1", "Kept 2", and so on.
                                if (line.isEmpty()) {
                                    byte[] b = ("<title>Kept " + ++n[1] + "</title>").getBytes();
                                    // Only the second answer lacks "Connection: Keep-Alive".
                                    c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + b.length
                                            + (n[1] == 2 ? "" : "\r\nConnection: Keep-Alive") + "\r\n\r\n").getBytes());
                                    c.getOutputStream().write(b);
                                }
                            }
                        } catch (IOException e) {
                        }
                    }).start();
                }
            } catch (IOException e) {
            }
        }).start();
        for (int i = 1; i <= 4; i++) {
            Screen.getScreen().openUrl("http://127.0.0.1:" + s.getLocalPort() + "/");
            waitFor("Kept " + i);
        }
        s.close();
        // Expected trace: load 1 opens socket one and load 2 reuses it. Answer 2 has no
        // Keep-Alive, so load 3 opens socket two, which load 4 reuses: two accepts in all.
        assertEquals("the fourth page comes over the socket of the third", 2, n[0]);
    }

    @Test
    public void backAndForwardWalkTheWindowsHistory() throws Exception {
        Document a = open("/a.html", "Page A");
        Document b = open("/b.html", "Page B");
        // '0' is back, '2' forward, '4' refresh.
        press('0');
        assertSame("back shows the page before", a, window().getDocument());
        press('2');
        assertSame("forward shows it again", b, window().getDocument());
        press('4');
        Document again = waitFor("Page B");
        assertTrue("refresh loads the page anew in its place", again != b);
        press('0');
        // After refreshing B, back still reaches A, so the reload replaced B rather than adding a
        // history entry.
        assertSame(a, window().getDocument());
    }

    @Test
    public void anImageGoesIntoThePagesImageTable() throws Exception {
        Document d = open("/i.html", "Image");
        // The cookie from i.html's response shows the image was requested after the page.
        assertTrue(HITS.contains("/p.png seen=i.html"));
        Image img = d.controller.getImage(0);
        assertNotNull("the image bytes are in and decode", img);
        assertEquals(30, img.getWidth());
        assertEquals(20, img.getHeight());
    }

    @Test
    public void aLinkedStyleSheetStylesThePage() throws Exception {
        Document d = open("/s.html", "Styled");
        assertTrue(HITS.contains("/s.css seen=s.html"));
        // An offscreen canvas covering the page's width and its top 60 pixels, drawn through a
        // single region.
        Image img = Image.createImage(d.width, 60);
        Vector regions = new Vector();
        regions.addElement(new int[] {0, 0, d.width, 60});
        d.drawNodes(new Painter(img.getGraphics()), regions);
        int[] rgb = new int[d.width * 60];
        img.getRGB(rgb, 0, d.width, 0, 0, d.width, 60);
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Counts only exact 0xFF0000 pixels; more than 20 means the text was painted in the
            // sheet's colour.
            red += (rgb[i] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        assertTrue("the text is painted in the sheet's red", red > 20);
    }

    @Test
    public void eachTextLayoutGivesItsPage() throws Exception {
        Screen screen = Screen.getScreen();
        open("/w.html", "Wide");
        screen.runCommand((byte) 57);  // Original width: the page is as wide as its widest block, with an overview
        Document d = waitFor("Wide");
        assertTrue(d.initialWidth >= 1000 && d.initialWidth < 1010);
        press('#');
        assertTrue("# shows the overview", d.isOverview());
        press('#');
        screen.runCommand((byte) 58);  // Fit to screen: the block is narrowed to the screen
        assertEquals(d.width, waitFor("Wide").initialWidth);
        // Cleared so the indexes below count only the Text only and Fit loads.
        HITS.removeAllElements();
        screen.runCommand((byte) 56);  // Text only: no images
        waitFor("Wide");
        screen.runCommand((byte) 58);
        waitFor("Wide");
        for (int i = 0; i < 50 && !HITS.contains("/p.png seen=w.html"); i++) {
            Thread.sleep(20);
        }
        assertTrue("the images come back", HITS.contains("/p.png seen=w.html"));
        // Text only logs /w.html at index 0. Had it fetched p.png, that would sit at index 1
        // instead of the Fit load's /w.html.
        assertTrue("none in Text only", ((String) HITS.elementAt(1)).startsWith("/w.html"));
    }

    /** A line that ends at a space takes no room for it: lines of words wrap within the view, which stays the page's width. */
    @Test
    public void linesOfWordsKeepThePageAsWideAsTheView() throws Exception {
        Document d = open("/lines.html", "Lines");
        // The wrapped lines must not widen the page beyond its view.
        assertEquals(d.width, d.initialWidth);
    }

    @Test
    public void aBackgroundImageIsTiledAndTheBodysColourFillsTheView() throws Exception {
        open("/bg.html", "Colours");
        // The background image loads after the page, so this waits up to 50 x 20 ms for its
        // request.
        for (int i = 0; i < 50 && !HITS.contains("/p.png seen=bg.html"); i++) {
            Thread.sleep(20);
        }
        Screen screen = Screen.getScreen();
        Image img = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paintContent(new Painter(img.getGraphics()));
        int[] p = new int[2];
        img.getRGB(p, 0, 1, 80, Screen.offsets[1] + 10, 1, 1);           // the block: the image (black) repeated
        img.getRGB(p, 1, 1, 10, Screen.bounds[0] - 5, 1, 1);            // below the page's last line: the body's colour
        assertEquals(0, p[0] & 0xFFFFFF);
        assertEquals(0xFFFF00, p[1] & 0xFFFFFF);
    }

    @Test
    public void noAnswerAnd404GiveTheErrorPageAndTheProgramGoesOn() throws Exception {
        // Binding and then closing a port leaves a port where nothing answers.
        ServerSocket s = new ServerSocket(0);
        int closed = s.getLocalPort();
        s.close();
        String url = "http://127.0.0.1:" + closed + "/";
        Screen.getScreen().openUrl(url);
        // The error page keeps the requested URL.
        assertEquals(url, waitFor(Strings.get(101)).url);
        // The 404 shows the program's error title, not the "Nothing" title of the server's body.
        Document d = open("/missing.html", Strings.get(103) + "404 Not Found");
        assertEquals(base + "/missing.html", d.url);
        // A normal load still works after both failures.
        open("/b.html", "Page B");
    }
}
