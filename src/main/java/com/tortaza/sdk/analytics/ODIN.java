/*
 * Derives a device identifier by hashing the Android ID with SHA-1 and rendering the 20-byte
 * digest as 40 lowercase hex characters. Returns null when hashing fails, including when no
 * Android ID is available.
 */
package com.tortaza.sdk.analytics;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

public class ODIN {
	private static final String TAG = "ODIN";
	private static final String CHAR_SET = "iso-8859-1";
	private static final String SHA1_ALGORITHM = "SHA-1";
	
	public static String getODIN1(Context context) {
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String hash = SHA1(androidID);
		return hash;
	}
	
	/**
	 * Each byte yields two characters, high nibble first: byte 0xA3 gives halfbyte 10, so 'a',
	 * then 3, so '3', giving "a3". The & 0x0F drops the sign bits that >>> keeps from a negative
	 * byte.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	private static String SHA1(String text) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(SHA1_ALGORITHM);
			// ISO-8859-1 turns each char into one byte, so text.length() is the byte count; a null
			// Android ID throws here and is caught below.
			md.update(text.getBytes(CHAR_SET), 0, text.length());
			return convertToHex(md.digest());
			
		} catch (Exception e) {
			Log.i(TAG, "Error generating generating " + SHA1_ALGORITHM + ": ", e);
			return null;
			
		}
		
	}
	
}
