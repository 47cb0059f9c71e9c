// Stand-in for com.entrust.toolkit.capi.CertStoreProvType of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.capi;

/**
 * Kinds of Windows certificate store.
 */
public enum CertStoreProvType {
	/** A system store of the current user, such as "My". */
	CERT_STORE_PROV_SYSTEM
}
