/*
 * Connects to the Play Install Referrer service and turns the install referrer string into a map
 * of referral properties. A ReferrerSource builds the client once in the constructor. connect
 * starts the binding and reports the outcome through a ReferrerListener, getReferralData reads and
 * parses the referrer, and disconnect ends the binding, so reading belongs after a successful
 * connection result.
 */
package com.eltenix.core.logic.referrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.utils.ue4.ReferrerWrapper;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Reads the install referrer of the app from the Play Store and turns its utm values into
 * referral properties.
 */
public class ReferrerClient {
    private final InstallReferrerClient client;

    public ReferrerClient(Context context, ReferrerSource source) {
        client = source.createClient(context);
    }

    public void connect(final ReferrerListener listener) {
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any response code other than OK, such as an unavailable service, reaches the
                // listener as false.
                listener.onConnectionResult(responseCode == InstallReferrerClient.InstallReferrerResponse.OK);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                listener.onInstallReferrerServiceDisconnected();
            }
        });
    }

    /**
     * The utm_source, utm_medium, utm_content, utm_campaign and utm_term values of the referrer;
     * other keys are dropped.
     */
    public HashMap<ReferralProperty, String> getReferralData() throws RemoteException {
        ReferrerWrapper wrapper = new ReferrerWrapper();
        String referrer = client.getInstallReferrer().getInstallReferrer();
        if (referrer != null) {
            for (String pair : referrer.split("&")) {
                // The limit of 2 keeps an '=' inside a value, so a pair without '=' gives length 1
                // and is skipped.
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && keyValue[0].startsWith("utm_")) {
                    try {
                        // For utm_source=google-play&utm_campaign=spring%20sale&gclid=x1 this adds
                        // source=google-play and campaign=spring sale, with substring(4) removing
                        // the utm_ prefix; gclid is skipped, and a malformed escape drops only its
                        // own pair.
                        wrapper.addProperty(keyValue[0].substring(4), URLDecoder.decode(keyValue[1], "UTF-8"));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return wrapper.getMap();
    }

    public void disconnect() {
        client.endConnection();
    }
}
