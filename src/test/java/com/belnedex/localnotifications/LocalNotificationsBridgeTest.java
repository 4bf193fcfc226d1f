/*
 * Launches LocalNotificationsBridge under Robolectric. The tests check that FireNotification
 * schedules an RTC_WAKEUP alarm which, once delivered, shows a notification with the given title,
 * text and icon. They also check that CancelNotification removes only the given id.
 */
package com.belnedex.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsBridgeTest {
	private LocalNotificationsBridge activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(LocalNotificationsBridge.class).setup().get();
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		notifications = shadowOf(activity.getSystemService(NotificationManager.class));
	}

	/**
	 * Schedules, checks the next alarm's type and time, then sends its PendingIntent and idles the
	 * main looper so the receiver runs.
	 */
	private void fireAndDeliver(String title, String message, int id, int delay) throws Exception {
		long before = System.currentTimeMillis();
		LocalNotificationsBridge.FireNotification(activity, title, message, id, delay);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The delay is in seconds: 60 gives about before + 60000 ms, with 1000 ms allowed for time
		// passing between reading the clock and scheduling.
		assertEquals(before + delay * 1000L, alarm.getTriggerAtMs(), 1000);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firedAlarmShowsTheNotification() throws Exception {
		fireAndDeliver("Energy", "Your energy is full", 7, 60);

		Notification shown = notifications.getNotification(7);
		assertNotNull(shown);
		assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
		assertNotEquals(0, shown.getSmallIcon().getResId());

		LocalNotificationsBridge.FireNotification(activity, "Energy", "Your energy is full", 8, 120);
		// Only the new alarm for id 8 is expected among those still scheduled.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void cancelRemovesOnlyThatId() throws Exception {
		// A delay of 0 schedules the alarm for the current time.
		fireAndDeliver("Chest", "A chest is ready", 3, 0);

		// Id 4 was never shown, and cancelling it must leave notification 3 in place.
		LocalNotificationsBridge.CancelNotification(activity, 4);
		assertNotNull(notifications.getNotification(3));
		LocalNotificationsBridge.CancelNotification(activity, 3);
		assertNull(notifications.getNotification(3));
	}
}
