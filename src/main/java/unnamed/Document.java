/*
 * Holds one loaded page: a tree of LayoutNode containers whose leaves are compact byte-array
 * nodes, plus side tables (texts, split pieces, image keys and values, form lists, element groups)
 * that the nodes point into by index. A page is built between startRecording and stopRecording:
 * append methods queue header fields with storeField, allocate packs them into the next node, and
 * appendNode hangs that node under the container cursor, descending into new containers until
 * closeCurrent climbs back. flushNodes lays the tree out, after which drawNodes, drawCursor and
 * the focus helpers convert between full units and the overview through the 8.8 fixed-point scale.
 * writeState and readState serialise everything in one fixed order, and releaseValues, closeStore
 * and dispose free the page in stages guarded by closeFlags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Document {
    public String url = null;
    public Url parsedUrl = null;
    /**
     * Scheme, "://" and authority of url, with no path; link targets and image keys that
     * Url.isAbsolutePath accepts are resolved against it.
     */
    public String baseUrl = null;
    /**
     * Request slots; readState creates twelve when none exist, slot 0 holding the url and slot 9
     * an int array whose first entry is the load mode.
     */
    public Object[] request = null;
    public byte mode = -1;
    /**
     * Page kind; setKind keeps flag bit 8 clear for kind 1 and set otherwise, and kind 1 pages
     * record without a body block and grow the root by hand in closeCurrent.
     */
    public byte kind = 0;
    public byte subtype = 0;
    /**
     * Bits addressed by position through enableBit, disableBit and isBitSet: 2 marks a finished
     * recording, 8 allows layout, 9 blocks releaseValues, closeStore and dispose, 12 marks an
     * https url, 15 turns the pointer off.
     */
    private int flags = 0;
    /**
     * Bits tested by mask: 4 is the overview view, 16 is set by init, 32 means a recording is
     * open; enableOption and disableOption shift their argument, so they take positions, not
     * masks.
     */
    public int options = 0;
    public byte fontFace = StringUtil.defaultFontFace();
    public LayoutNode root = null;
    /**
     * char[] texts; the first payload short of a text node is its index here.
     */
    public Vector strings = null;
    /**
     * byte[][] split pieces; the second payload short of a text node indexes here, and appendChars
     * writes -1 there for none.
     */
    public Vector byteArrays = null;
    public PageController controller = null;
    /**
     * Image keys, parallel to valueBytes and indexed by the id controller.addImage returns, as
     * getSelected and hasImage both read them by that index.
     */
    public Vector keyBytes = null;
    public Vector valueBytes = null;
    /**
     * Entries are Integer, Object[] or long[]; writeChildren and readChildren save and restore
     * them.
     */
    public Vector pendingObjects = null;
    /**
     * Content width in full units; layout runs at this width and recomputeScale divides by it.
     */
    public short initialWidth = 0;
    /**
     * Height of the laid-out content in full units, taken from the root after each layout.
     */
    public int baseHeight = 0;
    public short areaX = 0;
    public short areaY = 0;
    public short areaWidth = 0;
    public short areaHeight = 0;
    public short width = 0;
    public short height = 0;
    public short scrollX = 0;
    public int scrollY = 0;
    public short left = 0;
    public int top = 0;
    /**
     * Reference line for the overview: toViewCoord and fromView scale distances from it and leave
     * it in place.
     */
    public int viewOrigin = 0;
    public int viewEnd = 0;
    public int savedPosition = 0;
    public short viewOriginX = 0;
    /**
     * Fixed point with 8 fraction bits: 256 is 1:1, 128 draws content at half size; recomputeScale
     * derives it from width and initialWidth.
     */
    public short scale = 256;
    /**
     * Set by toggleOverview to 1 when leaving the overview and -1 when entering; isOverview
     * answers true whenever it is nonzero.
     */
    public byte direction = 0;
    /**
     * Screen width relative to 240 in the same fixed point, never below 256; it is the scale
     * passed when style blocks are interned.
     */
    public short fullScale = 256;
    public byte encoding = 1;
    public Vector photos = null;
    public short cursorX = 20;
    public int cursorY = 0;
    public short descent = 20;
    public int indent = 0;
    public byte hitState = 104;
    public byte focusState = 104;
    private char[] title = null;
    public short cursorLine = -1;
    public int cursorColumn = -1;
    public LayoutNode cursor = null;
    /**
     * Child index in the cursor of the open link's start node, -1 when none; endLink reads and
     * clears it, so a link must start and end under the same container.
     */
    private short linkStart = -1;
    /**
     * Position in the form list where the options of the open select begin, -1 when none; set by
     * appendSelectBytes and cleared by closeRange.
     */
    private short pendingIndex = -1;
    /**
     * One char[2][] per form control, slot 0 holding its value text; storeFields records each
     * control's index here before the entry is added, so the index names its own entry.
     */
    public Vector elementGroups = null;
    /**
     * Vector of form lists; init puts list 0 in place with a null in its slot 0, and
     * appendLookupBytes opens each further list with its reference node in slot 0.
     */
    public Vector blocks = null;
    public Vector pendingGroups = null;
    public static final Hashtable registry = new Hashtable();
    /**
     * Exists only while recording: created by startRecordingOpt, emptied and dropped by
     * finishRecording.
     */
    public Vector recordItems = null;
    public Vector recordRefs = null;
    /**
     * Slot 0 is the write position inside the node last returned by allocate; every append method
     * advances it past what it writes.
     */
    public int[] writePos = null;
    public int blockLimit = Document.defaultLimit;
    private static int defaultLimit = 200;
    public static int maxSize = 32767;
    /**
     * The focused item as its container and child index, -1 when none; matchesAt checks that it
     * still overlaps the view.
     */
    public LayoutNode matchNode = null;
    public int matchIndex = -1;
    public LayoutNode savedNode = null;
    public int savedMatchIndex = -1;
    public byte headerMode = 1;
    public byte footerMode = 1;
    public byte closeFlags = 0;
    public byte stateFlags = 0;
    public Vector children = null;
    public byte pendingKind = 0;
    public byte cornerStyle = 3;
    public byte alignment = 0;
    private int explicitType = -1;
    public byte noteFlag = 0;
    public byte markFlags = 0;
    public short version = -1;
    /**
     * Key that resolveWith looks up in lookupNode to refocus a child after the tree changed.
     */
    public byte[] lookupKey = null;
    public LayoutNode lookupNode = null;
    public String[] labels = null;
    public boolean dirty = false;
    public Vector comments = null;
    /**
     * 0 makes resolveWith refocus candidateNode and candidateIndex.
     */
    public byte searchMode = -1;
    public LayoutNode anchorNode = null;
    public int anchorIndex = -1;
    public LayoutNode candidateNode = null;
    public int candidateIndex = -1;
    public NodeBase listener = null;
    /**
     * Interns style blocks for appendScript; dispose sets it to null, after which flushNodes and
     * appendScript do nothing.
     */
    public PropertyPool store = new PropertyPool();
    /**
     * Bumped by every flush and overview toggle, so other code can tell that the page changed.
     */
    public int changeCount = 0;
    public byte viewFlags = 0; // the bits of stateFlags (2 listener, 4 read-only), which BookmarkPage.resetPage sets after a reset
    public short headerHeight = 0; // height above the page in its window (BookmarkPage.resetPage); setAreaY keeps it = areaY
    public int loadingCount = 0; // loads of this page in progress (PageController.applyInitialFocus waits for 0); PageLoader counts them
    // page mode: the page is read a page at a time (PageController.doScroll, scrollPage, turnPages, scrollPaged)
    public int pageTop = 0; // top of the page shown
    public int pageOffset = 0; // top of the page asked for by PageController.scrollPage in page mode (isPageMode)
    public byte edgeState = 0; // 0: the focus left the page upwards (the next down key only re-enters it), 1: in the page
    public static String userAgent;
    public Vector cardEvents = null; // WML: the events of the card shown (WmlEvent: name, task block in blocks), run by PageLoader
    public long cardTimer = -1; // WML: the card's <timer> in seconds, -1 none
    public byte[] deck = null; // WML: the deck of the card (the other cards of the deck are shown from it)
    /**
     * Value of each queued header field, indexed by field id; fixed-width buffers are reused from
     * node to node.
     */
    private byte[][] chunkData = null;
    /**
     * One bit per field id telling which fields are queued for the next allocate.
     */
    private byte[] presentBits = null;
    /**
     * Size of the header field table the queued fields will take: one id byte per field plus its
     * value bytes.
     */
    private int byteCount = 0;
    /**
     * Width of each header field by id: 1 to 4 are big-endian integers of that many bytes, 5 is a
     * byte string behind a two-byte length. storeFields uses ids 20 and 21 for name and label, 22
     * for flags and 24 for the group index; appendScript uses id 0.
     */
    public static final byte[] fieldSizes = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 1, 0, 2};
    private static byte[] versionTag = {30};
    /**
     * The same array object is appended for every line break, a bare type byte with no header or
     * bounds.
     */
    private static byte[] lineBreak = {2};
    /**
     * Payload field widths per node type for LayoutNode.readField and writeField, matching what
     * the writers produce; here the string index and split index that appendChars writes as two
     * shorts.
     */
    public static final byte[] textLayout = {2, 2};
    /**
     * appendTaggedFull: entry id short, tag bytes behind a length, trailing flag byte.
     */
    public static final byte[] imageLayout = {2, 5, 1};
    /**
     * buildLink: target and label behind lengths, then two bytes; endLink writes the span into the
     * byte before last.
     */
    public static final byte[] linkLayout = {5, 5, 1, 1};
    /**
     * appendSelectBytes: first short is where the options start, second is the option count
     * closeRange writes into the last two bytes.
     */
    public static final byte[] selectLayout;
    /**
     * appendOption: name, label, value, then a flag byte whose mask 32 marks a selected option.
     */
    public static final byte[] optionLayout;
    /**
     * appendBlock: maximum length short, mode byte, style byte, initial text.
     */
    public static final byte[] textInputLayout;
    /**
     * appendCheckbox and appendRadio: the value string only.
     */
    public static final byte[] checkLayout;
    /**
     * appendButtonBytes: one value byte.
     */
    public static final byte[] byteLayout;
    /**
     * appendImageInput: image id short, extra bytes, trailing flag byte that markNode sets.
     */
    public static final byte[] imageInputLayout;
    /**
     * buildRef: name, label and extra behind lengths, then the second and first arguments as
     * single bytes.
     */
    public static final byte[] formLayout;
    /**
     * appendStyledBytes: mode, style, value, text and a 4-byte number; getFieldName and
     * getFieldValue read fields 3 and 4.
     */
    public static final byte[] fileLayout;
    /**
     * openGroup: id short and one flag byte, whose mask 1 closeCurrent tests for kind 1 pages.
     */
    public static final byte[] groupLayout;
    /**
     * appendRegion: kind short, x byte, y byte, region bytes.
     */
    public static final byte[] regionLayout;
    public static final byte[] objectLayout;
    public static final byte[] fiveTagC;
    public static final byte[] oneTagB;

    static {
        (new byte[1])[0] = 1;
        selectLayout = new byte[]{2, 2};
        optionLayout = new byte[]{5, 5, 5, 1};
        textInputLayout = new byte[]{2, 1, 1, 5};
        (new byte[1])[0] = 1;
        (new byte[1])[0] = 5;
        checkLayout = new byte[]{5};
        byteLayout = new byte[]{1};
        imageInputLayout = new byte[]{2, 5, 1};
        formLayout = new byte[]{5, 5, 5, 1, 1};
        fileLayout = new byte[]{1, 1, 5, 5, 4};
        groupLayout = new byte[]{2, 1};
        regionLayout = new byte[]{2, 1, 1, 5};
        objectLayout = new byte[]{5};
        fiveTagC = new byte[]{5};
        byte[] emptyBytes = {};
        oneTagB = new byte[]{1};
    }

    public final boolean isReadOnly() {
        return StringUtil.hasBit(this.stateFlags, 4);
    }

    /**
     * -1 means no color was set, so drawNodes falls back to Screen.pageBackground when clearing
     * regions.
     */
    public final int getExplicitType() {
        if (this.explicitType == -1) {
            return Screen.pageBackground;
        }
        return this.explicitType;
    }

    public static final Document create() {
        return createWith(0, 0);
    }

    public static final Document createTyped(int kind) {
        return createWith(kind, 0);
    }

    /**
     * The only way to get a Document, since the constructor is private; init builds every side
     * table before the page is handed out.
     */
    public static final Document createWith(int kind, int subtype) {
        return new Document().init(kind, subtype);
    }

    private Document() {
    }

    /**
     * Rebuilds the side tables for the same kind and subtype, which a page needs before it can be
     * filled again after clearAll nulled them.
     */
    public final void reset() {
        init(this.kind, this.subtype);
    }

    private Document init(int kind, int subtype) {
        setKind(kind, subtype);
        this.controller = new PageController(this);
        this.strings = new Vector();
        this.byteArrays = new Vector();
        this.pendingObjects = new Vector();
        this.keyBytes = new Vector();
        this.valueBytes = new Vector();
        this.photos = new Vector();
        this.elementGroups = new Vector();
        this.blocks = new Vector();
        // List 0 is the default form list; its leading null reserves slot 0, so addToList gives
        // its first real entry position 1.
        Vector dummy = new Vector();
        dummy.addElement(null);
        this.blocks.addElement(dummy);
        this.width = (short) Screen.screenWidth;
        this.height = (short) Screen.contentHeight;
        // Content width starts equal to the screen, so scale stays 256 until content widens
        // initialWidth.
        this.initialWidth = this.width;
        this.baseHeight = this.height;
        this.fontFace = StringUtil.defaultFontFace();
        this.options |= 16;
        // Example: width 480 gives (480 << 8) / 240 = 512; any width of 240 or less keeps 256.
        this.fullScale = (short) (this.width > 240 ? (this.width << 8) / 240 : 256);
        this.closeFlags = 0;
        this.blockLimit = defaultLimit;
        return this;
    }

    public final void setExplicitType(int type) {
        this.explicitType = type;
    }

    public final void setType(byte type) {
        this.fontFace = type;
    }

    /**
     * Sets stateFlags mask 2, which hasListener requires together with a non-null listener, and
     * points the listener back at this page; a null listener throws NullPointerException.
     */
    public final void setListener(NodeBase listener) {
        this.stateFlags |= 2;
        this.listener = listener;
        this.listener.page = this;
    }

    public final void addMark(int mark) {
        this.markFlags |= mark;
    }

    public final void useDefaultModes() {
        this.headerMode = 3;
        this.footerMode = 2;
    }

    public final void disablePointer() {
        enableBit(15);
    }

    /**
     * Takes a bit position from 0 to 31, unlike the mask tests used on options, stateFlags and
     * markFlags.
     */
    public final void enableBit(int bit) {
        this.flags |= 1 << bit;
    }

    public final void disableBit(int bit) {
        this.flags = StringUtil.clearBits(this.flags, 1 << bit);
    }

    public final boolean isBitSet(int bit) {
        return StringUtil.hasBit(this.flags, 1 << bit);
    }

    public final void enableOption(int option) {
        this.options |= 1 << option;
    }

    public final void disableOption(int option) {
        this.options = StringUtil.clearBits(this.options, 1 << option);
    }

    public final boolean isOptionSet(int option) {
        return StringUtil.hasBit(this.options, 1 << option);
    }

    /**
     * Kind 1 clears bit 8, so flushNodes skips layout for such pages and closeCurrent sizes their
     * root from recorded bounds.
     */
    public final void setKind(int kind, int subtype) {
        this.kind = (byte) kind;
        if (this.kind == 1) {
            disableBit(8);
        } else {
            enableBit(8);
        }
        this.subtype = (byte) subtype;
    }

    /**
     * Also zeroes areaX, so the area always starts at the left edge.
     */
    public final void setAreaY(int flag, int y) {
        this.areaX = 0;
        this.areaY = (short) y;
        this.headerHeight = this.areaY;
    }

    public final void setAreaSize(int width, int height) {
        this.areaWidth = (short) width;
        this.areaHeight = (short) height;
    }

    public final void setArea(int y, int width, int height) {
        setAreaY(0, y);
        setAreaSize(width, height);
    }

    /**
     * A zero or negative side is left unchanged, which toggleOverview uses to keep the height when
     * it passes 0.
     */
    public final void setSize(int width, int height) {
        if (width > 0) {
            this.width = (short) width;
        }
        if (height > 0) {
            this.height = (short) height;
        }
    }

    /**
     * initialWidth is the width layout runs at and scale divides by; flushNodes raises it through
     * setMinWidth when content is wider.
     */
    public final void setMinSize(int minWidth, int minHeight) {
        if (minWidth > 0) {
            this.initialWidth = (short) minWidth;
        }
        if (minHeight > 0) {
            this.baseHeight = minHeight;
        }
    }

    public final void setMinWidth(int minWidth) {
        setMinSize(minWidth, 0);
    }

    /**
     * Needs a finished recording (bit 2), bit 3 clear, a scale below 256 and content more than
     * twice the view width. Example: width 240 and initialWidth 600 give scale 102 and 600 > 480,
     * so true; initialWidth 400 fails the width test.
     */
    public final boolean hasOverview() {
        if (isBitSet(3) || !isBitSet(2) || this.scale >= 256 || this.initialWidth <= this.width << 1) {
            return false;
        }
        return true;
    }

    public final boolean isNormalView() {
        if (!StringUtil.hasBit(this.options, 4)) {
            return true;
        }
        return false;
    }

    /**
     * Also true whenever direction is nonzero, so after a toggle the page counts as in overview
     * until direction is set back to 0.
     */
    public final boolean isOverview() {
        if (StringUtil.hasBit(this.options, 4) || this.direction != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only when content is scaled down; at 256 or more there is nothing to shrink.
     */
    public final void showOverview() {
        if (this.scale < 256) {
            this.options |= 4;
        }
    }

    /**
     * direction records which way the switch goes and savedPosition the view origin before it. The
     * height goes back to the full area, then leaving the overview shrinks it by Screen.edgeGap
     * while entering passes 0, which setSize ignores. Example: areaHeight 300 and edgeGap 10 give
     * 290 when leaving.
     */
    public final void toggleOverview() {
        if (this.scale < 256) {
            this.direction = (byte) (StringUtil.hasBit(this.options, 4) ? 1 : -1);
            this.savedPosition = this.viewOrigin;
            this.options ^= 4;
            this.height = this.areaHeight;
            this.changeCount++;
            setSize(0, !StringUtil.hasBit(this.options, 4) ? this.height - Screen.edgeGap : 0);
        }
    }

    /**
     * scale = 256 * width / initialWidth: width 240 and initialWidth 480 give 128. baseHeight
     * becomes at least the view height in content units, 300 px at scale 128 being 600, so content
     * always fills the view; initialWidth 0 would throw ArithmeticException.
     */
    public final boolean recomputeScale() {
        this.scale = (short) (256 * this.width / this.initialWidth);
        this.baseHeight = Math.max(this.baseHeight, toUnits(this.height));
        return hasOverview();
    }

    /**
     * Screen pixels to content units: 100 at scale 128 is (100 << 8) / 128 = 200.
     */
    public final int toScaledUnits(int fullUnits) {
        return (fullUnits << 8) / this.scale;
    }

    /**
     * Example: viewOrigin 50 and 100 at scale 128 give 50 + 200 = 250.
     */
    public final int toViewCoord(int fullCoord) {
        return this.viewOrigin + (fullCoord << 8) / this.scale;
    }

    public final int toScaledLength(int fullLength) {
        return (fullLength << 8) / this.scale;
    }

    public final int toUnits(int pixels) {
        return (pixels << 8) / this.scale;
    }

    /**
     * Content units to pixels: 200 at scale 128 gives 100; the arithmetic shift rounds negative
     * results down.
     */
    public final int fromScaled(int units) {
        return units * this.scale >> 8;
    }

    /**
     * Keeps viewOrigin fixed and scales the distance from it: origin 50, coordinate 250 and scale
     * 128 give 50 + 100 = 150.
     */
    public final int fromView(int viewCoord) {
        return this.viewOrigin + ((viewCoord - this.viewOrigin) * this.scale >> 8);
    }

    public final int scaleValue(int value) {
        return value * this.scale >> 8;
    }

    public final int scaleToTarget(int units) {
        return units * this.scale >> 8;
    }

    public final int scaleToBounds(int units) {
        return units * this.scale >> 8;
    }

    public final int scaleToView(int units) {
        return units * this.scale >> 8;
    }

    /**
     * Needs touch, bit 15 clear, and one of three cases: no overview with sensitivity 1, an
     * overview available while in normal view, or no overview but content wider than the view.
     */
    public final boolean usesPointer() {
        if (Screen.touchEnabled && !isBitSet(15) && (!hasOverview() && SettingsStore.sensitivity == 1 || hasOverview() && isNormalView() || !hasOverview() && this.initialWidth > this.width)) {
            return true;
        }
        return false;
    }

    /**
     * 0 when the page area covers the whole content area of the screen, 1 for any smaller area.
     */
    public final byte getDefaultKind() {
        if (this.areaWidth == Screen.screenWidth && this.areaHeight == Screen.contentHeight) {
            return 0;
        }
        return 1;
    }

    /**
     * A second call while option 32 is set returns at once, so an open recording keeps its
     * buffers. presentBits needs one byte per eight field ids, (25 + 7) >> 3 = 4. With a body, the
     * style block is queued as field 0 before appendSeparator allocates, so it lands in the header
     * of that separator, which becomes root because the cursor is still null.
     */
    public final void startRecordingOpt(boolean withBody) {
        if (StringUtil.hasBit(this.options, 32)) {
            return;
        }
        this.chunkData = new byte[fieldSizes.length][];
        this.presentBits = new byte[fieldSizes.length + 7 >> 3];
        this.byteCount = 0;
        this.writePos = new int[3];
        this.recordRefs = new Vector();
        this.recordItems = new Vector();
        this.options |= 32;
        if (withBody) {
            LayoutBlock block = new LayoutBlock();
            // Bit 14 leaves out properties 38 and 41; otherwise bit 11, then subtype 2, choose
            // their values, and property 40 is set in every case.
            if (!isBitSet(14)) {
                if (isBitSet(11)) {
                    block.set(41, 1000, (byte) 9);
                } else if (this.subtype == 2) {
                    block.set(38, 2000, (byte) 9);
                    block.set(41, 3000, (byte) 9);
                } else {
                    block.set(38, 2000, (byte) 9);
                    block.set(41, 1000, (byte) 9);
                }
            }
            block.set(40, 3000, (byte) 9);
            appendScript(block);
            appendSeparator();
        }
    }

    /**
     * Kind 1 pages record without the body block; stopRecording uses the same test so the body
     * root is closed only when one was opened.
     */
    public final void startRecording() {
        startRecordingOpt(this.kind != 1);
    }

    public final void stopRecording() {
        finishRecording(this.kind != 1);
    }

    /**
     * Does nothing unless a recording is open. The body root is closed, then the full layout runs
     * while option 32 is still set, since flushNodes only works during a recording; clearing the
     * option afterwards turns later append calls into no-ops, and bit 2 marks the page finished
     * for hasOverview.
     */
    public final void finishRecording(boolean withBody) {
        if (!StringUtil.hasBit(this.options, 32)) {
            return;
        }
        if (withBody) {
            closeCurrent();
        }
        flushNodes(true);
        this.writePos = null;
        this.recordRefs.removeAllElements();
        this.recordRefs = null;
        this.recordItems.removeAllElements();
        this.recordItems = null;
        this.options = StringUtil.clearBits(this.options, 32);
        enableBit(2);
        // The vectors grew while appending; trimming drops spare capacity now that nothing more is
        // added.
        if (this.blocks != null) {
            this.blocks.trimToSize();
        }
        if (this.elementGroups != null) {
            this.elementGroups.trimToSize();
        }
        if (this.pendingObjects != null) {
            this.pendingObjects.trimToSize();
        }
        if (this.byteArrays != null) {
            this.byteArrays.trimToSize();
        }
        if (this.strings != null) {
            this.strings.trimToSize();
        }
        if (this.keyBytes != null) {
            this.keyBytes.trimToSize();
        }
        if (this.valueBytes != null) {
            this.valueBytes.trimToSize();
        }
        if (this.photos != null) {
            this.photos.trimToSize();
        }
        // allocate needs these buffers, so nodes can only be built between startRecordingOpt and
        // finishRecording.
        this.cursor = null;
        this.chunkData = null;
        this.presentBits = null;
        this.byteCount = 0;
    }

    /**
     * Partial layout (mode 0) of what has been recorded so far; finishRecording runs the full one.
     */
    public final void flushPending() {
        flushNodes(false);
    }

    /**
     * Synchronized with appendNode, so layout and appending never run at once on this page. Works
     * only during a recording with a store; layout also needs a root and flag bit 8, but
     * changeCount is bumped either way.
     */
    private synchronized void flushNodes(boolean fullLayout) {
        if (StringUtil.hasBit(this.options, 32) && this.store != null) {
            if (this.root != null && isBitSet(8)) {
                // Moves the root offset to (0, 0), replacing the unplaced marker allocate wrote,
                // so isLaidOut can become true.
                LayoutNode.packValue(this.root.nodeData, 1, 0, 0);
                if (!fullLayout) {
                    this.root.performLayout(this.initialWidth, 0, this);
                } else {
                    // Full layout first finds each node matching mask 524288, resets its layout
                    // and continues the search inside that node, so its stale sizes are
                    // recomputed.
                    LayoutNode[] parent = {this.root};
                    int[] idx = {-1};
                    while (this.controller.findElement(this.root, 524288L, null, parent, idx, 1) != null) {
                        ((LayoutNode) parent[0].children[idx[0]]).resetLayout();
                        parent[0] = (LayoutNode) parent[0].children[idx[0]];
                        idx[0] = -1;
                    }
                    this.root.performLayout(this.initialWidth, 1, this);
                }
                // The laid-out height sits in the low 20 bits at offset 5 of the root data.
                this.baseHeight = LayoutNode.unpackLow20(this.root.nodeData, 5);
                int extent = this.root.extent();
                if (extent > this.initialWidth) {  // content wider than the page: the page takes its width
                    setMinWidth(extent);
                    // Layout again at the widened initialWidth so line breaks follow the new
                    // width.
                    this.root.performLayout(this.initialWidth, 1, this);
                    this.baseHeight = LayoutNode.unpackLow20(this.root.nodeData, 5);
                }
            }
            this.changeCount++;
        }
    }

    /**
     * Before layout only the background is drawn, plus a spinner and label while the active window
     * reports progress. After layout each rectangle in dirtyRegions is cleared to the page color
     * and repainted from the root, and the vector is emptied, so callers supply new regions each
     * time; null means nothing to repaint.
     */
    public final void drawNodes(Painter g, Vector dirtyRegions) {
        if (!isLaidOut()) {
            Painter painter = g;
            Document doc = this;
            painter.setColor(Screen.pageBackground);
            painter.fillRect(doc.left, doc.top, doc.width, doc.height);
            if (Screen.getScreen().activeWindow().progress != 0) {
                int[] glowColors = {263172, 1973790, 3552822, 8684676, 11974326};
                int[] glowXOffsets = {17, 27, 31, 27, 17, 7, 3, 7};
                int[] glowYOffsets = {3, 7, 17, 27, 31, 27, 17, 7};
                String statusMessage = Strings.get(244);
                // Label width and font height are measured once and cached in Screen, -1 meaning
                // not yet measured.
                if (Screen.labelWidth == -1) {
                    Screen.labelWidth = (short) StringUtil.stringWidth(Screen.fontFace, statusMessage);
                    Screen.fontHeight = (short) StringUtil.fontHeight(Screen.fontFace);
                }
                int glowIndex = Screen.spinnerPhase;
                // The 40 px spinner box is centred; vertically the box, a 5 px gap and one text
                // line are centred together. Example: height 300 and font height 15 give (300 - 40
                // - 5 - 15) >> 1 = 120 below top.
                int glowX = doc.left + (doc.width - 40 >> 1);
                int glowY = doc.top + (doc.height - 40 - 5 - Screen.fontHeight >> 1);
                int startPhase = Screen.spinnerPhase;
                // eight spinner dots, the first four fading in
                for (int i = startPhase; i < startPhase + 8; i++) {
                    int step = i - startPhase;
                    // Steps 0 to 3 take the first four colors and all later steps the fifth.
                    painter.setColor(glowColors[step < 4 ? step : 4]);
                    // glowIndex starts at the phase and walks the eight dot positions, so the
                    // pattern moves one place each frame.
                    glowIndex++;
                    glowIndex %= 8;
                    // Two overlapping rectangles, 6 by 4 and 4 by 6, make each dot a 6 px square
                    // with its corners cut.
                    painter.fillRect(glowX + glowXOffsets[glowIndex], glowY + glowYOffsets[glowIndex] + 1, 6, 4);
                    painter.fillRect(glowX + glowXOffsets[glowIndex] + 1, glowY + glowYOffsets[glowIndex], 4, 6);
                }
                int labelX = doc.left + (doc.width - Screen.labelWidth >> 1);
                painter.setColor(2763318);
                painter.setFontFace(Screen.fontFace);
                painter.drawText(statusMessage, labelX, glowY + 40 + 5, Graphics.TOP | Graphics.LEFT);
                // Advance the phase for the next frame, wrapping at 8.
                Screen.spinnerPhase = (byte) (++Screen.spinnerPhase % 8);
            }
            return;
        }
        if (dirtyRegions == null) {
            return;
        }
        boolean overview = isOverview();
        g.setFontFace(this.fontFace);
        g.saveState();
        g.saveClip();
        for (int n = 0; n < dirtyRegions.size(); n++) {
            int[] r = (int[]) dirtyRegions.elementAt(n);
            if (overview) {
                // In the overview the region is in content units: x is scaled, y is scaled about
                // viewOrigin, the sizes are scaled, and one extra row covers what the shift
                // truncates.
                g.setClipRect(fromScaled(r[0]), fromView(r[1]), scaleToView(r[2]), scaleToView(r[3]) + 1);
                g.setColor(getExplicitType());
                // The fill covers the whole screen, but the clip limits it to the region.
                g.fillRect(this.viewOriginX, this.viewOrigin, Screen.screenWidth, Screen.contentHeight);
            } else {
                g.setClipRect(r[0], r[1], r[2], r[3]);
                g.setColor(getExplicitType());
                g.fillRect(r[0], r[1], r[2], r[3]);
            }
            if (!overview) {
                // The start is kept at or beyond the page's left and top, and the sizes are capped
                // at the page width and height.
                this.root.paint(g, this, Math.max(r[0], this.left), Math.max(r[1], this.top), Math.min(r[2], this.width), Math.min(r[3], this.height), 2);
            } else {
                this.root.paint(g, this, r[0], r[1], r[2], r[3], 2);
            }
        }
        dirtyRegions.removeAllElements();
        g.restoreClip();
        g.restoreState();
    }

    /**
     * Highlights the focused item only while it overlaps the view, the page is not in overview and
     * no text selection is active. Pieces come from collectChildren with split text expanded, so
     * each split piece gets its own highlight.
     */
    public final void drawCursor(Painter painter) {
        if (this.root != null && !isOverview() && !TextSelection.getInstance().isActive()) {
            if (this.matchNode != null && this.matchIndex != -1 && matchesAt(this.matchNode, this.matchIndex)) {
                painter.saveState();
                byte[] selectedData = getNodeData(this.matchNode, this.matchIndex);
                Vector highlightTargets;
                if ((highlightTargets = collectChildren(this.matchNode, this.matchIndex, 1)).size() > 0) {
                    // The mask has only bit 60 set, so of types 0 to 63 only type 60 takes the
                    // switch; it narrows the highlight to the resolved entry text when the box is
                    // wider, and -1 asks for full piece widths.
                    if ((1L << selectedData[0] & 0x1000000000000000L) != 0L) {
                        int highlightWidth = -1;
                        switch (selectedData[0]) {
                            case 60: {
                                long[] keys = Config.computeKeys(this, selectedData);
                                Object[] entries = Screen.getScreen().config.buildEntries(true, this, selectedData, keys);
                                int boxWidth = LayoutNode.unpackHigh12(selectedData, 5);
                                String displayText = (String) entries[0];
                                int textWidth = StringUtil.stringWidth(this.fontFace, displayText);
                                if (boxWidth > textWidth) {
                                    highlightWidth = textWidth;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        LayoutNode.paintHighlights(painter, this, highlightTargets, highlightWidth);
                    } else {
                        LayoutNode.paintHighlights(painter, this, highlightTargets, -1);
                    }
                    painter.restoreState();
                }
            }
        }
    }

    /**
     * A null node, data or output array leaves outXY untouched.
     */
    public final void resolveCoords(LayoutNode node, byte[] nodeData, int[] outXY) {
        if (node != null && nodeData != null && outXY != null) {
            computeCoords(this.root, node, nodeData, outXY);
        }
    }

    /**
     * Offsets are stored relative to the enclosing container, so the node's offset is summed with
     * each container's offset up the parent chain, stopping before rootNode. Example: an item at
     * (5, 10) in a cell at (100, 40) whose row sits at (0, 200) under the root gives (105, 250).
     */
    public static void computeCoords(LayoutNode rootNode, LayoutNode parentNode, byte[] nodeData, int[] outXY) {
        outXY[0] = LayoutNode.unpackHigh12(nodeData, 1);
        outXY[1] = LayoutNode.unpackLow20(nodeData, 1);
        LayoutNode parent = parentNode.parent;
        LayoutNode child = parentNode;
        while (parent != null && child != rootNode) {
            outXY[0] += LayoutNode.unpackHigh12(child.nodeData, 1);
            outXY[1] += LayoutNode.unpackLow20(child.nodeData, 1);
            child = parent;
            parent = parent.parent;
        }
    }

    /**
     * Gathers the byte pieces that make up the item at childIdx for hit tests and highlights. A
     * link start (type 14) gathers everything up to and including its end node (type 15); any
     * other item is one piece. In mode 1 a text node whose split index is not -1 gives its pieces
     * from byteArrays instead of itself. Returns null for a bad index and stops early at the
     * container's end.
     */
    public final Vector collectChildren(LayoutNode parent, int childIdx, int mode) {
        if (parent == null || childIdx < 0 || childIdx >= parent.childCount) {
            return null;
        }
        byte[] child = getNodeData(parent, childIdx);
        boolean inBlock = false;
        int splitCursor = -1;
        int splitIdx = -1;
        byte[][] splitBytes = null;
        if (child[0] == 14) {
            childIdx++;
            inBlock = true;
        }
        Vector results = new Vector();
        do {
            if (splitIdx == -1) {
                if ((child = getNodeData(parent, childIdx++)) == null) {
                    return results;
                }
                if (child[0] == 0 && mode == 1 && (splitIdx = LayoutNode.readField(child, textLayout, 1)) != -1) {
                    if ((splitBytes = (byte[][]) this.byteArrays.elementAt(splitIdx)) != null) {
                        splitCursor = 0;
                        continue;
                    }
                    splitIdx = -1;
                }
                // Only types isKindA accepts, and types 24 and 25, are kept as pieces.
                if (isKindA(child[0]) || child[0] == 24 || child[0] == 25) {
                    results.addElement(child);
                }
            } else {
                results.addElement(splitBytes[splitCursor]);
                splitCursor++;
                if (splitCursor >= splitBytes.length) {
                    splitIdx = -1;
                }
            }
        } while (inBlock && child[0] != 15 || splitIdx != -1);
        return results;
    }

    /**
     * Image key of the focused link's image as text, resolved against baseUrl when
     * Url.isAbsolutePath accepts it.
     */
    public final String getDisplayName() {
        String name;
        if (StringUtil.hasText(name = StringUtil.bytesToString(getSelected(0))) && Url.isAbsolutePath(name)) {
            name = Url.resolveSmart(this.baseUrl, name);
        }
        return name;
    }

    public final byte[] getRawValue() {
        return getSelected(1);
    }

    /**
     * Only for a visible focused link (type 14): findItem with mask 32776 steps to the next
     * matching item, and if that is an image node (type 3) its entry id indexes keyBytes for path
     * 0 and valueBytes for any other path. Every other case gives null.
     */
    private byte[] getSelected(int valuePath) {
        if (this.matchNode == null || this.matchIndex == -1) {
            return null;
        }
        if (!matchesAt(this.matchNode, this.matchIndex)) {
            return null;
        }
        if (getCursorBytes()[0] == 14) {
            LayoutNode[] p = {this.matchNode};
            int[] i = {this.matchIndex};
            byte[] data;
            if ((data = this.controller.findItem(this.root, 32776L, p, i)) != null && data[0] == 3) {
                int index = LayoutNode.readField(data, imageLayout, 0);
                if (valuePath == 0) {
                    return (byte[]) this.keyBytes.elementAt(index);
                }
                return (byte[]) this.valueBytes.elementAt(index);
            }
        }
        return null;
    }

    /**
     * Empty string when the focus is out of view or missing, the link target (resolved as
     * getDisplayName does) for a link, the resolver's second entry for type 60, and null
     * otherwise.
     */
    public final String getText() {
        if (!matchesAt(this.matchNode, this.matchIndex)) {
            return "";
        }
        byte[] data;
        if ((data = getCursorBytes()) != null) {
            if (data[0] == 14) {
                String raw;
                if (Url.isAbsolutePath(raw = LayoutNode.readString(data, linkLayout, 0))) {
                    return Url.resolveSmart(this.baseUrl, raw);
                }
                return raw;
            }
            if (data[0] == 60) {
                return (String) Screen.getScreen().getResolver().resolveEntry(this, data)[1];
            }
        }
        return null;
    }

    /**
     * Joins the texts of consecutive text nodes that findItem (mask 32769) yields after idx,
     * stopping at the first item that is not text; findItem moves parentArr and idxArr along as it
     * goes.
     */
    private String readString(LayoutNode parent, int idx) {
        StringBuffer result = new StringBuffer();
        LayoutNode[] parentArr = {parent};
        int[] idxArr = {idx};
        byte[] child;
        while ((child = this.controller.findItem(parent, 32769L, parentArr, idxArr)) != null && child[0] == 0) {
            int stringIndex = LayoutNode.readField(child, textLayout, 0);
            result.append((char[]) this.strings.elementAt(stringIndex));
        }
        return result.toString();
    }

    /**
     * A link yields its text; types 7 (the appendBlock input) and 8 ask the controller for their
     * current value; anything else gives null.
     */
    public final String getStringValue() {
        byte[] cursorData;
        if ((cursorData = getCursorBytes()) == null) {
            return null;
        }
        if (cursorData[0] == 14) {
            return readString(this.matchNode, this.matchIndex);
        }
        if (cursorData[0] != 8 && cursorData[0] != 7) {
            return null;
        }
        return this.controller.getValue(cursorData);
    }

    public static String readPageText() {
        return TextSelection.getInstance().readPageText();
    }

    public static String readVisibleText() {
        return TextSelection.getInstance().readVisibleText();
    }

    /**
     * Walks the elements matching mask 16384 in document order and checks the text after each; the
     * first hit gets focus and ends the search. The test is case-sensitive, as String.indexOf is.
     */
    public final boolean containsText(String search) {
        boolean isFound = false;
        LayoutNode[] parentArr = {this.root};
        int[] childIdx = {-1};
        while (this.controller.findElement(this.root, 16384L, null, parentArr, childIdx, 1) != null) {
            if (readString(parentArr[0], childIdx[0]).indexOf(search) != -1) {
                isFound = true;
                break;
            }
        }
        if (isFound) {
            this.controller.setFocus(parentArr[0], childIdx[0], 0);
        }
        return isFound;
    }

    /**
     * Data of the last node added to the open container; the cursor must not be null.
     */
    public final byte[] getCursorData() {
        return getNodeData(this.cursor, this.cursor.childCount - 1);
    }

    /**
     * Child containers answer with their nodeData, leaves are the byte arrays themselves; a null
     * container or out-of-range index gives null.
     */
    public static byte[] getNodeData(LayoutNode container, int idx) {
        if (container != null && idx >= 0 && idx < container.childCount) {
            if (container.children[idx] instanceof LayoutNode) {
                return ((LayoutNode) container.children[idx]).nodeData;
            }
            return (byte[]) container.children[idx];
        }
        return null;
    }

    /**
     * In view means some piece overlaps the rectangle left, top, width, height in root
     * coordinates.
     */
    public final boolean matchesAt(LayoutNode container, int idx) {
        return matchesRegion(container, idx, this.left, this.top, this.width, this.height, 0);
    }

    /**
     * coordMode 0 places pieces in root coordinates, 1 uses their offsets within the container,
     * and any other value tests them at (0, 0) because dims is zeroed after each miss. Sizes come
     * from offset 5, width in the high 12 bits and height in the low 20; the first overlap returns
     * true.
     */
    public final boolean matchesRegion(LayoutNode container, int idx, int left, int top, int width, int height, int coordMode) {
        if (container != null && idx <= container.childCount - 1 && idx >= 0) {
            Vector children;
            if ((children = collectChildren(container, idx, 1)) != null && children.size() > 0) {
                int[] dims = new int[4];
                for (int n = 0; n < children.size(); n++) {
                    byte[] child = (byte[]) children.elementAt(n);
                    if (coordMode == 0) {
                        resolveCoords(container, child, dims);
                    } else if (coordMode == 1) {
                        dims[0] = LayoutNode.unpackHigh12(child, 1);
                        dims[1] = LayoutNode.unpackLow20(child, 1);
                    }
                    dims[2] = LayoutNode.unpackHigh12(child, 5);
                    dims[3] = LayoutNode.unpackLow20(child, 5);
                    if (StringUtil.rectOverlaps(dims[0], dims[1], dims[2], dims[3], left, top, width, height)) {
                        return true;
                    }
                    dims[3] = 0;
                    dims[2] = 0;
                    dims[1] = 0;
                    dims[0] = 0;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Looks at the raw pieces with no split expansion: a text piece (type 0) makes the answer
     * false at once, and otherwise it is true when some image piece (type 3) is present.
     */
    public final boolean hasTerminator(LayoutNode parent, int start) {
        boolean result = false;
        Vector children = collectChildren(parent, start, 0);
        int nodeCount = children.size();
        for (int n = 0; n < nodeCount; n++) {
            byte[] child = (byte[]) children.elementAt(n);
            if (child[0] == 0) {
                result = false;
                break;
            }
            if (child[0] == 3) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Appends a new separator container, which becomes the cursor; it closes nothing.
     */
    public final void finishNode() {
        appendSeparator();
    }

    /**
     * Closes the container at the cursor and moves the cursor to its parent; closing the root
     * leaves the cursor null, so the next container appended becomes a new root.
     */
    public final void closeCurrent() {
        if (this.cursor == null) {
            return;
        }
        // Kind 2 marks an empty container with style 42 or 43 set by giving layoutState the
        // Short.MIN_VALUE marker.
        if (this.cursor.childCount == 0 && isTypeTwo()
                && (LayoutNode.getStyleValue(42, LayoutNode.getStyleId(this.cursor.nodeData), this, 0) != 0 || LayoutNode.getStyleValue(43, LayoutNode.getStyleId(this.cursor.nodeData), this, 0) != 0)) {
            this.cursor.layoutState = Short.MIN_VALUE;
        }
        // Kind 1 drops an empty container from its parent; it is still the parent's last child,
        // because appendNode only adds to the cursor and this node has been the cursor since it
        // was added.
        if (isTypeOne() && this.cursor.childCount == 0) {
            if (this.cursor.parent != null) {
                this.cursor.parent.children[this.cursor.parent.childCount - 1] = null;
                this.cursor.parent.childCount--;
            }
        } else {
            // Kind 1 pages skip layout, so the root is grown to cover this node's bottom plus 2
            // px: top 300 and height 50 give at least 352. Groups whose flag byte has mask 1 set
            // are left out.
            if (this.kind == 1 && this.cursor != this.root && (this.cursor.nodeData[0] != 25 || (LayoutNode.readField(this.cursor.nodeData, groupLayout, 1) & 1) == 0)) {
                int nodeTop = LayoutNode.unpackLow20(this.cursor.nodeData, 1);
                int nodeHeight = LayoutNode.unpackLow20(this.cursor.nodeData, 5);
                int max = Math.max(LayoutNode.unpackLow20(this.root.nodeData, 5), nodeTop + nodeHeight + 2);
                this.baseHeight = Math.max(this.baseHeight, max);
                setRootHeight(this.baseHeight);
            }
            LayoutNode node = this.cursor;
            // Gives back the slack left by appendNode's growth.
            if (node.children.length != node.childCount) {
                Object[] trimmed = new Object[node.childCount];
                System.arraycopy(node.children, 0, trimmed, 0, node.childCount);
                node.children = null;
                node.children = trimmed;
            }
        }
        this.cursor = this.cursor.parent;
    }

    public final void addComment(String text) {
        if (this.comments == null) {
            this.comments = new Vector();
        }
        this.comments.addElement(text);
    }

    /**
     * Ignored unless a recording is open. The object becomes the cursor's last child; a LayoutNode
     * also becomes the new cursor, so later appends go inside it until closeCurrent. With no
     * cursor a LayoutNode becomes root, sized to the page, and a byte node is dropped.
     */
    public final synchronized void appendNode(Object obj) {
        if (!StringUtil.hasBit(this.options, 32)) {
            return;
        }
        if (this.cursor != null) {
            LayoutNode node = this.cursor;
            if (node.children.length <= node.childCount) {
                // Grows by twice the child count: 4 slots holding 4 children become 4 + 8 = 12.
                Object[] grown = new Object[node.children.length + (node.childCount << 1)];
                System.arraycopy(node.children, 0, grown, 0, node.childCount);
                node.children = null;
                node.children = grown;
            }
            node.children[node.childCount++] = obj;
            node.updateLayoutState(node.childCount - 1);
            if (obj instanceof LayoutNode) {
                ((LayoutNode) obj).parent = node;
            }
        }
        if (obj instanceof LayoutNode) {
            if (this.cursor == null) {
                this.root = (LayoutNode) obj;
                LayoutNode.packValue(this.root.nodeData, 5, this.width, this.height);
            }
            this.cursor = (LayoutNode) obj;
        }
    }

    public final void appendString(String text) {
        appendChars(text.toCharArray());
    }

    /**
     * Null or empty text adds nothing. The text goes into strings and the node stores its index,
     * as a short, followed by -1 for no split pieces.
     */
    public final void appendChars(char[] ch) {
        if (ch != null && ch.length != 0) {
            byte[] nodeBytes = allocate(4, this.writePos);
            int idx = this.writePos[0];
            nodeBytes[0] = 0;
            StringUtil.putShort(nodeBytes, idx, (short) this.strings.size());
            this.strings.addElement(ch);
            idx += 2;
            StringUtil.putShort(nodeBytes, idx, (short) -1);
            appendNode(nodeBytes);
        }
    }

    /**
     * A type 1 container with no payload; as a LayoutNode it becomes the cursor, carrying any
     * queued header fields.
     */
    public final void appendSeparator() {
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 1;
        LayoutNode ln = new LayoutNode();
        ln.nodeData = nodeBytes;
        appendNode(ln);
    }

    public final void appendLineBreak() {
        appendNode(lineBreak);
    }

    public final void appendVersion() {
        appendNode(versionTag);
    }

    public final int appendTagged(byte[] defaultVal, byte[] tagName, byte[] fallback) {
        return appendTaggedFull(defaultVal, tagName, fallback, 0, 0, 0);
    }

    /**
     * Image node (type 3): the controller registers defaultVal and fallback and returns the entry
     * id that keyBytes and valueBytes use; the tag bytes follow and the flag byte is the last
     * byte. A box is written only when both sizes are nonzero and tagFlags has mask 2; otherwise
     * offset 5 stays zero.
     */
    public final int appendTaggedFull(byte[] defaultVal, byte[] tagName, byte[] fallback, int boxWidth, int boxHeight, int tagFlags) {
        byte[] nodeBytes = allocate((tagName == null ? 0 : tagName.length) + 5, this.writePos);
        nodeBytes[0] = 3;
        if (boxWidth != 0 && boxHeight != 0 && StringUtil.hasBit(tagFlags, 2)) {
            LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        }
        int entryId = this.controller.addImage(defaultVal, fallback);
        StringUtil.putShort(nodeBytes, this.writePos[0], (short) entryId);
        this.writePos[0] += 2;
        StringUtil.putBytes(nodeBytes, this.writePos[0], tagName);
        nodeBytes[nodeBytes.length - 1] = (byte) tagFlags;
        appendNode(nodeBytes);
        return entryId;
    }

    /**
     * The six arguments map to masks 1, 2, 4, 8, 16 and 32; callers pass disabled as 1, autoSubmit
     * as 2, multiple as 8, password as 16, and appendOption sets both 8 and 32 for a selected
     * option.
     */
    private static int packFlags(boolean bit0, boolean bit1, boolean bit2, boolean bit3, boolean bit4, boolean bit5) {
        int res = 0;
        if (bit0) {
            res = 1;
        }
        if (bit1) {
            res |= 2;
        }
        if (bit2) {
            res |= 4;
        }
        if (bit3) {
            res |= 8;
        }
        if (bit4) {
            res |= 16;
        }
        if (bit5) {
            res |= 32;
        }
        return res;
    }

    public final void appendOpFlags(int kind, byte[] name, byte[] label, byte[] group, int boxWidth, int boxHeight, int maxLength, int mode, int style, boolean disabled, boolean autoSubmit, boolean flag2, boolean password) {
        appendBlock(kind, name, label, group, null, boxWidth, boxHeight, maxLength, mode, style, packFlags(disabled, autoSubmit, flag2, false, password, false));
    }

    /**
     * The default box is as wide as the longer screen side; columns > 0 give the width of 'a'
     * times columns + 1, so 6 px and 20 columns make 126. Height is rows times font height + 4: 3
     * rows at 14 px make 54.
     */
    public final void appendStyled(int kind, String name, String label, String group, String text, int font, int rows, int maxLength, int columns, int mode, int style, boolean disabled) {
        int boxWidth = Math.max(Screen.contentHeight, Screen.screenWidth);
        if (columns > 0) {
            boxWidth = StringUtil.glyphWidth(font, 'a') * (columns + 1);
        }
        int boxHeight = rows * (StringUtil.fontHeight(font) + 4);
        appendBlock(kind, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(group), StringUtil.toBytes(text), boxWidth, boxHeight, maxLength, mode, style, packFlags(disabled, false, false, false, false, false));
    }

    /**
     * Text input node (type 7). storeFields must run before setElementGroup so the stored group
     * index names the entry that call adds. The node goes into the tree and also into form list
     * kind.
     */
    public final void appendBlock(int kind, byte[] name, byte[] label, byte[] group, byte[] text, int boxWidth, int boxHeight, int maxLength, int mode, int style, int blockFlags) {
        storeFields(name, label, blockFlags, this.elementGroups.size());
        setElementGroup(group);
        byte[] nodeBytes = allocate(6 + (text == null ? 0 : text.length), this.writePos);
        nodeBytes[0] = 7;
        LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        // A missing, negative or oversized limit becomes 8192.
        if (maxLength <= 0 || maxLength > 8192) {
            maxLength = 8192;
        }
        StringUtil.putShort(nodeBytes, this.writePos[0], (short) maxLength);
        this.writePos[0] += 2;
        nodeBytes[this.writePos[0]++] = (byte) mode;
        nodeBytes[this.writePos[0]++] = (byte) style;
        StringUtil.putBytes(nodeBytes, this.writePos[0], text);
        appendNode(nodeBytes);
        addToList(kind, nodeBytes);
    }

    public final void appendSized(int kind, byte[] label, byte[] id, int boxWidth, int boxHeight, boolean autoSubmit, boolean flag2, boolean multiple) {
        appendSelectBytes(kind, label, id, boxWidth, boxHeight, packFlags(false, autoSubmit, flag2, multiple, false, false));
    }

    /**
     * Width fixed at 100, height one text line plus 4.
     */
    public final void appendSelect(int kind, String name, int font, boolean multiple) {
        int rows = StringUtil.fontHeight(font);
        rows += 4;
        appendSelectBytes(kind, StringUtil.toBytes(name), StringUtil.toBytes(null), 100, rows, packFlags(false, false, false, multiple, false, false));
    }

    /**
     * Select node (type 9). pendingIndex is the select's position in the form list plus one, where
     * its options will follow; closeRange later stores the option count in the second short. Its
     * value group starts empty.
     */
    private void appendSelectBytes(int kind, byte[] label, byte[] id, int boxWidth, int boxHeight, int entryFlags) {
        storeFields(label, id, entryFlags, this.elementGroups.size());
        byte[] nodeBytes = allocate(4, this.writePos);
        nodeBytes[0] = 9;
        LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        this.pendingIndex = (short) (addToList(kind, nodeBytes) + 1);
        StringUtil.putShort(nodeBytes, this.writePos[0], this.pendingIndex);
        this.writePos[0] += 2;
        appendNode(nodeBytes);
        addElementGroup(new char[0]);
    }

    /**
     * Options go only into the form list, not into the tree; closeRange finds them after
     * pendingIndex. Each string slot is sized length + 2 for its length prefix.
     */
    public final void appendOption(int kind, byte[] name, byte[] label, byte[] value, boolean selected) {
        int entryFlags = packFlags(false, false, false, selected, false, selected);
        int nameSize = (name == null ? 0 : name.length) + 2;
        int labelSize = (label == null ? 0 : label.length) + 2;
        int valueSize = (value == null ? 0 : value.length) + 2;
        byte[] nodeBytes = allocate(nameSize + labelSize + valueSize + 1, this.writePos);
        nodeBytes[0] = 10;
        StringUtil.putBytes(nodeBytes, this.writePos[0], name);
        this.writePos[0] += nameSize;
        StringUtil.putBytes(nodeBytes, this.writePos[0], label);
        this.writePos[0] += labelSize;
        StringUtil.putBytes(nodeBytes, this.writePos[0], value);
        this.writePos[0] += valueSize;
        nodeBytes[this.writePos[0]++] = (byte) entryFlags;
        addToList(kind, nodeBytes);
    }

    public final void addOption(String name, String label, boolean selected) {
        appendOption(0, StringUtil.toBytes(name), StringUtil.toBytes(label), null, selected);
    }

    /**
     * Ends the open select: writes how many entries were added to its form list after it, then
     * records which options carry flag 32. A single select keeps the last selected option, met
     * first when scanning backwards, and records 0, the first option, when none is selected. A
     * multiple select keeps all: options 0 to 3 with 1 and 3 selected collect [3, 1], reversed to
     * [1, 3]. If the select is no longer the cursor's last child nothing is stored and
     * pendingIndex stays set.
     */
    public final void closeRange(int formId) {
        if (this.pendingIndex != -1) {
            Vector form = this.controller.getFormAt(formId);
            int charCount = form.size() - this.pendingIndex;
            byte[] startNode = (byte[]) this.cursor.children[this.cursor.childCount - 1];
            if (startNode[0] != 9) {
                return;
            }
            StringUtil.putShort(startNode, startNode.length - 2, (short) charCount);
            boolean multiple = StringUtil.hasBit((byte) PageController.getFieldFlags(startNode), 8);
            char[] indices = new char[multiple ? charCount : 1];
            int i = form.size() - 1;
            int j = 0;
            for (; i >= this.pendingIndex; i--) {
                byte[] node = (byte[]) form.elementAt(i);
                // Mask 32 is the selected bit appendOption packs.
                if (node[0] == 10 && StringUtil.hasBit((byte) LayoutNode.readField(node, optionLayout, 3), 32)) {
                    if (!multiple) {
                        indices[0] = (char) (i - this.pendingIndex);
                        break;
                    }
                    indices[j++] = (char) (i - this.pendingIndex);
                }
            }
            if (multiple) {
                char[] newIndices = new char[j];
                for (int k = 0; k < j; k++) { newIndices[k] = indices[j - 1 - k]; }  // in the order of the options
                indices = newIndices;
            }
            short index = (short) PageController.getValueIndex(startNode);
            this.controller.storeFieldValue(index, indices, 0);
            this.pendingIndex = -1;
        }
    }

    public final void appendFlagged(int kind, byte[] name, byte[] label, byte[] group, int boxWidth, int boxHeight, int value, boolean disabled, boolean autoSubmit, boolean flag2) {
        appendButtonBytes(kind, name, label, group, boxWidth, boxHeight, value, packFlags(disabled, autoSubmit, flag2, false, false, false));
    }

    /**
     * Button sized to its text plus 10 px, using the width of Strings.get(43) for empty text;
     * height is font height + 6.
     */
    public final void appendNamedLine(int kind, String name, String text, int font) {
        int textWidth = StringUtil.stringWidth(font, text);
        int rows = StringUtil.fontHeight(font);
        rows += 6;
        if (textWidth == 0) {
            textWidth = StringUtil.stringWidth(font, Strings.get(43));
        }
        textWidth += 10;
        appendButtonBytes(kind, StringUtil.toBytes(name), StringUtil.toBytes(null), StringUtil.toBytes(text), textWidth, rows, 1, packFlags(false, false, false, false, false, false));
    }

    public final void appendButton(int kind, int boxWidth, int boxHeight, String name, String label, String group, int value, boolean disabled) {
        appendButtonBytes(kind, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(group), boxWidth, boxHeight, value, packFlags(disabled, false, false, false, false, false));
    }

    /**
     * Button node (type 13) with one value byte, which keeps only the low 8 bits of value.
     */
    private void appendButtonBytes(int kind, byte[] name, byte[] label, byte[] group, int boxWidth, int boxHeight, int value, int entryFlags) {
        storeFields(name, label, entryFlags, this.elementGroups.size());
        setElementGroup(group);
        byte[] nodeBytes = allocate(1, this.writePos);
        nodeBytes[0] = 13;
        LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        nodeBytes[this.writePos[0]++] = (byte) value;
        appendNode(nodeBytes);
        addToList(kind, nodeBytes);
    }

    /**
     * Image input node (type 17) with an empty group; the image id from controller.addImage is
     * stored and returned, and the trailing flag byte stays 0 until markNode sets it.
     */
    public final int appendImageInput(int kind, byte[] name, byte[] label, byte[] key, byte[] extra, int boxWidth, int boxHeight, boolean disabled) {
        int entryFlags = packFlags(disabled, false, false, false, false, false);
        storeFields(name, label, entryFlags, this.elementGroups.size());
        setElementGroup(null);
        byte[] nodeBytes = allocate((extra != null ? extra.length : 0) + 5, this.writePos);
        nodeBytes[0] = 17;
        LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        short id = (short) this.controller.addImage(key, null);
        StringUtil.putShort(nodeBytes, this.writePos[0], id);
        this.writePos[0] += 2;
        StringUtil.putBytes(nodeBytes, this.writePos[0], extra);
        appendNode(nodeBytes);
        addToList(kind, nodeBytes);
        return id;
    }

    public final void appendCheckedBox(int kind, String name, String label, String value) {
        appendCheckbox(kind, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(value), 18, 18, true, false, false, false);
    }

    /**
     * Checkbox node (type 4). The checked state lives as '1' or '0' in the control's element
     * group, not in the node; a missing value becomes the bytes of an empty string.
     */
    public final void appendCheckbox(int kind, byte[] name, byte[] label, byte[] value, int boxWidth, int boxHeight, boolean checked, boolean disabled, boolean autoSubmit, boolean flag2) {
        int entryFlags = packFlags(disabled, autoSubmit, flag2, false, false, false);
        if (value == null || value.length == 0) {
            value = StringUtil.toBytes("");
        }
        storeFields(name, label, entryFlags, this.elementGroups.size());
        addElementGroup(new char[]{checked ? '1' : '0'});
        int valueSize = (value == null ? 0 : value.length) + 2;
        byte[] nodeBytes = allocate(valueSize, this.writePos);
        nodeBytes[0] = 4;
        LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        StringUtil.putBytes(nodeBytes, this.writePos[0], value);
        this.writePos[0] += valueSize;
        appendNode(nodeBytes);
        addToList(kind, nodeBytes);
    }

    public final void addChoice(int kind, String name, String value, boolean checked) {
        appendRadio(kind, StringUtil.toBytes(name), StringUtil.toBytes(null), StringUtil.toBytes(value), 18, 18, checked, false, false, false);
    }

    /**
     * Same layout as appendCheckbox, typed 5.
     */
    public final void appendRadio(int kind, byte[] name, byte[] label, byte[] value, int boxWidth, int boxHeight, boolean checked, boolean disabled, boolean autoSubmit, boolean flag2) {
        int entryFlags = packFlags(disabled, autoSubmit, flag2, false, false, false);
        if (value == null || value.length == 0) {
            value = StringUtil.toBytes("");
        }
        storeFields(name, label, entryFlags, this.elementGroups.size());
        addElementGroup(new char[]{checked ? '1' : '0'});
        int valueSize = (value == null ? 0 : value.length) + 2;
        byte[] nodeBytes = allocate(valueSize, this.writePos);
        nodeBytes[0] = 5;
        LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        StringUtil.putBytes(nodeBytes, this.writePos[0], value);
        this.writePos[0] += valueSize;
        appendNode(nodeBytes);
        addToList(kind, nodeBytes);
    }

    /**
     * Type 26 entry with only name and group; it goes into the form list, not into the tree.
     */
    public final void appendSingle(int kind, byte[] name, byte[] group) {
        storeFields(name, null, 0, this.elementGroups.size());
        setElementGroup(group);
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 26;
        addToList(kind, nodeBytes);
    }

    public final void appendStrings(int kind, String name, String label, String group) {
        appendPlainEntry(StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(group), kind);
    }

    /**
     * Type 18 entry with a zero box, likewise only in the form list.
     */
    public final void appendPlainEntry(byte[] name, byte[] label, byte[] group, int kind) {
        storeFields(name, label, 0, this.elementGroups.size());
        setElementGroup(group);
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 18;
        LayoutNode.packValue(nodeBytes, 5, 0, 0);
        addToList(kind, nodeBytes);
    }

    public final void appendStyled(int kind, String name, String label, String group, byte[] value, String text, int number, int font, int style, int mode) {
        int boxWidth = Math.max(Screen.contentHeight, Screen.screenWidth);
        int boxHeight = StringUtil.fontHeight(font);
        boxHeight += 4;
        appendStyledBytes(kind, StringUtil.toBytes(name), StringUtil.toBytes(label), StringUtil.toBytes(group), value, StringUtil.toBytes(text), number, boxWidth, boxHeight, style, mode);
    }

    /**
     * Type 6 node: mode and style bytes, value and text behind lengths, then number as a 4-byte
     * int; getFieldName and getFieldValue read the last two back.
     */
    public final void appendStyledBytes(int kind, byte[] name, byte[] label, byte[] group, byte[] value, byte[] text, int number, int boxWidth, int boxHeight, int style, int mode) {
        storeFields(name, label, 0, this.elementGroups.size());
        setElementGroup(group);
        int valueSize = (value != null ? value.length : 0) + 2;
        int textSize = (text != null ? text.length : 0) + 2;
        byte[] nodeBytes = allocate(valueSize + textSize + 6, this.writePos);
        nodeBytes[0] = 6;
        LayoutNode.packValue(nodeBytes, 5, boxWidth, boxHeight);
        nodeBytes[this.writePos[0]++] = (byte) mode;
        nodeBytes[this.writePos[0]++] = (byte) style;
        StringUtil.putBytes(nodeBytes, this.writePos[0], value);
        this.writePos[0] += valueSize;
        StringUtil.putBytes(nodeBytes, this.writePos[0], text);
        this.writePos[0] += textSize;
        StringUtil.putInt(nodeBytes, this.writePos[0], number);
        this.writePos[0] += 4;
        appendNode(nodeBytes);
        addToList(kind, nodeBytes);
    }

    /**
     * A prefix wraps the name as "ext:cf:" + prefix + "ext:cf:" + name, the same form beginLink
     * builds from a confirm text. Returns the new form list index.
     */
    public final int findIndexOf(String name, int first, int second, String label, String prefix) {
        if (StringUtil.hasText(prefix)) {
            name = StringUtil.joinStrings("ext:cf:", prefix, "ext:cf:", name);
        }
        return appendLookupBytes(StringUtil.toBytes(name), first, second, StringUtil.toBytes(label), StringUtil.toBytes(null));
    }

    /**
     * Opens a new form list whose slot 0 holds the reference node (type 16) and returns its index,
     * which later controls pass as kind. A null name adds no list, returns 0 and leaves queued
     * fields for the next node, since buildRef returns before allocating. For subtype other than
     * 2, controller.status becomes the hash of the resolved name.
     */
    public final int appendLookupBytes(byte[] name, int first, int second, byte[] label, byte[] extra) {
        byte[] node = buildRef(name, first, second, label, extra);
        if (name == null) {
            return 0;
        }
        Vector newBlock = new Vector();
        newBlock.addElement(node);
        int blockIndex = this.blocks.size();
        this.blocks.addElement(newBlock);
        if (this.subtype != 2) {
            String filename = StringUtil.bytesToString(name);
            String resolved = Url.resolveSmart(this.baseUrl, filename);
            this.controller.status = name == null ? 0 : PageController.urlHash(resolved);
        }
        return blockIndex;
    }

    /**
     * Rebuilds the reference node in slot 0 of list blockIndex; a null name or blockIndex -1
     * changes nothing.
     */
    public final void replaceNode(byte[] name, int first, byte[] label, int blockIndex) {
        byte[] newNode = buildRef(name, first, 0, label, null);
        if (name == null || blockIndex == -1) {
            return;
        }
        ((Vector) this.blocks.elementAt(blockIndex)).setElementAt(newNode, 0);
    }

    /**
     * Payload as formLayout reads it: name, label and extra behind lengths, then second and first
     * as single bytes in that order.
     */
    private byte[] buildRef(byte[] name, int first, int second, byte[] label, byte[] extra) {
        if (name == null) {
            return null;
        }
        int nameSize = name.length + 2;
        int labelSize = (label != null ? label.length : 0) + 2;
        int extraSize = (extra != null ? extra.length : 0) + 2;
        byte[] nodeBytes = allocate(nameSize + labelSize + extraSize + 2, this.writePos);
        nodeBytes[0] = 16;
        StringUtil.putBytes(nodeBytes, this.writePos[0], name);
        this.writePos[0] += nameSize;
        StringUtil.putBytes(nodeBytes, this.writePos[0], label);
        this.writePos[0] += labelSize;
        StringUtil.putBytes(nodeBytes, this.writePos[0], extra);
        this.writePos[0] += extraSize;
        nodeBytes[this.writePos[0]++] = (byte) second;
        nodeBytes[this.writePos[0]++] = (byte) first;
        return nodeBytes;
    }

    /**
     * Appends to form list idx, a negative idx meaning list 0, and returns the position taken;
     * list 0 starts with a null, so its first real entry gets 1.
     */
    private int addToList(int idx, byte[] nodeBytes) {
        if (idx < 0) {
            idx = 0;
        }
        Vector blockData = (Vector) this.blocks.elementAt(idx);
        int result = blockData.size();
        blockData.addElement(nodeBytes);
        return result;
    }

    /**
     * The link start is not filed in a form list here, since kind is -1.
     */
    public final void beginLink(String url, String confirm) {
        if (StringUtil.hasText(confirm)) {
            url = StringUtil.joinStrings("ext:cf:", confirm, "ext:cf:", url);
        }
        beginLinkBytes(StringUtil.toBytes(url), null, -1);
    }

    /**
     * A ready tag longer than one byte is used as is; otherwise a link node without the extra byte
     * is built. Its position in the cursor is kept for endLink, and kind > 0 also files it in that
     * form list.
     */
    public final void beginLinkBytes(byte[] url, byte[] tag, int kind) {
        byte[] result = tag != null && tag.length > 1 ? tag : buildLink(url, null, -2);
        appendNode(result);
        this.linkStart = (short) (this.cursor.childCount - 1);
        if (kind > 0) {
            addToList(kind, result);
        }
    }

    /**
     * Type 14 node: target and label behind lengths, two zero bytes, then the extra byte unless
     * extra is -2. Example: a 10-byte target, no label and extra -2 give a payload of 12 + 2 + 2 =
     * 16 bytes.
     */
    public final byte[] buildLink(byte[] name, byte[] label, int extra) {
        byte[] nodeBytes = allocate((name == null ? 0 : name.length) + (label == null ? 0 : label.length) + 6 + (extra == -2 ? 0 : 1), this.writePos);
        nodeBytes[0] = 14;
        StringUtil.putBytes(nodeBytes, this.writePos[0], name);
        this.writePos[0] += (name == null ? 0 : name.length) + 2;
        StringUtil.putBytes(nodeBytes, this.writePos[0], label);
        this.writePos[0] += (label == null ? 0 : label.length) + 2;
        nodeBytes[this.writePos[0]++] = 0;
        nodeBytes[this.writePos[0]++] = 0;
        if (extra != -2) {
            nodeBytes[this.writePos[0]++] = (byte) extra;
        }
        return nodeBytes;
    }

    /**
     * Appends the end node (type 15) and writes the distance between start and end into the end's
     * last byte and the start's byte before last: start at child 4, three text nodes, end at child
     * 8 give 4. Does nothing without an open link.
     */
    public final void endLink() {
        if (this.linkStart != -1) {
            byte[] nodeBytes = allocate(1, this.writePos);
            nodeBytes[0] = 15;
            appendNode(nodeBytes);
            int span = this.cursor.childCount - 1 - this.linkStart;
            byte[] start = (byte[]) this.cursor.children[this.linkStart];
            nodeBytes[nodeBytes.length - 1] = start[start.length - 2] = (byte) span;
            this.linkStart = -1;
        }
    }

    /**
     * Table, row and cell are containers; each becomes the cursor and needs its own closeCurrent.
     */
    public final void appendTable(int value) {
        byte[] nodeBytes = allocate(1, this.writePos);
        nodeBytes[0] = 19;
        nodeBytes[nodeBytes.length - 1] = (byte) value;
        LayoutNode ln = new LayoutNode();
        ln.nodeData = nodeBytes;
        appendNode(ln);
    }

    public final void appendRow() {
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 20;
        LayoutNode ln = new LayoutNode();
        ln.nodeData = nodeBytes;
        appendNode(ln);
    }

    public final void appendCell() {
        appendCell((byte) 0);
    }

    /**
     * span is the cell's only payload byte.
     */
    public final void appendCell(byte span) {
        byte[] nodeBytes = allocate(1, this.writePos);
        nodeBytes[0] = 21;
        nodeBytes[nodeBytes.length - 1] = span;
        LayoutNode ln = new LayoutNode();
        ln.nodeData = nodeBytes;
        appendNode(ln);
    }

    /**
     * Type 12 with a fixed 100 by 1 box.
     */
    public final void appendRule() {
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 12;
        LayoutNode.packValue(nodeBytes, 5, 100, 1);
        appendNode(nodeBytes);
    }

    /**
     * The box is 7/8 of the screen width and 3/4 of the page height: 240 and 320 give 210 and 240.
     */
    public final void appendRefresh(byte[] text) {
        byte[] nodeBytes = allocate((text == null ? 0 : text.length) + 2, this.writePos);
        nodeBytes[0] = 28;
        LayoutNode.packValue(nodeBytes, 5, Screen.screenWidth - (Screen.screenWidth >> 3), this.height - (this.height >> 2));
        StringUtil.putBytes(nodeBytes, this.writePos[0], text);
        appendNode(nodeBytes);
    }

    // Builds a node: 9-byte header, the pending field table, then `size` payload bytes.
    public final byte[] allocate(int size, int[] outPos) {
        // Byte 0 is the type, bytes 1 to 4 the offset (x high 12 bits, y low 20), 5 to 8 the size,
        // 9 and 10 the table length, the table from 11, the payload after it. Example: a queued
        // 3-byte name and a flags byte give byteCount 6 + 2 = 8, so the payload starts at 19.
        int headerSize = this.byteCount + 2;
        int dataStart = headerSize + 9;
        if (outPos != null) {
            outPos[0] = dataStart;
        }
        byte[] bytes = new byte[dataStart + size];
        // The offset gets the 12-bit and 20-bit maxima, the marker isUnplaced looks for until
        // layout places the node.
        LayoutNode.packValue(bytes, 1, 4095, 1048575);
        headerSize -= 2;
        StringUtil.putShort(bytes, 9, (short) headerSize);
        int position = 11;
        // Queued fields are written in ascending id order, each as its id byte followed by its
        // value.
        for (int o = 0; o < this.presentBits.length; o++) {
            if (this.presentBits[o] != 0) {
                for (int m = 0; m < 8; m++) {
                    int field = (o << 3) + m;
                    if (StringUtil.hasBit(this.presentBits[o], 1 << m)) {
                        bytes[position++] = (byte) field;
                        switch (fieldSizes[(o << 3) + m]) {
                            case 5:
                                StringUtil.putShort(bytes, position, (short) this.chunkData[field].length);
                                position += 2;
                                System.arraycopy(this.chunkData[field], 0, bytes, position, this.chunkData[field].length);
                                position += this.chunkData[field].length;
                                break;
                            default:
                                bytes[position++] = this.chunkData[field][0];
                                if (1 != fieldSizes[field]) {
                                    bytes[position++] = this.chunkData[field][1];
                                    if (2 != fieldSizes[field]) {
                                        bytes[position++] = this.chunkData[field][2];
                                        if (3 != fieldSizes[field]) {
                                            bytes[position++] = this.chunkData[field][3];
                                            if (4 == fieldSizes[field]) {
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Queued fields belong to this node only, so callers queue them right before allocating.
        for (int n = 0; n < this.presentBits.length; n++) {
            this.presentBits[n] = 0;
        }
        this.byteCount = 0;
        return bytes;
    }

    /**
     * Queues name (20) and label (21) only when present, flags (22) as one byte and the group
     * index (24) as a short.
     */
    private void storeFields(byte[] name, byte[] label, int entryFlags, int groupIndex) {
        putOptional(20, name);
        putOptional(21, label);
        storeField(22, entryFlags, null);
        storeField(24, groupIndex, null);
    }

    private void putOptional(int field, byte[] value) {
        if (value != null) {
            storeField(field, 0, value);
        }
    }

    /**
     * Marks the field queued and adds its id byte and value bytes to byteCount. Fixed-width values
     * are kept big-endian in reused buffers; a string field keeps the caller's array itself, so
     * its contents must stay as they are until allocate copies them.
     */
    private void storeField(int field, int value, byte[] data) {
        this.presentBits[field >> 3] |= 1 << (field & 7);
        this.byteCount++;
        switch (fieldSizes[field]) {
            case 1:
                if (this.chunkData[field] == null) {
                    this.chunkData[field] = new byte[1];
                }
                this.chunkData[field][0] = (byte) value;
                this.byteCount++;
                return;
            case 2:
                if (this.chunkData[field] == null) {
                    this.chunkData[field] = new byte[2];
                }
                this.chunkData[field][0] = (byte) (value >> 8);
                this.chunkData[field][1] = (byte) value;
                this.byteCount += 2;
                return;
            case 3:
                if (this.chunkData[field] == null) {
                    this.chunkData[field] = new byte[3];
                }
                this.chunkData[field][0] = (byte) (value >> 16);
                this.chunkData[field][1] = (byte) (value >> 8);
                this.chunkData[field][2] = (byte) value;
                this.byteCount += 3;
                return;
            case 4:
                if (this.chunkData[field] == null) {
                    this.chunkData[field] = new byte[4];
                }
                this.chunkData[field][0] = (byte) (value >> 24);
                this.chunkData[field][1] = (byte) (value >> 16);
                this.chunkData[field][2] = (byte) (value >> 8);
                this.chunkData[field][3] = (byte) value;
                this.byteCount += 4;
                return;
            case 5:
                this.chunkData[field] = data;
                this.byteCount += 2 + data.length;
                break;
            default:
                break;
        }
    }

    public final boolean scrollPages(int dx, int dy) {
        return this.controller.scrollPages(dx, dy);
    }

    public final void jumpTopOrBottom() {
        this.controller.jumpTopOrBottom();
    }

    /**
     * Sets the focus after a change. With jump, searches mask -291045125096578320 from the view
     * rectangle with -steps and takes wherever the search leaves p and i; otherwise refocuses the
     * candidate (searchMode 0) or the child found by lookupKey, but only when it overlaps the view
     * at scrollX, scrollY.
     */
    public final boolean resolveWith(boolean jump, int steps) {
        boolean found = false;
        if (jump && steps != 0) {
            LayoutNode[] p = {this.root};
            int[] i = {-1};
            this.controller.findElement(this.root, -291045125096578320L, new int[]{this.left, this.top, this.width, this.height}, p, i, -steps);
            this.matchNode = p[0];
            this.matchIndex = i[0];
            found = true;
        } else if (this.searchMode == 0) {
            if (matchesRegion(this.candidateNode, this.candidateIndex, this.scrollX, this.scrollY, this.width, this.height, 0)) {
                this.matchNode = this.savedNode = this.candidateNode;
                this.matchIndex = this.savedMatchIndex = this.candidateIndex;
                found = true;
            }
        } else if (this.lookupNode != null && this.lookupKey != null) {
            int idx = this.lookupNode.indexOfChild(this.lookupKey);
            if (matchesRegion(this.lookupNode, idx, this.scrollX, this.scrollY, this.width, this.height, 0)) {
                this.matchNode = this.lookupNode;
                this.matchIndex = idx;
                found = true;
            }
        }
        return found;
    }

    public final boolean scrollTo(int x, int y) {
        return this.controller.scrollTo(x, y);
    }

    public final boolean scrollBy(int dx, int dy) {
        return this.controller.scrollBy(dx, dy);
    }

    public final int moveFocus(int direction, int sameColumn, int[] keyState) {
        return this.controller.moveFocus(direction, sameColumn, keyState);
    }

    public final int activateFocused() {
        return this.controller.activateFocused();
    }

    public final int moveCursor(int key, int mode, int[] keyState) {
        return this.controller.moveCursor(key, mode, keyState);
    }

    public final boolean turnPages(int count) {
        return this.controller.turnPages(count);
    }

    public final int scrollPaged(int direction, int key, int dx, int dy, int[] keyState) {
        return this.controller.scrollPaged(direction, key, dx, dy, keyState);
    }

    /**
     * An empty title reads as null.
     */
    public final String getTitle() {
        if (this.title != null && this.title.length > 0) {
            return new String(this.title);
        }
        return null;
    }

    /**
     * Null or empty text keeps the previous title.
     */
    public final void setTitle(String s) {
        if (StringUtil.hasText(s)) {
            this.title = s.toCharArray();
        }
    }

    public final void setTitleBytes(byte[] b) {
        if (b != null) {
            setTitle(StringUtil.bytesToString(b));
        }
    }

    public final void setCursorBounds(int x, int y, int boundsWidth, int boundsHeight) {
        if (this.cursor == null) {
            return;
        }
        LayoutNode.setBounds(this.cursor.nodeData, x, y, boundsWidth, boundsHeight);
    }

    /**
     * The parsed style becomes queued field 0 of whichever node is allocated next.
     */
    public final void addTextOp(String s) {
        LayoutBlock newScript = new LayoutBlock();
        newScript.applyStyle(null, s);
        appendScript(newScript);
    }

    public final void setLastChildBounds(int x, int y, int boundsWidth, int boundsHeight) {
        if (this.cursor != null && this.cursor.childCount != 0) {
            LayoutNode.setBounds((byte[]) this.cursor.children[this.cursor.childCount - 1], x, y, boundsWidth, boundsHeight);
        }
    }

    /**
     * Keeps the root's width and replaces only the low 20-bit height.
     */
    public final void setRootHeight(int rootHeight) {
        if (this.root != null) {
            LayoutNode.packValue(this.root.nodeData, 5, LayoutNode.unpackHigh12(this.root.nodeData, 5), rootHeight);
        }
    }

    public final void appendSpacer() {
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 23;
        appendNode(nodeBytes);
    }

    public final void appendDivider() {
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 22;
        appendNode(nodeBytes);
    }

    /**
     * x and y keep only their low 8 bits.
     */
    public final void appendRegion(int kind, int x, int y, byte[] region) {
        byte[] nodeBytes = allocate(4 + (region != null ? region.length : 0) + 2, this.writePos);
        nodeBytes[0] = 24;
        int i = this.writePos[0];
        StringUtil.putShort(nodeBytes, i, (short) kind);
        i += 2;
        nodeBytes[i++] = (byte) x;
        nodeBytes[i++] = (byte) y;
        StringUtil.putBytes(nodeBytes, i, region);
        appendNode(nodeBytes);
    }

    /**
     * Bit test of type against a 64-bit mask; Java uses only the low six bits of a long shift
     * count. The mask is complemented, so every type outside its listed bits passes.
     */
    public static boolean isKindA(int type) {
        if ((1L << type & ~0x1ffff4f84cd04L) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isKindB(int type) {
        if ((1L << type & ~0x1ffff4dc5cc00L) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isKindC(int type) {
        if ((1L << type & 0xfbf60000310262f0L) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0x20008 has bits 3 and 17: the types appendTaggedFull and appendImageInput write, which
     * is why markNode picks imageLayout for 3 and imageInputLayout otherwise.
     */
    public static boolean isKindD(int type) {
        if ((1L << type & 0x20008L) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Only type 0, the text node appendChars writes.
     */
    public static boolean isKindE(int type) {
        if ((1L << type & 1L) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Sets mask 2 in the trailing flag byte (field 2) of an image or image input node; the & 0xff
     * keeps the read byte unsigned.
     */
    public static void markNode(byte[] data) {
        if (data != null && isKindD(data[0])) {
            LayoutNode.writeField(data, data[0] == 3 ? imageLayout : imageInputLayout, 2, LayoutNode.readField(data, data[0] == 3 ? imageLayout : imageInputLayout, 2) & 0xff | 2);
        }
    }

    /**
     * Any failure, such as null data, reads as 0.
     */
    public static int readFlags(byte[] nodeData) {
        try {
            return LayoutNode.readField(nodeData, nodeData[0] == 3 ? imageLayout : imageInputLayout, 2);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isKindF(int type) {
        if ((1L << type & 0x1040000000026000L) != 0L) {
            return true;
        }
        return false;
    }

    public static boolean isKindG(int type) {
        if ((1L << type & 0x2050000000000030L) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * The byte-node types whose form list place writeNode records and readNode restores.
     */
    private static boolean isKindH(int type) {
        if ((1L << type & 0x26bf0L) != 0L) {
            return true;
        }
        return false;
    }

    public final boolean isEditable() {
        return StringUtil.hasBit(this.stateFlags, 1);
    }

    /**
     * More than one entry is needed.
     */
    public final boolean hasChildren() {
        if (this.children != null && this.children.size() > 1) {
            return true;
        }
        return false;
    }

    public final boolean hasListener() {
        if (StringUtil.hasBit(this.stateFlags, 2) && this.listener != null) {
            return true;
        }
        return false;
    }

    /**
     * Needs a root whose offset no longer holds allocate's unplaced marker.
     */
    public final boolean isLaidOut() {
        if (this.root != null && this.root.nodeData != null && !isUnplaced(this.root.nodeData)) {
            return true;
        }
        return false;
    }

    /**
     * Either half of the marker alone counts as unplaced.
     */
    public static final boolean isUnplaced(byte[] nodeData) {
        if (LayoutNode.unpackHigh12(nodeData, 1) != 4095 && LayoutNode.unpackLow20(nodeData, 1) != 1048575) {
            return false;
        }
        return true;
    }

    /**
     * Stores new value text for the focused control through its value index; needs a focused item.
     */
    public final void setCursorChars(char[] ch) {
        short index = (short) PageController.getValueIndex(getCursorBytes());
        this.controller.setFieldValue(index, ch);
    }

    private void setElementGroup(byte[] bytes) {
        addElementGroup(StringUtil.bytesToString(bytes).toCharArray());
    }

    /**
     * Slot 1 of each entry stays null here.
     */
    private void addElementGroup(char[] ch) {
        char[][] group = new char[2][];
        group[0] = ch;
        this.elementGroups.addElement(group);
    }

    /**
     * Null when nothing is focused or the index has gone out of range.
     */
    public final byte[] getCursorBytes() {
        if (this.matchNode != null && this.matchIndex >= 0 && this.matchIndex < this.matchNode.childCount) {
            return getNodeData(this.matchNode, this.matchIndex);
        }
        return null;
    }

    public final void beginGroup(int id, int groupFlags) {
        openGroup(id, groupFlags);
    }

    /**
     * Runs once (closeFlags mask 1) and not while flag bit 9 is set. Image values are nulled in
     * place, so valueBytes keeps its size and image ids still index it, while hasImage starts
     * answering false. Returns true when there was anything to drop.
     */
    public final boolean releaseValues() {
        if (!StringUtil.hasBit(this.closeFlags, 1) && !isBitSet(9)) {
            this.closeFlags |= 1;
            this.version = -1;
            boolean released = false;
            if (this.valueBytes != null) {
                int size;
                if ((size = this.valueBytes.size()) > 0) {
                    released = true;
                }
                for (int i = 0; i < size; i++) {
                    this.valueBytes.setElementAt(null, i);
                }
            }
            if (this.photos != null) {
                this.photos.removeAllElements();
                this.photos = null;
                released = true;
            }
            return released;
        }
        return false;
    }

    public final boolean closeStore() {
        return closeStoreWith(false);
    }

    /**
     * Runs once (closeFlags mask 2); bit 9 blocks it unless forced. Afterwards the side tables are
     * null, so reset must run before anything is appended again.
     */
    public final boolean closeStoreWith(boolean force) {
        if (!StringUtil.hasBit(this.closeFlags, 2) && (!isBitSet(9) || force)) {
            clearAll();
            this.closeFlags |= 2;
            return true;
        }
        return false;
    }

    /**
     * Frees the tree and every side table, puts view and focus state back to their initial values
     * and clears options, which ends any open recording. kind, subtype, flags and url are kept;
     * the store is emptied, not dropped.
     */
    private void clearAll() {
        storeRoot(this.root);
        this.root = null;
        this.fontFace = StringUtil.defaultFontFace();
        if (this.strings != null) {
            this.strings.removeAllElements();
            this.strings = null;
        }
        if (this.byteArrays != null) {
            this.byteArrays.removeAllElements();
            this.byteArrays = null;
        }
        if (this.controller != null) {
            this.controller = null;
        }
        if (this.keyBytes != null) {
            this.keyBytes.removeAllElements();
            this.keyBytes = null;
        }
        if (this.valueBytes != null) {
            this.valueBytes.removeAllElements();
            this.valueBytes = null;
        }
        if (this.pendingObjects != null) {
            this.pendingObjects.removeAllElements();
            this.pendingObjects = null;
        }
        this.scrollX = 0;
        this.scrollY = 0;
        this.left = 0;
        this.top = 0;
        this.cursorX = 20;
        this.cursorY = 0;
        this.descent = 20;
        this.indent = 0;
        this.hitState = 104;
        this.focusState = 104;
        this.pageTop = 0;
        this.pageOffset = 0;
        this.edgeState = 0;
        this.viewOrigin = 0;
        this.viewEnd = 0;
        this.savedPosition = 0;
        this.viewOriginX = 0;
        this.scale = 256;
        this.fullScale = 256;
        this.direction = 0;
        this.encoding = 1;
        this.encoding = 1;
        if (this.photos != null) {
            this.photos.removeAllElements();
            this.photos = null;
        }
        this.options = 0;
        this.title = null;
        this.cursor = null;
        this.linkStart = -1;
        this.pendingIndex = -1;
        if (this.elementGroups != null) {
            this.elementGroups.removeAllElements();
            this.elementGroups = null;
        }
        if (this.blocks != null) {
            this.blocks.removeAllElements();
            this.blocks = null;
        }
        if (this.recordItems != null) {
            this.recordItems.removeAllElements();
            this.recordItems = null;
        }
        if (this.recordRefs != null) {
            this.recordRefs.removeAllElements();
            this.recordRefs = null;
        }
        this.writePos = null;
        this.matchNode = null;
        this.matchIndex = -1;
        this.savedNode = null;
        this.savedMatchIndex = -1;
        this.headerMode = 1;
        this.footerMode = 1;
        this.stateFlags = 0;
        if (this.children != null) {
            this.children.removeAllElements();
            this.children = null;
        }
        this.pendingKind = 0;
        this.cornerStyle = 3;
        this.alignment = 0;
        this.explicitType = -1;
        this.markFlags = 0;
        this.version = -1;
        if (this.pendingGroups != null) {
            this.pendingGroups.removeAllElements();
            this.pendingGroups = null;
        }
        this.dirty = false;
        this.lookupKey = null;
        this.lookupNode = null;
        this.anchorIndex = -1;
        this.anchorNode = null;
        this.searchMode = -1;
        this.blockLimit = defaultLimit;
        if (this.store != null) {
            this.store.clear();
        }
        DeviceProfile.runGarbageCollector();
    }

    /**
     * Dismantles the tree depth first, dropping each node's data and child array.
     */
    private void storeRoot(LayoutNode node) {
        if (node == null) {
            return;
        }
        node.nodeData = null;
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] instanceof LayoutNode) {
                storeRoot((LayoutNode) node.children[i]);
            } else {
                node.children[i] = null;
            }
        }
        node.childCount = 0;
        node.children = null;
    }

    /**
     * Runs once (closeFlags mask 4) and not while bit 9 is set; besides clearAll it drops request,
     * url and the store, after which appendScript and flushNodes do nothing.
     */
    public final void dispose() {
        if (!StringUtil.hasBit(this.closeFlags, 4) && !isBitSet(9)) {
            this.closeFlags |= 4;
            clearAll();
            this.request = null;
            this.url = null;
            if (this.store != null) {
                this.store.clear();
                this.store = null;
            }
        }
    }

    public final void setUrl(String url) {
        if (url == null) {
            return;
        }
        this.url = url;
        this.parsedUrl = new Url(url);
        this.baseUrl = StringUtil.concat(this.parsedUrl.scheme, "://", this.parsedUrl.authority);
        if (url != null && url.startsWith("https://")) {
            enableBit(12);
            return;
        }
        disableBit(12);
    }

    /**
     * Group container (type 25): id as a short and one flag byte; it stays the cursor until
     * endGroup.
     */
    public final void openGroup(int id, int groupFlags) {
        byte[] nodeBytes = allocate(3, this.writePos);
        nodeBytes[0] = 25;
        int i = this.writePos[0];
        StringUtil.putShort(nodeBytes, i, (short) id);
        i += 2;
        nodeBytes[i] = (byte) groupFlags;
        LayoutNode ln = new LayoutNode();
        ln.nodeData = nodeBytes;
        appendNode(ln);
    }

    public final void endGroup() {
        closeCurrent();
    }

    public final boolean hasMarkOne() {
        return StringUtil.hasBit(this.markFlags, 1);
    }

    public final boolean hasMarkTwo() {
        return StringUtil.hasBit(this.markFlags, 2);
    }

    public final boolean hasMarkFour() {
        return StringUtil.hasBit(this.markFlags, 4);
    }

    public final boolean isTypeZero() {
        if (this.kind == 0) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOne() {
        if (this.kind == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwo() {
        if (this.kind == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOneThree() {
        if (this.kind == 1 && this.subtype == 3) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOneOne() {
        if (this.kind == 1 && this.subtype == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOneTwo() {
        if (this.kind == 1 && this.subtype == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwoThree() {
        if (this.kind == 2 && this.subtype == 3) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwoTwo() {
        if (this.kind == 2 && this.subtype == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwoFour() {
        if (this.kind == 2 && this.subtype == 4) {
            return true;
        }
        return false;
    }

    public final boolean isModeZero() {
        if (this.mode == 0) {
            return true;
        }
        return false;
    }

    public final boolean isFlag8() {
        return StringUtil.hasBit(this.stateFlags, 8);
    }

    /**
     * Slot 9 of request holds an int array whose first entry is the load mode; without a request
     * nothing is stored.
     */
    public final void setLoadMode(int value) {
        if (this.request != null) {
            ((int[]) this.request[9])[0] = value;
        }
    }

    /**
     * 0 when there is no request or slot 9 is not a usable int array.
     */
    public final int getLoadMode() {
        int value = 0;
        try {
            if (this.request != null) {
                value = ((int[]) this.request[9])[0];
            }
        } catch (Exception e) {
        }
        return value;
    }

    public final void setMode(int value) {
        this.mode = (byte) value;
    }

    public final boolean hasMarkEight() {
        return StringUtil.hasBit(this.markFlags, 8);
    }

    // page kind: chooses the load mode and what a link or form sends (PageController.buildRequestFor, createRequestWithMode)
    public final boolean isLocal() {
        // made on the phone (internal ext pages, files): links go through the proxy without the page's values
        return this.url == null || this.url.startsWith("ext") || this.url.startsWith("file:");
    }

    public final boolean isScripted() {
        // kept by the proxy (load mode 0 makes kind 1, PageController.sessionForTarget): links send all values and clientAction
        return this.kind == 1;
    }

    public final boolean expandsVariables() {
        // WML: $(name) in links and postfields is taken from Document.registry
        return this.subtype == 2;
    }

    public final boolean isTemplate() {
        return false; // a page whose links and values hold variables but that sends no clientAction; nothing marks one yet
    }

    public final boolean isExtended() {
        // WML <go>: sends only its postfields (collect mode 3), with their variables expanded
        return this.subtype == 2;
    }

    public final boolean wrapsFocus() {
        return false; // focus stops at the ends of the page; nothing in the code asks for wrapping
    }

    public final boolean isCancelled() {
        return StringUtil.hasBit(this.closeFlags, 4); // dispose() dropped the page
    }

    public final boolean isDone() {
        return StringUtil.hasBit(this.closeFlags, 2); // closeStore() cleared its content
    }

    public final boolean isPageMode() {
        return false; // reading a page at a time; nothing in the code turns it on
    }

    public final boolean isPaged() {
        // Example: 16 px lines and a 300 px view give a page of 288, so only content taller than
        // that is paged.
        return isPageMode() && this.baseHeight > pageHeight(this.height);
    }

    public final int pageHeight(int viewHeight) {
        // the whole lines that fit in the view
        int lineHeight = Math.max(1, StringUtil.fontHeight(this.fontFace));
        // Example: 16 px lines and a 300 px view give 300 - 12 = 288; a view shorter than one line
        // still gets one line, and the max with 1 keeps a zero font height from dividing by zero.
        return Math.max(lineHeight, viewHeight - viewHeight % lineHeight);
    }

    public final int partialLine(int viewHeight) {
        // the part of the line cut by the bottom of the view (lines counted from pageTop)
        int lineHeight = Math.max(1, StringUtil.fontHeight(this.fontFace));
        // Example: top 505, view 300, pageTop 480 and 16 px lines give (505 + 300 - 480) % 16 = 5
        // px of a cut line.
        return Math.max(0, this.top + viewHeight - this.pageTop) % lineHeight;
    }

    public final int alignToLine(int dy) {
        // the position dy below the top of the view, moved up to the start of its line
        int lineHeight = Math.max(1, StringUtil.fontHeight(this.fontFace));
        int y = Math.max(this.pageTop, this.top + dy);
        // Example: pageTop 0, top 100, dy 37 and 16 px lines give y = 137, minus 137 % 16 = 9, so
        // 128.
        return y - (y - this.pageTop) % lineHeight;
    }

    /**
     * Counts value slots, including those releaseValues has nulled.
     */
    public final int getImageCount() {
        if (this.valueBytes != null) {
            return this.valueBytes.size();
        }
        return 0;
    }

    /**
     * Command node (type 27) holding the command bytes; commands starting with "ucfocus|" are not
     * stored.
     */
    public final void appendRaw(String command) {
        if (StringUtil.hasText(command)) {
            if (command.startsWith("ucfocus|")) {
                return;
            }
            byte[] bytes = StringUtil.toBytes(command);
            byte[] nodeBytes = allocate(bytes.length + 2, this.writePos);
            nodeBytes[0] = 27;
            StringUtil.putBytes(nodeBytes, this.writePos[0], bytes);
            appendNode(nodeBytes);
        }
    }

    /**
     * The style block is queued first so it lands in the header of the 12 by 12 icon node (type
     * 31) allocated next.
     */
    public final void appendIcon() {
        LayoutBlock script = new LayoutBlock();
        script.set(7, 115, (byte) 16);
        appendScript(script);
        byte[] nodeBytes = allocate(0, this.writePos);
        nodeBytes[0] = 31;
        LayoutNode.packValue(nodeBytes, 5, 12, 12);
        appendNode(nodeBytes);
    }

    /**
     * Leaves pendingObjects out; it must be read back with readFrom, because the two sides must
     * agree on that choice.
     */
    public final void writeTo(DataOutputStream dos) {
        writeState(dos, false);
    }

    public final void readFrom(DataInputStream dis) {
        readState(dis, false);
    }

    /**
     * Each entry becomes a tag byte and its data: -2 for an Integer, 62 for an Object[] (slots 1
     * and 2), 60 for a long[] (slot 1 as int, slot 2 as byte), -1 for null or any other object.
     * Slot 0 of an Object[] is not written; readNode fills it again.
     */
    private void writeChildren(DataOutputStream dos) throws IOException {
        int count = this.pendingObjects == null ? 0 : this.pendingObjects.size();
        dos.writeInt(count);
        for (int i = 0; i < count; i++) {
            Object o = this.pendingObjects.elementAt(i);
            if (o != null) {
                if (o instanceof Integer) {
                    dos.writeByte(-2);
                    dos.writeInt((Integer) o);
                    continue;
                }
                if (o instanceof Object[]) {
                    Object[] child = (Object[]) o;
                    dos.writeByte(62);
                    dos.writeInt((Integer) child[1]);
                    dos.writeUTF((String) child[2]);
                    continue;
                }
                if (o instanceof long[]) {
                    long[] stamp = (long[]) o;
                    dos.writeByte(60);
                    dos.writeInt((int) stamp[1]);
                    dos.writeByte((byte) (int) stamp[2]);
                    continue;
                }
            }
            dos.writeByte(-1);
        }
    }

    /**
     * Existing entries are replaced only when the stream has some. long[] entries are rebuilt with
     * the current time and a stamp that config recomputes from index and attribute; Object[]
     * entries get slot 0 later from readNode.
     */
    private void readChildren(DataInputStream dis) throws IOException {
        int count;
        if ((count = dis.readInt()) > 0 && this.pendingObjects.size() > 0) {
            this.pendingObjects.removeAllElements();
        }
        for (int i = 0; i < count; i++) {
            Config config = Screen.getScreen().config;
            Object obj;
            switch (dis.readByte()) {
                case -2:
                    obj = new Integer(dis.readInt());
                    break;
                case 60: {
                    int index = dis.readInt();
                    byte attr = dis.readByte();
                    obj = new long[]{System.currentTimeMillis(), index, config.resolveStamp(index, attr), 60L};
                    break;
                }
                case 62:
                    obj = new Object[]{null, new Integer(dis.readInt()), dis.readUTF(), new Byte((byte) 62)};
                    break;
                default:
                    obj = null;
                    break;
            }
            this.pendingObjects.addElement(obj);
        }
    }

    /**
     * Writes the page in one fixed order that readState mirrors field for field: header (empty
     * name, format byte 3, byte 1, version text, ten -1 bytes), url and load-state ints, kind,
     * subtype, flags, font, the side tables, the tree, sizes, title and state bytes, and last the
     * store. Any IOException comes out unchecked through rethrow.
     */
    public final void writeState(DataOutputStream dos, boolean includeObjects) {
        try {
            dos.writeUTF("");
            dos.writeByte(3);
            dos.writeByte(1);
            dos.writeUTF(Screen.versionString);
            for (int i = 0; i < 10; i++) {
                dos.writeByte(-1);
            }
            dos.writeUTF(this.url == null ? "" : this.url);
            int[] attributeValues = null;
            if (this.request != null && this.request[9] != null && this.request[9] instanceof int[]) {
                attributeValues = (int[]) this.request[9];
            }
            writeInts(dos, attributeValues);
            dos.writeByte(this.kind);
            dos.writeByte(this.subtype);
            dos.writeInt(this.flags);
            dos.writeByte(this.fontFace);
            Vector v = this.strings;
            int size = v == null ? 0 : v.size();
            dos.writeInt(size);
            if (size > 0) {
                dos.writeByte(2);
                for (int i = 0; i < size; i++) {
                    Object o;
                    if ((o = v.elementAt(i)) != null && o instanceof char[]) {
                        writeChars(dos, (char[]) o);
                    } else {
                        writeChars(dos, null);
                    }
                }
            }
            v = this.byteArrays;
            size = v == null ? 0 : v.size();
            dos.writeInt(size);
            if (size > 0) {
                dos.writeByte(3);
                for (int i = 0; i < size; i++) {
                    Object o;
                    if ((o = v.elementAt(i)) != null && o instanceof byte[][]) {
                        writeByteMatrix(dos, (byte[][]) o);
                    } else {
                        writeByteMatrix(dos, null);
                    }
                }
            }
            writeVectorBytes(dos, this.keyBytes);
            writeVectorBytes(dos, this.valueBytes);
            // Form lists keep only reference (16) and option (10) nodes; other entries are written
            // as null, and the tree records the place of nodes of the isKindH types so readNode
            // can put them back.
            v = this.blocks;
            size = v == null ? 0 : v.size();
            Vector nodeVector = new Vector(size);
            for (int i = 0; i < size; i++) {
                Vector tmp = new Vector();
                Vector src = (Vector) v.elementAt(i);
                for (int j = 0; src != null && j < src.size(); j++) {
                    byte[] node;
                    if ((node = (byte[]) src.elementAt(j)) != null && (node[0] == 16 || node[0] == 10)) {
                        tmp.addElement(node);
                    } else {
                        tmp.addElement(null);
                    }
                }
                nodeVector.addElement(tmp);
            }
            writeNodes(dos, nodeVector);
            if (includeObjects) {
                writeChildren(dos);
            }
            writeGroups(dos, this.elementGroups);
            writeNode(dos, this.root);
            dos.writeInt(this.initialWidth);
            dos.writeInt(this.baseHeight);
            writeChars(dos, this.title);
            dos.writeByte(this.closeFlags);
            dos.writeByte(this.stateFlags);
            dos.writeInt(this.explicitType);
            dos.writeByte(this.markFlags);
            dos.writeBoolean(this.dirty);
            dos.writeShort(this.version);
            this.store.write(dos);
            return;
        } catch (Exception ex) {
            throw rethrow(ex);
        }
    }

    /**
     * init(0, 0) gives fresh side tables first, which the stream then replaces. A format byte
     * other than 3 yields a one-line page holding Strings.get(545) instead. includeObjects must
     * match the writer, since nothing in the stream says whether pendingObjects were written.
     */
    public final void readState(DataInputStream dis, boolean includeObjects) {
        try {
            init(0, 0);
            dis.readUTF();
            if (dis.readByte() != 3) {
                startRecording();
                appendSeparator();
                appendString(Strings.get(545));
                closeCurrent();
                stopRecording();
                return;
            }
            this.root = new LayoutNode();
            dis.readByte();
            dis.readUTF();
            for (int i = 0; i < 10; i++) {
                dis.readByte();
            }
            setUrl(dis.readUTF());
            // request gets twelve slots when none exist; slot 0 takes the url and slot 9 the saved
            // ints.
            if (this.request == null) {
                this.request = new Object[12];
            }
            this.request[0] = this.url;
            this.request[9] = readInts(dis);
            this.kind = dis.readByte();
            this.subtype = dis.readByte();
            this.flags = dis.readInt();
            this.fontFace = dis.readByte();
            Vector v = null;
            int size = dis.readInt();
            if (size > 0) {
                v = new Vector(size);
                if (dis.readByte() == 2) {
                    for (int i = 0; i < size; i++) {
                        v.addElement(readChars(dis));
                    }
                }
            }
            this.strings = v;
            this.byteArrays = readByteMatrices(dis);
            this.keyBytes = readVectorBytes(dis);
            this.valueBytes = readVectorBytes(dis);
            this.blocks = readNodes(dis);
            // pendingObjects are read before the tree so readNode can store the containers of type
            // 62 nodes into them.
            if (includeObjects) {
                readChildren(dis);
            }
            this.elementGroups = readGroups(dis);
            readNode(dis, this.root);
            this.initialWidth = (short) dis.readInt();
            this.baseHeight = dis.readInt();
            this.title = readChars(dis);
            this.closeFlags = dis.readByte();
            this.stateFlags = dis.readByte();
            this.explicitType = dis.readInt();
            this.markFlags = dis.readByte();
            this.dirty = dis.readBoolean();
            this.version = dis.readShort();
            this.store.read(dis);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Preorder: child count, own data, then per child either marker 0 with its bytes (and, for
     * isKindH types, its form list and position, reference nodes using position 0) or marker 1
     * followed by the child container.
     */
    private void writeNode(DataOutputStream dos, LayoutNode node) throws IOException {
        dos.writeShort(node.childCount);
        writeBytes(dos, node.nodeData);
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] instanceof byte[]) {
                dos.writeByte(0);
                writeBytes(dos, (byte[]) node.children[i]);
                if (isKindH(((byte[]) node.children[i])[0])) {
                    byte[] item = (byte[]) node.children[i];
                    int[] location = {-1, -1};
                    int formIndex = this.controller.indexOfForm(item);
                    location[0] = formIndex;
                    if (item[0] == 16) {
                        location[1] = 0;
                    } else if (formIndex >= 0) {
                        location[1] = PageController.indexInVector((Vector) this.blocks.elementAt(formIndex), item);
                    }
                    writeInts(dos, location);
                }
            } else {
                dos.writeByte(1);
                writeNode(dos, (LayoutNode) node.children[i]);
            }
        }
    }

    /**
     * Mirror of writeNode. A form list place is restored only when the list index is valid and the
     * position is above 0, so slot 0 of a list is never overwritten. A type 62 node stores its
     * container in slot 0 of the pendingObjects entry its field names.
     */
    private void readNode(DataInputStream dis, LayoutNode out) throws IOException {
        short size = dis.readShort();
        out.children = new Object[size];
        out.childCount = size;
        out.nodeData = readBytes(dis);
        for (int i = 0; i < size; i++) {
            byte marker;
            if ((marker = dis.readByte()) == 0) {
                byte[] data = readBytes(dis);
                out.children[i] = data;
                int[] location;
                if (isKindH(data[0]) && (location = readInts(dis)) != null && location[0] >= 0 && location[1] > 0) {
                    ((Vector) this.blocks.elementAt(location[0])).setElementAt(data, location[1]);
                }
                int entryIndex;
                if (data[0] == 62 && (entryIndex = LayoutNode.readField(data, ScreenWindow.indexKey, 0)) >= 0 && entryIndex < this.pendingObjects.size()) {
                    ((Object[]) this.pendingObjects.elementAt(entryIndex))[0] = out;
                }
            } else if (marker == 1) {
                LayoutNode child = new LayoutNode();
                out.children[i] = child;
                // The parent link is set before recursing, so the whole subtree hangs from out.
                child.parent = out;
                readNode(dis, child);
            }
        }
    }

    /**
     * Only for a focused type 6 node; with no focus getCursorBytes returns null and the caught
     * exception gives null.
     */
    public final String getFieldName() {
        try {
            byte[] data;
            if ((data = getCursorBytes())[0] != 6) {
                return null;
            }
            return LayoutNode.readString(data, fileLayout, 3);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as getFieldName for field 4, with -1 meaning none.
     */
    public final int getFieldValue() {
        try {
            byte[] data;
            if ((data = getCursorBytes())[0] != 6) {
                return -1;
            }
            return LayoutNode.readField(data, fileLayout, 4);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Length -1 marks null, so readChars can tell null from an empty array.
     */
    private static void writeChars(DataOutputStream dos, char[] ch) throws IOException {
        int count = ch == null ? -1 : ch.length;
        dos.writeInt(count);
        for (int i = 0; ch != null && i < count; i++) {
            dos.writeChar(ch[i]);
        }
    }

    private static char[] readChars(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) < 0) {
            return null;
        }
        if (size <= 0) {
            return new char[0];
        }
        char[] ch = new char[size];
        for (int i = 0; i < size; i++) {
            ch[i] = dis.readChar();
        }
        return ch;
    }

    /**
     * A null group is written as 0 entries and reads back as an empty array.
     */
    private static void writeCharGroup(DataOutputStream dos, char[][] groups) throws IOException {
        dos.writeInt(groups == null ? 0 : groups.length);
        for (int i = 0; groups != null && i < groups.length; i++) {
            writeChars(dos, groups[i]);
        }
    }

    private static char[][] readCharGroup(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) <= 0) {
            return new char[0][];
        }
        char[][] out = new char[size][];
        for (int i = 0; i < size; i++) {
            out[i] = readChars(dis);
        }
        return out;
    }

    /**
     * Count, then tag 4 only when there are entries; readGroups gives null for a count of 0 and
     * skips the entries when the tag differs.
     */
    private static void writeGroups(DataOutputStream dos, Vector v) throws IOException {
        int size = v == null ? 0 : v.size();
        dos.writeInt(size);
        if (size <= 0) {
            return;
        }
        dos.writeByte(4);
        for (int i = 0; i < size; i++) {
            Object o;
            if ((o = v.elementAt(i)) != null && o instanceof char[][]) {
                writeCharGroup(dos, (char[][]) o);
            } else {
                writeCharGroup(dos, null);
            }
        }
    }

    private static Vector readGroups(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) <= 0) {
            return null;
        }
        Vector v = new Vector(size);
        if (dis.readByte() == 4) {
            for (int i = 0; i < size; i++) {
                v.addElement(readCharGroup(dis));
            }
        }
        return v;
    }

    /**
     * Count, then tag 1 when non-empty, then each entry; entries that are not byte[] are written
     * as empty.
     */
    public static void writeVectorBytes(DataOutputStream dos, Vector v) throws IOException {
        int size = v == null ? 0 : v.size();
        dos.writeInt(size);
        if (size <= 0) {
            return;
        }
        dos.writeByte(1);
        for (int i = 0; i < size; i++) {
            Object o;
            if ((o = v.elementAt(i)) != null && o instanceof byte[]) {
                writeBytes(dos, (byte[]) o);
            } else {
                writeBytes(dos, null);
            }
        }
    }

    /**
     * A zero count gives an empty Vector, not null.
     */
    public static Vector readVectorBytes(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) <= 0) {
            return new Vector();
        }
        Vector v = new Vector(size);
        if (dis.readByte() == 1) {
            for (int i = 0; i < size; i++) {
                v.addElement(readBytes(dis));
            }
        }
        return v;
    }

    /**
     * Tag 5, then one writeVectorBytes per form list.
     */
    private static void writeNodes(DataOutputStream dos, Vector v) throws IOException {
        int size = v == null ? 0 : v.size();
        dos.writeInt(size);
        if (size <= 0) {
            return;
        }
        dos.writeByte(5);
        for (int i = 0; i < size; i++) {
            writeVectorBytes(dos, (Vector) v.elementAt(i));
        }
    }

    /**
     * Zero lists give null.
     */
    private static Vector readNodes(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) <= 0) {
            return null;
        }
        Vector v = new Vector(size);
        if (dis.readByte() == 5) {
            for (int i = 0; i < size; i++) {
                v.addElement(readVectorBytes(dis));
            }
        }
        return v;
    }

    /**
     * Tag 3 must follow the count; with any other tag the entries are not read.
     */
    private static Vector readByteMatrices(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) <= 0) {
            return new Vector();
        }
        Vector v = new Vector(size);
        if (dis.readByte() == 3) {
            for (int i = 0; i < size; i++) {
                v.addElement(readByteMatrix(dis));
            }
        }
        return v;
    }

    /**
     * Null and empty arrays both write length 0.
     */
    private static void writeBytes(DataOutputStream dos, byte[] b) throws IOException {
        int size = b == null ? 0 : b.length;
        dos.writeInt(size);
        if (size <= 0) {
            return;
        }
        dos.write(b);
    }

    /**
     * Reads the length, then hands the byte reading to StringUtil.readAll.
     */
    private static byte[] readBytes(DataInputStream dis) throws IOException {
        return StringUtil.readAll(dis, dis.readInt(), 2048);
    }

    /**
     * A null or empty matrix reads back as null.
     */
    private static void writeByteMatrix(DataOutputStream dos, byte[][] matrix) throws IOException {
        int size = matrix == null ? 0 : matrix.length;
        dos.writeInt(size);
        if (size < 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            writeBytes(dos, matrix[i]);
        }
    }

    private static byte[][] readByteMatrix(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) <= 0) {
            return null;
        }
        byte[][] out = new byte[size][];
        for (int i = 0; i < size; i++) {
            out[i] = readBytes(dis);
        }
        return out;
    }

    /**
     * A null array writes count 0 and reads back as an empty array.
     */
    private static void writeInts(DataOutputStream dos, int[] values) throws IOException {
        int size = values == null ? 0 : values.length;
        dos.writeInt(size);
        for (int i = 0; values != null && i < size; i++) {
            dos.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream dis) throws IOException {
        int size;
        if ((size = dis.readInt()) <= 0) {
            return new int[0];
        }
        int[] out = new int[size];
        for (int i = 0; i < size; i++) {
            out[i] = dis.readInt();
        }
        return out;
    }

    public static void setShort(byte[] data, int idx, short value) {
        StringUtil.putShort(data, idx, value);
    }

    public static int getShort(byte[] data, int idx) {
        return StringUtil.readLength(data, idx);
    }

    public static final void setInt(byte[] data, int idx, int value) {
        StringUtil.putInt(data, idx, value);
    }

    public static final int getInt(byte[] data, int idx) {
        return StringUtil.readInt(data, idx);
    }

    /**
     * Compares key.getBytes(), in the platform's default charset, with each image key; true only
     * when the first matching key still has its value, so released values answer false.
     */
    public final boolean hasImage(String key) {
        if (StringUtil.hasText(key)) {
            byte[] bytes = key.getBytes();
            int size = this.keyBytes.size();
            byte[] value = null;
            for (int i = 0; i < size; i++) {
                if (StringUtil.bytesEqual(bytes, (byte[]) this.keyBytes.elementAt(i))) {
                    value = (byte[]) this.valueBytes.elementAt(i);
                    break;
                }
            }
            if (value != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Interns the block at fullScale in the store and queues the returned id as field 0 of the
     * next node; a null or empty block, or a disposed store, queues nothing.
     */
    public final void appendScript(LayoutBlock script) {
        if (script != null && !script.isEmpty() && this.store != null) {
            storeField(0, this.store.internProperties(script, this.fullScale), null);
        }
    }

    /**
     * Throws a checked exception without declaring it: T is inferred as RuntimeException at the
     * call site and the cast is unchecked, so the original exception propagates unchanged. It
     * never returns; "throw rethrow(...)" at the callers only satisfies the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
