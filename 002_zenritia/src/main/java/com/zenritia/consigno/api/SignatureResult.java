package com.zenritia.consigno.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a collection of objects that represents the result of a
 * signature operation (whether it was a signature or a validation operation).
 * @see com.zenritia.consigno.api.SingleSignatureResult
 */
public class SignatureResult extends BaseResult {

	/** A list of results */
	private final List<SingleSignatureResult> results = new ArrayList<SingleSignatureResult>();
	
	/** Retrieves the results grouped by their validation result */
	private final Map<ValidationResult, List<SingleSignatureResult>> resultsByValidationResult 
		= new HashMap<ValidationResult, List<SingleSignatureResult>>();
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints only the grouped map; the flat list holds the same entries.
		return "SignatureResult [resultsByValidationResult="
				+ resultsByValidationResult + "]";
	}

	/**
	 * Adds a single signature result.
	 *
	 * @param aSingleSignatureResult a SingleSignatureResult instance.
	 * @return whether the internal collection has been updated.
	 */
	public boolean add(SingleSignatureResult aSingleSignatureResult) {
		// Each result is stored in both the flat list and its validation group, so the two views
		// stay consistent.
		List<SingleSignatureResult> storedResults = resultsByValidationResult.get(aSingleSignatureResult.getValidationResult());
		if (storedResults == null) {
			storedResults = new ArrayList<SingleSignatureResult>();
			resultsByValidationResult.put(aSingleSignatureResult.getValidationResult(), storedResults);
		}
		storedResults.add(aSingleSignatureResult);
		return results.add(aSingleSignatureResult);
	}

	/**
	 * Return the list of single signature result for this signature.
	 *
	 * @return a list of single signature result for this signature.
	 */
	public List<SingleSignatureResult> getResults() {
		return results;
	}
	
	/**
	 * Returns the signature results having the given validation result
	 * @param aValidationResult the validation result type to match
	 * @return a list of SingleSignatureResult having the given validation result, or null if such a type does not exist
	 */
	public List<SingleSignatureResult> getResults(ValidationResult aValidationResult) {
		// Returns null, not an empty list, when no result has that validation result.
		return resultsByValidationResult.get(aValidationResult);
	}

	/**
	 * Returns the worst encountered validation result: FAILURE if an exception was recorded,
	 * otherwise SUCCESS combined with the worst result of every single signature result
	 * @return the worst encountered validation result
	 */
	public ValidationResult getValidationResult() {
		// A recorded exception overrides all single results, even when every one of them
		// succeeded.
		if (getException() != null) {
			return ValidationResult.FAILURE;
		}
		
		// With no results and no exception the overall outcome is SUCCESS.
		ValidationResult vr = ValidationResult.SUCCESS;
		List<SingleSignatureResult> results = getResults();
		for (SingleSignatureResult result : results) {
			vr = ValidationResult.getWorstResult(vr, result.getValidationResult());
		}
		return vr;
	}
}
