/*
 * Keeps the sites shown on the navigation page and their icons. The entries Vector holds Object[]
 * entries. Its first slotCount positions are the visible cells, and later positions hold overflow
 * history, up to 25 in all. Pinned entries (kind 1) stay where they are placed, while visited
 * entries (kind 0) are reordered by visit count through findSlot, insertAt and removeAt. Each
 * entry's icon holder lives in iconCache at index entry[0], and a short recycledIcons list keeps
 * images that were pushed out. load() reads record store "N" once, the edit methods call save() to
 * write it back, and a background thread drains iconQueue and reports each result through setIcon.
 * writeLayout, paintItem, buildNavPage and parseNavForm turn this state into the page and the
 * add/edit form.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * Entry layout: [0] icon index, [1] icon state, [2] kind, [3] visit count,
 * [4] title, [5] url, [6] connect type.
 * Cached icon layout: [0] image bytes, [1] unused, [2] url.
 */
public final class NavCache {
    /**
     * Horizontal and vertical inset that centres the 40-pixel icon inside the cell frame image; it
     * is only set in the icon-grid layout and stays 0 otherwise.
     */
    private static byte iconOffset = 0;
    /**
     * Single shared instance, built when the class is initialised, so Screen and SettingsStore
     * must already be usable at that point.
     */
    private static final NavCache instance = new NavCache();
    /**
     * Content-type suffixes that fetchIcons accepts as an icon image; any other answer marks the
     * site as having no icon.
     */
    public static final String[] imageTypes = new String[]{"png", "gif"};
    /**
     * 1 is the two-column list layout used on short screens; 2 is the icon grid. The constructor
     * chooses the mode from the content height.
     */
    private byte layoutMode = 1;
    /**
     * Number of cells that writeLayout emits and showCellChoices lists. It is pageSize, slotCount
     * or navRows × pageSize in the icon grid, and 4 in the list layout.
     */
    private byte visibleCount;
    /**
     * Cells per row of the icon grid (4); the literal 4 in load and onCellKey marks the same row
     * boundary.
     */
    private byte pageSize;
    /**
     * Cell size as {width, height}: computed from the font and icon in the list layout, fixed at
     * 40×40 in the icon grid.
     */
    public short[] itemSize;
    /**
     * Icon holders {image bytes, unused, url}, addressed by entry[0]. It holds at most slotCount
     * holders once full, and it is null when icons are disabled.
     */
    private Vector iconCache;
    /**
     * Up to 4 holders whose images were pushed out of iconCache; assignIcon takes a holder back
     * from here before queueing a new fetch.
     */
    private Vector recycledIcons;
    /**
     * Positions 0..slotCount-1 of entries are the visible cells (8 with pageSize 4). Position
     * slotCount is the first overflow position, where insertAt and removeAt detect an entry
     * crossing the visible boundary.
     */
    private byte slotCount;
    /**
     * Up to 25 entries, with null for an empty cell. The constructor pre-sizes it to slotCount
     * nulls, so cells can be set by index before anything is loaded.
     */
    private Vector entries;
    private boolean iconsEnabled = true;
    /**
     * Time of the last visit-count decay; load lowers counts once for every whole day since it and
     * then moves it forward.
     */
    private long lastDecayTime;
    private boolean loaded = false;
    /**
     * Raised by one on each load, up to 6, and saved as the last byte of the record. checkWarning
     * only shows its toast while this is at most 5.
     */
    private byte launchCount = 1;
    /**
     * Limits the checkWarning toast to once per run.
     */
    private boolean warningShown = false;
    public byte selected = -1;
    public String lastUrl;
    private NavTools tools = Screen.getScreen().getTools();
    /**
     * URLs waiting for an icon fetch, capped at 25 by queueIcon. The head stays in place until
     * dequeueIcon removes it, which is how the fetch loop advances.
     */
    private Vector iconQueue = new Vector(25);
    public byte sortOrder = 0;
    public long updateTime = 0L;
    public long lastCheck = 0L;
    public long refreshInterval = 60000L;
    /**
     * True while a fetch thread is running; read and written only inside synchronized methods, so
     * at most one thread drains the queue at a time.
     */
    private boolean fetching = false;

    /**
     * Chooses the layout from Screen.contentHeight, sizes cells and slots, and decides whether
     * icons are kept. Icons are kept only in the grid layout and only when store "N" reports more
     * than 46080 bytes free.
     */
    private NavCache() {
        int contentHeight = Screen.contentHeight;
        this.itemSize = new short[2];
        int lineHeight;
        int iconHeight;
        // Short screen: list layout. The row height is the larger of the font height and list icon
        // 50, plus 4 pixels of padding.
        if (contentHeight < 240) {
            lineHeight = StringUtil.fontHeight(Screen.fontFace);
            iconHeight = SettingsStore.getIcon(50).getHeight();
            if (lineHeight <= iconHeight) {
                lineHeight = iconHeight;
            }

            this.itemSize[1] = (short)(lineHeight + 4);
            this.layoutMode = 1;
            // Half the screen width, less two 2-pixel margins and one space glyph, so that two
            // cells fit side by side.
            this.itemSize[0] = (short)(Screen.screenWidth / 2 - 2 - 2 - StringUtil.glyphWidth(Screen.fontFace, ' '));
        } else {
            this.itemSize[0] = 40;
            this.itemSize[1] = 40;
            // Centres the 40-pixel cell inside frame icon 46. For example, a 46-pixel frame gives
            // (46-40)/2 = 3.
            iconOffset = (byte)((SettingsStore.getIcon(46).getWidth() - this.itemSize[0]) / 2);
            this.layoutMode = 2;
        }

        this.pageSize = 4;
        this.visibleCount = this.pageSize;
        // Two rows of pageSize cells, i.e. 8.
        this.slotCount = (byte)(this.pageSize << 1);
        RecordStore store = null;

        try {
            store = SettingsStore.openStore("N");
            // Icons need both enough record-store room and the grid layout. The store is only
            // opened to ask about free space and is closed again in finally.
            this.iconsEnabled = store.getSizeAvailable() > 46080 && this.layoutMode == 2;
        } catch (Exception e) {
            ;
        } finally {
            try {
                if (store != null) {
                    SettingsStore.closeStore(store);
                }
            } catch (Exception e) {
                ;
            }

        }

        if (this.iconsEnabled) {
            this.iconCache = new Vector(this.slotCount);
            this.recycledIcons = new Vector(4);
        }

        this.entries = new Vector(25);

        // Pre-filling with nulls lets load and loadDefaults call setElementAt on any visible slot
        // without growing the Vector first.
        for(int slot = 0; slot < this.slotCount; ++slot) {
            this.entries.addElement(null);
        }

    }

    /**
     * Maps a placeholder state to a built-in icon, using different ids for each layout. paintItem
     * passes 0 for an empty cell, 1 for a visited entry without image bytes, and 2 for a pinned
     * one; in the grid, states 1 and 2 share icon 48.
     */
    private Image iconFor(int state) {
        int iconId;
        switch(state) {
            case 0:
                iconId = this.layoutMode == 2 ? 47 : 50;
                break;
            case 2:
                iconId = this.layoutMode == 2 ? 48 : 52;
                break;
            default:
                iconId = this.layoutMode == 2 ? 48 : 51;
                break;
        }

        return SettingsStore.getIcon(iconId);
    }

    private Object[] findEntry(String url) {
        for(int slot = 0; slot < this.entries.size(); ++slot) {
            Object[] entry;
            if ((entry = (Object[])this.entries.elementAt(slot)) != null && normalizeUrl(url).equals(normalizeUrl((String)entry[5]))) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns null for an empty cell, so the getters can map emptiness to their own defaults. An
     * index past the end of entries throws.
     */
    private Object entryField(int index, int field) {
        Object[] entry = this.entryAt(index);
        return entry != null ? entry[field] : null;
    }

    /**
     * Finds where a visited entry belongs: the first empty position, or the first visited entry
     * whose count does not exceed entry's count; pinned entries are passed over. For example, with
     * [pinned, visited 5, visited 3, null], an entry with 3 visits gets position 2, because ties
     * go in front.
     */
    private int findSlot(Object[] entry) {
        for(int slot = 0; slot < this.entries.size(); ++slot) {
            Object[] other = (Object[])this.entries.elementAt(slot);
            // Reaching the entry itself first means everything above it already outranks it, so it
            // stays where it is (-1).
            if (entry == other) {
                return -1;
            }

            // Only visited entries (kind 0) compete on count; a pinned cell never yields its
            // position.
            if (other == null || (Byte)other[2] == 0 && (Integer)entry[3] >= (Integer)other[3]) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Puts entry at slot and pushes the old occupant down a chain of visited positions, skipping
     * pinned ones. The chain ends at the first null, at entry's own former position when entry was
     * already in the list, or at the end of the list. With 25 entries, the last one pushed is
     * dropped.
     */
    private void insertAt(Object[] entry, int slot) {
        Object[] displaced = null;
        if (slot == this.entries.size()) {
            this.entries.addElement(entry);
        } else {
            displaced = (Object[])this.entries.elementAt(slot);
            this.entries.setElementAt(entry, slot);
        }

        Object[] evicted = null;
        if (displaced != null) {
            int next = slot + 1;
            int size = this.entries.size();
            // When slot was the last position and there is room, the displaced entry is simply
            // appended. Otherwise it walks forward through the following positions.
            if (next != size || size >= 25) {
                for(; next < size; ++next) {
                    Object[] current = (Object[])this.entries.elementAt(next);
                    if (current == null) {
                        this.entries.setElementAt(displaced, next);
                        break;
                    }

                    // Pinned entries keep their positions; the displaced entry jumps over them to
                    // the next visited position.
                    if ((Byte)current[2] == 0) {
                        Object[] moved = displaced;
                        displaced = current;
                        // The entry pushed into position slotCount has just left the visible
                        // cells. Remembering it lets assignIcon hand its icon holder to the
                        // newcomer.
                        if (next == this.slotCount) {
                            evicted = moved;
                        }

                        this.entries.setElementAt(moved, next);
                        // entry was already in the list further down. Its old position has now
                        // taken the chain's entry, so nothing else moves.
                        if (current == entry) {
                            break;
                        }

                        // The chain reached the end of a list that still has room, so the last
                        // displaced entry is appended instead of lost.
                        if (next == size - 1 && size < 25) {
                            this.entries.addElement(displaced);
                        }
                    }
                }
            } else {
                this.entries.addElement(displaced);
            }
        }

        // Runs after all moves, so the icon decision sees the final positions and knows which
        // entry fell off the visible cells.
        this.assignIcon(entry, slot, evicted);
    }

    /**
     * Sets entry[0] (holder index, or -2 when none) and entry[1] (0 no image yet, 1 image present,
     * 2 none available, 3 fetch queued). A holder is found, recycled or created only for visible
     * slots with icons enabled, and only when the entry is not already marked 2.
     */
    private void assignIcon(Object[] entry, int slot, Object[] evicted) {
        int iconIndex = -2;
        int state = 0;
        // Entries outside the visible cells get -2 and state 0, so they hold no cache slot.
        if (slot < this.slotCount) {
            byte status = 1;
            String url = entry[5].toString();
            // status 2 means the icon service returned no image for this site; such entries keep
            // state 2 and get no holder.
            if (this.iconsEnabled && (entry[1] == null || (status = (Byte)entry[1]) != 2)) {
                if ((iconIndex = indexOfUrl(this.iconCache, url)) < 0) {
                    Object[] icon;
                    int recycled;
                    // A recycled holder still carries its image bytes, so the entry is usable at
                    // once (state 1) without a fetch.
                    if ((recycled = indexOfUrl(this.recycledIcons, url)) < 0) {
                        icon = new Object[]{null, null, url};
                        // Only pinned entries are queued here. Visited entries stay at state 0
                        // until queueMissingIcons queues them.
                        if ((Byte)entry[2] == 1) {
                            state = 3;
                            this.queueIcon(url);
                        }
                    } else {
                        state = 1;
                        icon = (Object[])this.recycledIcons.elementAt(recycled);
                        this.recycledIcons.removeElementAt(recycled);
                    }

                    // A full cache reuses a holder: the one of the entry just pushed off the
                    // cells, if it had one, or else the first holder whose URL no visible entry
                    // uses.
                    if (this.iconCache.size() >= this.slotCount) {
                        if (evicted == null || (Integer)evicted[0] < 0) {
                            // reuse the first cached icon that no visible entry points to (the evicted entry holds none)
                            for(int cacheIndex = 0; cacheIndex < this.iconCache.size(); ++cacheIndex) {
                                Object[] cached = (Object[])this.iconCache.elementAt(cacheIndex);
                                boolean unused = true;

                                for(int visible = 0; visible < this.slotCount; ++visible) {
                                    Object[] other = (Object[])this.entries.elementAt(visible);
                                    if (cached != null && other != null && normalizeUrl((String)cached[2]).equals(normalizeUrl((String)other[5]))) {
                                        unused = false;
                                    }
                                }

                                if (unused) {
                                    iconIndex = cacheIndex;
                                    break;
                                }
                            }
                        } else {
                            // Takes over the evicted entry's holder. A fetch still queued for that
                            // entry (state 3) is withdrawn, so it is no longer fetched.
                            iconIndex = (Integer)evicted[0];
                            if ((Byte)evicted[1] == 3) {
                                this.dequeueIcon(evicted[5].toString());
                            }
                        }

                        Object[] old = (Object[])this.iconCache.elementAt(iconIndex);
                        // The replaced holder goes to recycledIcons only if it has image bytes. At
                        // 4 holders the oldest is dropped first.
                        if (old[0] != null) {
                            if (this.recycledIcons.size() >= 4) {
                                this.recycledIcons.removeElementAt(0);
                            }

                            this.recycledIcons.addElement(old);
                        }

                        this.iconCache.setElementAt(icon, iconIndex);
                    } else {
                        iconIndex = this.iconCache.size();
                        this.iconCache.addElement(icon);
                    }
                } else if (((Object[])this.iconCache.elementAt(iconIndex))[0] != null) {
                    state = 1;
                }
            } else if (status == 2) {
                state = 2;
            }
        }

        entry[0] = new Integer(iconIndex);
        entry[1] = new Byte((byte)state);
    }

    /**
     * Position of the holder in list whose URL matches after normalisation, or -1.
     */
    private static int indexOfUrl(Vector list, String url) {
        for(int index = 0; index < list.size(); ++index) {
            if (normalizeUrl(url).equals(normalizeUrl(((Object[])list.elementAt(index))[2].toString()))) {
                return index;
            }
        }

        return -1;
    }

    /**
     * First-run content when store "N" is empty: one entry per group of five strings, in order. A
     * group with an empty title leaves its slot empty. Each default starts with one visit and icon
     * state 1, and its decoded image is added to iconCache at the index the entry records.
     */
    private void loadDefaults() {
        // groups of five: title, url, icon, kind, connect type
        String[] defaults = new String[]{"Web Directory", "http://portal.example/portal/index.html?param_str=dnvessfrpfbicp&origin=java_nav",
                "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAASxQTFRFdcry98O5q4pwrPH4+/7/TbT49rKr/ubdlOz7kNDrw+z+EFiq8/v/Z5Cl9aYz/9JVw/T+rFEKL5Tv/urk8ZWO1uz61WoJ/68d+tTJDWXKY2VqsWwx1LessNLkyu7+YLzsLnK3eKzV8ngB0/D+SYbA/6lZ0JVSynQs8KScubWs+4QL3PT+7Pn/snNTs6eZ+t3R/p4V2cO324V1sZeBiXpz5/f/+s/AZS0MxM/NsMTFzamVk7rE+bhmiY6K8/X81ZMtW32XHYbr0qx25Pz/lEMMOaH0//HqkGlVGGGyjVcu+seEyY+AP5LIt31p+Zs7VKXV2/v/6YAc7fHznGEm7okP//f07psS/MA1u+LvpV45365N6p5w/uCPz+f4MFmFipihQZbjY5zH7tDEwtfmlEIf3gAAA8pJREFUeNps0Q1XokoABuCBFCLJGEFCqcCPxG8gEczSogy1VqutlNrs5u7//w93ZqDdunvfc5jhOM+8M0fAwRZJKKBBqFUu0FR7Wd53tr7mAERzv1JDbp+eq+32eLpcyOr+fySBQs/YPWsL4aAiQ6M1fbDuIawJ/weP5cfds0EHOQgNdWrcjyC99VWCAwJV+LhQK2fyaIQoVJcPI/W4Z9u98M8dCdxXIXx5fZHTsjeCI89bLORR5fr6+vTCjosjeBC2oPq6s7NcLjxv5EF5nrZgZWfn9DQ9v+gJMcTZomFluYtiQSTvX1nWncOzOYplVX4JmERQaMO0ZaWtuiV7nnz9JIqBOYfp5RLttiohgSU8lk4erFPFdOf1uufNRZFlWdGVDXLI7qKGTCmGx8apGIgBe1iH8DpgSX7AhYWCK0u/YdtwSQ07L9ZdtANZkZENi2TRI5CkY5gYsoFbr5sBS5mBKP6A8JHAxzYSMaQJDJ6C4BDBG8+zg37r5sao4xQ7GGZjqIhsYNN7T27dVeiBlzf3THcGP8G4UVaCgJp63h576Cr2P2/5nxRTvXmWMZRrdzFs3LVhxRb7tYE3Fp+eWKXdtilJYpiqWkSFanhXWoFsA4d+nnVscy+fd1ib/hmY6G+kKEqa4Uq5fddoZAm867WqikIpVLtvBp0pFYisqbhUVWpBuSjTpQaGpHBFtxhGklwRfRTTtPsmdozUcmhZprOXmBB42ehIFMMwimmySt/eozCrSrPzW9CpNYiLYa0lVRnKdV2FhLCj8bamadxltxHBLnZQfZ5JVeojjHTUcrbzGkhqIGwSlwXdbvcS3WQ6ez6SqlVJwsPRbHDu0GNNS2oc1yUhsFmT687bW348a41p2nGc7TUAat24TSaTHFdqEgnQ1MzOjG3dz52fDPInx9vrggYAGBQN5K6SYMVj1wRNFD7bKeu6Xx60HI0LBQ5B7RY6CGb8q5DHpAu6eEqsMNSNonOFTtsAySTgTgrJq4zvZ8LEJ8hny5Oc7jsIomhAAxuCIHC3n2GT5/km311PUjlfn55fZZBEpSSbfs5/DxNI8BFEKUxSk1wOFWQy7+9axDY2NN9/zxLIg8glOD2FJaIoYGMzju8X+K9wVZ5EEkf7gFpO34/c8AMmCqgylYqgrwHiQG6yjk/+DhJxSOVvmtOw01M6Fy//geiWkUxNJugFwdtJSi8M/4bDwodE+bYJvqEt6OC/4RepaehVX6/+LH6CCZ4rx1RHTtcL3U+LYMgPh8PEEA+J4a9CGX10fYKe8no/+p0ni8N/BRgAeu7RGMUaTVYAAAAASUVORK5CYII=",
                "0", "1", "Sina", "http://3g.sina.com.cn/?wm=4007",
                "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAABhQTFRF8G1t9BISHBsc/v7+38PFaGhoq6ur5ubmNZoW1wAAATZJREFUeNrsVNFSwzAMczzb+v8/xpLbDrgUxgu8kFuzpFYlWenVHi8O+xVg4DVgrPgWaNzaasaw+AIYy65p4QZIBiPmOT0iNkBS2FrRFyey2toBWSPoGEb12En3/cbZjMFi75GloK+ugw5s20z3qpzT3fmPz0i7CCVUXv27TG+Bcp5e6XF63ksLGe5JQnm8bca6EQQi1LbdHaEy6VZ8k83HsyaRcGZx+/agqiCL3vLgssSJqIoLCKbnHUt1L8qyF544C8zBJhSm0hguRHs8SJyuAbJSLQUWQFrGLoU2hLyAGIIETuXUw2ijp6nTo/YVOue83MppzenbdDzlIiFknrSzInC6pkqqkNQYhkNABT4u6TosNs3sUrSYpvMJ7FTnddUdxX3Mc1vL90ePxF9/pP6BPwe+CTAAKLkTCPeV+FcAAAAASUVORK5CYII=",
                "0", "1", "Fun Zone", "http://fun.example/?param_str=dnsspfveligiwi&s1=4",
                "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAYBQTFRF/9+S/+GZ//npx3sB//PU/96OpXZK2pUDjk8HrYBVyZVR9enW///9/+q3/skA/7sA/+Sj/rMA1KNQ0M3HvHMB//rvy4EA//Xc6KMB//fj6ufj//35+6wA3LqH3cu186QA7de4s3Eh/O7QqmYC8e3p6ZoAsrCrv7665drT2o4B4ZMAmWk1xoQq//3h2rR05eHZtG0A1YoB0YQA//DNv5yD45gC48ea76sA4MGb/+3CmJWQ/+es4sOL//rZ//v0+fbywXsc265Z5syo3KQ62q54y6d3yIId1pY01Luez4ke89eiw4g5vpdpzZA72ZUb1aZo4bx5xrCTyaiGz4AS//fU15gmyqJs9fHtn1wC5861kl0j/fv3+vTr+LoA9LAA67Ma9/Tx//7s+/j177QB9uXIpmcX6pQA9+/hvqeH0YkMvII35JkM79q2458k5qAV8rcL/vz6hXlt8qcN96gA8NKO9tqW340B76AB59KwyKqY0LON7NKY0K+P4ZUN2IMAzYsrL5phawAABCZJREFUeNqslPtT2lgcxa/crEFeIXiTAAFiA1QTdcnDiFGgKlqfta9YI65WWpWi7q5drLFuxX99vwntbmdndqY/7DmcZJjzyffmZjJBP/2g0P8Pfq/r2lJzZ6fb7e6mfr5G/6nrpbfVNE3T6fcJ0O+p2r/6oa/Ov00AdkFXfSzxPp3upq6H0Hce6NMScwjTLLp6CEorOvxRnuaH/hYaSvr+1Aw4/fXu0ova7OzcSmpDp2FoPjn01SgJdHITOIXWN1YmjmOi2G5nBOokcsQkDru1oPcnJoFOpliGpo21bAww+IntujO9WU0wDNv90++DiaC8xKS7/QhMi8VKhc8zM6/W81+2DhlQ+nwzGQglF5LJHZal9Yc94CZGWq5bdN2wW0z73CFrpIAAI8iqd5Q28H6sEfvcoo9oS7WsCybhcyzLWuQuINHCQnJXYmkjAlyBMIm0rt/TSvobx0pYezNbW4CJC7P9XlXH+6J4/MAyRxtvIobSPQIq4HI5GhNyE19A8fjqWdXjpzptcd9jmN8mYscP+j1QwcQcyFKsP+JxACNnPQs/40KxlRzLNq847kG3gMt5ks/1qrle7t4H7Y2yBGAoJNY8hl0S250N3WOOLprLeQ/InqTmvG7cRnb8tSUp/KKcCXXyzZ0VMRRdXHxortzKTnQXuJ6CLWPRjiPbfn0mqTx+0xYyjV+inUyGGhs7kR3TrC/f+xO7RYNP2bYPqp7C8+62UxcoQaBk0zRtwOxXp71cTurxRYPcAmiaU6qn4i7vtu4uzbojm7bjOCfL261ij4WVJT6srcOVAEb0ssrzvEHccGv4zrTt1ZHJVpikGf8OPY9MzsIaAFKrfbWMgcQv8hvGM1j31MWRphQ8RMkrax8oE4wouYBvLAPjR8vCdIr99cSWH/jn09G5tXLP51S3QFEyBaAgT/UthUROKEdey11cUlSKROqOEJ3blaRy2ZiUYY+UgARBeIn1mynBrF9OKuxZjXLypDhyWxfaczde+YZ88J+FQCEhI0QX+8rUWP0uzHuptYhDjRGVbw0XxiJqWe2fRoEAI/+4TgzcaoU143nm5NI25XOck3A4TMqKrr0ccALKZDKhzDbWcZFgEhEcSpbrq6QswT6AI+cdv4egEJxDpS1swGuH3eGCU69PLxf18pmq6gZ+VAl6MApxvqNbmCeahovhyZkv68MEq8qNweNHE1zoqxGEg3S2MdY0jfDYDYddovEGXHk+EXRBENfg2kHWn/aJVtSwrhuaBjfcJ6udbx0ENRoNbpDK/CImwVCsEY2MFLh/ugaHGiKYO97LZiuVxyOTp0UNdq+1Ps5PVCrZzh4X9GAEEcV3wI2Ojo8/nv840Pz8+PjoaCVbOj7wewgSB1+b2MHBkyd7pWwpO1CpdPzk3cHVoPODYlc/ZhT7Qf0lwACxd/Eg5ua4QwAAAABJRU5ErkJggg==",
                "1", "1", "Phone Necessary", "http://tools.example/?id=42855",
                "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAPBQTFRFOo7Mtvb/0KhZGW2xSJbOoKKtker9+5SeWLn0mbfPYIqmi9r/////p+r/4vv/RajnUaDXwn6Ny/r/ppFhpvT/98JLZsP7+9Nnabrr/Ck8/Wx2qGdl6OnrmOH+8bIycMj7/DlMS3GYIHrBe6PB9ldl+f7+W6vhftP+0dXZTq/t8P3/8ff7/+B1pNLr2eHn7/Dx/+yD41Qu+Pn7+fr9fcHmxFhx/0pbxu399vX12vT+/fv5UrTwYZ3FgMXtk9L2tb3HjMnzgtP0QJ3cyzlMy2144+/3s+b42ez45IxUXr33NX21hYaPmdLsKIXLMpba+ff0BvOxWwAAAsVJREFUeNq81Nt2mkAUBuBBQAGDICoaIxpREPCURK1WjSjGRDTQ93+b7hkOmq6mzU27FxeM61v/ngHc6OaLhf49dApOem8Yn0Gn8J0SqUKyUhTjd9ApKBQpMZIFuFUKxi8wVaRAGvFaca6gUVDg51e2WCy6JJLqO0o5cglFSROKKnZzudyLK1KiqL2zYhpfLuOtRolzWLv7er2eyxWHPL/ZdjKsVgYSF+wl2mMf4Mv9ty7I7mw2Oz+XHjKd5yzQGO+Sw3ynqP3tPdBuHfc/Vx+qZ9ncakRly9lhAp3X7f72Io8PA4iUZXMXufd+DCFwAzChx8GgOqiWzoLAmDtwu0N0GGcuwhmHMywfj8dKZVCNKpMplZDZ2x7I4zHgrYnkKt4DrGJVqcCFK3NGpjqPnqMixkVRLLR/jESz0mxmSoJc2/X8TQSduZZSHto/NkmBWtd2+Z7qr2pR65slkZomaiKl3d3u74DBQUxQLdX3uZX9mrzCuZZUtnxut0ul9npKGHbcSnpOXuHN2yZPSstronkSpnlQUCowjrMl+5B+ZodtPra7FmEqLpK3sqVwmMIFXwPU6+VbjFmzSRrZHmxwZdvTtxROeGbag6oxjN+SbRyI20LcSvJGxuUL7/OMbLZaJmLkWstGHNkezpMQzUyu/gpjgFAIMZ4PPFBVDksvoGl6vbjASYNn1jKDncxBou5B4irUaVrX9XXjAp8aHcQwcDGyxKm2F+g2hxl2eqdx2WN/xLZP2HmQCBCBABboEZxcQYs9nUhnyfYBYhIEBNLrq0RjPLLcNo0Q8jzbl7wQBYgwiG3zV4mQ2Ri5wilAoSdxkueFIThQtOBa48XHkbJcWgIdhEiycWKIncBa4x/xpPowpMYsHSBPCkPM9I41/nSaLd2THkrAdIEfPf1xPlqCHuqoYy3+NkiNUWftNr40mo3/Nex/CjAA8xaMciJ09Q4AAAAASUVORK5CYII=",
                "1", "0"};
        int slot = 0;
        int pinned = 0;
        boolean overflow = false;

        // slot moves forward for every group, titled or not, so each group keeps its own cell
        // position.
        for(int k = 0; k < defaults.length; k += 5) {
            if (StringUtil.hasText(defaults[k])) {
                byte kind;
                if ((kind = (byte)StringUtil.parseInt(defaults[k + 3])) == 1) {
                    // A default pinned into the second row (slot ≥ pageSize) forces both rows to
                    // show, as a pinned second-row cell does in load and onCellKey.
                    if (slot >= this.pageSize) {
                        overflow = true;
                    }

                    ++pinned;
                }

                // The holder index is the cache size before this group's holder is added, so entry
                // and holder line up. For the first group that is 0.
                Object[] entry = new Object[]{new Integer(this.iconsEnabled ? this.iconCache.size() : -1), new Byte((byte)1), new Byte(kind), new Integer(1), defaults[k], defaults[k + 1], new Byte((byte)StringUtil.parseInt(defaults[k + 4]))};
                this.entries.setElementAt(entry, slot);
                if (this.iconsEnabled) {
                    Object[] icon = new Object[]{decodeIcon(defaults[k + 2]), null, defaults[k + 1]};
                    this.iconCache.addElement(icon);
                }
            }

            ++slot;
        }

        // In the grid layout, four pinned defaults, or one in the second row, show both rows. The
        // four groups here pin two cells, both in the first row, so one row stays.
        if (this.layoutMode == 2 && (pinned >= 4 || overflow)) {
            this.visibleCount = this.slotCount;
        }

    }

    /**
     * Base64-decodes an embedded icon. Failure yields null, and paintItem then draws a
     * placeholder.
     */
    private static byte[] decodeIcon(String icon) {
        try {
            return StringUtil.decodeBase64(icon.toCharArray());
        } catch (Exception e) {
            return null;
        }
    }

    private static String normalizeUrl(String url) {
        url = url.trim().toLowerCase();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        int index;
        // ":80" is dropped only when it ends the string or is followed by '/', so ":8080" stays.
        if ((index = url.indexOf(":80")) > 0 && (index + 3 == url.length() || url.charAt(index + 3) == '/')) {
            url = (new StringBuffer()).append(url.substring(0, index)).append(url.substring(index + 3)).toString();
        }

        // http is checked first; a URL that names neither scheme is left as it is.
        if ((index = url.indexOf("http://")) >= 0) {
            url = url.substring(index + "http://".length());
        } else if ((index = url.toLowerCase().indexOf("https://")) >= 0) {
            url = url.substring(index + "https://".length());
        }

        return url;
    }

    /**
     * Empties position index and pulls the following visited entries up into the hole, leaving
     * pinned ones in place, until a null is reached. replacement, or else the removed entry,
     * serves as the "evicted" entry whose holder is passed to any entry that moves into the
     * visible cells.
     */
    private void removeAt(int index, boolean dequeue, Object[] replacement) {
        Object[] removed = (Object[])this.entries.elementAt(index);
        if (dequeue) {
            this.dequeueIcon((String)removed[5]);
        }

        this.entries.setElementAt(null, index);
        int hole = index;

        Object[] next;
        // The shift stops at the first null, so only the contiguous run after index is compacted.
        for(int slot = index + 1; slot < this.entries.size() && (next = (Object[])this.entries.elementAt(slot)) != null; ++slot) {
            if ((Byte)next[2] == 0) {
                this.entries.setElementAt(next, hole);
                int dest = hole;
                hole = slot;
                // The entry taken from position slotCount has just become visible and needs an
                // icon; it inherits the holder of the entry that left.
                if (slot == this.slotCount) {
                    this.assignIcon(next, dest, replacement != null ? replacement : removed);
                }
            }
        }

        // The last position emptied by the shift is cleared, because its entry was copied one hole
        // up.
        if (hole != index) {
            this.entries.setElementAt(null, hole);
        }

        // Marks the active window's document changed and sets dirty flags, the same pair of steps
        // pin and unpin use.
        Screen.getScreen().activeWindow().getDocument().changeCount++;
        Screen.getScreen().dirtyFlags |= 6;
    }

    /**
     * Lists the visible cells as "1. title", "2. title" and so on for a choice dialog; the int[]
     * flag is 1 only for the first item.
     */
    public final void showCellChoices() {
        Vector items = new Vector(this.visibleCount);

        for(int k = 0; k < this.visibleCount; ++k) {
            items.addElement(new Object[]{(new StringBuffer()).append(k + 1).append(". ").append(StringUtil.trimTitle(this.getTitle(k))).toString(), null, new int[]{k == 0 ? 1 : 0}});
        }

        ScreenWindow.showChoices(items, 16);
    }

    /**
     * Stores the bookmark page's target bookmark in cell slot: a new pinned entry for an empty
     * cell, or a rewrite of the occupant otherwise. Bookmark flag bit 16 selects connect type 1.
     */
    public final void addNavURL(int slot) {
        Screen screen;
        Node item;
        // Nothing happens without a target bookmark, or when its flags have bit 2 set.
        if ((item = ((BookmarkPage)(screen = Screen.getScreen()).activeWindow().getDocument().listener).getTargetBookmark()) != null && !StringUtil.hasBit(item.flags, 2)) {
            int connectType = StringUtil.hasBit(item.flags, 16) ? 1 : 0;
            boolean added;
            if (this.entries.elementAt(slot) == null) {
                added = this.addEntry(slot, item.title, item.url, (byte)connectType);
            } else {
                added = this.updateEntry(slot, item.title, item.url, (byte)connectType);
            }

            // A false result means the URL already belongs to another entry (always so when
            // adding, or when that entry is pinned on update), and string 329 is shown.
            if (!added) {
                screen.toast(Strings.get(329));
            }
        }
    }

    /**
     * Icon grid: navRows × pageSize cells, for example 2 × 4 = 8. List layout: always 4. refresh
     * only asks the screen to refresh in the grid.
     */
    public final void updateVisibleCount(boolean refresh) {
        char count;
        if (this.isIconLayout()) {
            count = (char)(SettingsStore.navRows * this.pageSize);
        } else {
            count = (char)4;
        }

        this.visibleCount = (byte)count;
        if (refresh && this.isIconLayout()) {
            Screen.getScreen().needsRefresh = 1;
        }

    }

    public final boolean isIconLayout() {
        if (this.layoutMode == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each visible entry still at icon state 0, makes sure a holder exists, marks the entry 3
     * and queues its URL. Entries already queued, fetched or marked 2 are left alone.
     */
    public final void queueMissingIcons() {
        for(int slot = 0; slot < this.visibleCount; ++slot) {
            Object[] entry = (Object[])this.entries.elementAt(slot);
            if (this.iconsEnabled && entry != null && (Byte)entry[2] != 2 && (Byte)entry[1] == 0) {
                String url = (String)entry[5];
                if (indexOfUrl(this.iconCache, url) < 0) {
                    this.assignIcon(entry, slot, null);
                }

                // State 3 is set after assignIcon, overriding whatever state it chose, because a
                // fetch is now pending.
                entry[1] = new Byte((byte)3);
                this.queueIcon(entry[5].toString());
            }
        }

    }

    public static NavCache getInstance() {
        return instance;
    }

    /**
     * Reads store "N" once. The record is an icon count byte; per icon a UTF url, an int length
     * and the bytes; an entry count byte; a decay time long; per entry an int icon index (-100 for
     * an empty cell) followed by status, kind, visits, title, url and connect type; and a trailing
     * launchCount byte. Any exception ends reading silently.
     */
    public final void load() {
        // The guard makes later calls no-ops, so state changed since the first load is never
        // overwritten from the store.
        if (this.loaded) {
            return;
        }

        DataInputStream in = null;
        ByteArrayInputStream bytesIn = null;

        try {
            byte[] data;
            if ((data = SettingsStore.readStore("N")) != null && data.length > 0) {
                bytesIn = new ByteArrayInputStream(data);
                in = new DataInputStream(bytesIn);
                // Holders are always read, even with icons disabled, so that the stream stays
                // aligned for the entry section. They are only kept when enabled.
                byte iconCount = in.readByte();

                for(int k = 0; k < iconCount; ++k) {
                    Object[] icon = new Object[3];
                    icon[2] = in.readUTF();
                    int length;
                    if ((length = in.readInt()) > 0) {
                        byte[] image = new byte[length];
                        in.read(image);
                        icon[0] = image;
                    }

                    if (this.iconsEnabled) {
                        this.iconCache.addElement(icon);
                    }
                }

                byte entryCount = in.readByte();
                this.lastDecayTime = in.readLong();
                // Whole days since the last decay. When at least one day has passed, the decay
                // time moves to now, so the same days are not counted again on the next load.
                int days = (int)((System.currentTimeMillis() - this.lastDecayTime) / 86400000L);
                this.lastDecayTime = days > 0 ? System.currentTimeMillis() : this.lastDecayTime;
                int pinnedWeight = 0;

                for(int k = 0; k < entryCount; ++k) {
                    Object[] entry = null;
                    int iconIndex;
                    // -100 is the empty-cell sentinel written by save; only the icon index is
                    // present for it.
                    if ((iconIndex = in.readInt()) != -100) {
                        entry = new Object[7];
                        entry[0] = new Integer(iconIndex);
                        byte status = in.readByte();
                        // An entry whose holder has no image bytes, or which has no holder at all,
                        // drops back to state 0 so that queueMissingIcons fetches it again. "No
                        // icon available" (2) is kept.
                        if (this.iconsEnabled && status != 2 && (iconIndex < 0 || ((Object[])this.iconCache.elementAt(iconIndex))[0] == null)) {
                            status = 0;
                        }

                        entry[1] = new Byte(status);
                        byte kind;
                        // Pinned weight: 1 per pinned entry, plus pageSize more when it sits at
                        // position 4 or later. One pinned second-row cell is therefore enough to
                        // reach pageSize.
                        if ((kind = in.readByte()) == 1) {
                            ++pinnedWeight;
                            if (k >= 4) {
                                pinnedWeight += this.pageSize;
                            }
                        }

                        entry[2] = new Byte(kind);
                        int visits = in.readInt();
                        // For example, 200 visits after 3 days become 198, then 196, then 194,
                        // because integer division truncates each step.
                        if (k < 20) {
                            // visit counts decay by 1% per elapsed day
                            for(int day = 0; day < days; ++day) {
                                visits = visits * 99 / 100;
                            }
                        } else {
                            // Positions 20..24 are capped at 5, 3, 2, 1 and 0, which keeps the
                            // tail of the history low so new visits can overtake it.
                            int cap = k == 20 ? 5 : 24 - k;
                            visits = visits < cap ? visits : cap;
                        }

                        entry[3] = new Integer(visits);
                        entry[4] = in.readUTF();
                        entry[5] = in.readUTF();
                        entry[6] = new Byte(in.readByte());
                    }

                    // Visible positions already exist as nulls from the constructor; overflow
                    // positions are appended.
                    if (k < this.slotCount) {
                        this.entries.setElementAt(entry, k);
                    } else {
                        this.entries.addElement(entry);
                    }
                }

                // The list layout always shows 4 cells. The grid shows both rows once the pinned
                // weight reaches pageSize.
                this.visibleCount = this.layoutMode == 1 ? (byte)4 : pinnedWeight >= this.pageSize ? this.slotCount : this.pageSize;
            }

            // A negative navRows means no row count is stored yet, so it is derived from
            // visibleCount (8 / 4 = 2). Otherwise the stored row count decides.
            if (SettingsStore.navRows < 0) {
                SettingsStore.navRows = (byte)(this.visibleCount / this.pageSize);
            } else {
                this.updateVisibleCount(false);
            }

            // Defaults run after the row handling, so loadDefaults can still widen visibleCount to
            // two rows.
            if (data == null || data.length == 0) {
                this.loadDefaults();
            }

            // The trailing byte is only read when a record existed; otherwise launchCount keeps
            // its initial 1.
            if (in != null) {
                this.launchCount = in.readByte();
            }

            // Increments until the value passes 5, so it settles at 6.
            this.launchCount = this.launchCount > 5 ? this.launchCount : (byte)(this.launchCount + 1);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    ;
                }
            }

            if (bytesIn != null) {
                try {
                    bytesIn.close();
                } catch (Exception e) {
                    ;
                }
            }

        }

        // Set even after a failed read, so a record that cannot be read is not tried again in this
        // run.
        this.loaded = true;
    }

    /**
     * Writes the layout that load reads, built in memory and stored in one call. Failures are
     * ignored.
     */
    public final void save() {
        ByteArrayOutputStream bytesOut = null;
        DataOutputStream out = null;

        try {
            bytesOut = new ByteArrayOutputStream();
            out = new DataOutputStream(bytesOut);
            int cached = this.iconCache == null ? 0 : this.iconCache.size();
            int iconCount = !this.iconsEnabled ? 0 : cached;
            // Written as a single byte; iconCache holds at most slotCount holders once full.
            out.writeByte(iconCount);
            Object[] entry;
            if (this.iconsEnabled) {
                for(int k = 0; k < iconCount; ++k) {
                    entry = (Object[])this.iconCache.elementAt(k);
                    out.writeUTF(entry[2].toString());
                    byte[] image = (byte[])entry[0];
                    out.writeInt(image == null ? 0 : image.length);
                    if (image != null) {
                        out.write(image);
                    }
                }
            }

            out.writeByte(this.entries.size());
            // An unset decay time is stored as now, so the first load after it decays nothing.
            out.writeLong(this.lastDecayTime == 0L ? System.currentTimeMillis() : this.lastDecayTime);

            for(int k = 0; k < this.entries.size(); ++k) {
                if ((entry = (Object[])this.entries.elementAt(k)) != null) {
                    out.writeInt((Integer)entry[0]);
                    out.writeByte((Byte)entry[1]);
                    out.writeByte((Byte)entry[2]);
                    out.writeInt((Integer)entry[3]);
                    out.writeUTF(entry[4].toString());
                    out.writeUTF(entry[5].toString());
                    out.writeByte((Byte)entry[6]);
                } else {
                    // Empty cells are written as the -100 sentinel so that positions survive the
                    // round trip.
                    out.writeInt(-100);
                }
            }

            // Written last, after the entry section, because load reads it last.
            out.writeByte(this.launchCount);
            SettingsStore.writeStoreDefault("N", bytesOut.toByteArray());
        } catch (Exception e) {
            ;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    ;
                }
            }

            if (bytesOut != null) {
                try {
                    bytesOut.close();
                } catch (Exception e) {
                    ;
                }
            }

        }

    }

    private Object[] entryAt(int index) {
        return (Object[])this.entries.elementAt(index);
    }

    public final String getTitle(int index) {
        return (String)this.entryField(index, 4);
    }

    /**
     * 2 stands for an empty cell; stored entries are only ever 0 (visited) or 1 (pinned).
     */
    public final byte getKind(int index) {
        Object kind;
        if ((kind = this.entryField(index, 2)) == null) {
            return 2;
        } else {
            return (Byte)kind;
        }
    }

    public final String getUrl(int index) {
        return (String)this.entryField(index, 5);
    }

    /**
     * An empty cell reports connect type 0.
     */
    public final byte getConnectType(int index) {
        Object connectType;
        if ((connectType = this.entryField(index, 6)) == null) {
            return 0;
        } else {
            return (Byte)connectType;
        }
    }

    /**
     * During the early launches, opening a visited cell shows a one-time toast, choosing string
     * 159 when connected and 158 otherwise. The visible cells' missing icons are then queued in
     * every case.
     */
    public final void checkWarning(int index) {
        Object[] entry = (Object[])this.entries.elementAt(index);
        if (this.launchCount <= 5 && !this.warningShown && entry != null && (Byte)entry[2] == 0) {
            if (NetStatus.isConnected()) {
                Screen.getScreen().toast(Strings.get(159));
            } else {
                Screen.getScreen().toast(Strings.get(158));
            }

            this.warningShown = true;
        }

        this.queueMissingIcons();
    }

    /**
     * Counts a visit for the entry at index, using its stored title, URL and connect type.
     */
    public final void recordEntryVisit(int index) {
        Object[] entry = (Object[])this.entries.elementAt(index);
        this.recordVisit((String)entry[4], (String)entry[5], ((Byte)entry[6]).byteValue());
    }

    /**
     * Adds a pinned entry at slot with 0 visits. It fails without changes when any entry already
     * has the same normalised URL.
     */
    private boolean addEntry(int slot, String title, String url, byte connectType) {
        if (this.findEntry(url) != null) {
            return false;
        } else {
            // The null icon fields are filled by insertAt's call to assignIcon.
            this.insertAt(new Object[]{null, null, new Byte((byte)1), new Integer(0), title, url, new Byte(connectType)}, slot);
            this.save();
            return true;
        }
    }

    /**
     * Counts a visit to a URL. A known entry gains one visit and, if visited rather than pinned,
     * moves up to its new rank. An unknown URL becomes a visited entry with 1 visit at its ranked
     * position, but only while fewer than 25 entries exist. The list is always saved afterwards.
     */
    public final void recordVisit(String title, String url, byte connectType) {
        Object[] entry;
        if ((entry = this.findEntry(url)) == null) {
            int count = 0;

            // Counts stored entries; the nulls of empty cells are excluded.
            for(int k = 0; k < this.entries.size(); ++k) {
                Object[] other;
                if ((other = this.entryAt(k)) != null && (Byte)other[2] != 2) {
                    ++count;
                }
            }

            if (count < 25) {
                entry = new Object[]{null, null, new Byte((byte)0), new Integer(1), title != null ? title : "", url, new Byte(connectType)};
                int slot;
                // No qualifying position means the new entry goes to the end of the list.
                if ((slot = this.findSlot(entry)) < 0) {
                    slot = this.entries.size();
                }

                this.insertAt(entry, slot);
            }
        } else {
            // Pinned entries keep their count up to date but never move; findSlot returning -1
            // means a visited entry already ranks correctly.
            entry[3] = new Integer((Integer)entry[3] + 1);
            int slot;
            if ((Byte)entry[2] == 0 && (slot = this.findSlot(entry)) >= 0) {
                this.insertAt(entry, slot);
            }
        }

        this.save();

    }

    /**
     * Edits the entry in slot. A blank URL changes only the title and connect type. A new URL
     * either takes over another visited entry with that URL or resets this entry to the new site.
     * It returns false, without changes, only when the URL belongs to another pinned entry.
     */
    private boolean updateEntry(int slot, String title, String url, byte connectType) {
        Object[] entry = this.entryAt(slot);
        if (StringUtil.hasText(url)) {
            url = url.trim();
            // An exact string comparison, so a URL that differs only in case or trailing slash
            // still goes through the re-targeting below.
            if (!entry[5].equals(url)) {
                Object[] existing;
                if ((existing = this.findEntry(url)) != null && existing != entry) {
                    if ((Byte)existing[2] == 1) {
                        return false;
                    }

                    // The other entry with this URL is promoted to pinned and moved into slot. Its
                    // old position is then compacted, with the edited entry passed as the one
                    // whose holder is freed.
                    int oldSlot = this.entries.indexOf(existing);
                    existing[2] = new Byte((byte)1);
                    this.entries.setElementAt(existing, slot);
                    this.removeAt(oldSlot, false, entry);
                    entry = existing;
                } else {
                    // The re-targeted entry becomes pinned with 0 visits and icon state 0, and any
                    // pending fetch for the old URL is withdrawn.
                    entry[2] = new Byte((byte)1);
                    this.dequeueIcon((String)entry[5]);
                    entry[5] = url;
                    entry[1] = new Byte((byte)0);
                    entry[3] = new Integer(0);
                    // Emptying the slot first means insertAt finds nothing to displace and only
                    // assigns an icon for the new URL.
                    this.entries.setElementAt(null, slot);
                    this.insertAt(entry, slot);
                }
            }
        }

        // Applied to whichever entry ends up in the slot, including a promoted one.
        entry[6] = new Byte(connectType);
        entry[4] = title;
        this.save();
        return true;
    }

    /**
     * Removes the entry, withdraws any pending icon fetch for it, compacts the following visited
     * entries, and saves.
     */
    public final void remove(int index) {
        this.removeAt(index, true, null);
        this.save();
    }

    /**
     * Pinning only changes the kind; the entry keeps its current position.
     */
    public final void pin(int index) {
        ((Object[])this.entries.elementAt(index))[2] = new Byte((byte)1);
        Screen.getScreen().activeWindow().getDocument().changeCount++;
        Screen.getScreen().dirtyFlags |= 6;
        this.save();
    }

    /**
     * Turns the entry back into a visited entry and moves it to the place its visit count earns.
     * If an earlier position qualifies, insertAt moves it up. Otherwise it sinks below the
     * following visited entries that have more visits.
     */
    public final void unpin(int index) {
        Object[] entry = (Object[])this.entries.elementAt(index);
        entry[2] = new Byte((byte)0);
        int slot;
        // -1: nothing above outranks it, so the loop below moves higher-count entries up past it.
        // For example, [A now visited with 2, B 5, C pinned, D 1] becomes [B, A, C, D].
        if ((slot = this.findSlot(entry)) < 0) {
            int visits = (Integer)entry[3];
            boolean moved = false;
            int hole = index;
            int next = index + 1;

            Object[] other;
            // Stops at the first null or at the first visited entry with no more visits than this
            // one; pinned entries are stepped over.
            while(next < this.entries.size() && (other = (Object[])this.entries.elementAt(next)) != null) {
                if ((Byte)other[2] == 0) {
                    if ((Integer)other[3] <= visits) {
                        break;
                    }

                    this.entries.setElementAt(other, hole);
                    int dest = hole;
                    hole = next;
                    moved = true;
                    // An entry coming into the visible cells from position slotCount receives the
                    // icon holder of the unpinned entry.
                    if (next == this.slotCount) {
                        this.assignIcon(other, dest, entry);
                    }
                }

                ++next;
            }

            // The entry is written into the last hole only if something moved past it; otherwise
            // it never left index.
            if (moved) {
                this.entries.setElementAt(entry, hole);
            }
        } else {
            this.insertAt(entry, slot);
            // When insertAt's chain ended at a null before reaching index, the entry is still at
            // its old position as well, so that copy is cleared.
            if (this.entryAt(index) == entry) {
                this.entries.setElementAt(null, index);
            }
        }

        Screen.getScreen().activeWindow().getDocument().changeCount++;
        Screen.getScreen().dirtyFlags |= 6;
        this.save();
    }

    /**
     * A key on cell index of the navigation page: * pins its site or unpins a pinned one, clear (-8) empties the cell;
     * false for an empty cell. Four pinned cells (counted as load() counts them) bring the second row.
     */
    public final boolean onCellKey(int index, int keyCode) {
        byte kind = this.getKind(index);
        if (kind == 2) {
            return false;
        } else if (keyCode == -8) {
            this.remove(index);
        } else if (kind == 0) {
            this.pin(index);
        } else {
            this.unpin(index);
        }

        // For example, one pinned cell at index 5 weighs pageSize + 1 = 5 ≥ 4, and four pinned
        // first-row cells weigh 4.
        int pinnedWeight = 0;
        for(int k = 0; k < this.slotCount; ++k) {
            pinnedWeight += this.getKind(k) != 1 ? 0 : k >= 4 ? this.pageSize + 1 : 1;
        }

        // Only ever raises the grid to two rows and saves the setting; unpinning never lowers
        // navRows again.
        if (this.isIconLayout() && SettingsStore.navRows < 2 && pinnedWeight >= this.pageSize) {
            SettingsStore.navRows = 2;
            SettingsStore.saveSettings();
            this.updateVisibleCount(true);
        }

        return true;
    }

    /**
     * Records a fetch result for url. Image bytes are stored only with state 1, and the matching
     * entry's state is updated for every result. If no holder matches the URL any more, because it
     * was reused while the fetch ran, the result is dropped.
     */
    public final void setIcon(String url, byte[] image, byte state) {
        int index;
        if ((index = indexOfUrl(this.iconCache, url)) >= 0) {
            if (state == 1) {
                ((Object[])this.iconCache.elementAt(index))[0] = image;
            }

            Object[] entry;
            // State 0 after a failure lets queueMissingIcons queue the site again later.
            if ((entry = this.findEntry(url)) != null) entry[1] = new Byte(state);
        }
    }

    /**
     * Builds the add form (mode 0, window type 10) or edit form (mode 1, type 11) for cell index.
     * The form has a title field, a URL field, a bookmark group and a history group, plus
     * navConnectType and navIndex values that parseNavForm reads back. With index -1 only the page
     * title is built.
     */
    public final void buildNavPage(int index, int mode) {
        Screen screen = Screen.getScreen();
        ScreenWindow pageView = new ScreenWindow(screen, mode == 0 ? (byte)10 : (byte)11);
        Document page = Document.create();
        page.setMode(1);
        page.addMark(2);
        page.disablePointer();
        page.setTitle(mode == 0 ? Strings.get(323) : Strings.get(324));
        page.startRecording();
        int fieldHeight = StringUtil.fontHeight(page.fontFace);
        fieldHeight += 4;
        int fieldWidth = page.initialWidth - 6;
        page.finishNode();
        if (index != -1) {
            byte[] value = null;
            byte connectType = -1;
            page.finishNode();
            page.appendString(Strings.get(325));
            page.appendLineBreak();
            byte[] titleKey = "navTitle".getBytes();
            // The same value variable carries the title here and the URL later; in add mode it
            // stays null, so both fields start empty.
            if (mode == 1) {
                value = StringUtil.toBytes(this.getTitle(index));
            }

            page.appendBlock(0, titleKey, titleKey, value, null, fieldWidth, fieldHeight, 1024, 1, 1, 0);
            page.closeCurrent();
            String url;
            // A URL starting with "ext:" is carried through appendStrings under the navUrl name
            // instead of the labelled input block.
            if (StringUtil.hasText(url = this.getUrl(index)) && url.startsWith("ext:")) {
                page.appendStrings(0, "navUrl", null, url);
            } else {
                page.finishNode();
                page.appendString(Strings.get(326));
                page.appendLineBreak();
                byte[] urlKey = "navUrl".getBytes();
                if (mode == 1) {
                    value = StringUtil.toBytes(url);
                }

                page.appendBlock(0, urlKey, urlKey, value, null, fieldWidth, fieldHeight, 1024, 1, 1, 0);
                page.closeCurrent();
            }

            Vector bookmarks = BookmarkPage.bookmarks;
            int count = bookmarks.size();
            Screen.getScreen().getTools();
            NavTools.startGroup(page, Strings.get(327), 1);

            // Bookmarks with flag bit 1 set are not offered. Each row carries {1, bookmark index}
            // for paintRow and fillNavForm.
            for(int k = 1; k < count; ++k) {  // 0 is the root of the tree
                if (!StringUtil.hasBit(((Node)bookmarks.elementAt(k)).flags, 1)) {
                    addNavRow(page, 1, k);
                }
            }

            page.endGroup();
            Screen.navItems.removeAllElements();  // History: the sites visited (recordVisit)
            for (int k = 0; k < this.entries.size(); k++) {
                Object[] entry = this.entryAt(k);
                if (entry != null && (Byte) entry[2] == 0) {
                    Node item = new Node();
                    item.title = (String) entry[4];
                    item.url = (String) entry[5];
                    // The entry's connect type is stored in flags, which fillNavForm copies back
                    // unchanged for history rows.
                    item.flags = (Byte) entry[6];
                    Screen.navItems.addElement(item);
                }
            }
            Screen.getScreen().getTools();
            NavTools.startGroup(page, Strings.get(328), 1);
            int itemCount = Screen.navItems.size();

            for(int k = 0; k < itemCount; ++k) {
                addNavRow(page, 0, k);
            }

            page.endGroup();
            if (mode == 1) {
                connectType = this.getConnectType(index);
            }

            // -1 in add mode means no connect type was chosen; parseNavForm then derives one from
            // the URL.
            page.appendStrings(0, "navConnectType", "navConnectType", String.valueOf(connectType));
            page.appendStrings(0, "navIndex", "navIndex", String.valueOf(index));
            page.closeCurrent();
        }

        page.stopRecording();
        pageView.renderDocument(page);
        screen.pushPage(pageView);
        screen.repaint();
    }

    /**
     * Reads the form back and applies it: add in mode 0, update in mode 1. Returns -1 when the
     * title or URL is blank, -2 when the URL clashes with an existing entry, and 0 otherwise.
     */
    public final int parseNavForm(Document page, int mode) {
        String[][] fields = page.controller.collectFields();
        int index = -1;
        String title = null;
        String url = null;
        byte connectType = 0;

        // fields[0] holds the names and fields[1] the values, in matching order.
        for(int k = 0; k < fields[0].length; ++k) {
            if (fields[0][k].equals("navTitle")) {
                if (fields[1][k].trim().equals("")) {
                    return -1;
                }

                title = fields[1][k];
            }

            if (fields[0][k].equals("navUrl")) {
                if (fields[1][k].trim().equals("")) {
                    return -1;
                }

                url = fields[1][k];
            }

            // The URL tested here is the navUrl value read so far in this loop, so the choice
            // needs navUrl to come before navConnectType in fields.
            if (fields[0][k].equals("navConnectType") && (connectType = Byte.parseByte(fields[1][k])) == -1) {
                connectType = Url.isMobilePage(url) ? (byte)1 : (byte)0;
            }

            if (fields[0][k].equals("navIndex")) {
                index = Integer.parseInt(fields[1][k]);
            }
        }

        // Other modes change nothing and report success.
        switch(mode) {
            case 0:
                if (!this.addEntry(index, title, url, connectType)) {
                    return -2;
                }
                break;
            case 1:
                if (!this.updateEntry(index, title, url, connectType)) {
                    return -2;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Draws cell index inside bounds. The position is unpacked from offset 1 of bounds and the
     * size from offset 5, as high-12/low-20 bit pairs. The grid draws the cached icon or a
     * placeholder, the pinned badge and a frame; the list layout draws a bordered, banded cell
     * with a kind icon and the title.
     */
    public final boolean paintItem(Painter g, byte[] bounds, Document page, Object data) {
        g.saveState();
        int x = LayoutNode.unpackHigh12(bounds, 1);
        int y = LayoutNode.unpackLow20(bounds, 1);
        int width = LayoutNode.unpackHigh12(bounds, 5);
        int height = LayoutNode.unpackLow20(bounds, 5);
        int index = (Integer)data;
        byte mode = this.layoutMode;
        byte kind = this.getKind(index);
        Object iconRef;
        Image icon;
        // No entry: the empty-cell icon. Entry without a holder or without image bytes: the
        // placeholder for its kind. Otherwise the image is decoded from the cached bytes.
        if ((iconRef = this.entryField(index, 0)) != null) {
            int iconIndex = (Integer)iconRef;
            byte entryKind = this.getKind(index);
            if (iconIndex >= 0) {
                byte[] image;
                if ((image = this.iconsEnabled ? (byte[])((Object[])this.iconCache.elementAt(iconIndex))[0] : null) == null) {
                    icon = this.iconFor(entryKind == 0 ? 1 : 2);
                } else {
                    icon = StringUtil.createImage(image, image.length);
                }
            } else {
                icon = this.iconFor(entryKind == 0 ? 1 : 2);
            }
        } else {
            icon = this.iconFor(0);
        }

        Image badge = SettingsStore.getIcon(49);
        if (mode == 2) {
            g.drawImage(icon, x + iconOffset, y + iconOffset, Graphics.TOP | Graphics.LEFT);
            if (kind == 1) {
                // The badge is aligned to the icon's top-right corner.
                g.drawImage(badge, x + iconOffset + icon.getWidth() - badge.getWidth(), y + iconOffset, Graphics.TOP | Graphics.LEFT);
            }

            // The frame image when hasCellFrame is true, else a 44-pixel rounded frame drawn one
            // pixel inside the cell.
            if (NetStatus.hasCellFrame()) {
                g.drawImage(SettingsStore.getIcon(46), x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(10270158);
                g.drawRoundFrame(x + 1, y + 1, 44, 44, 1, true);
            }
        } else if (mode == 1) {
            String title = this.getTitle(index);
            // The list layout always uses a small icon chosen by kind, so cached site images are
            // not shown there.
            switch(kind) {
                case 0:
                    icon = SettingsStore.getIcon(51);
                    break;
                case 1:
                    icon = SettingsStore.getIcon(52);
                    break;
                case 2:
                    icon = SettingsStore.getIcon(50);
                    break;
                default:
                    break;
            }

            byte font = page.fontFace;
            g.saveState();
            int left = x;
            int top = y;
            int innerWidth = width;
            int innerHeight = height;
            g.setColor(SettingsStore.colorTable[307]);
            g.drawRect(left, top, innerWidth - 1, innerHeight - 1);
            ++left;
            ++top;
            innerWidth -= 2;
            innerHeight -= 2;
            g.fillBands(SettingsStore.colorTable, left, top, innerWidth, innerHeight, true, 304, 3);
            // Centres the icon vertically; for example, an inner height of 20 and a 16-pixel icon
            // give an offset of 2.
            int iconTop = (innerHeight - icon.getHeight()) / 2;
            left += 2;
            g.drawImage(icon, left, top + iconTop, Graphics.TOP | Graphics.LEFT);
            if (StringUtil.hasText(title)) {
                // The title starts 2 pixels after the icon, and 6 pixels are reserved overall, so
                // the text stays off the border.
                int textWidth = innerWidth - icon.getWidth() - 6;
                int textOffset = icon.getWidth() + 2;
                int textTop = (innerHeight - StringUtil.fontHeight(font) + 1) / 2;
                int textX = left + textOffset;
                int textY = y + textTop + 1;
                g.setFontFace(font);
                g.setColor(SettingsStore.colorTable[303]);
                g.drawTextWithSuffix(title, textX, textY, textWidth, height, 1, 1, "", true, 0);
            }

            g.restoreState();
        }

        g.restoreState();
        return true;
    }

    /**
     * Selecting a cell opens its site (visited or pinned) or, for an empty cell, opens the add
     * form for that cell.
     */
    public final int onItemAction(Object data) {
        int index = (Integer)data;
        byte kind;
        switch(kind = this.getKind(index)) {
            case 1:
                // Only pinned cells count a visit here. Their position does not change, because
                // recordVisit repositions only visited entries.
                this.recordEntryVisit(index);
                // falls through
            case 0:
                // The cell number is passed 1-based.
                ItemStore.update(this.getUrl(index), (byte)(index + 1), kind);
                this.checkWarning(index);
                // Source code 6 for a visited cell and 7 for a pinned one.
                Screen.getScreen().openPage(this.getUrl(index), this.getConnectType(index), kind == 0 ? 6 : 7, Screen.getScreen().activeWindow());
                break;
            case 2:
                instance.buildNavPage(index, 0);
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Fills the add/edit form from a chosen row {type, index}: type 0 is a history item from
     * Screen.navItems, type 1 a bookmark. The chosen title, URL and connect type are written into
     * the first form, replacing any -1 connect type.
     */
    public static int fillNavForm(Document page, Object data) {
        Object[] pair = (Object[])data;
        int type = (Integer)pair[0];
        int index = (Integer)pair[1];
        Node item = null;
        byte connectType = 0;
        switch(type) {
            case 0:
                item = (Node)Screen.navItems.elementAt(index);
                connectType = item.flags;
                break;
            case 1:
                item = (Node)BookmarkPage.bookmarks.elementAt(index);
                connectType = StringUtil.hasBit(item.flags, 16) ? (byte)1 : (byte)0;
                break;
            default:
                break;
        }

        Vector row = page.controller.getFormAt(0);
        page.controller.addField(row, "navTitle", item.title);
        page.controller.addField(row, "navUrl", item.url);
        page.controller.addField(row, "navConnectType", String.valueOf(connectType));
        page.scrollTo(0, 0);
        page.resolveWith(true, -1);
        // The returned 2 is passed back to the row handler's caller; its meaning is not set here.
        return 2;
    }

    /**
     * Adds a form row of kind 53, full screen width and font height plus 6, carrying {type, index}
     * for paintRow and fillNavForm.
     */
    private static void addNavRow(Document page, int type, int index) {
        ScreenWindow.addRow(page, 53, Screen.screenWidth, StringUtil.fontHeight(page.fontFace) + 6, new Object[]{new Integer(type), new Integer(index)});
    }

    /**
     * Emits the cell grid: an outer block, a row block, then visibleCount cells of kind 54, each
     * carrying its cell index for paintItem and readRowIndex. The list layout uses 2 per row,
     * cells of itemSize plus 2 and a 4-pixel gap; the grid uses 4 per row, cells the size of frame
     * icon 46 and an 8-pixel gap.
     */
    public final void writeLayout(Document page) {
        short[] size = this.itemSize;
        int[] cell = new int[2];
        int perRow = -1;
        int padX = 0;
        int padY = 0;
        int gap = 0;
        switch(this.layoutMode) {
            case 1:
                gap = 4;
                perRow = 2;
                cell[0] = size[0] + 2;
                cell[1] = size[1] + 2;
                padX = 4;
                padY = 4;
                break;
            case 2:
                gap = 8;
                perRow = 4;
                padX = 6;
                padY = 6;
                Image frame = SettingsStore.getIcon(46);
                cell[0] = frame.getWidth();
                cell[1] = frame.getHeight();
                break;
            default:
                break;
        }

        byte count = this.visibleCount;
        LayoutBlock outer = new LayoutBlock();
        outer.set(16, 8, (byte)16);
        outer.set(38, padX * 1000, (byte)9);
        // Half the vertical padding is used; for example, 6 gives 3 × 1000 = 3000.
        outer.set(40, padY / 2 * 1000, (byte)9);
        page.appendScript(outer);
        page.finishNode();
        LayoutBlock row = new LayoutBlock();
        row.set(16, 8, (byte)16);
        page.appendScript(row);
        page.finishNode();

        for(int k = 0; k < count; ++k) {
            LayoutBlock cellAttributes = new LayoutBlock();
            // Every cell except the last of a row gets the horizontal gap; for example, with 4 per
            // row, cells 0..2 and 4..6.
            if ((k + 1) % perRow != 0) {
                cellAttributes.set(23, gap * 1000, (byte)9);
            }

            page.appendScript(cellAttributes);
            ScreenWindow.addRow(page, 54, cell[0], cell[1], new Integer(k));
            // Only one row break is ever emitted, after the first perRow cells, and only when more
            // cells follow.
            if (k + 1 == perRow && count > perRow) {
                page.closeCurrent();
                LayoutBlock nextRow = new LayoutBlock();
                nextRow.set(16, 8, (byte)16);
                nextRow.set(38, 3000, (byte)9);
                page.appendScript(nextRow);
                page.finishNode();
            }
        }

        // Closes the current row block and the outer block.
        page.closeCurrent();
        page.closeCurrent();
    }

    /**
     * Draws a form row: a ">" marker and the history item's title for type 0, or bookmark icon 28
     * and the bookmark title for type 1. Titles are cut with "..." to the row width. Returns false
     * when bounds or the item is missing.
     */
    public static boolean paintRow(Painter g, byte[] bounds, Document page, Object data) {
        int type = (Integer)((Object[])data)[0];
        int index = (Integer)((Object[])data)[1];
        switch(type) {
            case 0: {
                g.saveState();
                Node item = (Node)Screen.navItems.elementAt(index);
                if (bounds != null && item != null) {
                    int x = LayoutNode.unpackHigh12(bounds, 1);
                    int y = LayoutNode.unpackLow20(bounds, 1);
                    int height = LayoutNode.unpackLow20(bounds, 5);
                    int width = LayoutNode.unpackHigh12(bounds, 5);
                    String arrow = ">";
                    int arrowWidth = StringUtil.stringWidth(page.fontFace, arrow);
                    g.setColor(SettingsStore.colorTable[245]);
                    g.setFontFace(page.fontFace);
                    g.drawTextAlignedWrap(arrow, x + 2, y, width - 2, height, 1, 2, true);
                    g.drawTextWithSuffix(item.title, x + arrowWidth + 2, y, width - 2 - arrowWidth, height, 1, 2, "...", true, 0);
                    g.restoreState();
                    break;
                }

                g.restoreState();
                return false;
            }
            case 1: {
                g.saveState();
                Node item = (Node)BookmarkPage.bookmarks.elementAt(index);
                if (bounds != null && item != null) {
                    int x = LayoutNode.unpackHigh12(bounds, 1);
                    int y = LayoutNode.unpackLow20(bounds, 1);
                    int height = LayoutNode.unpackLow20(bounds, 5);
                    int width = LayoutNode.unpackHigh12(bounds, 5);
                    // Centres the 15-pixel icon area vertically; for example, a height of 21 gives
                    // (21-15)>>1 = 3.
                    int iconY = y + (height - 15 >> 1);
                    Image image;
                    if ((image = SettingsStore.getIcon(28)) != null) {
                        g.drawImage(image, x, iconY, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(SettingsStore.colorTable[245]);
                    g.setFontFace(page.fontFace);
                    // The title starts 15 pixels in (13 plus 2), past the icon.
                    g.drawTextWithSuffix(item.title, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
                    g.restoreState();
                    break;
                }

                g.restoreState();
                return false;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * When the page cursor is on a grid cell (kind 54), returns the cell index stored by
     * writeLayout, looked up through the row's index field in pendingObjects. Otherwise returns
     * -1.
     */
    public static int readRowIndex(Document page) {
        byte[] cursor;
        if ((cursor = page.getCursorBytes()) != null && cursor[0] == 54) {
            int position = LayoutNode.readField(cursor, ScreenWindow.indexKey, 0);
            return (Integer)page.pendingObjects.elementAt(position);
        } else {
            return -1;
        }
    }

    /**
     * A 16-byte header followed by the serialised item tree; any failure, including an Error,
     * yields null.
     */
    public final byte[] exportBytes() {
        try {
            return StringUtil.concat(defaultHeaderBytes(), this.treeBytes());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Serialises the root item from NavTools with PacketCodec. The root is handed to
     * StringUtil.recycle in finally, after its bytes have been taken.
     */
    private byte[] treeBytes() throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);
        Node root = NavTools.getRootItem();

        try {
            PacketCodec.write(out, root);
            return bytesOut.toByteArray();
        } finally {
            StringUtil.recycle(root);
            bytesOut.close();
            out.close();
        }
    }

    /**
     * One byte 97, three zero bytes, then 12 zero bytes, for 16 bytes in all.
     */
    private static byte[] defaultHeaderBytes() throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);

        try {
            out.writeByte(97);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.write(new byte[12]);
            return bytesOut.toByteArray();
        } finally {
            bytesOut.close();
            out.close();
        }
    }

    /**
     * Builds a root with flags 14 holding one group made by NavTools.makeItem around five items;
     * the number arguments are passed through as given.
     */
    public static Node createDefaultTree() {
        Node root = new Node();
        Node first = NavTools.makeItem(1, (byte)1, (byte)1, null);
        Node second = NavTools.makeItem(2, (byte)1, (byte)1, null);
        Node third = NavTools.makeItem(3, (byte)1, (byte)12, null);
        Node fourth = NavTools.makeItem(4, (byte)2, (byte)12, null);
        Node fifth = NavTools.makeItem(5, (byte)2, (byte)13, null);
        Node group = NavTools.makeItem(1, (byte)3, (byte)14, new Object[]{first, second, third, fourth, fifth});
        root.flags = 14;
        root.children = new Object[]{group};
        return root;
    }

    /**
     * Returns 1 when url was added and a fetch started, 2 when it was already queued, and 0 when
     * nothing was queued: selected is 0, url is empty, or 25 URLs are already waiting. The
     * comparison is by exact string.
     */
    private synchronized byte queueIcon(String url) {
        if (0 != instance.selected && StringUtil.hasText(url)) {
            if (this.iconQueue.indexOf(url) != -1) {
                return 2;
            }

            if (this.iconQueue.size() < 25) {
                this.iconQueue.addElement(url);
                // Starts a thread only if none is running; a running thread picks up the new URL
                // at its next nextQueuedIcon call.
                this.fetchIcons();
                return 1;
            }
        }

        return 0;
    }

    /**
     * Fetches the icons of the sites in getIconQueue one at a time in the background, from the navigation-icon service
     * (host:port, setting webclient.icons; none: no icon is fetched): GET /icon?url=<site> answers a PNG or GIF
     * (imageTypes). setIcon files it, or marks the site as having none (another answer); a failed exchange leaves the
     * site to be asked for again (queueMissingIcons).
     */
    private synchronized void fetchIcons() {
        final String host = StringUtil.getFirstProperty(new String[]{"webclient.icons"});
        // Without the webclient.icons setting nothing is fetched, and the queue keeps its URLs.
        if (this.fetching || host == null) {
            return;
        }

        this.fetching = true;
        new Thread() {
            public void run() {
                String url;
                // nextQueuedIcon only peeks at the head, so each pass must end with dequeueIcon,
                // or the same URL would be fetched forever.
                while ((url = nextQueuedIcon()) != null) {
                    byte[] image = null;
                    byte state = 0;
                    HttpConnection c = null;
                    try {
                        c = PageLoader.open("http://", host, "/icon?url=" + Url.encode(url));
                        String contentType = c.getResponseCode() == HttpConnection.HTTP_OK ? StringUtil.nullToEmpty(c.getType()) : "";
                        // Any completed exchange defaults to 2 (no icon), including a non-200
                        // reply, whose content type is treated as empty.
                        state = 2;
                        if (contentType.endsWith(imageTypes[0]) || contentType.endsWith(imageTypes[1])) {
                            image = StringUtil.readAll(c.openInputStream(), -1, 1024);
                            state = 1;
                        }
                    } catch (Exception e) {
                        state = 0;
                    } finally {
                        StringUtil.closeQuietly(c);
                    }
                    // setIcon runs before the dequeue, so a holder reused meanwhile simply makes
                    // the result drop.
                    setIcon(url, image, state);
                    dequeueIcon(url);
                }
                // Saved once, after the queue empties, so the fetched icons persist; a repaint is
                // then requested.
                save();
                Screen.getScreen().markRepaint();
            }
        }.start();
    }

    /** The next site whose icon is wanted; none: the fetch ends. */
    private synchronized String nextQueuedIcon() {
        // Clearing fetching here, under the same lock as queueIcon, means a URL queued after the
        // last item either is seen by this thread or starts a new one.
        this.fetching = !this.iconQueue.isEmpty();
        return this.fetching ? (String)this.iconQueue.elementAt(0) : null;
    }

    /**
     * Returns the live queue itself, not a copy.
     */
    public final Vector getIconQueue() {
        return this.iconQueue;
    }

    /**
     * Withdraws url from the fetch queue by exact string match. Returns whether it was present; an
     * empty url returns false.
     */
    public final boolean dequeueIcon(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        } else {
            return this.iconQueue.removeElement(url);
        }
    }

}
