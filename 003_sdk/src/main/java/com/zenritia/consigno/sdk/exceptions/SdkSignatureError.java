/*
 * Holds the fixed SdkError constants that signature code passes to SdkException, each pairing a
 * numeric code with a message. CMSSignature raises three of them: VALIDATE_CMS_EXCEPTION from
 * validate, SIGNATURE_EXCEPTION from sign and SIGNED_DATA_EXTRACTING_EXCEPTION from
 * extractSignedData.
 */
package com.zenritia.consigno.sdk.exceptions;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;

/**
 * Class providing static constants for SDK to signal signature processing
 * errors.
 */
public class SdkSignatureError {

	/**
	 * Codes run from 10001 to 10012 with no repeats, so a new constant should take a code that is
	 * not already used.
	 */
	public static final SdkError SIGN_PDF_EXCEPTION = new SdkError(10001,
			"An error occured while signing the pdf.");
	public static final SdkError VALIDATE_PDF_EXCEPTION = new SdkError(10002,
			"An error occured while validating the pdf.");
	public static final SdkError VALIDATE_CMS_EXCEPTION = new SdkError(10003,
			"An error occured while validating the CMS signature.");
	public static final SdkError SIGNATURE_EXCEPTION = new SdkError(10004,
			"An error occured while signing the document.");
	public static final SdkError SIGNATURE_PREPARATION_EXCEPTION = new SdkError(
			10005, "An error occured while preparing the signature.");
	public static final SdkError INSUFFICIENT_SIGNATURE_SPACE_EXCEPTION = new SdkError(
			10006, "The space reserved for the signature is not sufficient.");
	public static final SdkError SIGNATURE_PROCESS_NOT_FOUND_EXCEPTION = new SdkError(
			10007,
			"The signature process referenced is not available. It may have expired.");
	public static final SdkError SIGNATURE_PROCESS_INCOMPLETE_EXCEPTION = new SdkError(
			10008, "The signature process has not been signed yet.");

	/**
	 * The message carries a {0} placeholder, so the text depends on whatever argument the caller
	 * supplies; keep the placeholder if the wording changes.
	 */
	public static final SdkError SIGNATURE_FIELD_NOT_FOUND_EXCEPTION = new SdkError(
			10009, "Signature field(s) not found: {0}");

	public static final SdkError DOC_TIMESTAMP_EXCEPTION = new SdkError(10010,
			"An error occured while applying doc timestamp.");
	public static final SdkError LTV_VERIF_INFO_EXCEPTION = new SdkError(10011,
			"An error occured while inserting ltv revocation information into pdf");
	public static final SdkError SIGNED_DATA_EXTRACTING_EXCEPTION = new SdkError(
            10012,
            "An error occurred while extracting signed data from CMS enveloped file");
}
