/*
 * Gives each API failure a numeric code and a default message, which ApiException carries and uses
 * as its exception text. Messages holding {0} are MessageFormat patterns that the varargs
 * ApiException constructors fill in.
 */
package com.zenritia.consigno.api.exceptions;

/**
 * Exception codes
 *
 */
public enum ApiError {
	/**
	 * Codes are grouped by hundreds: 10xx general, 11xx certificate, 12xx signing, 13xx CRL, 14xx
	 * document, 15xx licensed features, 16xx usage event JSON, and 19xx merging and pages.
	 */
	INTERNAL_ERROR(1001, "An internal error occured"),
	API_NOT_INITIALIZED(1002, "API is not initialized. Make sure the API is initialized using a valid license before using it."),

	CERTIFICATE_EXCEPTION(1101, "An error occured while accessing the certificate"),
	CERTIFICATE_PASSWORD_MISSING(1102, "The certificate password is missing"),
	UNAUTHORIZED_CERTIFICATE(1102, "Unauthorized Certificate"),
	EXPIRED_CERTIFICATE(1103, "The certificate has expired"),
	REVOKED_CERTIFICATE(1104, "The certificate has been revoked"),
	
	SIGNATURE_EXCEPTION(1201, "An error occured while signing the document"),
	/**
	 * With new ApiException(SIGNATURE_FIELD_NOT_FOUND, "a", "b"), {0} becomes "a". A call with
	 * exactly one String picks the non-varargs ApiException(error, message) constructor, so that
	 * String becomes the whole message and {0} is not filled.
	 */
	SIGNATURE_FIELD_NOT_FOUND(1202, "Signature field not found: {0}"),
	SIGNATURE_FIELD_NAME_IN_DUPLICATE(1203, "The Signature field name is already in use"),
	
	CRL_EXCEPTION(1302, ""),
	CRL_ACCESS_EXCEPTION(1301, "Could not fetch CRL"),

	DOCUMENT_EXCEPTION(1401, ""),
	DOCUMENT_READING_EXCEPTION(1402, "An error has occured while trying to read the input document"),
	DOCUMENT_WRITING_EXCEPTION(1403, "An error has occured while trying to write the document in the output"),
	PAGE_NOT_FOUND(1404, "The page provided does not exist in the document"),
	
	FEATURE_NOT_AUTHORIZED_EXCEPTION(1501, "Unauthorized feature usage"),
	
	SINGLE_EVENT_JSON_WRONG_FORMAT(1601, "The json string provided doesn't map to a single event"),
	EVENT_JSON_WRONG_FORMAT(1602, "The json string provided doesn't fit with an event format"),
	INVALID_JSON_FORMAT(1603, "The string provided is not a valid json string"),
	EVENT_TO_JSON_EXCEPTION(1604, "An error occured while transforming event object to json string"),
	MULTIPLE_EVENT_CHILDREN_TYPE_UNSUPPORTED(1605, "A usage data event cannot have multiple type of children. Wrong type found {0}"),
	SUB_CLASS_EVENT_WITHOUT_CHILD(1606, "A subclass event must have some event child attach to it."),
	SUB_CLASS_EVENT_UNSUPPORTED_EVENT_TYPE(1607, "This event subclass doesn't support the event type {0}"),
	
	
	MERGE_ERROR(1901, ""),
	INVALID_PAGE_EXPRESSION(1902, ""),
	PAGE_FORMAT_NOT_COMPATIBLE(1903, "The page provided does not have a compatible format with the operation requested");
	
	
	/**
	 * These codes overlap with ApiInitializationError, where 1001 and 1002 are also used, so a
	 * code only means something together with its enum type.
	 */
	private int code;
	private String message;
	
	ApiError(int aCode, String aMessage) {
		this.code = aCode;
		this.message = aMessage;
	}

	public int getCode() {
		return this.code;
	}

	public String getMessage() {
		return message;
	}
	
	
}
