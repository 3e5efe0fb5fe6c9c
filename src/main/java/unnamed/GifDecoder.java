/*
 * Holds GIF decoding state and reads from the byte array data through a shared cursor pos, which
 * every reader advances. It reads single bytes, little-endian shorts, RGB color tables and
 * length-prefixed sub-blocks. Callers set data, pos and limit before reading.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class GifDecoder
{
  byte[] data;
  int pos;
  int limit;
  boolean interlaced;
  int blockCount;
  int[] globalColors;
  int[] localColors;
  int[] activeColors;
  boolean hasLocalColors;
  boolean hasGlobalColors;
  int frameX;
  int frameY;
  int frameWidth;
  int frameHeight;
  int flags;
  Image image;
  byte[] blockBuffer;
  private int blockLength;
  boolean transparent;
  int transparentIndex;
  short[] prefix;
  byte[] suffix;
  byte[] pixelStack;
  byte[] pixels;

  GifDecoder()
  {
    // 256 bytes holds any sub-block, since its length byte is at most 255.
    blockBuffer = new byte[256];
    blockLength = 0;
    transparent = false;
  }

  final int readUnsignedByte() {
    return data[(pos++)] & 0xFF;
  }

  // mode 0 copies the sub-block into blockBuffer, mode 1 skips it
  final int readBlock(int mode) {
    blockLength = readUnsignedByte();
    if (mode == 0) {
      System.arraycopy(data, pos, blockBuffer, 0, blockLength);
      pos += blockLength;
    } else if (mode == 1) {
      skipBytes(blockLength);
    }
    return blockLength;
  }

  final int[] readColorTable(int size) {
    int[] colors = new int[size];
    int i = 0;
    while (i < size) {
      // Three bytes per entry, red then green then blue, packed as opaque ARGB, so bytes 0x10,
      // 0x20, 0x30 give 0xFF102030.
      colors[(i++)] = (0xFF000000 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte());
    }
    return colors;
  }

  final int readUnsignedShort() {
    // Low byte comes first, so bytes 0x34, 0x12 give 0x1234.
    return readUnsignedByte() | readUnsignedByte() << 8;
  }

  final void skipSubBlocks()
  {
    do {
      // Ends after consuming the zero-length terminator block.
      readBlock(1); } while (blockLength > 0);
  }

  final void skipBytes(int count) {
    // A skip that would reach or pass limit leaves pos unchanged.
    if (pos + count < limit)
      pos += count;
  }
}
