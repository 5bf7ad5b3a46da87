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

class NotificationMaker {

    var notificationManager: NotificationManager
    val context: Context
    private val remoteMessage: Map<String, String>

    constructor(context: Context, remoteMessage: Map<String, String>) {
        this.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.context = context
        this.remoteMessage = remoteMessage
    }

    fun execute() {
        // Copies the payload into a mutable HashMap, which is put into the click intents as a
        // Serializable extra.
        val safeData = HashMap(remoteMessage)
        val message = DTDPushMessage(safeData)
        val systemId = message.systemId
        EventsRouter.sendLog(DTDLogLevel.Debug, "Message: $message", null)

        val pushClient = PushClient.getInstance(context)

        // When push handling is off, nothing is reported or shown.
        if (pushClient.getPushState()) {
            pushClient.onPushReceived(message)

            // A hidden message posts no notification and is reported as clicked right away with no
            // button.
            if (message.isHidden) {
                pushClient.onPushClicked(message, null)
            } else {

                val messageChannel = message.channel
                val soundName = message.soundName

                // Create notification channel if required
                val channel = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) null else if(soundName == null) {
                    if (notificationManager.getNotificationChannel("_eltenix_mute") == null) {
                        NotificationChannel("_eltenix_mute", context.getString(R.string.mute_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT).apply {
                            setSound(null, null)
                        }
                    } else {null}
                } else if (notificationManager.getNotificationChannel(messageChannel ?: DEFAULT_CHANNEL) == null) {
                    NotificationChannel(messageChannel ?: DEFAULT_CHANNEL,
                        messageChannel ?: context.getString(R.string.default_notification_channel_name)
                    , NotificationManager.IMPORTANCE_DEFAULT)} else {null}

                // Channel settings apply only when the channel is first created here, because an
                // existing channel's sound, lights, vibration and badge cannot be changed by the
                // app afterwards; later messages reuse the first settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                    // Use channel settings configured in the message
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val ledColor = message.led
                        if (ledColor != 0) {
                            channel.lightColor = ledColor
                            channel.enableLights(true)
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        channel.setSound(
                            message.getSound(context),
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        channel.enableVibration(message.isVibrationEnabled)
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        channel.setShowBadge(message.badgeCount > 0)
                    }

                    notificationManager.createNotificationChannel(channel)
                }

                // The builder's channel id must match the channel chosen above, mute channel when
                // there is no sound name, else the message channel or DEFAULT_CHANNEL.
                val builder = if (soundName == null) NotificationCompat.Builder(context, "_eltenix_mute") else
                    NotificationCompat.Builder(context, messageChannel ?: DEFAULT_CHANNEL)

                val pushMaker = NotificationHelper(context).also {
                    it.pushMessage = message
                    it.notificationBuilder = builder
                }

                // Set ragular and larrge icons
                val smallIcon = message.getIcon(pushMaker.context, pushMaker
                    .metaData.getInt(
                        "com.eltenix.push.default_small_icon"))
                if (smallIcon != 0) {
                    pushMaker.notificationBuilder!!.setSmallIcon(smallIcon)
                }

                val largeIconData = pushMaker.pushMessage!!.largeIcon
                if (largeIconData == null) {
                    val largeIcon = pushMaker.metaData.getInt("com.eltenix.push.default_large_icon")
                    if (largeIcon != 0) {
                        pushMaker.notificationBuilder!!.setLargeIcon(BitmapFactory.decodeResource(pushMaker.context.resources, largeIcon))
                    }
                } else {
                    try {
                        val largeIcon = if (largeIconData.contains("http://") ||
                                largeIconData.contains("https://")) {
                            pushMaker.downloadBigPicture(largeIconData)
                        } else {
                            pushMaker.loadIconBitmap(largeIconData)
                        }
                        // Falls back to loadIconBitmap(null) when the download or lookup returns
                        // null; any exception leaves the large icon unset.
                        pushMaker.notificationBuilder!!.setLargeIcon(largeIcon ?: pushMaker.loadIconBitmap(null))
                    } catch (ignored: Exception) {
                    }
                }

                // Setup notifications properties
                pushMaker.notificationBuilder!!.setContentTitle(pushMaker.pushMessage!!.getTitle(pushMaker.context))
                pushMaker.notificationBuilder!!.setContentText(pushMaker.pushMessage!!.body)

                val sound2 = pushMaker.pushMessage!!.getSound(pushMaker.context)
                pushMaker.notificationBuilder!!.setSound(sound2)

                // A big picture replaces the expanded text; if the picture fails to download, no
                // style is set at all rather than falling back to big text.
                if (Build.VERSION.SDK_INT >= 16) {
                    val bigPictureData = pushMaker.pushMessage!!.bigPicture
                    if (bigPictureData != null) {
                        val bigPicture = pushMaker.downloadBigPicture(bigPictureData)
                        if (bigPicture != null) {
                            val bigPictureStyle = NotificationCompat.BigPictureStyle().bigPicture(bigPicture)
                            pushMaker.notificationBuilder!!.setStyle(bigPictureStyle.setSummaryText(pushMaker.pushMessage!!.body))
                        }
                    } else {
                        val bigTextStyle = NotificationCompat.BigTextStyle()
                        pushMaker.notificationBuilder!!.setStyle(bigTextStyle.bigText(pushMaker.pushMessage!!.body))
                    }
                }

                val ledColor = pushMaker.pushMessage!!.led
                if (ledColor != 0) {
                    pushMaker.notificationBuilder!!.setLights(ledColor, pushMaker.pushMessage!!.ledOnMs, pushMaker.pushMessage!!.ledOffMs)
                }

                val actions = pushMaker.pushMessage!!.actions
                val rand = Random()
                // One random base per notification; adding the button index gives each button its
                // own request code, so FLAG_UPDATE_CURRENT does not overwrite the extras of a
                // sibling button's PendingIntent.
                val requestCode = rand.nextInt()
                var index = 0
                for (action in actions) {
                    val factory = NotificationHelper.pendingIntentFactory

                    // Broadcast intent for the button; also used for background buttons without an action on Android 12+
                    val intent = Intent()
                    intent.setPackage(pushMaker.context.packageName)
                    intent.action = "com.eltenix.android.push.CLICKED"
                    intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", pushMaker.pushMessage!!.allPushData)
                    intent.putExtra("com.eltenix.android.BUTTON_ID", action.id)

                    val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            factory.createBroadcastIntent(pushMaker.context, intent, requestCode + index, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                        } else {
                            factory.createBroadcastIntent(pushMaker.context, intent, requestCode + index, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        }
                    } else {
                        val activityIntent = Intent(pushMaker.context, PushActivity::class.java)
                        activityIntent.action = "com.eltenix.android.push.CLICKED"
                        activityIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", pushMaker.pushMessage!!.allPushData)
                        activityIntent.putExtra("com.eltenix.android.BUTTON_ID", action.id)

                        if (action.isBackground && action.actionString == null) {
                            // On Android 12+ a background button with no action string fires a
                            // plain broadcast, so no activity is opened; every other button goes
                            // through the activity factory, foreground unless the button is
                            // background.
                            PendingIntent.getBroadcast(pushMaker.context, requestCode + index, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        } else factory.createActivitiesIntent(pushMaker.context, requestCode + index, activityIntent, !action.isBackground, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    }

                    val iconResourceId = ResourceUtils.getApplicationResourceId(pushMaker.context, "drawable", action.icon)
                    val title = action.text

                    if (Build.VERSION.SDK_INT < 23) {
                        pushMaker.notificationBuilder!!.addAction(iconResourceId, title, pendingIntent)
                    } else {
                        pushMaker.notificationBuilder!!.addAction(NotificationCompat.Action.Builder(iconResourceId, title, pendingIntent).build())
                    }
                    index++
                }

                if (Build.VERSION.SDK_INT >= 16) {
                    if (pushMaker.pushMessage?.priority?.equals("high", true) == true)
                        pushMaker.notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_HIGH)
                    else pushMaker.notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                }

                if (Build.VERSION.SDK_INT >= 21) {
                    val colorData = pushMaker.pushMessage!!.color
                    if (colorData != null) {
                        try {
                            // The color is parsed as hex without alpha and forced opaque, e.g.
                            // "FF8800" becomes 0xFFFF8800; a malformed string leaves the color
                            // unset.
                            pushMaker.notificationBuilder!!.setColor(0xFF000000.toInt() or colorData.toInt(16))
                        } catch (ignored: Exception) {
                        }
                    } else {
                        // A metadata value of 0 means no default color resource was declared.
                        val color: Int? = pushMaker.metaData.getInt("com.eltenix.push.default_small_icon_color").let {
                            if (it == 0) null else ContextCompat.getColor(pushMaker.context, it)
                        }

                        if (color != null) {
                            pushMaker.notificationBuilder!!.setColor(color)
                        }
                    }
                }

                if (pushMaker.pushMessage!!.isVibrationEnabled) {
                    // Pattern is delay/on/delay/on in milliseconds, two 100 ms pulses; a single 0
                    // is passed when vibration is off.
                    pushMaker.notificationBuilder!!.setVibrate(longArrayOf(0, 100, 0, 100))
                } else {
                    pushMaker.notificationBuilder!!.setVibrate(longArrayOf(0))
                }

                val count = pushMaker.pushMessage!!.badgeCount
                // A negative badge count skips both the number and the badge icon type.
                if (count >= 0) {
                    pushMaker.notificationBuilder!!.setNumber(count)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pushMaker.notificationBuilder!!.setBadgeIconType(pushMaker.pushMessage!!.badgeIconType)
                    }
                }

                val group = pushMaker.pushMessage!!.group
                if (group != null && Build.VERSION.SDK_INT >= 20) {
                    pushMaker.notificationBuilder!!.setGroup(group)
                }

                pushMaker.notificationBuilder!!.setAutoCancel(true)

                // Before Android 12 a tap sends a broadcast; from Android 12 a PushActivity is
                // started instead. FLAG_IMMUTABLE is only added from Android M, where it exists.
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
                    val factory = NotificationHelper.pendingIntentFactory
                    val intent = Intent(context, PushActivity::class.java)
                    intent.action = "com.eltenix.android.push.CLICKED"
                    intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", safeData)

                    factory.createActivitiesIntent(context, systemId, intent, !message.isBackground, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }

                builder.setContentIntent(intentPush)
                val notification = builder.build()
                // FLAG_AUTO_CANCEL is added to the flags the builder set.
                notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

                // Notifications sharing a systemId replace each other.
                notificationManager.notify(systemId, notification)
            }
        }
    }

    companion object {
        const val DEFAULT_CHANNEL = "_eltenix"
    }
}
