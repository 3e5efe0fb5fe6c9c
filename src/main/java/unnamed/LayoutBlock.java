package unnamed;

/**
 * A CSS declaration block or computed style: property id -> (value, unit). Units: 0 number, 1 %, 2 cm, 3 em, 4 ex,
 * 5 in, 6 mm, 7 pc, 8 pt, 9 px (lengths and numbers x1000), 16 keyword, 17 colour (0xRRGGBB), 19 byte index.
 * PropertyPool encodes a block into a page's style table.
 */
public final class LayoutBlock {
    /** UA defaults: every property unset, which PropertyPool encodes as -1 ("not set"). */
    public static LayoutBlock defaults = new LayoutBlock();
    /** Dots per inch, for cm/mm/in/pt/pc. */
    public static int dpi = 96;

    /** Properties passed from a parent by copyFrom: 4 color, 7 font level, 10 font-weight, 11 font-size, 12 line-height, 16 text-align. */
    private static final long INHERITED = 1L << 4 | 1L << 7 | 1L << 10 | 1L << 11 | 1L << 12 | 1L << 16;

    /** HTML 4 colour names. */
    private static final String[] COLOR_NAMES = {"black", "silver", "gray", "white", "maroon", "red", "purple",
            "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"};
    private static final int[] COLOR_VALUES = {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080,
            0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF};

    public int maxIndex = -1;       // highest property id set
    public int order;               // source order of a rule
    public int specificity;         // selector specificity of a rule
    private long setBits;
    private int[] values;
    private byte[] types;
    private String imageUrl;        // raw background-image URL

    public void set(int prop, int value, byte unit) {
        if (this.values == null) {
            this.values = new int[64];
            this.types = new byte[64];
        }
        this.values[prop] = value;
        this.types[prop] = unit;
        this.setBits |= 1L << prop;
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

    /** Fills the unset inheritable properties from parent. */
    public void copyFrom(LayoutBlock parent) {
        if (parent == null) {
            return;
        }
        for (int p = 0; p <= parent.maxIndex; p++) {
            if ((INHERITED & 1L << p) != 0L && parent.isSet(p) && !isSet(p)) {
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
    }

    /** Takes all the declarations of a rule's block. */
    public void inherit(LayoutBlock declarations) {
        merge(declarations);
    }

    /** An HTML colour attribute ("#rgb", "#rrggbb", "rrggbb" or one of the 16 HTML names) into prop; flags unused (0). */
    public void setStringProperty(int prop, String value, int flags) {
        String s = value.trim().toLowerCase();
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(s)) {
                set(prop, COLOR_VALUES[i], (byte) 17);
                return;
            }
        }
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() == 3) {
            char r = s.charAt(0);
            char g = s.charAt(1);
            char b = s.charAt(2);
            s = new StringBuffer(6).append(r).append(r).append(g).append(g).append(b).append(b).toString();
        }
        if (s.length() == 6) {
            try {
                set(prop, Integer.parseInt(s, 16), (byte) 17);
            } catch (NumberFormatException e) {
            }
        }
    }

    public void applyStyle(String baseUrl, String css) {
        // step 2: parse the declarations "prop:value;..." of css (url() against baseUrl) into this block
    }

    public void parseBlock(CssTokenizer t) {
        // step 2: parse the declarations (url() against t.source) into this block; for now skip them
        while (t.tokenType != 125 && t.tokenType != -1) {
            t.nextToken(false);
        }
    }
}
