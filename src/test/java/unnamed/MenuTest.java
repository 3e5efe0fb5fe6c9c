package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main options menu (Menu mode 0) as Screen builds and shows it, driven by keys; its commands on a test server's pages. */
public class MenuTest {

    /**
     * Vector is synchronized: the server thread adds paths while the test thread reads them.
     */
    private static final Vector HITS = new Vector();
    private static Screen screen;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; base records the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            HITS.addElement(p);
            if (p.equals("/slow.html")) {
                // The four-second delay keeps the window busy long enough for Stop to be pressed
                // before the page arrives.
                StringUtil.sleep(4000);
            }
            byte[] b = ("<title>" + p.substring(1) + "</title><body><p>page " + p).getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone.start();
        screen = Screen.getScreen();
        SettingsStore.menuGrid = 0;  // menus as lists
        screen.pushPage(screen.mainWindow);
    }

    private static Document shown() {
        return screen.activeWindow().getDocument();
    }

    /** The page named name shown once loaded. */
    private static Document waitFor(String name) throws Exception {
        // The wait is bounded at 200 x 25 ms = 5 s. Checking isBusy matters on a refresh, where
        // the old page already has the awaited title.
        for (int i = 0; i < 200 && (screen.activeWindow().isBusy() || !name.equals(shown().getTitle())); i++) {
            Thread.sleep(25);
        }
        assertEquals(name, shown().getTitle());
        return shown();
    }

    /** Keys: digits pick entries of the open menu level (or run a shortcut), -6/-7 are the soft keys. */
    private static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            // Any other character is sent as its own code, so '4' arrives as key code 52.
            screen.handleKey(c == 'L' ? -6 : c == 'R' ? -7 : c);
        }
    }

    @Test
    public void theMenuOpensFromTheLeftSoftKeyAndItsCommandsReachTheirActions() throws Exception {
        screen.openUrl(base + "/a.html");
        Document a = waitFor("a.html");
        screen.openUrl(base + "/b.html");
        Document b = waitFor("b.html");
        keys("L");
        assertNotNull("open", screen.shownMenu(screen.mainWindow));
        keys("4");  // Back
        assertNull("closed by its command", screen.shownMenu(screen.mainWindow));
        assertSame(a, shown());
        keys("L5");  // Forward
        assertSame(b, shown());
        keys("L3");  // Refresh
        // A different Document and a fresh request for /b.html show the page was fetched again,
        // not reused.
        assertTrue("loaded anew", waitFor("b.html") != b && HITS.lastElement().equals("/b.html"));
        keys("L5");  // Forward: disabled at the end of the history, the menu stays
        assertNotNull(screen.shownMenu(screen.mainWindow));
        keys("R2");  // the shortcut of Forward: disabled too
        assertEquals("b.html", shown().getTitle());
        keys("L81");  // Tools, Downloads
        assertSame(screen.homeWindow, screen.activeWindow());
        keys("R");  // the download window's Browser
        assertSame(screen.mainWindow, screen.activeWindow());
        keys("L82");  // Tools, File browser
        assertTrue(screen.activeWindow().binding instanceof FileBrowser);
        keys("R");  // its Back (at the roots)
        assertSame(screen.mainWindow, screen.activeWindow());
        keys("1");  // the shortcut of Bookmarks
        assertTrue(screen.activeWindow().module() instanceof BookmarkPage);
        keys("R");
        assertSame(screen.mainWindow, screen.activeWindow());
        screen.openUrl(base + "/slow.html");
        // Stop is pressed while slow.html is still delayed, so the previous page must remain.
        keys("L71");  // Page, Stop
        assertFalse(screen.mainWindow.isBusy());
        assertEquals("b.html", shown().getTitle());
    }

    /** Night mode and day mode (Tools, Settings): the theme's text colour reaches the pages loaded after it. */
    @Test
    public void nightModeColoursThePagesLoadedAfterIt() throws Exception {
        // The screen and SettingsStore are shared by all tests; the test ends in day mode (L852)
        // so the others see the usual theme.
        keys("L851");
        assertEquals(1, SettingsStore.currentTheme);
        screen.openUrl(base + "/night.html");
        assertTrue("night text", pixels(waitFor("night.html"), SettingsStore.colorTable[141]) > 0);
        keys("L852");
        screen.openUrl(base + "/day.html");
        assertTrue("day text", pixels(waitFor("day.html"), SettingsStore.colorTable[141]) > 0);
    }

    /** A menu level holds at most nine rows, each picked by its digit: Tools, Passwords, Always remember; Settings' ninth, Restore defaults. */
    @Test
    public void theDigitsPickEveryEntryOfToolsAndSettings() {
        keys("L862");
        assertEquals(1, SettingsStore.cacheMode);
        // Set to something other than 3 first, so the assertion shows the command actually changed
        // it.
        SettingsStore.imageMode = 1;
        keys("L859");
        assertEquals(3, SettingsStore.imageMode);
    }

    /** The pixels of the painted page of colour c. */
    private static int pixels(Document d, int c) {
        int[] rgb = Phone.pixels(d);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off so colours compare as 0xRRGGBB.
            n += (rgb[i] & 0xFFFFFF) == c ? 1 : 0;
        }
        return n;
    }
}
