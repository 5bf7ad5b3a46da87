/*
 * Builds an android.app.Notification from settings gathered on a NotificationCompatBuilder, and
 * picks how to build it once per process based on the platform level. Callers chain setters on the
 * builder. Some setters write straight into a raw Notification, while title, text, content intent,
 * large icon and style are kept on the builder itself. build() then hands the builder to the
 * implementation picked in the static initializer. That implementation either returns the raw
 * Notification as it is, or copies its fields and the builder's values into a platform builder;
 * the newest branch also adds a big-text, inbox or big-picture style.
 */
package com.eltenix.push.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

public final class NotificationCompatFactory
{
  /**
   * Chosen once in the static initializer below and shared by every builder; nothing else in this
   * class assigns it.
   */
  private static NotificationImpl impl;

  /**
   * One strategy per platform level. build reads the builder's fields directly, so it must be
   * given a builder that is fully configured.
   */
  interface NotificationImpl
  {
    Notification build(NotificationCompatBuilder compat);
  }

  /* PlainNotificationImpl:
   *   implementation used below Honeycomb
   */
  static final class PlainNotificationImpl
    implements NotificationImpl
  {
    /**
     * Returns the raw Notification unchanged. Title, text, content intent, large icon and style
     * kept on the builder are not applied, so only what setters wrote into the Notification itself
     * reaches the result.
     */
    @Override
    public final Notification build(NotificationCompatBuilder compat) {
      return compat.notification;
    }
  }

  /* BuilderNotificationImpl:
   *   implementation used on Honeycomb
   */
  static final class BuilderNotificationImpl
    implements NotificationImpl
  {
    @Override
    public final Notification build(NotificationCompatBuilder compat){
      Notification notification = compat.notification;

      // The builder has no setters for content info, full-screen intent or number, so these are
      // fixed at null, null and zero.
      CharSequence contentInfo = null;
      PendingIntent fullScreenIntent = null;
      int number = 0;

      // Each flag bit is turned back into its boolean setter; for example, flags with
      // FLAG_AUTO_CANCEL set give setAutoCancel(true). FLAG_HIGH_PRIORITY becomes the
      // high-priority argument of setFullScreenIntent.
      return new Notification.Builder(compat.context)
        .setWhen(notification.when)
        .setSmallIcon(notification.icon, notification.iconLevel)
        .setContent(notification.contentView)
        .setTicker(notification.tickerText, null)
        .setSound(notification.sound, notification.audioStreamType)
        .setVibrate(notification.vibrate)
        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
        .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        .setDefaults(notification.defaults)
        .setContentTitle(compat.title)
        .setContentText(compat.text)
        .setContentInfo(contentInfo)
        .setContentIntent(compat.contentIntent)
        .setDeleteIntent(notification.deleteIntent)
        .setFullScreenIntent(fullScreenIntent, ((notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0))
        .setLargeIcon(compat.largeIcon)
        .setNumber(number)
      .getNotification();
    }
  }

  /* ProgressNotificationImpl:
   *   implementation used on ICS
   */
  static final class ProgressNotificationImpl
    implements NotificationImpl
  {
    @Override
    public final Notification build(NotificationCompatBuilder compat){
      Notification notification = compat.notification;

      CharSequence contentInfo = null;
      PendingIntent fullScreenIntent = null;
      int number = 0;
      // Same copy as the Honeycomb branch plus setProgress. Max, progress and indeterminate are
      // fixed at 0, 0 and false because the builder has no progress setter.
      int max = 0;
      int progress = 0;
      boolean indeterminate = false;

      return new Notification.Builder(compat.context)
        .setWhen(notification.when)
        .setSmallIcon(notification.icon, notification.iconLevel)
        .setContent(notification.contentView)
        .setTicker(notification.tickerText, null)
        .setSound(notification.sound, notification.audioStreamType)
        .setVibrate(notification.vibrate)
        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
        .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        .setDefaults(notification.defaults)
        .setContentTitle(compat.title)
        .setContentText(compat.text)
        .setContentInfo(contentInfo)
        .setContentIntent(compat.contentIntent)
        .setDeleteIntent(notification.deleteIntent)
        .setFullScreenIntent(fullScreenIntent, ((notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0))
        .setLargeIcon(compat.largeIcon)
        .setNumber(number)
        .setProgress(max, progress, indeterminate)
      .getNotification();
    }
  }

  /* StyledNotificationImpl:
   *   implementation used on JB and newer
   */
  static final class StyledNotificationImpl
    implements NotificationImpl
  {
    @Override
    public final Notification build(NotificationCompatBuilder compat)
      {
        // Only the raw Notification, title, text, content intent and large icon come from the
        // builder; every other argument is a fixed value.
        Api16NotificationBuilder builder = new Api16NotificationBuilder(
          compat.context, compat.notification,
          compat.title, compat.text, null,
          null, 0, compat.contentIntent,
          null, compat.largeIcon,
          0, 0, false, false, Notification.PRIORITY_DEFAULT, null);

        for(Object action : compat.actions)
          builder.addAction(0, null, null);

        // The style is matched by its concrete type, and a Style subclass other than these three
        // adds nothing. Each branch forwards summarySet together with summaryText.
        if (compat.style != null)
        {
          if (compat.style instanceof BigTextStyle) {
            BigTextStyle builderStyle = (BigTextStyle) compat.style;
            builder.addBigTextStyle(null, builderStyle.summarySet, builderStyle.summaryText, builderStyle.bigText);
          } else if (compat.style instanceof InboxStyle) {
            InboxStyle builderStyle = (InboxStyle) compat.style;
            builder.addInboxStyle(null, builderStyle.summarySet, builderStyle.summaryText, builderStyle.lines);
          } else if (compat.style instanceof BigPictureStyle) {
            BigPictureStyle builderStyle = (BigPictureStyle) compat.style;
            builder.addBigPictureStyle(null, builderStyle.summarySet, builderStyle.summaryText, builderStyle.bigPicture);
          }
        }
        return builder.build();
      }
  }

  /**
   * Picks the newest branch the running SDK supports. For example, SDK_INT 15 fails the JELLY_BEAN
   * (16) check but passes ICE_CREAM_SANDWICH (14), giving ProgressNotificationImpl; SDK_INT 10
   * falls through to PlainNotificationImpl.
   */
  static
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      impl = new StyledNotificationImpl();
    }
    else
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        impl = new ProgressNotificationImpl();
      else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          impl = new BuilderNotificationImpl();
        else
          impl = new PlainNotificationImpl();
    }
  }

    /**
     * Collects notification settings. Values the raw Notification has fields for go straight into
     * it; the rest stay here until build().
     */
    public static final class NotificationCompatBuilder
    {
        Context context;
        Notification notification;
        CharSequence title;
        CharSequence text;
        Bitmap largeIcon;
        PendingIntent contentIntent;
        int priority;
        Style style;
        ArrayList<Object> actions = new ArrayList<Object>();

        public NotificationCompatBuilder(Context context)
        {
            this.notification = new Notification();
            this.context = context;
            // The timestamp defaults to the moment the builder is constructed.
            this.notification.when = System.currentTimeMillis();
            // This stream type stays in place until setSound assigns STREAM_DEFAULT along with a
            // sound URI.
            this.notification.audioStreamType = -1;
            this.priority = Notification.PRIORITY_DEFAULT;
        }

        public NotificationCompatBuilder setIcon(int icon)
        {
            this.notification.icon = icon;
            return this;
        }

        public NotificationCompatBuilder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        public NotificationCompatBuilder setText(CharSequence text)
        {
            this.text = text;
            return this;
        }

        public NotificationCompatBuilder setContentIntent(PendingIntent contentIntent)
        {
            this.contentIntent = contentIntent;
            return this;
        }

        public NotificationCompatBuilder setLargeIcon(Bitmap largeIcon)
        {
            this.largeIcon = largeIcon;
            return this;
        }

        public NotificationCompatBuilder setSound(Uri uri)
        {
            this.notification.sound = uri;
            this.notification.audioStreamType = Notification.STREAM_DEFAULT;
            return this;
        }

        /**
         * FLAG_SHOW_LIGHTS is set only when both durations are non-zero. setLights(color, 500,
         * 1000) sets it, while setLights(color, 0, 1000) clears any earlier setting; the color is
         * stored either way.
         */
        public NotificationCompatBuilder setLights(int color, int onMs, int offMs)
        {
            boolean hasLights = false;
            this.notification.ledARGB = color;
            this.notification.ledOnMS = onMs;
            this.notification.ledOffMS = offMs;
            if(this.notification.ledOnMS != 0 && this.notification.ledOffMS != 0)
            {
                hasLights = true;
            }

            // & binds tighter than |, so the old bit is cleared first and then set again only if
            // hasLights.
            this.notification.flags = this.notification.flags & ~Notification.FLAG_SHOW_LIGHTS |
              (hasLights ? Notification.FLAG_SHOW_LIGHTS : 0);

            return this;
        }

        public NotificationCompatBuilder setAutoCancel(boolean autoCancel)
        {
            if(autoCancel)
            {
                this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
            } else {
                this.notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            }
            return this;
        }

        /**
         * Calling again with the same style does nothing. A new non-null style is pointed back at
         * this builder, and the nested setStyle call returns at once because this.style already
         * equals it. Passing null drops the builder's style but leaves the old style's builder
         * link as it was.
         */
        public NotificationCompatBuilder setStyle(Style style)
        {
            if (this.style != style)
            {
                this.style = style;
                if (this.style != null)
                {
                    NotificationCompatBuilder previousBuilder = this.style.builder;
                    if (previousBuilder != this) {
                        this.style.builder = this;
                        if (this.style.builder != null)
                        {
                            this.style.builder.setStyle(this.style);
                        }
                    }
                }
            }
            return this;
        }

        public Notification build()
        {
            // On the plain path every call returns this builder's one Notification object, so
            // later setter calls change the returned object too.
            return NotificationCompatFactory.impl.build(this);
        }

    }

    /**
     * Summary fields read by the Jelly Bean branch. builder links back to the
     * NotificationCompatBuilder that holds this style and is assigned by setStyle.
     */
    public abstract static class Style
    {
        CharSequence summaryText;
        /**
         * In this code only BigPictureStyle.setSummaryText sets this to true.
         */
        boolean summarySet = false;
        NotificationCompatBuilder builder;

    }

    public static final class InboxStyle
      extends Style
    {
        ArrayList<CharSequence> lines;

        public InboxStyle()
        {
          // Starts empty; the list object itself is passed to addInboxStyle when the notification
          // is built.
          this.lines = new ArrayList<CharSequence>();
        }
    }

  public static final class BigTextStyle
    extends Style
  {
    CharSequence bigText;

    public final BigTextStyle setBigText(CharSequence bigText)
    {
      this.bigText = bigText;
      return this;
    }
  }

  public static final class BigPictureStyle
    extends Style
  {
    Bitmap bigPicture;

    /**
     * Stores the summary and marks it as set in one step, so the Jelly Bean branch forwards
     * summarySet as true.
     */
    public final BigPictureStyle setSummaryText(CharSequence summaryText)
    {
      this.summaryText = summaryText;
      this.summarySet = true;
      return this;
    }

    public final BigPictureStyle setBigPicture(Bitmap picture)
    {
      this.bigPicture = picture;
      return this;
    }
  }
}
