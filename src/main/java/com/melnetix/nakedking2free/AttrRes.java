/*
 * Holds 35 compile-time int constants, one per field, numbered one after another from 0x7f010000
 * to 0x7f010022 in declaration order, with no methods or state. Each field is static final with a
 * constant initializer, so Java copies its value into every class that reads it, and a changed
 * value here only reaches those classes once they are recompiled too.
 */
package com.melnetix.nakedking2free;

/**
 * The annotation has source retention and only silences field-hiding warnings at compile time; it
 * has no effect at run time.
 */
@SuppressWarnings("hiding")
public final class AttrRes {
	public static final int adSize = 0x7f010000;
	public static final int adSizes = 0x7f010001;
	public static final int adUnitId = 0x7f010002;
	public static final int imageAspectRatioAdjust = 0x7f010003;
	public static final int imageAspectRatio = 0x7f010004;
	public static final int circleCrop = 0x7f010005;
	public static final int mapType = 0x7f010006;
	public static final int cameraBearing = 0x7f010007;
	public static final int cameraTargetLat = 0x7f010008;
	public static final int cameraTargetLng = 0x7f010009;
	public static final int cameraTilt = 0x7f01000a;
	public static final int cameraZoom = 0x7f01000b;
	public static final int uiCompass = 0x7f01000c;
	public static final int uiRotateGestures = 0x7f01000d;
	public static final int uiScrollGestures = 0x7f01000e;
	public static final int uiTiltGestures = 0x7f01000f;
	public static final int uiZoomControls = 0x7f010010;
	public static final int uiZoomGestures = 0x7f010011;
	public static final int useViewLifecycle = 0x7f010012;
	public static final int zOrderOnTop = 0x7f010013;
	/**
	 * The run has no gap through to the end of the class, so each value is one more than the one
	 * above, e.g. theme 0x7f010014 follows zOrderOnTop 0x7f010013.
	 */
	public static final int theme = 0x7f010014;
	public static final int environment = 0x7f010015;
	public static final int fragmentStyle = 0x7f010016;
	public static final int fragmentMode = 0x7f010017;
	public static final int buyButtonHeight = 0x7f010018;
	public static final int buyButtonWidth = 0x7f010019;
	public static final int buyButtonText = 0x7f01001a;
	public static final int buyButtonAppearance = 0x7f01001b;
	public static final int maskedWalletDetailsTextAppearance = 0x7f01001c;
	public static final int maskedWalletDetailsHeaderTextAppearance = 0x7f01001d;
	public static final int maskedWalletDetailsBackground = 0x7f01001e;
	public static final int maskedWalletDetailsButtonTextAppearance = 0x7f01001f;
	public static final int maskedWalletDetailsButtonBackground = 0x7f010020;
	public static final int maskedWalletDetailsLogoTextColor = 0x7f010021;
	public static final int maskedWalletDetailsLogoImageType = 0x7f010022;
}
