/*
 * Carries an Oz failure with an Error category in mError that callers branch on, as Login does to
 * choose between a network message and a generic one. Constructors without an Error argument
 * record UnknownError, and since mError is final the category is fixed at construction.
 */
package com.adobe.revel.oz;

/**
 * Thrown for all Oz problems
 */
public class OzException extends Exception {
    
    public enum Error {
        NoNetworkError,
        HttpRequestEncodingError,
        HttpError,
        IOError,
        SiteDown,
        HttpResponseError,
        JSONParseError,
        ResponseError,
        CarouselNotFoundError,
        InvalidTicketError,
        TermsOfUseError,
        AccountTrialExpired,
        AccountSubscriptionExpired,
        OutOfMemoryError,
        UnknownError
    }

    public final Error mError;

    public OzException(String msg) {
        super(msg);
        mError = Error.UnknownError;
    }

    public OzException(Throwable e) {
        super(e);
        mError = Error.UnknownError;
    }

    public OzException(String msg, Throwable e) {
        super(msg, e);
        mError = Error.UnknownError;
    }

    public OzException(Error error, String msg) {
        super(msg);
        mError = error;
    }

    public OzException(Error error, String msg, Throwable e) {
        super(msg, e);
        mError = error;
    }

    /**
     * Fixed id for Java serialization of this exception type.
     */
    private static final long serialVersionUID = 7335479291050978893L;
}
