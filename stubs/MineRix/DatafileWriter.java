/*
 * Stand-in for the database server that wrote the datafiles: not part of the program. It writes
 * datafiles in the format DulProcessor reads (../shared/DESIGN.md) from rows given to it, so that
 * tests and tries have files to read. main writes a small sample database into a folder:
 *   java stubs/MineRix/DatafileWriter.java <folder>
 */
package MineRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Builds sample datafiles from rows given to it. Each add encodes a row and appends it to the
 * pending block. A new block starts whenever the segment, table number or kind changes, or when
 * the row would not fit. write then emits an empty block, the file header block, the gathered
 * blocks and a closing block of another type, in that order.
 */
public class DatafileWriter {

  private static final int ITL_ENTRIES = 2;
  private static final int HEAD = 44 + 24 * ITL_ENTRIES;

  private int fileNo;
  private int blockSize;
  private ByteOrder order;
  private String charset = "UTF-8";
  private Vector<byte[]> blocks = new Vector<byte[]>();

  // The block being filled: its segment, table number, kind (1 table, 2 index) and rows.
  private int objd = -1;
  private int table = -1;
  private int kind = 0;
  private Vector<byte[]> rows = new Vector<byte[]>();
  private int used = 0;

  public DatafileWriter(int fileNo, int blockSize, ByteOrder order) {
    this.fileNo = fileNo;
    this.blockSize = blockSize;
    this.order = order;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  /**
   * Values: a Number, a String, a Date, a byte[] (written as it is) or null.
   */
  public void addRow(int objd, int table, Object... values) throws IOException {
    add(objd, table, 1, false, values);
  }

  public void addDeletedRow(int objd, int table, Object... values) throws IOException {
    add(objd, table, 1, true, values);
  }

  public void addIndexRow(int objd, Object... values) throws IOException {
    add(objd, 0, 2, false, values);
  }

  /**
   * Block 0 is empty, block 1 the file header, then the data blocks and one block of another
   * type.
   */
  public void write(File file) throws IOException {
    flush();
    byte[] header = new byte[blockSize];
    // The header block here carries only its type and block address. A server-written file header
    // also records the database and file identity, the file size and checkpoint data.
    header[0] = 0x0b;
    put(header, 4, 4, (long) fileNo * 4194304L + 1);
    FileOutputStream out = new FileOutputStream(file);
    out.write(new byte[blockSize]);
    out.write(header);
    for (int i = 0; i < blocks.size(); i++) {
      out.write(blocks.elementAt(i));
    }
    byte[] other = new byte[blockSize];
    other[0] = 0x1e;
    out.write(other);
    out.close();
  }

  private void add(int objd, int table, int kind, boolean deleted, Object[] values) throws IOException {
    byte[] row = encodeRow(values, deleted);
    int need = HEAD + 14 + 4 * (table + 1) + 2 * (rows.size() + 1) + used + row.length;
    if (objd != this.objd || table != this.table || kind != this.kind || need > blockSize - 4) {
      flush();
      if (HEAD + 20 + 4 * table + row.length > blockSize - 4) {
        throw new IOException("row too long for a block of " + blockSize);
      }
      this.objd = objd;
      this.table = table;
      this.kind = kind;
    }
    rows.add(row);
    used += row.length;
  }

  // Rows are stored from the end of the block backwards; the table directory has an entry for
  // each table number up to this one.
  private void flush() {
    if (rows.size() == 0) {
      return;
    }
    byte[] b = new byte[blockSize];
    // Apart from the type, block address, kind, segment, slot count and row directory, every byte
    // of the block stays zero, including the last four. The database server also fills in SCNs, a
    // checksum and a tail check value.
    b[0] = 0x06;
    put(b, 4, 4, (long) fileNo * 4194304L + 2 + blocks.size());
    b[20] = (byte) kind;
    put(b, 24, 4, objd);
    put(b, 36, 2, ITL_ENTRIES);
    b[HEAD + 1] = (byte) (table + 1);
    put(b, HEAD + 2, 2, rows.size());
    put(b, HEAD + 14 + 4 * table + 2, 2, rows.size());
    int dir = HEAD + 14 + 4 * (table + 1);
    int end = blockSize - 4;
    for (int i = 0; i < rows.size(); i++) {
      byte[] row = rows.elementAt(i);
      end -= row.length;
      System.arraycopy(row, 0, b, end, row.length);
      put(b, dir + 2 * i, 2, end - HEAD);
    }
    blocks.add(b);
    rows = new Vector<byte[]>();
    used = 0;
  }

  private void put(byte[] b, int offset, int len, long value) {
    for (int i = 0; i < len; i++) {
      int at = (order == ByteOrder.BIG_ENDIAN) ? offset + len - 1 - i : offset + i;
      b[at] = (byte) (value & 0xff);
      value >>= 8;
    }
  }

  // Trailing NULLs are left out of the column count, as the server does.
  private byte[] encodeRow(Object[] values, boolean deleted) throws IOException {
    int cc = values.length;
    while (cc > 0 && values[cc - 1] == null) {
      cc--;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(deleted ? 0x3c : 0x2c);
    out.write(0);
    out.write(cc);
    for (int i = 0; i < cc; i++) {
      if (values[i] == null) {
        out.write(0xff);
        continue;
      }
      byte[] v = encodeValue(values[i]);
      if (v.length > 250) {
        out.write(0xfe);
        out.write(v.length >> 8);
        out.write(v.length & 0xff);
      } else {
        out.write(v.length);
      }
      out.write(v);
    }
    return out.toByteArray();
  }

  private byte[] encodeValue(Object value) throws IOException {
    if (value instanceof byte[]) {
      return (byte[]) value;
    }
    if (value instanceof Number) {
      return encodeNumber(new BigDecimal(value.toString()));
    }
    if (value instanceof Date) {
      Calendar c = new GregorianCalendar();
      c.setTime((Date) value);
      int year = c.get(Calendar.YEAR);
      return new byte[] {(byte) (year / 100 + 100), (byte) (year % 100 + 100), (byte) (c.get(Calendar.MONTH) + 1),
        (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.HOUR_OF_DAY) + 1),
        (byte) (c.get(Calendar.MINUTE) + 1), (byte) (c.get(Calendar.SECOND) + 1)};
    }
    return value.toString().getBytes(charset);
  }

  // Base 100: an exponent byte, then the digit pairs; negatives are complemented and end in 0x66.
  private static byte[] encodeNumber(BigDecimal v) {
    if (v.signum() == 0) {
      return new byte[] {(byte) 0x80};
    }
    String s = v.abs().stripTrailingZeros().toPlainString();
    int dot = s.indexOf('.');
    String whole = (dot < 0) ? s : s.substring(0, dot);
    String part = (dot < 0) ? "" : s.substring(dot + 1);
    if (whole.length() % 2 == 1) whole = "0" + whole;
    if (part.length() % 2 == 1) part = part + "0";
    String digits = whole + part;
    int exp = whole.length() / 2 - 1;
    while (digits.startsWith("00")) {
      digits = digits.substring(2);
      exp--;
    }
    while (digits.endsWith("00")) {
      digits = digits.substring(0, digits.length() - 2);
    }
    boolean negative = v.signum() < 0;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(negative ? 62 - exp : 193 + exp);
    for (int i = 0; i < digits.length(); i += 2) {
      int pair = Integer.parseInt(digits.substring(i, i + 2));
      out.write(negative ? 101 - pair : pair + 1);
    }
    if (negative && out.size() < 21) {
      out.write(0x66);
    }
    return out.toByteArray();
  }

  public static Date date(int year, int month, int day) {
    return new GregorianCalendar(year, month - 1, day).getTime();
  }

  public static void main(String[] args) throws IOException {
    File dir = new File(args.length > 0 ? args[0] : ".");
    dir.mkdirs();
    writeSample(dir, 8192, ByteOrder.LITTLE_ENDIAN);
    System.out.println("Sample datafiles written to " + dir.getAbsolutePath());
  }

  /**
   * system01.dbf (file 1): the dictionary of SYS and SCOTT; users01.dbf (file 4): DEPT, EMP, a
   * dropped table, the index PK_EMP and 700 rows of BIG; users02.dbf (file 5): BIG's other 600.
   */
  public static void writeSample(File dir, int blockSize, ByteOrder order) throws IOException {
    DatafileWriter sys = new DatafileWriter(1, blockSize, order);
    sys.addRow(22, 0, 0, "SYS");
    sys.addRow(22, 0, 84, "SCOTT");
    String[] names = {"USER$", "OBJ$", "IND$", "ICOL$", "COL$"};
    int[] ids = {22, 18, 19, 20, 21};
    for (int i = 0; i < names.length; i++) {
      sys.addRow(18, 0, ids[i], ids[i], 0, names[i], null, 1, 2);
    }
    sys.addRow(18, 0, 5001, 5001, 84, "DEPT", null, 1, 2);
    sys.addRow(18, 0, 5002, 5002, 84, "PK_DEPT", null, 4, 1);
    sys.addRow(18, 0, 5003, 5003, 84, "EMP", null, 1, 2);
    sys.addRow(18, 0, 5004, 5004, 84, "PK_EMP", null, 4, 1);
    sys.addRow(18, 0, 5005, 5010, 84, "BIG", null, 1, 2);
    sys.addRow(18, 0, 5006, 5006, 84, "EMP_NAME_JOB", null, 4, 1);
    index(sys, 5002, 5001, 1);
    index(sys, 5004, 5003, 1);
    index(sys, 5006, 5003, 0);
    sys.addRow(20, 0, 5002, 5001, 1, 1);
    sys.addRow(20, 0, 5004, 5003, 1, 1);
    sys.addRow(20, 0, 5006, 5003, 3, 2);
    sys.addRow(20, 0, 5006, 5003, 2, 1);
    column(sys, 5001, 1, "DEPTNO", 2, 22, 2, 0);
    column(sys, 5001, 2, "DNAME", 1, 14, null, null);
    column(sys, 5001, 3, "LOC", 1, 13, null, null);
    column(sys, 5003, 1, "EMPNO", 2, 22, 4, 0);
    column(sys, 5003, 2, "ENAME", 1, 10, null, null);
    column(sys, 5003, 3, "JOB", 1, 9, null, null);
    column(sys, 5003, 4, "MGR", 2, 22, 4, 0);
    column(sys, 5003, 5, "HIREDATE", 12, 7, null, null);
    column(sys, 5003, 6, "SAL", 2, 22, 7, 2);
    column(sys, 5003, 7, "COMM", 2, 22, 7, 2);
    column(sys, 5003, 8, "DEPTNO", 2, 22, 2, 0);
    column(sys, 5005, 1, "ID", 2, 22, null, null);
    column(sys, 5005, 2, "NOTE", 1, 20, null, null);
    sys.write(new File(dir, "system01.dbf"));

    DatafileWriter users = new DatafileWriter(4, blockSize, order);
    users.addRow(5001, 0, 10, "ACCOUNTING", "NEW YORK");
    users.addRow(5001, 0, 20, "RESEARCH", "DALLAS");
    users.addRow(5001, 0, 30, "SALES", "CHICAGO");
    users.addRow(5001, 0, 40, "OPERATIONS", "BOSTON");
    Object[][] emp = {
      {7369, "SMITH", "CLERK", 7902, date(1980, 12, 17), 800, null, 20},
      {7499, "ALLEN", "SALESMAN", 7698, date(1981, 2, 20), 1600, 300, 30},
      {7521, "WARD", "SALESMAN", 7698, date(1981, 2, 22), 1250.5, 500, 30},
      {7566, "JONES", "MANAGER", 7839, date(1981, 4, 2), 2975, null, 20},
      {7654, "MARTIN", "SALESMAN", 7698, date(1981, 9, 28), 1250, 1400, 30},
      {7698, "BLAKE", "MANAGER", 7839, date(1981, 5, 1), 2850, null, 30},
      {7782, "CLARK", "MANAGER", 7839, date(1981, 6, 9), 2450.75, null, 10},
      {7788, "SCOTT", "ANALYST", 7566, date(1987, 4, 19), 3000, null, 20},
      {7839, "KING", "PRESIDENT", null, date(1981, 11, 17), 5000, null, 10},
      {7844, "TURNER", "SALESMAN", 7698, date(1981, 9, 8), 1500, 0, 30},
      {7876, "ADAMS", "CLERK", 7788, date(1987, 5, 23), 1100, null, 20},
      {7900, "JAMES", "CLERK", 7698, date(1981, 12, 3), 950.25, null, 30},
      {7902, "FORD", "ANALYST", 7566, date(1981, 12, 3), 3000, null, 20},
      {7934, "MILLER", "CLERK", 7782, date(1982, 1, 23), 1300, null, 10}};
    for (int i = 0; i < emp.length; i++) {
      users.addRow(5003, 0, emp[i]);
      if (i == 6) {
        users.addDeletedRow(5003, 0, 7999, "GHOST", "CLERK", 7839, date(1990, 1, 1), 999, null, 10);
      }
    }
    for (int i = 0; i < emp.length; i++) {
      users.addIndexRow(5004, emp[i][0]);
    }
    users.addRow(5020, 0, 1, "alpha", date(2001, 1, 1));
    users.addRow(5020, 0, 2, "beta", date(2002, 2, 2));
    users.addRow(5020, 0, 3, "gamma", date(2003, 3, 3));
    for (int i = 1; i <= 700; i++) {
      users.addRow(5010, 0, i, "row " + i);
    }
    users.write(new File(dir, "users01.dbf"));

    DatafileWriter more = new DatafileWriter(5, blockSize, order);
    for (int i = 701; i <= 1300; i++) {
      more.addRow(5010, 0, i, "row " + i);
    }
    more.write(new File(dir, "users02.dbf"));
  }

  // IND$: obj# 0, bo# 5, property 14.
  private static void index(DatafileWriter w, int obj, int table, int property) throws IOException {
    Object[] row = new Object[15];
    row[0] = obj;
    row[5] = table;
    row[14] = property;
    w.addRow(19, 0, row);
  }

  // COL$: obj# 0, col# 1, segcol# 2, name 5, type# 6, length 7, precision# 9, scale 10.
  private static void column(DatafileWriter w, int obj, int no, String name, int type, int length,
      Integer precision, Integer scale) throws IOException {
    w.addRow(21, 0, obj, no, no, null, null, name, type, length, null, precision, scale);
  }
}
