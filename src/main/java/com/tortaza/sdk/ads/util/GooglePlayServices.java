package com.tortaza.sdk.ads.util;

import android.content.Context;

/**
 * The advertising-ID client is reached by reflection, so the SDK builds and runs without the Play
 * services library.
 */
public class GooglePlayServices {

    private final Context context;

    public GooglePlayServices(Context context) {
        // Holding the application context keeps a caller's Activity from being retained.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }


    protected Class<?> getClazz(String className){
        Class<?> clazz;
        try {
            clazz =  Class.forName(className);
        }catch (ClassNotFoundException | LinkageError e) {
            clazz = null;
        }
        return clazz;
    }

    public boolean isLinked() {
        Class<?> clazz = getClazz("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        if(clazz != null){
            return true;
        }else{
            return false;
        }
    }

    public void ensureLinked() throws RuntimeException {
        if(!isLinked()) {

            throw new RuntimeException("Ensure you have linked google play services lib to your project");
        }
    }

    private void logWarning() {
        D.w("GooglePlayServices","Please add google play services library to your project");
    }

    /**
     * Returns null when the library is missing, the call fails or either value is null; failures
     * are logged, never thrown. Called on the main thread, the library call throws, so this also
     * returns null.
     */
    public AdInfo getInfo() {
        try {

            Class<?> infoClass = getClazz("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

            Object obj = getClazz("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", new Class[]{Context.class})
                    .invoke(null, new Object[]{context});

            String id = (String) infoClass.getMethod("getId", new Class[0]).invoke(obj);
            Boolean limitAdTracking = (Boolean) infoClass
                    .getMethod("isLimitAdTrackingEnabled", new Class[0]).invoke(obj);

            if((id != null) && (limitAdTracking != null)){
                return new AdInfo(id, limitAdTracking);
            }
        }
        catch (Throwable t) {
            D.d("GooglePlayServices",Log.getStackTraceString(t));
            logWarning();
        }
        return null;
    }

}
