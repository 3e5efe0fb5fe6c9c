package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.uc.application.app.WebClient;

import java.util.Vector;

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
            status = Phone.current() instanceof StatusCanvas ? (StatusCanvas) Phone.current() : status;
        }
        assertEquals("the check failed and the start-up screen stays", 1, status.result);
        Thread.sleep(200);
        assertSame(status, Phone.current());
        assertEquals("no settings from a failed check", "", NavTools.lastServerVersion);
        status.handleKey(-6);  // Start browser
        Screen screen = WebClient.mainScreen;
        for (int i = 0; i < 100 && (screen.mainWindow.isBusy() || !"Start".equals(screen.mainWindow.getResolvedFocus().getTitle())); i++) {
            Thread.sleep(50);
        }
        assertSame(screen, Phone.current());
        assertEquals("Start", screen.mainWindow.getResolvedFocus().getTitle());
        assertEquals("/", hits.lastElement());
    }
}
