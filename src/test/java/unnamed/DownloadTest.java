/*
 * Exercises the download manager's list, menus and file handling without a real download, over a
 * folder of MicroEmulator's file system that is emptied once at class start. Each test builds its
 * own download window with host. add clears the shared static task list and waits for leftover
 * PageLoader threads before adding a task, so one test's tasks do not leak into the next. Tests
 * then set a task's state directly, move the focus with focus and run commands by number. They
 * answer lcdui screens through ok and read results from files, task fields and the screens Phone
 * reports as shown. The page-saving tests write Document objects to .uhtml files and read them
 * back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The download manager as the program hosts it (a window whose binding is the DownloadScreen, keys through Screen)
 * over MicroEmulator's file system. A download's network run is PageLoader's part: its byte-matching test is
 * DownloadRunTest; here the loader's callbacks are made as it makes them.
 */
public class DownloadTest {

    private static final String DIR = "/c/dl/";
    private static File folder;
    private static Screen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/dl");
        folder.mkdirs();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        screen = Screen.getScreen();
        // Created only when missing, so a Config left by an earlier test class in the same JVM is
        // kept.
        if (screen.config == null) {
            screen.config = new Config();  // the Screen's handler of type-60 cells
        }
    }

    /** The download window on screen, as the program opens ext:dws; a new one loads the list from its store. */
    private static DownloadScreen host() {
        // Each call makes a fresh window and DownloadScreen. Making it the home window and pushing
        // it makes it the active window whose document listed and focus read.
        ScreenWindow w = new ScreenWindow(screen, (byte) 0);
        DownloadScreen ds = new DownloadScreen(screen, w);
        w.binding = ds;
        w.popup = ds.menu;
        screen.homeWindow = w;
        ds.showDownloads();
        screen.pushPage(w);
        return ds;
    }

    /** A task of this test alone: no task of another is queued, and no loader of another can still start or end one. */
    private static DownloadTask add(String name) throws Exception {
        // Clearing first guarantees that lastElement below is the task just added.
        DownloadScreen.tasks.removeAllElements();
        // Eight spare slots, because Thread.enumerate drops threads that no longer fit. Each
        // PageLoader found gets up to 5 s to end.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i] instanceof PageLoader) {
                threads[i].join(5000);
            }
        }
        // addItem also creates the file at once: the first test sees a(1).bin exist right after
        // it.
        DownloadScreen.addItem(Url.buildDownloadInfo("http://127.0.0.1:9/f/" + name, "http://127.0.0.1:9/", "", "", "", ""), DIR, null);
        return (DownloadTask) DownloadScreen.tasks.lastElement();
    }

    /** The list anew with h's section open (a finished task: "Completed"), the focus moved to h's row by the keys. */
    private static void focus(DownloadScreen ds, DownloadTask h) throws Exception {
        ds.showDownloads();
        // A finished task (state 2) sits in the section that command 61 opens; other tasks are
        // looked for in the list as shown.
        if (h.state == 2) {
            ds.runCommand((byte) 61);
        }
        // Waits up to 2 s for the task's row, then presses DOWN at most 12 times; the assertion
        // fails the test if the task never takes the focus.
        for (int i = 0; i < 100 && !listed(h); i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 12 && ds.currentItem() != h; i++) {
            screen.handleKey(screen.getKeyCode(Canvas.DOWN));
        }
        assertEquals(h, ds.currentItem());
    }

    private static boolean listed(DownloadTask h) {
        Vector rows = screen.activeWindow().getDocument().pendingObjects;
        boolean found = false;
        for (int i = 0; i < rows.size(); i++) {
            // A row matches when its pending object is an int[] whose first element is the task's
            // id.
            found |= rows.elementAt(i) instanceof int[] && ((int[]) rows.elementAt(i))[0] == h.id;
        }
        return found;
    }

    /** The OK soft key of the lcdui screen shown. */
    private static void ok(DownloadScreen ds, Displayable d) throws Exception {
        // getCommands is not public in Displayable, so reflection lists the screen's commands.
        // Each command of type OK is passed to the DownloadScreen's commandAction, as the soft key
        // would pass it.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getCommandType() == Command.OK) {
                ds.commandAction((Command) c, d);
            }
        }
    }

    @Test
    public void aDownloadIsListedWithoutOverwritingAFileAndTheListOutlivesARestart() throws Exception {
        // Written before the task is added, so the name a.bin is already taken.
        Files.write(new File(folder, "a.bin").toPath(), "old".getBytes());
        DownloadScreen ds = host();
        DownloadTask h = add("a.bin");
        assertEquals("an existing file keeps its name and bytes", "a(1).bin", h.fileName);
        assertEquals("old", new String(Files.readAllBytes(new File(folder, "a.bin").toPath())));
        assertTrue(new File(folder, "a(1).bin").exists());
        // saveAndResume stores the list; the second host() reads it back into new task objects.
        ds.saveAndResume();
        assertTrue(listed(h));
        host();
        DownloadTask back = null;
        // Searches by id. If the task was not stored, elementAt runs past the end and the test
        // fails with an exception.
        for (int i = 0; back == null || back.id != h.id; i++) {
            back = (DownloadTask) DownloadScreen.tasks.elementAt(i);
        }
        assertTrue(back != h);
        assertEquals(h.url, back.url);
        assertEquals(DIR, back.directory);
        assertEquals("a(1).bin", back.fileName);
        assertTrue("a queued or running task comes back paused (or failed)", back.state == 1 || back.state == 3);
    }

    @Test
    public void pauseAndResumeSwitchATaskBetweenPausedAndQueued() throws Exception {
        DownloadScreen ds = host();
        DownloadTask h = add("p.bin");
        focus(ds, h);
        // Command 10 pauses the focused task (state 1); command 11 resumes it and hands it to a
        // PageLoader kept in payload.
        ds.runCommand((byte) 10);
        assertEquals(1, h.state);
        ds.runCommand((byte) 11);
        assertTrue("queued, and handed to a loader", h.state != 1 && h.payload instanceof PageLoader);
    }

    @Test
    public void theLoadersCallbacksFillTheFileAndFinishTheTask() throws Exception {
        DownloadScreen ds = host();
        DownloadTask h = add("c.bin");
        byte[] body = new byte[70000];
        new java.util.Random(1).nextBytes(body);
        PageLoader loader = new PageLoader(screen, screen.homeWindow, ds, h);
        // Set by hand, as a running loader would have it, because nothing starts this loader's
        // thread.
        loader.active = true;
        ds.setState(h, (byte) 0);
        // Opened under the name add chose; renameItem then moves it to the server's name,
        // served.bin.
        h.file = FileConnection.open(DIR + h.fileName, 3);
        DownloadScreen.renameItem(h, DownloadScreen.parseFilename("attachment; filename=\"served.bin\""));
        OutputStream out = h.file.openOutput(0);
        h.startTime = System.currentTimeMillis();
        h.total = -1;  // a response without Content-Length
        // copyStream adds the bytes to h.downloaded. With total at -1 there is no length to check;
        // the assertions below show total taken from the file once it is finished.
        ds.copyStream(new ByteArrayInputStream(body), out, h, loader);
        out.close();
        ds.setState(h, (byte) 2);
        // Clears h.file and shows an Alert whose text is Strings.get(528), as the assertions below
        // check.
        ds.onItemFinished(h);
        assertFalse("renamed to the server's name", new File(folder, "c.bin").exists());
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "served.bin").toPath()));
        assertEquals(body.length, h.downloaded);
        assertEquals("the size of a file of unknown length is taken from the file", body.length, h.total);
        assertNull(h.file);
        assertEquals(Strings.get(528), ((Alert) Phone.shown(Alert.class)).getString());
        // With this task in state 2, section 2 now has a task.
        assertTrue(DownloadScreen.hasTaskInSection(2));
    }

    @Test
    public void aFinishedDownloadIsRenamedAfterAnInputModeShownInPropertiesAndDeletedWithItsFile() throws Exception {
        DownloadScreen ds = host();
        DownloadTask h = add("r.bin");
        // Set straight to state 2 with no data; rename and delete work only on the name and the
        // empty file add created.
        ds.setState(h, (byte) 2);
        focus(ds, h);
        // Command 3 opens a TextBox for the new name.
        ds.runCommand((byte) 3);
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        box.setString("renamed.bin");
        ds.commandAction(screen.inputCommand, box);  // another input mode: the box, as it was
        assertEquals(box, Phone.shown(TextBox.class));
        assertEquals("renamed.bin", box.getString());
        // Text entry is still active after the input-mode switch.
        assertTrue(Phone.typing());
        Document list = screen.homeWindow.getDocument();
        ok(ds, box);
        // The rename is not done inside ok; the test waits up to 2 s for a new list document.
        for (int i = 0; i < 100 && screen.homeWindow.getDocument() == list; i++) {
            Thread.sleep(20);  // renamed, then the list is built anew
        }
        assertTrue(new File(folder, "renamed.bin").exists() && !new File(folder, "r.bin").exists());
        assertEquals("renamed.bin", h.fileName);
        focus(ds, h);
        // Command 1 shows a properties Form whose item 2 holds the full path, folder plus name.
        ds.runCommand((byte) 1);
        Form props = (Form) Phone.shown(Form.class);
        assertEquals(DIR + "renamed.bin", ((TextField) props.get(2)).getString());
        // Command 13 asks through a List before deleting; selecting index 0 and pressing OK
        // removes both the task and its file.
        ds.runCommand((byte) 13);
        List confirm = (List) Phone.shown(List.class);
        confirm.setSelectedIndex(0, true);  // also delete the file
        ok(ds, confirm);
        assertFalse(DownloadScreen.tasks.contains(h));
        assertFalse(new File(folder, "renamed.bin").exists());
    }

    @Test
    public void aFinishedThemeFileIsInstalledWhenOpened() throws Exception {
        DownloadScreen ds = host();
        DownloadTask h = add("t.uct");
        // The theme bytes come from a test resource and overwrite the empty file add created,
        // before the task is marked finished.
        Files.write(new File(folder, "t.uct").toPath(), StringUtil.readAll(getClass().getResourceAsStream("/1.uct"), -1, 2048));
        ds.setState(h, (byte) 2);
        focus(ds, h);
        int themes = SettingsStore.getThemeCount();
        // Command 34 opens the focused finished file; for this .uct file that adds exactly one
        // theme.
        ds.runCommand((byte) 34);
        assertEquals(themes + 1, SettingsStore.getThemeCount());
    }

    @Test
    public void aPageIsSavedAsUhtmlAndReadsBackWithoutTheServer() throws Exception {
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", x -> {
            byte[] b = "<title>Kept</title><h1>Kept</h1><p>Text, <a href=\"/x\">a link</a>.</p><form><input name=q value=v></form>".getBytes();
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        screen.openUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ScreenWindow w = screen.activeWindow();
        // Waits up to 4 s for the load to end with the title shown, then stops the server, so the
        // read-back can only use the saved bytes.
        for (int i = 0; i < 200 && (w.isBusy() || !"Kept".equals(w.getDocument().getTitle())); i++) {
            Thread.sleep(20);
        }
        server.stop(0);
        Document page = w.getDocument();
        new DownloadScreen(screen).saveResponse(DIR, "k.uhtml", page);
        byte[] saved = Files.readAllBytes(new File(folder, "k.uhtml").toPath());
        // A second save under the same name, with an empty document, has to leave the first file's
        // bytes as they were.
        new DownloadScreen(screen).saveResponse(DIR, "k.uhtml", Document.create());
        assertArrayEquals("an existing file is not overwritten", saved, Files.readAllBytes(new File(folder, "k.uhtml").toPath()));
        Document back = Document.create();
        back.readFrom(new DataInputStream(new ByteArrayInputStream(saved)));
        // Rendering lays the read-back document out in the same window, so Phone.pixels can
        // compare the two paintings.
        w.renderDocument(back);
        assertEquals("Kept", back.getTitle());
        assertArrayEquals("it paints as the page did", Phone.pixels(page), Phone.pixels(back));
    }

    @Test
    public void aPageBuiltWithoutAnAddressIsSavedWholeAndAWriteErrorReachesTheSaver() throws Exception {
        Document page = Document.create();
        // The content is built between startRecording and stopRecording with no URL set, the case
        // the test's name describes.
        page.startRecording();
        page.setTitle("Local");
        page.appendString("Built here");
        page.stopRecording();
        new DownloadScreen(screen).saveResponse(DIR, "l.uhtml", page);
        Document back = Document.create();
        back.readFrom(new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(new File(folder, "l.uhtml").toPath()))));
        assertEquals("Local", back.getTitle());
        // An OutputStream that fails on every byte shows that writeTo passes the IOException on to
        // its caller.
        assertThrows(java.io.IOException.class, () -> page.writeTo(new java.io.DataOutputStream(new OutputStream() {
            public void write(int b) throws java.io.IOException {
                throw new java.io.IOException("the card is full");
            }
        })));
    }

    @Test
    public void aDownloadIsSharedAndItsSourceLinkOpens() throws Exception {
        // A local share service on a free port. NavTools.urls[3] is pointed at its /share address,
        // and the task's URL at its list of shares.
        HttpServer share = stubs.ShareServer.start(0);
        String base = "http://127.0.0.1:" + share.getAddress().getPort();
        NavTools.urls[3] = base + "/share";
        DownloadScreen ds = host();
        DownloadTask h = add("s.bin");
        h.url = base + "/";  // the service's list of shares as the download's source
        ds.setState(h, (byte) 2);
        focus(ds, h);
        ServerSettings.serviceMode = 1;  // as the update check sets it when the share service is on (UpdateTest)
        // FIRE opens the focused task's menu; the digit keys then pick items by position, as the
        // comments name them.
        screen.handleKey(screen.getKeyCode(Canvas.FIRE));  // the finished download's menu
        screen.handleKey('5');  // Share
        assertEquals("Share s.bin", title("Share s.bin"));
        // Reading the list straight from the service shows the share arrived, linked to the task's
        // URL and labelled with its file name.
        String list = new String(StringUtil.readAll(new URL(base + "/").openStream(), -1, 1024), "UTF-8");
        assertTrue(list, list.indexOf("<a href=\"" + base + "/\">s.bin</a>") > 0);  // the service has it
        // Waits up to 2 s for the share page to finish loading before Back is pressed.
        for (int i = 0; i < 100 && screen.activeWindow().isBusy(); i++) {
            Thread.sleep(20);
        }
        screen.handleKey(-7);  // Back: the share page's window closes, the download window is shown again
        DownloadTask p = add("m.bin");
        p.url = base + "/";
        // A paused task has its own menu, whose More submenu holds Open source link; that link
        // loads the task's URL, the share list titled Shares.
        ds.setState(p, (byte) 1);
        focus(ds, p);
        screen.handleKey(screen.getKeyCode(Canvas.FIRE));  // a paused download's menu
        screen.handleKey('3');  // More
        screen.handleKey('2');  // Open source link
        assertEquals("Shares", title("Shares"));
        share.stop(0);
    }

    private static String title(String t) throws Exception {
        // Polls up to 4 s and returns whatever title is shown, so on timeout assertEquals reports
        // the actual title.
        for (int i = 0; i < 200 && !t.equals(screen.activeWindow().getDocument().getTitle()); i++) {
            Thread.sleep(20);
        }
        return screen.activeWindow().getDocument().getTitle();
    }
}
