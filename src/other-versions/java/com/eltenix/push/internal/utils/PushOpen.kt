/*
 * Holds the payload map of an opened push together with its optional action id.
 */
package com.eltenix.push.internal.utils

data class PushOpen(
    val message: Map<String, String>,
    val actionId: String?
)
