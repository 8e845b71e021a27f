package com.dorbero.foregroundservice;

/**
 * Output formats of the logcat tool, by the name that logcat takes.
 */
public enum LogOutputFormat {
    THREADTIME("threadtime");

    private final String outputFormat;

    LogOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getOutputFormat() {
        return outputFormat;
    }
}
