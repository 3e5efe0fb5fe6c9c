/*
 * Adds the soft-key capability to DeviceProfile, starts the phone and reads the main Screen's
 * lcdui commands by reflection. It then fires Options and Back through commandAction and checks
 * that the popup menu opens and closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** A phone with its own soft keys (DeviceProfile capability 5): the main screen's Options and Back are lcdui commands. */
public class SoftKeyTest {

    @Test
    public void thePhonesSoftKeysOpenAndCloseTheMenu() throws Exception {
        // Added before Phone.start(), which starts the MIDlet only on its first call in the JVM.
        DeviceProfile.getInstance().addCapability(DeviceProfile.CAPAB_SOFTKEY);
        Phone.start();
        Screen screen = Screen.getScreen();
        // getCommands is not public on Displayable, so it is reached by reflection and returns
        // MicroEmulator's Vector of commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(screen);
        Command options = null, back = null;
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Every command that is not of type BACK is taken as Options; if there are several,
            // the last one wins.
            if (c.getCommandType() == Command.BACK) {
                back = c;
            } else {
                options = c;
            }
        }
        assertEquals(Strings.get(3), options.getLabel());
        assertEquals(Strings.get(8), back.getLabel());
        screen.commandAction(options, screen);
        assertTrue("Options opens the main menu", screen.popupMenu.state == 1);
        screen.commandAction(back, screen);
        assertFalse("Back closes it", screen.popupMenu.state == 1);
    }
}
