package unnamed;

import java.util.Vector;

public final class PopupMenu {
    Screen game;
    ScreenWindow menuItem;
    Document scene;
    private int left = 5;
    private int top = 0;
    int selectedIndex = -1;
    private int height = 0;
    private int width = 0;
    private int lastY = 0;
    private boolean scrolling = false;
    boolean active = false;
    private static PopupMenu instance;
    private PopupMenu(Screen screen) {
        super();
        this.game = screen;
    }

    public static synchronized PopupMenu getInstance() {
        if(instance == null) {
            instance = new PopupMenu(Screen.getScreen());
        }

        return instance;
    }

    public final void paint(Painter painter) {
        painter.saveClip();
        painter.graphics.setClip(this.left - 1, this.top - 1, this.width + 2, this.height + 2);
        this.scene.top = this.scene.scrollY;
        painter.setOrigin(this.left, this.top - this.scene.top);
        Vector v;
        (v = new Vector(1)).addElement(new int[]{this.scene.left, this.scene.top, this.width, this.height});
        this.scene.drawNodes(painter, v);
        this.scene.drawCursor(painter);
        v.removeAllElements();
        painter.setColor(SettingsStore.colorTable[324]);
        painter.drawRoundFrame(this.left - 1, this.top - 1, this.width + 2, this.height + 2, 1, false);
        instance.menuItem.paintItems(painter);
        painter.restoreClip();
    }

    public final void show() {
        this.width = Screen.screenWidth - 10;
        PopupMenu menu = this;
        menu.scene = Document.create();
        menu.scene.disablePointer();
        menu.scene.addMark(2);
        menu.scene.addMark(8);
        menu.scene.setUrl("ext:lp:windowManager");
        menu.scene.setAreaSize(menu.width, 1);
        menu.scene.setSize(menu.width, 1);
        menu.scene.initialWidth = ((short)menu.width);
        menu.scene.startRecordingOpt(false);
        LayoutBlock frame;
        (frame = new LayoutBlock()).set(0, SettingsStore.colorTable[323], ((byte)17));
        frame.set(38, 2000, ((byte)9));
        frame.set(39, 2000, ((byte)9));
        frame.set(40, 2000, ((byte)9));
        frame.set(41, 2000, ((byte)9));
        menu.scene.appendScript(frame);
        menu.scene.finishNode();
        int windowCount = Screen.getScreen().windows.size();
        int rowWidth = StringUtil.fontHeight(menu.scene.token) + 8;
        int extraRows = 1;
        ScreenWindow lastWindow = (ScreenWindow)menu.game.windows.elementAt(windowCount - 1);
        if(windowCount == 1 || windowCount == 2 && lastWindow == menu.game.mainWindow) {
            extraRows = 0;
        }

        int index;
        for(index = 0; index < windowCount; ++index) {
            ScreenWindow window = (ScreenWindow)menu.game.windows.elementAt(index);
            String title = window.getDocument().getTitle();
            String label = StringUtil.concat(String.valueOf(index + 1), ".", StringUtil.isEmpty(title) ? Strings.get(168) : title);
            Document doc = menu.scene;
            Object[] rowData = new Object[]{new Integer(index), label};
            Document target = doc;
            LayoutBlock block;
            (block = new LayoutBlock()).set(42, 90000, ((byte)1));
            block.set(60, 115, ((byte)16));
            target.appendScript(block);
            ScreenWindow.addRow(target, 50, 0, rowWidth, rowData);
            int titleIndex = menu.scene.cursor.childCount - 1;
            if(extraRows != 0 || window == menu.game.mainWindow) {
                doc = menu.scene;
                int rowIndex = index;
                target = doc;
                (block = new LayoutBlock()).set(42, 10000, ((byte)1));
                block.set(60, 115, ((byte)16));
                target.appendScript(block);
                ScreenWindow.addRow(target, 49, 0, rowWidth, new Integer(rowIndex));
            }

            if(menu.game.focusIndex != index) {
                continue;
            }

            menu.scene.matchNode = menu.scene.cursor;
            menu.scene.matchIndex = titleIndex;  // the current window's title, not its x
        }

        menu.scene.closeCurrent();
        menu.scene.finishRecording(false);
        menu.height = Math.min(menu.scene.baseHeight, Screen.bounds[0] - Screen.offsets[1]);
        menu.top = Screen.bounds[0] - menu.height - 3;
        menu.scene.setAreaSize(menu.width, menu.height);
        menu.scene.setSize(menu.width, menu.height);
        this.scene = menu.scene;
        this.scene.controller.setFocus(this.scene.matchNode, this.scene.matchIndex, 2);
        this.menuItem = new ScreenWindow(this.game, ((byte)14));
        this.menuItem.renderDocument(this.scene);
        this.active = true;
    }

    public final void hide() {
        this.menuItem.destroy();
        if(this.scene != null) {
            this.scene.dispose();
            this.scene = null;
        }

        this.active = false;
        this.game.dirtyFlags |= 0x3e;
    }

    public final void handleKey(int key, int type) {
        int keySemantics = type;
        int keyCode = key;
        switch(keySemantics) {
            case 0: {
                if(keyCode != -6 && keyCode != -7) {
                    break;
                }

                this.menuItem.dispatch(keyCode, 0, null);
                this.game.dirtyFlags = 62;
                break;
            }
        }

        this.game.refresh();
    }

    public final void handlePointer(int pointerX, int pointerY, byte action) {
        // pointer outside the menu area goes to the window
        if(pointerY > Screen.bounds[0] && pointerY < Screen.bounds[1]) {
            this.menuItem.handlePointer(pointerX, pointerY, action);
            return;
        }

        this.scene.areaY = ((short)this.top);
        int localX = pointerX - this.scene.areaX;
        int localY = pointerY - this.scene.areaY;
        switch(action) {
            case 0: {
                this.lastY = pointerY;
                if(StringUtil.rectContains(pointerX, pointerY, this.left + 2, this.top, this.width - 4, this.height)) {
                    this.menuItem.pointerAt(localX + this.scene.left, localY + this.scene.top, 0, this.scene);
                    byte[] cursorBytes;
                    if((cursorBytes = this.scene.getCursorBytes()) != null) {
                        int objectIndex = LayoutNode.readField(cursorBytes, ScreenWindow.indexKey, 0);
                        Object rowData = this.scene.pendingObjects.elementAt(objectIndex);
                        // rows of type 49 carry the index directly, the others an Object[] starting with it
                        this.selectedIndex = cursorBytes[0] == 49 ? ((Integer)rowData).intValue() : ((Integer)((Object[])rowData)[0]).intValue();
                        this.game.dirtyFlags |= 2;
                    }

                    break;
                }

                this.hide();
                break;
            }

            case 1: {
                int delta;
                int movingUp = (delta = pointerY - this.lastY) < 0 ? 1 : 0;
                int distance = Math.abs(delta);
                this.scene.scrollBy(0, distance * (movingUp != 0 ? 1 : -1));
                this.lastY = pointerY;
                byte[] cursorBytes;
                if((cursorBytes = this.scene.getCursorBytes()) != null) {
                    int nodeX = LayoutNode.unpackHigh12(cursorBytes, 1);
                    int nodeY = LayoutNode.unpackLow20(cursorBytes, 1);
                    int nodeWidth = LayoutNode.unpackHigh12(cursorBytes, 5);
                    int nodeHeight = LayoutNode.unpackLow20(cursorBytes, 5);
                    if(localY + this.scene.top >= nodeY && localY + this.scene.top <= nodeY + nodeHeight && localX + this.scene.left >= nodeX && localX + this.scene.left <= nodeX + nodeWidth) {
                        break;
                    }

                    this.scrolling = true;
                    this.selectedIndex = -1;
                    this.game.dirtyFlags |= 2;
                }

                break;
            }

            case 2: {
                if(this.scrolling) {
                    this.scrolling = false;
                    break;
                }

                if(StringUtil.rectContains(pointerX, pointerY, this.left + 2, this.top, this.width - 4, this.height)) {
                    this.menuItem.pointerAt(localX + this.scene.left, localY + this.scene.top, 2, this.scene);
                    this.selectedIndex = -1;
                    this.game.dirtyFlags |= 2;
                    break;
                }

                this.hide();
                break;
            }
        }

        this.game.refresh();
    }
}
