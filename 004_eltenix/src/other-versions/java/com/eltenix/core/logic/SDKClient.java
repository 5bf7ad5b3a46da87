/*
 * Turns game calls into metrics kept per user and sent in batches, through one shared instance.
 * Nearly every public tracking method wraps its work in a Runnable and puts it on eventQueue. The
 * queue's pending tasks are run from the storage-ready callback, after user storages are loaded
 * and network storage is attached, and that callback also starts two Handler timers. One timer
 * flushes stored metrics every send interval. The other posts an alive metric every alive interval
 * and is restarted whenever data is actually sent. Data also goes out at once for fast-send
 * metrics, or when the stored count reaches the configured send count.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.progression.EventState;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.data.metrics.simple.AliveMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.logic.startup.InitValidator;
import com.eltenix.core.logic.startup.PendingTaskQueue;
import com.eltenix.core.logic.startup.SdkConfig;
import com.eltenix.core.logic.startup.SessionTracker;
import com.eltenix.core.network.InitListener;
import com.eltenix.core.storage.UdidStore;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushClient;
import com.eltenix.push.support.MetricsStorage2;

import java.util.HashMap;
import java.util.Map;

/**
 *   SDKClient (Singleton)
 */
public final class SDKClient {
    public static final String TAG = SDKClient.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SDKClient instance = null;

    /**
     * Every tracking task and every timer reset passes through this queue, so they run in the
     * order they were enqueued.
     */
    private PendingTaskQueue eventQueue;
    /**
     * Created in the constructor and only handed out by getActivePlayer.
     */
    private People activePlayer;
    /**
     * Stays null until initialize passes validation; several getters below return defaults ("",
     * null or a new NetworkStorage) while it is null.
     */
    private SdkConfig sdkConfig;
    /**
     * Created in initialize; the timer reset tasks skip scheduling while it is still null.
     */
    private Handler handler;
    /**
     * Assigned in getInstance right after construction and registered with the Application in
     * onStorageReady.
     */
    private SessionTracker lifecycleCallbacks;

    /**
     * Sends whatever is buffered, adds an alive metric, sends again so that metric goes out too,
     * then re-arms itself; each step is enqueued on eventQueue in that order.
     */
    private Runnable aliveTask = new Runnable() {
        @Override
        public void run() {
            sendBufferedEvents();
            AliveMetric metric = new AliveMetric();
            addMetric(metric);
            sendBufferedEvents();
            resetAliveTimer();
        }
    };

    /**
     * Runs on the handler's thread; it flushes only once the config reports itself initialized,
     * but re-arms either way, so the periodic cycle keeps going.
     */
    private Runnable sendTimerTask = new Runnable() {
        @Override
        public void run() {
            if (sdkConfig != null && sdkConfig.isInitialized()) {
                flushEvents();
            }
            resetSendTimer();
        }
    };

    /**
     * Removing any pending sendTimerTask before posting keeps at most one send scheduled, so
     * repeated resets push the next send a full interval away instead of stacking runs.
     */
    private void resetSendTimer() {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.removeCallbacks(sendTimerTask);
                    handler.postDelayed(sendTimerTask, sdkConfig.getNetworkStorage().getSendInterval());
                }
            }
        });
    }

    /**
     * Called from flushEvents and from aliveTask, so every real send postpones the next alive ping
     * by the full alive interval.
     */
    private void resetAliveTimer() {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                Log.d("DTD", "Reset alive timeout");
                if (handler != null) {
                    handler.removeCallbacks(aliveTask);
                    handler.postDelayed(aliveTask, sdkConfig.getNetworkStorage().getAliveInterval());
                }
            }
        });
    }

    private SDKClient(){
        eventQueue = new PendingTaskQueue();
        activePlayer = new People();
    }

    /**
     * @return Instance of SDKClient
     */
    public static SDKClient getInstance() {
        // lifecycleCallbacks is set only when the instance is first created, so later calls reuse
        // the same tracker.
        if(instance == null) {
            instance = new SDKClient();
            instance.lifecycleCallbacks = new SessionTracker();
        }
        return instance;
    }

    /**
     * Initialize the SDKClient
     * @param context a context for accessing a Resources
     * @param applicationKey the unique identifier for your game from ElteNix service
     * @param secretKey the private identifier for your game from ElteNix service
     */
    public void initialize(Context context, String applicationKey, String secretKey) {
        // The current sdkConfig is passed to the validator as well; when validation fails, nothing
        // below runs and earlier state is kept.
        if(!new InitValidator().validateInitParams(context, applicationKey, secretKey, sdkConfig))
            return;
        sdkConfig = new SdkConfig.Builder(context)
                .withApplicationKey(applicationKey)
                .withSecretKey(secretKey)
                .build();

        // Handler() binds to the calling thread's Looper, so initialize must run on a thread that
        // has one; both timer tasks then run on that thread.
        handler = new Handler();
        // initListener is handed over so that storage readiness is reported back through
        // onStorageReady, which finishes setup.
        DataSender.initialize(context, initListener);
    }

    /**
     * Order matters: storages are loaded and network storage attached before pending tasks run,
     * because those tasks read both through sdkConfig; timers start only after the backlog has
     * been processed.
     */
    private final InitListener initListener = new InitListener() {
        @Override
        public void onStorageReady(NetworkStorage storage) {
            loadStorages();
            sdkConfig.setNetworkStorage(storage);
            sdkConfig.onNetworkStorageReady();
            // Falls back to the first saved advertising id when none is known yet; setUserId and
            // replaceUserId compare user ids against this value.
            if (DeviceUtils.CurrentAdId == null)
                DeviceUtils.CurrentAdId = DeviceUtils.getSavedAdvertisingIds(sdkConfig.getUsersStorages())[0];
            eventQueue.runPending();
            resetSendTimer();
            resetAliveTimer();
            initPush();
            ((Application)sdkConfig.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            CoreLog.i("ElteNix", "Init sdk with key " + sdkConfig.getApplicationKey() + " and version " + ElteNix.getSdkVersion());
        }
    };

    /**
     * Synchronized on this instance together with registerPush, so loading and saving storages
     * cannot interleave.
     */
    private synchronized void loadStorages() {
        this.sdkConfig.loadStorages();
    }

    /**
     * Called from the endSession task: it persists user storages and then saves push state for the
     * same context.
     */
    synchronized void registerPush() {
        this.sdkConfig.saveStorages();
        PushClient.getInstance().saveState(sdkConfig.getContext());
    }

    /**
     * Any failure while restoring saved metrics is printed and ignored, so the rest of
     * onStorageReady still runs.
     */
    private void initPush() {
        try {
            MetricsStorage2.restoreSavedMetrics(sdkConfig.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start session of game
     */
    public void startSession() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                sdkConfig.getUsersStorages().startSession();
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * End session of game
     */
    public void endSession() {
        // Storages are saved through registerPush right after the session is closed, in the same
        // task.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                sdkConfig.getUsersStorages().endSession();
                registerPush();
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking custom event
     * @param eventName custom event name
     * @param args parameters of your event
     */
    public void customEvent(final String eventName, final CustomEventParams args) {
        // The null-name check happens when the task runs, not at call time, so a null name is
        // dropped without any log line.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (eventName == null) return;
                CustomEvent metric = new CustomEvent(eventName, args);
                addMetric(metric);
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Stored straight into user storages instead of through addMetric, so starting an event never
     * triggers a send check or a flush.
     */
    public void startProgressionEvent(final String eventId, final ProgressionEventParams params) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (eventId == null || params == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                    return;
                }
                ProgressionEventMetric metric = new ProgressionEventMetric(eventId, params, EventState.Opened);
                sdkConfig.getUsersStorages().addMetric(metric);
                CoreLog.i("ElteNix", "Progression event  '" + eventId + "' is started");
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Same checks as the start call, but recorded with the Closing state and without a log line on
     * success.
     */
    public void endProgressionEvent(final String eventId, final ProgressionEventParams params) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (eventId == null || params == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                    return;
                }
                ProgressionEventMetric metric = new ProgressionEventMetric(eventId, params, EventState.Closing);
                sdkConfig.getUsersStorages().addMetric(metric);
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking levelup event
     * @param newLevel the level that was reached
     * @param levelData List of server currency balances
     */
    public void levelUp(final int newLevel, final HashMap<String, Integer> levelData) {
        // setLevel is called with isNewLevel true; the send check then runs inline in this same
        // task rather than being enqueued.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                CoreLog.i("ElteNix", "LevelUp: " + newLevel);
                UserStorageManager storages = sdkConfig.getUsersStorages();
                storages.setLevel(newLevel, levelData, true);
                sendIfNeeded();
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking real payment event
     * @param transactionId the local transaction Id
     * @param inAppPrice price of in-app product
     * @param inAppName in-app product name
     * @param inAppCurrencyISOCode the currency code in international ISO 4217 format
     */
    public void realPayment(final String transactionId, final float inAppPrice, final String inAppName, final String inAppCurrencyISOCode) {
        // Any null argument drops the payment silently; a known transaction id, or missing
        // storages, is logged and skipped, so each transaction id is sent at most once.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (transactionId == null
                        || inAppName == null
                        || inAppCurrencyISOCode == null)
                    return;
                UserStorageManager userStorage = sdkConfig.getUsersStorages();
                if (userStorage == null || userStorage.hasTransaction(transactionId))
                    CoreLog.i("ElteNix", "Transaction ID is duplicate or player has been marked as cheater");
                else addMetric(new RealPaymentMetric(inAppName, transactionId, inAppPrice, inAppCurrencyISOCode));
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking in-app purchase event
     * @param purchaseName product name
     * @param productType product type
     * @param amount amount of product that was sold
     * @param price price of product that was sold for units of the specified currency
     * @param currency name of currency
     */
    public void inGamePurchase (final String purchaseName, final String productType, final int amount, final int price, final String currency) {
        // If any of the three strings is null the whole call is dropped; otherwise the spend is
        // recorded at the player's current level and a purchase metric is added.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (purchaseName != null && productType != null && currency != null) {
                    UserStorageManager userStorage = sdkConfig.getUsersStorages();
                    userStorage.addSpent(userStorage.getLevel(), price, currency);
                    InGamePurchaseMetric metric = new InGamePurchaseMetric(purchaseName, productType, amount, price, currency);
                    addMetric(metric);
                }
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Runs immediately, not queued, and makes one queued purchase per currency. Only the first
     * entry carries amount: {gold:10, gems:2} with amount 3 gives calls with amounts 3 and 0, in
     * the map's iteration order. An empty map records nothing.
     */
    public void inGamePurchase(String label, String type, int amount, HashMap<String, Integer> priceList) {
        boolean useAmount = true;
        for (Map.Entry<String, Integer> levelData : priceList.entrySet()) {
            inGamePurchase(label, type, useAmount ? amount : 0, levelData.getValue(), levelData.getKey());
            useAmount = false;
        }
    }

    /**
     * A probe CurrencyAccrualMetric only asks whether this metric type is allowed; the amount goes
     * into bought totals for Purchased and into earned totals for any other type, including null.
     * No metric is stored and no send is triggered.
     */
    public void currencyAccrual (final int amount, final String currency, final AccrualType accrualType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (currency == null) return;
                NetworkStorage storage = sdkConfig.getNetworkStorage();
                UserStorageManager userStorage = sdkConfig.getUsersStorages();
                if (storage != null && storage.isMetricAllowed(new CurrencyAccrualMetric(0.0F, ""))) {
                    if (accrualType == AccrualType.Purchased)
                        userStorage.addBought(userStorage.getLevel(), amount, currency);
                    else userStorage.addEarned(userStorage.getLevel(), amount, currency);
                    CoreLog.i("ElteNix", "Metric Add: Currency accrual");
                }
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking passing tutorial event. If tutorial already passed it will be skipped. 
     * @param step completed tutorial step
     */
    public void tutorialCompleted(final int step) {
        // The step is marked done only after its metric is added, and a step already marked is
        // skipped, so each step is reported once per user storage.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                UserStorageManager storages = sdkConfig.getUsersStorages();
                if (storages.isTutorialStepDone(step))
                    CoreLog.i("ElteNix", "This tutorial step already sent. Skipped...");
                else {
                    addMetric(new TutorialMetric(step));
                    storages.setTutorialStep(step);
                }
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking social post event to social network 
     * @param sn social network of the post
     * @param postReason reason of the post
     */
    public void socialNetworkPost(final SocialNetwork sn, final String postReason) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                addMetric(new SocialPostMetric(sn, postReason));
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking connect event to social network 
     * @param sn connected social network
     */
    public void socialNetworkConnect(final SocialNetwork sn) {
        // Goes straight to user storages, bypassing addMetric, so it never causes a send by
        // itself.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                sdkConfig.getUsersStorages().addMetric(new SocialConnectMetric(sn));
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Tracking referrer data
     * @param ref UTM data collection
     */
    public void referrer(final HashMap<ReferralProperty, String> ref) {
        // Only the first referral per active data storage is sent; keeping the metric on that
        // storage makes later calls log and skip.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                LegacyDataStorage ds = sdkConfig.getUsersStorages().getActiveDataStorage();
                if (ds.getReferralMetric() == null) {
                    ReferralMetric referralMetric = new ReferralMetric(ref);
                    addMetric(referralMetric);
                    ds.setReferralMetric(referralMetric);
                } else {
                    CoreLog.i("ElteNix", "Referral data of the current user is already sent");
                }
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Sends the data collected to ElteNix
     */
    public void sendBufferedEvents() {
        // Returns quietly when user storages are missing or empty, so a flush is only attempted
        // when there is data.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                UserStorageManager storages = sdkConfig.getUsersStorages();
                if (storages == null) return;
                if (storages.getTotalCount() > 0)
                    flushEvents();
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Rejects null, empty or identical ids, and a new id equal to the current advertising id
     * ignoring case; otherwise the user storages rename prevUserId to newUserId.
     */
    public void replaceUserId (final String prevUserId, final String newUserId){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (prevUserId == null || prevUserId.length() == 0 ||
                        newUserId == null || newUserId.length() == 0 ||
                        prevUserId.equals(newUserId)) {
                    CoreLog.i("ElteNix", "Parameters null or empty");
                    return;
                }
                if (DeviceUtils.CurrentAdId != null && (newUserId.equalsIgnoreCase(DeviceUtils.CurrentAdId))) {
                    // a new user id equal to the advertising id is ignored
                    return;
                }

                sdkConfig.getUsersStorages().renameUser(prevUserId, newUserId);
            }
        };
        eventQueue.enqueue(task);
    }

    public People getActivePlayer() {
        return activePlayer;
    }

    /**
     * Returns "" until the config reports itself initialized.
     */
    public String getUserUdid () {
        if (sdkConfig != null && sdkConfig.isInitialized())
            return sdkConfig.getUserUdid();

        return "";
    }

    /**
     * Needs only a context, so it works once initialize has set sdkConfig, even before storage is
     * ready.
     */
    public String getUUID() {
        if (sdkConfig == null)
            return "";
        return UdidStore.getUdid(sdkConfig.getContext());
    }

    /**
     * Get the application key
     * @return the application key
     */
    public String getApplicationKey() {
        return sdkConfig == null ? null : sdkConfig.getApplicationKey();
    }

    /**
     * Get the secret key
     * @return the secret key
     */
    public String getSecretKey() {
        return sdkConfig == null ? null : sdkConfig.getSecretKey();
    }

    /**
     * Get the context of application
     * @return the context of application
     */
    public Context getContext() {
        return sdkConfig == null ? null : sdkConfig.getContext();
    }

    public UserStorageManager getUsersStorages() {
        return sdkConfig == null ? null : sdkConfig.getUsersStorages();
    }

    /**
     * Before initialize this returns a new default NetworkStorage instead of null, so callers such
     * as MetricsStorage can still ask it whether a metric is allowed.
     */
    public NetworkStorage getNetworkStorage() {
        return sdkConfig == null ? new NetworkStorage() : sdkConfig.getNetworkStorage();
    }

    /**
     * Uses sdkConfig without a null check, so it must be called after initialize; it returns false
     * while user storages do not exist yet.
     */
    public boolean isFirstLaunch(){
        UserStorageManager usersStorages = sdkConfig.getUsersStorages();
        return usersStorages != null && usersStorages.isNewInstall();
    }

    public boolean isInitialized() {
        return sdkConfig != null && sdkConfig.isInitialized();
    }

    /**
     * Calls updateLevel rather than setLevel, so no level-up is recorded and no send check runs.
     */
    public void setCurrentLevel(final int currentLevel){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                sdkConfig.getUsersStorages().updateLevel(currentLevel);
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * A null id, or one matching the advertising id ignoring case, is ignored; any other id
     * switches the active user from inside this queued task.
     */
    public void setUserId(final String userId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (userId == null ||
                        (DeviceUtils.CurrentAdId != null && userId.equalsIgnoreCase(DeviceUtils.CurrentAdId))) return;
                switchUser(userId);
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * Ends the session of the old user, makes userId active and starts a new session; endSession
     * also persists storages.
     */
    private void switchUser(String userId) {
        endSession();
        sdkConfig.getUsersStorages().setActiveUserId(userId);
        startSession();
    }

    /**
     * Common path for most trackers: fast-send metrics are flushed straight away, all others only
     * once the stored count reaches the send count.
     */
    public void addMetric(final Metric metric) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                sdkConfig.getUsersStorages().addMetric(metric);
                if (metric.isFastSend())
                    flushEvents();
                else
                    sendIfNeeded();
            }
        };
        eventQueue.enqueue(task);
    }

    /**
     * With a send count of 10, adding the tenth stored metric triggers a flush; before
     * initialization nothing happens.
     */
    private void sendIfNeeded() {
        if (!sdkConfig.isInitialized()) return;
        int sendCount = sdkConfig.getSendCount();
        if (sdkConfig.getUsersStorages().getTotalCount() >= sendCount)
            flushEvents();
    }

    /**
     * Does nothing before initialization or when nothing is stored; otherwise it restarts the
     * alive timer before sending.
     */
    private void flushEvents() {
        if (!sdkConfig.isInitialized()) return;
        if (sdkConfig.getUsersStorages().getTotalCount() > 0) {
            resetAliveTimer();
            sdkConfig.sendData();
        }
    }

    /**
     * Lets other classes run work in the same order as the tracking tasks.
     */
    public void addToEventQueue(Runnable task) {
        eventQueue.enqueue(task);
    }
}
