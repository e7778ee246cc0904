package MineRix;

import java.io.FileWriter;
import java.io.IOException;

public class ReportWriter {

    private static FileWriter writer;

    public static void setWriter(FileWriter fWriter) {
        writer = fWriter;
    }

    /**
     * Screen output needs Config.printToScreen. File output needs a writer and
     * Config.printToFile. An IOException is dropped, so output is best effort.
     */
    public static void print(String text, boolean writeToScreen, boolean writeToFile, boolean newLine) {
        try {
            if (writeToScreen && Config.printToScreen) {
                if (newLine) {
                    System.out.println(text);
                } else {
                    System.out.print(text);
                }
            }
            if (writer != null && writeToFile && Config.printToFile) {
                writer.write(text);
                if (newLine) {
                    writer.write(System.getProperty("line.separator"));
                }
                writer.flush();
            }
        } catch (IOException ex) {
        }
    }
}
