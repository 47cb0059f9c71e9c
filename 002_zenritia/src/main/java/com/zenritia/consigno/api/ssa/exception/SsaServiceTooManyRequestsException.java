package com.zenritia.consigno.api.ssa.exception;

/**
 * Thrown for too many requests. Being a subtype of SsaServiceInvalidRequestException, it is caught
 * by any handler for invalid requests unless a handler for this type comes first.
 */
public class SsaServiceTooManyRequestsException extends SsaServiceInvalidRequestException
{
    /** Default constructor */
    public SsaServiceTooManyRequestsException() { super(); }

    /** Constructor with error code and message fields */
    public SsaServiceTooManyRequestsException(Integer errorCode, String errorMessage, String payload) { super(errorCode, errorMessage, payload); }

    /** Constructor with message */
    public SsaServiceTooManyRequestsException(String message) { super(message); }

    /** Constructor with message and error code and message fields */
    public SsaServiceTooManyRequestsException(String message, Integer errorCode, String errorMessage, String payload) { super(message, errorCode, errorMessage, payload); }

    /** Constructor with message and underlying cause */
    public SsaServiceTooManyRequestsException(String message, Throwable cause) { super(message, cause); }

    /** Full constructor */
    public SsaServiceTooManyRequestsException(String message, Integer errorCode, String errorMessage, String payload, Throwable cause) { super(message, errorCode, errorMessage, payload, cause); }

    /** Underlying cause only */
    public SsaServiceTooManyRequestsException(Throwable cause) { super(cause); }

    ///////////////////////////////////////////////////////////////////////////
    // PROTECTED CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////

    protected SsaServiceTooManyRequestsException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        // Lets subclasses turn off suppression or stack trace capture, as the four-argument
        // Throwable constructor allows.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
