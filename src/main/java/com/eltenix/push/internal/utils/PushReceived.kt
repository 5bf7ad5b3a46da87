/*
 * Holds one received push's data as string key-value pairs.
 */
package com.eltenix.push.internal.utils

internal data class PushReceived(val message: Map<String, String>)
