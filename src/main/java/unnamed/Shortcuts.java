package unnamed;

/**
 * Keypad shortcuts of the main-menu commands, editable by the user and persisted with the settings.
 * table[i] = Object[] {Integer command code, short[] {default key, user's key}}; a key is a keypad character
 * ('0'-'9', '*', '#'), 0 = none. SettingsStore persists only the user's keys, in table order.
 * The quick menu (Menu mode -125) lists the table: its item ids are table indices.
 */
public final class Shortcuts {

    public static Object[] table;

    // the main-menu commands that have a shortcut tip (Menu.selectCurrent) and their default keys
    private static final int[] codes = {1, 11, 12, 14, 23, 21, 4, 28, 13};
    private static final String keys = "123456789";

    public static void init() {
        table = new Object[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // The i-th char of keys is the default of codes[i], e.g. command 23 gets '5'. keys
            // must be at least as long as codes.
            short key = (short) keys.charAt(i);
            // Both slots start at the default key, so reset can restore the user's key from k[0].
            table[i] = new Object[] {new Integer(codes[i]), new short[] {key, key}};
        }
    }

    public static void reset() {
        if (table == null) {
            // Before init there are no user keys, so building the table already gives the
            // defaults.
            init();
            return;
        }
        // Puts each default back in the same short[], so references into the table stay valid.
        for (int i = 0; i < table.length; i++) {
            short[] k = (short[]) ((Object[]) table[i])[1];
            k[1] = k[0];
        }
    }

    /** The keys bound to a command, or null. */
    public static char[] keysFor(short commandCode) {
        if (table == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < table.length; i++) {
            Object[] e = (Object[]) table[i];
            short key = ((short[]) e[1])[1];
            // A command may have several rows. A cleared key (0) is skipped, so a command whose
            // keys are all cleared gives null.
            if (((Integer) e[0]).intValue() == commandCode && key != 0) {
                sb.append((char) key);
            }
        }
        return sb.length() == 0 ? null : sb.toString().toCharArray();
    }

    /** The command whose enable rule applies to quick-menu item itemId, -1 = the item's own code. */
    public static int commandOf(int itemId) {
        // An uninitialized table or an out-of-range id gives -1.
        if (table == null || itemId < 0 || itemId >= table.length) {
            return -1;
        }
        return ((Integer) ((Object[]) table[itemId])[0]).intValue();
    }
}
