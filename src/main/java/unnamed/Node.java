package unnamed;

/**
 * One generic tree node: menu entries (Menu), bookmarks (BookmarkPage.bookmarks), navigation items and the packet
 * trees of the cloud-download protocol and of the navigation export (PacketCodec).
 */
public final class Node {

    // bookmark / navigation entry
    public String title;
    public String url;
    public short id;
    public short parentId = -1;   // -1 = top level
    public byte flags;            // bookmarks: 1 folder, 2 ".." row, 4 user-made, 8 locked, 16 direct connection;
                                  // menus: 1 scrolling list, 16 overlay "back" entry, 32 whole-menu area

    // menu entry; each menu level is a circular list through next/prev
    public String label;
    public byte code = -128;      // menu command, -128 = none
    public boolean enabled;
    public Node parent;
    /**
     * Entry into the child level's circular list.
     */
    public Node firstChild;
    /**
     * Also links repeated packet items (PacketCodec); there the list ends at null or at an absent
     * node.
     */
    public Node next;
    public Node prev;
    public short x;               // last painted rectangle, -1 = not shown
    public short y;
    public short width;
    public short height;

    // packet node
    public int type;              // 0 present, -1 absent
    public Object value;          // String, Integer or byte[]
    public Object[] children;     // fields of a packet node, in order (PacketCodec.child)
}
