/*
 * Checked exception that carries an SdkError. Some constructors prefix a cause message with the
 * error's code and reason. Others fill the error's {0}-style template from string arguments.
 * fromException normalizes any exception into this single type.
 */
package com.zenritia.consigno.sdk.core.exceptions;

import java.io.FileNotFoundException;
import java.text.MessageFormat;

public class SdkException extends Exception {

    private static final long serialVersionUID = 1L;

    private final SdkError error;

    public SdkException(SdkError anError) {
        super(anError.getMessage());
        this.error = anError;
    }

    public SdkException(SdkError anError, String aMessage) {
        // For INTERNAL_ERROR and "boom", the message becomes "Code: 1001 - Reason: An internal
        // error occured - Cause: boom".
        super(computeMessage(anError, aMessage));
        this.error = anError;
    }

    public SdkException(SdkError anError, String[] anArgs) {
        super(MessageFormat.format(anError.getMessage(), (Object[]) anArgs));
        // The stored error is rebuilt so that getError().getMessage() shows the filled text. For
        // FILE_NOT_FOUND_EXCEPTION with {"a.pdf"}, it reads "File cannot be found: a.pdf" with
        // code 1005.
        this.error = new SdkError(anError.getCode(), MessageFormat.format(anError.getMessage(), (Object[]) anArgs));
    }

    public SdkException(SdkError anError, Throwable aCause) {
        // aCause must be non-null. A cause whose message is null produces "Cause: null".
        super(computeMessage(anError, aCause.getMessage()), aCause);
        this.error = anError;
    }

    public SdkException(SdkError anError, Throwable aCause, String[] anArgs) {
        super(MessageFormat.format(anError.getMessage(), (Object[]) anArgs), aCause);
        this.error = new SdkError(anError.getCode(), MessageFormat.format(anError.getMessage(), (Object[]) anArgs));
    }

    public SdkError getError() {
        return error;
    }

    private static String computeMessage(SdkError anError, String aMessage) {
        return "Code: " + anError.getCode() + " - Reason: " + anError.getMessage() + " - Cause: " + aMessage;
    }

    public static SdkException fromException(Exception anException) {
        if (anException instanceof SdkException) {
            // An SdkException is returned as is rather than wrapped, so it keeps its original
            // error and code.
            return (SdkException) anException;
        } else if (anException instanceof FileNotFoundException) {
            return new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION, new String[] { anException.getMessage() });
        } else {
            return new SdkException(SdkError.INTERNAL_ERROR, anException);
        }
    }
}
