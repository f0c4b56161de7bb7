/*
 * Contract shared by all mediation adapters: they expose the ad they serve and release themselves
 * through destroy.
 */
package com.tortaza.sdk.mediation;

import com.tortaza.sdk.model.Ad;

public interface MediationAdapter<T extends Ad> {

    T getAd();

    void destroy(MediationListener<T> listener);
}
