package com.bellarex.portmapper.protocol.upnp.message.response;

/**
 * Answer to AddPortMapping, which carries no values.
 */
public class CreatePortMappingResponseMessage extends ResponseMessage {
    /**
     * Package-private, so it is built within this package, as decode does.
     */
    CreatePortMappingResponseMessage() {
    }
}
