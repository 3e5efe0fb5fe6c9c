package unnamed;

import cn.uc.application.app.WebClient;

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

    private static Screen instance;

    // geometry, set by initialize() / sizeChanged()
    public static int screenWidth, screenHeight;          // screen width, content-area height
    public static int itemWidth, itemHeight;              // content-area size
    public static int[] screenHeights = new int[2];       // [0] bottom y menus may use (soft-key bar top), [1] screen height
    public static int[] titleHeights = new int[2];        // [0] title bar height, [1] its bottom y
    public static int[] subtitleHeights = new int[2];     // [0] subtitle bar height (none), [1] its bottom y
    public static int[] bounds = new int[2];              // soft-key bar top and bottom y
    public static int[] offsets = new int[2];             // [1] top y of the content area
    public static int edgeGap;
    public static int scrollX, scrollY, viewWidth, viewHeight; // built-in pages: top y, width; view width, bottom y
    public static int pageStyle;                          // top y of built-in pages
    public static boolean touchEnabled;
    public static boolean paddedLayout;
    public static int displayMode;
    public static int minContentWidth;
    public static int highlightColor = 0x99CCFF;

    // fonts and page defaults
    public static int font;                               // StringUtil font face of the user interface
    public static byte altText;                           // font face of alt texts
    public static short labelWidth = -1, fontHeight;      // loading-label caches of Document
    public static byte spinnerPhase;
    public static int defaultValue = 0xFFFFFF;            // page background colour
    public static String versionString = "";
    public static String appId = "", appVersion = "", appHost = "", appPath = "", appSuffix = "";
    public static String platformName;
    public static Object[] pages = new Object[0];        // step 6: built-in start pages
    public static Vector navItems = new Vector();
    public static Vector pendingTasks = new Vector();

    private static Hashtable images = new Hashtable();

    /**
     * host[:port] of the start page ("portal.example", the vendor's portal), from the system property webclient.portal;
     * null (the default): no start-page load. Also the host of the push service.
     */
    static final String portal = System.getProperty("webclient.portal");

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
    public Command2 defaultCommand, backCommand, shortcutCommand;
    public Command okCommand, clearCommand, menuCommand, symbolsCommand, inputCommand;
    public Menu popupMenu;                                // step 5: the main options menu
    public Node overlayEntry;
    public String addressText = "";
    public int addressMode;

    public Dialogs dialogs = new Dialogs();
    public Config config;                                 // step 4: handler of type-60 cells
    public PushService pushService = new PushService();
    public int exitMode;

    private Messenger messenger = new Messenger();
    private boolean started;

    RenderWorker renderer;                                // decodes the images of the page shown (LayoutNode queues them)
    private Vector regions = new Vector(1);               // the region of the page painted
    private Document shownDoc;                            // the page last painted and its changeCount then
    private int shownChange;
    private boolean ticking;                              // a repaint of the loading spinner is due
    private int pointerX, pointerY;                       // last pointer position
    private boolean dragging;                             // the pointer moved since it was pressed: a drag, not a tap
    private TextBox addressBox;                           // the address entry while it is up
    private TextBox editBox;                              // the text box of a form field (Http.editText) under its lists
    private List boxList;                                 // the options or the symbols of editBox
    private Alert prompt;                                 // an ext:cf: question, its answers, and the load it holds
    Command yesCommand, noCommand;
    private Object[] promptLoad;                          // {window, request, target, replace, address, answer}
    private static final String SYMBOLS = ".,?!@'\"-_/:;()&%#*+=$~<>[]{}|\\^";

    public Screen() {
        instance = this;
        display = Display.getDisplay(WebClient.instance);
        // the app draws its own title and soft-key bars; the geometry is usable before initialize()
        try {
            if (!DeviceProfile.hasCapability5()) {
                setFullScreenMode(true); // step 5: platform soft keys (lcdui commands) where hasCapability5
            }
        } catch (Throwable t) {
        }
        font = StringUtil.systemFont();
        measure(getWidth(), getHeight());
    }

    public static Screen getScreen() {
        return instance;
    }

    // ---------------------------------------------------------------- start-up

    /** Start-up work, once: geometry, fonts, soft keys and the main window; then ends the start-up screen. */
    public void initialize() {
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        font = StringUtil.systemFont();
        altText = 0;
        touchEnabled = hasPointerEvents();
        String version = WebClient.instance.getAppProperty("MIDlet-Version");
        if (version != null) {
            versionString = version;
        }
        measure(getWidth(), getHeight());

        defaultCommand = new Command2(Strings.get(3), (short) -1);   // Options
        backCommand = new Command2(Strings.get(8), (short) -1);      // Back
        shortcutCommand = new Command2(Strings.get(3), (short) -1);  // step 5: quick-menu soft key
        okCommand = new Command(Strings.get(29), Command.OK, 1);
        clearCommand = new Command(Strings.get(536), Command.SCREEN, 2);
        menuCommand = new Command(Strings.get(3), Command.SCREEN, 3);
        symbolsCommand = new Command("*", Command.SCREEN, 4);       // step 4: symbol table of text boxes
        inputCommand = new Command(Strings.get(133), Command.SCREEN, 2); // step 4: input mode of text boxes
        overlayEntry = new Node();
        overlayEntry.flags = 16;
        overlayEntry.enabled = true;
        overlayEntry.label = Strings.get(8);

        Http.loadCache(SettingsStore.readStore("P"));  // the remembered form values (keepValues)
        ScreenWindow w = new ScreenWindow(this, (byte) 0);
        w.setGlobalCommands(defaultCommand, backCommand);
        windows.addElement(w);
        history.addElement(w);
        focusIndex = 0;
        mainWindow = w;
        renderer = new RenderWorker(this);
        renderer.start();
        w.renderDocument(buildHome());
        dirtyFlags = 0x3e;
        repaint();

        StatusCanvas status = WebClient.launcher == null ? null : WebClient.launcher.statusScreen;
        if (portal != null && status != null) {
            load("portal.example", 0, 0, getContext(), 0);  // the start-up screen follows it and offers Cancel
        } else if (status != null) {
            status.setState(99);
        }
    }

    /** The main window's first page: the navigation grid of NavCache (its sites, or its built-in defaults). */
    private static Document buildHome() {
        Document home = Document.create();
        home.startRecording();
        NavCache.getInstance().writeLayout(home);
        home.stopRecording();
        return home;
    }

    /** Title bar and soft-key bar one line high each; the content area between them. */
    private static void measure(int width, int height) {
        int bar = StringUtil.fontHeight(font) + 4;
        screenWidth = width;
        titleHeights[0] = titleHeights[1] = bar;
        subtitleHeights[0] = 0;
        subtitleHeights[1] = bar;
        offsets[0] = 0;
        offsets[1] = bar;
        bounds[0] = height - bar;
        bounds[1] = height;
        screenHeights[0] = bounds[0];
        screenHeights[1] = height;
        screenHeight = bounds[0] - bar;
        itemWidth = width;
        itemHeight = screenHeight;
        pageStyle = scrollX = bar;
        scrollY = viewWidth = width;
        viewHeight = bounds[0];
        minContentWidth = width;
    }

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
        StatusCanvas status = WebClient.launcher == null ? null : WebClient.launcher.statusScreen;
        String h = "portal.example".equals(host) ? portal : host;
        ScreenWindow win = context == null ? mainWindow : (ScreenWindow) ((Object[]) context)[0];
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
        start(win, Http.requestWith("http://" + h + "/", 1, 0), null, false, status);
    }

    /** The context of the start-page load: the main window. */
    public Object getContext() {
        return mainWindow == null ? null : Http.newViewContext(mainWindow, 0, null);
    }

    public void showMain() {
        display.setCurrent(this);
    }

    // ---------------------------------------------------------------- paint and keys

    public void paintContent(Painter g) {
        Graphics gr = g.graphics;
        int width = getWidth();
        int height = getHeight();
        gr.setClip(0, 0, width, height);
        ScreenWindow win = activeWindow();
        if (mainWindow == null || win == null) {
            gr.setColor(0xFFFFFF);
            gr.fillRect(0, 0, width, height);
            return;
        }
        // title bar
        int top = titleHeights[1];
        gr.setColor(0x34608D);
        gr.fillRect(0, 0, width, top);
        Font f = StringUtil.getFont(font);
        gr.setFont(f);
        Document doc = win.getResolvedFocus();
        String title = win.progress != 0 && win.status != null ? win.status : doc != null ? doc.getTitle() : null;
        if (StringUtil.isEmpty(title)) {
            title = doc != null && doc.url != null ? doc.url : WebClient.instance.getAppProperty("MIDlet-Name");
        }
        if (title != null) {
            gr.setColor(0xFFFFFF);
            gr.drawString(title, 3, (top - f.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }
        // content area
        gr.setClip(0, top, width, screenHeight);
        gr.setColor(defaultValue);
        gr.fillRect(0, top, width, screenHeight);
        if (doc != null) {
            paintPage(g, win, doc);
        }
        // step 5: menus, pop-up list and selection over the page
        // soft-key bar
        gr.setClip(0, 0, width, height);
        win.paintItems(g);
        dirtyFlags = 0;
    }

    /**
     * Paints the page in the content area: painter coordinates are the page's, (left, top) at the area's corner; in
     * overview (doc.needsRedraw()) a page point (x, y) is at (doc.fromScaled(x), doc.fromView(y)), viewOrigin at the
     * top. Then the focus frame, and the frame of the normal view (overview) or the pointer (cursor mode).
     */
    private void paintPage(Painter g, ScreenWindow win, Document doc) {
        ScreenWindow.syncView(doc);
        boolean overview = doc.needsRedraw();
        if (overview) {
            g.setOrigin(doc.yOffset - doc.lastIndex, doc.targetX - doc.viewOrigin);
            regions.addElement(new int[] {doc.toUnits(doc.lastIndex), doc.viewOrigin, doc.toScaledLength(doc.width), doc.toUnits(doc.height)});
        } else {
            g.setOrigin(doc.yOffset - doc.left, doc.targetX - doc.top);
            regions.addElement(new int[] {doc.left, doc.top, doc.width, doc.height});
        }
        synchronized (doc) {  // not while the loader lays the page out
            doc.drawNodes(g, regions);
        }
        regions.removeAllElements();
        if (!doc.isDetached()) {
            if (win.progress != 0 && !ticking) {
                ticking = true;  // the spinner turns until the page is laid out
                new Thread(this).start();
            }
        } else if (overview) {
            g.setColor(0xFF0000);
            g.drawRect(doc.fromScaled(doc.scrollX), doc.fromView(doc.scrollY), doc.scaleToView(doc.width) - 1, doc.scaleToView(doc.height) - 1);
        } else {
            doc.drawCursor(g);
            int x = doc.cursorX, y = doc.cursorY;
            if (doc.canMoveNext() && StringUtil.rectContains(x, y, doc.left, doc.top, doc.width, doc.height)) {
                for (int i = 0; i < 10; i++) {  // the pointer: an arrow, black edged in white
                    g.setColor(0xFFFFFF);
                    g.drawLine(x - 1, y + i, x + (i >> 1) + 1, y + i);
                    g.setColor(0);
                    g.drawLine(x, y + i, x + (i >> 1), y + i);
                }
            }
        }
        g.setOrigin(0, 0);
        shownDoc = doc;
        shownChange = doc.changeCount;
    }

    /** One turn of the loading spinner. */
    public void run() {
        StringUtil.sleep(150);
        ticking = false;
        dirtyFlags |= 2;
        repaint();
    }

    /** Held arrow keys repeat. */
    protected void keyRepeated(int keyCode) {
        int action = keyAction(keyCode);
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
        Document d = win == null ? null : win.getResolvedFocus();
        // step 5: pop-up list, menus and text selection take the pointer first
        if (action == 0) {
            dragging = false;
        } else if (action == 1 && !dragging && Math.abs(x - pointerX) + Math.abs(y - pointerY) < 6) {
            return;  // a tap that trembles is still a tap
        }
        if (win != null && y >= bounds[0] && !dragging) {
            win.handlePointer(x, y, (byte) action);
        } else if (d != null && (y >= offsets[1] || dragging)) {
            if (action == 1) {
                dragging = true;
                win.drag(pointerX - x, pointerY - y);
            } else if (!dragging) {
                int px = x - d.yOffset, py = y - d.targetX;
                if (d.needsRedraw()) {
                    px = d.toUnits(px + d.lastIndex);
                    py = d.viewOrigin + d.toUnits(py);
                } else {
                    px += d.left;
                    py += d.top;
                }
                win.pointerAt(px, py, action, d);
            }
        }
        pointerX = x;
        pointerY = y;
    }

    /** Routes a key to the active window as a key action: -6/-7 soft keys, -8 clear, game actions, else the key. */
    public void handleKey(int keyCode) {
        // step 5: pop-up list, text selection and menu shortcuts take keys first
        ScreenWindow win = activeWindow();
        if (win != null) {
            win.dispatchEvent(keyAction(keyCode), keyCode, new int[1]);
        }
    }

    private int keyAction(int keyCode) {
        switch (keyCode) {
            case -6: case -21: case 21: case -202: case 57345:
                return -6;
            case -7: case -22: case 22: case -203: case 57346:
                return -7;
            case -8:
                return -8;
            default:
                break;
        }
        if (isNavigationKey(keyCode)) {
            return keyCode;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action != 0 ? action : keyCode;
    }

    /** Repaints if some part is dirty or the page shown changed since it was painted (its changeCount moved). */
    public void refresh() {
        ScreenWindow win = activeWindow();
        Document d = win == null ? null : win.getResolvedFocus();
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
        display.setCurrent(this);
        if (d == addressBox) {
            addressBox = null;
            String url = ((TextBox) d).getString().trim();
            if (c == okCommand && url.length() > 0) {
                addressText = url = Url.isSupported(url) || url.indexOf("://") > 0 ? url : "http://" + url;
                openUrl(url);
            }
        } else if (ScreenWindow.chosen(c, d)) {
        } else if (d instanceof TextBox || d == boxList) {
            boxCommand(c, d);
        } else if (d == prompt) {
            answer(c == yesCommand);
        }
        markRepaint();
    }

    /** A command of a field's text box or of its options and symbols lists. */
    private void boxCommand(Command c, Displayable d) {
        TextBox box = editBox = d instanceof TextBox ? (TextBox) d : editBox;
        if (d == boxList) {
            int i = boxList.getSelectedIndex();
            boolean symbols = boxList.size() == SYMBOLS.length();
            boxList = null;
            if (c == backCommand || i < 0) {
                display.setCurrent(box);
            } else if (symbols) {
                try {
                    box.insert(SYMBOLS.substring(i, i + 1), box.getCaretPosition());
                } catch (RuntimeException e) {  // the box is full
                }
                display.setCurrent(box);
            } else {
                boxCommand(new Command[] {okCommand, clearCommand, symbolsCommand, backCommand}[i], box);
            }
        } else if (c == clearCommand) {
            box.setString(null);
            display.setCurrent(box);
        } else if (c == symbolsCommand || c == menuCommand) {
            List l = new List(c.getLabel(), Choice.IMPLICIT);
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
            editBox = null;
            ScreenWindow win = activeWindow();
            Document page = win == null ? null : win.getResolvedFocus();
            byte[] field = page == null ? null : page.getCursorBytes();
            if (c == okCommand && field != null && field[0] == 7) {
                page.setCursorChars(box.getString().toCharArray());
                page.changeCount++;
            }
        }
    }

    /**
     * An ext:cf: address: "ext:cf:" question ["`" yes ":`" no ":`" answer] "ext:cf:" address. The question is asked;
     * yes loads the address, after Http.rememberValues(request[13], answer) when there is an answer (the remember-password
     * question, whose no loads the address as well).
     */
    private void ask(ScreenWindow win, Object[] request, Document target, boolean replace) {
        String url = (String) request[0];
        int to = url.indexOf("ext:cf:", 7);
        String[] parts = StringUtil.split(url.substring(7, to < 0 ? url.length() : to), "`");
        String address = to < 0 ? "" : url.substring(to + 7);
        if (!Url.isSupported(address) && win.getResolvedFocus() != null) {
            address = Url.resolveSmart(win.getResolvedFocus().baseUrl, address);
        }
        yesCommand = new Command(label(parts, 1, 150), Command.OK, 1);
        noCommand = new Command(label(parts, 2, 151), Command.CANCEL, 1);
        prompt = new Alert(null, parts[0], null, AlertType.CONFIRMATION);
        prompt.setTimeout(Alert.FOREVER);
        prompt.addCommand(yesCommand);
        prompt.addCommand(noCommand);
        prompt.setCommandListener(this);
        promptLoad = new Object[] {win, request, target, replace ? Boolean.TRUE : Boolean.FALSE, address, parts.length > 3 ? parts[3] : null};
        display.setCurrent(prompt);
    }

    /** The label of answer i of an ext:cf: question ("Yes:"), else the text n. */
    private static String label(String[] parts, int i, int n) {
        int colon = i < parts.length ? parts[i].indexOf(':') : -1;
        return colon > 0 ? parts[i].substring(0, colon) : Strings.get(n);
    }

    /** The answer to the ext:cf: question. */
    private void answer(boolean yes) {
        Object[] p = promptLoad;
        prompt = null;
        promptLoad = null;
        Object[] request = (Object[]) p[1];
        request[0] = p[4];
        if (yes && p[5] != null && request[13] != null) {
            Http.rememberValues((Object[]) request[13], (String) p[5]);
            keepValues();
        }
        if (yes || p[5] != null) {
            request[13] = null;
            start((ScreenWindow) p[0], request, (Document) p[2], ((Boolean) p[3]).booleanValue(), null);
        }
    }

    /** Keeps Http's remembered form values (its cache, at most 2 KB) in record store "P", which nothing else uses. */
    static void keepValues() {
        byte[] data = Http.saveCache();
        if (data != null) {
            SettingsStore.writeStoreDefault("P", data);
        }
    }

    /** The address entry: a TextBox with the address of the page shown (or the last one entered); OK opens it. */
    private void showAddress() {
        Document d = activeWindow().getResolvedFocus();
        TextBox box = new TextBox(Strings.get(25), null, 1024, TextField.URL);
        box.setString(d != null && d.url != null && !d.isLocal() ? d.url : addressText);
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

    public ScreenWindow getWindowByKey(byte key) {
        return key == 0 ? mainWindow : null; // step 5: 1 = a new/background window
    }

    public void pushPage(ScreenWindow w) {
        history.addElement(w); // step 5: soft keys, focus and transition of the new window
    }

    public ScreenWindow getProgressState() {
        return activeWindow(); // step 3: the window whose page is loading
    }

    public void dispatchKeyValue(byte menuMode, byte code, Object arg) {
        // step 5: screen-menu command -> applyByte/applyByteValue of the active window's binding
    }

    /** Main-menu command code: 11 forward, 12 back, 14 refresh, 23 the address entry; step 5: the others. */
    public void openPage(byte code) {
        ScreenWindow win = activeWindow();
        if (win == null) {
            return;
        }
        Document d = win.getResolvedFocus();
        switch (code) {
            case 11:
            case 12:
                win.switchView((byte) (code == 11 ? 1 : -1));
                break;
            case 14:
                if (d != null && d.attributes != null && !win.isBusy()) {
                    start(win, (Object[]) d.attributes, null, true, null);
                }
                break;
            case 23:
                showAddress();
                break;
            default:
                break;
        }
    }

    public void showDialog(byte id, byte kind, Object arg) {
        // step 8: (74, 2, hint) = "download complete, open?"
    }

    // ---------------------------------------------------------------- navigation

    /** Loads url directly into from (source 5 bookmarks, 6 automatic cell, 7 pinned cell; connectType: no proxy to choose). */
    public void openPage(String url, int connectType, int source, ScreenWindow from) {
        if (url != null) {
            navigate(Http.requestWith(url, 1, 0), Http.newViewContext(from == null ? activeWindow() : from, 0, null));
        }
    }

    /** An address or link into the window shown. */
    public void openUrl(String url) {
        openPage(url, 0, 0, activeWindow());
    }

    public void openLink(String url) {
        openUrl(url);
    }

    public void openLink(String url, int mode) {
        openUrl(url); // step 5: mode 1 = in a new window
    }

    /** Loads a request descriptor (Http.newRequest) into context's window {view, source, int[]{flags}, target page}. */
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
        Document shown = win.getResolvedFocus();
        if (url != null && url.startsWith("ext:cf:")) {
            ask(win, request, target, replace);
            return null;
        } else if ("ext:back".equals(url)) {
            win.goBack();
            return null;
        } else if (("ext:".equals(url) || "ext:refresh".equals(url)) && shown != null && shown.attributes != null) {
            return begin(win, shown.attributes, null, true, null, true);
        } else if (url == null || url.startsWith("ext:")) {
            return null; // step 5: internal pages (ext:lp:..., ext:a:..., ...)
        }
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
        win.stopLoading();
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
        win.loadConfig = new CacheConfig(l);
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
        d.appendPing();
        d.appendPing();
        d.appendString(url);
        d.stopRecording();
        try {
            d.setUrl(url);
        } catch (RuntimeException e) {
        }
        d.attributes = request;
        win.show(d, replace);
        win.renderDocument(d);
    }

    public void navigate(String url) {
        // step 6: "u:bsc" bookmark sync
    }

    public void handleUrl(String url) {
        // step 6: share a bookmark URL
    }

    public void openDocument(byte target, Document doc, byte mode) {
        // step 5: (3, doc, 4) = show doc in a new window
    }

    public void openLocal(String path) {
        // step 8: open a saved .uhtml page
    }

    public void navigateBack() {
        // step 5: close the built-in page / go back
    }

    public void reload() {
        // step 6: rebuild the bookmark page
    }

    public void refreshList(boolean changed) {
        // step 6: after closing a bookmark sub-view
    }

    public void resetPage(Document page) {
        // step 4: file control action 2
    }

    public void runDefaultAction() {
        // step 4: file control action 0 (choose a file)
    }

    /** Error code (a string-table index): 102 = the address is not supported. */
    public void showError(byte code) {
        showMessage(Strings.get(code));
    }

    public void handleEvent(int slot) {
        // step 7: after a theme install
    }

    // ---------------------------------------------------------------- messages

    public void showMessage(String text) {
        WebClient.instance.showMessage(text); // step 5: the app's own message box
    }

    public void showMessage(String text, int kind, int flags, ScreenWindow target) {
        // step 5: show/copy selected text; kind 1 = looks like a mobile URL
    }

    public void toast(String text) {
        // step 5: short-lived message
    }

    public void showStatus(String text) {
        // step 5: transient status line
    }

    public void showFailure() {
        // step 5: "operation failed"
    }

    public void showSuccess() {
        // step 5: "done"
    }

    public void reportError() {
        // step 8: save failed
    }

    public void setAlert(boolean on) {
        // step 8: download-complete alert
    }

    public void updateStatus() {
        // step 8: status after a save
    }

    public void restoreFocus() {
        // step 5: focus back on the window after an lcdui screen
    }

    // ---------------------------------------------------------------- providers and caches

    public Config extensions() {
        return config; // step 8: type-60 handlers of the built-in pages
    }

    public Config getResolver() {
        return config; // step 4: type-60 handlers
    }

    public NavTools getTools() {
        return null; // step 6: NavTools instance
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
        if (img != null) {
            images.put(key, img);
        } else {
            images.remove(key);
        }
    }

    /**
     * Decodes image n of doc (its bytes in doc.valueBytes; PNG, GIF, JPEG); colors = {width, height} scales it to
     * that box (null or a size <= 0: its own size). Null while the bytes are missing or not an image.
     */
    public static Image buildImage(Document doc, int n, int[] colors) {
        Image img = null;
        try {
            img = doc.tree.getImage(n);
            int w = colors == null ? 0 : colors[0], h = colors == null ? 0 : colors[1];
            if (img != null && w > 0 && h > 0 && (w != img.getWidth() || h != img.getHeight())) {
                int iw = img.getWidth(), ih = img.getHeight();
                int[] src = new int[iw * ih], dst = new int[w * h];
                img.getRGB(src, 0, iw, 0, 0, iw, ih);
                for (int y = 0; y < h; y++) {  // nearest pixel
                    for (int x = 0; x < w; x++) {
                        dst[y * w + x] = src[y * ih / h * iw + x * iw / w];
                    }
                }
                img = Image.createRGBImage(dst, w, h, true);
            }
        } catch (Throwable t) {  // out of memory, bytes released by the page
        }
        return img;
    }

    public static String buildUrl(String prefix, String[] params) {
        return null; // step 8: "ext:add_dl/..." from {url, referer, cookie, title, null, null}
    }

    public static void dispatchEvent(int code, Document d) {
        // step 2: code 1 before a render pass
    }

    public static boolean hasOption(int mask) {
        return false; // step 7: user option bits
    }

    public static boolean isSupported(String path) {
        return false; // step 8: downloaded file type may be shared
    }

    public static int getLimit() {
        return 2048; // step 5: maximum selection length
    }
}
