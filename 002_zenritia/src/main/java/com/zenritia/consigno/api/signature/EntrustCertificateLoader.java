/*
 * Loads a signing identity from an Entrust credential through one logged-in User session kept in a
 * field. getDigitalIdentity logs in first, then reads the certificates, the validated chain and
 * the signing key from that session; subclasses say where the credential is read from and written
 * to. When key management is requested and the signing certificate passes isZenritiaCertificate
 * with issuer data, the session is logged out, rebuilt with a credential writer and directory and
 * CA connections, and logged in again. releaseDigitalIdentity ends the session, and a later call
 * logs in anew.
 */
package com.zenritia.consigno.api.signature;

import com.entrust.toolkit.User;
import com.entrust.toolkit.credentials.CredentialReader;
import com.entrust.toolkit.credentials.CredentialWriter;
import com.entrust.toolkit.credentials.UserStatus;
import com.entrust.toolkit.exceptions.LifespanException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.entrust.toolkit.x509.directory.JNDIDirectory;
import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.IdentityStoreFactory;
import com.zenritia.consigno.api.acl.IssuerData;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntrustCertificateLoader extends CertificateLoader implements ICertificateLoader
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EntrustCertificateLoader.class.getName());

	/**
	 * The single session shared by every method; null before the first login and after a logout,
	 * so the getters below need login to have run first.
	 */
	private User user;

	public EntrustCertificateLoader()
	{
		super();
	}

	/**
	 * Init Entrust
	 * @param aCertificate
	 * @throws ApiException
	 */
	public void login(Certificate aCertificate) throws ApiException
	{
		login(aCertificate, true);
	}

	/**
	 * Init Entrust
	 * @param aCertificate
	 * @param isKeyManagementActivated
	 * @throws ApiException
	 */
	public void login(Certificate aCertificate, boolean isKeyManagementActivated) throws ApiException
	{
		// Login does nothing while a session is active, so repeated getDigitalIdentity calls reuse
		// it, even for a different certificate, until releaseDigitalIdentity logs it out.
		if (user != null && user.isLoggedIn())
			return;

		try
		{
			// A fresh User replaces any earlier one that is no longer logged in.
			user = new User();

			loginUser(aCertificate);

			if (isKeyManagementActivated)
			{
				try
				{
					doRequiredKeyManagement(aCertificate);
				}
				catch (Exception e)
				{
					// doesn't manage to do key management so try to do it without key management
					try
					{
						// The retry passes false; if the session from loginUser or from the
						// key-management relogin is still logged in, the check above returns at
						// once, otherwise a new User logs in without key management. A failing
						// retry is only logged, so login then returns normally.
						login(aCertificate, false);
					}
					catch (Exception ex)
					{
						LOGGER.error("Unable to login after the key management process failed!", ex);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures of the first login, or of creating the User, reach the caller wrapped as
			// CERTIFICATE_EXCEPTION.
			throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
		}
	}

	private void loginUser(Certificate aCertificate) throws Exception
	{
		SecureStringBuffer pw = null;
		try
		{
			// A password is built only when a holder exists and its password is not blank;
			// otherwise null is passed to the toolkit login.
			if (aCertificate.getFileStorePasswordHolder() != null && StringUtils.isNotBlank(aCertificate.getFileStorePasswordHolder().getPassword()))
				pw = new SecureStringBuffer(new StringBuffer(aCertificate.getFileStorePasswordHolder().getPassword()));

			CredentialReader credentialReader = getCredentialReader(aCertificate);
			user.login(credentialReader, pw);
		}
		finally
		{
			// Wiping in finally clears the buffer whether the login succeeded or threw.
			if (pw != null)
				pw.wipe();
		}
	}

	private void doRequiredKeyManagement(Certificate aCertificate) throws Exception
	{
		// MSCAPI identities skip key management and keep the session from the first login.
		if (aCertificate.getIdentityStoreType() == IdentityStoreFactory.IdentityStoreType.MSCAPI)
		{
			LOGGER.info("Key Management is not supported for Entrust MSCAPI-based digital identities.");
			return;
		}

		try
		{
			X509Certificate signingCertificate = getSigningCertificate(getX509Certificates());

			// Without a signing certificate among the user certificates, nothing more is done.
			if (signingCertificate == null)
				return;

			// do the key management if the signing certificate was issued by Zenritia
			if (isZenritiaCertificate(signingCertificate))
			{
				IssuerData issuerData = getIssuerData(signingCertificate);
				if (issuerData != null) // can be null under certain conditions
				{
					// The first session is logged out before being replaced, so it is not left
					// open; the new User gets a writer so updated credentials can be saved, plus
					// connections built from the issuer data. A non-numeric port makes
					// Integer.valueOf throw, which is rethrown below.
					logoutUser();
					user = new User();
					user.setCredentialWriter(getCredentialWriter(aCertificate));

					JNDIDirectory directory = new JNDIDirectory(issuerData.getDirectoryHost(), Integer.valueOf(issuerData.getDirectoryPort()));
					ManagerTransport transport = new ManagerTransport(issuerData.getCaHost(), Integer.valueOf(issuerData.getCaPort()));
					user.setConnections(directory, transport);

					// Logging in again with the connections set lets the toolkit do its key
					// management; the resulting status is only logged.
					loginUser(aCertificate);
					UserStatus s = user.getStatus();
					LOGGER.info("User status after key management: " + s.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Rethrowing lets login fall back to a login without key management.
			LOGGER.warn("key management failed", e);
			throw e;
		}
	}

	private void logoutUser() {
		if (user != null && user.isLoggedIn())
		{
			try
			{
				user.logout();
			}
			catch (UserNotLoggedInException e)
			{
				LOGGER.warn("Unable to logout the user", e);
			}

			// The field is cleared only when the user was logged in; a User that never logged in
			// stays in place.
			user = null;
		}
	}

	/**
	 * Logs out the user if an Entrust session is active.
	 * The session will be destroyed.
	 */
	@Override
	public void releaseDigitalIdentity()
	{
		logoutUser();
	}

	/**
	 * Subclasses supply the credential source; the writer is used only during key management.
	 */
	protected abstract CredentialReader getCredentialReader(Certificate aCertificate) throws ApiException;

	protected abstract CredentialWriter getCredentialWriter(Certificate aCertificate) throws ApiException;

	@Override
	public final IDigitalIdentity getDigitalIdentity(Certificate aCertificate) throws ApiException
	{
		// Key management is on for this path; any login failure surfaces here as ApiException.
		login(aCertificate);

		X509Certificate[] certs = getX509Certificates();
		X509Certificate[] chain = getX509CertificateChain();
		PrivateKey privateKey = getPrivateKey();

		IDigitalIdentity digitalIdentity = new DigitalIdentity(certs, chain, privateKey, "Entrust");
		return digitalIdentity;
	}

	protected X509Certificate[] getX509Certificates() throws ApiException {
		try
		{
			// XXX who use the certificates ? Maybe we should not return them...
			return user.getUserCertificates();
		}
		catch (Exception e)
		{
			throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
		}
	}

	protected X509Certificate[] getX509CertificateChain() throws ApiException
	{
		try
		{
			// The chain comes from validating the verification certificate and is then reversed:
			// for example [root, intermediate, leaf] becomes [leaf, intermediate, root].
			iaik.x509.X509Certificate cert = user.getVerificationCertificate();
			// The Certificate chains are returned with the root CA Certificate at the head (index 0) of the chain.
			X509Certificate[] chain = user.validate(cert);

			// ****************** hack to correspond to other provider
			// XXX it seems that entrust cert chain is not ordered the same way as other providers ?
			ArrayUtils.reverse(chain);

			return chain;
		}
		catch (LifespanException e) {
			// An expired certificate maps to EXPIRED_CERTIFICATE, any other failure to
			// CERTIFICATE_EXCEPTION.
			throw new ApiException(ApiError.EXPIRED_CERTIFICATE, e);
		}
		catch (Exception e)
		{
			throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
		}
	}

	protected PrivateKey getPrivateKey() throws ApiException
	{
		try
		{
			// The signing key of the currently logged-in user; needs a prior login.
			return user.getSigningKey();
		}
		catch (Exception e)
		{
			throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
		}
	}
}
