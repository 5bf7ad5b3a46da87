package com.eltenix.core.utils.log;

/**
 * How much the SDK writes to logcat, from nothing to everything.
 */
public enum LogLevel {
    /**
     * No turns logging off, and each later constant adds more detail.
     */
    No,
    Error,
    Warn,
    Info,
    Debug,
    Verbose
}
