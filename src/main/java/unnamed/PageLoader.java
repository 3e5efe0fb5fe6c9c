package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * The network thread. A page load fetches a request descriptor (PageController.newRequest) directly over HTTP (no proxy is
 * configured: load mode 0, the vendor's transcoding proxy, is loaded the same way, see Screen.start), follows redirects,
 * keeps cookies, hands HTML to HtmlTagHandler and WML (text/vnd.wap.wml) to WmlCardHandler, serves the parser's
 * sub-requests and shows the page, its progress or its error in the window; then runs a WML card's events and timer;
 * other content becomes a download (ext:add_dl/). A sub-request thread serves one stylesheet or ad for a waiting
 * parser. A download thread (task) runs one task of the DownloadScreen, which starts at most two at once.
 */
public class PageLoader extends Thread {

    /** "<x>|<sn>|<host>,<port>,<path>" of the upload server */
    public static String uploadConfig = uploadServer(StringUtil.getFirstProperty(new String[] {"webclient.upload"}));

    /** host:port of the upload server (stubs.UploadServer) as an uploadConfig, null when not set */
    private static String uploadServer(String hostPort) {
        int colon = hostPort == null ? -1 : hostPort.indexOf(':');
        // "h:8080" becomes "0|<current time in base 36>|h,8080,/upload". The host is cut at the
        // first colon, and a value without a colon gives null.
        return colon < 0 ? null : "0|" + Long.toString(System.currentTimeMillis(), 36) + "|" + hostPort.substring(0, colon) + "," + hostPort.substring(colon + 1) + ",/upload";
    }

    /** cookies by host (name -> value), kept in memory: nothing in the code reads or writes the "CK" store */
    private static Hashtable cookies = new Hashtable();

    public Screen core;
    public ScreenWindow window;
    public DownloadScreen manager;
    public DownloadTask task;

    /** false once the load is stopped or a parse failed */
    public boolean active = false;
    /** bit 1: delete the file when stopped */
    public int flags = 0;
    /** HTTP charset of the page */
    public String encoding = null;
    /** URL of the page being parsed */
    public String pageUrl = null;
    /** the history item (its url is the <prev> target) */
    public Document currentItem = null;
    /** record and container of the link whose text is the smallest number */
    public byte[] anchorData = null;
    public LayoutNode cursor = null;

    /** the request descriptor of a page load, the page it fills, whether it takes the place of the page shown */
    Object[] request;
    Document page;
    boolean replace;
    /** the start-up screen that follows this load (its states 1-3, 50, 51, 99), or null */
    StatusCanvas startUp;
    /** loading state: 1 connecting, 2 sending, 3 receiving, 50 parsing, 51 laying out, 0 done */
    int phase;
    /** the load shows the WML card shown again (its <refresh>): from its deck, without its onenterforward */
    boolean again;
    /** the thread only runs the events of page, a WML card entered backward */
    private boolean card;

    private Vector refreshUrls;    // the parser's <meta http-equiv=refresh> entries
    private Object[] sub;          // a sub-request thread's {request, waiting parser}
    private PageLoader parent;
    private HttpConnection download;  // a download's connection, closed by cancel()
    private OutputStream out;         // a download's file output
    private String[] sent;            // {body, type} of the POST that fetched pageUrl, else null
    private Vector images = new Vector();  // {int[]{1, index}, url} queued by the parser, fetched after the parse
    private static final int[] PHASES = {1, 185, 2, 186, 3, 187, 50, 188, 51, 189};

    public PageLoader(Screen core, ScreenWindow window, DownloadScreen manager, DownloadTask task) {
        this.core = core;
        this.window = window;
        this.manager = manager;
        this.task = task;
        // Only a download loader starts active; other loaders are made active by their starter.
        if (active = task != null) {
            task.state = 0;  // running from now on: the manager counts it before the thread starts
        }
    }

    public void run() {
        if (task != null) {
            download(task);
            return;
        }
        if (sub != null) {
            serve();
            return;
        }
        if (card) {
            runCard(page, "onenterbackward");
            return;
        }
        Document page = this.page;
        // The page counts loads in progress. The decrement below runs on every path, because all
        // throwables are caught.
        page.loadingCount++;
        String url = (String) request[0];
        String error = null;
        HttpConnection c = null;
        Document shown = window.getDocument();  // the page the load comes from (its form, its deck)
        byte[] deck = deckOf(url, shown);
        String[] type;
        try {
            if (deck != null) {
                pageUrl = url;
                parse(null, deck);
            } else if ((c = fetch(url, request, shown)).getResponseCode() < 200 || c.getResponseCode() >= 300) {
                error = Strings.get(103) + c.getResponseCode() + " " + StringUtil.nullToEmpty(c.getResponseMessage());
            } else if ("text/vnd.wap.wml".equals((type = StringUtil.parseContentType(c.getType()))[0])) {
                encoding = type[1];
                // A WML deck is read whole, because it is kept on the page and its other cards are
                // parsed from it later. HTML is parsed as it streams.
                parse(null, StringUtil.readAll(c.openInputStream(), -1, 2048));
            } else if (type[0] == null || type[0].startsWith("text/") || type[0].indexOf("xhtml") > 0) {
                encoding = type[1];
                parse(c.openInputStream(), null);
            } else {  // other content is a download
                String[] d = Url.buildDownloadInfo(pageUrl, (String) request[10], cookieHeader(hostOf(pageUrl)), "", c.getHeaderField("content-disposition"), sent == null ? "" : "post");
                if (sent != null) {
                    String[] p = new String[8];
                    // The first six entries of the download info are kept, and the POST body and
                    // its Content-Type header are added as the seventh and eighth.
                    System.arraycopy(d, 0, p, 0, 6);
                    p[6] = sent[0];
                    p[7] = "Content-Type: " + sent[1];
                    d = p;
                }
                close(c);
                core.openUrl(Screen.buildUrl("ext:add_dl/", d));
            }
        } catch (Throwable e) {
            if (page.root == null) {  // nothing of the page came: it failed; a cut-off page shows what came
                error = Strings.get(101);
            }
        } finally {
            close(c);
        }
        page.loadingCount--;
        if (active && error != null) {
            core.errorPage(window, request, url, error, replace);
        }
        // cancel() and done() set the phase to 0, so a stopped load fetches no images. After a
        // failed fetch the queue is empty.
        if (active && phase != 0) {
            loadImages(page);
        }
        done();
        // Only the first refresh entry is used. It waits in this thread, after done(), so the
        // window is no longer in its loading state during the delay.
        if (refreshUrls != null && active) {
            refresh(page, (String) refreshUrls.elementAt(0));
        }
        // Subtype 2 is a WML card, as set in parse(). A card shown again skips onenterforward but
        // still runs its timer.
        if (active && error == null && page.subtype == 2) {
            runCard(page, again ? null : "onenterforward");
        }
    }

    /**
     * Parses the page (HtmlTagHandler, or WmlCardHandler for the card of a WML deck: the card named by the address's
     * fragment, else the first) and shows it in the window as it starts, lays it out and shows it.
     */
    private void parse(InputStream in, byte[] deck) throws IOException {
        setPhase(50);
        page.setUrl(pageUrl);
        page.request = request;
        if (deck != null) {
            page.setKind(page.kind, 2);
            page.deck = deck;
            WmlCardHandler wml = new WmlCardHandler(page, this, null, new ParseHandler());
            int hash = pageUrl.indexOf('#');
            try {
                wml.load(new ByteArrayInputStream(deck), hash < 0 ? null : pageUrl.substring(hash + 1));
            } finally {
                page.cardEvents = wml.events;  // read after the parse
                page.cardTimer = wml.timerValue;
                wml.release();
                setPhase(51);
                page.stopRecording();
            }
        } else {
            HtmlTagHandler parser = new HtmlTagHandler(page, this, null, new ParseHandler());
            try {
                parser.parse(in, pageUrl);
            } finally {
                refreshUrls = parser.refreshUrls;  // read after the parse: <meta http-equiv=refresh>
                parser.release();
                setPhase(51);
                page.stopRecording();  // lays the page out
            }
        }
        if (active) {
            window.show(page, replace);
            window.renderDocument(page);
            page.controller.applyInitialFocus();
            NavCache visits = NavCache.getInstance();
            visits.load();  // once: a visit saved before the list is read would replace it
            visits.recordVisit(page.getTitle(), pageUrl, (byte) 0);
        }
    }

    /**
     * Runs the download of h: from where its file ends (Range) when it has begun, else anew under the name of the
     * response's Content-Disposition; with its referer, cookies and POST body. It ends paused when stopped (cancel()),
     * finished, or failed (an error, or less than the length the server gave).
     */
    private void download(DownloadTask h) {
        byte state = 3;
        try {
            manager.setState(h, (byte) 0);
            long size = h.file.getFileSize();
            // The Range offset is clamped to the file as it stands. For example, 5000 downloaded
            // with a 4000-byte file resumes at 4000, and an empty file or nothing downloaded
            // starts anew at 0.
            h.downloaded = h.downloaded > 0 && size > 0 ? (int) Math.min(h.downloaded, size) : 0;  // the Range sent
            int from = h.downloaded;
            boolean post = (h.flags & 8) != 0 && h.postData != null;
            HttpConnection c = download = follow(h.url, post ? h.postData : null, h.postContentType == null
                    ? "application/x-www-form-urlencoded" : h.postContentType, h.referer);
            int code = c.getResponseCode();
            String range = c.getHeaderField("content-range");
            if (code == HttpConnection.HTTP_UNSUPPORTED_RANGE && from > 0 && DownloadScreen.parseFileSize(range) == from) {
                h.total = from;  // the file was complete
                state = 2;
                return;
            } else if (code == HttpConnection.HTTP_PARTIAL && range != null && range.indexOf(" " + from + "-") > 0) {
                h.flags |= 1;
                h.total = (int) DownloadScreen.parseFileSize(range);
            } else if (code >= 200 && code < 300 && code != HttpConnection.HTTP_PARTIAL) {
                from = h.downloaded = 0;
                h.flags = (byte) ("bytes".equals(c.getHeaderField("accept-ranges")) ? h.flags | 1 : h.flags & ~1);
                h.total = (int) c.getLength();
            } else {
                throw new IOException(String.valueOf(code));
            }
            if (from == 0) {
                DownloadScreen.renameItem(h, DownloadScreen.parseFilename(c.getHeaderField("content-disposition")));
            }
            out = h.file.openOutput(from);
            h.sessionBytes = 0;
            h.startTime = System.currentTimeMillis();
            manager.copyStream(c.openInputStream(), out, h, this);
            if (!active) {
                state = 1;
            } else if (h.total <= 0 || h.downloaded >= h.total) {
                h.total = h.downloaded;
                state = 2;
            }
        } catch (Throwable e) {
            // cancel() closes the connection, so the exception it causes ends the task paused, not
            // failed.
            state = active ? (byte) 3 : 1;
        } finally {
            release();
            synchronized (manager) {  // a resume (scheduleDownloads) waits until the task has let go of its file
                manager.setState(h, state);
                manager.onItemFinished(h);
            }
        }
    }

    /** The images the parser asked for, into the page's image table; the page repaints (and lays out) as each comes. */
    private void loadImages(Document page) {
        for (int i = 0; i < images.size() && active; i++) {
            Object[] r = (Object[]) images.elementAt(i);
            setStatus(Strings.get(187) + " " + (i + 1) + "/" + images.size());
            HttpConnection c = null;
            try {
                c = follow((String) r[1], null, null, null);
                // Only a 200 whose declared length is under 512 KiB (524288 bytes) is kept. An
                // unknown length (-1) passes, and a failed image is skipped without notice.
                if (c.getResponseCode() == HttpConnection.HTTP_OK && c.getLength() < 512 << 10) {
                    page.controller.setImageData(((int[]) r[0])[1], StringUtil.readAll(c.openInputStream(), -1, 2048));
                    page.changeCount++;
                    core.refresh();
                }
            } catch (Throwable e) {
            } finally {
                close(c);
            }
        }
    }

    /** <meta http-equiv=refresh> "refresh|<delay>;<url>": after delay seconds, if the page is still shown, url replaces it. */
    private void refresh(Document page, String entry) {
        int semi = entry.indexOf(';');
        // "refresh|5;url" gives a delay of 5 seconds, and a negative delay becomes 0. Polling
        // every 100 ms ends the wait soon after a stop or a change of page.
        int delay = Math.max(0, StringUtil.parseInt(entry.substring(entry.indexOf('|') + 1, semi)));
        long until = System.currentTimeMillis() + 1000L * delay;
        while (active && window.getDocument() == page && System.currentTimeMillis() < until) {
            StringUtil.sleep(100);
        }
        if (active && window.getDocument() == page) {
            core.start(window, PageController.requestWith(entry.substring(semi + 1), 1, 0), null, true, null);
        }
    }

    /**
     * Opens url with the request's method and fields in the form's charset (req[2], else req[1]; none: UTF-8): a GET
     * query, or a POST body urlencoded or multipart (options req[9][3] == 1; files and photos of the form's page from);
     * the proxy-only fields, clientAction and [7]/[8], are not sent. Follows up to 5 redirects; pageUrl is the final
     * address.
     */
    private HttpConnection fetch(String url, Object[] req, Document from) throws IOException {
        int[] info = (int[]) req[9];
        // Pending uploads run before the form is submitted, in this thread.
        if (req[11] != null && ((DownloadScreen) req[11]).isUploadPending()) {
            ((DownloadScreen) req[11]).uploadAll(this, from);
        }
        boolean post = info[2] == 1;
        byte[] body = null;
        String bodyType = "application/x-www-form-urlencoded";
        if (req[5] != null) {
            Vector n = new Vector(), v = new Vector();
            String[] names = (String[]) req[5], values = (String[]) req[6];
            for (int i = 0; i < names.length; i++) {
                // clientAction is never sent, and a null value is sent as an empty one.
                if (!"clientAction".equals(names[i])) {
                    n.addElement(names[i]);
                    v.addElement(values[i] == null ? "" : values[i]);
                }
            }
            String[] keys = new String[n.size()], vals = new String[n.size()];
            n.copyInto(keys);
            v.copyInto(vals);
            // The form's own charset (req[2]) wins when it has text, else the page's (req[1]).
            String charset = StringUtil.hasText((String) req[2]) ? (String) req[2] : (String) req[1];
            String query = Url.buildQuery(keys, vals, charset);
            if (post && info[3] == 1) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                HtmlTagHandler.writeMultipart(keys, vals, charset, out, from, this);
                body = out.toByteArray();
                bodyType = "multipart/form-data; boundary=FlPm4LpSXsE";
            } else if (post) {
                body = query.getBytes();
            } else if (query.length() > 0) {
                int hash = url.indexOf('#');
                String head = hash < 0 ? url : url.substring(0, hash);
                // The query goes before the fragment. For example, "a?x=1#f" with "y=2" becomes
                // "a?x=1&y=2#f".
                url = head + (head.indexOf('?') < 0 ? '?' : '&') + query + (hash < 0 ? "" : url.substring(hash));
            }
        }
        // A POST with no fields sends an empty body, not null, so connect() still uses POST.
        return follow(url, post ? body == null ? new byte[0] : body : null, bodyType, (String) req[10]);
    }

    /** Requests url (a POST of body, else a GET), following up to 5 redirects; pageUrl is the final address. */
    private HttpConnection follow(String url, byte[] body, String bodyType, String referer) throws IOException {
        for (int hops = 0; ; hops++) {
            setPhase(1);
            HttpConnection c = connect(url, body, bodyType, referer);
            int code = c.getResponseCode();
            String to = c.getHeaderField("location");
            // Codes outside 301-308, a 304, or a redirect without Location end the chain and
            // return that response. When hops reaches 5, the sixth response is returned as it is,
            // so at most 5 redirects are followed.
            if (code < 301 || code > 308 || code == HttpConnection.HTTP_NOT_MODIFIED || to == null || hops == 5) {
                pageUrl = url;
                // The body is recorded from the last request only, and a GET records null. run()
                // uses this to turn a POST answered with other content into a download that posts
                // again.
                sent = body == null ? null : new String[] {StringUtil.bytesToString(body), bodyType};
                return c;
            }
            close(c);
            url = Url.resolveUrl(new Url(url), to.trim());
            // 307 and 308 repeat the POST body at the new address.
            body = code == 307 || code == 308 ? body : null;  // 301, 302, 303: the new address is fetched with GET
        }
    }

    /** One request with the headers and cookies; a kept-alive socket the server has closed is replaced once. */
    private HttpConnection connect(String url, byte[] body, String bodyType, String referer) throws IOException {
        String[] hostAndPath = Url.splitUrl(url);
        String host = hostOf(url);
        // A failure inside the try is retried once with a new connection. A second failure, or one
        // after the load was stopped, is thrown. A null connection or a stopped load throws at
        // once, without a retry.
        for (int attempt = 0; ; attempt++) {
            HttpConnection c = open(url.startsWith("https") ? "https://" : "http://", hostAndPath[0], hostAndPath[1]);
            if (c == null || !isRunning()) {
                close(c);
                throw new IOException(url);
            }
            try {
                c.setRequestMethod(body == null ? HttpConnection.GET : HttpConnection.POST);
                c.setRequestProperty("User-Agent", Document.userAgent != null ? Document.userAgent
                        : "WebClient/" + Screen.versionString + " Profile/MIDP-2.0 Configuration/CLDC-1.1");
                c.setRequestProperty("Accept", "text/html, application/xhtml+xml, text/vnd.wap.wml, text/css, image/*, */*;q=0.5");
                c.setRequestProperty("Connection", "Keep-Alive");
                if (StringUtil.hasText(referer)) {
                    c.setRequestProperty("Referer", referer);
                }
                // A download sends the cookie string stored with its task in preference to the jar
                // kept in memory.
                String jar = task != null && StringUtil.hasText(task.cookie) ? task.cookie : cookieHeader(host);
                if (jar != null) {
                    c.setRequestProperty("Cookie", jar);
                }
                // The Range header is sent on every hop of a redirect chain as well, since
                // follow() calls connect() for each one.
                if (task != null && task.downloaded > 0) {
                    c.setRequestProperty("Range", "bytes=" + task.downloaded + "-");
                }
                if (body != null) {
                    c.setRequestProperty("Content-Type", bodyType);
                    OutputStream out = c.openOutputStream();
                    out.write(body);
                    out.flush();
                }
                setPhase(2);
                // Asking for the code sends the request and reads the response head. Phase 2
                // therefore covers sending and waiting, and the Set-Cookie headers can be read
                // only after this call.
                c.getResponseCode();
                setPhase(3);
                keepCookies(c, host);
                return c;
            } catch (IOException e) {
                close(c);
                if (attempt > 0 || !isRunning()) {
                    throw e;
                }
            }
        }
    }

    /** The host of url, without its port. */
    private static String hostOf(String url) {
        String hostPort = Url.splitUrl(url)[0];
        // Cookies are kept by host without its port, so all ports of a host share them.
        return hostPort.indexOf(':') < 0 ? hostPort : hostPort.substring(0, hostPort.indexOf(':'));
    }

    /** "name=value; ..." of the cookies kept for host, or null. */
    private static String cookieHeader(String host) {
        Hashtable jar = (Hashtable) cookies.get(host);
        if (jar == null || jar.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = jar.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            sb.append(sb.length() > 0 ? "; " : "").append(name).append('=').append(jar.get(name));
        }
        return sb.toString();
    }

    /** Keeps the name=value of each Set-Cookie header for host; an empty value or Max-Age=0 removes the cookie. */
    private static void keepCookies(HttpConnection c, String host) throws IOException {
        String key;
        for (int i = 0; (key = c.getHeaderFieldKey(i)) != null; i++) {
            if (!"set-cookie".equals(key.toLowerCase())) {
                continue;
            }
            String v = c.getHeaderField(i);
            int semi = v.indexOf(';'), eq = v.indexOf('=');
            // A header with no name, or whose first '=' lies after the first ';' (inside an
            // attribute), is skipped.
            if (eq <= 0 || semi >= 0 && eq > semi) {
                continue;
            }
            String name = v.substring(0, eq).trim(), value = v.substring(eq + 1, semi < 0 ? v.length() : semi).trim();
            Hashtable jar = (Hashtable) cookies.get(host);
            if (jar == null) {
                cookies.put(host, jar = new Hashtable());
            }
            // An empty value, or "max-age=0" after the name, removes the cookie instead of keeping
            // it.
            if (value.length() == 0 || StringUtil.indexOf(v, "max-age=0", 0) > 0) {
                jar.remove(name);
            } else {
                jar.put(name, value);
            }
        }
    }

    /** A sub-request thread: a stylesheet into the waiting parser, or the ad service's answer; then wakes the parser. */
    private void serve() {
        Object[] r = (Object[]) sub[0];
        HtmlRenderer from = (HtmlRenderer) sub[1];
        int kind = ((int[]) r[0])[0];
        HttpConnection c = null;
        try {
            String url = kind == 2 ? (String) r[1] : NavTools.csiPrefix + r[1];
            // Only a stylesheet (kind 2) for an HtmlTagHandler is read. An ad is requested, but
            // its answer is not used.
            if (parent.isRunning() && (c = follow(url, null, null, null)).getResponseCode() == HttpConnection.HTTP_OK && kind == 2 && from instanceof HtmlTagHandler) {
                String charset = StringUtil.parseContentType(c.getType())[1];
                byte[] css = StringUtil.readAll(c.openInputStream(), -1, 1024);
                ((HtmlTagHandler) from).addRuleEntry(url, charset == null ? StringUtil.bytesToString(css) : new String(css, charset));
            }
            // kinds 3, 4: the ad stand-in answers "no ad" (204); the form of an ad reply is not in the code
        } catch (Throwable e) {
        } finally {
            close(c);
            // The notify is in finally so the waiting parser wakes even when the fetch fails or
            // the load was stopped. It must hold the parser's monitor.
            synchronized (from) {
                from.notify();
            }
        }
    }

    /** Shows the loading state: in the window's title bar, and on the start-up screen that follows the load. */
    private void setPhase(int p) {
        // Sub-request threads and downloads never touch the window. Once parsing has begun (50 or
        // more), the state never steps back. The image fetches after the parse call follow(),
        // which sets phase 1, so without this check the title would show "connecting" again.
        // Before parsing, a redirect may go from 3 back to 1.
        if (parent != null || task != null || !active || p == phase || p < phase && phase >= 50) {
            return;
        }
        phase = p;
        // PHASES holds pairs of {phase, index into Strings}.
        for (int i = 0; i < PHASES.length; i += 2) {
            if (PHASES[i] == p) {
                setStatus(Strings.get(PHASES[i + 1]));
            }
        }
        if (startUp != null) {
            startUp.setState(p);
        }
    }

    /** The load is over: the window shows its page without the loading state; the start-up screen ends. */
    private void done() {
        if (active) {
            phase = 0;
            window.progress = 0;
            window.setStatus(null);
        }
        if (startUp != null) {
            startUp.canAct = false;
            startUp.setState(99);
        }
    }

    private static void close(Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable e) {
        }
    }

    /** A connection to scheme + hostPort + file through the project's HTTP/1.1 client (no proxy is configured). */
    public static HttpConnection open(String scheme, String hostPort, String file) throws IOException {
        return HttpClientConnection.open(scheme, hostPort, file, null, true);
    }

    public static ResponseStream openInput(HttpConnection c, int[] info) throws IOException {
        info[0] = (int) c.getLength();
        return new ResponseStream(c.openInputStream());
    }

    /**
     * The deck of the card at url when it is the deck of the page shown: for the card shown again (again), or for a
     * link to one of its cards (a fragment, GET without fields); else null (the deck is fetched).
     */
    private byte[] deckOf(String url, Document shown) {
        // When the card is shown again, the shown deck is reused as is, and this is null if the
        // shown page has no deck.
        if (shown == null || shown.deck == null || shown.url == null || again) {
            return shown == null ? null : shown.deck;
        }
        int[] info = (int[]) request[9];
        int a = url.indexOf('#'), b = shown.url.indexOf('#');
        boolean fields = request[5] != null && ((String[]) request[5]).length > 0;
        // Only a GET without fields is served from the shown deck. The address must have a
        // fragment past position 0, and the part before it must equal the shown address without
        // its fragment.
        return a > 0 && !fields && info[2] == 0 && url.substring(0, a).equals(b < 0 ? shown.url : shown.url.substring(0, b)) ? shown.deck : null;
    }

    /**
     * The events of the WML card shown: the task of enter (onenterforward, onenterbackward; null: none) runs; else the
     * card's timer starts, and when it ends while the card is shown its ontimer task runs.
     */
    private void runCard(Document page, String enter) {
        if (enter != null && runEvent(page, enter)) {
            return;
        }
        long until = System.currentTimeMillis() + 1000L * page.cardTimer;
        // Waits cardTimer seconds, checking every 100 ms that the load still runs and the card is
        // still shown.
        while (page.cardTimer > 0 && active && window.getDocument() == page && System.currentTimeMillis() < until) {
            StringUtil.sleep(100);
        }
        if (page.cardTimer > 0 && active && window.getDocument() == page) {
            runEvent(page, "ontimer");
        }
    }

    /**
     * Runs the task of the card's event name, its <go> or <prev> (a <refresh> loads nothing: the parser made its
     * <setvar>s); false if the card has no such task.
     */
    private boolean runEvent(Document page, String name) {
        for (int i = 0; page.cardEvents != null && i < page.cardEvents.size(); i++) {
            WmlEvent e = (WmlEvent) page.cardEvents.elementAt(i);
            // Refresh tasks, target 0, and targets outside page.blocks are skipped, and the next
            // matching event is tried.
            if (name.equals(e.name) && e.refresh == 0 && e.target > 0 && e.target < page.blocks.size()) {
                Object[] req = page.controller.buildRequest((Vector) page.blocks.elementAt(e.target));
                core.navigate(req, PageController.createContext(window, page, 0, PageController.sessionForTarget(((int[]) req[9])[0])));
                return true;
            }
        }
        return false;
    }

    /** A WML card shown again by going back: its onenterbackward task, else its timer, in a thread of its own. */
    static void enterCard(ScreenWindow w, Document page) {
        PageLoader l = new PageLoader(Screen.getScreen(), w, null, null);
        l.page = page;
        l.request = page.request;
        l.card = true;
        l.active = true;
        w.loadConfig = new CacheConfig(l);  // a load or a move in the history stops it
        l.start();
    }

    /** A download's file output and connection are closed (the manager calls it as a task ends). */
    public static void finish(DownloadTask task) {
        if (task.payload instanceof PageLoader) {
            ((PageLoader) task.payload).release();
        }
    }

    private void release() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
        out = null;
        close(download);
    }

    /** The request of an ExtraProxy directive: {int[]{5}, url, list}. */
    public static Object[] pairArray(String[] urlAndList) {
        return new Object[] {new int[] {5}, urlAndList[0], urlAndList[1]};
    }

    public final boolean isRunning() {
        // A sub-request thread follows its parent's state, so stopping the page load stops its
        // stylesheet fetches too.
        return parent != null ? parent.active : active;
    }

    public final void setStatus(String progress) {
        if (active && parent == null && task == null && window != null) {
            window.setStatus(progress);
        }
    }

    /** Stops the load: it shows nothing more; the window drops its loading state at once. A download's connection closes. */
    public final void cancel() {
        // The window's loading state is cleared only when this loader is the window's current
        // load, so a stale loader leaves a newer load's state alone.
        if (active && window != null && window.loadConfig != null && window.loadConfig.loader == this) {
            window.progress = 0;
            window.setStatus(null);
        }
        active = false;
        phase = 0;
        if (task != null) {
            close(download);
        }
    }

    /**
     * A sub-request of the parser: an image {1, index} is queued for after the parse; a stylesheet {2} or an ad {3},
     * {4} is served by a thread of its own that wakes the parser (true: the parser waits). ExtraProxy {5}: a direct
     * load has no extra proxy, so it is dropped.
     */
    public final boolean requestLoad(Object[] request, HtmlRenderer from, boolean flag) {
        int kind = ((int[]) request[0])[0];
        if (kind == 1 && SettingsStore.imageMode == 0) {  // images are off
            return false;
        }
        if (kind == 1) {
            for (int i = images.size() - 1; i >= 0; i--) {
                // An image whose index is already queued is dropped. False tells the parser not to
                // wait.
                if (((int[]) ((Object[]) images.elementAt(i))[0])[1] == ((int[]) request[0])[1]) {
                    return false;
                }
            }
            images.addElement(request);
            return false;
        }
        if (kind == 5) {
            return false;
        }
        PageLoader helper = new PageLoader(core, window, null, null);
        helper.sub = new Object[] {request, from};
        helper.parent = this;
        helper.start();
        return true;
    }

    /**
     * Queued images are dropped, and none of them is fetched.
     */
    public final void resetPending() {
        images.removeAllElements();
    }
}
