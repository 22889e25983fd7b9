package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The devices' cipher: AES-128 in ECB mode with PKCS5 padding, keyed with the
 * MD5 digest of the device's client id. Topics are written as lowercase hex,
 * payloads as Base64.
 */
public class EncryptTest {

	public static String encrypt(String text, String key, String type) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(
					text.getBytes(StandardCharsets.UTF_8));
			if (type.equals("topic")) {
				StringBuilder hex = new StringBuilder();
				for (byte b : encrypted) {
					hex.append(String.format("%02x", b));
				}
				return hex.toString();
			}
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes a Base64 payload back to its text; one that does not decode under
	 * the key gives an empty string.
	 */
	public static String decrypt(String text, String key) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(
					Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key)
			throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(
				key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, "AES"));
		return cipher;
	}
}
