/*
 * Keeps a tree of menu entries for a window and handles showing them, drawing them, pointer and
 * key navigation, and deciding which entries are enabled. Entries are Nodes linked into circular,
 * doubly linked sibling rings under a hidden root. show saves the window's soft keys and evaluates
 * the top level. paint (a grid) or paintPath (cascading popups) stores each drawn entry's
 * rectangle in its Node, and handleEvent hit-tests against those rectangles before passing actions
 * to keyPressed. The shared field current is the focused entry, selectionEmpty marks a level with
 * nothing enabled, and updateStates and updateItemState set the enabled flags by mode and by
 * command code.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * All menu state is per instance except minWidth and keyLabels, which are static and shared by
 * every Menu.
 */
public final class Menu {
	/**
	 * All entries added to this menu.
	 */
	private Vector items = null;

	/**
	 * the canvas which is using this menu (owner)
	 */
	private Screen screen = null;

	/**
	 * The window the menu is currently shown for.
	 */
	private ScreenWindow navigator = null;

	/**
	 * The command displayed at 'Softkey 1' before the menu was shown.
	 * It is used to restore the commands of the window after the menu
	 * is closed.
	 */
	public SoftKey savedLeftCommand = null;

	/**
	 * The command displayed at 'Softkey 2' before the menu was shown.
	 * It is used to restore the commands of the window after the menu
	 * is closed.
	 */
	public SoftKey savedRightCommand = null;

	/**
	 * Stands for '0-9, *, #'.
	 */
	private static String keyLabels = "0123456789*#";
	
	/**
	 * The mode in which this menu is being run. It decides how entries are labelled
	 * and which of them are enabled.
	 */
	private byte mode = 0;
	
	/**
	 * 0 while the menu is closed, 1 while it is open.
	 */
	public byte state = 0;

	/**
	 * Root element of all menus present in this menu, this is included for conveinience of traversing a menu system
	 * 
	 * This BookmarkEntry is not included as part of the <code>items</code>
	 */
	private Node root = null;

	/**
	 * The entry that has been selected.
	 */
	private Node current = null;

	/**
	 * True when no entry of the current level is enabled.
	 */
	private boolean selectionEmpty = false;

	//state variables for paint/handle event.
	/**
	 * The initial 'x' of the submenu menu. 
	 */
	public int savedX = -1;
	/**
	 * The initial 'y' of the submenu menu. 
	 */
	public int savedY = -1;
	/**
	 * The 'x' of the submenu menu currently being echoed. 
	 */
	private int cursorX = -1;
	/**
	 * The 'y' of the submenu menu currently being echoed. 
	 */
	private int cursorY = -1;
	/**
	 * Whether a shortcut tip may still be shown.
	 */
	private boolean shortcutsEnabled = true;
	
	/**
	 * This is the lower bound on popup width. drawPopup overwrites it with three character widths
	 * of the current font on every call, so 60 holds only until the first popup is drawn.
	 */
	public static int minWidth = 60;

	/**
	 * Defaults to room for 40 entries and mode 0, a mode in which updateItemState decides
	 * enablement and shortcut keys are drawn.
	 */
	public Menu(Screen s) {
		this(40, 0, s);
	}
	
	/**
	 * The trailing byte is never read and only tells this overload apart. The mode is narrowed to
	 * a byte, so callers must pass values in -128..127, including the negative modes that
	 * keyPressed and selectCurrent send to runModuleCommand.
	 */
	public Menu(int capacity, int mode, Screen s, byte dummy) {
		this.items = new Vector(capacity);
		this.root = new Node();	
		this.screen = s;
		this.mode = (byte) mode;
		// The root is never added to items and is never drawn or focused: going up to it closes
		// the menu, and paintPath stops below it.
		this.root.label = "root";
	}
	
	public Menu(int capacity, int mode, Screen s) {
		this(capacity, mode, s, (byte) 0);
	}
	
	/**
	 * Implements adding a MenuItem to the end of the linked list.
	 * @param label
	 *            the 'caption' of the MenuItem
	 * @param code
	 *            the identifier of the MenuItem
	 * @param parent
	 *            the parent MenuItem of this MenuItem
	 */
	public final Node addItem(String label, byte code, Node parent) {
		// Passes an id of 0, so entries added this way have no distinct id for mode -125, where
		// the id is what openItem, activateItem and Shortcuts.commandOf receive.
		return this.addItem(label, 0, code, parent);
	}
	
	/**
	 * Adds a caption to a menu-item.
	 * 
	 * @param label What is to be displayed as the Menu-item
	 * @param iconIndex the id stored in the entry
	 * @param code the identifier of the entry
	 * @param parent The entry that is the parent of the entry that is currently being added
	 * @return the new entry.
	 */
	public final Node addItem(String label, int iconIndex, byte code, Node parent) {
		// Builds the entry and then splices it in just before the parent's first child, which in a
		// circular ring is the tail position, so siblings keep their insertion order.
		Node entry = null;
			entry = new Node();
			entry.label = label;
			entry.id = (short) iconIndex;
			entry.code = code;
			// A null parent means a top-level entry, hung under the hidden root.
			if (parent == null) {
				parent = this.root;
			}
			entry.parent = parent;
			{
				// The walk finds the tail as the node whose next is the head. Example: with
				// children A and B, adding C stops at B, giving B.next = C, C.next = A, A.prev = C
				// and C.prev = B.
				if (parent.firstChild != null) {
					Node temp = parent.firstChild;
					while (true) {
						if (temp.next == temp.parent.firstChild) {
							temp.next = entry;
							parent.firstChild.prev = entry;
							entry.prev = temp;
							entry.next = parent.firstChild;
							break;
						}
						temp = temp.next;
					}
				} else {
					// A first child forms a ring of one that points to itself both ways, so the
					// do-while ring walks elsewhere never meet a null link.
					parent.firstChild = entry;
					entry.next = entry;
					entry.prev = entry;
				}
			}
			//Add this entry to the vector of all entries added to this menu item
			this.items.addElement(entry);
		// The returned Node can be passed back as parent to build nested levels.
		return entry;
	}
	
	/**
	 * Draws all items of the current level as a grid with the current one focused.
	 */
	public final void paint(Painter gc) {
		//reset
		this.resetAll();

		// Focuses the first top-level entry if nothing is focused yet. At least one entry must
		// exist, because current.parent is dereferenced below.
		if (this.current == null) {
			this.current = this.root.firstChild;
		}

		int font;
		int charWidth = StringUtil.charWidth(font = StringUtil.fontIndex(gc.getFont()));
		int textHeight = StringUtil.fontHeight(font);

		// Eight pixels of horizontal margin are kept out of the grid.
		int screenWidth = Screen.screenWidth - 8;
		
		// padding is the space above and below each label, and the loop below shrinks it until the
		// grid fits.
		int padding = 12;
			
		//the number of columns
		int numCols = screenWidth / ((charWidth << 2) + 12);

		// Each column needs four character widths plus 12 pixels. With 232 usable pixels and
		// 6-pixel characters that gives 232 / 36 = 6 columns. The following loop counts the
		// focused level's ring once.
		int count = 0;
		Node cursor = this.current.parent.firstChild;
		do {
			count++;
		} while ((cursor = cursor.next) != this.current.parent.firstChild);
		
		// Ceiling division: 10 entries in 6 columns give 2 rows.
		int numRows = (count + numCols - 1) / numCols;
		
		// Height of the title bar drawn above submenu levels.
		int allowedHeight = textHeight + 10 + 3;
		
		int cellH;
		int allEntriesHeight;
		// Shrinks padding by 2 per pass until the grid fits in three quarters of the content
		// height or padding reaches 2. The decrement comes after cellH is used, so the last
		// computed cellH is kept. Example: text height 12, 2 rows and padding 12 give cellH 36 and
		// 2*36+3 = 75 pixels at the top level.
		do {
			//height of each entry
			cellH = textHeight + (padding << 1);
			
			allEntriesHeight = cellH * numRows + 3 * (numRows - 1);
			
			if (this.current.parent != null && this.current.parent != this.root) {
				allEntriesHeight += allowedHeight;
			}
			
			padding -= 2;

		} while (allEntriesHeight > Screen.contentHeight * 3 / 4 && padding > 2);
		
		// The grid is anchored to the bottom of the screen. savedX and savedY keep its top-left
		// corner for paintPath and for the catch-all hit area in handleEvent.
		this.cursorY = this.savedY = Screen.screenHeights[0] - allEntriesHeight - 2 - 6;
		this.savedX = 1;
		this.cursorX = 1;
		
		//spread the width left over by the columns among the cells
		int spare;
		// Continuing the example, 232 - 36*6 = 16 spare pixels give 2 extra per cell (cellW 38)
		// and a remainder of 4, handed out one pixel each to the first 4 cells of every row.
		int extraPerCell = (spare = screenWidth - ((charWidth << 2) + 12) * numCols) / numCols;
		int remainder = spare % numCols;
		int cellW = (charWidth << 2) + 12 + extraPerCell;
		
		// Draws the background first; submenus then get a banded title bar showing the parent's
		// label.
		gc.setColor(SettingsStore.colorTable[335]);
		gc.graphics.fillRect(this.cursorX + 1, this.cursorY + 1, Screen.screenWidth - 4, allEntriesHeight + 6 - 2);
		
		if (this.current.parent != null && this.current.parent != this.root) {
			gc.drawBands(this.cursorX + 1, this.cursorY + 1, Screen.screenWidth - 4, allowedHeight, SettingsStore.colorTable, 337, 8);
			
			gc.setColor(SettingsStore.colorTable[345]);
			gc.drawLineOrRect(this.cursorX + 1, this.cursorY + 1, this.cursorX - 1 + Screen.screenWidth - 4, this.cursorY + 1, false);
			
			//Paint the title
			gc.setColor(SettingsStore.colorTable[346]);
			gc.drawTextAlignedWrap(this.current.parent.label, this.cursorX + 10 + 1, this.cursorY + 1, Screen.screenWidth - 4, allowedHeight, 1, 2, false);
			
			//the entry at the right of the title bar
			int emptyIndicatorWidth = (charWidth << 1) + 12;
			// textHeight is not used for the rows after this point, so it is reused as the height
			// of the title-bar entry.
			textHeight += 10;
			// screen.overlayEntry is sized and drawn at the right end of the title bar, and
			// hitTest later tests exactly this rectangle.
			this.screen.overlayEntry.x = (short) (this.cursorX + 3 + screenWidth - emptyIndicatorWidth - 1);
			this.screen.overlayEntry.y = (short) (this.cursorY + 3);
			this.screen.overlayEntry.width = (short) emptyIndicatorWidth; 
			this.screen.overlayEntry.height = (short) textHeight;
			this.drawItem(gc, this.screen.overlayEntry);
		}

		// The frame is drawn after the title bar so that it lies on top.
		gc.setColor(SettingsStore.colorTable[336]);
		gc.drawRoundFrame(this.cursorX, this.cursorY, Screen.screenWidth - 2, allEntriesHeight + 6, 1, false);

		// In submenus the cells start below the title bar plus a 3-pixel gap; otherwise they start
		// 3 pixels below the top of the frame.
		if (this.current.parent != null && this.current.parent != this.root) {
			this.cursorY += allowedHeight + 3;
		} else {
			this.cursorY += 3;
		}
		this.cursorX = 4;
		
		int index = 0;
		cursor = this.current.parent.firstChild;
		// j counts the extra pixels still to hand out in the current row. Resetting it at each row
		// start gives every column the same x in every row, which the grid UP and DOWN keys rely
		// on when they compare candidate.x with current.x.
		int j = remainder;
		
		do {
			// The rectangle is stored on the Node for hitTest and keyPressed.
			cursor.x = (short) this.cursorX;
			cursor.y = (short) this.cursorY;
			//the first cells of a row take one pixel of the remainder each
			int extra = j-- > 0 ? 1 : 0;
			cursor.height = (short) cellH;
			// The cell is 3 pixels narrower than cellW plus its extra pixel.
			cursor.width = (short) (cellW + extra - 2 - 1);
			
			this.drawItem(gc, cursor);
			cursor = cursor.next;

			// The step is 4 pixels wider than the cell, leaving a 4-pixel gap. With cellW 38 the
			// first cell of a row is 36 pixels wide at x 4, and the next cell starts at x 44.
			this.cursorX += cellW + extra + 2 - 1;
			
			// After numCols cells, wraps to the left margin one row lower.
			if (++index % numCols == 0) {
				this.cursorX = 4;
				this.cursorY += cellH + 3;
				
				j = remainder;
			}
		} while (cursor != this.current.parent.firstChild);
	}

	//draw an entry of the menu, with all its components within its dimensions
	private void drawItem(Painter gc, Node entry) {
		// Picks the text colour and a run of colour-table bands for three cases: a focused enabled
		// entry, an entry with flags 16, and the rest (one band, text colour by enabled state). A
		// focused entry that is disabled falls through to the other two cases.
		int bandIndex, bandCount, textColor;
		
		if (entry == this.current && entry.enabled) {
			if (entry.flags == 16) {
				textColor = SettingsStore.colorTable[356];
				bandIndex = 357;
				bandCount = 8;
			} else {
				textColor = SettingsStore.colorTable[379];
				bandIndex = 369;
				bandCount = 10; 
			}
		} else if (entry.flags == 16) {
			textColor = SettingsStore.colorTable[347];
			bandIndex = 348;
			bandCount = 8;
		} else {
			textColor = entry.enabled ? SettingsStore.colorTable[366] : SettingsStore.colorTable[367];
			bandIndex = 365;
			bandCount = 1;
		}

		//Paint the banded background
		gc.drawBands(entry.x, entry.y, entry.width, entry.height, SettingsStore.colorTable, bandIndex, bandCount);
		
		//Set the color for writing the label on the banded background
		gc.setColor(textColor);
		
		//Draw the caption in the remaining space
		gc.drawTextAlignedWrap(entry.label, entry.x, entry.y, entry.width, entry.height, 2, 2, false);
		
		//Draw a flag on entries that have children
		//Remember to leave a 2px gap for the border
		if (entry.firstChild != null && entry.flags != 16) {
			// A fixed 9-pixel triangle in the bottom-right corner, 2 pixels inside the cell, marks
			// entries that open a sublevel. Entries with flags 16 never get it.
			int fontHeight = 9;
			int cx = entry.x + entry.width - 2;
			int cy = entry.y + entry.height - fontHeight - 2; 
			gc.setColor(entry == this.current ? SettingsStore.colorTable[380] : SettingsStore.colorTable[368]);
			gc.graphics.fillTriangle(cx, cy, cx, cy + fontHeight, cx - fontHeight, cy + fontHeight);
		}
	}
	
	//If a menu has parent menus, draw them attached to each other. The first menu to be drawn is the menu 'farthest' from the current menu
	public final void paintPath(Painter gc) {
		// Starts at the position paint left, or at -1 after close, which makes drawPopup choose
		// its default placement.
		this.resetAll();
		this.cursorX = this.savedX;
		this.cursorY = this.savedY;
		Stack stack = new Stack();
		
		if (this.current == null) {
			this.current = this.root.firstChild;
		}
		
		// Pushes current and each ancestor up to, but not including, the root, so popping draws
		// the outermost level first and the focused level last. Only that last popup gets
		// isCurrent true. Example: if current's parent is a top-level entry, the top-level popup
		// is drawn first with that parent focused, then the sublevel.
		Node entry = this.current;

		do {
			stack.push(entry);
		} while ((entry = entry.parent) != null && entry != this.root);

		while (stack.size() != 0) {
			this.drawPopup((Node) stack.pop(), gc, stack.size() == 0);
		}
	}

	//Draws the popup holding the given entry and its siblings.
	private final void drawPopup(Node entry, Painter gc, boolean isCurrent) {
		// Draws the ring containing entry as a vertical list at cursorX/cursorY with entry as the
		// focused row. It then leaves cursorX/cursorY where the next, deeper popup should start.
		if (entry == null) {
			return;
		}
		Node saved = entry;
		Node cursor = entry.parent.firstChild;
		Vector v = new Vector(8);
		int font;
		int h = StringUtil.fontHeight(font = StringUtil.fontIndex(gc.getFont())) + 2;

		// A sentinel meaning no row is focused. It is replaced by entry's position once entry is
		// met in the ring.
		int focusIndex = 99999;

		int w = 0;
		// Each row reserves width for a number prefix as wide as "9." (except in mode -125). In
		// modes 0 and 1 it also reserves shortcut boxes two characters wide plus 7 when Shortcuts
		// has keys for the code, and it reserves 7 pixels for a submenu arrow.
		int numberWidth = StringUtil.stringWidth(font, "9.");
		int shortcutWidth = (StringUtil.charWidth(font) << 1) + 7;

		// A single pass collects the ring in order into v and finds the widest row.
		do {
			int labelWidth = StringUtil.stringWidth(font, cursor.label);
			if (this.mode != -125) {
				labelWidth += numberWidth;
			}
			if ((this.mode == 0 || this.mode == 1) && Shortcuts.keysFor((short) cursor.code) != null) {
				labelWidth += shortcutWidth;
			}
			if (cursor.firstChild != null) {
				labelWidth += 7;
			}
			if (w < labelWidth) {
				w = labelWidth;
			}

			if (cursor == saved) {
				focusIndex = v.size();
			}
			v.addElement(cursor);
		} while ((cursor = cursor.next) != entry.parent.firstChild);

		Menu.minWidth = StringUtil.charWidth(font) * 3;
		if (w < Menu.minWidth) {
			w = Menu.minWidth;
		}
		//Handle the spacing
		w += 5 + 5;
		// Rows are the font height plus 3 pixels, and the width already includes a 5-pixel margin
		// on each side.
		h += 1;
		int numItems = v.size();
		int hh = h * numItems;
		// paddedLayout makes popups hug the right edge and cascade to the left instead of the
		// right.
		boolean paddedLayout = Screen.paddedLayout && !DeviceProfile.hasCapability1();
		// The height available below the taller of the title and subtitle bars.
		int menuHeight = Screen.screenHeights[0] - Math.max(Screen.titleHeights[1], Screen.subtitleHeights[1]);
		boolean isScrollable = hh > menuHeight;
		int numItemsVisible = numItems;
		int firstVisible = 0;
		// Example: 200 pixels of height and 15-pixel rows fit 13 rows, so 12 are shown and hh
		// becomes 195. Setting the parent's flags to 1 tells hitTest to check the arrow zones for
		// this level.
		if (isScrollable) {
			//one row of the available height is left for the scroll arrows
			numItemsVisible = menuHeight / h - 1;
			hh = (numItemsVisible + 1) * h;
			saved.parent.flags = 1;
		}
		// The first popup of a path starts at the right edge (padded) or at x 1. Each later popup
		// overlaps the previous one by 2 pixels, on its left in padded layout. In the unpadded
		// case that advance is made at the end of this method.
		if (paddedLayout) {
			if (this.cursorX == -1) {
				this.cursorX = Screen.screenWidth - w - 1;
			} else {
				this.cursorX -= w - 2;
			}
		} else if (this.cursorX == -1) {
			this.cursorX = 1;
		}
		// While text is being selected in display mode 2, the popup sits one text line plus 6
		// pixels above the bottom. Otherwise a first popup is bottom-aligned, and a later popup
		// that would run off the bottom is lifted, but not above the title area.
		if (this.screen.activeWindow().isSelectingText() && Screen.displayMode == 2) {
			this.cursorY = Screen.screenHeights[0] - hh - StringUtil.fontHeight(Screen.fontFace) - 6;
		} else if (this.cursorY == -1) {
			this.cursorY = Screen.screenHeights[0] - hh;
		} else if (this.cursorY + hh > Screen.screenHeights[0] - 4) {
			this.cursorY = Screen.screenHeights[0] - 4 - hh;
			this.cursorY = Math.max(this.cursorY, Math.max(Screen.titleHeights[1], Screen.subtitleHeights[1]));
		}
		// The final clamps keep the box inside the screen width and below y 0.
		if (this.cursorX < 0) {
			this.cursorX = 0;
		}
		if (this.cursorX + w > Screen.screenWidth) {
			this.cursorX = Screen.screenWidth - w;
		}
		if (this.cursorY < 0) {
			this.cursorY = 0;
		}

		int[] colorTable = SettingsStore.colorTable;

		//the background colour of the menu
		gc.graphics.setColor(isCurrent ? colorTable[26] : colorTable[30]);
		
		//draw the menu background (of the menu that is currently being drawn)
		gc.graphics.fillRect(this.cursorX, this.cursorY, w, hh);
		
		//the inner border
		gc.graphics.setColor(isCurrent ? colorTable[27] : colorTable[37]);
		gc.graphics.drawRect(this.cursorX + 1, this.cursorY + 1, w - 2, hh - 2);
		
		gc.graphics.setColor(isCurrent ? colorTable[28] : colorTable[38]);
		
		//this is the border around the entire menu box.
		gc.graphics.drawRect(this.cursorX, this.cursorY, w, hh);

		// savedY ends up as the top of the focused row (when that row is enabled) or otherwise the
		// top of the popup. It becomes the start y of the next popup, so a child level lines up
		// with its parent's row.
		int savedY = this.cursorY;

		// draw the "up arrow" of the drop-down list
		if (isScrollable) {
			
			//X-axis centre of the menu being drawn
			int cx = this.cursorX + (w >> 1);
			// The up arrow is four lines widening downward from a quarter row below the top,
			// forming a triangle that points up.
			int cy = this.cursorY + (h >> 2);
			gc.graphics.setColor(isCurrent ? colorTable[33] : colorTable[34]);
			
			//A triangle pointing upwards
			gc.graphics.drawLine(cx, cy, cx, cy);
			gc.graphics.drawLine(cx - 1, cy + 1, cx + 1, cy + 1);
			gc.graphics.drawLine(cx - 2, cy + 2, cx + 2, cy + 2);
			gc.graphics.drawLine(cx - 3, cy + 3, cx + 3, cy + 3);
			
			// Rows start half a row lower. firstVisible scrolls just far enough that the focused
			// row is the last one shown. Example: focusIndex 15 with 12 visible rows gives
			// firstVisible 4, showing rows 4 to 15.
			this.cursorY += h >> 1;
			firstVisible = (focusIndex - (numItemsVisible - 1)) > 0 ? (focusIndex - (numItemsVisible - 1)) : 0;
		}
		
		//character code of the row number ('1' for the first row)
		int rowNum = firstVisible + 49;
		//draw entries for the current menu item being drawn
		for (int i = firstVisible; i < numItemsVisible + firstVisible; ++i) {
			// Rows outside the visible window keep the -1 coordinates set by resetAll, which
			// hitTest uses to skip them and to locate the arrow zones. Every visible row gets the
			// popup's full width.
			Node item = (Node) v.elementAt(i);//save the current position for painting
			item.x = (short) this.cursorX;
			item.y = (short) this.cursorY;
			item.width = (short) w;
			item.height = (short) h;
			boolean isFocused = (i == focusIndex);
			// Only an enabled focused row gets the five-band highlight, and savedY follows that
			// row.
			if (isFocused && item.enabled) {
				savedY = this.cursorY;

				gc.saveState();
				int[] stateColors = new int[] {colorTable[29], colorTable[53], colorTable[54], colorTable[55], colorTable[56]};
				gc.fillBands(stateColors, this.cursorX + 2, this.cursorY + 2, w - 3, h - 3, false, 0, 5);
				gc.restoreState();
			}
			// The text colour depends on disabled, focused or plain state. Popups that are not the
			// current level use a second set of table entries.
			if (!item.enabled) {
				gc.setColor(isCurrent ? colorTable[31] : colorTable[39]);
			} else if (isFocused) {
				gc.setColor(isCurrent ? colorTable[32] : colorTable[52]);
			} else {
				gc.setColor(isCurrent ? colorTable[33] : colorTable[34]);
			}
			String label;
			// rowNum holds a character code, so rowNum - 48 is the 1-based position in the ring.
			// With firstVisible 4 the first label shown is "5.", which matches the digit key that
			// keyPressed maps to that sibling.
			if (this.mode != -125) {
				label = StringUtil.concat((rowNum - 48) + ".", item.label);
			} else {
				label = item.label;
			}
			//Draw the label for the menu entry
			gc.drawTextAlignedWrap(label, this.cursorX + 4, this.cursorY + 2, w - 3, h - 3, 1, 2, false);
			
			char[] glyphs = null;
			// Shortcut glyphs are drawn as boxes one character wide, stepping right by a character
			// width plus 3. The start leaves room for two glyphs, matching the width reserved
			// earlier.
			if ((this.mode == 0 || this.mode == 1) && (glyphs = Shortcuts.keysFor((short) item.code)) != null) {
				int inc = StringUtil.charWidth(font);
				int hx = h - 5;
				int indicatorX = this.cursorX + w - (inc << 1) - 5 - 1;
				int indicatorY = this.cursorY + 3;
				int[] c = new int[3];
				// Three colours (fill, top highlight line, glyph) are chosen by the row's state.
				if (!item.enabled) {
					c[0] = colorTable[49];
					c[1] = colorTable[50];
					c[2] = colorTable[51];
				} else if (isFocused) {
					c[0] = colorTable[46];
					c[1] = colorTable[47];
					c[2] = colorTable[48];
				} else {
					c[0] = colorTable[43];
					c[1] = colorTable[44];
					c[2] = colorTable[45];
				}
				
				for (int i1 = 0; i1 < glyphs.length; ++i1) {
					gc.setColor(c[0]);
					gc.graphics.fillRect(indicatorX + 1, indicatorY + 1, inc - 2, hx - 2);
					gc.drawRoundFrame(indicatorX, indicatorY, inc, hx, 0, false);

					gc.setColor(c[1]);
					gc.graphics.drawLine(indicatorX + 1, indicatorY + 1, indicatorX + inc - 2, indicatorY + 1);
					gc.setColor(c[2]);
					gc.drawTextAlignedWrap(new String(glyphs, i1, 1), indicatorX, indicatorY, inc, hx, 2, 2, false);
					
					indicatorX += inc + 3;
				}
			}
			// Advances for every drawn row, whether or not it has shortcuts.
			rowNum++;
			// A 4-pixel triangle pointing right, near the right edge, marks rows that have a
			// sublevel.
			if (item.firstChild != null) {
				//draw triangle indicating child menu item 
				int cx = this.cursorX + w - 6 + 3;
				int cy = this.cursorY + (h >> 1);
				gc.saveState();
				if (isFocused) {
					gc.setColor(colorTable[32]);
				} else {
					gc.setColor(isCurrent ? colorTable[33] : colorTable[34]);
				}
				gc.graphics.fillTriangle(cx, cy, cx - 4, cy - 4, cx - 4, cy + 4);
				gc.restoreState();
			}
			this.cursorY += h;
		}
		
		// draw the "down arrow" of the drop-down list
		if (isScrollable) {
			// The down arrow mirrors the up arrow: it is drawn a quarter row below the last shown
			// row and points down.
			int mid = this.cursorX + (w >> 1);
			int start = this.cursorY + (h >> 2);
			gc.setColor(isCurrent ? colorTable[33] : colorTable[34]);
			gc.graphics.drawLine(mid, start, mid, start);
			gc.graphics.drawLine(mid - 1, start - 1, mid + 1, start - 1);
			gc.graphics.drawLine(mid - 2, start - 2, mid + 2, start - 2);
			gc.graphics.drawLine(mid - 3, start - 3, mid  + 3, start - 3);
		}

		// Positions the next popup. In unpadded layout it starts 2 pixels short of this popup's
		// right edge; in padded layout it keeps this x, and the next call moves it left by its own
		// width.
		if (!paddedLayout) {
			this.cursorY = savedY;
			this.cursorX += w - 2; 
		} else {
			this.cursorY = savedY;
		}
		v.removeAllElements();
	}
	
	/**
	 * Only event 2 can close, scroll or select. Events 0 and 1 still run hitTest, which moves
	 * current onto an enabled entry under the pointer, and they still request a repaint.
	 */
	public final void handleEvent(int x, int y, int event) {
		switch (event) {
		case 0:
		case 1:
		case 2:
			// Nothing happens until the menu has a focused entry.
			if (this.current != null) {
        	    Vector pickList = new Vector();
        	    Node cursor;
				// The pick list holds one entry per drawn level, innermost first. It starts with
				// current (or, when current has flags 16, the first child of current's parent) and
				// adds each ancestor below the root. hitTest scans the whole ring of each, so
				// inner popups win where they overlap outer ones.
				cursor = this.current.flags == 16 ? this.current.parent.firstChild : this.current;
				do {
				    pickList.addElement(cursor);
				} while ((cursor = cursor.parent) != null && cursor != this.root);
								
				// In grid mode the title-bar entry is tested next, then a node with flags 32 that
				// spans from the grid's top-left corner to the bottom of the screen. That node
				// returns 1001, so a tap between grid cells does not close the menu.
				if (SettingsStore.menuGrid == 1) {
					if (this.current.parent != null && this.current.parent != this.root) {
						//assigns its x, y, width and height when draw happens
						pickList.addElement(this.screen.overlayEntry);
					}
				
					//an entry covering the whole menu area
					cursor = new Node();
					cursor.x = (short) this.savedX;
					cursor.y = (short) this.savedY;
					cursor.width = (short) Screen.screenWidth;
					cursor.height = (short) (Screen.screenHeights[0] - cursor.y);
					cursor.flags = 32;
					pickList.addElement(cursor);
				}

				int result = -1;
				// canvasRepainted[0] records that some level missed. [1] is set when a later level
				// then hits, for example a tap on a parent popup, and it selects the larger dirty
				// mask below.
				int[] canvasRepainted = {0, 0};
				
        	    while (pickList.size() != 0) {
            	    result = this.hitTest((Node) pickList.elementAt(0), x, y);
					if (canvasRepainted[0] ==  0 && result == -1) {
						canvasRepainted[0] = 1;
					}
					if (result < 0) {
						pickList.removeElementAt(0);
						continue;
					}
					if (canvasRepainted[0] == 1) {
						canvasRepainted[1] = 1;
					}
        	        break;
        	    }
				pickList.removeAllElements();
				
				int[] outcome = {result, canvasRepainted[1]};
				
				//the click was not in the menu
				if (outcome[0] == -1 && event == 2) {
					this.close();
					outcome[1] = 1;
				//the arrow above the entries
				} else if (outcome[0] == 998 && event == 2) {
					this.keyPressed(Canvas.UP);
				//the arrow below the entries
				} else if (outcome[0] == 999 && event == 2) {
					this.keyPressed(Canvas.DOWN);
				//an enabled entry was hit
				} else if (outcome[0] == 1000 && event == 2) {
					this.keyPressed(Canvas.FIRE);
				}
				
				// A close, or a hit after a miss, ORs in 62, which includes the 16 used otherwise.
				this.screen.dirtyFlags |= outcome[1] == 0 ? 16 : 62;
				this.screen.repaint();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns a code for what (x, y) hits among e's siblings. It changes current only when the hit
	 * is on an enabled entry.
	 */
	private final int hitTest(Node e, int x, int y) {
		if (e == null) {
			return -1;
		}

		int result = -1;

		// An entry with flags 16 is tested alone by its own rectangle and counts as enabled.
		if (e.flags == 16) {
			if (StringUtil.rectContains(x, y, e.x, e.y, e.width, e.height)) {
				result = 1000;
				
				this.current = e;
				
				this.selectionEmpty = false;
			}
			return result;
		}
		
		// A flags-32 node is a catch-all area that never changes focus.
		if (e.flags == 32) {
			if (StringUtil.rectContains(x, y, e.x, e.y, e.width, e.height)) {
				result = 1001;
			}
			return result;
		}
		
		Node cursor = e.parent.firstChild;

		boolean isFirst = true;
		
		// drawPopup sets the parent's flags to 1 when this level scrolls.
		boolean showArrows = e.parent.flags == 1;

		// Arrow zones are half a font height tall, just above the first drawn row and just below
		// the last.
		int arrowH = StringUtil.fontHeight(Screen.fontFace) >> 1;
		
		do {
			// Rows not drawn this frame keep x -1 and are skipped. continue in a do-while still
			// runs the loop condition, which advances cursor.
			if (cursor.x < 0) {
				continue;
			}

			if (showArrows) {
				// isFirst is used up by the first drawn row, which borders the up-arrow zone.
				if (isFirst) {
					isFirst = false;
					if (y >= cursor.y - arrowH && y < cursor.y) {
						// If e's own child level has drawn coordinates, a hit in this outer
						// popup's arrow zone returns 10001 instead of scrolling.
						if (e.firstChild != null && e.firstChild.x >= 0) {
							result = 10001;
							return result;
						}
						result = 998;
						return result;
					}
				}
				// A row whose successor was not drawn is the last row shown, and the zone just
				// below it is the down arrow.
				if (cursor.next.x < 0 && y >= cursor.y + cursor.height && y < cursor.y + cursor.height + arrowH) {
					if (e.firstChild != null && e.firstChild.x >= 0) {
						result = 10001;
						return result;
					}
					
					result = 999;
					return result;
				}
			}

			// A hit on a disabled entry returns 1001, so the menu neither selects nor closes.
			if (StringUtil.rectContains(x, y, cursor.x, cursor.y, cursor.width, cursor.height)) {
				if (cursor.enabled) {
					result = 1000;
					this.current = cursor;
					this.selectionEmpty = false;
				} else {
					result = 1001;
				}
				return result;
			}
		} while ((cursor = cursor.next) != e.parent.firstChild);

		return result;
	}

	/**
	 * Handles a key received while the menu is shown.
	 */
	public final void keyPressed(int keyCode) {
		// With nothing focused, a key only closes an open menu.
		if (this.current == null) {
			if (this.state == 1) {
				this.close();
			}
			return;
		}
			boolean requestRepaint = true;
			// When the level has no enabled entry, only LEFT or * (up a level) and -7 (close) do
			// anything; other keys just repaint.
			if (this.selectionEmpty) {
				if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_STAR) {
					this.changeLevel(-1);
					this.selectionEmpty = false;
				}
				if (-7 == keyCode) {
					this.close();
		    		this.selectionEmpty = false;
				}
			} else if (BaseScreen.isKeypadKey(keyCode)) {
				// Outside mode -125, * goes up a level and # goes down one.
				if (this.mode != -125 && (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)) {
					this.changeLevel(keyCode == Canvas.KEY_STAR ? -1 : 1); 
				} else {
					Vector v = Menu.childrenOf(this.current);
					// Digit key codes equal their characters, so indexOf maps a key to a sibling
					// position. In the numbered modes '1' picks the first sibling; in mode -125
					// '0' picks the first, '*' the eleventh and '#' the twelfth.
					int i = this.mode == -125 ? Menu.keyLabels.indexOf(keyCode) : "123456789".indexOf(keyCode);
					// Unknown keys, positions past the last sibling and disabled entries return
					// before the repaint at the end.
					if (i == -1) {
						return;
					}
					if (i >= v.size()) {
						return;
					}
					Node f = (Node) v.elementAt(i);
					if (!f.enabled) {
						return;
					}
					this.current = f;
					// In mode -125 the chosen entry is opened by its id. Other modes close and run
					// a leaf's code (skipped when the code is -128), or descend into an entry that
					// has children.
					if (this.mode == -125) {
						this.close();
						this.screen.activeWindow().openItem(this.current.id);
					} else {
						byte code = this.current.code;
						if (this.current.firstChild == null) {
							this.close();
							if (code != -128) {
								// Non-negative modes run the screen's own command; negative modes
								// pass the mode and the code to runModuleCommand.
								if (this.mode >= 0) {
									this.screen.runCommand(code);
								} else {
									this.screen.runModuleCommand(this.mode, code, null);
								}
							}
						} else {
							this.changeLevel(1);
						}
					}
					v.removeAllElements();
				}
			} else if (SettingsStore.menuGrid == 1) {
				// Grid navigation. UP and DOWN walk the ring backward or forward to the nearest
				// enabled entry with the same x. LEFT and RIGHT take the nearest enabled entry in
				// ring order, wrapping around. If a walk comes back to current, the focus stays
				// put.
				if (!this.selectionEmpty && this.current != null) {
					Node candidate;
					switch (keyCode) {
					case -7:
						this.close();
						break;
					case -6:
					case Canvas.FIRE:
						this.selectCurrent();
						break;
					case Canvas.UP:
						//previous enabled entry in the same column
						candidate = this.current.prev;
						while (this.current != candidate) {
							if (candidate.x == this.current.x && candidate.enabled) {
								this.current = candidate;
								break;
							}
							candidate = candidate.prev;
						}
						break;
					case Canvas.LEFT:
						candidate = this.current.prev;
						while (this.current != candidate) {
							if (candidate.enabled) {
								this.current = candidate;
								break;
							}
							candidate = candidate.prev;
						}
						break;
					case Canvas.RIGHT:
						candidate = this.current.next;
						while (this.current != candidate) {
							if (candidate.enabled) {
								this.current = candidate;
								break;
							}
							candidate = candidate.next;
						}
						break;
					case Canvas.DOWN:
						//next enabled entry in the same column
						candidate = this.current.next;
						while (this.current != candidate) {
							if (candidate.x == this.current.x && candidate.enabled) {
								this.current = candidate;
								break;
							}
							candidate = candidate.next;
						}
						break;
					default:
						break;
					}
					this.screen.dirtyFlags |= 0x10;
				}
			} else {
				// List navigation. Moves within the ring and RIGHT leave requestRepaint false, so
				// only the 0x10 set by moveToNextFocusable or changeLevel is added.
				switch (keyCode) {
					case -7:
						this.close();
						break;
					case -6:
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						selectCurrent();
						break;
					case Canvas.UP:
					case Canvas.KEY_NUM2:
						moveToNextFocusable(-1); //move focus up linearly
						requestRepaint = false;
						break;
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
						changeLevel(-1); //move to the parent
						break;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
						changeLevel(1); //move to the child
						requestRepaint = false;
						break;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
						moveToNextFocusable(1); //move to next focus item
						requestRepaint = false;
						break;
					default:
						break;
				}	
			}

		// 0x3e includes 0x10, and every path that reaches this point repaints.
		if (requestRepaint) {
			this.screen.dirtyFlags |= 0x3e;
		}
		this.screen.repaint();
	}
	
	/**
	 * Acts on the focused entry; a disabled entry is ignored.
	 */
	private void selectCurrent() {
		if (this.current == null || !this.current.enabled) {
			return;
		}
		if (this.mode == -125) {
			this.close();
			this.screen.activeWindow().activateItem(this.current.id, new int[1]);
			return;
		}
		byte code = this.current.code;
		// An entry with flags 16 acts as a step back to the parent level.
		if (this.current.flags == 16) {
			this.changeLevel(-1);
		} else if (this.current.firstChild == null) {
			this.close();
			
			if (code != -128) {
				if (this.mode >= 0) {
					this.screen.runCommand(code);
				} else {
					this.screen.runModuleCommand(this.mode, code, null);
				}
				// In mode 0 a tip string is shown for the first selected command that has one,
				// after which shortcutsEnabled stays false for this Menu. codes and tipIds are
				// parallel arrays: code 11 sits at index 1 and shows Strings.get(431), and codes
				// 23 and 28 share tip 434.
				if (this.mode == 0) {
					if (this.shortcutsEnabled) {
						//commands that have a shortcut tip, and the string ids of those tips
						int[] codes = new int[] {1, 11, 12, 14, 23, 21, 4, 28, 13};
						int[] tipIds = new int[] {430, 431, 432, 433, 434, 435, 436, 434, 437};
						boolean isValid = false;
						int index = -1;
						for (int j = 0; j < codes.length; ++j) {
							if (code == codes[j]) {
								isValid = true;
								index = j;
								break;
							}
						}
						if (isValid) { 
							this.screen.showMessage(Strings.get(tipIds[index]));
						    this.shortcutsEnabled = false;
						}
					}
				}
			}
		} else {
			//it has child menu items, therefore move to the child
			this.changeLevel(1);
		}
	}
	
	//option: +1 moves to the first child, -1 moves to the parent
	private void changeLevel(int option) {
		// Other option values do nothing.
		if (option == -1 || option == 1) {
			if (this.current == null)
				return;
			else {
				if (option == 1) {
					// Descending re-runs updateStates, which moves current to the first enabled
					// child and sets selectionEmpty for that level. On an entry without children,
					// current does not change.
					if (this.current.firstChild != null) {
						this.current = this.current.firstChild;
						this.updateStates();
					}
					this.screen.dirtyFlags |= 0x10;
				} else if (option == -1) {
					//move to parent
					if (this.current.parent != null) {
						// Going up from a top-level entry closes the menu instead of focusing the
						// root. Going up does not re-run updateStates, so the parent level keeps
						// the enabled flags it had.
						if (this.current.parent != this.root) {
							this.current = this.current.parent;
						} else {
							this.close();
							this.screen.dirtyFlags |= 0x3e;
						}
					}
				}
				// Keeps the title-bar entry's parent equal to the shown level's parent, which
				// handleEvent and the flags-16 back step rely on.
				if (SettingsStore.menuGrid == 1) {
					this.screen.overlayEntry.parent = this.current.parent;
				}
			}
		}
	}
	
	/**
	 * Moves the focus to the next enabled sibling of the current entry.
	 * @param option <code>-1</code> for focusing the previous entry, or <code>+1</code> for focusing the next entry; other values are ignored.
	 */
	private void moveToNextFocusable(int option) {
		// This guard matters: the loop below stops only at an enabled entry, so it would never end
		// on a ring with no enabled entry.
		if (this.selectionEmpty) {
			return;
		}
		if (option == -1 || option == 1) {
			if (this.current == null) {
				return;
			}
			do {
				if (option == 1) {
					this.current = this.current.next;
				} else if (option == -1) {
					this.current = this.current.prev;
				}
			}
			while (!this.current.enabled);
			this.screen.dirtyFlags |= 0x10;
		}
	}
	
	/**
	 * Closes the menu and restores the commands of the window.
	 */
	public final void close() {
		// Requires an earlier show, because navigator is dereferenced. Resetting savedX/savedY to
		// -1 makes the next paintPath use its default placement.
		this.state = 0;
		navigator.updateCommands(savedLeftCommand, savedRightCommand);
		// Detaches this menu from the window only if it is still the window's overlay.
		if (navigator.overlay == this) {
			navigator.overlay = null;
		}
		this.navigator = null;
		this.savedY = -1;
		this.savedX = -1;
	}
	
	/**
	 * Shows the menu for the given window.
	 */
	public final void show(ScreenWindow d) {
		// navigator must be set before updateStates, which reads its document, evaluates the
		// top-level ring and moves focus to its first enabled entry. The left soft key is kept and
		// the right one becomes the screen's options command until close restores both.
		this.navigator = d;
		this.current = this.root.firstChild;
		this.savedLeftCommand = d.getLeftCommand();
		this.savedRightCommand = d.getRightCommand();
		d.updateCommands(this.savedLeftCommand, this.screen.optionsCommand);
		this.state = 1;
		this.updateStates();
	}
	
	/**
	 * Whether command code may run in window w now, by the rules of updateItemState (a keypad shortcut, a quick-menu item).
	 */
	public final boolean isEnabled(ScreenWindow w, byte code) {
		// A throwaway entry carries the code. navigator is swapped to w for the call because
		// updateItemState tests the window through that field, and it is restored afterwards so an
		// open menu's window is left as it was.
		Node entry = new Node();
		entry.code = code;
		ScreenWindow shown = this.navigator;
		this.navigator = w;
		this.updateItemState(entry, w.getDocument(), -1);
		this.navigator = shown;
		return entry.enabled;
	}
	
	private final void resetAll() {
		this.resetCoordinates(this.root);
	}
	
	/**
	 * Walks depth-first into children, then to the next sibling until the ring wraps, so recursion
	 * depth grows with both the number of siblings and the number of levels.
	 */
	private final void resetCoordinates(Node entry) {
		if (entry == null) {
			return;
		}
		if (entry.firstChild != null) {
			this.resetCoordinates(entry.firstChild);
		}
		if (entry.next != null && entry.next != entry.parent.firstChild) {
			this.resetCoordinates(entry.next);
		}
		// -1 marks an entry as not drawn, which hitTest uses to skip it.
		entry.height = -1;
		entry.width = -1;
		entry.y = -1;
		entry.x = -1;
	}
	
	/**
	 * Breaks the links of every entry added through addItem and leaves the root without children.
	 */
	public final void dispose() {
		if (this.state == 1) {
			this.close();
		}
		for (int i = 0; i < this.items.size(); ++i) {
			Node local = (Node) this.items.elementAt(i);
			local.label = null;
			local.next = null;
			local.firstChild = null;
			local.parent = null;
		}
		this.items.removeAllElements();
		this.root.firstChild = null;
		this.state = 0;
	}
	
	//Creates a new Vector holding the entry and all its siblings
	private static Vector childrenOf(Node entry) {
		// Includes entry itself, in ring order from the first child, matching the row order in
		// drawPopup and the digit positions in keyPressed.
		Vector v = new Vector(10);
		Node cursor = entry.parent.firstChild;
		do {
			v.addElement(cursor);
		} while ((cursor = cursor.next) != entry.parent.firstChild);
		return v;
	}
	
	/**
	 * Sets enabled on every sibling of current according to mode, then moves current to the first
	 * enabled one. Modes without a case leave the flags as they were.
	 */
	private final void updateStates() {
		Vector entries = new Vector(10);
		Node item = null;
		entries = Menu.childrenOf(this.current);
		
		// The document of the window the menu is shown for, so navigator must be set.
		Document doc = this.navigator.getDocument();
		
		for (int i = 0; i < entries.size(); ++i) {
			item = (Node) entries.elementAt(i);
			switch (this.mode) {
				// Codes 1, 3 and 5 need address text unless addressMode is 2.
				case -126:
					item.enabled = true;
					switch (item.code) {
					case 1:
					case 3:
					case 5:
						if (this.screen.addressText.length() <= 0 && this.screen.addressMode != 2) {
							item.enabled = false;
						}
						break;
					default:
						break;
					}
					break;
				case -125:
					item.enabled = true;
					// Mode -125 entries are judged by the command that Shortcuts maps their id to,
					// not by their own code.
					this.updateItemState(item, doc, Shortcuts.commandOf(item.id));	
					break;
				case -122:
					{
						item.enabled = true;
						// The rules read the focused task of the home window's DownloadScreen.
						// With no task, itemState stays -2 and itemKind 0, so every code that
						// tests cursor or itemState is disabled.
						DownloadScreen downloads = (DownloadScreen) this.screen.homeWindow.binding;
						DownloadTask cursor = downloads.currentItem();
						byte itemState = -2;
						byte itemKind = 0;
						if (cursor != null) {
							itemState = cursor.state;
							itemKind = cursor.kind;
						}
						switch (item.code) {
						case 1:
						case 3:
							if (cursor == null) {
								item.enabled = false;
							}
							break;
						case 4:
							if (cursor == null || itemKind != 1 || itemState != 4 || !DownloadScreen.hasActiveSession()) {
								item.enabled = false;
							}
							break;
						case 5:
						case 6:
							if (cursor == null || itemKind != 1 || itemState != 4 || cursor.getFlags() == 0 || !DownloadScreen.hasActiveSession()) {
								item.enabled = false;
							}
							break;
						case 10:
							if (cursor == null || itemState == 1 || itemState == 3) {
								item.enabled = false;
							}
							break;
						case 11:
							if (cursor == null || itemState == -1 || itemState == 0) {
								item.enabled = false;
							}
							break;
						case 13:
							if (cursor == null) {
								item.enabled = false;
								break;
							}
							// For code 13, tasks of kind 1 also need a state from 4 to 7 and an
							// active session; tasks of other kinds need only to exist.
							if (itemKind == 1 && (itemState != 6 && itemState != 5 && itemState != 7 && itemState != 4 || !DownloadScreen.hasActiveSession())) {
								item.enabled = false;
							}
							break;
						case 14:
							if (!DownloadScreen.hasTaskInSection(2)) {
								item.enabled = false;
							}
							break;
						case 17:
						case 18:
							if (!DownloadScreen.hasTaskInSection(1)) {
								item.enabled = false;
							}
							break;
						case 32:
						case 33:
							if (cursor == null || itemState == -1 || itemState == 0) {
								item.enabled = false;
							}
							break;
						case 34:
							// && binds tighter than ||, so the entry is disabled when the state is
							// not 2, or when neither downloads.canOpen(null) nor a content handler
							// is available.
							if (itemState != 2 || !downloads.canOpen(null) && !DeviceProfile.hasContentHandler()) {
								item.enabled = false;
							}
							break;
						case 63:
							if (ServerSettings.serviceMode != 1) {
								item.enabled = false;
							}
							if (!Screen.canShare(downloads.currentItemPath())) {
								item.enabled = false;
							}
							break;
						default:
							break;
						}
						break;
					}
				case -121:
					item.enabled = true;
					switch (item.code) {
					case 0:
					case 102:
						// These rules ask the FileBrowser bound to the active window.
						if (!((FileBrowser) this.screen.activeWindow().binding).canModify()) {
							item.enabled = false;
						}
						break;
					case 3:
						if (!((FileBrowser) this.screen.activeWindow().binding).hasPendingName()) {
							item.enabled = false;
						}
						break;
					case 103:
						{
							Document page;
							byte[] t;
							// Code 103 needs cursor bytes in the parent window's document and
							// characters for them from PageController.getCharsOf.
							if ((t = (page = this.screen.activeWindow().parentWindow.getDocument()).getCursorBytes()) == null) {
								item.enabled = false;
							}
							if (PageController.getCharsOf(page.elementGroups, t, 2) == null) {
								item.enabled = false;
							}
							break;
						}
					default:
						break;
					}
					break;
				case -120:
					{
						item.enabled = true;
						Node selected = null;
						// selected is the page's target bookmark, treated as none when
						// hasBit(flags, 2) is true. Codes 2/13 and 3/14 need a sibling before and
						// after it respectively.
						if (doc.listener instanceof BookmarkPage && (selected = ((BookmarkPage) doc.listener).getTargetBookmark()) != null && StringUtil.hasBit(selected.flags, 2)) {
							selected = null;
						}
						switch (item.code) {
						case 2:
						case 13:
							if (selected == null || BookmarkPage.findSibling(selected, -1) == null) {
								item.enabled = false;
							}
							break;
						case 3:
						case 14:
							if (selected == null || BookmarkPage.findSibling(selected, 1) == null) {
								item.enabled = false;
							}
							break;
						case 4:
							if (BookmarkPage.bookmarks.size() < 2) {
								item.enabled = false;
							}
							break;
						case 6:
							if (selected == null || StringUtil.hasBit(selected.flags, 1)) {
								item.enabled = false;
							}
							break;
						case 7:
							if (this.navigator.isBusy() || this.navigator.nextIndex(-1) == -1) {
								item.enabled = false;
							}
							break;
						case 8:
							if (selected == null || StringUtil.hasBit(selected.flags, 1) || Url.isRestricted(selected.url)) {
								item.enabled = false;
							}
							break;
						case 9:
							if (selected == null || selected.url == null || Url.isExternalLink(selected.url) || StringUtil.hasBit(selected.flags, 1)) {
								item.enabled = false;
							}
							break;
						case 11:
						case 12:
						case 15:
							if (selected == null) {
								item.enabled = false;
							}
							break;
						default:
							break;
						}
						break;
					}
				// Modes 0 and 1 use the per-command rules of updateItemState.
				case 0:
				case 1:
					this.updateItemState(item, doc, -1);
					break;
				default:
					break;
			}
		}
		// Focus jumps to the first enabled sibling even if the previous focus is still enabled.
		// With none enabled, current is left as it was and selectionEmpty becomes true.
		boolean selectedIsNotEmpty = false;
		for (int i = 0; i < entries.size(); i++) {
			if (((Node) entries.elementAt(i)).enabled) {
				this.current = (Node) entries.elementAt(i);
				selectedIsNotEmpty = true;
				break;
			}
		}
		this.selectionEmpty = selectedIsNotEmpty == false ? true : false;
		entries.removeAllElements();
	}
	
	/**
	 * Starts enabled and, for the command code (ruleCode unless it is -1), either keeps that by
	 * break or return, or disables and returns. The navigator field must point at the window being
	 * judged.
	 */
	private final void updateItemState(Node entry, Document doc, int ruleCode) {
		entry.enabled = true;
		// The matched node's data is read before the switch for every code; code 47 tests its
		// first byte.
		byte[] nodeBytes = Document.getNodeData(doc.matchNode, doc.matchIndex);
		int code = ruleCode == -1 ? entry.code : ruleCode;
		switch (code) {
		case -127:
		case -103:
		case 0:
		case 5:
		case 23:
		case 33:
		case 34:
		case 38:
		case 45:
		case 66:
		case 102:
			// These codes stay enabled in every case, even in a window list.
			return;
		case -104:
			if (this.navigator.isFocusedEditable() && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 8:
			if (Screen.pendingTasks.size() > 0 && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 9:
			// Code 9 requires a document URL not starting with "ext:" and StringUtil.isSafeServer
			// returning false for the third safe-server URL.
			if (doc.url != null && !doc.url.startsWith("ext:") && !StringUtil.isSafeServer(ServerSettings.safeServerUrls[2])) {
				break;
			}
			entry.enabled = false;
			return;
		case 11:
			// Code 11 needs an idle window that is not a window list, and either a lookup key or
			// nextIndex(1) other than -1.
			if (!this.navigator.isBusy() && (doc.lookupKey != null || this.navigator.nextIndex(1) != -1) && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 12:
			if (!this.navigator.isBusy() && this.navigator.nextIndex(-1) != -1 && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 14:
			if (!this.navigator.isBusy() && doc != null && doc.request != null && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 21:
		case 22:
			// Codes 21 and 22 need more than one history entry and are allowed in a window list.
			if (this.screen.history.size() <= 1) {
				entry.enabled = false;
				return;
			}
			break;
		case 24:
			// Code 24 also rules out a history of exactly two entries whose second element is the
			// home window while depth is 0.
			if (this.screen.history.size() > 1 && (this.screen.history.size() != 2 || this.screen.depth != 0 || !this.screen.history.elementAt(1).equals(this.screen.homeWindow)) && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 25:
			if (this.screen.history.size() > 1 && this.screen.activeWindow() != this.screen.homeWindow) {
				break;
			}
			entry.enabled = false;
			return;
		// Code 91 is code 28 plus a window-list check: both need the document text to be a
		// non-empty valid URL.
		case 91:
			if (this.navigator.isWindowList()) {
				entry.enabled = false;
				return;
			}
			// falls through
		case 28:
			{
				String s;
				if ((s = doc.getText()) == null || !Url.isValid(s) || s.length() == 0) {
					entry.enabled = false;
				}
				return;
			}
		case 36:
			if (doc != null && doc.matchNode != null && doc.matchIndex != -1 && !this.navigator.isWindowList()) {
				Vector vector;
				if ((vector = doc.collectChildren(doc.matchNode, doc.matchIndex, 0)) != null && vector.size() > 0) {
					byte[] nBytes;
					// Code 36 needs a first child whose data passes Document.isKindD, bit 3 clear,
					// advanced mode on, and either an overview or a width (unpackHigh12 at offset
					// 5) above Screen.minContentWidth.
					int totalWidth = LayoutNode.unpackHigh12(nBytes = (byte[]) vector.elementAt(0), 5);
					if (!Document.isKindD(nBytes[0]) || doc.isBitSet(3) || SettingsStore.advancedMode == 0
							|| !doc.hasOverview() && (this.navigator.isWindowList() || totalWidth <= Screen.minContentWidth)) {
						entry.enabled = false;
					}
					return;
				}
				entry.enabled = false;
				return;
			}
			entry.enabled = false;
			return;
		case 47:
			if (doc != null && doc.matchNode != null && doc.matchIndex != -1 && nodeBytes[0] == 14 && !this.navigator.isWindowList() && !doc.isBitSet(14)
					&& !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 48:
			if (doc.url != null && doc.matchNode != null && doc.matchIndex != -1 && !doc.url.startsWith("ext:") && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 56:
			// Codes 56, 57 and 58 are disabled when textLayoutMode is 2, 1 and 0 respectively, and
			// in a window list.
			if (SettingsStore.textLayoutMode != 2 && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 57:
			if (SettingsStore.textLayoutMode != 1 && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 58:
			if (SettingsStore.textLayoutMode != 0 && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 74:
		case 75:
			// In toggle pairs the choice matching the current setting is disabled: 74 is enabled
			// only when directLinks is false, 75 only when it is true.
			if (SettingsStore.directLinks != (code == 74)) {
				break;
			}
			entry.enabled = false;
			return;
		case 76:
		case 77:
		case 78:
			// Example: cacheMode 1 disables 77 and leaves 76 and 78 enabled. Codes 80 to 82 map
			// onto openMode the same way.
			if (SettingsStore.cacheMode != code - 76) {
				break;
			}
			entry.enabled = false;
			return;
		case 80:
		case 81:
		case 82:
			if (SettingsStore.openMode != code - 80) {
				break;
			}
			entry.enabled = false;
			return;
		case 61:
			if (SettingsStore.advancedMode != 0 && doc != null && doc.matchNode != null && doc.matchIndex != -1 && !this.navigator.isWindowList()) {
				if (Document.getNodeData(doc.matchNode, doc.matchIndex)[0] == 14 && doc.hasTerminator(doc.matchNode, doc.matchIndex)) {
					break;
				}
				entry.enabled = false;
				return;
			}
			entry.enabled = false;
			return;
		case 63:
			{
				String url;
				if ((url = doc.url) != null && !Url.isExternalLink(url) && !this.navigator.isWindowList()) {
					break;
				}
				entry.enabled = false;
				return;
			}
		case 64:
			if (!this.navigator.isBusy() && doc != null && doc.request != null && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 67:
			// 67/68 and 72/73 are likewise exclusive pairs over disableJavaScript and
			// currentTheme.
			if (SettingsStore.disableJavaScript == 0) {
				entry.enabled = false;
				return;
			}
			break;
		case 68:
			if (SettingsStore.disableJavaScript == 1) {
				entry.enabled = false;
				return;
			}
			break;
		case 72:
			if (SettingsStore.currentTheme == 0) {
				entry.enabled = false;
				return;
			}
			break;
		case 73:
			if (SettingsStore.currentTheme == 1) {
				entry.enabled = false;
				return;
			}
			break;
		case 89:
			if (TextSelection.getInstance().canSelectText() && !this.navigator.isWindowList()) {
				break;
			}
			entry.enabled = false;
			return;
		case 90:
			// Code 90 starts disabled, and if matchesAt fails the break keeps it so. For data
			// whose first byte is neither 8 nor 7, it is enabled only when the byte is 14 and
			// controller.findItem with 32769L returns data starting with 0. For 8 and 7 it is
			// enabled unless readField gives 3.
			entry.enabled = false;
			if (this.navigator.isWindowList()) {
				return;
			}
			if (doc.matchesAt(doc.matchNode, doc.matchIndex)) {
				byte[] attrBytes;
				if ((attrBytes = Document.getNodeData(doc.matchNode, doc.matchIndex))[0] != 8 && attrBytes[0] != 7) {
					if (attrBytes[0] == 14) {
						LayoutNode[] node = {doc.matchNode};
						int[] index = {doc.matchIndex};
						byte[] attrNode;
						if ((attrNode = doc.controller.findItem(doc.matchNode, 32769L, node, index)) != null && attrNode[0] == 0) {
							entry.enabled = true;
						}
					}
					return;
				}
				if (LayoutNode.readField(attrBytes, Document.textInputLayout, 2) == 3) {
					entry.enabled = false;
					return;
				}
				entry.enabled = true;
				return;
			}
			break;
		case 96:
			if (!StringUtil.hasText(TextSelection.getInstance().getSelectedText())) {
				entry.enabled = false;
				return;
			}
			break;
		default:
			// Codes without a rule are enabled everywhere except in a window list.
			if (this.navigator.isWindowList()) {
				entry.enabled = false;
			}
			break;
		}
	}
}
