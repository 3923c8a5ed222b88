package com.bellarex.portmapper.protocol.upnp.message.response;

/**
 * Answer to DeletePortMapping, which carries no values.
 */
public class DeletePortMappingResponseMessage extends ResponseMessage {
    /**
     * Package-private, so it is built within this package, as decode does.
     */
    DeletePortMappingResponseMessage() {
    }
}
