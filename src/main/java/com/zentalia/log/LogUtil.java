/*
 * Static logger that sends each message to logcat and, through the synchronized write, appends a
 * timestamped line to the daily file named by getLogFile. One writer stays open on the current
 * file and is reopened after release or when the day's file name changes. The active LogConfig
 * governs both outputs: disabling logging silences logcat and the file alike.
 */
package com.zentalia.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logcat output, and when the config saves to file, one line per call appended to
 * {logPath}/log_yyyyMMdd.txt.
 */
public class LogUtil {
    private static LogConfig sConfig = LogConfig.getInstance();
    private static Writer sWriter;
    private static File sLogFile;

    /**
     * Closes any open writer before swapping the config, so the next write opens a file under the
     * new settings.
     */
    public static synchronized void init(Context context, LogConfig config) {
        release();
        sConfig = config;
    }

    public static void log(String tag, String msg) {
        // String.valueOf hands logcat the text null instead of a null message.
        if (sConfig.isLogEnabled()) Log.v(tag, String.valueOf(msg));
        write("V", tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (sConfig.isLogEnabled()) Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        if (sConfig.isLogEnabled()) Log.i(tag, String.valueOf(msg));
        write("I", tag, msg);
    }

    public static void error(String tag, String msg) {
        if (sConfig.isLogEnabled()) Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    /** The file the lines of today go to, or null when nothing is saved. */
    public static synchronized File getLogFile() {
        // The file is only named here, not created; its name changes with the local day, so lines
        // roll over to a new file at midnight.
        if (!sConfig.isSaveToFile() || sConfig.getLogPath() == null) return null;
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return new File(sConfig.getLogPath(), "log_" + day + ".txt");
    }

    public static synchronized void release() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException ignored) {
            }
        }
        sWriter = null;
        sLogFile = null;
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (!sConfig.isLogEnabled()) return;
        File file = getLogFile();
        if (file == null) return;
        try {
            // Reopens when today's file differs from the open one, for example on the first write
            // after midnight, and opens in append mode so earlier lines of the day are kept.
            if (!file.equals(sLogFile) || sWriter == null) {
                release();
                file.getParentFile().mkdirs();
                sWriter = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                sLogFile = file;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            sWriter.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            // Flushing every line keeps the file complete for readers such as FeedBackRNManager.
            sWriter.flush();
        } catch (IOException e) {
            // Failures go straight to logcat, since routing them through error would try the file
            // again.
            Log.e("LogUtil", "write log file error = " + e.getMessage());
        }
    }
}
