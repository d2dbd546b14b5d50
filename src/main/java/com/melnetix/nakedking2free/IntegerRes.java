/*
 * Holds a single int constant, 0x7f0a0000, and no other members.
 */
package com.melnetix.nakedking2free;

public final class IntegerRes {
	public static final int google_play_services_version = 0x7f0a0000;
}
