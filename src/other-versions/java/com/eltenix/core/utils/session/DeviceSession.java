/*
 * Holds a device's current and previous ids, a network storage and an ordered list of metrics
 * storages. Besides plain accessors, it can remove the first storage like a queue, merge people
 * data into the first storage, and copy user ids from the last storage to the others. The list
 * must be set before pollFirstStorage, mergeStorages or syncUserIds is called, because each of
 * them reads its size directly.
 */
package com.eltenix.core.utils.session;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

public class DeviceSession {

    private String deviceId;
    private String prevDeviceId;
    private NetworkStorage networkStorage;
    private ArrayList<MetricsStorage> metricsStorages;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPrevDeviceId() {
        return prevDeviceId;
    }

    public void setPrevDeviceId(String devicePrevId) {
        prevDeviceId = devicePrevId;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public ArrayList<MetricsStorage> getMetricsStorages() {
        return metricsStorages;
    }

    public void setMetricsStorages(ArrayList<MetricsStorage> metricsStoragesList) {
        metricsStorages = metricsStoragesList;
    }

    public MetricsStorage pollFirstStorage() {
        // Returns the head of the list after removing it, or null when the list is empty.
        if (metricsStorages.size() > 0) {
            MetricsStorage metricsStorage = metricsStorages.get(0);
            metricsStorages.remove(metricsStorage);
            return metricsStorage;
        }
        return null;
    }

    public void mergeStorages() {
        if (metricsStorages.size() > 1) {
            MetricsStorage firstStorage = metricsStorages.get(0);
            ArrayList<MetricsStorage> toDelete = new ArrayList<>();
            // Every later storage hands its people data to the first. Storages left with size 0
            // are collected and removed after the loop, because removing inside the index loop
            // would shift elements and skip one. With [A, B, C] where only B ends up empty, the
            // list becomes [A, C].
            for (int i = 1; i < metricsStorages.size(); i++) {
                MetricsStorage mergedStorage = metricsStorages.get(i);
                firstStorage.absorbPeopleData(mergedStorage);
                if (mergedStorage.size() == 0) {
                    //removing safely
                    toDelete.add(mergedStorage);
                }
            }
            metricsStorages.removeAll(toDelete);
        }
    }

    public void syncUserIds() {
        if (metricsStorages.size() > 1) {
            // The last storage is the source. With [A, B, C], A and B get C's user id and previous
            // user id. A list of zero or one storage is left unchanged.
            MetricsStorage firstStorage = metricsStorages.get(metricsStorages.size() - 1);
            for (int i = 0; i < metricsStorages.size()-1; i++) {
                MetricsStorage mergedStorage = metricsStorages.get(i);
                mergedStorage.setUserId(firstStorage.getUserId());
                mergedStorage.setPrevUserId(firstStorage.getPrevUserId());
            }
        }
    }
}
