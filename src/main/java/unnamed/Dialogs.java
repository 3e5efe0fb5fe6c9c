package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Confirmation dialogs of the screen-menu commands: deleting bookmarks (-120: 4 all, 12 one) and files (-121: 21),
 * replacing a bookmark of the same name (-120: 33 on add, 34 on a move), pausing a download that cannot resume
 * (-122: 10). Yes runs the command again through the module of the window that asked, this time unasked.
 */
public class Dialogs implements CommandListener {

    public Command yes = new Command(Strings.get(150), Command.OK, 1);
    public Command no = new Command(Strings.get(151), Command.CANCEL, 1);

    private boolean passing;              // the command runs after its Yes: no question
    private Object[] asked;               // {window, Byte code, arg} of the question shown

    /** True when a confirmation is shown and the command is carried out later; false = go ahead now. */
    public boolean ask(byte screenMenu, byte code, Object arg) {
        int text = question(screenMenu, code);
        // While passing is set, the command re-run after Yes goes ahead instead of asking again
        // and looping.
        if (passing || text < 0) {
            return false;
        }
        Screen s = Screen.getScreen();
        // The window is taken now, so Yes acts on the window that asked even if another window is
        // active by the time it is answered.
        asked = new Object[] {s.activeWindow(), new Byte(code), arg};
        Alert a = new Alert(null, Strings.get(text), null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(yes);
        a.addCommand(no);
        a.setCommandListener(this);
        s.display.setCurrent(a);
        return true;
    }

    /** The string of the question of (menu, code), -1 if it is not asked. */
    private static int question(byte screenMenu, byte code) {
        if (screenMenu == -120) {
            // For example, menu -120 with code 4 asks string 636; any pair not listed here gives
            // -1 and runs without a question.
            return code == 4 ? 636 : code == 12 ? 72 : code == 33 || code == 34 ? 637 : -1;
        }
        return screenMenu == -121 && code == 21 ? 72 : screenMenu == -122 && code == 10 ? 638 : -1;
    }

    /** The answer: Yes carries the command out through the binding of the window that asked. */
    public void commandAction(Command c, Displayable d) {
        Screen s = Screen.getScreen();
        Object[] q = asked;
        // The question is cleared before anything runs, so an answer that arrives without a
        // question does nothing.
        asked = null;
        s.closed = false;
        // The main screen is back before the command runs, so anything the command shows replaces
        // it.
        s.showMain();
        NodeBase b = q == null ? null : ((ScreenWindow) q[0]).binding;
        if (c == yes && b != null) {
            byte code = ((Byte) q[1]).byteValue();
            passing = true;
            try {
                if (q[2] == null) {
                    b.runCommand(code);
                } else {
                    b.runCommandWith(code, q[2]);
                }
            } finally {
                // passing is reset even if the command throws; otherwise every later question
                // would be skipped.
                passing = false;
            }
        }
        s.markRepaint();
    }
}
