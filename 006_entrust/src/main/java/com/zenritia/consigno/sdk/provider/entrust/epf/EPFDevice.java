/*
 * Device backed by an EPF file, opened as a JCE keystore of type EPF through the ZENRITIA_ENTRUST
 * provider. getKeyStore loads the file once with the credentials' password and caches it, so later
 * calls return the cached keystore and ignore their credentials until release clears it. Load
 * failures map to SDK error codes, with the path attached for missing or unreadable files and
 * keystore errors.
 */
package com.zenritia.consigno.sdk.provider.entrust.epf;

import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.devices.AbstractDevice;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * EPF implementation of a Device.
 * 
 * 
 */
public class EPFDevice extends AbstractDevice {

	/**
	 * Null until a load succeeds; it is assigned only after load returns, so a failed attempt
	 * leaves it null and the next call retries.
	 */
	private KeyStore keystore;	
	private final String path;
	
	/**
	 * Creates the device.
	 * @param anEPFPath the EPF file path.
	 */
	public EPFDevice(String anEPFPath) {
		this.path = anEPFPath;
	}
	
	@Override
	public KeyStore getKeyStore(SecureCredentials aCredentials) throws SdkException {
		if (keystore != null)
			return keystore;
		
		try {
			// The provider name has to match the one ZenritiaEntrustProvider registers, or this
			// throws NoSuchProviderException.
			KeyStore loaded = KeyStore.getInstance("EPF", "ZENRITIA_ENTRUST");
			// try-with-resources closes the file whether load succeeds or throws.
			try (FileInputStream in = new FileInputStream(path)) {
				loaded.load(in, aCredentials.getPassword());
			}
			keystore = loaded;
		} catch (NoSuchAlgorithmException e) {
			throw new SdkException(SdkError.DEVICE_INIT_ERROR, e);
		} catch (CertificateException e) {
			throw new SdkException(SdkError.DEVICE_CANNOT_LOAD_DIGITAL_IDENTITY, e);
		} catch (FileNotFoundException e) {
			throw new SdkException(SdkError.DEVICE_CANNOT_FIND, e, new String[]{path});
		} catch (IOException e) {
			throw new SdkException(SdkError.DEVICE_CANNOT_FIND, e, new String[]{path});
		} catch (KeyStoreException e) {
			throw new SdkException(SdkError.DEVICE_CANNOT_FIND, e, new String[]{path});
		} catch (NoSuchProviderException e) {
			throw new SdkException(SdkError.DEVICE_INIT_ERROR, e);
		} 
		
		return keystore;
	}

	@Override
	public void release() throws SdkException {
		if (keystore != null) {
			// Dropping the reference makes the next getKeyStore reload the file from path.
			keystore = null;
		}
	}

	/**
	 * Returns Entrust, a different name from the ZENRITIA_ENTRUST provider used to load the
	 * keystore.
	 */
	@Override
	protected String getJceProvider() {
		return "Entrust";
	}
}
