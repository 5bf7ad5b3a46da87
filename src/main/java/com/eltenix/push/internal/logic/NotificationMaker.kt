/*
 * Turns one incoming push payload into a posted system notification, or into an immediate click
 * report when the message is hidden. A NotificationMaker holds a context and the raw key-value
 * payload, and execute() does all the work in one pass. It wraps a copy of the payload in
 * DTDPushMessage and reports receipt to PushClient. For a visible message, it ensures a
 * notification channel on Android O and up, then fills a NotificationCompat.Builder held by a
 * NotificationHelper and posts the result. Taps and buttons route back to the app as a CLICKED
 * broadcast before Android 12, and through PushActivity from Android 12 on.
 */
package com.eltenix.push.internal.logic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.push.notification.NotificationHelper
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.PushActivity
import com.eltenix.push.R
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.utils.ResourceUtils
import java.util.HashMap
import java.util.Random

/**
 * Each instance serves one payload; execute() posts at most one notification, keyed by the
 * message's systemId, plus one action button per message action.
 */
class NotificationMaker {

    var notificationManager: NotificationManager
    val context: Context
    private val remoteMessage: Map<String, String>

    constructor(context: Context, remoteMessage: Map<String, String>) {
        // Resolved once here; execute() uses it both to look up and create channels and to post
        // the notification.
        this.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.context = context
        this.remoteMessage = remoteMessage
    }

    fun execute() {
        // The copy is a HashMap, which is Serializable, so the same object can also be put into
        // the tap intent as an extra; a plain Map cannot be.
        val safeData = HashMap(remoteMessage)
        val message = DTDPushMessage(safeData)
        // The systemId is both the notify id and the tap intent's request code, so a later push
        // with the same systemId replaces this notification.
        val systemId = message.systemId
        EventsRouter.sendLog(DTDLogLevel.Debug, "Message: $message", null)

        val pushClient = PushClient.getInstance(context)

        // When the push state is false nothing happens at all, not even the received report.
        if (pushClient.getPushState()) {
            pushClient.onPushReceived(message)

            // Hidden messages are reported as received and then clicked with a null button id, and
            // are never shown.
            if (message.isHidden) {
                pushClient.onPushClicked(message, null)
            } else {

                val messageChannel = message.channel
                val soundName = message.soundName

                // Create notification channel if required
                val channel = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) null else if(soundName == null) {
                    // Messages without a sound name share the muted channel. A channel object is
                    // built only when no channel with that id exists yet; otherwise channel stays
                    // null and the per-message settings below are skipped, because Android keeps
                    // an existing channel's settings.
                    if (notificationManager.getNotificationChannel("_eltenix_mute") == null) {
                        NotificationChannel("_eltenix_mute", context.getString(R.string.mute_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT).apply {
                            setSound(null, null)
                        }
                    } else {null}
                } else if (notificationManager.getNotificationChannel(messageChannel ?: DEFAULT_CHANNEL) == null) {
                    // The id falls back to DEFAULT_CHANNEL and the visible name falls back to a
                    // string resource, so a message with channel "news" creates a channel whose id
                    // and name are both "news".
                    NotificationChannel(messageChannel ?: DEFAULT_CHANNEL,
                        messageChannel ?: context.getString(R.string.default_notification_channel_name)
                    , NotificationManager.IMPORTANCE_DEFAULT)} else {null}

                // Channel is non-null only for a channel created just now, so the first message on
                // a channel fixes its lights, sound, vibration and badge for all later messages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                    // Use channel settings configured in the message
                    val ledColor = message.led
                    // A led value of 0 leaves the channel's lights off.
                    if (ledColor != 0) {
                        channel.lightColor = ledColor
                        channel.enableLights(true)
                    }

                    channel.setSound(
                        message.getSound(context),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )

                    channel.enableVibration(message.isVibrationEnabled)

                    // A badge is shown only for a count above 0; a count of 0 or below hides it.
                    channel.setShowBadge(message.badgeCount > 0)

                    notificationManager.createNotificationChannel(channel)
                }

                // Same id choice as the channel logic above, so the notification lands in the
                // channel that was just ensured.
                val builder = if (soundName == null) NotificationCompat.Builder(context, "_eltenix_mute") else
                    NotificationCompat.Builder(context, messageChannel ?: DEFAULT_CHANNEL)

                val helper = NotificationHelper(context).also {
                    it.pushMessage = message
                    it.notificationBuilder = builder
                }

                // Set regular and large icons
                val smallIcon = message.getIcon(helper.context, helper
                    .metaData.getInt(
                        "com.eltenix.push.default_small_icon"))
                // A result of 0 leaves the builder without a small icon.
                if (smallIcon != 0) {
                    helper.notificationBuilder!!.setSmallIcon(smallIcon)
                }

                val largeIconData = helper.pushMessage!!.largeIcon
                // Without a large icon in the message, the manifest default drawable is decoded; a
                // meta-data value of 0 skips it.
                if (largeIconData == null) {
                    val largeIcon = helper.metaData.getInt("com.eltenix.push.default_large_icon")
                    if (largeIcon != 0) {
                        helper.notificationBuilder!!.setLargeIcon(BitmapFactory.decodeResource(helper.context.resources, largeIcon))
                    }
                } else {
                    try {
                        val largeIcon = if (largeIconData.contains("http://") ||
                                largeIconData.contains("https://")) {
                            helper.downloadBigPicture(largeIconData)
                        } else {
                            helper.loadIconBitmap(largeIconData)
                        }
                        helper.notificationBuilder!!.setLargeIcon(largeIcon ?: helper.loadIconBitmap(null))
                    } catch (ignored: Exception) {
                    }
                }

                // Setup notifications properties
                helper.notificationBuilder!!.setContentTitle(helper.pushMessage!!.getTitle(helper.context))
                helper.notificationBuilder!!.setContentText(helper.pushMessage!!.body)

                val sound = helper.pushMessage!!.getSound(helper.context)
                helper.notificationBuilder!!.setSound(sound)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // A big picture takes the place of big text. If the download returns null, no
                    // style is set, and the body is not shown expanded.
                    val bigPictureData = helper.pushMessage!!.bigPicture
                    if (bigPictureData != null) {
                        val bigPicture = helper.downloadBigPicture(bigPictureData)
                        if (bigPicture != null) {
                            val bigPictureStyle = NotificationCompat.BigPictureStyle().bigPicture(bigPicture)
                            helper.notificationBuilder!!.setStyle(bigPictureStyle.setSummaryText(helper.pushMessage!!.body))
                        }
                    } else {
                        val bigTextStyle = NotificationCompat.BigTextStyle()
                        helper.notificationBuilder!!.setStyle(bigTextStyle.bigText(helper.pushMessage!!.body))
                    }
                }

                // Builder lights matter below Android O; from O on, the channel's lights govern.
                val ledColor = helper.pushMessage!!.led
                if (ledColor != 0) {
                    helper.notificationBuilder!!.setLights(ledColor, helper.pushMessage!!.ledOnMs, helper.pushMessage!!.ledOffMs)
                }

                val actions = helper.pushMessage!!.actions
                // One random base per notification. Each button gets base plus index, so their
                // PendingIntents do not overwrite each other. Int addition wraps, so a base of
                // Int.MAX_VALUE with index 1 gives Int.MIN_VALUE, which is still distinct.
                val requestCode = Random().nextInt()
                var index = 0
                for (action in actions) {
                    val factory = NotificationHelper.PendingIntentFactory

                    // Broadcast intent for the button; also used for background buttons without an action on Android 12+
                    val intent = Intent()
                    intent.setPackage(helper.context.packageName)
                    intent.action = "com.eltenix.android.push.CLICKED"
                    intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", helper.pushMessage!!.allPushData)
                    intent.putExtra("com.eltenix.android.BUTTON_ID", action.id)

                    // FLAG_ONE_SHOT lets each button intent fire once. FLAG_IMMUTABLE exists only
                    // from API 23, so it is added only from M.
                    val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            factory.createBroadcastIntent(helper.context, intent, requestCode + index, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                        } else {
                            factory.createBroadcastIntent(helper.context, intent, requestCode + index, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        }
                    } else {
                        val activityIntent = Intent(helper.context, PushActivity::class.java)
                        activityIntent.action = "com.eltenix.android.push.CLICKED"
                        activityIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", helper.pushMessage!!.allPushData)
                        activityIntent.putExtra("com.eltenix.android.BUTTON_ID", action.id)

                        // From Android 12, buttons open PushActivity, except background buttons
                        // without an actionString, which keep the plain broadcast.
                        if (action.isBackground && action.actionString == null) {
                            PendingIntent.getBroadcast(helper.context, requestCode + index, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        } else factory.createActivitiesIntent(helper.context, requestCode + index, activityIntent, !action.isBackground, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    }

                    // The icon is looked up by name among the app's drawables.
                    val iconResourceId = ResourceUtils.getApplicationResourceId(helper.context, "drawable", action.icon)
                    val title = action.text

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        helper.notificationBuilder!!.addAction(iconResourceId, title, pendingIntent)
                    } else {
                        helper.notificationBuilder!!.addAction(NotificationCompat.Action.Builder(iconResourceId, title, pendingIntent).build())
                    }
                    index++
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The comparison ignores case, so "HIGH" or "High" give PRIORITY_HIGH, while
                    // any other value, including null, gives PRIORITY_DEFAULT.
                    if (helper.pushMessage?.priority?.equals("high", true) == true)
                        helper.notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_HIGH)
                    else helper.notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val colorData = helper.pushMessage!!.color
                    if (colorData != null) {
                        try {
                            // The hex is parsed and alpha is forced opaque, so "3F51B5" becomes
                            // 0xFF3F51B5. A leading "#", or a value above 7FFFFFFF, throws
                            // NumberFormatException, which is swallowed and leaves no color set.
                            helper.notificationBuilder!!.setColor(0xFF000000.toInt() or colorData.toInt(16))
                        } catch (ignored: Exception) {
                        }
                    } else {
                        // The meta-data holds a color resource id, where 0 means none is
                        // configured.
                        val color: Int? = helper.metaData.getInt("com.eltenix.push.default_small_icon_color").let {
                            if (it == 0) null else ContextCompat.getColor(helper.context, it)
                        }

                        if (color != null) {
                            helper.notificationBuilder!!.setColor(color)
                        }
                    }
                }

                if (helper.pushMessage!!.isVibrationEnabled) {
                    // The pattern alternates off and on times in milliseconds: no delay, 100 on,
                    // no pause, 100 on. A single 0 has no on segment, so it does not vibrate.
                    helper.notificationBuilder!!.setVibrate(longArrayOf(0, 100, 0, 100))
                } else {
                    helper.notificationBuilder!!.setVibrate(longArrayOf(0))
                }

                val count = helper.pushMessage!!.badgeCount
                // A negative count skips both calls, while 0 still sets the number.
                if (count >= 0) {
                    helper.notificationBuilder!!.setNumber(count)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        helper.notificationBuilder!!.setBadgeIconType(helper.pushMessage!!.badgeIconType)
                    }
                }

                val group = helper.pushMessage!!.group
                if (group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    helper.notificationBuilder!!.setGroup(group)
                }

                helper.notificationBuilder!!.setAutoCancel(true)

                // The tap intent carries the full payload copy, whereas the button intents carry
                // allPushData.
                val intentPush = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    val intent = Intent()
                    intent.setPackage(context.packageName)
                    intent.action = "com.eltenix.android.push.CLICKED"
                    intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", safeData)

                    // The push id is the request code, so each notification keeps its own content
                    // intent and FLAG_UPDATE_CURRENT only replaces the extras of the same push.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        PendingIntent.getBroadcast(context, systemId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    } else {
                        PendingIntent.getBroadcast(context, systemId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    }
                } else {
                    val factory = NotificationHelper.PendingIntentFactory
                    val intent = Intent(context, PushActivity::class.java)
                    intent.action = "com.eltenix.android.push.CLICKED"
                    intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", safeData)

                    // From Android 12, a tap opens PushActivity through the factory, which
                    // receives !message.isBackground just as the buttons pass their own flag.
                    factory.createActivitiesIntent(context, systemId, intent, !message.isBackground, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }

                // The builder is the same object as helper.notificationBuilder, so every setting
                // made through the helper is included here.
                builder.setContentIntent(intentPush)
                val notification = builder.build()
                // FLAG_AUTO_CANCEL is added to the flags the builder set.
                notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

                // A notify with an id already showing replaces that notification in place.
                notificationManager.notify(systemId, notification)
            }
        }
    }

    companion object {
        /**
         * Channel id used when the message names no channel and has a sound name.
         */
        const val DEFAULT_CHANNEL = "_eltenix"
    }
}
