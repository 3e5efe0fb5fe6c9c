package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft key of the app's own soft-key bar, compared by identity. It is an lcdui Command so that the same object can
 * also be added to the lcdui screens the app puts up (Form.addCommand).
 */
public final class SoftKey extends Command {

    public int type;   // 1 = the window passes every key to its binding (TextSelection.onKey)

    /** id is -1 at every call site and is not kept. */
    public SoftKey(String label, short id) {
        // Every soft key gets type SCREEN and priority 1. The id is dropped.
        super(label, Command.SCREEN, 1);
    }
}
