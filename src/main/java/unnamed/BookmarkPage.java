package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class BookmarkPage extends NodeBase {
    private SoftKey okCommand = null;   // ok command
    private SoftKey cancelCommand = null;   // cancel command
    private SoftKey selectCommand = null;   // opens the focused entry
    private boolean dirty = false;  // set once the list has been saved
    public static Vector bookmarks = new Vector();  // bookmark entries; index 0 is the parent row
    private static short nextId = 1;  // last assigned bookmark id
    private int mode = 0;    // 4: standalone page, 2: opened from another view
    private Menu contextMenu = null;   // context menu
    private byte lastAction = 0;    // kind of the last list action, used to restore the focus
    private static StringBuffer importBuffer = null;   // imported bookmark data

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
        BookmarkPage me = this;
        me.contextMenu = new Menu(10, -120, me.document, (byte) 0);
        me.contextMenu.addItem(Strings.get(35), (byte) 6, null);
        me.contextMenu.addItem(Strings.get(13), (byte) 11, null);
        me.contextMenu.addItem(Strings.get(18), (byte) 12, null);
        me.contextMenu.addItem(Strings.get(14), (byte) 13, null);
        me.contextMenu.addItem(Strings.get(15), (byte) 14, null);
        Node n = me.contextMenu.addItem(Strings.get(39), (byte) 0, null);
        me.contextMenu.addItem(Strings.get(400), (byte) 8, n);
        me.contextMenu.addItem(Strings.get(401), (byte) 9, n);
        me.contextMenu.addItem(Strings.get(40), (byte) 35, null);
    }

    private final boolean isStandalone() {
        if (mode == 4)
            return true;
        else
            return false;
    }

    public final void setSoftKeys(SoftKey oldAttached, SoftKey newAttached) {
        if (isStandalone()) {
            if (oldAttached == document.shortcutCommand) {
                currentWindow().setGlobalCommands(oldAttached, newAttached);
                return;
            }
            if (oldAttached == owner && (newAttached == null || newAttached == document.backCommand))
                newAttached = document.backCommand;
            super.setSoftKeys(oldAttached, newAttached);
            return;
        }
        if (style != null)
            style.updateCommands(oldAttached, newAttached);
    }

    private final Menu currentMenu()
    {
        if (isStandalone())
            return menu;
        else
            return style.popup;
    }

    private final ScreenWindow currentWindow()
    {
        if (isStandalone())
            return document.activeWindow();
        else
            return style;
    }

    private Document currentPage()
    {
        if (isStandalone())
            return page;
        else
            return currentWindow().getDocument();
    }

    private final Document preparePage()
    {
        if (isStandalone()) {
            page.changeCount++;
            return page;
        } else
            return Document.create();
    }

    private final void applyPage(Document attr)
    {
        if (!isStandalone())
            style.renderDocument(attr);
    }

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

    private void updateActionState(int command) {
        Node bu_lock = null;
        if (command != 12)
            bu_lock = getTargetBookmark();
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
            if (bu_lock != null) startOffset = bu_lock.hashCode();
            endOffset = page.scrollY;
        } else {
            if (command == -7 || command == -6 || command == -1) {
                lastAction = -1;
            }
        }
    }

    private final void closeView() {
        if (!isStandalone())
            style.destroy();
    }

    public final void open(Document view) {
        clearSelection();
        openEntry(view, "/", (short) -1);
    }

    public final void clearSelection() {
        currentId = -1;
        loadState();
    }

    public final void renderList(Document view) {
        view.markFlags |= 5;
        int cookieId = !StringUtil.hasBit(view.stateFlags, 32) ? 1 : 0;
        Screen.getScreen().getMessenger();
        if (cookieId != 0) view.startRecordingOpt(true);
        int bookmarkCount = bookmarks.size();
        int currentFocus = 0;
        if (currentId != -1) {
            // back entry
            Node bu_back = (Node) bookmarks.elementAt(0);
            bu_back.id = findById(currentId)
                .parentId;   // grandparent
            bu_back.parentId = currentId;
            bu_back.flags = 3;
            currentFocus++;
            NavTools.writeRow(view, 0, 0);
        }
        view.matchNode = view.cursor;
        for (int i = 1; i < bookmarkCount; i++) {
            Node bu = (Node) bookmarks.elementAt(i);
            int hv = bu.hashCode();
            if (bu.parentId == currentId) {
                NavTools.writeRow(view, i, currentFocus++);
                if (startOffset == hv && (lastAction == -1
                                          || lastAction == 0)) {
                    view.matchNode = view.cursor;
                    view.matchIndex = view.cursor.childCount - 1;
                    startOffset = -1;
                }
            }
        }
        if (currentId == -1) {
            view.appendNamedLine(view.appendLookupBytes(StringUtil.toBytes("ext:e:u:bsc"), 1,
                0, null, null), null, Strings.get(34), view.token);
        }
        if (endOffset != -1 && view.matchNode != null &&
                view.matchIndex != -1 &&
                (lastAction == -1 || lastAction == 0)) {
            view.top = view.scrollY = endOffset;
            endOffset = -1;
        }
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
        if (cookieId != 0) {
            view.finishRecording(true);
            view.controller.setFocus(view.matchNode, view.matchIndex, 0);
        }
    }

    private void openEntry(Document view, String u, short id) {
        resetPage();
        this.name = u;
        this.currentId = id;
        try {
            view.setUrl("ext:bmk");
            view.setTitle(StringUtil.concat(Strings.get(6), " " + (this.currentId == -1 ? "" : this.name)));
            renderList(view);
        } catch (Exception re) {
        }
    }

    private static Node findById(int id) {
        Vector vec = bookmarks;
        int cid = id;
        for (int i = 1, sz = vec.size(); i < sz; i++) {
            Node bu = (Node) vec.elementAt(i);
            if (bu.id == cid) return bu;
        }
        return null;
    }

    private static Node[] childrenOf(int cid) {
        int sz = bookmarks.size();
        Vector result = new Vector();
        for (int i = 1; i < sz; i++) {
            Node bu = (Node) bookmarks.elementAt(i);
            if (bu.parentId == cid)
                result.addElement(bu);
        }
        Node[] arr = new Node[result.size()];
        result.copyInto(arr);
        return arr;
    }

    private void writeFolderChoice(Document view) {
        view.appendSelect(0, "cl", view.token,
                                             false);
        view.addOption(Strings.get(31), "-1", false);
        for (int i = 1, sz = bookmarks.size(); i < sz; i++) {
            boolean f = false;
            Node bu = (Node) bookmarks.elementAt(i);
            if ((bu.flags & 1) == 1) {
                if (bu.id == currentId) f = true;
                view.addOption(bu.title, String.valueOf(bu.id), f);
            }
        }
        view.closeRange(0);
    }

    private void writeEditForm(Document view, int mode, String u,
                             String url, int id) {
        resetPage();
        try {
            String act = null;
            String url2 = "ext:bmk";
            view.startRecordingOpt(true);
            boolean f = false;
            switch (mode) {
            case 4:
                f = true;
                mode = 0;
            case 0:
                view.setTitle(Strings.get(10));
                view.appendChars(Strings.get(23).toCharArray()
                                        );
                act = "-add-bookmark";
                break;
            case 1:
                view.setTitle(Strings.get(11));
                view.appendChars(Strings.get(11).toCharArray()
                                        );
                act = "-add-catalog";
                break;
            case 2:
                view.setTitle(Strings.get(27));
                view.appendChars(Strings.get(24).toCharArray()
                                        );
                act = "-mod-bookmark";
                break;
            case 3:
                view.setTitle(Strings.get(28));
                view.appendChars(Strings.get(22).toCharArray()
                                        );
                act = "-mod-catalog";
                break;
            default:
                break;
            }
            view.setUrl(new StringBuffer().append(url2).append(act).toString());
            view.markFlags |= 7;
            view.appendLineBreak();
            view.appendStyled(0, "n", null, u, null, view.token, 1, 1024, -1, 1, 0, false);
            if (mode == 0 || mode == 2) {
                if (StringUtil.hasText(url)
                        && url
                        .startsWith("ext:")) {
                    view.appendStrings(0, "v", null, url);
                } else {
                    view.appendChars(Strings.get(25)
                                            .toCharArray());
                    view.appendLineBreak();
                    view.appendStyled(0, "v", null, url, null, view.token, 1, 1024, -1, 1, 0, false);
                }
                if (mode == 0) {
                    view.appendLineBreak();
                    view.appendChars(Strings.get(22)
                                            .toCharArray());
                    view.appendLineBreak();
                    writeFolderChoice(view);
                }
            }
            if (mode == 2 || mode == 3) {
                view.appendStrings(0, "i", null, String.valueOf(id));
            }
            if (f) {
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

    private void openFolder(short cid) {
        currentId = cid;
        short p = currentId;
        String u = "/";
        Stack s = new Stack();
        while (p != -1) {
            Node bu = findById(p);
            if (bu == null) break;
            s.push(bu.title);
            p = bu.parentId;
        }
        while (s.size() != 0) {
            u = u + ((String) s.pop())
                    + "/";
        }
        this.name = u;
        BookmarkPage me = this;
        Document view = me.preparePage();
        me.openEntry(view, me.name, me.currentId);
        me.applyPage(view);
        if (me.isStandalone())
            me.setSoftKeys(me.owner, null);
        else if (me.mode != 2)
            me.setSoftKeys(me.owner, me.prev);
        else
            me.setSoftKeys(me.selectCommand, me.prev);
        me.currentWindow().restoreDisplay();
    }

    public final void addEntry(int mode, String title, String url) {
        Document view = preparePage();
        writeEditForm(view, mode, title, url, -1);
        applyPage(view);
        setSoftKeys(okCommand, cancelCommand);
        view.resolveWith(true, -1);
    }

    // walks up from nodeId and reports whether ancestorId is one of its parents
    private static boolean isDescendant(int ancestorId,
                                                   int nodeId) {
        boolean found = false;
        while (true) {
            Node bu = findById(nodeId);
            if (bu.parentId == -1) {
                found = false;
                break;
            } else if (bu.parentId == ancestorId) {
                found = true;
                break;
            }
            nodeId = bu.parentId;
        }
        return found;
    }

    public final Node getTargetBookmark()
    {
        Document view = currentPage();
        byte[] attrs = Document.getNodeData(view.matchNode, view.matchIndex);
        // must be a bookmark row
        if (attrs != null && attrs[0] == 59) { // 0x3b
            int attrPos = LayoutNode.readField(attrs, ScreenWindow.indexKey, 0);
            Object[] attrObjs = (Object[]) view.pendingObjects.elementAt(attrPos);
            int idx = (Integer) attrObjs[0];
            if (idx < 0 || idx >= bookmarks.size()) return null;
            Node bu = (Node) bookmarks.elementAt(idx);
            return bu;
        }
        return null;
    }

    public static final boolean paintItem(Painter g,
                                          Document view, byte[] attrs,
                                          Object attr) {
        if (attr == null) return false;
        int idx = ((Integer) ((Object[]) attr)[0]).intValue();
        int column = ((Integer) ((Object[]) attr)[1]).intValue();
        Node bu = (Node) bookmarks.elementAt(idx);
        if (attrs == null || bu == null) return false;
        int x = LayoutNode.unpackHigh12(attrs, 1);
        int y = LayoutNode.unpackLow20(attrs, 1);
        int h = LayoutNode.unpackLow20(attrs, 5);
        int w = LayoutNode.unpackHigh12(attrs, 5);
        if (!SettingsStore.isNightMode()) {
            g.setColor(column % 2 == 0 ?
                        SettingsStore.colorTable[308]
                        : SettingsStore.colorTable[309]);
            g.fillRect(x, y, w, h);
        }
        int iconY = y + ((h - 15) >> 1);
        Image icon = null;
        if ((bu.flags & 1) == 1) { // folder or parent row
            if (StringUtil.hasBit(bu.flags, 2))
                icon = SettingsStore.getIcon(27);
            else
                icon = SettingsStore.getIcon(26);
        } else if ((bu.flags & 1) == 0) { // bookmark
            icon = SettingsStore.getIcon(28);
        }
        if (icon != null)
            g.drawImage(icon, x, iconY, 20);
        g.setColor(SettingsStore.colorTable[245]);
        if (StringUtil.isEmpty(bu.title))
            bu.title = " ";
        g.setFontFace(view.token);
        g.drawTextWithSuffix(bu.title,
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
                Node bu = findById(currentId);
                openFolder(bu.parentId);
            } else {
                finishEdit();
                document.reload();
            }
        } else if (ref == okCommand) {
            Document view = currentPage();
            String[][] f = view.controller.collectFields();
            Node neibu = new Node();
            if (view.url.equals("ext:bmk-add-bookmark")) {
                String u = PageController.lookupValue(f[0], f[1], "n");
                String url = PageController.lookupValue(f[0], f[1], "v");
                String ofn = PageController.lookupValue(f[0], f[1], "w");
                int cid = -1;
                try {
                    String sc = PageController.lookupValue(f[0], f[1], "cl");
                    cid = Integer.parseInt(sc);
                } catch (Exception e) {
                }
                if (u == null || u.length() == 0
                        || url == null || url.length() == 0) {
                    document.showMessage(Strings.get(33));
                    return;
                }
                neibu.title = u;
                neibu.url = url;
                neibu.flags = 4;
                if (ofn != null)
                    neibu.flags |= 0x10;
                neibu.id = (short) (++nextId);
                neibu.parentId = (short) cid;
                Node oldbu = findDuplicate(neibu, neibu.parentId);
                if (oldbu != null) {
                    Node[] a = new Node[2];
                    a[0] = oldbu;
                    a[1] = neibu;
                    runCommandWith((byte) 33, a);
                    document.reload();
                    return;
                }
                addItem(neibu);
            } else if (view.url.equals("ext:bmk-add-catalog")) {
                String u = PageController.lookupValue(f[0], f[1], "n");
                if (u == null || u.length() == 0) {
                    document.showMessage(Strings.get(33));
                    return;
                }
                neibu.title = StringUtil.copy(u);
                neibu.url = "";
                neibu.flags = 5;
                neibu.id = (short) (++nextId);
                neibu.parentId = currentId;
                Node oldbu = findDuplicate(neibu, neibu.parentId);
                if (oldbu != null) {
                    document.showMessage(Strings.get(41));
                    return;
                }
                addItem(neibu);
            } else if (view.url.equals("ext:bmk-mod-bookmark")) {
                String u = PageController.lookupValue(f[0], f[1], "n");
                String url = PageController.lookupValue(f[0], f[1], "v");
                if (u == null || u.length() == 0
                        || url == null || url.length() == 0) {
                    document.showMessage(Strings.get(33));
                    return;
                }
                neibu = findById(
                            Integer.parseInt(PageController.lookupValue(f[0], f[1], "i")));
                neibu.title = u;
                neibu.url = url;
                markChanged();
            } else if (view.url.equals("ext:bmk-mod-catalog")) {
                String u = PageController.lookupValue(f[0], f[1], "n");
                if (u == null || u.length() == 0) {
                    document.showMessage(Strings.get(33));
                    return;
                }
                neibu = findById(
                            Integer.parseInt(PageController.lookupValue(f[0], f[1], "i")));
                neibu.title = u;
                markChanged();
            } else if (view.url.equals("ext:bmk-list-catalog")) {
                String id = PageController.lookupValue(f[0], f[1], "id");
                String p = PageController.lookupValue(f[0], f[1], "catalog");
                if (p != null) {
                    int cid = StringUtil.parseInt(id);
                    int pid = StringUtil.parseInt(p);
                    Node child = findById(cid);
                    Node oldbu = findDuplicate(child, pid);
                    if (oldbu != null && child != oldbu) {
                        Node[] a = new Node[2];
                        a[0] = oldbu;
                        a[1] = child;
                        runCommandWith((byte) 34, a);
                        document.reload();
                        return;
                    } else if (oldbu == null) {
                        setParent(cid, pid);
                        openFolder((short) pid);
                        return;
                    }
                } else {
                    onCommand(cancelCommand);
                    return;
                }
            }
            if (mode != 2)
                openCurrent();
            else {
                finishEdit();
                document.reload();
            }
        } else if (ref == cancelCommand) {
            if (mode != 2)
                openCurrent();
            else {
                finishEdit();
                document.reload();
            }
        } else if (ref == selectCommand) {
            openSelected(false);
        } else if (ref != null)
            currentWindow().dispatchCommand(ref);
    }

    private final void finishEdit()
    {
        closeView();
        if (dirty)
            document.refreshList(true);
    }

    public final void runCommand(byte deviceKey) {
        runCommandWith(deviceKey, (Object) null);
    }

    public final void runCommandWith(byte command, Object params) {
        if (command != 12 && command != 34)
            updateActionState(command);
        Document view = currentPage();
        switch (command) {
        case 1: // open selected
            onKey(8, new int[1]);
            return;
        case 2: // move to top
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
            if (!currentWindow().ask((byte) -120,
                                               command, (Object) null)) {
                BookmarkPage me = this;
                for (int i = bookmarks.size() - 1; i > 0; i--) {
                    if (!isLocked((Node) bookmarks.elementAt(i)))
                        bookmarks.removeElementAt(i);
                }
                me.markChanged();
                openFolder((short) -1);
                return;
            }
            break;
        case 5: {
                BookmarkPage me = this;
                finishEdit();
                me.document.navigate("u:bsc");
                return;
            }
        case 6: // open in a new window
            if (view.matchIndex >= 0) {
                openSelected(true);
                return;
            }
            break;
        case 7:
            document.runCommand((byte) 12);
            return;
        case 8: {
                Node bu = getTargetBookmark();
                if (bu != null && !Url.isRestricted(bu.url)) {
                    document.getMessenger().send(bu.title, bu.url, null, 14);
                    return;
                }
                return;
            }
        case 9: {
                BookmarkPage me = this;
                Node bu = getTargetBookmark();
                if (bu != null)
                    me.document.shareLink(bu.url);
                return;
            }
        case 11: // edit
            if (view.matchIndex >= 0) {
                BookmarkPage me = this;
                try {
                    Node bu = me.getTargetBookmark();
                    if (bu == null || StringUtil.hasBit(bu.flags, 2)) {
                        return;
                    }
                    Document view0 = me.preparePage();
                    Node stored = findById(bu.id);
                    if (stored == null || isLocked(stored)
                            || StringUtil.hasBit(stored.flags, 2))
                        return;
                    me.writeEditForm(view0, (bu.flags & 1) + 2, bu.title, bu.url, bu.id);
                    me.applyPage(view0);
                    me.setSoftKeys(me.okCommand, me.cancelCommand);
                    view0.resolveWith(true, -1);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            break;
        case 12: // delete
            if (view.matchIndex >= 0 && !currentWindow().ask((byte) -120,
                                                   command, (Object) null)) {
                BookmarkPage me = this;
                Node bu = getTargetBookmark();
                Node neiBs = findSibling(bu, 1);
                if (neiBs == null)
                    neiBs = findSibling(bu, -1);
                if (neiBs != null)
                    me.startOffset = neiBs.hashCode();
                if (bu != null && !StringUtil
                        .hasBit(bu.flags, 2)) {
                    short cid = bu.id;
                    me.removeEntry(cid);
                    me.markChanged();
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
        case 15: // move to folder
            if (view.matchIndex >= 0) {
                BookmarkPage me = this;
                try {
                    Node bu = me.getTargetBookmark();
                    if (bu == null || isLocked(bu)
                            || StringUtil.hasBit(bu.flags, 2))
                        return;
                    Document view0 = me.preparePage();
                    short cid = bu.id;
                    me.resetPage();
                    try {
                        view0.startRecordingOpt(true);
                        view0.setTitle(Strings.get(22));
                        view0.setUrl("ext:bmk" + "-list-catalog");
                        view0.markFlags = 5;
                        int sz = bookmarks.size();
                        byte[] icon = StringUtil.toBytes("ext:li:26");
                        String appendic = "catalog";
                        view0.addChoice(0, appendic, "-1", true);
                        view0.appendTaggedFull(icon, null, null, 13, 15, 3);
                        view0.appendChars(Strings.get(31)
                                                     .toCharArray());
                        view0.appendLineBreak();
                        Node bize = findById(cid);
                        for (int i = 1; i < sz; i++) {
                            Node other = (Node) bookmarks.elementAt(i);
                            if (other.id != cid
                                    && (other.flags & 1) == 1
                                    && ((bize.flags & 1) != 1
                                            || !isDescendant(cid, other.id))) {
                                view0.addChoice(0, appendic,
                                                           String.valueOf(other.id),
                                                           false);
                                view0.appendTaggedFull(icon, null, null, 13, 15, 3);
                                view0.appendChars(other.title
                                         .toCharArray());
                                view0.appendLineBreak();
                            }
                        }
                        view0.appendStrings(0, "id", null,
                                                   String.valueOf(cid));
                        view0.finishRecording(true);
                    } catch (Exception e) {
                    }
                    me.applyPage(view0);
                    me.setSoftKeys(me.okCommand, me.cancelCommand);
                    view0.resolveWith(true, -1);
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
            document.runCommand((byte) 11);
            return;
        case 32:
            document.runCommand((byte) 12);
            return;
        case 33: // replace a duplicate entry
            if (!currentWindow().ask((byte) -120,
                                               command, params)) {
                Node[] a = (Node[]) params;
                BookmarkPage me = this;
                Node oldbu = a[0];
                Node bu = a[1];
                int index = bookmarks.indexOf(oldbu);
                bookmarks.setElementAt(bu, index);
                me.markChanged();
                if (me.mode != 2) {
                    me.openCurrent();
                    return;
                }
                me.finishEdit();
                me.document.reload();
                return;
            }
            break;
        case 34: // move into a folder that holds a duplicate
            if (!currentWindow().ask((byte) -120,
                                               command, params)) {
                updateActionState(-1);
                Node[] a = (Node[]) params;
                BookmarkPage me = this;
                Node oldbu = a[0];
                Node bu = a[1];
                me.setParent(bu.id, oldbu.parentId);
                me.removeEntry(oldbu.id);
                me.markChanged();
                if (me.mode != 2) {
                    me.openFolder(bu.parentId);
                    return;
                }
                me.finishEdit();
                me.document.reload();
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

    private void addItem(Node neibu) {
        bookmarks.addElement(neibu);
        markChanged();
        Screen.getScreen().showMessage(
                            Strings.get(42));
    }

    private void setParent(int cid, int pid) {
        Node bu = findById(cid);
        bu.parentId = (short) pid;
        markChanged();
    }

    private final void removeEntry(int id) {
        Node bu = findById(id);
        if (bu == null)
            return;
        if (isLocked(bu))
            return;
        if (StringUtil
                .hasBit(bu.flags, 2))
            return;
        Node[] _children = childrenOf(id);
        if (_children.length > 0) {
            for (int i = 0; i < _children.length; i++) {
                Node child = _children[i];
                removeEntry(child.id);
            }
        }
        bookmarks.removeElement(bu);
    }

    private static final boolean isLocked(Node bu) {
        if (bu == null) return false;
        return StringUtil.hasBit(bu.flags, 8);
    }

    private void moveSibling(int direction) {
        Node bu = getTargetBookmark();
        if (bu == null)
            return;
        if (isLocked(bu))
            return;
        int index = bookmarks.indexOf(bu);
        int i = index + direction;
        int c = bookmarks.size();
        while (i > 0 && i < c) {
            Node tempBs = (Node) bookmarks.elementAt(i);
            if (tempBs.parentId == bu.parentId && tempBs != bu && !isLocked(tempBs)) {
                bookmarks.setElementAt(tempBs, index);
                bookmarks.setElementAt(bu, i);
                markChanged();
                return;
            }
            i += direction;
        }
    }

    private void moveToEdge(int dir) {
        Node bu = getTargetBookmark();
        if (bu == null)
            return;
        if (isLocked(bu))
            return;
        bookmarks.removeElement(bu);
        if (dir == -1)
            bookmarks.insertElementAt(bu, 1);
        else if (dir == 1)
            bookmarks.insertElementAt(bu, bookmarks.size());
        markChanged();
    }

    public final void onKey(int keyCode, int[] handleContainer) {
        Menu globalCmp = currentMenu();
        if ((globalCmp != null) && (globalCmp.state == 1)) {
            globalCmp.keyPressed(keyCode);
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
        boolean processedDefault = false;
        switch (keyCode) {
        case -8: {
            BookmarkPage me = this;
            int handled;
            if (!me.isStandalone()) {
                handled = 1;
            } else {
                Document view = me.currentPage();
                byte[] attrs = Document.getNodeData(view.matchNode, view.matchIndex);
                if (attrs != null && attrs[0] == 59) { // 0x3b
                    me.runCommandWith((byte) 12, (Object) null);
                    handled = 1;
                } else {
                    handled = 0;
                }
            }
            processedDefault = handled == 0;
            currentWindow().restoreDisplay();
            break;
        }
        case -7: { // right soft key
            SoftKey neddCmd = currentWindow().getRightCommand();
            if (neddCmd == cancelCommand)
                updateActionState(-1);
            onCommand(neddCmd);
            break;
        }
        case -6: { // left soft key
            SoftKey neddCmd = currentWindow().getLeftCommand();
            if (neddCmd == okCommand)
                updateActionState(-1);
            onCommand(neddCmd);
            break;
        }
        case 8:
        case 53: // 5
            processedDefault = !openSelected(false);
            break;
        case 48: { // 0
            ScreenWindow t = currentWindow();
            if (isStandalone() && !t.isWindowList())
                t.goBack();
            break;
        }
        case 49: // 1
            reset();
            break;
        default:
            processedDefault = true;
            break;
        }
        if (processedDefault)
            currentWindow().dispatchAction(keyCode,
                                                 handleContainer);
    }

    private boolean openSelected(boolean newWindow) {
        Document view = currentPage();
        if (!(view.matchesAt(view.matchNode, view.matchIndex))) return false;
        Node bu = getTargetBookmark();
        if (bu == null) return false;
        if ((bu.flags & 1) == 1) {
            if (StringUtil.hasBit(bu.flags, 2))
                updateActionState(-1);
            else
                updateActionState(1);
            openFolder(bu.id);
        } else if ((bu.flags & 1) == 0) {
            updateActionState(53);
            short intID = bu.id;
            boolean inBack = newWindow;
            short id = intID;
            BookmarkPage me = this;
            Node item = findById(id);
            int isSpecial = StringUtil
                                          .hasBit(item.flags, 16) ? 1 : 0;
            if (me.mode == 4) {
                if (inBack) {
                    ScreenWindow newStyle = me.document
                                                             .getWindowByKey((byte) 1);
                    me.document.openPage(item.url,
                                   isSpecial, 5, newStyle);
                } else {
                    me.document.openPage(item.url,
                                   isSpecial, 5, me.document
                                                                   .activeWindow());
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    if (SettingsStore.sfxOn) {
                        me.document.openLink(item.url,
                                       1);
                    }
                }
            }
            me.closeView();
            me.document.reload();
        }
        return true;
    }

    private void markChanged() {
        dirty = true;
        if (!BookmarkPage.save(bookmarks, (int) nextId))
            document.showFailure();
    }

    public static boolean save(Vector vec, int id) {
        if (!writeEntries(vec, id)) {
            WebClient.cache.trim(122880);
            return writeEntries(vec, id);
        }
        return true;
    }

    private static boolean writeEntries(Vector vec, int nextId) {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int count = vec.size();
        try {
            dos.writeInt(count - 1);
            dos.writeShort(nextId);
            for (int i = 1; i < count; i++) {
                Node bu = (Node) vec.elementAt(i);
                dos.writeShort(bu.id);
                dos.writeShort(bu.parentId);
                dos.writeByte(bu.flags);
                dos.writeUTF(bu.title);
                dos.writeUTF(bu.url);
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

    private static void loadState() {
        nextId = readEntries(bookmarks);
        if (bookmarks.size() == 0) {  // first run, nothing stored: the default bookmarks
            nextId = (short) (addDefaults(bookmarks, (short) 1) - 1);
            save(bookmarks, nextId);
        }
    }

    private static short readEntries(Vector bookmarks) {
        byte[] data = SettingsStore.loadBookmarks();
        if (data == null) { return 0; }
        short _nextId = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int count = dis.readInt();
            _nextId = dis.readShort();
            bookmarks.removeAllElements();
            Node rootItem = new Node();
            rootItem.title = " .. ";
            bookmarks.addElement(rootItem);
            for (int i = 0; i < count; i++) {
                Node bu = new Node();
                bu.id = dis.readShort();
                bu.parentId = dis.readShort();
                bu.flags = dis.readByte();
                bu.title = dis.readUTF();
                bu.url = dis.readUTF();
                bookmarks.addElement(bu);
            }
        } catch (Exception _e) {
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception ie) {
            }
        }
        return _nextId;
    }

    private void initMainMenu() {
        menu = new Menu(10, -120,
                document, (byte) 0);
        menu.addItem(Strings.get(13), (byte) 11, null);
        menu.addItem(Strings.get(18), (byte) 12, null);
        menu.addItem(Strings.get(14), (byte) 13, null);
        menu.addItem(Strings.get(15), (byte) 14, null);
        Node n = menu.addItem(Strings.get(12), (byte) 0, null);
        menu.addItem(Strings.get(10), (byte) 21, n);
        menu.addItem(Strings.get(11), (byte) 22, n);
        menu.addItem(Strings.get(37), (byte) 2, n);
        menu.addItem(Strings.get(38), (byte) 3, n);
        menu.addItem(Strings.get(16), (byte) 15, n);
        menu.addItem(Strings.get(19), (byte) 4, n);
        n = menu.addItem(Strings.get(39), (byte) 0, null);
        menu.addItem(Strings.get(400), (byte) 8, n);
        menu.addItem(Strings.get(401), (byte) 9, n);
        menu.addItem(Strings.get(34), (byte) 5, null);
        menu.addItem(Strings.get(8), (byte) 7, null);
    }

    public static boolean loadData(String contents)
    {
        if (StringUtil.isEmpty(contents)) return true;
        try {
            byte[] raw = StringUtil
                             .decodeBase64(contents.toCharArray());
            DecodingStream ins = new DecodingStream(
                                             new ByteArrayInputStream(raw));
            ins.limit = Integer.MAX_VALUE;
            if (importBuffer == null)
                importBuffer = new StringBuffer(256);
            byte[] wbyte = StringUtil.readAll(ins, -1, 512);
            StringUtil.decodeInto(wbyte, 0, wbyte.length,
                                    importBuffer);
            return true;
        } catch (Exception e) {
            importBuffer = null;  // the answer is not whole: none of it is imported
            return false;
        }
    }

    private static short parseEntries(String data,
                                                  Vector bookmarks, short baseId) {
        String[] entries = StringUtil.split(data, "`");
        short nextId = baseId;
        bookmarks.addElement(new Node());
        for (int i = 0; i < entries.length; i++) {
            String[] entryValues = StringUtil
                                                            .split(entries[i], "|");
            // id|parent id|title|url|direct flag
            String sid = null;
            String sbid = null;
            String t = null;
            String u = null;
            String inc = null;
            try {
                sid = entryValues[0];
                sbid = entryValues[1];
                t = entryValues[2];
                u = entryValues[3];
                inc = entryValues[4];
            } catch (Exception e) {
            } // ignore exception
            try {
                if (!StringUtil.isEmpty(sid)) {
                    short id = Short.parseShort(sid);
                    short bid = StringUtil.isEmpty(sbid) ? -1
                                   : Short.parseShort(sbid);
                    if (id > nextId || bid > nextId)
                        nextId = (short) Math.max(id, bid);
                    Node n = new Node();
                    n.id = id;
                    n.parentId = bid;
                    n.title = StringUtil.copy(t);
                    if (StringUtil.hasText(u)) {
                        n.url = StringUtil.copy(u);
                        n.flags = 4;
                    } else {
                        n.url = "";
                        n.flags = 5;
                    }
                    if ("1".equals(inc))
                        n.flags |= 0x10;
                    bookmarks.addElement(n);
                }
            } catch (Exception e) {
            }
        }
        return nextId;
    }

    public static final short addDefaults(Vector bookmarks, short bookmarkId) {
        String[] titleMap = {"Portal", "Discussion Board", "Sample Site"};
        String[] urlMap = {"ext:a:http://portal.example",
                                 "http://board.example", "http://sample.example"};
        bookmarks.addElement(new Node());
        for (int i = 0; i < titleMap.length; i++) {
            Node n = new Node();
            n.title = StringUtil.copy(titleMap[i]);
            n.url = StringUtil.copy(urlMap[i]);
            n.flags = 0;
            n.id = bookmarkId++;
            bookmarks.addElement(n);
        }
        return bookmarkId;
    }

    public static boolean loadFromBuffer() {
        boolean loaded = false;
        try {
            if (importBuffer != null && importBuffer.length() > 0) {
                loaded = true;
                Vector imported = new Vector();
                nextId = parseEntries(importBuffer.toString(),
                                           imported, (short) 1);
                save(imported, (int) nextId);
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

    public static final String[] exportEntries() {
        Vector bookmarks = new Vector();
        BookmarkPage.readEntries(bookmarks);
        StringBuffer sb = new StringBuffer();
        sb.append(
            "id|父id|名称|url|直连标示`");
        Vector pieces = new Vector(8);
        int size = bookmarks.size();
        for (int i = 1; i < size; i++) {
            Node bu = (Node) bookmarks.elementAt(i);
            if (isLocked(bu)) continue;
            sb.append(bu.id).append("|");
            sb.append(bu.parentId == -1 ? "|"
                            : bu.parentId + "|");
            sb.append(bu.title.replace('|', '｜')).append("|");
            int substart = 0;
            if (StringUtil.hasText(bu.url)
                    && bu.url.indexOf('|') != -1) {
                String at = bu.url;
                int pos = at.indexOf('|');
                while (pos != -1) {
                    sb.append(at.substring(substart,pos)).append("%7C");
                    substart = pos+1;
                    pos = at.indexOf('|',substart);
                }
                sb.append(at.substring(substart));
            } else {
                sb.append(bu.url);
            }
            sb.append("|");
            if (StringUtil
                    .hasBit(bu.flags, 16)) {
                sb.append("1");
            }
            sb.append("`");
            if (sb.length() > 10 *1024) {
                pieces.addElement(sb.toString());
                sb.setLength(0);
                sb = new StringBuffer();
            }
        }
        if (sb.length() > 0) {
            pieces.addElement(sb.toString());
        }
        String[] ss = new String[pieces.size()];
        pieces.copyInto(ss);
        pieces.removeAllElements();
        return ss;
    }

    /**
     * Bookmark sync (u:bsc), in the background: the stored bookmarks go to the sync server (host:port, setting
     * webclient.sync) in the pieces of exportEntries, POST /bsc?n=<piece>&of=<pieces> with the piece as UTF-8 text;
     * the answer to the last piece is the server's list, one loadData text a line, which replaces the bookmarks.
     */
    public static void sync() {
        new Thread() {
            public void run() {
                Screen screen = Screen.getScreen();
                HttpConnection c = null;
                boolean done = false;
                try {
                    String[] pieces = exportEntries();
                    String host = StringUtil.getFirstProperty(new String[] {"webclient.sync"});
                    for (int i = 0; i < pieces.length; i++) {
                        StringUtil.closeQuietly(c);
                        c = PageLoader.open("http://", host == null ? "sync.example" : host, "/bsc?n=" + i + "&of=" + pieces.length);
                        c.setRequestMethod(HttpConnection.POST);
                        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        c.openOutputStream().write(StringUtil.toBytes(pieces[i]));
                        if (c.getResponseCode() != 200)
                            throw new Exception();
                    }
                    String[] lines = StringUtil.split(StringUtil.bytesToString(StringUtil.readAll(c.openInputStream(), -1, 1024)), "\n");
                    for (int i = 0; i < lines.length; i++)
                        if (!loadData(lines[i]))
                            throw new Exception();
                    done = loadFromBuffer();
                } catch (Exception e) {
                } finally {
                    StringUtil.closeQuietly(c);
                }
                if (done) {
                    screen.refreshList(true);
                    screen.showSuccess();
                } else
                    screen.showFailure();
            }
        }.start();
    }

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

    public final void reset() {
        if (!isStandalone()) return;
        ScreenWindow d = currentWindow();
        Document v = currentPage();
        if (!isEnabled()) {
            return;
        }
        d.showMenu(v, -1, -1, contextMenu);
        d.restoreDisplay();
    }

    private static Node findDuplicate(Node child, int pid) {
        if (child == null || child.title == null) return null;
        boolean isFolder = StringUtil.hasBit(child.flags, 1);
        Node[] _children = childrenOf(pid);
        if (_children != null && _children.length > 0) {
            for (int i = 0; i < _children.length; i++) {
                Node cs = _children[i];
                if (child.title.equals(cs.title)
                        && !StringUtil
                        .hasBit(cs.flags, 2)
                        && (isFolder == StringUtil
                            .hasBit(cs.flags, 1))) {
                    return cs;
                }
            }
            return null;
        }
        return null;
    }

    public static Node findSibling(Node child, int direction) {
        int index = bookmarks.indexOf(child);
        int i = index + direction;
        int c = bookmarks.size();
        while (i > 0 && i < c) {
            if (((Node) bookmarks.elementAt(i)).parentId == child.parentId)
                return (Node) bookmarks.elementAt(i);
            i += direction;
        }
        return null;
    }

    public final boolean isEnabled() {
        Document view = currentPage();
        byte[] attrs = Document.getNodeData(view.matchNode, view.matchIndex);
        if (attrs != null && attrs[0] == 59) { // 0x3b
            return true;
        } else
            return false;
    }
}
