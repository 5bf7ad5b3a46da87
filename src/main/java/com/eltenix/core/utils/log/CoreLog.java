/*
 * Routes SDK log messages to logcat, filtered by a process-wide level, and mirrors every i, d and
 * e message to an optional listener whatever the level. logLevel starts at No, which no switch
 * case matches, so logcat stays silent until setLogLevel or setLogEnabled is called.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CoreLog {

    public static final String TAG = "ElteNix";
    public static final String TRACKING_DISABLED = "Tracking was disabled for this device";

    public interface LogListener {
        void onLogEvent(String message, LogLevel logLevel);
    }

    private static LogLevel logLevel;
    // Single listener; setting a new one replaces the old, and null turns mirroring off.
    private static LogListener debugListener;

    static {
        logLevel = LogLevel.No;
        debugListener = null;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
    public static void setLogEnabled(boolean enabled) {
        // Verbose appears in every switch, so enabling turns on both info and error output.
        if (enabled)
            logLevel = LogLevel.Verbose;
        else
            logLevel = LogLevel.No;
    }

    public static void i(String tag, String message) {
        // Info output is written only at Verbose, Debug or Info, so Warn and Error suppress it. A
        // null message becomes an empty string for logcat, but the listener gets the original
        // value.
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
                Log.i(tag, message == null ? "" : message);
                break;
        }

        if (debugListener != null)
            debugListener.onLogEvent(message, LogLevel.Info);
    }

    public static void i(String tag, String message, Exception e) {
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
                Log.i(tag, message == null ? "" : message, e);
                break;
        }

        if (debugListener != null)
            debugListener.onLogEvent(message, LogLevel.Info);
    }

    // Debug messages only go to the listener, never to logcat
    public static void d(String tag, String message) {
        if (debugListener != null)
            debugListener.onLogEvent(message, LogLevel.Debug);
    }

    public static void e(String tag, String message) {
        // Error output is written at any of the five listed levels.
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
            case Warn:
            case Error:
                Log.e(tag, message == null ? "" : message);
                break;
        }
        if (debugListener != null)
            debugListener.onLogEvent(message, LogLevel.Error);
    }

    public static void e(String tag, String message, Exception e) {
        switch (logLevel) {
            case Verbose:
            case Debug:
            case Info:
            case Warn:
            case Error:
                // The stack trace also goes to standard error before the logcat entry carrying the
                // exception.
                e.printStackTrace();
                Log.e(tag, message == null ? "" : message, e);
                break;
        }
        if (debugListener != null)
            debugListener.onLogEvent(message, LogLevel.Error);
    }

    public static void notInitializedMessage() {
        i(TAG, "Initialize SDK first");
    }

    public static void setDebugEvent(LogListener listener) {
        debugListener = listener;
    }
}
