package com.eltenix.cheat.consts;

/**
 * The device clock against the server's: in step, moved forward or moved back.
 */
public enum TimeStatus {
    /**
     * Valid means within an hour either way, as TimeChecker measures.
     */
    Valid,
    Forward,
    Rewind
}
