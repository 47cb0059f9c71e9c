/*
 * Wraps a BouncyCastle basic OCSP response as revocation information for certificates.
 * Construction works out which embedded certificate signed the response, first by checking the
 * signature, then by the OCSP-signing extended key usage. Each public constructor then calls
 * verifyWithCertificateIssuer, which tries the checked certificate's issuer as the signer when the
 * first step did not verify. isValid accepts the response only after a verified signature, a
 * matching single response, an authorized responder and an unexpired nextUpdate, and then builds
 * or reuses a SingleSignatureResult for the responder. All status queries map a certificate to its
 * SingleResp through getResponse, which requires certificateIssuer to be set.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.RevocationReason;
import com.zenritia.consigno.api.SignatureTimestamp;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.utils.BouncyCastleUtils;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCSPRevocationInfo extends RevocationInfo {
	static final Logger logger = LoggerFactory.getLogger(OCSPRevocationInfo.class.getName());
	public static final String ID_PKIX_OCSP_NOCHECK = "1.3.6.1.5.5.7.48.1.5";
	
	private final BasicOCSPResp ocspResponse;
	private final RevocationInfo.Source source;
	private String distributionPoint;
	/**
	 * Starts with the first single response's thisUpdate and is overwritten by isValid with the
	 * dates of the response that matches the checked certificate.
	 */
	private Date issueDate; // The date at which this OCSP Response has been generated
	private Date expirationDate; // The expiration date for this OCSP Response
	/**
	 * Certificate that signed the OCSP response, also called the responder. It differs from
	 * certificateIssuer, which is the issuer of the certificate being checked.
	 */
	private X509Certificate issuerCertificate;
	private List<X509Certificate> certificateChain = new ArrayList<>();
	/**
	 * True once the response signature has been checked against the key of some known certificate;
	 * isValid rejects everything while it is false.
	 */
	private boolean digestVerified = false;
	/**
	 * Set when the cached signatureResult records an expiry failure, so that the next isValid call
	 * builds a fresh result instead of reusing it.
	 */
	private boolean signatureResultExpired = false;

	private X509Certificate certificateIssuer;
	private SignatureInfo signatureInfo;
	private SingleSignatureResult signatureResult;
	
	/**
	 * Method to build OCSPRevocationInfo from an online OCSP response and the issuer of the checked certificate
     */
	public OCSPRevocationInfo(BasicOCSPResp anOCSPResponse, X509Certificate aCertificateIssuer) throws Exception {
		this(anOCSPResponse, Source.ONLINE);
		this.certificateIssuer = aCertificateIssuer;
		// Runs after the common constructor has tried the embedded certificates, so it only acts
		// when none of them verified the signature.
		verifyWithCertificateIssuer();
	}
	
	/**
	 * Method to build OCSPRevocationInfo from signature info (embedded) with implicit source
	 */
	public OCSPRevocationInfo(BasicOCSPResp anOCSPResponse, SignatureInfo aSignatureInfo) throws Exception {
		this(anOCSPResponse, Source.EMBEDDED);
		this.signatureInfo = aSignatureInfo;
		// Taken from the signature info so that getResponse can rebuild CertificateIDs for
		// certificates this signature issued.
		this.certificateIssuer = signatureInfo.getIssuerCertificate();
		verifyWithCertificateIssuer();
	}
	
    /**
     * Method to build OCSPRevocationInfo from signature info (embedded) with explicit source
     */
    public OCSPRevocationInfo(BasicOCSPResp anOCSPResponse, SignatureInfo aSignatureInfo, Source aSource) throws Exception {
            this(anOCSPResponse, aSource);
            this.signatureInfo = aSignatureInfo;
            this.certificateIssuer = signatureInfo.getIssuerCertificate();
            verifyWithCertificateIssuer();
    }
	
	/**
	 * Common initialization from the OCSP response and its source
	 */
	private OCSPRevocationInfo(BasicOCSPResp anOCSPResponse, Source aSource) throws Exception {
		this.ocspResponse = anOCSPResponse;
		this.source = aSource;
		
		// Only the first single response seeds the dates; an empty response array throws from
		// here, outside the try below, so construction fails.
		SingleResp resp = ocspResponse.getResponses()[0];
		this.issueDate = resp.getThisUpdate();
		this.expirationDate = resp.getNextUpdate();
		
		// Try to get the certificate who signed the OCSP Response
		X509CertificateHolder[] ocspCertificateHolders = ocspResponse.getCerts();
		try {
			if (ocspCertificateHolders != null && ocspCertificateHolders.length > 0) {
				// 1st try, we try to find the issuer using OCSP Response signature
				for (X509CertificateHolder certHolder : ocspCertificateHolders) {
					// The first embedded certificate whose key verifies the response signature is
					// taken as the responder.
					digestVerified = ocspResponse.isSignatureValid(BouncyCastleUtils.getContentVerifierProvider(certHolder));
					if (digestVerified) {
						issuerCertificate = BouncyCastleUtils.getX509Certificate(certHolder);
						break;
					}
				}
				
				// 2nd try, we try to find the issuer using extended key usage
				if (!digestVerified) {
					for (X509CertificateHolder certHolder : ocspCertificateHolders) {
						X509Certificate cert = BouncyCastleUtils.getX509Certificate(certHolder);
						List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
						// Without a verified signature, the first certificate carrying the
						// OCSP-signing key usage is still taken as responder, so that a chain and
						// a signer status can be reported.
						if (extendedKeyUsage != null && extendedKeyUsage.contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
							issuerCertificate = cert;
							break;
						}
					}
					
					// The response signature could not be verified, so we record an unverified signature result
					signatureResult = new SingleSignatureResult();
					signatureResult.setDigestVerified(digestVerified);
					signatureResult.setSignatureTimestamp(new SignatureTimestamp(this.issueDate));
					signatureResult.setSignerStatus(new CertificateStatus(issuerCertificate));
				}
				
				// Setup certificate chain if an issuer has been found
				if (issuerCertificate != null) {
					List<X509Certificate> ocspCertificates = new ArrayList<>();
					for (X509CertificateHolder certHolder : ocspCertificateHolders) {
						X509Certificate cert = BouncyCastleUtils.getX509Certificate(certHolder);
						ocspCertificates.add(cert);
					}
					// The chain is built from the responder and all embedded certificates, so
					// intermediate certificates carried in the response can complete it.
					this.certificateChain = CertificateUtils.getCertificateChain(issuerCertificate, ocspCertificates);
				}
			}
		} catch (Exception e) {
			// Any failure here is only logged, which leaves digestVerified false or the issuer
			// unset, and isValid then rejects the response.
			logger.error("An error occurred while validating OCSP Response signature", e);
		}	
	}

	@Override
	public Source getSource() {
		return source;
	}
	
	@Override
	public Type getType() {
		return Type.OCSP;
	}
	
	@Override
	public X509Certificate getIssuerCertificate() {
		return issuerCertificate;
	}
	
	@Override
	public boolean isDigestVerified() {
		return digestVerified;
	}
	
	@Override
	public CertificateStatus.Validity getCertificateValidity(X509Certificate aCertificate, Date aDate) {
		// If this OCSP response is not valid for the requested certificate at the requested date, its status is not used
		if (!isValid(aCertificate, aDate)) {
			// Every status query is gated by isValid, so a response with an unverified, expired or
			// unauthorized signature only ever reports UNKNOWN.
			return CertificateStatus.Validity.UNKNOWN;
		}
		
		if (ocspResponse != null) {
			SingleResp response = getResponse(aCertificate);
			if (response != null) {
				Object status = response.getCertStatus();
				if (status == org.bouncycastle.cert.ocsp.CertificateStatus.GOOD) {
					return CertificateStatus.Validity.VALID;
				} else if (status instanceof RevokedStatus) {
					RevokedStatus revokedStatus = (RevokedStatus)status;
					
					// A certificate can be revoked in the future. In this case, we consider it is valid at the requested date.
					Date revocationDate = revokedStatus.getRevocationTime();
					// For example, revoked on 10 June and asked about 1 June gives VALID; asked
					// about 15 June, or with no revocation time, gives REVOKED.
					if (revocationDate != null && aDate.before(revocationDate)) {
						return CertificateStatus.Validity.VALID;
					} else {
						return CertificateStatus.Validity.REVOKED;
					}
				} else {
					return CertificateStatus.Validity.UNKNOWN;
				}
			}
		}
		return CertificateStatus.Validity.UNKNOWN;
	}
	
	@Override
	public boolean isRelevant(X509Certificate aCertificate) {
		// The responder certificate is never judged by its own response; the comparison is by
		// reference, not equals.
		if (aCertificate == issuerCertificate) {
			return false;
		}
		// Throws IllegalStateException when no certificateIssuer was set, because a CertificateID
		// needs the issuer's name and key.
		SingleResp response = getResponse(aCertificate);
		if (response == null) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean isValid(X509Certificate aCertificate, Date aDate) {
		if (!digestVerified) {
			return false;
		}
		
		if (!isRelevant(aCertificate)) {
			return false;
		}
		
		if (!isAuthorizedResponder()) {
			return false;
		}
		
		SingleResp certificateResponse = getResponse(aCertificate);
		// The dates are refreshed from the single response for this certificate, because a
		// response can hold several with different update times.
		this.issueDate = certificateResponse.getThisUpdate();
		this.expirationDate = certificateResponse.getNextUpdate();
		
		// Requested signature date is after OCSP Response expiration date (nextUpdate attribute of OCSPResponse), the OCSP Response signature is not valid
		if (this.expirationDate != null && aDate.after(this.expirationDate)) {
			signatureResult = new SingleSignatureResult();
			signatureResult.setDigestVerified(digestVerified);
			signatureResult.setSignatureTimestamp(new SignatureTimestamp(this.issueDate));
			signatureResult.setSignerStatus(new CertificateStatus(issuerCertificate));
			signatureResult.setException(new Exception("OCSP Response not valid: the signature date is after OCSP Response expiration date."));
			signatureResultExpired = true;
			return false;
		}
		
		// A result set by the constructor or an earlier non-expired call decides the outcome, so the chain is
		// not validated twice.
		if (signatureResult != null && !signatureResultExpired) {
			return (signatureResult.getValidationResult() == ValidationResult.SUCCESS);
		}
		signatureResultExpired = false;
		
		// The responder's own chain is validated as a signature made at the response's thisUpdate.
		// Embedded revocation data from the signature is passed on so that the responder can be
		// checked offline.
		if (needsRevocationInfo()) {
			SignatureInfo info = new SignatureInfo();
			info.setSignatureDate(this.issueDate);
			info.setDigestVerified(digestVerified);
			info.setSigningCertificate(issuerCertificate);
			info.setCertificateChain(certificateChain);
			
			if (signatureInfo != null) {
				info.setEmbeddedRevocationInfo(signatureInfo.getEmbeddedRevocationInfo());
			}
			
			signatureResult = new SingleSignatureResultBuilder().build(info);
			return (signatureResult.getValidationResult() == ValidationResult.SUCCESS);
		}
		
		// The OCSP signer needs no revocation check, so the OCSP Response is considered valid
		signatureResult = new SingleSignatureResult();
		signatureResult.setDigestVerified(digestVerified);
		signatureResult.setSignatureTimestamp(new SignatureTimestamp(issueDate));
		
		CertificateStatus status = new CertificateStatus(issuerCertificate);
		status.setValidity(CertificateStatus.Validity.NO_REVOCATION_CHECK);
		status.setTrust(CertificateStatus.Trust.VALID);
		signatureResult.setSignerStatus(status);
		
		return true;
	}
	
	/**
	 * Returns false when the responder carries the id-pkix-ocsp-nocheck marker, true otherwise,
	 * and null when no responder is known. The marker is looked up among the non-critical
	 * extension OIDs and the extended key usage list.
	 */
	public Boolean needsRevocationInfo() {
		if (this.issuerCertificate == null) {
			logger.warn("IssuerCertificate null");
			return null;
		}
		
		Set<String> nonCriticalExtensionOIDs =  this.issuerCertificate.getNonCriticalExtensionOIDs();
		List<String> extendedKeyUsage = new ArrayList<String>();
		
		try {
			extendedKeyUsage = this.issuerCertificate.getExtendedKeyUsage();
		} catch (CertificateParsingException e) {
			logger.warn("An error occurred while parsing extended key usage", e);
		}
		
		// A key-usage parsing failure leaves extendedKeyUsage as an empty list, so only the
		// extension OIDs decide the result.
		if (nonCriticalExtensionOIDs.contains(ID_PKIX_OCSP_NOCHECK) || (extendedKeyUsage != null && extendedKeyUsage.contains(ID_PKIX_OCSP_NOCHECK))) {
			return false;
		} else {
			return true;
		}
	}
	
	private void verifyWithCertificateIssuer() {
		// The issuer is used only if nothing verified yet. On success, the cached unverified
		// result is dropped so that isValid rebuilds it, and the chain is built from the issuer
		// alone.
		if (digestVerified || certificateIssuer == null) {
			return;
		}
		try {
			X509CertificateHolder issuerHolder = new X509CertificateHolder(certificateIssuer.getEncoded());
			if (ocspResponse.isSignatureValid(BouncyCastleUtils.getContentVerifierProvider(issuerHolder))) {
				digestVerified = true;
				issuerCertificate = certificateIssuer;
				signatureResult = null;
				certificateChain = CertificateUtils.getCertificateChain(issuerCertificate, new ArrayList<X509Certificate>());
			}
		} catch (Exception e) {
			logger.error("An error occurred while validating OCSP Response signature", e);
		}
	}
	
	/**
	 * Accepts the response when it was signed by the issuer of the checked certificate itself, or
	 * by a delegated responder. A delegated responder must carry the OCSP-signing key usage and be
	 * accepted by CertificateUtils.isChildCertificate as a child of that issuer.
	 */
	private boolean isAuthorizedResponder() {
		if (issuerCertificate.equals(certificateIssuer)) {
			return true;
		}
		try {
			List<String> extendedKeyUsage = issuerCertificate.getExtendedKeyUsage();
			return extendedKeyUsage != null && extendedKeyUsage.contains(KeyPurposeId.id_kp_OCSPSigning.getId())
					&& CertificateUtils.isChildCertificate(issuerCertificate, certificateIssuer);
		} catch (CertificateParsingException e) {
			return false;
		}
	}
	
	private SingleResp getResponse(X509Certificate aCertificate, X509Certificate anIssuerCertificate) {
		try {
			SingleResp[] responses = ocspResponse.getResponses();
			// Each single response names its own hash algorithm, so the expected CertificateID is
			// rebuilt with that algorithm before comparing. It matches only when the hash
			// algorithm, issuer name hash, issuer key hash and serial number are all equal.
			for (SingleResp response : responses) {
				DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
				DigestCalculator dc = dcp.get(new AlgorithmIdentifier(response.getCertID().getHashAlgOID(), DERNull.INSTANCE));
				CertificateID id = new CertificateID(dc, new X509CertificateHolder(anIssuerCertificate.getEncoded()), aCertificate.getSerialNumber());
				boolean isValid = id.equals(response.getCertID());
				if (isValid) {
					return response;
				}
			}
		} catch (Exception e) {
			// An encoding or digest error is logged and treated as no matching response.
			logger.error("An error occurred while trying to validate the OCSP response", e);
		}
		return null;
	}
	
	private SingleResp getResponse(X509Certificate aCertificate) {
		if (certificateIssuer == null) {
			throw new IllegalStateException("Issuer of the certificate is missing");
		}
		
		return getResponse(aCertificate, certificateIssuer);
	}
	
	@Override
	public boolean isSigned() {
		return signatureResult != null;
	}
	
	@Override
	public SingleSignatureResult getSignatureResult() {
		return signatureResult;
	}
	
	@Override
	public ValidationResult getValidationResult() {
		if (isSigned()) {
			return signatureResult.getValidationResult();
		}
		// UNKNOWN means that neither the constructor nor isValid has built a result yet.
		return ValidationResult.UNKNOWN;
	}
	
	/**
	 * Get the date at which this OCSPResponse has been generated.
	 * 
	 * @return A Date
	 */
	@Override
	public Date getIssueDate() {
		return issueDate;
	}
	
	/**
	 * Get the date at which the OCSPResponse can be considered to be outdated.
	 * 
	 * @return A Date
	 */
	@Override
	public Date getExpirationDate() {
		return expirationDate;
	}
	
	@Override
	public Date getRevocationDate(X509Certificate aCertificate, Date aDate) {
		SingleResp response = getResponse(aCertificate);
		if (response != null) {
			Object status = response.getCertStatus();
			if (status instanceof RevokedStatus) {
				RevokedStatus revokedStatus = (RevokedStatus)status;
				return revokedStatus.getRevocationTime();
			}
		}
		return null;
	}
	
	@Override
	public RevocationReason getRevocationReason(X509Certificate aCertificate, Date aDate) {
		SingleResp response = getResponse(aCertificate);
		if (response != null) {
			Object status = response.getCertStatus();
			if (status instanceof RevokedStatus) {
				RevokedStatus revokedStatus = (RevokedStatus)status;
				return RevocationReason.getInstance(revokedStatus.getRevocationReason());
			}
		}
		return null;
	}
	
	public BasicOCSPResp getOcspResponse() {
		return ocspResponse;
	}
	
	public List<X509Certificate> getCertificateChain() {
		return certificateChain;
	}
	
	@Override
	public String getDistributionPoint() {
		return distributionPoint;
	}
	
	public void setDistributionPoint(String distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
