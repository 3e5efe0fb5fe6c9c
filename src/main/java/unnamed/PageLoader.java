package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/** the network thread: pages, sub-resources, downloads and uploads */
public class PageLoader extends Thread {

    /** "<x>|<sn>|<host>,<port>,<path>" of the upload server */
    public static String uploadConfig = null;

    public Screen core;
    public ScreenWindow window;
    public DownloadScreen manager;
    public Hint task;

    /** false once the load is stopped or a parse failed */
    public boolean active = false;
    /** bit 1: delete the file when stopped */
    public int flags = 0;
    /** HTTP charset of the page */
    public String encoding = null;
    /** URL of the page being parsed */
    public String pageUrl = null;
    /** the history item (its url is the <prev> target) */
    public Document currentItem = null;
    /** record and container of the link whose text is the smallest number */
    public byte[] anchorData = null;
    public LayoutNode cursor = null;

    public PageLoader(Screen core, ScreenWindow window, DownloadScreen manager, Hint task) {
        this.core = core;
        this.window = window;
        this.manager = manager;
        this.task = task;
    }

    public void run() {
        // step 3: fetch, parse, serve sub-requests; step 8: run the download of task
    }

    public static HttpConnection open(String scheme, String hostPort, String file) throws IOException {
        // step 3: HttpClientConnection.open through the configured proxy, null on failure
        return null;
    }

    public static ResponseStream openInput(HttpConnection c, int[] info) throws IOException {
        // step 3: the decoded (gzip) body of c
        return null;
    }

    public static void finish(Hint task) {
        // step 8: clean up a finished download
    }

    public static Object[] pairArray(String[] urlAndList) {
        // step 3: the ExtraProxy request of {url, proxy list}
        return null;
    }

    public final boolean isRunning() {
        return active;
    }

    public final void setStatus(String progress) {
        // step 3: show the progress text
    }

    public final void cancel() {
        // step 3: stop the load
    }

    public final boolean requestLoad(Object[] request, HtmlRenderer from, boolean flag) {
        // step 3: queue a sub-request; true when a stylesheet load was queued
        return false;
    }

    public final void resetPending() {
        // step 3: drop the pending sub-requests
    }
}
