// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.connection;

/**
 * What went wrong in a session. The additional info is never null; the error code is -1 when there is none.
 */
public class PSConnectionErrorInfo {
    private final ErrorType errorType;
    private final int errorCode;
    private final String additionalInfo;
    private final Throwable cause;

    public PSConnectionErrorInfo(ErrorType errorType, int errorCode, String additionalInfo, Throwable cause) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.additionalInfo = additionalInfo == null ? "" : additionalInfo;
        this.cause = cause;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return errorType + " (" + errorCode + "): " + additionalInfo;
    }
}
