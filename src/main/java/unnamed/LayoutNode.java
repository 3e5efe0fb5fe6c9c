package unnamed;

import java.util.Vector;

/**
 * A container of the layout tree (a block, table, row, cell... record with its children), and the static codec of
 * the element records (byte[]) the tree holds.
 *
 * Record layout, as Document.allocate and the Document.append* methods write it:
 *   [0]          type
 *   [1..4]       x (high 12 bits) / y (low 20 bits), one big-endian int; 4095 / 1048575 = not laid out
 *   [5..8]       w / h, packed the same way
 *   [9..10]      n = length of the header fields (unsigned 16, big-endian)
 *   [11..11+n)   header fields, each: field id (1 byte), then Document.fieldSizes[id] bytes: 1-4 = big-endian int
 *                of that size, 5 = 2-byte length + bytes. Ids: 0 style id (PropertyPool index), 20 name, 21 id/label,
 *                22 flags, 24 value index (Document.elementGroups)
 *   [11+n..)     payload: the fields of the type's layout array (Document.*Tag), in order, each 1-4 = big-endian
 *                int of that size or 5 = 2-byte length + bytes (StringUtil.putBytes)
 * Numbers are read signed (a short -1 reads as -1); a string field is given as the offset of its 2-byte length.
 */
public final class LayoutNode {
    public byte[] nodeData;
    public Object[] children;     // byte[] records or LayoutNode
    public int childCount;
    public LayoutNode parent;
    public short layoutState;     // Short.MIN_VALUE: keep an empty box that has an explicit size

    public LayoutNode() {
        // Document.appendNode grows by length + 2 * count: must not start empty
        this.children = new Object[4];
    }

    public void performLayout(int width, int mode, Document doc) {
        // step 2: lay out the subtree in width (mode 0 incremental, 1 full), set the records' bounds, break lines
    }

    public void resetLayout() {
        // step 2: drop a table's cached layout
    }

    public void updateLayoutState(int childIndex) {
        // step 2: note the child just appended for incremental layout
    }

    public void paint(Painter g, Document doc, int x, int y, int w, int h, int flags) {
        // step 2: paint the subtree within (x, y, w, h), custom rows through their modules
    }

    public static void paintHighlights(Painter p, Document doc, Vector boxes, int width) {
        // step 2: paint the focus frame around the boxes (records); width -1 = their full width
    }

    public int indexOfChild(Object child) {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- boxes

    public static void packValue(byte[] d, int off, int hi12, int lo20) {
        StringUtil.putInt(d, off, (hi12 & 0xFFF) << 20 | lo20 & 0xFFFFF);
    }

    public static int unpackHigh12(byte[] d, int off) {
        return (d[off] & 0xFF) << 4 | (d[off + 1] & 0xFF) >> 4;
    }

    public static int unpackLow20(byte[] d, int off) {
        return (d[off + 1] & 0x0F) << 16 | (d[off + 2] & 0xFF) << 8 | d[off + 3] & 0xFF;
    }

    public static int getWidth(byte[] box) {
        return unpackHigh12(box, 5);
    }

    public static int getHeight(byte[] box) {
        return unpackLow20(box, 5);
    }

    public static void setBounds(byte[] d, int x, int y, int w, int h) {
        packValue(d, 1, x, y);
        packValue(d, 5, w, h);
    }

    // ---------------------------------------------------------------- header fields

    /** Header field: the offset of a string field's length (20, 21), else its value; -1 if the record has none. */
    public static int getHeader(byte[] d, int field) {
        int pos = 11;
        int end = pos + StringUtil.readLength(d, 9);
        while (pos < end) {
            int id = d[pos++];
            int size = Document.fieldSizes[id];
            if (id == field) {
                return size == 5 ? pos : readNumber(d, pos, size);
            }
            pos += size == 5 ? 2 + StringUtil.readLength(d, pos) : size;
        }
        return -1;
    }

    /** Style id (header field 0), -1 if none. */
    public static int getNodeId(byte[] d) {
        return getHeader(d, 0);
    }

    /** Property prop of style styleId in pixels (percentages of base); 0 without a style. */
    public static int getStyleValue(int prop, int styleId, Document doc, int base) {
        if (styleId < 0) {
            return 0;
        }
        return doc.store.toPixel(styleId, prop, base);
    }

    // ---------------------------------------------------------------- payload fields

    /** Payload field of a record whose payload is described by layout: its value, or a string's offset. */
    public static int findAttrIndex(byte[] d, byte[] layout, int field) {
        int pos = fieldOffset(d, layout, field);
        return layout[field] == 5 ? pos : readNumber(d, pos, layout[field]);
    }

    public static String readString(byte[] d, byte[] layout, int field) {
        return StringUtil.readString(d, fieldOffset(d, layout, field));
    }

    public static void appendString(byte[] d, byte[] layout, int field, StringBuffer out) {
        int pos = fieldOffset(d, layout, field);
        StringUtil.decodeInto(d, pos + 2, StringUtil.readLength(d, pos), out);
    }

    /** Writes a numeric payload field in place. */
    public static void writeAttr(byte[] d, byte[] layout, int field, int value) {
        int pos = fieldOffset(d, layout, field);
        for (int i = layout[field]; i-- > 0;) {
            d[pos + i] = (byte) value;
            value >>= 8;
        }
    }

    private static int fieldOffset(byte[] d, byte[] layout, int field) {
        int pos = 11 + StringUtil.readLength(d, 9);
        for (int i = 0; i < field; i++) {
            pos += layout[i] == 5 ? 2 + StringUtil.readLength(d, pos) : layout[i];
        }
        return pos;
    }

    private static int readNumber(byte[] d, int pos, int size) {
        int v = d[pos];
        for (int i = 1; i < size; i++) {
            v = v << 8 | d[pos + i] & 0xFF;
        }
        return v;
    }

    // ---------------------------------------------------------------- text records (type 0, Document.stringTag)

    public static char[] getTextChars(byte[] d, Document doc) {
        return (char[]) doc.strings.elementAt(findAttrIndex(d, Document.stringTag, 0));
    }

    /** Font face of a text record: its style's font level (property 7), else the page's face. */
    public static int getBaseWidth(byte[] d, Document doc) {
        int id = getNodeId(d);
        return id < 0 ? doc.token : doc.store.getValue(id, 7);
    }
}
