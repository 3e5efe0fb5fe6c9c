/*
 * Turns a WML deck into layout-document nodes as a tag-callback parser: onStartTag, onEndTag and
 * onText receive the markup, and load sets the styles and starts the parse. Nearly every handler
 * does nothing unless cardActive marks the card being rendered, which is the one whose id matches
 * targetCard, or any card when targetCard is null; template content also gets through for task
 * elements. An anchor, onevent or do element opens a task handle in taskBlock, nested go, prev,
 * postfield and setvar elements attach to it, and the closing tag resets it to 0. Select and
 * option tags share a set of pending fields that are filled at the start tag and turned into
 * option nodes at the end tag. Values are read from and written to the shared Document.registry,
 * and image and directive loads go through context.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * WML page processor.
 * Extends HtmlRenderer, transforms WML elements into a
 * layout-engine document representation and tracks card events.
 */
public final class WmlCardHandler extends HtmlRenderer {

	// -------------------------------------------------------------------------
	// Instance state
	// -------------------------------------------------------------------------

	private int cardActive = -1;

	/** Timer value divided by ten, -1 when no timer is set */
	public long timerValue = -1;

	/**
	 * Numbers the options that lack a value attribute within the current select, so the first gets
	 * "1" and the second "2"; the end of the select resets it to 0.
	 */
	private int optionCounter = 0;
	/**
	 * The lowest numeric link text seen so far, starting at 999; onText uses it to choose which
	 * link's cursor data goes to context.
	 */
	private int lowestLinkNumber = 999;
	/**
	 * Cursor data taken when an a element opens and cleared when it closes; non-null means text
	 * and images are inside a link.
	 */
	private byte[] linkData = null;
	/**
	 * True only between anchor start and end inside the active card; while set, onText keeps the
	 * text in anchorText instead of appending it.
	 */
	private boolean anchorPending = false;
	private String anchorText = null;
	/**
	 * Document handle of the open task from an anchor, onevent or do element; 0 means no task is
	 * open, and postfield and setvar are then ignored.
	 */
	private int taskBlock = 0;
	/**
	 * Card id that load wants rendered; null lets any card activate.
	 */
	private String targetCard = null;
	/**
	 * Non-null only between template start and end, and is used purely as a flag.
	 */
	private Object templateMarker = null;
	private WmlEvent currentEvent = null;
	/**
	 * Name-value pairs written by putVariable for inputs and selects while a card is active.
	 */
	private Hashtable variables = null;
	/**
	 * Maps a select's iname to its initial ivalue, or to "" when ivalue is absent.
	 */
	private Hashtable selectDefaults = null;

	/** Event bindings registered for the current card */
	public Vector events = null;

	private boolean inSelect = false;
	private String selectName = null;
	private String selectDefault = null;
	private String indexName = null;
	private String indexValue = null;
	private boolean multipleSelect = false;
	private Vector options = null;
	private boolean optionPending = false;
	private String optionValue = null;
	private String optionOnpick = null;
	private String optionText = null;
	private WmlEvent optionEvent = null;
	private boolean doPending = false;
	private String doLabel = null;
	/**
	 * Text chunks a paragraph block may hold before a br starts a new block; unlimited until a
	 * card sets it from the screen height.
	 */
	private int pageLimit = Integer.MAX_VALUE;
	/**
	 * Holds one single-element int array per open p element, counting the text chunks appended to
	 * its current block.
	 */
	private java.util.Stack paragraphStack = null;

	// -------------------------------------------------------------------------
	// Static resources
	// -------------------------------------------------------------------------

	private static RuleTree styleSheet = null;

	// String.hashCode() values of the WML element names
	private static final int TAG_A         = 97;
	private static final int TAG_B         = 98;
	private static final int TAG_P         = 112;
	private static final int TAG_BR        = 3152;
	private static final int TAG_DO        = 3211;
	private static final int TAG_GO        = 3304;
	private static final int TAG_HR        = 3338;
	private static final int TAG_IMG       = 104387;
	private static final int TAG_CARD      = 3046160;
	private static final int TAG_HEAD      = 3198432;
	private static final int TAG_PREV      = 3449395;
	private static final int TAG_INPUT     = 100358090;
	private static final int TAG_TIMER     = 110364485;
	private static final int TAG_REFRESH   = 1085444827;
	private static final int TAG_POSTFIELD = 2009099354;
	private static final int TAG_ANCHOR    = -1413299531;
	private static final int TAG_TEMPLATE  = -1321546630;
	private static final int TAG_ONEVENT   = -1320208357;
	private static final int TAG_OPTION    = -1010136971;
	private static final int TAG_SELECT    = -906021636;
	private static final int TAG_SETVAR    = -905767035;
	private static final int TAG_STRONG    = -891980137;

	// Tag hashes passed to the renderer together with the style sheet
	private static int[] unstyledTags = {
		117846, 3347973, TAG_TEMPLATE, TAG_TIMER,
		TAG_HEAD, TAG_BR, TAG_SETVAR, TAG_POSTFIELD
	};

	// Tag hashes assigned to blockTags
	private static int[] wmlBlockTags = {
		TAG_CARD, TAG_P
	};

	// Number of UCAD directives seen
	private byte ucadCount = 0;

	public WmlCardHandler(Document doc, PageLoader loader,
			MarkupTokenizer tokenizer, ParseHandler handler) {
		super(doc, loader, tokenizer, handler);

		// The style sheet is static, so only the first instance builds it and later handlers reuse
		// it.
		if (styleSheet == null) {
			styleSheet = new RuleTree();
			StringBuffer css = new StringBuffer();
			css.append("*{line-height:1.2}");
			css.append("p {margin: 5px 0px}");
			css.append("strong, b {font-weight:bold}");
			css.append("u {text-decoration:underline}");
			css.append("input,select,textarea {margin:2px 1px}");
			// Card text and link colors come from the settings color table and are written as hex
			// CSS colors.
			css.append("card {color:#");
			css.append(Integer.toHexString(
					SettingsStore.colorTable[141]));
			css.append("}");
			css.append("a {color:#");
			css.append(Integer.toHexString(
					SettingsStore.colorTable[142]));
			css.append("}");
			styleSheet = new RuleTree();
			styleSheet.parse(null, css.toString(), 0);
		}
	}

	// -------------------------------------------------------------------------
	// SAX-like callbacks
	// -------------------------------------------------------------------------

	public final void onStartTag(String name, int hash) {
		// Dispatches on the hash of the tag name, compared against the TAG_ constants; name itself
		// is not read here.
		switch (hash) {
		case TAG_TIMER:
			parseTimer();
			break;

		case TAG_ANCHOR: {
			// Opens a task with an "ext:" placeholder; a nested go or prev then passes taskBlock
			// to replaceNode.
			if (cardActive != -1) {
				anchorPending = true;
				taskBlock = document.appendLookupBytes(
						StringUtil.toBytes("ext:"), 0, 0, null, null);
			}
			break;
		}

		case TAG_TEMPLATE:
			// Any fresh object works here because only null versus non-null is tested.
			templateMarker = new Object();
			break;

		case TAG_ONEVENT: {
			if (cardActive == -1) {
				break;
			}
			String eventType = getAttribute("type");
			// An onevent without a type opens no task and leaves currentEvent null, so its end tag
			// does nothing.
			if (eventType != null && eventType.length() != 0) {
				taskBlock = document.appendLookupBytes(
						StringUtil.toBytes("ext:"), 0, 0, null, null);
				currentEvent = new WmlEvent(eventType);
			}
			break;
		}

		case TAG_REFRESH:
			markRefresh();
			break;

		case TAG_A: {
			if (cardActive == -1) {
				break;
			}
			String href = getAttribute("href");
			if (StringUtil.isEmpty(href)) {
				break;
			}
			href = Url.resolveRelative(
					document.parsedUrl, document.baseUrl, href);
			// Starts a link to the resolved href and carries the confirm attribute along.
			document.beginLink(href, getAttribute("confirm"));
			// Saved for onText's numbered-link tracking, and so an image inside the link is not
			// wrapped in a second link.
			linkData = document.getCursorData();
			break;
		}

		case TAG_DO: {
			String label = null;
			// A do element with no attributes is ignored completely; doPending stays false, so its
			// end tag only resets taskBlock.
			if (getAttributeCount() <= 0) {
				break;
			}
			if (cardActive == -1 && templateMarker == null) {
				break;
			}
			String type = getAttribute("type");
			if (hasAttribute("label")) {
				label = getAttribute("label");
			}
			// With no label, the type is shown, so a do of type accept is labelled "accept".
			if (label == null) {
				label = type;
			}
			doPending = true;
			doLabel = label;
			String scheme = "ext:";
			// A refresh-type do gets its own "ext:refresh" scheme; every other type uses plain
			// "ext:".
			if ("refresh".equals(type)) {
				scheme = "ext:refresh";
			}
			taskBlock = document.appendLookupBytes(
					StringUtil.toBytes(scheme), 0, 0, null, null);
			break;
		}

		case TAG_STRONG:
			break;

		case TAG_SETVAR:
			setVariable();
			break;

		case TAG_IMG: {
			if (cardActive == -1) {
				break;
			}
			if (getAttributeCount() <= 0) {
				break;
			}
			String src = getAttribute("src");
			if (StringUtil.isEmpty(src)) {
				break;
			}
			String imageUrl = Url.resolveUrl(document.parsedUrl, src);
			// The document stores the URL relative to the base, while the load request below uses
			// the absolute imageUrl.
			String relativeUrl = Url.stripPrefix(
					document.baseUrl, imageUrl);
			StringUtil.parseInt(getAttribute("width"));
			StringUtil.parseInt(getAttribute("height"));
			String altVal = getAttribute("alt");
			altVal = PageController.expandVariables(altVal, 1, 0);

			if (SettingsStore.imageMode == 0) {
				StringUtil.reset(Screen.altTextFace);
				StringUtil.fontHeight(Screen.altTextFace);
				if (StringUtil.hasText(altVal)) {
					StringUtil.stringWidth(
							Screen.altTextFace, altVal);
				}
			}

			// The image handle comes from one of three cases: inside a task the image becomes an
			// image input bound to the task; outside any link it is wrapped in its own link with
			// href "img"; inside a link it is appended as it is.
			int refHandle;
			if (taskBlock != 0) {
				byte[] buf = new byte[1];
				document.appendScript(currentStyle);
				refHandle = document.appendImageInput(
						taskBlock, buf, null,
						StringUtil.toBytes(relativeUrl),
						StringUtil.toBytes(altVal),
						0, 0, false);
			} else if (linkData == null) {
				document.beginLink("img", null);
				document.appendScript(currentStyle);
				refHandle = document.appendTagged(
						StringUtil.toBytes(relativeUrl),
						StringUtil.toBytes(altVal), null);
				document.endLink();
			} else {
				document.appendScript(currentStyle);
				refHandle = document.appendTagged(
						StringUtil.toBytes(relativeUrl),
						StringUtil.toBytes(altVal), null);
			}
			// Notify context of image load request
			if (context != null) {
				// Passes the node handle together with the absolute URL so the loaded image can be
				// tied back to refHandle.
				context.requestLoad(
						new Object[]{new int[]{1, refHandle}, imageUrl},
						this, true);
			}
			break;
		}

		case TAG_SELECT:
			startSelect();
			break;

		case TAG_OPTION: {
			if (cardActive == -1) {
				break;
			}
			// Defaults to "" rather than null, so the option always carries an onpick string.
			String onpickUrl = "";
			String onpick;
			if (StringUtil.hasText(onpick = getAttribute("onpick"))) {
				onpickUrl = Url.resolveRelative(
						document.parsedUrl,
						document.baseUrl, onpick);
			}
			String val = getAttribute("value");
			if (StringUtil.isEmpty(val)) {
				optionCounter++;
				val = String.valueOf(optionCounter);
			}
			val = PageController.expandVariables(val, 1, 0);

			// Outside a select the value is dropped, but the end tag still appends an option node.
			if (inSelect) {
				optionPending = true;
				optionValue = val;
				optionOnpick = onpickUrl;
			}
			break;
		}

		case TAG_INPUT: {
			if (cardActive == -1) {
				break;
			}
			if (getAttributeCount() <= 0) {
				break;
			}

			int fieldFlags = 0;
			// Used when maxlength is absent; a present maxlength replaces it with its parsed
			// value.
			int maxLen = 8192;
			boolean readOnly = false;
			String fieldName = getAttribute("name");
			String fieldVal = getAttribute("value");
			String fieldType = getAttribute("type");
			String disabledAttr = getAttribute("disabled");

			// Only the exact string "true" makes the field read-only.
			if ("true".equals(disabledAttr)) {
				readOnly = true;
			}

			String maxStr = getAttribute("maxlength");
			if (StringUtil.hasText(maxStr)) {
				maxLen = StringUtil.parseInt(
						getAttribute("maxlength"));
			}

			String fmt = getAttribute("format");
			// A format containing 'N', such as "*N", selects input mode 2, except on Sony Ericsson
			// devices, which keep 0.
			if (!DeviceProfile.isSonyEricsson()
					&& StringUtil.hasText(fmt)) {
				if (fmt.indexOf('N') != -1) {
					fieldFlags = 2;
				}
			}

			String fieldValExp;
			if (StringUtil.hasText(fieldValExp = PageController.expandVariables(
					fieldVal, 1, 0))) {
				fieldVal = fieldValExp;
			}

			if (StringUtil.isEmpty(fieldVal) || Document.registry.get(fieldName) != null) { // the variable, once set; else the default
				fieldVal = StringUtil.nullToEmpty(
						(String) Document.registry.get(fieldName));
			}

			// Password mode 3 overrides the numeric mode set above.
			if ("password".equals(fieldType)) {
				fieldFlags = 3;
			}

			// The page key is the URL hash, computed once and kept in controller.status; 0 there
			// means it has not been computed yet.
			int cacheKey = document.controller.status;
			if (cacheKey == 0) {
				cacheKey = PageController.urlHash(document.url);
				document.controller.status = cacheKey;
			}

			String cached;
			// A cached value for this page and field name wins over both the attribute value and
			// the registry value.
			if (StringUtil.hasText(
					cached = PageController.findCached(
							cacheKey, fieldName))) {
				fieldVal = cached;
			}

			document.appendScript(currentStyle);
			document.appendStyled(
					taskBlock, fieldName, null, fieldVal,
					null, document.fontFace, 1, maxLen, -1,
					1, fieldFlags, readOnly);
			// Records the field with its final value, after the attribute, the registry and the
			// cache have been applied in that order.
			putVariable(fieldName, fieldVal);
			break;
		}

		case TAG_POSTFIELD: {
			if (cardActive == -1 && templateMarker == null) {
				break;
			}
			if (getAttributeCount() <= 0) {
				break;
			}
			String pfName = getAttribute("name");
			String valRaw = getAttribute("value");
			String valExp = PageController.expandVariables(
					valRaw, 2, 0);

			// A postfield outside an open task is dropped.
			if (taskBlock != 0) {
				document.appendPlainEntry(
						StringUtil.toBytes(pfName), null,
						StringUtil.toBytes(valExp), taskBlock);
			}
			break;
		}

		case TAG_GO: {
			// Like do, a go element works inside a template as well as in the active card.
			if (cardActive == -1
					&& templateMarker == null
					&& !anchorPending) {
				break;
			}
			if (getAttributeCount() <= 0) {
				break;
			}

			String dest = getAttribute("href");
			dest = Url.resolveRelative(
					document.parsedUrl, document.baseUrl, dest);
			String goMethod = getAttribute("method");
			String effectiveCharset = getAttribute("accept-charset");
			// With no accept-charset, the charset the tokenizer is decoding with is used.
			if (StringUtil.isEmpty(effectiveCharset)) {
				effectiveCharset = tokenizer.getCharset();
			}
			// The post method is matched case-insensitively and gives 1; get, any other value or a
			// missing attribute gives 0.
			byte goMethodByte =
					(byte)(goMethod != null
							&& "post".equals(goMethod.toLowerCase())
							? 1 : 0);

			StringUtil.toBytes(null);
			// Fills in the destination, method and charset of the task opened by the enclosing
			// anchor, onevent or do.
			document.replaceNode(
					StringUtil.toBytes(dest),
					goMethodByte,
					StringUtil.toBytes(effectiveCharset),
					taskBlock);
			break;
		}

		case TAG_B:
			break;

		case TAG_BR: {
			if (cardActive == -1) {
				break;
			}
			// Flushes pending anchor text so the link label comes before the line break.
			if (taskBlock != 0) {
				emitAnchor();
			}
			document.appendLineBreak();
			// Start a new block once the current one holds enough text
			if (paragraphStack != null && !paragraphStack.empty()
					&& ((int[])paragraphStack.peek())[0] >= pageLimit) {
				document.closeCurrent();
				startBlock();
			}
			break;
		}

		case TAG_P: {
			document.appendScript(currentStyle);
			document.finishNode();

			if (paragraphStack == null) {
				paragraphStack = new java.util.Stack();
			}
			// Each p gets its own counter, so nested paragraphs count separately.
			paragraphStack.push(new int[]{0});
			startBlock();
			break;
		}

		case TAG_HR: {
			document.appendScript(currentStyle);
			document.appendSeparator();
			break;
		}

		case TAG_HEAD:
			break;

		case TAG_PREV: {
			handlePrev();
			break;
		}

		case TAG_CARD:
		{
			// Slots 0, 1 and 2 hold the ontimer, onenterforward and onenterbackward events, in
			// that order.
			WmlEvent[] events = new WmlEvent[3];

			String navTarget = null;
			String eventHref = getAttribute("ontimer");

			if (StringUtil.hasText(eventHref)) {
				events[0] = new WmlEvent("ontimer");
				navTarget = Url.resolveUrl(
						document.parsedUrl, eventHref);
				int navRef = document.appendLookupBytes(
						StringUtil.toBytes(navTarget),
						0, 0,
						StringUtil.toBytes(tokenizer.getCharset()),
						null);
				events[0].target = navRef;
			}

			eventHref = getAttribute("onenterforward");
			if (StringUtil.hasText(eventHref)) {
				events[1] = new WmlEvent("onenterforward");
				navTarget = Url.resolveUrl(
						document.parsedUrl, eventHref);
				int navRef = document.appendLookupBytes(
						StringUtil.toBytes(navTarget),
						0, -1,
						StringUtil.toBytes(tokenizer.getCharset()),
						null);
				events[1].target = navRef;
			}

			eventHref = getAttribute("onenterbackward");
			if (StringUtil.hasText(eventHref)) {
				events[2] = new WmlEvent("onenterbackward");
				navTarget = Url.resolveUrl(
						document.parsedUrl, eventHref);
				int navRef = document.appendLookupBytes(
						StringUtil.toBytes(navTarget),
						0, -1,
						StringUtil.toBytes(tokenizer.getCharset()),
						null);
				events[2].target = navRef;
			}

			String cardId = getAttribute("id");
			String cardTitle = getAttribute("title");

			// Only a card whose id matches targetCard becomes active, or every card when none is
			// requested; the title below is set in either case.
			if (targetCard == null || targetCard.equals(cardId)) {
				cardActive = 1;
			}

			document.setTitle(cardTitle);

			int numEvents = events.length;
			// addEvent drops the events of a card that did not activate, although their lookup
			// nodes have already been appended.
			for (int i = 0; i < numEvents; i++) {
				WmlEvent event = events[i];
				if (event != null) {
					addEvent(event);
				}
				events[i] = null;
			}

			// Compute page limit from available height
			int pgHeight = document.height;
			int charSize = StringUtil.fontHeight(
					document.fontFace);
			pageLimit = pgHeight / charSize;
			pageLimit = pageLimit << 1;
			break;
		}

		default:
			break;
		}
	}

	public final void onEndTag(String name, int hash) {
		switch (hash) {
		case TAG_CARD: {
			// Only the end of the active card sets the inherited finished flag; the end of a
			// skipped card changes nothing.
			if (cardActive != -1) {
				cardActive = -1;
				finished = true;
			}
			break;
		}

		case TAG_ANCHOR: {
			// Emits any text gathered inside the anchor, then closes its task.
			if (cardActive != -1 && anchorPending) {
				emitAnchor();
				anchorPending = false;
				taskBlock = 0;
			}
			break;
		}

		case TAG_P: {
			// Two closes per p, followed by popping the counter that the start tag pushed.
			document.closeCurrent();
			document.closeCurrent();
			if (paragraphStack != null && !paragraphStack.empty()) {
				paragraphStack.pop();
			}
			break;
		}

		case TAG_BR:
			break;

		case TAG_A: {
			if (cardActive != -1) {
				document.endLink();
				linkData = null;
			}
			break;
		}

		case TAG_B:
			break;

		case TAG_ONEVENT: {
			if (cardActive == -1) {
				break;
			}
			if (currentEvent == null) {
				break;
			}
			// An onevent inside an option binds its task to that option through optionEvent
			// instead of registering it as a card event.
			if (optionPending) {
				currentEvent.target = taskBlock;
				optionEvent = currentEvent;
				taskBlock = 0;
			} else if (taskBlock != 0) {
				currentEvent.target = taskBlock;
				taskBlock = 0;
				addEvent(currentEvent);
			}
			currentEvent = null;
			break;
		}

		case TAG_OPTION: {
			if (cardActive == -1) {
				break;
			}
			if (optionText == null) {
				optionText = "";
			}

			boolean sel = false;

			// The option is recorded only when its start tag was seen inside a select.
			if (optionPending) {
				int idx = options.size();

				// A single-select option is selected when its value equals the select default;
				// otherwise it is selected when its 1-based position equals ivalue, so with ivalue
				// "2" the second option matches and, if no default is set, its value becomes the
				// default.
				if (!multipleSelect
						&& optionValue != null
						&& optionValue.equals(selectDefault)) {
					sel = true;
				} else if (
						Integer.toString(idx + 1)
						.equals(indexValue)) {
					sel = true;
					if (StringUtil.isEmpty(selectDefault)) {
						selectDefault = optionValue;
					}
				}

				// The entry holds the text, the value bytes, the onpick URL and the onevent bound
				// to this option, in that order.
				Object opt = new Object[]{
						optionText,
						StringUtil.toBytes(optionValue),
						optionOnpick,
						optionEvent
				};
				options.addElement(opt);
				optionPending = false;
			}

			document.appendOption(
					taskBlock,
					StringUtil.toBytes(optionText),
					StringUtil.toBytes(optionValue),
					StringUtil.toBytes(optionOnpick),
					sel);

			optionText = null;
			optionValue = null;
			optionOnpick = null;
			optionEvent = null;
			break;
		}

		case TAG_SELECT: {
			if (cardActive == -1) {
				break;
			}
			// Closes the range that startSelect opened with appendSelect.
			document.closeRange(taskBlock);

			if (StringUtil.hasText(indexName)
					&& StringUtil.hasText(indexValue)) {
				// The chosen index and value go into Document.registry, which startSelect and the
				// input handler read their defaults from.
				Document.registry.put(indexName, indexValue);
			}
			if (StringUtil.hasText(selectName)
					&& StringUtil.hasText(selectDefault)) {
				Document.registry.put(
						selectName, selectDefault);
			}

			optionPending = false;

			// Clear all select state
			inSelect = false;
			options = null;
			selectName = null;
			selectDefault = null;
			indexName = null;
			indexValue = null;
			optionCounter = 0;
			break;
		}

		case TAG_DO: {
			if (cardActive == -1 && templateMarker == null) {
				break;
			}
			// Adds the labelled do line bound to the task; taskBlock is reset afterwards whether
			// or not a line was added.
			if (doPending) {
				document.appendNamedLine(
						taskBlock, "wml:do",
						doLabel, document.fontFace);
			}
			doPending = false;
			taskBlock = 0;
			break;
		}

		case TAG_GO:
			break;

		case TAG_HR:
			break;

		case TAG_STRONG:
			break;

		case TAG_SETVAR:
			break;

		case TAG_IMG:
			break;

		case TAG_REFRESH:
			break;

		case TAG_INPUT:
			break;

		case TAG_POSTFIELD:
			break;

		case TAG_HEAD:
			break;

		case TAG_PREV:
			break;

		case TAG_TEMPLATE: {
			// The end of a template adds a separator and lets task elements outside cards be
			// ignored again.
			document.appendSeparator();
			templateMarker = null;
			break;
		}

		default:
			break;
		}
	}

	// -------------------------------------------------------------------------
	// Internal helpers
	// -------------------------------------------------------------------------

	/**
	 * Handles a prev element by linking the pending task
	 * back to the previous page.
	 */
	private final void handlePrev() {
		if (cardActive == -1 && templateMarker == null) {
			return;
		}

		String backRef = null;
		// The back target is the current history item's URL, except when it is itself an "ext:"
		// URL.
		if (context != null
				&& context.currentItem != null
				&& context.currentItem.url != null
				&& !context.currentItem.url.startsWith("ext:")) {
			backRef = context.currentItem.url;
		}

		// Falls back to "ext:back" when no usable URL is found.
		String backTag = StringUtil.hasText(backRef)
				? backRef : "ext:back";

		// Only an open onevent, anchor or do task can receive the back destination.
		if (currentEvent != null || anchorPending || doPending) {
			document.replaceNode(
					StringUtil.toBytes(backTag),
					0, null, taskBlock);
		}
	}

	/** Marks the current event as containing a refresh */
	private final void markRefresh() {
		if ((cardActive == -1 && templateMarker == null)
				|| currentEvent == null) {
			return;
		}
		// setVariable checks this flag so that a setvar inside a refresh event writes the registry
		// at once.
		currentEvent.refresh = 1;
	}

	/** Begins processing a select element */
	private final void startSelect() {
		if (cardActive == -1) {
			return;
		}
		inSelect = true;

		String nameAttr = getAttribute("name");
		String valAttr = getAttribute("value");
		String inameAttr = getAttribute("iname");
		String ivalAttr = getAttribute("ivalue");
		boolean multiFlag = false;
		String multiVal;

		// The multiple attribute is compared without regard to case.
		if ((multiVal = getAttribute("multiple")) != null
				&& "true".equals(multiVal.toLowerCase())) {
			multiFlag = true;
		}

		valAttr = PageController.expandVariables(valAttr, 1, 0);
		ivalAttr = PageController.expandVariables(ivalAttr, 1, 0);

		// name wins over iname, and a select with neither gets the empty name.
		String effectiveName = "";
		if (StringUtil.hasText(nameAttr)) {
			effectiveName = nameAttr;
		} else if (StringUtil.hasText(inameAttr)) {
			effectiveName = inameAttr;
		}

		selectName = effectiveName;
		selectDefault = Document.registry.get(selectName) != null ? (String) Document.registry.get(selectName) : valAttr; // the variable, once set
		indexName = inameAttr;
		indexValue = ivalAttr;
		multipleSelect = multiFlag;

		// Clears any list left from an earlier select before a new one is made.
		if (options != null) {
			options.removeAllElements();
			options = null;
		}
		options = new Vector();

		// Registers the select's name with an empty value in the card scope.
		putVariable(effectiveName, "");

		if (StringUtil.hasText(inameAttr)) {
			String cacheVal = ivalAttr;
			if (cacheVal == null || cacheVal.length() == 0) {
				cacheVal = "";
			}
			String cacheKey = inameAttr;
			// A one-pass do-while that serves as a block break can leave.
			do {
				if (cardActive == -1) {
					break;
				}
				if (selectDefaults == null) {
					selectDefaults = new Hashtable();
				}
				selectDefaults.put(cacheKey, cacheVal);
			} while (false);
		}

		// The select node is bound to the open task, if any, and to the current font.
		document.appendScript(currentStyle);
		document.appendSelect(
				taskBlock, selectName,
				document.fontFace, multipleSelect);
	}

	/** Processes a setvar element */
	private final void setVariable() {
		if (getAttributeCount() <= 0) {
			return;
		}
		// Besides the card and template cases, a setvar is accepted inside an open do.
		if (cardActive == -1
				&& templateMarker == null
				&& !doPending) {
			return;
		}

		String varName = getAttribute("name");
		String varVal = getAttribute("value");

		String varExpanded = varVal;
		String expanded;
		// The expanded value is used only when it is non-empty; otherwise the raw attribute value
		// is kept.
		if (StringUtil.hasText(
				expanded = PageController.expandVariables(varVal, 1, 0))) {
			varExpanded = expanded;
		}

		// Inside a refresh event the variable is set in the registry right away instead of being
		// added to the task.
		if (currentEvent != null
				&& currentEvent.refresh == 1) {
			Document.registry.put(varName, varExpanded);
			return;
		}

		if (taskBlock != 0) {
			document.appendSingle(
					taskBlock,
					StringUtil.toBytes(varName),
					StringUtil.toBytes(varExpanded));
		}
	}

	/** Processes a timer element */
	private final void parseTimer() {
		if (cardActive == -1) {
			return;
		}

		String val = getAttribute("value");
		if (StringUtil.isEmpty(val)) {
			return;
		}
		try {
			// For example, a value of "50" stores 5; a non-numeric value leaves timerValue
			// unchanged.
			long parsed = Long.parseLong(val);
			timerValue = parsed / 10L;
		} catch (NumberFormatException ex) {
			return;
		}
	}

	/** Emits an anchor node */
	private void emitAnchor() {
		if (!anchorPending) {
			return;
		}
		// Adds the anchor line only when text was gathered, then clears it; anchorPending is
		// cleared by the anchor end tag, not here.
		if (StringUtil.hasText(anchorText)) {
			document.appendNamedLine(
					taskBlock, "wml:anchor",
					anchorText, document.fontFace);
			anchorText = null;
		}
	}

	/** Registers an event handler */
	private void addEvent(WmlEvent event) {
		// Events reach the vector only while a card is active.
		if (cardActive == -1) {
			return;
		}
		if (events == null) {
			events = new Vector();
		}
		events.addElement(event);
	}

	/** Stores a variable in the active scope */
	private void putVariable(String key, String val) {
		// Ignored outside the active card.
		if (cardActive == -1) {
			return;
		}
		if (variables == null) {
			variables = new Hashtable();
		}
		variables.put(key, val);
	}

	/** Starts a new layout block and resets the text counter */
	private void startBlock() {
		// The new block copies the current style, so it looks the same as the text around it.
		LayoutBlock block = new LayoutBlock();
		block.copyFrom(currentStyle);
		document.appendScript(block);
		document.appendCell();
		if (paragraphStack != null && !paragraphStack.empty()) {
			((int[])paragraphStack.peek())[0] = 0;
		}
	}

	// -------------------------------------------------------------------------
	// Content handlers
	// -------------------------------------------------------------------------

	public final void onText(String text) {
		if (cardActive == -1) {
			return;
		}
		if (StringUtil.isEmpty(text)) {
			return;
		}

		// Variables are expanded before the text is routed to an option, an anchor or the
		// document.
		text = PageController.expandVariables(text, 1, 0);

		// Inside a select each chunk replaces optionText, so the option keeps the last chunk.
		if (inSelect) {
			optionText = text;
			return;
		}

		if (anchorPending) {
			anchorText = text;
			return;
		}

		document.appendScript(currentStyle);
		document.appendChars(text.toCharArray());

		// Counts chunks, not characters, toward the br split.
		if (paragraphStack != null && !paragraphStack.empty()) {
			int[] top = (int[])paragraphStack.peek();
			top[0]++;
		}

		// Remember the link whose text is the lowest number
		if (linkData != null && SettingsStore.tracksNumberedLinks()) {
			if (StringUtil.isNumeric(text)) {
				int num = StringUtil.parseInt(text);
				// The comparison uses <=, so a tie goes to the later link: with link texts "3" and
				// then "1", context receives the link whose text is "1".
				if (num <= lowestLinkNumber) {
					lowestLinkNumber = num;
					if (context != null) {
						context.anchorData = linkData;
						context.cursor = document.cursor;
					}
				}
			}
		}
	}

	/**
	 * Handles special directives found in the page.
	 * Supports UCAD[...] and ExtraProxy directives.
	 */
	public final void onDirective(String text) {
		// Handle UCAD[...] ad directives
		if (text.startsWith("UCAD[")
				&& StringUtil.hasText(NavTools.csiPrefix)
				&& ucadCount++ < NavTools.csiMaxAd) {

			boolean verValid = false;
			String verStr = null;
			String adKey = null;

			// "UCAD[x]" is the shortest form kept, with at least one character between the
			// brackets.
			if (text.length() < 7) {
				return;
			}

			// Drops "UCAD[" and the last character; for "UCAD[v=1;ad=top]" the body is
			// "v=1;ad=top", which gives verStr "1" and adKey "top".
			int end = text.length() - 1;
			String body = text.substring(5, end).trim();

			try {
				String[] parts = StringUtil.split(body, ";");
				for (int i = 0; i < parts.length; i++) {
					int eq = parts[i].indexOf('=');
					// A part without '=' makes substring throw; the catch below then leaves
					// verValid false.
					String key = parts[i].substring(0, eq);
					if ("v".equals(key.toLowerCase())) {
						verStr = parts[i].substring(
								eq + 1, parts[i].length());
					}
					if ("ad".equals(key.toLowerCase())) {
						adKey = parts[i].substring(
								eq + 1, parts[i].length());
					}
				}
				if ("1".equals(verStr)) {
					verValid = true;
				}
			} catch (Exception ex) {
				// malformed UCAD directive
			}

			if (verValid) {
				// With the example above this builds "1;top".
				String adVal = verStr + ";" + adKey;
				try {
					// When requestLoad returns true, parsing blocks on this object's monitor until
					// this handler is notified.
					synchronized (this) {
						if (context.requestLoad(
								new Object[]{
										new int[]{3},
										adVal
								},
								this, true)) {
							wait();
						}
					}
				} catch (Exception ex) {
					// interrupted
				}
			}
			return;
		}

		// Handle ExtraProxy directives
		if (StringUtil.containsText(text, "ExtraProxy")) {
			try {
				// The first quoted string is taken as the URL and the quoted value after urls= as
				// the proxy list, so ExtraProxy "a.wml" urls="p1,p2" gives "a.wml" and "p1,p2".
				int start = StringUtil.indexOf(text, "\"", 0);
				String url = text.substring(start + 1,
						StringUtil.indexOf(text, "\"", start + 1));
				int urlsStart = StringUtil.indexOf(text,
						"urls=\"",
						StringUtil.indexOf(text, "\"",
								start + 1));
				String proxyList = text.substring(
						urlsStart + 6,
						StringUtil.indexOf(text, "\"",
								urlsStart + 7));

				if (StringUtil.hasText(url)
						&& StringUtil.hasText(proxyList)) {
					String resolvedUrl = Url.resolveUrl(
							document.parsedUrl, url);
					Object[] request = PageLoader.pairArray(
							new String[]{
									resolvedUrl,
									proxyList
							});
					// Unlike the UCAD request, this one is sent with false and parsing does not
					// wait.
					context.requestLoad(request, this, false);
				}
			} catch (Exception ex) {
				// malformed ExtraProxy directive
			}
		}
	}

	/** Releases all state and resources */
	public final void release() {
		// Releases the inherited state first, then drops this handler's own tables and pending
		// values.
		super.release();

		if (variables != null) {
			variables.clear();
		}
		variables = null;

		if (selectDefaults != null) {
			selectDefaults.clear();
		}
		if (paragraphStack != null) {
			paragraphStack.removeAllElements();
			paragraphStack = null;
		}
		selectDefaults = null;
		events = null;
		currentEvent = null;
		templateMarker = null;
		selectDefault = null;
		selectName = null;
		indexValue = null;
		indexName = null;
		optionValue = null;
		optionText = null;
		optionOnpick = null;
		// With context null, this handler no longer sends load requests or updates context fields.
		context = null;
		targetCard = null;
		doLabel = null;
		anchorText = null;
	}

	/** Loads and parses a WML page */
	public final void load(
			InputStream stream, String targetCard) throws java.io.UnsupportedEncodingException {

		// Chooses which card activates when its start tag arrives.
		this.targetCard = targetCard;

		// With a context, pending loads and document modes are reset before recording starts;
		// without one, only recording starts.
		if (context != null) {
			context.resetPending();
			document.useDefaultModes();
			document.startRecording();
			ScreenWindow.resetDocument(document);
		} else {
			document.startRecording();
		}

		// A per-load rule sets the card font size to match the system font size: large, medium, or
		// small for any other size.
		StringBuffer css = new StringBuffer();
		css.append("card {font-size:");
		int fontSize = StringUtil.getFont(
				StringUtil.systemFont()).getSize();
		if (fontSize == Font.SIZE_LARGE) {
			css.append("large");
		} else if (fontSize == Font.SIZE_MEDIUM) {
			css.append("medium");
		} else {
			css.append("small");
		}
		css.append("}");

		// Combines the shared static sheet with this load's font-size rule and the tag hash list.
		init(styleSheet, unstyledTags, css.toString());

		// Marks card and p as the block tags for this parse.
		blockTags = wmlBlockTags;
		parse(stream);
	}
}
