package com.renrolix.sdk;

/**
 * <p>A simple, fast array of bits, represented compactly by an array of ints internally.</p>
 *
 */
public final class BitArray {

  /**
   * Bits are stored low bit first within each int: bit i lives in word i >> 5 at position i & 31.
   */
  public int[] bits;
  public int size;

  public BitArray() {
    this.size = 0;
    this.bits = new int[1];
  }

  /**
   * Grows to exactly enough words, with no spare room. 33 bits needs 2 ints.
   */
  private void ensureCapacity(int size) {
    if (size > bits.length << 5) {
      int[] newBits = allocateWords(size);
      System.arraycopy(bits, 0, newBits, 0, bits.length);
      this.bits = newBits;
    }
  }

  private static int[] allocateWords(int size) {
    return new int[(size + 31) >> 5];
  }
  
  public int getSize() {
    return size;
  }

  /**
   * Appends the low numBits of value, most significant first. appendBits(5, 3) adds 1, 0, 1. 0
   * bits is allowed and appends nothing.
   */
  public void appendBits(int value, int numBits) {
    if (numBits < 0 || numBits > 32) {
      throw new IllegalArgumentException("Num bits must be between 0 and 32");
    }
    ensureCapacity(size + numBits);
    for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
      appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
    }
  }

  /**
   * Packs bits into bytes, most significant bit first.
   *
   * @param bitOffset first bit to read
   * @param array destination array
   * @param offset position in array to start writing at
   * @param numBytes how many bytes to write
   */
  public void toBytes(int bitOffset, byte[] array, int offset, int numBytes) {
    // Each output byte takes 8 consecutive bits, the first going to 0x80. Reading past the backing
    // array throws.
    for (int i = 0; i < numBytes; i++) {
      byte theByte = 0;
      for (int j = 0; j < 8; j++) {
        if (getBit(bitOffset)) {
          theByte |= 1 << (7 - j);
        }
        bitOffset++;
      }
      array[offset + i] = theByte;
    }
  }

  public void appendBitArray(BitArray other) {
    int otherSize = other.getSize();
    ensureCapacity(size + otherSize);
    for (int i = 0; i < otherSize; i++) {
      appendBit(other.getBit(i));
    }
  }

  public void appendBit(boolean bit) {
    ensureCapacity(size + 1);
    if (bit) {
      bits[size >> 5] |= 1 << (size & 0x1F);
    }
    size++;
  }

  public boolean getBit(int i) {
    return (bits[i >> 5] & (1 << (i & 0x1F))) != 0;
  }

  /**
   * Rounds up to whole bytes: 9 bits gives 2.
   */
  public int getSizeInBytes() {
    return (size + 7) >> 3;
  }

  /**
   * Only the word counts must match, not the bit sizes. Bits past size are XORed too.
   */
  public void xor(BitArray other) {
    if (bits.length != other.bits.length) {
      throw new IllegalArgumentException("Sizes don't match");
    }
    for (int i = 0; i < bits.length; i++) {
      bits[i] ^= other.bits[i];
    }
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer(size);
    for (int i = 0; i < size; i++) {
      // A space comes before every group of 8, including the first bit.
      if ((i & 0x07) == 0) {
        result.append(' ');
      }
      result.append(this.getBit(i) ? 'X' : '.');
    }
    return result.toString();
  }

}
