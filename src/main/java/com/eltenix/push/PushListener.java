package com.eltenix.push;

import androidx.annotation.Nullable;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;

import java.util.Map;

/**
 * Callbacks may come from the Firebase completion thread or from the point a listener is first
 * set.
 */
public interface PushListener {

    void onRegisteredForPushNotifications(String deviceToken);

    void onFailedToRegisteredForPushNotifications(String errorMessage);

    /**
     * Also called late for opens queued while no listener existed.
     */
    void onPushNotificationsReceived(Map<String, String> data);

    /**
     * button is null if the notification itself was clicked, not a button
     */
    void onPushNotificationOpened(PushMessage message, @Nullable ActionButton button);
}
