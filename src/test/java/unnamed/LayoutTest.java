/*
 * Builds pages with Document's append calls at two screen widths each, then checks the laid-out
 * geometry and the painted pixels. start fixes the width and a 400-pixel height before recording.
 * After stopRecording, the root LayoutNode's children are the appended items in order: byte[]
 * records, or nested LayoutNodes for tables and styled blocks. box turns any of them into page
 * coordinates through resolveCoords. paint draws the whole page once onto an Image, and rgb and
 * count read its pixels back to check colours within a tolerance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Pages built through Document's append calls, as the parsers and the built-in pages build them, laid out by
 * LayoutNode at two screen widths and painted on an Image: boxes, line breaks and painted pixels.
 */
public class LayoutTest {

    private static final int BODY = 0x000000;
    private static final int LINK = 0x0000EE;
    private static final String LONG = "Some plain text that is long enough to wrap over several lines when the screen is narrow.";

    @Before
    public void theme() throws Exception {
        // Background and two colour table entries are set before each test, fixing the colours the
        // pixel checks look for: body text in BODY and links in LINK.
        Phone.start();
        Screen.pageBackground = 0xFFFFFF;
        SettingsStore.colorTable[141] = BODY;
        SettingsStore.colorTable[142] = LINK;
    }

    // ---------------------------------------------------------------- helpers

    private static Document start(int width) {
        Document doc = Document.create();
        // Both widths are set so the layout uses the given width; height gives paint its image
        // size.
        doc.initialWidth = (short) width;
        doc.width = (short) width;
        doc.height = 400;
        doc.startRecording();
        return doc;
    }

    private static Image paint(Document doc) {
        Image img = Image.createImage(doc.width, doc.height);
        Vector regions = new Vector();
        // One region covering the whole page makes drawNodes paint everything.
        regions.addElement(new int[] {0, 0, doc.width, doc.height});
        doc.drawNodes(new Painter(img.getGraphics()), regions);
        return img;
    }

    private static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, and the mask drops alpha so results compare with plain 0xRRGGBB
        // constants.
        return p[0] & 0xFFFFFF;
    }

    /** Number of pixels of the box (x, y, w, h) whose colour is within 60 of c in every channel. */
    private static int count(Image img, int[] box, int c) {
        int n = 0;
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                int p = rgb(img, x, y);
                // p >> 16 is red alone because rgb already removed alpha. Example: p = 0x1010F0
                // against c = 0x0000EE differs by 16, 16 and 2, all under 60, so it counts.
                if (Math.abs((p >> 16) - (c >> 16)) < 60 && Math.abs((p >> 8 & 255) - (c >> 8 & 255)) < 60
                        && Math.abs((p & 255) - (c & 255)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Page box {x, y, w, h} of a record or line part held by container. */
    private static int[] box(Document doc, LayoutNode container, byte[] r) {
        int[] xy = new int[2];
        // resolveCoords writes the page x and y into xy; width and height come from the record
        // itself.
        doc.resolveCoords(container, r, xy);
        return new int[] {xy[0], xy[1], LayoutNode.getWidth(r), LayoutNode.getHeight(r)};
    }

    private static byte[][] parts(Document doc, byte[] text) {
        // Field 1 of a text record indexes doc.byteArrays and is negative when the text was not
        // split into parts.
        int idx = LayoutNode.readField(text, Document.textLayout, 1);
        return idx < 0 ? null : (byte[][]) doc.byteArrays.elementAt(idx);
    }

    private static byte[] png(int w, int h, int rgb) throws Exception {
        // A solid-colour PNG made through AWT gives the program real image bytes to decode.
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bi.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(bi, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void textInTwoFontsBreaksIntoLinePartsAndALinkIsUnderlinedInItsColour() {
        for (int width = 120; width <= 240; width += 120) {
            Document doc = start(width);
            LayoutBlock big = new LayoutBlock();
            big.set(7, 4, (byte) 19); // large font
            // The title's pixels are checked for this red below.
            big.set(4, 0xCC0000, (byte) 17);
            doc.appendScript(big);
            doc.appendString("Title");
            doc.appendLineBreak();
            doc.appendString(LONG);
            doc.beginLink("http://example.com/", null);
            doc.appendString("link");
            doc.endLink();
            doc.stopRecording();
            LayoutNode root = doc.root;
            // The title, the long text and the link are taken by their position among the root's
            // children.
            byte[] title = (byte[]) root.children[0];
            byte[] text = (byte[]) root.children[2];
            byte[] link = (byte[]) root.children[4];
            int line = StringUtil.fontHeight(doc.fontFace);
            assertEquals("the title line is as high as the large font", StringUtil.fontHeight(4), LayoutNode.getHeight(title));
            assertTrue("the large font is taller", StringUtil.fontHeight(4) > line);

            // line parts: contiguous characters, one line each below the title, within the content width
            byte[][] parts = parts(doc, text);
            assertNotNull("a long text is split into line parts", parts);
            // At least four lines at width 120 and two at 240.
            assertTrue(parts.length >= (width == 120 ? 4 : 2));
            int[] titleBox = box(doc, root, title);
            int y = titleBox[1] + titleBox[3];
            for (int k = 0; k < parts.length; k++) {
                int[] b = box(doc, root, parts[k]);
                assertEquals(120, parts[k][0]);
                assertEquals("line " + k + " follows the one above", y, b[1]);
                assertTrue("line " + k + " fits the width", b[0] + b[2] <= width);
                y += line;
            }
            // The short at offset 9 of a part is where its text ends. The last part's must equal
            // the text length, and the first part's is the cut point, which must follow a space.
            assertEquals("the parts cover the text", LONG.length(), Document.getShort(parts[parts.length - 1], 9));
            int cut = Document.getShort(parts[0], 9);
            assertEquals("a line ends after a space", ' ', LONG.charAt(cut - 1));
            int[] first = box(doc, root, parts[0]);
            int[] last = box(doc, root, parts[parts.length - 1]);
            // y is now one line below the last part, so the text's height must be the number of
            // parts times the line height.
            assertEquals("the text's box is the union of its lines", y - first[1], LayoutNode.getHeight(text));
            int[] linkBox = box(doc, root, link);
            // Whether the link fits after the last line depends on the width, so both outcomes are
            // accepted. A link that moves to the next line starts at x 1, one line lower.
            if (last[0] + last[2] + linkBox[2] <= width) {
                assertEquals("the link follows the last line", last[0] + last[2], linkBox[0]);
                assertEquals(last[1], linkBox[1]);
            } else {
                assertEquals("the link starts the next line", 1, linkBox[0]);
                assertEquals(last[1] + line, linkBox[1]);
            }

            Image img = paint(doc);
            assertTrue("the title is painted red", count(img, titleBox, 0xCC0000) > 10);
            assertTrue("the text is painted", count(img, first, BODY) > 20);
            // A one-pixel strip along the bottom row of the link's box, every pixel of which must
            // match the link colour.
            int[] underline = {linkBox[0], linkBox[1] + linkBox[3] - 1, linkBox[2], 1};
            assertEquals("the link is underlined in the link colour", linkBox[2], count(img, underline, LINK));
        }
    }

    @Test
    public void anImageShowsItsAltTextUntilDecodedThenTakesItsSize() throws Exception {
        for (int width = 80; width <= 200; width += 120) {
            Document doc = start(width);
            doc.appendString("before");
            // The returned index is what setImageData uses to hand image bytes to this record.
            int index = doc.appendTagged("a.png".getBytes(), "pic".getBytes(), null);
            doc.appendString("after");
            doc.stopRecording();
            LayoutNode root = doc.root;
            byte[] image = (byte[]) root.children[1];
            byte[] after = (byte[]) root.children[2];
            // Before decoding, the record is as wide as its alt text plus 6.
            assertEquals("the alt-text frame", StringUtil.stringWidth(Screen.altTextFace, "pic") + 6, LayoutNode.getWidth(image));

            doc.controller.setImageData(index, png(50, 40, 0x0000FF));
            Image img = paint(doc);
            // Repaints up to 100 times at 30 ms until the record takes the image's 50-pixel width.
            for (int i = 0; i < 100 && LayoutNode.getWidth(image) != 50; i++) {
                Thread.sleep(30); // the RenderWorker decodes it; the paint after that lays the page out again
                img = paint(doc);
            }
            img = paint(doc);
            int[] b = box(doc, root, image);
            int[] a = box(doc, root, after);
            assertEquals("the decoded image's width", 50, b[2]);
            assertEquals("the decoded image's height", 40, b[3]);
            assertEquals("the text goes on right of it", b[0] + 50, a[0]);
            assertEquals("on the line's bottom", b[1] + b[3], a[1] + a[3]);
            // The page height is the image's bottom plus 3.
            assertEquals("the page grows with it", b[1] + 40 + 3, doc.baseHeight);
            assertEquals("the image is painted", 0x0000FF, rgb(img, b[0] + 25, b[1] + 20));
        }
    }

    @Test
    public void aCellWithAColspanSpansTheColumnsOfTheRowsBelow() {
        for (int width = 80; width <= 240; width += 160) {
            Document doc = start(width);
            LayoutBlock full = new LayoutBlock();
            // Like the 50000 that gives half the width in the last test, this value makes the
            // table fill the content width, as checked below.
            full.set(42, 100000, (byte) 1);
            doc.appendScript(full);
            doc.appendTable(0);
            doc.appendRow();
            // The 2 makes the first row's cell span both columns of the second row, which the span
            // checks below confirm.
            doc.appendCell((byte) 2);
            doc.appendString("a cell over two columns");
            // Each closeCurrent closes the innermost open element, first the cell, then the row;
            // the last one of the table closes the table.
            doc.closeCurrent();
            doc.closeCurrent();
            doc.appendRow();
            doc.appendCell((byte) 0);
            doc.appendString("A");
            doc.closeCurrent();
            LayoutBlock yellow = new LayoutBlock();
            yellow.set(0, 0xFFFF00, (byte) 17);
            // The yellow style comes just before the second cell, so only cell B should take it.
            doc.appendScript(yellow);
            doc.appendCell((byte) 0);
            doc.appendString("B has more words");
            doc.closeCurrent();
            doc.closeCurrent();
            doc.closeCurrent();
            doc.stopRecording();
            LayoutNode table = (LayoutNode) doc.root.children[0];
            LayoutNode row1 = (LayoutNode) table.children[0];
            LayoutNode row2 = (LayoutNode) table.children[1];
            LayoutNode wide = (LayoutNode) row1.children[0];
            LayoutNode a = (LayoutNode) row2.children[0];
            LayoutNode b = (LayoutNode) row2.children[1];
            int[] tb = box(doc, doc.root, table.nodeData);
            int[] wb = box(doc, row1, wide.nodeData);
            int[] ab = box(doc, row2, a.nodeData);
            int[] bb = box(doc, row2, b.nodeData);
            // The content width is one less than the screen width: 79 at width 80, 239 at width
            // 240.
            assertEquals("a table of width 100% fills the content width", width - 1, tb[2]);
            assertEquals("the spanning cell covers both columns", ab[0], wb[0]);
            assertEquals(bb[0] + bb[2], wb[0] + wb[2]);
            // Two pixels separate adjacent cells.
            assertEquals("the columns side by side", ab[0] + ab[2] + 2, bb[0]);
            assertEquals("the second row below the first", wb[1] + wb[3], ab[1]);
            assertEquals(ab[1], bb[1]);
            assertEquals("the cells of a row are as high as the row", ab[3], bb[3]);
            int line = StringUtil.fontHeight(doc.fontFace);
            byte[] words = (byte[]) b.children[0];
            // At width 80 the cell text wraps into parts and the cell is at least two lines tall;
            // at 240 it stays on one line.
            if (width == 80) {
                assertNotNull("a narrow cell breaks its text", parts(doc, words));
                assertTrue(bb[3] >= 2 * line);
            } else {
                assertNull("a wide cell keeps it on one line", parts(doc, words));
                assertEquals(line, bb[3]);
            }
            Image img = paint(doc);
            assertEquals("the cell's background", 0xFFFF00, rgb(img, bb[0] + bb[2] - 1, bb[1] + 1));
            // A pixel just below cell A must still be page background, so the cell colour does not
            // spill past the row.
            assertEquals("not beyond it", 0xFFFFFF, rgb(img, ab[0] + 1, ab[1] + ab[3] + 1));
        }
    }

    @Test
    public void formControlsBulletsARuleAndAStyledBlockArePaintedInTheirBoxes() {
        for (int width = 120; width <= 240; width += 120) {
            Document doc = start(width);
            // A text field with the value hello, then a checked check box 18 pixels wide and high.
            doc.appendStyled(0, "q", "q", "hello", null, doc.fontFace, 1, 0, 8, 1, 0, false);
            doc.appendCheckbox(0, "c".getBytes(), "c".getBytes(), "on".getBytes(), 18, 18, true, false, false, false);
            doc.appendLineBreak();
            for (int i = 0; i < 2; i++) {
                doc.appendIcon();
                doc.appendString("item " + i);
                doc.appendLineBreak();
            }
            doc.appendRule();
            LayoutBlock style = new LayoutBlock();
            style.set(0, 0x00CC00, (byte) 17);
            style.set(42, 50000, (byte) 1);
            doc.appendScript(style);
            doc.appendSeparator();
            doc.appendString("half");
            doc.closeCurrent();
            doc.stopRecording();
            LayoutNode root = doc.root;
            int[] field = box(doc, root, (byte[]) root.children[0]);
            int[] check = box(doc, root, (byte[]) root.children[1]);
            // The bullets, the first item's text, the rule and the styled block are taken by
            // position among the root's children.
            int[] bullet = box(doc, root, (byte[]) root.children[3]);
            int[] item = box(doc, root, (byte[]) root.children[4]);
            int[] bullet2 = box(doc, root, (byte[]) root.children[6]);
            int[] rule = box(doc, root, (byte[]) root.children[9]);
            int[] block = box(doc, root, ((LayoutNode) root.children[10]).nodeData);
            int line = StringUtil.fontHeight(doc.fontFace);
            assertEquals("the check box follows the field", field[0] + field[2], check[0]);
            assertEquals(18, check[2]);
            assertEquals("a bullet starts the item's line", 1, bullet[0]);
            // An item's text starts 12 pixels right of its bullet.
            assertEquals("its text right of it", bullet[0] + 12, item[0]);
            assertEquals("on the same line's bottom", bullet[1] + bullet[3], item[1] + item[3]);
            assertEquals("the next item one line below", bullet[1] + line, bullet2[1]);
            assertEquals("a rule spans the content width", width - 1, rule[2]);
            assertTrue("below the list", rule[1] > bullet2[1] + bullet2[3]);
            // (width - 1) / 2 is 59 at width 120 and 119 at width 240.
            assertEquals("the style's width: half the content width", (width - 1) / 2, block[2]);
            assertTrue("below the rule", block[1] > rule[1]);

            Image img = paint(doc);
            assertEquals("the field is white inside", 0xFFFFFF, rgb(img, field[0] + field[2] - 3, field[1] + 2));
            assertTrue("its value is painted", count(img, new int[] {field[0] + 2, field[1] + 2, field[2] - 4, field[3] - 4}, BODY) > 20);
            assertTrue("the check box is marked", count(img, new int[] {check[0] + 5, check[1] + 5, 8, 8}, BODY) > 3);
            assertTrue("the bullet is painted", count(img, bullet, BODY) > 4);
            // The rule's last pixel must be drawn in grey 0x999999.
            assertEquals("the rule is painted", 0x999999, rgb(img, rule[0] + rule[2] - 1, rule[1]));
            assertEquals("the block's background colour", 0x00CC00, rgb(img, block[0] + block[2] - 1, block[1] + 1));
            assertEquals("not beyond its width", 0xFFFFFF, rgb(img, block[0] + block[2] + 1, block[1] + 1));
        }
    }
}
