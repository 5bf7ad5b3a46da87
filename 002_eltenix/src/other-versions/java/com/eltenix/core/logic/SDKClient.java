/*
 * Singleton entry point that records game analytics events and sends them in batches to a worker
 * server. initialize stores the keys and context, creates a Handler and asks MetricsSender for the
 * worker server. Until networkCallback.onInitializeSuccess loads the per-user storages,
 * isInitialized stays false and each public recording call wraps itself in a Runnable in
 * pendingActions. On success the queued Runnables are posted to the handler in insertion order and
 * periodicSendTask starts repeating. Metrics are either sent at once (fast-send) or appended to
 * the active user's storage and sent when its count reaches the server-set limit; startSession
 * also migrates legacy single-user storage once.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.eltenix.cheat.AnalyticsTracker;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.consts.SdkError;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.data.metrics.simple.AgeMetric;
import com.eltenix.core.data.metrics.simple.CheaterMetric;
import com.eltenix.core.data.metrics.simple.GenderMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.extensions.udids.UdidProvider;
import com.eltenix.core.logic.session.Session;
import com.eltenix.core.network.NetworkListener;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SDKClient {
    /**
     * Set only by initialize; one of the four fields isInitialized requires.
     */
    String applicationKey;
    private static SDKClient instance;
    Context context;
    /**
     * Null until onInitializeSuccess loads it, and being the last to be set, it is what makes
     * isInitialized true.
     */
    UserManager usersStorages;
    private String secretKey;
    /**
     * Created with the instance; onInitializeSuccess later sets its limits and time offset.
     */
    NetworkStorage networkStorage = new NetworkStorage();
    Handler handler;
    /**
     * Holds calls made before initialization; onInitializeSuccess replays them in insertion order
     * and then clears the list.
     */
    ArrayList<Runnable> pendingActions;
    /**
     * Last id stored by setUserUdid; getUserUdid returns it only while uninitialized.
     */
    String userUdid;
    /**
     * Reset by initialize and set by startSessionTask after loading and migration.
     */
    boolean storagesLoaded;

    private SDKClient(){
        pendingActions = new ArrayList<Runnable>();
        sessionStarted = false;
    }

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static SDKClient getInstance(){
        if (instance == null)
            instance = new SDKClient();
        return instance;
    }

    /**
     * usersStorages is set only in onInitializeSuccess, so this stays false until the worker
     * server request has succeeded, even after initialize returns.
     */
    public final boolean isInitialized() {
        return applicationKey != null && secretKey != null && networkStorage != null && usersStorages != null;
    }

    public final void initialize(Context context, String applicationKey, String secretKey){
        // A repeat call made before the server answers still passes this check and requests the
        // worker server again.
        if (isInitialized())
            return;
        if (context == null)
            throw new IllegalArgumentException("Context is null");
        if (applicationKey == null || applicationKey.equals(""))
            throw new IllegalArgumentException("Application key is null or empty");
        if (secretKey == null || secretKey.equals(""))
            throw new IllegalArgumentException("Secret key is null or empty");

        // Below API 10 nothing is stored, so isInitialized stays false and later calls are only
        // queued.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            Log.i("ElteNix", "Android API version < 10. SDK take off.");
            return;
        }
        this.applicationKey = applicationKey;
        this.secretKey = secretKey;
        this.context = context;
        storagesLoaded = false;
        // new Handler() binds to the calling thread's Looper, so initialize needs a thread that
        // has one; queued actions and periodic sends run on it.
        this.handler = new Handler();

        // The answer arrives in networkCallback, which completes initialization.
        MetricsSender.requestWorkerServer(context, networkCallback);
        // Replaces the process-wide default uncaught exception handler with CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    /**
     * Sends the current storage when both storages exist, queues sendLatestEvents if the client is
     * still uninitialized, then reschedules itself after getSendInterval.
     */
    Runnable periodicSendTask = new Runnable() {
        @Override
        public void run() {
            if (networkStorage != null && usersStorages != null)
                sendMetricsStorage();
            if(!isInitialized())            
                pendingActions.add(new Runnable(){
                    @Override
                    public void run() {
                        sendLatestEvents();
                    }        	
                });
            if(handler!=null){
            // Removing first keeps at most one pending copy of this task on the handler.
            handler.removeCallbacks(periodicSendTask);
            handler.postDelayed(periodicSendTask, networkStorage.getSendInterval());
           
        }
        }
    };

    public final void saveStorages() {
        CoreLog.d("ElteNix", "Start save storages...");
        IOUtils.saveStorage(context, networkStorage, NetworkStorage.STORAGE_NAME, true);
        IOUtils.saveStorage(context, usersStorages, "UsersStorages", true);
        CoreLog.d("ElteNix", "Save storages complete");
    }

    private final NetworkListener networkCallback = new NetworkListener(){

        // Server limits are stored as a base and a span, e.g. minLimit 10 and maxLimit 50 give
        // setLimits(10, 40).
        @Override
        public void onInitializeSuccess(long minLimit, long maxLimit, long serverTime) {
            sessionStarted = true;
            networkStorage.setLimits(minLimit, maxLimit - minLimit);
            // Stores server time minus local time, e.g. serverTime 1000500 with a local clock of
            // 1000000 gives 500.
            networkStorage.setTimeOffset(serverTime - System.currentTimeMillis());
            // Must come before the replay below: once usersStorages is set, isInitialized turns
            // true, so replayed calls record instead of queueing again.
            usersStorages = IOUtils.loadStorage(context, UserManager.class, "UsersStorages", true);

            // post only enqueues, so each action runs after this callback returns, in the order it
            // was added, and clearing the list next does not drop them.
            if(pendingActions!=null)
                for(Runnable action : pendingActions)
                    handler.post(action);
            pendingActions.clear();

            // The first periodic run comes one send interval after initialization.
            if(handler!=null)
                handler.postDelayed(periodicSendTask, networkStorage.getSendInterval());
        }

        @Override
        public void onInitializeError(SdkError error) {
            // Only logs; the client stays uninitialized and later calls keep queueing.
            CoreLog.e(TAG, error.toString());
        }
    };
    
    /**
     * Sends the active user's storage only when its count has reached the metrics limit.
     * usersStorages is read directly, so this must run after initialization.
     */
    public final void sendLatestEvents(){
		if (usersStorages.getMetricsCount() < networkStorage.getMetricsLimit())
			return;
		
		MetricsStorage metricsStorage = usersStorages.getMetricsStorage();
		MetricsSender.sendMetrics(context, networkStorage.getWorkerServer(),
				metricsStorage);
    }

    /**
     * Set true once initialization succeeds; setUserUdid restarts the session after a user switch
     * only when this is set.
     */
    boolean sessionStarted;

    /**
     * Before initialization the task is queued, so the session starts once the server answers.
     */
    public final void startSession(){
        if (!isInitialized()) {
            if(pendingActions!=null)
                pendingActions.add(startSessionTask);
            return;
        }
        startSessionTask.run();
    }

    private Runnable startSessionTask = new Runnable() {
        @Override
        public void run() {
            // storagesLoaded makes loading and migration run once per SDKClient instance, not once
            // per session. Storages already loaded at init are kept, with the metrics added since.
            if (!storagesLoaded) {
                CoreLog.d("ElteNix", "Start loading storages...");
                // Normally already loaded by onInitializeSuccess; this loads it only if it is
                // still missing.
                if (usersStorages == null)
                    usersStorages = IOUtils.loadStorage(context, UserManager.class, "UsersStorages", true);

                CoreLog.d("ElteNix", "Need merge old data storage? " + IOUtils.isStorageExist(context, DataStorage.STORAGE_NAME));
                // Legacy single-user files are moved under the user id they stored. Each storage
                // is tagged with that id and put into usersStorages, and only then are the files
                // deleted and failed storages resent.
                if (IOUtils.isStorageExist(context, DataStorage.STORAGE_NAME)) {
                    DataStorage activeDataStorage = IOUtils.loadDataStorage(context);
                    MetricsStorage activeMetricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, "MetricsStorage", true);
                    com.eltenix.core.logic.session.b activeSessionInfo = IOUtils.loadStorage(context, com.eltenix.core.logic.session.b.class, "com.eltenix.core.logic.session.b", true);
                    String oldId = activeDataStorage.getUserId();
                    activeMetricsStorage.setUserId(oldId);
                    // The migrated metrics take the level recorded in the legacy data storage.
                    activeMetricsStorage.setLevel(activeDataStorage.getLevel(), null, false);
                    activeSessionInfo.setUserId(oldId);
                    usersStorages.putDataStorage(oldId, activeDataStorage);
                    usersStorages.putMetricsStorage(oldId, activeMetricsStorage);
                    usersStorages.putSessionStorage(oldId, activeSessionInfo);

                    usersStorages.setOldDataStorage(null);
                    usersStorages.setOldMetricsStorage(null);

                    IOUtils.deleteStorage(context, DataStorage.STORAGE_NAME);
                    IOUtils.deleteStorage(context, "MetricsStorage");
                    IOUtils.deleteStorage(context, "com.eltenix.core.logic.session.b");
                    usersStorages.sendFailedStorages();
                }

                storagesLoaded = true;

                CoreLog.d("ElteNix", "Loading storages finished");
            }

            // Runs on every startSession call, at the current level.
            usersStorages.startSession(usersStorages.getCurrentLevel());

            try {
                // Cheat-check failures are printed, not thrown, so session start still completes.
                AnalyticsTracker.checkForCheats(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public final void endSession(){
        if(!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(endSessionTask);
            return;
        }
        endSessionTask.run();
    }

    private Runnable endSessionTask = new Runnable(){
        @Override
        public void run() {
            // Storages are saved even when no session is active, so this also persists state.
            if (usersStorages.isSessionActive())
				usersStorages.endSession(usersStorages.getCurrentLevel());
			saveStorages();
        }
    };

    /**
     * Returns -1 on every path; a null name is dropped rather than queued.
     */
    public final int customEvent(final String eventName, final CustomEventParams params) {
        if (eventName == null)
            return -1;
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        // The replay re-enters the public method, which now finds the client
                        // initialized and records the event.
                        customEvent(eventName, params);
                    }
                });
            return -1;
        }

        CustomEvent metric = new CustomEvent(eventName, params);
        addMetric(usersStorages.getCurrentLevel(),metric);
        return -1;
    }

    public final void age(final int age){
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        age(age);
                    }
                });
            return;
        }

        AgeMetric metric = new AgeMetric(age);
        addMetric(usersStorages.getCurrentLevel(), metric);
        usersStorages.getDataStorage();
    }


    public final void gender(final Gender gender){
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        gender(gender);
                    }
                });
            return;
        }

        GenderMetric metric = new GenderMetric(gender);
        addMetric(usersStorages.getCurrentLevel(), metric);
        usersStorages.getDataStorage();
    }

    public final void cheater(final boolean isCheater) {
        if (!isInitialized()) {
            if (pendingActions != null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        cheater(isCheater);
                    }
                });
            return;
        }

        // The cheater flag is stored on the user before the metric is recorded.
        usersStorages.setCheater(isCheater);

        CheaterMetric metric = new CheaterMetric(isCheater);

        addMetric(usersStorages.getCurrentLevel(), metric);
    }

    public final void levelUp(final int level, final HashMap<String, Integer> achievements) {
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        // The queued Runnable holds the achievements map by reference, so changes
                        // the caller makes before the replay are seen.
                        levelUp(level, achievements);
                    }
                });
            return;
        }

        CoreLog.i("ElteNix", "LevelUp: " + level);

        usersStorages.levelUp(level, achievements, true);
        // Level-ups are recorded by usersStorages.levelUp rather than addMetric, so the batch
        // check is called here.
        sendIfBatchFull();
    }

    public final void realPayment(final String paymentId, final float inAppPrice, final String inAppName, final String inAppCurrencyISOCode) {
        // Null arguments are dropped before queueing, so such payments are never replayed.
        if (paymentId == null || inAppName == null || inAppCurrencyISOCode == null)
            return;
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        realPayment(paymentId, inAppPrice, inAppName, inAppCurrencyISOCode);
                    }
                });
            return;
        }

        // Ids that isPaymentRejected flags are logged and skipped.
        if (usersStorages == null || usersStorages.isPaymentRejected(paymentId)) {
			CoreLog.i("ElteNix", "Transaction ID is duplicate or player has been marked as cheater");
			return;
		}

        RealPaymentMetric metric = new RealPaymentMetric(inAppName, paymentId, inAppPrice, inAppCurrencyISOCode);
        addMetric(usersStorages.getCurrentLevel(), metric);
    }

    public final void inGamePurchase(final String purchaseId, final String inGamePurchaseItem, final int inGamePurchaseItemCount, final int inGamePurchase, final String inGameCurrencyName) {
        if (purchaseId == null || inGamePurchaseItem == null || inGameCurrencyName == null)
            return;
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        inGamePurchase(purchaseId, inGamePurchaseItem, inGamePurchaseItemCount, inGamePurchase, inGameCurrencyName);
                    }
                });
            return;
        }

        // The spend is recorded in the user's currency totals before the purchase metric is added.
        usersStorages.spendCurrency(usersStorages.getCurrentLevel(), inGamePurchase, inGameCurrencyName);

        InGamePurchaseMetric metric = new InGamePurchaseMetric(purchaseId, inGamePurchaseItem, inGamePurchaseItemCount, inGamePurchase, inGameCurrencyName);
        addMetric(usersStorages.getCurrentLevel(), metric);
    }

    public final void inGamePurchase(final String purchaseId, final String inGamePurchaseItem, final int inGamePurchaseItemCount, HashMap<String, Integer> prices) {
        // Makes one purchase call per price entry, with the item count sent only on the first. For
        // example, count 3 with prices {gold=100, gems=5} records 3 for one currency and 0 for the
        // other, and HashMap order decides which. An empty map records nothing.
        boolean sendItemCount = true;
        for (Map.Entry<String, Integer> price : prices.entrySet()) {
            inGamePurchase(purchaseId, inGamePurchaseItem, sendItemCount ? inGamePurchaseItemCount : 0, price.getValue(), price.getKey());
            sendItemCount = false;
        }
    }

    public final void currencyAccrual(final int currencyAmount, final String currencyName, final AccrualType accrualType) {
        if (currencyName == null)
            return;
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        currencyAccrual(currencyAmount, currencyName, accrualType);
                    }
                });
            return;
        }

        // Built only to ask networkStorage whether currency accrual metrics are allowed; the
        // amount goes into the user's currency totals, not into this object.
        CurrencyAccrualMetric metric = new CurrencyAccrualMetric(0.0f, "");
        if (networkStorage != null && networkStorage.isMetricAllowed(metric)) {
            // Purchased goes to the purchased totals; any other AccrualType, including null,
            // counts as earned.
            if(accrualType == AccrualType.Purchased)
                usersStorages.addPurchasedCurrency(usersStorages.getCurrentLevel(), currencyAmount, currencyName);
            else
                usersStorages.addEarnedCurrency(usersStorages.getCurrentLevel(), currencyAmount, currencyName);

            CoreLog.i("ElteNix", "Metric Add: Currency accrual");
        }
    }

    public final void tutorialCompleted(final int tutorialStep) {
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        tutorialCompleted(tutorialStep);
                    }
                });
            return;
        }

        // Each tutorial step is recorded once; the step is marked sent after its metric is added.
        if (usersStorages.isTutorialStepSent(tutorialStep)) {
			CoreLog.i("ElteNix","This tutorial step already sent. Skipped...");
			return;
		}

        TutorialMetric metric = new TutorialMetric(tutorialStep);
        addMetric(usersStorages.getCurrentLevel(), metric);

        usersStorages.setTutorialStepSent(tutorialStep);

    }

    public final void socialNetworkPost(final SocialNetwork socialNetworkType, final String postType) {
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        socialNetworkPost(socialNetworkType, postType);
                    }
                });
            return;
        }

        SocialPostMetric metric = new SocialPostMetric(socialNetworkType, postType);
        addMetric(usersStorages.getCurrentLevel(), metric);
    }

    public final void socialNetworkConnect(final SocialNetwork socialNetworkType) {
        if (!isInitialized()){
            if(pendingActions!=null)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        socialNetworkConnect(socialNetworkType);
                    }
                });
            return;
        }


        SocialConnectMetric metric = new SocialConnectMetric(socialNetworkType);
        addMetric(usersStorages.getCurrentLevel(), metric);
    }

    public final long getStartTime() {
        // Falls back to the current Unix time when uninitialized or when no session exists.
        if (!isInitialized())
            return DeviceUtils.getCurrentUnixTime();

        Session session = usersStorages.getCurrentSession();
        if (session != null)
            return session.getStartTime();
        return DeviceUtils.getCurrentUnixTime();
    }

    public final String getUserUdid() {
        // Before initialization this returns the id stored by setUserUdid; afterwards it returns
        // the active user id from storage.
        if (!isInitialized())
            return userUdid;

        return usersStorages != null ? usersStorages.getActiveUserId() : null;
    }

    public final String getUUID() {
        return UdidProvider.getUdid(context);
    }

    public final String getApplicationKey() {
        return applicationKey;
    }

    public final String getSecretKey() {
        return secretKey;
    }

    public final Context getContext() {
        return context;
    }

    public final UserManager getUsersStorages() {
        return usersStorages;
    }

    public final NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    /**
     * Before initialization the id is only stored, not queued, so it is not applied to the user
     * storages on replay.
     */
    public final void setUserUdid(final String userId) {

        CoreLog.d("ElteNix", "userId: " + userId);

		if (userId == null)
			return;
        CoreLog.d("ElteNix", "IsInitialized: " + isInitialized());

        if (isInitialized()){
			CoreLog.d("ElteNix", "CurrentId: " + DeviceUtils.CurrentAdId + " Equals: " + userId.equalsIgnoreCase(DeviceUtils.CurrentAdId));
			// An id equal, ignoring case, to the current advertising id is ignored.
			if (DeviceUtils.CurrentAdId != null && userId.equalsIgnoreCase(DeviceUtils.CurrentAdId))
				return;

            String active = usersStorages.getActiveUserId();
			CoreLog.d("ElteNix", "Active: " + active);
			// Same user again: restores it, resends failed storages and refreshes it, without a
			// session restart.
			if (active != null && usersStorages.getActiveUserId().equalsIgnoreCase(userId)){
                usersStorages.restoreActiveUser();
                usersStorages.sendFailedStorages();
                usersStorages.updateActiveUser();
				return;
            }

			CoreLog.d("ElteNix", "New Id");

            // The old user's session is closed and storages are saved before the switch; a new
            // session starts only if one had been started.
            endSession();
            usersStorages.changeUser(userId);
			if (sessionStarted)
				startSession();

			CoreLog.d("ElteNix", "Change complete");

			// Anything buffered is sent right after the switch.
			sendBufferedEvents();
		}

        // Reached only by the uninitialized path and the new-user path; the early returns leave
        // userUdid unchanged.
        this.userUdid = userId;
	}

    private void sendIfBatchFull() {

        if (!isInitialized())
            return;

		// Uses a limit of 10 when there is no network storage. The batch goes out when the count
		// is at or above the limit, e.g. 10 of 10.
		int metricStorageLength = 10;
        if (networkStorage != null)
			metricStorageLength = networkStorage.getMetricsLimit();

        if (usersStorages.getMetricsCount() >= metricStorageLength)
			sendMetricsStorage();
    }

    private void sendMetricsStorage() {
        if (!isInitialized())
            return;

        // Sends the active user's whole storage to the worker server.
        MetricsStorage metricsStorage = usersStorages.getMetricsStorage();
        if (networkStorage != null)
            MetricsSender.sendMetrics(context, networkStorage.getWorkerServer(), metricsStorage);
    }

    /**
     * Queued before initialization. Afterwards, fast-send metrics go out alone and the others join
     * the user's batch.
     */
    public final void addMetric(final int level, final Metric metric) {
        if (!isInitialized() && pendingActions != null) {
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    addMetric(level, metric);
                }
            });
            return;
        }

        if (metric.isFastSend()) {
			// The fast path builds a one-metric storage at the current level, not the level
			// argument, tagged with the current and previous user ids.
			MetricsStorage storage = new MetricsStorage(usersStorages.getCurrentLevel());
            storage.setUserId(usersStorages.getUserId());
            storage.setPrevUserId(usersStorages.getPrevUserId());
            storage.addMetric(usersStorages.getCurrentLevel(), metric);
			if (networkStorage == null)
	            saveToDataStorage(storage);
			else
		        MetricsSender.sendMetrics(context, networkStorage.getWorkerServer(), storage);
		} else {
            // Buffered metrics keep the caller's level and may trigger a batch send.
            usersStorages.addMetric(metric, level);
			sendIfBatchFull();
		}
    }

    public final void saveToDataStorage(final MetricsStorage storage) {
        if (usersStorages != null)
			usersStorages.saveMetricsStorage(storage);
    }

    /**
     * Sends only when at least one metric is buffered.
     */
    public final void sendBufferedEvents() {
        if (usersStorages != null && usersStorages.getMetricsCount() > 0)
			sendMetricsStorage();
    }

    /**
     * Requires initialization, since usersStorages is null until onInitializeSuccess.
     */
    public final boolean isUserPaying() {
        return usersStorages.isPaying();
    }

    /**
     * Also requires initialization.
     */
    public final void setCurrentLevel(final int level) {
        usersStorages.setCurrentLevel(level);
    }

    public final void replaceUserId(final String oldId, final String newId) {

        // Ignored when either id is null, the two are equal, the new id is empty, or it matches
        // the current advertising id.
        if (oldId == null || newId == null || oldId.equals(newId))
            return;

		if (newId == null || newId.length() == 0) {
			CoreLog.i("ElteNix", "UserId null or empty");
			return;
		}
		if (DeviceUtils.CurrentAdId != null && newId.equalsIgnoreCase(DeviceUtils.CurrentAdId))
			return;

        // Applied at once when initialized; otherwise queued so it runs when the server answers.
        if (isInitialized())
            usersStorages.replaceUserId(oldId, newId);
        else pendingActions.add(new Runnable() {
            @Override
            public void run() {
                usersStorages.replaceUserId(oldId, newId);
            }
        });
	}

    public final void sendFailedStorages() {
        usersStorages.sendFailedStorages();
    }

    /**
     * Reports false until the user storages are loaded.
     */
    public final boolean isFirstLaunch(){
        if (usersStorages != null)
            return usersStorages.isFirstLaunch();
        return false;
    }

    public static final String TAG = SDKClient.class.getSimpleName();

}
