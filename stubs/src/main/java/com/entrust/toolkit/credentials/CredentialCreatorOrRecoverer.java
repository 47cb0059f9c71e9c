// Stand-in for com.entrust.toolkit.credentials.CredentialCreatorOrRecoverer of the Entrust Java
// Toolkit (not served): enrols a new RSA key at the CA with an activation (reference number and
// authorization code).
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.exceptions.EntrustPKIXCMPException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.util.AuthorizationCode;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Obtains new credentials from the CA: a key pair is made here and the CA certifies its public key
 * when the activation is valid (it tells a creation from a recovery itself).
 */
public class CredentialCreatorOrRecoverer extends CredentialReader {

	private final SecureStringBuffer referenceNumber;
	private final AuthorizationCode authorizationCode;

	public CredentialCreatorOrRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode) {
		this.referenceNumber = referenceNumber;
		this.authorizationCode = authorizationCode;
	}

	/**
	 * @throws UserFatalException when there is no CA connection, or caused by the CA's
	 *             {@link EntrustPKIXCMPException} when it refuses the activation
	 */
	@Override
	public KeyStore.PrivateKeyEntry read(ManagerTransport transport, SecureStringBuffer password) throws UserFatalException {
		if (transport == null) {
			throw new UserFatalException("No connection to the CA is set");
		}
		char[] ref = referenceNumber.toCharArray();
		char[] code = authorizationCode.toCharArray();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			X509Certificate[] chain = transport.certify("create", ref, code, pair.getPublic());
			return new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain);
		} catch (EntrustPKIXCMPException e) {
			throw new UserFatalException("The CA refused the activation", e);
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			throw new UserFatalException("The CA could not certify the key: " + e, e);
		} finally {
			Arrays.fill(ref, '\0');
			Arrays.fill(code, '\0');
		}
	}

	@Override
	public boolean isNew() {
		return true;
	}
}
