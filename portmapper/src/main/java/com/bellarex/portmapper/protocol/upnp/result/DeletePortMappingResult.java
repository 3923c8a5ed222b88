/*
 * Carries the outcome of deleting a port mapping, holding either the deleted mapping or the
 * device's error reply.
 */
package com.bellarex.portmapper.protocol.upnp.result;

import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;

public class DeletePortMappingResult extends Result{
    private final Mapping mapping;

    /**
     * A failed delete keeps no mapping, so getMapping returns null.
     */
    public DeletePortMappingResult(ErrorResponseMessage errorResponseMessage) {
        super(errorResponseMessage);
        mapping = null;
    }

    public DeletePortMappingResult(Mapping mapping) {
        super(null);
        this.mapping = mapping;
    }

    public Mapping getMapping() {
        return mapping;
    }
}
