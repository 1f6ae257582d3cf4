package com.lorsalin.hezarsharj;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values, and keys when encryptKeys is set, are stored AES-encrypted with
 * a key made from secureKey.
 */
public class SecurePreferences {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private final SharedPreferences preferences;
	private final boolean encryptKeys;
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	/**
	 * The same secureKey must be used to read back what was stored. A missing SHA-256 or AES
	 * provider surfaces as IllegalStateException.
	 */
	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			// The 32-byte SHA-256 digest gives an AES-256 key. The IV below takes its first 16
			// bytes.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF_8));
			key = new SecretKeySpec(hash, "AES");
			// The same IV for every entry keeps encrypted keys stable, so they can be looked up.
			iv = new IvParameterSpec(Arrays.copyOf(hash, 16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null value removes the entry, so getString then returns null. commit writes before
	 * returning.
	 */
	public void put(String key, String value) {
		if (value == null) {
			preferences.edit().remove(toKey(key)).commit();
		} else {
			preferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	/**
	 * Returns null for a key that was never put.
	 */
	public String getString(String key) {
		String value = preferences.getString(toKey(key), null);
		// A value written under another secureKey fails to decrypt and throws
		// IllegalStateException from crypt.
		return value == null ? null : decrypt(value);
	}

	/**
	 * Entries written with encryptKeys off cannot be found by an instance that has it on, and the
	 * other way round.
	 */
	private String toKey(String key) {
		return encryptKeys ? encrypt(key) : key;
	}

	private String encrypt(String value) {
		return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, value.getBytes(UTF_8)), Base64.NO_WRAP);
	}

	private String decrypt(String value) {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(value, Base64.NO_WRAP)), UTF_8);
	}

	/**
	 * A new Cipher is made on each call, so no cipher state is carried between calls.
	 */
	private byte[] crypt(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, iv);
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
