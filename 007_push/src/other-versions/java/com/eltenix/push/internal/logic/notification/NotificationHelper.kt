/*
 * Prepares the parts of a push notification for the given message and context. It resolves icon
 * bitmaps from the app's drawable or mipmap resources and downloads the big picture. The picture's
 * CRC32 is checked against the hash carried in the message. The companion builds the click
 * PendingIntent, which stacks the app's launch intent, with an optional deep link, under the push
 * intent. builder and message are public vars that callers can replace.
 */
package com.eltenix.push.internal.logic.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.ClickReceiver
import com.eltenix.push.internal.utils.ConfigData
import com.eltenix.push.internal.utils.ResourceUtils
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.CRC32

internal class NotificationHelper(
    var builder: NotificationCompat.Builder,
    var message: DTDPushMessage,
    private val context: Context
) {

    @Suppress ("DEPRECATION")
    private fun getAppMetaData(): Bundle = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
    ).metaData

    fun loadIcon(iconResName: String?): Bitmap {
        val iconResId = if (iconResName != null) {
            // Looks in drawable first and falls back to mipmap only when the lookup returns 0,
            // meaning no resource was found.
            var id = ResourceUtils.getApplicationResourceId(context, "drawable", iconResName)
            if (id == 0) {
                id = ResourceUtils.getApplicationResourceId(context, "mipmap", iconResName)
            }
            id
        } else {
            ResourceUtils.getApplicationResourceId(context, "drawable", null)
        }
        return BitmapFactory.decodeResource(context.resources, iconResId)
    }

    fun downloadBigPicture(url: String): Bitmap? {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input: InputStream = connection.inputStream
            val bigPictureHash = message.bigPictureHash
            // The whole response body is read into memory before any check, and the stream is
            // closed by use.
            val byteArray = input.use { it.readBytes() }
            // With no expected hash, a non-empty body is decoded without checking; an empty body
            // falls through to the hash comparison.
            if (bigPictureHash == "" && byteArray.isNotEmpty()) return BitmapFactory.decodeByteArray(
                byteArray,
                0,
                byteArray.size
            )
            val hash = CRC32()
            hash.update(byteArray)
            // toHexString gives lowercase digits without leading zeros, so 0x0A1B2C3D becomes
            // "a1b2c3d" and the message hash must be in that form; any mismatch returns null.
            return if (java.lang.Long.toHexString(hash.value) == bigPictureHash)
                BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            else
                null
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            return null
        } catch (ex: java.lang.OutOfMemoryError) {
            ex.printStackTrace()
            return null
        }
    }

    companion object {
        fun createPendingIntent(
            context: Context,
            requestCode: Int,
            pushIntent: Intent,
            addLaunchIntent: Boolean,
            flags: Int
        ): PendingIntent {
            // The intents are ordered launch intent first, then pushIntent, and getActivities
            // places the last one on top.
            val intents = ArrayList<Intent>()
            var notificationIntent: Intent? = null

            notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())
            notificationIntent?.apply {
                // The custom action marks that the app was launched by a click on a notification.
                action = "com.eltenix.android.push.CLICKED"
            }

            if (addLaunchIntent && notificationIntent != null) {
                val msg = pushIntent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE) as HashMap<String, String>?
                msg?.let {
                    val message = DTDPushMessage(it)
                    val buttonId = pushIntent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE)
                    val button = ClickReceiver.getClickedButton(message, buttonId)
                    // With no button or a foreground button, the deep link found by ClickReceiver
                    // becomes the launch data; a background button drops the launch intent, so
                    // only pushIntent starts.
                    if (button == null || !button.isBackground) {
                        ClickReceiver.getDeepLink(message, button)?.let { deepLink ->
                            notificationIntent?.data =
                                Uri.parse(deepLink)
                        }
                    } else {
                        notificationIntent = null
                    }
                }

                if (notificationIntent != null) intents.add(notificationIntent!!)
            }

            intents.add(pushIntent)

            // The flags come from the caller, so mutability and update behaviour are decided at
            // the call site.
            return PendingIntent.getActivities(context, requestCode, intents.toTypedArray(), flags)
        }
    }

}
