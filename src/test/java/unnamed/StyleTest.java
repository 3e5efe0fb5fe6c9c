/*
 * Parses small pages with an HtmlRenderer subclass that interns the computed style at each element
 * that has an id and at each text run. Values are then read back from the Document's PropertyPool
 * by property index. Lengths come back as pixels from toPixel, given a containing width such as
 * 200. Other tests apply declarations straight to a LayoutBlock, or match an element against a
 * parsed RuleTree and merge the matching rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** CSS as the parsers use it: rules, inline styles and inheritance computed by HtmlRenderer, read back through PropertyPool. */
public class StyleTest {

    /** Runs HtmlRenderer over a page and keeps, by id attribute (text runs by their text), the interned style ids. */
    static final class Styles extends HtmlRenderer {
        /**
         * Keyed by id attribute or trimmed text; a later node with the same key replaces the
         * earlier style id.
         */
        final Hashtable ids = new Hashtable();

        Styles(Document doc, String css) {
            super(doc, null, null, null);
            // init gets the parsed default sheet, which sets body line-height and bold for b,
            // together with the page's own css string.
            init(new RuleTree().parse(null, "body {line-height:1.2} b {font-weight:bold}", 0), null, css);
        }

        private void keep(String key) {
            // The style in force at this node becomes an id in the document's store, which the
            // tests read properties from later.
            ids.put(key, new Integer(document.store.internProperties(currentStyle, 0)));
        }

        protected void onStartTag(String name, int tag) {
            // Elements without an id are not recorded.
            if (StringUtil.hasText(getAttribute("id"))) {
                keep(getAttribute("id"));
            }
        }

        protected void onText(String text) {
            // Text is trimmed, so the run "Big " is kept under "Big".
            keep(text.trim());
        }

        int id(String key) {
            // Throws NullPointerException for a key that was never recorded, such as text inside
            // display:none.
            return ((Integer) ids.get(key)).intValue();
        }
    }

    @Test
    public void rulesInlineStylesAndInheritanceGiveTheComputedStyle() throws Exception {
        Phone.start();
        Document doc = Document.create();
        // #w gets width 50% and margins 0 2em 0 3px, .big sets a large font, and .hide sets
        // display:none.
        Styles page = new Styles(doc, "body {color:#102030; font-size:small} div p {color:red} p {width:10px}"
                + " .big {font-size:large} #w {width:50%; margin:0 2em 0 3px} .hide {display:none}");
        page.parse(new ByteArrayInputStream(("<body><div><p id=w class='x big'>Big <b>bold</b></p>"
                + "<p class=hide>hidden</p><span id=s style='color:#0000ff; padding:1px 2px'>small</span></div></body>")
                .getBytes("UTF-8")));
        PropertyPool store = doc.store;
        int p = page.id("w");
        int bold = page.id("bold");
        int s = page.id("s");
        assertEquals("'div p' beats the inherited body colour", 0xFF0000, store.getValue(p, 4));
        // The containing width passed is 200, so 50% gives 100 pixels; the 10px from the p rule
        // does not apply.
        assertEquals("the id rule beats 'p': 50% of 200", 100, store.toPixel(p, 42, 200));
        assertEquals("class rule: large font", 4, store.getValue(p, 7));
        assertEquals("b: large bold, inherited size", 5, store.getValue(bold, 7));
        assertEquals("colour inherited by the text", 0xFF0000, store.getValue(bold, 4));
        // 2em is twice the default size of the large font, because em here follows the element's
        // own font.
        assertEquals("2em of the large font", 2 * PropertyPool.getDefaultSize(4), store.toPixel(p, 23, 200));
        assertEquals("margin shorthand, left", 3, store.toPixel(p, 25, 200));
        assertEquals("inline colour", 0x0000FF, store.getValue(s, 4));
        assertEquals("inline padding shorthand", 2, store.toPixel(s, 41, 200));
        assertEquals("small font from body", 0, store.getValue(s, 7));
        assertEquals("line-height 1.2 inherited from the default sheet",
                PropertyPool.getDefaultSize(0) * 120 / 100, store.toPixel(s, 12, 0));
        // The text run "small" inside the padded span.
        assertEquals("padding is not inherited by the text", 0, store.toPixel(page.id("small"), 41, 200));
        assertFalse("display:none drops the subtree", page.ids.containsKey("hidden"));
    }

    @Test
    public void builtInPageDeclarationsAndShorthands() throws Exception {
        Phone.start();
        Document doc = Document.create();
        LayoutBlock row = new LayoutBlock();
        // Declarations go through applyStyle without a document, and all the reads below use the
        // one interned id.
        row.applyStyle(null, "vertical-align:middle; border-bottom: 1px solid #abcdef; background:#1874CD;");
        int id = doc.store.internProperties(row, 0);
        assertEquals("middle", 79, doc.store.getValue(id, 17));
        assertEquals("border-bottom width", 1, doc.store.toPixel(id, 32, 0));
        assertEquals("border-bottom style solid", 30, doc.store.getValue(id, 36));
        assertEquals("border-bottom colour", 0xABCDEF, doc.store.getValue(id, 28));
        // -1 stands for a side that has no border set.
        assertEquals("no top border", -1, doc.store.getValue(id, 26));
        assertEquals("background shorthand colour", 0x1874CD, doc.store.getValue(id, 0));
        LayoutBlock box = new LayoutBlock();
        box.applyStyle(null, "width:2em");
        assertEquals("2em of the default font when the block sets none",
                2 * StringUtil.heightOf(javax.microedition.lcdui.Font.getDefaultFont()),
                doc.store.toPixel(doc.store.internProperties(box, 0), 42, 200));
    }

    @Test
    public void aBackgroundImageRuleParsesWithoutAPageLoader() throws Exception {
        Phone.start();
        // The renderer is given no page loader, so a url() in a rule must not stop the page from
        // being parsed.
        Styles page = new Styles(Document.create(), ".bg {background-image:url(bg.png)}");
        page.parse(new ByteArrayInputStream("<body><div id=d class=bg>text</div></body>".getBytes("UTF-8")));
        assertTrue("the page after the rule is parsed", page.ids.containsKey("text"));
    }

    /** Matches an element with attributes against a style sheet, as HtmlRenderer does, and merges the rules. */
    private static LayoutBlock match(RuleTree sheet, String element, String cls) {
        // Only the class attribute is set; an empty string means no class.
        Hashtable attributes = new Hashtable();
        attributes.put("class", cls);
        Vector matched = new Vector();
        // Matching rules are collected into the first vector, the only one read here.
        sheet.match(element, null, attributes, matched, new Vector(), new Vector());
        LayoutBlock style = new LayoutBlock();
        for (int i = 0; i < matched.size(); i++) {
            // Matched rules are merged into one block in the order match returned them.
            style.merge((LayoutBlock) matched.elementAt(i));
        }
        return style;
    }

    /**
     * The timeout fails the test if parsing the comments or at-rules never returns.
     */
    @Test(timeout = 5000)
    public void commentsAndAtRulesNeitherHangNorSwallowRules() {
        // The p rule sits inside <!-- -->, which must not hide it, and the h1 red inside @media
        // print must not replace #040506.
        RuleTree sheet = new RuleTree().parse(null, "@charset \"utf-8\"; <!-- p {color:#010203} -->"
                + " @font-face {font-family:x; src:url(f.ttf)} h1 {color:#040506} @page {margin:1cm} .c {color:#070809}"
                + " @media print {h1 {color:red}} p.c {width:5px}", 1);
        assertEquals(0x010203, match(sheet, "p", "").getValue(4));
        assertEquals(0x040506, match(sheet, "h1", "").getValue(4));
        assertEquals(0x070809, match(sheet, "h1", "c").getValue(4));
        // Lengths in matched blocks are read unconverted: 5px reads as 5000 and 7px as 7000, a
        // thousand per pixel.
        assertEquals("p.c: higher specificity than .c", 5000, match(sheet, "p", "c").getValue(42));
        sheet = new RuleTree().parse(null, ".--wide {width:7px}", 1);
        assertEquals("a class name starting with two hyphens", 7000, match(sheet, "p", "--wide").getValue(42));
    }
}
