/*
 * Provides static helpers: a timestamped append-mode log file in the temp directory, whose lines
 * writeLog also prints to standard output, a whole-array file writer, and conversions between
 * bytes, integers, bit sets and text. openLog must run before writeLog or closeLog, because both
 * use the logWriter it creates.
 */
package MineRix;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

  public static FileWriter logWriter;
  public static String logPath;
  public static boolean logEnabled = true;

  public static int retries = 5;

  public static String version = "v1.00";
  public static String banner = "FYDul. Version: " + version + " \n"
    + "By: Jordan Lee. All right reserved.";
  public static String labels[] = new String[10];

  /**
   * The kk pattern letters give the hour as 1 to 24; on failure the error is printed and logWriter
   * keeps its previous value.
   */
  public static void openLog() {
    try {
      SimpleDateFormat fd = new SimpleDateFormat("yyyyMMdd_kkmmss");
      logPath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "dul"
        + fd.format(new Date()) + ".log";
      logWriter = new FileWriter(logPath, true);
    } catch (Exception e) {
      System.out.println("ERROR: " + e.getMessage());
    }
  }

  /**
   * Flushing after each line keeps the file current if the process stops.
   */
  public static void writeLog(String s) {
    try {
      System.out.println(s);
      logWriter.write(s + "\n");
      logWriter.flush();
    } catch (IOException e) {
      System.out.println("ERROR:  Write log file failed!");
      System.out.println(e.getMessage());
    }
  }

  public void closeLog() {
    try {
      logWriter.close();
    } catch (IOException e) {
      System.out.println("ERROR: Close Log file failed!");
      System.out.println(e.getMessage());
    }
  }

  /**
   * An empty array still creates or truncates the file, and the stream is closed in finally even
   * when the write throws.
   */
  public static final void writeBytesToFile(String fileName, byte[] bytes) throws IOException {
    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName), 32768);
    try {
      if (bytes.length > 0) {
        bos.write(bytes, 0, bytes.length);
      }
    } finally {
      bos.close();
    }
  }

  public static String encodeBase64Byte(byte v) {
    return encodeBase64Int(unsignedByte(v), 1);
  }

  /**
   * The digits of each byte are concatenated without separators, and bytes above 63 take two
   * digits.
   */
  public static String encodeBase64(byte v[], int offset, int len) {
    String r = "";
    for (int i = offset; i < offset + len; i++) {
      r = r + encodeBase64Byte(v[i]);
    }
    return r;
  }

  /**
   * Writes the magnitude in base 64, most significant digit first, then left-pads with A, the zero
   * digit, to size: 130 is 2*64+2, giving CC, or AACC with size 4. For a negative v the first
   * character is replaced by a minus sign.
   */
  public static String encodeBase64Int(int v, int size) {
    String p = "";
    String allChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int s = 0;
    if (v < 0)
      s = -v;
    else
      s = v;
    while (s >= 64) {
      p = allChars.charAt(s % 64) + p;
      s /= 64;
    }
    p = allChars.charAt(s) + p;
    int pad = size - p.length();
    for (int i = 0; i < pad; i++)
      p = "A" + p;
    if (v < 0)
      p = "-" + p.substring(1);
    return p;
  }

  /**
   * Bits are filled low bit first until v reaches zero or len bits are done, so v at or below zero
   * gives an empty set; v 6 with len 4 sets bits 1 and 2.
   */
  public static BitSet toBitSet(int v, int len) {
    BitSet bs = new BitSet(len);
    bs.clear(0, len - 1);
    int j = 0;
    while ((v > 0) && (j < len)) {
      if (v % 2 != 0)
        bs.set(j);
      else {
        bs.clear(j);
      }
      v /= 2;
      j++;
    }
    return bs;
  }

  public static String toHexByte(byte b) {
    String p = "";
    // Shifting before masking keeps the sign extension of negative bytes out of the high digit.
    p = p + "0123456789ABCDEF".charAt(0xF & b >> 4);
    p = p + "0123456789ABCDEF".charAt(b & 0xF);
    return p;
  }

  public static String toHexString(byte[] v, int offset, int len) {
    String r = "";
    for (int i = offset; i < offset + len; i++) {
      r += toHexByte(v[i]);
    }
    return r;
  }

  /**
   * The most significant byte is stored first: 0x01020304 becomes 1, 2, 3, 4.
   */
  public static byte[] intToBytes(int v) {
    byte[] array = new byte[4];
    for (int i = array.length - 1; i > -1; i--) {
      array[i] = (byte) (v & 0xff);
      v = v >> 8;
    }
    return array;
  }

  public static int unsignedByte(byte b) {
    if ((b >= 0) && (b <= 127)) return b;
    return 256 + b;
  }

  /**
   * Only BIG_ENDIAN reads the first byte as most significant; any other order reads from the last
   * byte back. Bytes 01 02 give 258 big-endian and 513 otherwise.
   */
  public static long readUnsigned(byte bytes[], int offset, int len, ByteOrder order) {
    long value = 0L;
    if (order == ByteOrder.BIG_ENDIAN)
      for (int i = offset; i < offset + len; i++)
        value = value * 256L + unsignedByte(bytes[i]);
    else {
      for (int i = offset + len - 1; i >= offset; i--)
        value = value * 256L + unsignedByte(bytes[i]);
    }
    return value;
  }

  // Part of the value above the low 22 bits.
  public static int getHighPart(long v) {
    // Division truncates toward zero; 4194305 gives 1 here and 1 from getLowPart.
    return (int) (v / 4194304L);
  }

  // Low 22 bits of the value.
  public static int getLowPart(long v) {
    // The remainder takes v's sign, so a negative v gives a negative or zero result.
    return (int) (v % 4194304L);
  }

  /**
   * Numbers already size characters long are unchanged. 42 with size 5 gives 00042, and -7 with
   * size 4 gives -007, since each step puts the zero after the minus sign.
   */
  public static String zeroPad(int number, int size) {
    String p = Integer.toString(number);
    int pad = size - p.length();
    for (int i = 0; i < pad; i++)
      if (number < 0)
        p = "-0" + p.substring(1);
      else
        p = "0" + p;
    return p;
  }

  /**
   * Empty fields are kept, so n delimiters always give n+1 pieces: a||b gives a, an empty string
   * and b, and an empty input gives one empty piece.
   */
  public static String[] splitString(String s1, char delimiter) {
    Vector<String> v = new Vector<>();
    String one = "";

    for (int i = 0; i < s1.length(); i++) {
      if (s1.charAt(i) == delimiter) {
        v.add(one);
        one = "";
      } else {
        one += s1.charAt(i);
      }
    }
    v.add(one);

    String r[] = new String[v.size()];

    for (int j = 0; j < r.length; j++)
      r[j] = v.elementAt(j);
    return r;
  }

  /**
   * True when no character falls outside letters, digits, underscore, dot, dollar and hash, so an
   * empty name passes.
   */
  public static boolean isValidName(String name) {
    String regex = "[^a-zA-Z0-9_.$#]";
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(name);
    return !m.find();
  }
}
