package unnamed;

/**
 * Confirmation dialogs of the screen-menu commands.
 */
public class Dialogs {

    /** True when a confirmation is shown and the command is carried out later; false = go ahead now. */
    public boolean ask(byte screenMenu, byte code, Object arg) {
        return false; // step 5: show the confirmation of (screenMenu, code) and run the command on "yes"
    }
}
