/*
 * Base of the result types here: a result counts as successful exactly when no error response
 * message was given to its constructor.
 */
package com.bellarex.portmapper.protocol.upnp.result;

import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;

public abstract class Result {

    protected final ErrorResponseMessage errorResponseMessage;

    public Result(ErrorResponseMessage errorResponseMessage) {
        this.errorResponseMessage = errorResponseMessage;
    }

    public ErrorResponseMessage getErrorResponseMessage() {
        return errorResponseMessage;
    }

    public boolean wasSuccessful(){
        return errorResponseMessage == null;
    }
}
