/*
 * Starts the phone on a second thread so this thread can poll for the StatusCanvas start-up
 * screen, then joins and checks that the main screen became current.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator: the start-up screen gives way to the main screen. */
public class StartTest {

    @Test
    public void startUpScreenGivesWayToMainScreen() throws Exception {
        Thread watcher = new Thread() {
            public void run() {
                try {
                    Phone.start();
                } catch (InterruptedException e) {
                }
            }
        };
        watcher.start();
        boolean sawStartUp = false;
        // The |= keeps sawStartUp true once it is seen, and the loop ends at that first sighting
        // or after about 4 seconds.
        for (int i = 0; i < 200 && !(sawStartUp |= Phone.current() instanceof StatusCanvas); i++) {
            Thread.sleep(20);
        }
        watcher.join();
        assertTrue("the start-up screen shows first", sawStartUp);
        assertTrue("the main screen is created", WebClient.mainScreen != null);
        assertSame("the main screen becomes current", WebClient.mainScreen, Phone.current());
    }
}
