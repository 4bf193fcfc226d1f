/*
 * Schedules a delayed broadcast to AlarmReceiver carrying a title, message and id, and cancels a
 * posted notification by id; both static methods reach system services through
 * UnityPlayer.currentActivity.
 */
package com.belnedex.localnotifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class LocalNotificationsBridge extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.d("OverrideActivity", "onCreate called!");
	}
	
	public static void FireNotification(Context context, String title, String message, int id, int delay)
	{
		Calendar cal = Calendar.getInstance();
		// Trigger time is wall-clock now plus delay seconds, so a delay of 60 fires about a minute
		// after the call.
		cal.add(Calendar.SECOND, delay);

		Intent intent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
			
		intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("id", id);

		// The request code comes from the message text, so two calls with the same message share
		// one PendingIntent; FLAG_UPDATE_CURRENT swaps in the newer extras and the later alarm
		// replaces the earlier one.
		int requestCode = message.hashCode();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);		
	}
	
	public static void CancelNotification(Context context, int id)
	{
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// This removes only a notification already shown with this id; an alarm set by
		// FireNotification that has not fired yet stays scheduled.
		notificationManager.cancel(id);
	}
}
