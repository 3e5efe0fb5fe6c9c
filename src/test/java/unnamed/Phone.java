package unnamed;

import cn.uc.application.app.WebClient;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test helper: the browser MIDlet running in MicroEmulator without a window, once per test JVM. */
public final class Phone {

    private static boolean started;

    /** Starts the MIDlet (fresh record stores) and waits until the start-up screen has given way to the main screen. */
    public static synchronized void start() throws InterruptedException {
        // Guarded by the synchronized method: the MIDlet starts once per JVM, and later calls only
        // wait.
        if (!started) {
            started = true;
            // user.home is set before the emulator starts, so its files go under target/home.
            System.setProperty("user.home", new File("target/home").getAbsolutePath());
            Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "cn.uc.application.app.WebClient"});
        }
        // This wait runs on every call, bounded at 200 x 50 ms = 10 s.
        for (int i = 0; i < 200 && (WebClient.mainScreen == null || current() != WebClient.mainScreen); i++) {
            Thread.sleep(50);
        }
    }

    /** The Displayable on the phone's display, or null before the MIDlet runs (its own Display: a Display.getDisplay
     *  racing the MIDlet's first one makes two). */
    public static Displayable current() {
        WebClient m = WebClient.instance;
        return m == null || m.display == null ? null : m.display.getCurrent();
    }

    /** The displayable shown once one of that type is: MicroEmulator switches the display on its event thread. */
    public static Displayable shown(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(20);
        }
        return current();
    }

    /** Whether the text box shown takes keys: MicroEmulator's input method has a listener, which a box loses when it
     *  is hidden after being shown again. Waits for the display's events first. */
    public static boolean typing() throws Exception {
        // A fixed 300 ms wait, because the display's events cannot be awaited directly.
        Thread.sleep(300);
        // Reflection on a private field by name, so this depends on MicroEmulator keeping that
        // field name.
        java.lang.reflect.Field f = org.microemu.device.InputMethod.class.getDeclaredField("inputMethodListener");
        f.setAccessible(true);
        return current() instanceof javax.microedition.lcdui.TextBox
                && f.get(org.microemu.device.DeviceFactory.getDevice().getInputMethod()) != null;
    }

    /** The pixels (RGB) of page d painted whole as the window paints it. */
    public static int[] pixels(Document d) {
        // The image has the size of the whole page, not the screen, so parts scrolled out of view
        // are counted too.
        Image img = Image.createImage(d.width, d.height);
        Vector regions = new Vector();
        regions.addElement(new int[] {0, 0, d.width, d.height});
        d.drawNodes(new Painter(img.getGraphics()), regions);
        int[] rgb = new int[d.width * d.height];
        img.getRGB(rgb, 0, d.width, 0, 0, d.width, d.height);
        return rgb;
    }
}
