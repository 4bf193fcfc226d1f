/*
 * Runs MixpanelBridge against a local MixpanelServer, which is wired in through application
 * meta-data, with LocalNotificationsBridge as the host activity. The SDK posts from its own
 * threads, so each test flushes and then polls the server's records with await. The cases cover
 * parsed event properties and identity, people updates and revenue, and push registration. They
 * also cover the advertising id and an in-app notification served through decide.
 */
package com.belnedex.mixpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.belnedex.localnotifications.LocalNotificationsBridge;

import java.io.ByteArrayOutputStream;

import mixpanelserver.MixpanelServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MixpanelBridgeTest {
	private static final String TOKEN = "test-token";
	/** Mixpanel reads its endpoints once per JVM, so every test shares one server. */
	private static MixpanelServer server;
	private LocalNotificationsBridge activity;
	private MixpanelBridge bridge;

	@Before
	public void launch() throws Exception {
		// The server is made on first use and kept, but configure still runs for every test, since
		// each test gets a fresh application.
		if (server == null) server = new MixpanelServer();
		Application app = RuntimeEnvironment.getApplication();
		server.configure(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo);
		activity = Robolectric.buildActivity(LocalNotificationsBridge.class).setup().get();
		bridge = new MixpanelBridge(activity, TOKEN);
	}

	/**
	 * Polls up to 300 times 50 ms, about 15 seconds, and returns the first record whose JSON text
	 * contains every given text; otherwise fails, naming the texts.
	 */
	private static JSONObject await(String endpoint, String... texts) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (JSONObject record : server.records(endpoint)) {
				boolean all = true;
				// This is a substring match over the whole record, so a text can hit a key or a
				// value anywhere in it.
				for (String text : texts) all &= record.toString().contains(text);
				if (all) return record;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(String.join(", ", texts));
	}

	@Test
	public void eventsCarryParsedPropertiesAndTheUser() throws Exception {
		bridge.IdentifyUser("player-1");
		bridge.AddSuperProperties("platform,android");
		// The string is read as key,value pairs: level becomes "3", items becomes a JSON array
		// from the braced list split on semicolons, and the trailing key orphan, having no value,
		// is dropped.
		bridge.TrackEventWithProperties("Level Up", "level,3,items,{sword;shield},orphan");
		bridge.Alias("alias-1", "player-1");
		bridge.Flush();

		JSONObject properties = await("track", "Level Up").getJSONObject("properties");
		assertEquals("3", properties.getString("level"));
		assertEquals("[\"sword\",\"shield\"]", properties.getJSONArray("items").toString());
		assertFalse(properties.has("orphan"));
		assertEquals("android", properties.getString("platform"));
		assertEquals("player-1", properties.getString("distinct_id"));
		await("track", "$create_alias", "alias-1");
		// An empty property string parses to an object with no entries.
		assertEquals(0, bridge.parseProperties("").length());
	}

	@Test
	public void profileUpdatesReachThePeopleEndpoint() throws Exception {
		bridge.IdentifyUser("player-2");
		bridge.SetPeopleStringValue("class", "mage");
		bridge.SetPeopleDoubleValue("gold", 12.5);
		bridge.IncrementPeopleValue("wins", 2);
		bridge.TrackRevenue(4.99);
		bridge.Flush();

		assertEquals("mage", await("engage", "player-2", "class").getJSONObject("$set").getString("class"));
		assertEquals(12.5, await("engage", "player-2", "gold").getJSONObject("$set").getDouble("gold"), 0);
		assertEquals(2, await("engage", "player-2", "wins").getJSONObject("$add").getDouble("wins"), 0);
		// Revenue arrives as an engage record that appends to $transactions, with $amount holding
		// the charge.
		JSONObject charge = await("engage", "player-2", "$transactions").getJSONObject("$append");
		assertEquals(4.99, charge.getJSONObject("$transactions").getDouble("$amount"), 0);
	}

	@Test
	public void pushRegistrationStartsGooglesServiceExplicitly() throws Exception {
		// No installed service handles the REGISTER action yet, so nothing is started.
		bridge.InitPushNotification("1234");
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());

		ComponentName service = new ComponentName("com.google.android.gms", "com.google.android.gms.gcm.RegistrationService");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addServiceIfNotPresent(service);
		// Once a service answers REGISTER, the second call starts it by explicit component, with
		// the sender id and a PendingIntent created by this package under app.
		packages.addIntentFilterForService(service, new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
		bridge.InitPushNotification("1234");
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(service, started.getComponent());
		assertEquals("1234", started.getStringExtra("sender"));
		assertEquals(activity.getPackageName(), started.<PendingIntent>getParcelableExtra("app").getCreatorPackage());
	}

	@Test
	public void advertisingIdIsTheDevices() {
		assertFalse(bridge.GetUserAAID().isEmpty());
	}

	@Test
	public void inAppNotificationShowsOverTheActivity() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG is served from the server's images path and linked to the notification
		// through image_url.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Colors are packed ARGB ints: -16777216 is 0xFF000000, opaque black, and -1 is
		// 0xFFFFFFFF, white. The record is stored under TOKEN, so decide returns it for this
		// token.
		server.putNotification(TOKEN, new JSONObject("{id:11,message_id:12,type:mini,body:'Double gold',bg_color:-16777216,body_color:-1,"
				+ "image_tint_color:-1,border_color:-1,cta_url:'http://localhost/',extras:{}}").put("image_url", server.putImage("gold.png", png.toByteArray())));
		bridge.IdentifyUser("player-3");
		bridge.Flush();

		new MixpanelBridge(activity.getApplicationContext(), TOKEN).showNotificationIfAvailable();
		Fragment shown = null;
		// Each pass asks the bridge to show any available notification and idles the main looper
		// so fragment transactions run. It then looks for a fragment in the activity's content
		// view, for up to 300 passes.
		for (int i = 0; i < 300 && shown == null; i++) {
			Thread.sleep(50);
			bridge.showNotificationIfAvailable();
			shadowOf(Looper.getMainLooper()).idle();
			shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
		}
		assertEquals("InAppFragment", shown.getClass().getSimpleName());
	}
}
