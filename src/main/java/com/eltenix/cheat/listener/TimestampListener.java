/*
 * Callback that is handed a single long timestamp value.
 */
package com.eltenix.cheat.listener;

public interface TimestampListener {
    void onTimestamp(long timestamp);
}
