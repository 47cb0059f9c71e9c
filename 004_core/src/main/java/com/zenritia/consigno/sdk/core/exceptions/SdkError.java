/*
 * Defines the SDK's error catalogue as constants that pair a numeric code with a message, grouped
 * by the thousands digit. Messages containing {0} are MessageFormat templates. SdkException fills
 * these in by creating a new SdkError with the same code and the formatted text.
 */
package com.zenritia.consigno.sdk.core.exceptions;

public class SdkError {

    // Core Exceptions 1XXX
    public static final SdkError INTERNAL_ERROR = new SdkError(1001, "An internal error occured");
    public static final SdkError CONFIG_INITILIZATION_ERROR = new SdkError(1002, "An error occured during the initilization of the module configuration");
    public static final SdkError INVALID_ARGUMENTS = new SdkError(1003, "Invalid arguments received");
    public static final SdkError INVALID_DATE_FORMAT = new SdkError(1004, "Invalid date format received. The format supported is ISO 8601 (YYYY-MM-DDThh:mm:ssTZD)");
    /**
     * The {0} placeholder receives the FileNotFoundException message when
     * SdkException.fromException maps that exception here.
     */
    public static final SdkError FILE_NOT_FOUND_EXCEPTION = new SdkError(1005, "File cannot be found: {0}");

    // Device Exceptions 2XXX
    public static final SdkError DEVICE_CANNOT_LOAD_DIGITAL_IDENTITY = new SdkError(2001, "An error occured while loading the digital identity");
    public static final SdkError DEVICE_CANNOT_RELEASE = new SdkError(2002, "An error occured while releasing the device");
    /**
     * Fill {0} by using an SdkException constructor that takes a String array. The other
     * constructors leave the placeholder text in the message as written.
     */
    public static final SdkError DEVICE_CANNOT_FIND = new SdkError(2003, "Cannot find or read device {0}");
    public static final SdkError DEVICE_INIT_ERROR = new SdkError(2004, "Cannot initialize device");

    // UAL Exceptions 3XXX
    public static final SdkError UAL_CREATE_ERROR = new SdkError(3001, "An error occured while creating ual.");

    // SDK Process Exceptions 4XXX
    public static final SdkError SDK_PROCESS_NOT_FOUND = new SdkError(4001, "We could not found process with ID {0}");
    public static final SdkError INVALID_OR_CORRUPTED_SDK_PROCESS = new SdkError(4002, "The process found is invalid or corrupted");
    public static final SdkError SDK_PROCESS_STORAGE_EXCEPTION = new SdkError(4003, "An error occured while storing the process");
    public static final SdkError SDK_CONSOLIDATION_MERGE_ERROR = new SdkError(4004, "An error occurred during the consolidation or merge files");
    public static final SdkError SDK_FLATTEN_ERROR = new SdkError(4005, "An error occurred to flatten the merged files");
    public static final SdkError SDK_PDFA_CONVERSION_ERROR = new SdkError(4006, "An error occurred during the pdfa conversion");
    public static final SdkError SDK_NO_FILES_TO_MERGE = new SdkError(4007, "There is no files to merge");

    /**
     * equals is not overridden, so errors produced by formatting are different objects from these
     * constants. Compare errors by getCode.
     */
    private final int code;
    private final String message;

    /**
     * Public, so callers can define codes outside this catalogue. Nothing here checks that a code
     * is unique.
     */
    public SdkError(final int aCode, final String aMessage) {
        this.code = aCode;
        this.message = aMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
