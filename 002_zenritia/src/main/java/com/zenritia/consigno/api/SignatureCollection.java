package com.zenritia.consigno.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent a collection of API signatures.
 */
public class SignatureCollection {

	/** Internal collection. */
	private final List<Signature> internalCollection = new ArrayList<Signature>();

	/**
	 * Validate the signatures.
	 *
	 * @return a list of signature results.
	 * @throws Exception if any exception raised while API is running.
	 */
	public List<SignatureResult> validate() throws Exception {
		// Results keep the order of the signatures; an ApiException from any signature stops the
		// loop and discards the earlier results.
		final List<SignatureResult> results = new ArrayList<SignatureResult>();
		for (Signature signature : internalCollection) {
			results.add(signature.validate());
		}
		return results;
	}

}
