package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** WML decks (text/vnd.wap.wml) from the server of FormTest, run by WmlCardHandler, PageLoader and the window. */
public class WmlTest {

    @BeforeClass
    public static void serve() throws Exception {
        FormTest.serve();
        // The timer value is in tenths of a second in WML, so 10 moves on to card two after 1 s.
        FormTest.page("/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml>"
                + "<card id=\"one\" title=\"One\" ontimer=\"#two\"><onevent type=\"onenterforward\"><refresh>"
                + "<setvar name=\"greet\" value=\"hello\"/></refresh></onevent><timer value=\"10\"/>"
                + "<p>Greeting: $(greet)</p><do type=\"accept\" label=\"Next\"><go href=\"#two\"><setvar name=\"who\" value=\"you\"/></go></do></card>"
                + "<card id=\"two\" title=\"Two\"><p>Card two: $(greet) $(who)</p><p>Name: <input name=\"nm\" value=\"bob\"/></p>"
                + "<p><select name=\"col\"><option value=\"red\">Red</option><option value=\"blue\">Blue</option></select></p>"
                + "<p><anchor>Send<go method=\"post\" href=\"/echo\"><postfield name=\"nm\" value=\"$(nm)\"/>"
                + "<postfield name=\"col\" value=\"$(col)\"/><postfield name=\"w\" value=\"$(who)\"/></go></anchor></p>"
                + "<do type=\"prev\" label=\"Back\"><prev/></do></card></wml>");
        // Keep refreshes the card, and Go puts the fields' variables nm and col into its address.
        FormTest.page("/vars.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"v\" title=\"Vars\">"
                + "<p><input name=\"nm\" value=\"bob\"/><select name=\"col\" value=\"red\"><option value=\"red\">Red</option>"
                + "<option value=\"blue\">Blue</option></select><anchor>Keep<refresh/></anchor>"
                + "<anchor>Go<go href=\"/wml4?p=$(nm)&amp;c=$(col)\"/></anchor></p></card></wml>");
    }

    /** The texts of the card shown. */
    private static String text(Document d) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < d.strings.size(); i++) {
            // Each text is a char[]. The '|' after each lets the assertions match a whole text up
            // to its end.
            sb.append((char[]) d.strings.elementAt(i)).append('|');
        }
        return sb.toString();
    }

    @Test
    public void aDeckShowsItsCardsWithTheirVariablesAndTheTimerMovesOn() throws Exception {
        // Cleared so no variable from another test fills $(who) or $(greet).
        Document.registry.clear();
        FormTest.GOT.removeAllElements();
        Document one = FormTest.open("/deck.wml", "One");
        assertTrue(text(one), text(one).indexOf("Greeting: hello|") >= 0);
        long shown = System.currentTimeMillis();
        Document two = FormTest.waitFor("Two");
        // The 1 s timer, checked with a margin at 700 ms.
        assertTrue("the timer of 1 s moved to card two", System.currentTimeMillis() - shown > 700);
        // $(who) is still unset, since the timer's move sets no variable, so "hello " is followed
        // by nothing.
        assertTrue(text(two), text(two).indexOf("Card two: hello |") >= 0);
        assertEquals(FormTest.base + "/deck.wml#two", two.url);
        // Only one request: card two comes from the deck already loaded.
        assertEquals("card two came from the deck already loaded", 1, FormTest.GOT.size());
        Screen.getScreen().keyPressed('0');  // back: card one again, and its timer again
        assertEquals("One", FormTest.window().getDocument().getTitle());
        assertEquals("Next", FormTest.window().getLeftCommand().getLabel());
        Screen.getScreen().keyPressed(-6);  // the left soft key is the card's <do>: its <setvar> and its <go>
        Document again = FormTest.waitFor("Two");
        // The <setvar> of the <do>'s <go> must run before card two shows $(who).
        assertTrue(text(again), text(again).indexOf("Card two: hello you|") >= 0);
    }

    @Test
    public void aCardWithAnImageIsParsedWithoutAPageLoader() throws Exception {
        Document d = Document.create();
        d.setUrl(FormTest.base + "/pic.wml");
        // No page loader, so the card's image is not fetched.
        WmlCardHandler wml = new WmlCardHandler(d, null, null, new ParseHandler());
        wml.load(new java.io.ByteArrayInputStream(("<?xml version=\"1.0\"?><wml><card id=\"p\" title=\"Pic\">"
                + "<p>Before <img src=\"a.png\" alt=\"pic\"/> after</p></card></wml>").getBytes("UTF-8")), null);
        d.stopRecording();
        assertTrue(text(d), text(d).indexOf("after") >= 0);
    }

    @Test
    public void aGoWithPostfieldsPostsTheCardsValues() throws Exception {
        // Put straight into the registry, so the postfield's $(who) sends w=me.
        Document.registry.put("who", "me");
        FormTest.open("/deck.wml#two", "Two");
        FormTest.type("nm", "Ann Lee");
        List l = (List) FormTest.fire("col", 0);
        l.setSelectedIndex(1, true);
        Screen.getScreen().commandAction(Screen.getScreen().okCommand, l);
        FormTest.GOT.removeAllElements();
        FormTest.fire("wml:anchor", 0);
        FormTest.waitFor("Got");
        // The space in "Ann Lee" is encoded as +, and col is the second option's value.
        assertEquals("POST /echo|application/x-www-form-urlencoded|nm=Ann+Lee&col=blue&w=me", FormTest.got());
        assertTrue(Phone.current() != null && !(Phone.current() instanceof TextBox));
    }

    @Test
    public void theVariablesOfFieldsOutliveARefreshAndFillAGoAddress() throws Exception {
        Document.registry.clear();
        FormTest.open("/vars.wml", "Vars");
        FormTest.type("nm", "ann");
        List l = (List) FormTest.fire("col", 0);
        l.setSelectedIndex(1, true);
        Screen.getScreen().commandAction(Screen.getScreen().okCommand, l);
        // The refresh shows the card anew, without loading.
        FormTest.fire("wml:anchor", 0);  // Keep: the card shown anew
        Document again = FormTest.waitFor("Vars");
        FormTest.GOT.removeAllElements();
        FormTest.fire("wml:anchor", 1);  // Go
        FormTest.waitFor("Got");
        // Read from the card shown anew, which must still hold what was typed.
        String[][] f = again.controller.collectFields();
        assertEquals("the card shown anew has what was typed", "ann", PageController.lookupValue(f[0], f[1], "nm"));
        // A GET with the variables put into the address and no content type.
        assertEquals("GET /wml4?p=ann&c=blue|null|", FormTest.got());
    }
}
