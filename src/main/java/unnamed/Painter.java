/*
 * Wraps an MIDP Graphics so that drawing calls take coordinates relative to a movable origin
 * (offsetX, offsetY). It keeps two explicit stacks that callers push and pop in matched pairs: one
 * for clip rectangles and one for font, colour and stroke. Text helpers measure through StringUtil
 * and add a per-font vertical correction. Shape helpers build frames, bands, patterned fills and
 * pixel maps from lines and rectangles, and most of them put the colour back when they finish.
 * Most methods add the origin offset, but some call graphics directly with the coordinates as
 * given.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    public Graphics graphics;
    /**
     * Origin added to local coordinates by the offset-aware methods; translate accumulates into
     * it, while setOrigin and bind replace it.
     */
    public int offsetY;
    public int offsetX;

    /**
     * Clip stack holding four shorts per entry (x, y, width, height), so clipTop always points at
     * the height of the top entry.
     */
    private short[] clipStack = new short[20];
    private int clipTop = -1;

    /**
     * Parallel stacks for font, colour and stroke, all indexed by stateTop; saveState grows the
     * three together so they keep the same length.
     */
    private Object[] fontStack = new Object[5];
    private int[] colorStack = new int[5];
    private byte[] strokeStack = new byte[5];
    private int stateTop = -1;

    private static final int[] PALETTE = {
        15658734, 16776960, 16744640, 16711808,
        0x80FF, 8454016, 16744448, 5592405
    };

    /**
     * Static, so a shaded strip built for a palette index is shared by every Painter and reused
     * across calls.
     */
    private static Image[] shadeCache = new Image[PALETTE.length];

    /**
     * Reused output buffer for setClipRect's intersection, so clipping allocates no new array.
     */
    private int[] clipBuffer = new int[4];

    public Painter(Graphics g) {
        offsetY = 0;
        offsetX = 0;
        graphics = g;
    }

    /**
     * Resets the instance for a new Graphics, emptying both stacks by index only; older entries
     * stay in the arrays until they are overwritten.
     */
    public final void bind(Graphics g) {
        graphics = g;
        offsetY = offsetX = 0;
        stateTop = clipTop = -1;
        clipBuffer[3] = clipBuffer[2] = clipBuffer[1] = clipBuffer[0] = 0;
    }

    /**
     * Pushes the current font, colour and stroke; restoreState must be called once for each push
     * to keep the stacks balanced.
     */
    public final void saveState() {
        if (stateTop >= fontStack.length - 1) {
            fontStack = StringUtil.resize(fontStack, fontStack.length << 1);
            colorStack = StringUtil.resize(colorStack, colorStack.length << 1);
            strokeStack = StringUtil.resizeBytes(strokeStack, strokeStack.length << 1);
        }
        fontStack[++stateTop] = graphics.getFont();
        colorStack[stateTop] = graphics.getColor();
        strokeStack[stateTop] = (byte) graphics.getStrokeStyle();
    }

    public final void restoreState() {
        // An empty stack makes the pop a no-op instead of an index error.
        if (stateTop < 0) return;
        graphics.setFont((Font) fontStack[stateTop]);
        graphics.setColor(colorStack[stateTop]);
        graphics.setStrokeStyle(strokeStack[stateTop]);
        // Clearing the font slot drops the stack's reference to the popped Font.
        fontStack[stateTop] = null;
        colorStack[stateTop] = 0;
        strokeStack[stateTop--] = 0;
    }

    public final void saveClip() {
        // The stack doubles when full; the stored values are shorts, so clip coordinates outside
        // the short range are truncated.
        if (clipTop >= clipStack.length - 1) {
            clipStack = StringUtil.resize(clipStack, clipStack.length << 1);
        }
        clipStack[++clipTop] = (short) graphics.getClipX();
        clipStack[++clipTop] = (short) graphics.getClipY();
        clipStack[++clipTop] = (short) graphics.getClipWidth();
        clipStack[++clipTop] = (short) graphics.getClipHeight();
    }

    public final void restoreClip() {
        // Reapplies the top saved rectangle, then zeroes its four slots and pops them.
        if (clipTop < 0) return;
        graphics.setClip(clipStack[clipTop - 3], clipStack[clipTop - 2],
                clipStack[clipTop - 1], clipStack[clipTop - 0]);
        clipStack[clipTop--] = 0;
        clipStack[clipTop--] = 0;
        clipStack[clipTop--] = 0;
        clipStack[clipTop--] = 0;
    }

    public final void setOrigin(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void translate(int dx, int dy) {
        setOrigin(offsetX + dx, offsetY + dy);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Only style 29 maps to Graphics.SOLID (0); every other value gives DOTTED (1).
     */
    public final void setLineStyle(int s) {
        int stroke;
        switch (s) {
            case 29:
                stroke = 0;
                break;
            default:
                stroke = 1;
                break;
        }
        graphics.setStrokeStyle(stroke);
    }

    public final void setFont(Font f) {
        graphics.setFont(f);
    }

    public final void setFontFace(int face) {
        setFont(StringUtil.getFont(face));
    }

    public final Font getFont() {
        return graphics.getFont();
    }

    /**
     * Clip origin reported in local coordinates by subtracting the offset; width and height need
     * no conversion.
     */
    public final int getClipLeft() {
        return graphics.getClipX() - offsetX;
    }

    public final int getClipTop() {
        return graphics.getClipY() - offsetY;
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    // Clips to the given rectangle intersected with the last saved clip.
    public final void setClipRect(int x, int y, int w, int h) {
        x += offsetX;
        y += offsetY;
        int[] b = clipBuffer;
        b[3] = b[2] = b[1] = b[0] = 0;
        StringUtil.intersectRects(x, y, w, h, clipStack[clipTop - 3], clipStack[clipTop - 2],
                clipStack[clipTop - 1], clipStack[clipTop], clipBuffer);
        graphics.setClip(clipBuffer[0], clipBuffer[1], clipBuffer[2], clipBuffer[3]);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    /**
     * useRect picks offset-aware drawing (true) or raw device coordinates (false). When the
     * DeviceProfile check holds, the segment is filled as a rectangle whose inclusive extent is
     * x2-x1+1 by y2-y1+1; otherwise drawLine is used.
     */
    public final void drawLineOrRect(int x1, int y1, int x2, int y2, boolean useRect) {
        if (useRect) {
            if (DeviceProfile.isNotSamsungS5230()) {
                fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
            } else {
                drawLine(x1, y1, x2, y2);
            }
        } else {
            if (DeviceProfile.isNotSamsungS5230()) {
                graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
            } else {
                graphics.drawLine(x1, y1, x2, y2);
            }
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + offsetX, y + offsetY, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x + offsetX, y + offsetY, w, h);
    }

    /**
     * Approximates a colour with a translucent strip. The nearest palette entry is chosen by the
     * sum of per-channel absolute differences, and the search stops early once that distance is
     * under 5. A near-grey colour forces index 0 when it is above 8355711 and the last index
     * otherwise. In that case bestDist is set to 0, which then blocks any later replacement.
     */
    public final void fillPatterned(int x1, int y1, int x2, int color) {
        int closest = PALETTE.length - 1;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < PALETTE.length; i++) {
            int dist = Math.abs((color & 0xFF) - (PALETTE[i] & 0xFF))
                    + Math.abs((color >>> 8 & 0xFF) - (PALETTE[i] >>> 8 & 0xFF))
                    + Math.abs((color >>> 16 & 0xFF) - (PALETTE[i] >>> 16 & 0xFF));
            int max = Math.max(Math.max(color & 0xFF, color >>> 8 & 0xFF), Math.abs(color >>> 16) & 0xFF);
            int min = Math.min(Math.min(color & 0xFF, color >>> 8 & 0xFF), Math.abs(color >>> 16) & 0xFF);
            // near-grey colours use the lightest or darkest palette entry
            if (max - min < 10) {
                bestDist = 0;
                closest = (color > 8355711) ? 0 : PALETTE.length - 1;
            }
            if (dist < bestDist) {
                bestDist = dist;
                closest = i;
            }
            if (bestDist < 5) break;
        }
        if (shadeCache[closest] == null) {
            // Builds a 30×2 ARGB strip whose alpha values come from a fixed-seed Random, so every
            // run gives the same pattern. The first-row alpha is 32..159, and the second row adds
            // 0x40000000, raising each alpha by 64 to 96..223 without overflow.
            int[] rgb = new int[60];
            Random rand = new Random(4711L);
            for (int i = 0; i < 30; i++) {
                rgb[i] = PALETTE[closest] | (((rand.nextInt() & 0x7F) + 32) << 24);
                rgb[i + 30] = rgb[i] + 1073741824;
            }
            shadeCache[closest] = Image.createRGBImage(rgb, 30, 2, true);
        }
        // x2 acts as a width. The 2-pixel-high strip is tiled every 30 px from x1 until x reaches
        // x1+x2, so the last tile can overrun by up to 29 px unless clipped.
        for (int x = x1; x < x1 + x2; x += 30) {
            drawImage(shadeCache[closest], x, y1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawChars(char[] chars, int offset, int len, int x, int y) {
        // The font index selects a row in StringUtil.fontYOffset, a vertical correction added to
        // every text y coordinate here. When the DeviceProfile check holds, the chars are drawn
        // through a String instead of drawChars.
        int idx = StringUtil.fontIndex(graphics.getFont());
        if (DeviceProfile.isSamsung()) {
            graphics.drawString(new String(chars, offset, len), x + offsetX,
                    y + offsetY + StringUtil.fontYOffset[idx], Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawChars(chars, offset, len, x + offsetX,
                    y + offsetY + StringUtil.fontYOffset[idx], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawText(String text, int x, int y, int anchor) {
        int idx = StringUtil.fontIndex(graphics.getFont());
        graphics.drawString(text, x + offsetX, y + offsetY + StringUtil.fontYOffset[idx], anchor);
    }

    public final void drawTextAligned(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawTextAlignedWrap(text, x, y, w, h, hAlign, vAlign, true);
    }

    public final void drawTextAlignedWrap(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean useClip) {
        drawTextAlignedClipped(text, x, y, w, h, hAlign, vAlign, useClip, 0);
    }

    /**
     * Mode 0 saves the clip, clips to the box widened 2 px upward, and restores the clip at the
     * end; other modes leave clipping to the caller. useClip chooses between offset-aware,
     * stack-intersected clipping and drawing and raw device coordinates.
     */
    public final void drawTextAlignedClipped(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean useClip, int mode) {
        if (mode == 0) {
            saveClip();
            if (useClip) {
                setClipRect(x, y - 2, w, h + 2);
            } else {
                graphics.setClip(x, y - 2, w, h + 2);
            }
        }

        int fontIdx = StringUtil.fontIndex(graphics.getFont());
        int textW = StringUtil.stringWidth(fontIdx, text);
        int textH = StringUtil.fontHeight(fontIdx);
        // Text as wide as the box is forced to alignment 1, which adds no shift. Text as tall as
        // the box is forced to alignment 3, which takes the negative-difference branch below.
        if (textW >= w) hAlign = 1;
        if (textH >= h) vAlign = 3;

        int dx = 0;
        // Alignment 2 centres and 3 right-aligns, for example w=100 and textW=40 give dx=30 or 60.
        // A negative dx is ignored.
        if (hAlign == 2) dx = (w - textW) >> 1;
        if (hAlign == 3) dx = w - textW;
        x += (dx > 0) ? dx : 0;

        int dy = 0;
        int diff = h - textH;
        // Vertical centring rounds the extra space up, for example h=20 and textH=15 give dy=3.
        // Text taller than the box is raised by half the overflow, with at least 1 px: an overflow
        // of 5 gives -2 and an overflow of 1 gives -1.
        if (diff >= 0) {
            if (vAlign == 2) dy = (diff + 1) >> 1;
            if (vAlign == 3) dy = diff;
        } else {
            int absDiff = -diff;
            dy = -((absDiff >> 1 == 0) ? 1 : absDiff >> 1);
        }
        y += dy;

        if (useClip) {
            drawText(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(text, x, y + StringUtil.fontYOffset[fontIdx], Graphics.TOP | Graphics.LEFT);
        }

        if (mode == 0) {
            restoreClip();
        }
    }

    public final void drawChar(char c, int x, int y) {
        int idx = StringUtil.fontIndex(graphics.getFont());
        graphics.drawChar(c, x + offsetX, y + offsetY + StringUtil.fontYOffset[idx], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one line per StringUtil.nextLineBreak result until the next line would start at or
     * beyond startY+height or the text is used up. The returned count includes the pass where
     * nextLineBreak returns -1, even though nothing is drawn on that pass.
     */
    public final int drawWrappedChars(char[] chars, int x, int y, int width, int height) {
        int i = 0;
        int startY = y;
        int fontIdx = StringUtil.fontIndex(graphics.getFont());
        int lineH = StringUtil.fontHeight(fontIdx);
        int lines = 0;
        int end;
        do {
            lines++;
            end = StringUtil.nextLineBreak(chars, i, width, fontIdx);
            if (end == -1) break;
            drawChars(chars, i, end - i, x, y);
            y += lineH;
            i = end;
        } while (y < startY + height && end < chars.length);
        return lines;
    }

    /**
     * Empty text or a non-positive width draws nothing. Text wider than w is cut to the longest
     * prefix that fits beside the suffix, but only when the suffix itself is narrower than w and
     * the prefix is non-empty. Otherwise the full text is drawn through the clipped path.
     */
    public final void drawTextWithSuffix(String text, int x, int y, int w, int h, int hAlign, int vAlign, String suffix, boolean useClip, int mode) {
        if (StringUtil.isEmpty(text) || w <= 0) return;
        int fontIdx = StringUtil.fontIndex(graphics.getFont());
        if (suffix == null) suffix = "";
        int textW, suffixW, splitIdx;
        if (StringUtil.stringWidth(fontIdx, text) > w && (suffixW = StringUtil.stringWidth(fontIdx, suffix)) < w &&
                (splitIdx = StringUtil.fitLength(text, w - suffixW, fontIdx)) > 0) {
            textW = StringUtil.stringWidth(fontIdx, text.substring(0, splitIdx));
            if (hAlign == 2) {
                // Centring is applied to the combined prefix and suffix width before the two parts
                // are drawn side by side.
                x += (w - suffixW - textW) >> 1;
            }
            drawTextAlignedClipped(text.substring(0, splitIdx), x, y, textW, h, hAlign, vAlign, useClip, mode);
            drawTextAlignedClipped(suffix, x + textW, y, suffixW, h, hAlign, vAlign, useClip, mode);
        } else {
            drawTextAlignedClipped(text, x, y, w, h, hAlign, vAlign, useClip, mode);
        }
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x + offsetX, y + offsetY, anchor);
    }

    /**
     * Uses raw device coordinates without the origin offset. Align 1 centres horizontally and 8
     * right-aligns, while vertical centring always applies; the image is clipped to the box and
     * the previous clip is restored.
     */
    public final void drawImageAligned(Image img, int x, int y, int w, int h, int align) {
        saveClip();
        graphics.setClip(x, y, w, h);
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (align == 1) {
            x += (w - iw) / 2;
        } else if (align == 8) {
            x += w - iw;
        }
        y += (h - ih) / 2;
        graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        restoreClip();
    }

    public final void copyRegion(int sx, int sy, int w, int h, int dx, int dy, Image src, Image dst) {
        if (src == null) return;
        sx += offsetX;
        sy += offsetY;
        dx += offsetX;
        dy += offsetY;

        // With a scratch image, src is first copied into dst at (0,0). dst is then drawn shifted
        // so its point (sx,sy) lands on (dx,dy), clipped to w×h. Without a scratch image the
        // screen area is copied in place with copyArea.
        if (dst != null) {
            dst.getGraphics().drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
            saveClip();
            graphics.setClip(dx, dy, w, h);
            graphics.drawImage(dst, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
            restoreClip();
        } else {
            graphics.copyArea(sx, sy, w, h, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Uses three consecutive palette entries: startIdx+1 is a frame one pixel lower that acts as a
     * shadow, startIdx is the main frame on top of it, and startIdx+2 is an inner highlight line
     * under the top edge. The caller's colour is restored at the end.
     */
    public final void drawShadedFrame(int x, int y, int w, int h, int[] palette, int startIdx) {
        int oldColor = graphics.getColor();
        setColor(palette[startIdx + 1]);
        drawRoundFrame(x, y + 1, w, h - 1, 1, true);
        setColor(palette[startIdx]);
        drawRoundFrame(x, y, w, h - 1, 1, true);
        setColor(palette[startIdx + 2]);
        drawLine(x + 2, y + 1, x + w - 3, y + 1);
        setColor(oldColor);
    }

    /**
     * Splits h into numBands stripes and gives the remainder to the first ones; h=10 with 3 bands
     * gives heights 4, 3 and 3. The first band has a top line inset by 1 px and the last has an
     * inset bottom line, which rounds the corners. Coordinates are raw device coordinates.
     */
    public final void drawBands(int x, int y, int w, int h, int[] colors, int startIdx, int numBands) {
        int oldColor = graphics.getColor();
        int bandH = h / numBands;
        int extra = h % numBands;
        for (int i = 0; i < numBands; i++) {
            int hh = bandH + ((extra-- > 0) ? 1 : 0);
            setColor(colors[i + startIdx]);
            if (i == 0) {
                graphics.drawLine(x + 1, y, x + w - 2, y);
                graphics.fillRect(x, y + 1, w, hh - 1);
            } else if (i == numBands - 1) {
                graphics.fillRect(x, y, w, hh - 1);
                graphics.drawLine(x + 1, y + hh - 1, x + w - 2, y + hh - 1);
            } else {
                graphics.fillRect(x, y, w, hh);
            }
            y += hh;
        }
        setColor(oldColor);
    }

    public final void fillBands(int[] colors, int x, int y, int w, int h, boolean useClip, int startIdx, int numBands) {
        fillBandsIndexed(colors, x, y, w, h, useClip, 1, startIdx, numBands);
    }

    /**
     * Orientation 1 stacks horizontal stripes downward and -1 places vertical stripes left to
     * right, spreading any remainder the same way as drawBands. Any other orientation draws
     * nothing but still restores the colour. useClip chooses offset-aware fillRect over raw
     * graphics.fillRect.
     */
    public final void fillBandsIndexed(int[] colors, int x, int y, int w, int h, boolean useClip, int orientation, int startIdx, int numBands) {
        int oldColor = graphics.getColor();
        if (orientation == 1) {
            int bandH = h / numBands;
            int extra = h % numBands;
            int curY = y;
            for (int i = 0; i < numBands; i++) {
                int hh = bandH + ((extra-- > 0) ? 1 : 0);
                setColor(colors[i + startIdx]);
                if (useClip) {
                    fillRect(x, curY, w, hh);
                } else {
                    graphics.fillRect(x, curY, w, hh);
                }
                curY += hh;
            }
        } else if (orientation == -1) {
            int bandW = w / numBands;
            int extra = w % numBands;
            int curX = x;
            for (int i = 0; i < numBands; i++) {
                int ww = bandW + ((extra-- > 0) ? 1 : 0);
                setColor(colors[i + startIdx]);
                if (useClip) {
                    fillRect(curX, y, ww, h);
                } else {
                    graphics.fillRect(curX, y, ww, h);
                }
                curX += ww;
            }
        }
        setColor(oldColor);
    }

    private void drawPoint(int x, int y, boolean useRect) {
        if (useRect) {
            drawLine(x, y, x, y);
        } else {
            graphics.drawLine(x, y, x, y);
        }
    }

    /**
     * Corner 1 trims each edge by 2 px and fills the diagonal pixel inside each corner, for a
     * rounded look; any other value trims by 1 px, leaving the four corner pixels empty. With w=10
     * and corner 1, the top edge runs from x+2 to x+7.
     */
    public final void drawRoundFrame(int x, int y, int w, int h, int corner, boolean useRect) {
        int c = 1;
        if (corner == 1) c = 2;
        drawLineOrRect(x + c, y, x + w - c - 1, y, useRect);
        drawLineOrRect(x + c, y + h - 1, x + w - c - 1, y + h - 1, useRect);
        drawLineOrRect(x, y + c, x, y + h - 1 - c, useRect);
        drawLineOrRect(x + w - 1, y + c, x + w - 1, y + h - 1 - c, useRect);
        if (corner == 1) {
            drawPoint(x + 1, y + 1, useRect);
            drawPoint(x + 1, y + h - 2, useRect);
            drawPoint(x + w - 2, y + 1, useRect);
            drawPoint(x + w - 2, y + h - 2, useRect);
        }
    }

    public final void drawFrame(int x, int y, int w, int h) {
        drawRoundFrame(x, y, w, h, 0, true);
    }

    /**
     * Draws map[row][col] as one pixel at (x+col, y+row), skipping -1, which acts as transparent.
     * saveState and restoreState leave the caller's colour unchanged.
     */
    public final void drawPixelMap(int x, int y, int[][] map) {
        saveState();
        for (int row = 0; row < map.length; row++) {
            int[] r = map[row];
            for (int col = 0; col < r.length; col++) {
                if (map[row][col] != -1) {
                    setColor(map[row][col]);
                    drawPoint(x + col, y + row, true);
                }
            }
        }
        restoreState();
    }
}
