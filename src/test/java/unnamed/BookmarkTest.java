/*
 * Drives the bookmark page end to end through the keys and menu commands a user would use, then
 * reads the static bookmark list to see what happened. Each test starts from a first run with the
 * store deleted, so the three default bookmarks are the only entries. Helpers move the focus, fill
 * form fields, press the confirming key and answer confirmations. The tests call
 * BookmarkPage.reload after a change to check that the change reached the store and does not live
 * only in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SyncServer;

/**
 * The bookmark page as the program hosts it: a window of its own whose binding is the BookmarkPage, the page's
 * Document listened to by it (Screen.openBookmarks, step 5); keys through Screen, menu commands through
 * NodeBase.runCommand as Screen.runModuleCommand passes them.
 */
public class BookmarkTest {

    /**
     * Shared by all tests; Phone.start brings up the one Screen only once per class.
     */
    private static Screen screen;
    private static BookmarkPage page;
    private static Document doc;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        screen = Screen.getScreen();
    }

    /** A first run (no bookmark store), then the page opened in its window. */
    @Before
    public void open() {
        // Deleting store "B" and clearing the static list makes each test see the defaults of a
        // first run, whatever an earlier test saved.
        SettingsStore.deleteStore("B");
        BookmarkPage.bookmarks.removeAllElements();
        ScreenWindow w = new ScreenWindow(screen, (byte) 0);
        // The new window's parent is the window active before it, so leaving the bookmark window
        // returns there.
        w.parentWindow = screen.activeWindow();
        page = new BookmarkPage(screen, w, 4);
        w.binding = page;
        doc = Document.create();
        // The page listens to its own Document before open fills it, so events raised while
        // opening already reach it.
        doc.setListener(page);
        page.open(doc);
        w.renderDocument(doc);
        screen.pushPage(w);
    }

    private static void key(int gameAction) {
        screen.handleKey(screen.getKeyCode(gameAction));
    }

    /** The focus moved (down, else up) to the row of title. */
    private static Node focus(String title) {
        // Presses DOWN up to 20 times and then UP up to 20 times, stopping once the focused
        // bookmark has this title; a row above the start is found on the way back up. The assert
        // below fails if 40 presses never reach it.
        for (int i = 0; i < 40 && (page.getTargetBookmark() == null || !title.equals(page.getTargetBookmark().title)); i++) {
            key(i < 20 ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(title, page.getTargetBookmark().title);
        return page.getTargetBookmark();
    }

    /** The user's text in the field name of the form shown. */
    private static void type(String name, String value) {
        Vector form = doc.controller.getFormAt(0);
        // Element 0 of the form is skipped; each later element is a field's byte block, or null.
        for (int i = 1; i < form.size(); i++) {
            byte[] f = (byte[]) form.elementAt(i);
            // Header 20 gives the offset of the field's name inside the block (-1 for a null
            // block); header 24 identifies the field to setFieldValue.
            int at = f == null ? -1 : LayoutNode.getHeader(f, 20);
            if (at >= 0 && name.equals(StringUtil.readString(f, at))) {
                doc.controller.setFieldValue(LayoutNode.getHeader(f, 24), value.toCharArray());
            }
        }
    }

    /** The titles in folder id, in their order ("|" ends each). */
    private static String folder(int id) {
        StringBuffer sb = new StringBuffer();
        // Element 0 of the list is never a bookmark here: after the last test only two top-level
        // entries remain yet the size is 3.
        for (int i = 1; i < BookmarkPage.bookmarks.size(); i++) {
            Node n = (Node) BookmarkPage.bookmarks.elementAt(i);
            // A parentId of -1 marks the top level.
            sb.append(n.parentId == id ? n.title + "|" : "");
        }
        return sb.toString();
    }

    /**
     * Runs an add command, fills name and, when url is given, address, submits with key -6, and
     * returns the new entry once the focus reaches it.
     */
    private static Node add(int command, String title, String url) {
        page.runCommand((byte) command);
        type("n", title);
        if (url != null) {
            type("v", url);
        }
        screen.handleKey(-6);
        return focus(title);
    }

    /** Yes to the confirmation asked (Screen.dialogs). */
    private static void yes() throws InterruptedException {
        assertTrue(Phone.shown(Alert.class) instanceof Alert);
        // Answers the shown confirmation by firing the dialog's yes command, as the user pressing
        // it would.
        screen.dialogs.commandAction(screen.dialogs.yes, Phone.current());
    }

    @Test
    public void bookmarksAreAddedFiledMovedEditedAndKept() throws Exception {
        assertEquals("the defaults of a first run", "Portal|Discussion Board|Sample Site|", folder(-1));
        page.runCommand((byte) 21);
        type("n", "Portal");
        type("v", "http://new.example/");
        // Key -6 submits the form; the name Portal is already taken, so a confirmation follows.
        screen.handleKey(-6);
        yes();
        // The URL is replaced in place; the next check shows Portal keeps its position.
        assertEquals("a name taken replaces its bookmark", "http://new.example/", focus("Portal").url);
        assertEquals("Portal|Discussion Board|Sample Site|", folder(-1));
        Node news = add(22, "News", null);
        add(21, "Board 2", "http://b2.example/");
        page.runCommand((byte) 2);
        // After command 2 the new bookmark Board 2 comes first and the folder News last.
        assertEquals("Board 2|Portal|Discussion Board|Sample Site|News|", folder(-1));
        focus("Board 2");
        page.runCommand((byte) 14);
        // Command 14 moved the focused Board 2 one row down, past Portal.
        assertEquals("Portal|Board 2|Discussion Board|Sample Site|News|", folder(-1));
        focus("Sample Site");
        page.runCommand((byte) 15);
        // Command 15 shows the folder catalog; DOWN and FIRE pick the second row, and -6 confirms
        // the move into News.
        assertEquals("ext:bmk-list-catalog", doc.url);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        screen.handleKey(-6);
        assertEquals("the folder is shown", "Bookmarks /News/", doc.getTitle());
        page.runCommand((byte) 11);
        type("n", "Sample");
        screen.handleKey(-6);
        // Command 11 filed under the new name, so the bookmark now is Sample inside News.
        assertEquals("Sample|", folder(news.id));
        // UP and FIRE leave the folder, back to the top level where Board 2 is.
        key(Canvas.UP);
        key(Canvas.FIRE);
        focus("Board 2");
        // Key -8 on Board 2 asks to delete it.
        screen.handleKey(-8);
        yes();
        BookmarkPage.reload();
        // Reading the store back shows the deletion and the move were saved.
        assertEquals("Portal|Discussion Board|News|", folder(-1));
        assertEquals("Sample|", folder(news.id));
        focus("News");
        page.runCommand((byte) 12);
        yes();
        BookmarkPage.reload();
        assertEquals("a folder goes with what it holds", "Portal|Discussion Board|", folder(-1));
        // Deleting a folder also removes Sample inside it; the list holds element 0 plus the two
        // remaining bookmarks.
        assertEquals(3, BookmarkPage.bookmarks.size());
    }

    @Test
    public void aBookmarkWithoutANameIsRefused() throws Exception {
        page.runCommand((byte) 21);
        type("v", "http://nameless.example/");
        // Submitting with only an address shows an alert with string 33 and keeps the form open
        // instead of saving.
        screen.handleKey(-6);
        assertEquals(Strings.get(33), ((Alert) Phone.shown(Alert.class)).getString());
        assertEquals("the form stays", "ext:bmk-add-bookmark", doc.url);
        screen.showMain();
        // showMain leaves the form; the defaults are unchanged, so nothing was saved.
        assertEquals("Portal|Discussion Board|Sample Site|", folder(-1));
    }

    @Test
    public void aBookmarkOpensInTheWindow() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers every path with a page
        // titled Marked.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", x -> {
            byte[] b = "<title>Marked</title><p>a marked page".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        site.start();
        ScreenWindow w = screen.activeWindow();
        // The address has no scheme, in the same form the Go to address field accepts it.
        add(21, "Marked", "127.0.0.1:" + site.getAddress().getPort() + "/");  // typed as Go to address takes it
        key(Canvas.FIRE);
        // The page loads on another thread, so the title is polled every 50 ms for at most 5
        // seconds.
        for (int i = 0; i < 100 && !"Marked".equals(w.getDocument().getTitle()); i++) {
            Thread.sleep(50);
        }
        site.stop(0);
        assertEquals("Marked", w.getDocument().getTitle());
    }

    @Test
    public void aBookmarkGoesOnTheNavigationPage() {
        focus("Discussion Board");
        page.runCommand((byte) 35);  // the list of the cells
        // Index 1 is the second cell of the navigation page.
        NavCache.getInstance().addNavURL(1);  // cell 2 chosen
        screen.showMain();
        assertEquals("Discussion Board", NavCache.getInstance().getTitle(1));
        // The cell takes the focused bookmark's title and is of kind 1.
        assertEquals("pinned", 1, NavCache.getInstance().getKind(1));
    }

    @Test
    public void replacingADuplicateFolderTakesItsContentsAlong() throws Exception {
        Node a = add(22, "A", null);
        Node dup = add(22, "Dup", null);
        // FIRE opens the folder Dup, so old is added inside it.
        key(Canvas.FIRE);
        add(21, "old", "http://old.example/");
        key(Canvas.UP);
        // UP and FIRE leave Dup back to the top level, then A is opened to add a second folder
        // named Dup.
        key(Canvas.FIRE);
        focus("A");
        key(Canvas.FIRE);
        add(22, "Dup", null);
        // The new Dup is moved to the top level, where the name Dup is taken; the yes replaces the
        // old folder.
        page.runCommand((byte) 15);
        screen.handleKey(-6);  // to the top level, where a folder Dup is
        yes();
        BookmarkPage.reload();
        assertEquals("Portal|Discussion Board|Sample Site|A|Dup|", folder(-1));
        assertEquals("", folder(a.id));
        // The old Dup's id holds nothing any more: its bookmark old was removed with it, and the
        // moved Dup has a new id.
        assertEquals("the replaced folder's bookmark went with it", "", folder(dup.id));
    }

    @Test
    public void syncSendsTheListAndTakesBackTheUnionTheServerKeeps() throws Exception {
        SyncServer server = new SyncServer();
        int port = server.start(0);
        // The sync address is read from this system property.
        System.setProperty("webclient.sync", "127.0.0.1:" + port);
        // Parameters n=0 and of=1 are sent as they are; the POST stores another phone's list
        // before this phone syncs.
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/bsc?n=0&of=1").openConnection();
        other.setRequestMethod("POST");  // another phone synced first
        other.setDoOutput(true);
        // Records end with a backtick; this one carries a Portal entry and an Other entry unknown
        // to this phone.
        other.getOutputStream().write("h`1||Portal|ext:a:http://portal.example|`9||Other|http://other.example/|`".getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());
        // A "|" in a folder name and in a URL checks how the separator character is carried in the
        // sync records.
        Node f = add(22, "F|G", null);
        key(Canvas.FIRE);
        add(21, "In F", "http://x.example/a|b");
        Vector list = BookmarkPage.bookmarks;
        BookmarkPage.sync();  // u:bsc (Screen.navigate)
        // sync works in the background and replaces the static list with a new Vector, so the test
        // polls for up to 5 seconds until the reference changes.
        for (int i = 0; i < 100 && BookmarkPage.bookmarks == list; i++) {
            Thread.sleep(50);
        }
        server.stop();
        // In what the server kept, the "|" in the title became U+FF5C.
        assertTrue(server.kept().indexOf(f.id + "||F\uff5cG||`") > 0);
        // The "|" in the URL was sent as %7C, and the bookmark's parent field is the folder's id.
        assertTrue(server.kept().indexOf("|" + f.id + "|In F|http://x.example/a%7Cb|`") > 0);
        assertTrue("the list came back", BookmarkPage.bookmarks != list);
        BookmarkPage.reload();
        // The merged list keeps one Portal and adds the other phone's Other after this phone's
        // entries.
        assertEquals("and is kept, with the other phone's", "Portal|Discussion Board|Sample Site|F\uff5cG|Other|", folder(-1));
        assertEquals("In F|", folder(f.id));
    }
}
