/*
 * Builds the pieces a push notification needs: the pending intents that open the app or fire a
 * broadcast when the user taps it, the app's manifest metadata, icons from the app's drawables,
 * and a downloaded big picture checked against a CRC32 hash. The companion creates pending intents
 * without an instance. The instance methods use the stored `context`. `downloadBigPicture` reads
 * the hash from `pushMessage`, so that field must be set before the download runs.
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
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.ClickReceiver
import com.eltenix.push.internal.utils.ResourceUtils
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.CRC32

class NotificationHelper(val context: Context) {

    companion object PendingIntentFactory {
        fun getBroadcastIntent(context: Context, intent: Intent, requestCode: Int, flags: Int): PendingIntent =
            PendingIntent.getBroadcast(context, requestCode, intent, flags)

        /**
         * Builds the activity stack that a tap starts. When `addLaunchIntent` is true and the app
         * has a launch intent, that intent goes first and `pushIntent` goes last, so `pushIntent`
         * opens on top. A clicked button marked background drops the launch intent, leaving only
         * `pushIntent`. Otherwise the launch intent gets the message's deep link as its data, when
         * there is one. Without a serialized message bundle, the launch intent is added unchanged.
         */
        fun getActivitiesIntent(context: Context, requestCode: Int, pushIntent: Intent, addLaunchIntent: Boolean, flags: Int): PendingIntent {
            val list = arrayListOf<Intent>()
            var launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
            launchIntent?.action = "com.eltenix.android.push.CLICKED"

            if (addLaunchIntent && launchIntent != null) {
                val bundle = pushIntent.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE")
                if (bundle != null) {
                    // The extra is cast without a check, so it must be a map of strings to
                    // strings.
                    val pushMessage = DTDPushMessage(bundle as HashMap<String, String?>)
                    val buttonId = pushIntent.getStringExtra("com.eltenix.android.BUTTON_ID")
                    val clickedButton: DTDActionButton? = ClickReceiver.getClickedButton(pushMessage, buttonId)
                    if (clickedButton?.isBackground == true) {
                        launchIntent = null
                    } else {
                        val deeplink = ClickReceiver.getDeepLink(pushMessage, clickedButton)
                        if(deeplink != null) launchIntent?.data = Uri.parse(deeplink)
                    }
                }
                if (launchIntent != null)
                    list.add(launchIntent)
            }
            list.add(pushIntent)
            val intents = list.toTypedArray()

            return PendingIntent.getActivities(context, requestCode, intents, flags)
        }
    }

    var pushMessage: DTDPushMessage? = null
    var builder: NotificationCompat.Builder? = null

    /**
     * Falls back to an empty `Bundle` when the manifest declares no metadata, so callers can read
     * keys without a null check.
     */
    fun getMetaData(): Bundle {
        val packageName = context.packageName
        val packageManager = context.packageManager
        return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
    }

    fun loadIcon(name: String?): Bitmap =
        BitmapFactory.decodeResource(
            context.resources,
            ResourceUtils.getApplicationResourceId(context, "drawable", name)
        )

    /**
     * Returns null when the download, the checksum or decoding fails; exceptions and out-of-memory
     * errors are only printed. A null `pushMessage` also ends here, as a caught exception.
     */
    fun downloadBigPicture(url: String?): Bitmap? {
        var bitmap: Bitmap? = null

        try {
            val urlBig = URL(url)
            val conn = urlBig.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.connect()
            val imageToLoad: InputStream = conn.inputStream
            val hash = pushMessage!!.bigPictureHash
            val bytesBitmap = imageToLoad.use { it.readBytes() }
            // An empty hash with a non-empty image skips the checksum check
            if (!(hash == "" && bytesBitmap.isNotEmpty())) {
                val crc32 = CRC32()
                crc32.update(bytesBitmap)
                // `toHexString` gives lowercase hex with no leading zeros; for example, a CRC of
                // 0x00ABCDEF becomes "abcdef". The stored hash has to match that exact form.
                if (java.lang.Long.toHexString(crc32.value) != hash)
                    return null
            }
            bitmap = BitmapFactory.decodeByteArray(bytesBitmap, 0, bytesBitmap.size)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }

        return bitmap
    }
}
