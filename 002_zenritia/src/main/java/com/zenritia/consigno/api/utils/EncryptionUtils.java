/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding. The key is either
 * given by the caller or returned by ApiInitializer.INSTANCE.pk(), and each call builds a fresh
 * Cipher.
 */
package com.zenritia.consigno.api.utils;

import com.zenritia.consigno.api.ApiInitializer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

	public static byte[] encryptChannel(byte[] aData, byte[] aKey) throws Exception{
		return doWork(aData, aKey, Cipher.ENCRYPT_MODE);
	}

	public static byte[] decryptChannel(byte[] aData, byte[] aKey) throws Exception{
		return doWork(aData, aKey, Cipher.DECRYPT_MODE);
	}



	public static byte[] encryptChannel(final byte[] aData) throws Exception{
		return doWork(aData, ApiInitializer.INSTANCE.pk(), Cipher.ENCRYPT_MODE);
	}


	public static byte[] decryptChannel(final byte[] aData) throws Exception{
		return doWork(aData, ApiInitializer.INSTANCE.pk(), Cipher.DECRYPT_MODE);
	}

	private static byte[] doWork(final byte[] aData, final byte[] aKey, int aMode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(aMode, new SecretKeySpec(aKey, "AES"));
		// Padding rounds the ciphertext up to whole 16-byte blocks, so 20 bytes of data encrypt to
		// 32. A key that is not 16, 24 or 32 bytes long fails in init.
		return cipher.doFinal(aData);
	}
}
