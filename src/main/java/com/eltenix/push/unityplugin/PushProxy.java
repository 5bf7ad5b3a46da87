/*
 * Forwards push events from ElteNixPushManager to a named Unity game object through reflective
 * UnitySendMessage calls. connect hands the launch intent to the manager, falling back to extras
 * stored earlier by saveExtras, and creates the singleton whose constructor registers the
 * listener. The registration id, registration error and received message are buffered in fields
 * until setListenerName gives a target, then each is sent and cleared. loadExtras consumes the
 * stored bundle, so saved extras are replayed at most once.
 */
package com.eltenix.push.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public class PushProxy {
    public static final String SAVED_EXTRAS = "DTD_SAVED_EXTRAS";

    private static PushProxy instance;

    private String listenerName;//Имя объетка на который будут идти нотификации

    //хранит отложенное сообщение пуша в виде JSON
    private String pendingPushMessage;

    private String deviceId;
    private String registrationError;

    public static PushProxy connect(Intent intent) {
        CoreLog.d("ElteNix", "Intent: " + intent);
        try {
            Bundle pushExtras = intent.getExtras();
            // An intent without the "_k" extra counts as carrying no push; stored extras, if any,
            // replace it with an ACTION_VIEW intent, otherwise the original intent is passed on.
            if (pushExtras == null || pushExtras.get("_k") == null) {
                pushExtras = loadExtras(SDKClient.getInstance().getContext());
                if (pushExtras != null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtras(pushExtras);
                }
            }

            ElteNixPushManager.init(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // init runs on every connect, even after a caught failure, but the instance and its
        // listener registration are created only on the first call.
        if (instance == null) {
            instance = new PushProxy();
        }

        return instance;
    }

    private PushProxy() {
        ElteNixPushManager.setPushListener(listener);
    }

    /**
     * Any failure to load the class means Unity is absent and yields false.
     */
    public static boolean isUnity() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Flushes run in the order id, error, message, and each sends only a buffered value, so
     * calling this before any event just stores the name.
     */
    public void setListenerName(String name) {
        this.listenerName = name;
        flushDeviceId();
        flushRegistrationError();
        flushPendingPushMessage();
    }

    private void flushPendingPushMessage() {
        if (pendingPushMessage != null && listenerName != null) {
            sendToUnity("onPushNotificationsReceived", pendingPushMessage);
            pendingPushMessage = null;
        }
    }

    private void flushRegistrationError() {
        if (registrationError != null && listenerName != null) {
            sendToUnity("onFailedToRegisteredForPushNotifications", registrationError);
            registrationError = null;
        }
    }

    private void flushDeviceId() {
        // An empty id stays buffered and is never sent.
        if (deviceId != null && deviceId.length() > 0 && listenerName != null) {
            sendToUnity("onRegisteredForPushNotifications", deviceId);
            deviceId = null;
        }
    }

    /**
     * The flush methods clear their buffer after this returns, so a value whose invocation threw
     * is dropped, not retried.
     */
    private void sendToUnity(String methodName, String message) {
        if (listenerName == null) {
            return;
        }
        try {
            Class clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = clazz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(null, listenerName, methodName, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each callback overwrites its buffer, so if two pushes arrive before a listener name is set,
     * only the second is delivered.
     */
    private PushListener listener = new PushListener() {
        @Override
        public void onRegisteredForPushNotifications(String id) {
            deviceId = id;
            flushDeviceId();
        }

        @Override
        public void onPushNotificationsReceived(Map<String, String> map) {
            try {
                // Each map entry becomes a string member of one flat JSON object; if conversion
                // throws, the previous pending message is kept.
                pendingPushMessage = new JSONObject(map).toString();
                flushPendingPushMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPushNotificationOpened(PushMessage message, ActionButton button) {
            // Unity gets the push through onPushNotificationsReceived only.
        }

        @Override
        public void onFailedToRegisteredForPushNotifications(String errorMessage) {
            registrationError = errorMessage;
            flushRegistrationError();
        }
    };

    /**
     * Overwrites any bundle saved before; an intent with no extras leaves storage untouched.
     */
    public static void saveExtras(Context context, Intent intent) {
        Bundle pushExtras = intent.getExtras();
        if (pushExtras != null) {
            PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
            storage.setSavedBundle(pushExtras);
            IOUtils.saveStorage(context, storage, PushStorage.NAME);
            CoreLog.d("ElteNix", "Saved string: " + pushExtras.toString());
        }
    }

    public static Bundle loadExtras(Context context) {
        if (context == null) {
            return null;
        }
        PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
        Bundle bundle = storage.getSavedBundle();

        // The cleared storage is written back before returning, so a second call gets null until
        // saveExtras runs again.
        storage.clearSavedBundle();
        IOUtils.saveStorage(context, storage, PushStorage.NAME);
        CoreLog.d("ElteNix", "Loaded bundle: " + (bundle == null ? "null" : bundle.toString()));
        return bundle;
    }
}
