package com.eltenix.core.logic.startup;

import android.content.Context;

import com.eltenix.core.logic.LegacyDataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UserStorageManager;
import com.eltenix.core.utils.AndroidUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;

/**
 * Holds the init keys, context and the two storages; it counts as configured only once both
 * storages are set.
 */
public class SdkConfig {
    private String applicationKey;
    private String secretKey;
    private final Context context;
    private UserStorageManager usersStorage;
    private NetworkStorage networkStorage;

    /**
     * build() returns the same instance the builder mutates, so calling a setter after build
     * changes the built config.
     */
    public static class Builder {
        private SdkConfig config;
        public Builder(Context context) {
            config = new SdkConfig(context);
        }

        public Builder withApplicationKey(String applicationKey) {
            config.applicationKey = applicationKey;
            return this;
        }

        public Builder withSecretKey(String secretKey) {
            config.secretKey = secretKey;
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
     * A configured config is exactly what InitValidator rejects, which stops a second
     * initialization.
     */
    public boolean isConfigured() {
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

    public UserStorageManager getUsersStorage() {
        return usersStorage;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    // Initialization
    public void initStorage() {
        // Stored user data is sent only when both storages are present; otherwise the call does
        // nothing.
        if (isConfigured()) {
            usersStorage.sendStoredData(context, networkStorage);
        }
    }

    public int getFlushInterval() {
        // Falls back to 10 when the network storage is not loaded yet.
        return networkStorage != null ? networkStorage.getFlushInterval() : 10;
    }

    public String getUserId() {
        return usersStorage != null ? usersStorage.getActiveUserId() : null;
    }

    /**
     * Needs loadUsersStorage to have run first, because usersStorage is dereferenced without a
     * null check.
     */
    public void initUsers() {
        // init user id
        if (usersStorage.getUserCount() == 0)
            usersStorage.setActiveUserId("");
        else
            usersStorage.refreshUserInfo();

        // reset active user info
        usersStorage.resetActiveUserSession();

        // The advertising id migration runs before the first launch check, so a new install is
        // flagged on top of the migrated state.
        usersStorage.migrateToAdvertisingId();
        if (AndroidUtils.isFirstLaunch(context)) usersStorage.setNewInstall(true);
    }

    public void loadUsersStorage() {
        // Migration runs right after loading because it writes into usersStorage.
        this.usersStorage = IOUtils.loadStorage(context, UserStorageManager.class, "UsersStorages", true);
        migrateLegacyData();
    }

    /**
     * Either save failing skips whatever comes after it and is only logged at debug level; the
     * network storage is always written first.
     */
    public void saveStorages() {
        try {
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.NETWORK_FILE_NAME, true);
            IOUtils.saveStorage(context, usersStorage, "UsersStorages", true);
        } catch (Exception ex) {
            CoreLog.d("ElteNix", ex.getMessage());
        }
    }

    // Moves data from the old single-user storage files into the users storage
    private void migrateLegacyData() {
        // Runs only while the legacy file exists, and deletes that file at the end so the
        // migration happens once.
        if (IOUtils.isStorageExist(context, LegacyDataStorage.LEGACY_FILE_NAME)) {
            LegacyDataStorage dataStorage = IOUtils.loadDataStorage(context);
            MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, "MetricsStorage", true);
            String userId = dataStorage.getUserId();

            // The metrics are tagged with the legacy user id before both storages are filed under
            // that id.
            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            usersStorage.putDataStorage(userId, dataStorage);
            usersStorage.putMetricsStorage(userId, metricsStorage);
            usersStorage.updateLevel(dataStorage.getLevelData());
            usersStorage.setUdids(dataStorage.getUdids());

            // Both legacy files are deleted only after their data is in usersStorage, so a failure
            // part way through leaves them for the next load.
            IOUtils.deleteStorage(context, LegacyDataStorage.LEGACY_FILE_NAME);
            IOUtils.deleteStorage(context, "MetricsStorage");
        }
    }
}
