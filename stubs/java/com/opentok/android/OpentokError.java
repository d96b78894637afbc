// Stand-in for the OpenTok Android SDK (com.opentok.android): the error the session, publisher
// and subscriber listeners receive.
package com.opentok.android;

public class OpentokError {
    public enum Domain {
        SessionErrorDomain,
        PublisherErrorDomain,
        SubscriberErrorDomain
    }

    /**
     * Six codes only, where the SDK's ErrorCode also has others such as ConnectionFailed.
     */
    public enum ErrorCode {
        AuthorizationFailure,
        InvalidSessionId,
        SessionDisconnected,
        SessionStateFailed,
        PublisherUnableToPublish,
        SubscriberInternalError
    }

    private final Domain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    OpentokError(Domain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Domain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
