// Stand-in for JSR-135's Manager, in place of MicroEmulator's (whose createPlayer(String) answers null for every
// locator): "capture://..." gives the camera stand-in CapturePlayer, or a MediaException ("no camera") when the
// system property webclient.camera is "off"; other locators answer null as MicroEmulator's do. The project uses no
// other JSR-135 call, so stream players and tones throw MediaException here. For runs and tests only.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (!locator.startsWith("capture://")) {
            return null;
        }
        if ("off".equals(System.getProperty("webclient.camera"))) {
            throw new MediaException("no camera");
        }
        return new CapturePlayer();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        throw new MediaException("not supported: " + type);
    }

    public static void playTone(int note, int duration, int volume) throws MediaException {
        throw new MediaException("not supported: tones");
    }
}
