/*
 * Base for interstitial adapters. configureInterstitial stores the activity, the request and the
 * listener, and the notify methods pass load, failure, click and dismiss events to that listener.
 * destroy clears all three fields. The preload and request methods, and the two if-preloaded
 * methods, are left to subclasses.
 */
package com.tortaza.sdk.mediation;

import android.app.Activity;

import com.tortaza.sdk.model.InterstitialAd;

public abstract class BaseInterstitialAdapter implements MediationInterstitialAdapter {
    private Activity activity;
    private MediationListener<InterstitialAd> listener;
    private MediationAdRequest<InterstitialAd> adRequest;
    
    public abstract void preloadInterstitialAd();
    public abstract void requestInterstitialAd();

    
    public InterstitialAd getAd() {
        // The ad is read through the request, so it is null before configuration and after
        // destroy.
        return adRequest == null ? null : adRequest.getAd();
    }

    
    /**
     * Ignores its argument and clears every field, so afterwards getAd returns null and each
     * notify call does nothing.
     */
    public void destroy(MediationListener<InterstitialAd> listener) {
        this.activity = null;
        this.adRequest = null;
        this.listener = null;
    }

    
    public void configureInterstitial(Activity activity, MediationAdRequest<InterstitialAd> request, MediationListener<InterstitialAd> listener) {
        this.activity = activity;
        this.adRequest = request;
        this.listener = listener;
    }

    protected Activity getActivity() {
        return activity;
    }

    public MediationListener<InterstitialAd> getListener() {
        return listener;
    }

    public MediationAdRequest<InterstitialAd> getAdRequest() {
        return adRequest;
    }

    protected void notifyAdReceived() {
        if (listener != null) {
            listener.onAdReceived(this);
        }
    }

    protected void notifyAdReceiveFailed() {
        if (listener != null) {
            listener.onAdReceiveFailed(this);
        }
    }

    protected void notifyClick() {
        if (listener != null) {
            listener.onClick(this);
        }
    }

    protected void notifyDismiss() {
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
