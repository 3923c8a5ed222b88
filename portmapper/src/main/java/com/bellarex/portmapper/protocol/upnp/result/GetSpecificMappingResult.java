/*
 * Holds the outcome of looking up one port mapping entry. On success the whole parsed response
 * message is kept; on failure only the error reply is kept, and the other field is null.
 */
package com.bellarex.portmapper.protocol.upnp.result;

import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.GetSpecificPortMappingEntryResponseMessage;

public class GetSpecificMappingResult extends Result{
    private final GetSpecificPortMappingEntryResponseMessage responseMessage;

    public GetSpecificMappingResult(ErrorResponseMessage errorResponseMessage) {
        super(errorResponseMessage);
        responseMessage = null;
    }

    /**
     * A null error makes wasSuccessful return true.
     */
    public GetSpecificMappingResult(GetSpecificPortMappingEntryResponseMessage responseMessage) {
        super(null);
        this.responseMessage = responseMessage;
    }

    public GetSpecificPortMappingEntryResponseMessage getResponseMessage() {
        return responseMessage;
    }
}
