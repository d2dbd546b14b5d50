/*
 * Lists 39 int constants whose values rise by one per field from 0x7f020000 to 0x7f020026, so
 * declaration order and numeric order match here, unlike the color table. Each value is the base
 * 0x7f020000 plus the field's position counted from zero; for example icon, at position 35, is
 * 0x7f020000 + 0x23. The class holds nothing but these constants and has no methods.
 */
package com.melnetix.nakedking2free;

/**
 * Source-retention annotation that only quiets compile-time field-hiding warnings.
 */
@SuppressWarnings("hiding")
public final class DrawableRes {
	/**
	 * The three numbered notification entries take 0, 1 and 2 at the low end, and the connecting
	 * and on variants follow at 3 and 4.
	 */
	public static final int cast_ic_notification_0 = 0x7f020000;
	public static final int cast_ic_notification_1 = 0x7f020001;
	public static final int cast_ic_notification_2 = 0x7f020002;
	public static final int cast_ic_notification_connecting = 0x7f020003;
	public static final int cast_ic_notification_on = 0x7f020004;
	public static final int common_full_open_on_phone = 0x7f020005;
	public static final int common_ic_googleplayservices = 0x7f020006;
	/**
	 * The 24 sign-in button entries span 0x7f020007 to 0x7f02001e, with the 12 icon variants first
	 * and the 12 text variants after them.
	 */
	public static final int common_signin_btn_icon_dark = 0x7f020007;
	public static final int common_signin_btn_icon_disabled_dark = 0x7f020008;
	public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020009;
	public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02000a;
	public static final int common_signin_btn_icon_disabled_light = 0x7f02000b;
	public static final int common_signin_btn_icon_focus_dark = 0x7f02000c;
	public static final int common_signin_btn_icon_focus_light = 0x7f02000d;
	public static final int common_signin_btn_icon_light = 0x7f02000e;
	public static final int common_signin_btn_icon_normal_dark = 0x7f02000f;
	public static final int common_signin_btn_icon_normal_light = 0x7f020010;
	public static final int common_signin_btn_icon_pressed_dark = 0x7f020011;
	public static final int common_signin_btn_icon_pressed_light = 0x7f020012;
	public static final int common_signin_btn_text_dark = 0x7f020013;
	public static final int common_signin_btn_text_disabled_dark = 0x7f020014;
	public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020015;
	public static final int common_signin_btn_text_disabled_focus_light = 0x7f020016;
	public static final int common_signin_btn_text_disabled_light = 0x7f020017;
	public static final int common_signin_btn_text_focus_dark = 0x7f020018;
	public static final int common_signin_btn_text_focus_light = 0x7f020019;
	public static final int common_signin_btn_text_light = 0x7f02001a;
	public static final int common_signin_btn_text_normal_dark = 0x7f02001b;
	public static final int common_signin_btn_text_normal_light = 0x7f02001c;
	public static final int common_signin_btn_text_pressed_dark = 0x7f02001d;
	public static final int common_signin_btn_text_pressed_light = 0x7f02001e;
	public static final int ic_plusone_medium_off_client = 0x7f02001f;
	public static final int ic_plusone_small_off_client = 0x7f020020;
	public static final int ic_plusone_standard_off_client = 0x7f020021;
	public static final int ic_plusone_tall_off_client = 0x7f020022;
	/**
	 * icon and picon sit at 0x7f020023 and 0x7f020024, between the plus-one group ending at
	 * 0x7f020022 and the two powered_by entries at 0x7f020025 and 0x7f020026.
	 */
	public static final int icon = 0x7f020023;
	public static final int picon = 0x7f020024;
	public static final int powered_by_google_dark = 0x7f020025;
	public static final int powered_by_google_light = 0x7f020026;
}
