/*
 * Holds helpers used while building a notification for a DTDPushMessage: reading manifest
 * meta-data, downloading and checking the big picture, finding icon resources, and creating the
 * PendingIntent for a tap. PendingIntentFactory builds an activity stack. It may put the app's
 * launch intent first, with a fixed click action and possibly a deep link as data, and it always
 * puts the push intent last. The factory is shared through the companion's pendingIntentFactory
 * field.
 */
package com.eltenix.push.internal.logic.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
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

internal class PushNotificationBuilder(
    @JvmField var builder: NotificationCompat.Builder,
    @JvmField var message: DTDPushMessage,
    @JvmField val context: Context
) {

    class PendingIntentFactory {
        fun createPendingIntent(
            context: Context,
            requestCode: Int,
            pushIntent: Intent,
            withLaunchIntent: Boolean,
            flags: Int
        ): PendingIntent {
            var launchIntent: Intent? = null
            var launchIntents = mutableListOf<Intent>()
            val pm = context.packageManager
            // The launch intent's action is replaced with a fixed click action before it is added
            // to the stack.
            launchIntent = pm.getLaunchIntentForPackage(context.packageName)
            launchIntent?.action = "com.eltenix.android.push.CLICKED"

            // The launch intent is used only when the caller asks for it and the package has one;
            // if the push intent carries no message bundle, it is added unchanged.
            if (withLaunchIntent && launchIntent != null) {
                val pushMessageBundle = pushIntent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE)
                if (pushMessageBundle != null) {
                    val pushMessage = DTDPushMessage(pushMessageBundle as HashMap<String, String>)
                    val buttonId = pushIntent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE)
                    val clickedButton = ClickReceiver.getClickedButton(pushMessage, buttonId)
                    // If no button was clicked, or the button is not a background one, the deep
                    // link (if any) becomes the launch intent's data; a background button drops
                    // the launch intent, so only the push intent is started.
                    if (clickedButton == null || !clickedButton.isBackground) {
                        val deepLink = ClickReceiver.getDeepLink(pushMessage, clickedButton)
                        if (deepLink != null) {
                            launchIntent.data = Uri.parse(deepLink)
                        }
                    } else {
                        launchIntent = null
                    }
                }
                launchIntent?.let { launchIntents.add(it) }
            }
            // The push intent always comes last, and getActivities shows the last intent in the
            // array on top.
            launchIntents.add(pushIntent)
            return PendingIntent.getActivities(context, requestCode, launchIntents.toTypedArray(), flags)
        }
    }

    fun getApplicationMetaData(): Bundle {
        val applicationInfo: ApplicationInfo =
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Empty when the manifest declares no meta-data.
        return applicationInfo.metaData ?: Bundle()
    }

    fun downloadBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val urlConn = (URL(url).openConnection() as HttpURLConnection).apply {
                doInput = true
                connect()
            }
            val input: InputStream = urlConn.inputStream
            val pictureHash = message.getBigPictureHash()
            val byteArray = input.use { it.readBytes() }
            // With no expected hash, a non-empty body is decoded directly; otherwise the body's
            // CRC32 must match the hash. toHexString gives lowercase hex with no leading zeros, so
            // the stored hash must use that form. An empty body with no hash takes the else
            // branch, where the CRC is 0 and its hex does not match, so the result is null.
            if (pictureHash == "" && byteArray.isNotEmpty()) {
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            } else {
                val crc = CRC32()
                crc.update(byteArray)
                if (java.lang.Long.toHexString(crc.value) != pictureHash) return null
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return bitmap
    }

    fun loadIconBitmap(bitmapId: String?): Bitmap? {
        // A named icon is looked up among drawables first and then mipmaps; a null name is passed
        // on to the drawable lookup.
        val bitmapResId = if (bitmapId != null) {
            var resId = ResourceUtils.getApplicationResourceId(context, "drawable", bitmapId)
            if (resId == 0) {
                resId = ResourceUtils.getApplicationResourceId(context, "mipmap", bitmapId)
            }
            resId
        } else {
            ResourceUtils.getApplicationResourceId(context, "drawable", null)
        }

        return BitmapFactory.decodeResource(context.resources, bitmapResId)
    }

    companion object {
        @JvmField
        val pendingIntentFactory = PendingIntentFactory()
    }
}
