/*
 * Serves three pages from a local HTTP server, starts the phone once and then drives the browser's
 * Screen through key codes and commands in select-text mode. start() sets the static screen and
 * base URL that both tests share. Each test opens its page through open(), which waits until the
 * window is idle and shows the expected title. Arrow and fire keys go through key(), which runs
 * each press on the display's event thread and waits for it, so every press has taken effect
 * before the next step or assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Select-text mode (TextSelection) driven by keys through Screen, its menu and what its commands do. */
public class SelectionTest {

    /**
     * Set once in start() before any test runs and shared by both tests.
     */
    private static Screen screen;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built; 8 is
        // the backlog of queued connections.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            StringBuffer sb = new StringBuffer();
            // 120 paragraphs give enough text for the second test's selection to reach the
            // screen's selection limit.
            for (int i = 0; i < 120; i++) {
                sb.append("<p>line ").append(i).append(" of a long text to select past its limit</p>");
            }
            // The link text on /a.html is this server's own /c.html address, so selecting that
            // text yields a full URL. Every other path, b.html and c.html included, gets page C.
            String body = p.equals("/a.html") ? "<title>A</title><p><a href=\"b.html\">" + base + "/c.html</a> is an address</p>"
                    : p.equals("/long.html") ? "<title>Long</title>" + sb : "<title>C</title><p>page C";
            // The Content-Length sent in the headers must be the byte count, so the body is
            // encoded first.
            byte[] b = body.getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // The handler reads base only when a request arrives, which is after this assignment.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone.start();
        screen = Screen.getScreen();
    }

    private static Document open(String path, String title) throws Exception {
        screen.openUrl(base + path);
        ScreenWindow w = screen.activeWindow();
        // Polls every 50 ms, for about 10 seconds at most; on a timeout the assert below fails
        // with a title mismatch.
        for (int i = 0; i < 200 && (w.isBusy() || !title.equals(w.getDocument().getTitle())); i++) {
            Thread.sleep(50);
        }
        assertEquals(title, w.getDocument().getTitle());
        return w.getDocument();
    }

    /** Keys on the event thread, as the phone delivers them: never while the screen paints (paint marks the selection). */
    private static void key(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // A null result wraps the Runnable; get() blocks until the event thread has run it and
            // rethrows any failure from it.
            FutureTask<Object> k = new FutureTask<Object>(() -> screen.handleKey(screen.getKeyCode(action)), null);
            WebClient.instance.display.callSerially(k);
            k.get();
        }
    }

    /** The focused link's text selected from its start: select-text mode, Mark, then right over its characters. */
    private static String selectLink(int chars) throws Exception {
        open("/a.html", "A");
        // One DOWN puts focus on the page's only link before the mode starts, so the selection
        // begins at the link text.
        key(Canvas.DOWN, 1);
        screen.runCommand((byte) 89);
        // This soft key goes to handleKey directly on the test thread, unlike the arrows, which
        // are sent through key().
        screen.handleKey(-6);  // Mark
        key(Canvas.RIGHT, chars);
        return TextSelection.getInstance().getSelectedText();
    }

    @Test
    public void anAddressIsSelectedWithKeysCopiedAndOpened() throws Exception {
        String url = base + "/c.html";
        assertEquals(url, selectLink(url.length()));
        screen.handleKey(-6);  // Use: the selection's menu
        key(Canvas.FIRE, 1);   // Copy
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        assertEquals(url, box.getString());
        // Confirming the copy box through okCommand is what ends select-text mode, as the next
        // assert checks.
        screen.commandAction(screen.okCommand, box);
        assertTrue("the selection ends", !TextSelection.getInstance().isActive());
        // A second selection over the same link, this time for the Open path.
        assertEquals(url, selectLink(url.length()));
        screen.handleKey(-6);
        key(Canvas.DOWN, 1);
        key(Canvas.FIRE, 1);   // Open
        for (int i = 0; i < 100 && !"C".equals(screen.activeWindow().getDocument().getTitle()); i++) {
            Thread.sleep(50);
        }
        // The link's own href, b.html, would also load page C, so only the URL shows that the
        // selected text was opened as an address.
        assertEquals(url, screen.activeWindow().getDocument().url);
    }

    @Test
    public void aSelectionStopsAtItsLimitWithItsMessageAndStaysUsable() throws Exception {
        open("/long.html", "Long");
        screen.runCommand((byte) 89);
        screen.handleKey(-6);  // Mark
        // 100 DOWN presses over 120 lines push past the limit; the screen stops the selection and
        // sets its note.
        key(Canvas.DOWN, 100);
        String text = TextSelection.getInstance().getSelectedText();
        assertEquals(Strings.get(455), screen.note);
        // The length must fall within 100 characters below Screen.selectionLimit() and not above
        // it; the failure message is the actual length.
        assertTrue(text.length() + "", text.length() > Screen.selectionLimit() - 100 && text.length() <= Screen.selectionLimit());
        assertEquals(Strings.get(57), screen.activeWindow().getLeftCommand().getLabel());
        key(Canvas.UP, 3);  // shrinking is allowed
        assertTrue(TextSelection.getInstance().getSelectedText().length() < text.length());
        screen.handleKey(-7);  // Cancel
    }
}
