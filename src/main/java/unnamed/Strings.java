/*
 * Reads a packed string table from a stream once, then hands out its entries by index. load fills
 * the shared text, the end offsets and an empty cache. get cuts each entry from the text on first
 * use and keeps it, so get needs a successful load first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Strings {

    private static int[] offsets;
    private static String data;
    private static String[] cache;
    public static Class ownerClass;

    public static boolean load(InputStream input) {
        if (input == null) {
            return false;
        }
        DataInputStream din = new DataInputStream(input);
        int numEntries = 0;
        try {
            numEntries = din.readInt();
            if (numEntries <= 0) {
                return false;
            }
            // A zero flag stores the whole text as one writeUTF string; any other value gives a
            // char count followed by that many 16-bit chars.
            if (din.readByte() == 0) {
                data = din.readUTF();
            } else {
                int charCount = din.readInt();
                char[] chars = new char[charCount];
                for (int i = 0; i < charCount; i++) {
                    chars[i] = din.readChar();
                }
                data = new String(chars);
            }
            offsets = new int[numEntries + 1];
            int offset = 0;
            int i = 0;
            while (i < numEntries) {
                // Each short is an entry's length added to a running total, so lengths 3 and 5
                // give offsets {0, 3, 8} and entry 1 spans text positions 3 to 8.
                offset += din.readShort();
                i++;
                offsets[i] = offset;
            }
            cache = new String[numEntries];
        } catch (IOException ex) {
            return false;
        } finally {
            try {
                din.close();
                input.close();
            } catch (IOException ex2) {
            }
        }
        return true;
    }

    public static String get(int index) {
        if (cache[index] == null) {
            cache[index] = data.substring(offsets[index], offsets[index + 1]);
        }
        return cache[index];
    }

    public static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // A missing class surfaces as an Error, so callers need no try.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
