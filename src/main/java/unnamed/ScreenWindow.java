package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * One browser window: the page it shows, its soft keys and menus, and the routing of keys to its binding.
 */
public class ScreenWindow {

    /** Payload layout of custom rows (addRow): field 0 = index into Document.pendingObjects. */
    public static byte[] indexKey = {2};

    public NodeBase binding;           // module behind the window (FileBrowser, DownloadScreen, BookmarkPage...)
    public ScreenWindow parentWindow;  // the window that opened this one
    public int state;                  // 12 = a link is being followed
    public int progress;               // != 0 while a page loads
    public CacheConfig loadConfig;     // the running page load
    public Menu popup;                 // options menu
    public Menu overlay;               // menu shown over the window
    public SoftKey actionButton;      // type 1 = every key goes to the window

    private final Screen screen;
    private final byte kind;           // 0 main, 10/11 navigation add/edit page, 14 pop-up list
    private Document document;         // the page shown
    private SoftKey leftCommand;
    private SoftKey rightCommand;
    private Vector pages = new Vector(8); // the pages this window showed, oldest first (at most 10)
    private int current = -1;             // index in pages of the page shown
    String status;                        // loading state, shown in the title bar while progress != 0
    private SoftKey doCommand;           // a WML card's first <do>, on the left soft key
    private byte[] doButton;              // and the button of its task
    private Document doPage;              // the page they were found in

    Object pending;                       // a download's params (String[]) or a page to save (Document) waiting for a folder
    private SoftKey saveCommand;         // Save of the navigation add/edit page (kind 10/11)
    private static SoftKey menuKeys = new SoftKey("", (short) -1); // actionButton while a menu is over the window

    private static List choiceList;       // the choice list shown (showChoices), its entries and kind
    private static Vector choiceItems;
    private static int choiceType;

    public ScreenWindow(Screen core, byte kind) {
        this.screen = core;
        this.kind = kind;
        // menuKeys is shared by all windows; type 1 sends every key to the open menu.
        menuKeys.type = 1;
        if (kind == 14) {  // the pop-up list of the windows: Select and Back
            leftCommand = new SoftKey(Strings.get(513), (short) -1);
            rightCommand = core.backCommand;
        }
        if (kind == 10 || kind == 11) {  // NavCache.buildNavPage sets no soft keys: Save and Back
            leftCommand = saveCommand = new SoftKey(Strings.get(26), (short) -1);
            rightCommand = core.backCommand;
        }
    }

    /** The module the window shows (its binding while the binding's own page is shown), else null. */
    public NodeBase module() {
        return binding != null && (binding.page == null || binding.page == document) ? binding : null;
    }

    /** The soft keys are the binding's: its page is shown, or the window was given none. */
    private boolean bindingKeys() {
        // A binding with its own page supplies the keys only while that page is shown. A binding
        // without one supplies them only when the window was given no soft keys.
        return binding != null && (binding.page != null ? binding.page == document : leftCommand == null && rightCommand == null);
    }

    // ---------------------------------------------------------------- page

    public Document getDocument() {
        return document;
    }

    /**
     * Shows page: in the content area (a pop-up list keeps the size its owner gave it), laid out as far as it is
     * recorded (finishRecording lays a finished page out), with the spinner while it is still being recorded.
     */
    public void renderDocument(Document page) {
        show(page, false);
        if (page != null) {
            // The spinner stays while the window is loading or option bit 32 is set.
            progress = isBusy() || StringUtil.hasBit(page.options, 32) ? 1 : 0;
            page.flushPending();
            if (page.initialWidth > page.width) {
                page.recomputeScale();  // the overview's scale for a page wider than the view
            }
            if (page.controller != null) {
                page.scrollBy(0, 0);  // the scroll position back in the page's range
            }
            syncView(page);
        }
        repaint();
    }

    /**
     * Shows page as it is, without laying it out (a page being recorded shows the loading spinner), and puts it in the
     * history: after the page shown (the pages forward of it are dropped), or in its place.
     */
    void show(Document page, boolean replace) {
        int i = pages.indexOf(page);
        // A page already in the history is only re-selected, not moved or duplicated. A null page
        // keeps current, though document becomes null.
        if (page == null || i >= 0) {
            current = page == null ? current : i;
        } else if (replace && current >= 0) {
            pages.setElementAt(page, current);
        } else {
            // Drops the pages forward of the one shown. With current = -1 this empties the history
            // before the first page goes in.
            pages.setSize(current + 1);
            pages.addElement(page);
            // Caps the history at 10 pages. The oldest one goes, so current ends on the last
            // index.
            if (pages.size() > 10) {
                pages.removeElementAt(0);
            }
            current = pages.size() - 1;
        }
        document = page;
        if (page != null && kind != 14) {
            page.setArea(Screen.offsets[1], Screen.screenWidth, Screen.contentHeight);
            page.setSize(Screen.screenWidth, Screen.contentHeight);
        }
        repaint();
    }

    /**
     * Moves step pages back (-1) or forward (1) in the history. While a page loads, the key stops the load; back also
     * leaves the loading page if it is already shown.
     */
    public void switchView(byte step) {
        int i = nextIndex(step);
        boolean busy = isBusy(), attached = busy && loadConfig.loader.page == document;
        stopLoading();
        if (i >= 0 && (!busy || attached && step < 0)) {
            // Back while the loading page is already shown leaves it for the previous page. Any
            // other key during a load only stops the load. nextIndex was taken before stopLoading,
            // so it still refers to the history as it was.
            current = i;
            renderDocument((Document) pages.elementAt(i));
            if (document.cardEvents != null || document.cardTimer > 0) {
                PageLoader.enterCard(this, document);  // a WML card entered backward: onenterbackward, its timer
            }
        } else {
            repaint();
        }
    }

    /** Index of the history neighbour in direction (-1 back, 1 forward), -1 if none. */
    public int nextIndex(int direction) {
        int i = current + direction;
        return i >= 0 && i < pages.size() ? i : -1;
    }

    /** Stops the window's page load. */
    void stopLoading() {
        if (loadConfig != null) {
            loadConfig.cancel(false);
        }
    }

    /** Keeps only the page shown (out of memory). */
    void dropHistory() {
        pages.removeAllElements();
        current = -1;
        show(document, false);
    }

    public void restoreDisplay() {
        if (document != null) {
            renderDocument(document);
        } else {
            repaint();
        }
    }

    public void repaint() {
        screen.dirtyFlags |= 0x3e;
        screen.repaint();
    }

    public void setState(int s) {
        state = s;
    }

    public void destroy() {
        Screen s = screen;
        s.windows.removeElement(this);
        s.history.removeElement(this);
        // Keeps focusIndex within the windows left; it becomes -1 once none are left.
        if (s.focusIndex >= s.windows.size()) {
            s.focusIndex = s.windows.size() - 1;
        }
        binding = null;
        document = null;
        popup = null;
        overlay = null;
        s.closed = true;
        s.dirtyFlags |= 0x3e;
        s.repaint();
    }

    /** Back one page in the history of this window; while a page loads, the load stops (and its page is left). */
    public void goBack() {
        switchView((byte) -1);
    }

    // ---------------------------------------------------------------- soft keys

    /** Sets the soft keys shown for this window; null = none. */
    public void updateCommands(SoftKey left, SoftKey right) {
        leftCommand = left;
        rightCommand = right;
        // actionButton is kept only while an overlay menu is still open.
        if (overlay == null || overlay.state != 1) {
            actionButton = null;  // a menu closed: keys go to the window again
        }
        if (screen.activeWindow() == this) {
            repaint();
        }
    }

    /** Sets the window's standing soft keys. */
    public void setGlobalCommands(SoftKey left, SoftKey right) {
        updateCommands(left, right);
    }

    /** Left soft key; a window given none shows its binding's; on a WML card with a <do>, the first <do>. */
    public SoftKey getLeftCommand() {
        if (bindingKeys()) {
            // When the binding sets neither key, its owner and prev keys are shown instead.
            return binding.left != null || binding.right != null ? binding.left : binding.owner;
        }
        // The options key gives way to a WML card's first <do> when one is found.
        return leftCommand == screen.optionsCommand && findDo() ? doCommand : leftCommand;
    }

    /** The first <do> of the WML card shown (a button named "wml:do" in a task block), kept in doCommand/doButton. */
    private boolean findDo() {
        Document d = document;
        // The scan is cached per page. A page whose <do> was not found yet is scanned again on
        // each call, because it may still be recorded.
        if (d != doPage || doButton == null) {  // (a page still being recorded may get its <do> later)
            doPage = d;
            doCommand = null;
            doButton = null;
            // Only pages of subtype 2 are scanned. The scan starts at block 1 and element 1 and
            // stops at the first match.
            for (int i = 1; d != null && d.subtype == 2 && doButton == null && i < d.blocks.size(); i++) {
                Vector block = (Vector) d.blocks.elementAt(i);
                for (int k = 1; k < block.size() && doButton == null; k++) {
                    byte[] e = (byte[]) block.elementAt(k);
                    int name = LayoutNode.getHeader(e, 20);
                    if (e[0] == 13 && name >= 0 && "wml:do".equals(StringUtil.readString(e, name))) {
                        doButton = e;
                        doCommand = new SoftKey(PageController.getTextFrom(d.elementGroups, e), (short) -1);
                    }
                }
            }
        }
        return doCommand != null;
    }

    /** Right soft key; a window given none shows its binding's. */
    public SoftKey getRightCommand() {
        if (bindingKeys()) {
            return binding.left != null || binding.right != null ? binding.right : binding.prev;
        }
        return rightCommand;
    }

    public void setPopup(Menu menu) {
        popup = menu;
    }

    /** Paints the soft-key bar with the labels of the window's soft keys. */
    public void paintItems(Painter g) {
        Graphics gr = g.graphics;
        int top = Screen.bounds[0];
        int height = Screen.bounds[1] - top;
        int width = Screen.screenWidth;
        gr.setClip(0, top, width, height);
        gr.setColor(0x7FB0D9);
        gr.fillRect(0, top, width, height);
        gr.setColor(0x34608D);
        gr.drawLine(0, top, width, top);
        Font f = StringUtil.getFont(Screen.fontFace);
        gr.setFont(f);
        // Centres the text vertically in the bar.
        int y = top + ((height - f.getHeight()) >> 1);
        boolean menu = screen.shownMenu(this) != null;  // a menu is open: its keys select and close
        SoftKey c = getLeftCommand();
        if (c != null || menu) {
            gr.drawString(menu ? Strings.get(513) : c.getLabel(), 3, y, Graphics.TOP | Graphics.LEFT);
        }
        c = getRightCommand();
        if (c != null || menu) {
            gr.drawString(menu ? Strings.get(8) : c.getLabel(), width - 3, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // ---------------------------------------------------------------- keys, commands and pointer

    /** Routes a key: to the binding, else to an open menu, else to the soft keys or the page. */
    public void dispatchEvent(int keyAction, int keyCode, int[] handled) {
        if (module() != null) {
            binding.onKey(keyAction, handled);
        } else if (popup != null && popup.state == 1) {
            popup.keyPressed(keyAction);
        } else if (overlay != null && overlay.state == 1) {
            overlay.keyPressed(keyAction);
        } else if (keyAction == -6) {
            dispatchCommand(getLeftCommand());
        } else if (keyAction == -7) {
            dispatchCommand(getRightCommand());
        } else {
            dispatchAction(keyAction, handled);
        }
    }

    /**
     * Default key handling of the page (keys 2, 4, 6, 8, 5 as the arrows and fire): up/down move the focus to the
     * next focusable element, scrolling where there is none (the pointer in cursor mode, a page in page mode);
     * left/right scroll a screen (sideways on a page wider than the view; the pointer in cursor mode); fire activates
     * the focused element; * jumps to the top or the bottom; # switches the overview of a wide page. In the overview
     * the arrows move the frame of the view and fire (or #) shows the page there.
     */
    public void dispatchAction(int keyCode, int[] keyState) {
        Document page = document;
        // indexOf takes the key code as a character, so keypad codes match their digits. For
        // example '3' (51) gives index 2, which runs command 14. Codes that are not digits,
        // including negative ones, give -1.
        int command = isWindowList() ? -1 : "0931".indexOf(keyCode);  // keypad shortcuts of the main-menu commands back, forward, refresh, address (not in the window list)
        if (command >= 0) {
            screen.runCommand(new byte[] {12, 11, 14, 23}[command]);
            return;
        }
        if (page == null || page.root == null || !page.isLaidOut()) {
            return;
        }
        // The keypad digits become the Canvas game actions UP 1, LEFT 2, FIRE 8, RIGHT 5, DOWN 6.
        // For example '6' (54) gives index 3, which becomes RIGHT 5.
        int k = "24568".indexOf(keyCode);  // keypad 2, 4, 5, 6, 8: up, left, fire, right, down
        if (k >= 0) {
            keyCode = new int[] {1, 2, 8, 5, 6}[k];
        }
        // Up and left move backward (-1); every other key moves forward.
        int dir = keyCode == 1 || keyCode == 2 ? -1 : 1;
        int flags = 0;
        // Key 42 skips the overview handling even in the overview, so it still reaches the grid
        // cells and the jump to the top or bottom.
        if (page.isOverview() && keyCode != 42) {
            if (keyCode == 8 || keyCode == 35) {
                toggleOverview(page);
            } else if (keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5) {
                // Left and right move the frame sideways; up and down move it vertically.
                page.scrollPages(keyCode == 2 || keyCode == 5 ? dir : 0, keyCode == 1 || keyCode == 6 ? dir : 0);
            } else {
                return;
            }
        } else {
            switch (keyCode) {
                case 1:
                case 6:
                    if (page.isPageMode()) {
                        flags = page.scrollPaged(1, keyCode, 0, dir * (page.height >> 2), keyState);
                    }
                    // In page mode a quarter-height paged scroll comes first. Only when it reports
                    // nothing do the cursor or focus move.
                    if (flags == 0) {
                        flags = page.usesPointer() ? page.moveCursor(keyCode, 0, keyState) : page.moveFocus(dir, 0, keyState);
                    }
                    break;
                case 2:
                case 5:
                    if (page.usesPointer()) {
                        flags = page.moveCursor(keyCode, 0, keyState);
                    } else if (page.isPageMode()) {
                        page.turnPages(dir);
                    } else if (page.initialWidth > page.width) {
                        page.scrollPages(dir, 0);
                    } else {
                        page.scrollPages(0, dir);
                    }
                    break;
                case 8:
                    flags = page.activateFocused();
                    break;
                case 42:
                case -8:
                    int cell = NavCache.readRowIndex(page);
                    if (cell >= 0 && NavCache.getInstance().onCellKey(cell, keyCode)) {
                        // The refresh flag is reset before command 13 runs, so the refresh happens
                        // once.
                        if (screen.needsRefresh == 1) {  // the grid has another row now
                            screen.needsRefresh = 0;
                            screen.runCommand((byte) 13);
                        }
                    } else if (keyCode == 42) {
                        page.jumpTopOrBottom();
                    }
                    break;
                case 35:
                    int slot = NavCache.readRowIndex(page);
                    if (slot >= 0) {  // a cell of the navigation page: edit its site
                        NavCache.getInstance().buildNavPage(slot, 1);
                        return;
                    }
                    toggleOverview(page);
                    break;
                default:
                    return;
            }
        }
        showChanges(page, flags);
    }

    /** Switches the overview of a page more than twice as wide as the view (the whole width at once) on or off. */
    private static void toggleOverview(Document page) {
        if (page.hasOverview()) {
            page.toggleOverview();
            page.direction = 0;  // shown at once, no zoom steps
            // Shift binds looser than minus, so this centres the view's frame in the overview.
            // With height 200 and toUnits(200) = 600, the origin is scrollY - 200.
            page.viewOrigin = page.scrollY - (page.toUnits(page.height) - page.height >> 1);
        }
    }

    /** The view follows the scroll position; in the overview the frame of the view stays in sight. */
    static void syncView(Document page) {
        page.left = page.scrollX;
        page.top = page.scrollY;
        if (page.isOverview()) {
            int shown = page.toUnits(page.height);
            // Moves the origin only as far as needed to keep rows scrollY to scrollY + height
            // inside the shown span.
            int origin = Math.max(Math.min(page.viewOrigin, page.scrollY), page.scrollY + page.height - shown);
            // The origin is then held within 0 to baseHeight - shown. The outer max(0, ...) wins
            // when the page is shorter than the span, which puts the origin at 0.
            page.viewOrigin = Math.max(0, Math.min(origin, page.baseHeight - shown));
        }
    }

    /** After a key or the pointer: the view follows, and the parts in flags (at least the page) are repainted. */
    private void showChanges(Document page, int flags) {
        syncView(page);
        // Bit 2 is always added, so the page is repainted even when the action reported no
        // changes.
        screen.dirtyFlags |= flags | 2;
        screen.repaint();
    }

    /** A pointer drag by (dx, dy) pixels scrolls the page; in the overview it moves the frame of the view along. */
    void drag(int dx, int dy) {
        Document page = document;
        if (page != null) {
            if (page.isOverview()) {
                // In the overview a drag is converted to page units and reversed, so the frame
                // moves along with the finger.
                dx = -page.toUnits(dx);
                dy = -page.toUnits(dy);
            }
            page.scrollBy(dx, dy);
            showChanges(page, 2);
        }
    }

    /** Soft keys of the pop-up list window (kind 14): the left one takes the window of the focused row, the right one closes the list. */
    public void dispatch(int keyCode, int type, Object arg) {
        if (keyCode == -6) {
            // The left key acts as fire on the focused row.
            dispatchAction(8, new int[1]);
        } else if (keyCode == -7) {
            PopupMenu.getInstance().hide();
        }
    }

    /**
     * Default soft-key handling: while text is selected, the selection's keys; Options opens the options menu (the
     * main menu on a page); Back goes back (Screen.runCommand(12)); Save and Back of the navigation add/edit page; a
     * WML card's first <do>.
     */
    public void dispatchCommand(SoftKey c) {
        if (c == null) {
            return;
        }
        // An active text selection takes the soft keys before any other meaning.
        if (TextSelection.getInstance().onButton(c)) {
            return;
        }
        if (c == screen.optionsCommand) {
            if (module() == null) {
                popup = screen.popupMenu;
            }
            screen.showOptions(this, popup);
        } else if (c == saveCommand) {
            // kind - 10 gives 0 for the add page and 1 for the edit page. Result 0 closes the
            // window; -1 and other failures each show their own message.
            int r = NavCache.getInstance().parseNavForm(document, kind - 10);
            if (r == 0) {
                destroy();
            } else {
                screen.showMessage(Strings.get(r == -1 ? 33 : 329));
            }
        } else if (c == screen.backCommand) {
            // Back on the add/edit page closes the window rather than going back in its history.
            if (kind == 10 || kind == 11) {
                destroy();
            } else {
                screen.runCommand((byte) 12);
            }
        } else if (c == doCommand && document == doPage) {
            document.controller.handleSubmit(this, doButton);
        }
    }

    public void navigate(int key) {
        dispatchAction(key, new int[1]);
    }

    /**
     * The confirmation of a screen-menu command of this window's module (Dialogs.ask): true = asked, the command runs
     * on Yes through the binding's runCommand/runCommandWith; false = go ahead.
     */
    public boolean ask(byte menuMode, byte code, Object arg) {
        return screen.dialogs.ask(menuMode, code, arg);
    }

    /** Shows menu over the window at (x, y) (-1: its default place); every key goes to it while it is open. */
    public void showMenu(Document page, int x, int y, Menu menu) {
        overlay = menu;
        if (menu.state != 1) {
            menu.show(this);
        }
        if (x >= 0) {
            menu.savedX = x;
            menu.savedY = y;
        }
        actionButton = menuKeys;
        repaint();
    }

    /** A message of several lines. */
    public void showMessages(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(i > 0 ? "\n" : "").append(lines[i] == null ? "" : lines[i]);
        }
        screen.showMessage(sb.toString());
    }

    /** The loading state shown in the title bar (null: the page's title). */
    public void setStatus(String s) {
        status = s;
        if (screen.activeWindow() == this) {
            repaint();
        }
    }

    /**
     * The folder a picker chose for this window: once the picker closed, it is kept with the settings, and what waited
     * for it (a download, a page to save) goes on.
     */
    public void setCurrentPath(String path) {
        final Object p = pending;
        final String folder = path;
        pending = null;
        // The rest is deferred with callSerially until the picker has closed. pending is cleared
        // first, so what waited for a folder resumes only once.
        screen.display.callSerially(new Runnable() {
            public void run() {
                SettingsStore.saveSettings();
                if (p != null) {
                    screen.resume(p, folder);
                }
            }
        });
    }

    /** The pointer in the soft-key bar: a tap on its left or right half is that soft key. */
    public void handlePointer(int x, int y, byte action) {
        if (action == 2) {
            // Only a tap (action 2) counts; the left half is soft key -6 and the right half -7.
            screen.handleKey(x < Screen.screenWidth / 2 ? -6 : -7);
        }
    }

    /** The pointer at page point (docX, docY): 0 focuses the element there (none: no focus), 2 activates it too. */
    public void pointerAt(int docX, int docY, int action, Document page) {
        int flags = 0;
        if (page.isOverview()) {
            if (action == 2) {  // a tap in the overview shows the page there
                page.scrollTo(docX - (page.width >> 1), docY - (page.height >> 1));
                toggleOverview(page);
            }
        } else {
            // The x coordinate is stored as a short.
            page.cursorX = (short) docX;
            page.cursorY = docY;
            flags = page.moveCursor(0, 2, new int[1]);
            // A tap activates only when the cursor move found an element there.
            if (action == 2 && page.matchNode != null) {
                flags |= page.activateFocused();
            }
        }
        showChanges(page, flags);
    }

    /** Quick-menu (mode -125) item id picked by its key: the command of the shortcut table entry id. */
    public void openItem(int id) {
        activateItem(id, new int[1]);
    }

    /** Quick-menu item id chosen: runs its command (Shortcuts.commandOf) where the main menu enables it. */
    public void activateItem(int id, int[] result) {
        int code = Shortcuts.commandOf(id);
        if (code >= 0 && screen.popupMenu.isEnabled(this, (byte) code)) {
            screen.runCommand((byte) code);
        }
    }

    // ---------------------------------------------------------------- state

    /** Text is being selected (select-text mode). */
    public boolean isSelectingText() {
        return TextSelection.getInstance().isActive();
    }

    public boolean isBusy() {
        return loadConfig != null && loadConfig.isLoading();
    }

    /** The pop-up list of the windows. */
    public boolean isWindowList() {
        return kind == 14;
    }

    /** The focus is on a text field (text, password, textarea, WML input). */
    public boolean isFocusedEditable() {
        byte[] e = document == null ? null : document.getCursorBytes();
        // Type 7 marks a text field.
        return e != null && e[0] == 7;
    }

    // ---------------------------------------------------------------- static page helpers

    /** Appends a custom row (types 49-59) of width x height; its indexKey field points at data in doc.pendingObjects. */
    public static void addRow(Document doc, int type, int width, int height, Object data) {
        byte[] row = doc.allocate(2, doc.writePos);
        row[0] = (byte) type;
        LayoutNode.packValue(row, 5, width, height);
        // The field holds pendingObjects.size() before the add, so it indexes the data appended
        // next.
        StringUtil.putShort(row, doc.writePos[0], (short) doc.pendingObjects.size());
        doc.pendingObjects.addElement(data);
        doc.appendNode(row);
    }

    /**
     * The choice list: entries {label, value, int[]{selected}}; kind 4 one of a select, 5 several of a select, 6 the
     * source of a file control, 16 a slot of the navigation page. An lcdui List; the choice goes back through
     * chosen (Screen.commandAction).
     */
    public static void showChoices(Vector choices, int listType) {
        Screen s = Screen.getScreen();
        List l = new List(Strings.get(513), listType == 5 ? Choice.MULTIPLE : Choice.IMPLICIT);
        for (int i = 0; i < choices.size(); i++) {
            Object[] c = (Object[]) choices.elementAt(i);
            l.append((String) c[0], null);
            // In an IMPLICIT list, setSelectedIndex replaces the selection, so the last flagged
            // entry stays selected.
            if (((int[]) c[2])[0] != 0) {
                l.setSelectedIndex(i, true);
            }
        }
        l.addCommand(s.okCommand);
        l.addCommand(s.backCommand);
        l.setCommandListener(s);
        choiceList = l;
        choiceItems = choices;
        choiceType = listType;
        s.display.setCurrent(l);
    }

    /**
     * A command of the choice list (false: d is not the choice list). OK or a pick: a select takes the chosen options
     * (a WML option's onpick address opens; a select that submits on change submits), a file control goes to its
     * source, a navigation slot takes the bookmark.
     */
    static boolean chosen(Command c, Displayable d) {
        // choiceList is cleared before anything else. A second command from the same list
        // therefore returns false instead of acting twice.
        if (d != choiceList || d == null) {
            return false;
        }
        choiceList = null;
        Screen s = Screen.getScreen();
        ScreenWindow w = s.activeWindow();
        Document page = w.getDocument();
        int i = ((List) d).getSelectedIndex();
        // A MULTIPLE list's getSelectedIndex is -1, so only a select of several choices may go on
        // without a single pick.
        if (c == s.backCommand || i < 0 && choiceType != 5) {
            return true;
        }
        if (choiceType == 16) {
            NavCache.getInstance().addNavURL(i);
        } else if (choiceType == 6) {
            String label = (String) ((Object[]) choiceItems.elementAt(i))[0];
            if (label.equals(Strings.get(149))) {
                s.chooseFile();
            } else if (label.equals(Strings.get(136))) {
                PhotoCaptureCanvas.open();
            }
        } else if (page != null && page.getCursorBytes() != null && page.getCursorBytes()[0] == 9) {
            byte[] select = page.getCursorBytes();
            // Collects the picked option indices as chars, in list order. value is trimmed to the
            // n actually picked, which may be zero.
            char[] picked = new char[choiceItems.size()];
            int n = 0;
            for (int k = 0; k < picked.length; k++) {
                if (choiceType == 5 ? ((List) d).isSelected(k) : k == i) {
                    picked[n++] = (char) k;
                }
            }
            char[] value = new char[n];
            System.arraycopy(picked, 0, value, 0, n);
            page.setCursorChars(value);
            page.changeCount++;
            // A list of several choices has no single pick, so it has no onpick address.
            String onpick = i < 0 ? null : (String) ((Object[]) choiceItems.elementAt(i))[1];
            if (choiceType == 4 && StringUtil.hasText(onpick)) {
                s.openUrl(Url.resolveSmart(page.baseUrl, onpick));
            } else {
                page.controller.autoSubmit(select);
            }
        }
        w.repaint();
        return true;
    }

    /**
     * Fire on an element the page's PageController does not handle itself: a row of the pop-up list (50 switches to its window,
     * 49 closes it), a cell of the navigation page (54: opens its site, or adds one in an empty slot), a row of the
     * navigation add page (53: takes its bookmark or history entry into the form).
     */
    public static int handleElement(byte[] element, Document page) {
        Screen s = Screen.getScreen();
        // Only types 49 to 54 carry the index. The bounds check leaves data null for an index that
        // pendingObjects does not hold.
        int i = element[0] >= 49 && element[0] <= 54 ? LayoutNode.readField(element, indexKey, 0) : -1;
        Object data = i >= 0 && i < page.pendingObjects.size() ? page.pendingObjects.elementAt(i) : null;
        if (element[0] == 50 && data != null) {
            s.switchWindow(((Integer) ((Object[]) data)[0]).intValue());
            // 0x3e is the full repaint mask that repaint() uses.
            return 0x3e;
        } else if (element[0] == 49 && data != null) {
            s.closeWindow((ScreenWindow) s.windows.elementAt(((Integer) data).intValue()));
            return 0x3e;
        } else if (element[0] == 54 && data != null) {
            return NavCache.getInstance().onItemAction(data);
        } else if (element[0] == 53 && data != null) {
            return NavCache.fillNavForm(page, data);
        }
        // Returns 2 (repaint the page) only when the controller handled the submit.
        return page.controller.handleSubmit(s.activeWindow(), element) ? 2 : 0;
    }

    /** Parse prologue: the window whose load fills page shows it (with the spinner) in place of the page it showed. */
    public static void resetDocument(Document page) {
        Vector windows = Screen.getScreen().windows;
        for (int i = 0; i < windows.size(); i++) {
            ScreenWindow w = (ScreenWindow) windows.elementAt(i);
            PageLoader l = w.loadConfig == null ? null : w.loadConfig.loader;
            // Only a window whose loader is active and filling this page takes it. l.replace
            // decides between adding the page to the history and putting it in place of the page
            // shown.
            if (l != null && l.page == page && l.active) {
                w.show(page, l.replace);
            }
        }
    }
}
