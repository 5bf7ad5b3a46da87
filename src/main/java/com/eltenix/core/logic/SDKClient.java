package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.state.AggregatedStorage;
import com.eltenix.core.data.metrics.aggregated.state.ProgressionState;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.data.metrics.simple.AliveMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TrackingStatus;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.identity.UdidStorage;
import com.eltenix.core.logic.referrer.ReferrerClient;
import com.eltenix.core.logic.referrer.ReferrerListener;
import com.eltenix.core.logic.referrer.ReferrerSource;
import com.eltenix.core.logic.internal.ActivityTracker;
import com.eltenix.core.logic.internal.EventQueue;
import com.eltenix.core.logic.internal.SdkConfig;
import com.eltenix.core.logic.internal.SdkInitValidator;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.network.NetworkStorageCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.metrics.DeviceTokenMetric;
import com.eltenix.push.helper.MetricsStorage2;
import com.eltenix.push.helper.RegistrationPrefs;
import com.eltenix.push.PushManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Main class for processing all ElteNix metrics.
 */
public final class SDKClient {
    public static final String TAG = "SDKClient";

    private Handler mainHandler;
    /**
     * A handler task for sending alive. Executed after each alive timeout.
     */
    private Runnable aliveRunnable = new Runnable() {
        @Override
        public void run() {
            // Flushes before and after queuing the alive metric, so older buffered events go out
            // ahead of it and the alive itself is sent without waiting for the periodic timer.
            sendBufferedEvents();
            AliveMetric aliveMetric = new AliveMetric();
            addMetric(aliveMetric);
            sendBufferedEvents();
            // Re-arms itself, so alive keeps firing every alive timeout until endSession removes
            // the callback.
            scheduleAlive();
        }
    };
    private Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main handler and can fire before initialize has built a config, so it
            // checks before flushing but still reschedules so the timer keeps running.
            if (sdkConfig != null && sdkConfig.isInitialized()) {
                flush();
            }

            schedulePeriodicSend();
        }
    };

    private int currentLevel = 0;

    private String pendingUserId;

    /**
     * Runs once the network storage arrives; queue processing, the timers and activity tracking
     * all start here when tracking is available.
     */
    private final NetworkStorageCallback networkCallback = new NetworkStorageCallback() {
        @Override
        public void onStorageReady(NetworkStorage ns) {
            sdkConfig.setNetworkStorage(ns);
            // The network storage must be applied before the timers are scheduled below, because
            // their delays are read from it.
            sdkConfig.applyNetworkStorage();

            // Keeps an ad id that is already set and falls back to the first saved identifier only
            // when none is known.
            if (DeviceUtils.CurrentAdId == null) {
                String[] identifiers = DeviceUtils.getSavedAdvertisingIds(sdkConfig.getUsersStorages());
                DeviceUtils.CurrentAdId = identifiers[0];
            }

            // Work posted before this point has only been queued; starting the queue lets it run
            // against the now configured storage.
            eventQueue.start();

            schedulePeriodicSend();
            scheduleAlive();

            obtainPushMetrics();

            Application app = (Application) sdkConfig.getContext().getApplicationContext();
            // A second network storage response (for example after tracking is re-enabled) must
            // not register the tracker twice, so any earlier registration is removed first.
            app.unregisterActivityLifecycleCallbacks(activityTracker);
            app.registerActivityLifecycleCallbacks(activityTracker);

            CoreLog.i("ElteNix", "Init sdk with key " + sdkConfig.getApplicationKey() + " and version " + ElteNix.getSdkVersion());
        }
    };

    /**
     * A config class that stores params and services on a per-process basis.
     */
    private SdkConfig sdkConfig;

    /**
     * Performs work of putting metrics into the storage and sending operations in a queue.
     */
    private EventQueue eventQueue;

    private ActivityTracker activityTracker;

    private People activePlayer;
    private ReferrerClient referrerClient;
    private static SDKClient instance;

    /**
     * Run a task that sends buffered data.
     */
    private void schedulePeriodicSend() {
        // Scheduling is posted through the event queue so it happens in order with the metrics
        // queued before it.
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // Without a network storage (tracking off) there are no timers.
                if (mainHandler == null || sdkConfig.getNetworkStorage() == null)
                    return;

                // Removing first keeps at most one pending periodic task, however many times this
                // is called.
                mainHandler.removeCallbacks(periodicRunnable);
                mainHandler.postDelayed(periodicRunnable, sdkConfig.getNetworkStorage().getSendInterval());
            }
        });
    }

    /**
     * Run a task that sends alive after a timer.
     */
    private void scheduleAlive() {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // Without a network storage (tracking off) there are no timers.
                if (mainHandler == null || sdkConfig.getNetworkStorage() == null)
                    return;

                // Removing first restarts the alive countdown rather than stacking timers, so each
                // flush pushes the next alive back by one full timeout.
                mainHandler.removeCallbacks(aliveRunnable);
                mainHandler.postDelayed(aliveRunnable, sdkConfig.getNetworkStorage().getAliveTimeout());
            }
        });
    }

    /**
     * Private; the single instance comes from getInstance.
     */
    private SDKClient() {
        eventQueue = new EventQueue();

        activePlayer = new People();
    }

    /**
     * Returns an instance of the class.
     *
     * @return The SDKClient instance.
     */
    public static SDKClient getInstance() {
        // Lazy and unsynchronized, so the first call is expected to come from one thread.
        if (instance == null) {
            instance = new SDKClient();
            instance.activityTracker = new ActivityTracker();
        }

        return instance;
    }

    /**
     * Creates a {@link com.android.installreferrer.api.InstallReferrerClient},
     * sends start connection and receives a response with the result of connection.
     * Sends an automatic referral if a connection is set.
     *
     * @param context Context for creating the referrer client.
     */
    private void initReferrer(Context context) {
        // The referral flag is stored in default shared preferences, so the referrer is connected
        // at most until one referral has been recorded on this device.
        if (isReferralSent())
            return;

        if (referrerClient == null) {
            try {
                referrerClient = new ReferrerClient(context, new ReferrerSource());
            } catch (NoClassDefFoundError e) {
                CoreLog.e("ElteNix", "Could not create InstallReferrerClient");
                return;
            }
        }

        referrerClient.connect(new ReferrerListener() {
            @Override
            public void onConnectionResult(boolean isConnected) {
                try {
                    if (isConnected) {
                        CoreLog.i("ElteNix", "Referrer client connected");

                        // Automatic referral
                        HashMap<ReferralProperty, String> referralData = referrerClient.getReferralData();
                        sendAutoReferral(referralData);
                    } else {
                        CoreLog.i("ElteNix", "Could not connect referrer client");
                    }
                } catch (Exception e) {
                    CoreLog.e("ElteNix", "Could not receive install referrer");
                }
                // Disconnects after every connection result, whether or not reading the data
                // succeeded.
                referrerClient.disconnect();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                CoreLog.i("ElteNix", "Referrer client disconnected");
            }
        });
    }

    /**
     * Sends a referral metric if the data from the referrer isn't empty and no referral was sent before.
     *
     * @param referralData data from a referrer client
     */
    private void sendAutoReferral(final HashMap<ReferralProperty, String> referralData) {
        // An empty map is dropped before queuing, so it never sets the "Referral" flag.
        if (referralData.isEmpty()) {
            CoreLog.i("ElteNix", "Referral data received automatically is empty");
            return;
        }

        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the queue because a manual referrer call may have been
                // queued and run after the check in initReferrer.
                if (isReferralSent())
                    CoreLog.i("ElteNix", "Referral data is already automatically sent");
                else
                    sendReferral(referralData);
            }
        });
    }

    /**
     * Sends a referral metric to the server and marks referral as sent.
     *
     * @param referralData referrer client data
     */
    private void sendReferral(HashMap<ReferralProperty, String> referralData) {
        // Must run on the event queue after initialize, since it dereferences sdkConfig.
        final DataStorage dataStorage = sdkConfig.getUsersStorages().getDataStorage();
        ReferralMetric metric = new ReferralMetric(referralData);
        // The metric is queued before the flag is set, so if the process dies in between the
        // referral may be sent again on the next start.
        addMetric(metric);
        dataStorage.handleReferral(metric);
        // Written asynchronously with apply, so a read right after this call may still see the old
        // value only in another process.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("Referral", true)
                .apply();
    }

    /**
     * Checks if a referral has been sent previously.
     *
     * @return true if referral data sent
     */
    private boolean isReferralSent() {
        // Before initialize the context is null and the default preferences lookup is made with
        // null.
        Context context = getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("Referral", false);
    }

    /**
     * Changes a current user id.
     *
     * @param userId a unique user id.
     */
    private void switchUser(String userId) {
        // Cleared before ending the current session so the session started for the new user is not
        // treated as the first one.
        UsersStorages.sessionNotRun = false;

        // The end and start are both posted to the queue, so the new user id is set before either
        // of them runs.
        endSession();
        sdkConfig.getUsersStorages().setActiveUserId(userId);
        startSession();
    }

    /**
     * Flush all buffered data in case of a full queue.
     */
    private void flushIfFull() {
        if (!sdkConfig.isInitialized())
            return;

        int maxCount = sdkConfig.getMaxBufferSize();
        UsersStorages storages = sdkConfig.getUsersStorages();

        // Flushes once the pending count reaches the configured maximum, e.g. with a maximum of
        // 100 the 100th pending metric triggers a send.
        if (storages.getPendingCount() >= maxCount) {
            flush();
        }
    }

    /**
     * A task for flushing data through a queue.
     */
    private void flush() {
        if (!sdkConfig.isInitialized()) {
            return;
        }

        UsersStorages storages = sdkConfig.getUsersStorages();

        // With nothing pending the alive timer is not reset and no request is made.
        if (storages.getPendingCount() > 0) {
            // Sending data counts as activity, so the alive countdown restarts from now.
            scheduleAlive();
            sdkConfig.sendData();
        }
    }

    /**
     * Sends a metric about tracking status changes.
     *
     * @param enabled a tracking status.
     */
    private void sendTrackingStatus(boolean enabled) {
        addMetric(new TrackingStatus(enabled));
    }

    /**
     * Initializes the SDK.
     *
     * @param context   The application context.
     * @param apiKey    Application key.
     * @param secretKey Secret key.
     */
    public void initialize(Context context, String apiKey, String secretKey) {
        SdkInitValidator validator = new SdkInitValidator();

        // The current config is passed in, which lets the validator see whether the SDK is already
        // initialized.
        if (!validator.validate(context, apiKey, secretKey, sdkConfig))
            return;

        // A user id or level set before initialization is applied to the new config here.
        sdkConfig = new SdkConfig.SdkConfigBuilder(context).setApplicationKey(apiKey).setSecretKey(secretKey)
                .setUserId(pendingUserId).setLevel(currentLevel).build();

        sdkConfig.load();
        // Saves the storages before a crash is passed on to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashSaveHandler());
        // Handler creation comes after the config is built; the timer tasks return early while it
        // is null.
        mainHandler = new Handler(Looper.getMainLooper());

        initReferrer(context);

        // When tracking is off no network storage is requested, so the timers are not scheduled
        // and the activity tracker is not registered.
        if (sdkConfig.isTrackingAvailable()) {
            ServerRequests.requestNetworkStorage(context, networkCallback);
        } else {
            // if TrackingAvailable false
            eventQueue.start(); // Otherwise started via networkCallback
            CoreLog.i("ElteNix", "Tracking was disabled for this device");
        }
    }

    /**
     * Saves the config and the push state when a session ends.
     */
    synchronized void saveState() {
        // Synchronized because both endSession and other callers may save while the queue is
        // running.
        sdkConfig.save();
        PushManager.getInstance().saveState(sdkConfig.getContext());
    }

    /**
     * Sends stored push metrics to ElteNix server.
     */
    public void obtainPushMetrics() {
        if (sdkConfig == null || sdkConfig.getContext() == null)
            return;

        // Failures from sending push metrics are only logged so they can't break initialization.
        try {
            MetricsStorage2.sendStoredMetrics(sdkConfig.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the push token again for the next hand-on of push metrics, after a batch failed.
     */
    public void refreshPushToken() {
        String token = RegistrationPrefs.getRegistrationId(getContext());
        if (!token.isEmpty())
            MetricsStorage2.saveMetric(getContext(), new DeviceTokenMetric(token));
    }

    /**
     * Starts tracking of the user session.
     */
    public void startSession() {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // The timers are re-armed because endSession removes both callbacks.
                scheduleAlive();
                schedulePeriodicSend();

                UsersStorages storages = sdkConfig.getUsersStorages();
                storages.checkSession();
            }
        });
    }

    /**
     * Finishes the tracking of the user session.
     */
    public void endSession() {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // The session is closed before the state is saved, so the saved state includes it.
                sdkConfig.getUsersStorages().closeSession();
                saveState();

                // Timers are stopped last; alive and periodic sends won't fire until the next
                // startSession.
                if (mainHandler != null) {
                    mainHandler.removeCallbacks(aliveRunnable);
                    mainHandler.removeCallbacks(periodicRunnable);
                }
            }
        });
    }

    /**
     * Tracks a custom event that happens in your application.
     *
     * @param eventName   specifies a custom event name. Required.
     * @param eventParams includes optional parameters of the event.
     */
    public void customEvent(final String eventName, final CustomEventParams eventParams) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the queue, so a null name is dropped silently after the
                // call returns.
                if (eventName == null)
                    return;

                CustomEvent event = new CustomEvent(eventName, eventParams);
                addMetric(event);
            }
        });
    }

    /**
     * Tracks the start of a progression event. Must be called at the moment the user starts performing
     * the action described by the event.
     *
     * @param eventName   specifies a progression event name. Required.
     * @param eventParams includes parameters of the event. Required.
     */
    public void startProgressionEvent(final String eventName, final ProgressionEventParams eventParams) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                if (eventName == null || eventParams == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                    return;
                }

                // The start and end of a progression are stored as separate entries with Opened
                // and Closing states for the same event name.
                AggregatedStorage entry = new AggregatedStorage(eventName, eventParams, ProgressionState.Opened);
                sdkConfig.getUsersStorages().addAggregatedEntry(entry);
                CoreLog.i("ElteNix", "Progression event  '" + eventName + "' is started");
            }
        });
    }

    /**
     * Tracks the end of a progression event started with
     * {@link #startProgressionEvent(String, ProgressionEventParams)}.
     *
     * @param eventName   specifies a progression event name. Required.
     * @param eventParams includes parameters of the event. Required.
     */
    public void endProgressionEvent(final String eventName, final ProgressionEventParams eventParams) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                if (eventName == null || eventParams == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                    return;
                }

                AggregatedStorage entry = new AggregatedStorage(eventName, eventParams, ProgressionState.Closing);
                sdkConfig.getUsersStorages().addAggregatedEntry(entry);
            }
        });
    }

    /**
     * Tracks a user level up in your application.
     *
     * @param level     is current user level value. Required.
     * @param resources a map containing list of resources and how much of resource the user has.
     */
    public void levelUp(final int level, final HashMap<String, Integer> resources) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                CoreLog.i("ElteNix", "LevelUp: " + level);

                final UsersStorages storages = sdkConfig.getUsersStorages();
                // The last argument marks this as a new level for the level data.
                storages.applyLevelSettings(level, resources, true);

                flushIfFull();
            }
        });
    }

    /**
     * Tracks a real money payment. A transaction ID that was already tracked is ignored.
     *
     * @param transactionId Transaction ID of a real payment. Required.
     * @param price         The In-App price.
     * @param name          In-App name. Required.
     * @param currencyCode  Currency ISO code. Required.
     */
    public void realPayment(final String transactionId, final float price, final String name, final String currencyCode) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                if (transactionId == null || name == null || currencyCode == null)
                    return;

                UsersStorages storages = sdkConfig.getUsersStorages();
                // Transaction IDs already known to the storage are dropped; the log also covers
                // the case of a missing storage.
                if (storages != null && !storages.hasTransaction(transactionId)) {
                    addMetric(new RealPaymentMetric(name, transactionId, price, currencyCode));
                } else {
                    CoreLog.i("ElteNix", "Transaction ID is duplicate or player has been marked as cheater");
                }
            }
        });
    }

    /**
     * Tracks a purchase that the user made in exchange for in-game currency.
     *
     * @param itemId         The ID of the in-game purchase. Required.
     * @param itemType       Item type. Required.
     * @param itemsCount     Items quantity.
     * @param resourcePrice  The resource price.
     * @param resourceCurrency The currency name. Required.
     */
    public void inGamePurchase(final String itemId, final String itemType, final int itemsCount,
                               final int resourcePrice, final String resourceCurrency) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                if (itemId == null || itemType == null || resourceCurrency == null)
                    return;

                UsersStorages storages = sdkConfig.getUsersStorages();
                // The purchase is counted against the user's current level before the metric
                // itself is queued.
                storages.addSpent(storages.getLevel(), resourcePrice, resourceCurrency);

                InGamePurchaseMetric metric = new InGamePurchaseMetric(
                        itemId, itemType, itemsCount, resourcePrice, resourceCurrency);
                addMetric(metric);
            }
        });
    }

    /**
     * Tracks a purchase paid in several in-game currencies. The items count is sent with the first currency only.
     *
     * @param itemId         The ID of the in-game purchase.
     * @param itemType       Item type.
     * @param itemsCount     Items quantity.
     * @param resourcePrices A Map of the resource name and price.
     */
    public void inGamePurchase(final String itemId, final String itemType, final int itemsCount,
                               final HashMap<String, Integer> resourcePrices) {
        // The items count goes only with the first entry and later entries get 0, so the total
        // count is not multiplied. HashMap order decides which currency comes first.
        boolean firstCurrency = true;

        for (Map.Entry<String, Integer> resource : resourcePrices.entrySet()) {
            // Each currency becomes its own queued purchase; currencies whose price is null fail
            // when the Integer value is unboxed.
            inGamePurchase(itemId, itemType, firstCurrency ? itemsCount : 0, resource.getValue(), resource.getKey());
            firstCurrency = false;
        }
    }

    /**
     * Tracks receiving of in-game currency.
     *
     * @param amount           A number of currency the user received.
     * @param currencyName     A type of in-game currency the user received. Required.
     * @param accrualType {@link com.eltenix.core.data.consts.AccrualType#Purchased} for purchasing, any other value for earning.
     */
    public void currencyAccrual(final int amount, final String currencyName, final AccrualType accrualType) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                if (currencyName == null)
                    return;

                NetworkStorage ns = sdkConfig.getNetworkStorage();
                final UsersStorages storages = sdkConfig.getUsersStorages();
                // A throwaway metric is built only to ask the network storage whether currency
                // accrual metrics are allowed; if they aren't, the accrual is not recorded at all.
                if (ns != null && ns.isMetricAllowed(new CurrencyAccrualMetric(0f, ""))) {
                    // Purchased accruals and earned accruals are recorded in different per-level
                    // buckets.
                    if (accrualType == AccrualType.Purchased)
                        storages.addBought(storages.getLevel(), amount, currencyName);
                    else
                        storages.addEarned(storages.getLevel(), amount, currencyName);

                    CoreLog.i("ElteNix", "Metric Add: Currency accrual");
                }
            }
        });
    }

    /**
     * Tracks user's passing tutorial in the game.
     *
     * @param stepId tutorial step id.
     */
    public void tutorialCompleted(final int stepId) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                final UsersStorages storages = sdkConfig.getUsersStorages();

                // Each tutorial step is sent once per user; repeated steps are skipped.
                if (storages.isTutorialStepDone(stepId)) {
                    // Already sent
                    CoreLog.i("ElteNix", "This tutorial step already sent. Skipped...");
                    return;
                }

                TutorialMetric metric = new TutorialMetric(stepId);
                addMetric(metric);
                // The step is marked after the metric is queued, so a second call queued right
                // after this one sees it as already sent.
                storages.setTutorialStep(stepId);
            }
        });
    }

    /**
     * Tracks a social network post.
     *
     * @param socialNetwork a social network type.
     * @param activityType  the reason of the post.
     */
    public void socialNetworkPost(final SocialNetwork socialNetwork, final String activityType) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                SocialPostMetric metric = new SocialPostMetric(socialNetwork, activityType);
                addMetric(metric);
            }
        });
    }

    /**
     * Tracks a social network connection.
     *
     * @param socialNetwork a social network type.
     */
    public void socialNetworkConnect(final SocialNetwork socialNetwork) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                final UsersStorages storages = sdkConfig.getUsersStorages();
                SocialConnectMetric metric = new SocialConnectMetric(socialNetwork);
                // Goes straight to the storage rather than through addMetric, so it never triggers
                // a flush by itself.
                storages.trackMetric(metric);
            }
        });
    }

    /**
     * Tracks referral data passed by the application.
     *
     * @param referralData - utm tags represented in the map.
     */
    public void referrer(final HashMap<ReferralProperty, String> referralData) {
        // Like sendAutoReferral, an empty map is rejected before queuing and leaves the flag
        // unset.
        if (referralData.isEmpty()) {
            CoreLog.i("ElteNix", "Referral data is empty");
            return;
        }

        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                if (isReferralSent())
                    CoreLog.i("ElteNix", "Referral data of the current user is already sent");
                else
                    sendReferral(referralData);
            }
        });
    }

    /**
     * Forces sending of buffered data.
     */
    public void sendBufferedEvents() {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                UsersStorages storages = sdkConfig.getUsersStorages();
                if (storages != null && storages.getPendingCount() > 0)
                    flush();
            }
        });
    }

    /**
     * Replaces the user ID.
     *
     * @param oldUserId old user id
     * @param newUserId new user id
     */
    public void replaceUserId(final String oldUserId, final String newUserId) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // Rejects null, empty or identical ids before any rename.
                if (oldUserId == null || oldUserId.length() == 0 || newUserId == null || newUserId.length() == 0
                        || oldUserId.equals(newUserId)) {
                    CoreLog.i("ElteNix", "Parameters null or empty");
                    return;
                }

                // A new id equal to the current ad id, compared ignoring case, is ignored.
                if (newUserId.equalsIgnoreCase(DeviceUtils.CurrentAdId))
                    return;

                sdkConfig.getUsersStorages().renameUser(oldUserId, newUserId);
            }
        });
    }

    public People getActivePlayer() {
        return activePlayer;
    }

    public String getUserUdid() {
        // Returns an empty string rather than null before initialization.
        if (sdkConfig == null || !sdkConfig.isInitialized())
            return "";

        return sdkConfig.getUdid();
    }

    public String getUUID() {
        // Requires initialize to have run; before that sdkConfig is null.
        return UdidStorage.getUdid(sdkConfig.getContext());
    }

    public String getApplicationKey() {
        return (sdkConfig == null) ? null : sdkConfig.getApplicationKey();
    }

    public String getSecretKey() {
        return (sdkConfig == null) ? null : sdkConfig.getSecretKey();
    }

    public Context getContext() {
        return (sdkConfig == null) ? null : sdkConfig.getContext();
    }

    public UsersStorages getUsersStorages() {
        return (sdkConfig == null) ? null : sdkConfig.getUsersStorages();
    }

    public NetworkStorage getNetworkStorage() {
        // Before the network storage arrives (or with tracking off) a fresh default
        // NetworkStorage is returned instead of null.
        return (sdkConfig == null || sdkConfig.getNetworkStorage() == null) ? new NetworkStorage() : sdkConfig.getNetworkStorage();
    }

    public boolean isFirstLaunch() {
        // Unlike the other getters, this dereferences sdkConfig and needs initialize to have run.
        final UsersStorages storages = sdkConfig.getUsersStorages();
        return storages != null && storages.isNewInstall();
    }

    public boolean isInitialized() {
        return sdkConfig != null && sdkConfig.isInitialized();
    }

    public void setCurrentLevel(final int level) {
        // Stored right away so a level set before initialize is passed to the config when it is
        // built.
        currentLevel = level;

        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                sdkConfig.getUsersStorages().switchLevel(level);
            }
        });
    }

    public void setUserId(final String userId) {
        // Before initialization the id is only remembered for initialize; the null and ad id
        // checks below are not applied to it.
        if (sdkConfig == null || !sdkConfig.isInitialized()) {
            pendingUserId = userId;
            return;
        }

        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // Null ids and ids equal to the current ad id (ignoring case) are ignored.
                if (userId == null || userId.equalsIgnoreCase(DeviceUtils.CurrentAdId))
                    return;

                switchUser(userId);
            }
        });
    }

    public void addMetric(final Metric metric) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                UsersStorages storages = sdkConfig.getUsersStorages();
                storages.trackMetric(metric);
                // Fast-send metrics are sent right away; the rest wait until the buffer is full or
                // the timer fires.
                if (metric.isFastSend())
                    flush();
                else
                    flushIfFull();
            }
        });
    }

    public void addToEventQueue(Runnable work) {
        // Lets other classes run work in order with metric processing.
        eventQueue.post(work);
    }

    public void setTrackingAvailability(final boolean trackingAvailable) {
        eventQueue.post(new Runnable() {
            @Override
            public void run() {
                // Only changes in state act, so calling with the current value does nothing.
                if (trackingAvailable && !sdkConfig.isTrackingAvailable()) {
                    sdkConfig.setTrackingAvailable(true);
                    sendTrackingStatus(true);

                    // Re-enabling requests the network storage again, which runs the same startup
                    // as initialize.
                    ServerRequests.requestNetworkStorage(sdkConfig.getContext(), networkCallback);
                }

                if (!trackingAvailable && sdkConfig.isTrackingAvailable()) {
                    // The status metric and the buffered events are queued while tracking is still
                    // on, and the flag is cleared only after that.
                    sendTrackingStatus(false);
                    sendBufferedEvents();

                    sdkConfig.setTrackingAvailable(false);
                }
            }
        });
    }

    // Test mode.
    public void setTestProxyUrl(String testProxyUrl) {
        ServerRequests.setBalancerUrl(testProxyUrl);
    }

    public void setTestCustomUrl(String testCustomUrl) {
        ServerRequests.setUrlSuffix(testCustomUrl);
    }
}
