/*
 * Tests unloading rows: the SQL insert script, the sqlldr data and control files, whole-schema,
 * all-table and per-file unloads under the trial cap of 1000 rows per output file, decoding of
 * numbers, text, dates and raw bytes, big-endian datafiles with 4096-byte blocks, and error lines
 * for unknown names and character sets.
 */
package MineRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class UnloadTest extends DulTestCase {

    /**
     * COMM is null for this row and HIREDATE is written through to_date with a fixed format.
     */
    private static final String EMP_FIRST = "insert into \"EMP\"(EMPNO, ENAME, JOB, MGR, HIREDATE, SAL, COMM, DEPTNO) values (7369, 'SMITH', "
        + "'CLERK', 7902, to_date('1980-12-17 00:00:00','yyyy-mm-dd hh24:mi:ss'), 800, null, 20);";

    @Test
    public void dtWritesInsertScript() throws IOException {
        // Schema and table names are matched regardless of case.
        pp(sample()).dulTable("scott", "emp", false);
        assertTrue(output().contains("14 rows of SCOTT.EMP written to " + new File(out, "SCOTT_EMP.sql").getPath()));
        List<String> rows = lines("SCOTT_EMP.sql");
        assertEquals(14, rows.size());
        assertEquals(EMP_FIRST, rows.get(0));
        assertTrue(rows.get(2).contains("'WARD', 'SALESMAN', 7698, to_date('1981-02-22 00:00:00','yyyy-mm-dd hh24:mi:ss'), 1250.5, 500, 30);"));
        assertTrue(rows.get(8).contains("'KING', 'PRESIDENT', null,"));
        // No line holds GHOST, so the deleted row is left out of the 14.
        assertFalse(rows.toString().contains("GHOST"));
    }

    @Test
    public void sqlldrModeWritesDataAndControlFile() throws IOException {
        Config.setOutputFormat("sqlldr");
        Config.setSeparator('|');
        pp(sample()).dulTable("SCOTT", "EMP", false);
        List<String> rows = lines("SCOTT_EMP.txt");
        assertEquals(14, rows.size());
        // A null becomes an empty field between separators, and the date is written plain, with
        // its format given in the control file.
        assertEquals("7369|SMITH|CLERK|7902|1980-12-17 00:00:00|800||20", rows.get(0));
        String control = lines("SCOTT_EMP.ctl").toString();
        assertTrue(control.contains("infile '" + new File(out, "SCOTT_EMP.txt").getPath() + "'"));
        assertTrue(control.contains("into table \"EMP\", fields terminated by '|', trailing nullcols, (,   EMPNO,"));
        assertTrue(control.contains("HIREDATE date \"yyyy-mm-dd hh24:mi:ss\","));
    }

    @Test
    public void dsAndDtWriteEveryTableUnderTheTrialLimit() throws IOException {
        DulProcessor processor = pp(sample());
        processor.dulSchema("SCOTT");
        assertEquals(4, lines("SCOTT_DEPT.sql").size());
        assertEquals(14, lines("SCOTT_EMP.sql").size());
        // BIG has 1300 rows, so 1000 are written and 300 are left out.
        assertEquals(1000, lines("SCOTT_BIG.sql").size());
        assertTrue(output().contains("Trial version: 300 rows of SCOTT.BIG left out"));
        processor.dulAllTables();
        assertEquals(3, lines("UNKNOWN_T_5020.0.sql").size());
        assertEquals(2, lines("SYS_USER$.sql").size());
        // A new file starts the count again.
        assertEquals(1000, lines("SCOTT_BIG.sql").size());
    }

    @Test
    public void dfAppendsAndCountsTheLimitAcrossFiles() throws IOException {
        DulProcessor processor = pp(sample());
        processor.dulFile(4);
        // File 4 holds 700 of BIG's 1300 rows.
        assertEquals(700, lines("SCOTT_BIG.sql").size());
        output();
        processor.dulFile(5);
        // File 5 holds the other 600; they are appended until the file reaches 1000, so 300 are
        // written and 300 left out.
        assertEquals(1000, lines("SCOTT_BIG.sql").size());
        assertEquals(14, lines("SCOTT_EMP.sql").size());
        String s = output();
        assertTrue(s.contains("300 rows of SCOTT.BIG written"));
        assertTrue(s.contains("Trial version: 300 rows of SCOTT.BIG left out"));
    }

    @Test
    public void valuesAreDecodedByType() throws IOException {
        String longText = "";
        for (int i = 0; i < 30; i++) {
            // Thirty ten-character pieces make a 300-character text.
            longText += "0123456789";
        }
        DatafileWriter w = new DatafileWriter(3, 4096, ByteOrder.LITTLE_ENDIAN);
        // GregorianCalendar months count from zero, so 1 is February, which the first expected row
        // shows as 2020-02-29 13:05:09.
        w.addRow(800, 1, -1.5, "O'Brien", new GregorianCalendar(2020, 1, 29, 13, 5, 9).getTime(), new byte[] {1, 2, (byte) 0xff});
        // Values missing from the end of a row are unloaded as null, as the expected lines show.
        w.addRow(800, 1, 0, longText);
        w.addRow(800, 1, 123456789.01, "x", null, new byte[] {0});
        // DatafileWriter.date takes a month counted from one, matching the 1999-12-31 expected
        // below.
        w.addRow(800, 1, -100, null, DatafileWriter.date(1999, 12, 31));
        // The deleted row is not unloaded, leaving four lines.
        w.addDeletedRow(800, 1, 5, "gone");
        w.write(new File(in, "types.dbf"));
        Config.bufferSize = 4096;
        pp(path("types.dbf")).dulTable("UNKNOWN", "T_800.1", false);
        List<String> rows = lines("UNKNOWN_T_800.1.sql");
        assertEquals(4, rows.size());
        String insert = "insert into \"T_800.1\"(COL1, COL2, COL3, COL4) values (";
        // The apostrophe in O'Brien is doubled, and raw bytes are written as upper-case hex inside
        // hextoraw.
        assertEquals(insert + "-1.5, 'O''Brien', to_date('2020-02-29 13:05:09','yyyy-mm-dd hh24:mi:ss'), hextoraw('0102FF'));", rows.get(0));
        assertEquals(insert + "0, '" + longText + "', null, null);", rows.get(1));
        assertEquals(insert + "123456789.01, 'x', null, hextoraw('00'));", rows.get(2));
        assertEquals(insert + "-100, null, to_date('1999-12-31 00:00:00','yyyy-mm-dd hh24:mi:ss'), null);", rows.get(3));
    }

    @Test
    public void bigEndianFilesWithAnotherBlockSize() throws IOException {
        // The sample written in setUpSample is overwritten with 4096-byte big-endian blocks and
        // Config is set to match; the first EMP row comes out the same.
        DatafileWriter.writeSample(in, 4096, ByteOrder.BIG_ENDIAN);
        Config.setBufferSizeKb(4);
        Config.setByteOrder(ByteOrder.BIG_ENDIAN);
        pp(sample()).dulTable("SCOTT", "EMP", false);
        List<String> rows = lines("SCOTT_EMP.sql");
        assertEquals(14, rows.size());
        assertEquals(EMP_FIRST, rows.get(0));
    }

    @Test
    public void unknownNamesAndCharsetsGiveErrorLines() {
        DulProcessor processor = pp(sample());
        output();
        processor.dulTable("SCOTT", "NOPE", false);
        processor.dulSchema("NOBODY");
        processor.dulFile(9);
        // An unknown charset name gives an error line, and no EMP script is written.
        Config.setStringOption(2, "NO-SUCH-CHARSET");
        processor.dulTable("SCOTT", "EMP", false);
        assertEquals("ERROR: table SCOTT.NOPE not found~\nERROR: user NOBODY not found~\nERROR: file 9 not found~\n"
            + "ERROR: unknown character set NO-SUCH-CHARSET~\n", output());
        assertFalse(new File(out, "SCOTT_EMP.sql").exists());
    }
}
