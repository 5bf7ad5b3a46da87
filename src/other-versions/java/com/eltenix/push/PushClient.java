/*
 * Singleton that connects the app to Firebase push. On creation it checks Google Play services and
 * loads or requests a registration token. It turns notification clicks into listener callbacks,
 * URL or share actions, and open metrics. Clicked messages and their button ids are queued in a
 * persisted PushStorage, coming either from an activity Intent (handleIntent) or from
 * handleMessage, and are drained through handleClickedPush, which skips push ids already handled.
 * Clicks that arrive before a listener is set wait in two parallel lists that setPushListener
 * replays.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.PushOpenMetric;
import com.eltenix.push.data.metrics.PushReceivedMetric;
import com.eltenix.push.data.metrics.TokenMetric;
import com.eltenix.push.logic.DTDRegistrationIntentService;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;
import com.eltenix.push.support.MetricsStorage2;
import com.eltenix.push.support.NotificationTask;
import com.eltenix.push.support.ServiceChecker;
import com.eltenix.push.support.TokenStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedList;
import java.util.Map;

public class PushClient {
    /**
     * The singleton instance
     */
    private static PushClient instance;

    /**
     * The keeper of applications notification settings.
     */
    private PushStorage storage;

    /**
     * Registration token from server
     */
    private String registrationToken;

    /**
     * The listener for events
     */
    private PushListener listener;

    /**
     * Icon resource ids requested while storage was still null. A value of 0 means nothing is
     * pending.
     */
    private int pendingSmallIcon;
    private int pendingLargeIcon;

    /**
     * Messages clicked while no listener was set, with their buttons at matching positions. The
     * two lists are always added to and removed from together.
     */
    private LinkedList<PushMessage> pendingMessages = new LinkedList<>();
    private LinkedList<ActionButton> pendingActionButtons = new LinkedList<>();

    /**
     * Accessor to singleton instance
     *
     * @return The singleton
     */
    public static synchronized PushClient getInstance() {
        // Creation is lazy and synchronized, so concurrent first calls still build only one
        // instance. Token setup runs only inside the constructor.
        if (instance == null)
            instance = new PushClient();
        return instance;
    }

    /**
     * Constructor
     */
    private PushClient() {
        // Without an SDK context nothing is loaded. getContext also restores storage here as a
        // side effect.
        Context context = getContext();
        if (context == null)
            return;
        CoreLog.d("PushClient", "checkPlayServices: " + this.checkPlayServices(context));
        if (checkPlayServices(context)) {
            loadOrRegisterToken(context);
        }
    }

    /**
     * Save state for later (when the application dies)
     *
     * @param context The activity
     */
    public void saveState(Context context) {
        IOUtils.saveStorage(context, storage, "PS", false );
    }

    /**
     * Restore state after application restart
     *
     * @param context The activity
     */
    private void restoreState(Context context) {
        storage = IOUtils.loadStorage(context, PushStorage.class, "PS", false );
        // Icons requested before storage existed are applied now that storage is loaded, then
        // cleared so they are not applied twice.
        if(pendingSmallIcon != 0){
            setCustomSmallIcon(pendingSmallIcon);
            pendingSmallIcon = 0;
        }
        if(pendingLargeIcon != 0){
            setCustomLargeIcon(pendingLargeIcon);
            pendingLargeIcon = 0;
        }
    }

    /**
     * Exceptions from the SDK client are caught and turned into a null context, which each caller
     * treats as a reason to do nothing.
     */
    private Context getContext() {
        try {
            Context context = SDKClient.getInstance().getContext();
            if (context != null) {
                if (storage == null)
                    restoreState(context);
            }
            return context;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set the application intent (usually application main activity)
     *
     * @param intent The application intent
     */
    void handleIntent(Intent intent) {
        Context context = getContext();
        if (context == null)
            return;

        // The extras are read and then removed, so handling the same Intent again does not replay
        // the click.
        PushMessage message = (PushMessage) intent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE");
        String buttonId = intent.getStringExtra("com.eltenix.android.BUTTON_ID");
        intent.removeExtra("com.eltenix.android.MESSAGE_BUNDLE");
        intent.removeExtra("com.eltenix.android.BUTTON_ID");

        if (message != null) {
            storage.pushMessage(message);
            storage.pushActionId(buttonId);
        }

        // Drains everything queued, including messages that handleMessage queued while the SDK was
        // not initialized. One intent can therefore replay several clicks.
        while (storage.hasStoredNotifications()) {
            PushMessage messageToHandle = storage.popMessage();
            String actionId = storage.popActionId();
            handleClickedPush(context, actionId, messageToHandle);
        }
    }

    private void handleClickedPush(Context context, String actionId, PushMessage message) {
        if (context == null)
            return;
        if (storage == null)
            storage = IOUtils.loadStorage(context, PushStorage.class, "PS", false );

        int id = message.getSystemId();
        ActionButton actionButton = findActionButton(message, actionId);

        // A push id already in storage counts as handled and is skipped, except for API-source
        // messages, which are processed every time. In both cases storage is saved at the end.
        if (storage.isPushIdExist(id) && !message.isApiSource()) {
            CoreLog.i("ElteNix", "You have already clicked on this push. Skipped...");
        } else {
            if (listener != null) {
                Map<String, String> data = message.getData();
                listener.onPushNotificationsReceived(data);

                if (!message.isHidden())
                    listener.onPushNotificationOpened(message, actionButton);
            } else {
                // addFirst here pairs with removeLast in setPushListener, so pending messages
                // replay oldest first. Clicks A then B are stored as [B, A] and delivered as A,
                // then B.
                pendingMessages.addFirst(message);
                pendingActionButtons.addFirst(actionButton);
            }

            // Hidden messages trigger no action. Otherwise, a tapped button's action takes
            // precedence over the message's own action.
            if (! message.isHidden())
                if (actionButton != null)
                    performAction(context, actionButton.getActionType(), actionButton.getActionString());
                else
                    performAction(context, message.getActionType(), message.getActionString());

            sendClickMetrics(context, id, actionId);

            // Recording the id after the metrics makes a second click on the same push hit the
            // skip branch above.
            storage.addPushId(id);
        }
        IOUtils.saveStorage(context, storage, "PS", false );
    }

    private ActionButton findActionButton(PushMessage message, String actionId) {
        // A null id means the notification body was tapped rather than a button. A button id with
        // no matching button also yields null.
        if (actionId == null)
            return null;

        for (ActionButton actionButton : message.getActions()) {
            if (actionButton.getId().equals(actionId))
                return actionButton;
        }
        return null;
    }

    private void performAction(Context context, ActionType type, String arg) {
        try {
            if (type == null)
                return;

            // Only URL and SHARE start an activity, and other types do nothing. Any exception
            // thrown while starting an activity is caught and printed.
            switch (type) {
                case URL:
                    openUrl(context, arg);
                    break;
                case SHARE:
                    shareText(context, arg);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Open URL in a browser
     */
    private void openUrl(Context context, String url) {
        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is required because the context may be an application context
            // rather than an activity.
            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(urlIntent);
        }
    }

    private void shareText(Context context, String text) {
        if (text != null) {
            Intent sharingIntent = new Intent();
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            sharingIntent.setType("text/plain");
            context.startActivity(sharingIntent);
        }
    }

    /**
     * Records the click on a push notification
     */
    private void sendClickMetrics(Context context, int pushSysId, String actionId) {

        // The open metric carries the push's system id and the button id, which is null for a body
        // tap.
        MetricsStorage2.saveMetric(context,
                new PushOpenMetric(pushSysId, actionId));
        MetricsStorage2.restoreSavedMetrics(context);
    }

    /**
     * Load the stored token or register for a new one
     */
    private void loadOrRegisterToken(Context context) {
        registrationToken = TokenStore.getToken(context);


        // An empty stored token starts registration. A stored token is only recorded as a token
        // metric.
        if (registrationToken.isEmpty()) {
            registerPushService(context);
        } else {
            MetricsStorage2.saveMetric(context, new TokenMetric(registrationToken));
        }
    }

    /**
     * Register the device for push notifications
     */
    private void registerPushService(Context context) {

        CoreLog.d("PushClient", "isGCM services: " + ServiceChecker.isInstanceIdServiceAvailable(context));
        if (ServiceChecker.isInstanceIdServiceAvailable(context)) {
            // Start IntentService to register this application.
            Intent intent = new Intent(context, DTDRegistrationIntentService.class);
            // From Android O, starting this service requires startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            try {
                // Without the instance-id service, the token is read from Firebase directly. When
                // it is null, onRegisteredForPushNotifications still fires with whatever
                // registrationToken already holds.
                String token = FirebaseInstanceId.getInstance().getToken();
                CoreLog.d("PushClient", "FIB Token: " + token);
                if (token != null)
                    onTokenReceived(context, token);
                if (listener != null)
                    listener.onRegisteredForPushNotifications(registrationToken);
            } catch (Exception e) {
                // Any failure is logged and, if a listener is set, reported to it with the
                // exception message.
                CoreLog.e("ElteNix", e.getMessage());

                if (listener != null) {
                    listener.onFailedToRegisteredForPushNotifications(e.getMessage());
                }
            }
        }
    }

    /**
     * Process the token received from server
     *
     * @param token The token
     */
    private void onTokenReceived(Context context, String token) {
        // The token is persisted, kept in memory for setPushListener and recorded as a metric.
        // After that, buffered SDK events are flushed.
        TokenStore.saveToken(context, token);
        registrationToken = token;

        MetricsStorage2.saveMetric(context, new TokenMetric(token));

        SDKClient.getInstance().sendBufferedEvents();
    }

    /**
     * Checks whether Google Play services are available on this device
     */
    private boolean checkPlayServices(Context context) {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int code = googleApiAvailability.isGooglePlayServicesAvailable(context);

            // A code other than SUCCESS, an exception, or an Error such as a missing class all
            // report failure and return false.
            if (code == ConnectionResult.SUCCESS) {
                return true;
            } else {
                CoreLog.i("ElteNix", "This device is not supported. Code: " + code);
                if(listener!=null)
                    listener.onFailedToRegisteredForPushNotifications("This device is not supported. Code: " + code);

                return false;
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Google play services not available");
            if(listener!=null)
                listener.onFailedToRegisteredForPushNotifications(e.getMessage());
            return false;
        } catch (Error er) {
            er.printStackTrace();
            if(listener!=null)
                listener.onFailedToRegisteredForPushNotifications(er.getMessage());
            return false;
        }
    }

    /**
     * Set the push listener
     *
     * @param listener The push listener
     */
    void setPushListener(PushListener listener) {
        if (listener == null)
            return;

        this.listener = listener;

        // A held token is handed to the listener being set and then cleared, so a listener set
        // later does not receive it.
        if (registrationToken != null && registrationToken.length() > 0) {
            this.listener.onRegisteredForPushNotifications(registrationToken);
            registrationToken = null;
        }

        // Replays pending clicks in click order, always removing the button together with its
        // message so the two lists stay aligned. A null button is passed through unchanged.
        while (pendingMessages.size() > 0) {
            PushMessage message = pendingMessages.removeLast();
            ActionButton actionButton = pendingActionButtons.removeLast();

            Map<String, String> messageData = message.getData();
            this.listener.onPushNotificationsReceived(messageData);

            //1) Should not notify onPushNotificationOpened for hidden notification
            //2) clear pendingAction anyway
            if (!message.isHidden())
                listener.onPushNotificationOpened(message, actionButton);
        }
    }

    public PushListener getPushListener() {
        return listener;
    }

    void setCustomSmallIcon(int smallIcon) {
        // Before storage exists, the id is kept and later applied by restoreState.
        if (storage != null)
            storage.setSmallIcon(smallIcon);
        else
            pendingSmallIcon = smallIcon;
    }

    void setCustomLargeIcon(int largeIcon) {
        if (storage != null)
            storage.setLargeIcon(largeIcon);
        else
            pendingLargeIcon = largeIcon;
    }


    public boolean handleMessage(Context context, PushMessage message, String buttonId) {
        // The return value tells the caller whether the click was handled now (SDK initialized) or
        // only queued in saved storage for a later handleIntent to drain. Storage is reloaded
        // first, so the queue keeps entries saved earlier.
        boolean appRunning = SDKClient.getInstance().isInitialized();

        restoreState(context);

        storage.pushMessage(message);
        storage.pushActionId(buttonId);

        if (appRunning) {
            handleClickedPush(context, storage.popActionId(), storage.popMessage());
        }

        saveState(context);

        return appRunning;
    }

    /**
     * The token set here is the one setPushListener reports and then clears.
     */
    public void setToken(String token) {
        this.registrationToken = token;
    }

    void handleRemoteMessage(Context context, RemoteMessage message) {
        Map<String, String> msg = message.getData();

        // handle only messages that carry a push id
        if (msg.containsKey("_k")) {
            // The "_k" value is parsed as an int for the received metric. A non-numeric value
            // throws NumberFormatException before the notification task starts.
            MetricsStorage2.saveMetric(context, new PushReceivedMetric(Integer.parseInt(msg.get("_k"))));

            NotificationTask task = new NotificationTask();
            task.execute(context, msg);
        }
    }
}
