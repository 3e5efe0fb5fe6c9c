package unnamed;

/**
 * Handler of the extension cells (element type 60): their keys, display entries and painting, and the cells it adds
 * to a page.
 */
public final class Config {

    public static long[] computeKeys(Document doc, byte[] element) {
        // step 8: keys of the entries of a type-60 cell
        return null;
    }

    public Object[] buildEntries(boolean flag, Document doc, byte[] element, long[] keys) {
        // step 8: entries of a type-60 cell, [0] = display text
        return null;
    }

    public long resolveStamp(int index, byte attr) {
        // step 8: stamp of a saved type-60 entry, restored into Document.pendingObjects
        return 0L;
    }

    public Object[] resolveEntry(Document doc, byte[] element) {
        // step 8: entry of a type-60 cell, [1] = its text/URL
        return null;
    }

    public void activate(Document page, byte[] cell, Object data) {
        // step 8: fire on a type-60 cell
    }

    public void paint(Painter g, Document page, byte[] cell, Object data) {
        // step 8: paint a type-60 cell
    }

    public void decorate(Document page, String slot, Screen core) {
        // step 8: add the extension cells of slot (e.g. "lp_download") to page
    }
}
