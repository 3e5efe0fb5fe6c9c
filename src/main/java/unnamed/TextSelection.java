/*
 * Keeps one text-selection session over the active window's document as two cells, start and end,
 * each a two-slot array holding a layout node and an int[] of {node index, character offset},
 * where offset -1 means before the first character. Key, pointer and soft-key input all go through
 * handleEvent, a state machine over NONE, START, END and MOVE_START that moves the marks with
 * stepMark or moveMarkTo. After each move, rebuildSelection walks the nodes between the marks into
 * `selected` and counts selLength against maxLength. The painting methods and buildText read that
 * state afterwards. runScrollLoop scrolls while the pointer rests in an edge zone, posting each
 * step to the display thread and blocking in wait() while no drag is active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the static `instance` exists, because the constructor is private. All session state lives
 * in its fields, so two selections can never be open at the same time.
 */
public final class TextSelection
{
    /** selection state: none. */
    private static final byte NONE = 0;

    /** selection state: placing start. */
    private static final byte START = 1;

    /** selection state: moving end. */
    private static final byte END = 2;

    /** selection state: moving start. */
    private static final byte MOVE_START = 3;

    /** start and end cells of the selection. */
    private Object[] selStart = null, selEnd = null;

    /** copies of start and end cells as last painted. */
    private Object[] startCells = null, endCells = null;

    /** node data blocks covered by the selection. */
    private Vector selected = null;

    /** length of selected text. */
    private int selLength = 0;

    /** selection state. */
    private byte state = NONE;

    /** busy flag. */
    private boolean busy = false;

    /** size of start mark. */
    private byte markWidth = 16, markHeight = 16;

    /** size of end mark. */
    private byte dotWidth = 16, dotHeight = 16;

    /** screen. */
    private Screen screen = null;

    /** instance. */
    private static final TextSelection instance = new TextSelection();

    /** "menu" command button. */
    private SoftKey menuButton = new SoftKey(Strings.get(412), (short)-1);
    /** "action" command button. */
    private SoftKey actionButton = new SoftKey(Strings.get(57), (short)-1);
    /** "close" command button. */
    private SoftKey closeButton = new SoftKey(Strings.get(116), (short)-1);

    /** start mark was hit. */
    private boolean startFound = false;

    /** end mark was hit. */
    private boolean endFound = false;

    /** action menu. */
    private Menu menu = null;

    //#region variables related to scrolling

    /** scroll flag. */
    private boolean dragging = false;

    /** scroll's worker state. */
    private boolean waiting = false;

    /** worker for scrolling. */
    private Worker repeater = null;

    /** point of original contact. */
    private int pointerX = 0, pointerY = 0;

    /** cell hit by original contact. */
    private Object[] dragCells = null;

    /** amount to scroll per timed event. */
    private int scrollStep = 0;

    /** pixels from edge to start scrolling. */
    private static final int edgeMargin =  Screen.contentHeight / 5;

    /** current touch point. */
    public static int touchX = 0, touchY = 0;

    //#endregion

    /** selection limit. */
    private int maxLength = Integer.MAX_VALUE;

    /** selection overflow flag. */
    private boolean overflow = false;

    //#region constructor

    /**
     * Constructor.
     */
    private TextSelection()
    {
        // The constructor runs once, when the class initialises `instance`. So the screen, the
        // mark sizes and scrollStep are fixed from whatever is active at that moment. The mark
        // sizes stay 16 when the icon is missing.
        screen = Screen.getScreen();

        Image icon = SettingsStore.getIcon(53);

        if (icon != null)
        {
            markWidth = (byte)icon.getWidth();
            markHeight = (byte)icon.getHeight();
        }

        icon = SettingsStore.getIcon(53);

        if (icon != null)
        {
            dotWidth = (byte)icon.getWidth();
            dotHeight = (byte)icon.getHeight();
        }

        // build menu

        menu = new Menu(4, 1, screen);

        // Each item pairs a label with a byte id passed to Menu. The ids are used as given.
        menu.addItem(Strings.get(2), (byte)94, null);
        menu.addItem(Strings.get(4), (byte)96, null);
        menu.addItem(Strings.get(347), (byte)5, null);
        menu.addItem(Strings.get(400), (byte)32, null);
        menu.addItem(Strings.get(401), (byte)63, null);

        // There may be no active window or document yet at class load, so scrollStep falls back to
        // the screen font height. For example, a document font 14 px high with footerMode 2 gives
        // 16 px per edge-scroll step.
        Document t = screen.activeWindow() == null ? null : screen.activeWindow().getDocument();
        
        // amount to scroll per step

        scrollStep = t == null ? StringUtil.fontHeight(Screen.fontFace) : StringUtil.fontHeight(t.fontFace) + t.footerMode;
    }

    //#endregion

    private final void reset()
    {
        // Cells are allocated only on the first use after clear(). Later calls just null the node
        // slot, which is what isEmptyCell tests, and keep the int[] so existing references stay
        // valid. The paint mirrors get their own arrays through copyCell.
        if (selStart == null)
        {
            selStart = newCell();
            startCells = copyCell(selStart);
        }
        else
            startCells[0] = selStart[0] = null;
        
        if (selEnd == null)
        {
            selEnd = newCell();
            endCells = copyCell(selEnd);
        }
        else
            endCells[0] = selEnd[0] = null;

        // selected is null after clear(), so reset must run before any method that reads or fills
        // it.
        if (selected == null)
            selected = new Vector();

        selected.removeAllElements();
            
        selLength = 0;
    }

    /**
     * Unlike reset, this drops every array, so the next session allocates fresh cells. It also
     * ends the session, because isActive only checks that state is not NONE.
     */
    private void clear()
    {
        state = NONE;
        clearCell(selStart);
        clearCell(selEnd);
        clearCell(startCells);
        clearCell(endCells);
        // startCells and endCells are cleared too. Otherwise collectRects could report the marks
        // from the last paint of the previous session.
        selStart = selEnd = startCells = endCells = null;

        if (selected != null)
        {
            selected.removeAllElements();
            selected = null;
        }

        selLength = 0;
    }

    /**
     * Nulling the int[] slot makes cellOffset and cellNodeIndex return -1 afterwards, instead of
     * failing on a cast.
     */
    private static void clearCell(Object[] cell)
    {
        if (cell != null)
            cell[0] = cell[1] = null;
    }

    /**
     * A pointer event carries type -1 and cmdId -1, so none of the key or command branches in
     * handleEvent fire for it.
     */
    private final boolean handlePointer(int ptrAction, int x, int y, int finalY)
    {
        return handleEvent(-1, 0, ptrAction, x, y, finalY, -1);
    }

    /**
     * A key or command carries ptrAction -1, so pointerEvent is false and pointerX/pointerY are
     * left as they were.
     */
    private final void handleAction(int type, int keyCode, int cmdId)
    {
        handleEvent(type, keyCode, -1, 0, 0, 0, cmdId);
    }

    /**
     * Inputs are a key (type 1 with keyCode), a pointer action (2 from onClick, 3 from onDrag; 4
     * only updates the stored position) or a command (cmdId 0 starts a session, 1 cancels it). The
     * result tells the caller whether the event was consumed.
     */
    private final boolean handleEvent(int type, int keyCode, int ptrAction, int x, int y, int finalY, int cmdId)
    {
        // The arrows and number keys 2, 4, 6 and 8 move a mark. Key 5 and FIRE are the action key.
        // Any other key with type 1 still counts as keyPressed, which matters in START.
        final boolean moveKey = (type == 1 && (keyCode == Canvas.UP || keyCode == Canvas.LEFT || keyCode == Canvas.DOWN || keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM6)), actionRequested = (type == 1 && (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE)), keyPressed = (type == 1);

        final boolean pointerEvent = (ptrAction == 2 || ptrAction == 3 || ptrAction == 4);
        boolean consumed = true;

        ScreenWindow window = null;
        Document t = null;

        // With no active window or document, nothing changes and false is returned, so the caller
        // keeps the event.
        if ((window = screen.activeWindow()) != null && (t = window.getDocument()) != null)
        {
            // The position is saved before the state switch, because extendSelection tests
            // pointerY against the edge margins and stepScroll scrolls from it.
            if (pointerEvent)
            {
                pointerX = x;
                pointerY = y;
            }

            try
            {
                // cancel selection

                if (cmdId == 1)
                    resetAll();
                else
                {
                    // Only cmdId 0 can leave NONE. Every other input in NONE falls through, but is
                    // still reported as consumed.
                    switch (state)
                    {
                        case NONE:

                            if (cmdId == 0)
                            {
                                // While busy, no start cell is placed. The first key press in
                                // START places it instead, because START calls findStart whenever
                                // selStart is empty.
                                reset();
                                state = START;
    
                                // no start cell is placed while busy

                                if (busy)
                                    sendButton(null, closeButton);
                                else
                                {
                                    findStart(t);
                                    sendButton(menuButton, closeButton);
                                }
                            }

                            break;

                        case START:

                            // key

                            if (keyPressed)
                            {
                                // no start of selection yet

                                if (isEmptyCell(selStart))
                                {
                                    // Any key, not only a move key, places the missing start. The
                                    // same press can then also be an action or a move.
                                    findStart(t);
                                    sendButton(menuButton, closeButton);
                                }

                                // make start the end of the selection

                                if (actionRequested)
                                {
                                    // The action key turns the start into a fixed anchor. The end
                                    // starts on the same cell, so the selection is empty until the
                                    // end mark moves.
                                    state = END;
                                    sendButton(null, closeButton);
                                    assignCell(selEnd, selStart);
                                }

                                else if (moveKey)
                                    stepMark(t, selStart, keyCode);
                            }
                            // pointer
                            else if (pointerEvent)
                            {
                                switch (ptrAction)
                                {
                                    // A press that misses the start mark drops the start, so the
                                    // next drag places a fresh start under the pointer through
                                    // selectAt.
                                    case 2:

                                        // drop start cell when the pointer misses its mark

                                        if (!isEmptyCell(selStart) && !isOverlapping(selStart, t, x, y))
                                        {
                                            selStart[0] = null;
                                            sendButton(null, closeButton);
                                        }

                                        break;

                                    // On the first drag the start goes under the pointer and the
                                    // end is copied from it. endFound is set so that later drags
                                    // in END are treated as moving the end.
                                    case 3:

                                        // place start cell at the pointer, then continue with the end

                                        if (isEmptyCell(selStart))
                                            selectAt(t, x, y);
                                        
                                        // If no text lies near the pointer, selStart stays empty
                                        // and the state stays START. The next drag then tries
                                        // again.
                                        if (!isEmptyCell(selStart))
                                        {
                                            assignCell(selEnd, selStart);
                                            endFound = true;
                                            state = END;
                                        }

                                        break;
                                }
                            }
                            break;

                        case END:

                            if (keyPressed)
                            {
                                if (actionRequested)
                                    openActionMenu();

                                else if (moveKey)
                                {
                                    stepMark(t, selEnd, keyCode);
                                    updateSelection(t);
                                }
                            }
                            else if (pointerEvent)
                            {
                                switch (ptrAction)
                                {
                                    case 2:

                                        // The assignments record which mark the press hit. A press
                                        // on neither mark clears both flags, so a following drag
                                        // in END returns false and is left to the caller. When the
                                        // start is hit, endFound keeps its earlier value.
                                        if (startFound = isOverlapping(selStart, t, x, y))
                                            state = MOVE_START;
                                        else if (endFound = isOverlapping(selEnd, t, x, y))
                                            { }
                                    
                                        break;

                                    case 3:

                                        // A drag is consumed here only after a press grabbed the
                                        // end mark. MOVE_START mirrors this with startFound.
                                        if (endFound)
                                            extendSelection(selEnd, t, x, y, finalY);
                                        else
                                            consumed = false;

                                        break;
                                }
                            }

                            break;

                        case MOVE_START:

                            if (keyPressed)
                            {
                                if (actionRequested)
                                    openActionMenu();
                                
                                else if (moveKey)
                                {
                                    stepMark(t, selStart, keyCode);
                                    updateSelection(t);
                                }
                            }
                            else if (pointerEvent)
                            {
                                switch (ptrAction)
                                {
                                    case 2:

                                        // This is the mirror of END: a press on the end mark
                                        // switches back to END, so the user can move either mark
                                        // at any time.
                                        if (endFound = isOverlapping(selEnd, t, x, y))
                                            state = END;
                                        else if (startFound = isOverlapping(selStart, t, x, y))
                                            { }

                                        break;

                                    case 3:

                                        if (startFound)
                                            extendSelection(selStart, t, x, y, finalY);
                                        else
                                            consumed = false;

                                        break;
                                }
                            }

                            break;
                    }
                }
            }
            catch (Exception e) {
                // Any exception from the layout code ends the session entirely and restores the
                // window's normal commands.
                resetAll();
            }

            // Each handled event clears busy, bumps the document's change count and flags a
            // repaint. A later beginInput only affects the event that follows it.
            busy = false;        
            screen.dirtyFlags |= 0x2c;
            t.changeCount++;
            screen.requestRepaint();
            return consumed;
        }

        return false;
    }
        
    /**
     * Three sources for the start are tried in order. First is the document's match node, if its
     * first child lies in the viewport. Next is the pointer cursor, if the document uses a pointer
     * and the cursor is visible. Last is the first cell in the viewport below an inset top. The
     * result is scrolled into view.
     */
    private void findStart(Document t)
    {
        Vector childNodes = t.collectChildren(t.matchNode, t.matchIndex, 1);
        boolean found = false;
        byte[] data = null;

        // range holds left, top, width and height, the same layout that StringUtil.rectContains
        // and findCell receive.
        int[] range = new int[] { t.left, t.top, t.width, t.height };

        // start from the focused node if it is visible

        if (childNodes != null && childNodes.size() > 0)
        {
            data = (byte[])childNodes.elementAt(0);

            int[] coords = new int[2];
            t.resolveCoords(t.matchNode, data, coords);

            // Only the first collected child's position is tested. If it is off screen, the cursor
            // and viewport fallbacks are used instead.
            if (StringUtil.rectContains(coords[0], coords[1], range[0], range[1], range[2], range[3]))
            {
                data = Document.getNodeData(t.matchNode, t.matchIndex);
                int nodeIndex = t.matchIndex;
        
                // look inside the container for a selectable cell

                if (data[0] == 14)
                {
                    for (;;)
                    {
                        // The walk moves forward through the siblings after the match index. Type
                        // 15 ends it without a cell.
                        data = Document.getNodeData(t.matchNode, ++nodeIndex);

                        if (data[0] == 15)
                            break;

                        // Java masks a long shift count to its low 6 bits. For example, type 3
                        // gives b = 8, and the child qualifies only if that bit is also set in the
                        // mask. Type 67 would test the same bit as type 3.
                        long b = 1l << data[0];

                        if ((b & 0xfbf60000310222f9L) == b)
                        {
                            // cell found

                            setCell(selStart, t.matchNode, nodeIndex, -1);
                            found = true;

                            break;
                        }
                    }
                }

                else
                {
                    // A match that is not of type 14 is used directly, with offset -1, so the
                    // start sits before its first character.
                    setCell(selStart, t.matchNode, nodeIndex, -1);
                    found = true;
                }
            }
        }
        else if (t.usesPointer() && StringUtil.rectContains(t.cursorX, t.cursorY, range[0], range[1], range[2], range[3]))
            found = selectAt(t, t.cursorX, t.cursorY);

        // With a height of 400, the top moves down by 50 and the height shrinks by 50, so only the
        // top is inset and the bottom edge stays where it was.
        if (!found)
        {
            // find cell below inset top
            
            range[1] += t.height >> 3;
            range[3] -= t.height >> 3;

            Object[] pair = null;

            // Assignment copies the found values into selStart's own int[], so the temporary cell
            // from findCell is not kept.
            if (!isEmptyCell(pair = findCell(t, range, 1)))
            {
                assignCell(selStart, pair);
                found = true;
            }
        }
        
        if (found)
            scrollToCell(t, selStart);
    }

    /**
     * Find text cell.
     * @param t
     * @param range
     * @param direction 1 forward, -1 reversed
     * @return
     */
    private static Object[] findCell(Document t, int[] range, int direction)
    {
        // node and nodeIndex are one-slot in/out cursors. findElement advances them from the root
        // through every element matching the type mask inside range, in the given direction. The
        // first element with a child in range yields a new cell; null means the walk ran out.
        LayoutNode[] node = new LayoutNode[1];
        int[] nodeIndex = new int[1];

        node[0] = t.root;
        nodeIndex[0] = -1;

        byte[] data = null;
        int[] coords = new int[2];

        while (t.controller.findElement(t.root, -291045125096594695L, range, node, nodeIndex, direction) != null)
        {
            Vector childNodes = null; 

            // Children are scanned last-first when reversed, so a backward search finds the lowest
            // visible child first.
            if ((childNodes = t.collectChildren(node[0], nodeIndex[0], 1)) != null)
            {
                int childCount = childNodes.size();
                boolean isReversed = direction == -1;

                for (int i = 0; i < childCount; i++)
                {
                    data = (byte[])childNodes.elementAt(isReversed ? childCount - 1 - i : i);

                    t.resolveCoords(node[0], data, coords);

                    // unpackLow20 at byte 5 is read as the node height here, as in computeRect.
                    int nodeHeight = LayoutNode.unpackLow20(data, 5);

                    // The ternary binds before ||. A reversed search needs the child's bottom-left
                    // corner inside range. A forward search accepts a top-left corner inside
                    // range, or a child whose bottom reaches the range bottom, which catches a
                    // tall child that starts above the range.
                    if (isReversed ? StringUtil.rectContains(coords[0], coords[1] + nodeHeight, range[0], range[1], range[2], range[3]) : StringUtil.rectContains(coords[0], coords[1], range[0], range[1], range[2], range[3]) || coords[1] + nodeHeight >= range[1] + range[3])
                    {
                        Object[] cell = null;
                        // Reversed, the offset is the last character: length-1 for text, the
                        // type-120 short at byte 9 minus one, or 0 for other types. Forward, it is
                        // -1, except for a type-120 child after another type-120 child, which
                        // continues at the earlier child's short.
                        setCell(cell = newCell(), node[0], nodeIndex[0], isReversed ?
                            // use last character
                            data[0] == 0 ? LayoutNode.getTextChars(data, t).length - 1 : data[0] == 120 ? Document.getShort(data, 9) - 1 : 0 :
                            // use first character, or continue after a preceding field part
                            data[0] != 120 || i == 0 || (data = (byte[])childNodes.elementAt(i - 1))[0] != 120 ? -1 : Document.getShort(data, 9)
                        );

                        return cell;
                    }
                }
            }
        }

        return null;
    }

    //#region help with moving cursor

    /**
     * Move cell by one step in the direction of the key.
     */
    private void stepMark(Document t, Object[] c, int keyCode)
    {
        // The method steps the given mark one character, or one row for up and down, across node
        // boundaries. It moves only as far as maxLength allows. An empty mark is left alone.
        if (isEmptyCell(c))
            return;

        // Up, left, 2 and 4 step backward. Every other key, including any unlisted one, steps
        // forward.
        int direction = keyCode != Canvas.UP && keyCode != Canvas.LEFT && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM4 ? 1 : -1;
        boolean backward = direction == -1;
        boolean vertical = keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8;

        byte[] cellData = Document.getNodeData(cellNode(c), cellNodeIndex(c));
        byte[] firstLine = null;
        boolean maxExceeded = false;
        // checkCounter estimates the selection length after the move. Starting at selLength+1 lets
        // it be adjusted by ±1 for each cross-node step below.
        int checkCounter = selLength + 1;
        Object[] other = null;
        Object[] endCell = null;

        if (c == selStart)
            other = selEnd;
        else
            other = selStart;

        // endCell becomes the mark that sits in the first selected node. Moving that mark
        // backward, or the other mark forward, grows the selection.
        if (selected.size() != 0)
            firstLine = (byte[])selected.firstElement();

        if (cellData == firstLine)
            endCell = c;
        else
            endCell = other;

        // testCell holds the last accepted position and probeCell the candidate. When the limit
        // stops the walk, the mark lands on the last position that passed.
        Object[] testCell = copyCell(c);
        Object[] probeCell = copyCell(c);

        LayoutNode layout = cellNode(testCell);
        byte[] nodeData = null;
        int[] startCellData = null;
        int[] nearestCellData = null;
        boolean rowFound = false;

        // endIndex holds the character offset of the mark, and currentLength walks from it.
        int startIndex = cellNodeIndex(testCell);
        int endIndex = cellOffset(testCell);
    
        // moving between rows: remember the rectangle of the start

        if (vertical)
            nearestCellData = startCellData = computeRect(testCell, t);

        LayoutNode[] node = new LayoutNode[1];
        int[] nodeIndex = new int[1];

        // These three lines seed the traversal cursor at the mark's own node. The end-of-node call
        // to findElement then continues from there with no range limit.
        nodeData = Document.getNodeData(layout, startIndex);

        node[0] = layout;
        nodeIndex[0] = startIndex;

        int currentLength = endIndex;
        boolean isAtStart = false;

        for (;;)
        {
            char[] textChars = null;
            int charCount = 1;
            boolean isText = nodeData[0] == 0;

            if (isText)
                charCount = (textChars = LayoutNode.getTextChars(nodeData, t)).length;

            done:
            {
                for (;;)
                {
                    boolean stepped;

                    // After moving into a new node, the offset restarts without counting as a
                    // step: at the last character (text, backward), at 0 (other types, backward),
                    // or at -1 (forward).
                    if (isAtStart)
                    {
                        currentLength = backward ? isText ? textChars.length - 1 : 0 : -1;
                        isAtStart = false;
                        stepped = false;
                    }
                    else if (backward && currentLength >= 0)
                    {
                        // Offsets run from -1 to charCount-1. For example, with "abc" at offset 1,
                        // a right step gives 2. The next right step hits charCount-1, leaves this
                        // loop and enters the next node at -1.
                        --currentLength;
                        stepped = true;
                    }
                    else if (!backward && currentLength < charCount - 1)
                    {
                        ++currentLength;
                        stepped = true;
                    }
                    else
                        break;

                    setCell(probeCell, node[0], nodeIndex[0], currentLength);

                    // check selection limit

                    if (!isEmptyCell(selStart) && !isEmptyCell(selEnd) && !sameRange(other, probeCell))
                    {
                        if (sameNode(other, probeCell))
                        {
                            // Within one node the distance is exact. A move is refused only if it
                            // exceeds both maxLength and the current selLength. For example, with
                            // maxLength 10 and selLength 12, a distance of 11 is allowed, so an
                            // oversized selection can still shrink.
                            checkCounter = Math.abs(cellOffset(other) - cellOffset(probeCell));

                            if (checkCounter > maxLength && checkCounter > selLength)
                            {
                                maxExceeded = true;

                                break;
                            }
                        }
                    
                        else if (stepped)
                        {
                            // Across nodes, each step away from the other mark adds one and each
                            // step toward it subtracts one. The limit fires only on growth.
                            if (c == endCell && backward || c != endCell && !backward)
                            {
                                if (++checkCounter > maxLength)
                                {
                                    maxExceeded = true;

                                    break;
                                }
                            }
                            else
                                --checkCounter;
                        }
                    }

                    // A horizontal move commits after exactly one accepted step.
                    setCell(testCell, node[0], nodeIndex[0], currentLength);

                    if (!vertical)
                        break done;

                    // Vertical moves compare the candidate's rectangle against the start
                    // rectangle. They first look for a row entirely above (or below) it, then keep
                    // going until the x position passes the start's x.
                    int[] testCellData = computeRect(testCell, t);

                    if (backward)
                    {
                        // on the row above: stop at the first cell left of the start

                        if (rowFound)
                        {
                            // Stepping back through the row above continues while the candidate is
                            // right of the start's x and still on the first row found. It stops at
                            // the first cell at or left of that x, or once the walk passes beyond
                            // that row.
                            if (testCellData[0] > startCellData[0] && !isAbove(testCellData, nearestCellData))
                                continue;

                            break done;
                        }

                        // The rectangle of the first candidate wholly above the start becomes the
                        // reference row for the continue test.
                        if (rowFound = isAbove(testCellData, startCellData))
                            nearestCellData = testCellData;

                        continue;
                    }

                    // on the row below: stop at the first cell right of the start

                    if (!rowFound)
                    {
                        // Going down, a row is reached once the start's bottom is at or above the
                        // candidate's top.
                        if (rowFound = isAbove(startCellData, testCellData))
                            nearestCellData = testCellData;

                        continue;
                    }

                    if (testCellData[0] < startCellData[0] && !isAbove(nearestCellData, testCellData))
                        continue;

                    break done;
                }

                // end of node reached: go on with the next one

                if (!maxExceeded)
                {
                    // Unless the limit stopped the walk, the next matching element in the
                    // direction is loaded. If none is left, the mark commits at the last position
                    // reached.
                    isAtStart = true;

                    if ((nodeData = t.controller.findElement(t.root, -291045125096594695L, null, node, nodeIndex, direction)) != null)
                        continue;
                }
            }

            // The scroll uses testCell before it is copied into the mark, so the screen and the
            // mark agree on the committed position.
            scrollToCell(t, testCell);
            assignCell(c, testCell);

            if (maxExceeded)
                Screen.getScreen().showStatus(Strings.get(455));

            return;
        }
    }

    /**
     * Scroll document so the cell stays away from the top and bottom edges.
     */
    private boolean scrollToCell(Document t, Object[] cell)
    {
        boolean scrolled = false;
        int[] rect = computeRect(cell, t);
        // margin is an eighth of the document height. For example, with height 400 and top 0, the
        // margin is 50. A cell at y 30 scrolls by -20. A cell at y 370 with height 20 scrolls by
        // 390-350 = 40.
        int margin = t.height >> 3;
        int dy = 0;

        if ((dy = rect[1] - (t.top + margin)) < 0)
            scrolled = t.scrollBy(0, dy);
        else if ((dy = rect[1] + rect[2] - (t.top + t.height - margin)) > 0)
            scrolled = t.scrollBy(0, dy);

        // Bit 2 of dirtyFlags is raised only when scrollBy reports that the view moved.
        if (scrolled)
            screen.dirtyFlags |= 2;

        return scrolled;
    }

    //#endregion
        
    /** find dimensions of text cell: x, y and height. */
    private static int[] computeRect(Object[] cell, Document t)
    {
        // The result is {x, y, height} of the cell's caret, or null when the cell's node data
        // cannot be found. For text, x is the right edge of the character at the offset, so offset
        // -1 gives the left edge of the text.
        int[] rect = null;
        LayoutNode layout = cellNode(cell);
        int nodeIndex = cellNodeIndex(cell), offset = cellOffset(cell);
        byte[] nodeData = Document.getNodeData(layout, nodeIndex);
        int[] coords = new int[2];

        if (nodeData != null)
        {
            rect = new int[3];
            int rectX, y, nodeHeight = 0;
            
            // text node

            if (nodeData[0] == 0)
            {
                // line parts of the text

                byte[][] parts = null;
                char[] chars = null;

                if (t != null && nodeData != null)
                {
                    int index;
                    
                    // A text node may be laid out as line parts stored in t.byteArrays. Each
                    // part's short at byte 9 is read as its end offset.
                    if ((index = LayoutNode.readField(nodeData, Document.textLayout, 1)) != -1)
                        parts = (byte[][])t.byteArrays.elementAt(index);
                }

                chars = LayoutNode.getTextChars(nodeData, t);

                int b =  LayoutNode.getFontFace(nodeData, t);
                int partStart = 0;

                if (parts != null)
                {
                    for (int k = 0; k < parts.length; k++)
                    {
                        int cellEnd = Document.getShort(parts[k], 9);

                        // The first part whose range holds the offset is used, and offset -1
                        // always picks the first part. partStart is that part's starting
                        // character.
                        if (offset == -1 || offset >= partStart && offset < cellEnd)
                        {
                            nodeData = parts[k];
                            break;
                        }

                        partStart = cellEnd;
                    }
                }

                // width of text up to the offset

                int w = StringUtil.measureChars(b, chars, partStart, offset - partStart + 1);

                // Coordinates come from the chosen part's data, so a caret in a wrapped line lands
                // on that line rather than the node's first line.
                t.resolveCoords(layout, nodeData, coords);
                // For example, if the part starts at x 10 and the characters from partStart
                // through the offset measure 24 px, the caret sits at x 34. With offset -1 and
                // partStart 0, the count is 0 and x stays 10.
                rectX = coords[0] + w;
                y = coords[1];
            }
            
            else
            {
                t.resolveCoords(layout, nodeData, coords);
                // A non-text node has only two positions: offset -1 at its left edge, and any
                // other offset at left plus the unpackHigh12 value from byte 5.
                rectX = offset == -1 ? coords[0] : coords[0] + LayoutNode.unpackHigh12(nodeData, 5);
                y = coords[1];
            }

            nodeHeight = LayoutNode.unpackLow20(nodeData, 5);

            rect[2] = nodeHeight;
            rect[0] = rectX;
            rect[1] = y;
            
            // Nodes at least as tall as the document view shrink to a 20 px band at their bottom.
            // For example, height 500 in a 400 px view gives y + 480 and height 20.
            if (rect[2] >= t.height)
            {
                rect[1] += rect[2] - 20;
                rect[2] = 20;
            }
        }

        return rect;
    }

    /**
     * Create DOM unit for beginning or end of selection.
     * @return
     */
    private static Object[] newCell()
    {
        // A null node marks an empty cell. {-1, -1} means no node index and no character offset.
        return new Object[] { null, new int[] { -1, -1 } };
    }

    /**
     * Copy DOM unit.
     * @param c
     * @return
     */
    private static Object[] copyCell(Object[] c)
    {
        Object[] r = null;

        // newCell gives the copy its own int[], so later setCell calls on either cell never change
        // the other.
        assignCell(r = newCell(), c);

        return r;
    }

    /**
     * Copy cell into another cell.
     * @param dst
     * @param src
     */
    private static void assignCell(Object[] dst, Object[] src)
    {
        // Values are copied slot by slot into dst's existing int[], so dst must come from newCell.
        setCell(dst, cellNode(src), cellNodeIndex(src), cellOffset(src));
    }

    /**
     * Set cell.
     * @param cell
     * @param layout
     * @param nodeIndex
     * @param offset
     */
    private static void setCell(Object[] cell, LayoutNode layout, int nodeIndex, int offset)
    {
        // The int[] is written in place. Every holder of the cell, such as dragCells aliasing
        // selStart or selEnd, sees the change.
        cell[0] = layout;
        setCellNodeIndex(cell, nodeIndex);
        setCellOffset(cell, offset);
    }

    /**
     * Update node index.
     * @param cell
     * @param nodeIndex
     */
    private static void setCellNodeIndex(Object[] cell, int nodeIndex)
    {
        ((int[])cell[1])[0] = nodeIndex;
    }

    /**
     * Update character offset.
     * @param cell
     * @param offset
     */
    private static void setCellOffset(Object[] cell, int offset)
    {
        ((int[])cell[1])[1] = offset;
    }

    /**
     * Besides clearing state, this restores the window's default popup and command buttons, which
     * sendButton replaced during the session.
     */
    private void resetAll()
    {
        clear();
        screen.activeWindow().setPopup(screen.popupMenu);
        screen.activeWindow().updateCommands(screen.optionsCommand, screen.backCommand);
        startFound = endFound = busy = false;
        screen.flushUpdates();
    }

    private static boolean isAbove(int[] first, int[] second)
    {
        // For example, first {x, 10, 20} and second {x, 30, 15}: 10+20 ≤ 30, so first lies wholly
        // above.
        if (first[1] + first[2] <= second[1])
            return true;
        
        return false;
    }

    /**
     * Return true if first cell is before second.
     * @param t
     * @param cell
     * @param other
     * @return
     */
    private static boolean isBefore(Document t, Object[] cell, Object[] other)
    {
        // Cells on the same y are ordered by x. Otherwise the one with the smaller y comes first.
        // An empty cell never counts as before.
        if (isEmptyCell(cell) || isEmptyCell(other))
            return false;

        int[] cellRect = computeRect(cell, t),
            otherRect = computeRect(other, t);

        if ((cellRect[1] == otherRect[1] && cellRect[0] < otherRect[0]) || cellRect[1] < otherRect[1])
            return true;

        return false;
    }

    /**
     * The left and right soft keys of the active window are replaced together. Callers pass null
     * for the left key in some states.
     */
    private void sendButton(SoftKey left, SoftKey right)
    {
        screen.activeWindow().updateCommands(left, right);
    }

    private void updateSelection(Document t)
    {
        rebuildSelection(t);
        // The action key is offered only for a non-empty selection within the limit.
        sendButton(selLength != 0 && !overflow ? actionButton : null, closeButton);
    }

    private void rebuildSelection(Document t)
    {
        // Both marks must exist. When each mark still equals its copy from the last paint, the
        // previous result is kept. So this must run after a move and before the next paint, as
        // updateSelection and stepScroll do.
        if (isEmptyCell(selStart) || isEmptyCell(selEnd))
            return; 

        // unchanged since last paint?

        if (sameRange(selStart, startCells) && sameRange(selEnd, endCells))
            return;

        selected.removeAllElements();
        selLength = 0;

        // selection is within one node

        if (sameNode(selStart, selEnd))
        {
            // For example, offsets 2 and 7 in one text node count 5 characters, indexes 3 to 7,
            // matching buildText and getRangeFor.
            byte[] nodeData = Document.getNodeData(cellNode(selStart), cellNodeIndex(selStart));
            
            // store text length

            if (nodeData[0] == 0)
                selLength += Math.abs(cellOffset(selStart) - cellOffset(selEnd));
            
            selected.addElement(nodeData);
        }
        
        // walk nodes from one end to the other

        else
        {
            // The walk starts at the root and moves forward, collecting nodes from whichever mark
            // comes first to the other.
            LayoutNode[] node = new LayoutNode[1];
            int[] nodeIndex = new int[1];
            boolean hasSelectionEnd = false, startFirst = false;
            node[0] = t.root;
            nodeIndex[0] = -1;

            // At first only the mark types and type 0 match, so findElement skips other nodes
            // until an end is found.
            long typeMask = 0;
            
            // node types of start and end

            typeMask |= 1l << firstByte(selStart);
            typeMask |= 1l << firstByte(selEnd);

            typeMask |= 1l;

            byte[] nodeData = null;
            boolean inSelection = false;
            LayoutNode lastContainer = null;

            do
            {
                // If the walk runs out before the second end, `selected` keeps what was collected
                // so far.
                if ((nodeData = t.controller.findElement(t.root, typeMask, null, node, nodeIndex, 1)) == null)
                    break;

                boolean isEdge;
                
                if (hasSelectionEnd)
                {
                    // second end reached

                    if (isEdge = isCell(startFirst ? selEnd : selStart, node[0], nodeIndex[0]))
                        inSelection = true;
                }
                else
                {
                    // The first mark met decides the order. startFirst tells later code which cell
                    // is the second end.
                    if (isEdge = isCell(selStart, node[0], nodeIndex[0]))
                    {
                        hasSelectionEnd = true;
                        startFirst = true;
                    }
                    else if (isEdge = isCell(selEnd, node[0], nodeIndex[0]))
                        hasSelectionEnd = true;

                    // first end found: include containers and breaks from here on

                    if (hasSelectionEnd)
                    {
                        if (lastContainer == null)
                            lastContainer = node[0];

                        // Once inside the selection, more node types are added to the mask so that
                        // the structure between the ends is collected too.
                        typeMask |= 0x40381006L;
                    }
                }

                if (hasSelectionEnd)
                {
                    switch (nodeData[0])
                    {
                        // text cell

                        case 0:

                            // When a text node sits in a different container than the previous
                            // one, that container is added as a break. A type-21 container counts
                            // only when it is the last child of its parent.
                            if (lastContainer != node[0] && (lastContainer.nodeData[0] != 21 || lastContainer.nodeData[0] == 21 && lastContainer.parent != null && lastContainer.parent.indexOfChild(lastContainer) == lastContainer.parent.childCount - 1))
                                addToSelection(lastContainer.nodeData);

                            lastContainer = node[0];
                            // At the first end, the count is the characters after the mark:
                            // "hello" at offset 1 counts 3. At the second end, it is the mark's
                            // offset + 1: offset 2 counts 3.
                            int textLength = LayoutNode.getTextChars(nodeData, t).length, counted = textLength;

                            // text cell holds an end of the selection

                            if (isEdge)
                            {
                                if (inSelection)
                                    counted = cellOffset(startFirst ? selEnd : selStart) + 1;
                                else
                                    counted = textLength - 1 - cellOffset(startFirst ? selStart : selEnd);
                            }

                            selLength += counted;

                            selected.addElement(nodeData);

                            break;
                        
                        // container nodes: descend into the child

                        case 1:
                        case 19:
                        case 20:
                        case 21:

                            // The cursor descends into the container's child with index -1, so the
                            // next findElement call continues inside it.
                            node[0] = (LayoutNode)node[0].children[nodeIndex[0]];
                            nodeIndex[0] = -1;

                            if (nodeData[0] != 21)
                                addToSelection(nodeData);

                            break;

                        // Types 2 and 12 become break entries through addToSelection, which keeps
                        // breaks from repeating.
                        case 2:
                        case 12:
                            addToSelection(nodeData);
                            break;

                        // Other matched nodes are listed without adding to selLength. buildText
                        // turns type 30 into a space.
                        default:
                            selected.addElement(nodeData);
                            break;
                    }
                }

                // found second end

                if (inSelection)
                    break;
            }
            while (nodeData != null);
        }

        // Over the limit, overflow is set, which hides the action button and makes moveMarkTo
        // refuse growing moves. The status message is shown instead of flushing updates.
        if (selLength > maxLength)
        {
            overflow = true;
            Screen.getScreen().showStatus(Strings.get(455));
            return;
        }

        overflow = false;
        Screen.getScreen().flushUpdates();
    }

    /**
     * Put a single break on selected list.
     * @param nodeData
     */
    private void addToSelection(byte[] nodeData)
    {
        // Only types 1, 2, 12, 19, 20 and 21 are accepted. Each one adds a single entry and counts
        // one character, which buildText writes as '\n'.
        if (nodeData[0] == 2
           || nodeData[0] == 1
           || nodeData[0] == 12
           || nodeData[0] == 20
           || nodeData[0] == 19
           || nodeData[0] == 21)
        {
            boolean doAdd = false;

            if (selected.size() == 0)
                doAdd = true;
            else
            {
                // ensure previous entry is no break

                byte[] last = (byte[])selected.lastElement();
                
                // A break is skipped when the previous entry is already a break or the same array,
                // so runs of breaks collapse into one.
                if (nodeData != last && last[0] != 2 && last[0] != 1 && last[0] != 12 && last[0] != 20 && last[0] != 19 && last[0] != 21)
                    doAdd = true;
            }

            if (doAdd)
            {
                selLength++;
                selected.addElement(nodeData);
            }
        }
    }

    private static boolean isCell(Object[] cell, LayoutNode layout, int nodeIndex)
    {
        if (cellNode(cell) == layout && cellNodeIndex(cell) == nodeIndex)
            return true;

        return false;
    }

    /**
     * This compares by identity: the cell's node data must be the very array given, which is how
     * buildText and getRangeFor recognise a mark's line.
     */
    private static boolean matchesBytes(Object[] cell, byte[] nodeData)
    {
        if (Document.getNodeData(cellNode(cell), cellNodeIndex(cell)) == nodeData)
            return true;

        return false;
    }

    private static boolean sameNode(Object[] cell, Object[] other)
    {
        if (cellNode(cell) == cellNode(other)
            && cellNodeIndex(cell) == cellNodeIndex(other))
            return true;
        
        return false;
    }

    private static boolean isEmptyCell(Object[] c)
    {
        if (cellNode(c) == null)
            return true;

        return false;
    }

    private boolean selectAt(Document t, int x, int y)
    {
        Object[] cell = null;

        // Only the start moves here. The end is set by callers such as the drag branch in START.
        if (!isEmptyCell(cell = nearestCell(t, x, y)))
        {
            assignCell(selStart, cell);
            return true;
        }

        return false;
    }

    //#region help with selecting location

    private void moveMarkTo(Document t, Object[] cell, int x, int y, int y2)
    {
        // Moves a mark to the text nearest a pointer position, or scrolls the page when there is
        // none. y2 is the earlier pointer y. Any exception leaves the mark where it was.
        try
        {
            Object[] other = null, target = null;

            // Used as is, the null target works out as follows. sameNode, isBefore and sameRange
            // all handle a null or empty cell, so the checks below reach the scrolling branch.
            target = nearestCell(t, x, y);  // null over an area without text: the page scrolls by the pointer movement (below)

            //#region overflow check

            // while over the limit, only allow moves that shrink the selection

            if (overflow && (state == END || state == MOVE_START) && selected.size() != 0)
            {
                // While overflow is set, a move is refused if it would move a mark further away
                // from the other mark. When none of these checks fires, the move is allowed and
                // overflow is cleared.
                byte[] cellData = Document.getNodeData(cellNode(cell), cellNodeIndex(cell));
                byte[] firstLine = (byte[])selected.firstElement(),
                        lastLine = (byte[])selected.lastElement();

                // both ends in the same node

                if (sameNode(cell, target))
                {
                    if (cell == selEnd)
                        other = selStart;
                    else if (cell == selStart)
                        other = selEnd;

                    // When the other mark's offset is smaller, this mark is the later one, so
                    // moving it past its own position grows the selection.
                    if (cellOffset(other) < cellOffset(cell))
                    {
                        if (isBefore(t, cell, target))
                        {
                            Screen.getScreen().showStatus(Strings.get(455));
                            return;
                        }
                    }

                    else if (isBefore(t, target, cell))
                    {
                        Screen.getScreen().showStatus(Strings.get(455));
                        return;
                    }
                    
                }

                // check against first or last node

                else if (cellData == firstLine && isBefore(t, target, cell))
                {
                    // This is the mark in the first selected node, and moving it before itself
                    // would extend the front.
                    Screen.getScreen().showStatus(Strings.get(455));
                    return;
                }

                else if (cellData == lastLine && isBefore(t, cell, target))
                {
                    Screen.getScreen().showStatus(Strings.get(455));
                    return;
                }

                else
                    overflow = false;
            }

            //#endregion

            if (isEmptyCell(target))
            {
                // scroll by the pointer movement

                t.scrollBy(0, y - y2);
                // Scrolling by y - y2 follows the finger: dragging up by 12 px gives -12.
                dragging = false;
                return;
            }

            else if (sameRange(cell, target))
            {
                // tall node: scroll by an eighth of the height

                if (LayoutNode.unpackLow20(Document.getNodeData(cellNode(cell), cellNodeIndex(cell)), 5) >= t.height)
                    t.scrollBy(0, y - y2 < 0 ? -(t.height >>> 3) : t.height >>> 3);
                
                // On a node at least as tall as the view, the mark cannot move within it, so the
                // page moves an eighth of the height in the drag direction instead.
                return;
            }

            scrollToCell(t, target);
            assignCell(cell, target);
        }
        catch (Exception e) {}
    }

    /**
     * @param t
     * @param x
     * @param y
     * @return
     */
    private static Object[] nearestCell(Document t, int x, int y)
    {
        // find text cell closest to the point

        LayoutNode[] node = new LayoutNode[1];
        // Searches a 3 px band at the pointer's y across the full width. Every offset of every
        // matching element in the band is tried, and the cell whose caret is closest by squared
        // distance wins. Returns null when the band holds no match.
        int[] nodeIndex = new int[1];

        node[0] = t.root;
        nodeIndex[0] = -1;

        byte[] nodeData = null;
        int[] range = new int[] { 0, y, t.width, 3};
        Object[] best = null, cell = null;
        int shortest = Integer.MAX_VALUE, m = shortest;

        do
        {
            if ((nodeData = t.controller.findElement(t.root, -291045125096594695L, range, node, nodeIndex, 1)) == null)
                break;
            
            // The first match seeds best at offset -1 and creates the reusable probe cell, so a
            // band with matches never returns null.
            if (cell == null)
            {
                setCell(best = newCell(), node[0], nodeIndex[0], -1);
                cell = newCell();
            }

            LayoutNode layout = node[0];
            int index = nodeIndex[0], lastOffset = 0;

            cell[0] = layout;
            setCellNodeIndex(cell, index);

            if (nodeData[0] == 0)
                lastOffset = LayoutNode.getTextChars(nodeData, t).length - 1;
            
            for (int k = -1; k <= lastOffset; k++)
            {
                setCellOffset(cell, k);

                int[] rect = computeRect(cell, t);
    
                // For example, with the point at (100, 50) and a caret at (96, 48), the distance
                // is 16 + 4 = 20. Only a strictly smaller value replaces best, so ties keep the
                // earlier cell.
                if ((m = Math.abs((rect[0] - x) * (rect[0] - x) + (rect[1] - y) * (rect[1] - y))) < shortest)
                {
                    shortest = m;
                    assignCell(best, cell);
                }
            }            
        }
        while (nodeData != null);

        return best;
    }

    //#endregion

    private boolean isOverlapping(Object[] cell, Document t, int x, int y)
    {
        // The hit boxes are (2*markWidth+1) × (2*markHeight+1) and start markWidth+1 px left of
        // the caret. With 16 px marks, the start box begins 25 px above the cell top, and the end
        // box begins 9 px above the cell bottom. Both use the mark sizes, not the dot sizes.
        int[] rect = computeRect(cell, t);
    
        if (cell == selStart)
        {
            // mark above the start cell
            
            return StringUtil.rectContains(x, y, rect[0] - markWidth - 1, rect[1] - markHeight * 3 / 2 - 1, (markWidth << 1) + 1, (markHeight << 1) + 1);
        }

        // mark below the end cell

        return StringUtil.rectContains(x, y, rect[0] - markWidth - 1, rect[1] + rect[2] - markHeight / 2 - 1, (markWidth << 1) + 1, (markHeight << 1) + 1);
    }

    private static int firstByte(Object[] cell)
    {
        // Gives the type byte of the cell's node. rebuildSelection uses it to build its type mask.
        return Document.getNodeData(cellNode(cell), cellNodeIndex(cell))[0];
    }

    private int[] cellRectFor(Document t, Object[] cell, boolean isStart)
    {
        int[] rect = new int[4];
        int[] cellRect = computeRect(cell, t);

        // Builds the repaint rectangle {x, y, w, h} for a mark, centred on the caret. The start
        // includes the mark above, the end the dot below. For example, a start caret at (100, 40)
        // with height 20 and a 16×16 mark gives x 92, y 24, w 18, h 36.
        rect[0] = cellRect[0] - ((isStart ? markWidth : dotWidth) >> 1);

        rect[1] = cellRect[1] - (isStart ? markHeight : 0);
        rect[2] = isStart ? markWidth : dotWidth;
        rect[2] += 2;
        rect[3] = cellRect[2] + (isStart ? markHeight : dotHeight);

        return rect;
    }

    /**
     * Open the action menu for the selection.
     */
    private void openActionMenu()
    {
        // The menu opens only for a selection that is both listed and non-empty.
        if (selected != null && selected.size() > 0 && selLength > 0)
            screen.activeWindow().showMenu(screen.activeWindow().getDocument(), -1, -1, menu);
    }

    //#region public

    public static TextSelection getInstance()
    {
        return instance;
    }

    public final void setup()
    {
        // The session starts first, through cmdId 0. maxLength is then set from the screen limit,
        // capped at 2048 characters on devices flagged by DeviceProfile.
        handleAction(-1, 0, 0);

        int limit = Screen.selectionLimit();

        maxLength = DeviceProfile.limitsSelectedText() ? Math.min(2048, limit) : limit;
    }

    public final void release()
    {
        // Cancelling through cmdId 1 runs resetAll. Clearing dragging and notifying then lets a
        // waiting runScrollLoop wake, see state NONE and leave its loop.
        if (isActive())
            handleAction(-1, 0, 1);

        dragging = false;  

        if (waiting)
        {
            synchronized (this)
            {
                notify();
            }
        }
    }

    /**
     * Get character offset of cell.
     * @param cell
     * @return
     */
    private static int cellOffset(Object[] cell)
    {
        // Both offset and node index read as -1 for a missing cell or a cleared int[], the same
        // value as "before the first character".
        if (cell == null || cell[1] == null)
            return -1;

        return ((int[])cell[1])[1];
    }

    /**
     * Get node index of cell.
     * @param cell
     * @return
     */
    private static int cellNodeIndex(Object[] cell)
    {
        if (cell == null || cell[1] == null)
            return -1;

        return ((int[])cell[1])[0];
    }

    /**
     * Get layout node of cell.
     * @param cell
     * @return
     */
    private static LayoutNode cellNode(Object[] cell)
    {
        if (cell == null)
            return null;

        return (LayoutNode)cell[0];
    }

    public final boolean isActive()
    {
        if (state != NONE)
            return true;

        return false;
    }

    public final boolean onKey(ScreenWindow w, int keyCode, int keyAction)
    {
        // Outside a session no key is taken. Inside one, every key returns true, including keys
        // that neither branch handles.
        if (w == null || !isActive())
            return false;

        // While the window's action button has type 1, move and action keys go to the window
        // instead of moving marks.
        final boolean popupCommand = w.actionButton != null && w.actionButton.type == 1;

        // Key codes -6 and -7 are always handed to the window, along with every key while the
        // type-1 action button is shown.
        if (!popupCommand && (keyAction == Canvas.UP || keyAction == Canvas.LEFT || keyAction == Canvas.DOWN || keyAction == Canvas.RIGHT || keyAction == Canvas.KEY_NUM2 || keyAction == Canvas.KEY_NUM4 || keyAction == Canvas.KEY_NUM8 || keyAction == Canvas.KEY_NUM6 || keyAction == Canvas.KEY_NUM5 || keyAction == Canvas.FIRE))
            handleAction(1, keyAction, -1);
        
        else if (popupCommand || keyAction == -6 || keyAction == -7)
            w.dispatchEvent(keyAction, keyCode, new int[] { 0 });

        return true;
    }

    public final void onClick(int x, int y)
    {
        // A click passes its own y as finalY, since there is no drag distance.
        handlePointer(2, x, y, y);
    }

    public final boolean onDrag(int x, int y, int y0, int finalY)
    {
        // finalY reaches moveMarkTo as the earlier y, so an empty target scrolls by y - finalY.
        return handlePointer(3, x, y, finalY);
    }

    public final void clearFlagsPublic()
    {
        // Clears the mark-hit flags, so a following drag in END or MOVE_START returns false until
        // a press hits a mark again.
        startFound = endFound = busy = false;
    }

    public final String getSelectedText()
    {
        if (!isActive())
            return null;

        return buildText();
    }

    /**
     * Collect the text between start and end cells.
     * @return
     */
    private String buildText()
    {
        // Returns null when both marks share a position. Otherwise the text comes from the single
        // node or from the walk stored in `selected`.
        Document t = screen.activeWindow().getDocument();
        String s = null;
        StringBuffer buffer = new StringBuffer();

        if (!sameRange(selStart, selEnd))
        {
            if (sameNode(selStart, selEnd))
            {
                byte[] nodeData = Document.getNodeData(cellNode(selStart), cellNodeIndex(selStart));
                // Offsets name the character before the range. For example, with offsets 2 and 7,
                // from is 3 and to is 7, so indexes 3 to 7 are appended.
                int from = Math.min(cellOffset(selStart), cellOffset(selEnd)) + 1;
                int to = Math.max(cellOffset(selStart), cellOffset(selEnd));

                buffer.append(LayoutNode.getTextChars(nodeData, t), from, to - from + 1);
                s = buffer.toString();
            }
            else if (selected != null && selected.size() > 0)
            {
                for (int i = 0; i < selected.size(); i++)
                {
                    byte[] nodeData = (byte[])selected.elementAt(i);

                    // Type 30 entries become spaces and break types become newlines. Other
                    // non-text types add nothing.
                    if (nodeData[0] == 30)
                        buffer.append(' ');

                    else if (nodeData[0] != 2 && nodeData[0] != 1 && nodeData[0] != 12 && nodeData[0] != 20 && nodeData[0] != 19 && nodeData[0] != 21)
                    {
                        if (nodeData[0] == 0)
                        {
                            char[] chars = LayoutNode.getTextChars(nodeData, t);
                            int from, to;

                            // first node: text after the mark

                            if (i == 0)
                            {
                                // The first text entry contributes the text after whichever mark
                                // sits in it. The last contributes text up to and including its
                                // mark, and entries between them contribute all their text.
                                from = cellOffset(matchesBytes(selStart, nodeData) ? selStart : selEnd) + 1;
                                to = chars.length - 1;
                            }

                            // last node: text up to the mark

                            else if (i == selected.size() - 1)
                            {
                                from = 0;
                                to = cellOffset(matchesBytes(selStart, nodeData) ? selStart : selEnd);
                            }

                            else
                            {
                                from = 0;
                                to = chars.length - 1;
                            }

                            buffer.append(chars, from, to - from + 1);
                        }
                    }

                    else
                        buffer.append('\n');
                }

                // The multi-node result is trimmed, so breaks at either end leave no blank lines.
                // The single-node branch is not trimmed.
                s = buffer.toString().trim();
            }
        }

        return s;
    }

    /**
     * Get length of selected text.
     * @return
     */
    private int getSelectionLength()
    {
        // selLength may be stale after the session ends, so 0 is reported when inactive.
        if (isActive())
            return selLength;

        return 0;
    }

    private static boolean sameRange(Object[] first, Object[] second)
    {
        // Two null cells do not compare equal here. A null cell never matches any cell.
        if (first != null && second != null
            && cellNode(first) == cellNode(second)
            && cellNodeIndex(first) == cellNodeIndex(second)
            && cellOffset(first) == cellOffset(second))
            return true;
        
        return false;
    }

    public final void beginInput()
    {
        // While busy is set, a new session opens without placing a start. Each handled event
        // clears it again.
        busy = true;
    }

    public final void endInput()
    {
        busy = false;
    }

    public final boolean isInputActive()
    {
        return busy;
    }

    // #region drawing to canvas

    public final void collectRects(Vector rects)
    {
        // Adds the screen areas that must repaint for the marks, using the positions from the last
        // paint together with the current ones.
        if (rects == null || !isActive())
            return;

        Document t = screen.activeWindow().getDocument();

        switch (state)
        {
            case START:

                if (!isEmptyCell(startCells))
                {
                    int[] rect = cellRectFor(t, startCells, true);
                    
                    // grow by one pixel on each side

                    rect[0]--;
                    // In START, only the start mark's rectangle is reported, grown one pixel on
                    // each side.
                    rect[1]--;
                    rect[2] += 2;
                    rect[3] += 2;

                    rects.addElement(rect);
                    return;
                }

                break;

            case END:
            case MOVE_START:

                if (!isEmptyCell(endCells))
                {
                    // In END the end mark moves, and in MOVE_START the start mark moves. The band
                    // spans the painted position and the current position of the moving mark.
                    boolean movingStart = MOVE_START == state;

                    // old and new position of the moving mark

                    int[] selectionRect = cellRectFor(t, movingStart ? startCells : endCells, movingStart),
                        currentRect = cellRectFor(t, movingStart ? selStart : selEnd, movingStart), band = new int[4];
                    
                    // full-width band covering both positions

                    band[0] = 0;
                    // For example, a painted rect at y 100 with height 36 and a current rect at y
                    // 140 with height 36 give a band from y 100 with height 76, across the full
                    // width.
                    band[1] = Math.min(selectionRect[1], currentRect[1]);
                    band[2] = t.width;
                    band[3] = Math.max(selectionRect[1] + selectionRect[3], currentRect[1] + currentRect[3]) - band[1];

                    rects.addElement(band);
                    
                    // the other mark

                    rects.addElement(cellRectFor(t, movingStart ? endCells : startCells, !movingStart));
                }

                break;
        }
    }

    public final String readVisibleText()
    {
        Document t = screen.activeWindow().getDocument();

        // The visible text is read through the selection machinery over the viewport rectangle.
        return readRange(t, new int[] { t.left, t.top, t.width, t.height });
    }

    public final String readPageText()
    {
        Document t = screen.activeWindow().getDocument();

        // The whole page is read using the document's initial width and base height as the range.
        return readRange(t, new int[] { 0, 0, t.initialWidth, t.baseHeight });
    }

    private String readRange(Document t, int[] range)
    {
        String s = null;
        Object[] cell = null;

        // This reuses selStart, selEnd and `selected`, and ends by calling clear(). Any open
        // selection is discarded, but the window's commands are not restored as resetAll would.
        reset();

        if (!isEmptyCell(cell = findCell(t, range, 1)))
        {
            assignCell(selStart, cell);
            
            // The start is the first matching cell in range, walking forward, and the end is the
            // last, walking backward.
            if (!isEmptyCell(cell = findCell(t, range, -1)))
            {
                assignCell(selEnd, cell);
                rebuildSelection(t);
                s = buildText();
            }
        }

        clear();

        return s;
    }

    public final boolean onButton(SoftKey cmd)
    {
        if (!isActive())
            return false;

        // The menu button acts like pressing key 5. In START, that fixes the start and moves on to
        // END.
        if (menuButton == cmd)
            handleAction(1, Canvas.KEY_NUM5, -1);
        
        else if (actionButton == cmd)
        {
            // The action key is sent first and the menu is opened afterwards.
            handleAction(1, Canvas.KEY_NUM5, -1);
            openActionMenu();
        }

        else if (closeButton == cmd)
        {
            handleAction(-1, 0, 1);
            // After cancelling, a scroll loop blocked in wait() is woken so it sees state NONE.
            if (waiting)
            {
                synchronized (this)
                {
                    notify();
                }
            }
        }

        return true;
    }

    public final boolean containsLine(byte[] line)
    {
        if (!isActive() || selected == null)
            return false;

        int count = 0;

        if ((count = selected.size()) == 0)
            return false;

        try
        {
            for (int i = 0; i < count; i++)
            {
                // Compares by identity, matching the arrays stored in `selected`. Any exception
                // during the scan gives false.
                if (line == selected.elementAt(i))
                    return true;
            }
        }
        catch (Exception e) {}

        return false;
    }

    public final boolean paintCursors(Painter p, Document t)
    {
        if (!isActive())
            return false;

        // paint cursor at offset

        int color = SettingsStore.isNightMode() ? 1477317 : 40167;

        // Painting records the current marks as the last painted positions. rebuildSelection
        // compares against these copies to detect a move, and collectRects uses them to find the
        // old area.
        assignCell(startCells, selStart);
        assignCell(endCells, selEnd);

        int[] rect = computeRect(startCells, t),
            endRect = null;

        p.saveState();

        p.setColor(color);

        if (rect != null)
        {
            // start cursor with mark above

            int right = Math.min(rect[0], t.width - 2);
            // The caret bar is 2 px wide and clamped to t.width - 2, so a caret at the right edge
            // stays visible.
            p.fillRect(right, rect[1], 2, rect[2]);
            
            Image icon = null;

            // The start icon is anchored by its bottom centre on the caret top, so it sits above
            // the text. The end icon is anchored by its top centre at the caret bottom.
            if ((icon = SettingsStore.getIcon(53)) != null)
                p.drawImage(icon, right + 1, rect[1], Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        if ((endRect = computeRect(endCells, t)) != null)
        {
            // end cursor with mark below

            int right = Math.min(endRect[0], t.width - 2);
            p.fillRect(right, endRect[1], 2, endRect[2]);
            
            Image icon = null;

            if ((icon = SettingsStore.getIcon(53)) != null)
                p.drawImage(icon, right + 1, endRect[1] + endRect[2], Graphics.TOP | Graphics.HCENTER);
        }

        // restoreState undoes the colour change from saveState, so later painting keeps its own
        // settings.
        p.restoreState();

        return true;
    }

    public final int[] getRangeFor(byte[] line)
    {
        // Returns {from, to} with the end exclusive, giving the characters of one selected line to
        // highlight. It expects a non-empty `selected`.
        Document t = screen.activeWindow().getDocument();

        int startOffset = cellOffset(selStart), endOffset = cellOffset(selEnd);
        byte[] firstLine = (byte[])selected.elementAt(0), lastLine = (byte[])selected.elementAt(selected.size() - 1);
                
        // single node

        if (sameNode(selStart, selEnd))
        {
            // offsets point at the character before the range

            if (startOffset < endOffset)
                return new int[] { startOffset + 1, endOffset + 1 };
            
            // For example, offsets 7 and 2 give {3, 8}, the same characters that buildText
            // returns.
            return new int[] { endOffset + 1, startOffset + 1 };
        }

        // first node: from the mark to the end

        else if (line == firstLine)
        {
            char[] chars = LayoutNode.getTextChars(line, t);
            endOffset = cellOffset(matchesBytes(selStart, line) ? selStart : selEnd);

            int length = chars.length;

            // A mark on the last character leaves nothing after it. The check returns an empty
            // range at the end when the offset is at or past the length.
            if (endOffset + 1 > chars.length)
                return new int[] { length, length };

            return new int[] { endOffset + 1, length };
        }

        // last node: from the beginning to the mark

        else if (line == lastLine)
        {
            LayoutNode.getTextChars(line, t);
            // The last line is highlighted from its start through the character at the mark.
            endOffset = cellOffset(matchesBytes(selStart, line) ? selStart : selEnd);
            return new int[] { 0, endOffset + 1 };
        }

        char[] chars = LayoutNode.getTextChars(line, t);

        // entire line

        return new int[] { 0, chars.length };
    }

    public final String takeSelectedText()
    {
        // Reads the text before release() ends the session, since getSelectedText returns null
        // once inactive.
        String str = getSelectedText();
        release();

        return str;
    }

    /**
     * Return true if focused document has a text cell.
     * @return
     */
    public final boolean canSelectText()
    {
        ScreenWindow window = screen.activeWindow();
        Document t = window.getDocument();

        // Window lists, documents with an overview, and documents not yet laid out never allow
        // selection.
        if (window.isWindowList() || t.hasOverview() || !t.isLaidOut())
            return false;
    
        // look for a text cell

        LayoutNode[] node = new LayoutNode[1];
        int[] nodeIndex = new int[1];
        node[0] = t.root;
        nodeIndex[0] = -1;

        // Selection is possible as soon as any element matches the same type mask that findCell
        // and nearestCell use.
        return t.controller.findElement(t.root, -291045125096594695L, null, node, nodeIndex, 1) != null;
    }

    // #region painting text

    /**
     * Build the characters around the cell and the range to highlight.
     */
    private Object[] buildRow(Document t, Object[] cell)
    {
        // Builds the magnifier view used by paintText: four characters around the mark, plus the
        // index range to highlight. Indexes 0 to 3 hold offset-1 to offset+2, so the cursor falls
        // between index 1, the character at the offset, and index 2.
        char[] chars = new char[4];
        int[] range = new int[2];
        byte[] nodeData = Document.getNodeData(cellNode(cell), cellNodeIndex(cell));
        int centerIndex = cellOffset(cell);

        // For a non-text node, chars stays all '\0' and range stays {0, 0}. paintText draws
        // nothing for '\0', so the field shows only the cursor.
        if (nodeData[0] == 0)
        {
            boolean foundMatch = false;
            byte[] start = (byte[])selected.firstElement(), end = (byte[])selected.lastElement();
            char[] nodeChars = LayoutNode.getTextChars(nodeData, t);
            // textRadius is min(2, length). For example, a one-character node copies one
            // character.
            int textRadius = nodeChars.length > 2 ? 2 : nodeChars.length;

            // The local shadows the field with the same value while the session is active.
            int selLength = getSelectionLength();

            // before first character

            if (centerIndex == -1)
            {
                // Before the first character, up to two characters go to the right of the cursor.
                // They are highlighted only when this node opens the selection.
                System.arraycopy(nodeChars, 0, chars, 2, textRadius);

                if (start == nodeData)
                {
                    range[0] = 2;
                    range[1] = chars.length - 1;
                }

                else if (end == nodeData)
                    range[0] = range[1] = -1;
            }

            // after last character

            else if (centerIndex == nodeChars.length - 1)
            {
                // On the last character, the final textRadius characters end at index 1, left of
                // the cursor. They are highlighted only when this node closes the selection.
                System.arraycopy(nodeChars, nodeChars.length - textRadius, chars, 2 - textRadius, textRadius);

                if (start == nodeData)
                    range[0] = range[1] = -1;
                else if (end == nodeData)
                {
                    range[0] = 2 - textRadius;
                    range[1] = 1;
                }
            }

            else
            {
                int partFirst = 0, partLast = 0;
                byte[][] parts = null;

                // find the line part holding the offset
                
                int partsIndex = LayoutNode.readField(nodeData, Document.textLayout, 1);

                // The line part holding the offset bounds the copy, so characters from a
                // neighbouring wrapped line show as blanks.
                if (partsIndex != -1)
                    parts = (byte[][])t.byteArrays.elementAt(partsIndex);

                if (parts != null)
                {
                    int partStart = 0;

                    for (int k = 0; k < parts.length; k++)
                    {
                        int cellEnd = Document.getShort(parts[k], 9);

                        if (centerIndex >= partStart && centerIndex < cellEnd)
                        {
                            partFirst = partStart;
                            partLast = cellEnd - 1;

                            break;
                        }

                        partStart = cellEnd;
                    }
                }
                else
                {
                    partFirst = 0;
                    partLast = nodeChars.length - 1;
                }

                // copy text

                for (int k = -1; k <= 2; k++)
                {
                    int charIndex = centerIndex + k;

                    // For example, "abcdef" at offset 2 gives "bcde", with the cursor between 'c'
                    // and 'd'.
                    if (charIndex >= partFirst && charIndex <= partLast)
                        chars[k + 1] = nodeChars[charIndex];
                    else
                        chars[k + 1] = '\0';
                }

                int startOffset = cellOffset(selStart),
                    endOffset = cellOffset(selEnd);

                // start and end in same node

                if (sameNode(selStart, selEnd) && (startOffset >= partFirst && startOffset <= partLast) && (endOffset >= partFirst && endOffset <= partLast))
                {
                    // When both marks fall in this part, the mark with the larger offset
                    // highlights to its left and the other to its right. With fewer than two
                    // selected characters, the highlight narrows to one cell.
                    if (cell == (startOffset > endOffset ? selStart : selEnd))
                    {
                        range[0] = selLength < 2 ? selLength : 0;
                        range[1] = textRadius - 1;
                    }
                    else
                    {
                        range[0] = 2;
                        range[1] = selLength < 2 ? 2 : 3;
                    }

                    foundMatch = true;
                }

                else if (start == nodeData)
                {
                    range[0] = textRadius;
                    range[1] = textRadius + 1;
                }
                    
                else if (end == nodeData)
                {
                    range[0] = 0;
                    range[1] = textRadius - 1;
                }
            }

            // {-1, -1} matches no index in paintText's loop, so marks in the same position
            // highlight nothing.
            if (sameRange(selStart, selEnd))
                range[0] = range[1] = -1;
            
            else if (sameNode(selStart, selEnd) && !foundMatch)
            {
                // mark with the larger offset

                if (cell == (cellOffset(selStart) > cellOffset(selEnd) ? selStart : selEnd))
                {
                    // This is the case where both marks share a node but the earlier check did not
                    // match, because one mark lies in another line part. It uses the same
                    // left/right rule with textRadius.
                    if (selLength < 2)
                        range[0] = range[1] = textRadius - 1;
                    else
                    {
                        range[0] = 0;
                        range[1] = textRadius - 1;
                    }
                }

                else
                {
                    if (selLength < 2)
                        range[0] = range[1] = textRadius;
                    else
                    {
                        range[0] = textRadius;
                        range[1] = textRadius + 1;
                    }
                }
            }
        }

        return new Object[] { chars, range };
    }

    /**
     * Show characters around the moving mark and the selection length.
     * @param p
     * @param t
     * @param clipY
     * @param clipWidth
     * @param clipHeight
     * @return
     */
    public final boolean paintText(Painter p, Document t, int clipY, int clipWidth, int clipHeight)
    {
        // Only END and MOVE_START draw the magnifier. START returns true without drawing, and an
        // inactive session returns false.
        if (!isActive())
            return false;

        if (state == END || state == MOVE_START)
        {
            if (selected.size() == 0)
                return false;

            Object[] pair = null;

            // The magnifier follows the moving mark: the end in END, the start in MOVE_START.
            int[] range = (int[])(pair = state == END ? buildRow(t, selEnd) : buildRow(t, selStart))[1];
            char[] chars = (char[])pair[0];
                        
            int textColor = SettingsStore.colorTable[141];

            int markFieldBgColor = Screen.highlightColor;

            // cursor | selected text | selected background
            int cursorColor = 0, selTextColor = 0, selBgColor = 0;

            // The three colours follow night mode. The numeric values are used as given.
            if (SettingsStore.isNightMode())
            {
                cursorColor = 1477317;
                selTextColor = 1797306;
                selBgColor = 405590;
            }
            else
            {
                cursorColor = 1392344;
                selTextColor = 674484;
                selBgColor = 11388159;
            }

            // The origin is reset so the strip draws in clip coordinates. It is restored at the
            // end, together with the clip.
            int oldY = p.offsetY, oldX = p.offsetX;
            p.setOrigin(0, 0);
            
            p.saveClip();
            p.setClipRect(0, clipY, clipWidth, clipHeight);

            // For example, with a character width of 8, left is 12, the field is 36 px wide and
            // the midpoint is 30.
            int fontWidth = StringUtil.charWidth(Screen.fontFace), fontHeight = StringUtil.fontHeight(Screen.fontFace);
            // `clipHeight - fontHeight >> 1` parses as (clipHeight - fontHeight) >> 1. For
            // example, 30 and 16 give y 7, which centres the field vertically.
            int left = fontWidth + 4;
            
            // top of text field

            int y = clipHeight - fontHeight >> 1;

            // width of text field

            int fieldWidth = (fontWidth << 2) + 4;

            p.setColor(markFieldBgColor);
            p.drawFrame(left, y - 1, fieldWidth + 2, fontHeight + 2);
            p.fillRect(left + 1, y, fieldWidth + 1, fontHeight);

            int midpoint = left + (fieldWidth >> 1);

            // show cursor as vertical bar

            p.setColor(cursorColor);
            p.fillRect(midpoint, y, 2, fontHeight);
            
            // offset is 2, so indexes 0 and 1 draw left of the cursor and 2 and 3 to its right.
            int count = chars.length, offset = count >> 1;
            p.setFontFace(Screen.fontFace);

            // Index 0 starts at midpoint minus the width of the first two characters minus 1, and
            // index 1 follows after the width of chars[0]. Index 2 starts 3 px right of the
            // midpoint, and index 3 follows after the width of chars[2].
            for (int i = 0; i < count; i++)
            {
                // characters left and right of the cursor

                if (i < offset)
                    left = midpoint - StringUtil.measureChars(Screen.fontFace, chars, 0, offset) - 1 + StringUtil.measureChars(Screen.fontFace, chars, 0, i % 2);

                else
                {
                    if (i == offset)
                        left = midpoint + 3;

                    left += StringUtil.measureChars(Screen.fontFace, chars, 2, i % 2);
                }

                // selected character

                if (i >= range[0] && i <= range[1] && chars[i] != '\0')
                {
                    // Highlighted characters get the selection colours. '\0' entries are skipped
                    // in both branches.
                    int charWidth = StringUtil.glyphWidth(Screen.fontFace, chars[i]);

                    p.setColor(selBgColor);
                    p.fillRect(left, y, charWidth, fontHeight);

                    p.setColor(selTextColor);
                    p.drawChar(chars[i], left, y);
                }

                // other character
                else if (chars[i] != '\0')
                {
                    int charWidth = StringUtil.glyphWidth(Screen.fontFace, chars[i]);
                    p.setColor(markFieldBgColor);
                    p.fillRect(left, y, charWidth, fontHeight);

                    p.setColor(textColor);
                    p.drawChar(chars[i], left, y);
                }
            }

            // selection length label at the right

            int right = Screen.screenWidth - (fontWidth << 1);
            // The label is four widths of the '8' glyph plus 10 px wide, and ends two character
            // widths before the screen edge.
            int labelWidth = ((StringUtil.glyphWidth(Screen.fontFace, '8')) << 2) + 10;
            int x1 = right - labelWidth;

            p.setColor(SettingsStore.colorTable[4]);
            // The count comes from getSelectionLength, so it is 0 when the session is inactive.
            p.drawTextAligned(String.valueOf(getSelectionLength()), x1 - 1, 0, labelWidth, clipHeight, 2, 2);

            p.restoreClip();

            // back to original settings

            p.setOrigin(oldX, oldY);
        }
        
        return true;
    }

    //#endregion

    /**
     * Check if pointer is in the bottom scroll zone.
     * @return
     */
    private static boolean inBottomEdge()
    {
        // Each edge zone spans the full screen width and a fifth of the content height. For
        // example, a content height of 300 gives zones 60 px tall at the top and bottom.
        return StringUtil.rectContains(touchX, touchY, 0, Screen.contentHeight - edgeMargin, Screen.screenWidth, edgeMargin);
    }

    /**
     * Check if pointer is in the top scroll zone.
     * @return
     */
    private static boolean inTopEdge()
    {
        return StringUtil.rectContains(touchX, touchY, 0, 0, Screen.screenWidth, edgeMargin);
    }

    /**
     * Scroll display per timed event.
     */
    public final void runScrollLoop()
    {
        // The loop runs until the selection ends or overflows. t is captured once, so every step
        // scrolls the document that was active when the loop started.
        Document t = screen.activeWindow().getDocument();

        while (!overflow && state != NONE)
        {
            if (dragging == false)
            {
                // wait until dragging resumes or the selection ends (the UI thread sets either, then notifies)

                try
                {
                    // waiting is set, and the condition is checked again, while holding the
                    // monitor that the notifiers also take. A notify sent between the outer check
                    // and wait() therefore cannot be missed.
                    synchronized (this) {
                        waiting = true;

                        if (!dragging && state != NONE)
                            wait();
                    }
                }
                catch (Exception e) {}
            }
            
            else if (inTopEdge())
            {
                // Inside a top or bottom zone, one step of scrollStep px is posted. Elsewhere,
                // while dragging, the loop only sleeps.
                stepScroll(t, -scrollStep);

                screen.markRepaint();
            }
            else if (inBottomEdge())
            {
                stepScroll(t, scrollStep);

                screen.markRepaint();
            }
            
            // The sleep limits scrolling to one step per 150 ms, which is about six to seven steps
            // a second.
            StringUtil.sleep(150L);
        }

    }

    /** One step of the edge scroll by dy, on the UI thread, between its pointer events and paints. */
    private void stepScroll(final Document t, final int dy)
    {
        screen.display.callSerially(new Runnable() {
            public void run() {
                // The selection may have ended between posting and running, so the step is dropped
                // once the state is NONE.
                if (state != NONE) {
                    // Passing pointerY as y2 makes an empty target scroll by exactly dy. For
                    // example, pointerY 280 with a step of 16 moves the mark toward y 296.
                    moveMarkTo(t, dragCells, pointerX, pointerY + dy, pointerY);
                    updateSelection(t);
                    // Advancing pointerY lets the next step continue from the new position instead
                    // of repeating the same one.
                    pointerY += dy;
                }
            }
        });
    }

    /**
     * Reset flag.
     */
    public final void stopScroll()
    {
        dragging = false;
    }
    
    //#endregion

    // #region add remove and refresh | scrolling

    private void extendSelection(Object[] cell, Document t, int x, int y, int scrollY)
    {
        // The first test compares pointerY with the document's base height and the top margin. The
        // second tests touchX/touchY against the screen edge zones. Either way, the mark moves
        // directly when edge scrolling does not apply.
        if (pointerY > t.baseHeight - edgeMargin || pointerY < edgeMargin)
        {
            // move directly to the pointer

            dragging = false;
            moveMarkTo(t, cell, x, y, scrollY);
            updateSelection(t);

            return;
        }
        else if (inBottomEdge() || inTopEdge())
        {
            // dragCells aliases the mark being dragged, so stepScroll moves that mark itself.
            dragging = true;
            dragCells = cell;

            // start the scroll worker or wake it up

            if (repeater == null || !repeater.isAlive())
            {
                // A new Worker is created only when none is alive. waiting is cleared before it
                // starts.
                repeater = new Worker(19, null);
                waiting = false;
                
                repeater.start();
            }

            else if (waiting)
            {
                // An idle loop is woken only when it reported waiting. Otherwise the dragging flag
                // it reads next pass resumes scrolling.
                synchronized (this)
                {
                    notify();
                }
            }
        }
        else
        {
            // A drag outside the edge zones stops edge scrolling, and the mark follows the pointer
            // directly.
            dragging = false;
            moveMarkTo(t, cell, x, y, scrollY);
            updateSelection(t);
        }
    }

    public final void copySelection()
    {
        // Taking the text ends the session before the copy view opens.
        String str = takeSelectedText();

        ScreenWindow focus = screen.getWindowByKey((byte)0);

        // The second argument is 1 when Url.isMobilePage reports the text as a mobile page, and 0
        // otherwise.
        screen.showTextToCopy(str, Url.isMobilePage(str) ? 1 : 0, 0, focus);
    }

    //#endregion
}
