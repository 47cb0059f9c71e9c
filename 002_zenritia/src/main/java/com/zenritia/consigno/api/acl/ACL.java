package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;

/**
 * Base class for ACL handling.
 * 
 * 
 */
public abstract class ACL {

	private String key;
	private byte[] rawACL;

	/**
	 * Default constructor.
	 */
	public ACL() {
		// Nothing to do
	}

	/**
	 * The key that define the owner of the ACL (Access Control List). The value
	 * depends on the subclass, it can be "0" or "1" for a
	 * {@link PlatformACL} or more complex for {@link IssuerACL} based on
	 * the issuer name or ID. The main goal behind that is use the key to obtain
	 * the ACL.
	 * 
	 * @param aKey
	 *            The ACL key
	 */
	public void setKey(final String aKey) throws APIInitializationException {
		key = aKey;
	}

	/**
	 * The corresponding key. See {@link ACL#setKey(String)} for more details.
	 * 
	 * @return The ACL key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Set the AACL with an {@link InputStream} of the raw content. The stream
	 * is automatically closed.
	 * 
	 * @param anInputStream
	 *            An input stream with the raw content
	 */
	public void setRawACL(InputStream anInputStream) {
		// Read failures surface as IllegalStateException, and the stream is closed even on
		// failure, with any close error ignored.
		try {
			setRawACL(IOUtils.toByteArray(anInputStream));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				anInputStream.close();
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	/**
	 * Set the AACL with a byte array corresponding to the raw content.
	 * 
	 * @param aRawACL
	 *            A byte array containing the raw content
	 */
	public void setRawACL(byte[] aRawACL) {
		// A null array leaves the previous content unchanged. Otherwise a copy is stored, so later
		// changes to the caller's array have no effect.
		if (aRawACL != null) {
			rawACL = aRawACL.clone();
		}
	}

	/**
	 * Obtain the raw content of the ACL.
	 * 
	 * @return The raw content of the ACL
	 */
	protected final byte[] getRawACL() {
		return rawACL;
	}

	/**
	 * Question to know is an {@link X509Certificate} is allowed by the ACL.
	 * 
	 * @param aCertificate
	 *            The certificate to validate
	 * @return {@value true} if the certificate is allowed, {@value false}
	 *         otherwise
	 */
	protected abstract boolean isAuthorized(X509Certificate aCertificate);

	/**
	 * Question to know if the {@link ACL} allow any issuer certificates.
	 * 
	 * @return {@value true} if any issuer certificates are allowed for the
	 *         current ACL, {@value false} otherwise
	 */
	protected abstract boolean allowAnyIssuer();

	/**
	 * Load the ACL from the given stream.
	 * 
	 * @throws Exception
	 * @see ACL#setRawACL(byte[])
	 */
	protected abstract void load(InputStream aStream) throws Exception;
}
