package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node in a CSS selector tree.
 */
public final class RuleTree {

    private Hashtable elements, pseudos;
    private Vector keys; private java.lang.StringBuffer kinds; private Vector children;
    private RuleTree childNode, descendantNode;
    private Vector rules;

    /** diagnostics */
    private long parseTimeMillis; private int totalLength; private java.lang.StringBuffer sourceNames;

    public final RuleTree parse(String source, String text, int sourceIndex) {
        long start = System.currentTimeMillis();
        CssTokenizer tokenizer = new CssTokenizer(source, text);
        int ruleIndex = 0;
        while (tokenizer.tokenType != -1) {
            if (tokenizer.tokenType == -3) {
                if ("media".equals(tokenizer.tokenValue)) {
                    tokenizer.nextToken(false);
                    boolean mediaMatches = false;
                    do {
                        if (tokenizer.tokenType != 44) {
                            String medium = tokenizer.tokenValue;
                            if (medium == null || medium.trim().length() == 0) {
                                mediaMatches = true;
                            } else {
                                String lower = medium.toLowerCase();
                                if (lower.indexOf("all") != -1 || lower.indexOf("screen") != -1
                                        || lower.indexOf("handheld") != -1) {
                                    mediaMatches = true;
                                }
                            }
                        }
                        tokenizer.nextToken(false);
                    } while (tokenizer.tokenType != 123 && tokenizer.tokenType != -1);
                    tokenizer.nextToken(false);
                    if (!mediaMatches) {
                        // skip the whole @media block
                        int depth = 1;
                        do {
                            switch (tokenizer.tokenType) {
                                case -1:
                                    return this;
                                case 123:
                                    depth++;
                                    break;
                                case 125:
                                    depth--;
                                    break;
                                default:
                                    break;
                            }
                            tokenizer.nextToken(false);
                        } while (depth > 0);
                    }
                    continue;
                }
                if ("import".equals(tokenizer.tokenValue)) {
                    tokenizer.nextToken(false);
                    tokenizer.nextToken(false);
                    java.lang.StringBuffer buffer = new java.lang.StringBuffer();
                    while (tokenizer.tokenType != 59 && tokenizer.tokenType != -1) {
                        buffer.append(tokenizer.tokenValue);
                        tokenizer.nextToken(false);
                    }
                    tokenizer.nextToken(false);
                    ruleIndex++;
                    continue;
                }
                new StringBuffer().append("unsupported @").append(tokenizer.tokenValue);
                // skip the rest of the rule: up to ';' or past its block
                int depth = 0;
                while (tokenizer.nextToken(false) != -1 && (depth > 0 || tokenizer.tokenType != 59)) {
                    if (tokenizer.tokenType == 123) {
                        depth++;
                    } else if (tokenizer.tokenType == 125 && --depth <= 0) {
                        break;
                    }
                }
                tokenizer.nextToken(false);
                continue;
            }
            if (tokenizer.tokenType == 125) {
                tokenizer.nextToken(false);
                continue;
            }
            if (tokenizer.tokenType != -19 && tokenizer.tokenType != -20) {
                Vector selectors = new Vector();
                selectors.addElement(parseRule(tokenizer));
                while (tokenizer.tokenType == 44) {
                    tokenizer.nextToken(false);
                    selectors.addElement(parseRule(tokenizer));
                }
                LayoutBlock declarations = new LayoutBlock();
                if (tokenizer.tokenType == 123) {
                    tokenizer.nextToken(false);
                    declarations.parseBlock(tokenizer);
                }
                for (int i = 0; i < selectors.size(); i++) {
                    LayoutBlock rule = (LayoutBlock) selectors.elementAt(i);
                    if (rule != null) {
                        rule.order = sourceIndex * 1000 + ruleIndex;
                        rule.addDeclarations(declarations);
                    }
                }
                tokenizer.nextToken(false);
                ruleIndex++;
            } else {
                tokenizer.nextToken(false);
            }
        }
        this.parseTimeMillis += System.currentTimeMillis() - start;
        this.totalLength += text.length();
        if (this.sourceNames == null) this.sourceNames = new StringBuffer();
        this.sourceNames.append(source).append(',');
        return this;
    }

    private LayoutBlock parseRule(CssTokenizer tokenizer) {
        boolean invalid = false;
        int specificity = 0;
        RuleTree node = this;
        while (true) {
            scan: switch (tokenizer.tokenType) {
                case -14: {
                    // whitespace: descendant combinator unless followed by '>'
                    tokenizer.nextToken(false);
                    if (tokenizer.tokenType != 123 && tokenizer.tokenType != 44 && tokenizer.tokenType != -1) {
                        if (tokenizer.tokenType == 62) {
                            if (node.childNode == null) {
                                node.childNode = new RuleTree();
                            }
                            node = node.childNode;
                            tokenizer.nextToken(false);
                            continue;
                        }
                        if (node.descendantNode == null) {
                            node.descendantNode = new RuleTree();
                        }
                        node = node.descendantNode;
                        continue;
                    }
                    break;
                }
                case -6: {
                    node = node.selectChild('\b', "id", tokenizer.tokenValue);
                    specificity += 10000;
                    tokenizer.nextToken(true);
                    continue;
                }
                case -2: {
                    if (node.elements == null) {
                        node.elements = new Hashtable();
                    }
                    node = RuleTree.getOrCreate(node.elements, tokenizer.tokenValue.toLowerCase());
                    ++specificity;
                    tokenizer.nextToken(true);
                    continue;
                }
                case 42: {
                    tokenizer.nextToken(true);
                    continue;
                }
                case 46: {
                    tokenizer.nextToken(false);
                    invalid |= tokenizer.tokenType != -2;
                    node = node.selectChild('\t', "class", tokenizer.tokenValue);
                    specificity += 100;
                    tokenizer.nextToken(true);
                    continue;
                }
                case 58: {
                    tokenizer.nextToken(false);
                    invalid |= tokenizer.tokenType != -2;
                    if (node.pseudos == null) {
                        node.pseudos = new Hashtable();
                    }
                    node = RuleTree.getOrCreate(node.pseudos, tokenizer.tokenValue);
                    if ("first-line".equals(tokenizer.tokenValue) || "first-letter".equals(tokenizer.tokenValue)
                            || "before".equals(tokenizer.tokenValue) || "after".equals(tokenizer.tokenValue)) {
                        ++specificity;
                    } else {
                        specificity += 100;
                    }
                    tokenizer.nextToken(true);
                    continue;
                }
                case 62: {
                    if (node.childNode == null) {
                        node.childNode = new RuleTree();
                    }
                    node = node.childNode;
                    tokenizer.nextToken(false);
                    continue;
                }
                case 91: {
                    // attribute selector: [name], [name=value], [name~=value], [name|=value]
                    tokenizer.nextToken(false);
                    String name = tokenizer.tokenValue.toLowerCase();
                    tokenizer.nextToken(false);
                    String value = null;
                    int kind;
                    if (tokenizer.tokenType == 93) {
                        kind = 7;
                    } else {
                        switch (tokenizer.tokenType) {
                            case -18:
                                kind = 10;
                                break;
                            case -17:
                                kind = 9;
                                break;
                            case 61:
                                kind = 8;
                                break;
                            default:
                                invalid = true;
                                break scan;
                        }
                        tokenizer.nextToken(false);
                        if (tokenizer.tokenType != -4 && tokenizer.tokenType != -2) {
                            invalid = true;
                            break;
                        }
                        value = tokenizer.tokenValue;
                        tokenizer.nextToken(false);
                    }
                    specificity += 100;
                    node = node.selectChild((char) kind, name, value);
                    tokenizer.nextToken(true);
                    continue;
                }
                default:
                    break;
            }
            if (!invalid && (tokenizer.tokenType == 44 || tokenizer.tokenType == 123)) {
                LayoutBlock rule = new LayoutBlock();
                rule.specificity = specificity;
                if (node.rules == null) {
                    node.rules = new Vector();
                }
                node.rules.addElement(rule);
                return rule;
            }
            while (tokenizer.tokenType != 44 && tokenizer.tokenType != -1 && tokenizer.tokenType != 123) {
                tokenizer.nextToken(false);
            }
            return null;
        }
    }

    /**
     * Kinds: 7 attribute present, 8 exact value (id), 9 word in list (class), 10 value or hyphen prefix.
     */
    private RuleTree selectChild(char kind, String key, String value) {
        boolean hasValue = value != null && value.length() > 0;
        if (kind != '\u0001' && (!"id".equals(key) || !hasValue)) {
            if (kind == '\u0002' || "class".equals(key) && hasValue) {
                kind = '\t';
            }
        } else {
            kind = '\b';
        }
        int index = -1;
        if (this.kinds == null) {
            this.kinds = new StringBuffer();
            this.keys = new Vector();
            this.children = new Vector();
        } else {
            for (int i = 0; i < this.kinds.length(); i++) {
                if (this.kinds.charAt(i) == kind && this.keys.elementAt(i).equals(key)) {
                    index = i;
                }
            }
        }
        if (kind == '\u0007') {
            if (index == -1) {
                index = this.kinds.length();
                this.kinds.append(kind);
                this.keys.addElement(key);
                this.children.addElement(new RuleTree());
            }
            return (RuleTree) this.children.elementAt(index);
        }
        if (index == -1) {
            index = this.kinds.length();
            this.kinds.append(kind);
            this.keys.addElement(key);
            this.children.addElement(new Hashtable());
        }
        return RuleTree.getOrCreate((Hashtable) this.children.elementAt(index), value);
    }

    private static RuleTree getOrCreate(Hashtable hashtable, String name) {
        RuleTree node = (RuleTree)hashtable.get(name);
        if (node == null) {
            node = new RuleTree();
            hashtable.put(name, node);
        }
        return node;
    }

    private static void matchKey(String element, String pseudo, Hashtable attributes, Hashtable table, String key,
            Vector matched, Vector childQueue, Vector descendantQueue) {
        if (key == null || table == null) {
            return;
        }
        RuleTree node = (RuleTree) table.get(key);
        if (node == null) return;
        node.match(element, pseudo, attributes, matched, childQueue, descendantQueue);
    }

    public final void match(String element, String pseudo, Hashtable attributes, Vector matched, Vector childQueue,
            Vector descendantQueue) {
        if (this.rules != null && matched != null) {
            int size = this.rules.size();
            for (int i = 0; i < size; i++) {
                LayoutBlock rule = (LayoutBlock) this.rules.elementAt(i);
                // insert sorted, skipping rules that are already present
                int position;
                LayoutBlock last;
                for (position = matched.size(); position > 0
                        && (last = (LayoutBlock) matched.elementAt(position - 1)).compareTo(rule) >= 0; position--) {
                    if (last == rule) {
                        position = -1;
                        break;
                    }
                }
                if (position != -1) {
                    matched.insertElementAt(rule, position);
                }
            }
        }
        if (this.kinds != null) {
            for (int i = 0; i < this.kinds.length(); i++) {
                char kind = this.kinds.charAt(i);
                String key = (String) this.keys.elementAt(i);
                String value = null;
                if (attributes != null) {
                    value = (String) attributes.get(key);
                }
                if (value == null || value.length() == 0) {
                    continue;
                }
                switch (kind) {
                    case '\u0007': {
                        ((RuleTree) this.children.elementAt(i)).match(element, pseudo, attributes, matched, childQueue,
                                descendantQueue);
                        break;
                    }
                    case '\b': {
                        RuleTree.matchKey(element, pseudo, attributes, (Hashtable) this.children.elementAt(i), value,
                                matched, childQueue, descendantQueue);
                        break;
                    }
                    case '\t': {
                        Hashtable table = (Hashtable) this.children.elementAt(i);
                        String[] words = RuleTree.splitWords(value);
                        for (int j = 0; j < words.length; j++) {
                            RuleTree.matchKey(element, pseudo, attributes, table, words[j], matched, childQueue,
                                    descendantQueue);
                        }
                        break;
                    }
                    case '\n': {
                        Hashtable table = (Hashtable) this.children.elementAt(i);
                        Enumeration prefixes = table.keys();
                        while (prefixes.hasMoreElements()) {
                            String prefix = (String) prefixes.nextElement();
                            if (!value.equals(prefix)
                                    && !value.startsWith(new StringBuffer().append(prefix).append('-').toString())) continue;
                            ((RuleTree) table.get(prefix)).match(element, pseudo, attributes, matched, childQueue,
                                    descendantQueue);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        if (this.elements != null) {
            RuleTree.matchKey(element, pseudo, attributes, this.elements, element, matched, childQueue, descendantQueue);
        }
        if (this.childNode != null && childQueue != null) {
            childQueue.addElement(this.childNode);
        }
        if (this.pseudos != null && pseudo != null && pseudo.length() > 0) {
            RuleTree.matchKey(element, pseudo, attributes, this.pseudos, pseudo, matched, childQueue, descendantQueue);
        }
        if (this.descendantNode == null || descendantQueue == null) return;
        descendantQueue.addElement(this.descendantNode);
    }

    private static String[] splitWords(String text) {
        int spaces = 0;
        int length = text.length();
        for (int index = text.indexOf(32, 0); index != -1 && index < length; index = text.indexOf(32, index)) {
            spaces++;
            if (index >= 0) {
                index++;
            }
        }
        String[] words = new String[spaces + 1];
        int start = 0;
        for (int i = 0; i < spaces; i++) {
            int end = text.indexOf(32, start);
            words[i] = text.substring(start, end);
            start = end + 1;
        }
        words[spaces] = text.substring(start);
        return words;
    }

    public static String resolve(String base, String href) {
        if (base == null || base.length() == 0) {
            return href;
        }
        int colon = href.indexOf(58);
        if (colon > 1 && colon < 7) {
            return href;
        }
        if (href.startsWith("//")) {
            int slashes = base.indexOf("//");
            return new StringBuffer().append(slashes == -1 ? base : base.substring(0, slashes)).append(href).toString();
        }
        int hash = base.indexOf(35);
        int query = base.indexOf(63);
        if (hash != -1 || query != -1) {
            if (hash != -1 && query != -1) {
                query = Math.min(hash, query);
            } else if (hash != -1) {
                query = hash;
            }
            base = base.substring(0, query);
        }
        int schemeEnd = base.indexOf(58);
        if (href.startsWith("/")) {
            int pathStart = base.indexOf(47, schemeEnd + 3);
            return new StringBuffer().append(pathStart == -1 ? base : base.substring(0, pathStart)).append(href)
                    .toString();
        }
        int lastSlash = base.lastIndexOf(47);
        if (lastSlash > schemeEnd + 2) {
            return new StringBuffer().append(base.substring(0, lastSlash + 1)).append(href).toString();
        }
        return new StringBuffer().append(base).append('/').append(href).toString();
    }

}
