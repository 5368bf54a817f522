package com.dortaren.mobile.client.Encyption;

import com.dortaren.mobile.client.Log4Adr;
import com.dortaren.mobile.client.Plugin.RSAToy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password and job encryption. The public key is Base64 text of an X.509 encoding; encrypted
 * text comes back as Base64, "" on failure.
 */
public class EncyptionHelper {
	private static String TAG = "EncyptionHelper";

	public static String Encrypt(String text, String publicKey) {
		return RSAToy.rsaEncryptNoPadding(text, publicKey);
	}

	public static String EncryptHavingPadding(String text, String publicKey) {
		return RSAToy.rsaEncryptHavingPadding(text, publicKey);
	}

	/**
	 * Writes the AES/CBC/PKCS5Padding encryption of the file next to it as "<name>.tmp"; the
	 * original stays for the caller to swap.
	 */
	public static boolean encryptFileContent(File file, SecretKeySpec key, IvParameterSpec iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);

			try (InputStream in = new FileInputStream(file);
					OutputStream out = new CipherOutputStream(new FileOutputStream(new File(file.getParentFile(), file.getName() + ".tmp")), cipher)) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
			return true;
		} catch (Exception e) {
			Log4Adr.e(TAG, "encryptFileContent - " + e.getMessage(), e);
			return false;
		}
	}
}
