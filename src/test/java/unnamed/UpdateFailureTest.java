/*
 * Serves the update check through UpdateTest.serve(null), which returns the request paths it has
 * seen. The test then starts the phone on a second thread and polls until the StatusCanvas result
 * is 1. It checks that the start-up screen stays and that no server version was kept. It repaints
 * the canvas into an image to find label-coloured pixels in the bottom 20 rows, then presses the
 * left soft key, which loads the start page from the same server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The update check of a first start fails: the start-up screen offers Start browser, which loads the start page. */
public class UpdateFailureTest {

    @Test
    public void aFailedCheckOffersToStartTheBrowser() throws Exception {
        Vector hits = UpdateTest.serve(null);
        new Thread() {
            public void run() {
                try {
                    Phone.start();
                } catch (InterruptedException e) {
                }
            }
        }.start();
        StatusCanvas status = null;
        for (int i = 0; i < 200 && (status == null || status.result != 1); i++) {
            Thread.sleep(50);
            // Keeps the last StatusCanvas seen, so a later change of the current displayable does
            // not lose it.
            status = Phone.current() instanceof StatusCanvas ? (StatusCanvas) Phone.current() : status;
        }
        assertEquals("the check failed and the start-up screen stays", 1, status.result);
        // A pause and a second look show that the start-up screen did not give way on its own.
        Thread.sleep(200);
        assertSame(status, Phone.current());
        assertEquals("no settings from a failed check", "", NavTools.lastServerVersion);
        for (int i = 0; i < 100 && WebClient.launcher.statusScreen != null; i++) {
            Thread.sleep(50);  // the start-up screen's thread has ended; the screen stays
        }
        Image shot = Image.createImage(status.getWidth(), status.getHeight());
        status.paintContent(new Painter(shot.getGraphics()));  // painted again, as when shown again
        int[] rgb = new int[shot.getWidth() * 20];
        // Reads the image's last 20 rows, each at full width.
        shot.getRGB(rgb, 0, shot.getWidth(), 0, shot.getHeight() - 20, shot.getWidth(), 20);  // the soft keys' labels
        int text = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Counts pixels of exactly 0x34608D, the labels' colour; any count above zero passes.
            text += (rgb[i] & 0xFFFFFF) == 0x34608D ? 1 : 0;
        }
        assertTrue("Start browser and Back are drawn", text > 0);
        status.handleKey(-6);  // Start browser
        Screen screen = WebClient.mainScreen;
        // Polls for up to about 5 seconds until the main window is idle and shows the page titled
        // Start.
        for (int i = 0; i < 100 && (screen.mainWindow.isBusy() || !"Start".equals(screen.mainWindow.getDocument().getTitle())); i++) {
            Thread.sleep(50);
        }
        assertSame(screen, Phone.current());
        assertEquals("Start", screen.mainWindow.getDocument().getTitle());
        // The server's last request was for "/", so the start page came from this server.
        assertEquals("/", hits.lastElement());
    }
}
