package com.tortaza.sdk.ads.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/**
	 * Lowercase hex of SHA-512, always 128 characters; bytes below 0x10 get a leading zero, e.g.
	 * 0x0a gives "0a". Uses the default charset; a null value throws.
	 */
	public static String sha512(String value) {
		String result = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			digest.update(value.getBytes());
			StringBuilder sb = new StringBuilder();
			byte mdbytes[] = digest.digest();

			for (int i = 0; i < mdbytes.length; i++) {
				if ((mdbytes[i] & 0xff) < 0x10) {
					sb.append("0" + Integer.toHexString((mdbytes[i] & 0xff)));
				} else
					sb.append(Integer.toHexString(mdbytes[i] & 0xff));
			}

			result = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}

}
