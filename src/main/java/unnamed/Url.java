/*
 * Parses web addresses into scheme, authority, user info, host, port, path, query and fragment,
 * resolves them against a base address, and prints them back as text. The constructor trims the
 * text and detects one of a few schemes. It copies the base's parts when the scheme matches or is
 * absent, then parseInto overwrites the parts the address itself supplies and collapses dot
 * segments. formatUrl joins the parts again, so resolveUrl amounts to parse-then-format. Static
 * helpers cover percent encoding and decoding, form queries, download file names, host/path
 * splitting and prefix checks against the two scheme tables.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Url
{
  public String scheme;
  public String host;
  /**
   * Holds -1 when the authority gives no port or nothing follows its ':'.
   */
  private int port;
  /**
   * Path plus "?query" when a query exists; set by parseInto and copied into addresses resolved
   * against this one.
   */
  private String pathAndQuery;
  private String query;
  public String authority;
  public String path;
  private String userInfo;

  private String fragment;
  /**
   * When true, parseInto percent-encodes the finished path with the separator-keeping safe set.
   */
  private boolean escapePath = false;

  /**
   * Addresses with one of these prefixes are returned untouched by resolveUrl and resolveSmart
   * instead of being resolved against a base.
   */
  private static String[] knownSchemes = {
      "http://", 
      "https://", 
      "ext:", 
      "file:", 
      "tel:", 
      "rtsp:", 
      "javascript:", 
      "mailto:", 
      "wtai:", 
      "sms:", 
      "smsto:", 
      "FLASHGET:", 
      "thunder:", 
      "ed2k:", 
      "flashgetx:" };

  // schemes the browser opens itself or hands to the phone; other addresses give error 102 (PageController.submitForm)
  private static String[] supportedSchemes = { "http://", "https://", "ext:", "file:", "wtai:", "tel:", "mailto:", "sms:", "smsto:" };

  public Url(String url)
  {
    this(null, url);
  }

  public Url(String url, boolean escape)
  {
    this(null, url, escape);
  }

  private Url(Url base, String address)
  {
    this(base, address, false);
  }

  private Url(Url base, String address, boolean escape)
  {
    port = -1;
    escapePath = escape;
    int start = 0;

    int fragmentOnly = 0;
    int end = address.length();
    // Every character at or below ' ' counts as blank, so tabs and line breaks are trimmed along
    // with spaces.
    while ((end > 0) && (address.charAt(end - 1) <= ' ')) {
      end--;
    }
    while ((start < end) && (address.charAt(start) <= ' ')) {
      start++;
    }

    // An optional "url:" prefix, in any case, is skipped.
    if (address.regionMatches(true, start, "url:", 0, 4)) {
      start += 4;
    }
    // An address starting with '#' skips the scheme scan, so "#a:b" is read as a fragment, not as
    // scheme "#a".
    fragmentOnly = (start < address.length()) && (address.charAt(start) == '#') ? 1 : 0;

    // only the first ':' before any '/' is considered as a scheme separator
    String parsedScheme = null;
    for (int m = start; (fragmentOnly == 0) && (m < end); ) {
      char c = address.charAt(m);
      if (c == ':') {
        // Only five scheme names are accepted; other text before ':' (for example "ftp:x") leaves
        // start where it is, and the whole text is parsed as a path.
        String candidate = address.substring(start, m).toLowerCase();
        if (("http".equals(candidate)) || ("wtai".equals(candidate)) || ("https".equals(candidate)) || ("sms".equals(candidate)) || ("smsto".equals(candidate))) {
          parsedScheme = candidate;
          start = m + 1;
        }
        break;
      }
      if (c == '/') {
        break;
      }
      m++;
    }

    scheme = parsedScheme;
    boolean inherited = false;
    if ((base != null) && ((parsedScheme == null) || (parsedScheme.equals(base.scheme)))) {
      boolean baseAbsolute = (base.path != null) && (base.path.startsWith("/"));
      if (baseAbsolute || (parsedScheme == null)) {
        inherited = true;
        scheme = base.scheme;
        authority = base.authority;
        userInfo = base.userInfo;
        host = base.host;
        port = base.port;
        pathAndQuery = base.pathAndQuery;
        this.path = base.path;
      }
    }

    // The fragment is cut off before parsing, so a '/' or '?' inside it never reaches the path or
    // query.
    int hash = address.indexOf('#', start);
    if (hash >= 0) {
      fragment = address.substring(hash + 1, end);
      end = hash;
    }

    if ((inherited) && (start == end)) {
      query = base.query;
      if (fragment == null) {
        fragment = base.fragment;
      }
    }
    parseInto(this, address, start, end);
  }

  /**
   * Keeps letters, digits, ".-_*" and the listed punctuation, so existing '%' escapes and
   * separators pass through while spaces become "%20".
   */
  private static String escapeUnsafe(String str)
  {
    try {
      return encodeWith(str, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
    }
    catch (Exception e) {
    }
    return str;
  }

  /**
   * Starts from the parts already on url (the base's, if they were inherited) and replaces only
   * those that the slice [start, end) of address supplies, then writes every part back.
   */
  private void parseInto(Url url, String address, int start, int end)
  {
    String authority = url.authority;
    String userInfo = url.userInfo;
    String host = url.host;
    int port = url.port;
    String path = url.path;
    String query = url.query;
    String fragment = url.fragment;
    boolean relative = false;

    boolean queryOnly = false;
    if (start < end) {
      // The '?' is searched from the start of the whole address; queryOnly marks a remainder that
      // is just "?...".
      int m = address.indexOf('?');
      queryOnly = m == start;
      if ((m != -1) && (m < end)) {
        String queryText = address.substring(m + 1, end);

        if (!StringUtil.isEmpty(queryText)) {
          StringBuffer buf = new StringBuffer();
          // Each name and value is re-encoded, so "a=x y" becomes "a=x%20y". A pair without '=' is
          // copied as it is, and an empty query stays "" so a '?' is still printed.
          String[] pairs = StringUtil.split(queryText, "&");
          for (int n = 0; n < pairs.length; n++) {
            int eq = pairs[n].indexOf('=');
            if (eq != -1) {
              String name = pairs[n].substring(0, eq);
              String value = pairs[n].substring(eq + 1);
              buf.append(escapeUnsafe(name)).append('=').append(escapeUnsafe(value));
            } else {
              buf.append(pairs[n]);
            }
            if (n != pairs.length - 1) {
              buf.append('&');
            }
          }
          queryText = buf.toString();
        }

        query = queryText;
        if (end > m) {
          end = m;
        }
        // Truncating at '?' keeps the authority and path searches below from seeing query text.
        address = address.substring(0, m);
      }
    }

    // A leading "//" starts an authority, which ends at the next '/', else at the next '?', else
    // at end.
    if ((start <= end - 2) && (address.charAt(start) == '/') && (address.charAt(start + 1) == '/')) {
      start += 2;
      int m = address.indexOf('/', start);
      if (m < 0 || m > end) {
        m = address.indexOf('?', start);
      }
      if (m < 0 || m > end) {
        m = end;
      }
      host = authority = address.substring(start, m);
      int at;
      // Text before the first '@' is the user info; the rest is host and port.
      if (((at = authority.indexOf('@')) != -1)) {
        userInfo = authority.substring(0, at);
        host = authority.substring(at + 1);
      } else {
        userInfo = null;
      }
      if (host != null) {
        int colon = host.indexOf(':');
        port = -1;
        if (colon >= 0) {
          if (host.length() > colon + 1) {
            String portText = host.substring(colon + 1);
            port = StringUtil.parseInt(portText);
          }
          // When the parsed port is 0, the ':' and its digits stay in host. A trailing ':' with
          // nothing after it leaves port at -1 and is cut from host.
          if (port != 0) {
            host = host.substring(0, colon);
          }
        }
      } else {
        host = "";
      }
      // A parsed port below -1 is rejected with IllegalArgumentException.
      if (port < -1) {
        throw new IllegalArgumentException();
      }
      start = m;
      if ((authority != null) && (authority.length() > 0)) {
        path = "";
      }
    }

    if (host == null) {
      host = "";
    }

    // A remainder starting with '/' replaces the path. Otherwise it is joined to the directory of
    // the current path, e.g. "/dir/page.html" with "img/x.png" gives "/dir/img/x.png".
    if (start < end) {
      if (address.charAt(start) == '/') {
        path = address.substring(start, end);
      } else if ((path != null) && (path.length() > 0)) {
        relative = true;
        int m = path.lastIndexOf('/');
        String separator = "";
        // With an authority but a path that has no '/', a '/' is inserted, so path "x" with "y"
        // gives "/y".
        if ((m == -1) && (authority != null)) {
          separator = "/";
        }
        path = new StringBuffer().append(path.substring(0, m + 1)).append(separator).append(address.substring(start, end)).toString();
      }
      else {
        String separator;
        if (authority != null) {
          separator = "/";
        } else {
          separator = "";
        }
        path = new StringBuffer().append(separator).append(address.substring(start, end)).toString();
      }
    } else {
      // A bare "?query" keeps the directory of the current path: "/dir/page" becomes "/dir/", and
      // an empty path becomes "/".
      if ((queryOnly) && (path != null)) {
        int m = path.lastIndexOf('/');
        if (m < 0) {
          m = 0;
        }
        path = new StringBuffer().append(path.substring(0, m)).append("/").toString();
      }
    }
    if (path == null) {
      path = "";
    }
    // collapse "." and ".." segments of a resolved relative path
    if ((relative)) {
      int m;
      // Each "/./" is shortened to "/". Each "/../" removes itself together with the segment
      // before it, and the scan restarts, so "/a/b/../c" becomes "/a/c". The loop stops at a
      // "/../" found at position 0, which is handled below.
      while ((m = path.indexOf("/./")) >= 0) {
        path = new StringBuffer(path.substring(0, m)).append(path.substring(m + 2)).toString();
      }
      m = 0;
      while ((m = path.indexOf("/../", m)) > 0) {
        int prev = path.lastIndexOf('/', m - 1);
        if (prev >= 0) {
          path = new StringBuffer().append(path.substring(0, prev)).append(path.substring(m + 3)).toString();
          m = 0;
        }
        else
        {
          m += 3;
        }
      }
      // A trailing "/.." drops the segment before it, e.g. "/a/b/.." becomes "/a/". The search
      // takes the first "/.." in the path.
      while (path.endsWith("/.."))
      {
        m = path.indexOf("/..");
        int prev = path.lastIndexOf('/', m - 1);
        if (prev < 0) {
          break;
        }
        path = path.substring(0, prev + 1);
      }

      // A leading "./" is dropped unless it is the whole path; a trailing "/." keeps its '/'.
      if (path.startsWith("./")) {
        if (path.length() > 2) {
          path = path.substring(2);
        }
      }
      if ((path.endsWith("/."))) {
        path = path.substring(0, path.length() - 1);
      }
    }

    // This applies to every path, relative or not: a single leading "/.." is removed, so "/../a"
    // becomes "/a".
    if ((path.startsWith("/../")))
    {
      path = path.substring(3, path.length());
    }
    if ((escapePath) && (path != null)) {
      path = escapeUnsafe(path);
    }

    url.host = host;
    url.port = port;
    url.pathAndQuery = (query == null ? path : new StringBuffer().append(path).append("?").append(query).toString());
    url.userInfo = userInfo;
    url.path = path;
    url.fragment = fragment;
    url.query = query;
    url.authority = authority;
  }

  public final String format()
  {
    return formatUrl(this);
  }

  private static String formatUrl(Url url)
  {
    // The capacity always counts ':', even when there is no scheme, which only makes the buffer
    // one char larger than needed.
    int length =":".length() + (url.scheme == null ? 0 : url.scheme.length());
    if ((url.authority != null) && (url.authority.length() > 0)) {
      length += "//".length() + url.authority.length();
    }
    if (url.path != null) {
      length += url.path.length();
    }
    if (url.query != null) {
      length += "?".length() + url.query.length();
    }
    if (url.fragment != null) {
      length += "#".length() + url.fragment.length();
    }
    StringBuffer buf = new StringBuffer(length);
    if (url.scheme != null) {
      buf.append(url.scheme);
      buf.append(":");
    }
    if ((url.authority != null) && (url.authority.length() > 0)) {
      buf.append("//");
      buf.append(url.authority);
    }
    if (url.path != null) {
      buf.append(url.path.length() == 0 ? "/" : url.path);
    }
    if (url.query != null) {
      buf.append('?');
      buf.append(url.query);
    }
    if (url.fragment != null) {
      buf.append("#");
      buf.append(url.fragment);
    }
    return buf.toString();
  }

  /**
   * '+' becomes a space, and each run of "%XX" escapes is turned into bytes together and then
   * decoded with enc (the platform default when null), so a character spread over several bytes is
   * not split. "a+b%20c" gives "a b c"; text with neither '+' nor '%' returns s itself.
   */
  public static final String decode(String s, String enc) throws UnsupportedEncodingException
  {
    boolean needEscape = false;

    StringBuffer sb = new StringBuffer();
    int len = s.length();
    for (int i = 0; i < len; ) {
      char ch = s.charAt(i);
      switch (ch) {
      case '+':
        sb.append(' ');
        i++;
        needEscape = true;
        break;
      case '%':
        try {
          // One byte per three remaining chars is the most a run of escapes can fill.
          byte[] bytes = new byte[(len - i) / 3];
          int pos = 0;

          while ((i + 2 < len) && (ch == '%')) {
            bytes[pos++] = (byte)Integer.parseInt(s.substring(i + 1, i + 3), 16);
            i += 3;
            if (i < len) {
              ch = s.charAt(i);
            }
          }

          // A '%' with fewer than two chars after it, as at the end of "%4", throws
          // IllegalArgumentException; a non-hex pair fails in parseInt and is rethrown the same
          // way.
          if ((i < len) && (ch == '%')) {
            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
          }

          if (enc != null) {
            sb.append(new String(bytes, 0, pos, enc));
          } else {
            sb.append(new String(bytes, 0, pos));
          }
          needEscape = true;
        }
        catch (NumberFormatException e) {
          throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
        }
        break;
      default:
        sb.append(ch);
        i++;
        break;
      }
    }
    if (needEscape) {
      return sb.toString();
    }
    return s;
  }

  /**
   * Form-style encoding: a space becomes '+', and every char but letters, digits and ".-_*" is
   * escaped.
   */
  public static final String encode(String s)
  {
    return encodeWith(s, null);
  }

  /**
   * Keeps '/', '%' and the other listed punctuation, and writes a space as "%20".
   */
  public static final String encodePath(String s)
  {
    return encodeWith(s, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
  }
  /**
   * Works on the bytes from StringUtil.toBytes. Empty input gives "", and any throwable gives
   * null. Bytes above 127 are negative, so they are escaped, and toHexString's sign-extended text
   * is cut to its last two digits: byte -28 gives "ffffffe4" and is written "%e4". One-digit
   * values get a leading 0, so a tab becomes "%09".
   */
  private static String encodeWith(String str, String safeChars) {
    if (StringUtil.isEmpty(str)) return "";

    String result = null;
    try
    {
      StringBuffer sb = new StringBuffer();
      byte[] bs = StringUtil.toBytes(str);

      for (int i = 0; i < bs.length; ++i)
      {
        byte c = bs[i];

        if (c == ' ')
          sb.append(safeChars == null ? "+" : "%20");  // '+' is a space only in a form's fields; in a path it is a plus
        else if (c == '\n')
          sb.append("%0A");
        else if (((c < '0') || (c > '9')) && ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) && (c != '.') && (c != '-') && (c != '_') && (c != '*') && ((safeChars == null) || (safeChars.indexOf(c) == -1)))
        {
          sb.append('%');
          String hex = Integer.toHexString(c);

          if (hex.length() < 2)
            sb.append('0');
          else if (hex.length() > 2) {
            hex = hex.substring(hex.length() - 2);
          }

          sb.append(hex);
        }
        else sb.append((char)c);

      }

      result = sb.toString();
    }
    catch (Throwable t)
    {
    }

    return result;
  }

  public static final boolean isMobilePage(String url)
  {
    String[] parts = splitUrl(url.toLowerCase());
    boolean mobile = false;
    String host = parts[0];
    boolean mobileHost = (host.startsWith("wap.")) || (host.startsWith("m.")) || (host.startsWith("3g."));
    if ((mobileHost) || ((parts[1] != null) && ((parts[1].endsWith(".wml")) || (parts[1].endsWith(".xhtml"))))) {
      mobile = true;
    }
    return mobile;
  }

  public static final boolean isExternalLink(String url)
  {
    if (!url.startsWith("ext:") && !url.startsWith("http://command/")) {
      return false;
    }
    return true;
  }

  public static String[] parseDownload(String url, String referer)
  {
    return buildDownloadInfo(url, referer, "", "", "", ""); }
  /**
   * Returns {url, referer, cookie, name, "down:lnk", method}. The name is fileName if it has text,
   * else the name DownloadScreen.parseFilename finds in disposition, else one derived from url.
   */
  public static String[] buildDownloadInfo(String url, String referer, String cookie, String fileName, String disposition, String method) { if (StringUtil.hasText(fileName)) {
      return new String[] { url, referer, cookie, fileName, "down:lnk", method };
    }
    String parsed;
    if (StringUtil.hasText(disposition) && StringUtil.hasText(parsed = DownloadScreen.parseFilename(disposition))) {
      return new String[] { url, referer, cookie, parsed, "down:lnk", method };
    }

    // A single token gives the default file name; otherwise the last '/' token is used.
    String[] segments = StringUtil.tokenize(url, "/", false);
    String defaultName = FileConnection.defaultFileName();
    String lastSeg = segments.length == 1 ? defaultName : segments[(segments.length - 1)];
    String fn = "filename=";
    try {
      int p;
      // A "filename=" anywhere in url takes priority: its value up to the next '/' is decoded as
      // UTF-8.
      if ((p = url.indexOf(fn)) != -1) {
        lastSeg = url.substring(p + fn.length(), url.length());
        p = lastSeg.indexOf('/');
        if (p != -1) {
          lastSeg = lastSeg.substring(0, p);
        }
        lastSeg = decode(lastSeg, "UTF-8");
      }
      else {
        // Without "filename=", any "?..." is dropped and escapes are decoded with the platform
        // charset, so a last segment "a%20b.zip?x=1" gives "a b.zip". A failing decode falls back
        // to the default name.
        p = lastSeg.indexOf("?");
        if (p > 0)
          lastSeg = lastSeg.substring(0, p);
        try
        {
          lastSeg = decode(lastSeg, null);
        }
        catch (Exception e) {
          lastSeg = defaultName;
        }
      }
    }
    catch (Exception ex) {
      lastSeg = defaultName;
    }
    return new String[] { url, referer, cookie, lastSeg, "down:lnk", method }; } 
  /**
   * Encodes each key and value form-style with encodeWith and appends "k=v&" for each pair; the
   * final '&' is deleted. values needs at least as many entries as keys, and null or empty keys
   * give "".
   */
  public static final String buildQuery(String[] keys, String[] values) 
  { 
    if ((keys == null) || (keys.length == 0)) return "";
    StringBuffer buf = new StringBuffer();
    int i = 0; for (int count = keys.length; i < count; ++i) {
      buf.append(encodeWith(keys[i], null));
      buf.append("=");
      buf.append(encodeWith(values[i], null));
      buf.append("&");
    }
    buf.deleteCharAt(buf.length() - 1);
    return buf.toString(); 
  }

  /** The query of a form, name=value pairs joined by '&', each encoded in charset (null or unsupported: UTF-8). */
  public static final String buildQuery(String[] keys, String[] values, String charset)
  {
    // Encodes byte by byte, unsigned, with upper-case hex: '/' is byte 47, c>>4 is 2 and c&15 is
    // 15, giving "%2F". Spaces become '+'.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < keys.length; i++) {
      buf.append(i > 0 ? "&" : "");
      for (int k = 0; k < 2; k++) {
        byte[] b = StringUtil.toBytesWith(k == 0 ? keys[i] : values[i], charset);
        for (int j = 0; j < b.length; j++) {
          int c = b[j] & 0xFF;
          if (c == ' ') {
            buf.append('+');
          } else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || ".-_*".indexOf(c) >= 0) {
            buf.append((char) c);
          } else {
            buf.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
          }
        }
        buf.append(k == 0 ? "=" : "");
      }
    }
    return buf.toString();
  }

  public static final String[] splitUrl(String url)
  {
    int idx = url.indexOf("://");
    if ((idx != -1) && (idx < 6)) {
      url = url.substring(idx + 3);
    }
    int hash = url.indexOf('#');
    if (hash >= 0) {  // a '/' of the fragment ends no host
      url = url.substring(0, hash);
    }
    String[] urls = new String[2];
    int pos = url.indexOf("/");
    String path = "/";
    if (pos > 0) {
      urls[0] = url.substring(0, pos);
      path = url.substring(pos);
      if ((path == null) || (path.length() == 0)) {
        path = "/";
      }
    }
    else {
      pos = url.indexOf("?");
      if (pos > 0) {
        urls[0] = url.substring(0, pos);
        path = url.substring(pos);
      }
      else {
        urls[0] = url;
        path = "/";
      }
    }
    if ((urls[0] != null) && (urls[0].endsWith(":"))) {
      urls[0] = urls[0].substring(0, urls[0].length() - 1);
    }
    urls[1] = path;

    return urls;
  }

  /**
   * The text is trimmed and its prefix compared with supportedSchemes through
   * StringUtil.startsWith.
   */
  public static boolean isSupported(String url)
  {
    return StringUtil.hasText(url) && startsWithAny(url, supportedSchemes);
  }

  // internal pages and commands (ext:, command/) and files on the phone may not be shared (Menu.updateStates, BookmarkPage.runCommandWith)
  public static boolean isRestricted(String url)
  {
    return StringUtil.isEmpty(url) || isExternalLink(url) || StringUtil.startsWith(url.trim(), "file:");
  }

  // an address that can be opened or copied: not empty and not a script (Menu.updateItemState)
  public static boolean isValid(String s)
  {
    return StringUtil.hasText(s) && s.trim().length() > 0 && !StringUtil.startsWith(s.trim(), "javascript:");
  }

  public static boolean isAbsolutePath(String url)
  {
    if ((StringUtil.hasText(url)) && (url.startsWith("/"))) return true;
    return false;
  }

  public static boolean isNotImg(String name)
  {
    // Returns true for every name except exactly "img", null included.
    return !"img".equals(name);
  }

  /**
   * Resolves address against base, then turns a result on the given domain into a host-relative
   * path.
   */
  public static final String resolveRelative(Url base, String domain, String address)
  {
    return stripPrefix(domain, resolveUrl(base, address));
  }

  public static final String stripPrefix(String prefix, String result)
  {
    if (prefix != null) {
      if (result.startsWith(prefix) && result.startsWith("/", prefix.length())) // the same host, no other port or host
        result = result.substring(prefix.length());
    }
    return result;
  }

  /**
   * Unlike stripPrefix, no '/' must follow the prefix. The same array is returned when the prefix
   * is absent, and new bytes otherwise.
   */
  public static final byte[] stripPrefixBytes(String prefix, byte[] data) {
    String str = StringUtil.bytesToString(data);
    if (str.startsWith(prefix)) {
      str = str.substring(prefix.length());
      return StringUtil.toBytes(str);
    }
    return data;
  }

  public static final String resolveAgainst(String base, String url)
  {
    // The base text is parsed as an absolute address first.
    return resolveUrl(new Url(base), url);
  }

  public static final String resolveUrl(Url base, String address) {
    if (startsWithAny(address, knownSchemes)) {
      return address;
    }

    return formatUrl(new Url(base, address));
  }

  /**
   * Nothing is parsed here: an empty address gives base, a known scheme gives address, and
   * anything else is joined with StringUtil.concat.
   */
  public static final String resolveSmart(String base, String address)
  {
    if (StringUtil.isEmpty(address)) {
      return base;
    }
    if (startsWithAny(address, knownSchemes))
    {
      return address;
    }
    return StringUtil.concat(base, address);
  }

  private static boolean startsWithAny(String name, String[] patterns)
  {
    // Trimming first keeps leading blanks from hiding a scheme prefix.
    name = name.trim();
    for (int i = 0; i < patterns.length; i++)
      if (StringUtil.startsWith(name, patterns[i]))
        return true;
    return false;
  }
}
