package unnamed;

/**
 * Settings delivered by the server (persisted with the settings record), helpers that build the rows and groups of
 * internal pages, and the command builders of the cloud-download protocol.
 */
public final class NavTools {

    public static String pendingUrl = "";
    public static String pendingUrlAlt = "";
    public static String lastServerVersion = "";
    public static byte downloadMode = 0;
    public static String csiPrefix = "";             // UCAD ads are honoured only when non-empty
    public static int csiMaxAd = 0;                  // at most this many per page
    public static String fileRootUrl = "file|upload://";  // prefix of form values that are already upload tokens
    public static String[] urls = {"", "", "", "http://share.example/share"};  // [3] share endpoint
    public static String photoServer = "cloud.example/uclx";                   // "host/path" of the cloud server

    private static short groupId;

    /** Restores the server settings to their defaults. */
    public static void resetNav() {
        pendingUrl = "";
        pendingUrlAlt = "";
        lastServerVersion = "";
        csiPrefix = "";
        csiMaxAd = 0;
    }

    /** Opens a titled group, closed by Document.endGroup(); flags 1 = collapsed. */
    public static void startGroup(Document page, String title, int flags) {
        // step 2: a type-24 toggle on the title that expands/collapses the group
        page.appendString(title);
        page.openGroup(++groupId, flags);
    }

    /**
     * Appends bookmark row `bookmarkIndex` as the cursor's last child: a type-59 element, full width, whose payload
     * field 0 (ScreenWindow.indexKey) indexes {Integer index, Integer position} in page.pendingObjects.
     */
    public static void writeRow(Document page, int bookmarkIndex, int position) {
        int[] pos = new int[1];
        byte[] row = page.allocate(2, pos);
        row[0] = 59;
        LayoutNode.packValue(row, 5, Screen.screenWidth, StringUtil.fontHeight(page.token) + 6);
        StringUtil.putShort(row, pos[0], (short) page.pendingObjects.size());
        page.pendingObjects.addElement(new Object[] {new Integer(bookmarkIndex), new Integer(position)});
        page.appendNode(row);
    }

    public static Node newRoot(Node firstCommand) {
        return null;   // step 10: request tree holding the commands linked by next
    }

    public static Node newTree() {
        return null;   // step 10: empty tree that FrameListener.read fills
    }

    public static Node queryCommand(String reqId, String syncToken, String sessionToken, int syncVersion) {
        return null;   // step 10: command 1
    }

    public static Node uploadCommand(String reqId, byte[] url, byte[] cookie, byte[] referer, byte[] title, int size,
            int photoState) {
        return null;   // step 10: command 2
    }

    public static Node deleteCommand(String reqId, String photoId, byte alsoDeleteFile) {
        return null;   // step 10: command 3
    }

    public static Node refreshCommand(String reqId, String photoId) {
        return null;   // step 10: command 4
    }

    public static Node retryCommand(String reqId, String photoId) {
        return null;   // step 10: command 5
    }

    public static Node getRootItem() {
        return null;   // step 10: the navigation tree to export
    }

    public static Node makeItem(int id, byte type, byte code, Object[] children) {
        return null;   // step 10: one item node of the navigation export
    }
}
