package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    private int laidWidth = -1;   // width of the last layout, -1 = never laid out
    private boolean dirty;        // children were appended since the last layout
    private int[] cols;           // table: column widths of the last layout (reused by mode 0, dropped by resetLayout)

    private static final int GAP = 2;              // between table columns
    private static final int PLACEHOLDER = 0x40;   // image flag: the box is the alt-text frame, the image is not known
    private static final int FOCUS = 0x1E64C8;     // focus frame
    private static boolean relayout;               // a placeholder's image has been decoded: lay the page out again
    private static final Hashtable queued = new Hashtable(); // image cache key -> view top when its decoding was asked

    public LayoutNode() {
        // Document.appendNode grows by length + 2 * count: must not start empty
        this.children = new Object[4];
    }

    // ================================================================ layout
    //
    // A container's x/y are relative to its parent container (the root's are 0/0), a record's x/y relative to the
    // container holding it, w/h are border-box sizes. A text broken over several lines keeps the union of its lines
    // as its box and its line parts in Document.byteArrays (see Flow.text).

    /** Lays the subtree out at width (mode 0: containers unchanged since their last layout at that width are kept). */
    public void performLayout(int width, int mode, Document doc) {
        layout(doc, width, mode, false);
    }

    /** The right edge of the widest box laid out in this container, from its left edge. */
    int extent() {
        int e = 0;
        for (int i = 0; i < this.childCount; i++) {
            Object c = this.children[i];
            byte[] d = c instanceof LayoutNode ? ((LayoutNode) c).nodeData : (byte[]) c;
            // Records not yet laid out (x 4095) are skipped.
            if (d.length >= 11 && unpackHigh12(d, 1) != 4095) {
                // A container with a height also counts its own content's extent, so content wider
                // than its box is included.
                e = Math.max(e, unpackHigh12(d, 1) + Math.max(getWidth(d), c instanceof LayoutNode && getHeight(d) > 0 ? ((LayoutNode) c).extent() : 0));
            }
        }
        return e;
    }

    public void resetLayout() {
        this.cols = null;
    }

    public void updateLayoutState(int childIndex) {
        // the container and its ancestors must be laid out again
        for (LayoutNode n = this; n != null; n = n.parent) {
            n.dirty = true;
        }
    }

    /** Lays this container out in width w; fixed: w is its width whatever its style says (table cells). */
    private void layout(Document doc, int w, int mode, boolean fixed) {
        // In mode 0 a container laid out at this width, with nothing appended since, is kept as it
        // is.
        if (mode == 0 && !this.dirty && this.laidWidth == w) {
            return;
        }
        this.dirty = false;
        this.laidWidth = w;
        byte[] d = this.nodeData;
        int s = getStyleId(d);
        // A hidden or empty container gets a zero size and keeps its position. An empty one with
        // layoutState Short.MIN_VALUE is still laid out.
        if (hidden(doc, s) || this.childCount == 0 && this.layoutState != Short.MIN_VALUE) {
            packValue(d, 5, 0, 0);
            return;
        }
        // A fixed width (table cell) ignores the style width; the columns decide it.
        int ew = fixed ? 0 : px(doc, s, 42, w);
        // Each side adds property 41/38/39/40 to that side's border width (33 left, 30 top, 31
        // right, 32 bottom).
        int l = px(doc, s, 41, 0) + px(doc, s, 33, 0);
        int t = px(doc, s, 38, 0) + px(doc, s, 30, 0);
        int r = px(doc, s, 39, 0) + px(doc, s, 31, 0);
        int b = px(doc, s, 40, 0) + px(doc, s, 32, 0);
        int[] wh = {Math.max(0, (ew > 0 ? ew : w) - l - r), 0};
        if (d[0] == 19 || d[0] == 20) {
            grid(doc, l, t, wh, mode, ew > 0 || fixed);
        } else {
            wh[1] = flow(doc, l, t, wh[0], mode) - t;
        }
        // The height is at least the style height (property 43).
        packValue(d, 5, wh[0] + l + r, Math.max(wh[1] + t + b, px(doc, s, 43, 0)));
    }

    /** Block and inline flow of the children in the content box at (left, top), width wide; returns its bottom. */
    private int flow(Document doc, int left, int top, int width, int mode) {
        Flow f = new Flow(doc, left, top, width, align(doc, getStyleId(this.nodeData)));
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutNode) {
                f.block((LayoutNode) this.children[i], mode);
            } else {
                f.record((byte[]) this.children[i]);
            }
        }
        f.close();
        f.finishTexts();
        // The bottom margin of the last block counts in the container's height.
        return f.y + f.margin;
    }

    /** The line-filling state of one container's flow. */
    private static final class Flow {
        final Document doc;
        final int left, width, align;
        int x, y, lineH, margin;   // pen, top of the line, its height, bottom margin of the block above
        boolean broke;             // the last line was ended by a line break
        final Vector items = new Vector(), texts = new Vector();

        Flow(Document doc, int left, int top, int width, int align) {
            this.doc = doc;
            this.left = left;
            this.width = width;
            this.align = align;
            this.x = left;
            this.y = top;
        }

        /** Ends the line: aligns its boxes horizontally, puts them on its bottom, moves below it. */
        void close() {
            int n = this.items.size();
            if (n == 0) {
                return;
            }
            int dx = shift(this.align, this.left + this.width - this.x);
            for (int i = 0; i < n; i++) {
                byte[] b = (byte[]) this.items.elementAt(i);
                // Boxes sit on the line's bottom. For example, a 10-high box on a 16-high line at
                // y 40 is placed at y 46.
                packValue(b, 1, unpackHigh12(b, 1) + dx, this.y + this.lineH - getHeight(b));
            }
            this.items.removeAllElements();
            this.y += this.lineH;
            this.x = this.left;
            this.lineH = 0;
        }

        /** Puts a w x h box (horizontal margins ml, mr) on the line, on a new line if it does not fit. */
        void place(byte[] b, int w, int h, int ml, int mr) {
            // The first box on a line is always placed, even if it is wider than the room.
            if (this.items.size() > 0 && this.x + ml + w + mr > this.left + this.width) {
                close();
            }
            // The pending bottom margin of the block above is added only when a new line starts.
            if (this.items.size() == 0) {
                this.y += this.margin;
                this.margin = 0;
            }
            setBounds(b, this.x + ml, this.y, w, h);
            this.x += ml + w + mr;
            this.lineH = Math.max(this.lineH, h);
            this.items.addElement(b);
            this.broke = false;
        }

        /** A child container: a block of its own below the line (a collapsed section takes no room). */
        void block(LayoutNode n, int mode) {
            close();
            byte[] d = n.nodeData;
            int s = getStyleId(d);
            int ml = px(this.doc, s, 25, this.width);
            int mr = px(this.doc, s, 23, this.width);
            n.layout(this.doc, Math.max(0, this.width - ml - mr), mode, false);
            int w = getWidth(d);
            int h = getHeight(d);
            // A zero-size block takes no room and leaves the pending margin as it was.
            if (w == 0 && h == 0) {
                packValue(d, 1, this.left, this.y);
                return;
            }
            // Vertical margins collapse: the gap is the larger of the block above's bottom margin
            // (24) and this block's top margin (22).
            this.y += Math.max(this.margin, px(this.doc, s, 22, 0));
            packValue(d, 1, this.left + ml + shift(this.align, this.width - ml - mr - w), this.y);
            // A collapsed group (type 25, group flag bit 0) is positioned but takes no height;
            // paintBox skips it.
            if (d[0] != 25 || (readField(d, Document.groupLayout, 1) & 1) == 0) {
                this.y += h;
            }
            this.margin = px(this.doc, s, 24, 0);
            this.broke = false;
        }

        void record(byte[] r) {
            switch (r[0]) {
                case 2: // line break: ends the line; one right after another leaves an empty line
                    if (this.items.size() > 0) {
                        close();
                    } else if (this.broke) {
                        this.y += StringUtil.fontHeight(this.doc.fontFace);
                    }
                    this.broke = true;
                    return;
                case 14: // link start and end, anchor, version: no box
                case 15:
                case 27:
                case 30:
                    return;
                default:
                    break;
            }
            // A record shorter than 11 bytes has no box.
            if (r.length < 11) {
                return;
            }
            int s = getStyleId(r);
            if (hidden(this.doc, s)) {
                setBounds(r, this.x, this.y, 0, 0);
            } else if (r[0] == 0) {
                text(r, s);
            } else if (r[0] == 12) {
                // rule: a line of its own, centred, 3 pixels above and below
                close();
                int w = px(this.doc, s, 42, this.width);
                w = w > 0 ? Math.min(w, this.width) : this.width;
                int h = Math.max(1, px(this.doc, s, 43, 0));
                this.y += this.margin + 3;
                this.margin = 0;
                setBounds(r, this.left + (this.width - w >> 1), this.y, w, h);
                this.y += h + 3;
                this.broke = false;
            } else {
                int[] wh = new int[2];
                int ml = px(this.doc, s, 25, this.width), mr = px(this.doc, s, 23, this.width);
                size(this.doc, r, this.width - ml - mr, wh);  // the box and its margins within the width
                place(r, wh[0], wh[1], ml, mr);
            }
        }

        /**
         * Breaks a text into line parts: byte[11] records, [0] = 120, [1..8] the box (relative to the text's
         * container, like the text's own), [9..10] the end (exclusive) of its characters; a part starts where the
         * one before it ends (the first at 0) and holds the '\n' that ends it.
         */
        void text(byte[] r, int s) {
            char[] c = getTextChars(r, this.doc);
            int face = fontOf(this.doc, s);
            int lh = Math.max(StringUtil.fontHeight(face), px(this.doc, s, 12, 0));
            Vector parts = new Vector();
            for (int i = 0, n = c.length; i < n;) {
                int e = fit(c, i, this.left + this.width - this.x, face, this.items.size() > 0);
                // Nothing fits after what is already on the line, so the line is ended and the
                // text tried again. On the fresh line fit returns at least one char, so this loop
                // cannot repeat without end.
                if (e == i) {
                    close();
                    continue;
                }
                byte[] p = new byte[11];
                p[0] = 120;
                StringUtil.putShort(p, 9, (short) e);
                boolean nl = c[e - 1] == '\n';  // a '\n', or a space that ends the line, takes no room on it
                place(p, StringUtil.measureChars(face, c, i, e - i - (nl || e < n && c[e - 1] == ' ' ? 1 : 0)), lh, 0, 0);
                parts.addElement(p);
                // Every part except the last ends its line. The last stays open, so the inline
                // boxes that follow continue on the same line.
                if (nl || e < n) {
                    close();
                }
                i = e;
            }
            this.texts.addElement(new Object[] {r, parts});
        }

        /** A text on one line takes its part's box; on several, the union, and its parts go to Document.byteArrays. */
        void finishTexts() {
            for (int k = this.texts.size(); k-- > 0;) {
                Object[] t = (Object[]) this.texts.elementAt(k);
                byte[] r = (byte[]) t[0];
                Vector parts = (Vector) t[1];
                int n = parts.size();
                int idx = readField(r, Document.textLayout, 1);
                byte[][] split = null;
                if (n > 1) {
                    split = new byte[n][];
                    parts.copyInto(split);
                    // A text split for the first time gets a slot at the end of byteArrays, and
                    // the slot's index is written into the record. Later layouts reuse that slot
                    // instead of adding another.
                    if (idx < 0) {
                        writeField(r, Document.textLayout, 1, this.doc.byteArrays.size());
                        this.doc.byteArrays.addElement(split);
                    }
                }
                // A text that now fits on one line keeps its slot but sets it to null. paintText
                // then draws the text from the record itself.
                if (idx >= 0) {
                    this.doc.byteArrays.setElementAt(split, idx);
                }
                int x0 = 4095, y0 = 1048575, x1 = 0, y1 = 0;
                for (int i = 0; i < n; i++) {
                    byte[] p = (byte[]) parts.elementAt(i);
                    x0 = Math.min(x0, unpackHigh12(p, 1));
                    y0 = Math.min(y0, unpackLow20(p, 1));
                    x1 = Math.max(x1, unpackHigh12(p, 1) + getWidth(p));
                    y1 = Math.max(y1, unpackLow20(p, 1) + getHeight(p));
                }
                // An empty text has no parts, so it gets a zero box at the pen. The start values
                // 4095 and 1048575 are the largest a box can hold.
                setBounds(r, n > 0 ? x0 : this.left, n > 0 ? y0 : this.y, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
            }
        }
    }

    /** Offset that aligns content w short of the room: centre (8), right (57), else left. */
    private static int shift(int align, int room) {
        // For example, room 20 gives 10 for centre and 20 for right.
        return room <= 0 ? 0 : align == 8 ? room >> 1 : align == 57 ? room : 0;
    }

    /** End of the line part of c starting at i within avail pixels: after the last space or before a wide char that
     *  fits; i when a word must go to the next line (used: the line holds something), at least 1 char otherwise. */
    private static int fit(char[] c, int i, int avail, int face, boolean used) {
        int w = 0;
        int brk = -1;
        int j = i;
        for (; j < c.length; j++) {
            char ch = c[j];
            if (ch == '\n') {
                return j + 1;
            }
            if ((w += StringUtil.glyphWidth(face, ch)) > avail) {
                break;
            }
            if (ch == ' ' || ch >= 0x2E80) {
                brk = j + 1;
            }
        }
        // When the loop stops at the end, or at a space that no longer fits, that space goes onto
        // this line (j + 1). The next part then does not start with it; text() gives it no width.
        if (j == c.length || c[j] == ' ') {
            return j == c.length ? j : j + 1;
        }
        // A wide char that did not fit can begin the next line, so the break may fall just before
        // it.
        if (c[j] >= 0x2E80 && j > i) {
            brk = j;
        }
        if (brk > i) {
            return brk;
        }
        // With no break point, a line that already holds something returns i, so the caller starts
        // a new line. An empty line is cut mid-word at the overflow and takes at least one char,
        // so the caller always advances. Example: for "ab cd" where only "ab c" fits, the loop
        // stops at 'd', brk is 3, and the part is "ab ".
        return used ? i : Math.max(j, i + 1);
    }

    /** Box of an inline record (w clipped to avail). */
    private static void size(Document doc, byte[] r, int avail, int[] wh) {
        int s = getStyleId(r);
        int w = getWidth(r);
        int h = getHeight(r);
        switch (r[0]) {
            case 3:
            case 17:
                image(doc, r, avail, wh);
                return;
            case 13: { // button: room for its label
                int face = fontOf(doc, s);
                w = Math.max(w, StringUtil.stringWidth(face, PageController.getTextFrom(doc.elementGroups, r)) + 8);
                h = Math.max(h, StringUtil.fontHeight(face) + 4);
                break;
            }
            case 24: // script region: x/y bytes give its size
                w = readField(r, Document.regionLayout, 1) & 0xFF;
                h = readField(r, Document.regionLayout, 2) & 0xFF;
                break;
            default:
                break;
        }
        int sw = px(doc, s, 42, avail);
        int sh = px(doc, s, 43, 0);
        // A record of type 49 or above with no width takes the whole room.
        w = sw > 0 ? sw : w == 0 && r[0] >= 49 ? avail : w;
        wh[0] = Math.min(w, avail);
        wh[1] = sh > 0 ? sh : h;
    }

    /** Image box: style size, else its explicit size, else the decoded image's, else an alt-text frame. */
    private static void image(Document doc, byte[] r, int avail, int[] wh) {
        byte[] tag = r[0] == 3 ? Document.imageLayout : Document.imageInputLayout;
        int s = getStyleId(r);
        int flags = readField(r, tag, 2) & 0xFF;
        int w = getWidth(r);
        int h = getHeight(r);
        int sw = px(doc, s, 42, avail);
        int sh = px(doc, s, 43, 0);
        // The record's own size counts only if it is not a placeholder frame and is below 4095.
        boolean known = (flags & PLACEHOLDER) == 0 && w > 0 && h > 0 && w < 4095;
        Image img = Screen.getCached(imageKey(doc, readField(r, tag, 0)));
        // The flag is cleared here and set again below only while there is neither a size nor an
        // image. A decoded image therefore replaces the frame at the next layout.
        flags &= ~PLACEHOLDER;
        if (!known && img != null) {
            w = img.getWidth();
            h = img.getHeight();
            if (sw > 0 && sh <= 0) {
                // The aspect ratio is kept. For example, a 200 x 100 image with style width 50
                // becomes 25 high.
                h = h * sw / Math.max(1, w);
            } else if (sh > 0 && sw <= 0) {
                w = w * sh / Math.max(1, h);
            }
        } else if (!known) {
            String alt = readString(r, tag, 1);
            boolean text = alt.length() > 0;
            w = text ? StringUtil.stringWidth(Screen.altTextFace, alt) + 6 : 12;
            h = text ? StringUtil.fontHeight(Screen.altTextFace) + 4 : 12;
            flags |= PLACEHOLDER;
        }
        writeField(r, tag, 2, flags);
        w = sw > 0 ? sw : w;
        h = sh > 0 ? sh : h;
        // Example: a 300 x 150 image in 100 pixels becomes 100 x 50. A placeholder frame is only
        // clipped.
        if (w > avail && (flags & PLACEHOLDER) == 0) {
            h = h * avail / w; // wider than the screen: scaled down (Screen.buildImage scales it to the box)
        }
        wh[0] = Math.min(w, avail);
        wh[1] = h;
    }

    // ---------------------------------------------------------------- tables

    /** Table (or a row outside a table): content box at (l, t); wh[0] = width available in, used out; wh[1] = height. */
    private void grid(Document doc, int l, int t, int[] wh, int mode, boolean fill) {
        boolean self = this.nodeData[0] == 20;
        Vector rows = rows();
        int[] nc = new int[1];
        Vector cells = cells(rows, nc);
        int n = nc[0];
        int avail = wh[0];
        int gaps = n > 1 ? GAP * (n - 1) : 0;
        int w;
        // Column widths are reused only in mode 0 and only while the column count is unchanged;
        // otherwise every cell is measured again.
        if (mode != 0 || this.cols == null || this.cols.length != n) {
            int[][] mm = columns(doc, cells, n, avail);
            int min = 0;
            int max = 0;
            for (int k = 0; k < n; k++) {
                min += mm[0][k];
                max += mm[1][k];
            }
            // Without fill the table shrinks to its preferred widths, but it never goes below its
            // minimum, even past avail. Example: min {10, 20}, max {30, 40}, avail 100 gives w =
            // max(min(100, 72), 32) = 72.
            w = Math.max(fill ? avail : Math.min(avail, max + gaps), min + gaps);
            // spread the width: beyond the preferred widths in their proportion, else between minimum and preferred
            this.cols = new int[n];
            int used = 0;
            for (int k = 0; k < n; k++) {
                int room = w - gaps;
                // Example with min {10, 20} and max {30, 40}. With fill and room 98 there are 28
                // pixels beyond max 70: 30 + 28 * 30 / 70 = 42 and 40 + 28 * 40 / 70 = 56. With
                // room 48: 10 + 18 * 20 / 40 = 19 and 20 + 9 = 29. When max is 0 the room is split
                // evenly.
                this.cols[k] = max <= room ? mm[1][k] + (max > 0 ? (room - max) * mm[1][k] / max : room / n)
                        : mm[0][k] + (max > min ? (room - min) * (mm[1][k] - mm[0][k]) / (max - min) : 0);
                used += this.cols[k];
            }
            if (n > 0) {
                // The integer divisions leave a remainder. It goes to the last column, so columns
                // plus gaps add up to exactly w.
                this.cols[n - 1] += w - gaps - used;
            }
        } else {
            w = gaps;
            for (int k = 0; k < n; k++) {
                w += this.cols[k];
            }
        }
        int[] x = new int[n + 1];
        for (int k = 0; k < n; k++) {
            // x[k] is the left edge of column k. A cell over columns k..k+cs-1 is x[k + cs] - x[k]
            // - GAP wide, which includes the gaps between its own columns.
            x[k + 1] = x[k] + this.cols[k] + GAP;
        }
        int[] rh = new int[rows.size()];
        for (int pass = 0; pass < 2; pass++) {
            // lay the cells out, row heights from the one-row cells, then a spanning cell makes its last row taller
            for (int i = 0; i < cells.size(); i++) {
                Object[] e = (Object[]) cells.elementAt(i);
                LayoutNode cell = (LayoutNode) e[0];
                int[] p = (int[]) e[1];
                if (pass == 0) {
                    cell.layout(doc, x[p[1] + p[2]] - x[p[1]] - GAP, mode, true);
                }
                // Pass 0 lays every cell out once; pass 1 only reads heights. A spanning cell
                // needs whatever height the rows above its last row do not already give, so only
                // its last row grows.
                int need = getHeight(cell.nodeData);
                for (int k = p[0]; k < p[0] + p[3] - 1; k++) {
                    need -= rh[k];
                }
                if (pass == 0 && p[3] == 1 || pass == 1 && p[3] > 1) {
                    rh[p[0] + p[3] - 1] = Math.max(rh[p[0] + p[3] - 1], need);
                }
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            Object[] e = (Object[]) cells.elementAt(i);
            int[] p = (int[]) e[1];
            int h = 0;
            for (int k = p[0]; k < p[0] + p[3]; k++) {
                h += rh[k];
            }
            byte[] cd = ((LayoutNode) e[0]).nodeData;
            // In a row outside a table, cells sit in the row's own content box at (l, t). Inside a
            // table they sit at the top of their row, and the row is placed below.
            setBounds(cd, x[p[1]] + (self ? l : 0), self ? t : 0, x[p[1] + p[2]] - x[p[1]] - GAP, h);
        }
        int y = t;
        if (self) {
            y += rh.length > 0 ? rh[0] : 0;
        } else {
            // rows one below the other; anything else in the table as a block of the table's width
            for (int i = 0; i < this.childCount; i++) {
                Object c = this.children[i];
                if (c instanceof LayoutNode) {
                    LayoutNode nd = (LayoutNode) c;
                    int ri = rows.indexOf(nd);
                    if (ri >= 0) {
                        // The row takes its grid height and is marked as laid out at w, since its
                        // cells were just laid out here.
                        setBounds(nd.nodeData, l, y, w, rh[ri]);
                        nd.dirty = false;
                        nd.laidWidth = w;
                    } else {
                        nd.layout(doc, w, mode, false);
                        packValue(nd.nodeData, 1, l, y);
                    }
                    y += getHeight(nd.nodeData);
                } else if (((byte[]) c).length >= 11) {
                    // A record placed directly in a table gets a zero box and is not shown.
                    setBounds((byte[]) c, l, y, 0, 0);
                }
            }
        }
        wh[0] = w;
        wh[1] = y - t;
    }

    /** The rows of a table: its row children; a row outside a table is its own. */
    private Vector rows() {
        Vector rows = new Vector();
        if (this.nodeData[0] == 20) {
            rows.addElement(this);
        }
        for (int i = 0; this.nodeData[0] == 19 && i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutNode && ((LayoutNode) this.children[i]).nodeData[0] == 20) {
                rows.addElement(this.children[i]);
            }
        }
        return rows;
    }

    /** The cells of the rows on the grid, each {cell, int[]{row, column, colspan, rowspan}}; column count in n[0]. */
    private static Vector cells(Vector rows, int[] n) {
        Vector v = new Vector();
        int[] carry = new int[0]; // rows still covered by a cell above, per column
        int nr = rows.size();
        for (int r = 0; r < nr; r++) {
            LayoutNode row = (LayoutNode) rows.elementAt(r);
            int col = 0;
            for (int i = 0; i < row.childCount; i++) {
                if (!(row.children[i] instanceof LayoutNode)) {
                    if (((byte[]) row.children[i]).length >= 11) {
                        setBounds((byte[]) row.children[i], 0, 0, 0, 0); // outside any cell: not shown
                    }
                    continue;
                }
                LayoutNode cell = (LayoutNode) row.children[i];
                // Columns still covered by a rowspan from a row above are skipped.
                while (col < carry.length && carry[col] > 0) {
                    col++;
                }
                // cell byte: 0x80 | rowspan, else colspan
                int span = cell.nodeData[0] == 21 ? readField(cell.nodeData, Document.byteLayout, 0) & 0xFF : 0;
                // Examples: span 0x82 gives rowspan 2, clipped to the rows left; span 3 gives
                // colspan 3; span 0 gives colspan 1.
                int cs = span >= 0x80 ? 1 : Math.max(1, span);
                int rs = span >= 0x80 ? Math.max(1, Math.min(span & 0x7F, nr - r)) : 1;
                if (carry.length < col + cs) {
                    carry = StringUtil.resize(carry, col + cs);
                }
                for (int k = col; k < col + cs; k++) {
                    carry[k] = rs;
                }
                v.addElement(new Object[] {cell, new int[] {r, col, cs, rs}});
                col += cs;
                n[0] = Math.max(n[0], col);
            }
            // After each row every carry counts down by one. So a rowspan-2 cell in column 0 makes
            // the next row's first cell start at column 1.
            for (int k = 0; k < carry.length; k++) {
                if (carry[k] > 0) {
                    carry[k]--;
                }
            }
        }
        return v;
    }

    /** Minimum and preferred widths of the columns {min[], max[]}: one-column cells first, then the spanning ones. */
    private static int[][] columns(Document doc, Vector cells, int n, int base) {
        int[][] mm = new int[2][n];
        int[] m = new int[2];
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < cells.size(); i++) {
                Object[] e = (Object[]) cells.elementAt(i);
                int[] p = (int[]) e[1];
                // One-column cells are handled in pass 0 and spanning cells in pass 1. A spanning
                // cell therefore widens its columns only by what they still lack.
                if (p[2] > 1 != (pass == 1)) {
                    continue;
                }
                ((LayoutNode) e[0]).measure(doc, base, m);
                for (int k = 0; k < 2; k++) {
                    int have = GAP * (p[2] - 1);
                    for (int j = p[1]; j < p[1] + p[2]; j++) {
                        have += mm[k][j];
                    }
                    // The shortfall is split evenly and the remainder goes to the last column.
                    // Example: columns of 10 and 10 with GAP 2 give have = 22; a cell needing 31
                    // has add = 9, so the columns grow by 4 and 5.
                    for (int j = p[1], add = m[k] - have; add > 0 && j < p[1] + p[2]; j++) {
                        mm[k][j] += add / p[2] + (j == p[1] + p[2] - 1 ? add % p[2] : 0);
                    }
                }
            }
        }
        for (int k = 0; k < n; k++) {
            mm[1][k] = Math.max(mm[1][k], mm[0][k]);
        }
        return mm;
    }

    /** Minimum (widest word or box) and preferred (longest line) border-box widths of this container: m[0], m[1]. */
    private void measure(Document doc, int base, int[] m) {
        byte[] d = this.nodeData;
        int s = getStyleId(d);
        m[0] = m[1] = 0;
        if (hidden(doc, s) || this.childCount == 0 && this.layoutState != Short.MIN_VALUE) {
            return;
        }
        int min = 0;
        int max = 0;
        if (d[0] == 19 || d[0] == 20) {
            int[] n = new int[1];
            int[][] mm = columns(doc, cells(rows(), n), n[0], base);
            min = max = n[0] > 1 ? GAP * (n[0] - 1) : 0;
            for (int k = 0; k < n[0]; k++) {
                min += mm[0][k];
                max += mm[1][k];
            }
        } else {
            int line = 0;
            int[] wh = new int[2];
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i] instanceof LayoutNode) {
                    LayoutNode c = (LayoutNode) this.children[i];
                    int cs = getStyleId(c.nodeData);
                    int mg = px(doc, cs, 23, base) + px(doc, cs, 25, base);
                    c.measure(doc, base, wh);
                    min = Math.max(min, wh[0] + mg);
                    // A child block ends the current line and counts as a line of its own.
                    max = Math.max(Math.max(max, line), wh[1] + mg);
                    line = 0;
                    continue;
                }
                byte[] r = (byte[]) this.children[i];
                int rs = r.length < 11 ? -1 : getStyleId(r);
                if (r[0] == 2 || r[0] == 12) {
                    max = Math.max(max, line);
                    line = 0;
                } else if (r[0] == 0) {
                    // words (a wide char is one), lines at '\n'
                    char[] c = getTextChars(r, doc);
                    int face = fontOf(doc, rs);
                    // The loop runs once past the end with a virtual space, so the last word and
                    // the last line are counted too.
                    for (int j = 0, ws = 0, ls = 0; j <= c.length; j++) {
                        char ch = j < c.length ? c[j] : ' ';
                        if (ch == ' ' || ch == '\n' || ch >= 0x2E80) {
                            // A wide char ends the word before it and is measured together with
                            // that word.
                            min = Math.max(min, StringUtil.measureChars(face, c, ws, j - ws + (ch >= 0x2E80 ? 1 : 0)));
                            ws = j + 1;
                        }
                        if (ch == '\n' || j == c.length) {
                            line += StringUtil.measureChars(face, c, ls, j - ls);
                            ls = j + 1;
                            if (ch == '\n') {
                                max = Math.max(max, line);
                                line = 0;
                            }
                        }
                    }
                } else if (r.length >= 11 && r[0] != 14 && r[0] != 15 && r[0] != 27) {
                    size(doc, r, base, wh);
                    int bw = wh[0] + px(doc, rs, 23, base) + px(doc, rs, 25, base);
                    min = Math.max(min, bw);
                    line += bw;
                }
            }
            max = Math.max(max, line);
        }
        // Only the left and right sides count toward the width.
        int pad = px(doc, s, 39, 0) + px(doc, s, 31, 0) + px(doc, s, 41, 0) + px(doc, s, 33, 0);
        int ew = px(doc, s, 42, base);
        m[0] = ew > 0 ? Math.max(min + pad, ew) : min + pad;
        // An explicit width fixes both the minimum and the preferred width.
        m[1] = ew > 0 ? m[0] : Math.max(max + pad, m[0]);
    }

    // ---------------------------------------------------------------- style

    /**
     * Length property in pixels (percentages of base), 0 when unset or negative. A width (42) is at most base, the
     * room, unless the text layout is Original width (SettingsStore.textLayoutMode 1): wide blocks and tables fit.
     */
    private static int px(Document doc, int s, int prop, int base) {
        // A negative length counts as 0.
        int v = s < 0 ? 0 : Math.max(0, doc.store.toPixel(s, prop, base));
        return prop == 42 && base > 0 && SettingsStore.textLayoutMode != 1 ? Math.min(v, base) : v;
    }

    private static boolean hidden(Document doc, int s) {
        // A style whose property 5 is 0 hides the element.
        return s >= 0 && doc.store.getValue(s, 5) == 0;
    }

    private static int align(Document doc, int s) {
        // With no style the value is 59, which shift treats as left.
        return s < 0 ? 59 : doc.store.getValue(s, 16);
    }

    /** Font face of a style: its font level, else the page's face. */
    private static int fontOf(Document doc, int s) {
        int level = s < 0 ? -1 : doc.store.getValue(s, 7);
        return level >= 0 ? level : doc.fontFace;
    }

    /** Text colour of a style, else the theme's (link or body text). */
    private static int color(Document doc, int s, boolean link) {
        int c = s < 0 ? -1 : doc.store.getValue(s, 4);
        return c != -1 ? c : SettingsStore.colorTable[link ? 142 : 141];
    }

    // ================================================================ paint
    //
    // The painter maps page coordinates to the screen (Document.drawNodes); (x, y, w, h) is the region to paint in
    // page coordinates. In the overview (doc.isOverview()) boxes are drawn scaled, text as shaded lines.

    public void paint(Painter g, Document doc, int x, int y, int w, int h, int flags) {
        paintBox(g, doc, 0, 0, y, y + h);
        // The relayout runs only after the root has painted the whole page, so the next paint uses
        // the new sizes.
        if (this == doc.root && relayout) {
            relayout = false;
            relayout(doc);
        }
    }

    /** Paints this container, whose origin is at (ox, oy), within the rows top..bottom. */
    private void paintBox(Painter g, Document doc, int ox, int oy, int top, int bottom) {
        byte[] d = this.nodeData;
        int s = getStyleId(d);
        if (hidden(doc, s) || d[0] == 25 && (readField(d, Document.groupLayout, 1) & 1) != 0) {
            return;
        }
        if (s >= 0) {
            decorate(g, doc, s, ox, oy, getWidth(d), getHeight(d));
        }
        boolean link = false;
        for (int i = 0; i < this.childCount; i++) {
            Object c = this.children[i];
            byte[] r = c instanceof LayoutNode ? ((LayoutNode) c).nodeData : (byte[]) c;
            // The link state follows start/end markers in child order, including markers before
            // children that are skipped.
            if (r[0] == 14 || r[0] == 15) {
                link = r[0] == 14;
            }
            if (r.length < 11 || Document.isUnplaced(r)) {
                continue;
            }
            int ry = oy + unpackLow20(r, 1);
            // Children entirely outside the rows top..bottom are skipped.
            if (ry >= bottom || ry + getHeight(r) < top) {
                continue;
            }
            if (c instanceof LayoutNode) {
                ((LayoutNode) c).paintBox(g, doc, ox + unpackHigh12(r, 1), ry, top, bottom);
            } else {
                paintRecord(g, doc, r, i, ox, oy, link);
            }
        }
    }

    /** Background colour, background image (tiled, not in the overview) and borders of a style. */
    private static void decorate(Painter g, Document doc, int s, int x, int y, int w, int h) {
        int bg = doc.store.getValue(s, 0);
        if (bg != -1) {
            g.setColor(bg);
            fill(g, doc, x, y, w, h);
        }
        int id = doc.isOverview() ? -1 : doc.store.getValue(s, 51);
        String key = id < 0 ? null : imageKey(doc, id);
        Image img = key == null ? null : Screen.getCached(key);
        if (key != null && img == null) {
            Screen.putCached(key, img = Screen.buildImage(doc, id, null));  // (a null is not kept)
        }
        if (img != null) {
            g.saveClip();
            g.setClipRect(x, y, w, h);
            int iw = img.getWidth(), ih = img.getHeight(), top = g.getClipTop(), bottom = top + g.getClipHeight();
            // Tiles stay on a grid starting at y, beginning at the first row reaching the clip.
            // Example: y 100, ih 30, clip top 170 gives 100 + 70 / 30 * 30 = 160.
            for (int ty = y + Math.max(0, top - y) / ih * ih; ty < Math.min(y + h, bottom); ty += ih) {
                for (int tx = x; tx < x + w; tx += iw) {
                    g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.restoreClip();
        }
        for (int k = 0; k < 4; k++) {
            // top, right, bottom, left
            int b = px(doc, s, 30 + k, 0);
            int style = doc.store.getValue(s, 34 + k);
            if (b > 0 && style > 0 && style != 27) { // not none, hidden
                int c = doc.store.getValue(s, 26 + k);
                g.setColor(c != -1 ? c : 0x808080);
                // Each border is a filled strip b thick along its edge: top and bottom are w long,
                // right and left are h long.
                fill(g, doc, k == 1 ? x + w - b : x, k == 2 ? y + h - b : y, k % 2 == 0 ? w : b, k % 2 == 0 ? b : h);
            }
        }
    }

    /** fillRect of a page box, scaled in the overview. */
    private static void fill(Painter g, Document doc, int x, int y, int w, int h) {
        if (doc.isOverview()) {
            // A scaled box is at least 1 pixel each way, so thin boxes stay visible.
            g.fillRect(doc.fromScaled(x), doc.fromView(y), Math.max(1, doc.scaleToView(w)), Math.max(1, doc.scaleToView(h)));
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    private void paintRecord(Painter g, Document doc, byte[] r, int index, int ox, int oy, boolean link) {
        int s = getStyleId(r);
        int x = ox + unpackHigh12(r, 1);
        int y = oy + unpackLow20(r, 1);
        int w = getWidth(r);
        int h = getHeight(r);
        boolean overview = doc.isOverview();
        if (s >= 0 && r[0] != 0) {
            decorate(g, doc, s, x, y, w, h);
        }
        if (r[0] == 0) {
            paintText(g, doc, r, s, ox, oy, link);
        } else if (r[0] == 3 || r[0] == 17) {
            byte[] tag = r[0] == 3 ? Document.imageLayout : Document.imageInputLayout;
            boolean placeholder = (readField(r, tag, 2) & PLACEHOLDER) != 0;
            // A placeholder asks for the image at its own size (w 0), because its box is the
            // alt-text frame's size.
            Image img = image(doc, index, readField(r, tag, 0), placeholder ? 0 : w, h);
            relayout |= img != null && placeholder;
            if (overview) {
                g.setColor(0xC0C0C0);
                fill(g, doc, x, y, w, h);
            } else if (img != null) {
                g.saveClip();
                g.setClipRect(x, y, w, h);
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                g.restoreClip();
            } else {
                g.setColor(0xC0C0C0);
                g.drawRect(x, y, w - 1, h - 1);
                g.setFontFace(Screen.altTextFace);
                g.setColor(0x808080);
                g.drawTextAligned(readString(r, tag, 1), x + 3, y, w - 6, h, 1, 2);
            }
        } else if (overview) {
            if (w > 0 && h > 0) {
                g.setColor(r[0] == 12 ? 0x999999 : 0xC0C0C0);
                fill(g, doc, x, y, w, h);
            }
        } else if (r[0] >= 49 && r[0] <= 62) {
            g.saveState();
            // Module rows paint in record coordinates relative to their container, so the painter
            // is moved to its origin and moved back afterwards.
            g.translate(ox, oy);
            try {
                paintRow(g, doc, r, doc.pendingObjects.elementAt(readField(r, ScreenWindow.indexKey, 0)));
            } catch (RuntimeException e) {
                // a module that cannot paint its row leaves it empty
            }
            g.translate(-ox, -oy);
            g.restoreState();
        } else {
            paintControl(g, doc, r, s, x, y, w, h);
        }
    }

    /** Custom rows: the pop-up list's (49 close mark, 50 label) and the modules' own, painted at the record's box. */
    private static void paintRow(Painter g, Document doc, byte[] r, Object data) {
        switch (r[0]) {
            case 49:
            case 50: {
                int x = unpackHigh12(r, 1);
                int y = unpackLow20(r, 1);
                int w = getWidth(r);
                int h = getHeight(r);
                g.setColor(SettingsStore.colorTable[141]);
                if (r[0] == 50) {
                    g.setFontFace(doc.fontFace);
                    g.drawTextWithSuffix((String) ((Object[]) data)[1], x + 4, y, w - 8, h, 1, 2, "...", true, 0);
                } else {
                    int cx = x + (w >> 1);
                    int cy = y + (h >> 1);
                    g.drawLine(cx - 3, cy - 3, cx + 3, cy + 3);
                    g.drawLine(cx - 3, cy + 3, cx + 3, cy - 3);
                }
                break;
            }
            case 53:
                NavCache.paintRow(g, r, doc, data);
                break;
            case 54:
                NavCache.getInstance().paintItem(g, r, doc, data);
                break;
            case 55:
            case 56:
            case 60:
                DownloadScreen.paintItem(g, doc, r, data);
                break;
            case 57:
                FileBrowser.paintItem(g, doc, r, data);
                break;
            case 59:
                BookmarkPage.paintItem(g, doc, r, data);
                break;
            default:
                break;
        }
    }

    /** A text in its font and colour, line part by line part, with the selected characters highlighted. */
    private static void paintText(Painter g, Document doc, byte[] r, int s, int ox, int oy, boolean link) {
        char[] c = getTextChars(r, doc);
        int face = fontOf(doc, s);
        int fh = StringUtil.fontHeight(face);
        int col = color(doc, s, link);
        int idx = readField(r, Document.textLayout, 1);
        byte[][] parts = idx >= 0 ? (byte[][]) doc.byteArrays.elementAt(idx) : null;
        TextSelection ts = TextSelection.getInstance();
        int[] sel = ts != null && ts.containsLine(r) ? ts.getRangeFor(r) : null;
        int bg = s < 0 ? -1 : doc.store.getValue(s, 0);
        int deco = s < 0 ? -1 : doc.store.getValue(s, 13); // text-decoration: 1 underline, 2 line-through
        deco = deco < 0 ? 0 : deco;
        g.setFontFace(face);
        for (int k = 0, from = 0, n = parts == null ? 1 : parts.length; k < n; k++) {
            byte[] p = parts == null ? r : parts[k];
            // Without parts, the record is its only line and ends at the text's end.
            int to = parts == null ? c.length : Document.getShort(p, 9);
            int x = ox + unpackHigh12(p, 1);
            int y = oy + unpackLow20(p, 1);
            int w = getWidth(p);
            int h = getHeight(p);
            int end = to;
            // Newlines at the end of a part are not drawn.
            while (end > from && c[end - 1] == '\n') {
                end--;
            }
            if (bg != -1) {
                g.setColor(bg);
                fill(g, doc, x, y, w, h);
            }
            if (doc.isOverview()) {
                if (end > from) {
                    g.fillPatterned(doc.fromScaled(x), doc.fromView(y + (h >> 1)), doc.scaleToView(w), col);
                }
            } else {
                // The text is centred vertically in the part's box.
                int ty = y + (h - fh) / 2;
                // The selection is a character range. The highlight starts after the width of this
                // part's characters before it.
                if (sel != null && sel[0] < end && sel[1] > from) {
                    int a = Math.max(sel[0], from);
                    g.setColor(SettingsStore.isNightMode() ? 405590 : 11388159);
                    g.fillRect(x + StringUtil.measureChars(face, c, from, a - from), ty,
                            StringUtil.measureChars(face, c, a, Math.min(sel[1], end) - a), fh);
                }
                g.setColor(col);
                g.drawChars(c, from, end - from, x, ty);
                if ((link || (deco & 1) != 0) && w > 0) {
                    g.drawLine(x, ty + fh - 1, x + w - 1, ty + fh - 1);
                }
                if ((deco & 2) != 0 && w > 0) {
                    g.drawLine(x, ty + fh / 2, x + w - 1, ty + fh / 2);
                }
            }
            // The next part starts where this one ended.
            from = to;
        }
    }

    /** Form controls, rules and bullets. */
    private static void paintControl(Painter g, Document doc, byte[] r, int s, int x, int y, int w, int h) {
        int fg = color(doc, s, false);
        String text = null;
        switch (r[0]) {
            case 4:
            case 5: {
                // check box / radio button: a 12-pixel square / circle, marked when its value is "1"
                char[] v = PageController.getCharsOf(doc.elementGroups, r, 1);
                boolean on = v != null && v.length > 0 && v[0] == '1';
                // The mark is between 4 and 12 pixels, and never larger than the box.
                int b = Math.max(4, Math.min(12, Math.min(w, h)));
                int bx = x + (w - b >> 1);
                int by = y + (h - b >> 1);
                Graphics gr = g.graphics;
                if (r[0] == 4) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(bx, by, b, b);
                    g.setColor(0x808080);
                    g.drawRect(bx, by, b - 1, b - 1);
                    if (on) {
                        g.setColor(fg);
                        for (int k = 0; k < 2; k++) {
                            g.drawLine(bx + 2, by + b / 2 + k - 1, bx + b / 2 - 1, by + b - 4 + k);
                            g.drawLine(bx + b / 2 - 1, by + b - 4 + k, bx + b - 3, by + 2 + k);
                        }
                    }
                } else {
                    // The circle is drawn on the raw Graphics, so the painter's offset is added
                    // here by hand, as it is for the bullet.
                    bx += g.offsetX;
                    by += g.offsetY;
                    gr.setColor(0xFFFFFF);
                    gr.fillArc(bx, by, b, b, 0, 360);
                    gr.setColor(0x808080);
                    gr.drawArc(bx, by, b - 1, b - 1, 0, 360);
                    if (on) {
                        gr.setColor(fg);
                        gr.fillArc(bx + 3, by + 3, b - 6, b - 6, 0, 360);
                    }
                }
                return;
            }
            case 12:
                g.setColor(0x999999);
                g.fillRect(x, y, w, h);
                return;
            case 31: // list bullet
                g.setColor(fg);
                g.graphics.fillArc(x + (w >> 1) - 2 + g.offsetX, y + (h >> 1) - 2 + g.offsetY, 5, 5, 0, 360);
                return;
            case 13: // button: raised frame, label centred
                g.setColor(0xE4E4E4);
                g.fillRect(x, y, w, h);
                g.setColor(0x808080);
                g.drawRoundFrame(x, y, w, h, 1, true);
                g.setColor(fg);
                g.setFontFace(fontOf(doc, s));
                g.drawTextAligned(PageController.getTextFrom(doc.elementGroups, r), x + 2, y, w - 4, h, 2, 2);
                return;
            case 6: // file, text field: the value (a password as stars, an empty field its hint in grey)
                text = PageController.getTextFrom(doc.elementGroups, r);
                break;
            case 7: {
                text = PageController.getTextFrom(doc.elementGroups, r);
                if (readField(r, Document.textInputLayout, 2) == 3) {
                    StringBuffer stars = new StringBuffer();
                    // One star per character.
                    for (int k = text.length(); k-- > 0;) {
                        stars.append('*');
                    }
                    text = stars.toString();
                } else if (text.length() == 0) {
                    text = readString(r, Document.textInputLayout, 3);
                    fg = 0x999999;
                }
                break;
            }
            case 9: // select: the (first) chosen option's label and a drop-down mark
                text = selectLabel(doc, r);
                break;
            case 28: // embedded object: its address
                text = readString(r, Document.objectLayout, 0);
                break;
            case 24: // a group's opener (NavTools.startGroup): a box with a plus
                g.setColor(0x808080);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.drawLine(x + 3, y + h / 2, x + w - 4, y + h / 2);
                g.drawLine(x + w / 2, y + 3, x + w / 2, y + h - 4);
                return;
            default:
                return;
        }
        // When bit 0 of header field 22 is set, the field is filled grey.
        boolean off = (getHeader(r, 22) & 1) != 0;
        g.setColor(off ? 0xEEEEEE : 0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        int tw = w - 6;
        if (r[0] == 9) {
            int ax = x + w - 10;
            int ay = y + (h >> 1) - 1;
            for (int k = 0; k < 4; k++) {
                g.drawLine(ax + k, ay + k, ax + 6 - k, ay + k);
            }
            // The drop-down mark takes 10 pixels from the text width.
            tw -= 10;
        }
        if (text != null && text.length() > 0) {
            g.setColor(fg);
            g.setFontFace(doc.fontFace);
            g.drawTextAligned(text, x + 3, y, tw, h, 1, 2);
        }
    }

    /** Label of a select's first chosen option. */
    private static String selectLabel(Document doc, byte[] r) {
        char[] v = PageController.getCharsOf(doc.elementGroups, r, 1);
        Vector form = doc.controller.getForm(r);
        // The option's index is the select's field 0 plus the first char of its value, taken as a
        // number.
        int k = readField(r, Document.selectLayout, 0) + (v != null && v.length > 0 ? v[0] : 0);
        if (form == null || v == null || v.length == 0 || k < 0 || k >= form.size()) {
            return null;
        }
        byte[] o = (byte[]) form.elementAt(k);
        // Only an option record (type 10) gives a label.
        return o[0] == 10 ? readString(o, Document.optionLayout, 0) : null;
    }

    /**
     * Image index of the page, decoded at its own size (w = 0) or scaled to w x h: from Screen's cache (keys
     * "img:<doc hash>:<index>", scaled "img:<doc hash>:<index>:<w>x<h>"), else queued for the RenderWorker (once per
     * view position) when its bytes are there; null until decoded.
     */
    private Image image(Document doc, int childIndex, int index, int w, int h) {
        String key = imageKey(doc, index);
        Image img = Screen.getCached(key);
        // A scaled request first checks whether the unscaled cache entry already has that size.
        if (w > 0 && (img == null || img.getWidth() != w || img.getHeight() != h)) {
            key = new StringBuffer(key).append(':').append(w).append('x').append(h).toString();
            img = Screen.getCached(key);
        }
        if (img != null) {
            // Once found, the key leaves the queue, so the image can be asked for again if the
            // cache drops it.
            queued.remove(key);
        } else if (index >= 0 && index < doc.valueBytes.size() && doc.valueBytes.elementAt(index) != null) {
            Integer view = new Integer(doc.top);
            RenderWorker rw = Screen.getScreen().renderer;
            // The same key is not queued twice at the same view top; a new doc.top allows another
            // request.
            if (!view.equals(queued.get(key)) && rw != null) {
                queued.put(key, view);
                synchronized (rw.wakeLock) {
                    // The job holds the document, this container, the cache key, {child index,
                    // image index}, and the target size (null for the image's own size).
                    rw.jobs.addElement(new Object[] {doc, this, key, new int[] {childIndex, index}, w > 0 ? new int[] {w, h} : null});
                    rw.wakeLock.notify();
                }
            }
        }
        return img;
    }

    private static String imageKey(Document doc, int index) {
        // The identity hash of valueBytes ties the key to this document's value list, so the same
        // index on another page gives another key.
        return new StringBuffer("img:").append(System.identityHashCode(doc.valueBytes)).append(':').append(index).toString();
    }

    /** A placeholder's image arrived: lay the page out again with its size, and repaint. */
    private static void relayout(Document doc) {
        LayoutNode root = doc.root;
        if (root == null || !doc.isBitSet(8) || doc.store == null) {
            return;
        }
        synchronized (doc) {
            // Mode 1 lays every container out again, ignoring kept widths and columns.
            root.layout(doc, doc.initialWidth, 1, false);
            // The page's height is the root's height.
            doc.baseHeight = unpackLow20(root.nodeData, 5);
        }
        doc.changeCount++;
        Screen.getScreen().refresh();
    }

    /** The focus frame around the boxes (records or line parts of doc.matchNode); width -1 = their full width. */
    public static void paintHighlights(Painter p, Document doc, Vector boxes, int width) {
        int[] xy = new int[2];
        p.setColor(FOCUS);
        for (int i = 0; i < boxes.size(); i++) {
            byte[] b = (byte[]) boxes.elementAt(i);
            doc.resolveCoords(doc.matchNode, b, xy);
            int w = width < 0 ? getWidth(b) : Math.min(width, getWidth(b));
            int h = getHeight(b);
            // Two frames are drawn: a rounded one 2 pixels outside the box and a rectangle 1 pixel
            // outside it.
            p.drawRoundFrame(xy[0] - 2, xy[1] - 2, w + 4, h + 4, 1, true);
            p.drawRect(xy[0] - 1, xy[1] - 1, w + 1, h + 1);
        }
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
        // clamped: a box beyond the range sticks at its edge instead of wrapping
        StringUtil.putInt(d, off, Math.max(0, Math.min(4095, hi12)) << 20 | Math.max(0, Math.min(1048575, lo20)));
    }

    public static int unpackHigh12(byte[] d, int off) {
        // x is the top 12 bits of one big-endian int: byte 0 and the high nibble of byte 1. For x
        // 5 and y 300 the int is 0x0050012C, stored as bytes 00 50 01 2C, and 0x00 << 4 | 0x50 >>
        // 4 = 5.
        return (d[off] & 0xFF) << 4 | (d[off + 1] & 0xFF) >> 4;
    }

    public static int unpackLow20(byte[] d, int off) {
        // y is the low nibble of byte 1 followed by bytes 2 and 3. With 00 50 01 2C this gives 0x0
        // << 16 | 0x01 << 8 | 0x2C = 300.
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
            // Header fields are skipped the same way as payload fields: a string by 2 plus its
            // length, a number by its size.
            pos += size == 5 ? 2 + StringUtil.readLength(d, pos) : size;
        }
        return -1;
    }

    /** Style id (header field 0), -1 if none. */
    public static int getStyleId(byte[] d) {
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
    public static int readField(byte[] d, byte[] layout, int field) {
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
    public static void writeField(byte[] d, byte[] layout, int field, int value) {
        int pos = fieldOffset(d, layout, field);
        for (int i = layout[field]; i-- > 0;) {
            // Stores the low layout[field] bytes of value, big-endian, and drops the higher bits.
            // For example, 300 in a 1-byte field is stored as 0x2C.
            d[pos + i] = (byte) value;
            value >>= 8;
        }
    }

    private static int fieldOffset(byte[] d, byte[] layout, int field) {
        int pos = 11 + StringUtil.readLength(d, 9);
        for (int i = 0; i < field; i++) {
            // Every field before the wanted one is skipped: a string (size 5) by its 2-byte length
            // plus that many bytes, a number by its size.
            pos += layout[i] == 5 ? 2 + StringUtil.readLength(d, pos) : layout[i];
        }
        return pos;
    }

    private static int readNumber(byte[] d, int pos, int size) {
        // The first byte is read signed, so the value is sign-extended. Two bytes FF FF read as
        // -1, while 00 FF reads as 255.
        int v = d[pos];
        for (int i = 1; i < size; i++) {
            v = v << 8 | d[pos + i] & 0xFF;
        }
        return v;
    }

    // ---------------------------------------------------------------- text records (type 0, Document.textLayout)

    public static char[] getTextChars(byte[] d, Document doc) {
        return (char[]) doc.strings.elementAt(readField(d, Document.textLayout, 0));
    }

    /** Font face of a text record: its style's font level (property 7), else the page's face. */
    public static int getFontFace(byte[] d, Document doc) {
        return fontOf(doc, getStyleId(d));
    }
}
