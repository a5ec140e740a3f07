package util;

/**
 * A fixed-size set of bits, packed into 64-bit words.
 */
public class PackedBitSet {
   /**
    * Bits in this set
    */
   private long[] words;
   
   /**
    * Number of bits in this set
    */
   private int size;
   
   /**
    * Create a new bit set of lengthSize bits (initially all containing 0)
    */
   public PackedBitSet(int lengthSize) {
      // Rounds up to whole 64-bit words: 64 bits need 1 word and 65 bits need 2. A size of 0 gives
      // no words, since -1 >> 6 is -1.
      words = new long[wordIndex(lengthSize - 1) + 1];
      size = lengthSize;
   }
   
   /**
    * Create a deep copy of `other'.
    */
   public PackedBitSet(PackedBitSet other) {
      this(other.size);
      System.arraycopy(other.words, 0, words, 0, words.length);
   }

   /**
    * Create a bit set of lengthSize bits, read as big-endian 64-bit words
    * from `b' starting at index `start'.
    */
   public PackedBitSet(int lengthSize, byte[] b, int start) {
      this(lengthSize);
      int k = start;
      // Consumes words.length * 8 bytes from start. The first byte becomes the high byte of word
      // 0.
      for (int i = 0; i < words.length; i++) {
         words[i] = 0;
         for (int bits = 56; bits >= 0; bits -= 8) {
            long v = b[k++];
            // Without this, a negative byte would sign-extend and set every higher bit of the
            // word. For example, -1 becomes 255.
            if (v < 0)  // bytes are signed
               v += 256;
            words[i] |= v << bits;
         }
      }
   }
   
   /**
    * Copy the contents of `src' into `dst'.
    */
   public static void copyTo(PackedBitSet src, PackedBitSet dst) {
      // dst's word array is replaced only when its length differs from src's.
      if (dst.words.length != src.words.length)
         dst.words = new long[src.words.length];
      dst.size = src.size;
      System.arraycopy(src.words, 0, dst.words, 0, src.words.length);
   }
   
   /**
    * Return the number of bits in the packed bit set `this'. 
    */
   public int getSize() {
      return size;
   }
   
   /**
    * Return the index into the `words' array of the word holding bit `i'.
    */
   private static int wordIndex(int i) {
      return i >> 6;
   }
   
   /**
    * Get the 64-bit mask which selects bit `i' within its word.
    */
   private static long bitMask(int i) {
      // For non-negative i this is the bit within its word. For example, bit 70 is word 1, mask 1L
      // << 6.
      return 1L << (i & 0x3f);
   }
   
   /**
    *  Set bit number `bit', assigning the value of the second argument
    */
   public void assignBit(int bit, boolean value) {
      if (value) 
         setBit(bit);
      else
         clearBit(bit);
   }
   
   /**
    * Set bit number `bit' (0..) to true.
    */
   public void setBit(int bit) {
      if (bit < 0 || bit >= size)
         throw new IndexOutOfBoundsException("" + bit);
      words[wordIndex(bit)] |= bitMask(bit);
   }
   
   /**
    * Set bit number `bit' (0..) to false
    */
   public void clearBit(int bit) {
      if (bit < 0 || bit >= size)
         throw new IndexOutOfBoundsException("" + bit);
      words[wordIndex(bit)] &= ~bitMask(bit);
   }
   
   /**
    * Return true if bit number `bit' is set or false if not.
    */
   public boolean testBit(int bit) {
      if (bit < 0 || bit >= size)
         throw new IndexOutOfBoundsException("" + bit);
      return (words[wordIndex(bit)] & bitMask(bit)) != 0;
   }
   
   /**
    * Return a String representing the bits of this set as 1s and 0s,
    * enclosed in curly braces.
    */
   public String toString() {
      StringBuffer result = new StringBuffer(size * 8 + 2);

      result.append('{');
      for (int i = 0; i < size; i++) {
         if (testBit(i))
            result.append("1");
         else
            result.append("0");
      }
      result.append('}');
      return result.toString();
   }
   
   /**
    * Write each 64-bit word of this set as 8 big-endian bytes into `buf',
    * starting at index `start'.
    */
   public void writeBytes(byte[] buf, int start) {
      int k = start;
      for (int i = 0; i < words.length; i++) {
         // Reverses the byte-array constructor: 8 bytes per word, high byte first. The cast keeps
         // the low 8 bits.
         for (int bits = 56; bits >= 0; bits -= 8)
            buf[k++] = (byte)(words[i] >> bits);
      }
   }
}
