/*
 * Each test gets a fresh temporary folder, Config values set before the sample is written, and
 * System.out pointed at a buffer until the After step puts it back. Helpers then run pp the same
 * way for every test, drain what was printed, and read files from out/p/j.
 */
package MineRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Writes the stand-in's sample into a temporary folder, resets Config and captures what the
 * processor reports.
 */
public abstract class DulTestCase {

    /**
     * TemporaryFolder gives each test a new root and deletes it afterward, so output files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File in;
    protected File out;
    /**
     * JUnit builds a new instance per test, so this holds the stream in place before setUpSample
     * replaces it.
     */
    private PrintStream screen = System.out;
    private ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Before
    public void setUpSample() throws IOException {
        // Config fields are static and keep their values across tests in one JVM, so any change a
        // test makes is undone here.
        Config.bufferSize = 8192;
        Config.byteOrder = ByteOrder.LITTLE_ENDIAN;
        Config.rawMode = false;
        Config.detectRows = 30;
        Config.detectBlocks = -1;
        Config.outputFormat = "sql";
        Config.separator = '|';
        Config.sourceEncoding = "UTF-8";
        Config.targetEncoding = "UTF-8";
        Config.fileEncoding = "UTF-8";
        in = tmp.newFolder("in");
        // Matches the p and j subfolders given to setOutputDirectory in pp.
        out = new File(tmp.getRoot(), "out/p/j");
        DatafileWriter.writeSample(in, 8192, ByteOrder.LITTLE_ENDIAN);
        // Autoflush makes printed text reach captured before output reads it.
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void restoreScreen() {
        System.setOut(screen);
    }

    protected String[] sample() {
        return new String[] {path("system01.dbf"), path("users01.dbf"), path("users02.dbf")};
    }

    protected String path(String name) {
        return new File(in, name).getPath();
    }

    /**
     * A new processor, output folder out, and pp on the files, as the shell runs it.
     */
    protected DulProcessor pp(String... files) {
        DulProcessor processor = new DulProcessor();
        Config.setOutputDirectory(new File(tmp.getRoot(), "out").getPath(), "p", "j");
        processor.configure(files.length, files, Config.bufferSize, Config.detectRows, null, null, null);
        processor.preprocess();
        processor.loadAttributes();
        processor.finishPreProcess();
        return processor;
    }

    /**
     * What was reported since the last call.
     */
    protected String output() {
        String s = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        captured.reset();
        return s;
    }

    protected List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(out, name).toPath(), StandardCharsets.UTF_8);
    }
}
