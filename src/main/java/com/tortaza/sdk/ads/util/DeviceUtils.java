package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {

	public static float getWidthInDP(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels / metrics.density;
	}
}
