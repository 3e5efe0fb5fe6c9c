package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet starts in MicroEmulator: the start-up screen gives way to the main screen. */
public class StartTest {

    @Test
    public void startUpScreenGivesWayToMainScreen() throws Exception {
        System.setProperty("user.home", new File("target/home-start").getAbsolutePath());
        Headless.main(new String[] {"cn.uc.application.app.WebClient"});
        boolean sawStartUp = false;
        Object main = null;
        Displayable current = null;
        for (int i = 0; i < 150 && (current == null || current != main); i++) {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                main = midlet.getClass().getField("mainScreen").get(null);
                current = Display.getDisplay(midlet).getCurrent();
                sawStartUp |= current != null && current.getClass().getName().equals("unnamed.StatusCanvas");
            }
        }
        assertTrue("the start-up screen shows first", sawStartUp);
        assertTrue("the main screen is the Screen", main != null && main.getClass().getName().equals("unnamed.Screen"));
        assertSame("the main screen becomes current", main, current);
    }
}
