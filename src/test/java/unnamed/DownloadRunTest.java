/*
 * Runs real downloads through the program against an in-process HTTP server and checks the saved
 * bytes in MicroEmulator's file system. The server serves /p.html with a cookie and one link. Any
 * path under /f/ gets bytes derived from the path; the server honours a Range start, names the
 * file from the query through Content-Disposition and records each request in HITS. While hold is
 * armed, a whole-file answer stops after 64 KB. Tests add tasks through a page link or through
 * add, then poll DownloadScreen.tasks with await and compare each file with body.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloads run by PageLoader from a server on 127.0.0.1 (it honours Range) into a folder of MicroEmulator's file
 * system: a file linked from a page, Content-Disposition names, pause and resume through the download manager.
 */
public class DownloadRunTest {

    private static final String DIR = "/c/dlrun/";
    /**
     * Absent headers appear as the text null, so a request with no Range, Referer or Cookie ends
     * in "null null null".
     */
    private static final Vector HITS = new Vector();  // "path range referer cookie" of each file request
    /**
     * Starts at count 0, so no answer is held unless a test installs a new latch. The pause test
     * sets count 1 and later releases it with countDown.
     */
    private static CountDownLatch hold = new CountDownLatch(0);  // a whole file's answer stops at 64 KB until released
    private static File folder;
    private static String base;
    private static Screen screen;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        // A cached pool lets a held answer block its own thread while the other download's
        // requests, and later ones, are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/p.html", x -> {
            x.getResponseHeaders().set("Set-Cookie", "k=v");
            answer(x, 200, "text/html", "<title>Files</title><a href=\"f/data.bin\">data</a>".getBytes(), 0);
        });
        server.createContext("/f/", x -> {
            String q = x.getRequestURI().getQuery(), range = x.getRequestHeaders().getFirst("Range");
            HITS.addElement(x.getRequestURI().getPath() + " " + range + " " + x.getRequestHeaders().getFirst("Referer") + " " + x.getRequestHeaders().getFirst("Cookie"));
            byte[] b = body(x.getRequestURI().getPath());
            if (q != null) {
                x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + q + "\"");
            }
            // An open-ended Range bytes=N- yields N by dropping the six-character prefix and the
            // trailing dash: "bytes=65536-" gives 65536.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0) {
                // Content-Range and status 206 are sent only for a start past 0; a range from 0
                // gets a plain 200 with the whole body.
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
            }
            answer(x, from > 0 ? 206 : 200, "application/octet-stream", b, from);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone.start();
        screen = Screen.getScreen();
        folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/dlrun");
        folder.mkdirs();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        DownloadScreen.downloadFolder = DIR;  // the download folder chosen
    }

    private static void answer(HttpExchange x, int code, String type, byte[] b, int from) {
        try {
            x.getResponseHeaders().set("Content-Type", type);
            // Announces only what remains after from: resuming a 200000-byte body at 65536
            // announces 134464 bytes.
            x.sendResponseHeaders(code, b.length - from);
            OutputStream out = x.getResponseBody();
            int at = from;
            // Only a whole-file answer over 64 KB is held. It writes and flushes the first 65536
            // bytes so the client can count them, then blocks on the latch. After release, at is
            // 65536, so the final write sends the rest.
            if (from == 0 && b.length > 65536 && hold.getCount() > 0) {
                out.write(b, 0, at = 65536);
                out.flush();
                hold.await();
            }
            out.write(b, at, b.length - at);
        } catch (Exception e) {
        } finally {
            x.close();
        }
    }

    /** The bytes served at path: made from its name. */
    private static byte[] body(String path) {
        // hashCode may be negative and Java's % keeps the sign, so the size lies between 150001
        // and 249999 bytes, always above the 65536 where hold cuts. Seeding Random with the same
        // hash gives the server and the assertions identical bytes.
        byte[] b = new byte[path.hashCode() % 50000 + 200000];
        new Random(path.hashCode()).nextBytes(b);
        return b;
    }

    private static DownloadTask task(String url) {
        // Scans from the end, so the newest task with this URL wins over any left by an earlier
        // test.
        for (int i = DownloadScreen.tasks.size() - 1; i >= 0; i--) {
            DownloadTask h = (DownloadTask) DownloadScreen.tasks.elementAt(i);
            if (url.equals(h.url)) {
                return h;
            }
        }
        return null;
    }

    private static DownloadTask await(String url, int state) throws InterruptedException {
        // Polls up to 6 s (300 × 20 ms), then asserts the state with the URL as message, so a
        // timeout fails the test instead of returning a task in another state.
        for (int i = 0; i < 300 && (task(url) == null || task(url).state != state); i++) {
            Thread.sleep(20);
        }
        assertEquals(url, state, task(url).state);
        return task(url);
    }

    private static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    /** As the download-link command adds one: DownloadScreen.addItem, then the manager starts what it may. */
    private static void add(String url) {
        DownloadScreen.addItem(Url.buildDownloadInfo(url, "", "", "", "", ""), DIR, null);
        screen.downloads.saveAndResume();
    }

    @Test
    public void aFileLinkedFromAPageDownloadsIntoTheChosenFolder() throws Exception {
        screen.openUrl(base + "/p.html");
        for (int i = 0; i < 200 && !"Files".equals(screen.activeWindow().getDocument().getTitle()); i++) {
            Thread.sleep(20);
        }
        // DOWN focuses the page's only link and FIRE follows it, as a user would.
        screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        DownloadTask h = await(base + "/f/data.bin", (byte) 2);
        assertEquals("data.bin", h.fileName);
        assertArrayEquals(body("/f/data.bin"), file("data.bin"));
        assertEquals(h.total, h.downloaded);
        // Both requests carry the page as Referer and the cookie that /p.html set, and neither has
        // a Range.
        String hit = "/f/data.bin null " + base + "/p.html k=v";  // the page load's request and the download's
        assertTrue(HITS.toString(), HITS.indexOf(hit) >= 0 && HITS.indexOf(hit) != HITS.lastIndexOf(hit));
    }

    @Test
    public void theServersNameIsTakenUnlessAFileHasIt() throws Exception {
        Files.write(new File(folder, "taken.bin").toPath(), "old".getBytes());
        // getPath leaves out the query, so this task is served body("/f/get") while its name comes
        // from Content-Disposition.
        add(base + "/f/get?named.bin");
        add(base + "/f/got?taken.bin");
        await(base + "/f/get?named.bin", (byte) 2);
        DownloadTask kept = await(base + "/f/got?taken.bin", (byte) 2);
        assertArrayEquals(body("/f/get"), file("named.bin"));
        // taken.bin already exists, so the task keeps the name from its URL path, and the old file
        // stays untouched.
        assertEquals("got", kept.fileName);
        assertArrayEquals(body("/f/got"), file("got"));
        assertEquals("old", new String(file("taken.bin")));
    }

    @Test(timeout = 60000)
    public void twoRunAtOnceAndPausedDownloadsResumeWhereTheyStopped() throws Exception {
        hold = new CountDownLatch(1);
        String[] urls = {base + "/f/r1.bin", base + "/f/r2.bin", base + "/f/r3.bin"};
        for (int i = 0; i < 3; i++) {
            add(urls[i]);
        }
        // Waits until both of the first two tasks hold the first 64 KB; the third is still
        // waiting, which shows two run at once.
        for (int i = 0; i < 300 && (task(urls[0]).downloaded < 65536 || task(urls[1]).downloaded < 65536); i++) {
            Thread.sleep(20);
        }
        assertEquals("the third waits", -1, task(urls[2]).state);
        screen.downloads.runCommand((byte) 18);  // pause all
        for (int i = 0; i < 2; i++) {
            // Each paused task keeps exactly the 65536 bytes it received before the hold.
            assertEquals(65536, await(urls[i], (byte) 1).downloaded);
        }
        // Released before resuming. The resumed requests start at 65536, which hold never stops,
        // and the third task's whole-file answer runs unheld.
        hold.countDown();
        screen.downloads.runCommand((byte) 17);  // resume all
        for (int i = 0; i < 3; i++) {
            String name = urls[i].substring(urls[i].lastIndexOf('/'));
            await(urls[i], (byte) 2);
            assertArrayEquals(body("/f" + name), file(name.substring(1)));
        }
        // r1's resume request starts at byte 65536 and carries neither Referer nor Cookie, because
        // add passes empty ones.
        assertTrue(HITS.toString(), HITS.contains("/f/r1.bin bytes=65536- null null"));
    }
}
