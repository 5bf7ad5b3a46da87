package com.eltenix.core.utils;

/**
 * Receives the resolved device id and the previous one (null when there is none).
 */
public interface IdsCallback {
    /**
     * Implementations must accept a null previousIds when there was no earlier id.
     */
    void onIdsResolved(String ids, String previousIds);
}
