package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.UploadServer;

/** Form uploads: a file chosen in the file browser sent multipart, the control's limits, the chunked upload path. */
public class UploadTest {

    // 3 chunks of the upload path (940 + 980 + 30 bytes): counted with its 40 header bytes it would end at 2
    private static final byte[] PIC = new byte[1950];
    /**
     * A Vector, since the server thread adds bodies while the test thread polls.
     */
    private static final Vector GOT = new Vector();  // the body of each form sent
    private static UploadServer chunks;
    private static String base;
    private static Screen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Started first, so its port is in webclient.upload before Phone.start.
        chunks = new UploadServer(null);
        System.setProperty("webclient.upload", "127.0.0.1:" + chunks.start(0));
        // A backlog of 0 takes the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            byte[] out = ("<title>Got</title>").getBytes();
            if (x.getRequestURI().getPath().equals("/f.html")) {
                // maxlength 3000 and file_type png,gif are the limits checked below: big.png is
                // 3001 bytes and t.txt is neither type.
                out = ("<title>Up</title><form action=\"/got\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"f\" maxlength=\"3000\" file_type=\"png,gif\">"
                        + "<input type=\"submit\" name=\"go\" value=\"Send\"></form>").getBytes();
            } else {
                // Every request but the form page counts as a form sent, and its body is kept.
                GOT.addElement(readAll(x.getRequestBody()));
            }
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
        Phone.start();
        screen = Screen.getScreen();
        // The emulator's file system root "c" lies under this folder, which is why choose starts
        // with "c", "up".
        File up = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/up");
        up.mkdirs();
        for (int i = 0; i < PIC.length; i++) {
            // Varying bytes, so a dropped, added or changed byte shows in the comparison.
            PIC[i] = (byte) (i * 31 + i / 256);
        }
        Files.write(new File(up, "p.png").toPath(), PIC);
        Files.write(new File(up, "big.png").toPath(), new byte[3001]);
        Files.write(new File(up, "t.txt").toPath(), "text".getBytes());
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            bo.write(b);
        }
        return bo.toByteArray();
    }

    private static ScreenWindow window() {
        return screen.activeWindow();
    }

    private static void key(int action) {
        screen.handleKey(screen.getKeyCode(action));
    }

    /** The upload page loaded, the focus on its file field. */
    private static Document form() throws Exception {
        screen.openUrl(base + "/f.html");
        for (int i = 0; i < 200 && (window().isBusy() || !"Up".equals(window().getDocument().getTitle())); i++) {
            Thread.sleep(50);
        }
        Document d = window().getDocument();
        key(Canvas.DOWN);
        assertEquals(6, d.getCursorBytes()[0]);
        return d;
    }

    /** Fire on the file field, "Choose file" if the phone also offers the camera, then down the folders to the file. */
    private static void choose(String... path) throws Exception {
        key(Canvas.FIRE);
        // A List appears only when the phone also offers the camera. Row 0 is Choose file.
        if (Phone.current() instanceof List) {
            ((List) Phone.current()).setSelectedIndex(0, true);
            screen.commandAction(screen.okCommand, Phone.current());
        }
        for (String name : path) {
            // Waits up to 2 s for the folder's rows to be listed.
            for (int i = 0; i < 100 && !rows().contains(name); i++) {
                Thread.sleep(20);
            }
            // Ten UPs reach the top from any row. At most ten DOWNs follow, so the name must sit
            // within the first eleven rows.
            for (int i = 0; i < 10; i++) {
                key(Canvas.UP);
            }
            for (int i = 0; i < 10 && !name.equals(focused()); i++) {
                key(Canvas.DOWN);
            }
            assertEquals(name, focused());
            key(Canvas.FIRE);
        }
    }

    private static Vector rows() {
        Vector names = new Vector();
        Document d = window().getDocument();
        // Rows are read only while a FileBrowser is bound. Each pending object holds the row's
        // name at index 1.
        for (int j = 0; window().binding instanceof FileBrowser && d != null && j < d.pendingObjects.size(); j++) {
            names.addElement(((Object[]) d.pendingObjects.elementAt(j))[1]);
        }
        return names;
    }

    private static String focused() {
        Document d = window().getDocument();
        byte[] row = d.getCursorBytes();
        // The cursor row's index field selects the pending object whose name is shown.
        return row == null ? null : (String) ((Object[]) d.pendingObjects.elementAt(LayoutNode.readField(row, ScreenWindow.indexKey, 0)))[1];
    }

    /** The text of the message box shown, which is then dismissed. */
    private static String message() throws Exception {
        String text = ((Alert) Phone.shown(Alert.class)).getString();
        // Making the screen current dismisses the alert, so the next choose starts from the page.
        WebClient.instance.display.setCurrent(screen);
        return text;
    }

    /** Fire on Send; the body the server got. */
    private static String send(Document d) throws Exception {
        // From the file field, DOWN moves the focus to Send.
        key(Canvas.DOWN);
        // Cleared before firing, so element 0 is this form's body.
        GOT.removeAllElements();
        key(Canvas.FIRE);
        for (int i = 0; i < 200 && GOT.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // ISO-8859-1 maps each byte to one char, so the binary file compares unchanged.
        return new String((byte[]) GOT.elementAt(0), "ISO-8859-1");
    }

    @Test
    public void aChosenFileIsSentMultipartWithItsBytesAndType() throws Exception {
        Document d = form();
        choose("c", "up", "p.png");
        assertEquals("/c/up/p.png", d.controller.getValue(d.getCursorBytes()));
        // The file part with its name and type, then the submit button's name and value, with the
        // boundary fixed by the client.
        assertEquals("--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"f\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n"
                + new String(PIC, "ISO-8859-1") + "\r\n--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"go\"\r\n\r\nSend\r\n--FlPm4LpSXsE--\r\n", send(d));
    }

    @Test
    public void aPhotoFromTheCameraIsSentLikeAFile() throws Exception {
        Document d = form();
        // Opens the camera directly, as Take photo would.
        PhotoCaptureCanvas.open();  // "Take photo"
        for (int i = 0; i < 100 && !(Phone.current() instanceof Form); i++) {
            // The key is pressed while the camera canvas is shown, until a Form replaces it.
            if (Phone.current() instanceof PhotoCaptureCanvas) {
                ((PhotoCaptureCanvas) Phone.current()).keyPressed(Canvas.KEY_NUM5);
            }
            Thread.sleep(50);
        }
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // Fires the Form's command labelled Strings.get(29) through the emulator's display, as a
        // soft key would.
        for (Object c : (Vector) m.invoke(Phone.current())) {
            if (((Command) c).getLabel().equals(Strings.get(29))) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, Phone.current());
            }
        }
        // Waits up to 2 s for the field to hold the photo's address.
        for (int i = 0; i < 100 && !"photo://UC_Photo_0.png".equals(d.controller.getValue(d.getCursorBytes())); i++) {
            Thread.sleep(20);
        }
        // The bytes sent must be those kept in the document's photos.
        String photo = new String((byte[]) d.photos.elementAt(0), "ISO-8859-1");
        assertTrue(send(d).startsWith("--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"f\"; filename=\"UC_Photo_0.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n" + photo + "\r\n--FlPm4LpSXsE\r\n"));
    }

    @Test
    public void aFileOverTheLimitOrOfAnotherTypeIsRefused() throws Exception {
        Document d = form();
        choose("c", "up", "big.png");
        // The refusal names the maxlength limit, formatted as StringUtil.formatSize(3000).
        assertEquals(Strings.get(160) + StringUtil.formatSize(3000), message());
        choose("c", "up", "t.txt");
        assertEquals(Strings.get(161), message());
        // Neither refused file is left in the field.
        assertEquals("", d.controller.getValue(d.getCursorBytes()));
    }

    @Test
    public void throughTheVendorsServerTheFileGoesInChunksToTheUploadServer() throws Exception {
        Screen.getScreen().runCommand((byte) 75);  // Connection / Through the server: forms load in mode 0
        Document d = form();
        d.setCursorChars("/c/up/p.png".toCharArray());  // as the picker sets it
        String body = send(d);
        // Set back to Direct before the assertions, so a failure does not leave later tests in
        // mode 0.
        Screen.getScreen().runCommand((byte) 74);  // Direct again
        String token = body.substring(body.indexOf("file|upload://"), body.indexOf("\r\n", body.indexOf("file|upload://")));
        String[] t = StringUtil.split(token.substring(14), ":");
        // The first part must match the second |-separated field of uploadConfig.
        assertEquals(PageLoader.uploadConfig.split("\\|")[1], t[0]);
        // The upload server holds the file under the token's two parts. The chunks must join to
        // PIC again.
        Object[] f = chunks.file(t[0], t[1]);
        assertEquals("p.png", f[0]);
        assertArrayEquals(PIC, (byte[]) f[1]);
    }
}
