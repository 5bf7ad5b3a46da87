/*
 * Bridges push-notification events to a Unity game object by calling UnityPlayer.UnitySendMessage
 * through reflection. A single shared instance registers a listener with PushCore. Registration
 * ids, registration errors and received payloads are cached until setListenerName supplies the
 * target object, then sent and cleared. connect initialises the push manager from the launching
 * intent, or from extras stored earlier by saveExtras when that intent lacks them, and then
 * returns the shared instance.
 */
package com.eltenix.push.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushCore;
import com.eltenix.push.PushListener;
import com.eltenix.push.logic.PushStorage;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushProxy
{
    /**
     * Created on the first connect call and reused by every later one.
     */
    private static PushProxy instance;

    private String registrationId;
    private String registrationError;
    private String listenerName;
    /**
     * Holds one payload only: a second push that arrives before a listener name is set replaces
     * the first.
     */
    private String pendingMessage;

    public static final String SAVED_EXTRAS = "DTD_SAVED_EXTRAS";

    private PushListener listener = new PushListener()
    {
        @Override
        public void onRegisteredForPushNotifications(String registrationId)
        {
            PushProxy.this.registrationId = registrationId;
            PushProxy.this.flushRegistrationId();
        }

        @Override
        public void onFailedToRegisteredForPushNotifications(String errorText)
        {
            registrationError = errorText;
            flushRegistrationError();
        }

        @Override
        public void onPushNotificationsReceived(HashMap<String, Object> extras)
        {
            try
            {
                // The extras map becomes a JSON object string; if the conversion fails, the error
                // is logged and the payload is dropped.
                pendingMessage = (new JSONObject(extras)).toString();
                flushPendingMessage();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    public static PushProxy connect(Intent intent)
    {
        CoreLog.d("ElteNix", "Intent: "+intent);
        try
        {
            Bundle extras = intent.getExtras();
            // Without a "_k" extra, fall back to the extras saved earlier
            if(extras == null || extras.get("_k") == null){
                // Loading also clears the stored extras, so a saved bundle feeds at most one
                // connect.
                extras = loadExtras(SDKClient.getInstance().getContext());
                if(extras != null){
                    // A new ACTION_VIEW intent carries the saved extras in place of the original
                    // intent.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtras(extras);
                }
            }
            ElteNixPushManager.init(intent);
        }
        catch (Exception e)
        {
            // Any failure here, including a null intent, is only logged, and the shared instance
            // is still returned.
            e.printStackTrace();
        }
        if (instance == null)
        {
            instance = new PushProxy();
        }

        return instance;
    }

    /**
     * True when the Unity player class can be loaded in this process.
     */
    public static boolean isUnity()
    {
        try
        {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private PushProxy()
    {
        PushCore.getInstance().setPushListener(listener);
    }

    /**
     * Setting the name releases everything cached so far, in the order id, error, message; later
     * events are sent as soon as they arrive.
     */
    public void setListenerName(String value)
    {
        listenerName = value;

        flushRegistrationId();
        flushRegistrationError();
        flushPendingMessage();

    }

    private void flushPendingMessage()
    {
        if (pendingMessage != null && listenerName != null)
        {
            sendUnityMessage("onPushNotificationsReceived", pendingMessage);
            pendingMessage = null;
        }
    }

    private void flushRegistrationError()
    {
        if (registrationError != null && listenerName != null)
        {
            sendUnityMessage("onFailedToRegisteredForPushNotifications", registrationError);
            registrationError = null;
        }
    }

    private void flushRegistrationId()
    {
        // An empty registration id is held back rather than sent.
        if (registrationId != null && registrationId.length() > 0 && listenerName != null)
        {
            sendUnityMessage("onRegisteredForPushNotifications", registrationId);
            // Cleared after sending so the same value is not sent twice.
            registrationId = null;
        }
    }

    private void sendUnityMessage(String methodName, String param)
    {
        if (listenerName == null)
        {
            return;
        }
        try
        {
            // Looked up by reflection so this class loads without Unity; any failure, such as
            // Unity being absent, is only logged.
            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = clazz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(null, listenerName, methodName, param);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void saveExtras(Context context, Intent intent){
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            // Replaces any previously stored bundle and writes the storage back at once; nothing
            // is stored when the intent has no extras.
            PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
            storage.setSavedBundle(bundle);
            IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
            CoreLog.d("ElteNix", "Saved string: "+bundle.toString());
        }
    }

    public static Bundle loadExtras(Context context){
        // With no context there is no storage to read, so null is returned.
        if(context == null){
            return null;
        }
        PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        Bundle bundle = storage.getSavedBundle();
        // The bundle is read, then cleared and the storage saved, before it is returned.
        storage.clearSavedBundle();
        IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
        CoreLog.d("ElteNix", "Loaded bundle: "+(bundle == null? "null" : bundle.toString()));
        return bundle;
    }
}
