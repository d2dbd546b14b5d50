/*
 * Maps 27 field names to distinct int constants that together fill 0x7f090000 through 0x7f09001a
 * with no gap or repeat. Fields are sorted by name rather than by value, so numeric order has to
 * be read from the values themselves; for example common_action_bar_splitter is listed first but
 * holds 0x7f090009.
 */
package com.melnetix.nakedking2free;

public final class ColorRes {
	public static final int common_action_bar_splitter = 0x7f090009;
	/**
	 * Within the dark text set the values run default 0, pressed 1, disabled 2, focused 3, and the
	 * light set repeats this as 4 to 7, so listing order and numbering disagree.
	 */
	public static final int common_signin_btn_dark_text_default = 0x7f090000;
	public static final int common_signin_btn_dark_text_disabled = 0x7f090002;
	public static final int common_signin_btn_dark_text_focused = 0x7f090003;
	public static final int common_signin_btn_dark_text_pressed = 0x7f090001;
	public static final int common_signin_btn_default_background = 0x7f090008;
	public static final int common_signin_btn_light_text_default = 0x7f090004;
	public static final int common_signin_btn_light_text_disabled = 0x7f090006;
	public static final int common_signin_btn_light_text_focused = 0x7f090007;
	public static final int common_signin_btn_light_text_pressed = 0x7f090005;
	public static final int common_signin_btn_text_dark = 0x7f090017;
	public static final int common_signin_btn_text_light = 0x7f090018;
	/**
	 * The wallet colors take 0x7f09000a to 0x7f090016 plus 0x7f090019 and 0x7f09001a, around the
	 * two common_signin_btn_text entries at 0x7f090017 and 0x7f090018.
	 */
	public static final int wallet_bright_foreground_disabled_holo_light = 0x7f09000f;
	public static final int wallet_bright_foreground_holo_dark = 0x7f09000a;
	public static final int wallet_bright_foreground_holo_light = 0x7f090010;
	public static final int wallet_dim_foreground_disabled_holo_dark = 0x7f09000c;
	public static final int wallet_dim_foreground_holo_dark = 0x7f09000b;
	public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f09000e;
	public static final int wallet_dim_foreground_inverse_holo_dark = 0x7f09000d;
	public static final int wallet_highlighted_text_holo_dark = 0x7f090014;
	public static final int wallet_highlighted_text_holo_light = 0x7f090013;
	public static final int wallet_hint_foreground_holo_dark = 0x7f090012;
	public static final int wallet_hint_foreground_holo_light = 0x7f090011;
	public static final int wallet_holo_blue_light = 0x7f090015;
	public static final int wallet_link_text_light = 0x7f090016;
	public static final int wallet_primary_text_holo_light = 0x7f090019;
	public static final int wallet_secondary_text_holo_dark = 0x7f09001a;
}
