package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ACL validation strategy that relies on the local ACL cache and refreshes it from the online service.
 */
public class LegacyACLStrategy extends BaseACLStrategy {

	private static final Logger LOGGER = LoggerFactory.getLogger(LegacyACLStrategy.class);

	/**
	 * A valid cached ACL older than this many days is refreshed from the online service.
	 */
	private static final int MAX_LOCAL_ACL_AGE_IN_DAYS = 7;

    @Override
	public void validateACLs(String aLicenseKey) throws APIInitializationException {
		validatePlatformACL(aLicenseKey);
		LOGGER.info("Platform ACL check OK");
		validateIssuerACL(aLicenseKey);
		LOGGER.info("Issuer ACL check OK");
	}

	/**
	 * A valid cached platform ACL is accepted even when the online refresh fails. Without a valid
	 * cache, the online ACL must be valid or initialization fails.
	 */
	private void validatePlatformACL(String aLicenseKey) throws APIInitializationException {
		
		ACL localCacheAcl = null;
		
		ACLValidityResult cacheResult = null;
		ACLValidityResult onlineResult = null;
		
		try {
			localCacheAcl = getPlatformACLFromLocalCache(aLicenseKey);			
		} catch (APIInitializationException e) {
			cacheResult = new ACLValidityResult(false, e.getError());
		}
		
		if (localCacheAcl != null) {
			cacheResult = getACLValidityResult(localCacheAcl);			
		}
		
		if (cacheResult != null && cacheResult.isValid()) {
			
			// A valid cacheResult only comes from the cached ACL itself, so localCacheAcl is not
			// null here.
			if (isAclOlderThan(localCacheAcl, MAX_LOCAL_ACL_AGE_IN_DAYS)) {
				// Local cache is still usable, try to refresh it from the online service
				ACL onlineAcl = null;
				
				try {
					onlineAcl = getPlatformACLOnline(aLicenseKey);
				} catch (APIInitializationException e) {
					onlineResult = new ACLValidityResult(false, e.getError());
				}
				
				if (onlineAcl != null) {
					onlineResult = getACLValidityResult(onlineAcl);
				}
				
				// A failed or invalid refresh is ignored, and the older cached ACL still passes.
				if (onlineResult != null && onlineResult.isValid()) {
					storePlatformACLInLocalCache(onlineAcl);
				}
			}
			return;
		} else {
			// Validate that we can at least reach the service online
			ACL onlineAcl = null;
			
			try {				
				onlineAcl = getPlatformACLOnline(aLicenseKey);
			} catch (APIInitializationException e) {
				onlineResult = new ACLValidityResult(false, e.getError());;
			}
			
			if (onlineAcl != null) {
				onlineResult = getACLValidityResult(onlineAcl);
			}			
			
			if (onlineResult != null && onlineResult.isValid()) {
				storePlatformACLInLocalCache(onlineAcl);
				return;
			}
		}
		
		ApiInitializationError error = null;		
		
		if (onlineResult != null) {
			error = onlineResult.getError();
		}
		
		// The online error is preferred. When the service gave no error or reported ACL_NOT_FOUND,
		// the cache error is thrown instead, if there is one.
		if (error == null || error.equals(ApiInitializationError.ACL_NOT_FOUND)) {
			
			if (cacheResult != null) {
				error = cacheResult.getError();
			}
		}
		
		if (error != null) {
			throw new APIInitializationException(error);
		} else {
			throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR);
		}
	}

	/**
	 * Exceptions from getIssuerACLOnline propagate unchanged. A null or invalid issuers ACL, from
	 * the cache and then online, gives ACL_SERVICE_ERROR.
	 */
	private void validateIssuerACL(String aLicenseKey) throws APIInitializationException {		
		
		ACL localCacheAcl = getIssuerACLFromLocalCache();
		
		if (localCacheAcl != null) {
			
			ACLValidityResult result = getACLValidityResult(localCacheAcl);
			
			if (result.isValid()) {
				// Local cache is OK, check that we can reach the online service
				if (!isAclOlderThan(localCacheAcl, MAX_LOCAL_ACL_AGE_IN_DAYS)) {
					return;
				}
				
				ACL onlineAcl = getIssuerACLOnline(aLicenseKey);
				
				if (onlineAcl != null && getACLValidityResult(onlineAcl).isValid()) {
					storeIssuerACLInLocalCache(onlineAcl);
					return;
				}
				
				// Check if still within the tolerance period of the ACL local cache
				if (isAclOlderThan(localCacheAcl, Settings.getAclSignaturePeriodOfValidity())) {
					throw new APIInitializationException(ApiInitializationError.ACL_EXPIRED);
				}
				return;
			}
		}
		
		ACL onlineAcl = getIssuerACLOnline(aLicenseKey);
		
		if (onlineAcl != null) {
			ACLValidityResult onlineResult = getACLValidityResult(onlineAcl);
			
			if (onlineResult.isValid()) {
				storeIssuerACLInLocalCache(onlineAcl);
				return;
			}
		}
		
		throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR);		
	}
	
	/**
	 * Compare present and past date to see if the signature of an ACL is older than a given age
	 *
	 * @param anACL
	 * @param aMaximumAgeInDays
	 *
	 * @return true if the ACL's age is greater than the 'aMaximumAgeInDays' or its signature date is unknown, otherwise false.
	 */
	private boolean isAclOlderThan(ACL anACL, int aMaximumAgeInDays) {
		final Date signatureDate= getAclSignatureDate(anACL);
		if(signatureDate != null) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(signatureDate);
			calendar.add(Calendar.DAY_OF_YEAR, aMaximumAgeInDays);
			final Date expirationDate = calendar.getTime();

			if (expirationDate.before(new Date())) {
			    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				LOGGER.warn("The signature date ({}) is older than authorized ({} days)", df.format(signatureDate), aMaximumAgeInDays);
				return true;
			} else {
				return false;
			}

		} else {
			return true;
		}
	}

	/**
	 * Return the signature date of an ACL
	 *
	 * @param anACL
	 *
	 * @return Date of the signature, null if no signature date information is present
	 */
	protected Date getAclSignatureDate(ACL anACL) {
		// Only the first signer's signing-time attribute is read. No signers, no signed
		// attributes, or a time not encoded as UTCTime raises an exception, which is logged and
		// turned into null.
		try {
			CMSSignedData s = new CMSSignedData(anACL.getRawACL());
			SignerInformationStore signersStore = s.getSignerInfos();

			Collection<?> signers = signersStore.getSigners();
			@SuppressWarnings("unchecked")
            SignerInformation signer = (SignerInformation) signers.iterator().next();

			Attribute attrib = signer.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
			ASN1UTCTime  utcSigningTimeAttrib  =  (ASN1UTCTime) attrib.getAttrValues().getObjects().nextElement();
			if(utcSigningTimeAttrib == null) {
				return null;
			} else {
				return utcSigningTimeAttrib.getDate();
			}
		} catch (Exception e) {
			LOGGER.info("An error has occured while attempting to retrieve signature information", e);
			return null;
		}
	}

    @Override
    public void destroy() {
        // NOP
    }

}
