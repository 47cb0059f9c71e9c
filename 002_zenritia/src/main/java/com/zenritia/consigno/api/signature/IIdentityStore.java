/*
 * A source of certificate identities of one store type; getServiceProvider returns null unless an
 * implementation overrides it.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.IdentityStoreFactory;

import java.util.List;

public interface IIdentityStore {

	public IdentityStoreFactory.IdentityStoreType getIdentityStoreType();
	public List<Certificate> getCertificateIdentities() throws Exception;

	default Object getServiceProvider(){
		return null;
	}
}
