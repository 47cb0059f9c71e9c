/*
 * Holds the timestamp of a PDF signature. Given PDF signature info, the constructor checks the
 * embedded timestamp token against the certificate named by the token's signer ID and stores the
 * outcome as a single signature result. Later calls read that result to report the status, whether
 * a token was checked, and which date to return. With no token, the result stays null and the
 * status defaults to success.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.pdf.PdfSignatureInfo;
import com.zenritia.consigno.api.signature.SignatureInfo;
import com.zenritia.consigno.api.signature.SingleSignatureResultBuilder;
import com.zenritia.consigno.api.utils.BouncyCastleUtils;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureTimestamp {

	private static final Logger logger = LoggerFactory.getLogger(SignatureTimestamp.class.getName());

	private Date signatureDate;

	private TimeStampToken token;

	private SingleSignatureResult signatureResult;

	/**
	 * Date-only form: token and result stay null, so isSigned() is false and getValidationResult()
	 * returns SUCCESS.
	 */
	public SignatureTimestamp(Date aSignatureDate) {
		signatureDate = aSignatureDate;
	}

	public SignatureTimestamp(PdfSignatureInfo aPdfSignatureInfo) {
		if (aPdfSignatureInfo == null) {
			throw new IllegalArgumentException("PdfSignatureInfo cannot be null");
		}

		signatureDate = aPdfSignatureInfo.getSignatureDate();

		// Without a token, token and signatureResult keep their null defaults.
		if (aPdfSignatureInfo.getTimeStampToken() != null) {

			token = aPdfSignatureInfo.getTimeStampToken();

			try {

				// The token's certificate store supplies both the signer certificate and the
				// chain.
				Store tsCertificateStore = token.getCertificates();

				// The unchecked cast is needed because Store is used raw; the matches are copied
				// into a list so the first can be taken by index.
				@SuppressWarnings("unchecked")
				List<X509CertificateHolder> matches = new ArrayList<X509CertificateHolder>(
						tsCertificateStore.getMatches(token.getSID()));
				// If no certificate matches the signer ID, get(0) throws and the outer catch
				// builds the fallback result.
				X509CertificateHolder tsCertificateHolder = matches.get(0);
				X509Certificate tsCertificate = BouncyCastleUtils.getX509Certificate(tsCertificateHolder);

				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> tsCertificates = tsCertificateStore.getMatches(null);
				List<X509Certificate> tsCertificateChain = BouncyCastleUtils.getX509Certificates(tsCertificates);

				BcRSAContentVerifierProviderBuilder verifierProviderBuilder = new BcRSAContentVerifierProviderBuilder(
						new DefaultDigestAlgorithmIdentifierFinder());
				CMSSignatureAlgorithmNameGenerator nameGenerator = new DefaultCMSSignatureAlgorithmNameGenerator();
				SignatureAlgorithmIdentifierFinder sigAlgFinder = new DefaultSignatureAlgorithmIdentifierFinder();
				DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

				SignerInformationVerifier sigVerifier = new SignerInformationVerifier(nameGenerator, sigAlgFinder,
						verifierProviderBuilder.build(tsCertificateHolder), digestCalculatorProvider);

				boolean digestVerified = false;

				// Validation failures are caught here so the timestamp still yields a full result,
				// with the digest marked unverified, rather than the bare fallback.
				try {
					token.validate(sigVerifier);
					digestVerified = true;
				} catch (Exception e) {
					logger.warn("TimeStamp signature is invalid", e);
				}

				// This local shadows the field, so the field keeps the PDF's claimed date; the
				// token's generation time only goes into the SignatureInfo.
				Date signatureDate = token.getTimeStampInfo().getGenTime();

				SignatureInfo signatureInfo = new SignatureInfo();
				signatureInfo.setSignatureDate(signatureDate);
				signatureInfo.setDigestVerified(digestVerified);
				signatureInfo.setSigningCertificate(tsCertificate);
				signatureInfo.setCertificateChain(tsCertificateChain);
				signatureInfo.setEmbeddedRevocationInfo(aPdfSignatureInfo.getEmbeddedRevocationInfo());

				signatureResult = new SingleSignatureResultBuilder().build(signatureInfo);
			} catch (Exception e) {
				logger.error("An error occurred while trying to verify TimeStamp signature", e);
				// No exception is set on the fallback, so its status comes from convert(false),
				// which gives FAILURE.
				signatureResult = new SingleSignatureResult();
				signatureResult.setDigestVerified(false);
			}
		}

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SignatureTimestamp [");
		if (getValidationResult() != null) {
			sb.append("Validation Result=" + getValidationResult() + ", ");
		}
		if (signatureDate != null) {
			// A new formatter is made on each call; it uses the default time zone.
			sb.append("signatureDate=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signatureDate) + ", ");
		}
		if (signatureResult != null) {
			sb.append("signatureResult=" + signatureResult + ", ");
		}
		sb.append("]");
		return sb.toString();
	}

	public ValidationResult getValidationResult() {
		if (signatureResult != null) {
			return signatureResult.getValidationResult();
		} else {
			// A missing result counts as success, so an absent timestamp never lowers a combined
			// status.
			return ValidationResult.SUCCESS;
		}
	}

	public boolean isValid() {
		return getValidationResult() == ValidationResult.SUCCESS;
	}

	public Date getDate() {
		// Only a checked and successful token supplies its generation time; otherwise the stored
		// date is returned.
		if (isSigned() && isValid()) {
			return token.getTimeStampInfo().getGenTime();
		} else {
			return signatureDate;
		}
	}

	public boolean isSigned() {
		return signatureResult != null;
	}

	public TimeStampToken getToken() {
		return token;
	}

	public void setToken(TimeStampToken token) {
		this.token = token;
	}

	public SingleSignatureResult getSignatureResult() {
		return signatureResult;
	}

	public void setSignatureResult(SingleSignatureResult signatureResult) {
		this.signatureResult = signatureResult;
	}

	public Date getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}
}
