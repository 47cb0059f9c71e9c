package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.ValidationResult;

/**
 * Result flag value for signature validation.
 */
public enum Result {

	/**
	 * Generic success.
	 */
	SUCCESS(0),

	/**
	 * Unknown result.
	 */
	UNKNOWN(1),

	/**
	 * The document has been signed, but there are some unsigned changes.
	 */
	SUCCESS_WITH_UNSIGNED_CHANGES(2),

	/**
	 * Never been signed masters at any level.
	 */
	UNSIGNED(3),

	/**
	 * All the masters levels are not completely signed.
	 */
	WARNING(4),

	/**
	 * One or more masters levels have been tempered.
	 */
	FAILURE(5),
	
	/**
	 * A problem occured prevending from validating the document
	 */
	ERROR(6);

	/**
	 * Result weight
	 */
	private int weight;

	/**
	 * Create a new Result with given weight
	 * 
	 * @param aWeight
	 */
	private Result(int aWeight) {
		this.weight = aWeight;
	}

	/**
	 * Convert from ValidationResult to Result
	 * 
	 * @param aValidationResult
	 * @return the converted result
	 */
	public static Result fromValidationResult(ValidationResult aValidationResult) {

		// A null argument throws NullPointerException. ERROR and UNKNOWN are not mapped
		// explicitly, so any unlisted value becomes UNKNOWN.
		switch (aValidationResult) {
		case SUCCESS:
			return SUCCESS;
		case WARNING:
			return WARNING;
		case FAILURE:
			return FAILURE;
		case SUCCESS_WITH_UNSIGNED_CHANGES:
			return SUCCESS_WITH_UNSIGNED_CHANGES;
		case UNSIGNED:
			return UNSIGNED;
		default:
			return UNKNOWN;
		}
	}

	/**
	 * Convert a {@link Boolean} to {@link Result}.
	 * 
	 * @param aBoolean
	 *            a true or false {@link Boolean} object, or null in case no
	 *            result is available.
	 * @return {@link Result}.{@link Result#SUCCESS} or {@link Result#FAILURE}
	 *         or {@link Result#UNKNOWN} depending on the value of aBoolean.
	 */
	public static Result convert(Boolean aBoolean) {
		if (aBoolean == null) {
			return UNKNOWN;
		}
		// This unboxes the value, which is safe only because null was handled above.
		if (aBoolean == true) {
			return SUCCESS;
		}
		return FAILURE;
	}

	/**
	 * Get the worst result from the given ones. Order from best to worse is :
	 * success, unknown, success_with_unsigned_changes, unsigned, warning,
	 * failure, error
	 * 
	 * @param aStatus
	 * @return worst result
	 */
	public static Result getWorstResult(Result... aStatus) {
		// Starts at SUCCESS, so an empty argument list returns SUCCESS. A null element throws
		// NullPointerException.
		Result finalResult = Result.SUCCESS;
		for (Result result : aStatus) {
			// Strict greater-than keeps the first of equal results. The weights follow declaration
			// order, so reordering the constants changes which result is worst.
			if (result.weight > finalResult.weight) {
				finalResult = result;
			}
		}
		return finalResult;
	}

}
