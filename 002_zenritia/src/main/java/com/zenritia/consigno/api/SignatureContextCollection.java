package com.zenritia.consigno.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent a collection of SignatureContext items.
 */
public class SignatureContextCollection {

	/** reference to internal collection. */
	private final List<SignatureContext> internalCollection = new ArrayList<SignatureContext>();

	/**
	 * Add a new SignatureContext for this collection.
	 *
	 * @param aSignatureContext a given signature context
	 * @return true if the collection changed as a result of the call.
	 */
	public boolean add(SignatureContext aSignatureContext) {
		// The list allows duplicates and null, so this returns true on every call.
		return internalCollection.add(aSignatureContext);
	}
}
