/*
 * Banner adapter contract over Ad: configureView supplies the context, request and listener, and
 * the other methods load the banner and provide its view.
 */
package com.tortaza.sdk.mediation;

import android.content.Context;
import android.view.View;

import com.tortaza.sdk.model.Ad;

public interface MediationBannerAdapter extends MediationAdapter<Ad>{
    void work();
    void configureView(Context context, MediationAdRequest<Ad> request, MediationListener<Ad> listener);
    void requestBannerAd();
    View getBannerView();
}
