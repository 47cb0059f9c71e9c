package com.zenritia.consigno.api;

/**
 * The result of the validation process.
 * 
 * 
 */
public enum ValidationResult {

	/**
	 * This status represents a valid signature, without warning.
	 */
	SUCCESS(0),

	/**
	 * The response from services used for validation was unclear, the caller
	 * can't directly discard the signature. What to do depend of the caller
	 * policy.
	 */
	UNKNOWN(1),

	/**
	 * This status represents a valid signature but the input changed after the
	 * signature. For a signer, it often means an error occurs but the caller
	 * can't directly discard the signature. What to do depend of the caller
	 * policy.
	 */
	SUCCESS_WITH_UNSIGNED_CHANGES(2),

	/**
	 * This status can't be convert to a boolean. For an API the result is the
	 * same of {@link ValidationResult#FAILURE} but can be different for other
	 * applications as "Consigno".
	 */
	UNSIGNED(3),

	/**
	 * Some warning are detected by the validation process. Even if the previous
	 * statuses represents success, the warning change the status. The API
	 * consider that the status if a failure. It's the same for
	 * {@link ValidationResult#FAILURE} but can be different for other
	 * applications as "Consigno".
	 */
	WARNING(4),

	/**
	 * The signature validation generate an error.
	 */
	FAILURE(5);

	/**
	 * The ordering weight used by getWorstResult; a higher weight is a more serious status.
	 * Reordering the weights changes how results are combined.
	 */
	private int weight;

	ValidationResult(int aWeight) {
		weight = aWeight;
	}

	/**
	 * Retrieve the more serious status.
	 * 
	 * @param aStatus
	 *            A status list
	 * @return The result
	 */
	public static ValidationResult getWorstResult(ValidationResult... aStatus) {
		// Starting from SUCCESS means an empty argument list yields SUCCESS. A null element throws
		// a NullPointerException.
		ValidationResult finalResult = ValidationResult.SUCCESS;
		for (ValidationResult result : aStatus) {
			// Strictly greater keeps the first of equal weights; for example, UNKNOWN(1) and
			// WARNING(4) give WARNING.
			if (result.weight > finalResult.weight) {
				finalResult = result;
			}
		}
		return finalResult;
	}

	/**
	 * Convert a {@link Boolean} to a {@link ValidationResult}.
	 * 
	 * @param aBoolean
	 *            The {@link Boolean} to convert
	 * @return {@link ValidationResult#UNKNOWN} if {@code aBoolean} is null,
	 *         {@link ValidationResult#SUCCESS} if {@code aBoolean} if
	 *         {@value Boolean#TRUE} and {@link ValidationResult#FAILURE} if
	 *         {@code aBoolean} if {@value Boolean#FALSE}.
	 */
	public static ValidationResult convert(Boolean aBoolean) {
		if (aBoolean == null) {
			return UNKNOWN;
		} else if (aBoolean) {
			return SUCCESS;
		} else {
			return FAILURE;
		}
	}

}
