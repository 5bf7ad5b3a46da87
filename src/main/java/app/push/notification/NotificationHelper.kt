/*
 * Builds pending intents for notification clicks and loads the images shown in a notification. The
 * companion wraps broadcast and activity pending intents. Its activity variant can put the app's
 * launch intent, given the deep link as its data, beneath the push intent. An instance holds one
 * push message shared between calls, and downloadBigPicture reads that message's picture hash, so
 * pushMessage must be set before the download runs.
 */
package app.push.notification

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
import com.eltenix.push.internal.utils.ResourceUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.CRC32

class NotificationHelper(val context: Context) {
    companion object PendingIntentFactory {
        fun createBroadcastIntent(context: Context, intent: Intent,
                                            requestCode: Int, flags: Int): PendingIntent {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags)
        }

        /**
         * Returns a pending intent that starts a stack of activities. The push intent is always
         * added last, so it ends up on top. When shouldAddDeepLink is false, or the package has no
         * launch intent, the stack holds only the push intent.
         */
        fun createActivitiesIntent(context: Context, requestCode: Int, pushIntent: Intent,
                                             shouldAddDeepLink: Boolean, flags: Int): PendingIntent {
            var deepLinkIntent: Intent? = null
            val defaultIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)

            if (defaultIntent != null) {
                deepLinkIntent = defaultIntent
                deepLinkIntent.action = "com.eltenix.android.push.CLICKED"
            }

            val intents = ArrayList<Intent>()

            if (shouldAddDeepLink && deepLinkIntent != null) {
                val messageData = pushIntent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE")
                if (messageData != null) {
                    @Suppress("UNCHECKED_CAST")
                    val message = DTDPushMessage(messageData as HashMap<String, String>)
                    val button = ClickReceiver.getClickedButton(message,
                        pushIntent.getStringExtra("com.eltenix.android.BUTTON_ID"))

                    // A tap on the body (no button) or on a foreground button keeps the launch
                    // intent, and sets the deep link as its data when one resolves. A background
                    // button drops the launch intent, so only the push intent starts.
                    if (button == null || !button.isBackground) {
                        val deepLink = ClickReceiver.getDeepLink(message, button)

                        if (deepLink != null) {
                            deepLinkIntent.data = Uri.parse(deepLink)
                        }
                    } else {
                        deepLinkIntent = null
                    }
                }
                if (deepLinkIntent != null) {
                    intents.add(deepLinkIntent)
                }
            }

            intents.add(pushIntent)

            return PendingIntent.getActivities(context, requestCode, intents
                    .toTypedArray<Intent>(), flags)
        }
    }

    /**
     * Read on every access; nothing is cached. Empty when the app declares no meta-data.
     */
    val metaData: Bundle
        get() = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()

    var pushMessage: DTDPushMessage? = null
    var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Resolves the icon by name among the app's drawable resources and decodes it into a bitmap.
     */
    fun loadIconBitmap(iconName: String?): Bitmap {
        val iconResourceId = ResourceUtils.getApplicationResourceId(context, "drawable", iconName)
        return BitmapFactory.decodeResource(context.resources, iconResourceId)
    }

    /**
     * Downloads the image over a URL connection and decodes it. Any exception or out-of-memory
     * error is printed and yields null.
     */
    fun downloadBigPicture(url: String): Bitmap? {
        var image: Bitmap? = null

        try {
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.connect()
            val input = urlConnection.inputStream
            val checkSum = pushMessage!!.bigPictureHash
            val source = input.use { it.readBytes() }
            // The checksum is verified whenever the stored hash is non-empty or the body is empty.
            // toHexString gives lowercase hex without leading zeros, so a CRC of 0x00ABCDEF
            // compares as "abcdef"; a hash padded to eight digits would not match, and the picture
            // is dropped.
            if (checkSum != "" || source.isEmpty()) {
                val crc = CRC32()
                crc.update(source)

                /* if the image has changed its checksum or an empty byte array is received we
                do not load and display the image */
                if (java.lang.Long.toHexString(crc.value) != checkSum) {
                    return null
                }
            }

            image = BitmapFactory.decodeByteArray(source, 0, source.size)

        } catch (e: Exception) {
            e.printStackTrace()
        } catch (oome: OutOfMemoryError) {
            oome.printStackTrace()
        }

        return image
    }
}
