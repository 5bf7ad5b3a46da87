/*
 * Outcome of a Play services check: available, or not found with a message and an optional cause.
 */
package com.eltenix.push.internal.platform.repository

internal sealed class GoogleServicesResult {
    object PlayServicesAvailable : GoogleServicesResult()
    data class PlayServicesNotFound(
        val message: String,
        val exception: Exception?
    ) : GoogleServicesResult()
}
