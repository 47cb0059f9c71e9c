package com.zenritia.consigno.sdk.provider.entrust.credentials;

import com.entrust.toolkit.credentials.ExtractedUALData;
import com.entrust.toolkit.credentials.UALUtil;
import com.entrust.toolkit.exceptions.UALException;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;

import java.io.InputStream;

/**
 * Secure credentials specific to UAL (User Authentication)
 * credentials used by Entrust PKI.
 * 
 */
public class UALSecureCredentials extends SecureCredentials {

	/**
	 * Creates the credentials from a UAL.
	 * @param anUALStream the UAL stream.
	 * @throws UALException on error.
	 */
	public UALSecureCredentials(InputStream anUALStream) throws UALException {
		//Only one UAL extraction runs at a time across all instances
		synchronized (UALSecureCredentials.class) {
			// Extraction is serialised on the class lock, so concurrent callers wait their turn.
			ExtractedUALData pwd = UALUtil.extractPassword(anUALStream);
			SecureStringBuffer str = pwd.getPassword();
			//we create a copy here
			setPassword(str.toCharArray());
			// The wiped buffer is the toolkit's copy; the credentials keep their own char array
			// from the line above.
			str.wipe();
		}
	}
}
