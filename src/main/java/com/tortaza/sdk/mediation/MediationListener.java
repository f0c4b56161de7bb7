/*
 * Callbacks through which an adapter, passing itself, reports a received ad, a failed load, a
 * click or a dismissal.
 */
package com.tortaza.sdk.mediation;

import com.tortaza.sdk.model.Ad;

public interface MediationListener <T extends Ad> {
    void onAdReceived(MediationAdapter<T> adapter);
    void onAdReceiveFailed(MediationAdapter<T> adapter);
    void onClick(MediationAdapter<T> adapter);
    void onDismiss(MediationAdapter<T> adapter);
}
