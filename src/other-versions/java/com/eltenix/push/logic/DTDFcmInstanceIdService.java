/*
 * On an FCM token refresh, fetches the current token and hands it to the PushListener or, if none
 * is registered, keeps it on PushClient. It then saves the token to TokenStore and records a token
 * metric.
 */
package com.eltenix.push.logic;

import com.eltenix.push.PushClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.metrics.TokenMetric;
import com.eltenix.push.support.MetricsStorage2;
import com.eltenix.push.support.TokenStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DTDFcmInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // FirebaseInstanceId.getToken can return null when no token is available yet; that null is
        // then delivered and stored as is.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        deliverToken(refreshedToken);
        registerToken(refreshedToken);
    }

    private void deliverToken(String token) {
        PushListener listener = PushClient.getInstance().getPushListener();
        if (listener != null) {
            listener.onRegisteredForPushNotifications(token);
        } else {
            PushClient.getInstance().setToken(token);
        }
    }

    private void registerToken(String token) {
        TokenStore.saveToken(this, token);
        MetricsStorage2.saveMetric(this, new TokenMetric(token));
    }
}
