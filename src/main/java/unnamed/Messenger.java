package unnamed;

/**
 * Sends a page or bookmark to a friend: through the share service (NavTools.urls[3]), whose page offers the form
 * that sends it.
 */
public class Messenger {

    /** Sends (title, url); kind 14 = a bookmark. */
    public void send(String title, String url, Object extra, int kind) {
        // shareLink takes the url first, then the title.
        Screen.getScreen().shareLink(url, title);
    }
}
