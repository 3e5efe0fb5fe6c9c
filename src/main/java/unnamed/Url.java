package unnamed;

import java.io.UnsupportedEncodingException;

public final class Url
{
  public String scheme;
  public String host;
  private int port;
  private String fullUrl;
  private String query;
  public String authority;
  public String path;
  private String userInfo;

  private String fragment;
  private boolean escapePath = false;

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

  // schemes the browser opens itself or hands to the phone; other addresses give error 102 (Http.java:671)
  private static String[] supportedSchemes = { "http://", "https://", "ext:", "file:", "wtai:", "tel:", "mailto:", "sms:", "smsto:" };

  public Url(String url)
  {
    this(null, url);
  }

  public Url(String url, boolean bln)
  {
    this(null, url, bln);
  }

  private Url(Url url, String path)
  {
    this(url, path, false);
  }

  private Url(Url url, String path, boolean bln)
  {
    port = -1;
    escapePath = bln;
    int i = 0;

    int j = 0;
    int k = path.length();
    while ((k > 0) && (path.charAt(k - 1) <= ' ')) {
      k--;
    }
    while ((i < k) && (path.charAt(i) <= ' ')) {
      i++;
    }

    if (path.regionMatches(true, i, "url:", 0, 4)) {
      i += 4;
    }
    j = (i < path.length()) && (path.charAt(i) == '#') ? 1 : 0;

    // only the first ':' before any '/' is considered as a scheme separator
    String str1 = null;
    for (int m = i; (j == 0) && (m < k); ) {
      char c = path.charAt(m);
      if (c == ':') {
        String str2 = path.substring(i, m).toLowerCase();
        if (("http".equals(str2)) || ("wtai".equals(str2)) || ("https".equals(str2)) || ("sms".equals(str2)) || ("smsto".equals(str2))) {
          str1 = str2;
          i = m + 1;
        }
        break;
      }
      if (c == '/') {
        break;
      }
      m++;
    }

    scheme = str1;
    boolean bln2 = false;
    if ((url != null) && ((str1 == null) || (str1.equals(url.scheme)))) {
      boolean bln3 = (url.path != null) && (url.path.startsWith("/"));
      if (bln3 || (str1 == null)) {
        bln2 = true;
        scheme = url.scheme;
        authority = url.authority;
        userInfo = url.userInfo;
        host = url.host;
        port = url.port;
        fullUrl = url.fullUrl;
        this.path = url.path;
      }
    }

    int n = path.indexOf('#', i);
    if (n >= 0) {
      fragment = path.substring(n + 1, k);
      k = n;
    }

    if ((bln2) && (i == k)) {
      query = url.query;
      if (fragment == null) {
        fragment = url.fragment;
      }
    }
    parseInto(this, path, i, k);
  }

  private static String escapeUnsafe(String str)
  {
    try {
      return encodeWith(str, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
    }
    catch (Exception localException) {
    }
    return str;
  }

  private void parseInto(Url url, String path, int i, int j)
  {
    String str1 = url.authority;
    String str2 = url.userInfo;
    String str3 = url.host;
    int k = url.port;
    String str4 = url.path;
    String str5 = url.query;
    String str6 = url.fragment;
    boolean bln3 = false;

    boolean bln2 = false;
    if (i < j) {
      int m = path.indexOf('?');
      bln2 = m == i;
      if ((m != -1) && (m < j)) {
        String str7 = path.substring(m + 1, j);

        if (!StringUtil.isEmpty(str7)) {
          StringBuffer localStringBuffer = new StringBuffer();
          String[] arrayOfString1 = StringUtil.split(str7, "&");
          for (int n = 0; n < arrayOfString1.length; n++) {
            int i1 = arrayOfString1[n].indexOf('=');
            if (i1 != -1) {
              String str8 = arrayOfString1[n].substring(0, i1);
              String str9 = arrayOfString1[n].substring(i1 + 1);
              localStringBuffer.append(escapeUnsafe(str8)).append('=').append(escapeUnsafe(str9));
            } else {
              localStringBuffer.append(arrayOfString1[n]);
            }
            if (n != arrayOfString1.length - 1) {
              localStringBuffer.append('&');
            }
          }
          str7 = localStringBuffer.toString();
        }

        str5 = str7;
        if (j > m) {
          j = m;
        }
        path = path.substring(0, m);
      }
    }

    if ((i <= j - 2) && (path.charAt(i) == '/') && (path.charAt(i + 1) == '/')) {
      i += 2;
      int m = path.indexOf('/', i);
      if (m < 0 || m > j) {
        m = path.indexOf('?', i);
      }
      if (m < 0 || m > j) {
        m = j;
      }
      str3 = str1 = path.substring(i, m);
      int i3;
      if (((i3 = str1.indexOf('@')) != -1)) {
        str2 = str1.substring(0, i3);
        str3 = str1.substring(i3 + 1);
      } else {
        str2 = null;
      }
      if (str3 != null) {
        int j2 = str3.indexOf(':');
        k = -1;
        if (j2 >= 0) {
          if (str3.length() > j2 + 1) {
            String str10 = str3.substring(j2 + 1);
            k = StringUtil.parseInt(str10);
          }
          if (k != 0) {
            str3 = str3.substring(0, j2);
          }
        }
      } else {
        str3 = "";
      }
      if (k < -1) {
        throw new IllegalArgumentException();
      }
      i = m;
      if ((str1 != null) && (str1.length() > 0)) {
        str4 = "";
      }
    }

    if (str3 == null) {
      str3 = "";
    }

    if (i < j) {
      if (path.charAt(i) == '/') {
        str4 = path.substring(i, j);
      } else if ((str4 != null) && (str4.length() > 0)) {
        bln3 = true;
        int m = str4.lastIndexOf('/');
        String str12 = "";
        if ((m == -1) && (str1 != null)) {
          str12 = "/";
        }
        str4 = new StringBuffer().append(str4.substring(0, m + 1)).append(str12).append(path.substring(i, j)).toString();
      }
      else {
        String str12;
        if (str1 != null) {
          str12 = "/";
        } else {
          str12 = "";
        }
        str4 = new StringBuffer().append(str12).append(path.substring(i, j)).toString();
      }
    } else {
      if ((bln2) && (str4 != null)) {
        int m = str4.lastIndexOf('/');
        if (m < 0) {
          m = 0;
        }
        str4 = new StringBuffer().append(str4.substring(0, m)).append("/").toString();
      }
    }
    if (str4 == null) {
      str4 = "";
    }
    // collapse "." and ".." segments of a resolved relative path
    if ((bln3)) {
      int m;
      while ((m = str4.indexOf("/./")) >= 0) {
        str4 = new StringBuffer(str4.substring(0, m)).append(str4.substring(m + 2)).toString();
      }
      m = 0;
      while ((m = str4.indexOf("/../", m)) > 0) {
        int i4 = str4.lastIndexOf('/', m - 1);
        if (i4 >= 0) {
          str4 = new StringBuffer().append(str4.substring(0, i4)).append(str4.substring(m + 3)).toString();
          m = 0;
        }
        else
        {
          m += 3;
        }
      }
      while (str4.endsWith("/.."))
      {
        m = str4.indexOf("/..");
        int i5 = str4.lastIndexOf('/', m - 1);
        if (i5 < 0) {
          break;
        }
        str4 = str4.substring(0, i5 + 1);
      }

      if (str4.startsWith("./")) {
        if (str4.length() > 2) {
          str4 = str4.substring(2);
        }
      }
      if ((str4.endsWith("/."))) {
        str4 = str4.substring(0, str4.length() - 1);
      }
    }

    if ((str4.startsWith("/../")))
    {
      str4 = str4.substring(3, str4.length());
    }
    if ((escapePath) && (str4 != null)) {
      str4 = escapeUnsafe(str4);
    }

    String str13 = url.scheme;
    String str14 = str6;
    String str15 = str5;
    String str16 = str4;
    String str17 = str2;
    String str18 = str1;
    int m = k;
    String str19 = str3;
    String str20 = str13;
    Url url1 = url;
    url1.scheme = str20;
    url1.host = str19;
    url1.port = m;
    url1.fullUrl = (str15 == null ? str16 : new StringBuffer().append(str16).append("?").append(str15).toString());
    url1.userInfo = str17;
    url1.path = str16;
    url1.fragment = str14;
    url1.query = str15;
    url1.authority = str18;
  }

  public final String format()
  {
    return formatUrl(this);
  }

  private static String formatUrl(Url url)
  {
    int i =":".length() + (url.scheme == null ? 0 : url.scheme.length());
    if ((url.authority != null) && (url.authority.length() > 0)) {
      i += "//".length() + url.authority.length();
    }
    if (url.path != null) {
      i += url.path.length();
    }
    if (url.query != null) {
      i += "?".length() + url.query.length();
    }
    if (url.fragment != null) {
      i += "#".length() + url.fragment.length();
    }
    StringBuffer localStringBuffer = new StringBuffer(i);
    if (url.scheme != null) {
      localStringBuffer.append(url.scheme);
      localStringBuffer.append(":");
    }
    if ((url.authority != null) && (url.authority.length() > 0)) {
      localStringBuffer.append("//");
      localStringBuffer.append(url.authority);
    }
    if (url.path != null) {
      localStringBuffer.append(url.path.length() == 0 ? "/" : url.path);
    }
    if (url.query != null) {
      localStringBuffer.append('?');
      localStringBuffer.append(url.query);
    }
    if (url.fragment != null) {
      localStringBuffer.append("#");
      localStringBuffer.append(url.fragment);
    }
    return localStringBuffer.toString();
  }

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
          byte[] bytes = new byte[(len - i) / 3];
          int pos = 0;

          while ((i + 2 < len) && (ch == '%')) {
            bytes[pos++] = (byte)Integer.parseInt(s.substring(i + 1, i + 3), 16);
            i += 3;
            if (i < len) {
              ch = s.charAt(i);
            }
          }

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

  public static final String encode(String s)
  {
    return encodeWith(s, null);
  }

  public static final String encodePath(String s)
  {
    return encodeWith(s, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
  }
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
    catch (Throwable localThrowable)
    {
    }

    return result;
  }

  public static final boolean isMobilePage(String url)
  {
    String[] parts = splitUrl(url.toLowerCase());
    boolean bln2 = false;
    String host = parts[0];
    boolean bln1 = (host.startsWith("wap.")) || (host.startsWith("m.")) || (host.startsWith("3g."));
    if ((bln1) || ((parts[1] != null) && ((parts[1].endsWith(".wml")) || (parts[1].endsWith(".xhtml"))))) {
      bln2 = true;
    }
    return bln2;
  }

  public static final boolean isExternalLink(String url)
  {
    if (!url.startsWith("ext:") && !url.startsWith("http://command/")) {
      return false;
    }
    return true;
  }

  public static String[] parseDownload(String url, String str)
  {
    return buildDownloadInfo(url, str, "", "", "", ""); }
  public static String[] buildDownloadInfo(String url, String str, String str2, String extra, String defaultFn, String ext) { if (StringUtil.hasText(extra)) {
      return new String[] { url, str, str2, extra, "down:lnk", ext };
    }
    String parsed;
    if (StringUtil.hasText(defaultFn) && StringUtil.hasText(parsed = DownloadScreen.parseFilename(defaultFn))) {
      return new String[] { url, str, str2, parsed, "down:lnk", ext };
    }

    String[] urls = StringUtil.tokenize(url, "/", false);
    String name = FileConnection.defaultFileName();
    String lastSeg = urls.length == 1 ? name : urls[(urls.length - 1)];
    String fn = "filename=";
    try {
      int p;
      if ((p = url.indexOf(fn)) != -1) {
        lastSeg = url.substring(p + fn.length(), url.length());
        p = lastSeg.indexOf(47);
        if (p != -1) {
          lastSeg = lastSeg.substring(0, p);
        }
        lastSeg = decode(lastSeg, "UTF-8");
      }
      else {
        p = lastSeg.indexOf("?");
        if (p > 0)
          lastSeg = lastSeg.substring(0, p);
        try
        {
          lastSeg = decode(lastSeg, null);
        }
        catch (Exception localException1) {
          lastSeg = name;
        }
      }
    }
    catch (Exception ex) {
      lastSeg = name;
    }
    return new String[] { url, str, str2, lastSeg, "down:lnk", ext }; } 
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

  public static boolean isSupported(String url)
  {
    return StringUtil.hasText(url) && startsWithAny(url, supportedSchemes);
  }

  // internal pages and commands (ext:, command/) and files on the phone may not be shared (Menu.java:1233, BookmarkPage.java:683)
  public static boolean isRestricted(String url)
  {
    return StringUtil.isEmpty(url) || isExternalLink(url) || StringUtil.startsWith(url.trim(), "file:");
  }

  // an address that can be opened or copied: not empty and not a script (Menu.java:1355)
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
    return !"img".equals(name);
  }

  public static final String resolveRelative(Url url, String domain, String path)
  {
    String resolved = resolveUrl(url, path);
    return stripPrefix(domain, resolved);
  }

  public static final String stripPrefix(String prefix, String result)
  {
    if (prefix != null) {
      if (result.startsWith(prefix) && result.startsWith("/", prefix.length())) // the same host, no other port or host
        result = result.substring(prefix.length());
    }
    return result;
  }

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
    Url url1 = new Url(base);
    return resolveUrl(url1, url);
  }

  public static final String resolveUrl(Url url, String str) {
    String[] ss = knownSchemes;
    String relpath = str;
    Url base = url;
    if (startsWithAny(relpath, ss)) {
      return relpath;
    }

    Url parsed = new Url(base, relpath);
    return formatUrl(parsed);
  }

  public static final String resolveSmart(String urlStr, String baseStr)
  {
    String[] ss = knownSchemes;
    String part = baseStr;
    String path = urlStr;
    if (StringUtil.isEmpty(part)) {
      return path;
    }
    if (startsWithAny(part, ss))
    {
      return part;
    }
    return StringUtil.concat(path, part);
  }

  private static boolean startsWithAny(String name, String[] patterns)
  {
    name = name.trim();
    for (int i = 0; i < patterns.length; i++)
      if (StringUtil.startsWith(name, patterns[i]))
        return true;
    return false;
  }
}
