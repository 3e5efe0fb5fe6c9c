package unnamed;

import java.util.Hashtable;

/** the handler given to the markup parsers: options of the parse and the <ucf> entries it met */
public final class ParseHandler {

    /** bit 1 set: keep the loader's pending requests when a parse starts */
    public int rules = 0;

    /** type -> value of each <ucf type value> met */
    public Hashtable entries = new Hashtable();

    public final void storeEntry(String type, String value) {
        // Hashtable refuses null values, so a null value is kept as ""; a repeated type keeps only
        // its last value.
        entries.put(type, value == null ? "" : value);
    }
}
