package unnamed;

/**
 * A CSS declaration block or computed style: property id -> (value, unit). Units: 0 number, 1 %, 2 cm, 3 em, 4 ex,
 * 5 in, 6 mm, 7 pc, 8 pt, 9 px (lengths and numbers x1000), 16 keyword, 17 colour (0xRRGGBB), 19 byte index.
 * PropertyPool encodes a block into a page's style table. Ids: 0 background-color, 4 color, 5 display, 7 font level
 * (face 0-5, computed by PropertyPool from 10 font-weight and 11 font-size), 12 line-height, 13 text-decoration
 * (flags 1 underline, 2 line-through, 4 overline), 16 text-align, 17 vertical-align, 22-25 margin, 26-29 border
 * colour, 30-33 border width, 34-37 border style, 38-41 padding (each top, right, bottom, left), 42 width, 43 height,
 * 51 background image (index set by HtmlRenderer from getImageUrl), 60 custom row keyword (115, set by the pages).
 */
public final class LayoutBlock {
    /** UA defaults: every property unset, which PropertyPool encodes as -1 ("not set"). */
    public static LayoutBlock defaults = new LayoutBlock();
    /** Dots per inch, for cm/mm/in/pt/pc. */
    public static int dpi = 96;

    /** Properties passed from a parent by copyFrom: 4 color, 7 font level, 10 font-weight, 11 font-size,
     *  12 line-height, 13 text-decoration (drawn across the descendants in CSS), 16 text-align. */
    private static final long INHERITED = 1L << 4 | 1L << 7 | 1L << 10 | 1L << 11 | 1L << 12 | 1L << 13 | 1L << 16;

    /** CSS properties with one value (box sides and backgrounds are handled by declare) and their ids. */
    private static final String[] NAMES = {"background-color", "color", "display", "font-weight", "font-size",
            "line-height", "text-decoration", "text-align", "vertical-align", "width", "height"};
    /**
     * IDS[i] is the id of NAMES[i]; the two arrays must stay the same length and order.
     */
    private static final byte[] IDS = {0, 4, 5, 10, 11, 12, 13, 16, 17, 42, 43};
    private static final String[] SIDES = {"top", "right", "bottom", "left"};

    /** Keywords and their codes (HtmlRenderer, HtmlTagHandler and PropertyPool test 0, 8, 10, 25, 26, 35, 57-63, 66, 67, 71, 72, 115). */
    private static final String[] KEYWORDS = {"none", "auto", "center", "medium", "thin", "thick", "hidden", "dotted",
            "dashed", "solid", "double", "groove", "ridge", "inset", "outset", "top", "right", "bottom", "left",
            "xx-small", "x-small", "small", "large", "x-large", "xx-large", "larger", "smaller", "normal", "bold",
            "bolder", "lighter", "justify", "baseline", "sub", "super", "text-top", "middle", "text-bottom",
            "underline", "overline", "line-through", "inline", "block", "list-item", "inline-block", "table",
            "table-cell", "table-row"};
    /**
     * CODES[i] is the code of KEYWORDS[i]: "solid" gives 30, "thin" 25, "medium" 10, "thick" 26,
     * "underline" 81, "overline" 82, "line-through" 83.
     */
    private static final byte[] CODES = {0, 1, 8, 10, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 56, 57, 58, 59, 60,
            61, 62, 63, 64, 65, 66, 67, 68, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 110, 111, 112, 113,
            114, 115, 116};

    /** HTML 4 colour names. */
    private static final String[] COLOR_NAMES = {"black", "silver", "gray", "white", "maroon", "red", "purple",
            "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"};
    private static final int[] COLOR_VALUES = {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080,
            0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF};

    public int maxIndex = -1;       // highest property id set
    public int order;               // source order of a rule
    public int specificity;         // selector specificity of a rule
    private long setBits;
    private long inheritBits;       // properties declared "inherit", taken from the parent by copyFrom
    private int[] values;
    private byte[] types;
    private String imageUrl;        // raw background-image URL

    public void set(int prop, int value, byte unit) {
        if (this.values == null) {
            // There are 64 slots because each id is also a bit of a long mask. An id over 63 would
            // overflow the arrays, and its shift would wrap onto a low bit.
            this.values = new int[64];
            this.types = new byte[64];
        }
        this.values[prop] = value;
        this.types[prop] = unit;
        this.setBits |= 1L << prop;
        // Setting a value cancels a pending "inherit" for that property.
        this.inheritBits &= ~(1L << prop);
        if (prop > this.maxIndex) {
            this.maxIndex = prop;
        }
    }

    public boolean isSet(int prop) {
        return (this.setBits & 1L << prop) != 0L;
    }

    /** Raw value; -1 when unset. */
    public int getValue(int prop) {
        return isSet(prop) ? this.values[prop] : -1;
    }

    /** Unit code; -1 when unset. */
    public int getType(int prop) {
        return isSet(prop) ? this.types[prop] : -1;
    }

    public boolean isEmpty() {
        return this.setBits == 0L && this.imageUrl == null;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    /** Rules sort by specificity, then source order. */
    public int compareTo(LayoutBlock other) {
        if (this.specificity != other.specificity) {
            return this.specificity - other.specificity;
        }
        return this.order - other.order;
    }

    /** Fills the unset inheritable properties, and those declared "inherit", from parent. */
    public void copyFrom(LayoutBlock parent) {
        if (parent == null) {
            return;
        }
        // A property declared "inherit" is taken from the parent even when it is not normally
        // inherited, such as a margin.
        long mask = INHERITED | this.inheritBits;
        for (int p = 0; p <= parent.maxIndex; p++) {
            // Values set on this block win; only the gaps are filled.
            if ((mask & 1L << p) != 0L && parent.isSet(p) && !isSet(p)) {
                set(p, parent.values[p], parent.types[p]);
            }
        }
    }

    /** Overlays the properties set in rule. */
    public void merge(LayoutBlock rule) {
        for (int p = 0; p <= rule.maxIndex; p++) {
            if (rule.isSet(p)) {
                set(p, rule.values[p], rule.types[p]);
            }
        }
        if (rule.imageUrl != null) {
            this.imageUrl = rule.imageUrl;
        }
        this.inheritBits |= rule.inheritBits;
        // A value from a later rule clears an earlier "inherit" through set, and a later "inherit"
        // unsets an earlier value here.
        this.setBits &= ~rule.inheritBits;
    }

    /** Takes all the declarations of a rule's block. */
    public void addDeclarations(LayoutBlock declarations) {
        merge(declarations);
    }

    /** An HTML colour attribute ("#rgb", "#rrggbb", "rrggbb" or one of the 16 HTML names) into prop; flags unused (0). */
    public void setColor(int prop, String value, int flags) {
        String s = value.trim().toLowerCase();
        int c = color(s);
        if (c == -1) {
            // Names are tried first; otherwise a bare "ff0000" is retried as "#ff0000", giving
            // 0xFF0000.
            c = color("#" + s);
        }
        if (c != -1) {
            set(prop, c, (byte) 17);
        }
    }

    /** A colour name or "#rgb" / "#rrggbb" as 0xRRGGBB; -1 if invalid. */
    private static int color(String s) {
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(s)) {
                return COLOR_VALUES[i];
            }
        }
        if (!s.startsWith("#")) {
            return -1;
        }
        StringBuffer b = new StringBuffer(s.substring(1));
        if (b.length() == 3) {
            // Working from the end keeps the lower indexes valid while inserting: "abc" becomes
            // "abcc", then "abbcc", then "aabbcc".
            for (int i = 3; i-- > 0;) {
                b.insert(i, b.charAt(i));
            }
        }
        try {
            // A sign among the digits, as in "-12345", parses to a negative number, which max
            // turns into -1.
            return b.length() == 6 ? Math.max(-1, Integer.parseInt(b.toString(), 16)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Parses the declarations "prop:value;..." of an inline style or a built-in page, url() against baseUrl. */
    public void applyStyle(String baseUrl, String css) {
        if (css != null) {
            parseBlock(new CssTokenizer(baseUrl, css));
        }
    }

    /**
     * Parses declarations up to, not consuming, '}' (url() against t.source). A value becomes (value, unit) pairs:
     * units 0-9 numbers and lengths, 16 keyword, 17 colour, 18 url, 20 inherit, -1 anything else.
     */
    public void parseBlock(CssTokenizer t) {
        int[] v = new int[16];
        // Token 125 is '}' and -1 is the end of input. The '}' is left for the caller.
        while (t.tokenType != 125 && t.tokenType != -1) {
            // Only an identifier (-2) can start a declaration; other tokens are skipped.
            if (t.tokenType != -2) {
                t.nextToken(false);
                continue;
            }
            String name = t.tokenValue.toLowerCase();
            // Without a ':' (58), the current token is examined again and may start the next
            // declaration.
            if (t.nextToken(false) != 58) {
                continue;
            }
            String url = null;
            int n = 0;
            boolean important = false;
            // The value ends at ';' (59), at '}', or at the end of input.
            while (t.nextToken(false) != 59 && t.tokenType != 125 && t.tokenType != -1) {
                important |= t.tokenType == 33;
                // Everything from '!' (33) onward, as in !important, is dropped, and so is any
                // value after the eighth (16 slots).
                if (important || n == 16) {
                    continue;
                }
                int x = t.numberValue;
                int unit = -1;
                String s = t.tokenValue.toLowerCase();
                switch (t.tokenType) {
                    case -7:
                    case -8:
                        // -7 gives unit 0 (number) and -8 gives unit 1 (%).
                        unit = -7 - t.tokenType;
                        break;
                    case -9: {
                        int k = "cmemexinmmpcptpx".indexOf(s);
                        // Only even positions in the unit string match: "cm" is 0 and gives 2,
                        // "px" is 14 and gives 9. "me", at 1, gives -1.
                        unit = s.length() == 2 && (k & 1) == 0 ? 2 + k / 2 : -1;
                        break;
                    }
                    case -6:
                        x = color("#" + s);
                        unit = x == -1 ? -1 : 17;
                        break;
                    case -2:
                        if ("inherit".equals(s)) {
                            unit = 20;
                        } else if ((x = keyword(s)) >= 0) {
                            unit = 16;
                        } else if ((x = color(s)) != -1) {
                            unit = 17;
                        }
                        break;
                    case -10:
                        url = RuleTree.resolve(t.source, t.tokenValue.trim());
                        unit = 18;
                        break;
                    case -16: {
                        // rgb(r, g, b) in numbers or percentages; other functions are skipped
                        int args = 0;
                        x = 0;
                        while (t.nextToken(false) != 41 && t.tokenType != -1) {
                            if ((t.tokenType == -7 || t.tokenType == -8) && args++ < 3) {
                                // numberValue is x1000. 50% is 50000, giving 50 * 255 / 100 = 127;
                                // a plain 300 is clamped to 255. A fourth argument is ignored.
                                int c = t.numberValue / 1000 * (t.tokenType == -8 ? 255 : 100) / 100;
                                x = x << 8 | Math.max(0, Math.min(255, c));
                            }
                        }
                        // The result is a colour only for rgb with three numeric arguments.
                        unit = s.startsWith("rgb") && args >= 3 ? 17 : -1;
                        break;
                    }
                    default:
                        continue;
                }
                // Each value takes two slots: the value, then its unit.
                v[n++] = x;
                v[n++] = unit;
            }
            declare(name, v, n / 2, url);
        }
    }

    private static int keyword(String s) {
        for (int i = 0; i < KEYWORDS.length; i++) {
            if (KEYWORDS[i].equals(s)) {
                return CODES[i];
            }
        }
        return -1;
    }

    /** Applies one declaration of n (value, unit) pairs in v. */
    private void declare(String name, int[] v, int n, String url) {
        if (n == 0) {
            return;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                int id = IDS[i];
                // Single-value properties take only the first value. text-decoration instead ORs
                // all its keywords, unless the declaration is "inherit".
                if (id != 13 || v[1] == 20) {
                    put(id, v[0], v[1]);
                    return;
                }
                // text-decoration: flags 1 underline, 2 line-through, 4 overline; none 0
                int flags = 0;
                for (int k = 0; k < n; k++) {
                    int code = v[2 * k + 1] == 16 ? v[2 * k] : -1;
                    flags |= code == 81 ? 1 : code == 83 ? 2 : code == 82 ? 4 : 0;
                }
                set(13, flags, (byte) 19);
                return;
            }
        }
        if (name.startsWith("background")) {
            // A length of 10 means exactly "background", the shorthand.
            boolean all = name.length() == 10;
            if (!all && !name.equals("background-image")) {
                return;
            }
            for (int k = 0; k < 2 * n; k += 2) {
                int unit = v[k + 1];
                if (unit == 17 && all) {
                    put(0, v[k], 17);
                } else if (unit == 20) {
                    put(51, 0, 20);
                    if (all) {
                        put(0, 0, 20);
                    }
                } else if (unit == 18 || unit == 16 && v[k] == 0) {
                    this.imageUrl = unit == 18 ? url : "";
                }
            }
            return;
        }
        int base = name.startsWith("margin") ? 22 : name.startsWith("padding") ? 38 : name.startsWith("border") ? 30 : -1;
        if (base == -1) {
            return;
        }
        // side (-1 = all four) and the rest of the name: "", "color", "width", "style"
        int dash = name.indexOf('-');
        // For example, "border-top-color" gives side 0 and rest "color", and "margin-left" gives
        // side 3 and rest "".
        String rest = dash < 0 ? "" : name.substring(dash + 1);
        int side = -1;
        for (int s = 0; s < 4; s++) {
            if (rest.startsWith(SIDES[s])) {
                side = s;
                rest = rest.substring(Math.min(rest.length(), SIDES[s].length() + 1));
            }
        }
        if (base == 30 && rest.length() == 0) {
            // border shorthand: a colour, a style and a width in any order
            for (int k = 0; k < 2 * n; k += 2) {
                int unit = v[k + 1];
                int code = v[k];
                // A colour goes to 26, "none" or a style keyword (27-35) goes to 34, and anything
                // else is taken as a width at 30.
                int b = unit == 17 ? 26 : unit == 16 && (code == 0 || code >= 27 && code <= 35) ? 34 : 30;
                for (int s = 0; s < 4; s++) {
                    if (side == -1 || side == s) {
                        if (unit == 20) {
                            put(26 + s, 0, 20);
                            put(34 + s, 0, 20);
                        }
                        put(b + s, code, unit);
                    }
                }
            }
            return;
        }
        if (base == 30) {
            base = rest.equals("color") ? 26 : rest.equals("style") ? 34 : rest.equals("width") ? 30 : -1;
        } else if (rest.length() > 0) {
            // A side name followed by anything on a margin or padding is not a known property and
            // is ignored.
            base = -1;
        }
        if (base == -1 || n > 4) {
            return;
        }
        // 1-4 values: top, right, bottom, left as in CSS
        for (int s = 0; s < 4; s++) {
            // This follows the CSS shorthand rule: "margin: 1px 2px" gives top and bottom 1px,
            // right and left 2px; with three values, left takes the second.
            int k = side >= 0 ? 0 : n == 1 ? 0 : s < n ? s : s & 1;
            if (side == -1 || side == s) {
                put(base + s, v[2 * k], v[2 * k + 1]);
            }
        }
    }

    /** Sets id to (value, unit) if the unit suits the property; unit 20 marks it inherited from the parent. */
    private void put(int id, int value, int unit) {
        long bit = 1L << id;
        if (unit == 20) {
            this.inheritBits |= bit;
            this.setBits &= ~bit;
            return;
        }
        // Colour properties accept only unit 17. display, text-align, vertical-align and border
        // styles accept only keywords.
        int kind = id == 0 || id == 4 || id >= 26 && id <= 29 ? 17
                : id == 5 || id == 16 || id == 17 || id >= 34 && id <= 37 ? 16 : 0;
        if (kind != 0) {
            if (unit == kind) {
                set(id, value, (byte) unit);
            }
            return;
        }
        if (unit == 16 && id >= 30 && id <= 33) {
            // thin 1px, medium 3px, thick 5px (as PropertyPool.borderWidth)
            value = (value == 25 ? 1 : value == 10 ? 3 : value == 26 ? 5 : 0) * 1000;
            unit = 9;
        }
        // font-weight and line-height keep a unitless number; for line-height it is a multiple.
        if (unit == 0 && id != 10 && id != 12) {
            // a unitless length is taken as px
            unit = 9;
        }
        // Colours, urls and unknown units are dropped for these properties.
        if (unit >= 0 && unit <= 9 || unit == 16) {
            set(id, value, (byte) unit);
        }
    }
}
