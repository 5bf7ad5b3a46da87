package com.eltenix.analytics.external

/**
 * Level of a log line of the messaging module.
 */
enum class DTDLogLevel {
    /**
     * Declared from the most detailed level to the most severe.
     */
    Debug,
    Info,
    Warning,
    Error
}
