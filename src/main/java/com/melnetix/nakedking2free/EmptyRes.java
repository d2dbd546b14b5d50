/*
 * Declares a final class with no members, so there is nothing here to read or call.
 */
package com.melnetix.nakedking2free;

public final class EmptyRes {
}
