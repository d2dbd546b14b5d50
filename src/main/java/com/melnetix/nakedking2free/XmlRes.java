/*
 * Holds a single int constant, network_security_config, set to 0x7f040000.
 */
package com.melnetix.nakedking2free;

public final class XmlRes {
    public static final int network_security_config = 0x7f040000;
}
