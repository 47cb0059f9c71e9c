package com.zenritia.consigno.api.ssa.exception;

/**
 * Thrown for an unauthorized request. Being a subtype of SsaServiceInvalidRequestException, it is
 * caught by handlers for invalid requests unless a handler for this type comes first.
 */
public class SsaServiceUnauthorizedRequestException extends SsaServiceInvalidRequestException
{
    /** Default constructor */
    public SsaServiceUnauthorizedRequestException() { super(); }

    /** Constructor with error code and message fields */
    public SsaServiceUnauthorizedRequestException(Integer errorCode, String errorMessage, String payload) { super(errorCode, errorMessage, payload); }

    /** Constructor with message */
    public SsaServiceUnauthorizedRequestException(String message) { super(message); }

    /** Constructor with message and error code and message fields */
    public SsaServiceUnauthorizedRequestException(String message, Integer errorCode, String errorMessage, String payload) { super(message, errorCode, errorMessage, payload); }

    /** Constructor with message and underlying cause */
    public SsaServiceUnauthorizedRequestException(String message, Throwable cause) { super(message, cause); }

    /** Full constructor */
    public SsaServiceUnauthorizedRequestException(String message, Integer errorCode, String errorMessage, String payload, Throwable cause) { super(message, errorCode, errorMessage, payload, cause); }

    /** Underlying cause only */
    public SsaServiceUnauthorizedRequestException(Throwable cause) { super(cause); }

    ///////////////////////////////////////////////////////////////////////////
    // PROTECTED CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////

    protected SsaServiceUnauthorizedRequestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        // Lets subclasses turn off suppression or stack trace capture, as the four-argument
        // Throwable constructor allows.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
