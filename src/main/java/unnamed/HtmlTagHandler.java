/*
 * Turns parser callbacks for an HTML page into document content. onStartTag and onEndTag dispatch
 * on the hash of the tag name, and onText routes character data by the flags those tags leave set.
 * onDirective handles ad and proxy directives. parse prepares the document and a base stylesheet
 * before passing the stream to the inherited parse. Form state (current form id, select, option
 * and textarea buffers), the open anchor and a stack of nested lists live in fields between calls,
 * so start and end tags must arrive in document order. Stylesheet, image and ad loads are
 * requested through the loader context, and the stylesheet and ad requests block the calling
 * thread on this object's monitor until it is notified.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Handles HTML start tags, end tags, text and directives, turning them into
 * document content, form elements, stylesheet rules and resource requests.
 * Tags are dispatched by the hash code of their name.
 */
public final class HtmlTagHandler extends HtmlRenderer {
    
    /**
     * Lowest numeric link text seen so far. A closing link whose text is a number no greater than
     * this becomes the recorded anchor, so 999 bounds which numbers count at all.
     */
    private int lowestLinkNumber = 999;
    /**
     * Cursor data of the open link, set only when an a tag has a non-empty href. While it is
     * non-null, onText copies text into linkText and img tags skip their own link wrapper. Every
     * closing a clears it.
     */
    private byte[] anchorData = null;

    /**
     * Set by each select tag and cleared by its end tag. The document range is closed only while
     * this is set, so a second closing select does nothing.
     */
    private boolean selectPending = true;

    /**
     * True when the current select's multiple attribute is "multiple" or "true", in any letter
     * case.
     */
    private boolean multipleSelect = false;

    /**
     * Rows of {text, value bytes, Boolean selected}, one per finished option. The vector is
     * created lazily and dropped when the select closes.
     */
    private Vector options = null;
    private boolean inOption = false;
    private String optionText = null;
    private String optionValue = null;

    /**
     * True only when the open option carries selected="selected"; other spellings of the attribute
     * leave it false.
     */
    private boolean optionSelected = false;

    /**
     * Text gathered inside the current link, compared as a number when the link closes.
     */
    private StringBuffer linkText = new StringBuffer();

    /**
     * Page address given to parse, used to resolve image sources against a relative base href.
     */
    private String pageUrl;

    /**
     * Index the document returned for the enclosing form. It is 0 outside any form, and each
     * closing form tag resets it to 0.
     */
    private int formId = 0;

    private boolean inTextarea = false;

    /**
     * Only the last text chunk seen inside the textarea is kept, because onText assigns rather
     * than appends.
     */
    private String textareaText = null;
    private String textareaName = null;

    private boolean inTitle = false;
    private boolean inStyle = false;

    /**
     * While set, every start and end tag except script is ignored and text is dropped.
     */
    private boolean inScript = false;
    /**
     * Set by li and cleared when an ordered list item's first text receives its number.
     */
    private boolean pendingListItem = false;

    /**
     * Href of the last base tag. While it is empty, image sources resolve against the document's
     * own URL.
     */
    private String baseHref = "";

    /**
     * Meta refresh entries, each of the form "http-equiv|delay;target", created on the first
     * refresh meta.
     */
    public Vector refreshUrls = null;

    /**
     * Shared by all handlers and rebuilt in the constructor whenever the theme changes, so every
     * page parsed under one theme reuses one parsed rule tree.
     */
    private static RuleTree defaultStylesheet = null;
    /** the theme (SettingsStore.currentTheme) whose text and link colours defaultStylesheet holds */
    private static byte stylesheetTheme = -1;

    // html, meta, style, link, script, head, br, title
    private static int[] unstyledTags = new int[] {
        3213227, 3347973, 109780401, 3321850, -907685685, 3198432, 3152, 110371416
    };

    /**
     * Hashes of tags treated as blocks, handed to the inherited renderer in parse. Among them are
     * the hashes that the switch labels body, p, div, table, td, th, tr and h1 to h6.
     */
    private static int[] htmlBlockTags = new int[] {
        3029410, 112, 99473, -1364013995, 110115790, 3696, 3700, 110326868, 3710,
        3273, 3274, 3275, 3276, 3277, 3278
    };

    /**
     * Counts ad directives that reach the quota check in this handler, limiting how many ad
     * requests one handler makes.
     */
    private byte ucadCount = 0;
    
    // entries are {next item number, list kind}
    private Stack listStack = null;

    /**
     * Builds the default stylesheet text from fixed rules plus body and link colours read from the
     * colour table, then parses it once with id 0. The work is skipped when a cached sheet exists
     * and the theme is unchanged.
     */
    public HtmlTagHandler(Document doc, PageLoader loader,
                          MarkupTokenizer tokenizer, ParseHandler handler) {
        super(doc, loader, tokenizer, handler);

        // Checking the theme as well as null keeps the text and link colours in step after a theme
        // switch.
        if (defaultStylesheet == null || stylesheetTheme != SettingsStore.currentTheme) {
            stylesheetTheme = SettingsStore.currentTheme;
            StringBuffer sb = new StringBuffer();
            sb.append("body {line-height:1.2}");
            sb.append("p {margin: 5px 0px}");
            sb.append("del {text-decoration:line-through}");
            sb.append("u {text-decoration:underline}");
            sb.append("b,strong,h1,h2,h3,h4,h5,h6 {font-weight:bold}");
            sb.append("big {font-size:large}");
            sb.append("small {font-size:small}");
            sb.append("input[type=\"button\"] {width:auto}");
            sb.append("h1,h2 {font-size:large}");
            sb.append("h3,h4 {font-size:medium}");
            sb.append("h5,h6 {font-size:small}");
            sb.append("hr {width:100%}");
            sb.append("td {background:inherit;display:table-cell}");
            sb.append("input,select,textarea {margin:2px 1px}");
            // Colours are written in hex from colour table entry 141 for body text and entry 142
            // for links.
            sb.append("body {color:#");
            sb.append(Integer.toHexString(SettingsStore.colorTable[141]));
            sb.append("}");
            sb.append("a {color:#");
            sb.append(Integer.toHexString(
                SettingsStore.colorTable[142]));
            sb.append("}");

            defaultStylesheet = new RuleTree();
            defaultStylesheet.parse(null, sb.toString(), 0);
        }
    }

    /**
     * Callback handler for opening HTML tags during parsing.
     * <p>
     * Routes each tag hash to the matching handler. Inside a script block
     * every tag except "script" is ignored.
     *
     * @param tagName   the tag name (e.g., "a", "form", "select")
     * @param tagHash   the hash code of the tag name
     */
    public final void onStartTag(String tagName, int tagHash) {
        if (inScript && !"script".equals(tagName)) return;
        switch (tagHash) {
            // Opens a block the same way p does: the style is applied first, then the node is
            // finished.
            case -1364013995:
                document.appendScript(this.currentStyle);
                document.finishNode();
                return;
            // This tag is accepted and ignored.
            case -1178781136:
                return;
            // Option start only records the value and the selected flag. The option itself is
            // added when its end tag arrives, after onText has supplied its text.
            case -1010136971:
                inOption = true;
                optionValue = getAttribute("value");
                optionSelected = "selected".equals(getAttribute("selected"));
                return;
            case -1003243718:
                handleTextarea();
                return;
            case -907685685:
                this.inScript = true;
                return;
            case -906021636:
                handleSelect();
                return;
            case 97: // a
                {
                    // The href is resolved against the parsed URL and the base URL. Without an
                    // href the anchor stays empty and no link is opened.
                    String href = "";
                    if (hasAttribute("href")) {
                        href = Url.resolveRelative(document.parsedUrl,
                            document.baseUrl,
                            getAttribute("href"));
                    }
                    String name = getAttribute("name");
                    String id = getAttribute("id");
                    String msg = getAttribute("confirm");
                    // id and name are written before any link starts, so they mark the position
                    // even for anchors that have no href.
                    document.appendRaw(id);
                    document.appendRaw(name);
                    // Only a non-empty href opens a link. anchorData then marks the link as open,
                    // both for text collection and for img handling.
                    if (StringUtil.hasText(href)) {
                        document.beginLink(href, msg);
                        anchorData = document.getCursorData();
                    }
                    return;
                }
            case 98: // b
                return;
            case 105: // i
                return;
            case 112: // p
                document.appendScript(this.currentStyle);
                document.finishNode();
                return;
            case 117: // u
                return;
            case 3152: // br
                document.appendLineBreak();
                return;
            case 3216: // dt
                return;
            case 3240: // em
                return;
            case 3273: // h1
                startHeading();
                return;
            case 3274: // h2
                startHeading();
                return;
            case 3275: // h3
                startHeading();
                return;
            case 3276: // h4
                startHeading();
                return;
            case 3277: // h5
                startHeading();
                return;
            case 3278: // h6
                startHeading();
                return;
            case 3338: // hr
                document.appendScript(this.currentStyle);
                document.appendRule();
                return;
            // Unordered items get an icon and bump the counter at once. Ordered items are numbered
            // later by onText when their first text arrives, using pendingListItem.
            case 3453: // li
                pendingListItem = true;
                if (isListKind(0)) {
                    document.appendIcon();
                    incrementListItem();
                }
                return;
            // ol breaks the line before pushing kind 1, while ul pushes kind 0 first. The matching
            // end tags pop them.
            case 3549: // ol
                document.appendLineBreak();
                pushList(1);
                return;
            case 3696: // td
                handleTableCell();
                return;
            case 3700: // th
                handleHeaderCell();
                return;
            case 3710: // tr
                handleTableRow();
                return;
            case 3735: // ul
                pushList(0);
                document.appendLineBreak();
                break;
            case 97536: // big
                return;
            case 99339: // del
                return;
            case 99473: // div
                {
                    // When any of style properties 34 to 37 holds 35, a new block with the fixed
                    // values below is filled from the current style and used instead. Otherwise
                    // the current style is used as is.
                    if (currentStyle.getValue(34) != 35 && currentStyle.getValue(36) != 35
                            && currentStyle.getValue(37) != 35 && currentStyle.getValue(35) != 35) {
                        document.appendScript(this.currentStyle);
                    } else {
                        // fixed values, completed from the current style
                        LayoutBlock style = new LayoutBlock();
                        style.set(22, 6000, (byte) 9);
                        style.set(23, 4000, (byte) 9);
                        style.set(24, 8000, (byte) 9);
                        style.set(25, 4000, (byte) 9);
                        style.set(38, 11000, (byte) 9);
                        style.set(39, 5000, (byte) 9);
                        style.set(40, 5000, (byte) 9);
                        style.set(41, 5000, (byte) 9);
                        style.set(30, 1000, (byte) 9);
                        style.set(31, 1000, (byte) 9);
                        style.set(32, 1000, (byte) 9);
                        style.set(33, 1000, (byte) 9);
                        style.set(34, 35, (byte) 16);
                        style.set(35, 35, (byte) 16);
                        style.set(36, 35, (byte) 16);
                        style.set(37, 35, (byte) 16);
                        style.copyFrom(this.currentStyle);
                        document.appendScript(style);
                    }
                    document.finishNode();
                    return;
                }
            case 104387: // img
                {
                    // An img with no attributes at all adds nothing.
                    if (getAttributeCount() > 0) {
                        String imageUrl = "";
                        String relativeUrl = "";
                        if (hasAttribute("src")) {
                            String src = getAttribute("src");
                            // With a base href, the image URL is resolved against a link built
                            // from the page address. The result is used both as the load URL and
                            // as the stored one.
                            if (this.baseHref != null && this.baseHref.length() > 0) {
                                // resolve against the page's <base> href
                                String link = this.pageUrl;
                                if (!this.baseHref.startsWith("http://")) {
                                    int i = link.lastIndexOf('/');
                                    if (i > 0) {
                                        link = link.substring(0, i + 1) +
                                            this.baseHref + link.substring(i + 1, link.length());
                                    }
                                } else {
                                    link = this.baseHref;
                                }

                                imageUrl = Url.resolveAgainst(link, src);
                                relativeUrl = imageUrl;
                            } else {
                                // Without a base, the full URL is kept for loading, while the
                                // stored URL drops the document's base URL prefix.
                                imageUrl = Url.resolveUrl(this.document.parsedUrl,
                                    src);
                                relativeUrl = Url.stripPrefix(this.document.baseUrl,
                                    imageUrl);
                            }
                        }
                        // Nothing is added when no image URL results, for example when src is
                        // missing.
                        if (!StringUtil.isEmpty(imageUrl)) {
                            StringUtil.parseInt(getAttribute("width"));
                            StringUtil.parseInt(getAttribute("height"));
                            String alt = getAttribute("alt");
                            boolean noSelect =
                                    "true".equals(getAttribute("noselect"));
                            String imageId = getAttribute("id");
                            document.appendRaw(imageId);

                            if (SettingsStore.imageMode == 0) {
                                StringUtil.reset(Screen.altTextFace);
                                StringUtil.fontHeight(Screen.altTextFace);
                                if (StringUtil.hasText(alt)) {
                                    StringUtil.stringWidth(Screen.altTextFace, alt);
                                }
                            }

                            int imageIndex;
                            // Images are placed in one of three ways. noselect images and images
                            // already inside a link are added plainly. Any other image is wrapped
                            // in a link whose target is "img".
                            if (noSelect) {
                                document.appendScript(this.currentStyle);
                                imageIndex = document.appendTagged(StringUtil.
                                    toBytes(relativeUrl),
                                    StringUtil.
                                    toBytes(alt),
                                    null);
                            } else if (this.anchorData != null) {
                                document.appendScript(this.currentStyle);
                                imageIndex = document.appendTagged(StringUtil.
                                    toBytes(relativeUrl),
                                    StringUtil.
                                    toBytes(alt),
                                    null);
                            } else {
                                document.beginLink("img", null);
                                document.appendScript(this.currentStyle);
                                imageIndex = document.appendTagged(StringUtil.
                                    toBytes(relativeUrl),
                                    StringUtil.
                                    toBytes(alt),
                                    null);
                                document.endLink();
                            }
                            // The image is then requested from the loader as kind {1, node index}.
                            // The request is skipped when isTypeTwoFour holds, for ext: sources,
                            // and when there is no loader context.
                            if (!document.isTypeTwoFour() &&
                                    !imageUrl.toLowerCase().startsWith("ext:") &&
                                    context != null) {
                                context.requestLoad(new Object[] {
                                    new int[] { 1, imageIndex }, imageUrl },
                                    this, true);
                            }
                        }
                    }
                    return;
                }
            case 115608:
                handleUcf();
                return;
            case 3016401: // base
                // The last base tag wins. Its href is applied only to img sources, not to links or
                // forms.
                this.baseHref = getAttribute("href");
                return;
            case 3029410: // body
                document.appendScript(this.currentStyle);
                if (this.currentStyle != null && this.currentStyle.getType(0) == 17) {
                    document.setExplicitType(this.currentStyle.getValue(0));  // the whole view takes the page's colour
                }
                document.finishNode();
                return;
            case 3148879: // font
                return;
            case 3148996: // form
                {
                    // The action defaults to the current page, resolved from an empty string.
                    // method is 1 for post in any letter case and 0 otherwise. The enctype code is
                    // 0 for urlencoded, 1 for multipart and -1 for anything else or none.
                    String action = Url.resolveRelative(document.parsedUrl, document.baseUrl, "");
                    if (hasAttribute("action")) {
                        action = Url.resolveRelative(
                            document.parsedUrl,
                            document.baseUrl,
                            getAttribute("action"));
                    }
                    int method = "post".equalsIgnoreCase(getAttribute("method")) ? 1 : 0;
                    String charset = getAttribute("charset");
                    String enctype = getAttribute("enctype");
                    int enctypeCode = "application/x-www-form-urlencoded".equals(enctype) ? 0
                            : "multipart/form-data".equals(enctype) ? 1 : -1;
                    String submitMsg = getAttribute("confirm");
                    document.appendScript(this.currentStyle);
                    document.finishNode();
                    // The document returns the form's index, which every later input, select,
                    // option and textarea uses until the closing form.
                    this.formId = document.findIndexOf(action, method, enctypeCode, charset,
                                                    submitMsg);
                    return;
                }
            case 3213227: // html
                return;
            case 3321850: // link
                {
                    String linkHref = "";
                    if (hasAttribute("href")) {
                        linkHref = Url.resolveUrl(document.parsedUrl,
                            getAttribute("href"));
                    }

                    String rel = getAttribute("rel");
                    String type = getAttribute("type");
                    String media = getAttribute("media");
                    // Only a link whose rel includes stylesheet and whose href resolves to text is
                    // considered; other links are ignored.
                    if (StringUtil.hasText(linkHref) &&
                            StringUtil.matchesToken("stylesheet", rel)) {
                        try {
                            // The special skin link loads no file. The skin_css setting is passed
                            // through fromChars and normalize, then parsed directly as rules of
                            // this page.
                            if ("ext:uc_skin_css".equals(linkHref)) {
                                String skinCss = SettingsStore.extractParam("skin_css");
                                if (StringUtil.hasText(skinCss)) {
                                    skinCss = StringUtil.fromChars(
                                        skinCss.toCharArray());
                                    skinCss = StringUtil.normalize(skinCss);
                                    addRuleEntry(document.url, skinCss);
                                }
                                return;
                            }
                            // A sheet typed text/css, or one for screen media, is requested as
                            // kind {2}. When requestLoad accepts it the thread waits on this
                            // object, so parsing resumes only after a notify.
                            if ((StringUtil.matchesToken("text/css", type) ||
                                    StringUtil.matchesToken("screen", media))) {
                                // wait until the stylesheet has been loaded
                                synchronized (this) {
                                    if (context.requestLoad(new Object[] {
                                        new int[] { 2 }, linkHref }, this, true)) {
                                    this.wait();
                                    }
                                }
                                return;
                            }
                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    }
                    return;
                }
            case 3347973: // meta
                handleMeta();
                return;
            case 3536714: // span
                return;
            case 96620249: // embed
                {
                    String src = "";
                    if (hasAttribute("src")) {
                        src = Url.resolveRelative(document.parsedUrl,
                            document.baseUrl,
                            getAttribute("src"));
                    }
                    if (StringUtil.hasText(src)) {
                        // A non-empty src adds a node styled with property 16 set to 8, then a
                        // separator and the src as a refresh entry, and closes the node. An embed
                        // without src adds nothing.
                        LayoutBlock style = new LayoutBlock();
                        style.set(16, 8, (byte) 16);
                        document.appendScript(style);
                        document.appendSeparator();
                        document.appendRefresh(StringUtil.toBytes(src));
                        document.closeCurrent();
                    }
                    return;
                }
            case 100358090: // input
                handleInput();
                return;
            case 109548807: // small
                return;
            case 109780401: // style
                this.inStyle = true;
                return;
            case 110115790: // table
                document.appendScript(this.currentStyle);
                document.appendTable(0);
                return;
            case 110371416: // title
                inTitle = true;
                return;
            default:
                break;
        }
    }
    public final void onEndTag(String tagName, int tagHash) {
        if (inScript && !"script".equals(tagName)) return;
        switch (tagHash) {
            // Closes the block opened by the matching start tag.
            case -1364013995:
                document.closeCurrent();
                return;
            case -1178781136:
                return;
            // The option is stored both in options and in the document under the current form,
            // then its buffers are cleared. An option whose text never arrived is therefore added
            // with null text.
            case -1010136971:
                {
                    if (this.options == null) {
                        this.options = new Vector();
                    }
                    Object[] data =
                            new Object[] { optionText,
                            StringUtil.toBytes(optionValue),
                            new Boolean(optionSelected) };
                    this.options.addElement(data);
                    this.document.appendOption(this.formId,
                                              StringUtil.toBytes(optionText),
                                              StringUtil.toBytes(optionValue),
                                              null, optionSelected);
                    this.inOption = false;
                    optionValue = null;
                    optionText = null;
                    return;
                }
            case -1003243718:
                {
                    // The textarea field is added only if its start tag was seen. Its settings
                    // here are fixed, and its text is the last chunk onText saw.
                    if (inTextarea) {
                        String value = null;
                        if (hasAttribute("uc_default_display")) {
                            value = getAttribute("uc_default_display");
                        }
                        document.appendScript(this.currentStyle);
                        document.appendStyled(this.formId, this.textareaName,
                                              null,
                                              this.textareaText, value,
                                              this.document.fontFace,
                                              3, 1024, -1, 2, 1,
                                              false);
                    }
                    // The flags and buffers are reset even without a start tag, so the next
                    // textarea starts empty.
                    inTextarea = false;
                    textareaText = null;
                    textareaName = null;
                    return;
                }
            case -907685685:
                this.inScript = false;
                return;
            case -906021636:
                if (this.selectPending) {
                    this.selectPending = false;
                    this.options = null;
                    this.document.closeRange(this.formId);
                }
                return;
            case 97: // a
                {
                    // With numbered-link tracking on, a link whose text is all digits and not
                    // above lowestLinkNumber becomes the loader context's anchor and cursor. The
                    // test is <=, so ties go to the later link; links "3" then "1" record "1".
                    if ((this.anchorData != null) &&
                            SettingsStore.tracksNumberedLinks()) {
                        if (linkText.length() > 0) {
                            String text = linkText.toString();
                            int i;
                            if (StringUtil.isNumeric(text) && (i = StringUtil.parseInt(text)) <= lowestLinkNumber) {
                                lowestLinkNumber = i;
                                if (context != null) {
                                    context.anchorData = anchorData;
                                    context.cursor = document.cursor;
                                }
                            }

                            // Cleared after the comparison, so the next link's text is read on its
                            // own.
                            linkText.setLength(0);
                        }
                        anchorData = null;
                    }
                    anchorData = null;
                    // endLink runs for every closing a, including anchors that never opened a
                    // link.
                    document.endLink();
                    return;
                }
            case 98: // b
                return;
            case 105: // i
                return;
            case 112: // p
                document.closeCurrent();
                return;
            case 117: // u
                return;
            case 3152: // br
                return;
            case 3240: // em
                return;
            case 3273: // h1
                document.closeCurrent();
                return;
            case 3274: // h2
                document.closeCurrent();
                return;
            case 3275: // h3
                document.closeCurrent();
                return;
            case 3276: // h4
                document.closeCurrent();
                return;
            case 3277: // h5
                document.closeCurrent();
                return;
            case 3278: // h6
                document.closeCurrent();
                return;
            case 3338: // hr
                return;
            case 3453: // li
                // The line break ends the item, so each li appears on its own line.
                document.appendLineBreak();
                return;
            case 3549: // ol
                popList();
                return;
            case 3696: // td
                document.closeCurrent();
                return;
            case 3700: // th
                document.closeCurrent();
                return;
            case 3710: // tr
                document.closeCurrent();
                return;
            case 3735: // ul
                popList();
                break;
            case 97536: // big
                return;
            case 99339: // del
                return;
            case 99473: // div
                document.closeCurrent();
                return;
            case 104387: // img
                return;
            case 115608:
                return;
            case 3016401: // base
                return;
            case 3029410: // body
                document.closeCurrent();
                return;
            case 3148879: // font
                return;
            case 3148996: // form
                // With the id dropped, fields that follow the form attach to form 0.
                this.formId = 0;
                document.closeCurrent();
                return;
            case 3213227: // html
                return;
            case 3321850: // link
                return;
            case 3347973: // meta
                return;
            case 3536714: // span
                return;
            case 96620249: // embed
                return;
            case 100358090: // input
                return;
            case 109548807: // small
                return;
            case 109780401: // style
                this.inStyle = false;
                return;
            case 110115790: // table
                document.closeCurrent();
                return;
            case 110371416: // title
                inTitle = false;
                return;
            default:
                break;
        }
    }
    /**
     * Headings open a block the same way p does. Their size and weight come from the default h1 to
     * h6 rules.
     */
    private final void startHeading() {
        this.document.appendScript(this.currentStyle);
        this.document.finishNode();
    }
    /**
     * Reads every attribute once, then picks the document element by type. Checkbox and radio, the
     * three button types, file, hidden and image each get their own element. Any other type,
     * including password and unknown types, gets a text field.
     */
    private final void handleInput() {
        String value = null;
        String displayVal = null;
        String type = "text";
        int size = -1;
        // Default maximum length. File fields get maxLength only when a maxlength attribute was
        // present, and text fields then get 0.
        int maxLength = 8192;
        boolean selected = false;
        boolean disabled = false;
        boolean hasMax = false;

        String name = getAttribute("name");
        if (hasAttribute("value")) {
            value = getAttribute("value");
        }
        if (hasAttribute("type")) {
            type = getAttribute("type");
        }
        if (hasAttribute("size")) {
            size = StringUtil.parseInt(getAttribute("size"));
        }
        if (hasAttribute("maxlength")) {
            maxLength = StringUtil.parseInt(getAttribute("maxlength"));
            hasMax = true;
        }
        if (hasAttribute("disabled")) {
            disabled = true;
        }
        if ("checked".equals(getAttribute("checked"))) {
            selected = true;
        }
        if (hasAttribute("uc_default_display")) {
            displayVal = getAttribute("uc_default_display");
        }
        String elementId = getAttribute("id");
        String imgSrc = getAttribute("src");
        int imgWidth = StringUtil.parseInt(getAttribute("width"));
        int imgHeight = StringUtil.parseInt(getAttribute("height"));
        String altText = getAttribute("alt");
        boolean cameraModel = "cameramodel".equals(getAttribute("extend")
            );
        String fileType = getAttribute("file_type");

        // A value cached in the controller's status under this field name replaces the page's
        // value.
        String cached = PageController.findCached(this.document.controller.
            status, name);
        if (StringUtil.hasText(cached)) {
            value = cached;
        }
        byte[] nameBytes = StringUtil.toBytes(name);
        // The element id falls back to the name when no id is given.
        byte[] idBytes = StringUtil.isEmpty(elementId) ? nameBytes : StringUtil.toBytes(
            elementId
            );
        byte[] valueBytes = StringUtil.toBytes(value);

        this.document.appendScript(this.currentStyle);
        // Checkboxes and radios are fixed at 18 by 18.
        if ("checkbox".equals(type) || "radio".equals(type)) {
            if ("checkbox".equals(type)) {
                this.document.appendCheckbox(this.formId, nameBytes, idBytes,
                                            valueBytes,
                                            18,
                                            18, selected,
                                            disabled, false, false);
            } else {
                this.document.appendRadio(this.formId, nameBytes, idBytes,
                                             valueBytes,
                                             18,
                                             18, selected,
                                             disabled, false, false);
            }
        } else if ("reset".equals(type) || "submit".equals(type) ||
                "button".equals(type)) {
            byte[] flags = new byte[1];
            flags[0] = (byte) (disabled ? 2 : 0);
            int btnType = "reset".equals(type) ? 2 : 1;
            int textWidth = 0;
            // Button width is measured from the value. When the value is empty, the default label
            // is measured instead: string 43 for submit and button, or 44 for reset.
            if (StringUtil.isEmpty(value)) {
                if (btnType == 1) {
                    textWidth = StringUtil.stringWidth(this.document.fontFace,
                        Strings.get(43));
                } else if (btnType == 2) {
                    textWidth = StringUtil.stringWidth(this.document.fontFace,
                        Strings.get(44));
                }
            } else {
                textWidth = StringUtil.stringWidth(this.document.fontFace, value);
            }
            int textHeight = StringUtil.fontHeight(this.document.fontFace);
            // Only a missing value is replaced by the default label.
            if (value == null) {
                if (btnType == 1) {
                    value = Strings.get(43);
                } else if (btnType == 2) {
                    value = Strings.get(44);
                }
            }
            this.document.appendButton(this.formId, textWidth, textHeight,
                name, elementId, value,
                btnType, disabled);
        } else if ("file".equals(type)) {
            // The flags are 16 when the device can take photos and extend is cameramodel. They are
            // 24, with ucFlag 1, when it can take photos otherwise, and 8 when it cannot. disabled
            // adds bit 1, so a disabled field on a camera device without cameramodel gets 25.
            int ucFlag = 0;
            int flags;
            if (DeviceProfile.canTakePhoto() &&
                    cameraModel) {
                flags = 16;
            } else {
                flags = 8;
                if (DeviceProfile.canTakePhoto()) {
                    flags = 24;
                    ucFlag = 1;
                }
            }
            if (disabled) {
                flags |= 1;
            }
            this.document.appendStyled(this.formId, name, elementId, value, null,
                                     fileType,
                                     hasMax ? maxLength : -1,
                                     this.document.fontFace,
                                     ucFlag, flags);
        } else if ("hidden".equals(type)) {
            // Hidden fields carry name, id and value only, with no style or size.
            this.document.appendPlainEntry(nameBytes, idBytes, valueBytes,
                                      this.formId);
        } else if ("image".equals(type)) {
            // The image is resolved like an img tag without base, and its load is requested as
            // kind {1, index} only when src has text and is not an ext: source.
            String imageUrl = Url.resolveUrl(this.document.parsedUrl, imgSrc);
            String relativeUrl = Url.stripPrefix(this.document.baseUrl, imageUrl);
            int idx = document.appendImageInput(this.formId, nameBytes, idBytes,
                                            StringUtil.toBytes(relativeUrl),
                                            StringUtil.toBytes(altText),
                                            imgWidth, imgHeight, disabled);
            if (StringUtil.hasText(imgSrc) && !StringUtil.startsWith(imageUrl, "ext:") && this.context != null) {
                this.context.requestLoad(new Object[] {
                                         new int[] { 1, idx }, imageUrl }, this, true);
            }
        } else {
            // Text fields use condition 3 for password and 0 otherwise.
            int condition = 0;
            if ("password".equals(type)) {
                condition = 3;
            }
            document.appendStyled(this.formId, name, elementId, value, displayVal,
                                  this.document.fontFace,
                                  1,
                                  hasMax ? maxLength : 0, size,
                                  1, condition, disabled);
        }
    }
    /**
     * Handles two kinds of meta. refresh is parsed into an entry of refreshUrls. content-type can
     * switch the tokenizer to a gb charset when no charset is set yet.
     */
    private final void handleMeta() {
        String httpEquiv = getAttribute("http-equiv");
        String content = getAttribute("content");

        if (StringUtil.hasText(httpEquiv) &&
                "refresh".equals(httpEquiv.toLowerCase())) {
            String str = content;

            if (refreshUrls == null) {
                refreshUrls = new Vector();
            }
            try {
                // content is "<delay>[,; ] [url=]<target>"
                String delay = null;
                String target = null;
                String separator = "|";
                if (StringUtil.hasText(str)) {
                    // First leading spaces are skipped, then the delay is scanned up to a comma,
                    // semicolon or space.
                    int idx = 0;
                    int length = str.length();
                    for (; idx != length && str.charAt(idx) == ' ';
                            idx++) {
                    }
                    for (; idx != length &&
                            str.charAt(idx) != ',' &&
                            str.charAt(idx) != ';' &&
                            str.charAt(idx) != ' '; idx++) {
                    }
                    // With no separator, the whole content is the delay and the target stays null.
                    if (idx == length) {
                        delay = str.trim();
                    } else {
                        delay = str.substring(0, idx).trim();
                        idx++;
                        for (; idx != length &&
                                str.charAt(idx) == ' '; idx++) {
                        }
                        int start = idx;
                        // An optional url or URL keyword and its equals sign are skipped. A
                        // keyword without = means the address starts where the keyword began. For
                        // example, "5; url=next.html" gives delay 5 and address next.html.
                        if (str.startsWith("url", idx) ||
                                str.startsWith("URL", idx)) {
                            start += 3;
                            for (; start != length &&
                                    str.charAt(start) == ' '; start++) {
                            }
                            // If only spaces follow the keyword, charAt throws and the catch drops
                            // this refresh entry.
                            if (str.charAt(start) == '=') {
                                start++;
                                for (; start != length &&
                                        str.charAt(start) == ' '; start++) {
                                }
                            } else {
                                start = idx;
                            }
                        }
                        int end = length;
                        // A leading quote is skipped and end moves back to the last matching
                        // quote. With no closing quote, end meets start and is reset to the full
                        // length, so "0;'a" yields address a.
                        if (start < end &&
                                (str.charAt(start) == '"' ||
                                 str.charAt(start) == '\'')) {
                            char quote = str.charAt(start);
                            start++;
                            for (; end > start &&
                                    str.charAt(--end) != quote;) {
                            }
                        }
                        if (end == start) {
                            end = length;
                        }
                        if (start < length) {
                            String address = str.substring(start, end).trim();
                            target = Url.resolveUrl(this.document.parsedUrl,
                                address);
                        }
                    }
                }
                // The entry keeps httpEquiv as written. The delay defaults to 0 when none was
                // found, and the target to the context's page URL when none resolved.
                str = StringUtil.concat(httpEquiv, separator,
                    StringUtil.concat(StringUtil.isEmpty(delay) ? "0" : delay, ";",
                        StringUtil.isEmpty(target) ? this.context.pageUrl : target));
                this.refreshUrls.addElement(str);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Used only when the tokenizer has no charset yet and the declared charset contains gb. An
        // unsupported name falls back to gb2312; if that also fails, the encoding is left
        // unchanged.
        if (StringUtil.hasText(httpEquiv) &&
                "content-type".equals(httpEquiv.toLowerCase()) &&
                content != null &&
                StringUtil.isEmpty(this.tokenizer.charset)) {
            String[] contentType = StringUtil.parseContentType(content);

            if (StringUtil.isEmpty(contentType[1])) return;
            if (StringUtil.indexOf(contentType[1], "gb", 0) != -1) {
                try {
                    this.tokenizer.setEncoding(this.tokenizer.input,
                                               contentType[1]);
                    return;
                } catch (UnsupportedEncodingException usee) {
                    try {
                        this.tokenizer.setEncoding(this.tokenizer.input,
                                                   "gb2312");
                        return;
                    } catch (UnsupportedEncodingException ex) {
                        return;
                    }
                }
            }
        }
    }
    /**
     * Opens a select control under the current form. Options are added as their end tags arrive,
     * and the closing select closes the range.
     */
    private final void handleSelect() {
        this.selectPending = true;

        // Reset for each select, so a previous multiple select does not carry over.
        this.multipleSelect = false;

        String formName = getAttribute("name");
        if (hasAttribute("multiple")) {
            String mult = getAttribute("multiple").toLowerCase();
            this.multipleSelect = "multiple".equals(mult) ||
                    "true".equals(mult);
        }

        // A missing name is passed on as an empty string.
        String safeName = formName != null ? formName : "";

        this.document.appendScript(this.currentStyle);
        this.document.appendSelect(this.formId, safeName, this.document.fontFace,
                                  this.multipleSelect);
    }
    /**
     * Packs the spans into one byte. A rowspan above 1 sets the high bit and ORs in the count;
     * otherwise a colspan above 1 is stored as is. So rowspan 3 gives 0x83 and colspan 4 gives 4.
     * When both are given only the row span is kept, and missing or 1 values give 0.
     */
    private final void handleTableCell() {
        int colSpan = StringUtil.parseInt(getAttribute("colspan"));
        int rowSpan = StringUtil.parseInt(getAttribute("rowspan"));
        // high bit marks a row span, otherwise the value is the column span
        byte spanValue = 0;
        if (rowSpan > 1) {
            spanValue |= 0x80;
            spanValue |= (byte) rowSpan;
        } else if (colSpan > 1) {
            spanValue = (byte) colSpan;
        }
        this.document.appendScript(this.currentStyle);
        this.document.appendCell(spanValue);
    }
    /**
     * Only the name is read here. The field is added at the end tag, once its text is known.
     */
    private final void handleTextarea() {
        this.inTextarea = true;
        this.textareaName = getAttribute("name");
    }
    /**
     * Header cells are added without span handling, unlike td.
     */
    private final void handleHeaderCell() {
        this.document.appendScript(this.currentStyle);
        this.document.appendCell();
    }
    private final void handleTableRow() {
        this.document.appendScript(this.currentStyle);
        this.document.appendRow();
    }
    /**
     * Passes this tag's type and value attributes to the parse handler's store; a tag without a
     * type is ignored.
     */
    private final void handleUcf() {
        String type = getAttribute("type");
        String value = getAttribute("value");
        if (StringUtil.hasText(type)) {
            handler.storeEntry(type, value);
        }
    }
    /**
     * Parses CSS text into the root rule tree while styling is enabled, giving each call the next
     * idCounter value as its order id. Parse errors are swallowed, so malformed CSS never stops
     * the page.
     */
    public final void addRuleEntry(String baseUrl, String ruleText) {
        try {
            if (this.enabled) {
                this.rootRule.parse(baseUrl, ruleText, this.idCounter++);
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Routes text by the open context in a fixed priority. Style text becomes rules, title text
     * sets the title, script text is dropped, and option and textarea text is buffered. Only text
     * outside all of these reaches the page.
     */
    public final void onText(String text) {
        if (StringUtil.isEmpty(text)) return;
        String txt = text;

        if (inStyle) {
            addRuleEntry(this.document.url, txt);
            return;
        }
        if (inTitle) {
            document.setTitle(txt);
            return;
        }
        if (inScript) {
            return;
        }
        if (inOption) {
            optionText = txt;
            return;
        }
        if (inTextarea) {
            this.textareaText = txt;
            return;
        }

        // number the first text of a list item
        if (this.isListKind(1) && this.pendingListItem) {
            // The top counter is prefixed to the item text: top {3, 1} with text Apple yields
            // "3.Apple", and the counter becomes 4. isListKind has already required a top entry,
            // so the fallback of 1 is never taken here.
            txt = new StringBuffer().append(listStack == null ||
                listStack.
                isEmpty() ? 1 : ((int[]) listStack.peek())[0]).append
                ('.').append(txt).
                toString();
            this.incrementListItem();
            this.pendingListItem = false;
        }

        // Link text is collected only inside a link that has an href.
        if (this.anchorData != null) {
            this.linkText.append(txt);
        }
        this.document.appendScript(this.currentStyle);
        this.document.appendChars(txt.toCharArray());
    }
    /**
     * Handles two directive forms. Ad directives need a configured prefix and a remaining quota.
     * Directives containing ExtraProxy send a URL and a urls value to the loader. Any other
     * directive is ignored.
     */
    public final void onDirective(String directive) {
        String text = directive.trim();
        if (text.startsWith("UCAD[") &&
                StringUtil.hasText(NavTools.csiPrefix) &&
                ucadCount++ < NavTools.csiMaxAd) {
            // Texts under 7 characters are dropped, and the quota count has already been raised by
            // then.
            if (text.length() < 7) {
                return;
            }
            boolean validSecurityVersion = false;
            // The body is the text between the five-character prefix and the final character,
            // split on ; into key=value pairs whose keys v and ad match in any letter case. A pair
            // without = throws and ends the loop, keeping the values already read.
            String body = text.substring(5, text.length() - 1).trim();
            String securityVersion = null;
            String adNum = null;
            try {
                String[] params = StringUtil.split(body, ";");
                for (int index = 0; index < params.length; index++) {
                    int pos = params[index].indexOf('=');
                    if ("v".equals(params[index].substring(0, pos).toLowerCase())) {
                        securityVersion = params[index].substring(pos + 1,
                            params[index].length());
                    }
                    if ("ad".equals(params[index].substring(0, pos).toLowerCase())) {
                        adNum = params[index].substring(pos + 1,
                            params[index].length());
                    }
                }
                // Only version 1 is accepted.
                if ("1".equals(securityVersion)) {
                    validSecurityVersion = true;
                }
            } catch (Exception ex) {
            }
            if (validSecurityVersion) {
                // The request "1;<ad>" is sent as kind {4}. If it is accepted the thread waits on
                // this object, and any failure is ignored.
                String request = new StringBuffer().append(securityVersion)
                        .append(";").append(adNum).toString();
                try {
                    synchronized (this) {
                        if (this.context.requestLoad(new Object[] {
                            new int[] { 4 }, request }, this, false)) {
                            this.wait();
                        }
                    }
                    return;
                } catch (Exception ex) {
                }
            }
            return;
        }
        if (StringUtil.containsText(text, "ExtraProxy")) {
            try {
                // The URL is the first quoted text and urls is the quoted value after urls=. The
                // search for the closing quote of urls starts one past the opening one. Both
                // values must be non-empty; the URL is then resolved and the pair sent without
                // waiting. Malformed text throws and is ignored.
                int leftIdx = StringUtil.indexOf(text, "\"", 0) + 1;
                int rightIdx = StringUtil.indexOf(text, "\"", leftIdx);
                String url = text.substring(leftIdx, rightIdx);
                int beginIdx = StringUtil.indexOf(text, "urls=\"", rightIdx) + 6;
                int endIdx = StringUtil.indexOf(text, "\"", beginIdx + 1);
                String urls = text.substring(beginIdx, endIdx);
                if (StringUtil.hasText(url) && StringUtil.hasText(urls)) {
                    url = Url.resolveUrl(this.document.parsedUrl, url);
                    Object[] data = PageLoader.pairArray(new String[] {
                        url, urls });
                    this.context.requestLoad(data, this, false);
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Drops per-page buffers after the inherited release. The list stack is emptied but kept for
     * reuse.
     */
    public final void release() {
        super.release();
        this.baseHref = null;
        this.textareaName = null;
        this.textareaText = null;
        this.options = null;
        this.optionValue = null;
        this.optionText = null;
        this.refreshUrls = null;
        this.linkText = null;
        this.anchorData = null;

        if(listStack != null) {
        	listStack.removeAllElements();
        }
    }

    /**
     * Prepares a page. It stores the URL, resets the loader's pending work unless handler rule bit
     * 1 is set, starts recording unless option 7 is set, and resets the document. It then installs
     * the default stylesheet, the unstyled tags and a body font-size rule before the inherited
     * parse reads the stream.
     */
    public final void parse(InputStream is, String pageUrl) throws UnsupportedEncodingException {
        this.pageUrl = pageUrl;
        if (this.context != null &&
                !StringUtil.hasBit(this.handler.rules, 1)) {
        	this.context.resetPending();
        }
        if (!this.document.isOptionSet(7)) {
            this.document.startRecording();
        }

        ScreenWindow.resetDocument(this.document);

        StringBuffer css = new StringBuffer();
        css.append("body {font-size:");
        // With bit 14 set, the base size follows the system font's size class; otherwise it is
        // small.
        if (this.document.isBitSet(14)) {
            int size = StringUtil.getFont(StringUtil.systemFont()).getSize();
            if (size == Font.SIZE_LARGE) {
                css.append("large");
            } else if (size == Font.SIZE_MEDIUM) {
                css.append("medium");
            } else {
                css.append("small");
            }
        } else {
            css.append("small");
        }
        css.append("}");
        // Both the stylesheet and the block tags are set before the inherited parse starts reading
        // the stream.
        init(defaultStylesheet, unstyledTags, css.toString());
        this.blockTags = htmlBlockTags;
        super.parse(is);
    }

    /**
     * Writes form fields to os as multipart/form-data with a fixed boundary and always returns an
     * empty array; an IOException ends writing silently. Values starting with / and not ending
     * with /, or starting with the photo prefix, become file parts whose contents FileBrowser
     * copies. All other values become text parts encoded in the charset.
     */
    public static final byte[] writeMultipart(String[] keys,
            String[] values,
            String charset,
            OutputStream os,
            Document doc, PageLoader loader) {
        try {
            int cursor = 0;
            int imgCount = 0;
            // The first pass counts file parts, so each copy can be given its own position and the
            // total.
            for (int i = 0; i < keys.length && loader.isRunning(); i++) {
                String key = keys[i];
                String value = values[i];
                if (!StringUtil.isEmpty(key) && value != null &&
                        ((value.startsWith("/") && !value.endsWith("/")) || value.startsWith("photo://UC_Photo_"))) {
                    imgCount++;
                }
            }
            // Both passes stop early once the loader is no longer running, and the closing
            // boundary is still written.
            for (int i = 0; i < keys.length && loader.isRunning(); i++) {
                String key = keys[i];
                String value = values[i];
                // Fields with no key are skipped, null values are sent empty, and clientAction is
                // never sent.
                if (StringUtil.isEmpty(key)) continue;
                if (value == null) value = "";
                if ("clientAction".equals(key)) {
                    continue;
                }
                if (value != null && ((value.startsWith("/") && !value.endsWith("/")) || value.startsWith("photo://UC_Photo_"))) {
                    int fileIndex = cursor++;
                    if (!StringUtil.isEmpty(value)) {
                        boolean isPhoto = value.startsWith("photo://UC_Photo_");
                        StringBuffer sb = new StringBuffer();
                        sb.append("--").append("FlPm4LpSXsE").append("\r\n");
                        sb.append("Content-Disposition: form-data; name=\"").append(key).append("\";");
                        // Photo file names drop the eight-character scheme prefix. Other names
                        // take the text after the last slash, so /e/pics/cat.PNG gives cat.PNG
                        // and, through the lower-case check, image/png.
                        String fileName = isPhoto ? value.substring(8)
                                : value.substring(value.lastIndexOf('/') + 1, value.length());
                        sb.append(" filename=\"").append(fileName).append("\"").append("\r\n");
                        String lower = value.toLowerCase();
                        // Extensions map to jpeg, png, gif or bmp types, and anything else to
                        // octet-stream.
                        if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
                            if (lower.endsWith(".png")) {
                                sb.append("Content-Type: image/png").append("\r\n");
                            } else if (lower.endsWith(".gif")) {
                                sb.append("Content-Type: image/gif").append("\r\n");
                            } else if (lower.endsWith(".bmp")) {
                                sb.append("Content-Type: image/bmp").append("\r\n");
                            } else {
                                sb.append("Content-Type: application/octet-stream").append("\r\n");
                            }
                        } else {
                            sb.append("Content-Type: image/jpeg").append("\r\n");
                        }
                        sb.append("\r\n");
                        os.write(StringUtil.toBytesWith(sb.toString(), charset));
                        FileBrowser.copyContent(value, os, loader, doc, fileIndex, imgCount, isPhoto);
                        os.write("\r\n".getBytes());
                    }
                } else {
                    // Text parts are assembled in memory and written in one call. The header bytes
                    // use the platform default encoding and the value uses the form charset.
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    StringBuffer sb = new StringBuffer();
                    sb.append("--").append("FlPm4LpSXsE").append("\r\n");
                    sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"");
                    sb.append("\r\n\r\n");
                    bao.write(sb.toString().getBytes());
                    bao.write(StringUtil.toBytesWith(value, charset));
                    bao.write("\r\n".getBytes());
                    os.write(bao.toByteArray());
                }
            }
            os.write("--".getBytes());
            os.write("FlPm4LpSXsE".getBytes());
            os.write("--\r\n".getBytes());
        } catch (IOException e) {}
        return new byte[0];
    }

    /**
     * New lists start numbering at 1; kind 0 is unordered and kind 1 is ordered.
     */
    private void pushList(int listKind) {
        if (listStack == null) {
            listStack = new Stack();
        }
        listStack.push(new int[] { 1, listKind });
    }
    /**
     * An end tag with no open list is ignored.
     */
    private void popList() {
        if (listStack == null || listStack.isEmpty()) {
            return;
        }
        listStack.pop();
    }
    /**
     * Updates the top entry in place, so the count stays on the stack for the next item.
     */
    private void incrementListItem() {
        if (listStack == null || listStack.isEmpty()) {
            return;
        }
        int[] top = (int[]) listStack.peek();
        top[0]++;
    }
    /**
     * Returns false when no list is open, so li tags and text outside any list are not numbered.
     */
    private boolean isListKind(int listKind) {
        if (this.listStack == null || this.listStack.isEmpty()) {
            return false;
        }
        int[] top = (int[]) listStack.peek();
        return top[1] == listKind;
    }
}
