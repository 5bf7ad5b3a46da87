/*
 * Callback that receives a NetworkStorage once it is ready.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface NetworkStorageCallback {

    void onStorageReady(NetworkStorage networkStorage);
}
