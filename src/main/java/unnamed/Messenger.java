package unnamed;

/**
 * Sends a page or bookmark to a friend / shares a link.
 */
public class Messenger {

    public void add(String title, String url, Object extra, int kind) {
        // step 6: share (title, url); kind 14 = a bookmark
    }
}
