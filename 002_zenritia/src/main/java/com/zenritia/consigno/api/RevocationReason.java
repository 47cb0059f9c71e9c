package com.zenritia.consigno.api;

/**
 * Defines the possible revocation reason
 *
 */
public enum RevocationReason {
	
	/** Unspecified reason */
	UNSPECIFIED(0), 
	/** CRL reason: Key Compromise */
	KEY_COMPROMISE(1), 
	/** CRL reason: CA Compromise */
	CA_COMPROMISE(2), 
	/** CRL reason: Affiliation Changed */
	AFFILIATION_CHANGED(3), 
	/** CRL reason: Superseded */
	SUPERSEDED(4), 
	/** CRL reason: Cessation Of Operation */
	CESSATION_OF_OPERATION(5), 
	/** CRL reason: Certificate Hold */
	CERTIFICATE_HOLD(6),
	/**
	 * Kept so that code 7 maps to its own constant and ordinal matches code for every value.
	 */
	UNUSED(7), 
	/** CRL reason: Remove from CRL */
	REMOVE_FROM_CRL(8), 
	/** CRL reason: Privilege Withdrawn */
	PRIVILEGE_WITHDRAWN(9), 
	/** CRL reason: AA Compromise */
	AA_COMPROMISE(10);
	
	/** the CRL reason integer associated with this revocation reason instance */
	private int code;
	
	/**
	 * Private constructor
	 * @param aReasonCode the CRL reason integer associated with this revocation reason instance
	 */
	private RevocationReason(int aReasonCode) {
		// The integer is the CRL reason value that getInstance maps back.
		code = aReasonCode;
	}
	
	/**
	 * Returns the CRL reason integer associated with this revocation reason instance
	 * @return the CRL reason integer associated with this revocation reason instance
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Returns the RevocationReason instance associated with the given integer, or {@link #UNSPECIFIED} if the integer is unknown
	 * @param aReasonCode the integer CRL reason
	 * @return the RevocationReason instance associated with the given integer, or {@link #UNSPECIFIED} if the integer is unknown
	 */
	public static RevocationReason getInstance(int aReasonCode) {
		// Unknown codes, including negative ones, map to UNSPECIFIED, so the round trip is lossy
		// only for unknown values.
		switch (aReasonCode) {
		case 0:
			return UNSPECIFIED;
		case 1:
			return KEY_COMPROMISE;
		case 2:
			return CA_COMPROMISE;
		case 3:
			return AFFILIATION_CHANGED;
		case 4:
			return SUPERSEDED;
		case 5:
			return CESSATION_OF_OPERATION;
		case 6:
			return CERTIFICATE_HOLD;
		case 7:
			return UNUSED;
		case 8:
			return REMOVE_FROM_CRL;
		case 9:
			return PRIVILEGE_WITHDRAWN;
		case 10:
			return AA_COMPROMISE;
		default:
			return UNSPECIFIED;
		}
	}
}
