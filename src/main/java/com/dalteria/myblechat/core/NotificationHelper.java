/*
 * Builds and posts app notifications through the system NotificationManager. On Android O and
 * later it registers one channel at construction, so builders can target it. getNotification
 * prepares an auto-cancelling builder with the launcher icon and a title that can carry a message
 * count, and notify builds and posts it under the caller's id. Two helpers open the system
 * notification settings for the app or for one channel, but only when some activity can handle the
 * request.
 */
package com.dalteria.myblechat.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.dalteria.myblechat.R;

/**
 * 处理通知的工具类
 */
public class NotificationHelper extends ContextWrapper {

	/**
	 * Used both to register the channel and by builders on O and later, so the two must match.
	 */
	public static final String CHANNEL_ID = "dulele";
	private static final String CHANNEL_NAME = "读乐乐App";
	private static final String CHANNEL_DESCRIPTION = "读乐乐App通知设置";

	private NotificationManager mNotificationManager;
	private NotificationChannel mNotificationChannel;

	public NotificationHelper(Context base) {
		super(base);
		createNotificationChannel();
	}

	/**
	 * Create a notification channel
	 */
	@TargetApi(26)
	public void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationChannel.setDescription(CHANNEL_DESCRIPTION);
			// Runs on each construction; the system accepts repeated creation of the same channel
			// id.
			getNotificationManager().createNotificationChannel(mNotificationChannel);
		}
	}

	public NotificationCompat.Builder getNotification(String title, String message) {
		return getNotification(title, message, 0);
	}

	/**
	 * Get a notification object
	 */
	public NotificationCompat.Builder getNotification(String title, String message, int messageCount) {
		NotificationCompat.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		} else {
			// Channels do not exist before O, so the priority set on the builder controls how the
			// notification is presented there.
			builder = new NotificationCompat.Builder(this);
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}
		// Title "News" with count 3 becomes "#3 News"; counts of 0 or 1 leave the title unchanged.
		builder.setContentTitle(formatTitle(title, messageCount));
		builder.setContentText(message);
		builder.setSmallIcon(R.drawable.ic_launcher);
		// The large icon is decoded from resources on each call.
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		builder.setAutoCancel(true);
		return builder;
	}

	/**
	 * Send the notification
	 */
	public void notify(int id, NotificationCompat.Builder notification) {
		if (getNotificationManager() != null) {
			getNotificationManager().notify(id, notification.build());
		}
	}

	/**
	 * Open notification channel setting
	 */
	public void openChannelSetting(String channelId) {
		Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
		// The launch is skipped when no activity handles the intent, which avoids
		// ActivityNotFoundException.
		if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			startActivity(intent);
		}
	}

	public void openNotificationSetting() {
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			startActivity(intent);
		}
	}

	private NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			// Looked up on first use and cached for later calls.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	public static String formatTitle(String title, int newsCount) {
		// %s formats newsCount as its decimal text.
		return newsCount > 1 ? String.format("#%s %s", newsCount, title) : title;
	}

}
