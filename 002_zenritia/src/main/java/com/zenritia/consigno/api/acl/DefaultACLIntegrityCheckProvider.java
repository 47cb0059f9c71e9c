/*
 * Verifies an ACL's raw bytes as an enveloped signature and requires a SUCCESS result. It then
 * requires the signature timestamp to be no older than the configured number of days. An age
 * failure raises ACL_EXPIRED; every other failure is wrapped as ACL_COMPROMISED_INTEGRITY.
 * validateTimestamp is protected so subclasses can apply the age rule alone.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.SignatureResult;
import com.zenritia.consigno.api.SignatureType;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.ValidationContext;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check that the ACL has a valid signature and a recent enough time stamp.
 */
public class DefaultACLIntegrityCheckProvider implements ACLIntegrityCheckProvider {

	private static final Logger logger = LoggerFactory.getLogger(DefaultACLIntegrityCheckProvider.class);

	@Override
	public void checkIntegrity(final ACL anACL) throws APIInitializationException {
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(anACL.getRawACL());
			SignatureResult result = validateSignature(is);

			// An exception reported inside the result is rethrown here and then handled by the
			// catch clauses below.
			if (result.getException() != null) {
				throw result.getException();
			}

			if (result.getValidationResult() != ValidationResult.SUCCESS) {
				throw new Exception("The ACL Signature is not valid: " + result.getValidationResult());
			}
			
			validateSignatureTimestamp(result);

		} catch (APIInitializationException e) {
			throw e;
		} catch (Exception e) {
			logger.error("ACL integrity check failed.", e);
			throw new APIInitializationException(ApiInitializationError.ACL_COMPROMISED_INTEGRITY, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * The context switches off CA trust and certificate validity checks. The finally block wipes
	 * it even when validate throws.
	 */
	private SignatureResult validateSignature(final InputStream anInputStream) throws APIInitializationException, ApiException {
		ValidationContext ctx = new ValidationContext();
		try {
			ctx.setSignatureType(SignatureType.ENVELOPED);
			ctx.setInput(anInputStream);
			ctx.setCertificateTrustPolicy(ValidationContext.CertificateTrustPolicy.TRUST_ALL_CERTIFICATE_AUTHORITIES);
			ctx.setCertificateValidityPolicy(ValidationContext.CertificateValidityPolicy.NO_VALIDITY_CHECK);

			ACLEnvelopedSignature signature = new ACLEnvelopedSignature(ctx);
			SignatureResult result = signature.validate();
			return result;
		} finally {
			ctx.wipe();
		}
	}
	
	private void validateSignatureTimestamp(final SignatureResult aSignatureResult) throws APIInitializationException {
		
		// Only the first single-signature result is used. An empty list or a missing timestamp
		// throws a runtime exception, which checkIntegrity turns into ACL_COMPROMISED_INTEGRITY.
		Date signatureDate = ((SingleSignatureResult) aSignatureResult.getResults().get(0)).getSignatureTimestamp().getDate();
		validateTimestamp(signatureDate);
	}
	
	protected void validateTimestamp(final Date aTimestamp) throws APIInitializationException {
		// Calculate valid range
		Calendar calendar = Calendar.getInstance();
		// The cutoff is now minus the configured period. Example with 30 days: a timestamp 31 days
		// old is before the cutoff and throws; one 29 days old passes. A timestamp exactly at the
		// cutoff passes, because before() is strict.
		calendar.add(Calendar.DAY_OF_YEAR, -Settings.getAclSignaturePeriodOfValidity());
		Date expirationDate = calendar.getTime();
		
		// Compare dates
		if (aTimestamp.before(expirationDate)) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			logger.warn("The license date ({}) is older than authorized ({} days)", 
					df.format(aTimestamp), Settings.getAclSignaturePeriodOfValidity());
			throw new APIInitializationException(ApiInitializationError.ACL_EXPIRED, "The license is older than authorized.");
		}
	}

}
