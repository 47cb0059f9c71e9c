/*
 * Bundles what a signing call needs: a certificate, a certification level given as text, a reason,
 * a location, an appearance and an id. The certificate is either the API's own Certificate type or
 * a raw X509Certificate, depending on which constructor was used. getCertificationLevelValue turns
 * the level text into a number, and getResolvedCustomText fills placeholders in the appearance's
 * custom text with values drawn from this object. Equality and hashing cover the API certificate,
 * level, appearance, reason and id, but not the X509 certificate or the location.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.Certificate;

import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;

public class SignatureData {

	/**
	 * Has only a getter, so the X509 constructor is the only way to set it.
	 */
	private X509Certificate x509Certificate;
	/**
	 * Set only by the Certificate constructors and setCertificate; the X509 constructor leaves it
	 * null.
	 */
	private com.zenritia.consigno.api.Certificate signingCertificate;
	private String certificationLevel;
	private String signatureReason;
	private String signatureLocation;
	private SignatureAppearance signatureAppearance;
	private String id;
		
	public SignatureData(){
	}
	
    public SignatureData(Certificate aCertificate, String aCertificationLevel, String aSignatureReason, SignatureAppearance aSignatureAppearance){
        this.signingCertificate = aCertificate;
        this.certificationLevel = aCertificationLevel;
        this.signatureReason = aSignatureReason;
        this.signatureAppearance = aSignatureAppearance;
    }

    public SignatureData(Certificate aCertificate, String aCertificationLevel, String aSignatureReason, SignatureAppearance aSignatureAppearance, String aSignatureLocation){
    	this(aCertificate, aCertificationLevel, aSignatureReason, aSignatureAppearance);
        this.signatureLocation = aSignatureLocation;
    }
    
	/**
	 * Sets x509Certificate and leaves signingCertificate null, so getCertificate returns null for
	 * objects built this way.
	 */
	public SignatureData(X509Certificate aCertificate, String aCertificationLevel, String aSignatureReason, SignatureAppearance aSignatureAppearance, String aSignatureLocation){
		this.x509Certificate = aCertificate;
		this.certificationLevel = aCertificationLevel;
		this.signatureReason = aSignatureReason;
		this.signatureAppearance = aSignatureAppearance;
		this.signatureLocation = aSignatureLocation;
	}
	

    @Override
    public String toString() {
        return "SignatureData [certificate=" + this.signingCertificate + ", certificationLevel=" + this.certificationLevel + ", signatureReason="
                        + this.signatureReason + ", signatureAppearance=" + this.signatureAppearance + "]";
    }

    /**
     * Hashes the same members equals compares, so two instances that differ only in location or
     * X509 certificate are equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.signingCertificate == null) ? 0 : this.signingCertificate.hashCode());
        result = prime * result + ((this.certificationLevel == null) ? 0 : this.certificationLevel.hashCode());
        result = prime * result + ((this.signatureAppearance == null) ? 0 : this.signatureAppearance.hashCode());
        result = prime * result + ((this.signatureReason == null) ? 0 : this.signatureReason.hashCode());
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SignatureData other = (SignatureData) obj;
        if (this.signingCertificate == null) {
            if (other.signingCertificate != null) {
                return false;
            }
        } else if (!this.signingCertificate.equals(other.signingCertificate)) {
            return false;
        }
        if (this.certificationLevel == null) {
            if (other.certificationLevel != null) {
                return false;
            }
        } else if (!this.certificationLevel.equals(other.certificationLevel)) {
            return false;
        }
        if (this.signatureAppearance == null) {
            if (other.signatureAppearance != null) {
                return false;
            }
        } else if (!this.signatureAppearance.equals(other.signatureAppearance)) {
            return false;
        }
        if (this.signatureReason == null) {
            if (other.signatureReason != null) {
                return false;
            }
        } else if (!this.signatureReason.equals(other.signatureReason)) {
            return false;
        }
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }
        return true;
    }

    public Certificate getCertificate() {
        return this.signingCertificate;
    }

    public void setCertificate(final Certificate certificate) {
        this.signingCertificate = certificate;
    }

    /**
     * Matches case-insensitively: "allowFormFilling" gives 2 and "noChangesAllowed" gives 1. Blank
     * text, "noCertification" and any unknown text all give 0, e.g. "NOCHANGESALLOWED" gives 1
     * while "locked" gives 0.
     */
    public int getCertificationLevelValue() {
        if (StringUtils.isBlank(this.certificationLevel)) {
            return 0;
        }
        if (this.certificationLevel.equalsIgnoreCase("allowFormFilling")) {
            return 2;
        } else if (this.certificationLevel.equalsIgnoreCase("noCertification")) {
            return 0;
        } else if (this.certificationLevel.equalsIgnoreCase("noChangesAllowed")) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getCertificationLevel() {
        return this.certificationLevel;
    }

    public void setCertificationLevel(final String certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    public String getSignatureReason() {
        return this.signatureReason;
    }

    public void setSignatureReason(final String signatureReason) {
        this.signatureReason = signatureReason;
    }

    public String getSignatureLocation() {
        return this.signatureLocation;
    }

    public void setSignatureLocation(final String signatureLocation) {
        this.signatureLocation = signatureLocation;
    }

    public SignatureAppearance getSignatureAppearance() {
        return this.signatureAppearance;
    }

    public void setSignatureAppearance(final SignatureAppearance signatureAppearance) {
        this.signatureAppearance = signatureAppearance;
    }

    /**
     * Starts from the trimmed custom text, or empty text if it is null. For each
     * CustomTextVariable whose id occurs, it finds the declaration with getWholeDeclaration and
     * replaces every occurrence of it with the value resolved from this object. Returns null when
     * only whitespace remains. Requires a non-null appearance.
     */
    public String getResolvedCustomText() {
        String customText = StringUtils.trimToEmpty(this.signatureAppearance.getCustomText());
        for (final CustomTextVariable var : CustomTextVariable.values()) {
            // Variables are handled in enum order and each test runs on the already-substituted
            // text, so a resolved value that contains another variable's id is expanded if that
            // variable comes later in the enum.
            if (customText.contains(var.getId())) {
                customText = customText.replace(var.getWholeDeclaration(customText), var.getResolvedValue(this));
            }
        }
        return StringUtils.trimToNull(customText);
    }

	public X509Certificate getX509Certificate() {
		return this.x509Certificate;
	}

	public String getId() {
		return this.id;
	}
	
	public void setId(final String aId) {
		this.id = aId;
	}
}
