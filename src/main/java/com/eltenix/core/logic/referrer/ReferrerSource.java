package com.eltenix.core.logic.referrer;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;

/**
 * Creates the Play Install Referrer client; throws NoClassDefFoundError when the library is absent.
 */
public class ReferrerSource {
    /**
     * Each call builds a new client that is not yet connected.
     */
    InstallReferrerClient createClient(Context context) {
        return InstallReferrerClient.newBuilder(context).build();
    }
}
