/*
 * Keeps one LegacyDataStorage and one MetricsStorage per user id, keyed by the id the caller
 * gives, with "" as the anonymous key, and routes every recorded metric into the pair of the
 * active user. setActiveUserId and renameUser move or create these pairs and then record UserInfo,
 * ApplicationInfo and DeviceInfo metrics through storeMetric, flushing them with SDKClient.
 * storeMetric reads opened event names and completed progressions from the data storage before
 * writing to the metrics storage. sendStoredData swaps the active metrics storage for a fresh one
 * and hands the filled one, with any earlier queued ones, to DataSender. The object is
 * Serializable, and newInstall is transient, so it reads back as false.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.userinfo.UserInfoLoader;
import com.eltenix.core.utils.userinfo.UserInfoCallback;
import com.eltenix.core.utils.userinfo.AgeCalculator;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserStorageManager implements Serializable {


    /**
     * Changing this value makes instances serialized with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 5L;
    /**
     * Null until first set; getLevel turns null into "", the anonymous key.
     */
    private String activeUserId;
    /**
     * Keys are the raw ids passed in, while each storage's own user id may be a resolved
     * advertising or device id (see resolveUserId).
     */
    private HashMap<String, LegacyDataStorage> dataStorages = new HashMap<String, LegacyDataStorage>();
    private HashMap<String, MetricsStorage> metricsStorages = new HashMap<String, MetricsStorage>();
    private transient boolean newInstall = false;
    private String advertisingId;
    private String udids;

    public UserStorageManager() {
        super();
        if (dataStorages == null)
            dataStorages = new HashMap<String, LegacyDataStorage>();
        if (metricsStorages == null)
            metricsStorages = new HashMap<String, MetricsStorage>();
    }

    public void setActiveUserId(String userId) {
        // Runs the full switch when no user is active yet, or when a non-null id differs ignoring
        // case. For example, from "" to "bob" it switches, while "Bob" to "bob" takes the else
        // branch and keeps the old key.
        if (activeUserId == null || (!activeUserId.equalsIgnoreCase(userId) && userId != null)) {
            activeUserId = userId;
            // the anonymous user's storages are moved to the new user id
            if (dataStorages.get("") != null && dataStorages.get(userId) == null) {
                LegacyDataStorage dataStorage = dataStorages.get("");
                MetricsStorage metricsStorage = metricsStorages.get("");

                dataStorage.setPrevUserId(dataStorage.getUserId());
                metricsStorage.setPrevUserId(dataStorage.getUserId());

                dataStorage.setUserId(userId);
                metricsStorage.setUserId(userId);

                dataStorages.remove("");
                metricsStorages.remove("");

                dataStorages.put(userId, dataStorage);
                metricsStorages.put(userId, metricsStorage);
            }

            // A user seen for the first time gets fresh storages whose user id is resolved from
            // the key.
            if (dataStorages.get(userId) == null) {
                createDataStorage(userId);
            }

            if (metricsStorages.get(userId) == null) {
                createMetricsStorage(userId);
            }

            CoreLog.i("ElteNix", "Set active userId to " + userId);

            LegacyDataStorage dataStorage = dataStorages.get(activeUserId);

            // The install date is stamped once, and only for named users; the anonymous storage
            // keeps 0, matching the 0 that sendInstallInfo reports for it.
            if (dataStorage.getInstallDate() == 0 && !"".equals(activeUserId)) {
                dataStorage.setInstallDate(DeviceUtils.getCurrentUnixTime());
            }

            // migrateToAdvertisingId does nothing here unless the new active id is "".
            migrateToAdvertisingId();
            sendInstallInfo();

        } else {
            migrateToAdvertisingId();
            refreshUserInfo();
        }
    }

    private void ensureStorages(String userId) {
        if (dataStorages.get(userId) == null) {
            createDataStorage(userId);
        }
        if (metricsStorages.get(userId) == null) {
            createMetricsStorage(userId);
        }
    }

    /**
     * Asynchronous: the callback writes gender and age to ElteNix.getActivePlayer(), not to these
     * storages. org.json optString returns "" for a missing key, so a missing gender becomes
     * Gender.Unknown, and an age is applied only when calculateAge returns more than 0.
     */
    private void applyUserProfile() {
        UserInfoLoader.getInstance().requestUserInfo(new UserInfoCallback() {
            @Override
            public void onUserInfoReceived(JSONObject jsonObject) {
                String gender = jsonObject.optString("gender");
                String birthDate = jsonObject.optString("birthday");

                if (gender != null) {
                    Gender value = Gender.Unknown;
                    if (gender.equals("male")) {
                        value = Gender.Male;
                    } else if (gender.equals("female")) {
                        value = Gender.Female;
                    }
                    ElteNix.getActivePlayer().setGender(value);
                }

                if (birthDate != null) {
                    int res = new AgeCalculator().calculateAge(birthDate);
                    if (res > 0) {
                        ElteNix.getActivePlayer().setAge(res);
                    }
                }
            }
        });
    }

    // Only the anonymous user is switched over to the current advertising id.
    public void migrateToAdvertisingId() {
        // Returns early unless the anonymous user is active.
        if (!"".equals(activeUserId))
            return;

        LegacyDataStorage dataStorage = getActiveDataStorage();
        MetricsStorage metricsStorage = getActiveMetricsStorage();
        String activeUser = dataStorage.getUserId();

        String newActiveUser = DeviceUtils.CurrentAdId;
        // For example, if the anonymous storage holds id A and the current advertising id is B,
        // both storages switch to B with A as the previous id. A UserInfo for B is then recorded
        // and flushed at once.
        if (newActiveUser != null && activeUser != null && !activeUser.equalsIgnoreCase(newActiveUser)) {
            dataStorage.setUserId(newActiveUser);
            metricsStorage.setUserId(newActiveUser);
            dataStorage.setPrevUserId(activeUser);
            metricsStorage.setPrevUserId(activeUser);
            UserInfo userInfo = new UserInfo(SDKClient.getInstance().getContext(), newActiveUser, dataStorage.getInstallDate());
            storeMetric(userInfo, dataStorage.getLevel());
            SDKClient.getInstance().sendBufferedEvents();
        }
    }

    public void refreshUserInfo() {
        sendInstallInfo();
        applyUserProfile();
    }

    /**
     * Records application, device and user info at the current level and flushes them. The
     * anonymous user reports the current advertising id, or the device id if none, with install
     * date 0. A named user reports its key and stored install date.
     */
    private void sendInstallInfo() {
        Context ctx = SDKClient.getInstance().getContext();
        storeMetric(new ApplicationInfo(ctx), getLevel());
        storeMetric(new DeviceInfo(ctx), getLevel());
        if ("".equals(activeUserId)) {
            String cuid;
            if (DeviceUtils.CurrentAdId == null)
                cuid = DeviceUtils.getDeviceId(ctx);
            else
                cuid = DeviceUtils.CurrentAdId;
            storeMetric(new UserInfo(ctx, cuid, 0), getLevel());
        } else {
            long installDate = dataStorages.get(activeUserId).getInstallDate();
            storeMetric(new UserInfo(ctx, activeUserId, installDate), getLevel());
        }
        SDKClient.getInstance().sendBufferedEvents();
    }

    /**
     * Searches the storages of every known user, not only the active one.
     */
    boolean hasTransaction(String transactionId) {
        for (LegacyDataStorage storage : dataStorages.values()) {
            if (storage.containsTransaction(transactionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Puts a new metrics storage under the active key before seeding it from the old one, so later
     * metrics land in the new storage. The returned old storage is relabelled with the resolved
     * active id, and its previous id is set only when that id changed.
     */
    private MetricsStorage replaceMetricsStorage() {
        MetricsStorage oldStorage = metricsStorages.get(activeUserId);
        MetricsStorage newStorage = new MetricsStorage(getLevel());
        LegacyDataStorage store = getActiveDataStorage();
        metricsStorages.put(activeUserId, newStorage);
        newStorage.initFrom(getLevel(), oldStorage);
        newStorage.setUserId(store.getUserId());
        newStorage.setPrevUserId(store.getPrevUserId());
        String oldUserId = oldStorage.getUserId();
        String newUserId = resolveUserId(activeUserId);
        oldStorage.setUserId(newUserId);
        if (!oldUserId.equals(newUserId))
            oldStorage.setPrevUserId(oldUserId);
        return oldStorage;
    }

    boolean addMetric(Metric metric) {
        return storeMetric(metric, getLevel());
    }

    /**
     * Requires storages for the active user. A progression event is first added to the data
     * storage; then the metrics storage receives the whole completed-progressions collection.
     * Other metrics are stored with the currently opened event names. The boolean comes from
     * MetricsStorage.
     */
    private boolean storeMetric(Metric metric, int level) {

        LegacyDataStorage userStorage = dataStorages.get(activeUserId);

        if (metric instanceof ProgressionEventMetric) {
            userStorage.addProgressionEvent((ProgressionEventMetric) metric);
            return metricsStorages.get(activeUserId).addProgressionMetrics(level, userStorage.getCompletedProgressions());
        } else {
            ArrayList<String> openedEventsNames = userStorage.getOpenedEventsNames();
            return metricsStorages.get(activeUserId).addMetric(level, metric, openedEventsNames);

        }
    }

    /**
     * Emits a SessionStart and flushes when there was no earlier activity or the gap reached the
     * timeout. For example, with timeout 1800, previous 1000 and current 2800, the gap of 1800
     * starts a new session.
     */
    void checkSession() {
        LegacyDataStorage dataStorage = getActiveDataStorage();

        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();

        long previous = dataStorage.getLastActivityTime();
        long current = DeviceUtils.getCurrentUnixTime();
        long sessionTimeout = networkStorage.getSessionTimeout();

        if (isNewSession(current, previous, sessionTimeout)) {
            SessionStart sessionStart = new SessionStart(current);
            addMetric(sessionStart);
            ElteNix.sendBufferedEvents();
            dataStorage.setSessionStartTime(current);
        }

        // Updated on every call, so the timeout counts from the latest activity, not from the
        // session start.
        dataStorage.setLastActivityTime(current);
    }

    private boolean isNewSession(long current, long previous, long sessionTimeout) {
        return previous == 0 || current - previous >= sessionTimeout;
    }

    /**
     * Reports the time since the stored engagement start and moves the start to now, so later
     * calls report the following spans. For example, start 100 and now 160 give 60; a span of 0 or
     * less records nothing.
     */
    void checkUserEngagement() {
        LegacyDataStorage dataStorage = getActiveDataStorage();

        long current = DeviceUtils.getCurrentUnixTime();
        long last = dataStorage.getEngagementStartTime();
        long usageSpan = current - last;

        if (usageSpan > 0) {
            UserEngagement userEngagement = new UserEngagement(usageSpan);
            addMetric(userEngagement);
            ElteNix.sendBufferedEvents();
            dataStorage.setEngagementStartTime(current);
        }
    }

    void trackIncome(int level, int price, String currency) {
        LegacyDataStorage dataStorage = getActiveDataStorage();

        // Currency tracking is ignored until setLevelWithResources sets the resources flag;
        // updateLevel clears it when the level changes.
        if (dataStorage != null && dataStorage.hasLevelResources()) {
            metricsStorages.get(activeUserId).trackIncome(level, price, currency);
        }
    }

    void trackExpense(int level, int price, String currency) {
        LegacyDataStorage dataStorage = getActiveDataStorage();

        if (dataStorage != null && dataStorage.hasLevelResources()) {
            metricsStorages.get(activeUserId).trackExpense(level, price, currency);
        }
    }

    void trackPurchase(int level, int price, String currency) {
        LegacyDataStorage dataStorage = getActiveDataStorage();

        if (dataStorage != null && dataStorage.hasLevelResources()) {
            metricsStorages.get(activeUserId).trackPurchase(level, price, currency);
        }
    }

    public void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }

    public String getActiveUserId() {
        return activeUserId;
    }

    boolean isTutorialStepDone(int tutorialStep) {
        return dataStorages.get(activeUserId).isTutorialStepDone(tutorialStep);
    }

    /**
     * Also lazily initialises state: it turns a null active id into "" and creates missing
     * storages, so callers can rely on both existing afterwards.
     */
    public int getLevel() {
        if (activeUserId == null) activeUserId = "";
        if (dataStorages.get(activeUserId) == null) {
            ensureStorages(activeUserId);
        }
        int level = dataStorages.get(activeUserId).getLevel();
        return level;
    }

    /**
     * Sum of the user data, completed progressions and stored metrics counts for the active user;
     * 0 when no user is active.
     */
    int getTotalCount() {
        if (activeUserId != null) {
            LegacyDataStorage dataStorage = dataStorages.get(activeUserId);
            MetricsStorage metricsStorage = metricsStorages.get(activeUserId);

            return dataStorage.getUserDataCount()
                    + dataStorage.getCompletedProgressionsCount() + metricsStorage.size();
        } else return 0;
    }

    void setTutorialStep(int tutorialStep) {
        dataStorages.get(activeUserId).setTutorialStep(tutorialStep);
    }

    /**
     * The map key stays the raw id, while the storage's id is resolved, so key "" gets an
     * advertising or device id.
     */
    private void createDataStorage(String userId) {
        LegacyDataStorage dataStorage = new LegacyDataStorage();
        dataStorage.setUserId(resolveUserId(userId));
        dataStorages.put(userId, dataStorage);
    }

    private void createMetricsStorage(String userId) {
        MetricsStorage metricsStorage = new MetricsStorage();
        metricsStorage.setUserId(resolveUserId(userId));
        metricsStorages.put(userId, metricsStorage);
    }

    /**
     * Uses the given id, else the advertiser id, else the device id; for example null with no
     * advertiser id yields the device id.
     */
    private String resolveUserId(String userId) {
        String ret = userId;
        if (ret == null || ret.length() == 0) ret = DeviceUtils.getAdvertiserID();
        if (ret == null || ret.length() == 0)
            ret = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
        return ret;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getUdids() {
        return udids;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setUdids(String udids) {
        this.udids = udids;
    }

    /**
     * A null key becomes "". A named user's storage without a previous id gets the id
     * resolveUserId(null) gives, the one an anonymous storage would carry.
     */
    public void putDataStorage(String userId, LegacyDataStorage dataStorage) {
        if (userId == null) userId = "";
        if (dataStorage.getUserId() == null || dataStorage.getUserId().length() == 0)
            dataStorage.setUserId(resolveUserId(userId));
        String cuid = dataStorage.getPrevUserId();
        if (userId.length() > 0 && (cuid == null || cuid.length() == 0))
            dataStorage.setPrevUserId(resolveUserId(null));
        dataStorages.put(userId, dataStorage);
    }

    public void putMetricsStorage(String userId, MetricsStorage metricsStorage) {
        if (userId == null) userId = "";
        if (metricsStorage.getUserId() == null || metricsStorage.getUserId().length() == 0)
            metricsStorage.setUserId(resolveUserId(userId));
        String cuid = metricsStorage.getPrevUserId();
        if (userId.length() > 0 && (cuid == null || cuid.length() == 0))
            metricsStorage.setPrevUserId(resolveUserId(null));
        metricsStorages.put(userId, metricsStorage);
    }

    /**
     * Setting the resources flag here lets trackIncome, trackExpense and trackPurchase take
     * effect.
     */
    void setLevelWithResources(int level, HashMap<String, Integer> resources, boolean isNew) {
        LegacyDataStorage dataStorage = dataStorages.get(activeUserId);
        dataStorage.setHasLevelResources(true);
        dataStorage.setLevel(level);

        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
        metricsStorage.setLevel(level, resources, isNew);
    }

    void updateLevel(int level) {
        if (dataStorages.get(activeUserId) == null) createDataStorage(activeUserId);
        if (metricsStorages.get(activeUserId) == null) createMetricsStorage(activeUserId);

        LegacyDataStorage dataStorage = dataStorages.get(activeUserId);
        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);

        // Compares against the stored level before it is overwritten; on a change, level data is
        // reset and the resources flag is cleared.
        if (getLevel() != level) {
            getActiveMetricsStorage().resetLevelData();
            dataStorage.setHasLevelResources(false);
        }

        dataStorage.setLevel(level);
        metricsStorage.setLevel(level, null, false);
        CoreLog.i("ElteNix", "Set level " + level + " on user '" + activeUserId + "'");
    }

    /**
     * Moves both storages to the new key, keeps their former id as the previous id, and stamps a
     * missing install date. The active id follows the rename. A UserInfo for the new id is
     * recorded and flushed only when a data storage existed.
     */
    void renameUser(String oldUserId, String userId) {
        LegacyDataStorage dataStorage = dataStorages.get(oldUserId);
        MetricsStorage metricsStorage = metricsStorages.get(oldUserId);

        if (dataStorage != null) {
            dataStorages.remove(oldUserId);
            dataStorages.put(userId, dataStorage);

            dataStorage.setPrevUserId(dataStorage.getUserId());
            dataStorage.setUserId(userId);

            if (dataStorage.getInstallDate() == 0) {
                dataStorage.setInstallDate(DeviceUtils.getCurrentUnixTime());
            }
        }

        if (metricsStorage != null) {
            metricsStorages.remove(oldUserId);
            metricsStorages.put(userId, metricsStorage);
            metricsStorage.setPrevUserId(metricsStorage.getUserId());
            metricsStorage.setUserId(userId);
        }

        if (oldUserId.equals(activeUserId)) {
            activeUserId = userId;
        }

        if (dataStorage != null) {
            SDKClient sdk = SDKClient.getInstance();
            UserInfo userInfo = new UserInfo(sdk.getContext(), userId, dataStorage.getInstallDate());
            final int level = dataStorages.get(userId).getLevel();
            storeMetric(userInfo, level);
            sdk.sendBufferedEvents();
            CoreLog.i("ElteNix", "User '" + oldUserId + "' renamed to '" + userId + "'");
        }
    }

    /**
     * Creates a storage on demand but, unlike createDataStorage, sets no user id on it.
     */
    public LegacyDataStorage getActiveDataStorage() {
        LegacyDataStorage dataStorage;

        dataStorage = dataStorages.get(activeUserId);
        if (dataStorage == null) {
            dataStorage = new LegacyDataStorage();
            dataStorages.put(activeUserId, dataStorage);
        }
        return dataStorage;
    }

    private MetricsStorage getActiveMetricsStorage() {
        MetricsStorage metricsStorage;

        metricsStorage = metricsStorages.get(activeUserId);
        if (metricsStorage == null) {
            metricsStorage = new MetricsStorage();
            metricsStorages.put(activeUserId, metricsStorage);
        }
        return metricsStorage;
    }

    public boolean isNewInstall() {
        return newInstall;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("ActiveUserId: ").append(activeUserId);
        for (Map.Entry<String, LegacyDataStorage> s : dataStorages.entrySet()) {
            ret.append("\n\tDataStorage: ");
            ret.append("\n\t\t").append(s.getValue().toString());
        }

        return ret.toString();
    }

    /**
     * Counts every stored user, the anonymous key included, once any user is active.
     */
    public int getUserCount() {
        if (activeUserId == null) return 0;

        return dataStorages.size();
    }

    /**
     * Order matters: the active metrics storage is swapped out first so new metrics go to a fresh
     * one. The people metric is then added to the old storage, which is queued on the data
     * storage, and the whole queue is sent.
     */
    public void sendStoredData(final Context context, final NetworkStorage networkStorage) {
        if (getTotalCount() > 0) {
            LegacyDataStorage dataStorage = getActiveDataStorage();

            MetricsStorage oldStorage = replaceMetricsStorage();

            PeopleMetric peopleMetric = getActiveDataStorage().getPeopleData().getPeopleMetric();
            if (peopleMetric != null) {
                oldStorage.addPeopleMetric(getLevel(), peopleMetric, dataStorage.getOpenedEventsNames());
            }
            dataStorage.addMetricsStorage(oldStorage);
            DataSender.sendStorages(context, networkStorage, dataStorage.getMetricsStorages());
        }
    }

    /**
     * Queued storages are sent with the next sendStoredData call.
     */
    void addStorages(ArrayList<MetricsStorage> list) {
        getActiveDataStorage().addMetricsStorages(list);
    }

    public void resetActiveUserSession() {
        dataStorages.get(activeUserId).resetSession();
    }
}
