// Stand-in for Google Play services' advertising id service, which no registry here serves.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	/** The device's advertising id: one random UUID, made once. */
	private static final String DEVICE_ID = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		// Ignores the context and never throws, whereas Google's client asks Play services and can
		// throw the declared exceptions.
		return new Info();
	}

	public static class Info {
		public String getId() {
			return DEVICE_ID;
		}
	}
}
