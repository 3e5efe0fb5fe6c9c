package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Project-wide static helpers: bits, strings, bytes (UTF-8, base64, the body codec), streams and resources,
 * rectangles, font metrics and images.
 */
public final class StringUtil {

    /*
     * Font faces. A face is a small int (kept as a byte in Document.fontFace, Screen.altTextFace) indexing a table of the
     * six system fonts: face = (size << 1) | bold, where size 0 = Font.SIZE_SMALL, 1 = SIZE_MEDIUM, 2 = SIZE_LARGE
     * and bold = 1 for Font.STYLE_BOLD. Faces 0..5 are thus small, small bold, medium, medium bold, large, large
     * bold: the numbering of PropertyPool's size levels (getDefaultSize(level) == heightOf(getFont(level)), and
     * HtmlRenderer passes Document.fontFace to getDefaultSize as such a level). fontIndex maps any Font to the face of
     * its size and weight (face kind, italic and underline are dropped), so fontYOffset[fontIndex(f)] and the
     * metric helpers accept whatever font a Graphics holds. A face outside 0..5 stands for the system default.
     */
    private static final int FACES = 6;
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private static final char WIDE_CHAR = '\u4E2D';

    /** Per-face baseline correction added to y by Painter's text calls (0 unless a device needs it). */
    public static int[] fontYOffset = new int[FACES];

    private static Font[] fonts;
    private static int[] heights;      // cached line heights, per face
    private static int[] wideWidths;   // cached width of one wide (CJK) character, per face
    private static boolean active = true; // metrics are cached only while active

    private static final byte[] SCRAMBLE_KEY = {0x5A, 0x3C, (byte) 0x96, 0x1E, (byte) 0xC3, 0x69, (byte) 0xA5, 0x0F};
    private static final char[] BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private StringUtil() {
    }

    // ---------------------------------------------------------------- bits

    public static boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int clearBits(int value, int mask) {
        return value & ~mask;
    }

    public static int setFlag(int value, int mask) {
        return value | mask;
    }

    // ---------------------------------------------------------------- strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasText(String s) {
        return s != null && s.length() != 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Case-insensitive prefix test. */
    public static boolean startsWith(String s, String prefix) {
        // Gives false when prefix is longer than s.
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Case-insensitive search of sub in s from from; -1 if absent or s is null. */
    public static int indexOf(String s, String sub, int from) {
        if (s == null) {
            return -1;
        }
        int n = sub.length();
        // A negative from counts as 0. When sub is longer than the rest of s, the loop does not
        // run.
        for (int i = from < 0 ? 0 : from, last = s.length() - n; i <= last; i++) {
            if (s.regionMatches(true, i, sub, 0, n)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean containsText(String s, String sub) {
        return indexOf(s, sub, 0) != -1;
    }

    /** Whether word is one of the tokens (separated by blanks, ',' or ';') of list, ignoring case. */
    public static boolean matchesToken(String word, String list) {
        if (list == null) {
            return false;
        }
        int n = list.length();
        int i = 0;
        while (i < n) {
            while (i < n && isSeparator(list.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && !isSeparator(list.charAt(i))) {
                i++;
            }
            // The length check comes first, so "ab" does not match the token "abc". An empty word
            // matches only when list ends in separators.
            if (i - start == word.length() && list.regionMatches(true, start, word, 0, i - start)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSeparator(char c) {
        return c <= ' ' || c == ',' || c == ';';
    }

    /** Splits at every occurrence of sep, keeping empty fields; null gives an empty array. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int p;
        // sep must be non-empty, because an empty one never moves start forward.
        while ((p = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, p));
            start = p + sep.length();
        }
        // The last field is always added, so "a,b," gives {"a", "b", ""} and "" gives {""}.
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Non-empty runs between any of the delimiter chars, and the delimiters themselves if keepDelims. */
    public static String[] tokenize(String s, String delims, boolean keepDelims) {
        Vector parts = new Vector();
        int n = s.length();
        int start = 0;
        for (int i = 0; i < n; i++) {
            // Example: tokenize("a+b", "+", true) gives {"a", "+", "b"}, and with false it gives
            // {"a", "b"}.
            if (delims.indexOf(s.charAt(i)) != -1) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                if (keepDelims) {
                    parts.addElement(s.substring(i, i + 1));
                }
                start = i + 1;
            }
        }
        if (n > start) {
            parts.addElement(s.substring(start));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static String concat(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    /** a followed by b; null counts as empty. */
    public static byte[] concat(byte[] a, byte[] b) {
        int na = a == null ? 0 : a.length;
        int nb = b == null ? 0 : b.length;
        byte[] out = new byte[na + nb];
        if (na > 0) {
            System.arraycopy(a, 0, out, 0, na);
        }
        if (nb > 0) {
            System.arraycopy(b, 0, out, na, nb);
        }
        return out;
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String joinStrings(String a, String b, String c, String d) {
        return new StringBuffer().append(a).append(b).append(c).append(d).toString();
    }

    /** Replaces the placeholders "%1" and "%2" of template with a1 and a2. */
    public static String fill(String template, String a1, String a2) {
        StringBuffer sb = new StringBuffer(template.length() + 16);
        int n = template.length();
        for (int i = 0; i < n; i++) {
            char c = template.charAt(i);
            // "%3" and a trailing '%' are copied unchanged. fill("%1 of %2", "3", "9") gives "3 of
            // 9".
            if (c == '%' && i + 1 < n && (template.charAt(i + 1) == '1' || template.charAt(i + 1) == '2')) {
                sb.append(template.charAt(++i) == '1' ? a1 : a2);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String copy(String s) {
        return s == null ? null : new String(s);
    }

    /** Shortens a title to a list row of at most 20 chars; null gives "". */
    public static String trimTitle(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        // 17 chars plus "..." make exactly 20.
        return s.length() <= 20 ? s : s.substring(0, 17) + "...";
    }

    /** Skin CSS clean-up: trims and folds every run of blanks and line breaks into one space. */
    public static String normalize(String css) {
        StringBuffer sb = new StringBuffer(css.length());
        boolean blank = false;
        for (int i = 0, n = css.length(); i < n; i++) {
            char c = css.charAt(i);
            if (c <= ' ') {
                // A blank only counts after some text, and a space is written only before the next
                // non-blank. So leading and trailing blanks vanish: "  a \n b  " gives "a b".
                blank = sb.length() > 0;
            } else {
                if (blank) {
                    sb.append(' ');
                    blank = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Value of a checkbox when every control is collected: an unchecked box (null) gives "". */
    public static String normalizeValue(String s) {
        return s == null ? "" : s.trim();
    }

    /** A char of a WML variable name, with ':' for the conversion suffix ($(name:escape)). */
    public static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ':';
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = s.length(); i-- > 0;) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** Leading (signed) integer of s after trimming, e.g. "100px" gives 100; -1 when there is none. */
    public static int parseInt(String s) {
        if (s == null) {
            return -1;
        }
        s = s.trim();
        int n = s.length();
        // The sign is optional. '+' is cut before Integer.parseInt while '-' is passed on, so
        // "-5px" gives -5. Too many digits overflow and give -1.
        int i = n > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+') ? 1 : 0;
        int digits = i;
        while (digits < n && s.charAt(digits) >= '0' && s.charAt(digits) <= '9') {
            digits++;
        }
        if (digits == i) {
            return -1;
        }
        try {
            return Integer.parseInt(s.substring(s.charAt(0) == '+' ? 1 : 0, digits));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int hashOf(String s) {
        return s == null ? 0 : s.hashCode();
    }

    /** "text/html; charset=gb2312" gives {"text/html", "gb2312"}; [1] is null without a charset. */
    public static String[] parseContentType(String s) {
        String[] out = new String[2];
        if (s == null) {
            return out;
        }
        int semi = s.indexOf(';');
        out[0] = (semi == -1 ? s : s.substring(0, semi)).trim().toLowerCase();
        // "charset=" is found anywhere in s, ignoring case.
        int p = indexOf(s, "charset=", 0);
        if (p != -1) {
            String cs = s.substring(p + 8);
            if ((semi = cs.indexOf(';')) != -1) {
                cs = cs.substring(0, semi);
            }
            cs = cs.trim();
            // A quoted value loses its first and last char, so "\"gb2312\"" gives gb2312.
            if (cs.length() > 1 && (cs.charAt(0) == '"' || cs.charAt(0) == '\'')) {
                cs = cs.substring(1, cs.length() - 1);
            }
            out[1] = cs.length() == 0 ? null : cs;
        }
        return out;
    }

    /** Whether a server URL is usable: a non-empty http or https URL. */
    public static boolean isSafeServer(String url) {
        return startsWith(url, "http://") || startsWith(url, "https://");
    }

    /** "512B", "12.3K", "4.0M", "1.2G". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        long unit = 1024;
        int u = 0;
        // u stops at 2 (G), so 1 TiB gives "1024.0G".
        while (u < 2 && bytes >= unit << 10) {
            unit <<= 10;
            u++;
        }
        // The tenths are truncated, not rounded: 1535 gives "1.4K", 1536 gives "1.5K".
        long tenths = bytes * 10 / unit;
        return new StringBuffer().append(tenths / 10).append('.').append(tenths % 10).append("KMG".charAt(u))
                .toString();
    }

    /** Local time of millis: style 0 "yyyy-MM-dd", 1 "HH:mm", anything else (-1) "yyyy-MM-dd HH:mm". */
    public static String formatTime(int style, long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer(16);
        if (style != 1) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            pad2(sb, c.get(Calendar.MONTH) + 1).append('-');
            pad2(sb, c.get(Calendar.DAY_OF_MONTH));
        }
        if (style != 0) {
            if (style != 1) {
                sb.append(' ');
            }
            pad2(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            pad2(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    private static StringBuffer pad2(StringBuffer sb, int v) {
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }

    /** {days, hours, minutes, seconds} of a duration; [0] is -1 for a negative (overflowed) one. */
    public static int[] splitDuration(int seconds) {
        if (seconds < 0) {
            return new int[] {-1, 0, 0, 0};
        }
        // For example, 90061 gives {1, 1, 1, 1}.
        return new int[] {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
    }

    /** System.getProperty, null when absent, unreadable or key is null. */
    public static String readProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The first non-empty of the properties, or null. */
    public static String getFirstProperty(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            String v = readProperty(keys[i]);
            if (hasText(v)) {
                return v;
            }
        }
        return null;
    }

    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The JAR resource "/" + name as a stream, or null if absent. */
    public static Object getResource(String name) {
        // The leading '/' makes the name absolute rather than relative to this class's package.
        return StringUtil.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public static String fromChars(char[] c) {
        return new String(c);
    }

    // ---------------------------------------------------------------- bytes

    /** UTF-8 bytes of s; null gives null. */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        int n = s.length();
        // The first pass sizes the array exactly, so both passes must sort chars the same way: a
        // lone surrogate counts and is written as 3 bytes.
        int size = 0;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                size++;
            } else if (c < 0x800) {
                size += 2;
            } else if (isPair(s, i, n)) {
                size += 4;
                i++;
            } else {
                size += 3;
            }
        }
        byte[] out = new byte[size];
        int p = 0;
        for (int i = 0; i < n; i++) {
            int c = s.charAt(i);
            if (c < 0x80) {
                out[p++] = (byte) c;
            } else if (c < 0x800) {
                out[p++] = (byte) (0xC0 | c >> 6);
                out[p++] = (byte) (0x80 | c & 0x3F);
            } else if (isPair(s, i, n)) {
                // Joins the pair into one code point, e.g. D83D DE00 gives 0x1F600, written as F0
                // 9F 98 80.
                c = 0x10000 + ((c - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
                out[p++] = (byte) (0xF0 | c >> 18);
                out[p++] = (byte) (0x80 | c >> 12 & 0x3F);
                out[p++] = (byte) (0x80 | c >> 6 & 0x3F);
                out[p++] = (byte) (0x80 | c & 0x3F);
            } else {
                out[p++] = (byte) (0xE0 | c >> 12);
                out[p++] = (byte) (0x80 | c >> 6 & 0x3F);
                out[p++] = (byte) (0x80 | c & 0x3F);
            }
        }
        return out;
    }

    private static boolean isPair(String s, int i, int n) {
        char c = s.charAt(i);
        return c >= 0xD800 && c <= 0xDBFF && i + 1 < n && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF;
    }

    /** s in the given charset; UTF-8 when charset is null or unsupported. */
    public static byte[] toBytesWith(String s, String charset) {
        if (charset != null) {
            try {
                // An unsupported charset falls through to the UTF-8 encoder.
                return s.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return toBytes(s);
    }

    /** UTF-8 text of b; null gives "". */
    public static String bytesToString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(b.length);
        decodeInto(b, 0, b.length, sb);
        return sb.toString();
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = a.length; i-- > 0;) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static void putShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** Writes the length of src as 2 bytes, then src; null is written as length 0. */
    public static void putBytes(byte[] b, int off, byte[] src) {
        int n = src == null ? 0 : src.length;
        // The length is kept to 16 bits. b must hold off + 2 + n bytes.
        putShort(b, off, (short) n);
        if (n > 0) {
            System.arraycopy(src, 0, b, off + 2, n);
        }
    }

    /** Unsigned big-endian 16-bit value. */
    public static int readLength(byte[] b, int off) {
        // The masks make it unsigned, so FF FF gives 65535.
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    public static int readInt(byte[] b, int off) {
        // The top byte needs no mask: its sign extension is shifted out.
        return b[off] << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    /** A string stored as by putBytes(toBytes(s)) or writeUTF: 2-byte length, then UTF-8. */
    public static String readString(byte[] b, int off) {
        int n = readLength(b, off);
        StringBuffer sb = new StringBuffer(n);
        decodeInto(b, off + 2, n, sb);
        return sb.toString();
    }

    /** Appends the UTF-8 text of b[off..off+len) to out; a byte that starts no valid sequence counts as Latin-1. */
    public static void decodeInto(byte[] b, int off, int len, StringBuffer out) {
        int end = off + len;
        while (off < end) {
            int c = b[off++] & 0xFF;
            int need;
            int v;
            if (c < 0x80) {
                out.append((char) c);
                continue;
            } else if (c >= 0xC0 && c < 0xE0) {
                need = 1;
                v = c & 0x1F;
            } else if (c >= 0xE0 && c < 0xF0) {
                need = 2;
                v = c & 0x0F;
            } else if (c >= 0xF0 && c < 0xF8) {
                need = 3;
                v = c & 0x07;
            } else {
                out.append((char) c);
                continue;
            }
            int p = off;
            // Only continuation bytes (10xxxxxx) are taken. If a sequence is cut short, its lead
            // byte alone is emitted as Latin-1 and decoding resumes right after it, so C3 41 gives
            // "Ã" then "A".
            while (need > 0 && p < end && (b[p] & 0xC0) == 0x80) {
                v = v << 6 | b[p++] & 0x3F;
                need--;
            }
            if (need > 0) {
                out.append((char) c);
                continue;
            }
            off = p;
            // Code points above the BMP become a surrogate pair, e.g. F0 9F 98 80 gives 0x1F600,
            // then D83D DE00.
            if (v >= 0x10000) {
                v -= 0x10000;
                out.append((char) (0xD800 + (v >> 10)));
                out.append((char) (0xDC00 + (v & 0x3FF)));
            } else {
                out.append((char) v);
            }
        }
    }

    /** An int stored as two chars (high, low). */
    public static int readInt(char[] c, int off) {
        // c[off] is an unsigned char, so this is the exact inverse of writeInt, whose >>> keeps
        // negative values. -1 is stored as {0xFFFF, 0xFFFF}.
        return c[off] << 16 | c[off + 1];
    }

    public static void writeInt(char[] c, int off, int v) {
        c[off] = (char) (v >>> 16);
        c[off + 1] = (char) v;
    }

    public static boolean charsEqual(char[] a, char[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = a.length; i-- > 0;) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** Base64 text to bytes; blanks and line breaks are skipped, decoding stops at '='. */
    public static byte[] decodeBase64(char[] text) {
        // Every 4 chars give at most 3 bytes, so this is an upper bound. "TWE=" allocates 3 but
        // yields 18 bits, 2 bytes, and is trimmed.
        byte[] out = new byte[text.length * 3 / 4];
        int p = 0;
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+' || c == '-') {
                v = 62;
            } else if (c == '/' || c == '_') {
                v = 63;
            } else if (c == '=') {
                break;
            } else if (c <= ' ') {
                continue;
            } else {
                throw new IllegalArgumentException("base64");
            }
            // Only the bits just above the `bits` still pending reach the output byte. Fewer than
            // 8 bits left at the end are dropped.
            acc = acc << 6 | v;
            if ((bits += 6) >= 8) {
                bits -= 8;
                out[p++] = (byte) (acc >> bits);
            }
        }
        // Copies only when padding or skipped blanks left the buffer short.
        return p == out.length ? out : resizeBytes(out, p);
    }

    /** Base64 (with padding) of b, as ASCII bytes. */
    public static byte[] encodeBase64(byte[] b) {
        // 4 chars per started group of 3, e.g. 5 bytes give 8 chars.
        byte[] out = new byte[(b.length + 2) / 3 * 4];
        int p = 0;
        for (int i = 0; i < b.length; i += 3) {
            // n is the number of bytes left: 1 gives "xx==", 2 gives "xxx=", and 3 or more gives a
            // full group.
            int n = b.length - i;
            int v = (b[i] & 0xFF) << 16 | (n > 1 ? (b[i + 1] & 0xFF) << 8 : 0) | (n > 2 ? b[i + 2] & 0xFF : 0);
            out[p++] = (byte) BASE64[v >> 18];
            out[p++] = (byte) BASE64[v >> 12 & 0x3F];
            out[p++] = n > 1 ? (byte) BASE64[v >> 6 & 0x3F] : (byte) '=';
            out[p++] = n > 2 ? (byte) BASE64[v & 0x3F] : (byte) '=';
        }
        return out;
    }

    /** XOR with a fixed 8-byte key, in place (applying it twice restores b); returns b. */
    public static byte[] scrambleBytes(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            // i & 7 cycles through the 8 key bytes.
            b[i] ^= SCRAMBLE_KEY[i & 7];
        }
        return b;
    }

    /*
     * Body codec. encode(b) is b XORed with a pseudo-random stream seeded by a 16-bit checksum of b, followed by
     * that checksum as a 2-byte big-endian trailer (length = b.length + 2). decodeInPlace reads the trailer and
     * XORs the bytes before it back in place; callers drop the last 2 bytes.
     */
    public static byte[] encode(byte[] b) {
        int n = b.length;
        int key = 0;
        for (int i = 0; i < n; i++) {
            // Checksum of b, kept to 16 bits, e.g. {1, 2} gives 1 * 31 + 2 = 33.
            key = (key * 31 + (b[i] & 0xFF)) & 0xFFFF;
        }
        byte[] out = new byte[n + 2];
        // Here src and dst differ. In decodeInPlace they are one array, which works because each
        // byte is read before it is written.
        xorStream(b, out, n, key);
        out[n] = (byte) (key >> 8);
        out[n + 1] = (byte) key;
        return out;
    }

    public static void decodeInPlace(byte[] b) {
        int n = b.length - 2;
        if (n >= 0) {
            // The trailer gives the key. An array of fewer than 2 bytes is left as it is, and the
            // trailer itself is never changed.
            xorStream(b, b, n, readLength(b, n));
        }
    }

    private static void xorStream(byte[] src, byte[] dst, int n, int key) {
        // The stream depends only on key, so encode and decodeInPlace produce the same bytes, and
        // XORing twice restores the data. s wraps on int overflow.
        int s = key ^ 0x2545F491;
        for (int i = 0; i < n; i++) {
            s = s * 1103515245 + 12345;
            // The byte cast keeps bits 16..23 of the state.
            dst[i] = (byte) (src[i] ^ (s >>> 16));
        }
    }

    /**
     * The fields of a record of store "G" as SettingsStore.serializeRecord writes them: {String key, String title,
     * String url, String meta text, Long time, Integer count, Byte kind, Boolean flagged, Byte priority, byte[]
     * payload}; fields past a truncated end stay null.
     */
    public static Object[] decodeFields(byte[] record) {
        // The fields are read in the order they were written. Any IOException, such as a truncated
        // end, stops the reading and leaves the later fields null.
        Object[] f = new Object[10];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        try {
            f[0] = in.readUTF();
            f[1] = in.readUTF();
            f[2] = in.readUTF();
            f[3] = in.readUTF();
            f[4] = new Long(in.readLong());
            f[5] = new Integer(in.readInt());
            f[6] = new Byte(in.readByte());
            f[7] = new Boolean(in.readBoolean());
            f[8] = new Byte(in.readByte());
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            f[9] = payload;
        } catch (IOException e) {
        }
        return f;
    }

    /** length bytes of in (fewer at EOF), or everything up to EOF when length is -1, read chunk bytes at a time. */
    public static byte[] readAll(InputStream in, int length, int chunk) throws IOException {
        // read may return fewer bytes than asked, so the loop runs until length bytes are read or
        // EOF (-1).
        if (length >= 0) {
            byte[] buf = new byte[length];
            int n = 0;
            int r;
            while (n < length && (r = in.read(buf, n, Math.min(chunk, length - n))) >= 0) {
                n += r;
            }
            return n == length ? buf : resizeBytes(buf, n);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int r;
        while ((r = in.read(buf, 0, chunk)) >= 0) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** The whole resource path of anchor's JAR, or null if absent or unreadable. */
    public static byte[] readResource(String path, Class anchor) {
        // looked up beside this class: a system class as anchor does not see the MIDlet's resources off the phone
        InputStream in = StringUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in, -1, 1024);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /** Releases a packet tree: unlinks every node reachable through firstChild, next and children. */
    public static void recycle(Node root) {
        // Uses an explicit stack rather than recursion, so long sibling chains cannot overflow the
        // call stack. A node's links are pushed before they are cleared.
        Vector todo = new Vector();
        if (root != null) {
            todo.addElement(root);
        }
        while (!todo.isEmpty()) {
            Node n = (Node) todo.lastElement();
            todo.removeElementAt(todo.size() - 1);
            if (n.firstChild != null) {
                todo.addElement(n.firstChild);
            }
            if (n.next != null) {
                todo.addElement(n.next);
            }
            Object[] kids = n.children;
            for (int i = kids == null ? 0 : kids.length; i-- > 0;) {
                if (kids[i] instanceof Node) {
                    todo.addElement(kids[i]);
                }
            }
            n.firstChild = null;
            n.next = null;
            n.children = null;
            n.value = null;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---------------------------------------------------------------- arrays and geometry

    public static Object[] resize(Object[] a, int n) {
        Object[] b = new Object[n];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    public static int[] resize(int[] a, int n) {
        int[] b = new int[n];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    public static short[] resize(short[] a, int n) {
        short[] b = new short[n];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    public static byte[] resizeBytes(byte[] a, int n) {
        byte[] b = new byte[n];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    /** out = {x, y, w, h} of the intersection of the two rectangles; w and h are 0 when they are disjoint. */
    public static void intersectRects(int x, int y, int w, int h, int cx, int cy, int cw, int ch, int[] out) {
        // (0, 0, 10, 10) and (5, 5, 10, 10) give {5, 5, 5, 5}. When the rectangles are disjoint, x
        // and y may lie outside both.
        int left = Math.max(x, cx);
        int top = Math.max(y, cy);
        out[0] = left;
        out[1] = top;
        out[2] = Math.max(0, Math.min(x + w, cx + cw) - left);
        out[3] = Math.max(0, Math.min(y + h, cy + ch) - top);
    }

    public static boolean rectContains(int px, int py, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles that only touch do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---------------------------------------------------------------- fonts (faces: see the comment at the top)

    /** Builds the font table and, while active, its metrics now rather than on first use. */
    public static void initialize() {
        fontFor(0);
        // Counts down over the six faces. While inactive nothing is cached, so only the table is
        // built.
        for (int f = active ? FACES : 0; f-- > 0;) {
            fontHeight(f);
            charWidth(f);
        }
    }

    /** While off, metrics are asked of the fonts each time instead of being cached (unsettled device fonts). */
    public static void setActive(boolean on) {
        active = on;
    }

    /** Drops the font table and all cached metrics; they are rebuilt on next use. */
    public static void reset() {
        fonts = null;
        heights = null;
        wideWidths = null;
    }

    /** Drops the cached metrics of one face. */
    public static void reset(byte face) {
        // Each field is read once, so a reset() between the null check and the store cannot cause
        // a NullPointerException.
        int[] h = heights;
        int[] w = wideWidths;
        int f = slot(face);
        if (h != null) {
            h[f] = 0;
        }
        if (w != null) {
            w[f] = 0;
        }
    }

    /** Face of a new page: the device's default font. */
    public static byte defaultFontFace() {
        return (byte) systemFont();
    }

    public static int systemFont() {
        return fontIndex(Font.getDefaultFont());
    }

    public static int fontIndex(Font f) {
        int size = f.getSize();
        // Any size other than small or large counts as medium. A bold large font gives 5.
        return (size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 4 : 2) | (f.isBold() ? 1 : 0);
    }

    public static Font getFont(int face) {
        return fontFor(face);
    }

    /** The system font of a MIDP style and size. */
    public static Font getFont(int style, int size) {
        return Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    public static int heightOf(Font f) {
        return f.getHeight();
    }

    public static int fontHeight(int face) {
        int f = slot(face);
        if (!active) {
            return fontFor(f).getHeight();
        }
        int[] h = heights;
        if (h == null) {
            heights = h = new int[FACES];
        }
        // 0 means not yet measured.
        if (h[f] == 0) {
            h[f] = fontFor(f).getHeight();
        }
        return h[f];
    }

    /** Width of one wide (CJK) character. */
    public static int charWidth(int face) {
        int f = slot(face);
        if (!active) {
            return fontFor(f).charWidth(WIDE_CHAR);
        }
        int[] w = wideWidths;
        if (w == null) {
            wideWidths = w = new int[FACES];
        }
        if (w[f] == 0) {
            w[f] = fontFor(f).charWidth(WIDE_CHAR);
        }
        return w[f];
    }

    public static int glyphWidth(int face, char c) {
        return fontFor(face).charWidth(c);
    }

    public static int stringWidth(int face, String s) {
        return fontFor(face).stringWidth(s);
    }

    public static int measureChars(int face, char[] c, int off, int len) {
        return fontFor(face).charsWidth(c, off, len);
    }

    /** Start of the line after the one starting at start (past a '\n' ending it); -1 when start is at the end. */
    public static int nextLineBreak(char[] text, int start, int width, int face) {
        if (start >= text.length) {
            return -1;
        }
        int end = lineEnd(fontFor(face), text, start, width);
        // Skips the '\n' so the next line does not start empty.
        return end < text.length && text[end] == '\n' ? end + 1 : end;
    }

    /** Number of leading chars of text that fit in width. */
    public static int fitLength(String text, int width, int face) {
        Font f = fontFor(face);
        int n = text.length();
        int w = 0;
        int i = 0;
        // Stops at the first char whose width would pass width.
        while (i < n && (w += f.charWidth(text.charAt(i))) <= width) {
            i++;
        }
        return i;
    }

    /** text broken into lines of at most width (at '\n', else after a blank where possible); font or else face. */
    public static char[][] wrapText(String text, int width, Font font, int face) {
        Font f = font != null ? font : fontFor(face);
        char[] c = text.toCharArray();
        Vector lines = new Vector();
        int i = 0;
        while (i < c.length) {
            int end = lineEnd(f, c, i, width);
            char[] line = new char[end - i];
            System.arraycopy(c, i, line, 0, line.length);
            lines.addElement(line);
            // Steps over the '\n' ending a line, so "a\n\nb" gives "a", "", "b" and a final '\n'
            // adds no empty line.
            i = end < c.length && c[end] == '\n' ? end + 1 : end;
        }
        char[][] out = new char[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    /** End (exclusive) of the line starting at start: at a '\n', or where width is exceeded, after at least 1 char. */
    private static int lineEnd(Font f, char[] c, int start, int width) {
        int w = 0;
        int space = -1;
        int i = start;
        for (; i < c.length; i++) {
            char ch = c[i];
            if (ch == '\n') {
                return i;
            }
            if ((w += f.charWidth(ch)) > width) {
                break;
            }
            if (ch == ' ') {
                space = i;
            }
        }
        if (i == c.length) {
            return i;
        }
        // A char wider than width still makes a 1-char line, so callers always move forward.
        if (i == start) {
            return start + 1;
        }
        // Breaks after the last blank unless the overflowing char is itself a blank. With width
        // for "ab c", "ab cd" gives "ab " and "cd".
        return space != -1 && c[i] != ' ' ? space + 1 : i;
    }

    private static int slot(int face) {
        // A face outside 0..5 uses the slot of the device's default font.
        return face >= 0 && face < FACES ? face : systemFont();
    }

    private static Font fontFor(int face) {
        // The table is built fully in a local before it is published, so other callers never see a
        // half-filled one.
        Font[] t = fonts;
        if (t == null) {
            t = new Font[FACES];
            for (int i = 0; i < FACES; i++) {
                // Bit 0 of the index picks bold, and the bits above it pick the size.
                t[i] = Font.getFont(Font.FACE_SYSTEM, (i & 1) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, SIZES[i >> 1]);
            }
            fonts = t;
        }
        return t[slot(face)];
    }

    // ---------------------------------------------------------------- images

    /** The image in data[0..len), or null if it cannot be decoded. */
    public static Image createImage(byte[] data, int len) {
        try {
            // Undecodable data throws and is returned as null.
            return Image.createImage(data, 0, len);
        } catch (Exception e) {
            return null;
        }
    }

    /** The JAR image "/" + name + ".png", or null if absent. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
