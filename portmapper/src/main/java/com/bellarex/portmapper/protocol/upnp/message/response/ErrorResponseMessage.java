package com.bellarex.portmapper.protocol.upnp.message.response;

import com.bellarex.portmapper.enumeration.ErrorType;

/**
 * A failed request: either a SOAP fault of the device (ERROR_RESPONSE, with the UPnP error code and
 * description, e.g. "714" and "NoSuchEntryInArray") or a failure on this side, where the code is
 * empty and the description tells what went wrong.
 */
public class ErrorResponseMessage extends ResponseMessage {
    private final ErrorType errorType;
    private final String errorCode;
    private final String errorDescription;

    /**
     * Public so failures on this side can be built outside decode, with an empty code.
     */
    public ErrorResponseMessage(ErrorType errorType, String errorCode, String errorDescription) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        // Code and description are quoted, so an empty one shows as '' rather than as nothing.
        return "ErrorResponseMessage{" +
                "errorType=" + errorType +
                ", errorCode='" + errorCode + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }
}
