/*
 * Verifies at runtime that the app holds a fixed set of permissions, throwing RuntimeException for
 * the first one not granted. checkPermissions walks PERMISSIONS_REQUIRED in order and delegates
 * each entry to checkPermission, so the entries after a failing one are never checked.
 */
package com.tortaza.sdk.ads.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    /**
     * Every entry must be granted for checkPermissions to return normally.
     */
    static private final String[] PERMISSIONS_REQUIRED = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
        };

    static public void checkPermission(Context context, String permission) throws RuntimeException{
        if(context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
            throw new RuntimeException("Please add "+permission+" permission to yur account");
        }
    }

    static public void checkPermissions(Context context){

        for (String permission : PERMISSIONS_REQUIRED) {
            checkPermission(context, permission);
        }
    }
}
