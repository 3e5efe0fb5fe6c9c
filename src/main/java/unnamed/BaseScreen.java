package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas base of the application's screens: paints through a Painter and hands key presses on.
 */
public abstract class BaseScreen extends Canvas {

    private Painter painter;

    public BaseScreen() {
    }

    /** Paints the screen content with a Painter over the given Graphics. */
    public abstract void paintContent(Painter g);

    /** Handles a key press. */
    public abstract void handleKey(int keyCode);

    protected void paint(Graphics g) {
        // One Painter is kept and rebound on each paint, because the Graphics passed in can differ
        // from one paint to the next.
        if (painter == null) {
            painter = new Painter(g);
        } else {
            painter.bind(g);
        }
        paintContent(painter);
    }

    protected void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /** Repaints now. */
    public final void redraw() {
        repaint();
        // serviceRepaints blocks until the queued paint has finished.
        serviceRepaints();
    }

    /** True for the keypad keys that pick menu entries: digits, '*' and '#'. */
    public static boolean isKeypadKey(int key) {
        // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so a range test covers the digits.
        return key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND;
    }
}
