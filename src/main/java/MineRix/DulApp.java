/*
 * Runs an interactive console that reads commands from standard input one line at a time and
 * applies them. runShell loops over readInputLine and executeCommand until input ends.
 * executeCommand splits each line into words and tests the first word, case-insensitively, against
 * each command in turn, so the first match wins. Set commands write process-wide settings to
 * Config, while listing, preprocessing and extraction commands go to the one DulProcessor the app
 * holds. runCommand maps numbered options onto the same Config setters.
 */
package MineRix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.regex.Pattern;

public class DulApp {

    /**
     * One processor serves the whole session. Among these commands, only pp passes Config values
     * into it, through configure.
     */
    DulProcessor processor = new DulProcessor();
    // One reader for the whole session: a reader dropped after each line loses what it read ahead.
    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Calls initCause by reflection and swallows any failure, such as a cause that is already set,
     * which leaves the error without the new cause. It returns the same object it was given, so
     * calls can be chained.
     */
    public static Throwable chainCause(Throwable error, Throwable cause) {
        try {
            error.getClass().getMethod("initCause", Throwable.class).invoke(error, cause);
        } catch (Exception ex) {
        }
        return error;
    }

    /**
     * The shell ends with the exit command's System.exit or at the end of input. Any
     * exception that escapes a command ends the shell and is rethrown as IllegalArgumentException
     * with the original as its cause.
     */
    public static void main(String[] arguments) {
        DulApp app = new DulApp();
        try {
            app.runShell();
        } catch (Exception ex) {
            // The wrapper's message is the original's toString, which holds the class name as well
            // as the message.
            IllegalArgumentException wrapper = new IllegalArgumentException(ex.toString());
            chainCause(wrapper, ex);
            throw wrapper;
        }
    }

    /**
     * Applies one numbered option with its arguments.
     */
    private void runCommand(int option, String[] args, int argCount) {
        int value = 0;

        // Option 1 replaces the input files, 2 sets byte order, 3 buffer size in KB, 4 detect
        // rows, 5 output format, 6 separator, 7 three output directories, 8 three string options.
        // Any other option does nothing.
        switch (option) {
            case 1:
                // Copies only the first argCount arguments, so argCount must not exceed
                // args.length.
                String[] files = new String[argCount];
                for (int idx = 0; idx < argCount; idx++) {
                    files[idx] = args[idx];
                }
                Config.setInputFiles(files);
                break;

            case 2:
                try {
                    // A non-numeric argument returns at once and leaves Config unchanged, with no
                    // message.
                    value = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    return;
                }
                // Values other than 1 and 2 leave the byte order as it was.
                if (value == 1) {
                    Config.setByteOrder(ByteOrder.LITTLE_ENDIAN);
                }
                if (value == 2) {
                    Config.setByteOrder(ByteOrder.BIG_ENDIAN);
                }
                break;

            case 3:
                try {
                    value = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    return;
                }
                Config.setBufferSizeKb(value);
                break;

            case 4:
                try {
                    value = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    return;
                }
                Config.setDetectRows(value);
                break;

            case 5:
                try {
                    value = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    return;
                }
                if (value == 1) {
                    Config.setOutputFormat("sqlldr");
                }
                if (value == 2) {
                    Config.setOutputFormat("sql");
                }
                break;

            case 6:
                try {
                    value = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    return;
                }
                // The number is a character code: 44 sets ',' and 9 sets a tab.
                Config.setSeparator((char) value);
                break;

            case 7:
                // Only the first three comma-separated parts are read, as in "a,b,c".
                String[] dirs = Util.splitString(args[0], ',');
                Config.setOutputDirectory(dirs[0], dirs[1], dirs[2]);
                break;

            case 8:
                String[] charsets = Util.splitString(args[0], ',');
                // These values are upper-cased here, while the set cs command stores them as
                // typed.
                Config.setStringOption(1, charsets[0].toUpperCase());
                Config.setStringOption(2, charsets[1].toUpperCase());
                Config.setStringOption(3, charsets[2].toUpperCase());
                break;

            default:
                return;
        }
    }

    /**
     * Show command line shell.
     */
    private void runShell() {
        // The log is opened before anything is read, so commands can write to it.
        Util.openLog();
        System.out.println("");
        System.out.println("FYDul: Release v1.0.1");
        System.out.println("");
        System.out.println("Copyright (c) 2006, 2013, Snowfox, www.toolsite.example. All rights reserved.");
        // Config.skipEmpty only decides whether this notice line is printed here.
        if (Config.skipEmpty == true) {
            System.out.println("Trail Version, limited to recover 1000 rows only.");
        }
        System.out.println("");
        System.out.print("FYDul CMD>");
        while (true) {
            // An empty array means the input has ended or a read failed, and runShell then returns
            // normally to main.
            String[] strings = readInputLine();
            if (strings.length == 0) {
                return;
            }
            for (int idx = 0; idx < strings.length; idx++) {
                executeCommand(strings[idx]);
            }
            // The prompt is printed again after every line, whether or not the command was valid.
            System.out.print("FYDul CMD>");
        }
    }

    /**
     * Split command line on spaces; a '|' inside a word becomes a space.
     * @param str : The string for splitting.
     * @return : words.
     */
    private String[] splitCommand(String str) {
        // Splits on runs of spaces, so "set  df a" gives set, df, a. The '|' swap happens after
        // the split, so "my|file.dbf" stays one word, "my file.dbf". A blank line gives one empty
        // word, which executeCommand rejects.
        Pattern pattern = Pattern.compile("[ ]+");
        String[] result = pattern.split(str);
        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = result[idx].replace('|', ' ');
        }
        return result;
    }

    private String[] readInputLine() {
        // Only one line is read per call, so the result has 0 or 1 element. The line is trimmed.
        // The 100-slot array is a staging area that gets copied to the exact size.
        String[] result = new String[100];
        int resultIdx = 0;
        try {
            String line = bufferReader.readLine();
            if (line != null) {
                result[resultIdx] = line.trim();
                resultIdx++;
            }
        } catch (IOException ex) {
            System.out.println("failed!");
            System.out.println(ex.getMessage());
        }
        String[] output = new String[resultIdx];
        for (int idx = 0; idx < resultIdx; idx++) {
            output[idx] = result[idx];
        }
        return output;
    }

    /**
     * Keeps asking until it gets an answer. End of input, a blank line, N or No give false; Y or
     * Yes give true. Anything else prints a hint and reads again.
     */
    private boolean confirmPrompt() {
        while (true) {
            String[] strs = readInputLine();
            if (strs.length == 0 || strs[0].equalsIgnoreCase("") || strs[0].equalsIgnoreCase("No") || strs[0].equalsIgnoreCase("N")) {
                return false;
            }
            if (strs[0].equalsIgnoreCase("Yes") || strs[0].equalsIgnoreCase("Y")) {
                return true;
            }
            System.out.println("");
            System.out.print("Please input Y(es) or N(o)! >");
        }
    }

    /**
     * Returns true once a command word is recognised, even when its argument was then rejected. It
     * returns false for a blank line or an unknown command, and runShell ignores the result.
     */
    private boolean executeCommand(String commandline) {
        String[] inputs = splitCommand(commandline.trim());
        if (inputs == null || inputs.length == 0 || inputs[0].equalsIgnoreCase("")) {
            return false;
        }
        // Help and version match only when they are the single word, so "help x" falls through to
        // the invalid-command message.
        if ((inputs[0].equalsIgnoreCase("H") || inputs[0].equalsIgnoreCase("Help")) && inputs.length == 1) {
            System.out.println("");
            System.out.println("Command Set:");
            System.out.println(" H(elp)                : get help inform;");
            System.out.println(" V(ersion)             : show version of FYDul;");
            System.out.println(" E(xit)                : exit stress process;");
            return true;
        }
        if (inputs.length == 1 && (inputs[0].equalsIgnoreCase("V") || inputs[0].equalsIgnoreCase("Version"))) {
            System.out.println("");
            System.out.println(Util.banner);
            System.out.println("");
            return true;
        }
        // Every line starting with s or set ends in this block. A wrong sub-option or word count
        // prints ok18~, not the invalid-command message.
        if (inputs[0].equalsIgnoreCase("s") || inputs[0].equalsIgnoreCase("set")) {
            if (inputs.length < 3) {
                System.out.println("");
                System.out.println("ok1~");
                System.out.println("");
                return true;
            }
            // setBufferSizeKb's boolean picks the reply: false prints ok2~ and true prints ok3!.
            // Non-numeric input prints ok4~.
            if (inputs.length == 3 && (inputs[1].equalsIgnoreCase("bs") || inputs[1].equalsIgnoreCase("blocksize"))) {
                try {
                    if (Config.setBufferSizeKb(Integer.parseInt(inputs[2])) == false) {
                        System.out.println("");
                        System.out.println("ok2~");
                        System.out.println("");
                        return true;
                    }
                    System.out.println("");
                    System.out.println("ok3!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok4~");
                    System.out.println("");
                    return true;
                }
            }
            if (inputs.length == 3 && (inputs[1].equalsIgnoreCase("dn") || inputs[1].equalsIgnoreCase("detectrecordnumber"))) {
                try {
                    Config.setDetectRows(Integer.parseInt(inputs[2]));
                    System.out.println("");
                    System.out.println("ok5!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok6~");
                    System.out.println("");
                    return true;
                }
            }
            if (inputs.length == 3 && (inputs[1].equalsIgnoreCase("bn") || inputs[1].equalsIgnoreCase("detectblocknumber"))) {
                try {
                    Config.setDetectBlocks(Integer.parseInt(inputs[2]));
                    System.out.println("");
                    System.out.println("ok15!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok16~");
                    System.out.println("");
                    return true;
                }
            }
            if (inputs.length == 3 && (inputs[1].equalsIgnoreCase("dm") || inputs[1].equalsIgnoreCase("dulmode"))) {
                try {
                    // Raw mode is set true only for r or raw; any other word, such as "n", sets it
                    // false.
                    Config.setRawMode((inputs[2].equalsIgnoreCase("r") || inputs[2].equalsIgnoreCase("raw")));
                    System.out.println("");
                    System.out.println("ok25!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok26~");
                    System.out.println("");
                    return true;
                }
            }
            // Every word after "df" becomes a file and replaces the whole list: "set df a.dbf
            // b.dbf" gives [a.dbf, b.dbf]. The add command appends instead.
            if (inputs.length >= 3 && (inputs[1].equalsIgnoreCase("df") || inputs[1].equalsIgnoreCase("datafiles"))) {
                String[] datafile = new String[inputs.length - 2];
                for (int idx = 0; idx < inputs.length - 2; idx++) {
                    datafile[idx] = inputs[idx + 2];
                }
                Config.setInputFiles(datafile);
                System.out.println("");
                System.out.println("ok7!");
                System.out.println("");
                return true;
            }
            // Needs exactly three values, stored as typed into string options 1, 2 and 3.
            if (inputs.length == 5 && (inputs[1].equalsIgnoreCase("cs") || inputs[1].equalsIgnoreCase("CharacterSet"))) {
                try {
                    for (int idx = 0; idx < inputs.length - 2; idx++) {
                        Config.setStringOption(idx + 1, inputs[idx + 2]);
                    }
                    System.out.println("");
                    System.out.println("ok8!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok9~");
                    System.out.println("");
                    return true;
                }
            }
            // 1 selects little-endian and 2 big-endian. Other numbers leave the order unchanged
            // but still print ok10!.
            if (inputs.length == 3 && (inputs[1].equalsIgnoreCase("bo") || inputs[1].equalsIgnoreCase("BytesOrder"))) {
                try {
                    switch (Integer.parseInt(inputs[2])) {
                        case 1:
                            Config.setByteOrder(ByteOrder.LITTLE_ENDIAN);
                            break;
                        case 2:
                            Config.setByteOrder(ByteOrder.BIG_ENDIAN);
                            break;
                    }
                    System.out.println("");
                    System.out.println("ok10!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok11~");
                    System.out.println("");
                    return true;
                }
            }
            if (inputs.length == 3 && (inputs[1].equalsIgnoreCase("sp") || inputs[1].equalsIgnoreCase("spliter"))) {
                try {
                    // Takes a character code, so "set sp 44" makes ',' the separator.
                    Config.setSeparator((char) Integer.parseInt(inputs[2]));
                    System.out.println("");
                    System.out.println("ok12!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok13~");
                    System.out.println("");
                    return true;
                }
            }
            // 1 selects sqlldr and 2 sql. Other numbers leave the format unchanged but still print
            // ok14!.
            if (inputs.length == 3 && (inputs[1].equalsIgnoreCase("om") || inputs[1].equalsIgnoreCase("outputmode"))) {
                try {
                    switch (Integer.parseInt(inputs[2])) {
                        case 1:
                            Config.setOutputFormat("sqlldr");
                            break;
                        case 2:
                            Config.setOutputFormat("sql");
                            break;
                    }
                    System.out.println("");
                    System.out.println("ok14!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok15~");
                    System.out.println("");
                    return true;
                }
            }
            // Needs exactly three directory words after od.
            if (inputs.length == 5 && (inputs[1].equalsIgnoreCase("od") || inputs[1].equalsIgnoreCase("OutputDirectory"))) {
                try {
                    Config.setOutputDirectory(inputs[2], inputs[3], inputs[4]);
                    System.out.println("");
                    System.out.println("ok16!");
                    System.out.println("");
                    return true;
                } catch (NumberFormatException ex) {
                    System.out.println("");
                    System.out.println("ok17~");
                    System.out.println("");
                    return true;
                }
            }
            System.out.println("");
            System.out.println("ok18~");
            System.out.println("");
            return true;
        }

        if (inputs.length == 1 && inputs[0].equalsIgnoreCase("show")) {
            processor.showSettings();
            System.out.println("");
            System.out.println("ok26!");
            System.out.println("");
            return true;
        }

        // The second word is not read; files start at the third and are appended to the current
        // list. "add df x.dbf" appends x.dbf.
        if (inputs.length >= 3 && (inputs[0].equalsIgnoreCase("a") || inputs[0].equalsIgnoreCase("add"))) {
            String[] datafile = new String[inputs.length - 2];
            for (int idx = 0; idx < inputs.length - 2; idx++) {
                datafile[idx] = inputs[idx + 2];
            }
            Config.appendInputFiles(datafile);
            System.out.println("");
            System.out.println("ok21!");
            System.out.println("");
            return true;
        }

        if (inputs.length == 5 && (inputs[0].equalsIgnoreCase("ac") || inputs[0].equalsIgnoreCase("altercolumn"))) {
            processor.alterColumn(inputs[1], inputs[2], inputs[3], inputs[4]);
            System.out.println("");
            System.out.println("ok22!");
            System.out.println("");
            return true;
        }

        // Words from the fifth onward are passed one at a time with their offset, and the fourth
        // word is not read: "at a b c x y" calls alterTable(a, b, 0, x) and then alterTable(a, b,
        // 1, y).
        if (inputs.length >= 4 && (inputs[0].equalsIgnoreCase("at") || inputs[0].equalsIgnoreCase("altertable"))) {
            for (int idx = 0; idx < inputs.length - 4; idx++) {
                processor.alterTable(inputs[1], inputs[2], idx, inputs[4 + idx]);
            }
            System.out.println("");
            System.out.println("ok23!");
            System.out.println("");
            return true;
        }

        if (commandline.equalsIgnoreCase("I Love snowfox")) {
            System.out.println("");
            System.out.println("Snowfox love you, too!");
            System.out.println("");

            return true;
        }

        if (inputs.length == 1 && (inputs[0].equalsIgnoreCase("pp") || inputs[0].equalsIgnoreCase("preprocess"))) {
            // Passes the current Config values to the processor, then runs preprocess,
            // loadAttributes and finishPreProcess in that order. lobThreshold and sampleSize are
            // used as indexes into Util.labels.
            processor.configure(Config.fileCount, Config.inputFiles, Config.bufferSize, Config.detectRows, Util.logWriter, Util.labels[Config.lobThreshold], Util.labels[Config.sampleSize]);
            processor.preprocess();
            System.out.println("Pre Process completed!");
            processor.loadAttributes();
            System.out.println("Got atrributes!");
            processor.finishPreProcess();
            return true;
        }

        // With no argument it covers every table; with one it resolves that name first. Any other
        // word count does nothing but still counts as handled.
        if (inputs.length >= 1 && (inputs[0].equalsIgnoreCase("gi") || inputs[0].equalsIgnoreCase("generateIndexScripts"))) {
            if (inputs.length == 1) {
                processor.generateAllIndexScripts();
            }
            if (inputs.length == 2) {
                processor.generateIndexScripts(processor.resolveTable(inputs[1]));
            }
            return true;
        }

        if (inputs.length >= 1 && (inputs[0].equalsIgnoreCase("gs") || inputs[0].equalsIgnoreCase("generateSourceCode"))) {
            if (inputs.length == 1) {
                // An empty string is passed when no argument is given.
                processor.generateSourceCode("");
            }
            if (inputs.length == 2) {
                processor.generateSourceCode(inputs[1]);
            }
            return true;
        }

        // One word extracts every table, and exactly three words pass both arguments to dulTable
        // with false. Other word counts do nothing but still count as handled.
        if (inputs.length >= 1 && (inputs[0].equalsIgnoreCase("dt") || inputs[0].equalsIgnoreCase("DulTable"))) {
            if (inputs.length == 1) {
                System.out.println("Dul all tables!");
                processor.dulAllTables();
            }
            if (inputs.length == 3) {
                processor.dulTable(inputs[1], inputs[2], false);
            }
            return true;
        }

        if (inputs.length == 2 && (inputs[0].equalsIgnoreCase("ds") || inputs[0].equalsIgnoreCase("DulSchema"))) {
            processor.dulSchema(inputs[1]);
            return true;
        }
        // Matched only as the first word with one number. "set df" was already taken by the set
        // block.
        if (inputs.length == 2 && (inputs[0].equalsIgnoreCase("df") || inputs[0].equalsIgnoreCase("dulFile"))) {
            try {
                processor.dulFile(Integer.parseInt(inputs[1]));
            } catch (NumberFormatException ex) {
                System.out.println("");
                System.out.println("ok20~");
                System.out.println("");
            }
            return true;
        }

        if (inputs.length == 3 && (inputs[0].equalsIgnoreCase("dp") || inputs[0].equalsIgnoreCase("dumpBlock"))) {
            int fileid = 0;
            int blockid = 0;
            try {
                // Both numbers are parsed before anything runs, so a bad second number means no
                // dump. ok19! prints before dumpBlock runs.
                fileid = Integer.parseInt(inputs[1]);
                blockid = Integer.parseInt(inputs[2]);
                System.out.println("");
                System.out.println("ok19!");
                System.out.println("");
            } catch (NumberFormatException ex) {
                System.out.println("");
                System.out.println("ok20~");
                System.out.println("");
                return true;
            }

            processor.dumpBlock(fileid, blockid);
            return true;
        }

        // Alone, or with f and no number, it lists everything; "f n" lists file n. u, s, user or
        // schema list users, or the schema named in the third word; t lists tables. An unknown
        // sub-option prints nothing.
        if (inputs.length >= 1 && (inputs[0].equalsIgnoreCase("ls") || inputs[0].equalsIgnoreCase("list"))) {
            if (inputs.length == 1) {
                processor.listAll();
            } else if (inputs[1].equalsIgnoreCase("f") || inputs[1].equalsIgnoreCase("file")) {
                if (inputs.length == 2) {
                    processor.listAll();
                } else {
                    try {
                        processor.listFile(Integer.parseInt(inputs[2]));
                    } catch (NumberFormatException ex) {
                        System.out.println("");
                        System.out.println("ok20~");
                        System.out.println("");
                    }
                }
            } else if (inputs[1].equalsIgnoreCase("u") || inputs[1].equalsIgnoreCase("s") || inputs[1].equalsIgnoreCase("user") || inputs[1].equalsIgnoreCase("schema")) {
                if (inputs.length == 2) {
                    processor.listUsers();
                } else {
                    processor.listSchema(inputs[2]);
                }
            } else if (inputs[1].equalsIgnoreCase("t") || inputs[1].equalsIgnoreCase("table")) {
                processor.listTables();
            }
            return true;
        }

        if (inputs.length == 1 && (inputs[0].equalsIgnoreCase("Exit") || inputs[0].equalsIgnoreCase("E"))) {
            System.out.println("");
            System.out.println("Good bye!");
            // Ends the JVM here, so the shell loop never gets control back.
            System.exit(0);
            System.out.println("");
            return true;
        }

        // Reached only when no command matched; the whole original line is echoed back.
        System.out.println("");
        System.out.println(commandline + " is not a valid command. Please type HELP to get help inform.");
        System.out.println("");
        return false;
    }
}
