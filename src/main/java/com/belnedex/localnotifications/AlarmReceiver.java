package com.belnedex.localnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows the notification that LocalNotificationsBridge.FireNotification scheduled, when its alarm goes off. */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "local_notifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists only updates its name, so this can run on
		// every alarm.
		notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));

		// A missing extra gives id 0. The id is both the notification id and the PendingIntent
		// request code.
		int id = intent.getIntExtra("id", 0);
		// The alarm's intent carries ACTION_MAIN, CATEGORY_LAUNCHER, CLEAR_TOP and SINGLE_TOP: within
		// this package it opens the game's launcher activity.
		Intent openGame = new Intent(intent).setComponent(null).setPackage(context.getPackageName());
		// FLAG_UPDATE_CURRENT gives a pending intent with an equal request code and intent this
		// intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, openGame, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(contentIntent)
				.build();
		notificationManager.notify(id, notification);
	}
}
