/*
 * Reads string resources looked up by name through ResourceHelper and checks the ad_type value
 * against three known levels, falling back to "custom".
 */
package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.text.TextUtils;

import com.tortaza.sdk.res.ResourceHelper;

import java.util.Locale;

public class StringUtils {
	
	private static enum AdType {
		LITE,
		AGGRESSIVE,
		MEDIUM
		
	}
	
	/**
	 * Example: a resource value "Aggressive" upper-cases to AGGRESSIVE, matches, and is returned
	 * as "aggressive"; "bold", or a missing resource (empty string, where valueOf throws), gives
	 * "custom".
	 */
	public static String getAdType(Context context) {
		AdType adTypeValue = null;
		String stringAdType = getStringFromResources("ad_type", context);
		try {
			adTypeValue = AdType.valueOf(stringAdType.toUpperCase(Locale.ROOT));
		} catch(Exception e) {
			D.d("AdTypeException", Log.getStackTraceString(e));
		}
		if (!TextUtils.isEmpty(stringAdType) && adTypeValue != null) {
			return stringAdType.toLowerCase(Locale.ROOT);
			
		} else {
			return "custom";
		
		}
		
	}
	
	public static String getCampaignField(Context context) {
		return getStringFromResources("campaign", context);
		
	}
	
	public static String getCreatedDateField(Context context) {
		return getStringFromResources("created_date", context);
		
	}
	
	/**
	 * Returns an empty string, never null, when the lookup or getString fails, so callers can use
	 * the result directly.
	 */
	private static String getStringFromResources(String resourceName, Context context) {
		String result = "";
		try {
			result = context.getString(ResourceHelper.getResource(resourceName, "string", context));
		
		} catch (Exception e) {
			D.e("StringAdTypeException", Log.getStackTraceString(e));
			
		}
		
		return result;
		
	}
	
}
