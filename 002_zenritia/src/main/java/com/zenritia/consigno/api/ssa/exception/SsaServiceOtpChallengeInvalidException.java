package com.zenritia.consigno.api.ssa.exception;

/**
 * Thrown for an invalid one-time-password challenge during authorization. Being a subtype of
 * SsaServiceGetAuthorizationException, a catch of that type also catches this one. Only
 * constructors are declared, and each passes its arguments straight to the superclass.
 */
public class SsaServiceOtpChallengeInvalidException extends SsaServiceGetAuthorizationException
{
    /** Default constructor */
    public SsaServiceOtpChallengeInvalidException() { super(); }

    /** Constructor with error code and message fields */
    public SsaServiceOtpChallengeInvalidException(Integer errorCode, String errorMessage, String payload) { super(errorCode, errorMessage, payload); }

    /** Constructor with message */
    public SsaServiceOtpChallengeInvalidException(String message) { super(message); }

    /** Constructor with message and error code and message fields */
    public SsaServiceOtpChallengeInvalidException(String message, Integer errorCode, String errorMessage, String payload) { super(message, errorCode, errorMessage, payload); }

    /** Constructor with message and underlying cause */
    public SsaServiceOtpChallengeInvalidException(String message, Throwable cause) { super(message, cause); }

    /** Full constructor */
    public SsaServiceOtpChallengeInvalidException(String message, Integer errorCode, String errorMessage, String payload, Throwable cause) { super(message, errorCode, errorMessage, payload, cause); }

    /** Underlying cause only */
    public SsaServiceOtpChallengeInvalidException(Throwable cause) { super(cause); }

    ///////////////////////////////////////////////////////////////////////////
    // PROTECTED CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////

    protected SsaServiceOtpChallengeInvalidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        // Lets subclasses turn off suppression or stack trace capture, as the four-argument
        // Throwable constructor allows.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
