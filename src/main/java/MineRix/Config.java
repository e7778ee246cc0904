/*
 * Holds process-wide settings as public static fields that other classes read directly, plus
 * setters that check or normalize some of them. detectOs picks the default output directory from
 * the OS name, and setOutputDirectory creates the root, partition and job directories one level at
 * a time before recording them. Input file names live in a fixed 1024-slot array, with fileCount
 * marking how many slots are in use. Output format and separator interact: while the format is
 * sql, the separator is forced to a comma.
 */
package MineRix;

import java.io.File;
import java.nio.ByteOrder;

public class Config {

	    public static int bufferSize = 8192;
	    public static int unusedCount = 0;
	    public static String[] names = new String[1024];
	    public static int fileCount = 0;
	    /**
	     * Filled from slot 0 up to fileCount; neither setter checks the 1024-slot capacity.
	     */
	    public static String[] inputFiles = new String[1024];
	    public static int detectRows = 30;
	    public static int detectBlocks = -1;
	    public static int precision = 0;
	    public static int lobThreshold = 0;
	    public static int sampleSize = 0;
	    public static String fileEncoding = "UTF-8";
	    public static String sourceEncoding = "UTF-8";
	    public static String targetEncoding = "UTF-8";
	    public static String outputFormat = "sql";
	    public static char separator = '|';
	    public static String outputDir = "C:\\temp\\dul\\output";
	    public static ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	    public static boolean printToScreen = true;
	    public static boolean skipEmpty = true;
	    public static boolean dirChecked = false;
	    public static boolean printToFile = true;
	    public static boolean rawMode = false;
	    public static String jobName = "lob";
	    public static String partitionName = "others";
	    public static String osName;

	    public static void detectOs()
	  {
	    osName = System.getProperty("os.name").toLowerCase();
	    if (osName.indexOf("win") >= 0)
	      outputDir = "C:\\temp\\dul\\output";
	    else {
	      outputDir = "/tmp/dul/output";
	    }
	    dirChecked = true;
	  }

	  public static void setDetectRows(int rows) {
	    detectRows = rows;
	  }

	  public static void setDetectBlocks(int blocks) {
	    detectBlocks = blocks;
	  }

	  /**
	   * Only 2, 4, 8, 16 or 32 are accepted: 8 stores 8192 bytes, while 64 returns false and
	   * leaves the size unchanged.
	   */
	  public static boolean setBufferSizeKb(int size) {
	    if ((size != 2) && (size != 4) && (size != 8) && (size != 16) && (size != 32)) {
	      return false;
	    }
	    bufferSize = (size * 1024);
	    return true;
	  }

	  /**
	   * fileCount takes the full array length first. Names are then copied while each exists, and
	   * the first missing one is reported through ReportWriter and ends the copy.
	   */
	  public static void setInputFiles(String[] files) {
	    fileCount = files.length;
	    for (int i = 0; i < fileCount; i++) {
	      File f = new File(files[i]);
	      if (!f.exists()) {
	        ReportWriter.print("ERROR: " + files[i] + " does not exists! ", true, true, true);
	        return;
	      }
	      inputFiles[i] = files[i];
	    }
	  }

	  public static void setRawMode(boolean value)
	  {
	    rawMode = value;
	  }

	  /**
	   * Adds after the current entries without checking that the files exist; with fileCount 2 and
	   * three names, slots 2 to 4 are filled and fileCount becomes 5.
	   */
	  public static void appendInputFiles(String[] files) {
	    for (int j = fileCount; j < fileCount + files.length; j++)
	      inputFiles[j] = files[(j - fileCount)];
	    fileCount += files.length;
	  }

	  /**
	   * Option 1 is lobThreshold, 2 is sampleSize and 3 is precision; any other code is ignored.
	   */
	  public static void setIntOption(int option, int value) {
	    switch (option) {
	    case 2:
	      sampleSize = value;
	      break;
	    case 3:
	      precision = value;
	      break;
	    case 1:
	      lobThreshold = value;
	    }
	  }

	  /**
	   * Option 1 is the source encoding, 2 the target and 3 the file encoding; other codes are
	   * ignored.
	   */
	  public static void setStringOption(int option, String value) {
	    switch (option) {
	    case 1:
	      sourceEncoding = value;
	      break;
	    case 2:
	      targetEncoding = value;
	      break;
	    case 3:
	      fileEncoding = value;
	    }
	  }

	  public static void setByteOrder(ByteOrder order) {
	    byteOrder = order;
	  }

	  public static void toggleByteOrder() {
	    if (byteOrder.toString().equalsIgnoreCase("LITTLE_ENDIAN"))
	      byteOrder = ByteOrder.BIG_ENDIAN;
	    else
	      byteOrder = ByteOrder.LITTLE_ENDIAN;
	  }

	  public static void setOutputFormat(String f)
	  {
	    outputFormat = f.toLowerCase();
	    if (outputFormat.compareTo("sql") == 0)
	      separator = ',';
	  }

	  /**
	   * While the format is sql a requested separator is dropped, so set the format before the
	   * separator.
	   */
	  public static void setSeparator(char value)
	  {
	    if (outputFormat.compareTo("sql") == 0) {
	      separator = ',';
	      return;
	    }

	    separator = value;
	  }

	  /**
	   * mkdir reports failure by returning false rather than throwing, so each catch only stops
	   * the method on an exception such as a SecurityException. outputDir is set once the root
	   * step passes, but partitionName and jobName only after all three steps; root /data,
	   * partition p and job j try /data/, /data/p and /data/p/j/.
	   */
	  public static void setOutputDirectory(String rootDir, String partition, String job) {
	    if (!rootDir.endsWith(System.getProperty("file.separator")))
	      rootDir = rootDir + System.getProperty("file.separator");
	    File root = new File(rootDir);
	    if ((!root.exists()) || (!root.isDirectory())) {
	      try {
	        root.mkdir();
	      } catch (Exception e) {
	        return;
	      }
	    }
	    outputDir = rootDir;
	    File partitionDir = new File(outputDir + partition);
	    if ((!partitionDir.exists()) || (!partitionDir.isDirectory())) {
	      try {
	        partitionDir.mkdir();
	      } catch (Exception e) {
	        return;
	      }
	    }
	    File jobDir = new File(rootDir + partition + System.getProperty("file.separator") + job
	      + System.getProperty("file.separator"));
	    if ((!jobDir.exists()) || (!jobDir.isDirectory())) {
	      try {
	        jobDir.mkdir();
	      } catch (Exception e) {
	        return;
	      }
	    }

	    partitionName = partition;

	    jobName = job;
	  }

	  public static void setPrintToScreen(boolean value) {
	    printToScreen = value;
	  }

	  public static void setPrintToFile(boolean value) {
	    printToFile = value;
	  }
}
