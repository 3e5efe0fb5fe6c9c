/*
 * Runs a JDK HttpServer on a loopback port that serves three form pages and logs every request. It
 * drives the program through its Screen: it opens URLs, presses keys to move the focus onto named
 * controls, fills TextBoxes and Lists, and answers Alerts through commandAction. The send tests
 * compare the request line, content type and body the server logged with the expected GET query,
 * urlencoded POST or multipart body. Other tests read the form state through
 * PageController.collectFields or check the password store in SettingsStore. Waits are polling
 * loops: waitFor polls until a load is over and got polls until a request is logged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Forms of pages from a server on 127.0.0.1, filled and sent with the phone's keys and the program's lcdui screens. */
public class FormTest {

    static final Hashtable PAGES = new Hashtable();  // path -> {content type, body}; any other path answers "Got"
    static final Vector GOT = new Vector();          // "METHOD path?query|content type|body" of each request
    /**
     * Stays null until serve has started the server, so a second call to serve returns without
     * starting another one.
     */
    static String base;

    @BeforeClass
    public static void serve() throws Exception {
        if (base != null) {
            return;
        }
        // All three pages carry the same controls; only the form tag's method, charset and enctype
        // differ, so the send tests compare three encodings of one data set.
        String fields = "<input name=\"user\" value=\"ann\"><input type=\"password\" name=\"pw\"><textarea name=\"note\">hi</textarea>"
                + "<input type=\"checkbox\" name=\"cb\" value=\"yes\"><input type=\"checkbox\" name=\"on\" value=\"1\" checked>"
                + "<input type=\"radio\" name=\"r\" value=\"a\" checked><input type=\"radio\" name=\"r\" value=\"b\">"
                + "<select name=\"s\"><option value=\"1\">One<option value=\"2\">Two</select>"
                + "<select name=\"m\" multiple><option selected>m1<option>m2<option selected>m3</select>"
                + "<input type=\"hidden\" name=\"h\" value=\"x y\"><input name=\"empty\"><input type=\"submit\" name=\"go\" value=\"Send\">"
                + "<input type=\"reset\" name=\"rs\"></form>";
        page("/get.html", "text/html", "<title>Get</title><form action=\"/got\">" + fields);
        page("/post.html", "text/html", "<title>Post</title><form action=\"/got\" method=\"POST\" charset=\"ISO-8859-1\">" + fields);
        page("/multi.html", "text/html", "<title>Multi</title><form action=\"/got\" method=\"post\" enctype=\"multipart/form-data\">" + fields);
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started; 8 is the backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", (HttpExchange x) -> {
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole request body is read before answering so it can be logged.
            for (int b; (b = in.read()) >= 0;) {
                body.write(b);
            }
            String path = x.getRequestURI().getPath();
            // Raw path and raw query keep the percent escapes exactly as sent. For a GET the
            // Content-Type header is absent, which shows up as null in the logged line. ISO-8859-1
            // maps each byte to one char, so encoded bytes appear unchanged in the log.
            GOT.addElement(x.getRequestMethod() + " " + x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?"
                    + x.getRequestURI().getRawQuery()) + "|" + x.getRequestHeaders().getFirst("Content-Type") + "|" + body.toString("ISO-8859-1"));
            String[] p = (String[]) PAGES.get(path);
            // Any path not in PAGES answers with the title Got, which lets waitFor("Got") tell
            // that a submission's response has loaded.
            byte[] out = (p == null ? "<title>Got</title>" : p[1]).getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", p == null ? "text/html" : p[0]);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone.start();
    }

    static void page(String path, String type, String body) {
        PAGES.put(path, new String[] {type, body});
    }

    static ScreenWindow window() {
        return Screen.getScreen().activeWindow();
    }

    /** The page shown once its load is over and its title is title. */
    static Document waitFor(String title) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, until the window is idle and shows
        // the wanted title; a timeout then fails on the title assertion below.
        for (int i = 0; i < 200 && (window().isBusy() || !title.equals(window().getDocument().getTitle())); i++) {
            Thread.sleep(50);
        }
        Document d = window().getDocument();
        assertEquals(title, d.getTitle());
        return d;
    }

    static Document open(String path, String title) throws InterruptedException {
        Screen.getScreen().openUrl(base + path);
        return waitFor(title);
    }

    static void press(int gameAction) {
        Screen.getScreen().keyPressed(Screen.getScreen().getKeyCode(gameAction));
    }

    /** The last request the server got, once it is in. */
    static String got() throws InterruptedException {
        // Waits up to about five seconds. Callers clear GOT first so the last element is the
        // submission; if nothing arrives, Vector.lastElement throws on the empty vector.
        for (int i = 0; i < 100 && GOT.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return (String) GOT.lastElement();
    }

    /** Moves the focus down to the control named name (nth of that name) and presses fire on it; the screen it puts up. */
    static Displayable fire(String name, int nth) throws InterruptedException {
        Document d = window().getDocument();
        // Thirty up presses move the focus back towards the top so the search runs downwards from
        // there.
        for (int i = 0; i < 30; i++) {
            press(Canvas.UP);
        }
        for (int i = 0; i < 40; i++) {
            byte[] e = d.getCursorBytes();
            // getHeader with 20 gives the position at which readString finds the focused control's
            // name, negative when it has none; a null record means nothing is focused.
            int at = e == null ? -1 : LayoutNode.getHeader(e, 20);
            // nth drops by one on each match and ends the search once it goes below zero. Example:
            // fire("r", 1) passes the first r (1 to 0) and stops with the second r focused (0 to
            // -1).
            if ((nth -= at >= 0 && name.equals(StringUtil.readString(e, at)) ? 1 : 0) < 0) {
                break;
            }
            press(Canvas.DOWN);
        }
        // -1 shows the control was found within the forty steps.
        assertEquals(-1, nth);
        press(Canvas.FIRE);
        // The pause lets the screen put up by the fire become current before Phone.current reads
        // it.
        Thread.sleep(100);
        return Phone.current();
    }

    /** Fire on a text control, the text typed into its text box, OK. */
    static void type(String name, String text) throws InterruptedException {
        fire(name, 0);
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        box.setString(text);
        // OK goes through Screen's own commandAction, the same path the phone's command takes,
        // which writes the text back into the control.
        Screen.getScreen().commandAction(Screen.getScreen().okCommand, box);
    }

    /** Fire on a select, its list given the picks, OK. */
    static void choose(String name, int[] picks) throws InterruptedException {
        fire(name, 0);
        List list = (List) Phone.shown(List.class);
        // Picks are item indexes. setSelectedFlags sets every item, so any item not picked is
        // turned off and the list ends with exactly the given selection.
        boolean[] on = new boolean[list.size()];
        for (int i = 0; i < picks.length; i++) {
            on[picks[i]] = true;
        }
        list.setSelectedFlags(on);
        Screen.getScreen().commandAction(Screen.getScreen().okCommand, list);
    }

    /** Fills the form of the page with path and sends it; the remember-password question is answered no. */
    private static String fill(String path, String title) throws InterruptedException {
        open(path, title);
        // The user text has a non-ASCII letter, spaces and an ampersand, and the note a line
        // break, so the sent data shows how each is escaped in each encoding.
        type("user", "Zo\u00eb & co");
        type("pw", "s3cret");
        type("note", "two\nlines");
        // cb starts unchecked and on starts checked, so one fire each flips them: in the expected
        // GET query cb=yes is present and on is gone.
        fire("cb", 0);
        fire("on", 0);
        fire("r", 1);
        choose("s", new int[] {1});
        choose("m", new int[] {1, 2});
        // Page loads are logged too, so GOT is cleared just before the submit to make got() return
        // the submission.
        GOT.removeAllElements();
        fire("go", 0);
        // The cast fails unless an Alert is the screen shown after the submit.
        Alert ask = (Alert) Phone.shown(Alert.class);
        Screen.getScreen().commandAction(Screen.getScreen().noCommand, ask);
        waitFor("Got");
        return got();
    }

    @Test
    public void aFilledFormIsSentByGetWithExactlyItsFields() throws Exception {
        // Expected: ë as UTF-8 escapes %C3%AB, spaces as +, & as %26, the line break as %0A, m
        // sent once per pick, empty sent with no value, rs left out, and a null content type.
        assertEquals("GET /got?user=Zo%C3%AB+%26+co&pw=s3cret&note=two%0Alines&cb=yes&r=b&s=2&m=m2&m=m3&h=x+y&empty=&go=Send|null|",
                fill("/get.html", "Get"));
    }

    @Test
    public void aPostFormIsSentUrlencodedInItsCharsetOrMultipart() throws Exception {
        // The POST page declares ISO-8859-1, so ë is sent as the single byte %EB; the other pairs
        // match the GET query.
        assertEquals("POST /got|application/x-www-form-urlencoded|user=Zo%EB+%26+co&pw=s3cret&note=two%0Alines&cb=yes&r=b&s=2&m=m2&m=m3"
                + "&h=x+y&empty=&go=Send", fill("/post.html", "Post"));
        // The multipart body is logged byte by byte in ISO-8859-1, so the two UTF-8 bytes of ë
        // show as two characters.
        String multi = fill("/multi.html", "Multi");
        assertTrue(multi, multi.startsWith("POST /got|multipart/form-data; boundary=FlPm4LpSXsE|--FlPm4LpSXsE\r\n"
                + "Content-Disposition: form-data; name=\"user\"\r\n\r\nZo\u00c3\u00ab & co\r\n--FlPm4LpSXsE\r\n"));
        assertTrue(multi, multi.endsWith("name=\"empty\"\r\n\r\n\r\n--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"go\"\r\n\r\nSend\r\n"
                + "--FlPm4LpSXsE--\r\n"));
        // Splitting gives one piece more than there are parts, so 12 means 11 parts, one for each
        // pair in the GET query.
        assertEquals(12, multi.split("Content-Disposition").length);
    }

    @Test
    public void checkboxesRadiosAndSelectsKeepTheirStateAndResetRestoresIt() throws Exception {
        Document d = open("/get.html", "Get");
        // collectFields gives control names in [0] and their values in [1], matched by index.
        String[][] initial = d.controller.collectFields();
        fire("cb", 0);
        // Firing the second radio twice must leave it chosen, as r=b below shows.
        fire("r", 1);
        fire("r", 1);
        choose("s", new int[] {1});
        choose("m", new int[] {0});
        // Typing an empty text still leaves user in the result, with an empty value.
        type("user", "");
        String[][] now = d.controller.collectFields();
        assertEquals("user= pw= note=hi cb=yes on=1 r=b s=2 m=m1 h=x y empty= go=Send rs=Reset ", join(now));
        // Reset brings back each control's value from the page, so the fields after it must equal
        // those read before any change.
        fire("rs", 0);
        assertEquals("user=ann pw= note=hi cb= on=1 r=a s=1 m=m1 m=m3 h=x y empty= go=Send rs=Reset ", join(d.controller.collectFields()));
        assertEquals(join(initial), join(d.controller.collectFields()));
    }

    @Test
    public void anImageInputIsParsedWithoutAPageLoader() throws Exception {
        // The parser gets a document with a URL and nulls for its other helpers; the image input
        // must still yield a field and not stop the field after it.
        Document d = Document.create();
        d.setUrl(base + "/img.html");
        new HtmlTagHandler(d, null, null, new ParseHandler()).parse(new java.io.ByteArrayInputStream(("<form action=\"/got\">"
                + "<input type=\"image\" src=\"go.png\" name=\"pic\"><input name=\"after\" value=\"x\"></form>").getBytes("UTF-8")), d.url);
        d.stopRecording();
        assertEquals("pic= after=x ", join(d.controller.collectFields()));
    }

    private static String join(String[][] fields) {
        // Appends name=value and a space for each non-null value, so the expected strings in the
        // tests end with a space.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields[0].length; i++) {
            if (fields[1][i] != null) {
                sb.append(fields[0][i]).append('=').append(fields[1][i]).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void aTextBoxsClearSymbolsAndOptionsKeepItTakingKeysAndOkWritesItsText() throws Exception {
        Document d = open("/get.html", "Get");
        Screen s = Screen.getScreen();
        fire("user", 0);
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        s.commandAction(s.clearCommand, box);  // from the phone's command menu, which shows the box again itself
        assertEquals("", box.getString());
        // Phone.typing is checked after each command to show the text box is still the screen
        // taking keys.
        assertTrue(Phone.typing());
        s.commandAction(s.symbolsCommand, box);
        List symbols = (List) Phone.shown(List.class);
        // Index 3 is picked; the test checks only that one character lands in the box, not which
        // one.
        symbols.setSelectedIndex(3, true);
        s.commandAction(List.SELECT_COMMAND, symbols);
        String symbol = box.getString();
        assertEquals(1, symbol.length());
        assertTrue(Phone.typing());
        s.commandAction(s.menuCommand, box);
        List options = (List) Phone.shown(List.class);
        options.setSelectedIndex(1, true);  // Clear
        s.commandAction(List.SELECT_COMMAND, options);
        assertEquals("", box.getString());
        assertTrue(Phone.typing());
        box.setString("x" + symbol);
        s.commandAction(s.okCommand, box);
        // user is the form's first control, so its value is at [1][0].
        assertEquals("x" + symbol, d.controller.collectFields()[1][0]);
    }

    @Test
    public void aRememberedPasswordIsKeptInItsStoreAndFillsTheFormAgain() throws Exception {
        PageController.clearCache();
        open("/post.html", "Post");
        type("user", "kim");
        type("pw", "pa55");
        fire("go", 0);
        Alert ask = (Alert) Phone.shown(Alert.class);
        // The question and the yes label are compared with entries of the program's string table,
        // not with literal text.
        assertEquals(Strings.get(169), ask.getString());
        Command yes = Screen.getScreen().yesCommand;
        assertEquals(Strings.get(150), yes.getLabel());
        Screen.getScreen().commandAction(yes, ask);
        waitFor("Got");
        // got() runs twice: once for the failure message and once for the check.
        assertTrue(got(), got().indexOf("user=kim&pw=pa55") > 0);
        // Clearing the cache and reloading it from the store named P shows that the refilled
        // values below come from the store.
        PageController.clearCache();
        PageController.loadCache(SettingsStore.readStore("P"));
        Document d = open("/post.html", "Post");
        String[][] f = d.controller.collectFields();
        assertEquals("kim", f[1][0]);
        assertEquals("pa55", f[1][1]);
        Screen.getScreen().runCommand((byte) 79);  // Passwords / Forget passwords
        assertEquals(null, SettingsStore.readStore("P"));
        // After forgetting, the store reads back null and the password field opens empty.
        assertEquals("", open("/post.html", "Post").controller.collectFields()[1][1]);
        Screen.getScreen().runCommand((byte) 78);  // Never remember: no question, nothing kept
        type("user", "kim");
        type("pw", "pa55");
        // With never remember on, the submit must not put up an Alert.
        assertTrue(!(fire("go", 0) instanceof Alert));
        waitFor("Got");
        assertEquals(null, SettingsStore.readStore("P"));
        Screen.getScreen().runCommand((byte) 76);
    }
}
