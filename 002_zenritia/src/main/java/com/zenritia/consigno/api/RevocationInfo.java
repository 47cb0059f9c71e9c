package com.zenritia.consigno.api;

import com.zenritia.consigno.api.signature.CertificateStatus;
import com.zenritia.consigno.api.signature.OCSPRevocationInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Defines a revocation information.
 *
 */
public abstract class RevocationInfo implements Comparable<RevocationInfo> {
	
	/**
	 * Flag set from outside through setDssOrigin; not used by any logic in this class.
	 */
	private boolean isDssOrigin;
	
	/**
	 * Defines a possible source for revocation info.
	 *
	 */
	public enum Source {
		/** The revocation info comes from the signature itself */
		EMBEDDED, 
		/** The revocation info comes from an online source */
		ONLINE, 
		/** The revocation info comes from a local source, i.e. a pre-filled cache */
		CACHE 
	};
	
	/** 
	 * Defines the possible types for revocation info 
	 *
	 */
	public enum Type {
		/**
		 * Used by getType; toString prints it when non-null.
		 */
		CRL, OCSP
	}
	
	/**
	 * Returns the source of this revocation info
	 * 
	 * @return the source of this revocation info
	 */
	public abstract Source getSource();
	
	/**
	 * Returns the CRL Distribution Point
	 * 
	 * @return the CRL Distribution Point
	 */
	public abstract String getDistributionPoint();
	
	/**
	 * Returns the type of this revocation info
	 * 
	 * @return {@link Type}
	 */
	public abstract Type getType();

	/**
	 * Gets the issuer certificate
	 * @return the issuer certificate
	 */
	public abstract X509Certificate getIssuerCertificate();
	
	/**
	 * Returns the revocation status of the certificate at the given date
	 * 
	 * @param cert the certificate
	 * @param validDate the validation date
	 * @return {@link CertificateStatus.Validity}
	 */
	public abstract CertificateStatus.Validity getCertificateValidity(X509Certificate cert, Date validDate);
	
	/**
	 * Returns true if the revocation info is signed
	 * @return true if the revocation info is signed
	 */
	public abstract boolean isSigned();
	
	/**
	 * Returns true if the digest of the revocation info is verified
	 * @return true if the digest of the revocation info is verified
	 */
	public abstract boolean isDigestVerified();
	
	/**
	 * Returns the single signature result holding revocation info
	 * @return the single signature result holding revocation info
	 */
	public abstract SingleSignatureResult getSignatureResult();
	
	/**
	 * Returns the validation result
	 * @return the validation result
	 */
	public abstract ValidationResult getValidationResult();
	
	/**
	 * Checks if this revocation info object is relevant, i.e. the one which
	 * should be used to get the revocation status of the given certificate.
	 * 
	 * @param cert the certificate
	 * @return true if the revocation info is relevant, i.e. if it was emitted
	 *         by the emitter of the certificate
	 */
	public abstract boolean isRelevant(X509Certificate cert);

	/**
	 * Checks if this revocation info object should be used to return the 
	 * certificate revocation status, given that <i>at</i> is a valid date 
	 * for the given certificate. 
	 * This method does not consider the issuing date of the revocation info.
	 * 
	 * @param cert the certificate
	 * @param at a date that is considered as a valid date for the given certificate
	 * @return true if the revocation info is relevant and is not expired
	 */
	public abstract boolean isValid(X509Certificate cert, Date at);
	
	/**
	 * Returns the date this revocation info will be out-dated: next update time.
	 * 
	 * @return the date this revocation info will be out-dated
	 */
	public abstract Date getExpirationDate();
	
	/**
	 * Returns the issue time of this revocation info
	 * 
	 * @return the issue time of this revocation info
	 */
	public abstract Date getIssueDate();
	
	/**
	 * Checks if the certificate has been revoked or not
	 * @param aCert the certificate
	 * @param aCheckDate the date to check the revocation status
	 * @return true if the certificate has been revoked
	 */
	public boolean isRevoked(X509Certificate aCert, Date aCheckDate) {
		// Only REVOKED counts; any other validity, including an unknown one, returns false.
		return getCertificateValidity(aCert, aCheckDate) == CertificateStatus.Validity.REVOKED;
	}

	/**
	 * Returns the revocation date
	 * @param aCert the certificate
	 * @param aCheckDate the date to check the revocation status
	 * @return the revocation date, or <b>null</b> if the certificate has not been revoked a the given date
	 */
	public abstract Date getRevocationDate(X509Certificate aCert, Date aCheckDate);

	/**
	 * Returns the revocation reason
	 * @param aCert the certificate
	 * @param aCheckDate the date to check the revocation status
	 * @return {@link RevocationReason}
	 */
	public abstract RevocationReason getRevocationReason(X509Certificate aCert, Date aCheckDate);
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Each part is added only when non-null, so a partially filled subclass still prints.
		StringBuilder sb = new StringBuilder();
		sb.append("RevocationInfo [");
		if (getValidationResult() != null) {
			sb.append("Validation Result=" + getValidationResult() + ", ");
		}
		if (getSource() != null) {
			sb.append("source=" + getSource() + ", ");
		}
		if (getType() != null) {
			sb.append("type=" + getType() + ", ");
		}
		if (getIssueDate() != null) {
			// A new SimpleDateFormat is created per call because that class is not thread-safe; it
			// uses the default time zone.
			sb.append("issue date=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getIssueDate()) + ", ");
		}
		if (getIssuerCertificate() != null) {
			// No separator follows the issuer because it is always the last field.
			sb.append("issuer=" + getIssuerCertificate().getSubjectDN().getName());
		}
		
		sb.append("]");
		return sb.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(RevocationInfo obj) {
		
		// Ordering: OCSP sorts before CRL, then EMBEDDED before other sources; ONLINE and CACHE
		// compare equal. Two OCSP infos from ONLINE and EMBEDDED give 1, so the embedded one comes
		// first.
		if (this instanceof OCSPRevocationInfo) {
			if (obj instanceof OCSPRevocationInfo) {
				
				// A null source throws NullPointerException in this switch.
				switch (getSource()) {
				case EMBEDDED:
					if (obj.getSource() == Source.EMBEDDED) {
						return 0;
					}
					return -1;
				case ONLINE:
				case CACHE:
				default:
					if (obj.getSource() == Source.EMBEDDED) {
						return 1;
					}
					return 0;
				}
			} else {
				// An OCSP info always sorts before a non-OCSP one.
				return -1;
			}
		} else { // this is not an OCSP revocation info
			if (obj instanceof OCSPRevocationInfo) {
				return 1;
			} else { // neither is obj
				
				switch (getSource()) {
				case EMBEDDED:
					if (obj.getSource() == Source.EMBEDDED) {
						return 0;
					}
					return -1;
				case ONLINE:
				case CACHE:
				default:
					if (obj.getSource() == Source.EMBEDDED) {
						return 1;
					}
					return 0;
				}
			}
		}
	}
	
	public boolean isDssOrigin() {
		return isDssOrigin;
	}
	
	public void setDssOrigin(boolean isDssOrigin) {
		this.isDssOrigin = isDssOrigin;
	}
}
