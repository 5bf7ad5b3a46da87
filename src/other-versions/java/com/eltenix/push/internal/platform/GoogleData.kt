/*
 * Platform-level outcome of the Google services check, carrying a message and an optional
 * exception.
 */
package com.eltenix.push.internal.platform

internal sealed class GoogleData {
    object GoogleServicesIsFound : GoogleData()
    data class GoogleServicesNotFound(val message: String, val exception: Exception?) : GoogleData()
}
