package com.dortaren.mobile.client.Plugin;

/**
 * Base64 text for RSAToy, on the platform's codec. Encoded text is written on one line.
 */
public class Base64 {

	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
