// Stand-in for a phone camera (JSR-135 capture player with its VideoControl), which MicroEmulator lacks; made by the
// stand-in Manager for "capture://" locators. The viewfinder shows nothing; getSnapshot returns a PNG drawn here: a
// gradient that shifts with the time, with the time written on it, so two shots differ; with the system property
// webclient.camera=busy the shot fails (as when another program holds the camera). For runs and tests only.
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {

    private int state = UNREALIZED;
    private boolean display;

    public void realize() throws MediaException {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        check();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED || state == STARTED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public Control getControl(String type) {
        check();
        return state != UNREALIZED && (type.equals("VideoControl") || type.equals(VideoControl.class.getName())) ? this : null;
    }

    public Control[] getControls() {
        check();
        return state == UNREALIZED ? new Control[0] : new Control[] {this};
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof javax.microedition.lcdui.Canvas) || display) {
            throw new IllegalStateException();
        }
        display = true;
        return null;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        check();
        if (!display) {
            throw new IllegalStateException();
        }
        if ("busy".equals(System.getProperty("webclient.camera"))) {
            throw new MediaException("camera busy");
        }
        if (imageType != null && !imageType.equals("encoding=png")) {
            throw new MediaException("not supported: " + imageType);
        }
        long now = System.currentTimeMillis();
        int w = 160, h = 120, hue = (int) (now / 10 % 360);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue / 360f, 0.7f, 0.9f), w, h, Color.getHSBColor((hue + 120) / 360f, 0.7f, 0.4f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(now)), 8, h - 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        if (!display) {
            throw new IllegalStateException();
        }
    }

    /**
     * Visibility is not tracked and nothing is drawn, whereas a real VideoControl shows or hides
     * the viewfinder on its canvas.
     */
    public void setVisible(boolean visible) {
        if (!display) {
            throw new IllegalStateException();
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("a camera has no media time");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        check();
        return "image/png";
    }

    /**
     * The count is ignored here; a JSR-135 Player rejects zero with IllegalArgumentException and a
     * started player with IllegalStateException.
     */
    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no STARTED, STOPPED or CLOSED events ever arrive, unlike a JSR-135
     * Player, which reports its state changes to them.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }
}
