/*
 * Runs the command shell as a separate Java process on the sample datafiles and checks its screen
 * text and the files it writes. The shell helper prepends commands for the datafiles, the output
 * folder and pp, closes the input, waits for the process to end, then reads the merged output.
 */
package MineRix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DulAppTest extends DulTestCase {

    // Feeds the script to a shell in its own process; fails if the shell has not ended after it.
    private String shell(String script) throws Exception {
        // The child uses the running JVM's java binary with target/classes as its class path, so
        // the classes must be compiled there; its temp folder is this test's folder.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.io.tmpdir=" + tmp.getRoot().getPath(), "-cp", new File("target/classes").getAbsolutePath(), "MineRix.DulApp");
        // Error output is merged so any exception text lands in the returned string, which the
        // second test checks.
        builder.redirectErrorStream(true);
        Process shell = builder.start();
        OutputStream commands = shell.getOutputStream();
        // The p and j subfolders match where DulTestCase.lines reads output files.
        commands.write(("set df " + path("system01.dbf") + " " + path("users01.dbf") + " " + path("users02.dbf") + "\n"
            + "set od " + new File(tmp.getRoot(), "out").getPath() + " p j\npp\n" + script).getBytes(StandardCharsets.UTF_8));
        // Closing the input ends the script; the second test sends no exit line and expects the
        // shell to stop here.
        commands.close();
        if (!shell.waitFor(30, TimeUnit.SECONDS)) {
            shell.destroyForcibly();
            fail("the shell did not end");
        }
        InputStream screen = shell.getInputStream();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = screen.read(buffer)) > 0;) {
            seen.write(buffer, 0, n);
        }
        return new String(seen.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void shellRunsACommandScript() throws Exception {
        String s = shell("ls s SCOTT\ndt SCOTT EMP\nv\nexit\n");
        assertTrue(s, s.contains("SCOTT.EMP, 8 columns, 14 rows"));
        assertTrue(s, s.contains("14 rows of SCOTT.EMP written to "));
        assertTrue(s, s.contains(Util.banner));
        assertTrue(s, s.contains("Good bye!"));
        assertTrue(lines("SCOTT_EMP.sql").size() == 14);
    }

    @Test
    public void shellOutlivesAWordForANumberAndEndsWithItsInput() throws Exception {
        // The x stands where a number is expected.
        String s = shell("df x\nls f x\nv\n");
        assertTrue(s, s.contains(Util.banner));
        assertFalse(s, s.contains("Exception"));
    }
}
