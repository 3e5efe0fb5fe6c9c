package cn.uc.platform;

import cn.uc.application.app.WebClient;

/**
 * Opens a file with the phone's own application. CHAPI (javax.microedition.content) is not available, so both
 * ways go through MIDlet.platformRequest with a file URL (paths come as "E:/dir/file" or "/E:/dir/file").
 */
public final class ZUCContentHandler {

    /** CHAPI launch. */
    public static void launchChapi(String path) {
        try {
            WebClient.instance.platformRequest(path.startsWith("/") ? "file://" + path : "file:///" + path);
        } catch (Exception e) {
        }
    }

    /** S60 launch. */
    public static void launchS60(String path) {
        try {
            WebClient.instance.platformRequest(path.startsWith("/") ? "file://" + path : "file:///" + path);
        } catch (Exception e) {
        }
    }
}
