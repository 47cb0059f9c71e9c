package com.zenritia.consigno.api.utils;

import com.zenritia.consigno.api.SignatureTimestamp;

import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Reads and verifies the signers of CMS signatures with BouncyCastle. Certificates and CRLs are
 * returned as the JDK's own objects.
 */
public class BouncyCastleUtils {

	/** Used for the signature algorithms, whether or not the provider is registered */
	private static final Provider PROVIDER = new BouncyCastleProvider();

	//class containing only static methods
	private BouncyCastleUtils() {
		super();
	}

	/**
	 * Verify the signature of a signer with the certificate the CMS holds for it. The certificate's
	 * validity period is not checked here: an expired signer still has a verified digest.
	 *
	 * @return true when the content digest and the signature match, false otherwise
	 * @throws CertificateException when the CMS holds no certificate for the signer
	 */
	public static boolean isDigestVerified(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation)
			throws CertificateException, OperatorCreationException, CMSException {
		// Throws CertificateException before any verification when the CMS holds no certificate
		// matching the signer.
		X509CertificateHolder certHolder = getX509CertificateHolder(aCMSSignedData, aSignerInformation);
		// The content verifier is built from the signer's own certificate, and digests are
		// computed with PROVIDER.
		CustomSignerInformationVerifier verifier = new CustomSignerInformationVerifier(new DefaultCMSSignatureAlgorithmNameGenerator(),
				new DefaultSignatureAlgorithmIdentifierFinder(), getContentVerifierProvider(certHolder),
				new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build());
		try {
			// verify returns false when the signature value does not match. A mismatch of the
			// content digest comes as an exception instead. Any other CMSException reaches the
			// caller.
			return aSignerInformation.verify(verifier);
		} catch (CMSSignerDigestMismatchException e) {
			// the content changed after it was signed
			return false;
		}
	}

	/**
	 * The timestamp of a signer: its signing time (CMS signatures made here carry no time-stamp token).
	 * @return never null
	 */
	public static SignatureTimestamp getSignatureTimestamp(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation) {
		return new SignatureTimestamp(getSignatureDate(aCMSSignedData, aSignerInformation));
	}

	/**
	 * @return the signing time attribute of the signer, or null when it has none
	 */
	public static Date getSignatureDate(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation) {
		AttributeTable signedAttributes = aSignerInformation.getSignedAttributes();
		// A signer without signed attributes has no signing time.
		if (signedAttributes == null) {
			return null;
		}
		Attribute signingTime = signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
		if (signingTime == null || signingTime.getAttrValues().size() == 0) {
			return null;
		}
		// Time accepts both UTCTime and GeneralizedTime. Only the first value of the attribute is
		// read.
		return Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate();
	}

	/**
	 * @return the certificate of the signer held in the CMS
	 * @throws CertificateException when the CMS holds no certificate for the signer
	 */
	public static X509Certificate getX509Certificate(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation)
			throws CertificateException {
		return getX509Certificate(getX509CertificateHolder(aCMSSignedData, aSignerInformation));
	}

	/**
	 * The chain of the signer, leaf first, built from the certificates of the CMS and those of the
	 * trust anchors (may be null).
	 */
	public static List<X509Certificate> getX509CertificateChain(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation,
			Set<TrustAnchor> aTrustAnchors) throws CertificateException {
		X509Certificate signingCertificate = getX509Certificate(aCMSSignedData, aSignerInformation);
		// Matching on null returns every certificate of the CMS, not only the signer's.
		List<X509Certificate> candidates = getX509Certificates(aCMSSignedData.getCertificates().getMatches(null));
		if (aTrustAnchors != null) {
			for (TrustAnchor trustAnchor : aTrustAnchors) {
				// Anchors given only as a name and key have no certificate, so they add no
				// candidate.
				if (trustAnchor.getTrustedCert() != null) {
					candidates.add(trustAnchor.getTrustedCert());
				}
			}
		}
		// A self-signed leaf left among the candidates would be found as its own parent and listed twice
		candidates.remove(signingCertificate);
		return CertificateUtils.getCertificateChain(signingCertificate, candidates);
	}

	/**
	 * @return the CRLs held in the CMS
	 */
	public static List<X509CRL> getX509CRLs(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation) throws CRLException {
		List<X509CRL> crls = new ArrayList<X509CRL>();
		JcaX509CRLConverter converter = new JcaX509CRLConverter();
		// Matching on null returns every CRL of the CMS. The list is empty when the CMS holds
		// none.
		for (X509CRLHolder crlHolder : aCMSSignedData.getCRLs().getMatches(null)) {
			crls.add(converter.getCRL(crlHolder));
		}
		return crls;
	}

	public static ContentVerifierProvider getContentVerifierProvider(X509CertificateHolder aCertificateHolder)
			throws OperatorCreationException, CertificateException {
		return new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(aCertificateHolder);
	}

	public static X509Certificate getX509Certificate(X509CertificateHolder aCertificateHolder) throws CertificateException {
		// Converts with the default JCA provider, not PROVIDER.
		return new JcaX509CertificateConverter().getCertificate(aCertificateHolder);
	}

	public static List<X509Certificate> getX509Certificates(Collection<X509CertificateHolder> aCertificateHolders) throws CertificateException {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		for (X509CertificateHolder certificateHolder : aCertificateHolders) {
			certificates.add(getX509Certificate(certificateHolder));
		}
		return certificates;
	}

	private static X509CertificateHolder getX509CertificateHolder(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation)
			throws CertificateException {
		// The signer identifier matches by issuer and serial number, or by subject key identifier.
		Collection<X509CertificateHolder> matches = aCMSSignedData.getCertificates().getMatches(aSignerInformation.getSID());
		if (matches.isEmpty()) {
			throw new CertificateException("The signature holds no certificate of its signer");
		}
		// When several certificates match, the first one returned is used.
		return matches.iterator().next();
	}
}
