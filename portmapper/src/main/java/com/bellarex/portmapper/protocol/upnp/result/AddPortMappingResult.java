/*
 * Wraps the outcome of adding a port mapping. The mapping is kept whether the add failed or
 * succeeded, and success is read from the inherited error message being null.
 */
package com.bellarex.portmapper.protocol.upnp.result;

import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;

public class AddPortMappingResult extends Result{
    private final Mapping mapping;

    public AddPortMappingResult(ErrorResponseMessage errorResponseMessage, Mapping mapping) {
        super(errorResponseMessage);
        this.mapping = mapping;
    }

    /**
     * Passes null up, so wasSuccessful reports true.
     */
    public AddPortMappingResult(Mapping mapping){
        super(null);
        this.mapping = mapping;
    }

    public Mapping getMapping() {
        return mapping;
    }

    @Override
    public String toString() {
        return "AddPortMappingResult{" +
                "mapping=" + mapping +
                ", errorResponseMessage=" + errorResponseMessage +
                '}';
    }
}
