/*
 * Walks the file browser with key presses over MicroEmulator's file system, whose folders c and e
 * are the roots. Class setup empties c/src and c/dst and writes a.txt and a one-byte p.uhtml into
 * src. host pushes a new browser window over the current one. rows waits for a given folder's
 * listing in a new document, focused reads the focused row's name, and select moves the focus to a
 * row and may open it, so each test chains select and rows to go from folder to folder.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file browser as the program hosts it (a window whose binding is the FileBrowser, keys through Screen) over
 * MicroEmulator's file system folder (~/.microemulator/filesystem; its folders c and e are the roots).
 */
public class FileBrowserTest {

    private static File c;
    private static Screen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        for (String d : new String[] {"src", "dst"}) {
            // src and dst are emptied before the files are written, so leftovers from earlier runs
            // cannot collide with a rename or paste.
            new File(c, d).mkdirs();
            for (File f : new File(c, d).listFiles()) {
                f.delete();
            }
        }
        Files.write(new File(c, "src/a.txt").toPath(), "some bytes".getBytes());
        // p.uhtml's content does not matter: the saved-pages listing is checked by name only.
        Files.write(new File(c, "src/p.uhtml").toPath(), new byte[] {0});
        screen = Screen.getScreen();
    }

    private static FileBrowser host(int mode, int storage) throws Exception {
        ScreenWindow w = new ScreenWindow(screen, (byte) 0);
        w.parentWindow = screen.activeWindow();
        // mode and storage go straight to FileBrowser. The tests use mode 1 as the folder picker
        // and storage 1 for the saved pages list.
        FileBrowser fb = new FileBrowser(screen, w, mode, storage);
        w.binding = fb;
        w.popup = fb.menu;
        // With null, the first test's listing starts at /, while a test that sets
        // FileBrowser.lastPath gets that folder listed.
        fb.open(null);
        screen.pushPage(w);
        return fb;
    }

    private static Document page() {
        return screen.activeWindow().getDocument();
    }

    /** The names of the rows ("..." = up) of folder once it is listed in a page other than before. */
    private static Vector rows(String folder, Document before) throws Exception {
        Vector names = new Vector();
        // Polls up to 2 s. A document counts only if it differs from before, is laid out and
        // belongs to a binding named folder, so a stale listing of the previous folder is never
        // read. On timeout it returns an empty Vector.
        for (int i = 0; i < 100 && names.isEmpty(); i++) {
            Thread.sleep(20);
            Document d = page();
            if (d != before && d.isLaidOut() && folder.equals(screen.activeWindow().binding.name)) {
                for (int j = 0; j < d.pendingObjects.size(); j++) {
                    // Each row's pending object is an Object[] whose element 1 is the name shown.
                    names.addElement(((Object[]) d.pendingObjects.elementAt(j))[1]);
                }
            }
        }
        return names;
    }

    private static String focused() {
        Document d = screen.activeWindow().getDocument();
        byte[] row = d.getCursorBytes();
        // The cursor row's index field picks its pending object; the result is null when no row
        // has the focus.
        return row == null ? null : (String) ((Object[]) d.pendingObjects.elementAt(LayoutNode.readField(row, ScreenWindow.indexKey, 0)))[1];
    }

    private static void key(int action) {
        screen.handleKey(screen.getKeyCode(action));
    }

    /** Moves the focus to the row name, from the top, with the keys; fire opens it (folder: the folder's rows). */
    private static Vector select(String name, boolean fire, String folder) throws Exception {
        // Ten UP presses reach the top of these short folders; then DOWN is pressed at most ten
        // times until the name has the focus.
        for (int i = 0; i < 10; i++) {
            key(Canvas.UP);
        }
        for (int i = 0; i < 10 && !name.equals(focused()); i++) {
            key(Canvas.DOWN);
        }
        assertEquals(name, focused());
        // Taken before FIRE, so rows waits for the page the key produces rather than the current
        // one.
        Document before = page();
        if (fire) {
            key(Canvas.FIRE);
        }
        return folder == null ? null : rows(folder, before);
    }

    @Test
    public void aFileIsCopiedIntoAnotherFolderFromTheRootsDown() throws Exception {
        FileBrowser fb = host(0, 0);
        assertTrue("a root: a folder of MicroEmulator's file system folder", rows("/", null).contains("c"));
        // The root listing has c; opening it shows the up row "..." and both test folders.
        assertTrue(select("c", true, "/c/").containsAll(java.util.Arrays.asList("...", "src", "dst")));
        select("src", true, "/c/src/");
        select("a.txt", false, null);
        // Command 23 takes the focused file; command 3, as the comments name it, pastes it into
        // the folder shown.
        fb.runCommand((byte) 23);
        Document before = page();
        fb.runCommand((byte) 3);  // pasted onto itself: refused, the file stays whole
        // Waits for the folder to be listed anew after the refused paste.
        rows("/c/src/", before);
        select("...", true, "/c/");
        select("dst", true, "/c/dst/");
        before = page();
        fb.runCommand((byte) 3);
        assertTrue(rows("/c/dst/", before).contains("a.txt"));
        assertArrayEquals("some bytes".getBytes(), Files.readAllBytes(new File(c, "dst/a.txt").toPath()));
        // The source still holds its bytes after both pastes.
        assertArrayEquals("some bytes".getBytes(), Files.readAllBytes(new File(c, "src/a.txt").toPath()));
    }

    @Test
    public void aFileIsRenamedShownInPropertiesAndDeleted() throws Exception {
        Files.write(new File(c, "dst/r.txt").toPath(), "12345".getBytes());
        FileBrowser.lastPath = "/c/dst/";
        FileBrowser fb = host(0, 0);
        rows("/c/dst/", null);
        select("r.txt", false, null);
        fb.runCommand((byte) 24);
        Document form = page();
        assertEquals("ext:fls-rename", form.url);
        key(Canvas.DOWN);
        // DOWN has moved the focus into the name field before the characters are set.
        form.setCursorChars("s.txt".toCharArray());  // typed into the name field
        screen.handleKey(-6);  // OK
        assertTrue(rows("/c/dst/", form).contains("s.txt"));
        assertFalse(new File(c, "dst/r.txt").exists());
        select("s.txt", false, null);
        fb.runCommand((byte) 25);
        // Command 25 shows the attribute page; the -7 key returns to the folder listing.
        assertEquals("ext:fls-attribute", page().url);
        screen.handleKey(-7);  // back to the folder
        select("s.txt", false, null);
        Document before = page();
        fb.runCommand((byte) 21);  // Delete, then Yes to its question
        // Delete asks through an Alert; the Yes command is sent straight to the screen's dialog
        // handler.
        screen.dialogs.commandAction(screen.dialogs.yes, Phone.shown(javax.microedition.lcdui.Alert.class));
        assertFalse(rows("/c/dst/", before).contains("s.txt"));
        assertFalse(new File(c, "dst/s.txt").exists());
    }

    @Test
    public void aRenameOntoAnExistingNameIsRefusedAndKeepsBothFiles() throws Exception {
        Files.write(new File(c, "dst/o.txt").toPath(), "old".getBytes());
        Files.write(new File(c, "dst/n.txt").toPath(), "new".getBytes());
        FileBrowser.lastPath = "/c/dst/";
        FileBrowser fb = host(0, 0);
        rows("/c/dst/", null);
        select("n.txt", false, null);
        fb.runCommand((byte) 24);
        Document form = page();
        key(Canvas.DOWN);
        form.setCursorChars("o.txt".toCharArray());
        screen.handleKey(-6);  // OK
        // A refused rename brings no new listing to wait for, so a fixed pause gives the browser
        // time before the files are checked.
        Thread.sleep(300);
        assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(c, "dst/o.txt").toPath()));
        assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(c, "dst/n.txt").toPath()));
    }

    @Test
    public void thePickerChoosesTheDownloadFolderKeptOverARestartAndTheSavedPagesListShowsOnlyPages() throws Exception {
        FileBrowser fb = host(1, 0);
        rows("/", null);
        select("c", true, "/c/");
        select("src", true, "/c/src/");
        fb.runCommand((byte) 100);  // OK
        // In picker mode, OK stores the open folder as the download folder.
        assertEquals("/c/src/", DownloadScreen.downloadFolder);
        Thread.sleep(300);  // the picker's window has closed
        // Overwritten in memory so that only reloadSettings can bring /c/src/ back.
        DownloadScreen.downloadFolder = "/";
        SettingsStore.reloadSettings();  // as a restart reads them
        assertEquals("the folder is kept with the settings", "/c/src/", DownloadScreen.downloadFolder);
        DownloadScreen.savedPagesFolder = "/c/src/";
        // Storage 1 lists savedPagesFolder and shows only p.uhtml besides the up row, though a.txt
        // is also in src.
        host(0, 1);
        assertEquals(java.util.Arrays.asList("...", "p.uhtml"), rows("/c/src/", null));
    }
}
