package unnamed;

/**
 * Stand-in for the vendor's extension cells (element type 60): cells that a vendor service adds to the program's own
 * pages (the slot "lp_download" of the download list). Neither the code nor any server here says what they hold or
 * where they come from, and nothing else creates a type-60 cell, so no cell is added and the members that read a
 * cell answer for none.
 */
public final class Config {

    public static long[] computeKeys(Document doc, byte[] element) {
        return null; // keys of the entries of a type-60 cell
    }

    public Object[] buildEntries(boolean flag, Document doc, byte[] element, long[] keys) {
        return null; // entries of a type-60 cell, [0] = display text
    }

    public long resolveStamp(int index, byte attr) {
        return 0L; // stamp of a saved type-60 entry, restored into Document.pendingObjects
    }

    public Object[] resolveEntry(Document doc, byte[] element) {
        return null; // entry of a type-60 cell, [1] = its text/URL
    }

    public void activate(Document page, byte[] cell, Object data) {
        // fire on a type-60 cell
    }

    public void paint(Painter g, Document page, byte[] cell, Object data) {
        // paint a type-60 cell
    }

    public void decorate(Document page, String slot, Screen core) {
        // the extension cells of slot: none
    }
}
