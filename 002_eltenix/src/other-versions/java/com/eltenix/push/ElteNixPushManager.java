/*
 * Static entry points that forward to the PushCore singleton. Both init and setIntent pass a click
 * intent to handleClickIntent, setPushListener registers the listener, and getDeviceId reads the
 * stored token through the SDK client's context.
 */
package com.eltenix.push;

import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.utils.DeviceIdHelper;

public final class ElteNixPushManager {

    public static void init(Intent i) {
        PushCore.getInstance().handleClickIntent(i);
    }

    public static void setPushListener(PushListener listener) {
        PushCore.getInstance().setPushListener(listener);
    }

    public static void setIntent(Intent i) {
        PushCore.getInstance().handleClickIntent(i);
    }

    public static String getDeviceId() {
        return DeviceIdHelper.getDeviceId(SDKClient.getInstance().getContext());
    }
}
