package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.io.HttpConnection;

/**
 * Server push / update check driven by the start-up screen (StatusCanvas mode 3). The code gives no protocol; this is
 * the plainest: GET http://<portal>/push?id=<selected id>&v=<NavTools.lastServerVersion> answered by "key=value"
 * lines, the server settings (version, csi = the ad service's address prefix, maxad, service = 1 the share service
 * is on); 204 = nothing new.
 */
public class PushService implements Runnable {

    private long selected = -1;

    /** The pushed item the check is about (-1 = none). */
    public void select(long id) {
        selected = id;
    }

    /**
     * Runs the check in the background (a 200 answer is kept with the settings) and reports it to the start-up screen
     * of mode 3: result 0 (done) or 1 (failed), state 99.
     * The one caller passes (true, false); what the flags chose is not in the code.
     */
    public void update(boolean a, boolean b) {
        new Thread(this).start();
    }

    public void run() {
        byte result = 1;
        HttpConnection c = null;
        try {
            if (Screen.portal != null) {
                c = PageLoader.open("http://", Screen.portal, "/push?id=" + selected + "&v=" + Url.encode(NavTools.lastServerVersion));
                int code = c.getResponseCode();
                if (code == 200) {
                    String[] lines = StringUtil.split(StringUtil.bytesToString(StringUtil.readAll(c.openInputStream(), -1, 512)), "\n");
                    for (int i = 0; i < lines.length; i++) {
                        int eq = lines[i].indexOf('=');
                        String key = eq < 0 ? "" : lines[i].substring(0, eq).trim(), value = lines[i].substring(eq + 1).trim();
                        if ("version".equals(key)) {
                            NavTools.lastServerVersion = value;
                        } else if ("csi".equals(key)) {
                            NavTools.csiPrefix = value;
                        } else if ("service".equals(key)) {
                            ServerSettings.serviceMode = StringUtil.parseInt(value);
                        } else if ("maxad".equals(key)) {
                            NavTools.csiMaxAd = Math.max(0, StringUtil.parseInt(value));
                        }
                    }
                    SettingsStore.saveSettings();
                }
                result = (byte) (code == 200 || code == 204 ? 0 : 1);
            }
        } catch (Exception e) {
        } finally {
            StringUtil.closeQuietly(c);
        }
        StatusCanvas status = WebClient.launcher == null ? null : WebClient.launcher.statusScreen;
        if (status != null && status.mode == 3) {
            status.result = result;
            status.sizeChanged(status.getWidth(), status.getHeight());  // a full repaint: the labels change
            status.setState(99);
        }
    }
}
