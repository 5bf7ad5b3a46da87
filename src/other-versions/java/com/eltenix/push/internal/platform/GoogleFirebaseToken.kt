/*
 * Platform-level token outcome: the token on success, or a message on failure.
 */
package com.eltenix.push.internal.platform

internal sealed class GoogleFirebaseToken {
    data class Success(val token: String) : GoogleFirebaseToken()
    data class Failed(val message: String) : GoogleFirebaseToken()
}
