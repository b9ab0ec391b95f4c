/*
 * DecrypterSetup must run on an instance before encrypt or decrypt, because both use the key field
 * it fills. Until then that field is null and Cipher.init throws InvalidKeyException. encrypt
 * draws a fresh random 12-byte IV on each call and puts it in front of the ciphertext, whose last
 * 16 bytes are the GCM tag; decrypt splits the decoded bytes at the same 12-byte offset. Both
 * append their result to the caller's StringBuilder, so any text already in it stays in front.
 */
package com.veltevex.efatura.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored account passwords with AES/GCM. The 256-bit key is made once and kept,
 * Base64 encoded, in the app's private preferences. The output is Base64 of iv + ciphertext.
 */
public class EncryptionUtil {

	private static final String KEY_PREF = "contapass.key";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 128;
	/**
	 * Static and shared by all instances, so two setups in the same process cannot both find no
	 * key and then save two different ones.
	 */
	private static final Object LOCK = new Object();

	private SecretKey key = null;

	/**
	 * Reads the key, making and saving it the first time.
	 */
	public void DecrypterSetup(Context context) throws GeneralSecurityException {
		synchronized (LOCK) {
			SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
			String stored = prefs.getString(KEY_PREF, null);
			if (stored == null) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				key = generator.generateKey();
				// commit writes synchronously, so the key is saved before the lock is released and
				// before any other setup can read the preferences.
				prefs.edit().putString(KEY_PREF, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
			} else {
				key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
			}
		}
	}

	public void encrypt(String plain, StringBuilder out) throws GeneralSecurityException, UnsupportedEncodingException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		out.append(Base64.encodeToString(result, Base64.NO_WRAP));
	}

	public void decrypt(String cipherText, StringBuilder out) throws GeneralSecurityException, UnsupportedEncodingException {
		byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
		// Worked size: a 5-byte password encrypts to 12 + 5 + 16 = 33 bytes, which is 44 Base64
		// characters. Text saved under another key fails the tag check here with
		// AEADBadTagException, a GeneralSecurityException.
		out.append(new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8"));
	}
}
