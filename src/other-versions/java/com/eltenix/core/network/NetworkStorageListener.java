/*
 * Callback that is handed a NetworkStorage instance when one is delivered.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface NetworkStorageListener {
    void onNetworkStorage(NetworkStorage networkStorage);
}
