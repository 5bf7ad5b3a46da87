/*
 * Forwards push calls to the IUserPushLogic supplied by initialize, and initialize must run first.
 * Until then each call logs an error through logNotInitialized and falls back to a default: null,
 * false, or doing nothing. The context passed to initialize is not kept.
 */
package com.eltenix.push.internal.proxy

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.internal.logic.IUserPushLogic
import com.eltenix.push.internal.utils.ConfigData

internal class PushProxy : IPushProxy {

    private var userPushLogic: IUserPushLogic? = null

    override fun initialize(userPushLogic: IUserPushLogic, context: Context) {
        this.userPushLogic = userPushLogic
    }

    override fun startPushService() {
        this.userPushLogic?.startPushService() ?: logNotInitialized("pushNotificationsEnabled")
    }

    override fun getPushNotificationsAllowed(): Boolean? {
        // The run block returns null from the method, so callers can tell that push is not
        // initialized apart from a false state.
        return this.userPushLogic?.getPushState() ?: run {
            logNotInitialized("setPushListener")
            return null
        }
    }

    override fun setPushNotificationsAllowed(value: Boolean?) {
        // A null value returns early, without calling the logic and without logging.
        this.userPushLogic?.pushIsAllowed(value ?: return) ?: logNotInitialized("pushNotificationsAllowed")
    }

    override fun getToken(): String? {
        val logic = this.userPushLogic
        return if (logic != null) {
            logic.getDevicePushToken()
        } else {
            logNotInitialized("deviceId")
            null
        }
    }

    override fun setIntent(intent: Intent) {
        userPushLogic?.setIntent(intent) ?: logNotInitialized("setIntent")
    }

    override fun setPushListener(pushListener: DTDPushListener) {
        userPushLogic?.setPushListener(pushListener) ?: logNotInitialized("setPushListener")
    }

    override fun getPushState(): Boolean {
        // Unlike getPushNotificationsAllowed, this method reports false when push is not
        // initialized.
        return userPushLogic?.getPushState() ?: run {
            logNotInitialized("getPushState")
            return false
        }
    }

    private fun logNotInitialized(functionName: String){
        Log.e(ConfigData.elteNixTag,"In the $functionName method an error has occurred: The PUSH is not initialized yet!")
    }
}
