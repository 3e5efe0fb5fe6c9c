/*
 * Builds, draws and drives a popup list of the screen's windows, placed near the bottom of the
 * screen and shared as one lazily created instance. show() records a Document with a title row for
 * each window and, when needed, a second row per window. It then sizes the list against the screen
 * bounds, focuses the focused window's row and wraps the page in a ScreenWindow. paint() draws
 * that page clipped inside a frame. The key and pointer handlers pass input to the list window,
 * track drag scrolling and the pressed row, and hide() disposes the page. show() must run before
 * paint() or the handlers, because they read page and listWindow.
 */
package unnamed;

import java.util.Vector;

public final class PopupMenu {
    Screen screen;
    ScreenWindow listWindow;
    Document page;
    private int left = 5;
    private int top = 0;
    /**
     * Window index of the pressed row, or -1 when no row is pressed; it is cleared when a drag
     * leaves the row and on release.
     */
    int selectedIndex = -1;
    private int height = 0;
    private int width = 0;
    /**
     * Y position of the last press or drag event, used to work out the drag distance.
     */
    private int lastY = 0;
    /**
     * Set when a drag moves off the cursor's row, so the release that follows only clears it
     * instead of acting on a row.
     */
    private boolean scrolling = false;
    boolean active = false;
    private static PopupMenu instance;
    private PopupMenu(Screen screen) {
        super();
        this.screen = screen;
    }

    /**
     * Synchronized so that two callers arriving at the same time cannot each create an instance
     * bound to Screen.getScreen().
     */
    public static synchronized PopupMenu getInstance() {
        if(instance == null) {
            instance = new PopupMenu(Screen.getScreen());
        }

        return instance;
    }

    public final void paint(Painter painter) {
        painter.saveClip();
        painter.graphics.setClip(this.left - 1, this.top - 1, this.width + 2, this.height + 2);
        // Ties the drawing offset to the scroll position: with top 100 and scrollY 40, the page
        // origin is drawn at y 60.
        this.page.top = this.page.scrollY;
        painter.setOrigin(this.left, this.top - this.page.top);
        Vector v;
        (v = new Vector(1)).addElement(new int[]{this.page.left, this.page.top, this.width, this.height});
        this.page.drawNodes(painter, v);
        this.page.drawCursor(painter);
        v.removeAllElements();
        painter.setColor(SettingsStore.colorTable[324]);
        painter.drawRoundFrame(this.left - 1, this.top - 1, this.width + 2, this.height + 2, 1, false);
        // instance is the same object as this, because the constructor is private and only
        // getInstance() calls it.
        instance.listWindow.paintItems(painter);
        painter.restoreClip();
    }

    public final void show() {
        // Leaves a 5 pixel margin on each side, matching left.
        this.width = Screen.screenWidth - 10;
        this.page = Document.create();
        this.page.disablePointer();
        this.page.addMark(2);
        this.page.addMark(8);
        this.page.setUrl("ext:lp:windowManager");
        // The height of 1 is a placeholder while recording; the real height is set after
        // finishRecording from baseHeight.
        this.page.setAreaSize(this.width, 1);
        this.page.setSize(this.width, 1);
        this.page.initialWidth = ((short)this.width);
        this.page.startRecordingOpt(false);
        LayoutBlock frame;
        (frame = new LayoutBlock()).set(0, SettingsStore.colorTable[323], ((byte)17));
        frame.set(38, 2000, ((byte)9));
        frame.set(39, 2000, ((byte)9));
        frame.set(40, 2000, ((byte)9));
        frame.set(41, 2000, ((byte)9));
        this.page.appendScript(frame);
        this.page.finishNode();
        int windowCount = Screen.getScreen().windows.size();
        int rowWidth = StringUtil.fontHeight(this.page.fontFace) + 8;
        int extraRows = 1;
        // At least one window is expected here, since elementAt(windowCount - 1) needs a valid
        // index.
        ScreenWindow lastWindow = (ScreenWindow)this.screen.windows.elementAt(windowCount - 1);
        // With one window, or with two where the last is the main window, the second row is added
        // only for the main window.
        if(windowCount == 1 || windowCount == 2 && lastWindow == this.screen.mainWindow) {
            extraRows = 0;
        }

        int index;
        for(index = 0; index < windowCount; ++index) {
            ScreenWindow window = (ScreenWindow)this.screen.windows.elementAt(index);
            String title = window.getDocument().getTitle();
            String label = StringUtil.concat(String.valueOf(index + 1), ".", StringUtil.isEmpty(title) ? Strings.get(168) : title);
            Object[] rowData = new Object[]{new Integer(index), label};
            LayoutBlock block;
            (block = new LayoutBlock()).set(42, 90000, ((byte)1));
            block.set(60, 115, ((byte)16));
            this.page.appendScript(block);
            ScreenWindow.addRow(this.page, 50, 0, rowWidth, rowData);
            // Index of the title row just added, taken before the optional second row shifts
            // childCount.
            int titleIndex = this.page.cursor.childCount - 1;
            if(extraRows != 0 || window == this.screen.mainWindow) {
                (block = new LayoutBlock()).set(42, 10000, ((byte)1));
                block.set(60, 115, ((byte)16));
                this.page.appendScript(block);
                ScreenWindow.addRow(this.page, 49, 0, rowWidth, new Integer(index));
            }

            if(this.screen.focusIndex != index) {
                continue;
            }

            // Remembers the focused window's row so setFocus can select it once layout is
            // finished.
            this.page.matchNode = this.page.cursor;
            this.page.matchIndex = titleIndex;  // the current window's title, not its x
        }

        this.page.closeCurrent();
        this.page.finishRecording(false);
        // Caps the menu at the space above bounds[0]. For example, baseHeight 300, bounds[0] 280
        // and offsets[1] 20 give height 260 and top 280-260-3 = 17.
        this.height = Math.min(this.page.baseHeight, Screen.bounds[0] - Screen.offsets[1]);
        this.top = Screen.bounds[0] - this.height - 3;
        this.page.setAreaSize(this.width, this.height);
        this.page.setSize(this.width, this.height);
        this.page.controller.setFocus(this.page.matchNode, this.page.matchIndex, 2);
        this.listWindow = new ScreenWindow(this.screen, ((byte)14));
        this.listWindow.renderDocument(this.page);
        this.active = true;
    }

    public final void hide() {
        this.listWindow.destroy();
        if(this.page != null) {
            this.page.dispose();
            this.page = null;
        }

        this.active = false;
        // 0x3e is the same mask (62) that handleKey assigns, marking the screen areas under the
        // menu for repaint.
        this.screen.dirtyFlags |= 0x3e;
    }

    public final void handleKey(int keyCode, int type) {
        switch(type) {
            case 0: {
                // Only key codes -6 and -7 of type 0 are forwarded; every other key just leads to
                // a refresh.
                if(keyCode != -6 && keyCode != -7) {
                    break;
                }

                this.listWindow.dispatch(keyCode, 0, null);
                this.screen.dirtyFlags = 62;
                break;
            }
        }

        this.screen.refresh();
    }

    public final void handlePointer(int pointerX, int pointerY, byte action) {
        // pointer outside the menu area goes to the window
        if(pointerY > Screen.bounds[0] && pointerY < Screen.bounds[1]) {
            this.listWindow.handlePointer(pointerX, pointerY, action);
            return;
        }

        // Keeps areaY in step with top so that localX and localY are relative to the menu's page.
        this.page.areaY = ((short)this.top);
        int localX = pointerX - this.page.areaX;
        int localY = pointerY - this.page.areaY;
        switch(action) {
            case 0: {
                this.lastY = pointerY;
                // The hit box is inset 2 pixels from the menu's left and right edges.
                if(StringUtil.rectContains(pointerX, pointerY, this.left + 2, this.top, this.width - 4, this.height)) {
                    this.listWindow.pointerAt(localX + this.page.left, localY + this.page.top, 0, this.page);
                    byte[] cursorBytes;
                    if((cursorBytes = this.page.getCursorBytes()) != null) {
                        int objectIndex = LayoutNode.readField(cursorBytes, ScreenWindow.indexKey, 0);
                        Object rowData = this.page.pendingObjects.elementAt(objectIndex);
                        // rows of type 49 carry the index directly, the others an Object[] starting with it
                        this.selectedIndex = cursorBytes[0] == 49 ? ((Integer)rowData).intValue() : ((Integer)((Object[])rowData)[0]).intValue();
                        this.screen.dirtyFlags |= 2;
                    }

                    break;
                }

                // A press outside the menu closes it.
                this.hide();
                break;
            }

            case 1: {
                int delta;
                // The content follows the finger: with lastY 100 and a drag to 90, delta is -10
                // and the call is scrollBy(0, 10).
                int movingUp = (delta = pointerY - this.lastY) < 0 ? 1 : 0;
                int distance = Math.abs(delta);
                this.page.scrollBy(0, distance * (movingUp != 0 ? 1 : -1));
                this.lastY = pointerY;
                byte[] cursorBytes;
                if((cursorBytes = this.page.getCursorBytes()) != null) {
                    // Position and size come packed as 12 high bits and 20 low bits, at byte
                    // offsets 1 and 5 of the cursor record.
                    int nodeX = LayoutNode.unpackHigh12(cursorBytes, 1);
                    int nodeY = LayoutNode.unpackLow20(cursorBytes, 1);
                    int nodeWidth = LayoutNode.unpackHigh12(cursorBytes, 5);
                    int nodeHeight = LayoutNode.unpackLow20(cursorBytes, 5);
                    // While the drag stays inside the cursor row's box, the press and its
                    // selection are kept.
                    if(localY + this.page.top >= nodeY && localY + this.page.top <= nodeY + nodeHeight && localX + this.page.left >= nodeX && localX + this.page.left <= nodeX + nodeWidth) {
                        break;
                    }

                    this.scrolling = true;
                    this.selectedIndex = -1;
                    this.screen.dirtyFlags |= 2;
                }

                break;
            }

            case 2: {
                if(this.scrolling) {
                    this.scrolling = false;
                    break;
                }

                if(StringUtil.rectContains(pointerX, pointerY, this.left + 2, this.top, this.width - 4, this.height)) {
                    // A release inside the menu passes action 2 to pointerAt, which acts on the
                    // row, and the highlight is then cleared.
                    this.listWindow.pointerAt(localX + this.page.left, localY + this.page.top, 2, this.page);
                    this.selectedIndex = -1;
                    this.screen.dirtyFlags |= 2;
                    break;
                }

                this.hide();
                break;
            }
        }

        this.screen.refresh();
    }
}
