/*
 * Drives the download manager's cloud section through key presses. It runs against a local
 * CloudServer and a small HTTP server that serves one fixed 30000-byte file. The static setup
 * points the webclient.cloud property at the cloud server, starts the phone, and empties and sets
 * the download folder, so every test shares one Screen and one task list. A test opens the section
 * with cloudSection, adds a link through an ext:dwo_new address, then polls the section's rows
 * with await until the task reaches a given state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CloudServer;

/** The cloud section of the download manager as the program hosts it, against the replacement cloud server. */
public class CloudTest {

    /**
     * The bytes served at /f.bin, compared after the cloud fetch and after the phone download.
     * They are filled in start with i*13 cast to byte: byte 20 is 260, which wraps to 4.
     */
    private static final byte[] FILE = new byte[30000];
    private static CloudServer cloud;
    private static int port;
    private static String web;
    private static Screen screen;

    @BeforeClass
    public static void start() throws Exception {
        cloud = new CloudServer();
        // Port 0 lets the server pick a free port. The port is kept so
        // withTheServerStoppedTheTaskFails can restart a server at the same address the property
        // names.
        port = cloud.start(0);
        // Set before the phone starts or any section opens. The /uclx path reappears in the file
        // URLs the cloud hands back, as the first test checks.
        System.setProperty("webclient.cloud", "127.0.0.1:" + port + "/uclx");
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 13);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/f.bin", x -> {
            x.sendResponseHeaders(200, FILE.length);
            x.getResponseBody().write(FILE);
            x.close();
        });
        http.start();
        web = "http://127.0.0.1:" + http.getAddress().getPort();
        Phone.start();
        screen = Screen.getScreen();
        // Emptied so a download named f.bin does not meet a file left by an earlier run.
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/cl");
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        DownloadScreen.downloadFolder = "/c/cl/";  // the download folder, chosen before
    }

    /** The download manager with its cloud section open, as the keys open it. */
    private static DownloadScreen cloudSection() throws Exception {
        screen.openUrl("ext:dws");
        // Presses DOWN at most 15 times until header3 holds, then FIRE opens that section. It then
        // waits up to 5 s (100 × 50 ms) for an active session.
        for (int i = 0; i < 15 && !header3(); i++) {
            screen.handleKey(screen.getKeyCode(Canvas.DOWN));
        }
        screen.handleKey(screen.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < 100 && !DownloadScreen.hasActiveSession(); i++) {
            Thread.sleep(50);
        }
        return screen.downloads;
    }

    private static boolean header3() {
        Document d = screen.activeWindow().getDocument();
        byte[] row = d.getCursorBytes();
        // Compares the focused row's first byte, and the first byte of the pending object its
        // index field points to, with fixed values. The tests take this as the section's header
        // having the focus. It returns false when no row is focused.
        return row != null && row[0] == 56 && ((byte[]) d.pendingObjects.elementAt(LayoutNode.readField(row, ScreenWindow.indexKey, 0)))[0] == 3;
    }

    /** The cloud task titled title listed in the section shown, or null. */
    private static DownloadTask listed(String title) {
        Vector rows = screen.activeWindow().getDocument().pendingObjects;
        for (int j = 0; j < rows.size(); j++) {
            // Only rows whose pending object is an int[] carry a task id, at index 0; other rows
            // give null. A task matches only with kind 1 and exactly this title.
            DownloadTask h = rows.elementAt(j) instanceof int[] ? find(((int[]) rows.elementAt(j))[0]) : null;
            if (h != null && h.kind == 1 && title.equals(h.title)) {
                return h;
            }
        }
        return null;
    }

    /** Waits (30 s at most: the poll is every 20 s) until the task titled title is listed in state (-1: is gone). */
    private static DownloadTask await(String title, int state) throws Exception {
        DownloadTask h = listed(title);
        // Up to 300 sleeps of 100 ms. With state -1 the loop stops once no such task is listed, so
        // null is then the success case. On timeout it returns the task in its last state, or
        // null.
        for (int i = 0; i < 300 && (h == null ? state != -1 : h.state != state); i++) {
            Thread.sleep(100);
            h = listed(title);
        }
        return h;
    }

    private static DownloadTask find(int id) {
        for (int i = 0; i < DownloadScreen.tasks.size(); i++) {
            DownloadTask h = (DownloadTask) DownloadScreen.tasks.elementAt(i);
            if (h.id == id) {
                return h;
            }
        }
        return null;
    }

    private static void focus(DownloadScreen ds, String title) throws Exception {
        // Presses DOWN at most 15 times; the assertion fails the test if the title never takes the
        // focus.
        for (int i = 0; i < 15 && (ds.currentItem() == null || !title.equals(ds.currentItem().title)); i++) {
            screen.handleKey(screen.getKeyCode(Canvas.DOWN));
        }
        assertEquals(title, ds.currentItem().title);
    }

    @Test
    public void aLinkIsFetchedByTheCloudDownloadedToThePhoneAndDeleted() throws Exception {
        DownloadScreen ds = cloudSection();
        screen.openUrl("ext:dwo_new:0|" + Url.encode(web + "/f.bin") + "|f.bin|0||");
        // Listed as soon as the ext address is opened, before any poll has run.
        assertTrue("listed at once", listed("f.bin") != null);
        DownloadTask done = await("f.bin", 4);  // the 20-second poll brings the server's state
        assertTrue(done.url.endsWith("/uclx/file/" + done.getPhotoId() + "/f.bin"));
        // The address the cloud hands back serves the same bytes as the original link.
        assertArrayEquals(FILE, StringUtil.readAll(new URL(done.url).openStream(), -1, 2048));

        focus(ds, "f.bin");
        ds.runCommand((byte) 4);  // Download to phone
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/cl/f.bin");
        // Waits up to 10 s (100 × 100 ms) for the file to reach its full length.
        for (int i = 0; i < 100 && (!f.exists() || f.length() < FILE.length); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(FILE, Files.readAllBytes(f.toPath()));

        // The section is opened again and the task awaited in state 4 before it is focused for
        // deletion.
        ds = cloudSection();
        await("f.bin", 4);
        focus(ds, "f.bin");
        ds.runCommand((byte) 13);  // Delete, confirmed
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Phone.shown(List.class);
        // getCommands is not public, so reflection reads the confirmation's commands; the first
        // one is taken as OK.
        ds.commandAction((Command) ((Vector) m.invoke(Phone.current())).elementAt(0), Phone.current());  // OK
        assertNull(await("f.bin", -1));
    }

    @Test
    public void withNoTaskFocusedDownloadToPhoneAndRenewDoNothing() throws Exception {
        DownloadScreen ds = cloudSection();
        assertTrue("the section's header has the focus", header3() && ds.currentItem() == null);
        int listed = DownloadScreen.tasks.size();
        ds.runCommand((byte) 4);  // Download to phone
        ds.runCommand((byte) 5);  // Renew
        assertTrue(header3());
        assertEquals(listed, DownloadScreen.tasks.size());
    }

    @Test
    public void withTheServerStoppedTheTaskFails() throws Exception {
        cloudSection();
        cloud.stop();
        try {
            screen.openUrl("ext:dwo_new:0|" + Url.encode(web + "/g.bin") + "|g.bin|0||");
            // With the cloud server down, the new link's task has to reach state 9, the case the
            // test's name calls failing.
            assertEquals(9, await("g.bin", 9).state);
        } finally {
            // Restarted even when the assertion fails, on the saved port, because the
            // webclient.cloud property still names that address for the class's other tests.
            cloud = new CloudServer();
            cloud.start(port);
        }
    }
}
