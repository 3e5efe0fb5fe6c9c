package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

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
    public Command2 actionButton;      // type 1 = every key goes to the window

    private final Screen screen;
    private final byte kind;           // 0 main, 10/11 navigation add/edit page, 14 pop-up list
    private Document document;         // the page shown
    private Command2 leftCommand;
    private Command2 rightCommand;

    public ScreenWindow(Screen core, byte kind) {
        this.screen = core;
        this.kind = kind;
    }

    // ---------------------------------------------------------------- page

    public Document getResolvedFocus() {
        return document;
    }

    public void renderDocument(Document page) {
        document = page;
        // step 2: lay the page out for the window
        repaint();
    }

    public void switchView(byte step) {
        // step 5: -1 = back to the previous page shown in this window
    }

    public void restoreDisplay() {
        repaint(); // step 2: re-layout the page first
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
        if (s.focusIndex >= s.windows.size()) {
            s.focusIndex = s.windows.size() - 1;
        }
        binding = null;
        document = null;
        popup = null;
        overlay = null;
        s.dirtyFlags |= 0x3e;
        s.repaint();
    }

    public void goBack() {
        // step 3: back in the page history of this window
    }

    // ---------------------------------------------------------------- soft keys

    /** Sets the soft keys shown for this window; null = none. */
    public void updateCommands(Command2 left, Command2 right) {
        leftCommand = left;
        rightCommand = right;
        if (screen.activeWindow() == this) {
            repaint();
        }
    }

    /** Sets the window's standing soft keys. */
    public void setGlobalCommands(Command2 left, Command2 right) {
        updateCommands(left, right);
    }

    /** Left soft key; a window given none shows its binding's. */
    public Command2 getLeftCommand() {
        if (leftCommand == null && rightCommand == null && binding != null) {
            return binding.left != null || binding.right != null ? binding.left : binding.owner;
        }
        return leftCommand;
    }

    /** Right soft key; a window given none shows its binding's. */
    public Command2 getRightCommand() {
        if (leftCommand == null && rightCommand == null && binding != null) {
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
        Font f = StringUtil.getFont(Screen.font);
        gr.setFont(f);
        int y = top + ((height - f.getHeight()) >> 1);
        Command2 c = getLeftCommand();
        if (c != null) {
            gr.drawString(c.getLabel(), 3, y, Graphics.TOP | Graphics.LEFT);
        }
        c = getRightCommand();
        if (c != null) {
            gr.drawString(c.getLabel(), width - 3, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // ---------------------------------------------------------------- keys, commands and pointer

    /** Routes a key: to the binding, else to an open menu, else to the soft keys or the page. */
    public void dispatchEvent(int keyAction, int keyCode, int[] handled) {
        if (binding != null) {
            binding.applyInts(keyAction, handled);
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

    public void dispatchAction(int keyCode, int[] keyState) {
        // step 2: move the focus / scroll the page (arrows), activate the focused element (fire, 5)
    }

    public void dispatch(int keyCode, int type, Object arg) {
        // step 5: soft keys of the pop-up list window
    }

    public void dispatchCommand(Command2 c) {
        // step 5: default soft keys: options opens the popup menu, back goes back / closes the window
    }

    public void navigate(int key) {
        // step 5: move the focus as the key does
    }

    public boolean applyByteValue(byte menuMode, byte code, Object arg) {
        return false; // step 5: confirmation gate (true = asked, answered later through NodeBase.applyByteValue)
    }

    public void showMenu(Document page, int x, int y, Menu menu) {
        // step 5: set overlay = menu and show it at (x, y), -1 = default place
    }

    public void showMessages(String[] lines) {
        // step 5: message box over the window
    }

    public void setStatus(String s) {
        // step 5: status line of the window
    }

    public void setCurrentPath(String path) {
        // step 8: folder chosen in a FileBrowser picker
    }

    public void handlePointer(int x, int y, byte action) {
        // step 5: pointer in the soft-key bar
    }

    public void pointerAt(int docX, int docY, int action, Document page) {
        // step 5: 0 focus, 2 activate the element at (docX, docY)
    }

    public void openItem(int id) {
        // step 5: quick-menu item
    }

    public void activateItem(int id, int[] result) {
        // step 5: quick-menu item
    }

    // ---------------------------------------------------------------- state

    public boolean isSelected() {
        return false; // step 5: text selection mode
    }

    public boolean isBusy() {
        return false; // step 3: a page is loading
    }

    public boolean isModal() {
        return false; // step 5: modal window (pickers, pop-up list)
    }

    public boolean isFocusedEditable() {
        return false; // step 4: focus on an editable field
    }

    public int nextIndex(int direction) {
        return -1; // step 3: history neighbour, -1 if none
    }

    // ---------------------------------------------------------------- static page helpers

    public static void addRow(Document doc, int type, int width, int height, Object data) {
        // step 2: append a custom row (type 49-59) of width x height whose indexKey field points at data in doc.pendingObjects
    }

    public static void showChoices(Vector choices, int listType) {
        // step 4: choice list {label, value, int[]{selected}}; 4 single, 5 multiple, 6 file control, 16 navigation slot
    }

    public static int handleElement(byte[] element, Document page) {
        return 0; // step 4: default activation of other element types; returns repaint flags
    }

    public static void resetDocument(Document page) {
        // step 3: parse prologue of a page
    }
}
