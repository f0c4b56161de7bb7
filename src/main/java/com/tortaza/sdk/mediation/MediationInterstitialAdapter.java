/*
 * Interstitial adapter contract over InterstitialAd: configureInterstitial supplies the activity,
 * request and listener, and the preload and request methods load and show the ad.
 */
package com.tortaza.sdk.mediation;

import android.app.Activity;

import com.tortaza.sdk.model.InterstitialAd;

public interface MediationInterstitialAdapter extends MediationAdapter<InterstitialAd>{
    void preloadInterstitialAd();
    void configureInterstitial(Activity activity, MediationAdRequest<InterstitialAd> request, MediationListener<InterstitialAd> listener);
    void requestIfPreloaded();
    void requestInterstitialAd();
    void requestSystemAlertIfPreloaded();
}
