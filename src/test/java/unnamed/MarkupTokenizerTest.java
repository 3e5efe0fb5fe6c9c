/*
 * Runs byte arrays through HtmlRenderer.parse with a subclass whose callbacks append a compact
 * trace, then compares the trace with the expected string. In the trace, start tags appear as
 * "<name a=v>", end tags as "</name>", text in single quotes, and directives after "!". The last
 * test drives MarkupTokenizer directly, with a charset passed to load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The tokenizer as HtmlRenderer.processTokens drives it: the events the parsers see. */
public class MarkupTokenizerTest {

    /** logs the parser callbacks; switches to gb2312 on a <meta> charset as HtmlTagHandler.handleMeta does */
    static final class Log extends HtmlRenderer {
        final StringBuffer log = new StringBuffer();

        Log() {
            // The renderer is built with all-null arguments; only parse and the callbacks are
            // used.
            super(null, null, null, null);
        }

        protected void onStartTag(String name, int tag) {
            log.append('<').append(name);
            // Attributes are logged unquoted, in tokenizer order; a bare attribute such as
            // selected is expected as selected=selected.
            for (int i = 0; i < tokenizer.getAttributeCount(); i++) {
                log.append(' ').append(tokenizer.getAttributeName(i)).append('=')
                    .append(tokenizer.getAttributeValue(i));
            }
            log.append('>');
            // Switches only while no charset is set yet. Any exception goes into the log, so the
            // trace comparison fails and shows it.
            if ("meta".equals(name) && StringUtil.isEmpty(tokenizer.charset)) {
                try {
                    tokenizer.setEncoding(tokenizer.input, "gb2312");
                } catch (Exception e) {
                    log.append(e);
                }
            }
        }

        protected void onEndTag(String name, int tag) {
            log.append("</").append(name).append('>');
        }

        protected void onText(String text) {
            log.append('\'').append(text).append('\'');
        }

        protected void onDirective(String text) {
            log.append('!').append(text);
        }
    }

    static String parse(byte[] page) throws Exception {
        Log r = new Log();
        r.parse(new ByteArrayInputStream(page));
        return r.log.toString();
    }

    @Test
    public void relaxedHtmlGivesTheParserEvents() throws Exception {
        String page = "<!DOCTYPE html>\n<html><head><title>A &amp; B \u00e9</title></head>\n"
            + "<body><!-- UCAD[v=1;ad=2] --><p class=x>Hi<br>there <b>bold <i>both</b> after</p></div>\n"
            + "<select><option value=1 selected>One<option>Two</select>\n"
            + "<a href=\"?a=1&amp;b=2&c\">&#20013;&#x6587;&nbsp;x</a> <a href='y'>1 < 2</a>\n"
            + "<input type=checkbox checked/><![CDATA[a<b]]><script>if (a<b) x=\"</p>\";</SCRIPT>";
        // The expected trace shows the comment as a directive, unclosed and stray tags balanced,
        // entities decoded, and script text kept raw up to </SCRIPT>.
        assertEquals("<html><head><title>'A & B \u00e9'</title></head><body>!UCAD[v=1;ad=2]"
            + "<p class=x>'Hi'<br></br>'there '<b>'bold '<i>'both'</i></b>' after'</p>"
            + "<select><option value=1 selected=selected>'One'</option><option>'Two'</option></select>"
            + "<a href=?a=1&b=2&c>'\u4e2d\u6587\u00a0x'</a>' '<a href=y>'1 < 2'</a>"
            + "' '<input type=checkbox checked=checked></input>'a<b'<script>'if (a<b) x=\"</p>\";'</script>"
            + "</body></html>", parse(page.getBytes("UTF-8")));
    }

    @Test
    public void metaCharsetSwitchesTheRestToGb2312() throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write("<html><head><meta http-equiv=Content-Type content=\"text/html; charset=gb2312\">".getBytes("UTF-8"));
        // After the meta, the bytes are GB2312, so the title decodes only if the switch took
        // effect.
        page.write("<title>\u4e2d\u6587</title></head></html>".getBytes("GB2312"));
        assertEquals("<html><head><meta http-equiv=Content-Type content=text/html; charset=gb2312></meta>"
            + "<title>'\u4e2d\u6587'</title></head></html>", parse(page.toByteArray()));
    }

    @Test
    public void httpCharsetDecodesFromTheStartAndWins() throws Exception {
        MarkupTokenizer tokenizer = new MarkupTokenizer(0);
        tokenizer.load(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"utf-8\"?><p>\u4e2d</p>"
            .getBytes("GBK")), "GBK");
        tokenizer.setState(0);
        tokenizer.next();
        assertEquals(998, tokenizer.getType());
        tokenizer.next();
        // The second next steps past <p>, so the third token is its text, decoded as GBK, and the
        // charset stays GBK.
        tokenizer.next();
        assertEquals("\u4e2d", tokenizer.getTextValue());
        assertEquals("GBK", tokenizer.getCharset());
    }
}
