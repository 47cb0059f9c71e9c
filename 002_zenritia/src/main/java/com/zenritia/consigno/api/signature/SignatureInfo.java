/*
 * Collects what is known about one signature for validation: the signing and issuer certificates,
 * the chain, PKCS7 certificates, CRLs, the signature date and the digest check result. CRLs passed
 * through setCrls or addCrl are wrapped as CRLRevocationInfo and kept in a revocation set. A map
 * keyed by issuer certificate keeps only the most recently issued CRL of each issuer. The issuer
 * certificate is looked up in the chain on first request and cached, and getIssuerSignatureInfo
 * uses it to derive a SignatureInfo one level up the chain that shares the same revocation set.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureInfo {
    private static final Logger logger = LoggerFactory.getLogger(SignatureInfo.class.getName());
	private List<X509Certificate> certificateChain;
	private X509Certificate signingCertificate;
	private X509Certificate issuerCertificate;
	private List<X509Certificate> pkcs7Certificates;
	private List<X509CRL> crls;
	private Date signatureDate;
    private Boolean digestVerified;
	/**
	 * May hold entries other than CRLs, added through addEmbeddedRevocationInfo or replaced
	 * wholesale by the setter.
	 */
	private Set<RevocationInfo> embeddedRevocationInfo = new HashSet<RevocationInfo>();
	/**
	 * Final and never cleared, so each setCrls or addCrl call compares against issuers seen in all
	 * earlier calls.
	 */
	private final Map<X509Certificate, CRLRevocationInfo> embeddedCRLsByIssuer = new HashMap<X509Certificate, CRLRevocationInfo>();

	public SignatureInfo() {
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SignatureInfo [");

		if (this.signatureDate != null) {
			sb.append("signatureDate=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.signatureDate) + ", ");
		}
		if (this.digestVerified != null) {
			sb.append("digestVerified=" + this.digestVerified + ", ");
		}
		if (this.signingCertificate != null) {
			sb.append("signingCertificate=" + this.signingCertificate.getSubjectDN().getName() + ", ");
		}
		if (this.issuerCertificate != null) {
			sb.append("issuerCertificate=" + this.issuerCertificate.getSubjectDN().getName());
		}
		if(this.crls != null && !this.crls.isEmpty()) {
			sb.append("CRLs are present: " + crls.size());
		}

		sb.append("]");

		return sb.toString();
	}

	/**
	 * Returns null when there is no signing certificate. A found issuer is cached and kept even if
	 * the signing certificate or chain changes later. A null result from findParent is not cached,
	 * so later calls search again, for example after the chain has been set.
	 */
	public X509Certificate getIssuerCertificate() {
		if (this.signingCertificate == null) {
			return null;
		}

		if (this.issuerCertificate != null) {
			return this.issuerCertificate;
		}
		this.issuerCertificate = CertificateUtils.findParent(this.signingCertificate, this.certificateChain);
		return this.issuerCertificate;
	}

	/**
	 * @return the signingCertificate
	 */
	public X509Certificate getSigningCertificate() {
		return this.signingCertificate;
	}

	/**
	 * @param signingCertificate
	 *            the signingCertificate to set
	 */
	public void setSigningCertificate(X509Certificate signingCertificate) {
		this.signingCertificate = signingCertificate;
	}

	/**
	 * @return the certificateChain
	 */
	public List<X509Certificate> getCertificateChain() {
		return this.certificateChain;
	}

	/**
	 * @param certificateChain
	 *            the certificateChain to set
	 */
	public void setCertificateChain(List<X509Certificate> certificateChain) {
		this.certificateChain = certificateChain;
	}

	/**
	 * @return the pkcs7Certificates
	 */
	protected List<X509Certificate> getPkcs7Certificates() {
		return this.pkcs7Certificates;
	}

	/**
	 * @param pkcs7Certificates
	 *            the pkcs7Certificates to set
	 */
	protected void setPkcs7Certificates(List<X509Certificate> pkcs7Certificates) {
		this.pkcs7Certificates = pkcs7Certificates;
	}

	/**
	 * Stores the list as given, then wraps each CRL. A CRL that fails to wrap is logged and
	 * skipped, and the rest are still handled. The stored list keeps every entry, including CRLs
	 * left out of the revocation set.
	 */
	public void setCrls(List<X509CRL> crls) {
		this.crls = crls;

        if (crls != null && !crls.isEmpty()) {
            for (X509CRL crl : crls) {
                try {
                    CRLRevocationInfo crlInfo = new CRLRevocationInfo(crl, this);
                    // For an issuer already seen, the new CRL replaces the stored one only if it
                    // was issued strictly later; an equal or older issue date skips it. A CRL with
                    // a null issuer bypasses this check and is always added, and its map entry
                    // under the null key is overwritten.
                    if (crlInfo.getIssuerCertificate() != null && this.embeddedCRLsByIssuer.containsKey(crlInfo.getIssuerCertificate())) {
                        // Keep only most recent crl
                        CRLRevocationInfo previousCrl = this.embeddedCRLsByIssuer.get(crlInfo.getIssuerCertificate());
                        if (crlInfo.getIssueDate().after(previousCrl.getIssueDate())) {
                            this.embeddedRevocationInfo.remove(previousCrl);
                        } else {
                            continue;
                        }
                    }

                    this.embeddedRevocationInfo.add(crlInfo);
                    this.embeddedCRLsByIssuer.put(crlInfo.getIssuerCertificate(), crlInfo);
                } catch (Exception e) {
                    logger.warn("An error occurred while building CRLRevocationInfo: signature invalid?!", e);
                }
            }
        }
	}

	/**
	 * Ignores null and creates the CRL list if it is missing. It then gives one CRL the same
	 * per-issuer handling as setCrls, also recording isDssOrigin on the wrapper.
	 */
	public void addCrl(X509CRL crl, boolean isDssOrigin) {
		if (crl == null) {
			return;
		}

		if (this.crls == null) {
			this.crls = new ArrayList<X509CRL>();
		}
	    
        try {
            CRLRevocationInfo crlInfo = new CRLRevocationInfo(crl, this);
            crlInfo.setDssOrigin(isDssOrigin);
            
            if (crlInfo.getIssuerCertificate() != null && this.embeddedCRLsByIssuer.containsKey(crlInfo.getIssuerCertificate())) {
                CRLRevocationInfo previousCrl = this.embeddedCRLsByIssuer.get(crlInfo.getIssuerCertificate());
                if (crlInfo.getIssueDate().after(previousCrl.getIssueDate())) {
                    this.embeddedRevocationInfo.remove(previousCrl);
                } else {
                    // A CRL for a known issuer with an equal or older issue date is dropped
                    // without logging.
                    return;
                }
            }

            this.embeddedRevocationInfo.add(crlInfo);
            this.embeddedCRLsByIssuer.put(crlInfo.getIssuerCertificate(), crlInfo);
		} catch (Exception e) {
	        logger.warn("An error occurred while building CRLRevocationInfo: signature invalid?!", e);
		}
	}

	/**
	 * @return the crls
	 */
	public List<X509CRL> getCrls() {
		return this.crls;
	}

	/**
	 * @return the signatureDate
	 */
	public Date getSignatureDate() {
		return this.signatureDate;
	}

	/**
	 * @param signatureDate
	 *            the signatureDate to set
	 */
	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}

    /**
     * @return the digestVerified
     */
    public Boolean isDigestVerified() {
        return this.digestVerified;
    }

    /**
     * @param digestVerified the digestVerified to set
     */
    public void setDigestVerified(Boolean digestVerified) {
        this.digestVerified = digestVerified;
    }

	/**
	 * @return the embeddedRevocationInfo
	 */
	public Set<RevocationInfo> getEmbeddedRevocationInfo() {
		return this.embeddedRevocationInfo;
	}

	/**
	 * @param embeddedRevocationInfo
	 *            the embeddedRevocationInfo to set
	 */
	public void setEmbeddedRevocationInfo(Set<RevocationInfo> embeddedRevocationInfo) {
		this.embeddedRevocationInfo = embeddedRevocationInfo;
	}

	/**
	 * Returns false when an equal entry is already present, as Set.add does.
	 */
	public boolean addEmbeddedRevocationInfo(RevocationInfo aRevocationInfo) {
		return this.embeddedRevocationInfo.add(aRevocationInfo);
	}

    /**
     * Returns the signature info of the issuer certificate of this SignatureInfo (if one is set).
     *
     * @return signature info of the issuer certificate or null if the issuer certificate is not set.
     */
	public SignatureInfo getIssuerSignatureInfo() {
		// Looks up the issuer through getIssuerCertificate, which caches it.
		// A null certificateChain makes the copy throw NPE.
		if (getIssuerCertificate() != null) {
			// The derived info gets the same date and uses the issuer as its signing certificate.
			// Its chain is a copy without the current signing certificate, so its own issuer
			// lookup searches only the remaining certificates. It receives this object's
			// revocation set itself, so entries added through either object are visible to both.
			// CRLs, the digest result and the PKCS7 certificates are not carried over.
			SignatureInfo signatureInfo = new SignatureInfo();
			signatureInfo.setSignatureDate(this.signatureDate);
			signatureInfo.setSigningCertificate(this.issuerCertificate);
			List<X509Certificate> certificateChain = new ArrayList<>(this.certificateChain);
			certificateChain.remove(this.signingCertificate);
			signatureInfo.setCertificateChain(certificateChain);
			signatureInfo.setEmbeddedRevocationInfo(this.embeddedRevocationInfo);
			return signatureInfo;
		}
		return null;
	}
}
