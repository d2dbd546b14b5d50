/*
 * Gives 23 names distinct int constants that fill 0x7f080000 to 0x7f080016 without gaps; the
 * fields are sorted by name, not by value.
 */
package com.melnetix.nakedking2free;

public final class IdRes {
	public static final int adjust_height = 0x7f080001;
	public static final int adjust_width = 0x7f080002;
	public static final int book_now = 0x7f080011;
	public static final int buyButton = 0x7f08000d;
	public static final int buy_now = 0x7f080012;
	public static final int buy_with_google = 0x7f080013;
	/**
	 * cast_notification_id holds the lowest value, 0x7f080000, though it is the seventh field.
	 */
	public static final int cast_notification_id = 0x7f080000;
	public static final int classic = 0x7f080014;
	public static final int grayscale = 0x7f080015;
	public static final int holo_dark = 0x7f080008;
	public static final int holo_light = 0x7f080009;
	public static final int hybrid = 0x7f080004;
	public static final int match_parent = 0x7f08000f;
	public static final int monochrome = 0x7f080016;
	/**
	 * none, hybrid, normal, satellite and terrain form the consecutive run 0x7f080003 to
	 * 0x7f080007.
	 */
	public static final int none = 0x7f080003;
	public static final int normal = 0x7f080005;
	public static final int production = 0x7f08000a;
	public static final int sandbox = 0x7f08000b;
	public static final int satellite = 0x7f080006;
	public static final int selectionDetails = 0x7f08000e;
	public static final int strict_sandbox = 0x7f08000c;
	public static final int terrain = 0x7f080007;
	public static final int wrap_content = 0x7f080010;
}
