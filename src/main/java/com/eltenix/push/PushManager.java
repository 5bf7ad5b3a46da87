/*
 * Lazily created singleton that manages push notifications: it gets the Firebase registration
 * token, records received and opened pushes as metrics, and hands opened pushes to the app's
 * PushListener and to PushActionHandler. Its shared state is a PushStorage loaded from disk. That
 * storage queues opened messages with their clicked action ids, keeps the ids of handled pushes so
 * repeats are skipped, and holds the notification icon settings. Icon values set before storage
 * loads wait in fields until restoreState applies them. Pushes opened before any listener is set
 * are queued in memory and replayed by setPushListener, oldest first.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.DeviceTokenMetric;
import com.eltenix.push.data.metrics.PushOpenMetric;
import com.eltenix.push.data.metrics.PushReceivedMetric;
import com.eltenix.push.helper.MetricsStorage2;
import com.eltenix.push.helper.NotificationTask;
import com.eltenix.push.helper.PlayServicesChecker;
import com.eltenix.push.helper.RegistrationPrefs;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedList;
import java.util.Map;

public class PushManager {

    private static PushManager instance;
    private PushStorage storage;
    private PushListener pushListener;
    private String token;
    private int smallIconResId;
    private int largeIconResId;
    private int smallIconColor;
    /**
     * Parallel queues: each entry of pendingButtons is the button, possibly null, clicked for the
     * message at the same position in pendingMessages, so both are always added and removed
     * together.
     */
    private LinkedList<PushMessage> pendingMessages = new LinkedList<>();
    private LinkedList<ActionButton> pendingButtons = new LinkedList<>();

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private PushManager() {
        Context context = getContext();
        // The singleton is built only once, so if no context is available here this instance never
        // runs initToken.
        if (context == null) return;

        // pushListener is still null here, because the constructor runs before any listener can be
        // set; setPushListener reports a missing service to the listener.
        if (PlayServicesChecker.checkPlayServices(context, pushListener)) {
            initToken(context);
        } else {
            CoreLog.d("ElteNix", "Play services not exist");
        }
    }

    /**
     * Handles one opened push. If its id is already stored and it is not API-sourced, it is
     * skipped. Otherwise the listener is told and the action runs, unless the message is hidden,
     * and then the open metric is recorded and the id stored. Storage is saved in every case.
     */
    private void processOpenedPush(Context context, String clickedActionId, PushMessage message) {
        if (context == null) return;
        // Storage is still null if getContext never found a context, so it is loaded here before
        // use.
        if (storage == null) {
            storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        }

        int pushId = message.getSystemId();
        ActionButton activeButton = findButton(message, clickedActionId);
        if (storage.isPushIdExist(pushId) && !message.isApiSource()) {
            CoreLog.i("ElteNix", "You have already clicked on this push. Skipped...");
        } else {
            // With no listener the message and button are queued for setPushListener, yet the
            // action below still runs and the id is still stored.
            if (!message.isPerformed()) {
                if (pushListener != null) {
                    if (!message.isHidden()) {
                        pushListener.onPushNotificationOpened(message, activeButton);
                        message.perform();
                    }
                } else {
                    pendingMessages.addFirst(message);
                    pendingButtons.addFirst(activeButton);
                }
            }
            if (!message.isHidden()) {
                new PushActionHandler(context).handleAction(message, activeButton);
            }
            recordOpened(context, pushId, clickedActionId);
            storage.addPushId(pushId);
        }
        IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
    }

    /**
     * Linear search of the message's buttons by id; a null id, meaning the notification body was
     * clicked, or an id with no match returns null.
     */
    private ActionButton findButton(PushMessage message, String clickedActionId) {
        if (clickedActionId == null) return null;
        for (ActionButton button : message.getActions()) {
            if (button.getId().equals(clickedActionId)) {
                return button;
            }
        }
        return null;
    }

    /**
     * Replaces the in-memory storage with the saved one, then moves each non-zero pending icon
     * value into it and resets the field; zero means unset, so a zero id or color is never
     * forwarded.
     */
    private void restoreState(Context context) {
        storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        if (smallIconResId != 0) {
            setSmallIconResId(smallIconResId);
            smallIconResId = 0;
        }
        if (smallIconColor != 0) {
            setSmallIconColor(smallIconColor);
            smallIconColor = 0;
        }
        if (largeIconResId != 0) {
            setLargeIconResId(largeIconResId);
            largeIconResId = 0;
        }
    }

    /**
     * Returns the SDK's context, or null if it is absent or the lookup throws. The first call that
     * finds a context also loads storage through restoreState.
     */
    private Context getContext() {
        try {
            final Context context = SDKClient.getInstance().getContext();

            if (context != null) {
                if (storage == null) {
                    restoreState(context);
                }
            }
            return context;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the open metric, then at once tries to send every stored metric.
     */
    private void recordOpened(Context context, int pushId, String actionId) {
        MetricsStorage2.saveMetric(context, new PushOpenMetric(pushId, actionId));
        MetricsStorage2.sendStoredMetrics(context);
    }

    /**
     * Only an empty saved registration id starts a Firebase request. With a saved id it records a
     * token metric, has the SDK fetch push metrics and flushes buffered events, like
     * onTokenReceived but without saving the id again.
     */
    private void initToken(Context context) {
        token = RegistrationPrefs.getRegistrationId(context);
        if (token.isEmpty()) {
            requestToken(context);
        } else {
            MetricsStorage2.saveMetric(context, new DeviceTokenMetric(token));
            SDKClient.getInstance().obtainPushMetrics();
            SDKClient.getInstance().sendBufferedEvents();
        }
    }

    /**
     * Asks Firebase for the token asynchronously; the callback saves it and reports it to the
     * listener if one is set. A failed task whose exception or message is null is ignored. Errors
     * are caught as well as exceptions, so a failing Firebase call reaches the listener as a
     * registration failure.
     */
    private void requestToken(final Context context) {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            String newToken = task.getResult().getToken();
                            // The token is saved and reported before the field is set; a listener
                            // set later gets it from setPushListener.
                            onTokenReceived(context, newToken);
                            token = newToken;
                            if (pushListener != null) {
                                pushListener.onRegisteredForPushNotifications(token);
                            }
                        }
                    } else if (task.getException() != null && task.getException().getMessage() != null) {
                        reportError(task.getException());
                    }
                }
            });
        } catch (Exception e) {
            reportError(e);
        } catch (Error error) {
            CoreLog.e("ElteNix", error.getMessage());
            if (pushListener != null) {
                pushListener.onFailedToRegisteredForPushNotifications(error.getMessage());
            }
        }
    }

    private void reportError(Exception exception) {
        CoreLog.e("ElteNix", exception.getMessage());
        if (pushListener != null) {
            pushListener.onFailedToRegisteredForPushNotifications(exception.getMessage());
        }
    }

    private void onTokenReceived(Context context, String token) {
        RegistrationPrefs.saveRegistrationId(context, token);
        MetricsStorage2.saveMetric(context, new DeviceTokenMetric(token));
        SDKClient.getInstance().obtainPushMetrics();
        SDKClient.getInstance().sendBufferedEvents();
    }

    public PushListener getPushListener() {
        return pushListener;
    }

    /**
     * A null listener is ignored, so the current one cannot be cleared here. A new listener gets
     * the known token at once, or, with none, a Play services check that reports a missing service
     * to it.
     */
    void setPushListener(PushListener pushListener) {
        if (pushListener == null) return;
        this.pushListener = pushListener;

        if (token != null && token.length() > 0) {
            this.pushListener.onRegisteredForPushNotifications(token);
        } else if (getContext() != null) {
            // The constructor checked Play services before any listener was set; a missing
            // service is reported to this listener now.
            PlayServicesChecker.checkPlayServices(getContext(), pushListener);
        }

        // Deliver pushes that were opened before a listener was set
        while (pendingMessages.size() > 0) {
            // removeLast takes the oldest entry, since processOpenedPush adds at the front.
            PushMessage message = pendingMessages.removeLast();
            ActionButton button = pendingButtons.removeLast();
            // Each replayed push is reported as received first, then as opened unless it is
            // hidden; perform is not called here.
            this.pushListener.onPushNotificationsReceived(message.getData());
            if (!message.isHidden()) {
                pushListener.onPushNotificationOpened(message, button);
            }
        }
    }

    /**
     * Handles only messages whose data has "_k". That value is parsed as an integer push id, so a
     * non-numeric value throws NumberFormatException. A received metric is saved, the SDK fetches
     * push metrics, and a NotificationTask runs with the context and data. Other messages are
     * ignored.
     */
    void handleRemoteMessage(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("_k")) {
            int pushId = Integer.parseInt(data.get("_k"));
            PushReceivedMetric receivedMetric = new PushReceivedMetric(pushId);
            MetricsStorage2.saveMetric(context, receivedMetric);
            SDKClient.getInstance().obtainPushMetrics();
            new NotificationTask().execute(context, data);
        }
    }

    void handleIntent(Intent intent) {
        Context context = getContext();
        if (context == null) return;

        // getContext has run and returned a context above, so storage has been loaded before it is
        // used below.
        PushMessage message = (PushMessage) intent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE");
        String buttonId = intent.getStringExtra("com.eltenix.android.BUTTON_ID");
        // The extras are removed, so handling the same Intent object again does not queue the push
        // a second time.
        intent.removeExtra("com.eltenix.android.MESSAGE_BUNDLE");
        intent.removeExtra("com.eltenix.android.BUTTON_ID");
        if (message != null) {
            storage.pushMessage(message);
            storage.pushActionId(buttonId);
        }
        // Drains the whole storage queue, not only the message from this intent, so any opens
        // still queued there are processed too.
        while (storage.hasStoredNotifications()) {
            message = storage.popMessage();
            processOpenedPush(context, storage.popActionId(), message);
        }
    }

    /**
     * Before storage loads the value waits in a field that restoreState applies; the other two
     * icon setters work the same way.
     */
    void setSmallIconResId(int resId) {
        if (storage != null) {
            storage.setSmallIcon(resId);
        } else {
            smallIconResId = resId;
        }
    }

    void setSmallIconColor(int color) {
        if (storage != null) {
            storage.setSmallIconColor(color);
        } else {
            smallIconColor = color;
        }
    }

    void setLargeIconResId(int resId) {
        if (storage != null) {
            storage.setLargeIcon(resId);
        } else {
            largeIconResId = resId;
        }
    }

    /**
     * Only notifies the listener, when one is set; no metric is recorded and nothing is queued.
     */
    public void onPushMessageReceived(PushMessage message) {
        if (pushListener != null) {
            pushListener.onPushNotificationsReceived(message.getData());
        }
    }

    /**
     * Handles a push the user opened. Before SDK initialization only a set listener is told, at
     * once, and only an open metric is saved. After initialization the push goes through
     * processOpenedPush, which skips repeats, tells the listener and runs the action. State is
     * saved in both cases.
     */
    public void onPushOpened(Context context, PushMessage message, String clickedButtonId) {
        boolean isInitialized = SDKClient.getInstance().isInitialized();
        // Once initialized, processOpenedPush tells the listener and skips repeats.
        if (!isInitialized && pushListener != null) {
            ActionButton button = findButton(message, clickedButtonId);
            pushListener.onPushNotificationOpened(message, button);
            message.perform();
        }
        // Loads storage from disk only when none is in memory, so icons set in this run stay.
        if (storage == null) restoreState(context);
        storage.pushMessage(message);
        storage.pushActionId(clickedButtonId);

        if (isInitialized) {
            // The message and its action id are pushed and popped together, so the two queues
            // stay aligned for handleIntent.
            processOpenedPush(context, storage.popActionId(), storage.popMessage());
        } else {
            // SDK not initialized yet: only store the metric
            MetricsStorage2.saveMetric(context, new PushOpenMetric(message.getSystemId(), storage.popActionId()));
            storage.popMessage();
        }
        saveState(context);
    }

    /**
     * Only sets the field; nothing is saved, recorded or reported.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Records the last SDK version, then writes the push storage to disk.
     */
    public void saveState(Context context) {
        RegistrationPrefs.saveLastSdkVersion(context);
        IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
    }

    public PushStorage getStorage() {
        return storage;
    }
}
