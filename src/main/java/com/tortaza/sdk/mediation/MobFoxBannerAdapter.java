package com.tortaza.sdk.mediation;

/**
 * The ad server serves this network's banner through the same request as AdecoBannerAdapter's.
 */
public class MobFoxBannerAdapter extends AdecoBannerAdapter {
}
