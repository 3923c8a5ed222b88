/*
 * Transport protocols a port mapping can name; Mapping stores one of them.
 */
package com.bellarex.portmapper.enumeration;

public enum ProtocolType {
    TCP,
    UDP
}
