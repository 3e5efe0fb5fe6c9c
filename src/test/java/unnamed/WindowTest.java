package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Browser windows: a link opened in a new window from the menu, the pop-up list (PopupMenu) switching and closing them,
 * next window stepping through them.
 */
public class WindowTest {

    private static Screen screen;

    private static void key(int action) {
        screen.handleKey(screen.getKeyCode(action));
    }

    /** The active window's page once it is title. */
    private static void waitFor(String title) throws Exception {
        // Polls for at most 200 × 25 ms = 5 s.
        for (int i = 0; i < 200 && (screen.activeWindow().isBusy() || !title.equals(screen.activeWindow().getDocument().getTitle())); i++) {
            Thread.sleep(25);
        }
        assertEquals(title, screen.activeWindow().getDocument().getTitle());
    }

    /** The focus moved (down, else up) to the list's row of type (50 title, 49 close mark) for window i. */
    private static void focus(PopupMenu list, int type, int i) {
        // Up to ten DOWNs, then UP again, so a row within ten on either side is found. The current
        // row is checked before any key.
        for (int n = 0; n < 20; n++) {
            byte[] row = list.page.getCursorBytes();
            Object data = list.page.pendingObjects.elementAt(LayoutNode.readField(row, ScreenWindow.indexKey, 0));
            // A close mark row holds the window's Integer index. A title row holds an Object[]
            // with the index at 0.
            if (row[0] == type && i == (type == 49 ? (Integer) data : (Integer) ((Object[]) data)[0])) {
                return;
            }
            key(n < 10 ? Canvas.DOWN : Canvas.UP);
        }
        throw new AssertionError("no row " + type + " for window " + i);
    }

    @Test
    public void aLinkOpensInANewWindowAndTheListSwitchesAndClosesWindows() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", x -> {
            byte[] b = (x.getRequestURI().getPath().equals("/a.html") ? "<title>A</title><p><a href=\"b.html\">to B</a>" : "<title>B</title><p>B").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        Phone.start();
        screen = Screen.getScreen();
        // Set to 0 so the digit keys below pick the menu entries their comments name.
        SettingsStore.menuGrid = 0;
        screen.pushPage(screen.mainWindow);
        int before = screen.windows.size();
        screen.openUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/a.html");
        waitFor("A");
        key(Canvas.DOWN);  // the link
        screen.handleKey(-6);
        screen.handleKey('6');  // Windows
        screen.handleKey('4');  // Open link in new window
        // Taken right after the key, before B has loaded, so it names the new window itself.
        ScreenWindow second = screen.activeWindow();
        waitFor("B");
        assertEquals(before + 1, screen.windows.size());
        assertTrue(second != screen.mainWindow);
        assertEquals("the first window keeps its page", "A", screen.mainWindow.getDocument().getTitle());

        screen.handleKey(-6);
        screen.handleKey('6');
        screen.handleKey('1');  // Window list
        PopupMenu list = PopupMenu.getInstance();
        assertTrue(list.active);
        byte[] row = list.page.getCursorBytes();
        assertEquals("the focus is on the current window's title", 50, row[0]);
        assertEquals(screen.windows.indexOf(second), ((Integer) ((Object[]) list.page.pendingObjects.elementAt(LayoutNode.readField(row, ScreenWindow.indexKey, 0)))[0]).intValue());
        screen.handleKey('1');  // a key of the page's menu does nothing while the list is open
        assertTrue(list.active);
        assertSame(screen, Phone.current());
        focus(list, 50, screen.windows.indexOf(screen.mainWindow));
        screen.handleKey(-6);  // Select
        assertFalse(list.active);
        assertSame(screen.mainWindow, screen.activeWindow());

        screen.runCommand((byte) 33);  // Downloads, then its Browser key: the window stack has the download window
        screen.runCommand((byte) 21);
        assertSame(screen.mainWindow, screen.activeWindow());
        screen.handleKey('6');  // next window: the windows of the list only
        assertSame(second, screen.activeWindow());
        screen.handleKey('6');
        assertSame(screen.mainWindow, screen.activeWindow());
        // A third press brings back the second window, so it is the one shown when it is closed
        // below.
        screen.handleKey('6');

        screen.runCommand((byte) 24);  // the list again: the close mark of the second window, the one shown
        focus(list, 49, screen.windows.indexOf(second));
        // Closing the window shown must show another window of the list, not the download window
        // on the stack.
        key(Canvas.FIRE);
        assertEquals(before, screen.windows.size());
        assertFalse(screen.windows.contains(second));
        assertSame("a window of the list is shown, not the download window", screen.mainWindow, screen.activeWindow());
        server.stop(0);
    }
}
