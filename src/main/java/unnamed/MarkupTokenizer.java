package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Markup pull tokenizer of the HTML/WML parsers, relaxed like a browser: lower-case names, unquoted and valueless
 * attributes, void and implicitly closed elements, end tags matched against the open elements (unmatched ones are
 * dropped, skipped ones closed with synthetic end tags), script/style as raw text. Entities are resolved into the
 * text (ENTITY_REF is never given), whitespace runs collapse to one space, leading whitespace is dropped unless it
 * follows an inline end tag. The input is decoded as UTF-8 without reading ahead, so that a &lt;meta&gt; or
 * &lt;?xml?&gt; charset can switch the decoding of the rest.
 */
public final class MarkupTokenizer {

    /** charset named by the document, "" when none */
    public String charset = null;

    /** decoder state, handed back to setEncoding: the input stream */
    public Object input = null;

    private InputStream in;
    private Reader reader;      // null: UTF-8 decoded here
    private int[] back = new int[3];  // bytes pushed back by the UTF-8 decoder, the next last
    private int backs;
    private int ahead = -1;     // char pushed back by the tokenizer

    private int type;
    private String name;
    private String text;
    private boolean empty;
    private Vector attrs = new Vector();   // name, value, name, value...
    private Vector stack = new Vector();   // open elements

    private String tag;                    // start tag read, delivered by start()
    private boolean selfClose;
    private boolean pendingStart;          // tag waits behind a synthetic end tag
    private String pendingEnd;             // end tag waiting for the elements above it to close
    private String raw;                    // element whose content is raw text

    private static final String VOID = " br img input meta link hr base area col param embed wbr frame ";
    private static final String INLINE = " a b i u s em strong span font big small img del ins sub sup code label ";
    private static final String[] NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "middot",
        "laquo", "raquo", "hellip", "mdash", "ndash", "lsquo", "rsquo", "ldquo", "rdquo", "bull", "times", "yen",
        "trade", "deg" };
    private static final String CHARS = "&<>\"'\u00a0\u00a9\u00ae\u00b7\u00ab\u00bb\u2026\u2014\u2013\u2018\u2019"
        + "\u201c\u201d\u2022\u00d7\u00a5\u2122\u00b0";

    /** mode 0: relaxed HTML/WML, the only mode the parsers use */
    public MarkupTokenizer(int mode) {
    }

    /** reads the markup from in, decoded with encoding (the HTTP charset) or UTF-8 when null */
    public final void load(InputStream in, String encoding) throws UnsupportedEncodingException {
        this.in = in;
        this.input = in;
        this.charset = "";
        // A UTF-8 charset keeps the built-in decoder but is recorded. Any other charset decodes
        // through a Reader from the start, and an unsupported one makes load throw.
        if (encoding != null && encoding.length() > 0) {
            String e = encoding.toLowerCase();
            if (e.equals("utf-8") || e.equals("utf8")) {
                this.charset = encoding;
            } else {
                setEncoding(in, encoding);
            }
        }
    }

    /** decodes the rest of the input with charset; unchanged when it is not supported */
    public final void setEncoding(Object current, String charset) throws UnsupportedEncodingException {
        this.reader = new InputStreamReader((InputStream) current, charset);
        this.charset = charset;
    }

    /** sets the current token type: 0 before the first token, 3 when the current end tag is consumed */
    public final void setState(int state) {
        this.type = state;
    }

    /** reads the next token; an empty element gives a synthetic end tag, I/O errors end the document */
    public final void next() {
        try {
            // The end of the document, also after an I/O error, is final.
            if (this.type == 1) {
                return;
            }
            // The element of an end tag stays on the stack while that token is current.
            if (this.type == 3) {
                if (!this.stack.isEmpty()) {
                    this.stack.removeElementAt(this.stack.size() - 1);
                }
            } else if (this.type == 2 && this.empty) {
                this.type = 3;
                return;
            }
            read();
        } catch (IOException e) {
            this.type = 1;
        }
    }

    /** 1 end of document, 2 start tag, 3 end tag, 4 text, 9 comment, 998 skipped (doctype, processing instruction) */
    public final int getType() {
        return this.type;
    }

    /** name of the start or end tag */
    public final String getName() {
        return this.name;
    }

    /** true for <x/> and the void elements (br, img, input...) */
    public final boolean isSelfClosing() {
        return this.type == 2 && this.empty;
    }

    /** text of the text or comment token */
    public final String getTextValue() {
        return this.text;
    }

    public final int getAttributeCount() {
        return this.attrs.size() / 2;
    }

    public final String getAttributeName(int i) {
        return (String) this.attrs.elementAt(2 * i);
    }

    public final String getAttributeValue(int i) {
        return (String) this.attrs.elementAt(2 * i + 1);
    }

    /** charset the document is decoded with */
    public final String getCharset() {
        return StringUtil.isEmpty(this.charset) ? "UTF-8" : this.charset;
    }

    public final void close() {
        this.type = 1;
        try {
            if (this.reader != null) {
                this.reader.close();
            } else if (this.in != null) {
                this.in.close();
            }
        } catch (IOException e) {
        }
        this.reader = null;
        this.in = null;
    }

    private void read() throws IOException {
        // This is taken from the previous token before name is cleared. Text right after an inline
        // end tag such as </b> keeps its leading space.
        boolean inline = this.type == 3 && INLINE.indexOf(" " + this.name + " ") >= 0;
        for (;;) {
            this.name = null;
            this.text = null;
            // A pending end or start goes on only after next() has popped the element of the end
            // tag just given. A pending end whose element is no longer open is dropped.
            if (this.pendingEnd != null && this.stack.indexOf(this.pendingEnd) >= 0) {
                end(this.pendingEnd);
                return;
            }
            this.pendingEnd = null;
            if (this.pendingStart) {
                start();
                return;
            }
            if (this.raw != null) {
                // until lowers the input, so "</SCRIPT" matches too. The raw text is given as is,
                // without entities or whitespace folding, and its end tag follows through
                // pendingEnd.
                String s = until("</" + this.raw);
                if (s == null) {
                    this.type = 1;
                    return;
                }
                skip('>');
                this.pendingEnd = this.raw;
                this.raw = null;
                if (s.length() > 0) {
                    this.type = 4;
                    this.text = s;
                    return;
                }
                continue;
            }
            int c = get();
            if (c < 0) {
                this.type = 1;
                return;
            }
            StringBuffer sb = new StringBuffer();
            if (c == '<') {
                c = get();
                if (c == '/') {
                    c = get();
                    String n = "";
                    if (letter(c)) {
                        n = name(c);
                    } else {
                        unget(c);
                    }
                    if (!skip('>')) {
                        this.type = 1;
                        return;
                    }
                    // An end tag matching no open element, including "</" without a name, is
                    // dropped.
                    if (this.stack.indexOf(n) >= 0) {
                        end(n);
                        return;
                    }
                    continue;
                }
                if (c == '!' || c == '?') {
                    if (!special(c)) {
                        return;
                    }
                    continue;
                }
                if (letter(c)) {
                    tag(c);
                    return;
                }
                // The char after the stray '<' is pushed back and read as text.
                sb.append('<');   // a stray '<' is text
            }
            unget(c);
            if (text(sb, inline)) {
                return;
            }
        }
    }

    /** after "<!" or "<?": a comment, CDATA, doctype or processing instruction; false when a token was set */
    private boolean special(int c) throws IOException {
        String s;
        if (c == '?') {
            s = until("?>");
            // Without "encoding=", i is -1 + 9 = 8. For `xml encoding="x"`, i is 13 (the quote
            // char), q is 15 and the value is "x".
            int i = s == null ? -1 : s.indexOf("encoding=") + 9;   // <?xml ... encoding="gb2312"?>
            int q = i > 8 && i < s.length() ? s.indexOf(s.charAt(i), i + 1) : -1;
            // A charset recorded by load, even UTF-8, keeps the declaration from switching. Values
            // beginning with utf keep the built-in decoder.
            if (q > 0 && s.startsWith("xml") && StringUtil.isEmpty(this.charset)
                    && !s.substring(i + 1, q).toLowerCase().startsWith("utf")) {
                try {
                    // An unsupported charset throws before reader or charset is assigned, so
                    // decoding goes on unchanged.
                    setEncoding(this.input, s.substring(i + 1, q));
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.type = s == null ? 1 : 998;
            return false;
        }
        c = get();
        if (c == '-' && (c = get()) == '-') {
            s = until("-->");
            this.type = s == null ? 1 : 9;
            this.text = s == null ? null : s.trim();
            return false;
        }
        if (c == '[') {
            s = until("]]>");
            // until ignores case, but this check does not. "<![CDATA[]]>" leaves exactly "CDATA["
            // (6 chars) and gives no token; other "<![...]]>" blocks are skipped.
            if (s != null && s.startsWith("CDATA[")) {
                if (s.length() == 6) {
                    return true;
                }
                this.type = 4;
                this.text = s.substring(6);
                return false;
            }
        } else if (c != '>') {
            skip('>');
        }
        this.type = 998;
        return false;
    }

    /** a start tag whose name begins with c */
    private void tag(int c) throws IOException {
        String n = name(c);
        this.attrs.removeAllElements();
        boolean close = false;
        while ((c = skipSpace()) != '>') {
            if (c < 0) {
                this.type = 1;
                return;
            }
            // '/' counts only right before '>', since a later attribute clears close again.
            if (c == '/') {
                close = true;
                continue;
            }
            close = false;
            String a = name(c);
            String v = a;   // a valueless attribute: selected="selected"
            if ((c = skipSpace()) == '=') {
                v = value();
            } else {
                unget(c);
            }
            this.attrs.addElement(a);
            this.attrs.addElement(v);
        }
        this.tag = n;
        this.selfClose = close;
        start();
    }

    /** delivers the start tag read, after closing the element it implicitly ends (p, li, option, tr, td, th) */
    private void start() {
        String t = this.tag;
        String top = this.stack.isEmpty() ? "" : (String) this.stack.lastElement();
        boolean cell = top.equals("td") || top.equals("th");
        // && binds before ||. The same p, li, option, tr, td or th closes the open one, and td, th
        // or tr closes an open cell. "<tr><td><tr>" gives end td, end tr, then start tr.
        this.pendingStart = top.equals(t) && " p li option tr td th ".indexOf(" " + t + " ") >= 0
            || cell && (t.equals("td") || t.equals("th") || t.equals("tr"));
        // The tag stays in tag and selfClose. next() pops the closed element and read() calls
        // start() again, so several implicit end tags can come first.
        if (this.pendingStart) {
            this.type = 3;
            this.name = top;
            return;
        }
        this.type = 2;
        this.name = t;
        this.stack.addElement(t);
        // deep nesting of unclosed elements is flattened: the parsers recurse per element
        this.empty = this.selfClose || VOID.indexOf(" " + t + " ") >= 0 || this.stack.size() > 64;
        // An element made empty by '/' or the depth limit gets no raw content.
        if (!this.empty && (t.equals("script") || t.equals("style"))) {
            this.raw = t;
        }
    }

    /** the end tag of n, an open element: the elements above it are closed first */
    private void end(String n) {
        String top = (String) this.stack.lastElement();
        // The end tag given is always that of the top element. pendingEnd keeps n until n itself
        // is on top, so "<b><i></b>" gives end i, then end b.
        this.pendingEnd = top.equals(n) ? null : n;
        this.type = 3;
        this.name = top;
    }

    /**
     * text up to the next '<', whitespace collapsed, entities resolved; false when there is nothing to give (leading
     * whitespace counts only after an inline end tag)
     */
    private boolean text(StringBuffer sb, boolean inline) throws IOException {
        boolean space = false;
        int c;
        while ((c = get()) >= 0 && c != '<') {
            if (c <= ' ') {
                space = true;
                continue;
            }
            // Leading whitespace counts only after an inline end tag or a stray '<'. "  a \n b  "
            // after a block gives "a b ".
            if (space && (inline || sb.length() > 0)) {
                sb.append(' ');
            }
            space = false;
            if (c == '&') {
                entity(sb);
            } else {
                sb.append((char) c);
            }
        }
        unget(c);
        if (space && (inline || sb.length() > 0)) {
            sb.append(' ');
        }
        // Whitespace alone gives a " " token only after an inline end tag.
        if (sb.length() == 0) {
            return false;
        }
        this.type = 4;
        this.text = sb.toString();
        return true;
    }

    /** after '&': appends the character of &name; &#n; &#xh; or the text itself when it is none */
    private void entity(StringBuffer sb) throws IOException {
        StringBuffer n = new StringBuffer();
        int c;
        // At most 10 chars are gathered. The ';' is consumed only when the entity resolves.
        while ((c = get()) >= 0 && n.length() < 10 && (c == '#' || letter(c) || c >= '0' && c <= '9')) {
            n.append((char) c);
        }
        String s = n.toString();
        int v = -1;
        if (c == ';') {
            try {
                if (s.startsWith("#x") || s.startsWith("#X")) {
                    v = Integer.parseInt(s.substring(2), 16);
                } else if (s.startsWith("#")) {
                    v = Integer.parseInt(s.substring(1));
                }
            } catch (NumberFormatException e) {
            }
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(s)) {
                    v = CHARS.charAt(i);
                }
            }
        }
        // &#0; and code points above FFFF stay text. Names match case-sensitively, so &AMP; stays
        // text.
        if (v > 0 && v < 0x10000) {
            sb.append((char) v);
        } else {
            // The char that ended the name is read again, so "&amp " stays "&amp ".
            sb.append('&').append(s);
            unget(c);
        }
    }

    /** a lower-case name beginning with c, up to whitespace, '>', '/' or '=' */
    private String name(int c) throws IOException {
        StringBuffer sb = new StringBuffer();
        do {
            sb.append((char) c);
        } while ((c = get()) > ' ' && c != '>' && c != '/' && c != '=');
        unget(c);
        return sb.toString().toLowerCase();
    }

    /** an attribute value after '=': quoted, unquoted or empty */
    private String value() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = skipSpace();
        int q = 0;
        if (c == '"' || c == '\'') {
            q = c;
            c = get();
        }
        // A quoted value runs to the same quote, which is consumed, or to the end of the input. An
        // unquoted one stops at whitespace or '>', which is pushed back, so "a= >" gives "".
        while (c >= 0 && (q != 0 ? c != q : c > ' ' && c != '>')) {
            if (c == '&') {
                entity(sb);
            } else {
                sb.append((char) c);
            }
            c = get();
        }
        if (q == 0) {
            unget(c);
        }
        return sb.toString();
    }

    /** the text up to end (compared ignoring case), end consumed; null at the end of the input */
    private String until(String end) throws IOException {
        StringBuffer sb = new StringBuffer();
        int k = end.length();
        for (int c; (c = get()) >= 0;) {
            sb.append((char) c);
            int n = sb.length() - k;
            int i = 0;
            // Only the input side is lowered, so end must be lower case.
            while (n >= 0 && i < k && Character.toLowerCase(sb.charAt(n + i)) == end.charAt(i)) {
                i++;
            }
            if (i == k) {
                sb.setLength(n);
                return sb.toString();
            }
        }
        return null;
    }

    /** consumes up to and with c; false at the end of the input */
    private boolean skip(int c) throws IOException {
        int d;
        while ((d = get()) >= 0 && d != c) {
        }
        return d >= 0;
    }

    private int skipSpace() throws IOException {
        int c;
        while ((c = get()) >= 0 && c <= ' ') {
        }
        return c;
    }

    private static boolean letter(int c) {
        // c | 32 maps 'A'–'Z' onto 'a'–'z' and leaves no other char, nor -1, in that range.
        return (c | 32) >= 'a' && (c | 32) <= 'z';
    }

    private void unget(int c) {
        // There is one char of push-back. Ungetting -1 clears it, and get() reads the input again.
        this.ahead = c;
    }

    /** the next char, -1 at the end; UTF-8 is decoded a byte at a time so that nothing is read ahead */
    private int get() throws IOException {
        int c = this.ahead;
        if (c >= 0) {
            this.ahead = -1;
            return c;
        }
        if (this.reader != null) {
            return this.reader.read();
        }
        // The push-back stack is empty whenever a lead byte is decoded, so a failure pushes at
        // most 3 bytes.
        c = this.backs > 0 ? this.back[--this.backs] : this.in.read();
        if (c < 0xC0) {
            return c;   // ASCII, end of input or a stray byte
        }
        // Lead bytes C0–DF take 1 continuation byte, E0–EF take 2, and F0 and up take 3. 0x3F >> n
        // keeps 5, 4 or 3 payload bits, so E2 80 94 builds 0x2, then 0x80, then 0x2014.
        int n = c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3;
        int v = c & (0x3F >> n);
        for (int i = 0; i < n; i++) {
            int b = this.in.read();
            if ((b & 0xC0) != 0x80) {
                // On a byte that is no continuation byte, that byte is pushed first and the
                // continuation bytes already read, rebuilt from the low bits of v, after it, so
                // they pop in input order: E2 80 41 gives E2 as Latin-1, then 80, then 41.
                this.back[this.backs++] = b;
                for (int k = 0; k < i; k++) {
                    this.back[this.backs++] = 0x80 | v >> 6 * k & 0x3F;
                }
                return c;   // not UTF-8: the byte as Latin-1, then the bytes after it
            }
            v = v << 6 | b & 0x3F;
        }
        // A byte order mark is dropped and the next char read instead; code points above FFFF do
        // not fit a char and become '?'.
        return v == 0xFEFF ? get() : v > 0xFFFF ? '?' : v;
    }
}
