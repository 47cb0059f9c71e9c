// Stand-in for com.entrust.toolkit.capi.CertContext of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.capi;

import com.entrust.toolkit.exceptions.CapiException;

/**
 * A certificate of the Windows certificate store (stand-in: an entry of the store's PKCS#12 file).
 */
public class CertContext {

	final String alias;
	final byte[] encoded;
	final int index;

	CertContext(String alias, byte[] encoded, int index) {
		this.alias = alias;
		this.encoded = encoded;
		this.index = index;
	}

	/** @return the certificate's DER encoding */
	public byte[] getCertBytes() {
		return encoded.clone();
	}

	/** @return a copy of this context, usable after the store is closed */
	public CertContext duplicate() throws CapiException {
		return new CertContext(alias, encoded.clone(), index);
	}
}
