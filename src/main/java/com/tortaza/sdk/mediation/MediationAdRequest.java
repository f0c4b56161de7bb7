/*
 * Holds, in final fields, an ad of type T together with the AdParameters it is requested with;
 * adapters receive it when they are configured.
 */
package com.tortaza.sdk.mediation;

import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdParameters;

public class MediationAdRequest <T extends Ad> {

    private final T ad;
    private final AdParameters params;

    public MediationAdRequest(T ad, AdParameters params) {
        this.ad = ad;
        this.params = params;
    }

    public T getAd() {
        return ad;
    }

    public AdParameters getParams() {
        return params;
    }
}
