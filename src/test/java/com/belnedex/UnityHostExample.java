/*
 * Drives the three plug-ins in order, as the game would, and prints what each step got instead of
 * asserting. First it makes an HTTP GET to the url system property. Next it identifies a user,
 * tracks an event and flushes through MixpanelBridge, then waits for the event to reach a local
 * MixpanelServer. Last it schedules a local notification and delivers its alarm by hand.
 */
package com.belnedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.belnedex.http.HttpRequest;
import com.belnedex.http.HttpResponse;
import com.belnedex.localnotifications.LocalNotificationsBridge;
import com.belnedex.mixpanel.MixpanelBridge;

import mixpanelserver.MixpanelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the Unity game's part: mvn -B test -Dtest=UnityHostExample -Durl=http://localhost:8000/ */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		MixpanelServer server = new MixpanelServer();
		Application app = RuntimeEnvironment.getApplication();
		// The server's endpoints must be in the application's meta-data before MixpanelBridge is
		// built, so the SDK posts to this local server.
		server.configure(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo);
		LocalNotificationsBridge game = Robolectric.buildActivity(LocalNotificationsBridge.class).setup().get();

		HttpRequest request = new HttpRequest(System.getProperty("url"), "GET", new String[0], new String[0], null);
		request.send();
		HttpResponse response = request.getResponse();
		// Polls at most 200 times 50 ms, about 10 seconds; the printout below runs even if the
		// response never finished.
		for (int i = 0; i < 200 && !response.isDone(); i++) Thread.sleep(50);
		// A status code of 0 is read as a failure with no HTTP status, the case
		// HttpResponse.setError(String, String) records.
		System.out.println(response.getStatusCode() == 0 ? "HTTP error: " + response.getErrorMessage() + " " + response.getErrorDetail()
				: "HTTP " + response.getStatusCode() + " " + response.getStatusMessage() + "\n" + new String(response.getBody()));

		MixpanelBridge mixpanel = new MixpanelBridge(game, "example-token");
		mixpanel.IdentifyUser("player");
		String event = System.getProperty("event", "Level Up");
		mixpanel.TrackEventWithProperties(event, System.getProperty("properties", "level,2"));
		mixpanel.Flush();
		// Waits up to about 10 seconds for the event name to appear in what the server stored for
		// the track endpoint.
		for (int i = 0; i < 200 && !server.records("track").toString().contains(event); i++) Thread.sleep(50);
		System.out.println("Mixpanel received: " + server.records("track"));

		LocalNotificationsBridge.FireNotification(game, System.getProperty("title", "Hello"), System.getProperty("message", "Come back!"), 1, 60);
		// Robolectric does not fire alarms itself, so the scheduled PendingIntent is sent directly
		// and the main looper idled so the broadcast reaches AlarmReceiver.
		shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(1);
		System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
	}
}
