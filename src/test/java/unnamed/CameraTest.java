/*
 * Opens an upload page with a file input, focuses that field and drives the camera screen with key
 * presses and soft keys until a photo becomes the field's value. The behaviour of the camera
 * itself comes from the system property webclient.camera, which the tests set to "off" or "busy"
 * and an after-hook clears. Screens are awaited through Phone.shown, soft keys are pressed by
 * finding the command with the wanted label, and what the camera screen paints is captured by
 * painting onto a recording Graphics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The camera of a form's file control: PhotoCaptureCanvas, as PageController opens it, on the JSR-135 stand-in of stubs/. */
public class CameraTest {

    /**
     * The page's URL, with the port the system picked for the local server.
     */
    private static String page;

    @BeforeClass
    public static void serve() throws Exception {
        // The form posts multipart/form-data with one file input named pic.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", x -> {
            byte[] body = "<title>Upload</title><form action=\"/up\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"pic\"></form>".getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.html";
        Phone.start();
    }

    @After
    public void leave() throws Exception {
        // Clears the camera mode for the next test, and leaves a camera screen still shown with
        // soft key 116 so the next test starts at the Screen.
        System.clearProperty("webclient.camera");
        if (Phone.current() instanceof PhotoCaptureCanvas) {
            softKey(Strings.get(116));
            await(Screen.class);
        }
    }

    /** The upload page with its file field focused. */
    private static Document fileField() throws InterruptedException {
        Screen screen = Screen.getScreen();
        screen.openUrl(page);
        // Polls up to 10 seconds until the window is idle and shows the page titled Upload.
        for (int i = 0; i < 200 && (screen.activeWindow().isBusy() || !"Upload".equals(screen.activeWindow().getDocument().getTitle())); i++) {
            Thread.sleep(50);
        }
        Document doc = screen.activeWindow().getDocument();
        screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
        // One DOWN moves the focus to the only field; a cursor whose first byte is 6 marks the
        // file field.
        assertEquals("the file field has the focus", 6, doc.getCursorBytes()[0]);
        return doc;
    }

    private static Displayable await(Class<?> type) throws InterruptedException {
        // The class shown must be exactly type; a subclass fails the assertSame.
        assertSame(type, Phone.shown(type).getClass());
        return Phone.current();
    }

    /** The soft key labelled label of the screen shown. */
    private static void softKey(String label) throws Exception {
        // getCommands of Displayable is not public, so reflection reaches the commands added to
        // the screen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(Phone.current())) {
            if (((Command) c).getLabel().equals(label)) {
                // The command goes through the display, as a real soft key press would, so the
                // screen's own listener handles it.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, Phone.current());
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + Phone.current());
    }

    /** Fire on the viewfinder until the shot's preview is shown. */
    private static void shoot() throws Exception {
        PhotoCaptureCanvas camera = (PhotoCaptureCanvas) await(PhotoCaptureCanvas.class);
        // Key 5 is pressed every 50 ms, up to 100 times, because the camera may not be ready for
        // the first press; a Form showing means the preview is up.
        for (int i = 0; i < 100 && !(Phone.current() instanceof Form); i++) {
            camera.keyPressed(Canvas.KEY_NUM5);
            Thread.sleep(50);
        }
        await(Form.class);
    }

    /** The texts the camera screen paints, once they contain expected. */
    private static String painted(String expected) throws InterruptedException {
        final StringBuffer texts = new StringBuffer();
        // Repaints every 50 ms, for at most 2 seconds, until the wanted text appears; each round
        // starts with an empty buffer so old text does not pile up.
        for (int i = 0; i < 40 && texts.indexOf(expected) < 0; i++) {
            Thread.sleep(50);
            texts.setLength(0);
            ((PhotoCaptureCanvas) Phone.current()).paint(new Graphics() {
                public void setFont(Font f) {
                }

                public void setColor(int rgb) {
                }

                public void fillRect(int x, int y, int w, int h) {
                }

                public void drawString(String s, int x, int y, int anchor) {
                    // Each drawn string is followed by a space; trim removes the last one.
                    texts.append(s).append(' ');
                }
            });
        }
        return texts.toString().trim();
    }

    @Test
    public void aPhotoTakenRetakenAndTakenAgainIsTheFieldsValue() throws Exception {
        Document doc = fileField();
        PhotoCaptureCanvas.open();
        shoot();
        // Soft key 411 drops the first shot and goes back to the viewfinder; soft key 29 then
        // accepts the second.
        softKey(Strings.get(411));
        shoot();
        softKey(Strings.get(29));
        await(Screen.class);
        assertEquals("photo://UC_Photo_0.png", doc.controller.getValue(doc.getCursorBytes()));
        byte[] first = (byte[]) doc.photos.elementAt(0);
        assertNotNull("the PNG decodes", Image.createImage(first, 0, first.length));

        PhotoCaptureCanvas.open();
        shoot();
        softKey(Strings.get(29));
        await(Screen.class);
        // A second accepted shot for the same field keeps the name and the count of photos at 1
        // while its bytes change.
        assertEquals("a new shot for the field keeps its name", "photo://UC_Photo_0.png", doc.controller.getValue(doc.getCursorBytes()));
        assertEquals(1, doc.photos.size());
        assertFalse("and replaces the photo", Arrays.equals(first, (byte[]) doc.photos.elementAt(0)));
    }

    @Test
    public void withoutACameraTheScreenSaysSo() throws Exception {
        fileField();
        System.setProperty("webclient.camera", "off");
        PhotoCaptureCanvas.open();
        await(PhotoCaptureCanvas.class);
        // With the camera off, the screen paints string 140 and nothing else.
        assertEquals(Strings.get(140), painted(Strings.get(140)));
    }

    @Test
    public void aFailedShotShowsEachTipOnce() throws Exception {
        fileField();
        System.setProperty("webclient.camera", "busy");
        PhotoCaptureCanvas.open();
        PhotoCaptureCanvas camera = (PhotoCaptureCanvas) await(PhotoCaptureCanvas.class);
        // The wait lets the camera start, and fail as "busy", before the shutter key is pressed.
        Thread.sleep(500);
        camera.keyPressed(Canvas.KEY_NUM5);
        String tips = Strings.get(142) + " " + Strings.get(143) + " " + Strings.get(144) + " " + Strings.get(145);
        // The four tips are painted in order, each once; runs of whitespace from line breaks are
        // folded to one space before comparing.
        assertEquals(tips, painted(Strings.get(142)).replaceAll("\\s+", " "));
    }
}
