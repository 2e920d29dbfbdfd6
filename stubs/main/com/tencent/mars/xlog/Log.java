// Stand-in for Tencent Mars xlog's Log, which no registry serves: each message at or above the
// appender's level goes to a plain-text file <logDir>/<prefix>_<yyyyMMdd>.xlog.txt, and to the
// console while that is on. Writes are buffered until appenderFlush / appenderFlushSync.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Log {
    private static final String[] LEVELS = {"V", "D", "I", "W", "E", "F"};
    private static final Map<String, LogInstance> instances = new ConcurrentHashMap<>();
    private static LogInstance defaultAppender;
    private static boolean consoleOpen;
    private static Xlog logImp;

    public static class LogInstance {
        private final int level;
        private final File dir;
        private final String prefix;
        private boolean console;
        private Writer writer;
        private String day = "";

        LogInstance(int level, String logDir, String prefix) {
            this.level = level;
            this.dir = new File(logDir);
            this.prefix = prefix;
        }

        private synchronized void write(int msgLevel, String tag, String msg) {
            if (msgLevel < level) return;
            Date now = new Date();
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " "
                    + LEVELS[msgLevel] + "/" + tag + ": " + msg;
            if (console) System.out.println("[" + prefix + "] " + line);
            try {
                String today = new SimpleDateFormat("yyyyMMdd").format(now);
                if (writer == null || !today.equals(day)) {
                    if (writer != null) writer.close();
                    dir.mkdirs();
                    writer = new FileWriter(new File(dir, prefix + "_" + today + ".xlog.txt"), true);
                    day = today;
                }
                writer.write(line + "\n");
            } catch (IOException e) {
                System.err.println("xlog: " + e);
            }
        }

        public void v(String tag, String msg) { write(0, tag, msg); }
        public void d(String tag, String msg) { write(1, tag, msg); }
        public void i(String tag, String msg) { write(2, tag, msg); }
        public void w(String tag, String msg) { write(3, tag, msg); }
        public void e(String tag, String msg) { write(4, tag, msg); }

        public void setConsoleLogOpen(boolean open) { console = open; }

        public synchronized void appenderFlushSync() {
            try {
                if (writer != null) writer.flush();
            } catch (IOException e) {
                System.err.println("xlog: " + e);
            }
        }
    }

    /**
     * In this stub the implementation is only stored and never called, unlike Mars xlog, whose Log
     * hands each message and appender call to it.
     */
    public static void setLogImp(Xlog imp) { logImp = imp; }

    public static void setConsoleLogOpen(boolean open) {
        consoleOpen = open;
        if (defaultAppender != null) defaultAppender.setConsoleLogOpen(open);
    }

    /**
     * In this stub the mode, cacheDir and cacheDays arguments are ignored and no cache is kept,
     * unlike Mars xlog, which uses them to choose its write mode and to cache logs in cacheDir.
     */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String prefix, int cacheDays) {
        defaultAppender = new LogInstance(level, logDir, prefix);
        defaultAppender.setConsoleLogOpen(consoleOpen);
    }

    public static void appenderFlush() {
        if (defaultAppender != null) defaultAppender.appenderFlushSync();
    }

    public static void d(String tag, String msg) {
        if (defaultAppender != null) defaultAppender.d(tag, msg);
        else if (consoleOpen) System.out.println("D/" + tag + ": " + msg);
    }

    public static LogInstance openLogInstance(int level, int mode, String cacheDir, String logDir, String prefix, int cacheDays) {
        LogInstance instance = new LogInstance(level, logDir, prefix);
        instances.put(prefix, instance);
        return instance;
    }

    public static LogInstance getLogInstance(String prefix) { return instances.get(prefix); }
}
