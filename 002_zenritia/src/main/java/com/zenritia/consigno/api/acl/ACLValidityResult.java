package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.ApiInitializationError;

/**
 * A wrapper for validity result of an ACL.
 * 
 * 
 */
public class ACLValidityResult {

	/**
	 * An immutable pair of validity flag and optional error; the error may be null even when
	 * isValid is false.
	 */
	private final boolean isValid;
	private final ApiInitializationError error;

	/**
	 * Initializes a new instance of the {@link ACLValidityResult} class.
	 * 
	 * @param isValid
	 *            Boolean that indicate if the ACL is valid or not.
	 * @param anError
	 *            An optional {@link ApiInitializationError}, can be {@value null}
	 */
	public ACLValidityResult(boolean isValid, ApiInitializationError anError) {
		super();
		this.isValid = isValid;
		error = anError;
	}

	/**
	 * Initializes a new instance of the {@link ACLValidityResult} class.
	 * 
	 * @param isValid
	 *            Boolean that indicate if the ACL is valid or not.
	 */
	public ACLValidityResult(boolean isValid) {
		this(isValid, null);
	}

	/**
	 * Retrieve if the ACL is valid.
	 * 
	 * @return {@value true} if the ACL is good, {@value false} otherwise
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * Retrieve the error if the ACL is not valid.
	 * 
	 * @return The {@link ApiInitializationError} error or {@value null}
	 */
	public ApiInitializationError getError() {
		return error;
	}

}
