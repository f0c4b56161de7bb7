package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.util.TypedValue;

public class MeasurmentUtils {

	public static int dip2pixel(int dip, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()));
	}
	
	public static int pixel2dip(int pixels, Context context) {
		// The division is in float and rounds up, so 3 px at density 2.0 gives 2 dp; dip2pixel
		// rounds to nearest instead.
		return (int) Math.ceil(pixels/context.getResources().getDisplayMetrics().density);
	}
}
