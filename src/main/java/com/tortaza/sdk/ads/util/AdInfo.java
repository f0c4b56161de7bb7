/*
 * Mutable holder pairing an advertising ID with whether limited ad tracking is on. The no-argument
 * constructor leaves the ID null and the flag false.
 */
package com.tortaza.sdk.ads.util;

public class AdInfo {
	private String advertisingId;
	private boolean isLimitAdTrackingEnabled;

    public AdInfo() {
    }

	public AdInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
		this.advertisingId = advertisingId;
		this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public boolean isLimitAdTrackingEnabled() {
		return isLimitAdTrackingEnabled;
	}

	public void setLimitAdTrackingEnabled(boolean isLimitAdTrackingEnabled) {
		this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
	}
	
}
