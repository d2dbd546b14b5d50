/*
 * Holds a single int constant, main, set to 0x7f030000.
 */
package com.melnetix.nakedking2free;

public final class LayoutRes {
	public static final int main = 0x7f030000;
}
