/*
 * Recovers table rows from datafile blocks. preprocess reads each file's header block and
 * registers every (data object id, table number) pair that holds rows. loadAttributes takes names
 * and column types from the files' own dictionary segments, or guesses types from sampled values.
 * finishPreProcess fills in default owners and column names. The shell commands then list, script,
 * rename or unload tables. Every pass goes through scan, which reads each block into one shared
 * buffer and passes each whole row to handleRow; the action constant decides whether the row is
 * registered, counted, sampled, collected or written. configure must come first, since it creates
 * the buffer and the registries.
 */
package MineRix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Vector;

/**
 * The engine behind the shell: reads the datafiles and the dictionary in them, and writes the
 * tables out. Every line it reports goes to the screen and the log.
 */
public class DulProcessor {

    // What scan does with each readable row it finds.
    private static final int REGISTER = 0;
    /**
     * COUNT tallies rows per table into counts during a scan of one file.
     */
    private static final int COUNT = 1;
    private static final int DETECT = 2;
    private static final int COLLECT = 3;
    /**
     * UNLOAD is handled by the default branch of handleRow, so any action number other than 0 to 3
     * writes rows.
     */
    private static final int UNLOAD = 4;

    // The trial version writes at most this many rows of a table while Config.skipEmpty is set.
    private static final int TRIAL_ROWS = 1000;

    /**
     * loadAttributes indexes this with the lowest bit that detect left set, so the order matches
     * detect's bit numbers.
     */
    private static final String[] DETECTED_TYPES = {"date", "number", "varchar2", "raw"};

    /**
     * Set by configure; preprocess reads this many entries of inputFiles.
     */
    private int fileCount = 0;
    private String[] inputFiles;
    /**
     * Block n of a file starts at byte n * blockSize, and the shared buffer has exactly this
     * length.
     */
    private int blockSize;
    /**
     * The most rows sampled per table by a DETECT scan, across all files.
     */
    private int detectRows;

    // key = file number, name = path, flag = number of blocks.
    private BlockIndex files;
    // key = user number, name = user name.
    private BlockIndex users;
    /**
     * One entry per data object id and table number within a block, created by the REGISTER scan;
     * its index s is the table number every command passes around.
     */
    private SegmentRegistry segments;
    // The indexes read from the dictionary.
    private TableRegistry indexes;

    /**
     * The one buffer for every block read; read() and readRow look only at whatever block was
     * loaded last.
     */
    private byte[] block;
    // Rows per segment found by the last COUNT or DETECT scan.
    private int[] counts;
    /**
     * Blocks a DETECT scan has sampled per table, checked against Config.detectBlocks.
     */
    private int[] blocksSeen;
    /**
     * True for each table whose columns are to be guessed from sampled rows.
     */
    private boolean[] detecting;
    /**
     * Filled by COLLECT scans and handed out by dictionary.
     */
    private Vector<byte[][]> collected;
    /**
     * Opened by unload before its UNLOAD scan; writeRow writes through it.
     */
    private Writer out;
    /**
     * Rows written and rows held back by the trial limit in the current unload.
     */
    private int written;
    private int skipped;

    /**
     * Registries and the block buffer stay null until configure runs.
     */
    public DulProcessor() {
        Config.detectOs();
    }

    private void report(String text) {
        ReportWriter.print(text, true, true, true);
    }

    /**
     * The two labels are accepted and not used.
     */
    public void configure(int fileCount, String[] files, int blockSize, int detectRows, FileWriter log, String lobLabel, String sampleLabel) {
        // Each call builds fresh registries, so preprocess has to run again afterwards.
        this.fileCount = fileCount;
        this.inputFiles = files;
        this.blockSize = blockSize;
        this.detectRows = detectRows;
        this.files = new BlockIndex();
        this.users = new BlockIndex();
        this.segments = new SegmentRegistry();
        this.indexes = new TableRegistry();
        this.block = new byte[blockSize];
        ReportWriter.setWriter(log);
    }

    /**
     * Registers each input file by the number in its header block, then every table with rows.
     */
    public void preprocess() {
        // A missing or unreadable file is reported and skipped; the remaining files still
        // register.
        for (int i = 0; i < fileCount; i++) {
            String path = inputFiles[i];
            if (path == null || !new File(path).isFile()) {
                report("ERROR: " + path + " not found~");
                continue;
            }
            long blocks = new File(path).length() / blockSize;
            // A file needs at least two blocks, and block 1 must start with 0x0b before it counts.
            if (blocks < 2 || !readBlock(path, 1) || block[0] != 0x0b) {
                report("ERROR: " + path + " is not a datafile~");
                continue;
            }
            // The high part of the four bytes at offset 4 is the file number; dumpBlock prints the
            // same field as an address with high and low parts.
            int fileNo = Util.getHighPart(read(4, 4));
            int f = files.findOrAddIndex(fileNo);
            files.setName(f, path);
            // The flag keeps the block count, which bounds scan and dumpBlock later.
            files.setFlag(f, (int) blocks);
            report("File " + fileNo + ": " + path + ", " + blocks + " blocks");
        }
        // Adds a segment through addOrFindIndex for each (data object id, table) that has rows in
        // some block and adds each readable row to its total.
        scan(-1, -1, REGISTER);
    }

    /**
     * Reads the dictionary unless in raw mode, then detects the columns of every table left
     * without them.
     */
    public void loadAttributes() {
        if (!Config.rawMode) {
            loadDictionary();
        }
        // segments.columnCount serves throughout as the number of registered tables.
        int n = segments.columnCount;
        // Here counts caps the rows sampled per table at detectRows, and blocksSeen caps the
        // blocks at Config.detectBlocks.
        counts = new int[n];
        blocksSeen = new int[n];
        detecting = new boolean[n];
        for (int s = 0; s < n; s++) {
            // Only tables that got no columns from the dictionary are sampled; in raw mode that is
            // every table.
            detecting[s] = segments.getCellCount(s) == 0;
        }
        scan(-1, -1, DETECT);
        for (int s = 0; s < n; s++) {
            for (int i = 0; detecting[s] && i < segments.getCellCount(s); i++) {
                // A cell that was never flagged held no non-null value in the sample, so its type
                // is left unchanged.
                if (!segments.isCellFlagged(s, i)) {
                    continue;
                }
                // nextSetBit(0) takes the lowest bit left, so date beats number, number beats
                // varchar2, and raw is the fallback; e.g. a column whose every sample decoded as a
                // number but not as text keeps bits 1 and 3 and becomes number.
                String type = DETECTED_TYPES[segments.getCellBits(s, i).nextSetBit(0)];
                if (type.startsWith("varchar2") || type.startsWith("raw")) {
                    // Text and raw types carry the widest sampled value in bytes, e.g.
                    // varchar2(12).
                    type += "(" + segments.getCellWidth(s, i) + ")";
                }
                segments.setCellType(s, i, type, true);
            }
        }
    }

    public void finishPreProcess() {
        for (int s = 0; s < segments.columnCount; s++) {
            // Tables found only by scanning have an empty owner and empty column names; column i
            // becomes COL followed by i + 1, so the third is COL3, unless renameCellIfUnique finds
            // the name taken.
            if (segments.getOwner(s).length() == 0) {
                segments.setOwner(s, "UNKNOWN");
            }
            for (int i = 0; i < segments.getCellCount(s); i++) {
                if (segments.getCellNameAt(s, i).length() == 0) {
                    segments.renameCellIfUnique(s, i, "COL" + (i + 1));
                }
            }
        }
        report(segments.columnCount + " tables found!");
    }

    private void loadDictionary() {
        // Without segment 18's table 0, the method stops before resetting any key, so tables get
        // no dictionary names or columns and loadAttributes samples them all.
        if (segments.lookupIndex(18, 0) < 0) {
            report("OBJ$ not found: every table is detected~");
            return;
        }
        // OBJ$ rows are collected first but used only after segment 22's rows have filled users,
        // so each object's owner number can be turned into a name.
        Vector<byte[][]> objects = dictionary(18);
        Vector<byte[][]> rows = dictionary(22);
        for (int r = 0; r < rows.size(); r++) {
            byte[][] row = rows.elementAt(r);
            // Column 0 is the user number and column 1 the user name.
            users.setName(users.findOrAddIndex(number(row, 0)), text(row, 1));
        }
        // Only the tables OBJ$ names keep a key, so COL$ finds no other segment by it.
        for (int s = 0; s < segments.columnCount; s++) {
            segments.setKey(s, -1);
        }
        for (int r = 0; r < objects.size(); r++) {
            byte[][] row = objects.elementAt(r);
            // Column 2 is the owner's user number; an unknown owner gives an empty name, which
            // finishPreProcess later turns into UNKNOWN for tables.
            int owner = users.findIndex(number(row, 2));
            String ownerName = (owner < 0) ? "" : users.getName(owner);
            // Column 6 sets the kind: 2 maps the object, by the data object id in column 1, onto a
            // registered segment, giving it column 0 as key and column 3 as name; 1 records an
            // index under its object number in column 0.
            if (number(row, 6) == 2) {
                int s = segments.lookupIndex(number(row, 1), 0);
                if (s >= 0) {
                    segments.setKey(s, number(row, 0));
                    segments.setTableName(s, text(row, 3));
                    segments.setOwner(s, ownerName);
                }
            } else if (number(row, 6) == 1) {
                int i = indexes.getOrAddTable(number(row, 0));
                indexes.setTableName(i, text(row, 3));
                indexes.setTableOwner(i, ownerName);
            }
        }
        // Rows of segment 19 match indexes by column 0; column 5 is the object number of the
        // indexed table, which printIndexes looks up as a segment key, and bit 0 of column 14
        // makes the script unique.
        rows = dictionary(19);
        for (int r = 0; r < rows.size(); r++) {
            byte[][] row = rows.elementAt(r);
            int i = indexes.findTableIndex(number(row, 0));
            if (i >= 0) {
                indexes.setTableId(i, number(row, 5));
                indexes.setTablePrimaryKey(i, (number(row, 14) & 1) != 0);
            }
        }
        // Rows of segment 20 give the index column found by column 2 the value of column 3, which
        // printIndexes reads back as that column's position in the index.
        rows = dictionary(20);
        for (int r = 0; r < rows.size(); r++) {
            byte[][] row = rows.elementAt(r);
            int i = indexes.findTableIndex(number(row, 0));
            if (i >= 0) {
                indexes.setColumnType(i, indexes.findColumnIndex(i, number(row, 2)), number(row, 3));
            }
        }
        // COL$ rows name index columns through column 1 and define table columns: column 0 is the
        // table's object number, column 2 the position from 1, column 5 the name, and columns 6,
        // 7, 9 and 10 type code, length, precision and scale.
        rows = dictionary(21);
        for (int r = 0; r < rows.size(); r++) {
            byte[][] row = rows.elementAt(r);
            indexes.setColumnNameForId(number(row, 0), number(row, 1), text(row, 5));
            int s = segments.findIndexByKey(number(row, 0));
            int cell = number(row, 2) - 1;
            // Rows of objects that are not a keyed table, and positions below 1, define no table
            // column.
            if (s < 0 || cell < 0) {
                continue;
            }
            // Position p needs p cells, so a table grows to its highest position even when COL$
            // rows arrive out of order.
            segments.ensureCellCount(s, cell + 1);
            segments.renameCellIfUnique(s, cell, text(row, 5));
            segments.setCellTypeRaw(s, cell, columnType(number(row, 6), number(row, 7), number(row, 9), number(row, 10)), true);
            segments.setCellWidthRaw(s, cell, number(row, 7));
        }
        // Row size defaults to the column count, which detect compares against the length of
        // sampled rows.
        for (int s = 0; s < segments.columnCount; s++) {
            segments.setSizeIfUnset(s, segments.getCellCount(s));
        }
    }

    private String columnType(int type, int length, int precision, int scale) {
        // Unknown type codes become raw, so their bytes are written as hex; for code 2, precision
        // 10 with scale 2 gives number(10,2), scale 0 gives number(10), and precision 0 or below
        // plain number.
        switch (type) {
        case 1:
            return "varchar2(" + length + ")";
        case 96:
            return "char(" + length + ")";
        case 2:
            if (precision <= 0) {
                return "number";
            }
            return (scale > 0) ? "number(" + precision + "," + scale + ")" : "number(" + precision + ")";
        case 12:
            return "date";
        default:
            return "raw(" + length + ")";
        }
    }

    // The rows of table 0 of the segment with this data object id; none when there is no such segment.
    private Vector<byte[][]> dictionary(int objd) {
        // collected is a field because handleRow appends to it during the scan; each call starts a
        // new vector, so an earlier result is left alone.
        collected = new Vector<byte[][]>();
        int s = segments.lookupIndex(objd, 0);
        if (s >= 0) {
            // Collects table 0 of the segment from every input file.
            scan(-1, s, COLLECT);
        }
        return collected;
    }

    // A NUMBER column as an int; -1 when it is NULL, missing or no number.
    private int number(byte[][] row, int i) {
        // Values with a fraction or too large for an int fail parseInt and also give -1.
        String v = (i < row.length && row[i] != null) ? decodeNumber(row[i]) : null;
        try {
            return (v == null) ? -1 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String text(byte[][] row, int i) {
        // Bytes decode with Config.sourceEncoding, or come back as hex when that name is not a
        // supported charset.
        if (i >= row.length || row[i] == null) {
            return "";
        }
        try {
            return new String(row[i], Config.sourceEncoding);
        } catch (UnsupportedEncodingException e) {
            return Util.toHexString(row[i], 0, row[i].length);
        }
    }

    private long read(int offset, int len) {
        // An unsigned field of len bytes at offset in the shared buffer, in the configured byte
        // order.
        return Util.readUnsigned(block, offset, len, Config.byteOrder);
    }

    private boolean readBlock(String path, long blockNo) {
        // Opens the file on every call; a file ending before the block's end makes readFully
        // throw, so a partial block is reported as an error, never as read.
        try {
            RandomAccessFile in = new RandomAccessFile(path, "r");
            try {
                in.seek(blockNo * blockSize);
                in.readFully(block);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            report("ERROR: " + path + ": " + e.getMessage() + "~");
            return false;
        }
    }

    /**
     * Reads every block after the file header of one input file (only >= 0) or of all, and hands
     * each readable row of one segment (seg >= 0) or of all to the action.
     */
    private void scan(int only, int seg, int action) {
        for (int f = 0; f < files.count; f++) {
            if (only >= 0 && f != only) {
                continue;
            }
            try {
                RandomAccessFile in = new RandomAccessFile(files.getName(f), "r");
                try {
                    // Blocks 0 and 1 are skipped, and the block count saved by preprocess bounds
                    // the loop; the file stays open for one whole pass.
                    for (int b = 2; b < files.getFlag(f); b++) {
                        in.seek((long) b * blockSize);
                        in.readFully(block);
                        scanBlock(seg, action);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // An I/O error ends the pass over this file only; the other files are still
                // scanned.
                report("ERROR: " + files.getName(f) + ": " + e.getMessage() + "~");
            }
        }
    }

    private void scanBlock(int seg, int action) throws IOException {
        // Only blocks with first byte 0x06 and byte 20 equal to 1 are read for rows; others are
        // skipped quietly.
        if (block[0] != 0x06 || block[20] != 1) {
            return;
        }
        // Bytes 24 to 27 hold the data object id that ties the block to a segment.
        int objd = (int) read(24, 4);
        // The table directory starts after 44 bytes plus 24 per entry counted at offset 36; e.g. a
        // count of 2 puts it at offset 92. Its second byte is the number of tables.
        int head = 44 + 24 * (int) read(36, 2);
        int tables = block[head + 1] & 0xff;
        for (int t = 0; t < tables; t++) {
            // Each table has a 4-byte entry at head + 14: the index of its first row in the row
            // directory, then its row count.
            int first = (int) read(head + 14 + 4 * t, 2);
            int rows = (int) read(head + 16 + 4 * t, 2);
            // Only REGISTER creates segments, and only for tables with rows; every other action
            // skips unknown ones.
            int s = (action == REGISTER && rows > 0) ? segments.addOrFindIndex(objd, t) : segments.lookupIndex(objd, t);
            if (s < 0 || rows == 0 || (seg >= 0 && s != seg)) {
                continue;
            }
            if (action == DETECT) {
                // Sampling a table stops once it has used Config.detectBlocks blocks; a negative
                // setting means no block limit.
                if (!detecting[s] || (Config.detectBlocks >= 0 && blocksSeen[s] >= Config.detectBlocks)) {
                    continue;
                }
                blocksSeen[s]++;
            }
            for (int r = first; r < first + rows; r++) {
                // The row directory follows the table entries, two bytes a row, holding offsets
                // from head; e.g. with one table, row 3's offset sits at head + 24.
                byte[][] row = readRow(head + (int) read(head + 14 + 4 * tables + 2 * r, 2));
                if (row != null) {
                    handleRow(s, row, action);
                }
            }
        }
    }

    // The row's columns, null for a NULL one; null for a row that is deleted or not whole.
    private byte[][] readRow(int offset) {
        int flag = block[offset] & 0xff;
        // Byte 0 must contain every bit of 0x2c and lack 0x10; byte 2 is the column count, and
        // columns start at byte 3.
        if ((flag & 0x2c) != 0x2c || (flag & 0x10) != 0) {
            return null;
        }
        byte[][] row = new byte[block[offset + 2] & 0xff][];
        int p = offset + 3;
        for (int i = 0; i < row.length; i++) {
            // Each column starts with a length byte: 0xff leaves row[i] null, and 0xfe means a
            // big-endian two-byte length follows; e.g. 03 then three bytes is a three-byte column.
            int len = block[p++] & 0xff;
            if (len == 0xff) {
                continue;
            }
            if (len == 0xfe) {
                len = (int) Util.readUnsigned(block, p, 2, ByteOrder.BIG_ENDIAN);
                p += 2;
            }
            row[i] = new byte[len];
            System.arraycopy(block, p, row[i], 0, len);
            p += len;
        }
        return row;
    }

    private void handleRow(int s, byte[][] row, int action) throws IOException {
        switch (action) {
        case REGISTER:
            segments.addToTotal(s, 1);
            break;
        case COUNT:
            counts[s]++;
            break;
        case DETECT:
            // counts caps sampling at detectRows rows per table, counted over all files in the
            // pass.
            if (counts[s] < detectRows) {
                counts[s]++;
                detect(s, row);
            }
            break;
        case COLLECT:
            collected.add(row);
            break;
        default:
            writeRow(s, row);
        }
    }

    // Bits: 0 date, 1 number, 2 text, 3 raw.
    private void detect(int s, byte[][] row) {
        // A row longer than the recorded size replaces that size with its own column count.
        if (row.length > segments.getSize(s)) {
            segments.resetSize(s);
            segments.setSizeIfUnset(s, row.length);
        }
        for (int i = 0; i < row.length; i++) {
            if (row[i] == null) {
                continue;
            }
            // Bit 3 is set for every value, so raw always stays possible; the other bits are set
            // only when the bytes decode that way, e.g. C1 02 decodes as a number but fails isText
            // on the control byte 02, giving mask 10.
            int mask = 8;
            if (decodeDate(row[i]) != null) {
                mask |= 1;
            }
            if (decodeNumber(row[i]) != null) {
                mask |= 2;
            }
            if (isText(row[i])) {
                mask |= 4;
            }
            // The mask is combined with the cell's earlier bits through andCellBits, and the flag
            // records that the cell held a value, which loadAttributes requires before setting a
            // type.
            segments.andCellBits(s, i, Util.toBitSet(mask, 4));
            segments.setCellFlag(s, i, true);
            // Width is the longest value in bytes, used for varchar2 and raw lengths.
            if (row[i].length > segments.getCellWidth(s, i)) {
                segments.setCellWidth(s, i, row[i].length);
            }
        }
    }

    private boolean isText(byte[] v) {
        try {
            // Text means a strict decode in Config.sourceEncoding with no control character except
            // tab, carriage return and line feed; any failure, an unknown charset name included,
            // counts as not text.
            String s = Charset.forName(Config.sourceEncoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(v)).toString();
            for (int i = 0; i < s.length(); i++) {
                if (Character.isISOControl(s.charAt(i)) && "\t\r\n".indexOf(s.charAt(i)) < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Base 100: 0x80 is zero; from 0xC1 positive, digits + 1; to 0x3E negative, 101 - digits,
     * ended by 0x66 when shorter than 21 bytes. Null when the bytes are no such number.
     */
    private String decodeNumber(byte[] v) {
        // Examples: C1 02 has exponent 0 and digit 1, giving 1; C2 02 has exponent 1, giving 100;
        // 3E 64 66 is negative with exponent 0, its 0x66 is dropped, and digit 101 - 100 = 1 gives
        // -1.
        if (v.length == 1 && (v[0] & 0xff) == 0x80) {
            return "0";
        }
        // A single byte other than 0x80, and anything over 21 bytes, is no number.
        if (v.length < 2 || v.length > 21) {
            return null;
        }
        int e = v[0] & 0xff;
        boolean negative = e <= 0x3e;
        // Leading bytes from 0x3F to 0xC0 belong to neither sign.
        if (!negative && e < 0xc1) {
            return null;
        }
        int end = v.length;
        if (negative && end < 21) {
            if ((v[end - 1] & 0xff) != 0x66) {
                return null;
            }
            end--;
        }
        // Dropping the terminator must still leave at least one digit byte.
        if (end < 2) {
            return null;
        }
        int exp = negative ? 62 - e : e - 193;
        BigDecimal value = BigDecimal.ZERO;
        for (int i = 1; i < end; i++) {
            int digit = negative ? 101 - (v[i] & 0xff) : (v[i] & 0xff) - 1;
            if (digit < 0 || digit > 99) {
                return null;
            }
            // Digit i weighs 100 to the power exp - i + 1, so the first digit carries the exponent
            // itself.
            value = value.add(BigDecimal.valueOf(digit).scaleByPowerOfTen(2 * (exp - i + 1)));
        }
        if (negative) {
            value = value.negate();
        }
        // stripTrailingZeros with toPlainString gives 100 rather than 1E+2 and 1.5 rather than
        // 1.50.
        return value.stripTrailingZeros().toPlainString();
    }

    // yyyy-mm-dd hh24:mi:ss, or null when the 7 bytes are no date.
    private String decodeDate(byte[] v) {
        if (v.length != 7) {
            return null;
        }
        int[] p = new int[7];
        for (int i = 0; i < 7; i++) {
            p[i] = v[i] & 0xff;
        }
        // Century and year bytes must lie in 100 to 199, month in 1 to 12, day in 1 to 31, and
        // hour, minute and second are stored one above their value.
        if (p[0] < 100 || p[0] > 199 || p[1] < 100 || p[1] > 199 || p[2] < 1 || p[2] > 12 || p[3] < 1 || p[3] > 31
            || p[4] < 1 || p[4] > 24 || p[5] < 1 || p[5] > 60 || p[6] < 1 || p[6] > 60) {
            return null;
        }
        // The year is 100 times (century byte - 100) plus (year byte - 100); hour, minute and
        // second drop their offset of 1.
        return Util.zeroPad((p[0] - 100) * 100 + p[1] - 100, 4) + "-" + Util.zeroPad(p[2], 2) + "-" + Util.zeroPad(p[3], 2)
            + " " + Util.zeroPad(p[4] - 1, 2) + ":" + Util.zeroPad(p[5] - 1, 2) + ":" + Util.zeroPad(p[6] - 1, 2);
    }

    private boolean ready() {
        // segments is null until configure runs and files.count is 0 until preprocess registers a
        // file, so each command that needs tables checks here first.
        if (segments == null || files.count == 0) {
            report("No datafiles read: set df, then pp~");
            return false;
        }
        return true;
    }

    private String fullName(int s) {
        return segments.getOwner(s) + "." + segments.getTableName(s);
    }

    private String tableLine(int s) {
        return fullName(s) + ", " + segments.getCellCount(s) + " columns, " + segments.getTotal(s) + " rows";
    }

    // A table by owner and name as typed, or else in upper case; -1 when there is none.
    private int findTable(String owner, String table) {
        if (!ready()) {
            return -1;
        }
        int s = segments.findIndexByNames(owner, table);
        if (s < 0) {
            s = segments.findIndexByNames(owner.toUpperCase(), table.toUpperCase());
        }
        if (s < 0) {
            report("ERROR: table " + owner + "." + table + " not found~");
        }
        return s;
    }

    // An input file by its number, or -1 with an error line.
    private int findFile(int fileNo) {
        if (!ready()) {
            return -1;
        }
        int f = files.findIndex(fileNo);
        if (f < 0) {
            report("ERROR: file " + fileNo + " not found~");
        }
        return f;
    }

    private boolean ownedBy(int s, String owner) {
        // Matches the owner as typed or upper-cased; stored names are compared as they are.
        return segments.getOwner(s).equals(owner) || segments.getOwner(s).equals(owner.toUpperCase());
    }

    // The rows of each table in file f, into counts.
    private void countRows(int f) {
        // counts is replaced, so the sampling counts from loadAttributes are gone afterwards.
        counts = new int[segments.columnCount];
        scan(f, -1, COUNT);
    }

    public void showSettings() {
        // Reports the values held in Config, not the ones this instance received through
        // configure.
        String list = "";
        for (int i = 0; i < Config.fileCount; i++) {
            list += " " + Config.inputFiles[i];
        }
        report("Datafiles:" + (Config.fileCount == 0 ? " none" : list));
        report("Block size: " + Config.bufferSize);
        report("Detect rows: " + Config.detectRows + ", detect blocks: " + (Config.detectBlocks < 0 ? "all" : "" + Config.detectBlocks));
        report("Dul mode: " + (Config.rawMode ? "raw" : "dictionary"));
        report("Byte order: " + Config.byteOrder);
        report("Output mode: " + Config.outputFormat + ", separator: '" + Config.separator + "'");
        report("Output folder: " + outputFolder().getPath());
        report("Character sets: source " + Config.sourceEncoding + ", target " + Config.targetEncoding + ", file " + Config.fileEncoding);
    }

    public void listAll() {
        if (!ready()) {
            return;
        }
        for (int f = 0; f < files.count; f++) {
            report("File " + files.getKey(f) + ": " + files.getName(f) + ", " + files.getFlag(f) + " blocks");
        }
    }

    public void listFile(int fileNo) {
        int f = findFile(fileNo);
        if (f < 0) {
            return;
        }
        report("File " + fileNo + ": " + files.getName(f));
        countRows(f);
        for (int s = 0; s < segments.columnCount; s++) {
            if (counts[s] > 0) {
                report("  " + fullName(s) + ": " + counts[s] + " rows");
            }
        }
    }

    public void listUsers() {
        if (!ready()) {
            return;
        }
        Vector<String> owners = new Vector<String>();
        // There are never more owners than tables, so an array of the table count holds each
        // owner's tally.
        int[] tables = new int[segments.columnCount];
        for (int s = 0; s < segments.columnCount; s++) {
            int o = owners.indexOf(segments.getOwner(s));
            if (o < 0) {
                owners.add(segments.getOwner(s));
                o = owners.size() - 1;
            }
            tables[o]++;
        }
        for (int o = 0; o < owners.size(); o++) {
            report(owners.elementAt(o) + ": " + tables[o] + " tables");
        }
    }

    public void listSchema(String owner) {
        if (!ready()) {
            return;
        }
        int found = 0;
        for (int s = 0; s < segments.columnCount; s++) {
            if (ownedBy(s, owner)) {
                report(tableLine(s));
                found++;
            }
        }
        if (found == 0) {
            report("ERROR: user " + owner + " not found~");
        }
    }

    public void listTables() {
        if (!ready()) {
            return;
        }
        for (int s = 0; s < segments.columnCount; s++) {
            report(tableLine(s));
        }
    }

    private File outputFolder() {
        // Output goes to outputDir/partitionName/jobName; unload and dumpBlock create the folders
        // when needed.
        return new File(new File(Config.outputDir, Config.partitionName), Config.jobName);
    }

    public void dulAllTables() {
        if (!ready()) {
            return;
        }
        for (int s = 0; s < segments.columnCount; s++) {
            // Each table overwrites its own output file.
            unload(s, -1, false);
        }
    }

    public void dulTable(String owner, String table, boolean append) {
        int s = findTable(owner, table);
        if (s >= 0) {
            unload(s, -1, append);
        }
    }

    public void dulSchema(String owner) {
        if (!ready()) {
            return;
        }
        int found = 0;
        for (int s = 0; s < segments.columnCount; s++) {
            if (ownedBy(s, owner)) {
                unload(s, -1, false);
                found++;
            }
        }
        if (found == 0) {
            report("ERROR: user " + owner + " not found~");
        }
    }

    public void dulFile(int fileNo) {
        int f = findFile(fileNo);
        if (f < 0) {
            return;
        }
        // Only tables with rows in this file are unloaded, reading this file alone and appending,
        // so earlier output and the trial count carry on.
        countRows(f);
        for (int s = 0; s < segments.columnCount; s++) {
            if (counts[s] > 0) {
                unload(s, f, true);
            }
        }
    }

    /**
     * Writes the rows of table s found in input file only (or in all, -1) to its file in the
     * output folder. The trial limit counts on through appends.
     */
    private void unload(int s, int only, boolean append) {
        // All three charset names are checked before any file is opened, so an unknown one stops
        // the unload without truncating earlier output.
        String[] charsets = {Config.sourceEncoding, Config.targetEncoding, Config.fileEncoding};
        for (int i = 0; i < charsets.length; i++) {
            try {
                Charset.forName(charsets[i]);
            } catch (Exception e) {
                report("ERROR: unknown character set " + charsets[i] + "~");
                return;
            }
        }
        File dir = outputFolder();
        dir.mkdirs();
        boolean sql = Config.outputFormat.equals("sql");
        // Output files join owner and table with an underscore, e.g. OWNER_TABLE.txt.
        String base = segments.getOwner(s) + "_" + segments.getTableName(s);
        File data = new File(dir, base + (sql ? ".sql" : ".txt"));
        // Without append, the running sum behind the trial limit restarts at 0; with append it
        // keeps counting from earlier runs.
        if (!append) {
            segments.addToSum(s, -segments.getSum(s));
        }
        segments.getInsertSql(s);
        written = 0;
        skipped = 0;
        try {
            // With append false the data file is truncated; out has to be open before the UNLOAD
            // scan because writeRow writes through it.
            out = new OutputStreamWriter(new FileOutputStream(data, append), Config.targetEncoding);
            try {
                scan(only, s, UNLOAD);
            } finally {
                out.close();
            }
            // Text output gets a loader control file beside it; sql output needs none, since each
            // line is an insert.
            if (!sql) {
                writeControlFile(s, new File(dir, base + ".ctl"), data);
            }
        } catch (IOException e) {
            report("ERROR: " + e.getMessage() + "~");
            return;
        }
        report(written + " rows of " + fullName(s) + " written to " + data.getPath() + "!");
        if (skipped > 0) {
            report("Trial version: " + skipped + " rows of " + fullName(s) + " left out, " + TRIAL_ROWS + " rows at most~");
        }
    }

    private void writeRow(int s, byte[][] row) throws IOException {
        // With Config.skipEmpty set, rows past 1000 in the sum count as skipped; e.g. appending to
        // a table already at 1000 writes nothing.
        if (Config.skipEmpty && segments.getSum(s) >= TRIAL_ROWS) {
            skipped++;
            return;
        }
        boolean sql = Config.outputFormat.equals("sql");
        StringBuffer line = new StringBuffer(sql ? segments.getSqlText(s) + "values (" : "");
        // The line has one field per table column: a shorter row gets nulls at the end, and extra
        // row columns are dropped.
        for (int i = 0; i < segments.getCellCount(s); i++) {
            if (i > 0) {
                line.append(sql ? ", " : String.valueOf(Config.separator));
            }
            line.append(value(segments.getCellTypeAt(s, i), i < row.length ? row[i] : null, sql));
        }
        line.append(sql ? ");" : "");
        out.write(line.toString() + System.getProperty("line.separator"));
        segments.addToSum(s, 1);
        written++;
    }

    // One value as its column type gives it: a literal in sql mode, plain text for sqlldr.
    private String value(String type, byte[] v, boolean sql) throws IOException {
        if (v == null) {
            return sql ? "null" : "";
        }
        String r = null;
        // A value that fails its column's decoding falls through the later checks and ends as hex;
        // e.g. a number column holding bytes that are no number is written as hextoraw in sql
        // mode.
        if (type.startsWith("number") && (r = decodeNumber(v)) != null) {
            return r;
        }
        if (type.equals("date") && (r = decodeDate(v)) != null) {
            return sql ? "to_date('" + r + "','yyyy-mm-dd hh24:mi:ss')" : r;
        }
        if (type.startsWith("varchar") || type.startsWith("char")) {
            r = new String(v, Config.sourceEncoding);
            // Single quotes are doubled in sql mode, so it's becomes 'it''s'.
            return sql ? "'" + r.replace("'", "''") + "'" : r;
        }
        r = Util.toHexString(v, 0, v.length);
        return sql ? "hextoraw('" + r + "')" : r;
    }

    private void writeControlFile(int s, File control, File data) throws IOException {
        String nl = System.getProperty("line.separator");
        // The control file uses Config.fileEncoding, while the data file uses
        // Config.targetEncoding.
        Writer w = new OutputStreamWriter(new FileOutputStream(control), Config.fileEncoding);
        try {
            w.write("load data" + nl + "infile '" + data.getPath() + "'" + nl + "into table \"" + segments.getTableName(s) + "\"" + nl
                + "fields terminated by '" + Config.separator + "'" + nl + "trailing nullcols" + nl + "(" + nl);
            for (int i = 0; i < segments.getCellCount(s); i++) {
                // Date fields get the same mask decodeDate produces, and every column but the last
                // ends with a comma.
                w.write("  " + segments.getCellNameAt(s, i) + (segments.getCellTypeAt(s, i).equals("date") ? " date \"yyyy-mm-dd hh24:mi:ss\"" : "")
                    + (i < segments.getCellCount(s) - 1 ? "," : "") + nl);
            }
            w.write(")" + nl);
        } finally {
            w.close();
        }
    }

    /**
     * The first table whose name equals name, ignoring case; -1, with an error line, when none.
     */
    public int resolveTable(String name) {
        if (!ready()) {
            return -1;
        }
        // Only the table name is compared, so equal names under two owners resolve to the first
        // registered.
        for (int s = 0; s < segments.columnCount; s++) {
            if (segments.getTableName(s).equalsIgnoreCase(name)) {
                return s;
            }
        }
        report("ERROR: table " + name + " not found~");
        return -1;
    }

    /**
     * An empty name scripts every table.
     */
    public void generateSourceCode(String name) {
        if (!ready()) {
            return;
        }
        int only = (name.length() == 0) ? -1 : resolveTable(name);
        // An unknown name has already been reported by resolveTable, so the method just returns.
        if (only < 0 && name.length() > 0) {
            return;
        }
        for (int s = 0; s < segments.columnCount; s++) {
            if (only >= 0 && s != only) {
                continue;
            }
            report("create table \"" + segments.getTableName(s) + "\" (");
            for (int i = 0; i < segments.getCellCount(s); i++) {
                report("  " + segments.getCellName(s, i) + " " + segments.getCellDisplayType(s, i) + (i < segments.getCellCount(s) - 1 ? "," : ""));
            }
            report(");");
        }
    }

    public void generateIndexScripts(int table) {
        // table is a segment index, and printIndexes compares index table ids with the object
        // number loadDictionary stored as its key; a negative index means the lookup already
        // failed.
        if (table >= 0 && printIndexes(segments.getKey(table)) == 0) {
            report("No index found on " + fullName(table) + "~");
        }
    }

    public void generateAllIndexScripts() {
        if (ready() && printIndexes(-1) == 0) {
            report("No index found~");
        }
    }

    // The scripts of the indexes on the table with this object number, or of all (-1).
    private int printIndexes(int tableKey) {
        int found = 0;
        for (int i = 0; i < indexes.tableCount; i++) {
            int s = segments.findIndexByKey(indexes.getTableId(i));
            // Indexes whose table is not a registered segment are skipped.
            if (s < 0 || (tableKey >= 0 && indexes.getTableId(i) != tableKey)) {
                continue;
            }
            String columns = "";
            // Positions run from 1 to the index's column count; a position with no matching column
            // is left out of the list.
            for (int pos = 1; pos <= indexes.getColumnCount(i); pos++) {
                int c = indexes.findColumnIndexByType(i, pos);
                if (c >= 0) {
                    columns += (columns.length() > 0 ? ", " : "") + indexes.getColumnName(i, c);
                }
            }
            report("create " + (indexes.isTablePrimaryKey(i) ? "unique " : "") + "index \"" + indexes.getTableName(i) + "\" on \""
                + segments.getTableName(s) + "\"(" + columns + ");");
            // Callers test this count for zero to report that no index was found.
            found++;
        }
        return found;
    }

    /**
     * Renames column position + 1 when the name is valid and not used by another column.
     */
    public void alterTable(String owner, String table, int position, String name) {
        int s = findTable(owner, table);
        if (s < 0) {
            return;
        }
        // Checks run in order: name syntax, then position (zero-based here, reported one-based),
        // then uniqueness, which renameCellIfUnique tests while it renames.
        if (!Util.isValidName(name)) {
            report("ERROR: " + name + " is not a valid column name~");
        } else if (position >= segments.getCellCount(s)) {
            report("ERROR: " + fullName(s) + " has no column " + (position + 1) + "~");
        } else if (!segments.renameCellIfUnique(s, position, name)) {
            report("ERROR: " + fullName(s) + " has a column " + name + " already~");
        } else {
            report("Column " + (position + 1) + " of " + fullName(s) + " renamed to " + name + "!");
        }
    }

    public void alterColumn(String owner, String table, String column, String type) {
        int s = findTable(owner, table);
        if (s < 0) {
            return;
        }
        int c = segments.findCellByName(s, column);
        if (c < 0) {
            report("ERROR: " + fullName(s) + " has no column " + column + "~");
            return;
        }
        // The type text is stored as given; value and writeControlFile then choose number, date,
        // text or hex output by its prefix.
        segments.setCellTypeRaw(s, c, type, true);
        report("Column " + column + " of " + fullName(s) + " set to " + segments.getCellTypeAt(s, c) + "!");
    }

    /**
     * Prints the block's header and its bytes in hex, 32 a line, and saves it as F_B.dmp.
     */
    public void dumpBlock(int fileNo, int blockNo) {
        int f = findFile(fileNo);
        if (f < 0) {
            return;
        }
        // Any block from 0 up to the count saved by preprocess can be dumped, including the two
        // blocks scan skips.
        if (blockNo < 0 || blockNo >= files.getFlag(f)) {
            report("ERROR: file " + fileNo + " has no block " + blockNo + "~");
            return;
        }
        if (!readBlock(files.getName(f), blockNo)) {
            return;
        }
        // Bytes 4 to 7 print as high and low parts; object id and row count are read only when the
        // first byte is 0x06, the count two bytes into the table directory.
        long address = read(4, 4);
        boolean data = block[0] == 0x06;
        report("Block " + fileNo + "/" + blockNo + ": type 0x" + Util.toHexByte(block[0]) + ", address " + Util.getHighPart(address) + "/"
            + Util.getLowPart(address) + ", object " + (data ? read(24, 4) : 0) + ", rows " + (data ? read(44 + 24 * (int) read(36, 2) + 2, 2) : 0));
        for (int offset = 0; offset < blockSize; offset += 32) {
            // The offset label takes bytes 2 and 3 of intToBytes(offset).
            report(Util.toHexString(Util.intToBytes(offset), 2, 2) + ": " + Util.toHexString(block, offset, 32));
        }
        File dir = outputFolder();
        File dump = new File(dir, fileNo + "_" + blockNo + ".dmp");
        try {
            dir.mkdirs();
            // The saved file holds the raw block bytes as read, named file number, underscore,
            // block number, then .dmp.
            Util.writeBytesToFile(dump.getPath(), block);
            report("Block saved to " + dump.getPath() + "!");
        } catch (IOException e) {
            report("ERROR: " + e.getMessage() + "~");
        }
    }
}
