package com.peltera.shuffleemup.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Keeps string values in a private preferences file, AES encrypted with a key made by hashing the
 * caller's secureKey (SHA-256). Each value gets a random IV stored in front of it. With
 * encryptKeys the keys are encrypted too, with a zero IV so the same key always maps to the same
 * entry.
 */
public class SecurePreferences {

	private static final Logger log = Logger.getLogger(SecurePreferences.class.getSimpleName());
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private final SharedPreferences preferences;
	private final SecretKeySpec secretKey;
	private final boolean encryptKeys;

	public SecurePreferences(Context context, String name, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
			this.secretKey = new SecretKeySpec(keyBytes, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores the value encrypted under the (encrypted) key and commits.
	 */
	public void put(String key, String value) {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		preferences.edit().putString(toKey(key), encrypt(value, iv)).commit();
	}

	/**
	 * @return the decrypted value, or null when the key is absent or its value cannot be decrypted
	 * with this key
	 */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		if (stored == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			log.error("Error", e);
			return null;
		}
	}

	private String toKey(String key) {
		return encryptKeys ? encrypt(key, new byte[IV_LENGTH]) : key;
	}

	/**
	 * @return Base64 of the IV followed by the cipher text
	 */
	private String encrypt(String value, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] data = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
			System.arraycopy(cipherText, 0, data, IV_LENGTH, cipherText.length);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
