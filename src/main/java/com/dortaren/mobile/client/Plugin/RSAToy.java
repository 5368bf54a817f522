/*
 * Encrypts a string with an RSA public key given as Base64 X.509 bytes and returns the ciphertext
 * in Base64. The two variants differ only in the cipher's padding mode. Both catch every exception
 * and return an empty string, so a caller cannot tell which step failed.
 */
package com.dortaren.mobile.client.Plugin;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAToy {
	public static String rsaEncryptHavingPadding(String content, String strPublicKey) {
		String strReturn = "";

		try {
			byte[] publicKeyBytes = Base64.decode(strPublicKey);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
			PublicKey pubKey = keyFactory.generatePublic(publicKeySpec);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			// getBytes uses the platform default charset, so the encrypted bytes depend on it.
			byte[] plaintext = content.getBytes();
			byte[] cipherText = cipher.doFinal(plaintext);
			strReturn = Base64.encode(cipherText);
		} catch (Exception ex) {
		}

		return strReturn;
	}

	public static String rsaEncryptNoPadding(String content, String strPublicKey) {
		String strReturn = "";

		try {
			byte[] publicKeyBytes = Base64.decode(strPublicKey);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
			PublicKey pubKey = keyFactory.generatePublic(publicKeySpec);

			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");

			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			byte[] plaintext = content.getBytes();

			// Without padding, the input must fit within the key's modulus size, otherwise doFinal
			// throws and "" is returned.
			byte[] cipherText = cipher.doFinal(plaintext);
 
			//base-64 encoding
			strReturn = Base64.encode(cipherText);
			
		} catch (Exception ex) {
		}

		return strReturn;
	}
	
}
