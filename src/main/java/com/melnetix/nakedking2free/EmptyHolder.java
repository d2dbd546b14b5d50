/*
 * Declares an empty final class with no fields or methods.
 */
package com.melnetix.nakedking2free;

public final class EmptyHolder {
}
