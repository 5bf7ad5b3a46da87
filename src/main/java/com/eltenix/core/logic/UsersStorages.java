/*
 * Keeps per-user tracking state: one DataStorage and one MetricsStorage per user id, with the
 * empty string standing for the anonymous user, who is known only by advertising or device id. The
 * active user id chooses which pair each tracking, session and currency call touches, and the
 * lookups create missing entries on demand. The first switch to a named user moves the anonymous
 * pair under the new id and keeps the old id as the previous one. sendMetrics swaps in a fresh
 * MetricsStorage, queues the old one in the DataStorage and hands the drained queue to
 * ServerRequests, whose failures come back through addPendingMetrics.
 */
package com.eltenix.core.logic;

import android.content.Context;

import androidx.annotation.NonNull;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.people.PeopleAggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.state.AggregatedStorage;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.profile.AgeCalculator;
import com.eltenix.core.utils.profile.FacebookProfileFetcher;
import com.eltenix.core.utils.profile.ProfileCallback;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsersStorages implements Serializable {
    public static final String NAME = "UsersStorages";
    private static final long serialVersionUID = 5L;
    /**
     * Static, so it is not part of the serialized state; closeSession sets it back to true.
     */
    public static boolean sessionNotRun = true;

    /**
     * Keyed by user id; the empty key holds the anonymous user.
     */
    private HashMap<String, DataStorage> dataStorages;
    private HashMap<String, MetricsStorage> metricsStorages;
    private String activeUserId;
    /**
     * Transient, so a deserialized instance reports false until setNewInstall is called.
     */
    private transient boolean newInstall;
    /**
     * 0 means tracking is available and 1 means it is disabled.
     */
    private int trackingDisabled;

    /**
     * Fills in whichever of the two storages is missing for userId, giving each new one the id
     * from resolveUserId, so under the anonymous key it gets the advertising or device id.
     */
    private void ensureStorages(String userId) {
        if (dataStorages.get(userId) == null) {
            createDataStorage(userId);
        }
        if (metricsStorages == null) {
            metricsStorages = new HashMap();
        }
        if (metricsStorages.get(userId) == null) {
            createMetricsStorage(userId);
        }
    }

    /**
     * The id the anonymous data was tracked with becomes the udid and previous id, and userId
     * becomes the current one. Missing anonymous entries are created first, so the move always
     * carries both storages.
     */
    private void transferAnonymousUser(String userId) {
        DataStorage dataStorage = dataStorages.get("");
        if (dataStorage == null) {
            dataStorage = new DataStorage();
            dataStorages.put("", dataStorage);
        }
        MetricsStorage metricsStorage = metricsStorages.get("");
        if (metricsStorage == null) {
            metricsStorage = new MetricsStorage(dataStorage.getLevel());
            metricsStorages.put("", metricsStorage);
        }
        dataStorage.setUdid(dataStorage.getUserId());
        metricsStorage.setPrevUserId(dataStorage.getUserId());
        dataStorage.setUserId(userId);
        metricsStorage.setUserId(userId);
        dataStorages.remove("");
        metricsStorages.remove("");
        dataStorages.put(userId, dataStorage);
        metricsStorages.put(userId, metricsStorage);
    }

    private void applyUserProfile() {
        // Any gender value other than male or female sets Unknown, including a missing field, for
        // which optString gives an empty string; an age is applied only when the calculator
        // returns more than 0.
        FacebookProfileFetcher.getInstance().fetchProfile(new ProfileCallback() {
            @Override
            public void onProfileReceived(JSONObject result) {
                Gender gender = Gender.Unknown;
                String sex = result.optString("gender");
                String birthday = result.optString("birthday");
                if (sex != null) {
                    if (sex.equals("male")) {
                        gender = Gender.Male;
                    } else if (sex.equals("female")) {
                        gender = Gender.Female;
                    }
                    ElteNix.getActivePlayer().setGender(gender);
                }
                if (birthday != null) {
                    int age = new AgeCalculator().getAgeFromString(birthday);
                    if (age > 0) {
                        ElteNix.getActivePlayer().setAge(age);
                    }
                }
            }
        });
    }

    public UsersStorages() {
        this.dataStorages = new HashMap();
        this.metricsStorages = new HashMap();
        this.trackingDisabled = 0;
    }

    /**
     * Level 0 is ignored and the stored level stays as it was.
     */
    public void updateCurrentLevel(int level) {
        if (level != 0) {
            getDataStorage().setLevel(level);
        }
    }

    public void setActiveUserId(String userId, int level) {
        DataStorage storage = null;
        // A switch happens when no user is active yet, or when userId is non-null and differs from
        // the active id ignoring case; ids that differ only in case count as the same user, and
        // the first spelling is kept.
        if (this.activeUserId == null || (!this.activeUserId.equalsIgnoreCase(userId) && userId != null)) {
            this.activeUserId = userId;
            // The anonymous data is handed over only if the target has no storage of its own;
            // otherwise it stays under the empty key.
            if (dataStorages.get("") != null && dataStorages.get(userId) == null) {
                transferAnonymousUser(userId);
            }
            ensureStorages(userId);
            CoreLog.i("ElteNix", "Set active userId to " + userId);
            storage = dataStorages.get(this.activeUserId);
            if (storage == null) {
                storage = new DataStorage();
                storage.setLevel(level);
                dataStorages.put(this.activeUserId, storage);
            } else {
                storage.setLevel(level);
            }
            // The session start is stamped once per named user; the anonymous user keeps 0.
            if (storage.getSessionStart() == 0 && !"".equals(this.activeUserId)) {
                storage.setSessionStart(DeviceUtils.getCurrentUnixTimeInMillis());
            }
            checkForChangeIds();
            sendUserInfo();
            return;
        }
        // Without a switch, getInfoIfNotExist runs only for a null userId, since a non-null id
        // that differs would have taken the branch above.
        checkForChangeIds();
        if (!this.activeUserId.equalsIgnoreCase(userId)) {
            getInfoIfNotExist();
        }
    }

    /**
     * Same as the two-argument form, except that the stored level is left unchanged.
     */
    public void setActiveUserId(String userId) {
        DataStorage storage = null;
        if (this.activeUserId == null || (!this.activeUserId.equalsIgnoreCase(userId) && userId != null)) {
            this.activeUserId = userId;
            if (dataStorages.get("") != null && dataStorages.get(userId) == null) {
                transferAnonymousUser(userId);
            }
            ensureStorages(userId);
            CoreLog.i("ElteNix", "Set active userId to " + userId);
            storage = dataStorages.get(this.activeUserId);
            if (storage == null) {
                storage = new DataStorage();
                dataStorages.put(this.activeUserId, storage);
            }
            if (storage.getSessionStart() == 0 && !"".equals(this.activeUserId)) {
                storage.setSessionStart(DeviceUtils.getCurrentUnixTimeInMillis());
            }
            checkForChangeIds();
            sendUserInfo();
            return;
        }
        checkForChangeIds();
        if (!this.activeUserId.equalsIgnoreCase(userId)) {
            getInfoIfNotExist();
        }
    }

    public void checkForChangeIds() {
        // Only the anonymous user follows advertising id changes
        if ("".equals(this.activeUserId)) {
            DataStorage dataStorage = getDataStorage();
            MetricsStorage metricsStorage = getMetricsStorage();
            String oldUserId = dataStorage.getUserId();
            String currentAdId = DeviceUtils.CurrentAdId;
            // Example: stored id A and current advertising id B give user id B, with A as udid and
            // previous id. Nothing changes while the advertising id is unknown.
            if (currentAdId != null && oldUserId != null && !oldUserId.equalsIgnoreCase(currentAdId)) {
                dataStorage.setUserId(currentAdId);
                metricsStorage.setUserId(currentAdId);
                dataStorage.setUdid(oldUserId);
                metricsStorage.setPrevUserId(oldUserId);
                SDKClient.getInstance().sendBufferedEvents();
            }
        }
    }

    /**
     * Sends the user info on every call and also starts the profile request.
     */
    public void getInfoIfNotExist() {
        sendUserInfo();
        applyUserProfile();
    }

    /**
     * Does nothing without a context. Application, device and user info are tracked at the active
     * level and then flushed; the flush is requested even when disabled tracking rejected them.
     */
    private void sendUserInfo() {
        SDKClient client = SDKClient.getInstance();
        Context context = client.getContext();
        if (context != null) {
            String userId;
            trackMetricAtLevel(new ApplicationInfo(context), getLevel());
            trackMetricAtLevel(new DeviceInfo(context), getLevel());
            if ("".equals(this.activeUserId)) {
                // The anonymous user is reported under the current advertising id, or the device
                // id if none is known, with session start 0.
                userId = DeviceUtils.CurrentAdId != null ? DeviceUtils.CurrentAdId : DeviceUtils.getDeviceId(context);
                trackMetricAtLevel(new UserInfo(context, userId, 0), getLevel());
            } else {
                DataStorage dStorage = dataStorages.get(this.activeUserId);
                if (dStorage == null) {
                    dStorage = new DataStorage();
                    dataStorages.put(this.activeUserId, dStorage);
                }
                long sessionStart = dStorage.getSessionStart();
                userId = this.activeUserId;
                trackMetricAtLevel(new UserInfo(context, userId, sessionStart), getLevel());
            }
            client.sendBufferedEvents();
        }
    }

    /**
     * Returns true as soon as any user's DataStorage reports true from registerTransaction;
     * storages after that one are not called.
     */
    boolean hasTransaction(String transactionId) {
        for (DataStorage dataStorage : dataStorages.values()) {
            if (dataStorage.registerTransaction(transactionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a fresh MetricsStorage in place for the active user and returns the old one for
     * sending. The new one takes the current ids from DataStorage plus whatever copyLevelsAbove
     * carries over. The old one is relabelled with resolveUserId of the active id and keeps its
     * earlier id as previous id when that was non-null and different.
     */
    private MetricsStorage rotateMetricsStorage() {
        DataStorage dataStorage = getDataStorage();
        MetricsStorage previous = getMetricsStorage();
        MetricsStorage newStorage = new MetricsStorage(getLevel());
        metricsStorages.put(this.activeUserId, newStorage);
        newStorage.copyLevelsAbove(getLevel(), previous);
        newStorage.setUserId(dataStorage.getUserId());
        newStorage.setPrevUserId(dataStorage.getUdid());
        String previousUserId = previous.getUserId();
        String newUserId = resolveUserId(this.activeUserId);
        previous.setUserId(newUserId);
        if (!(previousUserId == null || previousUserId.equals(newUserId))) {
            previous.setPrevUserId(previousUserId);
        }
        return previous;
    }

    void addAggregatedEntry(AggregatedStorage entry) {
        trackMetric(entry);
    }

    boolean trackMetric(Metric m) {
        return trackMetricAtLevel(m, getLevel());
    }

    /**
     * Returns false without storing anything when tracking is disabled. An aggregated entry first
     * goes into the DataStorage, and what takeAggregated then returns is added in its place; other
     * metrics are added together with the names of the open aggregates.
     */
    private boolean trackMetricAtLevel(Metric m, int lvl) {
        if (!isTrackingAvailable()) {
            CoreLog.i("ElteNix", "Tracking was disabled for this device");
            return false;
        }
        DataStorage dataStorage = getDataStorage();
        MetricsStorage metricsStorage = getMetricsStorage();
        if (m instanceof AggregatedStorage) {
            dataStorage.addAggregatedEntry((AggregatedStorage) m);
            return metricsStorage.addMetric(lvl, dataStorage.takeAggregated());
        }
        return metricsStorage.addMetricWithProgress(lvl, m, dataStorage.getAggregatedNames());
    }

    /**
     * Starts a new session when no end time is recorded or the gap since it reaches the server's
     * timeout, then records the current time as last play time. Example: session end 1000, now
     * 1400 and timeout 300 give a gap of 400, so a session starts; at 1200 the gap of 200 keeps
     * the old one.
     */
    void checkSession() {
        DataStorage dataStorage = getDataStorage();
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        long lastPlayTime = dataStorage.getSessionEnd();
        long currentUnixTime = DeviceUtils.getCurrentUnixTime();
        long currentUnixTimeInMillis = DeviceUtils.getCurrentUnixTimeInMillis();
        if (isTimeoutElapsed(currentUnixTime, lastPlayTime, networkStorage.getSessionTimeout())) {
            startSession(currentUnixTimeInMillis);
        }
        dataStorage.setLastPlayTime(currentUnixTime);
    }

    private boolean isTimeoutElapsed(long currentTime, long lastTime, long timeout) {
        return lastTime == 0 || currentTime - lastTime >= timeout;
    }

    /**
     * The millisecond timestamp doubles as the session id.
     */
    private void startSession(long sessionId) {
        getDataStorage().setSessionId(sessionId);
        trackMetric(new SessionStart(sessionId));
        ElteNix.sendBufferedEvents();
    }

    /**
     * Engagement is the time since the last play time, for example 60 for last play 1000 and now
     * 1060; sendUserEngagement drops a result of 0 or less.
     */
    void closeSession() {
        DataStorage dataStorage = getDataStorage();
        long currentUnixTime = DeviceUtils.getCurrentUnixTime();
        sendUserEngagement(currentUnixTime - dataStorage.getLastPlayTime());
        dataStorage.setSessionEnd(currentUnixTime);
        sessionNotRun = true;
    }

    void sendUserEngagement(long userEngagement) {
        if (userEngagement > 0) {
            trackMetric(new UserEngagement(userEngagement));
            ElteNix.sendBufferedEvents();
        }
    }

    /**
     * Unlike trackMetric, the currency calls check the DataStorage flag that applyLevelSettings
     * sets and switchLevel clears, not the device-wide tracking switch.
     */
    void addSpent(int level, int amount, String currency) {
        DataStorage dataStorage = getDataStorage();
        MetricsStorage metricsStorage = getMetricsStorage();
        if (dataStorage != null && dataStorage.isTrackingAllowed()) {
            metricsStorage.addSpent(level, amount, currency);
        }
    }

    void addEarned(int level, int amount, String currency) {
        DataStorage dataStorage = getDataStorage();
        MetricsStorage metricsStorage = getMetricsStorage();
        if (dataStorage != null && dataStorage.isTrackingAllowed()) {
            metricsStorage.addEarned(level, amount, currency);
        }
    }

    void addBought(int level, int amount, String currency) {
        DataStorage dataStorage = getDataStorage();
        MetricsStorage metricsStorage = getMetricsStorage();
        if (dataStorage != null && dataStorage.isTrackingAllowed()) {
            metricsStorage.addBought(level, amount, currency);
        }
    }

    public void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }

    /**
     * Only the id is replaced: no storages are moved or created, so later lookups make empty ones
     * for the new id if it has none. An empty id is ignored.
     */
    public void updateActiveUserId(String newUserId) {
        if (!newUserId.equals("")) {
            this.activeUserId = newUserId;
        }
    }

    public String getActiveUserId() {
        return this.activeUserId;
    }

    boolean isTutorialStepDone(int step) {
        return getDataStorage().hasTutorialStep(step);
    }

    /**
     * Also turns a null active id into the anonymous key and creates its storages if they are
     * missing.
     */
    public int getLevel() {
        if (this.activeUserId == null) {
            this.activeUserId = "";
        }
        if (dataStorages.get(this.activeUserId) == null) {
            ensureStorages(this.activeUserId);
        }
        return getDataStorage().getLevel();
    }

    /**
     * Counts stored player prefs, open aggregates and metrics for the active user; sendMetrics
     * skips the upload when this is 0.
     */
    int getPendingCount() {
        if (this.activeUserId != null) {
            DataStorage dataStorage = getDataStorage();
            MetricsStorage metricsStorage = getMetricsStorage();
            return ((dataStorage.getPlayerPrefsCount() + dataStorage.getAggregatedCount()) + metricsStorage.size());
        } else {
            return 0;
        }
    }

    /**
     * A storage created here gets no user id, unlike those made by createMetricsStorage.
     */
    private MetricsStorage getMetricsStorage() {
        if (this.metricsStorages == null) {
            this.metricsStorages = new HashMap();
        }
        MetricsStorage metricsStorage = this.metricsStorages.get(this.activeUserId);
        if (metricsStorage != null) {
            return metricsStorage;
        }
        metricsStorage = new MetricsStorage();
        this.metricsStorages.put(this.activeUserId, metricsStorage);
        return metricsStorage;
    }

    void setTutorialStep(int step) {
        getDataStorage().addTutorialStep(step);
    }

    /**
     * Serialized with the rest of the object and otherwise only read and written through the
     * accessors below.
     */
    private String savedAdvertisingId;
    private String savedUdids;

    public String getSavedAdvertisingId() {
        return this.savedAdvertisingId;
    }

    public String getSavedUdids() {
        return this.savedUdids;
    }

    public void setSavedAdvertisingId(String savedAdvertisingId) {
        this.savedAdvertisingId = savedAdvertisingId;
    }

    public void setSavedUdids(String savedUdids) {
        this.savedUdids = savedUdids;
    }

    /**
     * A null key means the anonymous user. A storage without a user id gets resolveUserId of the
     * key, and one put under a named user without a udid gets the advertising or device id as
     * udid. Example: key u1 with both ids empty yields user id u1, with the advertising id as
     * udid. An existing entry for the key is replaced.
     */
    public void putDataStorage(String userId, DataStorage storage) {
        if (userId == null) {
            userId = "";
        }
        if (storage.getUserId() == null || storage.getUserId().length() == 0) {
            storage.setUserId(resolveUserId(userId));
        }
        String udid = storage.getUdid();
        if (userId.length() > 0 && (udid == null || udid.length() == 0)) {
            storage.setUdid(resolveUserId(null));
        }
        this.dataStorages.put(userId, storage);
    }

    /**
     * Mirrors putDataStorage, filling the previous user id where that fills the udid.
     */
    public void putMetricsStorage(String userId, MetricsStorage storage) {
        if (userId == null) {
            userId = "";
        }
        if (storage.getUserId() == null || storage.getUserId().length() == 0) {
            storage.setUserId(resolveUserId(userId));
        }
        String prevUserId = storage.getPrevUserId();
        if (userId.length() > 0 && (prevUserId == null || prevUserId.length() == 0)) {
            storage.setPrevUserId(resolveUserId(null));
        }
        this.metricsStorages.put(userId, storage);
    }

    void applyLevelSettings(int level, HashMap<String, Integer> privateProperties, boolean withUserProps) {
        DataStorage dataStorage = getDataStorage();
        MetricsStorage metricsStorage = getMetricsStorage();
        // Turns back on the currency tracking that switchLevel turns off.
        dataStorage.setTrackingAllowed(true);
        dataStorage.setLevel(level);
        metricsStorage.setLevel(level, privateProperties, withUserProps);
    }

    void switchLevel(int level) {
        ensureStorages(this.activeUserId);
        DataStorage dataStorage = getDataStorage();
        MetricsStorage metricsStorage = getMetricsStorage();
        // getLevel still returns the old level here. A change of level wipes the active metrics
        // and stops currency tracking; setting the same level keeps them.
        if (getLevel() != level) {
            getMetricsStorage().resetAll();
            dataStorage.setTrackingAllowed(false);
        }
        dataStorage.setLevel(level);
        metricsStorage.setLevel(level, null, false);
        CoreLog.i("ElteNix", "Set level " + level + " on user '" + this.activeUserId + "'");
    }

    /**
     * Moves both storages to newUserId, keeps the old user id as udid and previous id, and moves
     * the active id along if it was the renamed user. UserInfo is sent only when a DataStorage
     * existed and a context is available, at the active user's level, which can differ from the
     * renamed user's.
     */
    void renameUser(String oldUserId, String newUserId) {
        DataStorage dataStorage = dataStorages.get(oldUserId);
        MetricsStorage metricsStorage = metricsStorages.get(oldUserId);
        if (dataStorage != null) {
            dataStorages.remove(oldUserId);
            dataStorages.put(newUserId, dataStorage);
            dataStorage.setUdid(dataStorage.getUserId());
            dataStorage.setUserId(newUserId);
            if (dataStorage.getSessionStart() == 0) {
                dataStorage.setSessionStart(DeviceUtils.getCurrentUnixTimeInMillis());
            }
        }
        if (metricsStorage != null) {
            metricsStorages.remove(oldUserId);
            metricsStorages.put(newUserId, metricsStorage);
            metricsStorage.setPrevUserId(metricsStorage.getUserId());
            metricsStorage.setUserId(newUserId);
        }
        if (oldUserId.equals(this.activeUserId)) {
            this.activeUserId = newUserId;
        }
        if (dataStorage != null) {
            Context context = SDKClient.getInstance().getContext();
            if (context != null) {
                trackMetricAtLevel(new UserInfo(context, newUserId, dataStorage.getSessionStart()), getDataStorage().getLevel());
                SDKClient.getInstance().sendBufferedEvents();
                CoreLog.i("ElteNix", "User '" + oldUserId + "' renamed to '" + newUserId + "'");
            }
        }
    }

    private void createDataStorage(String userId) {
        DataStorage storage = new DataStorage();
        storage.setUserId(resolveUserId(userId));
        this.dataStorages.put(userId, storage);
    }

    private void createMetricsStorage(String userId) {
        MetricsStorage storage = new MetricsStorage();
        storage.setUserId(resolveUserId(userId));
        this.metricsStorages.put(userId, storage);
    }

    /**
     * Falls back from the given id to the advertising id, then to the device id.
     */
    @NonNull
    private String resolveUserId(String userId) {
        if (userId == null || userId.length() == 0) {
            userId = DeviceUtils.getAdvertiserID();
        }
        if (userId == null || userId.length() == 0) {
            userId = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
        }
        return userId;
    }

    /**
     * A null active id becomes the anonymous key, and a storage created here has no user id set.
     */
    public DataStorage getDataStorage() {
        if (this.activeUserId == null) {
            this.activeUserId = "";
        }
        DataStorage dataStorage = this.dataStorages.get(this.activeUserId);
        if (dataStorage != null) {
            return dataStorage;
        }
        dataStorage = new DataStorage();
        dataStorages.put(this.activeUserId, dataStorage);
        return dataStorage;
    }

    boolean isNewInstall() {
        return this.newInstall;
    }

    /**
     * Lists only the data storages, not the metrics storages.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ActiveUserId: ").append(this.activeUserId);
        for (Map.Entry<String, DataStorage> ds : dataStorages.entrySet()) {
            sb.append("\n\tDataStorage: ");
            sb.append("\n\t\t").append(ds.getValue().toString());
        }
        return sb.toString();
    }

    /**
     * Reports 0 until an active id is set, even if storages were already added.
     */
    public int getUsersCount() {
        if (this.activeUserId == null) {
            return 0;
        }
        return dataStorages.size();
    }

    /**
     * The rotated-out storage receives the people metric, if any; a NullPointerException in that
     * lookup is caught and only printed. The storage then joins the DataStorage's queue, and the
     * list drainMetrics returns is uploaded.
     */
    public void sendMetrics(final Context context, final NetworkStorage storage) {
        if (getPendingCount() > 0) {
            final DataStorage dataStorage = getDataStorage();
            MetricsStorage metricsStorage = rotateMetricsStorage();
            try {
                PeopleAggregatedMetric peopleMetric = getDataStorage().getPlayerPreferences().getPeopleMetric();
                if (peopleMetric != null) {
                    metricsStorage.addMetricWithProgress(getLevel(), peopleMetric, dataStorage.getAggregatedNames());
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            dataStorage.addMetric(metricsStorage);
            try {
                ServerRequests.sendMetrics(context, storage, dataStorage.drainMetrics());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returned storages are queued under the active user, whichever user they were recorded for.
     */
    void addPendingMetrics(ArrayList<MetricsStorage> metrics) {
        getDataStorage().addMetrics(metrics);
    }

    public void clearNotClosedProgression() {
        getDataStorage().clearAggregated();
    }

    /**
     * Gates trackMetric and everything sent through it; the currency calls don't check it.
     */
    public boolean isTrackingAvailable() {
        return this.trackingDisabled == 0;
    }

    public void setTrackingAvailable(boolean available) {
        this.trackingDisabled = !available ? 1 : 0;
    }
}
