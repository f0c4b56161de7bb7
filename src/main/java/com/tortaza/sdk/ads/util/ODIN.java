/*
 * Derives a device identifier by hashing the Android ID with SHA-1 and writing the digest as
 * lowercase hex. getODIN1 reads the setting, SHA1 hashes it, and convertToHex turns each byte into
 * two hex digits; any exception during hashing is logged and yields null.
 */
package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * ODIN implementation
 */

public class ODIN {
    private static final String TAG = "ODIN";
    private static final String SHA1_ALGORITHM = "SHA-1";
    private static final String CHAR_SET = "iso-8859-1";

    /**
     * Emits the high nibble and then the low nibble of each byte; the do-while runs twice because
     * twoHalf++ < 1 is true only on the first check. For byte 0x3F, halfByte is 3 then 15, giving
     * "3f".
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) {

            int halfByte = (data[i] >>> 4) & 0x0F;
            int twoHalf = 0;

            do {

                if ((0 <= halfByte) && (halfByte <= 9))
                    buf.append((char) ('0' + halfByte));
                else
                    buf.append((char) ('a' + (halfByte - 10)));
                halfByte = data[i] & 0x0F;
            } while (twoHalf++ < 1);

        }

        return buf.toString();
    }

    private static String SHA1(String text) {
        try {

            MessageDigest md;
            md = MessageDigest.getInstance(SHA1_ALGORITHM);
            byte[] sha1hash;

            // Only text.length() bytes are hashed; ISO-8859-1 encodes one byte per char, so this
            // covers the whole encoded string.
            md.update(text.getBytes(CHAR_SET), 0, text.length());
            sha1hash = md.digest();

            return convertToHex(sha1hash);

        } catch (Exception ex) {
            android.util.Log.i(TAG, "Error generating generating SHA-1: ", ex);
        }

        // Reached only when hashing threw, including the NullPointerException from a null text, so
        // callers get null.
        return null;
    }



    public static String getODIN1(Context context) {
        String odin1;
        String resourceValue;
        /* ODIN-1: SHA1(android_id) */
        resourceValue = Settings.Secure.getString(context.getContentResolver(), Settings.System.ANDROID_ID);

        odin1 = SHA1(resourceValue);
        return odin1;
    }

}
