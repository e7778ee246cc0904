/*
 * Tests the script commands on pp results: create table text from dictionary or detected types,
 * index scripts, renaming columns with alterTable, setting a column type with alterColumn, and
 * dumping a block to screen and file. Error cases are checked as exact lines ending in a tilde.
 */
package MineRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

public class ScriptTest extends DulTestCase {

    @Test
    public void gsPrintsDictionaryTypes() {
        // The lower-case name still finds EMP.
        pp(sample()).generateSourceCode("emp");
        assertTrue(output().endsWith("create table \"EMP\" (\n  EMPNO number(4),\n  ENAME varchar2(10),\n  JOB varchar2(9),\n  MGR number(4),\n"
            + "  HIREDATE date,\n  SAL number(7,2),\n  COMM number(7,2),\n  DEPTNO number(2)\n);\n"));
    }

    @Test
    public void gsShowsDetectedTypesAndTheHint() {
        Config.rawMode = true;
        Config.detectRows = 1;
        pp(sample()).generateSourceCode("T_5003.0");
        String s = output();
        assertTrue(s.contains("  COL4 number,\n  COL5 date,\n"));
        assertTrue(s.contains("  COL2 varchar2(5),\n"));
        // COL7 has no detected type with one detection row, so the hint text that
        // getCellDisplayType returns for an empty type is printed.
        assertTrue(s.contains("  COL7 -- This Column can be any data type"));
    }

    @Test
    public void giPrintsIndexesInTheirOrder() {
        DulProcessor processor = pp(sample());
        output();
        processor.generateIndexScripts(processor.resolveTable("EMP"));
        assertEquals("create unique index \"PK_EMP\" on \"EMP\"(EMPNO);\ncreate index \"EMP_NAME_JOB\" on \"EMP\"(ENAME, JOB);\n", output());
        processor.generateIndexScripts(processor.resolveTable("DEPT"));
        assertEquals("create unique index \"PK_DEPT\" on \"DEPT\"(DEPTNO);\n", output());
        processor.generateAllIndexScripts();
        // Two EMP indexes and one DEPT index give three lines.
        assertEquals(3, output().split("\n").length);
        processor.generateIndexScripts(processor.resolveTable("BIG"));
        processor.generateIndexScripts(processor.resolveTable("NOPE"));
        processor.generateSourceCode("NOPE");
        assertEquals("No index found on SCOTT.BIG~\nERROR: table NOPE not found~\nERROR: table NOPE not found~\n", output());
    }

    @Test
    public void atRenamesColumnsAndRefusesBadNames() throws IOException {
        DulProcessor processor = pp(sample());
        String[] names = {"ID", "NAME", "DAY"};
        for (int i = 0; i < names.length; i++) {
            // Positions 0 to 2 are renamed ID, NAME and DAY.
            processor.alterTable("UNKNOWN", "T_5020.0", i, names[i]);
        }
        output();
        // ID is already taken by position 0, so this rename fails; below, position 3 is reported
        // as column 4, one past the last of three.
        processor.alterTable("UNKNOWN", "T_5020.0", 1, "ID");
        processor.alterTable("UNKNOWN", "T_5020.0", 1, "BAD-NAME");
        processor.alterTable("UNKNOWN", "T_5020.0", 3, "MORE");
        processor.alterTable("UNKNOWN", "NOPE", 0, "X");
        assertEquals("ERROR: UNKNOWN.T_5020.0 has a column ID already~\nERROR: BAD-NAME is not a valid column name~\n"
            + "ERROR: UNKNOWN.T_5020.0 has no column 4~\nERROR: table UNKNOWN.NOPE not found~\n", output());
        processor.generateSourceCode("T_5020.0");
        // The new names carry into both the generated table text and the unload's insert column
        // list.
        assertEquals("create table \"T_5020.0\" (\n  ID number,\n  NAME varchar2(5),\n  DAY date\n);\n", output());
        processor.dulTable("UNKNOWN", "T_5020.0", false);
        // Only the table name is quoted in the insert prefix, as buildInsertSql writes it.
        assertTrue(lines("UNKNOWN_T_5020.0.sql").get(0).startsWith("insert into \"T_5020.0\"(ID, NAME, DAY) values (1, 'alpha', "));
    }

    @Test
    public void acSetsTheTypeUsedByUnloads() throws IOException {
        DulProcessor processor = pp(sample());
        // The lower-case column name matches COL2, and the new type makes the same value come out
        // through hextoraw instead of as quoted text.
        processor.alterColumn("UNKNOWN", "T_5020.0", "col2", "RAW(20)");
        processor.dulTable("UNKNOWN", "T_5020.0", false);
        assertTrue(lines("UNKNOWN_T_5020.0.sql").get(0).contains("values (1, hextoraw('616C706861'), "));
        output();
        processor.alterColumn("UNKNOWN", "T_5020.0", "NOPE", "date");
        assertEquals("ERROR: UNKNOWN.T_5020.0 has no column NOPE~\n", output());
    }

    @Test
    public void dpDumpsAndSavesTheBlock() throws IOException {
        DulProcessor processor = pp(sample());
        output();
        processor.dumpBlock(4, 2);
        String s = output();
        assertTrue(s.startsWith("Block 4/2: type 0x06, address 4/2, object 5001, rows 4\n0000: 06000000020000010000"));
        assertEquals(256 + 2, s.split("\n").length);
        // Block 2 of users01 is read straight from byte offset 2 * 8192 and must equal the saved
        // 4_2.dmp, so file number 4 is users01.
        byte[] block = new byte[8192];
        RandomAccessFile f = new RandomAccessFile(path("users01.dbf"), "r");
        f.seek(2 * 8192);
        f.readFully(block);
        f.close();
        assertArrayEquals(block, Files.readAllBytes(new File(out, "4_2.dmp").toPath()));
        // A block past the file's end and an unknown file number each give one error line.
        processor.dumpBlock(4, 9999);
        processor.dumpBlock(9, 1);
        assertEquals("ERROR: file 4 has no block 9999~\nERROR: file 9 not found~\n", output());
    }
}
