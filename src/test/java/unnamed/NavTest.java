package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.IconServer;

/**
 * The navigation page (NavCache) on a 240x320 phone, where its cells show site icons: a site added on an empty cell,
 * edited, pinned and unpinned and cleared with the keys, opened; the second row; the add form's bookmarks; a visited site collected; the icons from the icon service (stubs.IconServer).
 */
public class NavTest {

    private static String site;
    private static NavCache nav;

    @BeforeClass
    public static void start() throws Exception {
        // The icon is an all-red 16x16 PNG, so the cell's middle turns 0xFF0000 once the site's
        // own icon is painted.
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 16, 16);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // A backlog of 0 leaves it to the system default; port 0 picks a free port.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            boolean icon = x.getRequestURI().getPath().equals("/i.png");
            // Every other path returns a page whose <link rel="icon"> points at /i.png.
            byte[] b = icon ? png.toByteArray() : "<title>Site</title><link rel=\"icon\" href=\"/i.png\"><p>site".getBytes();
            x.getResponseHeaders().set("Content-Type", icon ? "image/png" : "text/html");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // Set before Headless.main, so it is already in place when the MIDlet starts.
        System.setProperty("webclient.icons", "127.0.0.1:" + new IconServer().start(0));
        // The 240x320 size is the one on which the cells show icons, which the first test asserts
        // with isIconLayout.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "--rms", "memory", "cn.uc.application.app.WebClient"});
        // The wait is bounded at 200 x 50 ms = 10 s.
        for (int i = 0; i < 200 && (WebClient.mainScreen == null || Phone.current() != WebClient.mainScreen); i++) {
            Thread.sleep(50);
        }
        nav = NavCache.getInstance();
    }

    private static int slotOf(String url) {
        // There are eight cells: two rows of four.
        for (int i = 0; i < 8; i++) {
            if (url.equals(nav.getUrl(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The window's page, its fields filled in and saved as the window's Save will. */
    private static int submit(String title, String url, int mode) {
        Screen screen = Screen.getScreen();
        ScreenWindow w = screen.activeWindow();
        Document d = w.getDocument();
        // The form shown must be the one for this mode: 0 adds, 1 edits, as the test uses them.
        assertEquals(Strings.get(323 + mode), d.getTitle());
        // The fields are filled in as if typed. parseNavForm returns 0 when the save succeeds, as
        // the callers assert.
        d.controller.addField(d.controller.getFormAt(0), "navTitle", title);
        d.controller.addField(d.controller.getFormAt(0), "navUrl", url);
        int r = nav.parseNavForm(d, mode);
        w.destroy();
        return r;
    }

    /** The colour of the middle of cell slot painted as the home page paints it. */
    private static int middle(int slot) {
        Image img = Image.createImage(60, 60);
        // The cell is painted at 0,0 with 46 and 46 as the packed values, so pixel 23,23 is its
        // middle.
        byte[] bounds = new byte[9];
        LayoutNode.packValue(bounds, 1, 0, 0);
        LayoutNode.packValue(bounds, 5, 46, 46);
        nav.paintItem(new Painter(img.getGraphics()), bounds, Screen.getScreen().mainWindow.getDocument(), new Integer(slot));
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, 23, 23, 1, 1);
        // The alpha byte is masked off for comparison with 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aSiteIsAddedEditedPinnedAndOpened() throws Exception {
        assertTrue(nav.isIconLayout());
        int empty = 0;
        // The cell kinds as these tests use them: 2 is empty, 1 pinned, 0 collected. This loop has
        // no bound, so an empty cell must exist.
        while (nav.getKind(empty) != 2) {
            empty++;
        }
        nav.onItemAction(new Integer(empty));  // fire on an empty cell
        assertEquals(0, submit("A site", site, 0));
        assertEquals(1, nav.getKind(empty));
        // The icon is fetched in the background; the loop waits up to 5 s for it.
        for (int i = 0; i < 100 && middle(empty) != 0xFF0000; i++) {
            Thread.sleep(50);
        }
        assertEquals("the cell shows the site's own icon", 0xFF0000, middle(empty));
        nav.buildNavPage(empty, 1);
        assertEquals(0, submit("Renamed", site, 1));
        assertEquals("Renamed", nav.getTitle(empty));
        nav.onItemAction(new Integer(empty));  // fire on the cell
        ScreenWindow main = Screen.getScreen().mainWindow;
        for (int i = 0; i < 100 && !"Site".equals(main.getDocument().getTitle()); i++) {
            Thread.sleep(50);
        }
        assertEquals("the site opens in the window", "Site", main.getDocument().getTitle());
        assertNotNull("and a pinned cell's site loads directly from then on", ItemStore.find(site, 1));
        int auto = 0;
        while (nav.getKind(auto) != 0) {
            auto++;
        }
        String url = nav.getUrl(auto);
        // The navigation page must be shown: key reads the focused row from the main window's
        // document.
        Screen.getScreen().runCommand((byte) 13);  // home: the navigation page
        key(auto, '*');
        assertEquals("pinned", 1, nav.getKind(slotOf(url)));
        key(slotOf(url), '*');
        assertEquals("unpinned", 0, nav.getKind(slotOf(url)));
        assertTrue(stored("Renamed"));
        key(slotOf(site), -8);
        assertEquals(-1, slotOf(site));
        assertTrue("the page is kept", !stored("Renamed"));
    }

    /** key pressed on cell slot of the navigation page shown, the focus moved there first. */
    private static void key(int slot, int keyCode) {
        Screen screen = Screen.getScreen();
        // Up to 20 DOWN presses, then up to 20 UP, so a slot above the current focus is reached
        // too.
        for (int i = 0; i < 40 && NavCache.readRowIndex(screen.mainWindow.getDocument()) != slot; i++) {
            screen.handleKey(screen.getKeyCode(i < 20 ? javax.microedition.lcdui.Canvas.DOWN : javax.microedition.lcdui.Canvas.UP));
        }
        assertEquals(slot, NavCache.readRowIndex(screen.mainWindow.getDocument()));
        screen.handleKey(keyCode);
    }

    /** The records of type in the page. */
    private static int count(LayoutNode n, int type) {
        int c = 0;
        for (int i = 0; i < n.childCount; i++) {
            // A child is either a nested LayoutNode or a byte[] record whose first byte is its
            // type.
            c += n.children[i] instanceof LayoutNode ? count((LayoutNode) n.children[i], type) : ((byte[]) n.children[i])[0] == type ? 1 : 0;
        }
        return c;
    }

    @Test
    public void fourPinnedCellsBringTheSecondRow() {
        Screen screen = Screen.getScreen();
        screen.runCommand((byte) 13);
        // With one row there are four records of type 54; with two rows there are eight.
        assertEquals(4, count(screen.mainWindow.getDocument().root, 54));
        // Each URL is followed by a space, so indexOf matches whole URLs and not prefixes of
        // longer ones.
        String pinned = "";
        // Pinning every collected cell of the first row leaves all four pinned, which brings the
        // second row.
        for (int slot = 0; slot < 4; slot++) {
            if (nav.getKind(slot) == 0) {
                pinned += nav.getUrl(slot) + " ";
                key(slot, '*');
            }
        }
        assertEquals(2, SettingsStore.navRows);
        assertEquals("the page shown has the second row", 8, count(screen.mainWindow.getDocument().root, 54));
        // Only the cells pinned above are unpinned again, so the other tests see the kinds they
        // started with.
        for (int slot = 0; slot < 8; slot++) {
            if (nav.getUrl(slot) != null && pinned.indexOf(nav.getUrl(slot) + " ") >= 0) {
                key(slot, '*');
            }
        }
        screen.runCommand((byte) 102);  // Restore defaults: one row again
        screen.runCommand((byte) 13);
        assertEquals(4, count(screen.mainWindow.getDocument().root, 54));
    }

    /** Down until the focus is on the next type-24 toggle of a group, then fire on it when open. */
    private static void toggle(Screen screen, Document d, boolean open) {
        do {
            screen.handleKey(screen.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        } while (d.getCursorBytes() == null || d.getCursorBytes()[0] != 24);
        if (open) {
            screen.handleKey(screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        }
    }

    @Test
    public void theAddFormsBookmarksAndHistoryOpenAndARowFillsTheForm() {
        Screen screen = Screen.getScreen();
        // A visit is recorded first, so the form's history has at least one row to pick.
        nav.recordVisit("Seen", site + "seen", (byte) 0);
        nav.buildNavPage(7, 0);
        Document d = screen.activeWindow().getDocument();
        LayoutNode[] node = {d.root};
        int[] at = {-1};
        // node and at carry the search position between calls, so the second call returns the
        // group after the first.
        byte[] group = d.controller.findElement(d.root, 1L << 25, null, node, at, 1);  // the title's own group
        group = d.controller.findElement(d.root, 1L << 25, null, node, at, 1);        // the bookmarks
        // Field 1 of the group's layout reads 1 while collapsed and 0 once opened.
        assertEquals("collapsed", 1, LayoutNode.readField(group, Document.groupLayout, 1));
        toggle(screen, d, true);
        assertEquals("open", 0, LayoutNode.readField(group, Document.groupLayout, 1));
        screen.handleKey(screen.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        screen.handleKey(screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        String[][] f = d.controller.collectFields();
        assertEquals(((Node) BookmarkPage.bookmarks.elementAt(1)).title, PageController.lookupValue(f[0], f[1], "navTitle"));
        int height = d.baseHeight;
        // An unchanged baseHeight shows that firing on an already open toggle neither collapses
        // nor reflows the form.
        toggle(screen, d, true);  // the bookmarks' toggle again (from the name field): open already, nothing moves
        assertEquals(height, d.baseHeight);
        toggle(screen, d, true);   // the history's: the sites visited
        screen.handleKey(screen.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        screen.handleKey(screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        f = d.controller.collectFields();
        Node first = (Node) Screen.navItems.elementAt(0);
        assertEquals(first.url, PageController.lookupValue(f[0], f[1], "navUrl"));
        screen.activeWindow().destroy();
    }

    private static boolean stored(String text) throws Exception {
        // ISO-8859-1 maps every byte to one char, so ASCII text in the record is found as it was
        // written.
        return new String(SettingsStore.readStore("N"), "ISO-8859-1").indexOf(text) >= 0;
    }

    @Test
    public void visitedSitesAreCollectedMostVisitedFirst() throws Exception {
        String pins = "";
        for (int i = 0; i < 8; i++) {
            // Cells that are not pinned are written as "-", so each position keeps its place in
            // the string.
            pins += nav.getKind(i) == 1 ? nav.getUrl(i) : "-";
        }
        for (int i = 0; i < 3; i++) {
            // Three visits against one for "Once" set the order the assertion expects.
            nav.recordVisit("Often", site + "often", (byte) 0);  // each visit, as the loader reports it
        }
        nav.recordVisit("Once", site + "once", (byte) 0);
        int often = slotOf(site + "often"), once = slotOf(site + "once");
        assertTrue("a later site visited less comes after", often >= 0 && often < once);
        assertEquals(0, nav.getKind(once));
        String after = "";
        for (int i = 0; i < 8; i++) {
            after += nav.getKind(i) == 1 ? nav.getUrl(i) : "-";
        }
        assertEquals("pinned cells keep their places", pins, after);
        assertTrue(stored(site + "once"));
    }

    /** A site the icon service has no icon for, visited again, is pushed out of the cells by sites visited more. */
    @Test
    public void aSiteWithNoIconLeavesTheCells() throws Exception {
        String none = site + "none";
        nav.recordVisit("None", none, (byte) 0);
        nav.setIcon(none, null, (byte) 2);  // the service's answer: no icon, as the icon fetch files it
        nav.recordVisit("Later", site + "later", (byte) 0);
        nav.recordVisit("None", none, (byte) 0);  // moves up past the later site
        // At most 12 rounds of three visits each to new sites; the loop stops as soon as the site
        // has left the cells.
        for (int i = 0; i < 12 && slotOf(none) >= 0; i++) {
            for (int k = 0; k < 3; k++) {
                nav.recordVisit("More " + i, site + "more" + i, (byte) 0);
            }
        }
        assertEquals("out of the cells", -1, slotOf(none));
        assertTrue(stored(none));
        // i is not advanced after remove, so the cell at i is checked again.
        for (int i = 0; i < 8; ) {  // the cells as they were for the other cases
            String url = nav.getUrl(i);
            if (url != null && (url.startsWith(site + "more") || url.equals(none) || url.equals(site + "later"))) {
                nav.remove(i);
            } else {
                i++;
            }
        }
    }
}
