/*
 * Fills a NotificationCompat.Builder from one PushMessage, using the saved PushStorage for default
 * icons. apply() keeps the builder, the message and a freshly loaded storage in fields, then calls
 * each setter in turn. Every setter reads those fields, so apply() must run before any public
 * setter is called directly. Large icons and big pictures given as web addresses are downloaded on
 * the calling thread. Each action button becomes a broadcast PendingIntent aimed at this app's
 * package.
 */
package com.eltenix.push.logic.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.support.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class PushNotificationBuilder {

	private Context context;
	private PushMessage message;
	private NotificationCompat.Builder builder;
	private PushStorage storage;

	public PushNotificationBuilder(Context context){
		this.context = context;
	}

	/**
	 * Fields are set before the setters run because each setter reads them; storage is reloaded on
	 * every call.
	 */
	public void apply(NotificationCompat.Builder builder, PushMessage message) {
		this.message = message;
		this.builder = builder;
		storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);

		builder.setAutoCancel(true);

		setSmallIcon();
		setLargeIcon();
		setAutoCancel(true);
		setContentTitle();
		setContentText();
		setSound();
		setStyle();
		setLights();
		addActions();
		setPriority();
		setColor();
		setVibration();
	}

	private void setVibration() {
		if (message.isVibrationEnabled()) {
			// The pattern alternates delay and vibrate times: no delay, 100 ms buzz, no pause, 100
			// ms buzz; {0} has only a zero delay, so nothing vibrates.
			builder.setVibrate(new long[]{0, 100, 0, 100});
		} else {
			builder.setVibrate(new long[]{0});
		}
	}

	private void setColor() {
		String color = message.getColor();
		if (color != null) {
			// Example: "ff8800" parses to 0xff8800 and becomes 0xffff8800. A string that is not
			// hex throws, and the exception is swallowed, so no color is set.
			try {
				// hex RGB string, forced to full opacity
				int colorInt = 0xff000000 | Integer.parseInt(color, 16);
				builder.setColor(colorInt);
			} catch (Exception ignored) {
			}
		}
	}

	private void setPriority() {
		builder.setPriority(message.getPriority());

	}

	private void addActions() {
		List<ActionButton> actions = message.getActions();

		// Each button's request code is a random base plus its index, so buttons of notifications
		// with close system ids do not share a PendingIntent.
		int notificationButtonId = new Random().nextInt();

		// Example: a base of 41 gives the three buttons request codes 41, 42 and 43.
		for (ActionButton button : actions) {
			Intent intent = new Intent();
			intent.setAction("com.eltenix.android.push.CLICKED");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", message);
			intent.putExtra("com.eltenix.android.BUTTON_ID", button.getId());

			// FLAG_UPDATE_CURRENT gives the PendingIntent this button's extras.
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationButtonId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			int iconId = ResourceHelper.getIdentifier(context, "drawable", button.getIcon());
			String text = button.getText();

			// Before Android M the three-argument addAction is used; from M on, a
			// NotificationCompat.Action is built first.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				builder.addAction(iconId, text, contentIntent);
			} else {
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(iconId, text, contentIntent).build();
        builder.addAction(action);
			}

			notificationButtonId++;
		}
	}

	private void setLights() {
		int color = message.getLed();

		// A LED color of 0 skips setLights, so the builder keeps its current light settings.
		if (color != 0) {
			builder.setLights(color, message.getLedOnMs(), message.getLedOffMs());
		}
	}

	private void setSmallIcon() {
		builder.setSmallIcon(message.getIcon(context, storage.getSmallIcon()));
	}

	public void setLargeIcon() {
		String imgStr = message.getLargeIcon();
		// A null name falls back to the stored large icon, used only when its id is nonzero.
		if (imgStr == null) {
			if (storage.getLargeIcon() != 0) {
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), storage.getLargeIcon());
				builder.setLargeIcon(icon);
			}
		} else if (imgStr.contains("http://") || imgStr.contains("https://")) {
			Bitmap image = downloadBitmap(imgStr);

			if (image == null) {
				// The fallback is whatever loadDrawableBitmap gives for a null name, and it is
				// passed on even if null.
				image = loadDrawableBitmap(null);
			}

			builder.setLargeIcon(image);
		} else {
			Bitmap source = loadDrawableBitmap(imgStr);

			if (source == null) {
				source = loadDrawableBitmap(null);
			}

			builder.setLargeIcon(source);
		}
	}

	public void setAutoCancel(boolean er) {
		builder.setAutoCancel(er);
	}

	public void setSound() {
		Uri sound = message.getSound(context);
		// A null sound leaves the builder's sound setting unchanged.
		if(sound != null) {
			builder.setSound(sound);
		}
	}

	public void setContentText() {
		builder.setContentText(message.getBody());
	}

	public void setContentTitle() {
		builder.setContentTitle(message.getTitle(context));
	}

	/*
		Big picture style when a banner is set, big text style otherwise
 	*/
	public void setStyle() {
		String bannerUrl = message.getBigPicture();
		if (bannerUrl != null) {
			// The download blocks the calling thread; on failure, downloadBitmap gives null and
			// that null is what bigPicture receives.
			Bitmap banner = downloadBitmap(bannerUrl);
			builder.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(banner)
					.setSummaryText(message.getBody()));
		} else {
			builder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message.getBody()));
		}
	}

	private Bitmap loadDrawableBitmap(String name) {
		// decodeResource returns null when the resource cannot be decoded as an image.
		int background = ResourceHelper.getIdentifier(context, "drawable", name);

		return BitmapFactory.decodeResource(context.getResources(), background);
	}

	/**
	 * Returns null when the connection or read throws an IOException; the stream is closed and the
	 * connection disconnected.
	 */
	private Bitmap downloadBitmap(String path) {
    Bitmap image = null;

    CoreLog.d("ElteNix", "Try to load '" + path + "'");

		try {
			// A malformed address throws MalformedURLException, an IOException, so it also ends in
			// a null result.
			URL url_value = new URL(path);
			HttpURLConnection connection = (HttpURLConnection) url_value.openConnection();
			connection.setDoInput(true);
			connection.connect();
			// try-with-resources closes the stream before the finally block disconnects;
			// decodeStream returns null for data that is not an image.
			try (InputStream input = connection.getInputStream()) {
				image = BitmapFactory.decodeStream(input);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
      e.printStackTrace();
    }

		return image;
	}
}
