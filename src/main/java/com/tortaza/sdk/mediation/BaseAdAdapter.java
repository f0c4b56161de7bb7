/*
 * Base for banner adapters. configureView stores the request, its ad and the listener, and the
 * notify methods pass events to that listener; they do nothing while no listener is set.
 * Subclasses still have to supply work, requestBannerAd, getBannerView and destroy.
 */
package com.tortaza.sdk.mediation;

import android.content.Context;

import com.tortaza.sdk.model.Ad;

public abstract class BaseAdAdapter implements MediationBannerAdapter {
    private Ad ad;
    private MediationAdRequest<Ad> adRequest;
    private MediationListener<Ad> listener;

    
    public abstract void work();


    public void configureView(Context context, MediationAdRequest<Ad> adRequest, MediationListener<Ad> listener) {
        // The ad is taken from the request once, here, so getAd returns null until this method has
        // run.
        this.ad = adRequest.getAd();
        this.adRequest = adRequest;
        this.listener = listener;
    }

    public Ad getAd() {
        return this.ad;
    }

    public MediationAdRequest<Ad> getRequest() {
        return adRequest;
    }

    protected void notifyAdReceived() {
        if (this.listener != null) {
            this.listener.onAdReceived(this);
        }
    }

    protected void notifyAdReceiveFailed() {
        if (this.listener != null) {
            this.listener.onAdReceiveFailed(this);
        }
    }

    protected void notifyClick() {
        if (this.listener != null) {
            this.listener.onClick(this);
        }
    }
}
