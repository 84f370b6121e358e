/*
 * Mutable logging settings shared through one default instance; LogUtil reads them on every call.
 */
package com.zentalia.log;

public class LogConfig {
    private static final LogConfig INSTANCE = new LogConfig();
    /**
     * Logcat output is on by default, while file saving stays off until saveToFile is set and
     * logPath is not null.
     */
    private boolean logEnabled = true;
    private boolean saveToFile;
    private String logPath;

    public static LogConfig getInstance() {
        return INSTANCE;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public boolean isSaveToFile() {
        return saveToFile;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getLogPath() {
        return logPath;
    }
}
