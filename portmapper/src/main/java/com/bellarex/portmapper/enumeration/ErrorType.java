/*
 * Failure categories the port-mapping code can report, as plain constants.
 */
package com.bellarex.portmapper.enumeration;

public enum ErrorType {
    UNKNOWN_EXCEPTION,
    UNKNOWN_RESPONSE,
    NO_EXTERNAL_IP,
    ERROR_RESPONSE,
    IO_EXCEPTION,
    NO_RESPONSE_CONTENT,
    COULD_NOT_GET_SERVICE_LIST
}
