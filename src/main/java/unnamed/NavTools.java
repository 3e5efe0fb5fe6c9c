package unnamed;

/**
 * Settings delivered by the server (persisted with the settings record), helpers that build the rows and groups of
 * internal pages, and the command builders of the cloud-download protocol.
 */
public final class NavTools {

    public static String lastServerVersion = "";
    public static byte downloadMode = 0;
    public static String csiPrefix = "";             // UCAD ads are honoured only when non-empty
    public static int csiMaxAd = 0;                  // at most this many per page
    public static String fileRootUrl = "file|upload://";  // prefix of form values that are already upload tokens
    // [3] share endpoint: http://<webclient.share, else share.example>/share (stubs.ShareServer for runs and tests)
    public static String[] urls = {"", "", "", "http://" + shareHost(StringUtil.getFirstProperty(new String[] {"webclient.share"})) + "/share"};
    // "host/path" of the cloud server; runs and tests point it at stubs.CloudServer with -Dwebclient.cloud=...
    public static String photoServer = cloudServer(StringUtil.getFirstProperty(new String[] {"webclient.cloud"}));

    /**
     * Shared by all pages; each startGroup takes two ids, the title group's and then the body
     * group's. It is a short, so it wraps to negative after 32767.
     */
    private static short groupId;

    /** Restores the server settings to their defaults. */
    public static void resetServerSettings() {
        lastServerVersion = "";
        csiPrefix = "";
        csiMaxAd = 0;
    }

    /**
     * Opens a titled group, closed by Document.endGroup(); flags 1 = collapsed. The title is in a group of its own (it
     * moves down with the groups below when one above opens), after a type-24 region whose script (PageController.runScript
     * command 101) opens the group.
     */
    public static void startGroup(Document page, String title, int flags) {
        int h = StringUtil.fontHeight(page.fontFace);
        // The title group is opened with flags 0, so it is never collapsed itself.
        page.openGroup(++groupId, 0);
        // Script payload: command 101, payload size 2, then the body group's id, big-endian.
        // groupId + 1 is the id the openGroup below assigns. Example: groupId 299 here gives 300,
        // bytes 1 and 44.
        page.appendRegion(0, h, h, new byte[] {101, 2, (byte) (groupId + 1 >> 8), (byte) (groupId + 1)});
        page.appendString(title);
        page.endGroup();
        // The body group. Its id matches the one in the script above, and flags 1 starts it
        // collapsed so the script can open it.
        page.openGroup(++groupId, flags);
    }

    /**
     * Appends bookmark row `bookmarkIndex` as the cursor's last child: a type-59 element, full width, whose payload
     * field 0 (ScreenWindow.indexKey) indexes {Integer index, Integer position} in page.pendingObjects.
     */
    public static void writeRow(Document page, int bookmarkIndex, int position) {
        int[] pos = new int[1];
        // pos[0] receives the offset of payload field 0, which is written below.
        byte[] row = page.allocate(2, pos);
        row[0] = 59;
        // Packs width and height at byte 5: the row is one font height plus 6 pixels tall.
        LayoutNode.packValue(row, 5, Screen.screenWidth, StringUtil.fontHeight(page.fontFace) + 6);
        // The index is taken before the add, so it points at the entry appended next.
        StringUtil.putShort(row, pos[0], (short) page.pendingObjects.size());
        page.pendingObjects.addElement(new Object[] {new Integer(bookmarkIndex), new Integer(position)});
        page.appendNode(row);
    }

    /*
     * Packet trees of the cloud-download protocol (PacketCodec gives the wire form). A request is a root whose
     * field 0 is the first command, the rest linked by next. A command's fields: [0] Integer command (1 query,
     * 2 upload, 3 delete, 4 refresh, 5 retry), [1] String request id, then its arguments in the order of the
     * builder's parameters: strings as String, texts (url, cookie, referer, title) as UTF-8 byte[], numbers as
     * Integer; a null argument is an absent field. The response (newTree) is read by DownloadScreen.parseResponse.
     */
    public static Node newRoot(Node firstCommand) {
        // Only the first command is a field; later ones hang off its next link.
        return node(null, new Object[] {firstCommand});
    }

    /**
     * The shape of a response: [0] list block {[0] items linked by next, each with 13 fields (see
     * stubs/java/stubs/CloudServer.java), [1] String session token, [2] post link {[0] byte[] text, [1] byte[]
     * url}, [3] String sync token}; [1] result records linked by next, each {[0] Integer command, [1] Integer
     * code (0 done, 2 not signed in, 1/3 retry, else failed), [2] String request id, [3] byte[] sign-in url,
     * [4] Integer sync version}. All absent until PacketCodec.read fills them.
     */
    public static Node newTree() {
        // shape turns the template into the same tree with every node absent (type -1);
        // PacketCodec.read marks what arrives.
        return PacketCodec.shape(node(null, new Object[] {
            node(null, new Object[] {node(null, new Object[13]), null, node(null, new Object[2]), null}),
            node(null, new Object[5])}));
    }

    public static Node queryCommand(String reqId, String syncToken, String sessionToken, int syncVersion) {
        return command(1, new Object[] {reqId, syncToken, sessionToken, new Integer(syncVersion)});
    }

    public static Node uploadCommand(String reqId, byte[] url, byte[] cookie, byte[] referer, byte[] title, int size,
            int photoState) {
        // Texts are already UTF-8 bytes here; size and photoState travel as Integer fields.
        return command(2, new Object[] {reqId, url, cookie, referer, title, new Integer(size), new Integer(photoState)});
    }

    public static Node deleteCommand(String reqId, String photoId, byte alsoDeleteFile) {
        // The byte is widened to an Integer field.
        return command(3, new Object[] {reqId, photoId, new Integer(alsoDeleteFile)});
    }

    public static Node refreshCommand(String reqId, String photoId) {
        return command(4, new Object[] {reqId, photoId});
    }

    public static Node retryCommand(String reqId, String photoId) {
        return command(5, new Object[] {reqId, photoId});
    }

    /** The navigation tree to export (NavCache.exportBytes). */
    public static Node getRootItem() {
        return NavCache.createDefaultTree();
    }

    /** A navigation item: {[0] Integer id, [1] Integer type, [2] Integer code, [3] node holding the child items}. */
    public static Node makeItem(int id, byte type, byte code, Object[] children) {
        return node(null, new Object[] {leaf(new Integer(id)), leaf(new Integer(type)), leaf(new Integer(code)),
            children == null ? leaf(null) : node(null, children)});
    }

    /** A command node: the command number, then the arguments (request id first) as leaves. */
    private static Node command(int kind, Object[] args) {
        // One slot more than the arguments: field 0 holds the command number.
        Object[] f = new Object[args.length + 1];
        f[0] = leaf(new Integer(kind));
        for (int i = 0; i < args.length; i++) {
            // A null argument becomes an absent leaf, written as a lone -1 tag.
            f[i + 1] = leaf(args[i]);
        }
        return node(null, f);
    }

    private static String cloudServer(String setting) {
        // Without the webclient.cloud property the built-in host/path is used; shareHost works the
        // same way for webclient.share.
        return setting != null ? setting : "cloud.example/uclx";
    }

    private static String shareHost(String setting) {
        return setting != null ? setting : "share.example";
    }

    private static Node node(Object value, Object[] children) {
        Node n = new Node();
        n.value = value;
        n.children = children;
        return n;
    }

    /** A field holding value; null: absent. */
    private static Node leaf(Object value) {
        Node n = node(value, null);
        // type -1 marks the field absent, so PacketCodec.write emits only the -1 tag for it.
        n.type = value == null ? -1 : 0;
        return n;
    }
}
