package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The application core: the main Canvas (title bar, content area, soft-key bar), its windows, soft keys and the
 * routing of keys to the active window.
 */
public class Screen extends BaseScreen implements CommandListener, Runnable {

    /**
     * Set by the constructor: getScreen returns null until a Screen is made, and the latest one
     * after that.
     */
    private static Screen instance;

    // geometry, set by initialize() / sizeChanged()
    public static int screenWidth, contentHeight;         // screen width (and the content area's), content-area height
    public static int[] screenHeights = new int[2];       // [0] bottom y menus may use (soft-key bar top), [1] screen height
    public static int[] titleHeights = new int[2];        // [0] title bar height, [1] its bottom y
    public static int[] subtitleHeights = new int[2];     // [0] subtitle bar height (none), [1] its bottom y
    public static int[] bounds = new int[2];              // soft-key bar top and bottom y
    public static int[] offsets = new int[2];             // [1] top y of the content area
    public static int edgeGap;
    public static int contentTop, contentBottom;          // top and bottom y of the content area (built-in pages)
    public static boolean touchEnabled;
    public static boolean paddedLayout;
    public static int displayMode;
    public static int minContentWidth;
    public static int highlightColor = 0x99CCFF;

    // fonts and page defaults
    public static int fontFace;                           // StringUtil font face of the user interface
    public static byte altTextFace;                       // font face of alt texts
    public static short labelWidth = -1, fontHeight;      // loading-label caches of Document
    public static byte spinnerPhase;
    public static int pageBackground = 0xFFFFFF;          // page background colour
    public static String versionString = "";
    public static String appId = "", appVersion = "", appHost = "", appPath = "", appSuffix = "";
    public static String platformName;
    public static Object[] pages = new Object[0];        // built-in start pages (none; SettingsStore.lastPage is the last)
    public static Vector navItems = new Vector();
    public static Vector pendingTasks = new Vector();

    /**
     * Decoded images by key. Cleared on a preferences reset and on freeMemory, so getCached may
     * return null for any key at any time.
     */
    private static Hashtable images = new Hashtable();

    /**
     * host[:port] of the start page ("portal.example", the vendor's portal), from the system property webclient.portal;
     * null (the default): no start-page load. Also the host of the push service.
     */
    public static final String portal = System.getProperty("webclient.portal");

    public Display display;

    // windows
    public Vector windows = new Vector(4);                // browser windows
    public ScreenWindow mainWindow;
    public int focusIndex;                                // index of the current browser window in windows
    public ScreenWindow homeWindow;
    public Vector history = new Vector(4);                // window stack; the last one is on screen
    public int depth;
    public int dirtyFlags;                                // repaint mask: 2 content, 0x10 menu, 0x3e all
    public int needsRefresh;
    public int modalDepth;

    // soft keys and commands
    public SoftKey optionsCommand, backCommand, shortcutCommand;
    public Command okCommand, clearCommand, menuCommand, symbolsCommand, inputCommand;
    public Menu popupMenu;                                // the main options menu (mode 0)
    public Node overlayEntry;
    public String addressText = "";
    public int addressMode;

    public Dialogs dialogs = new Dialogs();
    public Config config = new Config();                  // handler of type-60 cells
    public PushService pushService = new PushService();
    public int exitMode;

    private Messenger messenger = new Messenger();
    private NavTools tools = new NavTools();
    private boolean started;
    DownloadScreen downloads;                             // the download window's module (homeWindow)
    boolean closed;                                       // a window was destroyed while this key or command ran
    String note;                                  // the short message shown over the page (toast, showStatus)
    private long noteUntil;
    private TextBox copyBox;                              // text shown to copy (showTextToCopy) and its Open
    private Command openCommand;
    private String copyText;
    private ScreenWindow copyTarget;
    private TextBox downloadBox;                          // the address of a new download
    private Alert doneAlert;                              // download complete: Open?
    private DownloadTask doneTask;
    private int dragY;                                    // last pointer y of a selection drag, in page coordinates

    RenderWorker renderer;                                // decodes the images of the page shown (LayoutNode queues them)
    private Vector regions = new Vector(1);               // the region of the page painted
    private Document shownDoc;                            // the page last painted and its changeCount then
    private int shownChange;
    private boolean ticking;                              // a repaint of the loading spinner is due
    private int pointerX, pointerY;                       // last pointer position
    private boolean dragging;                             // the pointer moved since it was pressed: a drag, not a tap
    private TextBox addressBox;                           // the address entry while it is up
    private TextBox editBox;                              // the text box of a form field (PageController.editText) under its lists
    private List boxList;                                 // the options or the symbols of editBox
    private Alert prompt;                                 // an ext:cf: question, its answers, and the load it holds
    Command yesCommand, noCommand;
    private Object[] promptLoad;                          // {window, request, target, replace, address, answer}
    private static final String SYMBOLS = ".,?!@'\"-_/:;()&%#*+=$~<>[]{}|\\^";
    private static final String[] INPUT_MODES = {"MIDP_LOWERCASE_LATIN", "MIDP_UPPERCASE_LATIN", "IS_LATIN_DIGITS"};
    private int inputMode;                                // the last of INPUT_MODES the Input command chose

    /**
     * Registers the instance and measures the geometry at once, so getScreen and the layout fields
     * are usable before initialize runs.
     */
    public Screen() {
        instance = this;
        display = Display.getDisplay(WebClient.instance);
        // the app draws its own title and soft-key bars; the geometry is usable before initialize()
        try {
            // Any Throwable from the mode switch is ignored, so construction goes on in the normal
            // mode.
            if (!DeviceProfile.hasPhoneSoftKeys()) {
                setFullScreenMode(true); // else the phone's own soft keys (initialize)
            }
        } catch (Throwable t) {
        }
        fontFace = StringUtil.systemFont();
        // Measured again in initialize, with the font face then in use and the size after the mode
        // switch.
        measure(getWidth(), getHeight());
    }

    public static Screen getScreen() {
        return instance;
    }

    // ---------------------------------------------------------------- start-up

    /** Start-up work, once: geometry, fonts, soft keys and the main window; then ends the start-up screen. */
    public void initialize() {
        // The flag is tested and set under the lock, so a second or concurrent call returns at
        // once and the rest runs only once.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        fontFace = StringUtil.systemFont();
        altTextFace = 0;
        touchEnabled = hasPointerEvents();
        String version = WebClient.instance.getAppProperty("MIDlet-Version");
        if (version != null) {
            versionString = version;
        }
        // Measured again: the font face and the canvas size may differ from the constructor's.
        measure(getWidth(), getHeight());

        optionsCommand = new SoftKey(Strings.get(3), (short) -1);   // Options
        backCommand = new SoftKey(Strings.get(8), (short) -1);      // Back
        shortcutCommand = new SoftKey(Strings.get(3), (short) -1);  // the quick menu's soft key (BookmarkPage.setSoftKeys)
        okCommand = new Command(Strings.get(29), Command.OK, 1);
        clearCommand = new Command(Strings.get(536), Command.SCREEN, 2);
        menuCommand = new Command(Strings.get(3), Command.SCREEN, 3);
        symbolsCommand = new Command("*", Command.SCREEN, 4);       // the symbol table of text boxes (boxCommand)
        inputCommand = new Command(Strings.get(133), Command.SCREEN, 2); // the input mode of a text box (boxCommand)
        if (DeviceProfile.hasPhoneSoftKeys()) {  // the phone's own soft keys: Options and Back as lcdui commands (commandAction)
            addCommand(menuCommand);
            addCommand(new Command(Strings.get(8), Command.BACK, 1));
            setCommandListener(this);
        }
        overlayEntry = new Node();
        overlayEntry.flags = 16;
        overlayEntry.enabled = true;
        overlayEntry.label = Strings.get(8);

        // Read before the first window exists, so the remembered form values are there before any
        // page loads.
        PageController.loadCache(SettingsStore.readStore("P"));  // the remembered form values (keepValues)
        popupMenu = buildMenu();
        openCommand = new Command(Strings.get(4), Command.SCREEN, 1);
        // The first window goes on the stack and becomes mainWindow; it is the only browser window
        // until another is opened.
        ScreenWindow w = newWindow();
        history.addElement(w);
        focusIndex = 0;
        mainWindow = w;
        homeWindow = new ScreenWindow(this, (byte) 0);  // the download window, made once, before any download is added
        downloads = new DownloadScreen(this, homeWindow);
        homeWindow.binding = downloads;
        homeWindow.popup = downloads.menu;
        // The worker is started before the first page is rendered, so image decodes queued during
        // that render have a consumer.
        renderer = new RenderWorker(this);
        renderer.start();
        w.renderDocument(buildHome());
        // All parts are marked dirty so the first paint draws the bars, the page and any menu.
        dirtyFlags = 0x3e;
        repaint();

        StatusCanvas status = WebClient.launcher == null ? null : WebClient.launcher.statusScreen;
        if (status != null) {  // mode 0: the start-up ends here
            status.setState(99);
        }
    }

    /**
     * The main options menu (mode 0): entries carry the command codes Menu.updateItemState enables and runCommand(byte)
     * runs; the keypad shortcuts (Shortcuts) are shown beside their entries.
     */
    private Menu buildMenu() {
        // Rows with code -128 are submenu headers; addItem's third argument is the parent row, and
        // null puts a row at the top level.
        Menu m = new Menu(40, 0, this);
        m.addItem(Strings.get(605), (byte) 23, null);
        m.addItem(Strings.get(6), (byte) 1, null);
        m.addItem(Strings.get(606), (byte) 14, null);
        m.addItem(Strings.get(607), (byte) 12, null);
        m.addItem(Strings.get(608), (byte) 11, null);
        Node n = m.addItem(Strings.get(611), (byte) -128, null);
        m.addItem(Strings.get(612), (byte) 24, n);
        m.addItem(Strings.get(613), (byte) 21, n);
        m.addItem(Strings.get(614), (byte) 25, n);
        m.addItem(Strings.get(615), (byte) 47, n);
        n = m.addItem(Strings.get(616), (byte) -128, null);
        m.addItem(Strings.get(609), (byte) 8, n);
        m.addItem(Strings.get(610), (byte) 13, n);
        m.addItem(Strings.get(617), (byte) 4, n);
        m.addItem(Strings.get(618), (byte) 64, n);
        m.addItem(Strings.get(619), (byte) 89, n);
        m.addItem(Strings.get(620), (byte) 90, n);
        m.addItem(Strings.get(621), (byte) 28, n);
        m.addItem(Strings.get(401), (byte) 63, n);
        m.addItem(Strings.get(400), (byte) 32, n);
        n = m.addItem(Strings.get(622), (byte) -128, null);
        m.addItem(Strings.get(374), (byte) 33, n);
        m.addItem(Strings.get(623), (byte) 34, n);
        m.addItem(Strings.get(624), (byte) 38, n);
        m.addItem(Strings.get(56), (byte) 45, n);
        // This header's parent is n, the previous header, so it nests one level deeper; its rows
        // below take n as their parent.
        n = m.addItem(Strings.get(641), (byte) -128, n);
        m.addItem(Strings.get(625), (byte) 73, n);
        m.addItem(Strings.get(626), (byte) 72, n);
        m.addItem(Strings.get(627), (byte) 67, n);
        m.addItem(Strings.get(628), (byte) 68, n);
        Node t = m.addItem(Strings.get(629), (byte) -128, n);
        m.addItem(Strings.get(630), (byte) 58, t);
        m.addItem(Strings.get(631), (byte) 57, t);
        m.addItem(Strings.get(632), (byte) 56, t);
        t = m.addItem(Strings.get(643), (byte) -128, n);
        m.addItem(Strings.get(644), (byte) 74, t);
        m.addItem(Strings.get(645), (byte) 75, t);
        t = m.addItem(Strings.get(646), (byte) -128, n.parent);  // in Tools: a menu level numbers at most nine rows
        m.addItem(Strings.get(647), (byte) 76, t);
        m.addItem(Strings.get(648), (byte) 77, t);
        m.addItem(Strings.get(649), (byte) 78, t);
        m.addItem(Strings.get(650), (byte) 79, t);
        t = m.addItem(Strings.get(651), (byte) -128, n);
        m.addItem(Strings.get(652), (byte) 80, t);
        m.addItem(Strings.get(653), (byte) 81, t);
        m.addItem(Strings.get(654), (byte) 82, t);
        m.addItem(Strings.get(633), (byte) 66, n);
        m.addItem(Strings.get(634), (byte) 102, n);
        // Exit, code 0, is the last row of the top level.
        m.addItem(Strings.get(635), (byte) 0, null);
        return m;
    }

    /** A new browser window: the standard soft keys and the main menu; listed in windows. */
    private ScreenWindow newWindow() {
        // Every window made here joins windows, so it counts in closeWindow's rule that the last
        // browser window stays.
        ScreenWindow w = new ScreenWindow(this, (byte) 0);
        w.setGlobalCommands(optionsCommand, backCommand);
        w.setPopup(popupMenu);
        windows.addElement(w);
        return w;
    }

    /** The main window's first page: the navigation grid of NavCache (its sites, or its built-in defaults). */
    private static Document buildHome() {
        // The grid is written between startRecording and stopRecording, as errorPage does for its
        // text.
        Document home = Document.create();
        home.startRecording();
        NavCache.getInstance().writeLayout(home);
        home.stopRecording();
        return home;
    }

    /** Title bar and soft-key bar one line high each; the content area between them. */
    private static void measure(int width, int height) {
        // Each bar is one font line plus 4 pixels. For example, a 16-pixel font on a 240x320
        // canvas gives bars 20 high, with the soft-key bar from y 300.
        int bar = StringUtil.fontHeight(fontFace) + 4;
        screenWidth = width;
        titleHeights[0] = titleHeights[1] = bar;
        subtitleHeights[0] = 0;
        // There is no subtitle bar: its height is 0 and its bottom is the title bar's bottom.
        subtitleHeights[1] = bar;
        offsets[0] = 0;
        offsets[1] = bar;
        bounds[0] = height - bar;
        bounds[1] = height;
        screenHeights[0] = bounds[0];
        screenHeights[1] = height;
        // The content area lies between the two bars: in the example, 300 - 20 = 280 pixels high,
        // from y 20.
        contentHeight = bounds[0] - bar;
        contentTop = bar;
        contentBottom = bounds[0];
        minContentWidth = width;
    }

    /**
     * A new canvas size: the geometry is measured anew and every part is repainted.
     */
    protected void sizeChanged(int width, int height) {
        measure(width, height);
        dirtyFlags |= 0x3e;
        ScreenWindow win = activeWindow();
        if (win != null) {
            win.restoreDisplay();  // the page in the new content area
        }
    }

    /** The browser starts from the update screen ("Start browser"): the start page, if there is one. */
    public void launch() {
        showMain();
        // The start page loads only when the portal property is set; load() swaps the placeholder
        // host for it.
        if (portal != null) {
            load("portal.example", 0, 0, getContext(), 0);
        }
    }

    /** The update screen ended well: the main screen as it was. */
    public void activate() {
        showMain();
        markRepaint();
    }

    /**
     * Loads the start page http://host/ ("portal.example" stands for the portal setting) into the context's window;
     * the start-up screen on the display, if any, follows the load and ends with it. a, b and kind (0, 0, 6 from
     * StatusCanvas) carry nothing the load needs.
     */
    public void load(String host, int a, int b, Object context, int kind) {
        final StatusCanvas status = WebClient.launcher == null ? null : WebClient.launcher.statusScreen;
        // The placeholder is swapped for the portal setting. That setting can be null, and then
        // the start-up screen ends with nothing loaded.
        final String h = "portal.example".equals(host) ? portal : host;
        // A context is an Object[] whose element 0 is the window; a null context means the main
        // window.
        final ScreenWindow win = context == null ? mainWindow : (ScreenWindow) ((Object[]) context)[0];
        if (h == null || win == null) {
            if (status != null) {
                status.setState(99);
            }
            return;
        }
        if (status != null) {
            status.canAct = true;  // Cancel: StatusCanvas draws it on a full repaint, which sizeChanged asks for
            status.sizeChanged(status.getWidth(), status.getHeight());
        }
        display.callSerially(new Runnable() {  // after showNotify: MicroEmulator has no screen to repaint during it
            public void run() {
                // Load mode 1 for the site root. The start-up screen is passed so it follows this
                // load.
                start(win, PageController.requestWith("http://" + h + "/", 1, 0), null, false, status);
            }
        });
    }

    /** The context of the start-page load: the main window. */
    public Object getContext() {
        return mainWindow == null ? null : PageController.newViewContext(mainWindow, 0, null);
    }

    public void showMain() {
        display.setCurrent(this);
    }

    // ---------------------------------------------------------------- paint and keys

    public void paintContent(Painter g) {
        Graphics gr = g.graphics;
        int width = getWidth();
        int height = getHeight();
        // Clip is reset to the whole canvas; each part below narrows it and resets it again.
        gr.setClip(0, 0, width, height);
        ScreenWindow win = activeWindow();
        // Before initialize there are no windows, so the canvas is only cleared white.
        if (mainWindow == null || win == null) {
            gr.setColor(0xFFFFFF);
            gr.fillRect(0, 0, width, height);
            return;
        }
        // title bar
        int top = titleHeights[1];
        gr.setColor(0x34608D);
        gr.fillRect(0, 0, width, top);
        Font f = StringUtil.getFont(fontFace);
        gr.setFont(f);
        Document doc = win.getDocument();
        // While a load runs, its status text takes the title's place. Otherwise the page title is
        // used, then its address, then the MIDlet-Name property when the title is empty.
        String title = win.progress != 0 && win.status != null ? win.status : doc != null ? doc.getTitle() : null;
        if (StringUtil.isEmpty(title)) {
            title = doc != null && doc.url != null ? doc.url : WebClient.instance.getAppProperty("MIDlet-Name");
        }
        if (title != null && !win.isSelectingText()) {  // while text is selected, the bar holds the selection's preview
            gr.setColor(0xFFFFFF);
            // Text is centred in the bar: for example, a bar of 20 and a font of 16 give y 2.
            gr.drawString(title, 3, (top - f.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }
        // content area
        gr.setClip(0, top, width, contentHeight);
        gr.setColor(doc != null ? doc.getExplicitType() : pageBackground);
        gr.fillRect(0, top, width, contentHeight);
        if (doc != null) {
            paintPage(g, win, doc);
        }
        gr.setClip(0, 0, width, height);
        if (doc != null && win.isSelectingText()) {
            TextSelection.getInstance().paintText(g, doc, 0, width, top);  // the characters around the moving mark
        }
        if (note != null && System.currentTimeMillis() < noteUntil) {
            // The box is the text width plus 12, at most width - 8, and sits 6 pixels above the
            // soft-key bar. For example, width 240 and text width 100 give a box 112 wide at x 64.
            int w = Math.min(width - 8, f.stringWidth(note) + 12), h = f.getHeight() + 6, y = bounds[0] - h - 6;
            gr.setColor(0x404040);
            gr.fillRoundRect((width - w) >> 1, y, w, h, 8, 8);
            gr.setColor(0xFFFFFF);
            gr.drawString(note, width >> 1, y + 3, Graphics.TOP | Graphics.HCENTER);
        }
        Menu m = shownMenu(win);
        PopupMenu list = PopupMenu.getInstance();
        g.setFontFace(fontFace);
        // Only one of these is painted, and the pop-up list wins over either form of menu.
        if (list.active) {
            list.paint(g);
        } else if (m != null && SettingsStore.menuGrid == 1) {
            m.paint(g);
        } else if (m != null) {
            m.paintPath(g);
        }
        gr.setClip(0, 0, width, height);
        // The window's items are left out while the pop-up list covers the screen.
        if (!list.active) {
            win.paintItems(g);
        }
        // Cleared after painting, so refresh repaints again only when something marks a part
        // dirty.
        dirtyFlags = 0;
    }

    /**
     * Paints the page in the content area: painter coordinates are the page's, (left, top) at the area's corner; in
     * overview (doc.isOverview()) a page point (x, y) is at (doc.fromScaled(x), doc.fromView(y)), viewOrigin at the
     * top. Then the focus frame, and the frame of the normal view (overview) or the pointer (cursor mode).
     */
    private void paintPage(Painter g, ScreenWindow win, Document doc) {
        ScreenWindow.syncView(doc);
        boolean overview = doc.isOverview();
        if (overview) {
            // In overview the origin moves by the view origin; in the normal view it moves by the
            // scroll position left/top.
            g.setOrigin(doc.areaX - doc.viewOriginX, doc.areaY - doc.viewOrigin);
            regions.addElement(new int[] {doc.toUnits(doc.viewOriginX), doc.viewOrigin, doc.toScaledLength(doc.width), doc.toUnits(doc.height)});
        } else {
            g.setOrigin(doc.areaX - doc.left, doc.areaY - doc.top);
            // One rectangle in page coordinates; the list is emptied after drawing, so it holds
            // exactly one region on every paint.
            regions.addElement(new int[] {doc.left, doc.top, doc.width, doc.height});
        }
        synchronized (doc) {  // not while the loader lays the page out
            doc.drawNodes(g, regions);
            if (!overview && doc.isLaidOut() && win.isSelectingText()) {
                TextSelection.getInstance().paintCursors(g, doc);
            }
        }
        // Emptied so the next paint starts with a single region again.
        regions.removeAllElements();
        if (!doc.isLaidOut()) {
            // ticking keeps at most one spinner thread alive. run() clears it after 150 ms and
            // repaints; that repaint starts the next turn while a load is in progress and the page
            // is not laid out.
            if (win.progress != 0 && !ticking) {
                ticking = true;  // the spinner turns until the page is laid out
                new Thread(this).start();
            }
        } else if (overview) {
            g.setColor(0xFF0000);
            // The normal view's frame at overview scale; the -1 keeps the frame inside the scaled
            // size.
            g.drawRect(doc.fromScaled(doc.scrollX), doc.fromView(doc.scrollY), doc.scaleToView(doc.width) - 1, doc.scaleToView(doc.height) - 1);
        } else {
            doc.drawCursor(g);
            int x = doc.cursorX, y = doc.cursorY;
            // The arrow is drawn only while the cursor lies in the visible part of the page.
            if (doc.usesPointer() && StringUtil.rectContains(x, y, doc.left, doc.top, doc.width, doc.height)) {
                // Ten rows, one pixel wider every second row: row i is black from x to x + i/2,
                // with one white pixel on each side.
                for (int i = 0; i < 10; i++) {  // the pointer: an arrow, black edged in white
                    g.setColor(0xFFFFFF);
                    g.drawLine(x - 1, y + i, x + (i >> 1) + 1, y + i);
                    g.setColor(0);
                    g.drawLine(x, y + i, x + (i >> 1), y + i);
                }
            }
        }
        // Origin reset so the overlays painted afterwards use canvas coordinates.
        g.setOrigin(0, 0);
        // Remembered so that refresh can tell whether the page changed since this paint.
        shownDoc = doc;
        shownChange = doc.changeCount;
    }

    /** One turn of the loading spinner. */
    public void run() {
        StringUtil.sleep(150);
        // Cleared before the repaint, so the paint it triggers may start the next turn.
        ticking = false;
        dirtyFlags |= 2;
        repaint();
    }

    /** Held arrow keys repeat. */
    protected void keyRepeated(int keyCode) {
        int action = keyAction(keyCode);
        // Only these actions repeat: the MIDP game actions UP, LEFT, RIGHT and DOWN. Soft keys and
        // keypad digits never repeat.
        if (action == 1 || action == 2 || action == 5 || action == 6) {
            handleKey(keyCode);
        }
    }

    protected void pointerPressed(int x, int y) {
        pointer(x, y, 0);
    }

    protected void pointerDragged(int x, int y) {
        pointer(x, y, 1);
    }

    protected void pointerReleased(int x, int y) {
        pointer(x, y, 2);
    }

    /** Routes the pointer (0 press, 1 drag, 2 release): the soft-key bar to the window, the content area to the page. */
    private void pointer(int x, int y, int action) {
        ScreenWindow win = activeWindow();
        Document d = win == null ? null : win.getDocument();
        Menu m = win == null ? null : shownMenu(win);
        // Reset for each event, so navigateBack only sees windows destroyed during this event.
        closed = false;
        if (PopupMenu.getInstance().active) {  // the pop-up list, a menu and the text selection take the pointer first
            PopupMenu.getInstance().handlePointer(x, y, (byte) action);
            return;
        } else if (m != null && y < bounds[0]) {
            m.handleEvent(x, y, action);
            return;
        } else if (d != null && win.isSelectingText() && y >= offsets[1] && y < bounds[0]) {
            selectionPointer(win, d, x, y, action);
            return;
        }
        // A press starts fresh. Before a real drag begins, a move under 6 pixels is ignored: for
        // example, (100,100) to (103,102) measures 5 and is still a tap.
        if (action == 0) {
            dragging = false;
        } else if (action == 1 && !dragging && Math.abs(x - pointerX) + Math.abs(y - pointerY) < 6) {
            return;  // a tap that trembles is still a tap
        }
        // The soft-key bar takes the pointer only while no drag runs, so a drag that crosses into
        // it keeps moving the page.
        if (win != null && y >= bounds[0] && !dragging) {
            win.handlePointer(x, y, (byte) action);
        } else if (d != null && (y >= offsets[1] || dragging)) {
            if (action == 1) {
                dragging = true;
                // The drag amount is the last position minus the new one.
                win.drag(pointerX - x, pointerY - y);
            } else if (!dragging) {
                // Canvas to page coordinates. For example, in the normal view with the area at y
                // 20 and the page top at 300, a tap at y 50 is page y 330.
                int px = x - d.areaX, py = y - d.areaY;
                if (d.isOverview()) {
                    px = d.toUnits(px + d.viewOriginX);
                    py = d.viewOrigin + d.toUnits(py);
                } else {
                    px += d.left;
                    py += d.top;
                }
                win.pointerAt(px, py, action, d);
            }
        }
        // Kept for the next drag's amount and for the tap threshold.
        pointerX = x;
        pointerY = y;
    }

    /**
     * The pointer over the page while text is selected (TextSelection, page coordinates): a press may take a mark, a
     * drag places or moves it (near the top or bottom edge the page scrolls on), else scrolls the page.
     */
    private void selectionPointer(ScreenWindow win, Document d, int x, int y, int action) {
        TextSelection ts = TextSelection.getInstance();
        TextSelection.touchX = x;
        // Touch y relative to the top of the content area.
        TextSelection.touchY = y - offsets[1];
        // Page coordinates as in the normal view.
        int px = x - d.areaX + d.left, py = y - d.areaY + d.top;
        if (action == 0) {
            ts.onClick(px, py);
            dragY = py;
        } else if (action == 1) {
            // When onDrag declines the move, the page scrolls instead and dragY stays put, so the
            // next move is measured from the same point.
            if (!ts.onDrag(px, py, dragY, dragY)) {
                win.drag(0, dragY - py);
                py = dragY;
            }
            dragY = py;
        } else {
            // A release stops any scrolling the selection started.
            ts.stopScroll();
        }
        pointerX = x;
        pointerY = y;
        requestRepaint();
    }

    /**
     * Routes a key: to the pop-up list of the windows, to the text selection, then a keypad shortcut of the main
     * menu (Shortcuts) on a page, else to the active window as a key action: -6/-7 soft keys, -8 clear, game actions,
     * else the key.
     */
    public void handleKey(int keyCode) {
        ScreenWindow win = activeWindow();
        int action = keyAction(keyCode);
        closed = false;
        PopupMenu list = PopupMenu.getInstance();
        if (win == null) {
            return;
        } else if (list.active) {
            // Soft keys go to the list itself; other keys move within its window, which is then
            // repainted.
            if (action == -6 || action == -7) {
                list.handleKey(action, 0);
            } else {
                list.listWindow.dispatchAction(action, new int[1]);
                list.listWindow.repaint();
            }
        } else if (win.isSelectingText()) {
            TextSelection.getInstance().onKey(win, keyCode, action);
        } else if (!shortcut(win, keyCode)) {
            win.dispatchEvent(action, keyCode, new int[1]);
        }
    }

    /** A keypad key bound to a main-menu command (Shortcuts) runs it on a page where the menu enables it. */
    private boolean shortcut(ScreenWindow win, int keyCode) {
        // Shortcuts apply only to keypad keys on a page: not in a module window, and not while a
        // menu is open.
        if (!isKeypadKey(keyCode) || Shortcuts.table == null || win.module() != null || shownMenu(win) != null || win.getDocument() == null) {
            return false;
        }
        for (int i = 0; i < Shortcuts.table.length; i++) {
            Object[] e = (Object[]) Shortcuts.table[i];
            // Each entry is {Integer command code, short[]}, and element 1 of the short[] is the
            // key code.
            if (((short[]) e[1])[1] == keyCode) {
                byte code = (byte) ((Integer) e[0]).intValue();
                // Loads are collected first because whether Stop is enabled depends on
                // pendingTasks.
                collectLoads();
                if (popupMenu.isEnabled(win, code)) {
                    runCommand(code);
                }
                // The key is consumed even when its command is disabled, so it never also reaches
                // the page.
                return true;
            }
        }
        return false;
    }

    /** The menu open over win: its overlay, its options menu or its module's menu; null if none is open. */
    Menu shownMenu(ScreenWindow win) {
        Menu m = win.binding == null ? null : win.binding.menu;
        // The overlay comes first, then the options menu, then the module's menu; state 1 is the
        // open state.
        return win.overlay != null && win.overlay.state == 1 ? win.overlay : win.popup != null && win.popup.state == 1 ? win.popup : m != null && m.state == 1 ? m : null;
    }

    /** Opens menu (the window's options menu) over win. */
    void showOptions(ScreenWindow win, Menu menu) {
        if (menu != null) {
            collectLoads();
            menu.show(win);
            markRepaint();
        }
    }

    /** pendingTasks: the running page loads of the windows (Stop is enabled while there is one). */
    private void collectLoads() {
        // Rebuilt on every call, so it holds only the loads busy at that moment.
        pendingTasks.removeAllElements();
        for (int i = 0; i < windows.size(); i++) {
            ScreenWindow w = (ScreenWindow) windows.elementAt(i);
            if (w.isBusy()) {
                pendingTasks.addElement(w.loadConfig);
            }
        }
    }

    private int keyAction(int keyCode) {
        switch (keyCode) {
            // The various codes phones use for the left soft key become -6, and those for the
            // right become -7.
            case -6: case -21: case 21: case -202: case 57345:
                return -6;
            case -7: case -22: case 22: case -203: case 57346:
                return -7;
            case -8:
                return -8;
            default:
                break;
        }
        // Keypad keys keep their own code, so shortcuts and pages see the digit rather than a game
        // action.
        if (isKeypadKey(keyCode)) {
            return keyCode;
        }
        int action = 0;
        // getGameAction throws on a code it cannot map; the key code is then used as it is.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action != 0 ? action : keyCode;
    }

    /** Repaints if some part is dirty or the page shown changed since it was painted (its changeCount moved). */
    public void refresh() {
        ScreenWindow win = activeWindow();
        Document d = win == null ? null : win.getDocument();
        if (d != null && (d != shownDoc || d.changeCount != shownChange)) {
            dirtyFlags |= 2;
        }
        if (dirtyFlags != 0) {
            repaint();
        }
    }

    /** Repaints the parts the caller marked in dirtyFlags (the page at least). */
    public void requestRepaint() {
        dirtyFlags |= 2;
        repaint();
    }

    /** Repaints everything. */
    public void markRepaint() {
        dirtyFlags |= 0x3e;
        repaint();
    }

    /** Repaints everything now. */
    public void flushUpdates() {
        dirtyFlags |= 0x3e;
        redraw();
    }

    /**
     * The lcdui screens answer here: the address entry; the choice list (ScreenWindow.chosen); the text box of a form
     * field (OK writes its text into the focused field, Clear empties it, * inserts a symbol, Options lists these) and
     * its lists; the ext:cf: question.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == this) {  // a soft key of the phone: as the app's own
            handleKey(c == menuCommand ? -6 : -7);
            return;
        }
        // Every TextBox other than the address, copy and download boxes belongs to a form field.
        if (d == boxList || d instanceof TextBox && d != addressBox && d != copyBox && d != downloadBox) {
            boxCommand(c, d);  // one switch of the display: to the box, its list, or back here
            return;
        }
        // The canvas becomes current before the command runs, so a command that shows another
        // screen stays on top.
        display.setCurrent(this);
        closed = false;
        if (d == addressBox) {
            // Cleared first: the box is finished whatever the command.
            addressBox = null;
            String url = ((TextBox) d).getString().trim();
            if (c == okCommand && url.length() > 0) {
                // The expanded address becomes the default of the next address entry when no page
                // address is offered.
                addressText = url = toAddress(url);
                openUrl(url);
            }
        } else if (d == copyBox) {
            copyBox = null;
            if (c == openCommand) {
                openPage(toAddress(copyText), 0, 0, copyTarget);
            }
        } else if (d == downloadBox) {
            downloadBox = null;
            String url = ((TextBox) d).getString().trim();
            if (c == okCommand && url.length() > 0) {
                url = toAddress(url);
                // The new download goes through begin as an ext:add_dl/ address, which splits it
                // back into its parameters.
                openUrl(buildUrl("ext:add_dl/", Url.buildDownloadInfo(url, "", "", "", "", "")));
            }
        } else if (d == doneAlert) {
            doneAlert = null;
            if (c == openCommand && doneTask != null) {
                downloads.openFile(doneTask.directory + doneTask.fileName, null);
            }
        } else if (ScreenWindow.chosen(c, d)) {
        } else if (d == prompt) {
            answer(c == yesCommand);
        }
        markRepaint();
    }

    /** A command of a field's text box or of its options and symbols lists. */
    private void boxCommand(Command c, Displayable d) {
        // The box is remembered while its lists are up, because a list's command arrives with the
        // list and not the box.
        TextBox box = editBox = d instanceof TextBox ? (TextBox) d : editBox;
        if (d == boxList) {
            int i = boxList.getSelectedIndex();
            // The two lists are told apart by size: SYMBOLS has far more rows than the four
            // options.
            boolean symbols = boxList.size() == SYMBOLS.length();
            // Cleared before the recursive call below, so that call does not see the old list.
            boxList = null;
            if (c == backCommand || i < 0) {
                display.setCurrent(box);
            } else if (symbols) {
                try {
                    // Inserted at the caret; a full box throws and the symbol is dropped.
                    box.insert(SYMBOLS.substring(i, i + 1), box.getCaretPosition());
                } catch (RuntimeException e) {  // the box is full
                }
                display.setCurrent(box);
            } else {
                // Options row i runs command i: OK, Clear, the symbols, Back.
                boxCommand(c = new Command[] {okCommand, clearCommand, symbolsCommand, backCommand}[i], box);
                if (c == clearCommand) {  // the box shown: not again from the box itself, which would stop its input
                    display.setCurrent(box);
                }
            }
        } else if (c == clearCommand) {
            box.setString("");  // MicroEmulator's TextBox refuses null
        } else if (c == inputCommand) {  // the next input mode; the box stays shown
            // Cycles lowercase, uppercase, digits, then back to lowercase.
            box.setInitialInputMode(INPUT_MODES[inputMode = (inputMode + 1) % INPUT_MODES.length]);
        } else if (c == symbolsCommand || c == menuCommand) {
            List l = new List(c.getLabel(), Choice.IMPLICIT);
            // The symbols list gets one character per row; the Options list gets the four commands
            // instead.
            for (int i = 0; c == symbolsCommand && i < SYMBOLS.length(); i++) {
                l.append(SYMBOLS.substring(i, i + 1), null);
            }
            if (c == menuCommand) {
                l.append(okCommand.getLabel(), null);
                l.append(clearCommand.getLabel(), null);
                l.append(symbolsCommand.getLabel(), null);
                l.append(backCommand.getLabel(), null);
            }
            l.addCommand(backCommand);
            l.setCommandListener(this);
            boxList = l;
            display.setCurrent(l);
        } else {
            // Any other command closes the box. Only OK writes the text, and only when the focused
            // element's first byte is 7.
            editBox = null;
            display.setCurrent(this);
            markRepaint();
            ScreenWindow win = activeWindow();
            Document page = win == null ? null : win.getDocument();
            byte[] field = page == null ? null : page.getCursorBytes();
            if (c == okCommand && field != null && field[0] == 7) {
                page.setCursorChars(box.getString().toCharArray());
                // changeCount moves so refresh repaints the page with the new text.
                page.changeCount++;
            }
        }
    }

    /**
     * An ext:cf: address: "ext:cf:" question ["`" yes ":`" no ":`" answer] "ext:cf:" address. The question is asked;
     * yes loads the address, after PageController.rememberValues(request[13], answer) when there is an answer (the remember-password
     * question, whose no loads the address as well).
     */
    private void ask(ScreenWindow win, Object[] request, Document target, boolean replace) {
        String url = (String) request[0];
        // The search starts at 7, past the leading ext:cf:, for the second marker. For example,
        // "ext:cf:Q`Y:`N:`v" followed by "ext:cf:next" gives parts {Q, Y:, N:, v} and address
        // "next".
        int to = url.indexOf("ext:cf:", 7);
        String[] parts = StringUtil.split(url.substring(7, to < 0 ? url.length() : to), "`");
        // Without a second marker the address is empty.
        String address = to < 0 ? "" : url.substring(to + 7);
        // An address with no supported scheme is resolved against the shown page's base.
        if (!Url.isSupported(address) && win.getDocument() != null) {
            address = Url.resolveSmart(win.getDocument().baseUrl, address);
        }
        // Labels are parts 1 and 2 up to their colon; otherwise texts 150 and 151 are used.
        yesCommand = new Command(label(parts, 1, 150), Command.OK, 1);
        noCommand = new Command(label(parts, 2, 151), Command.CANCEL, 1);
        prompt = new Alert(null, parts[0], null, AlertType.CONFIRMATION);
        // The alert stays until one of its commands is chosen.
        prompt.setTimeout(Alert.FOREVER);
        prompt.addCommand(yesCommand);
        prompt.addCommand(noCommand);
        prompt.setCommandListener(this);
        // Everything the load needs is kept for answer(); parts[3], the answer value, is optional.
        promptLoad = new Object[] {win, request, target, replace ? Boolean.TRUE : Boolean.FALSE, address, parts.length > 3 ? parts[3] : null};
        display.setCurrent(prompt);
    }

    /** The label of answer i of an ext:cf: question ("Yes:"), else the text n. */
    private static String label(String[] parts, int i, int n) {
        // The colon must come after at least one character; a part that starts with a colon, or
        // has none, falls back to text n.
        int colon = i < parts.length ? parts[i].indexOf(':') : -1;
        return colon > 0 ? parts[i].substring(0, colon) : Strings.get(n);
    }

    /** The answer to the ext:cf: question. */
    private void answer(boolean yes) {
        Object[] p = promptLoad;
        prompt = null;
        promptLoad = null;
        Object[] request = (Object[]) p[1];
        // The request now points at the address after the question.
        request[0] = p[4];
        // Values are remembered only on yes, only with an answer value, and only when request[13]
        // is present.
        if (yes && p[5] != null && request[13] != null) {
            PageController.rememberValues((Object[]) request[13], (String) p[5]);
            keepValues();
        }
        // With an answer value, no loads the address as well; a plain question's no loads nothing.
        if (yes || p[5] != null) {
            request[13] = null;
            start((ScreenWindow) p[0], request, (Document) p[2], ((Boolean) p[3]).booleanValue(), null);
        }
    }

    /** Keeps PageController's remembered form values (its cache, at most 2 KB) in record store "P", which nothing else uses. */
    static void keepValues() {
        byte[] data = PageController.saveCache();
        // Null data writes nothing, so the store keeps what it held.
        if (data != null) {
            SettingsStore.writeStoreDefault("P", data);
        }
    }

    /** An address as entered: a known scheme or "://" keeps it, else http:// goes before it. */
    private static String toAddress(String text) {
        text = text.trim();
        return Url.isSupported(text) || text.indexOf("://") > 0 ? text : "http://" + text;
    }

    /** The address entry: a TextBox with url (null: the page shown, or the last address entered); OK opens it. */
    private void showAddress(String url) {
        Document d = activeWindow().getDocument();
        TextBox box = new TextBox(Strings.get(25), null, 1024, TextField.URL);
        // A local page's address is never offered; the last typed address is offered instead.
        box.setString(url != null ? url : d != null && d.url != null && !d.isLocal() ? d.url : addressText);
        box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.setCommandListener(this);
        addressBox = box;
        display.setCurrent(box);
    }

    // ---------------------------------------------------------------- windows

    /** The window on screen. */
    public ScreenWindow activeWindow() {
        return history.isEmpty() ? null : (ScreenWindow) history.lastElement();
    }

    /** 0: the window the user browses in (the active one if it shows a page, else the main one); 1: a new window, shown. */
    public ScreenWindow getWindowByKey(byte key) {
        ScreenWindow w = activeWindow();
        if (key == 1) {
            w = newWindow();
            pushPage(w);
            return w;
        }
        // Module windows and windows outside windows never receive pages from here; the main
        // window takes them instead.
        return w != null && w.module() == null && windows.contains(w) ? w : mainWindow;
    }

    /** Puts w on top of the window stack: it is shown and takes the keys. */
    public void pushPage(ScreenWindow w) {
        // A running selection belongs to the window about to be covered, so it is released first.
        TextSelection ts = TextSelection.getInstance();
        if (ts.isActive()) {
            ts.release();
        }
        // Removed, then added: a window already on the stack moves to the top rather than
        // appearing twice.
        history.removeElement(w);
        history.addElement(w);
        // focusIndex follows browser windows only; a module window leaves it unchanged.
        if (windows.indexOf(w) >= 0) {
            focusIndex = windows.indexOf(w);
        }
        markRepaint();
    }

    /** The window of the pop-up list's row index. */
    void switchWindow(int index) {
        PopupMenu.getInstance().hide();
        // An index past the end of the list only hides the list.
        if (index < windows.size()) {
            pushPage((ScreenWindow) windows.elementAt(index));
        }
    }

    /** Closes w (its load stops); the main window stays while it is the only browser window. */
    void closeWindow(ScreenWindow w) {
        PopupMenu list = PopupMenu.getInstance();
        boolean listed = list.active;
        if (listed) {
            list.hide();
        }
        // The last browser window is never closed, but the list is hidden all the same.
        if (w == mainWindow && windows.size() < 2) {
            return;
        }
        w.stopLoading();
        w.destroy();
        if (w == mainWindow) {
            // The first entry left in windows becomes the main window.
            mainWindow = (ScreenWindow) windows.elementAt(0);
        }
        // An emptied stack gets the main window back, so activeWindow does not return null.
        if (history.isEmpty()) {
            history.addElement(mainWindow);
        }
        if (windows.indexOf(activeWindow()) >= 0) {
            focusIndex = windows.indexOf(activeWindow());
        }
        // The list comes back only if it was up and there is still more than one window to choose
        // from.
        if (listed && windows.size() > 1) {
            list.show();  // the list again, without the window
        }
        markRepaint();
    }

    /** A command of a module's menu (modes -120 bookmarks, -121 files, -122 downloads) to the module of the window shown. */
    public void runModuleCommand(byte menuMode, byte code, Object arg) {
        ScreenWindow w = activeWindow();
        NodeBase b = w == null ? null : w.module();
        // menuMode is not read: the command goes to the module of the window on top, with arg only
        // when one is given. With no module, nothing happens.
        if (b != null && arg == null) {
            b.runCommand(code);
        } else if (b != null) {
            b.runCommandWith(code, arg);
        }
    }

    /**
     * Runs a command of the main menu (mode 0), of the selection menu (mode 1) or a module's request (21 "Browser"
     * of the download window, 44 its folder setting, 106 a new download).
     */
    public void runCommand(byte code) {
        ScreenWindow win = activeWindow();
        if (win == null) {
            return;
        }
        Document d = win.getDocument();
        TextSelection ts = TextSelection.getInstance();
        switch (code) {
            case 0:  // exit
                // Settings are saved before the MIDlet is destroyed.
                SettingsStore.saveSettings();
                WebClient.instance.notifyDestroyed();
                break;
            case 1:
                openBookmarks();
                break;
            case 4:
                addBookmark(d);
                break;
            case 5:  // search the page for the selected text
                find(d, ts.takeSelectedText());
                break;
            case 8:  // stop
                collectLoads();
                for (int i = 0; i < pendingTasks.size(); i++) {
                    ((CacheConfig) pendingTasks.elementAt(i)).cancel(true);
                }
                pendingTasks.removeAllElements();
                markRepaint();
                break;
            case 11:
                win.switchView((byte) 1);
                break;
            case 12:
                // Back closes a window of its own when nextIndex(-1) is negative and no load runs.
                // The main and download windows are never closed this way.
                if (win.nextIndex(-1) < 0 && !win.isBusy() && win != mainWindow && win != homeWindow) {
                    closeWindow(win);  // nothing to go back to in a window of its own
                } else {
                    win.switchView((byte) -1);
                }
                break;
            case 13:  // home: the navigation page
                // The running load stops, then a fresh navigation page is shown and rendered.
                Document home = buildHome();
                win.stopLoading();
                win.show(home, false);
                win.renderDocument(home);
                break;
            case 14:
                // Reload runs only when no load is running, and the page takes the place of the
                // one shown.
                if (d != null && d.request != null && !win.isBusy()) {
                    start(win, d.request, null, true, null);
                }
                break;
            case 21:  // the next window of the window list; from the download window ("Browser"), the next of the stack
                if (windows.contains(win)) {
                    // The list wraps around: with three windows, the first follows the third.
                    pushPage((ScreenWindow) windows.elementAt((windows.indexOf(win) + 1) % windows.size()));
                } else if (history.size() > 1) {
                    // From a window outside the list, that window goes to the bottom of the stack
                    // and the one below it is shown.
                    history.removeElement(win);
                    history.insertElementAt(win, 0);
                    pushPage(activeWindow());
                }
                break;
            case 23:
                showAddress(null);
                break;
            case 24:
                PopupMenu.getInstance().show();
                markRepaint();
                break;
            case 25:
                closeWindow(win);
                break;
            case 28:
                showAddress(d.getText());
                break;
            case 32:  // send to a friend: the selected text or the page
            case 63:  // share the link
                String text = ts.isActive() ? ts.takeSelectedText() : d.getTitle();
                if (code == 32) {
                    messenger.send(text, d.url, null, 0);
                } else {
                    shareLink(d.url, text);
                }
                break;
            case 33:
                openUrl("ext:dws");
                break;
            case 34:
            case 38:
                openFiles(0, code == 34 ? 0 : 1, null);
                break;
            case 44:  // the download folder
                openFiles(1, 0, win);
                break;
            case 45:
                themes(win, "ext_manager_page");
                break;
            case 47:
                openLink(d.getText(), 1);
                break;
            case 56:
            case 57:
            case 58:
                // Codes 56, 57 and 58 give layout modes 2, 1 and 0. Code 56 also sets image mode
                // 0; the others set 3.
                SettingsStore.textLayoutMode = (byte) (58 - code);
                SettingsStore.imageMode = (byte) (code == 56 ? 0 : 3);  // Text only: no images
                SettingsStore.saveSettings();
                runCommand((byte) 14);  // the page loaded again in the new layout
                break;
            case 64:
                savePage(win, d);
                break;
            case 66:
                SettingsStore.menuGrid = (byte) (SettingsStore.menuGrid == 1 ? 0 : 1);
                SettingsStore.saveSettings();
                break;
            case 74:  // forms of pages: loaded directly, or through the server (their files go to the upload server)
            case 75:
                SettingsStore.directLinks = code == 74;
                SettingsStore.saveSettings();
                break;
            case 76:  // passwords: ask before remembering one, remember without asking, never remember (and forget)
            case 77:
            case 78:
                // Codes 76, 77 and 78 give modes 0, 1 and 2. Code 78 falls through to 79, which
                // also forgets the stored values.
                SettingsStore.cacheMode = (byte) (code - 76);
                SettingsStore.saveSettings();
                if (code != 78) {
                    break;
                }
            case 79:  // forget the remembered passwords
                PageController.clearCache();
                SettingsStore.deleteStore("P");
                break;
            case 80:  // a finished download: offer to open it when it can be, never, always
            case 81:
            case 82:
                // Codes 80 to 82 give open modes 0 to 2.
                SettingsStore.openMode = (byte) (code - 80);
                SettingsStore.saveSettings();
                break;
            case 67:
            case 68:
                // Code 67 gives 0 and code 68 gives 1.
                SettingsStore.disableJavaScript = (byte) (code - 67);
                SettingsStore.saveSettings();
                break;
            case 72:
            case 73:
                // Code 72 selects theme 0 and code 73 theme 1.
                SettingsStore.useTheme(code - 72);
                if (d != null && "ext_manager_page".equals(d.url)) {
                    themes(win, d.url);  // the theme page shows the theme in use
                }
                markRepaint();
                break;
            case 89:
                ts.setup();
                break;
            case 90:
                String value = d.getStringValue();
                // Kind 1 offers Open for a value that looks like a mobile page.
                showTextToCopy(value, value != null && Url.isMobilePage(value) ? 1 : 0, 0, win);
                break;
            case 94:
                ts.copySelection();
                break;
            case 96:  // the selected text as an address
                String url = ts.takeSelectedText();
                if (StringUtil.hasText(url)) {
                    // The selected text opens in the page window, never in a module window.
                    openPage(toAddress(url), 0, 0, getWindowByKey((byte) 0));
                }
                break;
            case 102:
                SettingsStore.resetPreferences();
                SettingsStore.saveSettings();
                images.clear();
                markRepaint();
                break;
            case 106:  // a new download: its address
                TextBox box = new TextBox(Strings.get(563), "http://", 1024, TextField.URL);
                box.addCommand(okCommand);
                box.addCommand(backCommand);
                box.setCommandListener(this);
                downloadBox = box;
                display.setCurrent(box);
                break;
            default:
                break;
        }
    }

    /** Scrolls d to the next text below the view that holds text (from the top again at the end); else "Not found". */
    private void find(Document d, String text) {
        // Single-element arrays let findElement and resolveCoords hand back the node, index and
        // coordinates.
        LayoutNode[] node = {d.root};
        int[] index = {-1}, at = new int[2];
        byte[] r;
        int first = -1;
        // An empty or blank text searches nothing and ends at "Not found".
        while (StringUtil.hasText(text) && (r = d.controller.findElement(d.root, 1L, null, node, index, 1)) != null) {
            if (new String(LayoutNode.getTextChars(r, d)).indexOf(text.trim()) >= 0) {
                d.resolveCoords(node[0], r, at);
                // Matches inside the view are skipped. The first match below the view wins;
                // failing that, the first match above it, which wraps to the top.
                if (at[1] >= d.top + d.height) {
                    first = at[1];
                    break;
                } else if (first < 0 && at[1] < d.top) {
                    first = at[1];
                }
            }
        }
        if (first < 0) {
            toast(Strings.get(642));
        } else {
            // The match's y becomes the top of the view: for example, top 200 and a match at 950
            // scroll by 750.
            d.scrollBy(0, first - d.top);
            requestRepaint();
        }
    }

    /** The download-complete question (74, 2, task): Open the file, or Cancel. */
    public void showDialog(byte id, byte kind, Object arg) {
        // Any other id shows nothing.
        if (id == 74) {
            doneTask = (DownloadTask) arg;
            doneAlert = new Alert(null, Strings.get(528) + ": " + StringUtil.nullToEmpty(doneTask.fileName), null, AlertType.CONFIRMATION);
            doneAlert.setTimeout(Alert.FOREVER);
            doneAlert.addCommand(openCommand);
            doneAlert.addCommand(new Command(Strings.get(116), Command.CANCEL, 1));
            doneAlert.setCommandListener(this);
            display.setCurrent(doneAlert);
        }
    }

    /** The bookmark page in a window of its own (BookmarkPage mode 4). */
    void openBookmarks() {
        ScreenWindow w = new ScreenWindow(this, (byte) 0);
        w.parentWindow = activeWindow();
        BookmarkPage b = new BookmarkPage(this, w, 4);
        w.binding = b;
        w.setGlobalCommands(optionsCommand, backCommand);
        Document d = Document.create();
        d.setListener(b);
        b.open(d);
        w.renderDocument(d);
        pushPage(w);
    }

    /** The add-bookmark form for page, in a window of its own (BookmarkPage mode 2). */
    private void addBookmark(Document page) {
        ScreenWindow w = new ScreenWindow(this, (byte) 0);
        w.parentWindow = activeWindow();
        BookmarkPage b = new BookmarkPage(this, w, 2);
        w.binding = b;
        pushPage(w);
        // A local page gives only its title; its address is left null.
        b.addEntry(0, page == null ? null : page.getTitle(), page == null || page.isLocal() ? null : page.url);
    }

    /** The file browser (mode 0 manage, 1 pick a folder for storage 0 downloads / 1 saved pages) in a window of its own. */
    private void openFiles(int mode, int storage, ScreenWindow parent) {
        ScreenWindow w = new ScreenWindow(this, (byte) 0);
        w.parentWindow = parent != null ? parent : activeWindow();
        FileBrowser fb = new FileBrowser(this, w, mode, storage);
        w.binding = fb;
        w.popup = fb.menu;
        fb.open(null);
        pushPage(w);
    }

    /** Saves page as a .uhtml file in the saved-pages folder, chosen first if there is none. */
    private void savePage(ScreenWindow win, Document page) {
        String dir = DownloadScreen.savedPagesFolder;
        // A folder of "/" means none is chosen. The page waits in win.pending until the folder
        // browser picks one and resume() saves it.
        if ("/".equals(dir)) {
            win.pending = page;
            openFiles(1, 1, win);
        } else {
            String title = StringUtil.hasText(page.getTitle()) ? page.getTitle() : Strings.get(168);
            new DownloadScreen(this).saveResponse(dir, FileConnection.uniqueName(dir, title + ".uhtml", true, false, null), page);
        }
    }

    /** What waited for a folder (ScreenWindow.setCurrentPath): a download is added, a page saved. */
    void resume(Object pending, String folder) {
        if (pending instanceof Document) {
            savePage(activeWindow(), (Document) pending);
        } else if (pending instanceof String[]) {
            addDownload((String[]) pending);
        }
    }

    /** A download (DownloadScreen.addItem's params) into the download folder, chosen first if there is none. */
    private void addDownload(String[] params) {
        // Same rule as savePage: with no folder, the params wait in pending for the folder
        // browser.
        if ("/".equals(DownloadScreen.downloadFolder)) {
            ScreenWindow w = activeWindow();
            w.pending = params;
            openFiles(1, 0, w);
        } else {
            DownloadScreen.addItem(params, DownloadScreen.downloadFolder, null);
            downloads.saveAndResume();
            // The download window comes up to show the new entry.
            pushPage(homeWindow);
        }
    }

    // ---------------------------------------------------------------- navigation

    /** Loads url directly into from (source 5 bookmarks, 6 automatic cell, 7 pinned cell; connectType: no proxy to choose). */
    public void openPage(String url, int connectType, int source, ScreenWindow from) {
        if (url != null) {
            url = source == 5 ? toAddress(url) : url;  // a bookmark's address is taken as Go to address takes it
            // Load mode 1; a null from means the window shown.
            navigate(PageController.requestWith(url, 1, 0), PageController.newViewContext(from == null ? activeWindow() : from, 0, null));
        }
    }

    /** An address or link into the window shown. */
    public void openUrl(String url) {
        openPage(url, 0, 0, activeWindow());
    }

    public void openLink(String url) {
        openUrl(url);
    }

    /** A link; mode 1: in a new window. */
    public void openLink(String url, int mode) {
        if (mode == 1 && url != null) {
            openPage(url, 0, 0, getWindowByKey((byte) 1));
        } else {
            openUrl(url);
        }
    }

    /** Loads a request descriptor (PageController.newRequest) into context's window {view, source, int[]{flags}, target page}. */
    public void navigate(Object[] request, Object[] context) {
        ScreenWindow win = context == null || context[0] == null ? activeWindow() : (ScreenWindow) context[0];
        start(win, request, context == null ? null : (Document) context[3], false, null);
    }

    /**
     * Starts the load of request into win (the window's running load stops), filling target (a new page if null);
     * replace: the page takes the place of the one shown. Load mode 0 (request[9][0], the vendor's proxy keeps the page)
     * is loaded directly like mode 1: the page is laid out here (kind 0, not the proxy's laid-out kind 1), its links
     * then load directly, and the proxy-only fields are not sent. Other schemes than http(s) go to the phone.
     */
    PageLoader start(ScreenWindow win, Object[] request, Document target, boolean replace, StatusCanvas status) {
        return begin(win, request, target, replace, status, false);
    }

    /**
     * start; again: the load shows the WML card shown again. Internal addresses: ext:cf: asks its question; ext:back
     * goes back; ext:refresh, and ext: alone (a WML task without a <go>: its <setvar>s are made), show the card shown
     * again.
     */
    private PageLoader begin(ScreenWindow win, Object[] request, Document target, boolean replace, StatusCanvas status, boolean again) {
        String url = (String) request[0];
        Document shown = win.getDocument();
        // The ext: forms are matched first; none of them reaches the network.
        if (url != null && url.startsWith("ext:cf:")) {
            ask(win, request, target, replace);
            return null;
        } else if ("ext:back".equals(url)) {
            win.goBack();
            return null;
        } else if (("ext:".equals(url) || "ext:refresh".equals(url)) && shown != null && shown.request != null) {
            // Loads the shown page's own request again, with again set, in place of the page.
            // Without such a request, the address falls to the ext: catch-all and nothing happens.
            return begin(win, shown.request, null, true, null, true);
        } else if ("ext_manager_page".equals(url) || url != null && (url.startsWith("ext:use_theme:") || url.startsWith("ext:delete_theme:"))) {
            themes(win, url);
            return null;
        } else if (url != null && url.startsWith("ext:e:")) {
            navigate(url.substring(6));
            return null;
        } else if (url != null && url.startsWith("ext:a:")) {  // a direct address; portal.example stands for the portal
            String a = url.substring(6);
            request[0] = portal != null && a.startsWith("http://portal.example") ? "http://" + portal + a.substring(21) : a;
            // The rewritten request starts over, so every check above applies to it too.
            return begin(win, request, target, replace, status, again);
        } else if (url != null && url.startsWith("ext:add_dl/")) {
            // At most eight parameters. A part that fails to decode is kept as it is, and missing
            // ones stay null.
            String[] p = StringUtil.split(url.substring(11), "|"), params = new String[8];
            for (int i = 0; i < p.length && i < 8; i++) {
                try {
                    params[i] = Url.decode(p[i], "UTF-8");
                } catch (Exception e) {
                    params[i] = p[i];
                }
            }
            addDownload(params);
            return null;
        } else if ("ext:dws".equals(url)) {
            downloads.showDownloads();
            pushPage(homeWindow);
            return null;
        } else if (url != null && url.startsWith("ext:dwo_new:")) {  // a link saved as a cloud task; the cloud section shows it
            downloads.addCloudTask(url);
            downloads.showCloudDownloads();
            pushPage(homeWindow);
            return null;
        } else if (url != null && url.startsWith("ext:wo:")) {  // the cloud section's sign-in and new-task links, in a new window
            openLink(url.substring(7), 1);
            return null;
        } else if (url == null || url.startsWith("ext:")) {
            return null;
        }
        // Other schemes go to the phone when Url supports them; any failure shows error 102.
        if (!StringUtil.startsWith(url, "http://") && !StringUtil.startsWith(url, "https://")) {
            try {
                if (!Url.isSupported(url)) {
                    showError((byte) 102);
                } else {
                    WebClient.instance.platformRequest(url);  // tel:, sms:, mailto:, wtai:
                }
            } catch (Exception e) {
                showError((byte) 102);
            }
            return null;
        }
        // The window's previous load stops before the new one is set up.
        win.stopLoading();
        TextSelection ts = TextSelection.getInstance();
        // The selection is released only when the loading window is the one on screen.
        if (ts.isActive() && win == activeWindow()) {
            ts.release();
        }
        PageLoader l = new PageLoader(this, win, null, null);
        l.request = request;
        l.page = target == null ? Document.create() : target;
        if (l.page.kind == 1) {
            l.page.setKind(0, l.page.subtype);
        }
        l.replace = replace;
        l.again = again;
        l.startUp = status;
        l.active = true;
        l.phase = 1;
        if (status != null) {
            status.setState(1);
        }
        // This is what Stop cancels, through collectLoads.
        win.loadConfig = new CacheConfig(l);
        if (shown == null) {
            win.show(l.page, false);  // a new window shows its first page loading
        }
        // A non-zero progress makes the title bar show the status text.
        win.progress = 1;
        win.setStatus(Strings.get(185));
        l.start();
        return l;
    }

    /** Shows in win a page that says why url failed (text); refreshing it tries the request again. */
    void errorPage(ScreenWindow win, Object[] request, String url, String text, boolean replace) {
        Document d = Document.create();
        d.startRecording();
        d.setTitle(text);
        d.appendString(text);
        d.appendLineBreak();
        d.appendLineBreak();
        d.appendString(url);
        d.stopRecording();
        // A malformed address may throw; the page is shown without it.
        try {
            d.setUrl(url);
        } catch (RuntimeException e) {
        }
        // Keeping the request lets Reload (14) try it again.
        d.request = request;
        win.show(d, replace);
        win.renderDocument(d);
    }

    /** An internal address: "u:bsc" synchronises the bookmarks. */
    public void navigate(String url) {
        if ("u:bsc".equals(url)) {
            BookmarkPage.sync();
        }
    }

    /** Shares an address (a bookmark's): the share service's page in a new window. */
    public void shareLink(String url) {
        shareLink(url, null);
    }

    /** The share page of the share service (NavTools.urls[3]) for url titled title, in a new window, as DownloadScreen's Share. */
    void shareLink(String url, String title) {
        if (url != null) {
            Object[] request = PageController.newRequest(NavTools.urls[3], 1, 0, "UTF-8", null, 0, 0, new String[] {"resource_title", "resource_url", "x_back"},
                    new String[] {StringUtil.nullToEmpty(title), Url.encode(url), ""}, null, null, null);
            Document page = PageController.sessionForTarget(0);
            // The page is first shown in a new window; the request then loads into it through a
            // context of target 3.
            openDocument((byte) 3, page, (byte) 4);
            navigate(request, PageController.newViewContext(activeWindow(), 3, page));
        }
    }

    /** (3, doc, 4): doc shown in a new window. */
    public void openDocument(byte target, Document doc, byte mode) {
        // target and mode are not read: doc always goes into a new window.
        ScreenWindow w = getWindowByKey((byte) 1);
        w.show(doc, false);
    }

    /** A saved page (.uhtml, Document.writeTo) shown in the window shown; "cannot be opened" if it cannot be read. */
    public void openLocal(String path) {
        ScreenWindow w = activeWindow();
        FileConnection fc = FileConnection.open(path, 1);
        DataInputStream in = null;
        try {
            in = new DataInputStream(fc.openInput());
            Document d = Document.create();
            d.readFrom(in);
            w.show(d, false);
            w.renderDocument(d);
        } catch (Exception e) {
            // Any read failure shows text 545 instead of a page.
            showMessage(Strings.get(545));
        } finally {
            // The stream and the connection are closed on every path.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            if (fc != null) {
                fc.close();
            }
        }
    }

    /**
     * A module leaves: the download window goes down the stack (it lives on). A module that destroyed its own window
     * during this key or command (a file browser) has left already.
     */
    public void navigateBack() {
        ScreenWindow top = activeWindow();
        // When a window was destroyed during this event, the stack is left as it is.
        if (!closed && top != null && top.binding != null && history.size() > 1) {
            // Only the module window on top leaves the stack; it is not destroyed.
            history.removeElement(top);
            pushPage(activeWindow());
        }
        ScreenWindow w = activeWindow();
        if (w != null && w.getDocument() != null) {
            w.restoreDisplay();
        }
        markRepaint();
    }

    /** The window shown again (after a bookmark sub-view closed). */
    public void reload() {
        ScreenWindow w = activeWindow();
        if (w != null) {
            w.restoreDisplay();
        }
    }

    /** After a bookmark sub-view closed: a changed list is shown anew by a bookmark page on top. */
    public void refreshList(boolean changed) {
        ScreenWindow w = activeWindow();
        if (changed && w != null && w.module() instanceof BookmarkPage) {
            ((BookmarkPage) w.binding).goHome();
        }
    }

    public void resetPage(Document page) {
        // file control action 2: no tag handler gives a file field that action
    }

    /** The file field's "choose file": a file browser that picks a file (mode 2) for the field of the window shown. */
    public void chooseFile() {
        openFiles(2, 0, activeWindow());
    }

    /** Error code (a string-table index): 102 = the address is not supported. */
    public void showError(byte code) {
        showMessage(Strings.get(code));
    }

    /** A theme was installed (its slot): the theme page shows it. */
    public void themeInstalled(int slot) {
        ScreenWindow win = activeWindow();
        if (win != null) {
            themes(win, "ext_manager_page");
        }
    }

    /** The theme-manager page (ext_manager_page) and its links ext:use_theme:N, ext:delete_theme:N, then the page again. */
    void themes(ScreenWindow win, String url) {
        // The number after the last colon. ext_manager_page has no colon, and its parsed number is
        // not used.
        int n = StringUtil.parseInt(url.substring(url.lastIndexOf(':') + 1));
        if (url.startsWith("ext:use_theme:")) {
            SettingsStore.useTheme(n);
        } else if (url.startsWith("ext:delete_theme:")) {
            SettingsStore.deleteTheme(n);
        }
        Document d = SettingsStore.buildExtManagerPage();
        win.show(d, false);
        win.renderDocument(d);
        markRepaint();
    }

    // ---------------------------------------------------------------- messages

    /** A message box over the screen shown. */
    public void showMessage(String text) {
        WebClient.instance.showMessage(text);
    }

    /**
     * Text to copy (a selection, a field's value): shown in a text box, where the phone's own editor copies it;
     * an address in it (kind 1: looks like a mobile page) can be opened in target.
     */
    public void showTextToCopy(String text, int kind, int flags, ScreenWindow target) {
        if (text == null) {
            return;
        }
        // The capacity is at least 1024 and grows for longer text, since setString throws when the
        // text exceeds the box's maximum.
        TextBox box = new TextBox(Strings.get(2), null, Math.max(text.length(), 1024), TextField.ANY);
        box.setString(text);
        box.addCommand(okCommand);
        if (kind == 1 || text.indexOf("://") > 0 || text.startsWith("www.")) {
            box.addCommand(openCommand);
        }
        box.setCommandListener(this);
        copyBox = box;
        copyText = text;
        copyTarget = target;
        display.setCurrent(box);
    }

    /** A short message over the bottom of the page, gone after two seconds. */
    public void toast(String text) {
        note = text;
        // The note lasts 2000 ms. The thread repaints at 2100 ms, after that, so the repaint drops
        // it.
        noteUntil = System.currentTimeMillis() + 2000;
        markRepaint();
        new Thread() {
            public void run() {
                StringUtil.sleep(2100);
                markRepaint();
            }
        }.start();
    }

    public void showStatus(String text) {
        toast(text);
    }

    public void showFailure() {
        toast(Strings.get(640));
    }

    public void showSuccess() {
        toast(Strings.get(639));
    }

    /** A page or file could not be saved. */
    public void reportError() {
        toast(Strings.get(640));
    }

    /** A download finished: the phone vibrates. */
    public void setAlert(boolean on) {
        if (on) {
            // Vibrates for 300 ms; false does nothing.
            display.vibrate(300);
        }
    }

    public void updateStatus() {
        markRepaint();
    }

    /** The main screen again after an lcdui screen of a module. */
    public void restoreFocus() {
        showMain();
        markRepaint();
    }

    // ---------------------------------------------------------------- providers and caches

    public Config extensions() {
        return config; // type-60 handlers of the built-in pages
    }

    public Config getResolver() {
        return config; // type-60 handlers
    }

    public NavTools getTools() {
        return tools;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    /** Out of memory: drops the decoded images and the pages of the windows' histories. */
    public void freeMemory() {
        images.clear();
        for (int i = 0; i < windows.size(); i++) {
            ((ScreenWindow) windows.elementAt(i)).dropHistory();
        }
    }

    public static Image getCached(Object key) {
        return (Image) images.get(key);
    }

    public static void putCached(Object key, Image img) {
        // A null image removes the key, because Hashtable takes no null values.
        if (img != null) {
            images.put(key, img);
        } else {
            images.remove(key);
        }
    }

    /**
     * Decodes image n of doc (its bytes in doc.valueBytes; PNG, GIF, JPEG); size = {width, height} scales it to
     * that box (null or a size <= 0: its own size). Null while the bytes are missing or not an image.
     */
    public static Image buildImage(Document doc, int n, int[] size) {
        Image img = null;
        try {
            img = doc.controller.getImage(n);
            int w = size == null ? 0 : size[0], h = size == null ? 0 : size[1];
            // Scaled only when both box sides are positive and differ from the image's size.
            if (img != null && w > 0 && h > 0 && (w != img.getWidth() || h != img.getHeight())) {
                int iw = img.getWidth(), ih = img.getHeight();
                int[] src = new int[iw * ih], dst = new int[w * h];
                img.getRGB(src, 0, iw, 0, 0, iw, ih);
                for (int y = 0; y < h; y++) {  // nearest pixel
                    for (int x = 0; x < w; x++) {
                        // For example, 100x50 scaled to 50x25 takes source pixel (2x, 2y); integer
                        // division truncates.
                        dst[y * w + x] = src[y * ih / h * iw + x * iw / w];
                    }
                }
                // True keeps the alpha channel of the pixels.
                img = Image.createRGBImage(dst, w, h, true);
            }
        } catch (Throwable t) {  // out of memory, bytes released by the page
        }
        return img;
    }

    /** prefix, then each parameter URL-encoded ("" for null), joined by "|" ("ext:add_dl/" + DownloadScreen.addItem's params). */
    public static String buildUrl(String prefix, String[] params) {
        StringBuffer sb = new StringBuffer(prefix);
        for (int i = 0; i < params.length; i++) {
            // For example, prefix "p/" with {"a", null} gives "p/a|".
            sb.append(i > 0 ? "|" : "").append(Url.encode(params[i] == null ? "" : params[i]));
        }
        return sb.toString();
    }

    public static void dispatchEvent(int code, Document d) {
        // code 1 before a render pass, asked for only under option 0x40000, which nothing sets
    }

    public static boolean hasOption(int mask) {
        return false; // user option bits: no setting of the code holds them
    }

    /** A download can be shared (its name and address are posted) when it has a name. */
    public static boolean canShare(String path) {
        return StringUtil.hasText(path);
    }

    /** The longest text that can be selected (TextSelection; message 455 beyond it). */
    public static int selectionLimit() {
        return 2048;
    }
}
