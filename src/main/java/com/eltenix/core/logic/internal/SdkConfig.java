package com.eltenix.core.logic.internal;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallMarker;
import com.eltenix.core.utils.log.CoreLog;

/**
 * Holds the init keys, context and the two storages; it counts as configured only once both
 * storages are set.
 */
public class SdkConfig {
    private String applicationKey;
    private String secretKey;
    private final Context context;
    private UsersStorages usersStorage;
    private NetworkStorage networkStorage;
    private String userId;
    private int level;

    /**
     * build() returns the same instance the builder mutates, so calling a setter after build
     * changes the built config.
     */
    public static class SdkConfigBuilder {
        private SdkConfig config;
        public SdkConfigBuilder(Context context) {
            config = new SdkConfig(context);
        }

        public SdkConfigBuilder setApplicationKey(String applicationKey) {
            config.applicationKey = applicationKey;
            return this;
        }

        public SdkConfigBuilder setSecretKey(String secretKey) {
            config.secretKey = secretKey;
            return this;
        }

        public SdkConfigBuilder setUserId(String userId) {
            config.userId = userId;
            return this;
        }

        public SdkConfigBuilder setLevel(int level) {
            config.level = level;
            return this;
        }

        public SdkConfig build() {
            return config;
        }
    }

    private SdkConfig(Context context) {
        this.context = context;
    }

    // Public setters
    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    /**
     * A configured config is exactly what SdkInitValidator rejects, which stops a second
     * initialization.
     */
    public boolean isInitialized() {
        return usersStorage != null && networkStorage != null;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    public UsersStorages getUsersStorages() {
        return usersStorage;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    // Initialization
    public void sendData() {
        // Stored user data is sent only when both storages are present; otherwise the call does
        // nothing.
        if (isInitialized()) {
            usersStorage.sendMetrics(context, networkStorage);
        }
    }

    public int getMaxBufferSize() {
        // Falls back to 10 when the network storage is not loaded yet.
        return networkStorage != null ? networkStorage.getSendCount() : 10;
    }

    public String getUdid() {
        return usersStorage != null ? usersStorage.getActiveUserId() : null;
    }

    public boolean isTrackingAvailable() {
        return usersStorage.isTrackingAvailable();
    }

    public void setTrackingAvailable(boolean available) {
        usersStorage.setTrackingAvailable(available);
    }

    public void load() {
        // Migration runs right after loading because it writes into usersStorage.
        this.usersStorage = IOUtils.loadStorage(context, UsersStorages.class, UsersStorages.NAME, true);
        migrateLegacyData();
    }

    /**
     * Needs load to have run first. Makes the user given to the builder (or the stored one, or the
     * anonymous one) active; the builder's user and level are applied once, so a later network
     * storage does not switch back to them.
     */
    public void applyNetworkStorage() {
        // init user id
        if (userId == null && usersStorage.getUsersCount() == 0)
            usersStorage.setActiveUserId("");
        else
            usersStorage.setActiveUserId(userId);
        usersStorage.updateCurrentLevel(level);
        userId = null;
        level = 0;

        // Progressions left open by an earlier run are dropped.
        usersStorage.clearNotClosedProgression();

        if (InstallMarker.checkNewInstall(context)) usersStorage.setNewInstall(true);
    }

    /**
     * IOUtils logs a failed save itself, so the users storage is written even when the network
     * storage could not be; the network storage is always written first.
     */
    public void save() {
        try {
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
            IOUtils.saveStorage(context, usersStorage, UsersStorages.NAME, true);
        } catch (Exception ex) {
            CoreLog.d("ElteNix", ex.getMessage());
        }
    }

    // Moves data from the old single-user storage files into the users storage
    private void migrateLegacyData() {
        // Runs only while the legacy file exists, and deletes that file at the end so the
        // migration happens once.
        if (IOUtils.isStorageExist(context, DataStorage.NAME)) {
            DataStorage dataStorage = IOUtils.loadStorage(context, DataStorage.class, DataStorage.NAME, true);
            MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, MetricsStorage.NAME, true);
            String userId = dataStorage.getUserId();

            // The metrics are tagged with the legacy user id before both storages are filed under
            // that id; the filed DataStorage keeps the user's level, as UsersStorages reads it.
            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            usersStorage.putDataStorage(userId, dataStorage);
            usersStorage.putMetricsStorage(userId, metricsStorage);
            usersStorage.setSavedUdids(dataStorage.getSavedUdids());

            // Both legacy files are deleted only after their data is in usersStorage, so a failure
            // part way through leaves them for the next load.
            IOUtils.deleteStorage(context, DataStorage.NAME);
            IOUtils.deleteStorage(context, MetricsStorage.NAME);
        }
    }
}
