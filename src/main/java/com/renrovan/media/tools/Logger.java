package com.renrovan.media.tools;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logging front end over android.util.Log. The first argument of every method names the
 * source: a String is used as it is, any other object gives its class's simple name.
 */
public class Logger {

    /**
     * Crash reporting switch (preference "acra.enable"), copied here at start. Nothing in Logger
     * sends reports; it is kept for the code that does.
     */
    public static boolean SEND_LOG;

    /**
     * When set, every logged line (debug ones too) is also appended to the log file, once
     * GlobalErrorHandler has been installed and has set that file.
     */
    public static boolean WRITE_TO_FILE;

    /**
     * Debug lines reach logcat only when set (a debuggable build).
     */
    public static boolean DEBUG;

    /**
     * Set by GlobalErrorHandler, which has the Context the path needs; null until then, and then
     * nothing is written to a file.
     */
    static File sLogFile;

    public static void debug(Object tag, String message) {
        String t = getTag(tag);
        if (DEBUG)
            Log.d(t, String.valueOf(message));
        writeToFile("D", t, message, null);
    }

    public static void debug(Object tag, Throwable ex) {
        String t = getTag(tag);
        if (DEBUG)
            Log.d(t, String.valueOf(ex), ex);
        writeToFile("D", t, null, ex);
    }

    public static void warning(Object tag, String message) {
        String t = getTag(tag);
        Log.w(t, String.valueOf(message));
        writeToFile("W", t, message, null);
    }

    public static void error(Object tag, String message) {
        String t = getTag(tag);
        Log.e(t, String.valueOf(message));
        writeToFile("E", t, message, null);
    }

    public static void error(Object tag, Throwable ex) {
        String t = getTag(tag);
        Log.e(t, String.valueOf(ex), ex);
        writeToFile("E", t, null, ex);
    }

    /**
     * "MainActivity" for a MainActivity, "MainActivity$1" for an anonymous class inside it.
     */
    private static String getTag(Object tag) {
        if (tag == null)
            return "null";
        if (tag instanceof String)
            return (String) tag;
        Class<?> cls = tag.getClass();
        String name = cls.getSimpleName();
        if (name.length() == 0) {
            name = cls.getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return name;
    }

    /**
     * One line per call: "2024-01-31 12:00:00.000 E/Tag: message", followed by the stack trace
     * when there is one. Write errors are dropped, so logging never fails the caller.
     */
    private static synchronized void writeToFile(String level, String tag, String message, Throwable ex) {
        File file = sLogFile;
        if (!WRITE_TO_FILE || file == null)
            return;
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ");
        if (ex == null) {
            line.append(message).append('\n');
        } else {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        Writer writer = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(line.toString());
        } catch (IOException ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
