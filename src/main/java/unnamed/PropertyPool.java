/*
 * Encodes a LayoutBlock's properties into a byte record, interns equal records in a pool and
 * returns the pool index, from which values, unit types and pixel lengths are later decoded. Each
 * property id owns a fixed slice found through a shared offset table. A record stops after slice
 * maxIndex of its block, and reads past its end use a default record built at class load. Two-byte
 * slices pack a 3-bit unit code above a 13-bit value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class PropertyPool {

  /**
   * Initialized before the static block, which can read them through getSizeLevel while building
   * defaultData.
   */
  private static int SIZE_SMALL = StringUtil.heightOf(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_SMALL));
  private static int SIZE_SMALL_BOLD = StringUtil.heightOf(StringUtil.getFont(Font.STYLE_BOLD, Font.SIZE_SMALL));
  private static int SIZE_MEDIUM = StringUtil.heightOf(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
  private static int SIZE_MEDIUM_BOLD = StringUtil.heightOf(StringUtil.getFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM));
  private static int SIZE_LARGE = StringUtil.heightOf(StringUtil.getFont(Font.STYLE_PLAIN, Font.SIZE_LARGE));
  private static int SIZE_LARGE_BOLD = StringUtil.heightOf(StringUtil.getFont(Font.STYLE_BOLD, Font.SIZE_LARGE));

  // 属性id -> 编码数据长度(字节)，静态块中就地转换为数据起始偏移
  private final static byte[] offsetTable = {
      4, 0, 0, 0, 4, 1, 0, 1, 0, 0,
      0, 0, 2, 1, 0, 1, 1, 1, 2, 0,
      1, 0, 2, 2, 2, 2, 4, 4, 4, 4,
      2, 2, 2, 2, 1, 1, 1, 1, 2, 2,
      2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
      1, 1, 1, 1, 1, 1, 2, 2, 2, 2,
      1, 0, 0, 0, 0
  };
  private static final byte[] defaultData;
  static {
    // A running sum turns each length into a start offset, so offsets[i+1] - offsets[i] is
    // property i's length; lengths {4,0,2} would become {0,4,4}.
    int off = 0;
    for (int i = 0, lmt = offsetTable.length; i < lmt; ++i) {
      int m = offsetTable[i];
      offsetTable[i] = (byte)off;
      off += m;
    }
    defaultData = new byte[off];
    // Must follow the conversion, since fillProperties locates slices through the offsets; 63
    // fills every slice, and scale 0 means no resizing.
    new PropertyPool().fillProperties(LayoutBlock.defaults, 63, defaultData, 0);
  }

  /**
   * Refers to the same array as offsetTable, already converted to offsets.
   */
  private final byte[] offsets = offsetTable;

  private Vector pool = new Vector();
  
  /**
   * Incremented on each internProperties call; empty blocks add to the count but not to totalTime.
   */
  private int callCount = 0;
  private long totalTime = 0;
  /** 将相应属性进行编码缓冲，形成byte[]，并返回其索引 */
  public final int internProperties(LayoutBlock lb, int resizeScale) {
    ++ callCount;
    long st = System.currentTimeMillis();
    if (lb == null || lb.isEmpty()) {
      return internBytes(defaultData);
    }
    // Slices past maxIndex are left out; reads there fall back to defaultData.
    int usedCount = offsets[lb.maxIndex + 1];
    byte[] data = new byte[usedCount];
    fillProperties(lb, lb.maxIndex, data, resizeScale);
    int idx = internBytes(data);
    long et = System.currentTimeMillis();
    totalTime += (et - st);
    return idx;
  }
  
  /**
   * Scans from newest to oldest for the same array or equal bytes, so equal records share one
   * index; otherwise the record is appended.
   */
  private int internBytes(byte[] data) {
    outer:
    for (int i = pool.size(); i-- > 0;) {
      // 属性缓冲比较
      byte[] orig;
      if ((orig = getEntry(i)) == data) {
        return i;
      }
      if (orig.length != data.length) {
        continue;
      }
      for (int m = orig.length; m-- > 0;) {
        if (orig[m] != data[m]) {
          continue outer;
        }
      }
      return i;
    }
    pool.addElement(data);
    return pool.size() - 1;
  }
  
  /**
   * Indices handed out earlier no longer name their records.
   */
  public final void clear() {
    pool.removeAllElements();
  }

  private byte[] getEntry(int id) {
    return (byte[])pool.elementAt(id);
  }
  
  /**
   * A property with no bytes throws IllegalArgumentException.
   */
  public final int getValue(int id, int propId) {
    int type;
    if ((type = getSize(propId)) == 0) {
      throw new IllegalArgumentException();
    }
    byte[] buff = getEntry(id);
    int off;
    if ((off = offsets[propId]) >= buff.length) {
      buff = defaultData;
    }
    switch (type) {
      case 1:
        // Signed, so a stored -1 reads back as -1.
        return buff[off];
      case 2: {
        // 高3位为单位编码: 6 -> 数值存于第二字节, 5 -> 负值
        int unit = (buff[off] & 0xFF) >> 5;
        // Example: bytes 0xA0 0x14 give code 5 and value 20, returned as -20; bytes 0xC0 0xFF give
        // code 6 and return -1.
        int val = ((buff[off] & 0x1F) << 8) | (buff[off + 1] & 0xFF);
        if (unit == 6) {
          return buff[off + 1];
        }
        if (unit == 5) {
          return -val;
        }
        return val;
      }
      case 4:
        // Four-byte slices are a big-endian int.
        return (buff[off] << 24)
            | ((buff[off + 1] & 0xFF) << 16)
            | ((buff[off + 2] & 0xFF) << 8)
            | (buff[off + 3] & 0xFF);
      default:
        return -1;
    }
  }

  /** 返回byte[]中对应属性的数据长度 */
  private int getSize(int propId) {
    return offsets[propId + 1] - offsets[propId];
  }

  // 2字节编码的单位编码 -> 单位类型
  private static final byte[] unitCodes = {0, 1, 3, 4, 9, 9, 16};
  
  public final int getType(int id, int propId) {
    int size = getSize(propId);
    switch (size) {
      // One-byte slices report unit 19 for properties 7, 13 and 51 and 16 for any other.
      case 1:
        if (propId != 51 && propId != 13 && propId != 7) {
          return 16;
        }
        return 19;
      case 2: {
        byte[] buff = getEntry(id);
        int off;
        if ((off = offsets[propId]) >= buff.length) {
          buff = defaultData;
        }
        // Codes map back to the units writeValue encoded: 1, 2, 3 to units 1, 3, 4; 4 and 5 (the
        // sign) to 9; 6 to 16; 0 to unit 0.
        int unitId = (buff[off] & 0xFF) >> 5;
        return unitCodes[unitId];
      }
      case 4:
        return 17;
      default:
        return -1;
    }
  }

  /** 将属性值换算为像素，base为百分比的参照值 */
  public final int toPixel(int id, int propId, int base) {
    int unit = getType(id, propId);
    int value = getValue(id, propId);
    // Unit 1 is a percentage of base: base 200 and value 50 give 100.
    if (unit == 1) {
      return base * value / 100;
    }
    switch (unit) {
      // Scales the font height of the record's size level (property 7) by value/100, halved for
      // unit 4: height 16 and value 150 give 24, or 12 for unit 4.
      case 0:
      case 3:
        return value * getDefaultSize(getValue(id, 7)) / 100;
      case 4:
        return value * (getDefaultSize(getValue(id, 7)) >> 1) / 100;
      case 9:
        return value;
      // Other units, such as 16 or 17, yield 0.
      default:
        new StringBuffer().append("The unit/value ").append(unit).append("/").append(value)
            .append(" of property ").append(propId).append(" can not convert to pixel directly!!!");
        return 0;
    }
  }
  
  /**
   * 解析属性
   * @param resizeScale 绝对长度单位的缩放比例(256为原大小)，<=0 时不缩放
   */
  private void fillProperties(LayoutBlock lb, int usedCount, byte[] data, int resizeScale) {
    // usedCount is maxIndex, so every write stays inside a record of offsets[maxIndex + 1] bytes.
    for (int i = 0; i <= usedCount; ++i) {
      boolean encoded = getSize(i) != 0;
      if (!encoded) {
        continue;
      }
      int unit = lb.getType(i);
      int value = lb.getValue(i);
      switch (i) {
        // Otherwise falls back to the level getSizeLevel derives from properties 10 and 11.
        case 7:
          if (lb.isSet(i) && unit == 19) {
            writeValue(data, i, value, 19);
          } else {
            writeValue(data, i, getSizeLevel(lb), 19);
          }
          break;
        case 5:
          if (lb.isSet(i) && unit == 16) {
            writeValue(data, i, value, 16);
          } else {
            writeValue(data, i, -1, 16);
          }
          break;
          // byte编码属性
        case 13:
        case 51:
          if (lb.isSet(i) && unit == 19) {
            writeValue(data, i, value, 19);
          } else {
            writeValue(data, i, -1, 19);
          }
          break;
        default:
          switch (unit) {
            // 10比例
            case 0:
            // Units 0, 3 and 4 are stored divided by 10, unit 1 divided by 1000.
            case 3:
            case 4:
              writeValue(data, i, value / 10, unit);
              break;
            // 千比例
            case 1:
              writeValue(data, i, value / 1000, 1);
              break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
              // Stored as pixels in unit 9; positive values scale by resizeScale/256, so 20 at a
              // scale of 384 becomes 30.
              value = convertUnit(unit, value);
              if (resizeScale > 0 && value > 0) {
                value = value * resizeScale / 256;
              }
              writeValue(data, i, value, 9);
              break;
            }
            case 16:
              writeValue(data, i, value, 16);
              break;
            case 17:
              writeValue(data, i, value, 17);
              break;
            default:
              writeValue(data, i, -1, 16);
              break;
          }
      }
    }
  }
  
  /**
   * A slice of length 0 gets nothing written.
   */
  private void writeValue(byte[] data, int propId, int val, int unit) {
    int len = getSize(propId);
    int off = offsets[propId];
    switch (len) {
      case 1:
        data[off] = (byte)val;
        break;
      case 2:
        // 单位16: 标记字节0xC0，数值存于第二字节
        if (unit == 16) {
          // Skips the clamping below, so only the low byte of val survives.
          data[off] = (byte)0xC0;
          data[off + 1] = (byte)val;
          break;
        }
        // 数值占低13位，高3位为单位编码
        if (val > 8191) {
          new StringBuffer().append(val).append(" large than max value!!!");
          val = 8191;
        } else if (val < -8191) {
          new StringBuffer().append(val).append(" less than max negative value!!!");
          val = -8191;
        }
        if (val < 0 && unit != 9) {
          new StringBuffer().append(val).append(" less than 0, and its unit not support!!!");
          val = 0;
        }
        switch (unit) {
          case 1:
            val |= 0x2000;
            break;
          case 3:
            val |= 0x4000;
            break;
          case 4:
            val |= 0x6000;
            break;
          case 9:
            // Stores the magnitude under code 5: -20 becomes 0xA014.
            if (val < 0) {
              val = (-val) | 0xA000;
              break;
            }
            val |= 0x8000;
            break;
          default:
            break;
        }
        data[off] = (byte)((val >> 8) & 0xFF);
        data[off + 1] = (byte)(val & 0xFF);
        break;
      case 4:
        data[off] = (byte)((val >> 24) & 0xFF);
        data[off + 1] = (byte)((val >> 16) & 0xFF);
        data[off + 2] = (byte)((val >> 8) & 0xFF);
        data[off + 3] = (byte)(val & 0xFF);
        break;
    }
  }

  /**
   * Layout is a magic int, a zero int, then the pooled records; read expects the same.
   */
  public final void write(DataOutputStream dos) throws IOException {
    dos.writeInt(0x13535230);
    dos.writeInt(0);
    Document.writeVectorBytes(dos, pool);
  }
  public final void read(DataInputStream dis) throws IOException {
    // The second int is ignored, and the pool is replaced wholesale.
    if (dis.readInt() != 0x13535230) {
      throw new IllegalArgumentException();
    }
    dis.readInt();
    pool = Document.readVectorBytes(dis);
  }
  
  /**
   * Converts to pixels with LayoutBlock.dpi and drops a factor of 1000: dpi 144, unit 8 and val
   * 12000 give 12000 * 144 / 72 / 1000 = 24.
   */
  private static int convertUnit(int unit, int val) {
    switch (unit) {
      case 2:
        val = (val * LayoutBlock.dpi * 100 / 254) / 1000;
        break;
      case 6:
        val = (val * LayoutBlock.dpi * 10 / 254) / 1000;
        break;
      case 7:
        val = (val * LayoutBlock.dpi / 6) / 1000;
        break;
      case 5:
        val = (val * LayoutBlock.dpi) / 1000;
        break;
      case 8:
        val = (val * LayoutBlock.dpi / 72) / 1000;
        break;
      case 9:
        val = val / 1000;
    }
    return val;
  }
  
  /**
   * Returns standard unless property 11 is set; units 0 and 3 scale it by sizeValue/1000, so 16
   * and 1500 give 24.
   */
  public static final int resolveLength(LayoutBlock lb, int standard) {
    if (lb == null || lb.isEmpty()) {
      return standard;
    }
    if (!lb.isSet(11)) {
      return standard;
    }
    int val = standard;
    int unit = lb.getType(11);
    int sizeValue = lb.getValue(11);
    switch (unit) {
      case 0:
      case 3:
        val = standard * sizeValue / 1000;
        break;
      case 1:
        val = standard * sizeValue / 100000;
        break;
      case 16:
        // 66 raises a small standard to medium and 67 lowers a large one to medium; otherwise both
        // keep standard.
        switch (sizeValue) {
          case 10:
            val = SIZE_MEDIUM;
            break;
          case 60:
          case 61:
          case 62:
            val = SIZE_SMALL;
            break;
          case 63:
          case 64:
          case 65:
            val = SIZE_LARGE;
            break;
          case 66:
            if (standard == SIZE_SMALL) {
              val = SIZE_MEDIUM;
            } else {
              val = standard;
            }
            break;
          case 67:
            if (standard == SIZE_LARGE) {
              val = SIZE_MEDIUM;
            } else {
              val = standard;
            }
            break;
          default:
            val = SIZE_SMALL;
        }
        break;
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        val = convertUnit(unit, sizeValue);
        break;
      case 4:
        val = getSizeLevel(lb);
        val = getDefaultSize(val);
        break;
    }
    return val;
  }

  /**
   * Returns -1 when neither 10 nor 11 is set; otherwise buckets a pixel size (unit 9, else the
   * small height) by the medium and large heights of its weight into 0, 2 or 4, plus 1 if bold, so
   * a plain size from the medium height up to below the large one gives 2.
   */
  private static int getSizeLevel(LayoutBlock attrs) {
    if (attrs == null || attrs.isEmpty() 
        || (!attrs.isSet(10) && !attrs.isSet(11))) {
      return -1;
    }
    int fontWeight = attrs.getValue(10);
    int level = getDefaultSize(0);
    if (attrs.getType(11) == 9) {
      level = attrs.getValue(11) / 1000;
    }
    // Weights 71, 72 or at least 700000 count as bold.
    boolean bold = fontWeight == 71
        || fontWeight == 72
        || fontWeight >= 700000;
    int mediumHeight = bold ? SIZE_MEDIUM_BOLD : SIZE_MEDIUM;
    int largeHeight = bold ? SIZE_LARGE_BOLD : SIZE_LARGE;
    if (level < mediumHeight) {
      level = 0; //small
    } else if (level < largeHeight) {
      level = 2; //medium
    } else {
      level = 4; //large
    }
    if (bold) {
      ++level;
    }
    return level;
  }
  
  /**
   * Any level outside 0 to 5, including -1, uses the level StringUtil.systemFont() returns.
   */
  public static int getDefaultSize(int level) {
    switch (level) {
      case 0:
        return SIZE_SMALL;
      case 1:
        return SIZE_SMALL_BOLD;
      case 2:
        return SIZE_MEDIUM;
      case 3:
        return SIZE_MEDIUM_BOLD;
      case 4:
        return SIZE_LARGE;
      case 5:
        return SIZE_LARGE_BOLD;
      default:
        return getDefaultSize(StringUtil.systemFont());
    }
  }

  /** 对应值编码 */
  public static int borderWidth(int val) {
    // Codes 10, 25 and 26 give 3, 1 and 5; any other gives 0.
    switch (val) {
      case 10:
        return 3;
      case 25:
        return 1;
      case 26:
        return 5;
      default:
        return 0;
    }
  }
  
}
