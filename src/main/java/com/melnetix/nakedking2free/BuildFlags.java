/*
 * Holds a single compile-time constant flag, debugMode, set to false.
 */
package com.melnetix.nakedking2free;

public final class BuildFlags {

    public static final boolean debugMode=false;
}
