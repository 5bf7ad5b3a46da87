/*
 * Turns an incoming push payload, a flat string map, into a system notification, or into an
 * immediate click report when the message is hidden. execute wraps the map in a DTDPushMessage,
 * initializes Core, checks the push state and reports receipt. On Android O and up it then makes
 * sure a notification channel exists before a NotificationCompat.Builder is filled through a
 * NotificationHelper. Icons, text, sound, style, lights, action buttons, priority, color,
 * vibration, badge and group are set in turn, then a tap intent to PushActivity is attached and
 * the result is posted under the message's systemId. The channel chosen for creation and the
 * channel handed to the builder follow the same rule: the mute channel when there is no sound
 * name, otherwise the message's channel or the default one.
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
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.R
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.PushActivity
import com.eltenix.push.internal.core.Core
import com.eltenix.push.internal.logic.notification.NotificationHelper
import com.eltenix.push.internal.utils.ConfigData
import com.eltenix.push.internal.utils.ResourceUtils
import java.util.Random

/**
 * Holds the context and raw payload of one received message; all work happens in execute.
 */
class NotificationMaker(val context: Context, val remoteMessage: Map<String, String>) {
    fun execute() {
        // A HashMap copy is taken because DTDPushMessage is built from a HashMap, and this same
        // copy is later put into the tap intent as the message extra.
        val pushData = HashMap(remoteMessage)
        val pushMessage = DTDPushMessage(pushData)
        EventsRouter.sendLog(DTDLogLevel.Debug, "Message: $pushMessage", null)
        // Core must be initialized before pushProxy and systemPushLogic are read below;
        // isAppLaunch is false because this path runs on message receipt.
        Core.initialize(context, isAppLaunch = false)
        // When pushState is false the message is dropped before any receipt is reported, and
        // nothing is shown.
        if (!Core.pushProxy.pushState) return
        // Receipt is reported for every message that passes the state check, hidden or not.
        Core.systemPushLogic.onPushReceived(context, pushMessage)
        if (pushMessage.isHidden) {                            //Silent PUSH
            // A hidden message is never displayed; it is reported as clicked at once, with a null
            // button.
            Core.systemPushLogic.onPushClicked(context, pushMessage, null)
        } else {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channelID = pushMessage.channel
            val soundName = pushMessage.soundName
            // Channels exist only from Android O; on older versions the channel id given to the
            // builder below is ignored by the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var channel: NotificationChannel? = null
                val newChannelName: String
                val newChannelId: String
                // A channel's sound and lights cannot be changed after creation, so a channel is
                // only built the first time its id is missing; later messages reuse whatever
                // settings the first one set. A silent message only ever builds the mute channel.
                if (soundName == null && notificationManager.getNotificationChannel(ConfigData.MUTE_CHANNEL) == null) {
                    newChannelId = ConfigData.MUTE_CHANNEL
                    newChannelName = context.getString(R.string.mute_notification_channel_name)

                    channel = NotificationChannel(newChannelId, newChannelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                        setSound(null, null)
                    }
                } else if (soundName != null && notificationManager.getNotificationChannel(channelID ?: ConfigData.DEFAULT_CHANNEL) == null) {
                    newChannelId = channelID ?: ConfigData.DEFAULT_CHANNEL
                    // A custom channel id doubles as its user-visible name; only the default
                    // channel gets a localized name.
                    newChannelName = channelID ?: context.getString(R.string.default_notification_channel_name)
                    channel = NotificationChannel(newChannelId, newChannelName, NotificationManager.IMPORTANCE_DEFAULT)
                }
                // channel stays null when the needed channel already exists, so an existing
                // channel is never altered.
                if (channel != null) {
                    val ledColor = pushMessage.led
                    // A led value of 0 means no light color, so lights stay off for the channel.
                    if (ledColor != 0) {
                        channel.lightColor = ledColor
                        channel.enableLights(true)
                    }
                    val attr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    // This runs for the mute channel too, replacing its earlier setSound(null,
                    // null) with whatever getSound returns for a message without a sound name.
                    channel.setSound(pushMessage.getSound(context), attr)
                    channel.enableVibration(pushMessage.isVibrationEnabled)
                    // The channel shows a badge only for counts above zero, while the builder
                    // below still sets the number for a count of zero.
                    channel.setShowBadge(pushMessage.badgeCount > 0)
                    notificationManager.createNotificationChannel(channel)
                }
            }
            // The builder's channel id follows the same rule as the channel creation above, so the
            // notification lands on the channel that was just ensured.
            val builder = if (soundName == null) {
                NotificationCompat.Builder(context, ConfigData.MUTE_CHANNEL)
            } else {
                NotificationCompat.Builder(context, channelID ?: ConfigData.DEFAULT_CHANNEL)
            }

            val helper =
                NotificationHelper(builder, pushMessage, context)

            // getIcon is given the default_small_icon meta-data id; a result of 0 leaves the small
            // icon unset.
            val smallIcon = helper.message.getIcon(
                helper.context,
                helper.getMetaData().getInt("com.eltenix.push.default_small_icon")
            )
            if (smallIcon != 0) helper.builder.setSmallIcon(smallIcon)

            val largeIcon = helper.message.largeIcon
            // Without a large icon in the message, the manifest default is decoded; Bundle.getInt
            // returns 0 for a missing key, which skips it.
            if (largeIcon == null) {
                val defaultLargeIcon = helper.getMetaData().getInt("com.eltenix.push.default_large_icon")
                if (defaultLargeIcon != 0) {
                    helper.builder.setLargeIcon(BitmapFactory.decodeResource(helper.context.resources, defaultLargeIcon))
                }
            } else {
                try {
                    // A value without an http or https scheme is treated as a resource name;
                    // anything containing one is loaded from the URL.
                    val bitmap = if (!largeIcon.contains("http://") && !largeIcon.contains("https://")) {
                        helper.loadBitmapFromResource(largeIcon)
                    } else {
                        helper.loadBitmapFromUrl(largeIcon)
                    }
                    // A null bitmap falls back to loadBitmapFromResource(null); an exception from
                    // either load is caught below.
                    helper.builder.setLargeIcon(bitmap ?: helper.loadBitmapFromResource(null))
                } catch (e: Exception) {
                    // The notification is shown without a large icon
                }
            }

            helper.builder.setContentTitle(helper.message.getTitle(helper.context))
            helper.builder.setContentText(helper.message.body)

            val sound = helper.message.getSound(helper.context)
            helper.builder.setSound(sound)

            val bigPicture = helper.message.bigPicture
            if (bigPicture != null) {
                val bitmap = helper.loadBitmapFromUrl(bigPicture)
                // If the picture fails to load, no style is set at all, whereas a message without
                // a picture gets BigTextStyle with the full body.
                if (bitmap != null) {
                    helper.builder.setStyle(
                        NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(helper.message.body)
                    )
                }
            } else {
                helper.builder.setStyle(NotificationCompat.BigTextStyle().bigText(helper.message.body))
            }

            val ledColor = helper.message.led
            // setLights affects only versions before O; from O the channel's light settings apply.
            if (ledColor != 0) helper.builder.setLights(
                ledColor,
                helper.message.ledOnMs,
                helper.message.ledOffMs
            )

            for ((index, button) in helper.message.actions.withIndex()) {
                // Random request code keeps the pending intents of the buttons apart
                val requestCode = Random().nextInt() + index
                val sdkInt = Build.VERSION.SDK_INT
                val actionIntent: PendingIntent
                // From Android S, buttons that open the app or carry an action string start
                // activities directly; a background button without an action string still goes
                // through a broadcast.
                if (sdkInt >= Build.VERSION_CODES.S && (!button.isBackground || button.actionString != null)) {
                    val pushIntent = Intent(helper.context, PushActivity::class.java)
                    pushIntent.setPackage(helper.context.packageName)
                    pushIntent.action = "com.eltenix.android.push.CLICKED"
                    pushIntent.putExtra(ConfigData.MESSAGE_BUNDLE, helper.message.allPushData)
                    pushIntent.putExtra(ConfigData.BUTTON_ID_BUNDLE, button.id)
                    val openApp = !button.isBackground
                    // getActivities starts the intents in list order, so the launch intent, if
                    // kept, sits under PushActivity, which is added last and ends on top.
                    val intents = ArrayList<Intent>()
                    var launchIntent = helper.context.packageManager
                        .getLaunchIntentForPackage(helper.context.packageName)
                    launchIntent?.action = "com.eltenix.android.push.CLICKED"
                    if (openApp && launchIntent != null) {
                        // The message and button id are read back from the intent just built, so
                        // ClickReceiver can find the tapped button and its deep link.
                        val messageData = pushIntent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE)
                        if (messageData != null) {
                            @Suppress("UNCHECKED_CAST")
                            val clickedMessage = DTDPushMessage(messageData as HashMap<String, String>)
                            val buttonId = pushIntent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE)
                            val clickedButton = ClickReceiver.getClickedButton(clickedMessage, buttonId)
                            if (clickedButton != null && clickedButton.isBackground) {
                                // Background buttons must not bring the app to the front
                                launchIntent = null
                            } else {
                                val deepLink = ClickReceiver.getDeepLink(clickedMessage, clickedButton)
                                if (deepLink != null) {
                                    // A deep link becomes the launch intent's data, so the app is
                                    // opened on that URI.
                                    launchIntent.data = Uri.parse(deepLink)
                                }
                            }
                        }
                        if (launchIntent != null) {
                            intents.add(launchIntent)
                        }
                    }
                    intents.add(pushIntent)
                    // FLAG_ONE_SHOT lets each button's intent fire once; FLAG_IMMUTABLE is
                    // required when targeting S and up.
                    actionIntent = PendingIntent.getActivities(
                        helper.context,
                        requestCode,
                        intents.toTypedArray(),
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    // The broadcast intent names no component, only the package and action, so it
                    // reaches receivers in this package that match that action.
                    val clickIntent = Intent()
                    clickIntent.setPackage(helper.context.packageName)
                    clickIntent.action = "com.eltenix.android.push.CLICKED"
                    clickIntent.putExtra(ConfigData.MESSAGE_BUNDLE, helper.message.allPushData)
                    clickIntent.putExtra(ConfigData.BUTTON_ID_BUNDLE, button.id)
                    // FLAG_IMMUTABLE exists only from API 23, so older versions get the same flags
                    // without it.
                    actionIntent = if (sdkInt >= Build.VERSION_CODES.M) {
                        PendingIntent.getBroadcast(
                            helper.context,
                            requestCode,
                            clickIntent,
                            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    } else {
                        PendingIntent.getBroadcast(
                            helper.context,
                            requestCode,
                            clickIntent,
                            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }
                }
                // The button icon name is looked up as a drawable resource of the host app.
                val buttonIcon = ResourceUtils.getApplicationResourceId(helper.context, "drawable", button.icon)
                val text = button.text
                // Below M the older addAction overload taking icon, text and intent is used.
                if (sdkInt < Build.VERSION_CODES.M) {
                    helper.builder.addAction(buttonIcon, text, actionIntent)
                } else {
                    helper.builder.addAction(NotificationCompat.Action.Builder(buttonIcon, text, actionIntent).build())
                }
            }

            val priority = helper.message.priority
            // Only the value high, in any letter case, raises priority; any other or missing value
            // gets the default.
            if (priority != null && priority.equals("high", ignoreCase = true)) {
                helper.builder.setPriority(NotificationCompat.PRIORITY_MAX)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                helper.builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            } else {
                helper.builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val color = helper.message.color
                if (color != null) {
                    // Example: color FF0000 parses to 0xFF0000, and or-ing with -0x1000000 sets
                    // the alpha byte to FF, giving 0xFFFF0000; a value that fails to parse leaves
                    // the color unset.
                    try {
                        // Hex color, made fully opaque
                        helper.builder.setColor(color.toInt(16) or -0x1000000)
                    } catch (e: Exception) {
                        // An invalid color is ignored
                    }
                } else {
                    // Without a message color the manifest default color resource is used; 0 means
                    // the key is absent and no color is set.
                    val colorRes = helper.getMetaData().getInt("com.eltenix.push.default_small_icon_color")
                    val iconColor = if (colorRes == 0) null else ContextCompat.getColor(helper.context, colorRes)
                    if (iconColor != null) {
                        helper.builder.setColor(iconColor)
                    }
                }
            }

            if (helper.message.isVibrationEnabled) {
                // The pattern is delay then alternating on and off times in ms: no delay, buzz
                // 100, pause 0, buzz 100; the single 0 below means no buzz at all.
                helper.builder.setVibrate(longArrayOf(0L, 100L, 0L, 100L))
            } else {
                helper.builder.setVibrate(longArrayOf(0L))
            }

            val badge = helper.message.badgeCount
            // A negative badge count skips both the number and the badge icon type; zero is still
            // set.
            if (badge >= 0) {
                helper.builder.setNumber(badge)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    helper.builder.setBadgeIconType(helper.message.badgeIconType)
                }
            }
            val group = helper.message.group
            // setGroup is guarded at API 20 (KITKAT_WATCH).
            if (group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                helper.builder.setGroup(group)
            }
            builder.setAutoCancel(true)  //Auto Hide Message
            val intent = Intent(context, PushActivity::class.java)
            intent.setPackage(context.packageName)
            intent.action = "com.eltenix.android.push.CLICKED"
            // The tap intent carries the payload copy from the start of execute and no button id,
            // marking a tap on the notification body.
            intent.putExtra(ConfigData.MESSAGE_BUNDLE, pushData)
            val contentIntent: PendingIntent = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    // systemId is passed here and to notify below, and !isBackground is passed as
                    // the fourth argument; only the flags differ between the two branches.
                    NotificationHelper.createPendingIntent(
                        context,
                        pushMessage.systemId,
                        intent,
                        !pushMessage.isBackground,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

                else -> NotificationHelper.createPendingIntent(
                    context,
                    pushMessage.systemId,
                    intent,
                    !pushMessage.isBackground,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            builder.setContentIntent(contentIntent)
            val notification = helper.builder.build()
            // Auto-cancel is added to the flags the builder set.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            // Posting is keyed by systemId, so an existing notification with the same id is
            // replaced.
            notificationManager.notify(pushMessage.systemId, notification)
        }
    }
}
