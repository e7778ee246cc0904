/*
 * Checks the pp stage and the listing commands on its results: the per-file and table report,
 * exact listings by file, user and schema, raw-mode detection, a limit on the blocks read for
 * detection, error lines for missing or unreadable input and unknown names, and the settings
 * display.
 */
package MineRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PreprocessTest extends DulTestCase {

    @Test
    public void ppReadsFilesDictionaryAndRows() {
        DulProcessor processor = pp(sample());
        String s = output();
        // Each file is reported by number, so 4 stands for users01 and 5 for users02 in later
        // calls.
        assertTrue(s.contains("File 1: " + path("system01.dbf") + ", 8 blocks"));
        assertTrue(s.contains("File 4: " + path("users01.dbf")));
        assertTrue(s.contains("File 5: " + path("users02.dbf")));
        // The PK_EMP index block is skipped.
        assertTrue(s.contains("9 tables found!"));

        processor.listFile(5);
        // Listings are checked as exact text, including the newline after every line.
        assertEquals("File 5: " + path("users02.dbf") + "\n  SCOTT.BIG: 600 rows\n", output());
        processor.listUsers();
        assertEquals("SYS: 5 tables\nSCOTT: 3 tables\nUNKNOWN: 1 tables\n", output());
        // EMP's deleted row is not counted.
        processor.listSchema("SCOTT");
        assertEquals("SCOTT.DEPT, 3 columns, 4 rows\nSCOTT.EMP, 8 columns, 14 rows\nSCOTT.BIG, 2 columns, 1300 rows\n", output());
        processor.listTables();
        // Tables without a dictionary name are listed under UNKNOWN as T_parent.sub, the form
        // addOrFindIndex builds.
        assertTrue(output().contains("UNKNOWN.T_5020.0, 3 columns, 3 rows\n"));
        processor.listAll();
        assertTrue(output().startsWith("File 1: "));
    }

    @Test
    public void rawModeDetectsEveryTable() {
        // With raw mode the dictionary names are not used: tables show up under UNKNOWN with
        // detected column counts, and EMP never appears.
        Config.rawMode = true;
        Config.detectRows = 1;
        DulProcessor processor = pp(sample());
        // Discards the pp report so only the listing is checked.
        output();
        processor.listSchema("UNKNOWN");
        String s = output();
        assertTrue(s.contains("UNKNOWN.T_5003.0, 8 columns, 14 rows\n"));
        assertTrue(s.contains("UNKNOWN.T_18.0, 7 columns, 11 rows\n"));
        assertFalse(s.contains("EMP"));
    }

    @Test
    public void detectionReadsAtMostTheBlocksSet() throws IOException {
        DatafileWriter w = new DatafileWriter(7, 2048, java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 400; i++) {
            w.addRow(900, 0, i);
        }
        // Only rows past the first block have a second column.
        w.addRow(900, 0, 1, "x");
        w.write(new File(in, "one.dbf"));
        // Block size matches the 2048 given to DatafileWriter.
        Config.bufferSize = 2048;
        Config.detectBlocks = 1;
        Config.detectRows = 1000;
        DulProcessor processor = pp(path("one.dbf"));
        processor.listTables();
        // Detection reads only the first block, so the second column goes unseen, yet all 401 rows
        // are counted.
        assertTrue(output().contains("UNKNOWN.T_900.0, 1 columns, 401 rows"));
    }

    @Test
    public void badFilesAndUnknownNamesGiveErrorLines() throws IOException {
        // A processor with no pp run prints the same hint for both listings.
        DulProcessor processor = new DulProcessor();
        processor.listAll();
        processor.listTables();
        assertEquals("No datafiles read: set df, then pp~\nNo datafiles read: set df, then pp~\n", output());

        File zeros = new File(in, "zeros.dbf");
        FileOutputStream f = new FileOutputStream(zeros);
        f.write(new byte[8192 * 3]);
        f.close();
        // pp goes on past the missing file and the all-zero file and still reads users02.
        processor = pp(path("nothere.dbf"), zeros.getPath(), path("users02.dbf"));
        String s = output();
        assertTrue(s.contains("ERROR: " + path("nothere.dbf") + " not found~"));
        assertTrue(s.contains("ERROR: " + zeros.getPath() + " is not a datafile~"));
        assertTrue(s.contains("File 5: "));
        // Without the dictionary's file every table is detected.
        assertTrue(s.contains("OBJ$ not found: every table is detected~"));
        processor.listTables();
        // Only the table held in users02 is found.
        assertEquals("UNKNOWN.T_5010.0, 2 columns, 600 rows\n", output());

        processor.listFile(9);
        processor.listSchema("NOBODY");
        assertEquals("ERROR: file 9 not found~\nERROR: user NOBODY not found~\n", output());
    }

    @Test
    public void showPrintsEverySetting() {
        Config.rawMode = true;
        Config.byteOrder = java.nio.ByteOrder.BIG_ENDIAN;
        // The assertion below expects this value shown as the target encoding.
        Config.setStringOption(2, "GBK");
        new DulProcessor().showSettings();
        String s = output();
        assertTrue(s.contains("Block size: 8192"));
        assertTrue(s.contains("Dul mode: raw"));
        assertTrue(s.contains("BIG_ENDIAN"));
        assertTrue(s.contains("target GBK"));
        assertTrue(s.contains("Output folder: "));
    }
}
