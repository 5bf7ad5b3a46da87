/*
 * Looks up a resource id in the host app by name and type when a name is given. With no name, it
 * returns the app icon for the drawable type and 0 for any other type, and a failed icon lookup is
 * logged and also yields 0.
 */
package com.eltenix.push.internal.utils

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter

class ResourceUtils {

    companion object {
        fun getApplicationResourceId(context: Context, resourceType: String, resourceName: String?): Int {
            if (resourceName != null) return context.resources.getIdentifier(resourceName, resourceType, context.packageName)
            if (resourceType == "drawable") {
                return try {
                    context.packageManager.getApplicationInfo(context.packageName, 0).icon
                } catch (e: Exception) {
                    EventsRouter.sendLog(DTDLogLevel.Error, "getApplicationResourceId", e)
                    0
                }
            }
            return 0
        }
    }
}
