package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** markup pull tokenizer of the HTML/WML parsers */
public final class Environment {

    /** charset named by the document, "" when none */
    public String charset = null;

    /** decoder state, handed back to setEncoding */
    public Object encoding = null;

    public Environment(int mode) {
        // step 3: relaxed HTML (mode 0) pull tokenizer
    }

    public final void load(InputStream in, String encoding) throws UnsupportedEncodingException {
        // step 3: read the markup from in, decoded with encoding
    }

    public final void setEncoding(Object current, String charset) throws UnsupportedEncodingException {
        // step 3: decode the rest of the input with charset (gb2312/GBK)
    }

    public final void setState(int state) {
        // step 3: 0 at start, 3 after an end tag
    }

    public final void next() {
        // step 3: read the next token; an empty element gives a synthetic end tag
    }

    public final int nextType() {
        // step 3: 1 end of document, 2 start tag, 3 end tag, 4 text, 6 entity, 9 comment, 998 skipped
        return 1;
    }

    public final String getTokenText() {
        // step 3: tag or entity name
        return null;
    }

    public final boolean isSelfClosing() {
        // step 3: true for <x/>
        return false;
    }

    public final String getTextValue() {
        // step 3: text of the token
        return null;
    }

    public final int getAttributeCount() {
        // step 3: attributes of the start tag
        return 0;
    }

    public final String getAttributeName(int i) {
        // step 3: name of attribute i
        return null;
    }

    public final String getAttributeValue(int i) {
        // step 3: value of attribute i, never null
        return null;
    }

    public final String getCharset() {
        // step 3: charset of the document
        return null;
    }

    public final void close() {
        // step 3: close the input
    }
}
