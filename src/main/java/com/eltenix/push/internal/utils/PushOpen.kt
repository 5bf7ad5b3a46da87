package com.eltenix.push.internal.utils

/**
 * Push open information
 *
 * Contain message, Push action id and action type
 */
internal data class PushOpen(
    val message: Map<String, String>,
    val actionId: String?,
    val actionType: String?,
)
