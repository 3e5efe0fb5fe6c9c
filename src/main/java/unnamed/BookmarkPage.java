/*
 * Shows and edits a tree of bookmarks kept in one static Vector. Each Node links to its folder
 * through parentId, folders carry flag bit 1, and index 0 is a back row that is reused rather than
 * stored. A page runs either standalone (mode 4), drawing into its own page with a main menu, or
 * inside a host window, where it builds a fresh Document that the window renders. Soft keys, menu
 * codes and keys go through onCommand, runCommandWith and onKey. These change the Vector, store it
 * at once through markChanged and save, and then redraw the current folder with openFolder or
 * openCurrent. sync exports the stored list as text pieces, posts them, and replaces the list with
 * the server's answer through loadData and loadFromBuffer.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BookmarkPage extends NodeBase {
    private SoftKey okCommand = null;   // ok command
    private SoftKey cancelCommand = null;   // cancel command
    private SoftKey selectCommand = null;   // opens the focused entry
    private boolean dirty = false;  // set once the list has been saved
    public static Vector bookmarks = new Vector();  // bookmark entries; index 0 is the parent row
    /**
     * Shared by every page. New entries take ++nextId, and findById returns the first match, so
     * this value has to stay at or above the largest stored id or two entries would share an id.
     */
    private static short nextId = 1;  // last assigned bookmark id
    private int mode = 0;    // 4: standalone page, 2: opened from another view
    private Menu contextMenu = null;   // context menu
    private byte lastAction = 0;    // kind of the last list action, used to restore the focus
    private static StringBuffer importBuffer = null;   // imported bookmark data

    /**
     * Defaults to mode 2. In that mode there is no main menu: the left soft key opens the focused
     * entry and the right one goes back.
     */
    public BookmarkPage(Screen document, ScreenWindow style) {
        this(document, style, 2);
    }

    public BookmarkPage(Screen document, ScreenWindow style, int mode) {
        super(document, style);
        this.mode = mode;
        owner = new SoftKey(Strings.get(3), (short) -1);
        prev = new SoftKey(Strings.get(8), (short) -1);
        okCommand = new SoftKey(Strings.get(26), (short) -1);
        cancelCommand = new SoftKey(Strings.get(8), (short) -1);
        // In mode 4 the right key is passed as null, and setSoftKeys turns that into the screen's
        // back command. Any other mode except 2 gets the main menu together with the page's own
        // back key.
        if (mode == 4) {
            initMainMenu();
            setSoftKeys(owner, null);
        } else if (mode != 2) {
            initMainMenu();
            setSoftKeys(owner, prev);
        } else {
            selectCommand = new SoftKey(Strings.get(29), (short) -1);
            setSoftKeys(selectCommand, prev);
        }
        // Built in every mode and opened by key 1 through reset(). Each item's byte is a command
        // code that runCommandWith handles. An item with code 0 is a submenu parent: the Node it
        // returns is passed to the following addItem calls, which puts codes 8 and 9 under it.
        this.contextMenu = new Menu(10, -120, this.screen, (byte) 0);
        this.contextMenu.addItem(Strings.get(35), (byte) 6, null);
        this.contextMenu.addItem(Strings.get(13), (byte) 11, null);
        this.contextMenu.addItem(Strings.get(18), (byte) 12, null);
        this.contextMenu.addItem(Strings.get(14), (byte) 13, null);
        this.contextMenu.addItem(Strings.get(15), (byte) 14, null);
        Node submenu = this.contextMenu.addItem(Strings.get(39), (byte) 0, null);
        this.contextMenu.addItem(Strings.get(400), (byte) 8, submenu);
        this.contextMenu.addItem(Strings.get(401), (byte) 9, submenu);
        this.contextMenu.addItem(Strings.get(40), (byte) 35, null);
    }

    private final boolean isStandalone() {
        if (mode == 4)
            return true;
        else
            return false;
    }

    /**
     * In standalone mode the screen's shortcut command pair goes to the window's global commands
     * instead. The owner key paired with no right key, or with the back key, always gets
     * screen.backCommand on the right. When embedded, the pair goes to the host window, and only
     * if a window is set.
     */
    public final void setSoftKeys(SoftKey leftCommand, SoftKey rightCommand) {
        if (isStandalone()) {
            if (leftCommand == screen.shortcutCommand) {
                currentWindow().setGlobalCommands(leftCommand, rightCommand);
                return;
            }
            if (leftCommand == owner && (rightCommand == null || rightCommand == screen.backCommand))
                rightCommand = screen.backCommand;
            super.setSoftKeys(leftCommand, rightCommand);
            return;
        }
        if (window != null)
            window.updateCommands(leftCommand, rightCommand);
    }

    /**
     * currentMenu, currentWindow and currentPage pick the page's own objects when standalone and
     * the host window's objects when embedded, so every other method serves both modes through
     * them.
     */
    private final Menu currentMenu()
    {
        if (isStandalone())
            return menu;
        else
            return window.popup;
    }

    private final ScreenWindow currentWindow()
    {
        if (isStandalone())
            return screen.activeWindow();
        else
            return window;
    }

    private Document currentPage()
    {
        if (isStandalone())
            return page;
        else
            return currentWindow().getDocument();
    }

    /**
     * Standalone mode reuses page and bumps its changeCount. Embedded mode gets a new Document
     * that stays unseen until applyPage hands it to window.renderDocument, so each preparePage
     * must be followed by applyPage once the content is written.
     */
    private final Document preparePage()
    {
        if (isStandalone()) {
            page.changeCount++;
            return page;
        } else
            return Document.create();
    }

    private final void applyPage(Document page)
    {
        if (!isStandalone())
            window.renderDocument(page);
    }

    /**
     * Only acts when standalone. It empties the page and sizes it to the screen's content area,
     * from contentTop to contentBottom, so the next write starts on a blank full-size page. In
     * embedded mode it does nothing, because preparePage already supplies a new Document.
     */
    private final void resetPage() {
        if (isStandalone()) {
            if (page != null) {
                page.closeStoreWith(true);
                page.reset();
                page.stateFlags |= 6;
                page.setMode(9);
                page.setArea(Screen.contentTop, Screen.screenWidth,
                               Screen.contentBottom - Screen.contentTop);
                page.setSize(Screen.screenWidth,
                                          Screen.contentBottom - page.headerHeight);
                page.changeCount++;
            }
        }
    }

    /**
     * Called before a command changes the list, to decide what the next redraw focuses.
     * pendingFocus takes the hashCode of the targeted row and pendingScrollY takes the current
     * scroll. lastAction is 1 for commands that open something or leave the folder, 0 for reorders
     * and deletes, and -1 for soft keys. renderList restores focus and scroll only when lastAction
     * is 0 or -1.
     */
    private void updateActionState(int command) {
        Node target = null;
        // Delete skips the lookup because runCommandWith has already set pendingFocus to a
        // neighbour of the row being removed.
        if (command != 12)
            target = getTargetBookmark();
        if (command == 11        // edit
                || command == 21      // new bookmark
                || command == 22      // new catalog
                || command == 1       // open selected
                || command == 13      // move up
                || command == 14      // move down
                || command == 12      // delete
                || command == 15      // move to folder
                || command == 2       // move to top
                || command == 3) {    // move to bottom
            if (command == 11 || command == 21
                    || command == 22
                    || command == 1
                    || command == 53
                    || command == 15) {
                lastAction = 1;
            } else {
                lastAction = 0;
            }
            if (target != null) pendingFocus = target.hashCode();
            pendingScrollY = page.scrollY;
        } else {
            // -7 and -6 are the right and left soft keys. -1 is the value onKey, openSelected and
            // command 34 pass to mark a plain return to the list.
            if (command == -7 || command == -6 || command == -1) {
                lastAction = -1;
            }
        }
    }

    private final void closeView() {
        if (!isStandalone())
            window.destroy();
    }

    /**
     * clearSelection rereads storage and moves to the root, so the view always opens on the stored
     * root listing.
     */
    public final void open(Document view) {
        clearSelection();
        writeFolderPage(view, "/", (short) -1);
    }

    public final void clearSelection() {
        // -1 is the root folder id, matching the parentId of top-level entries.
        currentId = -1;
        loadState();
    }

    /**
     * Writes one row for each entry whose parentId equals currentId, in Vector order, so the
     * Vector's order is the on-screen order inside a folder. It also picks which row gets focus.
     */
    public final void renderList(Document view) {
        view.markFlags |= 5;
        // Recording is started here only when bit 32 of the view's stateFlags is clear. In that
        // case this method also finishes the recording and sets the focus itself.
        int recording = !StringUtil.hasBit(view.stateFlags, 32) ? 1 : 0;
        Screen.getScreen().getMessenger();
        if (recording != 0) view.startRecordingOpt(true);
        int bookmarkCount = bookmarks.size();
        int currentFocus = 0;
        // Inside a folder the back row is refilled on each draw. For folder 7 whose parent is 3,
        // it gets id 3, parentId 7 and flags 3, so opening it calls openFolder(3), and flag 2
        // marks it as the back row.
        if (currentId != -1) {
            // back entry
            Node backRow = (Node) bookmarks.elementAt(0);
            backRow.id = findById(currentId)
                .parentId;   // grandparent
            backRow.parentId = currentId;
            backRow.flags = 3;
            // currentFocus is the running row position passed to writeRow. The back row takes
            // position 0, so inside a folder the first entry is position 1.
            currentFocus++;
            NavTools.writeRow(view, 0, 0);
        }
        view.matchNode = view.cursor;
        for (int i = 1; i < bookmarkCount; i++) {
            Node bookmark = (Node) bookmarks.elementAt(i);
            int hash = bookmark.hashCode();
            if (bookmark.parentId == currentId) {
                NavTools.writeRow(view, i, currentFocus++);
                // A row written here matches the remembered hash only after a reorder, a delete or
                // a soft-key return. pendingFocus is then cleared so the match is used once.
                if (pendingFocus == hash && (lastAction == -1
                                          || lastAction == 0)) {
                    view.matchNode = view.cursor;
                    // The matched row is the child just appended to the cursor, so it is the last
                    // one.
                    view.matchIndex = view.cursor.childCount - 1;
                    pendingFocus = -1;
                }
            }
        }
        // Only the root listing gets the extra line linking to the sync page, labelled with the
        // same string as menu command 5.
        if (currentId == -1) {
            view.appendNamedLine(view.appendLookupBytes(StringUtil.toBytes("ext:e:u:bsc"), 1,
                0, null, null), null, Strings.get(34), view.fontFace);
        }
        // The saved scroll is applied only when a row was focused by the rules above, and is then
        // reset to -1 so a later redraw does not reuse it.
        if (pendingScrollY != -1 && view.matchNode != null &&
                view.matchIndex != -1 &&
                (lastAction == -1 || lastAction == 0)) {
            view.top = view.scrollY = pendingScrollY;
            pendingScrollY = -1;
        }
        // No row matched. Inside a folder with more than the back row, index 1 puts focus on the
        // first entry instead of the back row: a back row plus two entries gives childCount 3 and
        // index 1. Otherwise index 0 is used.
        if (view.matchNode != null && view.matchIndex == -1) {
            if (view.matchNode.childCount > 1
                    && currentId != -1) {
                view.savedMatchIndex = 1;
                view.matchIndex = 1;
            } else {
                view.savedMatchIndex = 0;
                view.matchIndex = 0;
            }
        }
        if (recording != 0) {
            view.finishRecording(true);
            view.controller.setFocus(view.matchNode, view.matchIndex, 0);
        }
    }

    /**
     * The page URL "ext:bmk" marks a listing. The title is string 6 followed by the path, with the
     * path left out at the root. Any exception is swallowed, so a failed write leaves whatever
     * part of the page was already written.
     */
    private void writeFolderPage(Document view, String path, short id) {
        resetPage();
        this.name = path;
        this.currentId = id;
        try {
            view.setUrl("ext:bmk");
            view.setTitle(StringUtil.concat(Strings.get(6), " " + (this.currentId == -1 ? "" : this.name)));
            renderList(view);
        } catch (Exception re) {
        }
    }

    /**
     * Linear search from index 1, so the back row is never returned. It returns the first entry
     * with that id, or null. setParent and the edit branches of onCommand dereference the result,
     * so they need an id that exists.
     */
    private static Node findById(int id) {
        for (int i = 1, sz = bookmarks.size(); i < sz; i++) {
            Node bookmark = (Node) bookmarks.elementAt(i);
            if (bookmark.id == id) return bookmark;
        }
        return null;
    }

    /**
     * Children come back in Vector order, which is the order they are drawn in.
     */
    private static Node[] childrenOf(int folderId) {
        int sz = bookmarks.size();
        Vector result = new Vector();
        for (int i = 1; i < sz; i++) {
            Node bookmark = (Node) bookmarks.elementAt(i);
            if (bookmark.parentId == folderId)
                result.addElement(bookmark);
        }
        Node[] children = new Node[result.size()];
        result.copyInto(children);
        return children;
    }

    /**
     * Folder drop-down named "cl". The first option "-1" stands for the root. Then there is one
     * option for each folder (flag bit 1) after the back row, with the current folder preselected.
     */
    private void writeFolderChoice(Document view) {
        view.appendSelect(0, "cl", view.fontFace,
                                             false);
        view.addOption(Strings.get(31), "-1", false);
        for (int i = 1, sz = bookmarks.size(); i < sz; i++) {
            boolean selected = false;
            Node bookmark = (Node) bookmarks.elementAt(i);
            if ((bookmark.flags & 1) == 1) {
                if (bookmark.id == currentId) selected = true;
                view.addOption(bookmark.title, String.valueOf(bookmark.id), selected);
            }
        }
        view.closeRange(0);
    }

    /**
     * mode 0 is a new bookmark, 1 a new folder, 2 editing a bookmark, 3 editing a folder, and 4 a
     * new bookmark that also gets the hidden field "w". The URL "ext:bmk-<action>" written here is
     * what the ok branch of onCommand matches on. The field names are n (title), v (url), cl
     * (folder), i (id) and w (direct).
     */
    private void writeEditForm(Document view, int mode, String title,
                             String url, int id) {
        resetPage();
        try {
            String action = null;
            view.startRecordingOpt(true);
            boolean direct = false;
            switch (mode) {
            // Case 4 has no break. It sets direct, switches mode to 0 and falls into case 0, so
            // the later URL and folder fields for a new bookmark are still written.
            case 4:
                direct = true;
                mode = 0;
            case 0:
                view.setTitle(Strings.get(10));
                view.appendChars(Strings.get(23).toCharArray()
                                        );
                action = "-add-bookmark";
                break;
            case 1:
                view.setTitle(Strings.get(11));
                view.appendChars(Strings.get(11).toCharArray()
                                        );
                action = "-add-catalog";
                break;
            case 2:
                view.setTitle(Strings.get(27));
                view.appendChars(Strings.get(24).toCharArray()
                                        );
                action = "-mod-bookmark";
                break;
            case 3:
                view.setTitle(Strings.get(28));
                view.appendChars(Strings.get(22).toCharArray()
                                        );
                action = "-mod-catalog";
                break;
            default:
                break;
            }
            view.setUrl(new StringBuffer().append("ext:bmk").append(action).toString());
            view.markFlags |= 7;
            view.appendLineBreak();
            view.appendStyled(0, "n", null, title, null, view.fontFace, 1, 1024, -1, 1, 0, false);
            if (mode == 0 || mode == 2) {
                // A URL starting with "ext:" goes into a hidden field and cannot be edited. Any
                // other URL, including an empty one, gets a label and an editable field.
                if (StringUtil.hasText(url)
                        && url
                        .startsWith("ext:")) {
                    view.appendStrings(0, "v", null, url);
                } else {
                    view.appendChars(Strings.get(25)
                                            .toCharArray());
                    view.appendLineBreak();
                    view.appendStyled(0, "v", null, url, null, view.fontFace, 1, 1024, -1, 1, 0, false);
                }
                if (mode == 0) {
                    view.appendLineBreak();
                    view.appendChars(Strings.get(22)
                                            .toCharArray());
                    view.appendLineBreak();
                    writeFolderChoice(view);
                }
            }
            // Edit forms carry the entry id in hidden field "i" so that onCommand can find the
            // same Node when the form is confirmed.
            if (mode == 2 || mode == 3) {
                view.appendStrings(0, "i", null, String.valueOf(id));
            }
            if (direct) {
                view.appendStrings(0, "w", null, "1");
            }
            view.finishRecording(true);
        } catch (Exception re) {
        }
    }

    public final void goHome() {
        openFolder((short) -1);
    }

    private void openCurrent() {
        openFolder(currentId);
    }

    /**
     * Builds the path by walking parentIds upward from cid and pushing titles, then popping them
     * to get root-first order. For folder 9 "News" inside folder 4 "Daily", it pushes News, then
     * Daily, and yields "/Daily/News/". An id that cannot be found stops the walk. It then redraws
     * the folder and restores the soft keys for the current mode.
     */
    private void openFolder(short cid) {
        currentId = cid;
        short folderId = currentId;
        String path = "/";
        Stack titles = new Stack();
        while (folderId != -1) {
            Node bookmark = findById(folderId);
            if (bookmark == null) break;
            titles.push(bookmark.title);
            folderId = bookmark.parentId;
        }
        while (titles.size() != 0) {
            path = path + ((String) titles.pop())
                    + "/";
        }
        this.name = path;
        Document view = this.preparePage();
        this.writeFolderPage(view, this.name, this.currentId);
        this.applyPage(view);
        if (this.isStandalone())
            this.setSoftKeys(this.owner, null);
        else if (this.mode != 2)
            this.setSoftKeys(this.owner, this.prev);
        else
            this.setSoftKeys(this.selectCommand, this.prev);
        this.currentWindow().restoreDisplay();
    }

    public final void addEntry(int mode, String title, String url) {
        Document view = preparePage();
        writeEditForm(view, mode, title, url, -1);
        applyPage(view);
        setSoftKeys(okCommand, cancelCommand);
        // Called after applyPage, so it acts on the Document that is already installed.
        view.resolveWith(true, -1);
    }

    // walks up from nodeId and reports whether ancestorId is one of its parents
    private static boolean isDescendant(int ancestorId,
                                                   int nodeId) {
        // With 9 inside 4 inside the root, isDescendant(4, 9) sees parent 4 and returns true,
        // while isDescendant(9, 4) reaches parentId -1 and returns false. nodeId must exist,
        // because findById's result is dereferenced.
        boolean found = false;
        while (true) {
            Node bookmark = findById(nodeId);
            if (bookmark.parentId == -1) {
                found = false;
                break;
            } else if (bookmark.parentId == ancestorId) {
                found = true;
                break;
            }
            nodeId = bookmark.parentId;
        }
        return found;
    }

    public final Node getTargetBookmark()
    {
        // A row counts as a bookmark row when the first byte of its node data is 59. Its index
        // field selects an entry in pendingObjects whose element 0 is a position in the Vector.
        // That position is only valid while the Vector keeps the order it had when the page was
        // drawn. An index outside the Vector gives null.
        Document view = currentPage();
        byte[] attrs = Document.getNodeData(view.matchNode, view.matchIndex);
        // must be a bookmark row
        if (attrs != null && attrs[0] == 59) { // 0x3b
            int attrPos = LayoutNode.readField(attrs, ScreenWindow.indexKey, 0);
            Object[] rowData = (Object[]) view.pendingObjects.elementAt(attrPos);
            int idx = (Integer) rowData[0];
            if (idx < 0 || idx >= bookmarks.size()) return null;
            return (Node) bookmarks.elementAt(idx);
        }
        return null;
    }

    /**
     * data holds the Vector index and the row position. The four bounds values are read from two
     * packed fields at byte offsets 1 and 5. It returns false, drawing nothing, when there is no
     * data or no bounds.
     */
    public static final boolean paintItem(Painter g,
                                          Document view, byte[] bounds,
                                          Object data) {
        if (data == null) return false;
        int idx = ((Integer) ((Object[]) data)[0]).intValue();
        int position = ((Integer) ((Object[]) data)[1]).intValue();
        Node bookmark = (Node) bookmarks.elementAt(idx);
        if (bounds == null || bookmark == null) return false;
        int x = LayoutNode.unpackHigh12(bounds, 1);
        int y = LayoutNode.unpackLow20(bounds, 1);
        int h = LayoutNode.unpackLow20(bounds, 5);
        int w = LayoutNode.unpackHigh12(bounds, 5);
        // Rows alternate between colour-table entries 308 and 309 by even or odd position. Night
        // mode draws no background.
        if (!SettingsStore.isNightMode()) {
            g.setColor(position % 2 == 0 ?
                        SettingsStore.colorTable[308]
                        : SettingsStore.colorTable[309]);
            g.fillRect(x, y, w, h);
        }
        // Centres a 15-pixel icon in the row. For a row of height 25, iconY is y + 5.
        int iconY = y + ((h - 15) >> 1);
        Image icon = null;
        // The back row (folder bit plus flag 2) gets icon 27, other folders get 26, and bookmarks
        // get 28.
        if ((bookmark.flags & 1) == 1) { // folder or parent row
            if (StringUtil.hasBit(bookmark.flags, 2))
                icon = SettingsStore.getIcon(27);
            else
                icon = SettingsStore.getIcon(26);
        } else if ((bookmark.flags & 1) == 0) { // bookmark
            icon = SettingsStore.getIcon(28);
        }
        if (icon != null)
            g.drawImage(icon, x, iconY, Graphics.TOP | Graphics.LEFT);
        g.setColor(SettingsStore.colorTable[245]);
        // An empty title is replaced by a space on the Node itself, so the change stays after
        // painting.
        if (StringUtil.isEmpty(bookmark.title))
            bookmark.title = " ";
        g.setFontFace(view.fontFace);
        // The text starts 15 pixels in, 13 for the icon plus 2 of gap, and is cut with "..." to
        // fit the remaining width.
        g.drawTextWithSuffix(bookmark.title,
                             x  + 13 + 2, y, w - 13 - 2, h, 1, 2,
                             "...", true, 0);
        return true;
    }

    public final void onCommand(SoftKey ref) {
        if (ref == null)
            return;
        if (ref == owner) {
            currentMenu().show(currentWindow());
            currentWindow().restoreDisplay();
        } else if (ref == prev) {
            if ((currentMenu() != null)
                    && (currentMenu().state == 1)) {
                currentMenu().close();
                currentWindow().restoreDisplay();
            } else if (currentId != -1) {
                Node bookmark = findById(currentId);
                openFolder(bookmark.parentId);
            } else {
                finishEdit();
                screen.reload();
            }
        } else if (ref == okCommand) {
            Document view = currentPage();
            String[][] fields = view.controller.collectFields();
            Node entry = new Node();
            // Title and URL are both required, or message 33 is shown and the form stays open. If
            // "cl" is missing or not a number, cid stays -1 and the entry goes to the root.
            if (view.url.equals("ext:bmk-add-bookmark")) {
                String title = PageController.lookupValue(fields[0], fields[1], "n");
                String url = PageController.lookupValue(fields[0], fields[1], "v");
                String direct = PageController.lookupValue(fields[0], fields[1], "w");
                int cid = -1;
                try {
                    cid = Integer.parseInt(PageController.lookupValue(fields[0], fields[1], "cl"));
                } catch (Exception e) {
                }
                if (title == null || title.length() == 0
                        || url == null || url.length() == 0) {
                    screen.showMessage(Strings.get(33));
                    return;
                }
                entry.title = title;
                entry.url = url;
                entry.flags = 4;
                if (direct != null)
                    entry.flags |= 0x10;
                // The id is taken before the duplicate check, so nextId advances even when the new
                // entry ends up replacing a duplicate.
                entry.id = ++nextId;
                entry.parentId = (short) cid;
                // A sibling of the same kind with the same title in the target folder leads to
                // command 33. That asks the user, then puts the new entry in the duplicate's
                // place.
                Node duplicate = findDuplicate(entry, entry.parentId);
                if (duplicate != null) {
                    Node[] pair = new Node[2];
                    pair[0] = duplicate;
                    pair[1] = entry;
                    runCommandWith((byte) 33, pair);
                    screen.reload();
                    return;
                }
                addItem(entry);
            } else if (view.url.equals("ext:bmk-add-catalog")) {
                String title = PageController.lookupValue(fields[0], fields[1], "n");
                if (title == null || title.length() == 0) {
                    screen.showMessage(Strings.get(33));
                    return;
                }
                entry.title = StringUtil.copy(title);
                entry.url = "";
                // Folder flags are 5, the bookmark value 4 plus folder bit 1. A new folder always
                // goes into currentId, and a duplicate folder is refused with message 41.
                entry.flags = 5;
                entry.id = ++nextId;
                entry.parentId = currentId;
                Node duplicate = findDuplicate(entry, entry.parentId);
                if (duplicate != null) {
                    screen.showMessage(Strings.get(41));
                    return;
                }
                addItem(entry);
            } else if (view.url.equals("ext:bmk-mod-bookmark")) {
                String title = PageController.lookupValue(fields[0], fields[1], "n");
                String url = PageController.lookupValue(fields[0], fields[1], "v");
                if (title == null || title.length() == 0
                        || url == null || url.length() == 0) {
                    screen.showMessage(Strings.get(33));
                    return;
                }
                // Edits find the Node by the hidden id and change title and URL in place. id,
                // parentId and flags are kept.
                entry = findById(
                            Integer.parseInt(PageController.lookupValue(fields[0], fields[1], "i")));
                entry.title = title;
                entry.url = url;
                markChanged();
            } else if (view.url.equals("ext:bmk-mod-catalog")) {
                String title = PageController.lookupValue(fields[0], fields[1], "n");
                if (title == null || title.length() == 0) {
                    screen.showMessage(Strings.get(33));
                    return;
                }
                entry = findById(
                            Integer.parseInt(PageController.lookupValue(fields[0], fields[1], "i")));
                entry.title = title;
                markChanged();
            } else if (view.url.equals("ext:bmk-list-catalog")) {
                String id = PageController.lookupValue(fields[0], fields[1], "id");
                String folder = PageController.lookupValue(fields[0], fields[1], "catalog");
                if (folder != null) {
                    int cid = StringUtil.parseInt(id);
                    int pid = StringUtil.parseInt(folder);
                    Node child = findById(cid);
                    Node duplicate = findDuplicate(child, pid);
                    if (duplicate != null && child != duplicate) {
                        Node[] pair = new Node[2];
                        pair[0] = duplicate;
                        pair[1] = child;
                        runCommandWith((byte) 34, pair);
                        screen.reload();
                        return;
                    } else if (duplicate == null) {
                        setParent(cid, pid);
                        openFolder((short) pid);
                        return;
                    }
                } else {
                    onCommand(cancelCommand);
                    return;
                }
            }
            // After a confirmed form, mode 2 closes the host view and reloads the screen. Other
            // modes redraw the current folder.
            if (mode != 2)
                openCurrent();
            else {
                finishEdit();
                screen.reload();
            }
        } else if (ref == cancelCommand) {
            if (mode != 2)
                openCurrent();
            else {
                finishEdit();
                screen.reload();
            }
        } else if (ref == selectCommand) {
            openSelected(false);
        } else if (ref != null)
            currentWindow().dispatchCommand(ref);
    }

    /**
     * Closes the embedded view. The screen's list is refreshed only if this page has stored a
     * change.
     */
    private final void finishEdit()
    {
        closeView();
        if (dirty)
            screen.refreshList(true);
    }

    public final void runCommand(byte command) {
        runCommandWith(command, null);
    }

    public final void runCommandWith(byte command, Object params) {
        // Delete and command 34 skip this early update because they first change which row should
        // keep focus and then call updateActionState themselves.
        if (command != 12 && command != 34)
            updateActionState(command);
        Document view = currentPage();
        switch (command) {
        case 1: // open selected
            // Opening goes through the same path as the fire key, so a row that cannot be opened
            // is passed to the window as a key.
            onKey(Canvas.FIRE, new int[1]);
            return;
        case 2: // move to top
            // Moves need a focused row. Without one, the switch falls out and nothing changes.
            if (view.matchIndex >= 0) {
                moveToEdge(-1);
                openCurrent();
                return;
            }
            break;
        case 3: // move to bottom
            if (view.matchIndex >= 0) {
                moveToEdge(1);
                openCurrent();
                return;
            }
            break;
        case 4: // remove all unlocked entries
            // The list is cleared only when ask returns false. The loop runs from the end down to
            // index 1 so that each removal leaves the indexes not yet visited in place. Locked
            // entries and the back row stay.
            if (!currentWindow().ask((byte) -120,
                                               command, null)) {
                for (int i = bookmarks.size() - 1; i > 0; i--) {
                    if (!isLocked((Node) bookmarks.elementAt(i)))
                        bookmarks.removeElementAt(i);
                }
                this.markChanged();
                openFolder((short) -1);
                return;
            }
            break;
        // Leaves the list and navigates to the sync page.
        case 5: {
                finishEdit();
                this.screen.navigate("u:bsc");
                return;
            }
        case 6: // open in a new window
            if (view.matchIndex >= 0) {
                openSelected(true);
                return;
            }
            break;
        case 7:
            screen.runCommand((byte) 12);
            return;
        // Command 8 sends the focused entry's title and URL through the messenger, unless
        // Url.isRestricted refuses the URL. Command 9 shares the URL.
        case 8: {
                Node bookmark = getTargetBookmark();
                if (bookmark != null && !Url.isRestricted(bookmark.url)) {
                    screen.getMessenger().send(bookmark.title, bookmark.url, null, 14);
                    return;
                }
                return;
            }
        case 9: {
                Node bookmark = getTargetBookmark();
                if (bookmark != null)
                    this.screen.shareLink(bookmark.url);
                return;
            }
        case 11: // edit
            if (view.matchIndex >= 0) {
                try {
                    Node bookmark = this.getTargetBookmark();
                    // Editing is refused for the back row and for locked or vanished entries.
                    // (flags & 1) + 2 maps a bookmark to form mode 2 and a folder to form mode 3.
                    if (bookmark == null || StringUtil.hasBit(bookmark.flags, 2)) {
                        return;
                    }
                    Document form = this.preparePage();
                    Node stored = findById(bookmark.id);
                    if (stored == null || isLocked(stored)
                            || StringUtil.hasBit(stored.flags, 2))
                        return;
                    this.writeEditForm(form, (bookmark.flags & 1) + 2, bookmark.title, bookmark.url, bookmark.id);
                    this.applyPage(form);
                    this.setSoftKeys(this.okCommand, this.cancelCommand);
                    form.resolveWith(true, -1);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            break;
        case 12: // delete
            // Focus moves to the next entry in the same folder, or to the previous one if there is
            // no next. removeEntry then takes the entry and everything under it, leaving the back
            // row alone.
            if (view.matchIndex >= 0 && !currentWindow().ask((byte) -120,
                                                   command, null)) {
                Node bookmark = getTargetBookmark();
                Node neighbour = findSibling(bookmark, 1);
                if (neighbour == null)
                    neighbour = findSibling(bookmark, -1);
                if (neighbour != null)
                    this.pendingFocus = neighbour.hashCode();
                if (bookmark != null && !StringUtil
                        .hasBit(bookmark.flags, 2)) {
                    this.removeEntry(bookmark.id);
                    this.markChanged();
                }
                updateActionState(command);
                openCurrent();
                return;
            }
            break;
        case 13: // move up
            if (view.matchIndex >= 0) {
                moveSibling(-1);
                openCurrent();
                return;
            }
            break;
        case 14: // move down
            if (view.matchIndex >= 0) {
                moveSibling(1);
                openCurrent();
                return;
            }
            break;
        // Builds a choice list named "catalog". The root "-1" comes first and is preselected, then
        // every folder except the moving entry. When a folder is moved, folders inside it are left
        // out, so it cannot be placed under itself.
        case 15: // move to folder
            if (view.matchIndex >= 0) {
                try {
                    Node bookmark = this.getTargetBookmark();
                    if (bookmark == null || isLocked(bookmark)
                            || StringUtil.hasBit(bookmark.flags, 2))
                        return;
                    Document form = this.preparePage();
                    short cid = bookmark.id;
                    this.resetPage();
                    try {
                        form.startRecordingOpt(true);
                        form.setTitle(Strings.get(22));
                        form.setUrl("ext:bmk" + "-list-catalog");
                        form.markFlags = 5;
                        int sz = bookmarks.size();
                        byte[] icon = StringUtil.toBytes("ext:li:26");
                        String folderField = "catalog";
                        form.addChoice(0, folderField, "-1", true);
                        form.appendTaggedFull(icon, null, null, 13, 15, 3);
                        form.appendChars(Strings.get(31)
                                                     .toCharArray());
                        form.appendLineBreak();
                        Node moving = findById(cid);
                        for (int i = 1; i < sz; i++) {
                            Node other = (Node) bookmarks.elementAt(i);
                            if (other.id != cid
                                    && (other.flags & 1) == 1
                                    && ((moving.flags & 1) != 1
                                            || !isDescendant(cid, other.id))) {
                                form.addChoice(0, folderField,
                                                           String.valueOf(other.id),
                                                           false);
                                form.appendTaggedFull(icon, null, null, 13, 15, 3);
                                form.appendChars(other.title
                                         .toCharArray());
                                form.appendLineBreak();
                            }
                        }
                        form.appendStrings(0, "id", null,
                                                   String.valueOf(cid));
                        form.finishRecording(true);
                    } catch (Exception e) {
                    }
                    this.applyPage(form);
                    this.setSoftKeys(this.okCommand, this.cancelCommand);
                    form.resolveWith(true, -1);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            break;
        case 21: // new bookmark
            addEntry(0, null, null);
            return;
        case 22: // new catalog
            addEntry(1, null, null);
            return;
        case 31:
            screen.runCommand((byte) 11);
            return;
        case 32:
            screen.runCommand((byte) 12);
            return;
        // After the user confirms, the new entry takes the duplicate's position in the Vector, so
        // its place in the folder's order is kept and the old Node leaves the list.
        case 33: // replace a duplicate entry
            if (!currentWindow().ask((byte) -120,
                                               command, params)) {
                Node[] pair = (Node[]) params;
                Node duplicate = pair[0];
                Node bookmark = pair[1];
                int index = bookmarks.indexOf(duplicate);
                bookmarks.setElementAt(bookmark, index);
                this.markChanged();
                if (this.mode != 2) {
                    this.openCurrent();
                    return;
                }
                this.finishEdit();
                this.screen.reload();
                return;
            }
            break;
        // The moved entry joins the duplicate's folder, then the duplicate and everything under it
        // are removed, and that folder is opened.
        case 34: // move into a folder that holds a duplicate
            if (!currentWindow().ask((byte) -120,
                                               command, params)) {
                updateActionState(-1);
                Node[] pair = (Node[]) params;
                Node duplicate = pair[0];
                Node bookmark = pair[1];
                this.setParent(bookmark.id, duplicate.parentId);
                this.removeEntry(duplicate.id);
                this.markChanged();
                if (this.mode != 2) {
                    this.openFolder(bookmark.parentId);
                    return;
                }
                this.finishEdit();
                this.screen.reload();
                return;
            }
            break;
        case 35:
            if (view.matchIndex >= 0) {
                NavCache.getInstance().showCellChoices();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Appending puts the new entry last in its folder. It is stored at once, and message 42
     * confirms it.
     */
    private void addItem(Node entry) {
        bookmarks.addElement(entry);
        markChanged();
        Screen.getScreen().showMessage(
                            Strings.get(42));
    }

    /**
     * cid must exist, because findById's result is dereferenced.
     */
    private void setParent(int cid, int pid) {
        Node bookmark = findById(cid);
        bookmark.parentId = (short) pid;
        markChanged();
    }

    /**
     * Missing ids, locked entries and the back row are left untouched. Children are removed first,
     * recursively, so a folder's whole subtree goes before the folder itself.
     */
    private final void removeEntry(int id) {
        Node bookmark = findById(id);
        if (bookmark == null)
            return;
        if (isLocked(bookmark))
            return;
        if (StringUtil
                .hasBit(bookmark.flags, 2))
            return;
        Node[] children = childrenOf(id);
        if (children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                Node child = children[i];
                removeEntry(child.id);
            }
        }
        bookmarks.removeElement(bookmark);
    }

    /**
     * Bit 8 marks a locked entry. A null entry is never locked.
     */
    private static final boolean isLocked(Node bookmark) {
        if (bookmark == null) return false;
        return StringUtil.hasBit(bookmark.flags, 8);
    }

    /**
     * Swaps the entry with the nearest unlocked entry of the same folder in that direction,
     * skipping entries of other folders. The scan stops before index 0, so the back row never
     * moves. For [back, A(root), B(folder 3), C(root)], moving C up skips B and swaps with A,
     * giving [back, C, B, A].
     */
    private void moveSibling(int direction) {
        Node bookmark = getTargetBookmark();
        if (bookmark == null)
            return;
        if (isLocked(bookmark))
            return;
        int index = bookmarks.indexOf(bookmark);
        int i = index + direction;
        int count = bookmarks.size();
        while (i > 0 && i < count) {
            Node other = (Node) bookmarks.elementAt(i);
            if (other.parentId == bookmark.parentId && other != bookmark && !isLocked(other)) {
                bookmarks.setElementAt(other, index);
                bookmarks.setElementAt(bookmark, i);
                markChanged();
                return;
            }
            i += direction;
        }
    }

    /**
     * Reinserting at index 1 or at the end makes the entry first or last in its folder, because
     * rows are drawn in Vector order.
     */
    private void moveToEdge(int dir) {
        Node bookmark = getTargetBookmark();
        if (bookmark == null)
            return;
        if (isLocked(bookmark))
            return;
        bookmarks.removeElement(bookmark);
        if (dir == -1)
            bookmarks.insertElementAt(bookmark, 1);
        else if (dir == 1)
            bookmarks.insertElementAt(bookmark, bookmarks.size());
        markChanged();
    }

    public final void onKey(int keyCode, int[] handleContainer) {
        // Open popups take keys before the list, in this order: the main menu, the context menu,
        // then the window's overlay.
        Menu menu = currentMenu();
        if ((menu != null) && (menu.state == 1)) {
            menu.keyPressed(keyCode);
            return;
        }
        if (contextMenu != null && contextMenu.state == 1) {
            contextMenu.keyPressed(keyCode);
            return;
        }
        if ((currentWindow().overlay != null)
                && (currentWindow().overlay.state ==
                    1)) {
            currentWindow().overlay.keyPressed(keyCode);
            return;
        }
        boolean passOn = false;
        switch (keyCode) {
        // The clear key deletes the focused bookmark row when standalone. Embedded, it counts as
        // handled, so it is not passed to the window.
        case -8: {
            int handled;
            if (!this.isStandalone()) {
                handled = 1;
            } else {
                Document view = this.currentPage();
                byte[] attrs = Document.getNodeData(view.matchNode, view.matchIndex);
                if (attrs != null && attrs[0] == 59) { // 0x3b
                    this.runCommandWith((byte) 12, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
            }
            passOn = handled == 0;
            currentWindow().restoreDisplay();
            break;
        }
        // Cancel and ok mark a plain return, so the next redraw restores the previous focus and
        // scroll.
        case -7: { // right soft key
            SoftKey command = currentWindow().getRightCommand();
            if (command == cancelCommand)
                updateActionState(-1);
            onCommand(command);
            break;
        }
        case -6: { // left soft key
            SoftKey command = currentWindow().getLeftCommand();
            if (command == okCommand)
                updateActionState(-1);
            onCommand(command);
            break;
        }
        // If nothing could be opened, the key goes to the window as a normal key.
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
            passOn = !openSelected(false);
            break;
        // Standalone only: goes back unless the window is the window list.
        case Canvas.KEY_NUM0: {
            ScreenWindow window = currentWindow();
            if (isStandalone() && !window.isWindowList())
                window.goBack();
            break;
        }
        case Canvas.KEY_NUM1:
            reset();
            break;
        default:
            passOn = true;
            break;
        }
        if (passOn)
            currentWindow().dispatchAction(keyCode,
                                                 handleContainer);
    }

    /**
     * Returns false when focus is not on a matching row or no entry is found. Folders open in
     * place, and the back row counts as a plain return. A bookmark whose flags have bit 16 opens
     * with connection type 1. Standalone opens the URL in the window with key 1 or in the active
     * window. Embedded opens a non-empty URL only while SettingsStore.sfxOn is set, then closes
     * the view.
     */
    private boolean openSelected(boolean newWindow) {
        Document view = currentPage();
        if (!(view.matchesAt(view.matchNode, view.matchIndex))) return false;
        Node bookmark = getTargetBookmark();
        if (bookmark == null) return false;
        if ((bookmark.flags & 1) == 1) {
            if (StringUtil.hasBit(bookmark.flags, 2))
                updateActionState(-1);
            else
                updateActionState(1);
            openFolder(bookmark.id);
        } else if ((bookmark.flags & 1) == 0) {
            updateActionState(53);
            Node item = findById(bookmark.id);
            int connectType = StringUtil
                                          .hasBit(item.flags, 16) ? 1 : 0;
            if (this.mode == 4) {
                if (newWindow) {
                    ScreenWindow window = this.screen
                                                             .getWindowByKey((byte) 1);
                    this.screen.openPage(item.url,
                                   connectType, 5, window);
                } else {
                    this.screen.openPage(item.url,
                                   connectType, 5, this.screen
                                                                   .activeWindow());
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    if (SettingsStore.sfxOn) {
                        this.screen.openLink(item.url,
                                       1);
                    }
                }
            }
            this.closeView();
            this.screen.reload();
        }
        return true;
    }

    /**
     * Every change is stored at once. If storing fails, a failure message is shown but the change
     * stays in memory.
     */
    private void markChanged() {
        dirty = true;
        if (!BookmarkPage.save(bookmarks, nextId))
            screen.showFailure();
    }

    /**
     * On a failed write, it trims the web cache with WebClient.cache.trim(122880) and tries
     * exactly once more.
     */
    public static boolean save(Vector vec, int id) {
        if (!writeEntries(vec, id)) {
            WebClient.cache.trim(122880);
            return writeEntries(vec, id);
        }
        return true;
    }

    /**
     * Record layout: an int count that leaves out index 0, the short nextId, then for each entry a
     * short id, short parentId, byte flags and UTF title and url. A back row plus three entries
     * writes count 3. A null title or url makes writeUTF throw, and the save returns false.
     */
    private static boolean writeEntries(Vector vec, int nextId) {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int count = vec.size();
        try {
            dos.writeInt(count - 1);
            dos.writeShort(nextId);
            for (int i = 1; i < count; i++) {
                Node bookmark = (Node) vec.elementAt(i);
                dos.writeShort(bookmark.id);
                dos.writeShort(bookmark.parentId);
                dos.writeByte(bookmark.flags);
                dos.writeUTF(bookmark.title);
                dos.writeUTF(bookmark.url);
            }
            success = SettingsStore.saveBookmarks(baos
                                                    .toByteArray());
        } catch (Exception ex) {
            success = false;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception ie) {
            }
        }
        return success;
    }

    public static void reload() {
        loadState();
    }

    /**
     * On the first run, addDefaults(…, 1) gives the defaults ids 1 to 3 and returns 4, so nextId
     * becomes 3, and the defaults are stored straight away.
     */
    private static void loadState() {
        nextId = readEntries(bookmarks);
        if (bookmarks.size() == 0) {  // first run, nothing stored: the default bookmarks
            nextId = (short) (addDefaults(bookmarks, (short) 1) - 1);
            save(bookmarks, nextId);
        }
    }

    /**
     * With no stored data it returns 0 and leaves the Vector unchanged. Otherwise it clears the
     * Vector, adds the " .. " back row, and reads count records. A read error midway keeps the
     * records read so far; if the header itself fails, it returns 0.
     */
    private static short readEntries(Vector bookmarks) {
        byte[] data = SettingsStore.loadBookmarks();
        if (data == null) { return 0; }
        short storedNextId = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int count = dis.readInt();
            storedNextId = dis.readShort();
            bookmarks.removeAllElements();
            Node rootItem = new Node();
            rootItem.title = " .. ";
            bookmarks.addElement(rootItem);
            for (int i = 0; i < count; i++) {
                Node bookmark = new Node();
                bookmark.id = dis.readShort();
                bookmark.parentId = dis.readShort();
                bookmark.flags = dis.readByte();
                bookmark.title = dis.readUTF();
                bookmark.url = dis.readUTF();
                bookmarks.addElement(bookmark);
            }
        } catch (Exception _e) {
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception ie) {
            }
        }
        return storedNextId;
    }

    /**
     * Same code convention as the context menu. The submenu at string 12 groups adding, moving to
     * the top or bottom, moving to a folder, and clearing the list.
     */
    private void initMainMenu() {
        menu = new Menu(10, -120,
                screen, (byte) 0);
        menu.addItem(Strings.get(13), (byte) 11, null);
        menu.addItem(Strings.get(18), (byte) 12, null);
        menu.addItem(Strings.get(14), (byte) 13, null);
        menu.addItem(Strings.get(15), (byte) 14, null);
        Node submenu = menu.addItem(Strings.get(12), (byte) 0, null);
        menu.addItem(Strings.get(10), (byte) 21, submenu);
        menu.addItem(Strings.get(11), (byte) 22, submenu);
        menu.addItem(Strings.get(37), (byte) 2, submenu);
        menu.addItem(Strings.get(38), (byte) 3, submenu);
        menu.addItem(Strings.get(16), (byte) 15, submenu);
        menu.addItem(Strings.get(19), (byte) 4, submenu);
        submenu = menu.addItem(Strings.get(39), (byte) 0, null);
        menu.addItem(Strings.get(400), (byte) 8, submenu);
        menu.addItem(Strings.get(401), (byte) 9, submenu);
        menu.addItem(Strings.get(34), (byte) 5, null);
        menu.addItem(Strings.get(8), (byte) 7, null);
    }

    /**
     * Empty text succeeds and adds nothing. Otherwise the base64 text is decoded through a
     * DecodingStream with its limit lifted, and the result is appended to importBuffer, so
     * successive calls build up one import.
     */
    public static boolean loadData(String contents)
    {
        if (StringUtil.isEmpty(contents)) return true;
        try {
            byte[] raw = StringUtil
                             .decodeBase64(contents.toCharArray());
            DecodingStream in = new DecodingStream(
                                             new ByteArrayInputStream(raw));
            in.limit = Integer.MAX_VALUE;
            if (importBuffer == null)
                importBuffer = new StringBuffer(256);
            byte[] bytes = StringUtil.readAll(in, -1, 512);
            StringUtil.decodeInto(bytes, 0, bytes.length,
                                    importBuffer);
            return true;
        } catch (Exception e) {
            importBuffer = null;  // the answer is not whole: none of it is imported
            return false;
        }
    }

    /**
     * Records are separated by backquotes and fields by "|". Missing trailing fields stay null. An
     * empty parent means the root. An empty URL makes a folder (flags 5), a URL makes a bookmark
     * (flags 4), and "1" in the direct field adds bit 16. A record whose id is not a number, such
     * as the header exportEntries writes first, is dropped by the catch.
     */
    private static short parseEntries(String data,
                                                  Vector bookmarks, short baseId) {
        String[] entries = StringUtil.split(data, "`");
        short nextId = baseId;
        // The placeholder at index 0 stands for the back row that every Vector of entries keeps
        // there.
        bookmarks.addElement(new Node());
        for (int i = 0; i < entries.length; i++) {
            String[] fields = StringUtil
                                                            .split(entries[i], "|");
            // id|parent id|title|url|direct flag
            String idText = null;
            String parentText = null;
            String title = null;
            String url = null;
            String direct = null;
            try {
                idText = fields[0];
                parentText = fields[1];
                title = fields[2];
                url = fields[3];
                direct = fields[4];
            } catch (Exception e) {
            } // ignore exception
            try {
                if (!StringUtil.isEmpty(idText)) {
                    short id = Short.parseShort(idText);
                    short parentId = StringUtil.isEmpty(parentText) ? -1
                                   : Short.parseShort(parentText);
                    // nextId ends at the largest id or parent id seen, and never below baseId. Ids
                    // 3 and 12 with baseId 1 give 12.
                    if (id > nextId || parentId > nextId)
                        nextId = (short) Math.max(id, parentId);
                    Node entry = new Node();
                    entry.id = id;
                    entry.parentId = parentId;
                    entry.title = StringUtil.copy(title);
                    if (StringUtil.hasText(url)) {
                        entry.url = StringUtil.copy(url);
                        entry.flags = 4;
                    } else {
                        entry.url = "";
                        entry.flags = 5;
                    }
                    if ("1".equals(direct))
                        entry.flags |= 0x10;
                    bookmarks.addElement(entry);
                }
            } catch (Exception e) {
            }
        }
        return nextId;
    }

    /**
     * Appends the index-0 placeholder and three bookmarks, numbered upward from bookmarkId. It
     * returns the next unused id.
     */
    public static final short addDefaults(Vector bookmarks, short bookmarkId) {
        String[] titles = {"Portal", "Discussion Board", "Sample Site"};
        String[] urls = {"ext:a:http://portal.example",
                                 "http://board.example", "http://sample.example"};
        bookmarks.addElement(new Node());
        for (int i = 0; i < titles.length; i++) {
            Node entry = new Node();
            entry.title = StringUtil.copy(titles[i]);
            entry.url = StringUtil.copy(urls[i]);
            entry.flags = 0;
            entry.id = bookmarkId++;
            bookmarks.addElement(entry);
        }
        return bookmarkId;
    }

    /**
     * The import is parsed into a new Vector and stored, and the static reference is then switched
     * to it, so pages that are open see the new list. Any Throwable returns false. importBuffer is
     * cleared after a normal run whether or not it held data.
     */
    public static boolean loadFromBuffer() {
        boolean loaded = false;
        try {
            if (importBuffer != null && importBuffer.length() > 0) {
                loaded = true;
                Vector imported = new Vector();
                nextId = parseEntries(importBuffer.toString(),
                                           imported, (short) 1);
                save(imported, nextId);
                bookmarks.removeAllElements();
                bookmarks = null;
                bookmarks = imported;
            }
            importBuffer = null;
        } catch (Throwable err) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Reads from storage rather than from the list in memory, and skips locked entries. The first
     * record is a header of field names. A root parent is written as an empty field. A "|" inside
     * a title becomes the full-width bar, and inside a URL it becomes %7C.
     */
    public static final String[] exportEntries() {
        Vector bookmarks = new Vector();
        BookmarkPage.readEntries(bookmarks);
        StringBuffer sb = new StringBuffer();
        sb.append(
            "id|父id|名称|url|直连标示`");
        Vector pieces = new Vector(8);
        int size = bookmarks.size();
        for (int i = 1; i < size; i++) {
            Node bookmark = (Node) bookmarks.elementAt(i);
            if (isLocked(bookmark)) continue;
            sb.append(bookmark.id).append("|");
            sb.append(bookmark.parentId == -1 ? "|"
                            : bookmark.parentId + "|");
            sb.append(bookmark.title.replace('|', '｜')).append("|");
            int start = 0;
            if (StringUtil.hasText(bookmark.url)
                    && bookmark.url.indexOf('|') != -1) {
                String url = bookmark.url;
                int pos = url.indexOf('|');
                while (pos != -1) {
                    sb.append(url.substring(start,pos)).append("%7C");
                    start = pos+1;
                    pos = url.indexOf('|',start);
                }
                sb.append(url.substring(start));
            } else {
                sb.append(bookmark.url);
            }
            sb.append("|");
            if (StringUtil
                    .hasBit(bookmark.flags, 16)) {
                sb.append("1");
            }
            sb.append("`");
            // Once the text passes 10240 characters, it is cut into a new piece at the end of a
            // whole record, so only the first piece holds the header.
            if (sb.length() > 10 *1024) {
                pieces.addElement(sb.toString());
                sb.setLength(0);
                sb = new StringBuffer();
            }
        }
        if (sb.length() > 0) {
            pieces.addElement(sb.toString());
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        pieces.removeAllElements();
        return result;
    }

    /**
     * Bookmark sync (u:bsc), in the background: the stored bookmarks go to the sync server (host:port, setting
     * webclient.sync) in the pieces of exportEntries, POST /bsc?n=<piece>&of=<pieces> with the piece as UTF-8 text;
     * the answer to the last piece is the server's list, one loadData text a line, which replaces the bookmarks.
     */
    public static void sync() {
        // Runs on its own thread, so network waits do not block key handling.
        new Thread() {
            public void run() {
                Screen screen = Screen.getScreen();
                HttpConnection c = null;
                boolean done = false;
                try {
                    String[] pieces = exportEntries();
                    String host = StringUtil.getFirstProperty(new String[] {"webclient.sync"});
                    // Each piece uses a new connection, and the previous one is closed first. Any
                    // status other than 200 aborts the whole sync. If no host property is set, a
                    // built-in host name is used.
                    for (int i = 0; i < pieces.length; i++) {
                        StringUtil.closeQuietly(c);
                        c = PageLoader.open("http://", host == null ? "sync.example" : host, "/bsc?n=" + i + "&of=" + pieces.length);
                        c.setRequestMethod(HttpConnection.POST);
                        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        c.openOutputStream().write(StringUtil.toBytes(pieces[i]));
                        if (c.getResponseCode() != HttpConnection.HTTP_OK)
                            throw new Exception();
                    }
                    // Only the answer to the last connection is read. Each line must pass
                    // loadData, or the sync aborts before loadFromBuffer replaces anything.
                    String[] lines = StringUtil.split(StringUtil.bytesToString(StringUtil.readAll(c.openInputStream(), -1, 1024)), "\n");
                    for (int i = 0; i < lines.length; i++)
                        if (!loadData(lines[i]))
                            throw new Exception();
                    done = loadFromBuffer();
                } catch (Exception e) {
                } finally {
                    StringUtil.closeQuietly(c);
                }
                // Success refreshes the screen's list. Any exception, or an empty import, shows
                // the failure message.
                if (done) {
                    screen.refreshList(true);
                    screen.showSuccess();
                } else
                    screen.showFailure();
            }
        }.start();
    }

    /**
     * Reads the stored list, not the one in memory. It returns null only when nothing could be
     * read. Folders contribute their empty URL strings.
     */
    public static Vector listUrls() {
        Vector bookmarks = new Vector();
        BookmarkPage.readEntries(bookmarks);
        if (bookmarks.size() <= 0) {
            return null;
        } else {
            Vector result = new Vector();
            for (int i = 1; i < bookmarks.size(); i++) {
                result.addElement(((Node) bookmarks
                                              .elementAt(i)).url);
            }
            return result;
        }
    }

    /**
     * The context menu opens only on a standalone page whose focus is on a bookmark row.
     */
    public final void reset() {
        if (!isStandalone()) return;
        ScreenWindow window = currentWindow();
        Document page = currentPage();
        if (!isEnabled()) {
            return;
        }
        window.showMenu(page, -1, -1, contextMenu);
        window.restoreDisplay();
    }

    /**
     * A match has the same title, is not the back row, and has the same folder bit as child. It
     * can be child itself when child is already in that folder, which onCommand checks for when
     * moving.
     */
    private static Node findDuplicate(Node child, int folderId) {
        if (child == null || child.title == null) return null;
        boolean isFolder = StringUtil.hasBit(child.flags, 1);
        Node[] children = childrenOf(folderId);
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                Node sibling = children[i];
                if (child.title.equals(sibling.title)
                        && !StringUtil
                        .hasBit(sibling.flags, 2)
                        && (isFolder == StringUtil
                            .hasBit(sibling.flags, 1))) {
                    return sibling;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the nearest entry in the same folder in that direction, or null. The scan stops
     * before index 0, so the back row is never returned.
     */
    public static Node findSibling(Node child, int direction) {
        int index = bookmarks.indexOf(child);
        int i = index + direction;
        int count = bookmarks.size();
        while (i > 0 && i < count) {
            if (((Node) bookmarks.elementAt(i)).parentId == child.parentId)
                return (Node) bookmarks.elementAt(i);
            i += direction;
        }
        return null;
    }

    /**
     * True when focus is on a bookmark row, which getTargetBookmark and the clear key recognise by
     * a first data byte of 59.
     */
    public final boolean isEnabled() {
        Document view = currentPage();
        byte[] attrs = Document.getNodeData(view.matchNode, view.matchIndex);
        if (attrs != null && attrs[0] == 59) { // 0x3b
            return true;
        } else
            return false;
    }
}
