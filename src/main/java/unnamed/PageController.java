/*
 * Drives interaction with a laid-out page held in a Document. It scrolls and pages the viewport,
 * moves focus or a free cursor between focusable elements, runs the focused element's action, and
 * turns form fields into navigation requests. Element lookup goes through findElement, which walks
 * the LayoutNode tree from a node/index pair and writes each match back into one-element arrays,
 * so callers loop on it. Field values live in the page's elementGroups as pairs of original and
 * edited char arrays, indexed by header 24 of each element. Requests and navigation contexts are
 * plain Object arrays, and a static cache of remembered text and password values per page URL can
 * be saved to bytes and restored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class PageController {
   /**
    * The document whose tree, viewport, focus and form values every instance method reads and
    * changes.
    */
   private Document page = null;
   // Remembered form values; each entry is the page hash (chars 0-1), the field name hash (chars 2-3) and the value
   private static Vector valueCache = new Vector(20);
   public int status = 0;

   public PageController(Document page) {
      this.page = page;
   }

   /**
    * Linear search of the page's image keys by content. On a hit, the value slot is filled only if
    * it is still null, so data already stored is kept. Returns the key's index, or -1 when the key
    * is absent.
    */
   public final int findImage(byte[] key, byte[] data) {
      int size = this.page.keyBytes.size();

      for(int i = 0; i < size; ++i) {
         if (StringUtil.bytesEqual(key, (byte[])this.page.keyBytes.elementAt(i))) {
            if (this.page.valueBytes.elementAt(i) == null) {
               this.page.valueBytes.setElementAt(data, i);
            }

            return i;
         }
      }

      return -1;
   }

   /**
    * Out-of-range indexes and a missing value list are ignored without error.
    */
   public final void setImageData(int index, byte[] data) {
      if (this.page.valueBytes != null && index >= 0 && index < this.page.valueBytes.size()) {
         this.page.valueBytes.setElementAt(data, index);
         return;
      }
   }

   /**
    * Same bounds rule as setImageData, applied to the key list.
    */
   public final void setImageKey(int index, byte[] key) {
      if (this.page.keyBytes != null && index >= 0 && index < this.page.keyBytes.size()) {
         this.page.keyBytes.setElementAt(key, index);
         return;
      }
   }

   /**
    * keyBytes and valueBytes are parallel lists, so appending to both keeps index i pointing at
    * the same image. A key already present returns its old index instead of adding a duplicate.
    */
   public final int addImage(byte[] key, byte[] data) {
      int index;
      if ((index = this.findImage(key, data)) == -1) {
         this.page.keyBytes.addElement(key);
         this.page.valueBytes.addElement(data);
         return this.page.keyBytes.size() - 1;
      }
      return index;
   }

   /**
    * Returns null while no bytes are stored for the slot, for example after addImage with null
    * data.
    */
   public final Image getImage(int index) {
      byte[] data;
      if ((data = (byte[])this.page.valueBytes.elementAt(index)) == null) {
         return null;
      }
      return StringUtil.createImage(data, data.length);
   }

   /**
    * Forward search with no region filter, starting after the position held in nodeOut/indexOut.
    */
   public final byte[] findItem(LayoutNode root, long typeMask, LayoutNode[] nodeOut, int[] indexOut) {
      return this.findElement(root, typeMask, null, nodeOut, indexOut, 1);
   }

   // Finds the next element after nodeOut/indexOut whose type bit is set in typeMask, optionally inside a rectangle
   public final byte[] findElement(LayoutNode root, long typeMask, int[] rect, LayoutNode[] nodeOut, int[] indexOut, int direction) {
      // Choosing the start index: an indexOut of -1 searching backward begins at the node's last
      // child. Otherwise the search begins one step past indexOut in the given direction, so -1
      // searching forward begins at child 0.
      if (nodeOut != null && nodeOut[0] != null && indexOut != null) {
         return this.search(nodeOut[0], indexOut[0] == -1 && direction == -1 ? nodeOut[0].childCount - 1 : indexOut[0] + direction, typeMask, rect, root, null, nodeOut, indexOut, direction);
      }
      return null;
   }

   /**
    * Depth-first walk in document order (direction 1) or reverse order. stopNode bounds how far
    * the walk climbs. A recursive call passes the child it entered, so it returns to its caller
    * once that subtree is exhausted. Climbing sets stopNode to the root, so the walk then
    * continues through the rest of the tree. Children equal to skipNode are never tested.
    */
   private byte[] search(LayoutNode node, int index, long typeMask, int[] rect, LayoutNode stopNode, LayoutNode skipNode, LayoutNode[] nodeOut, int[] indexOut, int direction) {
      while(true) {
         int forward = direction == 1 ? 1 : 0;
         byte[] found = null;
         int[] offset = new int[2];
         // With a region, rect is moved into this node's local coordinates. The same offset is
         // added back before returning or climbing, so the caller's array ends unchanged.
         if (rect != null && node != this.page.root) {
            byte[] parentData = Document.getNodeData(node.parent, node.parent.indexOfChild(node));
            // When this call may climb to the root, the whole offset path is computed. Inside a
            // recursive descent the caller has already translated rect into the parent's frame, so
            // only the parent's packed position is subtracted.
            if (stopNode == this.page.root) {
               Document.computeCoords(stopNode, node.parent, parentData, offset);
            } else {
               offset[0] = LayoutNode.unpackHigh12(parentData, 1);
               offset[1] = LayoutNode.unpackLow20(parentData, 1);
            }
            rect[0] -= offset[0];
            rect[1] -= offset[1];
            found = null;
         }

         while(true) {
            scan: {
               // The scan stops once index runs off either end of the child list.
               if (index <= node.childCount - 1 && index >= 0) {
                  // matchesRegion is consulted only when a region was given.
                  if (node.children[index] != skipNode && (rect == null || this.page.matchesRegion(node, index, rect[0], rect[1], rect[2], rect[3], 1))) {
                     found = Document.getNodeData(node, index);
                     // A child matches when the bit numbered by its type byte is set in typeMask.
                     // For example, type 25 needs 1L << 25, which is 33554432.
                     if ((1L << found[0] & typeMask) != 0L) {
                        nodeOut[0] = node;
                        indexOut[0] = index;
                        break scan;
                     }

                     // Descend into child nodes, except collapsed sections (type 25)
                     if (node.children[index] instanceof LayoutNode && (found[0] != 25 || (LayoutNode.readField(found, Document.groupLayout, 1) & 1) == 0)
                           && (found = this.search((LayoutNode)node.children[index], direction == 1 ? 0 : ((LayoutNode)node.children[index]).childCount - 1, typeMask, rect,
                           (LayoutNode)node.children[index], skipNode, nodeOut, indexOut, direction)) != null) {
                        break scan;
                     }

                     // Nothing matched inside this child, so found is cleared and the climb logic
                     // below does not return stale data.
                     found = null;
                  }

                  if (forward != 0) {
                     ++index;
                     continue;
                  }

                  --index;
                  continue;
               }
            }

            // Undo the translation made on entry before leaving this node.
            if (rect != null && node != this.page.root) {
               rect[0] += offset[0];
               rect[1] += offset[1];
            }

            if (found != null) {
               return found;
            }

            // The subtree is exhausted. Resume at the sibling after this node in its parent
            // (before it when going backward), unless this call only owns the subtree rooted at
            // stopNode.
            if (node != stopNode && node.parent != null) {
               int nextIndex = node.parent.indexOfChild(node) + (direction == 1 ? 1 : -1);
               LayoutNode parent = node.parent;
               // From here on the walk may climb all the way to the root.
               stopNode = this.page.root;
               index = nextIndex;
               node = parent;
               break;
            }

            return null;
         }
      }
   }

   /**
    * Moves by whole screens less one text line, so one line stays visible. For example, height 300
    * with a 20 px font scrolls 280 px per unit of dy.
    */
   public final boolean scrollPages(int dx, int dy) {
      int lineHeight = StringUtil.fontHeight(this.page.fontFace);
      return this.doScroll(dx * (this.page.width - lineHeight), dy * (this.page.height - lineHeight), false);
   }

   /**
    * Pages no taller than the viewport have nothing to jump to.
    */
   public final void jumpTopOrBottom() {
      if (this.page.baseHeight <= this.page.height) {
         return;
      }

      // The shift binds after the subtraction, so the threshold is half the scrollable range. With
      // baseHeight 1000 and height 200, a top of 400 or more jumps to the top; anything less jumps
      // to the bottom.
      if (this.page.top >= this.page.baseHeight - this.page.height >> 1) {
         this.scrollBy(0, 0 - this.page.scrollY);
         return;
      }

      this.scrollBy(0, this.page.baseHeight - this.page.height - this.page.scrollY);
   }

   /**
    * Absolute scrolling goes through the paged branch, so its result reports a page turn, not a
    * viewport move.
    */
   public final boolean scrollTo(int x, int y) {
      return this.doScroll(x - this.page.scrollX, y - this.page.scrollY, true);
   }

   public final boolean scrollBy(int dx, int dy) {
      return this.doScroll(dx, dy, false);
   }

   /**
    * Applies the delta, then clamps. The maximum test runs before the minimum, so a page narrower
    * or shorter than the viewport, whose maximum is negative, ends at 0.
    */
   private boolean doScroll(int dx, int dy, boolean paged) {
      short oldScrollX = this.page.scrollX;
      int oldScrollY = this.page.scrollY;
      this.page.scrollX += dx;
      short width = this.page.width;
      short maxX;
      if (this.page.scrollX > (maxX = (short)(this.page.initialWidth - width))) {
         this.page.scrollX = maxX;
      }

      if (this.page.scrollX < 0) {
         this.page.scrollX = 0;
      }

      int previousY = this.page.scrollY;
      this.page.scrollY += dy;
      short height = this.page.height;
      int maxY;
      if (this.page.scrollY > (maxY = this.page.baseHeight - height)) {
         this.page.scrollY = maxY;
      }

      if (this.page.scrollY < 0) {
         this.page.scrollY = 0;
      }

      boolean changed;
      // Paged mode lets the clamped vertical movement decide the page step. Reaching or passing
      // the page's top turns back by the moved distance, and running past its bottom turns
      // forward. The result is whether pageOffset changed.
      if (paged) {
         int delta = this.page.scrollY - previousY;
         boolean pageChanged;
         if (this.page.isPaged()) {
            int pageHeight = this.page.pageHeight(this.page.height);
            int bottom = this.page.scrollY + this.page.height;
            int distance = Math.abs(delta);
            int step = 0;
            if (this.page.scrollY <= this.page.pageTop) {
               step = 0 - distance;
            } else if (bottom > this.page.pageTop + pageHeight) {
               step = distance;
            }

            pageChanged = this.scrollPage(step);
         } else {
            pageChanged = false;
         }

         changed = pageChanged;
      } else {
         // Otherwise the result is whether either coordinate actually moved after clamping.
         changed = oldScrollX != this.page.scrollX || oldScrollY != this.page.scrollY;
      }

      return changed;
   }

   /**
    * Moves focus to the next focusable element forward (direction 1) or backward (-1). With
    * sameColumn 1, the target is the element on the next row whose left edge is horizontally
    * closest to the current one. Returns 32 when focus moved within view, or 36 if the new element
    * or the saved one has type 54. Returns 2 when the view scrolled or wrapped instead. May
    * rewrite keyState[0].
    */
   public final int moveFocus(int direction, int sameColumn, int[] keyState) {
      LayoutNode[] nodeOut = new LayoutNode[1];
      int[] indexOut = new int[1];
      int justWrapped = 0;
      int wrappedAround = 0;
      int[] box = new int[4];
      int steps = 0;
      byte[] element;
      // Start from the current focus, or from the first focusable element when nothing is focused.
      // steps counts how many candidates have been visited.
      if (this.page.matchNode != null && this.page.matchIndex != -1) {
         nodeOut[0] = this.page.matchNode;
         indexOut[0] = this.page.matchIndex;
         element = Document.getNodeData(nodeOut[0], indexOut[0]);
      } else {
         nodeOut[0] = this.page.root;
         indexOut[0] = -1;
         // the mask selects the focusable element types
         element = this.findElement(this.page.root, -291045125096578320L, null, nodeOut, indexOut, direction);
         steps = 1;
      }

      int margin = 0;
      Vector boxes;
      // margin is one less than the element's first box height, capped at one font line, so a tall
      // element only needs its first line in view.
      if (element != null && (boxes = this.page.collectChildren(nodeOut[0], indexOut[0], 1)).size() > 0) {
         margin = Math.min(LayoutNode.unpackLow20((byte[])boxes.elementAt(0), 5), StringUtil.fontHeight(this.page.fontFace)) - 1;
      }

      short viewX = this.page.left;
      int top = this.page.top + (direction == 1 ? margin : 0);
      short width = this.page.width;
      int height = this.page.height - margin;
      // The view is shrunk by margin on the side the focus travels toward.
      boolean outOfView = !this.page.matchesRegion(nodeOut[0], indexOut[0], viewX, top, width, height, 0);
      // The start is missing or off-screen, so look for a focusable element inside the visible
      // region instead.
      if (element == null || outOfView) {
         steps = 2;
         int keepStart = 0;
         Vector startBoxes;
         if (element != null && (startBoxes = this.page.collectChildren(nodeOut[0], indexOut[0], 1)).size() > 0) {
            byte[] first = (byte[])startBoxes.elementAt(0);
            this.page.resolveCoords(nodeOut[0], first, box);
            box[3] = LayoutNode.unpackLow20(first, 5);
            // If the start element is above the view going forward, or below it going backward,
            // the search can still continue from it. Otherwise it restarts from the root.
            if (box[1] <= this.page.top && direction == 1 || direction == -1 && box[1] + box[3] >= this.page.top + this.page.height) {
               keepStart = 1;
            }
         }

         if (keepStart == 0) {
            nodeOut[0] = this.page.root;
            indexOut[0] = -1;
         }

         int lineHeight;
         // Repeat until a candidate fits the view minus one line on the leading side, or nothing
         // is left.
         do {
            if ((element = this.findElement(this.page.root, -291045125096578320L, new int[]{this.page.left, this.page.top, this.page.width, this.page.height}, nodeOut, indexOut, direction))
                  == null) {
               break;
            }

            lineHeight = Math.min(LayoutNode.unpackLow20((byte[])this.page.collectChildren(nodeOut[0], indexOut[0], 1).elementAt(0), 5), StringUtil.fontHeight(this.page.fontFace));
         } while(!this.page.matchesRegion(nodeOut[0], indexOut[0], this.page.left, this.page.top + (direction == 1 ? lineHeight : 0), this.page.width, this.page.height - lineHeight, 0));
      } else {
         ++steps;
      }

      int startY = 0;
      int startX = 0;
      Vector originBoxes;
      // For column movement, remember the origin's left edge and its bottom edge (forward) or top
      // edge (backward).
      if (sameColumn == 1 && element != null && (originBoxes = this.page.collectChildren(nodeOut[0], indexOut[0], 1)).size() > 0) {
         byte[] first = (byte[])originBoxes.elementAt(0);
         this.page.resolveCoords(nodeOut[0], first, box);
         box[3] = LayoutNode.unpackLow20(first, 5);
         startY = box[1] + (direction == 1 ? box[3] : 0);
         startX = box[0];
      }

      int bestIndex = -1;
      LayoutNode bestNode = null;
      int bestY = -1;
      int bestDistance = -1;

      while(true) {
         if (element != null) {
            // After the first step, elements for which isKindC holds are candidates. Without
            // column mode, or right after a wrap, the first such element wins.
            if (steps > 1 && Document.isKindC(element[0]) && this.page.collectChildren(nodeOut[0], indexOut[0], 1).size() > 0) {
               Vector candidateBoxes;
               if (sameColumn == 0 || justWrapped != 0 || (candidateBoxes = this.page.collectChildren(nodeOut[0], indexOut[0], 1)).size() <= 0) {
                  break;
               }

               byte[] first = (byte[])candidateBoxes.elementAt(0);
               this.page.resolveCoords(nodeOut[0], first, box);
               box[3] = LayoutNode.unpackLow20(first, 5);
               int x = box[0];
               int y;
               // Only candidates beyond the origin's edge in the travel direction count.
               if ((y = direction == 1 ? box[1] : box[1] + box[3]) >= startY && direction == 1 || y < startY && direction == -1) {
                  int distance;
                  // A left edge within 5 px of the origin's is taken at once.
                  if ((distance = Math.abs(x - startX)) < 5) {
                     break;
                  }

                  // Once the row changes or the distance stops shrinking, the best candidate so
                  // far is taken. For example, distances 40 then 30 on one row keep 30; a
                  // following 35, or a new row, ends the search with that one.
                  if (y != bestY && bestY != -1 || distance >= bestDistance && bestDistance != -1) {
                     indexOut[0] = bestIndex;
                     nodeOut[0] = bestNode;
                     element = Document.getNodeData(nodeOut[0], indexOut[0]);
                     break;
                  }

                  bestDistance = distance;
                  bestY = y;
                  bestIndex = indexOut[0];
                  bestNode = nodeOut[0];
               }
            }

            // Container children are entered by continuing the search from index -1 of the child
            // node.
            if (nodeOut[0].children[indexOut[0]] instanceof LayoutNode) {
               nodeOut[0] = (LayoutNode)nodeOut[0].children[indexOut[0]];
               indexOut[0] = -1;
            }

            element = this.findElement(this.page.root, -291045125096578320L, null, nodeOut, indexOut, direction);
            ++steps;
            justWrapped = 0;
            // Nothing is left at the page edge and the page wraps focus: scroll to the opposite
            // end and search again from the root.
            if ((this.page.top == 0 && direction == -1 || this.page.top + this.page.height >= this.page.baseHeight && direction == 1) && element == null && this.page.wrapsFocus()) {
               this.doScroll(0, direction == -1 ? this.page.baseHeight - this.page.height - this.page.scrollY : -this.page.scrollY, false);
               nodeOut[0] = this.page.root;
               indexOut[0] = -1;
               element = this.findElement(this.page.root, -291045125096578320L, null, nodeOut, indexOut, direction);
               justWrapped = 1;
               wrappedAround = 1;
            }
            continue;
         }

         // The search ran out, so column mode falls back to the best candidate recorded.
         if (sameColumn == 1) {
            indexOut[0] = bestIndex;
            nodeOut[0] = bestNode;
            element = Document.getNodeData(nodeOut[0], indexOut[0]);
         }
         break;
      }

      // After a wrap, the new element is focused without further visibility checks.
      if (wrappedAround != 0) {
         this.page.matchNode = nodeOut[0];
         this.page.matchIndex = indexOut[0];
         return 2;
      }

      int result;
      if (element != null) {
         byte[] first;
         int inset = Math.min(LayoutNode.unpackLow20(first = (byte[])this.page.collectChildren(nodeOut[0], indexOut[0], 1).elementAt(0), 5), StringUtil.fontHeight(this.page.fontFace)) - 1;
         // Focus only when the element is in view with the inset applied on the trailing side;
         // otherwise scroll toward it.
         if (this.page.matchesRegion(nodeOut[0], indexOut[0], this.page.left, this.page.top + (direction == -1 ? inset : 0), this.page.width, this.page.height - inset, 0)) {
            this.page.matchNode = nodeOut[0];
            this.page.matchIndex = indexOut[0];
            byte[] selected = Document.getNodeData(this.page.savedNode, this.page.savedMatchIndex);
            if (element[0] != 54 && (selected == null || selected[0] != 54)) {
               result = 32;
            } else {
               result = 36;
            }
         } else {
            this.page.resolveCoords(nodeOut[0], first, box);
            box[3] = LayoutNode.unpackLow20(first, 5);
            // Moving back, an element reaching past the view bottom is centred. Moving forward,
            // one starting above the view top is aligned to the top. Anything else just scrolls a
            // quarter screen.
            if (direction == -1 && box[1] + box[3] >= this.page.top + this.page.height || direction == 1 && box[1] < this.page.top) {
               this.setFocus(nodeOut[0], indexOut[0], direction == -1 ? 2 : 1);
            } else {
               this.doScroll(0, (this.page.height >> 2) * direction, false);
            }

            result = 2;
         }

         // Any handled move clears the key state.
         keyState[0] = 0;
      } else if (!this.doScroll(0, (this.page.height >> 2) * direction, false) && StringUtil.hasBit(keyState[0], 1) && direction == -1) {
         this.page.matchNode = null;
         this.page.matchIndex = -1;
         keyState[0] = StringUtil.clearBits(keyState[0], 6);
         keyState[0] = StringUtil.setFlag(keyState[0], 1);
         result = 32;
      } else {
         keyState[0] = 0;
         result = 2;
      }

      return result;
   }

   /**
    * Performs the action of the focused element, chosen by its type byte. The codes used here are
    * 0 for no effect, 2 or 32 when the page changed, and 62 after a file action or a choice list.
    * Other types defer to ScreenWindow.handleElement.
    */
   public final int activateFocused() {
      LayoutNode node = this.page.matchNode;
      int index = this.page.matchIndex;
      // The focus must still point at a valid child that matchesAt accepts.
      if (node != null && index >= 0 && index < node.childCount && this.page.matchesAt(node, index)) {
         if (node != null && index != -1) {
            // Element data is either the byte array child itself or the nodeData of a child node.
            byte[] element = node.children[index] instanceof byte[] ? (byte[])node.children[index] : ((LayoutNode)node.children[index]).nodeData;
            int result;
            switch(element[0]) {
            case 4: {
               // checkbox
               int outcome;
               // Bit 1 of header 22 leaves the element untouched.
               if (StringUtil.hasBit(LayoutNode.getHeader(element, 22), 1)) {
                  outcome = 0;
               } else {
                  // Header 24 is the index of the value pair in elementGroups. Take an original of
                  // "0": the copy becomes "1" and is stored as the edit. A second toggle flips
                  // that same array back to "0", which equals the original, so the edit is
                  // dropped.
                  short valueIndex = (short)LayoutNode.getHeader(element, 24);
                  char[] value = copyCurrentValue(this.page.elementGroups, valueIndex);
                  value[0] = value[0] == '1' ? '0' : '1';
                  this.storeFieldValue(valueIndex, value, 1);
                  this.autoSubmit(element);
                  this.page.changeCount++;
                  outcome = 32;
               }

               result = outcome;
               break;
            }
            case 5: {
               // radio button: select it and clear the others of its group
               int outcome;
               if (StringUtil.hasBit(LayoutNode.getHeader(element, 22), 1)) {
                  outcome = 0;
               } else {
                  short valueIndex = (short)LayoutNode.getHeader(element, 24);
                  char[] value;
                  // A radio button that is already selected does nothing.
                  if ((value = copyCurrentValue(this.page.elementGroups, valueIndex))[0] == '1') {
                     outcome = 0;
                  } else {
                     value[0] = value[0] == '1' ? '0' : '1';
                     this.storeFieldValue(valueIndex, value, 1);
                     // Group membership is the name read from header 20. Scanning starts at 1
                     // because entry 0 of a form is its header.
                     String group = readName(element, 0);
                     Vector form;
                     int size = (form = this.getForm(element)).size();

                     for(int i = 1; i < size; ++i) {
                        byte[] other;
                        if ((other = (byte[])form.elementAt(i))[0] == 5 && other != element
                              && group.equals(readName(other, 0))) {
                           this.storeFieldValue((short)LayoutNode.getHeader(other, 24), new char[]{'0'}, 1);
                        }
                     }

                     this.autoSubmit(element);
                     this.page.changeCount++;
                     outcome = 2;
                  }
               }

               result = outcome;
               break;
            }
            case 6: {
               int outcome;
               // Bit 1 blocks the action, and an automatic submit replaces it.
               if (!StringUtil.hasBit(LayoutNode.getHeader(element, 22), 1) && !this.autoSubmit(element)) {
                  int action = LayoutNode.readField(element, Document.fileLayout, 1);
                  int options = LayoutNode.readField(element, Document.fileLayout, 0);
                  Screen app = Screen.getScreen();
                  // fileLayout field 1 picks the action. Field 0 holds option bits 8, 16 and 32,
                  // which decide what is opened or offered.
                  switch(action) {
                  case 0:
                     if (!StringUtil.hasBit(options, 32)) {
                        if (StringUtil.hasBit(options, 16)) {
                           PhotoCaptureCanvas.open();
                           break;
                        }

                        app.chooseFile();
                     }
                     break;
                  case 1: {
                     Vector choices = new Vector(3);
                     if (StringUtil.hasBit(options, 8)) {
                        // Choice entries are [label, value, int[]{selected}], the same shape
                        // showSelect builds.
                        choices.addElement(new Object[]{Strings.get(149), null, new int[]{1}});
                     }

                     if (StringUtil.hasBit(options, 16)) {
                        choices.addElement(new Object[]{Strings.get(136), null, new int[]{0}});
                     }

                     if (StringUtil.hasBit(options, 32)) {
                        choices.addElement(new Object[]{Strings.get(465), null, new int[]{0}});
                     }

                     ScreenWindow.showChoices(choices, 6);
                     break;
                  }
                  case 2:
                     app.resetPage(this.page);
                     break;
                  default:
                     break;
                  }

                  outcome = 62;
               } else {
                  outcome = 0;
               }

               result = outcome;
               break;
            }
            case 7:
               result = this.editText(element);
               break;
            case 9:
               result = this.showSelect(element);
               break;
            case 13:
            case 14:
            case 17: {
               // Buttons and links both go through handleSubmit with the active window, and the
               // result is always 2.
               this.handleSubmit(Screen.getScreen().activeWindow(), element);
               result = 2;
               break;
            }
            case 24:
               result = this.runScript(element);
               break;
            case 28:
               result = this.openLink(element);
               break;
            default:
               result = ScreenWindow.handleElement(element, this.page);
               break;
            }

            return result;
         }
         return 0;
      }
      return 0;
   }

   /**
    * Handles the submitting types. Type 13 submits for byteLayout kind 1 or 3 and resets for kind
    * 2; 17 always submits; 14 marks the link and submits; 54 opens a row from NavCache. Returns
    * false only for a null element or another type.
    */
   public final boolean handleSubmit(ScreenWindow view, byte[] element) {
      if (element == null) {
         return false;
      }

      boolean handled = true;
      switch(element[0]) {
      case 13:
      case 17: {
         // Bit 1 of header 22 makes types 13 and 17 inert.
         if (!StringUtil.hasBit(LayoutNode.getHeader(element, 22), 1)) {
            int submits = 0;
            switch(element[0]) {
            case 13: {
               int kind;
               submits = (kind = LayoutNode.readField(element, Document.byteLayout, 0)) != 1 && kind != 3 ? 0 : 1;
               break;
            }
            case 17:
               submits = 1;
               break;
            default:
               break;
            }

            if (submits != 0) {
               this.submitForm(element, Screen.getScreen(), view);
               break;
            }

            int resets = 0;
            if (element[0] == 13) {
               resets = LayoutNode.readField(element, Document.byteLayout, 0) == 2 ? 1 : 0;
            }

            if (resets != 0) {
               this.resetForm(element, 0);
            }
         }
         break;
      }
      case 14: {
         this.setLinkState(element, (byte)1);
         if (view.state == 12) {
            view.state = 0;
         }

         this.submitForm(element, Screen.getScreen(), view);
         break;
      }
      case 54: {
         NavCache list = NavCache.getInstance();
         // The row index comes from the page. Kind 1 rows record a visit, and a kind 0 row opens
         // with mode 6, any other kind with mode 7.
         int slot = NavCache.readRowIndex(this.page);
         byte state;
         if ((state = list.getKind(slot)) == 1) {
            list.recordEntryVisit(slot);
         }

         ItemStore.update(list.getUrl(slot), (byte)(slot + 1), state);
         list.checkWarning(slot);
         Screen.getScreen().openPage(list.getUrl(slot), list.getConnectType(slot), state == 0 ? 6 : 7, view);
         break;
      }
      default:
         handled = false;
         break;
      }

      return handled;
   }

   /**
    * Focuses an element for which isKindC holds, scrolling only when it is not already matched or
    * align is non-zero. align 0 or 1 puts the box top at the view top, 2 centres it, and 3 puts
    * its bottom at the view bottom. Returns false for a bad index, another kind, or an element
    * without boxes.
    */
   public final boolean setFocus(LayoutNode node, int index, int align) {
      if (node != null && index >= 0 && index < node.childCount) {
         if (!Document.isKindC(Document.getNodeData(node, index)[0])) {
            return false;
         }

         if (!this.page.matchesAt(node, index) || align != 0) {
            Vector boxes;
            if ((boxes = this.page.collectChildren(node, index, 1)) == null || boxes.size() == 0) {
               return false;
            }

            byte[] first = (byte[])boxes.elementAt(0);
            int[] box = new int[4];
            this.page.resolveCoords(node, first, box);
            box[3] = LayoutNode.unpackLow20(first, 5);
            if (align != 0 && align != 1) {
               if (align == 2) {
                  // The shift applies after the subtraction. A box at y 500, height 40, in a 300
                  // px view targets 500 + (40 - 300) / 2 = 370.
                  this.doScroll(0, box[1] + (box[3] - this.page.height >> 1) - this.page.scrollY, false);
               } else if (align == 3) {
                  this.doScroll(0, box[1] + box[3] - this.page.height - this.page.scrollY, false);
               }
            } else {
               this.doScroll(0, box[1] - this.page.scrollY, false);
            }
         }

         this.page.matchNode = node;
         this.page.matchIndex = index;
         return true;
      }
      return false;
   }

   /**
    * Builds the request for the element's form or link and hands it to Screen.navigate; before
    * that it may offer to remember a login. Returns false only when no request can be built. An
    * unsupported URL shows error 102 and still returns true.
    */
   public final boolean submitForm(byte[] element, Screen app, ScreenWindow view) {
      Object[] request;
      if ((request = this.buildRequestFor(element, 0)) == null) {
         return false;
      }

      Document target = sessionForTarget(((int[])request[9])[0]);
      Object[] context = createContext(view, this.page, 0, target);
      if (!Url.isSupported((String)request[0])) {
         app.showError((byte)102);
      } else {
         Document current = this.page;
         // Remembering is skipped when option 12 is set or cacheMode is 2.
         if (!current.isOptionSet(12) && SettingsStore.cacheMode != 2) {
            Object[] source = request;
            // For subtype 2 pages, values come from the first block collected with mode 2, under
            // the page URL, instead of from the submitted request.
            if (current.subtype == 2) {
               (source = current.controller.createRequestWithMode((Vector)current.blocks.elementAt(0), null, 0, (byte)2))[0] = current.url;
            }

            byte[] kinds = (byte[])source[12];
            int passwordCount = 0;
            int passwordIndex = -1;
            if (kinds != null) {
               // Find the password field (kind -1). Counting stops once a second one is seen,
               // since only a count of exactly one matters.
               for(int i = 0; i < kinds.length; ++i) {
                  if (kinds[i] == -1) {
                     passwordIndex = i;
                     if (++passwordCount > 1) {
                        break;
                     }
                  }
               }
            }

            // Offer to remember values only for a form with exactly one filled password field
            String[] sourceValues;
            int offerRemember;
            // values has one extra leading entry when a clientAction pair was added before the
            // fields. That pair has no kind, so the index moves up by one.
            if (passwordCount == 1 && !StringUtil.isEmpty((sourceValues = (String[])source[6])[sourceValues.length == kinds.length ? passwordIndex : passwordIndex + 1])) {
               offerRemember = 1;
            } else {
               offerRemember = 0;
            }

            String[] names;
            String url;
            if (offerRemember != 0 && (names = (String[])source[5]) != null && !StringUtil.isEmpty(url = (String)source[0])) {
               String[] values = (String[])source[6];
               byte[] fieldKinds = (byte[])source[12];
               int cached = 0;
               int pageHash = urlHash(url);
               int aligned;
               // The same alignment applies: when names is longer than kinds, name i pairs with
               // kind i - 1.
               int i = (aligned = fieldKinds.length == names.length ? 1 : 0) != 0 ? 0 : 1;

               while(true) {
                  compare: {
                     if (i < names.length) {
                        byte kind;
                        // Only text (7) and password (-1) fields are compared against the cache.
                        if ((kind = aligned != 0 ? fieldKinds[i] : fieldKinds[i - 1]) != 7 && kind != -1) {
                           ++i;
                           continue;
                        }

                        for(int k = 0; k < valueCache.size(); ++k) {
                           char[] entry = (char[])valueCache.elementAt(k);
                           // An entry for the same page and field name with a different value sets
                           // cached to 1 and ends the scan; an equal value sets 2.
                           if (pageHash == StringUtil.readInt(entry, 0) && names[i].hashCode() == StringUtil.readInt(entry, 2)) {
                              if (!values[i].equals(cachedValue(entry))) {
                                 cached = 1;
                                 break compare;
                              }

                              cached = 2;
                           }
                        }

                        // The scan ends after the password field.
                        if (kind != -1) {
                           ++i;
                           continue;
                        }
                     }
                  }

                  // If every compared value is already cached (2), nothing happens. In cacheMode
                  // 1, values not yet cached are stored at once. Otherwise the URL is replaced by
                  // a prompt to save (169, answer "1") or update (170, answer "2"), and the source
                  // request is kept in slot 13.
                  if (cached != 2) {
                     if (SettingsStore.cacheMode == 1 && cached != 1) {
                        rememberValues(source, cached == 1 ? "2" : "1");
                        Screen.keepValues();
                        break;
                     }

                     request[0] = StringUtil.joinStrings("ext:cf:", cached == 1 ? buildPrompt(Strings.get(170), "2") : buildPrompt(Strings.get(169), "1"), "ext:cf:",
                           (String)request[0]);
                     request[13] = source;
                  }
                  break;
               }
            }
         }

         app.navigate(request, context);
      }

      return true;
   }

   /**
    * Writes the state into linkLayout field 3 and counts a page change.
    */
   public final void setLinkState(byte[] element, byte state) {
      LayoutNode.writeField(element, Document.linkLayout, 3, state);
      this.page.changeCount++;
   }

   /**
    * Moves the free cursor for a key press and updates focus from what lies under it. Keys 1 and 6
    * move up and down, 2 and 5 left and right, as the search areas show. Mode 0 searches a strip
    * ahead of the cursor, mode 2 hit-tests the cursor point, and mode 1 skips hit-testing. Returns
    * 2 when scrolled or 32 otherwise, or-ed with 4 when the focused or saved element has type 54.
    * An exception inside skips the remaining steps.
    */
   public final int moveCursor(int key, int mode, int[] keyState) {
      int extra = 0;
      boolean scrolled = false;
      // A cursor outside the view is first moved to the view's centre.
      if (!StringUtil.rectContains(this.page.cursorX, this.page.cursorY, this.page.left, this.page.top, this.page.width, this.page.height)) {
         this.page.cursorX = (short)(this.page.left + (this.page.width >>> 1));
         this.page.cursorY = this.page.top + (this.page.height >>> 1);
      }

      short startX = this.page.cursorX;
      int startY = this.page.cursorY;
      LayoutNode[] nodeOut = new LayoutNode[1];
      int[] indexOut = new int[1];
      int[] position = new int[2];

      try {
         // For a 240 x 320 view, the steps are 15 and 20 px, the edge bands 30 and 40, and the
         // search reach 60 and 80.
         int stepX = this.page.width >>> 4;
         int stepY = this.page.height >>> 4;
         int edgeX = this.page.width >>> 3;
         int edgeY = this.page.height >>> 3;
         int reachX = this.page.width >>> 2;
         int reachY = this.page.height >>> 2;
         int moved = 0;
         this.page.hitState = -1;
         if (mode != 1) {
            int[] area = new int[4];
            Vector hits = new Vector(10);
            if (mode == 0) {
               // The area is a strip 2 px wide or high reaching a quarter screen from the cursor:
               // above it for key 1, below for 6, left for 2, right for 5.
               switch(key) {
               case 1:
               case 6:
                  area[0] = this.page.cursorX;
                  area[1] = this.page.cursorY + (key == 1 ? -reachY : 0);
                  area[2] = 2;
                  area[3] = reachY;
                  break;
               case 2:
               case 5:
                  area[0] = this.page.cursorX - (key == 2 ? reachX : 0);
                  area[1] = this.page.cursorY;
                  area[2] = reachX;
                  area[3] = 2;
                  break;
               default:
                  break;
               }
            } else if (mode == 2) {
               // Mode 2 tests a 1 x 1 area at the cursor.
               area[0] = this.page.cursorX;
               area[1] = this.page.cursorY;
               area[2] = 1;
               area[3] = 1;
            }

            nodeOut[0] = this.page.root;
            indexOut[0] = -1;
            byte[] element;
            do {
               // Collect every box of every focusable element overlapping the area as [box, node,
               // index].
               if ((element = this.findElement(this.page.root, -291045125096578320L, area, nodeOut, indexOut, 1)) != null) {
                  Vector boxes = this.page.collectChildren(nodeOut[0], indexOut[0], 1);

                  for(int i = 0; i < boxes.size(); ++i) {
                     hits.addElement(new Object[]{boxes.elementAt(i), nodeOut[0], new Integer(indexOut[0])});
                  }
               }
            } while(element != null);

            int handled = 0;
            int bestDistance = Integer.MAX_VALUE;
            int best = -1;
            int size = hits.size();
            // Mode 2 focuses the last hit collected, or clears focus when there is none.
            // focusState is set to 101 whenever an element is focused here and to 100 when focus
            // is cleared.
            if (mode == 2) {
               if (size > 0) {
                  Object[] hit = (Object[])hits.elementAt(size - 1);
                  this.page.matchNode = (LayoutNode)hit[1];
                  this.page.matchIndex = (Integer)hit[2];
                  this.page.focusState = 101;
               } else {
                  this.page.matchNode = null;
                  this.page.matchIndex = -1;
                  this.page.focusState = 100;
               }

               handled = 1;
            } else if (mode == 0) {
               // Hits are scanned from the end of the list.
               for(int i = size - 1; i >= 0; --i) {
                  Object[] hit;
                  byte[] box = (byte[])(hit = (Object[])hits.elementAt(i))[0];
                  this.page.resolveCoords((LayoutNode)hit[1], box, position);
                  int x = position[0];
                  int y = position[1];
                  int w = LayoutNode.getWidth(box);
                  int h = LayoutNode.getHeight(box);
                  if (StringUtil.rectOverlaps(x, y, w, h, area[0], area[1], area[2], area[3])) {
                     if (StringUtil.rectContains(startX, startY, x, y, w, h)) {
                        // A box under the starting cursor is focused first if it is not focused
                        // yet, provided its type byte is 120 or it is the only hit.
                        if (best == -1 && (box[0] == 120 || size <= 1)) {
                           if (this.page.matchNode == null || !this.page.matchNode.equals(hit[1])
                                 || this.page.matchIndex != ((Integer)hit[2]).intValue()) {
                              this.page.matchNode = (LayoutNode)hit[1];
                              this.page.matchIndex = (Integer)hit[2];
                              this.page.focusState = 101;
                              best = i;
                              break;
                           }

                           // Already focused: move the cursor inside the element
                           handled = 0;
                           // Inside an already focused element, the cursor steps within its box. A
                           // step past the box edge leaves handled at 0, so another box may still
                           // be chosen.
                           switch(key) {
                           case 1: {
                              int next;
                              if ((next = this.page.cursorY - stepY) >= y) {
                                 this.page.cursorY = (short)next;
                                 handled = 1;
                              }
                              break;
                           }
                           case 2: {
                              int next;
                              if ((next = this.page.cursorX - stepX) >= x) {
                                 this.page.cursorX = (short)next;
                                 handled = 1;
                              }
                              break;
                           }
                           case 5: {
                              int next;
                              if ((next = this.page.cursorX + stepX) <= x + w) {
                                 this.page.cursorX = (short)next;
                                 handled = 1;
                              }
                              break;
                           }
                           case 6: {
                              int next;
                              if ((next = this.page.cursorY + stepY) <= y + h) {
                                 this.page.cursorY = next;
                                 handled = 1;
                              }
                              break;
                           }
                           default:
                              break;
                           }

                           if (handled != 0) {
                              this.page.focusState = 101;
                              break;
                           }
                        }
                     } else {
                        // Boxes not under the cursor are ranked by distance along the key
                        // direction, measured from page.indent (vertical keys) or page.descent
                        // (horizontal keys). The smallest distance wins.
                        switch(key) {
                        case 1: {
                           int distance;
                           if ((distance = this.page.indent - y) < bestDistance) {
                              best = i;
                              bestDistance = distance;
                           }
                           break;
                        }
                        case 2: {
                           int distance;
                           if ((distance = this.page.descent - (x + w)) < bestDistance) {
                              best = i;
                              bestDistance = distance;
                           }
                           break;
                        }
                        case 5: {
                           int distance;
                           if ((distance = x - this.page.descent) < bestDistance) {
                              best = i;
                              bestDistance = distance;
                           }
                           break;
                        }
                        case 6: {
                           int distance;
                           if ((distance = y - this.page.indent) < bestDistance) {
                              best = i;
                              bestDistance = distance;
                           }
                           break;
                        }
                        default:
                           break;
                        }
                     }
                  }
               }
            }

            // The chosen box gets focus. The cursor lands on the far edge of the search area when
            // that edge lies inside the box; otherwise it goes just inside the box's near side and
            // is pulled into the box's span on the other axis.
            if (handled == 0 && best != -1 && best < hits.size()) {
               Object[] hit = (Object[])hits.elementAt(best);
               this.page.resolveCoords((LayoutNode)hit[1], (byte[])hit[0], position);
               int x = position[0];
               int y = position[1];
               int w = LayoutNode.getWidth((byte[])hit[0]);
               int h = LayoutNode.getHeight((byte[])hit[0]);
               this.page.matchNode = (LayoutNode)hit[1];
               this.page.matchIndex = (Integer)hit[2];
               this.page.focusState = 101;
               switch(key) {
               case 1: {
                  int edge;
                  if (StringUtil.rectContains(this.page.cursorX, edge = area[1], x, y, w, h)) {
                     this.page.cursorY = edge;
                     break;
                  }

                  this.page.cursorY = y + 2;
                  if (x > this.page.cursorX) {
                     this.page.cursorX = (short)(x + 2);
                  }

                  if (x + w < this.page.cursorX) {
                     this.page.cursorX = (short)(x + w - 2);
                  }
                  break;
               }
               case 2: {
                  int edge;
                  if (StringUtil.rectContains(edge = area[0], this.page.cursorY, x, y, w, h)) {
                     this.page.cursorX = (short)edge;
                     break;
                  }

                  this.page.cursorX = (short)(x + 2);
                  if (y > this.page.cursorY) {
                     this.page.cursorY = y;
                  }

                  if (y + h < this.page.cursorY) {
                     this.page.cursorY = y + h;
                  }
                  break;
               }
               case 5: {
                  int edge;
                  if (StringUtil.rectContains(edge = area[0] + area[2], this.page.cursorY, x, y, w, h)) {
                     this.page.cursorX = (short)edge;
                     break;
                  }

                  this.page.cursorX = (short)(x + w - 2);
                  if (y > this.page.cursorY) {
                     this.page.cursorY = y;
                  }

                  if (y + h < this.page.cursorY) {
                     this.page.cursorY = y + h;
                  }
                  break;
               }
               case 6: {
                  int edge;
                  if (StringUtil.rectContains(this.page.cursorX, edge = area[1] + area[3], x, y, w, h)) {
                     this.page.cursorY = edge;
                     break;
                  }

                  this.page.cursorY = y + h - 3;
                  if (x > this.page.cursorX) {
                     this.page.cursorX = (short)(x + 2);
                  }

                  if (x + w < this.page.cursorX) {
                     this.page.cursorX = (short)(x + w - 2);
                  }
                  break;
               }
               default:
                  break;
               }
            }

            if (handled != 0 || best != -1) {
               moved = 1;
            }

            hits.removeAllElements();
         }

         // No progress in the key direction: drop focus and move the cursor at least one step
         // beyond its start. For example, key 2 from x 100 with stepX 15 ends at 85 or less.
         if (mode != 2 && (moved == 0 || this.page.cursorX == startX && this.page.cursorY == startY || key == 1 && this.page.cursorY >= startY
               || key == 6 && this.page.cursorY <= startY || key == 2 && this.page.cursorX >= startX || key == 5 && this.page.cursorX <= startX)) {
            this.page.matchNode = null;
            this.page.matchIndex = -1;
            this.page.focusState = 100;
            if (key == 2) {
               this.page.cursorX = (short)Math.min(this.page.cursorX, startX);
               this.page.cursorX -= stepX;
            } else if (key == 5) {
               this.page.cursorX = (short)Math.max(this.page.cursorX, startX);
               this.page.cursorX += stepX;
            } else if (key == 1) {
               this.page.cursorY = Math.min(this.page.cursorY, startY);
               this.page.cursorY -= stepY;
            } else if (key == 6) {
               this.page.cursorY = Math.max(this.page.cursorY, startY);
               this.page.cursorY += stepY;
            }
         }

         int maxX;
         // The cursor is kept 4 px inside the page's right and bottom limits and never below 0.
         if (this.page.cursorX > (maxX = this.page.initialWidth - 4)) {
            this.page.cursorX = (short)maxX;
         } else if (this.page.cursorX < 0) {
            this.page.cursorX = 0;
         }

         int maxY;
         if (this.page.cursorY > (maxY = Math.max(this.page.baseHeight, this.page.height) - 4)) {
            this.page.cursorY = maxY;
         } else if (this.page.cursorY < 0) {
            this.page.cursorY = 0;
         }

         switch(key) {
         case 1:
            // Scroll only when the cursor left the view or entered the edge band on the leading
            // side; bands at the very start or end of the page do not scroll. The scroll equals
            // the cursor's movement.
            if (this.page.cursorY >= this.page.top && (this.page.cursorY <= edgeY || this.page.cursorY >= this.page.top + edgeY)) {
               break;
            }

            scrolled = this.scrollBy(0, this.page.cursorY - startY);
            break;
         case 2:
            if (this.page.cursorX >= this.page.left && (this.page.cursorX <= edgeX || this.page.cursorX >= this.page.left + edgeX)) {
               break;
            }

            scrolled = this.scrollBy(this.page.cursorX - startX, 0);
            break;
         case 5:
            if (this.page.cursorX < this.page.left + this.page.width
                  && (this.page.cursorX >= Math.max(this.page.initialWidth, this.page.width) - edgeX || this.page.cursorX <= this.page.left + this.page.width - edgeX)) {
               break;
            }

            scrolled = this.scrollBy(this.page.cursorX - startX, 0);
            break;
         case 6:
            if (this.page.cursorY < this.page.top + this.page.height
                  && (this.page.cursorY >= Math.max(this.page.baseHeight, this.page.height) - edgeY || this.page.cursorY <= this.page.top + this.page.height - edgeY)) {
               break;
            }

            scrolled = this.scrollBy(0, this.page.cursorY - startY);
            break;
         default:
            break;
         }

         // In page mode 1, an element of type 23 (mask bit 23, 8388608) containing the cursor is
         // scrolled horizontally. Keys 1, 6 and 2 reveal its left edge unless the cursor is in its
         // last quarter. Keys 1, 6 and 5 reveal its right edge once the cursor is past its first
         // quarter. The backward search stops at the first containing element.
         if (mode != 1 && this.page.mode == 1) {
            short left = this.page.scrollX;
            int top = this.page.scrollY;
            short width = this.page.width;
            short height = this.page.height;
            nodeOut[0] = this.page.root;
            indexOut[0] = -1;
            int[] view = new int[4];
            view[0] = left;
            view[1] = top;
            view[2] = width;
            view[3] = height;
            byte[] element;
            do {
               if ((element = this.findElement(this.page.root, 8388608L, view, nodeOut, indexOut, -1)) != null) {
                  this.page.resolveCoords(nodeOut[0], element, position);
                  int x = position[0];
                  int y = position[1];
                  int w = LayoutNode.getWidth(element);
                  int h = LayoutNode.getHeight(element);
                  if (StringUtil.rectContains(this.page.cursorX, this.page.cursorY, x, y, w, h)) {
                     if ((key == 1 || key == 6 || key == 2) && this.page.cursorX <= x + w - (w >> 2)
                           && !StringUtil.rectContains(x, y, left, top, width, height)) {
                        scrolled = this.scrollTo(x, this.page.scrollY);
                     }

                     if (key != 1 && key != 6 && key != 5 || this.page.cursorX < x + (w >> 2)
                           || StringUtil.rectContains(x + w, y, left, top, width, height)) {
                        break;
                     }

                     scrolled = this.scrollTo(x + w - width + 1, this.page.scrollY);
                     break;
                  }
               }
            } while(element != null);
         }
      } catch (Exception e) {
      }

      byte[] focused = Document.getNodeData(this.page.matchNode, this.page.matchIndex);
      byte[] selected = Document.getNodeData(this.page.savedNode, this.page.savedMatchIndex);
      if (focused != null && focused[0] == 54 || selected != null && selected[0] == 54) {
         extra = 4;
      }

      int result;
      if (!scrolled) {
         // At the page top, moving up with keyState bit 1 set: mode 1 returns 32 at once.
         // Otherwise focus is dropped, focusState becomes 104, and keyState is rewritten.
         if (this.page.cursorY == 0 && key == 1 && mode == 1 && StringUtil.hasBit(keyState[0], 1)) {
            return 32;
         }

         if (this.page.cursorY == 0 && StringUtil.hasBit(keyState[0], 1) && key == 1) {
            this.page.matchNode = null;
            this.page.matchIndex = -1;
            this.page.focusState = 104;
            keyState[0] = StringUtil.clearBits(keyState[0], 6);
            keyState[0] = StringUtil.setFlag(keyState[0], 1);
            result = extra | 0x20;
         } else {
            keyState[0] = 0;
            result = extra | 0x20;
         }
      } else {
         result = extra | 2;
      }

      return result;
   }

   /**
    * Shifts pageOffset by delta within [0, max(baseHeight, pageHeight) - pageHeight] and returns
    * whether it moved; without paging nothing changes. For example, baseHeight 2000 and pageHeight
    * 500 allow offsets 0 to 1500.
    */
   private boolean scrollPage(int delta) {
      if (this.page.isPaged()) {
         int oldOffset = this.page.pageOffset;
         int pageHeight = this.page.pageHeight(this.page.height);
         int total = Math.max(this.page.baseHeight, this.page.pageHeight(this.page.height));
         this.page.pageOffset += delta;
         int maxOffset;
         if (this.page.pageOffset > (maxOffset = total - pageHeight)) {
            this.page.pageOffset = maxOffset;
         } else if (this.page.pageOffset < 0) {
            this.page.pageOffset = 0;
         }

         if (oldOffset != this.page.pageOffset) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Turns count pages of pageHeight each; negative counts turn back.
    */
   public final boolean turnPages(int count) {
      return this.scrollPage(count * this.page.pageHeight(this.page.height));
   }

   /**
    * Scroll handler for page mode. Returns 0 when the key is consumed or page mode is off, 2 when
    * the view moved, and 32 when it could not move.
    */
   public final int scrollPaged(int direction, int key, int dx, int dy, int[] keyState) {
      int result = 0;
      if (this.page.isPageMode()) {
         if (this.page.top == 0 && key == 1 && direction == 1 && StringUtil.hasBit(keyState[0], 1)) {
            return 0;
         }

         // The first down key with edgeState 0 only sets edgeState and is consumed.
         if (this.page.edgeState == 0 && key == 6) {
            this.page.edgeState = 1;
            return 0;
         }

         // A view above the current page snaps to the page top plus the step size. A view past the
         // page's bottom snaps to the line-aligned position from alignToLine.
         if (this.page.top < this.page.pageTop) {
            this.page.scrollY = this.page.pageTop + Math.abs(dy);
            return 2;
         }

         if (this.page.top + this.page.height > this.page.pageTop + this.page.pageHeight(this.page.height)) {
            this.page.scrollY = this.page.alignToLine(this.page.height - (this.page.height >>> 4) - this.page.partialLine(this.page.height));
            return 2;
         }

         boolean moved;
         // At the top, moving up with keyState bit 1 set: edgeState is reset, keyState rewritten,
         // and 32 returned.
         if (!(moved = this.doScroll(dx, dy, true)) && this.page.top == 0 && StringUtil.hasBit(keyState[0], 1) && key == 1) {
            this.page.edgeState = 0;
            keyState[0] = StringUtil.clearBits(keyState[0], 6);
            keyState[0] = StringUtil.setFlag(keyState[0], 1);
            result = 32;
         } else if (!moved) {
            result = 32;
         } else {
            result = 2;
            keyState[0] = 0;
         }
      }

      return result;
   }

   /**
    * Opens a MIDP TextBox for a text input element, unless bit 1 of header 22 is set or an
    * automatic submit happened. Commands on the box go to the Screen as its listener. Always
    * returns 0.
    */
   private int editText(byte[] element) {
      if (!StringUtil.hasBit(LayoutNode.getHeader(element, 22), 1) && !this.autoSubmit(element)) {
         Screen app = Screen.getScreen();
         int inputType = LayoutNode.readField(element, Document.textInputLayout, 2);
         int maxLength = LayoutNode.readField(element, Document.textInputLayout, 0);
         String text = this.getValue(element);
         // A non-positive maxlength falls back to 100; the box size is then capped by the device
         // buffer size, and the text is cut to fit.
         if (maxLength <= 0) {
            maxLength = 100;
         }

         if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
         }

         int constraints = 0;
         // Input types map to TextField constraints: 2 to NUMERIC, 3 to PASSWORD, 4 to
         // PHONENUMBER, and anything else to ANY. Header 22 bit 16 adds UNEDITABLE.
         switch(inputType) {
         case 2:
            constraints = 2;
            break;
         case 3:
            constraints = 65536;
            break;
         case 4:
            constraints = 3;
            break;
         default:
            break;
         }

         if (StringUtil.hasBit(LayoutNode.getHeader(element, 22), 16)) {
            constraints |= 0x20000;
         }

         int size = Math.min(maxLength, DeviceProfile.getInstance().bufferSize);
         if (text.length() > size) {
            text = text.substring(0, size);
         }

         TextBox box = null;

         try {
            box = new TextBox(Strings.get(133), text, size, constraints);
         } catch (IllegalArgumentException e) {
            // TextBox rejects initial text that breaks its constraints. The test matches both
            // NUMERIC (2) and PHONENUMBER (3), so either retries with only the digits, e.g. "+1
            // 555" becomes "1555". Other failures leave box null, and nothing is shown.
            if ((constraints & 2) != 0) {
               // A numeric box rejected the text: keep only its digits
               StringBuffer buffer = new StringBuffer(text);

               for(int i = 0; i < buffer.length(); ++i) {
                  if (buffer.charAt(i) < '0' || buffer.charAt(i) > '9') {
                     buffer.deleteCharAt(i);
                     --i;
                  }
               }

               String digits = buffer.toString();
               box = new TextBox(Strings.get(133), digits, size, constraints);
            }
         }

         if (box == null) {
            return 0;
         }

         box.addCommand(app.okCommand);
         box.addCommand(app.backCommand);
         box.addCommand(app.clearCommand);
         box.addCommand(app.menuCommand);
         // Password boxes get no symbols command.
         if ((constraints & 0x10000) == 0) {
            box.addCommand(app.symbolsCommand);
         }

         box.setCommandListener(app);
         app.display.setCurrent(box);
         return 0;
      }
      return 0;
   }

   /**
    * Shows the options of a select as a choice list, multiple when header 22 bit 8 is set and
    * exclusive otherwise, and returns 62. The selection chars hold option numbers relative to
    * firstOption. Entries that are not type 10 are skipped but still use up a number.
    */
   private int showSelect(byte[] element) {
      if (StringUtil.hasBit(LayoutNode.getHeader(element, 22), 1)) {
         return 0;
      }

      Vector form = this.getForm(element);
      char[] selection = getCharsOf(this.page.elementGroups, element, 1);
      byte flags = (byte)LayoutNode.getHeader(element, 22);
      int firstOption = LayoutNode.readField(element, Document.selectLayout, 0);
      int optionCount = LayoutNode.readField(element, Document.selectLayout, 1);
      boolean multiple;
      int listType = (multiple = StringUtil.hasBit(flags, 8)) ? 5 : 4;
      StringBuffer buffer = new StringBuffer();
      Vector choices = new Vector(optionCount);

      for(int i = 0; i < optionCount; ++i) {
         int selected = 0;
         byte[] option;
         if ((option = (byte[])form.elementAt(firstOption + i))[0] == 10) {
            check: {
               int isSelected;
               if (multiple) {
                  int k = 0;
                  while(true) {
                     if (k >= selection.length) {
                        break check;
                     }

                     if (selection[k] == i) {
                        isSelected = 1;
                        break;
                     }

                     ++k;
                  }
               } else {
                  // In a single select only the first selection char counts.
                  isSelected = i == selection[0] ? 1 : 0;
               }

               selected = isSelected;
            }

            // The option's label is optionLayout field 0 and its value field 2.
            LayoutNode.appendString(option, Document.optionLayout, 0, buffer);
            String label = buffer.toString();
            buffer.setLength(0);
            LayoutNode.appendString(option, Document.optionLayout, 2, buffer);
            String value = buffer.toString();
            buffer.setLength(0);
            choices.addElement(new Object[]{label, value, new int[]{selected}});
         }
      }

      ScreenWindow.showChoices(choices, listType);
      return 62;
   }

   /**
    * Header 22 bit 2 makes the element submit its form on activation. Returns whether submitForm
    * ran and succeeded.
    */
   public final boolean autoSubmit(byte[] element) {
      boolean submitted = false;
      if (StringUtil.hasBit(LayoutNode.getHeader(element, 22), 2)) {
         submitted = this.submitForm(element, Screen.getScreen(), Screen.getScreen().activeWindow());
      }

      return submitted;
   }

   /**
    * Runs the element's command list. At the offset in regionLayout field 3 sits a 2-byte length,
    * then records of a command byte, a size byte and a payload. 101 expands a section by id, 104
    * collapses one, and 102 focuses an anchor by id. Afterwards the focused element is scrolled to
    * 4 px below the view top, and 2 is returned.
    */
   private int runScript(byte[] script) {
      int offset = LayoutNode.readField(script, Document.regionLayout, 3);
      int length = StringUtil.readLength(script, offset);
      offset += 2;
      int end = offset + length;

      byte size;
      // offset advances past each record's payload after its two header bytes.
      for(; offset < end; offset += size) {
         byte command = script[offset++];
         size = script[offset++];
         switch(command) {
         case 101: {
            // expand a section and move the following ones down
            int sectionId = StringUtil.readLength(script, offset);
            LayoutNode[] nodeOut = new LayoutNode[]{this.page.root};
            int[] indexOut = new int[]{-1};
            int found = 0;
            int shift = -1;
            byte[] section;
            do {
               // Sections are type 25 elements (mask bit 25), visited in document order.
               if ((section = this.findElement(this.page.root, 33554432L, null, nodeOut, indexOut, 1)) != null) {
                  if (LayoutNode.readField(section, Document.groupLayout, 0) == sectionId) {
                     found = LayoutNode.readField(section, Document.groupLayout, 1);  // 0: open already, nothing moves
                     LayoutNode.writeField(section, Document.groupLayout, 1, 0);
                     // shift is the packed value at 5, the same one used as box height elsewhere.
                     shift = LayoutNode.unpackLow20(section, 5);
                  } else if (found != 0) {
                     // Only sections after the expanded one move down. A 120 px section pushes
                     // each later section's y down by 120, and the page height grows by 120.
                     LayoutNode.packValue(section, 1, LayoutNode.unpackHigh12(section, 1), LayoutNode.unpackLow20(section, 1) + shift);
                  }
               }
            } while(section != null);

            if (found != 0) {
               this.page.baseHeight += shift;
               this.page.setRootHeight(this.page.baseHeight);
            }
            break;
         }
         case 102: {
            // focus the anchor with the given id
            int anchorId = StringUtil.readLength(script, offset);
            LayoutNode[] nodeOut = new LayoutNode[]{this.page.root};
            int[] indexOut = new int[]{-1};
            byte[] anchor;
            do {
               // Anchors are type 24 elements whose regionLayout field 0 equals the id.
               if ((anchor = this.findElement(this.page.root, 16777216L, null, nodeOut, indexOut, 1)) != null
                     && LayoutNode.readField(anchor, Document.regionLayout, 0) == anchorId) {
                  this.page.matchNode = nodeOut[0];
                  this.page.matchIndex = indexOut[0];
                  break;
               }
            } while(anchor != null);
            break;
         }
         case 104: {
            // collapse a section and move the following ones up
            int sectionId = StringUtil.readLength(script, offset);
            LayoutNode[] nodeOut = new LayoutNode[]{this.page.root};
            int[] indexOut = new int[]{-1};
            int found = 0;
            int shift = -1;
            byte[] section;
            do {
               if ((section = this.findElement(this.page.root, 33554432L, null, nodeOut, indexOut, 1)) != null) {
                  if (LayoutNode.readField(section, Document.groupLayout, 0) == sectionId) {
                     // Collapsing mirrors 101: found is 1 only when the section was open, and
                     // later sections move up by its height.
                     found = LayoutNode.readField(section, Document.groupLayout, 1) ^ 1;  // 0: collapsed already, nothing moves
                     LayoutNode.writeField(section, Document.groupLayout, 1, 1);
                     shift = LayoutNode.unpackLow20(section, 5);
                  } else if (found != 0) {
                     LayoutNode.packValue(section, 1, LayoutNode.unpackHigh12(section, 1), LayoutNode.unpackLow20(section, 1) - shift);
                  }
               }
            } while(section != null);

            if (found != 0) {
               this.page.baseHeight -= shift;
               this.page.setRootHeight(this.page.baseHeight);
            }
            break;
         }
         default:
            break;
         }
      }

      int[] position = new int[2];
      this.page.resolveCoords(this.page.matchNode, Document.getNodeData(this.page.matchNode, this.page.matchIndex), position);
      this.scrollTo(position[0], position[1] - 4);
      this.page.changeCount++;
      return 2;
   }

   /**
    * Resolves the element's URL string against the page base URL and opens it. Any exception
    * returns 0 instead of 2.
    */
   private int openLink(byte[] element) {
      try {
         int offset = LayoutNode.readField(element, Document.objectLayout, 0);
         String url = Url.resolveSmart(this.page.baseUrl, StringUtil.readString(element, offset));
         Screen.getScreen().openUrl(url);
         return 2;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Clears edited password values in every block with fields beyond its header entry. Element 1
    * identifies the block for getForm.
    */
   public final void resetAllForms() {
      int size = this.page.blocks.size();

      for(int i = 0; i < size; ++i) {
         Vector form;
         if ((form = (Vector)this.page.blocks.elementAt(i)).size() > 1) {
            this.resetForm((byte[])form.elementAt(1), 1);
         }
      }
   }

   // mode 0 clears all edited values, mode 1 only the password fields
   private boolean resetForm(byte[] element, int mode) {
      // Only entries with a valid value index are touched. Clearing the edit restores the original
      // value. Always returns true.
      Vector form;
      int size = (form = this.getForm(element)).size();
      int count = this.page.elementGroups.size();
      int all = mode == 0 ? 1 : 0;
      int passwordsOnly = mode == 1 ? 1 : 0;

      for(int i = 1; i < size; ++i) {
         byte[] field;
         short valueIndex;
         if ((valueIndex = (short)LayoutNode.getHeader(field = (byte[])form.elementAt(i), 24)) >= 0 && valueIndex < count) {
            char[][] values = getCharsFromArray(this.page.elementGroups, valueIndex);
            if (all != 0) {
               values[1] = null;
            } else if (passwordsOnly != 0 && field[0] == 7 && LayoutNode.readField(field, Document.textInputLayout, 2) == 3) {
               values[1] = null;
            }
         }
      }

      return true;
   }

   public final Object[] buildRequest(Vector form) {
      return this.createRequest(form, null, 0);
   }

   /**
    * Returns a request for a form member, or for a type 14 link outside any form; otherwise null.
    */
   public final Object[] buildRequestFor(byte[] element, int flags) {
      Vector form = this.getForm(element);
      Object[] request = null;
      if (form != null) {
         request = this.createRequest(form, element, flags);
      } else if (element[0] == 14) {
         String href = LayoutNode.readString(element, Document.linkLayout, 0);
         String title = LayoutNode.readString(element, Document.linkLayout, 1);
         String[][] params = new String[2][];
         if (Url.isAbsolutePath(href)) {
            href = Url.resolveSmart(this.page.baseUrl, href);
         }

         int loadMode;
         // Local pages load with mode 0. Scripted pages use mode 0 plus every changed field of the
         // page as extra parameters. Other pages use mode 1.
         if (this.page.isLocal()) {
            loadMode = 0;
         } else if (this.page.isScripted()) {
            loadMode = 0;
            params = this.collectAllFields(this.page.blocks, element);
         } else {
            loadMode = 1;
         }

         if (this.page.expandsVariables() || this.page.isTemplate()) {
            href = this.expand(href, element);
         }

         request = newRequest(href, 0, -1, null, title, loadMode, flags, null, null, params[0], params[1], this.page.url);
      }

      return request;
   }

   private Object[] createRequest(Vector form, byte[] element, int flags) {
      return this.createRequestWithMode(form, element, flags, (byte)-1);
   }

   /**
    * Entry 0 of a form is its header, and a type 16 header supplies the action, target, encoding,
    * option bits and method code. A mode of -1 lets the page choose between collect modes 3 and 2.
    */
   private Object[] createRequestWithMode(Vector form, byte[] element, int flags, byte mode) {
      if (form == null) {
         return null;
      }

      DownloadScreen download = null;
      byte[] header = (byte[])form.elementAt(0);
      String action = null;
      String targetName = null;
      String encoding = null;
      int options = 0;
      int methodCode = 0;
      if (header != null && header[0] == 16) {
         String rawAction = LayoutNode.readString(header, Document.formLayout, 0);
         action = Url.resolveSmart(this.page.baseUrl, rawAction);
         targetName = LayoutNode.readString(header, Document.formLayout, 1);
         encoding = LayoutNode.readString(header, Document.formLayout, 2);
         options = LayoutNode.readField(header, Document.formLayout, 3);
         methodCode = LayoutNode.readField(header, Document.formLayout, 4);
      }

      String[] extraNames = null;
      String[] extraValues = null;
      Vector nameList = new Vector();
      Vector valueList = new Vector();
      Vector sources = new Vector();
      int defaultMode;
      if (!this.page.isLocal() && !this.page.isScripted()) {
         defaultMode = 1;
      } else {
         defaultMode = 0;
      }

      int loadMode;
      String[] fieldNames;
      String[] fieldValues;
      // Load mode 1 sends only this form's values, each paired with its source element.
      if ((loadMode = resolveLoadMode(defaultMode, action, this.page.expandsVariables(), (byte)methodCode)) == 1) {
         this.collectValuesWithSources(form, element, mode == -1 ? this.page.isExtended() ? 3 : 2 : (int)mode, nameList, valueList, sources);
         fieldNames = new String[nameList.size()];
         nameList.copyInto(fieldNames);
         fieldValues = new String[valueList.size()];
         valueList.copyInto(fieldValues);
      } else {
         // Any other load mode works as follows. A DownloadScreen is attached, except for the
         // file-list command URL. The pressed element is reported as clientAction=<name>.click.
         // Changed fields of all blocks go into the extra lists, and this form's submit values
         // follow.
         if (StringUtil.hasText(action) && !action.startsWith("http://command/command=lookfileList")) {
            download = new DownloadScreen(Screen.getScreen(), this.page);
         }

         Vector forms = this.page.blocks;
         String clientAction;
         if (element != null && !this.page.isTemplate() && (StringUtil.hasText(clientAction = readName(element, 1)) || StringUtil.hasText(clientAction = readName(element, 0)))) {
            nameList.addElement("clientAction");
            valueList.addElement(StringUtil.concat(clientAction, ".click"));
         }

         String[][] all;
         extraNames = (all = this.collectAllFields(forms, element))[0];
         extraValues = all[1];
         if (header != null) {
            this.collectValuesWithSources(form, element, 1, nameList, valueList, sources);
         }

         fieldNames = new String[nameList.size()];
         nameList.copyInto(fieldNames);
         fieldValues = new String[valueList.size()];
         valueList.copyInto(fieldValues);
         nameList.removeAllElements();
         valueList.removeAllElements();
      }

      // element type of each value; -1 marks a password field
      byte[] kinds = new byte[sources.size()];

      // kinds parallels sources, so it covers only values that came from fields. The clientAction
      // pair has no source, which is why names can be one entry longer.
      for(int i = 0; i < kinds.length; ++i) {
         byte[] source;
         if ((source = (byte[])sources.elementAt(i))[0] == 7 && LayoutNode.readField(source, Document.textInputLayout, 2) == 3) {
            kinds[i] = -1;
         } else {
            kinds[i] = source[0];
         }
      }

      nameList.removeAllElements();
      valueList.removeAllElements();
      // Extended and template pages expand $ references in both the values and the action.
      if (this.page.isExtended() || this.page.isTemplate()) {
         this.expandAll(fieldValues, form, element);
         action = expandVariables(action, 1, 0);  // a WML go address carries the variables' values
      }

      return newRequestFull(action, methodCode, encoding, options, targetName, null, loadMode, flags, fieldNames, fieldValues, extraNames, extraValues, this.page.url, download, kinds);
   }

   /**
    * Prepares file fields (type 6) before upload. Values already under NavTools.fileRootUrl are
    * kept, others are replaced by the string download.uploadPart returns, and empty ones become
    * empty arrays. All are written as original values.
    */
   public final void fillFileFields(DownloadScreen download) {
      Vector forms = this.page.blocks;

      for(int i = 0; i < forms.size(); ++i) {
         Vector form = (Vector)forms.elementAt(i);

         for(int k = 0; k < form.size(); ++k) {
            byte[] field;
            if ((field = (byte[])form.elementAt(k)) != null && field[0] == 6) {
               String value = this.getValue(field);
               short valueIndex = (short)LayoutNode.getHeader(field, 24);
               if (StringUtil.hasText(value)) {
                  if (value.startsWith(NavTools.fileRootUrl)) {
                     this.storeFieldValue(valueIndex, value.toCharArray(), 0);
                  } else {
                     this.storeFieldValue(valueIndex, download.uploadPart(value).toCharArray(), 0);
                  }
               } else {
                  this.storeFieldValue(valueIndex, new char[0], 0);
               }
            }
         }
      }
   }

   /**
    * Concatenates the mode 0 (changed-only) values of every block into a name array and a value
    * array.
    */
   private String[][] collectAllFields(Vector forms, byte[] element) {
      int size = forms.size();
      Vector names = new Vector();
      Vector values = new Vector();

      for(int i = 0; i < size; ++i) {
         this.collectValues((Vector)forms.elementAt(i), element, 0, names, values);
      }

      String[] nameArray = new String[names.size()];
      String[] valueArray = new String[values.size()];
      names.copyInto(nameArray);
      values.copyInto(valueArray);
      return new String[][]{nameArray, valueArray};
   }

   public static Object[] newRequest(String url, int methodCode, int options, String targetName, String title, int loadMode, int flags, String[] names, String[] values,
         String[] extraNames, String[] extraValues, String referer) {
      return newRequestFull(url, methodCode, null, options, targetName, title, loadMode, flags, names, values, extraNames, extraValues, referer, null, null);
   }

   /**
    * Request layout: 0 URL, 1 encoding, 2 target, 3 title, 5-6 field names and values, 7-8 extra
    * names and values, 9 int[]{loadMode, flags, methodCode, options}, 10 referer, 11 download
    * screen, 12 field kinds. Slot 4 stays null, and slot 13 is filled later by submitForm.
    */
   private static Object[] newRequestFull(String url, int methodCode, String encoding, int options, String targetName, String title, int loadMode, int flags, String[] names,
         String[] values, String[] extraNames, String[] extraValues, String referer, DownloadScreen download, byte[] kinds) {
      Object[] request = new Object[14];
      request[0] = url;
      request[1] = encoding;
      request[2] = targetName;
      request[3] = title;
      request[4] = null;
      request[5] = names;
      request[6] = values;
      request[7] = extraNames;
      request[8] = extraValues;
      request[9] = new int[]{loadMode, flags, methodCode, options};
      request[10] = referer;
      request[11] = download;
      request[12] = kinds;
      return request;
   }

   public static Object[] newContext(ScreenWindow view, Document source, Document target) {
      return createContext(view, source, 0, target);
   }

   public static Object[] newViewContext(ScreenWindow view, int flags, Document target) {
      return createContext(view, view.getDocument(), flags, target);
   }

   /**
    * Context layout: 0 view, 1 source document, 2 int[]{flags}, 3 target document.
    */
   public static Object[] createContext(ScreenWindow view, Document source, int flags, Document target) {
      Object[] context = new Object[4];
      context[0] = view;
      context[1] = source;
      context[2] = new int[]{flags};
      context[3] = target;
      return context;
   }

   /**
    * Later rules override earlier ones. Mode 1 with direct links off drops to 0, but a URL stored
    * in ItemStore lifts it back to 1. A command or mailto URL with mode 1 ends at 0 regardless,
    * and mode 3 always ends at 1. An empty URL keeps the mode unchanged.
    */
   public static int resolveLoadMode(int mode, String url, boolean expands, byte methodCode) {
      int result = mode;
      if (StringUtil.isEmpty(url)) {
         return mode;
      }

      if (!SettingsStore.directLinks && mode == 1) {
         result = 0;
      }

      if (1 == methodCode && expands) {
         result = 1;
      }

      if (result == 0 && ItemStore.find(url, 1) != null) {
         result = 1;
      }

      if (mode == 3) {
         result = 1;
      }

      if (mode == 1 && url.startsWith("http://command/command=")) {
         result = 0;
      }

      if (mode == 1 && StringUtil.startsWith(url, "mailto:")) {
         result = 0;
      }

      return result;
   }

   /**
    * Load mode 0 gives a document of type 1, mode 3 type 2, and anything else type 0.
    */
   public static Document sessionForTarget(int loadMode) {
      return Document.createTyped(loadMode == 0 ? 1 : loadMode != 0 && loadMode != 3 ? 0 : 2);
   }

   public static Object[] requestFor(String url) {
      return requestWith(url, 0, 0);
   }

   public static Object[] requestWith(String url, int loadMode, int flags) {
      return newRequest(url, 0, -1, null, null, loadMode, flags, null, null, null, null, null);
   }

   public static Object[] paramsRequest(String[] names, String[] values) {
      return newRequest(null, 0, -1, null, null, 0, 0, names, values, null, null, null);
   }

   /**
    * Returns the value paired with the first equal name. Returns null when the name is missing or
    * the arrays differ in length.
    */
   public static String lookupValue(String[] names, String[] values, String name) {
      if (names != null && values != null && names.length == values.length && name != null) {
         int length = names.length;

         for(int i = 0; i < length; ++i) {
            if (name.equals(names[i])) {
               return values[i];
            }
         }

         return null;
      }
      return null;
   }

   /**
    * Collects every block with mode 6: all named fields, with checkbox values normalised.
    */
   public final String[][] collectFields() {
      Vector forms = this.page.blocks;
      Vector names = new Vector();
      Vector values = new Vector();
      int size = forms.size();

      for(int i = 0; i < size; ++i) {
         this.collectValues((Vector)forms.elementAt(i), null, 6, names, values);
      }

      String[][] fields = new String[2][];
      fields[0] = new String[names.size()];
      fields[1] = new String[values.size()];
      names.copyInto(fields[0]);
      values.copyInto(fields[1]);
      return fields;
   }

   private void collectValues(Vector form, byte[] element, int mode, Vector names, Vector values) {
      this.collectValuesWithSources(form, element, mode, names, values, null);
   }

   /**
    * Appends name/value pairs for one form, plus the element each came from when sources is given.
    * Modes: 0 changed values only, 1 and 2 submit values, 3 only type 18, 4 only types 7 and 9, 5
    * only type 26. Mode 6 takes every named field.
    */
   private void collectValuesWithSources(Vector form, byte[] element, int mode, Vector names, Vector values, Vector sources) {
      if (form != null && !form.isEmpty()) {
         int size = form.size();
         int changedOnly = mode == 0 ? 1 : 0;
         int submitMode = mode == 1 ? 1 : 0;
         int postMode = mode == 2 ? 1 : 0;
         int hiddenMode = mode == 3 ? 1 : 0;
         int variableMode = mode == 4 ? 1 : 0;
         int localMode = mode == 5 ? 1 : 0;

         for(int i = 0; i < size; ++i) {
            byte[] field;
            if ((field = (byte[])form.elementAt(i)) != null) {
               int flags = LayoutNode.getHeader(field, 22);
               // In submit modes 1 and 2, elements with header 22 bit 1 are left out.
               if (submitMode == 0 && postMode == 0 || !StringUtil.hasBit(flags, 1)) {
                  if (submitMode != 0 || postMode != 0) {
                     // only the submit button that was pressed is sent
                     if (field != null && (field[0] == 13 || field[0] == 17) && element != field) {
                        continue;
                     }
                  }

                  String name;
                  // The name comes from header 21 in mode 0 and header 20 otherwise; unnamed
                  // fields are skipped.
                  if (!StringUtil.isEmpty(name = readName(field, changedOnly != 0 ? 1 : 0))) {
                     if (changedOnly != 0) {
                        short valueIndex = (short)LayoutNode.getHeader(field, 24);
                        char[][] stored;
                        // Mode 0 skips fields without an edit, or whose edit equals the original,
                        // except type 6.
                        if (((stored = getCharsFromArray(this.page.elementGroups, valueIndex))[1] == null || StringUtil.charsEqual(stored[0], stored[1]))
                              && field[0] != 6) {
                           continue;
                        }
                     }

                     if ((hiddenMode == 0 || field[0] == 18) && (variableMode == 0 || field[0] == 9 || field[0] == 7)
                           && (localMode == 0 || field[0] == 26)) {
                        // A select contributes one pair per selected option; mode 4 merges them
                        // into one "a;b" value.
                        if (field[0] == 9) {
                           Vector selected;
                           int count = (selected = splitValues(this.page.elementGroups, form, field, 2, mode)).size();
                           if (variableMode != 0 && count > 1) {
                              StringBuffer buffer = new StringBuffer();

                              for(int k = 0; k < count; ++k) {
                                 buffer.append(selected.elementAt(k));
                                 if (k < count - 1) {
                                    buffer.append(";");
                                 }
                              }

                              selected.removeAllElements();
                              selected.addElement(buffer.toString());
                              count = selected.size();
                           }

                           for(int k = 0; k < count; ++k) {
                              names.addElement(name);
                              values.addElement(selected.elementAt(k));
                              if (sources != null) {
                                 sources.addElement(field);
                              }
                           }
                        } else {
                           String value;
                           // A null value, such as an unchecked box, adds nothing.
                           if ((value = getValueText(this.page.elementGroups, field, mode)) != null) {
                              names.addElement(name);
                              values.addElement(value);
                              if (sources != null) {
                                 sources.addElement(field);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         return;
      }
   }

   public final Vector getForm(byte[] element) {
      return this.getFormAt(this.indexOfForm(element));
   }

   public final Vector getFormAt(int index) {
      if (index >= 0 && index < this.page.blocks.size()) {
         return (Vector)this.page.blocks.elementAt(index);
      }
      return null;
   }

   /**
    * Finds the block holding this exact array by identity, not contents, scanning from the last
    * block.
    */
   public final int indexOfForm(byte[] element) {
      for(int i = this.page.blocks.size() - 1; i >= 0; --i) {
         Vector form;
         for(int k = (form = (Vector)this.page.blocks.elementAt(i)).size() - 1; k >= 0; --k) {
            if ((byte[])form.elementAt(k) == element) {
               return i;
            }
         }
      }

      return -1;
   }

   public static int indexInVector(Vector form, byte[] element) {
      if (form != null && !form.isEmpty()) {
         for(int i = form.size() - 1; i >= 0; --i) {
            if ((byte[])form.elementAt(i) == element) {
               return i;
            }
         }

         return -1;
      }
      return -1;
   }

   public final String getValue(byte[] field) {
      return getValueText(this.page.elementGroups, field, 2);
   }

   public static String getTextFrom(Vector values, byte[] field) {
      return getValueText(values, field, 2);
   }

   /**
    * Text for a field by type. Types 4 and 5 give "check"/"uncheck" in mode 0; in other modes they
    * give their checkLayout value, only when checked. Types 6, 13, 17 and 18 give the original
    * value in modes 0 and 1 and the current value otherwise. Types 7 and 26 give the current
    * value; other types give null.
    */
   private static String getValueText(Vector values, byte[] field, int mode) {
      getCharsOf(values, field, 1);
      String text = null;
      switch(field[0]) {
      case 4:
      case 5: {
         char[] current = getCharsOf(values, field, 1);
         if (mode == 0) {
            text = current[0] == '1' ? "check" : "uncheck";
            break;
         }

         if (current[0] == '1') {
            text = LayoutNode.readString(field, Document.checkLayout, 0);
         }

         // Mode 6 normalises checkbox values through StringUtil.normalizeValue.
         if (mode == 6 && field[0] == 4) {
            text = StringUtil.normalizeValue(text);
         }
         break;
      }
      case 6:
      case 13:
      case 17:
      case 18: {
         if (mode != 0 && mode != 1) {
            char[] current = getCharsOf(values, field, 1);
            text = new String(current);
            break;
         }

         char[] original;
         if ((original = getCharsOf(values, field, 0)) != null) {
            text = new String(original);
         }
         break;
      }
      case 7:
      case 26: {
         char[] current = getCharsOf(values, field, 1);
         text = new String(current);
         break;
      }
      default:
         break;
      }

      return text;
   }

   /**
    * With no edit, returns a copy of the original, so callers can change it. An existing edit is
    * returned as is, so changes to it go straight into storage.
    */
   private static char[] copyCurrentValue(Vector values, int index) {
      char[][] stored;
      char[] copy;
      if ((stored = getCharsFromArray(values, index))[1] == null) {
         copy = new char[stored[0].length];
         System.arraycopy(stored[0], 0, copy, 0, stored[0].length);
      } else {
         copy = stored[1];
      }

      return copy;
   }

   public static char[] getChars(Vector values, byte[] field) {
      return getCharsOf(values, field, 1);
   }

   // which: 0 the original value, 1 the current value, 2 the edited value only
   public static char[] getCharsOf(Vector values, byte[] field, int which) {
      char[][] stored = getCharsFromArray(values, (short)LayoutNode.getHeader(field, 24));
      if (which == 1) {
         if (stored[1] == null) {
            return stored[0];
         }
         return stored[1];
      }

      if (which == 2) {
         return stored[1];
      }
      return stored[0];
   }

   private static char[][] getCharsFromArray(Vector values, int index) {
      return (char[][])values.elementAt(index);
   }

   public static String getName(byte[] field) {
      return readName(field, 1);
   }

   /**
    * Header 20 (which 0) or header 21 holds the name's offset, with -1 meaning no name. The name
    * is a 2-byte length followed by the encoded data.
    */
   private static String readName(byte[] field, int which) {
      short offset;
      if ((offset = (short)LayoutNode.getHeader(field, which == 0 ? 20 : 21)) == -1) {
         return null;
      }

      int length = StringUtil.readLength(field, offset);
      StringBuffer buffer = new StringBuffer(length >> 1);
      StringUtil.decodeInto(field, offset + 2, StringUtil.readLength(field, offset), buffer);
      return buffer.toString();
   }

   /**
    * Joins option numbers with ";". A multiple select is padded with blanks up to its option
    * count, so 4 options with 1 and 3 chosen give "1;3;;". Returns null when the list is empty.
    */
   public static String joinSelected(Vector values, Vector form, byte[] field) {
      Vector selected;
      int size;
      if ((size = (selected = splitValues(values, form, field, 0, 2)).size()) > 0) {
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < size; ++i) {
            buffer.append(selected.elementAt(i));
            if (size > 1 && i < size - 1) {
               buffer.append(";");
            }
         }

         return buffer.toString();
      }
      return null;
   }

   /**
    * Mode 0 lists option numbers. Other modes list the optionLayout text of each selected type 10
    * option at textIndex, where 2 means field 1 falling back to field 0. An exception ends the
    * list early.
    */
   private static Vector splitValues(Vector values, Vector form, byte[] field, int textIndex, int mode) {
      char[] selection;
      int count = (selection = getCharsOf(values, field, 1)).length;
      Vector result = new Vector();
      int firstOption = LayoutNode.readField(field, Document.selectLayout, 0);
      int optionCount = LayoutNode.readField(field, Document.selectLayout, 1);
      boolean multiple = StringUtil.hasBit((byte)getFieldFlags(field), 8);

      try {
         if (mode == 0) {
            if (multiple) {
               for(int i = 0; i < count; ++i) {
                  result.addElement(Integer.toString(selection[i]));
               }

               for(int i = 0; i < optionCount - count; ++i) {
                  result.addElement("");
               }
            } else {
               result.addElement(Integer.toString(selection[0]));
            }
         } else {
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < count; ++i) {
               int optionIndex;
               byte[] option;
               if ((optionIndex = selection[i] + firstOption) != -1 && (option = (byte[])form.elementAt(optionIndex))[0] == 10) {
                  if (textIndex == 2) {
                     LayoutNode.appendString(option, Document.optionLayout, 1, buffer);
                     if (buffer.length() == 0) {
                        LayoutNode.appendString(option, Document.optionLayout, 0, buffer);
                     }
                  } else {
                     LayoutNode.appendString(option, Document.optionLayout, textIndex, buffer);
                  }

                  result.addElement(buffer.toString());
                  buffer.setLength(0);
               }
            }
         }
      } catch (Exception e) {
      }

      return result;
   }

   public static int getFieldFlags(byte[] field) {
      return LayoutNode.getHeader(field, 22);
   }

   /**
    * Sets the edit of the first field after the header whose header-21 name equals name. Returns
    * false when no field has that name or the form is empty.
    */
   public final boolean addField(Vector form, String name, String value) {
      if (form != null && !form.isEmpty() && !StringUtil.isEmpty(name)) {
         int size = form.size();

         for(int i = 1; i < size; ++i) {
            byte[] field;
            if (name.equals(readName(field = (byte[])form.elementAt(i), 1))) {
               this.storeFieldValue((short)LayoutNode.getHeader(field, 24), value == null ? null : value.toCharArray(), 1);
               return true;
            }
         }

         return false;
      }
      return false;
   }

   public final void setFieldValue(int index, char[] value) {
      this.storeFieldValue(index, value, 1);
   }

   // which 1 stores an edited value (dropped again when equal to the original), otherwise the original is replaced
   public final void storeFieldValue(int index, char[] value, int which) {
      // Negative indexes, meaning fields without a value slot, are ignored.
      if (index < 0) {
         return;
      }

      char[][] stored;
      char[] original = (stored = (char[][])this.page.elementGroups.elementAt(index))[0];
      if (which == 1) {
         if (StringUtil.charsEqual(value, original)) {
            stored[1] = null;
            return;
         }

         stored[1] = value;
         return;
      }

      stored[0] = value;
   }

   public static int getValueIndex(byte[] field) {
      return LayoutNode.getHeader(field, 24);
   }

   // Replaces $name, $(name) and $(name:format) references; mode 1 substitutes the values, otherwise writes them as $(name)
   public static String expandVariables(String text, int mode, int from) {
      String next;
      // Each pass replaces the first reference at or after from and restarts on the new text. The
      // next search starts just past the inserted replacement, so it is never rescanned.
      for(; !StringUtil.isEmpty(text); text = next) {
         int start;
         if ((start = text.indexOf(36, from)) == -1) {
            return text;
         }

         int[] resume = new int[1];
         Hashtable variables = Document.registry;
         int length = text.length();
         int nameStart;
         int nameEnd = nameStart = start + 1;
         int end = length;

         // For "a$(x)b", the '(' moves nameStart past itself, and the ')' ends the reference one
         // char later, so the name is "x" and end falls after ')'. A plain name ends at the first
         // non-name char. For "$$" the name is empty and resume skips the second '$', so the pair
         // becomes a single "$".
         for(int i = nameStart; i < length; ++i) {
            char c;
            if ((c = text.charAt(i)) == ')') {
               end = nameEnd + 1;
               break;
            }

            if (c == '(') {
               ++nameStart;
            } else {
               if (c == '$') {
                  end = nameEnd;
                  if (nameStart == nameEnd) {
                     resume[0]++;
                  }
                  break;
               }

               if (!StringUtil.isNameChar(c)) {
                  end = nameEnd;
                  break;
               }
            }

            ++nameEnd;
         }

         String name = text.substring(nameStart, nameEnd);
         String replacement = "";
         // Mode 1 drops a ":format" suffix and uses the registry value, or "" for unknown names.
         // Other modes rewrite the reference as $(name).
         if (mode == 1) {
            int colon;
            if ((colon = name.indexOf(58)) != -1) {
               name = name.substring(0, colon);
            }

            if (variables.get(name) != null) {
               replacement = (String)variables.get(name);
            }
         } else {
            replacement = StringUtil.concat("$(", name, ")");
         }

         resume[0] += start + replacement.length();
         // A reference spanning the whole text skips the concatenation.
         next = start == 0 && end == length ? replacement : StringUtil.concat(text.substring(0, start), replacement, text.substring(end)).toString();
         from = resume[0];
      }

      return text;
   }

   private void expandAll(String[] values, Vector form, byte[] element) {
      this.loadVariables(form, element);
      int length = values.length;

      for(int i = 0; i < length; ++i) {
         values[i] = expandVariables(values[i], 1, 0);
      }
   }

   /**
    * Empty text and text without '$' return unchanged, before any registry work.
    */
   public final String expand(String text, byte[] element) {
      if (StringUtil.isEmpty(text)) {
         return text;
      }

      if (text.indexOf(36) == -1) {
         return text;
      }

      this.loadVariables(null, element);
      return expandVariables(text, 1, 0);
   }

   /**
    * Fills Document.registry: type 26 fields of the given form first, then text and select fields
    * of every other block, so later names overwrite earlier ones. Values not taken from text
    * inputs are expanded before storing.
    */
   private void loadVariables(Vector form, byte[] element) {
      Vector forms = this.page.blocks;
      Vector names = new Vector();
      Vector values = new Vector();
      Vector sources = new Vector();
      int size = forms.size();
      this.collectValuesWithSources(form, element, 5, names, values, sources);

      for(int i = 0; i < size; ++i) {
         Vector other = (Vector)forms.elementAt(i);
         if (form != other) {
            this.collectValuesWithSources(other, element, 4, names, values, sources);
         }
      }

      int count = names.size();

      for(int i = 0; i < count; ++i) {
         byte[] source = null;
         if (i < sources.size()) {
            source = (byte[])sources.elementAt(i);
         }

         String name = (String)names.elementAt(i);
         String value = (String)values.elementAt(i);
         if (source == null || source[0] != 7) {
            value = expandVariables(value, 1, 0);
         }

         Document.registry.put(name, value);
      }

      names.removeAllElements();
      values.removeAllElements();
   }

   /**
    * Runs only once loading has finished (loadingCount 0) and searchMode is not -1. Finds the
    * first focusable element after the anchor and records it as the candidate. Mode 0 focuses and
    * saves it only if matchesAt accepts it; other modes focus it through setFocus, using the mode
    * as alignment.
    */
   public final void applyInitialFocus() {
      if (this.page.loadingCount > 0) {
         return;
      }

      if (this.page.searchMode != -1) {
         LayoutNode[] nodeOut = {this.page.anchorNode};
         int[] indexOut = {this.page.anchorIndex};
         byte[] element = this.findElement(this.page.root, -291045125096578320L, null, nodeOut, indexOut, 1);
         this.page.candidateNode = nodeOut[0];
         this.page.candidateIndex = indexOut[0];
         if (element == null) {
            return;
         }

         if (this.page.searchMode == 0) {
            if (this.page.matchesAt(nodeOut[0], indexOut[0])) {
               this.page.matchNode = this.page.savedNode = nodeOut[0];
               this.page.matchIndex = this.page.savedMatchIndex = indexOut[0];
               return;
            }
         } else {
            this.setFocus(nodeOut[0], indexOut[0], this.page.searchMode);
         }
      }
   }

   /**
    * The value starts after the two 2-char hashes.
    */
   private static String cachedValue(char[] entry) {
      return new String(entry, 4, entry.length - 4);
   }

   /**
    * Returns the value of the first entry for this page and name hash, which is the most recent
    * since rememberValues inserts at the front.
    */
   public static String findCached(int pageHash, String name) {
      if (StringUtil.hasText(name)) {
         int nameHash = name.hashCode();

         for(int i = 0; i < valueCache.size(); ++i) {
            char[] entry;
            if (StringUtil.readInt(entry = (char[])valueCache.elementAt(i), 0) == pageHash && StringUtil.readInt(entry, 2) == nameHash) {
               return cachedValue(entry);
            }
         }

         return null;
      }
      return null;
   }

   public static void clearCache() {
      valueCache.removeAllElements();
   }

   /**
    * Serialises the cache, first trimming it to min(free store space, 2048) bytes at 2 bytes per
    * char. Trimming removes the whole run of entries for the page that overflows and everything
    * after it. Since new entries go to the front, older pages are dropped first. Format: a short
    * count, then per entry a short length and its chars, passed through StringUtil.encode. Returns
    * null in cacheMode 2 or on error.
    */
   public static byte[] saveCache() {
      if (SettingsStore.cacheMode == 2) {
         return null;
      }

      int total = 0;
      int lastHash = 0;
      int groupStart = 0;
      int free;
      int maxBytes = (free = SettingsStore.getFirstStoreFreeSize()) < 2048 ? free : 2048;
      int i = 0;

      while(i < valueCache.size()) {
         char[] entry;
         int hash = StringUtil.readInt(entry = (char[])valueCache.elementAt(i), 0);
         if (lastHash != hash) {
            groupStart = i;
            lastHash = hash;
         }

         // With 2048 bytes and entries of 400 chars (800 bytes), the third entry reaches 2400, and
         // its page run is removed from its first entry on.
         if ((total += entry.length << 1) <= maxBytes) {
            ++i;
            continue;
         }

         // drop the page group that no longer fits and everything after it
         for(int k = valueCache.size() - 1; k >= groupStart; --k) {
            valueCache.removeElementAt(k);
         }
         break;
      }

      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         int size = valueCache.size();
         out.writeShort(size);

         for(int k = 0; k < size; ++k) {
            char[] entry = (char[])valueCache.elementAt(k);
            out.writeShort(entry.length);

            for(int c = 0; c < entry.length; ++c) {
               out.writeChar(entry[c]);
            }
         }

         return StringUtil.encode(bytes.toByteArray());
      } catch (Exception e) {
         return null;
      } finally {
         StringUtil.closeQuietly(bytes);
         StringUtil.closeQuietly(out);
      }
   }

   /**
    * Reverses saveCache: decodes data in place, then appends each entry to the cache. A read error
    * keeps the entries read so far.
    */
   public static void loadCache(byte[] data) {
      if (data == null) {
         return;
      }

      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         StringUtil.decodeInPlace(data);
         bytes = new ByteArrayInputStream(data);
         short count = (in = new DataInputStream(bytes)).readShort();

         for(int i = 0; i < count; ++i) {
            char[] entry = new char[in.readShort()];

            for(int c = 0; c < entry.length; ++c) {
               entry[c] = in.readChar();
            }

            valueCache.addElement(entry);
         }
      } catch (Exception e) {
         return;
      } finally {
         StringUtil.closeQuietly(bytes);
         StringUtil.closeQuietly(in);
      }
   }

   // mode "2" first forgets the values already stored for the page
   public static void rememberValues(Object[] request, String mode) {
      // Stores the request's text (7) and password (-1) values at the front of the cache, stopping
      // after the first password. Names and values are shifted by one when a leading clientAction
      // pair exists.
      int pageHash = urlHash((String)request[0]);
      String[] names = (String[])request[5];
      String[] values = (String[])request[6];
      byte[] kinds = (byte[])request[12];
      if (mode.equals("2")) {
         for(int i = valueCache.size() - 1; i >= 0; --i) {
            if (StringUtil.readInt((char[])valueCache.elementAt(i), 0) == pageHash) {
               valueCache.removeElementAt(i);
            }
         }
      }

      for(int i = 0; i < kinds.length; ++i) {
         if (kinds[i] == 7 || kinds[i] == -1) {
            int field = kinds.length == names.length ? i : i + 1;
            int nameHash = names[field].hashCode();
            String value = values[field];
            char[] chars = value == null ? new char[0] : value.toCharArray();
            char[] entry;
            StringUtil.writeInt(entry = new char[4 + chars.length], 0, pageHash);
            StringUtil.writeInt(entry, 2, nameHash);

            for(int k = 4; k < entry.length; ++k) {
               entry[k] = chars[k - 4];
            }

            valueCache.insertElementAt(entry, 0);
            if (kinds[i] == -1) {
               return;
            }
         }
      }
   }

   /**
    * Joins the question, two string-table entries and the answer with backquotes, each table entry
    * followed by ':'.
    */
   private static String buildPrompt(String question, String answer) {
      StringBuffer buffer;
      (buffer = new StringBuffer(question)).append("`");
      buffer.append(Strings.get(150));
      buffer.append(":");
      buffer.append("`");
      buffer.append(Strings.get(151));
      buffer.append(":");
      buffer.append("`");
      buffer.append(answer);
      return buffer.toString();
   }

   // hash of the url without its query
   public static int urlHash(String url) {
      // The query after '?' is ignored, so "p?a=1" and "p?a=2" share entries. An empty URL hashes
      // to 0.
      if (StringUtil.hasText(url)) {
         int query;
         return ((query = url.indexOf(63)) >= 0 ? url.substring(0, query) : url).hashCode();
      }
      return 0;
   }
}
