/*
 * Converts a secret string to UAL-encoded text and back through the toolkit's UALUtil. It adds the
 * Entrust and IAIK security providers when the class loads. Before first use, init passes the
 * native JNI library name to NativeLibLoader on Windows. Every constructor call runs init, so any
 * instance is ready for encrypt and decrypt.
 */
package com.zenritia.consigno.api.credentials;

import com.entrust.toolkit.credentials.UALUtil;
import com.entrust.toolkit.exceptions.UALException;
import com.entrust.toolkit.security.provider.Entrust;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.zenritia.consigno.api.signature.NativeLibLoader;
import com.zenritia.consigno.api.utils.ApiUtils;

import iaik.security.provider.IAIK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;

/**
 * A class to encrypt/decrypt string. It basically use the UAL library.
 */
public class UALCodec {

	private static boolean isInitialized = false;

	static {
		Security.addProvider(new Entrust());
		Security.addProvider(new IAIK());
	}

	/**
	 * Register the proper dlls to use through JNI (Windows)
	 */
	public static void init() {
		if (isInitialized) {
			return;
		}
		if (ApiUtils.isRunningOnWindows()) {
			// A data model of "64" selects UALJNI_64; any other value, such as "32", selects
			// UALJNI_32.
			boolean arch64 = System.getProperty("sun.arch.data.model").equals("64");
			String dllName = arch64 ? "UALJNI_64" : "UALJNI_32";
			NativeLibLoader.registerDll(dllName);
		}
		// This is also set when not on Windows, so later calls return at once.
		isInitialized = true;
	}

	public UALCodec() {
		init();
	}

	/**
	 * @param secret
	 *            string to encrypt
	 * @return the encryption of the string
	 */
	public String encrypt(String secret) {
		SecureStringBuffer secureStringBuffer = new SecureStringBuffer(secret.toCharArray());
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {

			UALUtil.bind(secureStringBuffer, os);

			// The bytes become text with the platform default charset, matching the getBytes call
			// in decrypt on the same platform.
			return new String(os.toByteArray());
		} catch (UALException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The secret's characters are cleared whether binding succeeds or throws.
			secureStringBuffer.wipe();
		}
	}

	/**
	 * @param encrypted
	 *            string to decrypt
	 * @return the decryption of the string
	 */
	public String decrypt(String encrypted) {
		SecureStringBuffer secureStringBuffer = null;
		try (InputStream is = new ByteArrayInputStream(encrypted.getBytes())) {
			secureStringBuffer = UALUtil.extractPassword(is).getPassword();
			String secret = new String(secureStringBuffer.toCharArray());
			return secret;
		} catch (UALException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The buffer is still null if extractPassword threw, so there is nothing to wipe.
			if (secureStringBuffer != null) {
				secureStringBuffer.wipe();
			}
		}
	}

}
