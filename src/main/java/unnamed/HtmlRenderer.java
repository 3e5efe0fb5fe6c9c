/*
 * Walks a markup token stream element by element, gathers text, and computes a style for each
 * element from CSS rule trees, handing results to the protected onStartTag, onEndTag, onText and
 * onDirective hooks. processTokens recurses once per open element, while styleStack keeps one
 * entry per styled element: its LayoutBlock and the rules to try on its children and on its
 * descendants. Styling happens only after init, because isTagAllowed is false until then. An
 * element whose style has property 5 equal to 0 has its whole subtree skipped, counted by
 * nestingDepth.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class HtmlRenderer {
   /**
    * parse creates a tokenizer when none was given, and release closes it.
    */
   public MarkupTokenizer tokenizer = null;

   /**
    * Optional; when present, parsing stops once isRunning is false, and style images are requested
    * through it.
    */
   public PageLoader context = null;

   public ParseHandler handler = null;

   Document document = null;

   /**
    * Attributes of the element most recently started, refilled by each startElement, so
    * getAttribute reads that element.
    */
   private Hashtable attributes;

   /**
    * Joins adjacent text tokens so they reach onText as one string when a tag or end arrives.
    */
   private StringBuffer textBuffer = null;

   /**
    * Set once the tokenizer reports type 1; every nested processTokens level then returns.
    */
   protected boolean finished = false;

   /**
    * Passed to RuleTree.parse and incremented on each init call.
    */
   byte idCounter = 1;

   /**
    * Style of the innermost styled open element; emitText swaps it only while onText runs.
    */
   protected LayoutBlock currentStyle = null;

   /**
    * Rules from matching the newest element, to be tried on its direct children; pushed together
    * with currentStyle.
    */
   private Vector childQueue = null;

   /**
    * Rules to be tried on every element below the newest one.
    */
   private Vector descendantQueue = null;

   /**
    * parentStyle and the two parent queues are reloaded from the top of styleStack by
    * loadCurrentRules before each use.
    */
   private LayoutBlock parentStyle = null;

   private Vector parentChildQueue = null;

   private Vector parentDescendantQueue = null;

   /**
    * Holds one Object[3] per styled open element: LayoutBlock, child rule queue, descendant rule
    * queue.
    */
   private Stack styleStack = null;

   /**
    * Rules parsed from the css string given to init; baseRule comes from the caller, and both seed
    * the top-level descendant queue.
    */
   RuleTree rootRule = null;

   private RuleTree baseRule = null;

   /**
    * Set by init; while false, no element or text is styled.
    */
   boolean enabled = false;

   /**
    * Tag hashes for which no style is pushed or popped.
    */
   private int[] excludedTags = null;

   /**
    * When non-null, text gets its own copied style only when its enclosing tag is listed; null
    * means every tag.
    */
   int[] blockTags = null;

   // -1 while rendering; otherwise the depth inside a subtree that is being skipped
   private int nestingDepth = -1;

   /**
    * Any argument may be null; a missing tokenizer is built in parse from the input stream.
    */
   public HtmlRenderer(Document document, PageLoader context, MarkupTokenizer tokenizer, ParseHandler handler) {
      this.document = document;
      this.context = context;
      this.tokenizer = tokenizer;
      this.handler = handler;
   }

   /**
    * Resets the attribute and text buffers and builds a tokenizer from input if none was supplied,
    * using the context's encoding when there is a context. It primes the tokenizer with
    * setState(0) and next(), then processes tokens with no parent tag (-1).
    */
   public final void parse(InputStream input) throws UnsupportedEncodingException {
      try {
         this.attributes = new Hashtable();
         this.textBuffer = new StringBuffer();
         if (this.tokenizer == null) {
            this.tokenizer = new MarkupTokenizer(0);
            this.tokenizer.load(input, this.context == null ? null : this.context.encoding);
            this.tokenizer.setState(0);
            this.tokenizer.next();
         }

         this.processTokens(-1);
      } catch (Throwable e) {
         if (this.context != null) {
            this.context.active = false;
         }

         if (e instanceof UnsupportedEncodingException) {
            throw (UnsupportedEncodingException)e;
         }

         if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
         }
      }
   }

   /**
    * Consumes the tokens of one element level: text is buffered, a start tag recurses one level
    * deeper, type 3 ends this level, and type 1 ends every level. Pending text is flushed with
    * parentTag, the hash of the enclosing element, before each start tag and at either end.
    */
   private void processTokens(int parentTag) {
      boolean done = false;
      this.textBuffer.setLength(0);

      do {
         try {
            // A stopped context aborts at once; textBuffer is dropped, so pending text is never
            // emitted.
            if (this.context != null && !this.context.isRunning()) {
               this.textBuffer = null;
               return;
            } else {
               String text;
               int type;
               switch(type = this.tokenizer.getType()) {
               case 1:
                  if (this.textBuffer != null && this.textBuffer.length() > 0) {
                     this.emitText(this.textBuffer.toString(), parentTag);
                     this.textBuffer.setLength(0);
                  }
                  done = true;
                  this.finished = true;
                  break;
               case 2:
                  if (this.textBuffer != null && this.textBuffer.length() > 0) {
                     this.emitText(this.textBuffer.toString(), parentTag);
                     this.textBuffer.setLength(0);
                  }

                  // Names are lowercased before hashing, so "DIV" and "div" give the same tag.
                  int tag = StringUtil.hashOf(text = this.tokenizer.getName().toLowerCase());
                  this.startElement(text, tag);
                  // A self-closing element has no child level; otherwise the recursive call
                  // returns when the inner level ends. Either way, endElement pairs with the
                  // startElement above.
                  if (this.tokenizer.isSelfClosing()) {
                     this.tokenizer.next();
                  } else {
                     this.tokenizer.next();
                     this.processTokens(tag);
                  }

                  this.endElement(text, tag);
                  // Unless the whole document has ended, the tokenizer is moved on with state 3
                  // before siblings are read.
                  if (!this.finished) {
                     this.tokenizer.setState(3);
                     this.tokenizer.next();
                  }
                  break;
               case 3:
                  if (this.textBuffer != null && this.textBuffer.length() > 0) {
                     text = this.textBuffer.toString();
                     this.textBuffer.setLength(0);
                     this.emitText(text, parentTag);
                  }

                  done = true;
                  break;
               case 998:
                  this.tokenizer.next();
                  break;
               default:
                  if (StringUtil.hasText(text = this.tokenizer.getTextValue())) {
                     // Non-empty text of type 4, or of type 6 when it has a name, joins
                     // textBuffer; type 9 goes to onDirective; anything else is dropped.
                     if (type != 4 && (type != 6 || this.tokenizer.getName() == null)) {
                        if (type == 9) {
                           this.onDirective(text);
                        }
                     } else {
                        this.textBuffer.append(text);
                     }
                  }

                  this.tokenizer.next();
               }
            }
         } catch (OutOfMemoryError e) {
            // After memory is freed, the loop continues from the tokenizer's current token.
            Screen.getScreen().freeMemory();
         }
      } while(!done && !this.finished);
   }

   /**
    * When not skipping, refills attributes from the tokenizer and styles the element if its tag is
    * allowed. applyElementStyle can start skipping, and then onStartTag is not called for this
    * element; while skipping, only the depth counter moves.
    */
   private void startElement(String name, int tag) {
      if (this.nestingDepth == -1) {
         if (this.attributes == null) {
            this.attributes = new Hashtable();
         }

         this.attributes.clear();
         int count = this.tokenizer.getAttributeCount();

         for(int i = 0; i < count; ++i) {
            this.attributes.put(this.tokenizer.getAttributeName(i), this.tokenizer.getAttributeValue(i));
         }

         if (this.isTagAllowed(tag)) {
            this.applyElementStyle(name);
         }

         if (this.nestingDepth == -1) {
            this.onStartTag(name, tag);
         }
      } else {
         ++this.nestingDepth;
      }
   }

   /**
    * Mirrors startElement. A normal element gets onEndTag and has its style popped. At depth 0 the
    * element that began the skip is closing, so skipping ends and its style is popped without
    * onEndTag. Deeper skipped elements only decrement.
    */
   private void endElement(String name, int tag) {
      if (this.nestingDepth == -1) {
         this.onEndTag(name, tag);
         this.popStyle(tag);
      } else if (this.nestingDepth == 0) {
         this.nestingDepth = -1;
         this.popStyle(tag);
      } else {
         --this.nestingDepth;
      }
   }

   /**
    * Guarded by the same isTagAllowed test as the push in startElement, so pushes and pops stay
    * paired. The top entry's queues are cleared before popping; currentStyle becomes the new top's
    * style, or keeps the popped one when the stack empties.
    */
   private void popStyle(int tag) {
      if (this.isTagAllowed(tag)) {
         if (this.styleStack != null && !this.styleStack.empty()) {
            Object[] entry = (Object[])this.styleStack.peek();
            ((Vector)entry[1]).removeAllElements();
            entry[1] = null;
            ((Vector)entry[2]).removeAllElements();
            entry[2] = null;
            this.styleStack.pop();
            if (this.styleStack.size() > 0) {
               this.currentStyle = (LayoutBlock)((Object[])this.styleStack.peek())[0];
            }
         }
      }
   }

   protected void onStartTag(String name, int tag) {
   }

   protected void onEndTag(String name, int tag) {
   }

   /**
    * tag is the enclosing element's hash. When allowed, the innermost open element's style is
    * loaded as parentStyle. For listed tags, or all tags when blockTags is null, a copy with
    * resolved font size is used while onText runs. currentStyle is restored afterwards, and text
    * inside a skipped subtree is dropped.
    */
   private void emitText(String text, int tag) {
      if (this.nestingDepth == -1) {
         LayoutBlock savedStyle = this.currentStyle;
         boolean allowed = this.isTagAllowed(tag);
         if (allowed) {
            this.loadCurrentRules();
            this.currentStyle = this.parentStyle;
            boolean inBlock = true;
            if (this.blockTags != null) {
               inBlock = false;

               for(int i = 0; i < this.blockTags.length; ++i) {
                  if (this.blockTags[i] == tag) {
                     inBlock = true;
                     break;
                  }
               }
            }

            if (inBlock && this.parentStyle != null) {
               LayoutBlock textStyle;
               (textStyle = new LayoutBlock()).copyFrom(this.parentStyle);
               this.applyFontSize(this.parentStyle, textStyle);
               this.currentStyle = textStyle;
            }
         }

         this.onText(text);
         this.currentStyle = savedStyle;
      }
   }

   protected void onText(String text) {
   }

   protected void onDirective(String text) {
   }

   /**
    * Never returns null: a missing or empty attribute gives "".
    */
   public final String getAttribute(String name) {
      if (this.attributes == null) {
         return "";
      } else {
         String value;
         if (StringUtil.isEmpty(value = (String)this.attributes.get(name))) {
            value = "";
         }

         return value;
      }
   }

   public final int getAttributeCount() {
      return this.attributes == null ? 0 : this.attributes.size();
   }

   public final boolean hasAttribute(String name) {
      return this.attributes == null ? false : this.attributes.containsKey(name);
   }

   /**
    * Closes the tokenizer, empties and drops the rule queues and style stack, and clears the rule
    * and style references.
    */
   protected void release() {
      if (this.tokenizer != null) {
         this.tokenizer.close();
         this.tokenizer = null;
      }

      this.textBuffer = null;
      this.handler = null;
      if (this.styleStack != null) {
         this.styleStack.removeAllElements();
         this.styleStack = null;
      }

      if (this.parentChildQueue != null) {
         this.parentChildQueue.removeAllElements();
         this.parentChildQueue = null;
      }

      if (this.parentDescendantQueue != null) {
         this.parentDescendantQueue.removeAllElements();
         this.parentDescendantQueue = null;
      }

      if (this.childQueue != null) {
         this.childQueue.removeAllElements();
         this.childQueue = null;
      }

      if (this.descendantQueue != null) {
         this.descendantQueue.removeAllElements();
         this.descendantQueue = null;
      }

      this.rootRule = null;
      this.parentStyle = null;
      this.currentStyle = null;
      this.excludedTags = null;
   }

   /**
    * Stores the caller's base rules and parses css into a fresh root rule tree tagged with the
    * next idCounter value. It also records the tag hashes to exclude and turns styling on.
    */
   protected final void init(RuleTree base, int[] excluded, String css) {
      this.baseRule = base;
      this.rootRule = new RuleTree();
      if (StringUtil.hasText(css)) {
         this.rootRule.parse(null, css, this.idCounter++);
      }

      this.enabled = true;
      this.excludedTags = excluded;
   }

   /**
    * Computes the style of the element just started from the parent's styleStack entry, then
    * pushes a new entry for it.
    */
   private final void applyElementStyle(String name) {
      this.loadCurrentRules();
      LayoutBlock style = new LayoutBlock();
      Vector matched = new Vector();
      Vector newChildQueue = new Vector();
      Vector newDescendantQueue = new Vector();
      int count = this.parentChildQueue.size();

      int value;
      // Rules from the parent's child queue are tried only on this element; their results go into
      // the new child and descendant queues for the next level.
      for(int i = 0; i < count; ++i) {
         ((RuleTree)this.parentChildQueue.elementAt(i)).match(name, null, this.attributes, matched, newChildQueue, newDescendantQueue);
      }

      count = this.parentDescendantQueue.size();

      // Each descendant rule is carried into the new descendant queue before matching, so it stays
      // active for every deeper element.
      for(int i = 0; i < count; ++i) {
         RuleTree rule = (RuleTree)this.parentDescendantQueue.elementAt(i);
         newDescendantQueue.addElement(rule);
         rule.match(name, null, this.attributes, matched, newChildQueue, newDescendantQueue);
      }

      // Matched blocks merge in match order, followed by the inline style attribute and then
      // copyFrom with the parent's style.
      for(int i = 0; i < matched.size(); ++i) {
         style.merge((LayoutBlock)matched.elementAt(i));
      }

      String inlineStyle;
      if (StringUtil.hasText(inlineStyle = this.getAttribute("style"))) {
         style.applyStyle(this.document.url, inlineStyle);
      }

      if (this.parentStyle != null) {
         style.copyFrom(this.parentStyle);
      }

      // align falls back to halign; only left, right and center, in any case and with surrounding
      // spaces trimmed, set property 16.
      String align;
      if (StringUtil.isEmpty(align = this.getAttribute("align"))) {
         align = this.getAttribute("halign");
      }

      String attr;
      if (StringUtil.hasText(align)) {
         if ("left".equals(attr = align.toLowerCase().trim())) {
            style.set(16, 59, (byte)16);
         } else if ("right".equals(attr)) {
            style.set(16, 57, (byte)16);
         } else if ("center".equals(attr)) {
            style.set(16, 8, (byte)16);
         }
      }

      // Values are scaled by 1000: "50%" stores 50000 with type 1, and "200px" or "200" store
      // 200000 with type 9. Anything parseInt rejects, such as "" or "12.5", leaves property 42
      // unset.
      if ((attr = this.getAttribute("width")) != null) {
         try {
            if (attr.endsWith("%")) {
               value = 1000 * Integer.parseInt(attr.substring(0, attr.length() - 1));
               style.set(42, value, (byte)1);
            } else {
               if (attr.endsWith("px")) {
                  attr = attr.substring(0, attr.length() - 2);
               }

               value = 1000 * Integer.parseInt(attr);
               style.set(42, value, (byte)9);
            }
         } catch (NumberFormatException e) {
         }
      }

      // Height follows the same rules as width, in property 43.
      if (StringUtil.hasText(attr = this.getAttribute("height"))) {
         try {
            if (attr.endsWith("%")) {
               value = 1000 * Integer.parseInt(attr.substring(0, attr.length() - 1));
               style.set(43, value, (byte)1);
            } else {
               if (attr.endsWith("px")) {
                  attr = attr.substring(0, attr.length() - 2);
               }

               value = 1000 * Integer.parseInt(attr);
               style.set(43, value, (byte)9);
            }
         } catch (NumberFormatException e) {
         }
      }

      if (StringUtil.hasText(attr = this.getAttribute("bgcolor"))) {
         style.setColor(0, attr, 0);
      }

      if ("font".equals(name)) {
         if (StringUtil.hasText(attr = this.getAttribute("color"))) {
            style.setColor(4, attr, 0);
         }

         // Font sizes 1 to 3, 4 to 5 and 6 to 7 map to three settings of property 11; other
         // numbers set nothing.
         if (StringUtil.hasText(attr = this.getAttribute("size"))) {
            int fontSize;
            if ((fontSize = StringUtil.parseInt(attr)) > 0 && fontSize <= 3) {
               style.set(11, 62, (byte)16);
            } else if (fontSize >= 4 && fontSize <= 5) {
               style.set(11, 10, (byte)16);
            } else if (fontSize >= 6 && fontSize <= 7) {
               style.set(11, 63, (byte)16);
            }
         }
      }

      this.currentStyle = style;
      this.childQueue = newChildQueue;
      this.descendantQueue = newDescendantQueue;
      if (this.styleStack == null) {
         this.styleStack = new Stack();
      }

      // The entry is pushed before the skip check below, so this element's endElement at depth 0
      // still pops it.
      this.styleStack.push(new Object[]{this.currentStyle, this.childQueue, this.descendantQueue});
      // Font size is resolved against the parent after the push; this changes the same LayoutBlock
      // that now sits on the stack.
      this.applyFontSize(this.parentStyle, this.currentStyle);
      LayoutBlock current = this.currentStyle;
      // A style image URL is resolved against the page URL and registered with the controller in
      // its prefix-stripped form, and the resulting id goes into property 51. The load is
      // requested only when there is a context and isTypeTwoFour is false.
      if (SettingsStore.imageMode != 0 && current != null && !current.isEmpty() && StringUtil.hasText(attr = current.getImageUrl())) {
         String imageUrl = Url.resolveUrl(this.document.parsedUrl, attr);
         String relativeUrl = Url.stripPrefix(this.document.baseUrl, imageUrl);
         int imageId = this.document.controller.addImage(StringUtil.toBytes(relativeUrl), null);
         current.set(51, imageId, (byte)19);
         if (!this.document.isTypeTwoFour() && this.context != null) {
            this.context.requestLoad(new Object[]{new int[]{1, imageId}, imageUrl}, this, true);
         }
      }

      // A non-empty style whose property 5 is 0 starts skipping at depth 0, covering all the
      // element's children.
      if ((current = this.currentStyle) != null && !current.isEmpty() && this.nestingDepth == -1 && current.getValue(5) == 0) {
         this.nestingDepth = 0;
      }

   }

   /**
    * False before init or for an excluded tag hash; otherwise true.
    */
   private boolean isTagAllowed(int tag) {
      if (!this.enabled) {
         return false;
      } else {
         if (this.excludedTags != null) {
            for(int i = 0; i < this.excludedTags.length; ++i) {
               if (this.excludedTags[i] == tag) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Fills the parent fields from the top of styleStack. At top level there is no parent style and
    * no child rule, and the descendant queue holds baseRule and rootRule, so every rule is a
    * candidate from the first element down.
    */
   private void loadCurrentRules() {
      if (this.styleStack != null && !this.styleStack.empty()) {
         Object[] entry = (Object[])this.styleStack.peek();
         this.parentStyle = (LayoutBlock)entry[0];
         this.parentChildQueue = (Vector)entry[1];
         this.parentDescendantQueue = (Vector)entry[2];
      } else {
         this.parentStyle = null;
         this.parentChildQueue = new Vector();
         Vector initialRules = new Vector();
         initialRules.addElement(this.baseRule);
         initialRules.addElement(this.rootRule);
         this.parentDescendantQueue = initialRules;
      }

   }

   /**
    * Does nothing for a null style. It starts from the default size for the document's font face,
    * resolves it through the parent and then this style, and stores size * 1000 in property 11.
    * Property 12 is then recomputed from that size: type 3 multiplies by it, and type 1 takes a
    * percentage, e.g. size 16 with value 150 gives 16 * 150 / 100 = 24.
    */
   private void applyFontSize(LayoutBlock parent, LayoutBlock style) {
      if (style == null) {
         return;
      }

      int size = PropertyPool.getDefaultSize(this.document.fontFace);
      size = PropertyPool.resolveLength(parent, size);
      size = PropertyPool.resolveLength(style, size);
      style.set(11, size * 1000, (byte)9);
      int type = style.getType(12);
      int value = style.getValue(12);
      if (type == 3) {
         style.set(12, value * size, (byte)9);
      } else if (type == 1) {
         style.set(12, value * size / 100, (byte)9);
      }

   }
}
