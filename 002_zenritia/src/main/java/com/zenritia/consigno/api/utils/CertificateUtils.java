package com.zenritia.consigno.api.utils;

import com.lowagie.text.pdf.PdfPKCS7;
import com.zenritia.com.lowagie.text.pdf.PdfCadesSignatureHandler;
import com.zenritia.consigno.api.CertificateInfo;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.signature.CRLUrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for working with certificates:
 * <p/>
 * 1. It can check whether a certificate is a parent of certificate.
 * 2. It can check whether a certificate is an root certificate.
 * 3. It can look for a certificate, if present, of its parent in a list of
 * certificates.
 * 4. It can extract CRL distribution points, OCSP and TSA URLs, the subject
 * alternative name and the certificate policies of a certificate.
 */
public class CertificateUtils {
	private static final Logger logger = LoggerFactory.getLogger(
			CertificateUtils.class.getName());

	public static final String CRL_EXTENSION = "2.5.29.31";

	public static final String ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME = "ou=AC1,o=CENTRE DE CERTIFICATION DU QUEBEC,c=CA";
	public static final String ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME_ALT =
			"C=CA,O=CENTRE DE CERTIFICATION DU QUEBEC,OU=AC1";
	
	public static final String ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME_WITH_SPACES = 
			"OU=AC1, O=CENTRE DE CERTIFICATION DU QUEBEC, C=CA";
	public static final String ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME_ALT_WITH_SPACES =
			"C=CA, O=CENTRE DE CERTIFICATION DU QUEBEC, OU=AC1";

	/**
	 * Placeholder CRL names found in the LDAP URLs of CCQ CRL distribution
	 * points; they are replaced by the common name of the CRL location.
	 */
	public static final String ZENRITIA_CCQ_CRL_NAME_PLACEHOLDER = "WinCombined1";
	public static final String ZENRITIA_CCQ_CRL_NAME_PLACEHOLDER_new = "WinCombined2";

	/**
	 * Certificate policy OID marking a certificate intended for tests.
	 */
	public static final String CERTIFICATE_INTENDED_FOR_TESTS_OID = "1.2.840.113583.1.2.2";

	/**
	 * @return true if the child certificate was signed by its parent
	 *         certificate
	 */
	public static boolean isChildCertificate(final X509Certificate aCertificate,
			final X509Certificate aPotentialParentCertificate) {

		// Any exception from verify (wrong key, key type mismatch, unsupported algorithm) counts
		// as "not the parent", so an unusable candidate is skipped rather than propagated.
		try {
			aCertificate.verify(aPotentialParentCertificate.getPublicKey()); // throws Exceptions.

			return true;

		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * True when the certificate is signed by its own key.
	 */
	public static boolean isSelfSigned(X509Certificate aCertificate) {

		// Same rule as isChildCertificate: a certificate whose signature does not check against
		// its own public key, or that fails to verify for any reason, yields false.
		try {
			aCertificate.verify(aCertificate.getPublicKey());

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only the keyCertSign bit decides. A certificate without a KeyUsage extension is never
	 * treated as root, even if it is self-signed. A null argument throws.
	 */
	public static boolean isRootCertificate(
			final X509Certificate aCertificate) {

		if (aCertificate == null) {
			throw new IllegalArgumentException("Argument cannot be null.");
		}

		final boolean[] keyUsage = aCertificate.getKeyUsage();

		// getKeyUsage returns null when the extension is absent; index 5 is keyCertSign.
		if (keyUsage != null && keyUsage[5]) { // keyCertSign
			return true;
		}
		return false;
	}

	/**
	 * Looks for the issuer of a certificate in a list of certificates,
	 * preferring a self-signed root certificate.
	 */
	public static X509Certificate findParent(
			final X509Certificate aX509Certificate,
			final List<X509Certificate> aCertificateList) {

		// A null or empty list gives null, as does a list with no certificate that verifies the
		// child.
		if ((aCertificateList == null) || aCertificateList.isEmpty()) {
			return null;
		}

		List<X509Certificate> potentialParents = new ArrayList<X509Certificate>();

		for (X509Certificate certificate : aCertificateList) {
			if (isChildCertificate(aX509Certificate, certificate)) {
				potentialParents.add(certificate);
			}
		}

		if (potentialParents.isEmpty()) {
			return null;
		}

		//If we have a root certificate, return it; otherwise, return
		// the first certificate found.
		List<X509Certificate> rootParents = new ArrayList<X509Certificate>();

		// Among issuers that verify the child, a self-signed CA is preferred. Ties go to the
		// earliest in list order.
		for (X509Certificate certificate : potentialParents) {
			if (isRootCertificate(certificate) && isSelfSigned(certificate)) {
				rootParents.add(certificate);
			}
		}

		if (!rootParents.isEmpty()) {
			return rootParents.get(0);
		} else {
			return potentialParents.get(0);
		}

	}

	public static X509Certificate findParent(
			final X509Certificate aX509Certificate,
			final X509Certificate[] aCertificateList) {

		// A null array throws NullPointerException here, while the List overload returns null for
		// a null list.
		return findParent(aX509Certificate, Arrays.asList(aCertificateList));
	}

	/**
	 * Builds the chain from the given certificate upward, child first, until a self-signed parent
	 * or no parent is found. For example, leaf, intermediate and root give [leaf, intermediate,
	 * root]. Without a self-signed top, the chain ends at the last issuer found.
	 */
	public static List<X509Certificate> getCertificateChain(
			final X509Certificate aX509Certificate,
			final List<X509Certificate> aCertificateList) {

		if (aX509Certificate == null || aCertificateList == null) {
			throw new IllegalArgumentException("Arguments cannot be null");
		}

		List<X509Certificate> certificateChain = new ArrayList<X509Certificate>();

		certificateChain.add(aX509Certificate);

		X509Certificate parent = findParent(aX509Certificate, aCertificateList);

		if (parent != null) {

			// Stops the recursion at a self-signed parent. Such a certificate verifies itself, so
			// recursing on it would find itself as its own parent again.
			if (isSelfSigned(parent)) {

				certificateChain.add(parent);

			} else {

				certificateChain.addAll(getCertificateChain(parent, aCertificateList));
			}

		}

		return certificateChain;
	}

	public static boolean isDigitalSignatureCertificate(X509Certificate aCertificate) {

		boolean[] keyUsage = aCertificate.getKeyUsage();

		// Index 0 is the digitalSignature bit. A certificate without KeyUsage returns false.
		return keyUsage != null && keyUsage[0];
	}

	/**
	 * Get Time Stamp Authority URL; for Zenritia-issued certificates the
	 * licence key is appended to it.
	 */
	public static String getTimeStampAuthorityURL(X509Certificate aCertificate){
		String tsaUrl = PdfCadesSignatureHandler.getTimestampingServerUrlFromCertificate(aCertificate);
		if (StringUtils.isNotBlank(tsaUrl)){
			try {
				String issuerName = aCertificate.getIssuerDN().getName();
				// The issuer test is a substring match on the issuer DN text.
				if (issuerName.contains("Zenritia Certificate Authority")){
					String[] urlPath = tsaUrl.split("/");
					String lastPath = urlPath[urlPath.length-1];
					// A last path segment of exactly 8 hex digits gets the licence key appended
					// directly. Otherwise a "/00000000" segment is inserted first, so ".../tsa"
					// becomes ".../tsa/00000000" followed by the key.
					if (lastPath.length() == 8 && lastPath.matches("-?[0-9a-fA-F]+")){
						tsaUrl = tsaUrl + LicenseManager.INSTANCE.getLicenseKey();
					} else{
						tsaUrl = tsaUrl + "/00000000" + LicenseManager.INSTANCE.getLicenseKey();
					}
				}
			} catch (Exception e){
				logger.warn("An error occurred while manipulating OCSP url", e);
			}
		}
		return tsaUrl;
	}
	/**
	 * Retrieve OCSP URL from the signer certificate
	 */
	public static String getOCSPServerUrl(X509Certificate aCertificate) {
		try {
			return PdfPKCS7.getOCSPURL(aCertificate);
		} catch (RuntimeException e) {
			logger.error("An error occurred while retrieving OCSP Server Url from certificate", e);
			return null;
		}
	}

	public static X509Certificate getTsaCertificateFromToken(
			TimeStampToken aTimeStampToken,
			final String aTsaUrl) throws CertificateException {

		Store tsCertificateStore = aTimeStampToken.getCertificates();
		// Only the first certificate matching the token's signer id is used. An empty match throws
		// IndexOutOfBoundsException.
		List<X509CertificateHolder> matches = new ArrayList<X509CertificateHolder>(tsCertificateStore.getMatches(aTimeStampToken.getSID()));
		X509CertificateHolder tsCertificateHolder = matches.get(0);
		X509Certificate tsCertificate = BouncyCastleUtils.getX509Certificate(tsCertificateHolder);

		return tsCertificate;
	}

	public static List<X509Certificate> getTsaCertificateChainFromToken(
			TimeStampToken aTimeStampToken) throws CertificateException  {

		Store tsCertificateStore = aTimeStampToken.getCertificates();
		// A null selector matches every certificate carried in the token.
		Collection<X509CertificateHolder> tsCertificates = tsCertificateStore.getMatches(null);
		List<X509Certificate> tsCertificateChain = BouncyCastleUtils.getX509Certificates(tsCertificates);

		return tsCertificateChain;
	}

	/**
	 * Return the CRL distribution point from the certificate
	 */

	public static List<CRLUrl> getCRLDistributionPoints(final X509Certificate aCertificate) {

		if (aCertificate == null) {
			throw new IllegalArgumentException("Certificate is mandatory");
		}

		List<CRLUrl> crlDistributionPoints = new ArrayList<CRLUrl>();
		byte[] bytes = aCertificate.getExtensionValue(CRL_EXTENSION);

		// A certificate without the extension yields an empty list, never null.
		if (bytes == null) {
			logger.debug("Cert doesn't contain X509v3 CRL Distribution Points " +
					"(2.5.29.31)");
			return new ArrayList<CRLUrl>();
		}

		DistributionPoint[] distPoints = new DistributionPoint[0];
		try {
			distPoints = getDistributionPoints(aCertificate);
		} catch (CertificateParsingException e) {
			logger.error("An error occurred while parsing certificate to get " +
					"its CRL distribution points", e);
			return new ArrayList<CRLUrl>();
		}

		// Directory names are gathered from all points before any URI is processed. This lets a
		// URI in any point use a common name found in any other point.
		List<X500Name> crlLocations = new ArrayList<X500Name>();
		for (DistributionPoint point : distPoints) {
			GeneralName[] names = ((GeneralNames) point.getDistributionPoint().getName()).getNames();
			for (GeneralName name : names) {
				if (name.getTagNo() == 4) { // directoryName
					crlLocations.add(X500Name.getInstance(name.getName()));
				}
			}
		}

		for (DistributionPoint point : distPoints) {
			GeneralName[] names = ((GeneralNames) point.getDistributionPoint().getName()).getNames();
			for (GeneralName name : names) {
				if (name.getTagNo() == 6) { // uniformResourceIdentifier
					CRLUrl url = getCRLUrl(aCertificate, crlLocations, name);
					if (url != null) {
						crlDistributionPoints.add(url);
					}
				}
			}
		}
		return crlDistributionPoints;
	}

	/**
	 * Returns an array of all distribution points in aCertificate or throws an
	 * exception if aCertificate cannot be parsed.
	 * @see java.security.cert.X509Certificate#getExtensionValue(String)
	 * 
	 * @throws CertificateParsingException
	 * @return array of DistributionPoints
	 */

	private static DistributionPoint[] getDistributionPoints(
			final X509Certificate aCertificate)
					throws CertificateParsingException {

		// The extension value is a DER OCTET STRING wrapping the encoded CRLDistributionPoints, so
		// it is decoded twice.
		byte[] extensionBytes = aCertificate.getExtensionValue(CRL_EXTENSION);

		ASN1Primitive derObj;
		ASN1InputStream extensionInStream = new ASN1InputStream(
				new ByteArrayInputStream(extensionBytes));

		try {
			// get DEROctet string from the extension value.
			derObj = extensionInStream.readObject();
		} catch (IOException e) {
			logger.error("", e);
			throw new CertificateParsingException();
		} finally {
			if (extensionInStream != null) {
				try {
					extensionInStream.close();
				} catch (IOException e) {}
			}
		}

		// The first decode yields the OCTET STRING; its contents are the CRLDistPoint SEQUENCE.
		DEROctetString octetString = (DEROctetString) derObj;
		byte[] octetBytes = octetString.getOctets();

		// get the CRL distribution points structure
		ASN1InputStream octetsInStream = new ASN1InputStream(
				new ByteArrayInputStream(octetBytes));

		try {
			derObj = octetsInStream.readObject();
		} catch (IOException e) {
			logger.error("", e);
			throw new CertificateParsingException();
		} finally {
			if (octetsInStream != null) {
				try {
					octetsInStream.close();
				} catch (IOException e) {}
			}
		}

		CRLDistPoint dp = CRLDistPoint.getInstance(derObj);
		return dp.getDistributionPoints();
	}

	/**
	 * Builds the CRL URL of a distribution point name. For CCQ-issued
	 * certificates only LDAP URLs are kept, with the CRL name placeholder
	 * replaced by the common name of the CRL location.
	 */
	private static CRLUrl getCRLUrl(
			final X509Certificate aCertificate,
			List<X500Name> crlLocations,
			GeneralName aGeneralName) {

		// A uniformResourceIdentifier general name is encoded as an IA5String.
		DERIA5String value = (DERIA5String)aGeneralName.getName();

		// The issuer is compared against four spellings, case-insensitively, because the DN text
		// differs in attribute order and spacing.
		String issuerDN = aCertificate.getIssuerDN().toString();

		if (value != null && StringUtils.isNotBlank(value.getString())) {
			CRLUrl url = new CRLUrl(value.getString());
			//We check whether this certificate is issued by the CCQ
			if (StringUtils.equalsIgnoreCase(issuerDN, ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME)
					|| StringUtils.equalsIgnoreCase(issuerDN, ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME_ALT)
					|| StringUtils.equalsIgnoreCase(issuerDN, ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME_WITH_SPACES)
					|| StringUtils.equalsIgnoreCase(issuerDN, ZENRITIA_CCQ_CERTIFICATE_DISTINGUISHED_NAME_ALT_WITH_SPACES))
			{
				// For CCQ issuers, non-LDAP URLs are dropped by returning null.
				if (StringUtils.equalsIgnoreCase(url.getProtocol(), "ldap")) {
					// Each placeholder is replaced by the first non-blank CN among the CRL
					// locations. If no CN is found the URL is kept unchanged. If the first
					// placeholder is present, the second is not checked.
					if (url.getUrl().indexOf(ZENRITIA_CCQ_CRL_NAME_PLACEHOLDER) != -1 && StringUtils.isNotBlank(getCRLCommonName(crlLocations)))
					{
						String newUrl = url.getUrl().replace(ZENRITIA_CCQ_CRL_NAME_PLACEHOLDER,getCRLCommonName(crlLocations));
						url = new CRLUrl(newUrl);
									
					} else if(url.getUrl().indexOf(ZENRITIA_CCQ_CRL_NAME_PLACEHOLDER_new) != -1 && StringUtils.isNotBlank(getCRLCommonName(crlLocations)))
					{
						String newUrl = url.getUrl().replace(ZENRITIA_CCQ_CRL_NAME_PLACEHOLDER_new,getCRLCommonName(crlLocations));
						url = new CRLUrl(newUrl);
					}
				} else {
					return null;
				}
			}

			return url;
		}

		return null;
	}

	/**
	 * Retrieve CRL Common Name
	 */
	private static String getCRLCommonName(List<X500Name> crlLocations) {
		// The first location with a non-blank common name wins; null or empty input gives null.
		if (crlLocations != null && !crlLocations.isEmpty()) {
			for (X500Name crlLocation : crlLocations) {
				String crlCommonName = getCN(crlLocation);
				if (StringUtils.isNotBlank(crlCommonName)) {
					return crlCommonName;
				}
			}
		}

		return null;
	}

	private static String getCN(X500Name aName) {
		// When several CN values are present, the last one is used.
		RDN[] rdns = aName.getRDNs(BCStyle.CN);
		return IETFUtils.valueToString(rdns[rdns.length - 1].getFirst().getValue());
	}

	/**
	 * Get the Subject alternate name of a certificate if present, this method returns only the
	 * first SAN found in the extension values.
	 */
	public static String getSubjectAltName(final X509Certificate aCertificate){
		// Only the first subject alternative name is read, whatever its type. Each entry is a
		// [type, value] list, and types decoded as byte arrays give null.
		try {
			Collection<List<?>> subjectAltNames = aCertificate.getSubjectAlternativeNames();
			if (subjectAltNames == null){return null;}
			Iterator<List<?>> iterator = subjectAltNames.iterator(); 
			if (!iterator.hasNext()){return null;}
			List<?> generalNames = iterator.next();
			if (generalNames == null || generalNames.isEmpty()){return null;}
			Object rfc822Name = generalNames.get(1); // index 0 is the name type, index 1 its value
			if (!(rfc822Name instanceof String)){
				return null;
			}
			return (String) rfc822Name;
		} catch (CertificateParsingException e){
			logger.warn("Error while parsing subjectAltNames of certificate.", e);
			return null;
		}
	}
	/**
	 * Get the certificate policies extension
	 */
	public static Set<String> getCertificatePolicies(X509Certificate aCertificate) {

		Set<String> policies = new HashSet<String>();
		try {
			byte[] bytes = aCertificate.getExtensionValue("2.5.29.32");
			if(bytes != null) {
				ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
				if(aIn != null) {
					ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
					aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
					ASN1Primitive obj = aIn.readObject();
					if(obj != null) {
						ASN1Sequence policyInformations = (ASN1Sequence)obj;
						for(int i=0;i<policyInformations.size();i++) {
							ASN1Sequence policyInformation = (ASN1Sequence) policyInformations.getObjectAt(i);
							// Only the policyIdentifier of each PolicyInformation is kept;
							// qualifiers are ignored.
							if(policyInformation.size() >= 1 && policyInformation.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
								ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)policyInformation.getObjectAt(0);
								policies.add(oid.getId());
							}
						}
					}
				}
			}
		} catch(Exception e) {
			logger.warn("An error occurred while parsing the certificate policies", e);
		}

		return policies;
	}

	/**
	 * To know if the certificate is for test or not.
	 */
	public static boolean isTestCertificate(CertificateInfo aCertificateInfo){
		// The match is on the dotted OID string among the policies already stored in the
		// CertificateInfo.
		return aCertificateInfo.getCertificatePolicies().contains(CERTIFICATE_INTENDED_FOR_TESTS_OID);
	}
}
