/*
 * Assigns 63 names distinct int constants that fill 0x7f070000 through 0x7f07003e with no gap or
 * repeat. Fields appear in name order, so neighbours in the source are often far apart in value;
 * store_picture_title near the bottom holds the lowest value and app_id near the top the highest.
 * As compile-time constants they are copied into every class that reads them.
 */
package com.melnetix.nakedking2free;

public final class StringRes {
	/**
	 * accept is 0x7f070002 and decline, listed much lower, is 0x7f070003, so the pair is adjacent
	 * by value.
	 */
	public static final int accept = 0x7f070002;
	/**
	 * admob_id and app_id take the two highest values, 0x7f07003d and 0x7f07003e.
	 */
	public static final int admob_id = 0x7f07003d;
	public static final int app_id = 0x7f07003e;
	public static final int app_name = 0x7f070035;
	/**
	 * The auth_client entries occupy 0x7f070006 through 0x7f07000d, with the two display_name
	 * entries at 6 and 7 and the using_bad_version title at 8.
	 */
	public static final int auth_client_needs_enabling_title = 0x7f070009;
	public static final int auth_client_needs_installation_title = 0x7f07000a;
	public static final int auth_client_needs_update_title = 0x7f07000b;
	public static final int auth_client_play_services_err_notification_msg = 0x7f07000c;
	public static final int auth_client_requested_by_msg = 0x7f07000d;
	public static final int auth_client_using_bad_version_title = 0x7f070008;
	public static final int auth_google_play_services_client_facebook_display_name = 0x7f070007;
	public static final int auth_google_play_services_client_google_display_name = 0x7f070006;
	/**
	 * The three cast_notification strings are 0x7f07000e to 0x7f070010, and connecting comes
	 * before connected by value.
	 */
	public static final int cast_notification_connected_message = 0x7f07000f;
	public static final int cast_notification_connecting_message = 0x7f07000e;
	public static final int cast_notification_disconnect = 0x7f070010;
	public static final int common_android_wear_notification_needs_update_text = 0x7f07002a;
	public static final int common_android_wear_update_text = 0x7f07002c;
	public static final int common_android_wear_update_title = 0x7f07002b;
	/**
	 * The common_google_play_services entries span 0x7f070011 to 0x7f070032 but are not one block:
	 * the common_android_wear, common_signin and common_open_on_phone entries take values inside
	 * that span.
	 */
	public static final int common_google_play_services_api_unavailable_text = 0x7f070030;
	public static final int common_google_play_services_enable_button = 0x7f07001c;
	public static final int common_google_play_services_enable_text = 0x7f07001b;
	public static final int common_google_play_services_enable_title = 0x7f07001a;
	public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f070015;
	public static final int common_google_play_services_install_button = 0x7f070019;
	public static final int common_google_play_services_install_text_phone = 0x7f070017;
	public static final int common_google_play_services_install_text_tablet = 0x7f070018;
	public static final int common_google_play_services_install_title = 0x7f070016;
	public static final int common_google_play_services_invalid_account_text = 0x7f070022;
	public static final int common_google_play_services_invalid_account_title = 0x7f070021;
	public static final int common_google_play_services_needs_enabling_title = 0x7f070014;
	public static final int common_google_play_services_network_error_text = 0x7f070020;
	public static final int common_google_play_services_network_error_title = 0x7f07001f;
	public static final int common_google_play_services_notification_needs_installation_title = 0x7f070012;
	public static final int common_google_play_services_notification_needs_update_title = 0x7f070013;
	public static final int common_google_play_services_notification_ticker = 0x7f070011;
	public static final int common_google_play_services_sign_in_failed_text = 0x7f070032;
	public static final int common_google_play_services_sign_in_failed_title = 0x7f070031;
	public static final int common_google_play_services_unknown_issue = 0x7f070023;
	public static final int common_google_play_services_unsupported_date_text = 0x7f070026;
	public static final int common_google_play_services_unsupported_text = 0x7f070025;
	public static final int common_google_play_services_unsupported_title = 0x7f070024;
	public static final int common_google_play_services_update_button = 0x7f070027;
	public static final int common_google_play_services_update_text = 0x7f07001e;
	public static final int common_google_play_services_update_title = 0x7f07001d;
	public static final int common_google_play_services_updating_text = 0x7f07002e;
	public static final int common_google_play_services_updating_title = 0x7f07002d;
	public static final int common_open_on_phone = 0x7f07002f;
	public static final int common_signin_button_text = 0x7f070028;
	public static final int common_signin_button_text_long = 0x7f070029;
	/**
	 * create_calendar_title and its message take 0x7f070004 and 0x7f070005, title one below
	 * message, as store_picture_title and its message do at 0x7f070000 and 0x7f070001.
	 */
	public static final int create_calendar_message = 0x7f070005;
	public static final int create_calendar_title = 0x7f070004;
	public static final int decline = 0x7f070003;
	/**
	 * Values 0x7f070034 to 0x7f07003c go, in order, to hello, app_name, get_item, found_item,
	 * new_unit, prologue_dlg1, prologue_dlg2, ending_dlg and next_str.
	 */
	public static final int ending_dlg = 0x7f07003b;
	public static final int found_item = 0x7f070037;
	public static final int get_item = 0x7f070036;
	public static final int hello = 0x7f070034;
	public static final int new_unit = 0x7f070038;
	public static final int next_str = 0x7f07003c;
	public static final int prologue_dlg1 = 0x7f070039;
	public static final int prologue_dlg2 = 0x7f07003a;
	public static final int store_picture_message = 0x7f070001;
	public static final int store_picture_title = 0x7f070000;
	/**
	 * wallet_buy_button_place_holder sits at 0x7f070033, between the sign-in-failed strings and
	 * hello.
	 */
	public static final int wallet_buy_button_place_holder = 0x7f070033;
}
