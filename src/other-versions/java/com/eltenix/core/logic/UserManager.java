/*
 * Holds the DataStorage, MetricsStorage and SessionInfo records of each user in three maps keyed
 * by user id, with "" as the anonymous user's key. Most methods act on the records under
 * activeUserId and read them without a null check, so setActiveUserId must run first. Switching
 * users moves the anonymous records under the new key, creates any that are missing, then queues
 * app, device and user info metrics and resends failed batches. Identities missing from a record
 * are filled by generateUserId: the given id, else the advertiser id, else the device id. The
 * class is Serializable, so this whole per-user state can be persisted.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.logic.session.Session;
import com.eltenix.core.logic.session.SessionInfo;
import com.eltenix.core.utils.DeviceIdCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.extensions.AgeCalculator;
import com.eltenix.core.utils.extensions.BackgroundExecutor;
import com.eltenix.core.utils.extensions.JsonResponseListener;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserManager implements Serializable {

    private static final long serialVersionUID = 5L;

    /**
     * Key "" belongs to the anonymous user. Records under it carry an advertiser or device id as
     * their own user id.
     */
    private HashMap<String, DataStorage> dataStorages = new HashMap<String, DataStorage>();
    private HashMap<String, MetricsStorage> metricsStorages = new HashMap<String, MetricsStorage>();
    private HashMap<String, SessionInfo> sessionInfos = new HashMap<String, SessionInfo>();

    /**
     * This stays null until a first non-null id is set. hasActiveUser and getMetricsSize test for
     * that.
     */
    private String activeUserId;

    private String advertisingId;
    private String udids;

    private boolean newInstall;

    public final void setActiveUserId(String userId) {
        // Setting the same id again, or null once a user is active, returns before any info
        // metrics are resent.
        if (activeUserId != null) {
            if (activeUserId.equals(userId) || userId == null) {
                return;
            }
        }
        activeUserId = userId;

        // The first named user takes over the anonymous records, so metrics gathered before login
        // travel under the new key. Each record keeps its old stored id as prev. This relies on
        // the other two maps holding a "" entry whenever dataStorages does.
        if (dataStorages.get("") != null && dataStorages.get(userId) == null) {
            DataStorage dataStorage = dataStorages.get("");
            MetricsStorage metricsStorage = metricsStorages.get("");
            SessionInfo sessionInfo = sessionInfos.get("");

            dataStorage.setPrevUserId(dataStorage.getUserId());
            metricsStorage.setPrevUserId(dataStorage.getUserId());
            sessionInfo.setPrevUserId(dataStorage.getUserId());

            dataStorage.setUserId(userId);
            metricsStorage.setUserId(userId);
            sessionInfo.setUserId(userId);

            dataStorages.remove("");
            metricsStorages.remove("");
            sessionInfos.remove("");

            dataStorages.put(userId, dataStorage);
            metricsStorages.put(userId, metricsStorage);
            sessionInfos.put(userId, sessionInfo);
        }

        // The data record must be created first, because the metrics and session records below
        // take their prev id from it through getPrevUserId.
        if (dataStorages.get(userId) == null) {
            DataStorage dataStorage = new DataStorage();
            dataStorage.setUserId(generateUserId(userId));
            dataStorage.setPrevUserId(generateUserId(null));
            dataStorages.put(userId, dataStorage);
        }

        if (metricsStorages.get(userId) == null) {
            MetricsStorage metricStorage = new MetricsStorage();
            metricStorage.setUserId(generateUserId(userId));
            metricStorage.setPrevUserId(getPrevUserId());
            metricsStorages.put(userId, metricStorage);
        }

        if (sessionInfos.get(userId) == null) {
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.setUserId(generateUserId(userId));
            sessionInfo.setPrevUserId(getPrevUserId());
            sessionInfos.put(userId, sessionInfo);
        }

        CoreLog.i("ElteNix", "Set active userId to " + userId);
        // The creation time is stamped once, and only for named users. The anonymous user keeps 0,
        // which sendUserInfos reports as its created time.
        if (dataStorages.get(activeUserId).getCreatedTime() == 0 && !activeUserId.equals("")) {
            dataStorages.get(activeUserId).setCreatedTime(DeviceUtils.getCurrentUnixTime());
        }
        // Identities are settled before info metrics are queued and failed batches resent, so both
        // go out under the final ids.
        migrateAdvertisingId();
        sendUserInfos();
        sendFailedMetrics();
    }

    public final void migrateAdvertisingId() {
        // This acts only for the anonymous user. When the advertising id differs from the stored
        // id (ignoring case), all three records switch to it and keep the old one as prev.
        if (!activeUserId.equals(""))
            return;
        DataStorage userStorage = dataStorages.get(activeUserId);
        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
        SessionInfo sessionInfo = sessionInfos.get(activeUserId);

        String oldAdId = userStorage.getUserId(), currentAdId = DeviceUtils.CurrentAdId;
        if (currentAdId != null && oldAdId != null) {
            if (!oldAdId.equalsIgnoreCase(currentAdId)) {
                userStorage.setUserId(currentAdId);
                userStorage.setPrevUserId(oldAdId);

                metricsStorage.setUserId(currentAdId);
                metricsStorage.setPrevUserId(oldAdId);
                sessionInfo.setUserId(currentAdId);
                sessionInfo.setPrevUserId(oldAdId);
            }
        }
    }

    public final void sendFailedMetrics() {
        DataStorage userStorage = dataStorages.get(activeUserId);
        Context context = SDKClient.getInstance().getContext();
        String activeNode = SDKClient.getInstance().getNetworkStorage().getActiveNode();

        if (userStorage != null) {
            // The count is read once, so the loop polls exactly that many batches. Each batch is
            // re-stamped with the current ids before sending, and sendMetrics saves it again if no
            // node is active.
            int failedCount = userStorage.getFailedCount();
            for (int i = 0; i < failedCount; i++) {
                MetricsStorage failedStorage = userStorage.pollFailedMetrics();
                failedStorage.setUserId(userStorage.getUserId());
                failedStorage.setPrevUserId(userStorage.getPrevUserId());
                MetricsSender.sendMetrics(context, activeNode, failedStorage);
            }
        }
    }

    public final void checkDayChange() {
        // Integer division by 86400 buckets times into whole days. For example, a last time of
        // 172800 gives 2 and a current time of 260000 gives 3, so info is refreshed.
        long oldTime = dataStorages.get(activeUserId).getLastTime() / 86400;
        long time = DeviceUtils.getCurrentUnixTime() / 86400;
        if (time > oldTime) {
            sendUserInfos();
            BackgroundExecutor.getBackgroundExecutor().loadUserInfo(new JsonResponseListener() {
                @Override
                public void onResponse(JSONObject userInfo) {
                    // optString returns "" for a missing field. A missing gender therefore maps to
                    // Gender.Unknown, and an empty birthday fails to parse and is caught.
                    String gender = userInfo.optString("gender");
                    String birthday = userInfo.optString("birthday");
                    if (gender != null) {
                        Gender g = gender.equals("male") ? Gender.Male : gender.equals("female") ? Gender.Female : Gender.Unknown;
                        SDKClient.getInstance().gender(g);
                    }
                    if (birthday != null) {
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                        try {
                            // Backslashes are stripped first, so an escaped "05\/14\/1990" parses
                            // as "05/14/1990" against MM/dd/yyyy.
                            birthday = birthday.replace("\\", "");
                            Date birthDate = format.parse(birthday);
                            SDKClient.getInstance().age(Integer.parseInt(new AgeCalculator().getAge(birthDate).toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void sendUserInfos() {
        final Context context = SDKClient.getInstance().getContext();
        DeviceUtils.getDeviceIDs(context, new DeviceIdCallback() {
            @Override
            public void onDeviceIds(String uid, String prev) {
                // Info metrics are filed at the user's current level.
                addMetric(new ApplicationInfo(context), getLevel());
                addMetric(new DeviceInfo(context), getLevel());

                // The anonymous user is reported under the device uid with created time 0.
                if (activeUserId.equals(""))
                    addMetric(new UserInfo(context, uid, 0), getLevel());
                else
                    addMetric(new UserInfo(context, activeUserId, dataStorages.get(activeUserId).getCreatedTime()), getLevel());

                // This updates the last time that checkDayChange compares against, so info is sent
                // at most once per day bucket from there.
                setLastTime(DeviceUtils.getCurrentUnixTime());

                SDKClient.getInstance().sendBufferedEvents();
            }
        });
    }

    public final boolean hasTransaction(String transactionId) {
        // Every stored user is searched, not just the active one.
        for (DataStorage dataStorage : dataStorages.values()) {
            if (dataStorage.hasTransaction(transactionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The active user's batch is swapped for a new one at the current level. The new batch carries
     * the ending level's resources over from the old one. The old batch is returned to the caller
     * for sending.
     */
    public final MetricsStorage rotateMetricsStorage() {
        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
        MetricsStorage newMetricsStorage = new MetricsStorage(getLevel());
        metricsStorages.put(activeUserId, newMetricsStorage);
        newMetricsStorage.copyEndLevelResources(getLevel(), metricsStorage);
        newMetricsStorage.setUserId(getUserId());
        newMetricsStorage.setPrevUserId(dataStorages.get(activeUserId).getPrevUserId());
        return metricsStorage;
    }

    public final boolean addMetric(Metric metric, int level) {
        return metricsStorages.get(activeUserId).addMetric(level, metric);
    }

    public final void setSessionLevel(int level) {
        sessionInfos.get(activeUserId).setLevel(level);
    }

    public final void setSessionLastLevel(int level) {
        sessionInfos.get(activeUserId).setLastLevel(level);
    }

    public final void addSpend(int level, int sum, String currency) {
        metricsStorages.get(activeUserId).upSpend(level, sum, currency);
    }

    public final void addEarned(int level, int sum, String currency) {
        metricsStorages.get(activeUserId).upEarned(level, sum, currency);
    }

    public final void addBought(int level, int sum, String currency) {
        metricsStorages.get(activeUserId).upBought(level, sum, currency);
    }

    public final boolean isDataStorageFlagged() {
        return dataStorages.get(activeUserId).isFlagged();
    }

    public final void setLevelWithResources(int level, HashMap<String, Integer> resources, boolean addMetrics) {
        dataStorages.get(activeUserId).setLevel(level);

        metricsStorages.get(activeUserId).setLevel(level, resources, addMetrics);
    }

    public final void setLastTime(long lastTime) {
        dataStorages.get(activeUserId).setLastTime(lastTime);
    }

    public final void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }

    public final void markCheater(boolean isCheater) {
        dataStorages.get(activeUserId);
    }

    public final String getActiveUserId() {
        return activeUserId;
    }

    public final boolean isTutorialStepDone(int step) {
        return dataStorages.get(activeUserId).isTutorialStepDone(step);
    }

    public final Session getSession() {
        return sessionInfos.get(activeUserId).getSession();
    }

    public final int getLevel() {
        return dataStorages.get(activeUserId).getLevel();
    }

    public final int getMetricsSize() {
        if (activeUserId != null) {
            return metricsStorages.get(activeUserId).size();
        }
        return 0;
    }

    public final void setTutorialStep(int step) {
        dataStorages.get(activeUserId).setTutorialStep(step);
    }

    public final void addToFailedStorage(MetricsStorage metricsStorage) {
        DataStorage userStorage = dataStorages.get(activeUserId);
        // A queue that already holds 100 batches loses its oldest one before the new batch is
        // added.
        if (userStorage.getFailedCount() >= 100) {
            userStorage.removeOldestFailed();
        }
        userStorage.addFailedMetrics(metricsStorage);
    }

    private static String generateUserId(String userId) {
        // A non-empty id is returned unchanged. Otherwise the advertiser id is tried, then the
        // device id.
        if (userId == null || userId.length() == 0) {
            userId = DeviceUtils.getAdvertiserID();
        }

        if (userId == null || userId.length() == 0) {
            userId = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
        }
        return userId;
    }

    public final String getAdvertisingId() {
        return advertisingId;
    }

    public final String getUdids() {
        return udids;
    }

    public final void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public final void setUdids(String udids) {
        this.udids = udids;
    }

    public final void putDataStorage(String userId, DataStorage dataStorage) {
        // A null user id is stored under "", the anonymous key. A missing own id is filled in, but
        // a prev id is filled only for named users.
        if (userId == null) {
            userId = "";
        }

        if (dataStorage.getUserId() == null || dataStorage.getUserId().length() == 0) {
            dataStorage.setUserId(generateUserId(userId));
        }
        if (userId.length() > 0) {
            if (dataStorage.getPrevUserId() == null || dataStorage.getPrevUserId().length() == 0) {
                dataStorage.setPrevUserId(generateUserId(null));
            }
        }

        dataStorages.put(userId, dataStorage);
    }

    public final void putMetricsStorage(String userId, MetricsStorage metricsStorage) {
        // This follows the same key and id-filling rules as putDataStorage.
        if (userId == null) {
            userId = "";
        }

        if (metricsStorage.getUserId() == null || metricsStorage.getUserId().length() == 0) {
            metricsStorage.setUserId(generateUserId(userId));
        }
        if (userId.length() > 0) {
            if (metricsStorage.getPrevUserId() == null || metricsStorage.getPrevUserId().length() == 0) {
                metricsStorage.setPrevUserId(generateUserId(null));
            }
        }

        metricsStorages.put(userId, metricsStorage);
    }

    public final void putSessionInfo(String userId, SessionInfo sessionInfo) {
        // This follows the same key and id-filling rules as putDataStorage.
        if (userId == null) {
            userId = "";
        }

        if (sessionInfo.getUserId() == null || sessionInfo.getUserId().length() == 0) {
            sessionInfo.setUserId(generateUserId(userId));
        }
        if (userId.length() > 0) {
            if (sessionInfo.getPrevUserId() == null || sessionInfo.getPrevUserId().length() == 0) {
                sessionInfo.setPrevUserId(generateUserId(null));
            }
        }

        sessionInfos.put(userId, sessionInfo);
    }

    public final void setCurrentLevel(int currentLevel) {
        dataStorages.get(activeUserId).setLevel(currentLevel);

        // Passing null resources with false sets the level without adding level metrics.
        metricsStorages.get(activeUserId).setLevel(currentLevel, null, false);

        CoreLog.i("ElteNix", "Set level " + currentLevel + " on user '" + activeUserId + "'");
    }

    public final void renameUser(String oldUserId, String newUserId) {
        // Each record found under the old key moves to the new key. Its stored id becomes prev and
        // the new id becomes its own. Records that are absent are skipped.
        DataStorage dataStorage = dataStorages.get(oldUserId);
        MetricsStorage metricsStorage = metricsStorages.get(oldUserId);
        SessionInfo sessionInfo = sessionInfos.get(oldUserId);

        if (dataStorage != null) {
            dataStorages.remove(oldUserId);
            dataStorages.put(newUserId, dataStorage);
            dataStorage.setPrevUserId(dataStorage.getUserId());
            dataStorage.setUserId(newUserId);
            if (dataStorage.getCreatedTime() == 0){
                dataStorage.setCreatedTime(DeviceUtils.getCurrentUnixTime());
            }
        }
        if (metricsStorage != null) {
            metricsStorages.remove(oldUserId);
            metricsStorages.put(newUserId, metricsStorage);
            metricsStorage.setPrevUserId(metricsStorage.getUserId());
            metricsStorage.setUserId(newUserId);
        }
        if (sessionInfo != null) {
            sessionInfos.remove(oldUserId);
            sessionInfos.put(newUserId, sessionInfo);
            sessionInfo.setPrevUserId(sessionInfo.getUserId());
            sessionInfo.setUserId(newUserId);
        }

        // The active user follows the rename, so later calls reach the moved records.
        if (oldUserId.equals(activeUserId)) {
            activeUserId = newUserId;
        }

        // Only a moved data record triggers a UserInfo metric with the new id at the user's level,
        // followed by a flush of buffered events.
        if (dataStorage != null) {
            final int level = dataStorages.get(newUserId).getLevel();
            final UserInfo userInfo = new UserInfo(SDKClient.getInstance().getContext(), newUserId, dataStorages.get(newUserId).getCreatedTime());
            addMetric(userInfo, level);
            SDKClient.getInstance().sendBufferedEvents();
            CoreLog.i("ElteNix", "User '" + oldUserId + "' renamed to '" + newUserId + "'");
        }
    }

    public final String getPrevUserId() {
        return dataStorages.get(activeUserId).getPrevUserId();
    }

    public final boolean hasActiveUser() {
        if (activeUserId != null) {
            return true;
        }
        return false;
    }

    public final String getUserId() {
        return dataStorages.get(activeUserId).getUserId();
    }

    public final DataStorage getDataStorage() {
        return dataStorages.get(activeUserId);
    }

    public final boolean isNewInstall() {
        return newInstall;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ActiveUserId: " + activeUserId);
        // Only the data records are listed, not the metrics or session records.
        for (Map.Entry<String, DataStorage> entry : dataStorages.entrySet()) {
            sb.append("\n\tDataStorage: ");
            sb.append("\n\t\t" + entry.getValue().toString());
        }

        return sb.toString();
    }

}
