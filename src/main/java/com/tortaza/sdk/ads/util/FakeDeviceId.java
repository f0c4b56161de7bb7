package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class FakeDeviceId {
	
	private static final String PREFERENCE_DEVICE_ID = "device_id";

	private FakeDeviceId() {
		
	}
	
	/**
	 * A random 64-bit value is made once and kept in private preferences, so later calls return
	 * the same hex string; negative values give 16 digits.
	 */
	public static String get(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences("com.tortaza.sdk.ads.util.shfhasdhfhf",
				Context.MODE_PRIVATE);
		long number;
		if(prefs.contains(PREFERENCE_DEVICE_ID)) {
			number = prefs.getLong(PREFERENCE_DEVICE_ID, 0);
		} else {
			Random random = new Random();
			number = random.nextLong();
			prefs.edit().putLong(PREFERENCE_DEVICE_ID, number).commit();
		}
		return Long.toHexString(number);
	}
	
}
