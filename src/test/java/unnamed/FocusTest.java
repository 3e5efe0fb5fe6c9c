/*
 * Builds small pages through Document's recording calls and shows each in the main window of the
 * phone's Screen. It then drives the page only through Screen.keyPressed, with key codes looked up
 * from game actions. Each test checks the document afterwards: which record holds the focus, the
 * page height after a group is collapsed, and the scroll offset of a long page. Each test calls
 * Phone.start before creating its page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The phone's keys reach the page of the main window: Screen.keyPressed → window → Document → PageController. */
public class FocusTest {

    /** The main screen (started before the page was built) with page shown in its main window. */
    private static Screen show(Document page) {
        Screen screen = Screen.getScreen();
        // Fails early if some other window is active, because the key presses below would then not
        // reach this page.
        assertSame("the main window is on screen", screen.mainWindow, screen.activeWindow());
        screen.mainWindow.renderDocument(page);
        return screen;
    }

    private static void press(Screen screen, int gameAction) {
        // Goes from a game action to the device's key code and back in through keyPressed, so the
        // test uses the same key mapping as a real key press instead of calling the page's handler
        // directly.
        screen.keyPressed(screen.getKeyCode(gameAction));
    }

    @Test
    public void downAndUpMoveTheFocusBetweenLinkAndField() throws Exception {
        Phone.start();
        Document page = Document.create();
        // Recording is started before any append call and stopped before the page is shown; the
        // layout tests keep the same order.
        page.startRecording();
        page.beginLink("http://one.example/", null);
        page.appendString("First link");
        page.endLink();
        page.appendLineBreak();
        // A single text control named q sits between the two links, so the focus order is link,
        // field, link.
        page.appendStyled(0, "q", "q", "", "", page.fontFace, 1, 0, 10, 1, 1, false);
        page.appendLineBreak();
        page.beginLink("http://two.example/", null);
        page.appendString("Second link");
        page.endLink();
        page.stopRecording();
        Screen screen = show(page);

        press(screen, Canvas.DOWN);
        // The focused record is read back as raw bytes; its first byte and the URL read through
        // Document.linkLayout identify which element has the focus.
        byte[] link = page.getCursorBytes();
        assertEquals("the down key focuses the first link", 14, link[0]);
        assertEquals("http://one.example/", LayoutNode.readString(link, Document.linkLayout, 0));
        press(screen, Canvas.DOWN);
        assertEquals("the next down key moves the focus to the text field", 7, page.getCursorBytes()[0]);
        press(screen, Canvas.UP);
        // assertSame needs the very same byte array, so the focus must return to the first link's
        // record itself.
        assertSame("the up key moves it back to the link", link, page.getCursorBytes());
    }

    @Test
    public void aGroupCollapsedAgainMovesNothing() throws Exception {
        Phone.start();
        Document page = Document.create();
        page.startRecording();
        // h is one line of the page font, used as both sizes of the region so it is one text line
        // tall.
        int h = StringUtil.fontHeight(page.fontFace);
        page.openGroup(1, 0);
        page.appendRegion(0, h, h, new byte[] {104, 2, 0, 2});  // collapses group 2
        page.appendString("Title");
        page.endGroup();
        page.openGroup(2, 0);
        page.appendString("Inside");
        page.endGroup();
        page.openGroup(3, 0);
        page.appendString("Below");
        page.endGroup();
        page.stopRecording();
        Screen screen = show(page);
        // baseHeight is the laid-out page height; comparing it before and after fire shows whether
        // the groups below moved.
        int open = page.baseHeight;
        press(screen, Canvas.DOWN);
        assertEquals(24, page.getCursorBytes()[0]);
        press(screen, Canvas.FIRE);
        int collapsed = page.baseHeight;
        assertTrue("the group below moves up", collapsed < open);
        // A second fire on the same region must leave the height unchanged.
        press(screen, Canvas.FIRE);
        assertEquals("collapsed already, nothing moves", collapsed, page.baseHeight);
    }

    @Test
    public void aScrollKeyScrollsALongPage() throws Exception {
        Phone.start();
        Document page = Document.create();
        page.startRecording();
        // Sixty short lines make the page far taller than the view, which the next assertion
        // confirms before scrolling is tried.
        for (int i = 0; i < 60; i++) {
            page.appendString("Line " + i);
            page.appendLineBreak();
        }
        page.stopRecording();
        Screen screen = show(page);
        assertTrue("the page is longer than the view", page.baseHeight > 2 * page.height);

        press(screen, Canvas.RIGHT);
        assertTrue("the right key scrolls a screen down", page.scrollY > page.height / 2);
        // top must follow scrollY after the scroll.
        assertEquals("the view follows", page.scrollY, page.top);
        int down = page.scrollY;
        // With no link on the page there is nothing to focus, so the down key is expected to
        // scroll instead.
        press(screen, Canvas.DOWN);
        assertTrue("the down key scrolls a page without links", page.scrollY > down);
        press(screen, Canvas.LEFT);
        assertTrue("the left key scrolls back up", page.scrollY < down);
    }
}
