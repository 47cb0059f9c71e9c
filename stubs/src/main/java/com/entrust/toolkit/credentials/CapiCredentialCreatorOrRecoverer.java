// Stand-in for com.entrust.toolkit.credentials.CapiCredentialCreatorOrRecoverer of the Entrust Java
// Toolkit (not served): the same enrolment as CredentialCreatorOrRecoverer, meant to be stored
// with a CapiCredentialWriter.
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.util.AuthorizationCode;
import com.entrust.toolkit.util.SecureStringBuffer;

/**
 * Obtains new credentials from the CA for the Windows certificate store.
 */
public class CapiCredentialCreatorOrRecoverer extends CredentialCreatorOrRecoverer {

	public CapiCredentialCreatorOrRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode) {
		super(referenceNumber, authorizationCode);
	}
}
