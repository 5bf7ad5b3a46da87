/*
 * Callbacks that PushClient invokes: token registration success or failure, each handled message's
 * data, and the opening of a non-hidden message together with its tapped button, or null for a
 * body tap.
 */
package com.eltenix.push;

import android.support.annotation.Nullable;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;

import java.util.Map;

/**
 * Receives push notification events
 */
public interface PushListener {
    void onRegisteredForPushNotifications(String token);

    void onFailedToRegisteredForPushNotifications(String error);    

    void onPushNotificationsReceived(Map<String, String> data);

    void onPushNotificationOpened(PushMessage message, @Nullable ActionButton actionButton);
}
