/*
 * Holds one user's identifiers, network settings and an ordered list of MetricsStorage batches.
 * popFirstStorage consumes the list from the head, mergeEmptyStorages folds the people data of
 * later batches into the first, and propagateUserIds copies the last batch's ids to the others.
 * These three methods require setMetricsStorages to have been called with a non-null list.
 */
package com.eltenix.core.utils.metrics;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

/**
 * Контейнер для хранения данных пользователя
 */
public class UserStorage {

    /*
     * Уникальный идентификатор пользователя
     */
    private String userId;

    /**
     * Уникальный идентификатор пользователя, старый
     */
    private String prevUserId;

    /**
     * Хранилище сетевых параметров
     */
    private NetworkStorage networkStorage;

    /**
     * Метрики пользователя
     */
    private ArrayList<MetricsStorage> metricsStorages;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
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

    public void setMetricsStorages(ArrayList<MetricsStorage> metricsStorages) {
        this.metricsStorages = metricsStorages;
    }

    public MetricsStorage popFirstStorage() {
        // Returns null on an empty list; otherwise the head is removed, so repeated calls walk the
        // list front to back.
        if (metricsStorages.size() > 0) {
            MetricsStorage storage = metricsStorages.get(0);
            metricsStorages.remove(storage);
            return storage;
        } else {
            return null;
        }
    }

    /**
     * Переносит данные людей из остальных хранилищ в первое и удаляет опустевшие хранилища
     */
    public void mergeEmptyStorages() {
        // With zero or one batch there is nothing to merge. Emptied batches are collected and
        // removed after the loop, because removing inside it would shift indices and skip
        // elements. For example, with [A, B, C], where B ends with size 0 and C does not, the list
        // becomes [A, C].
        if (metricsStorages.size() > 1) {
            MetricsStorage firstStorage = this.metricsStorages.get(0);
            ArrayList<MetricsStorage> storagesToDelete = new ArrayList<>();
            for (int i = 1; i < metricsStorages.size(); i++) {
                MetricsStorage currentStorage = metricsStorages.get(i);
                firstStorage.absorbPeopleData(currentStorage);
                if (currentStorage.size() == 0) {
                    storagesToDelete.add(currentStorage);
                }
            }
            metricsStorages.removeAll(storagesToDelete);
        }
    }

    /**
     * Распространить на все хранилища последние версии UserId и PrevUserId
     */
    public void propagateUserIds() {
        // The last batch is the source: with three batches, indices 0 and 1 take the user id and
        // previous user id of index 2, while a single batch or an empty list is left alone.
        if (metricsStorages.size() > 1) {
            MetricsStorage lastStorage = metricsStorages.get(metricsStorages.size() - 1);
            for (int i = 0; i < metricsStorages.size() - 1; i++) {
                MetricsStorage currentStorage = metricsStorages.get(i);
                currentStorage.setUserId(lastStorage.getUserId());
                currentStorage.setPrevUserId(lastStorage.getPrevUserId());
            }
        }

    }
}
