package com.eltenix.core.data.metrics.aggregated.state;

/**
 * State of a progression record: opened by start, the incoming end is Closing, and the record it
 * ends becomes Closed.
 */
public enum ProgressionState {
    Opened,
    /**
     * The merge consumes Closing records and never stores them.
     */
    Closing,
    Closed
}
