package com.eltenix.analytics.internal.bridge

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.core.logic.SDKClient
import com.eltenix.core.data.metrics.Metric
import com.eltenix.core.utils.log.CoreLog
import com.eltenix.push.data.metrics.DeviceTokenMetric
import com.eltenix.push.data.metrics.PushOpenMetric
import com.eltenix.push.data.metrics.PushReceivedMetric
import com.eltenix.push.helper.MetricsStorage2

/**
 * Hands the messaging module's events to the analytics core: its state, its log and its push
 * metrics.
 */
object EventsRouter {
    private const val TAG = "|ElteNix messaging|"

    fun isInit(): Boolean = SDKClient.getInstance().isInitialized

    fun sendLog(level: DTDLogLevel, message: String, throwable: Throwable?) {
        when (level) {
            // Warnings are logged at error level too, and a throwable that is not an Exception is
            // left out of the log.
            DTDLogLevel.Error, DTDLogLevel.Warning ->
                if (throwable is Exception) CoreLog.e(TAG, message, throwable) else CoreLog.e(TAG, message)
            DTDLogLevel.Info -> CoreLog.i(TAG, message)
            DTDLogLevel.Debug -> CoreLog.d(TAG, message)
        }
    }

    /**
     * The core's token metric carries the token alone; whether pushes are allowed is kept by the
     * messaging module, which shows no notification while they are not.
     */
    fun sendPushToken(token: String, isAllowed: Boolean) {
        send(DeviceTokenMetric(token), null)
    }

    fun sendPushOpened(timestampMs: Long, pushId: Int, buttonId: String?) {
        send(PushOpenMetric(pushId, buttonId), timestampMs)
    }

    fun sendPushReceived(timestampMs: Long, pushId: Int) {
        send(PushReceivedMetric(pushId), timestampMs)
    }

    /**
     * Before analytics is up the metric is stored, and the core sends it once it has started.
     */
    private fun send(metric: Metric, timestampMs: Long?) {
        // The event time is put on the metric itself, so it goes with the metric when it is
        // stored.
        timestampMs?.let { metric.addParameter("timestamp", it) }
        val client = SDKClient.getInstance()
        if (client.isInitialized) client.addMetric(metric)
        else client.context?.let { MetricsStorage2.saveMetric(it, metric) }
    }
}
