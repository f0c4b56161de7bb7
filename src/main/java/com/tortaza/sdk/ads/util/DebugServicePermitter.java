/*
 * Abstract policy that decides, per ad-type identifier, whether debugging applies to a request and
 * its loaded options. get returns a single lazily created DebugServicePermitterImpl shared across
 * the process. The identifier constants name ad types, and VideoAds and AdAdapter pass
 * IDENTIFIER_VIDEO.
 */
package com.tortaza.sdk.ads.util;

import android.content.Context;

import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;

public abstract class DebugServicePermitter {
	public static final String IDENTIFIER_BANNER = "banner";
	public static final String IDENTIFIER_BANNER_DEBUG = "banner_debug";
	public static final String IDENTIFIER_INTERSTITIAL = "interstitial";
	public static final String IDENTIFIER_VIDEO = "video";
	
	private static DebugServicePermitter permitter; 
	
	public abstract boolean shouldDebug(AdParameters params, AdOptions<? extends Ad> ads, String identifier);
	public abstract boolean isLastPermitted(String identifier);

	/**
	 * Synchronized so concurrent first calls build only one instance. Only the first call's
	 * context is used; later context arguments are ignored.
	 */
	public static synchronized DebugServicePermitter get(Context context){
		if(permitter == null){
			permitter = new DebugServicePermitterImpl(context);
		}
		return permitter;
	}
}
