/*
 * Outcome of fetching a Firebase messaging token: the token text, or a failure message.
 */
package com.eltenix.push.internal.platform.repository

internal sealed class FirebaseTokenResult {
    data class Token(val token: String) : FirebaseTokenResult()
    data class ExceptionMessage(val message: String) : FirebaseTokenResult()
}
