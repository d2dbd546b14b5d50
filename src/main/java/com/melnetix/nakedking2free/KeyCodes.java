/*
 * Names integer key codes in one interface, so a class implementing it can compare incoming codes
 * against these names unqualified.
 */
package com.melnetix.nakedking2free;

public interface KeyCodes
{		
	//Keyboard
	
	public static final int KEY_NONE = 0x00000000;
	public static final int KEY_BACK = 0x00000004;
	public static final int KEY_END_CALL = 0x00000006;
	/**
	 * KEY_BACK and KEY_CANCEL share 4, as do KEY_MENU and KEY_OPTIONS at 0x52, so one switch
	 * cannot list both names of a pair.
	 */
	public static final int KEY_CANCEL = 0x00000004;
	public static final int KEY_UNKNOWN = 0x00000000;
	public static final int KEY_FIRE = 0x00000017;
	public static final int KEY_UP = 0x00000013;
	public static final int KEY_LEFT = 0x00000015;
	public static final int KEY_RIGHT = 0x00000016;
	public static final int KEY_DOWN = 0x00000014;
	public static final int KEY_MENU = 0x00000052;
	public static final int KEY_STAR = 0x00000011;	
	public static final int KEY_POUND = 0x00000012;	
	public static final int KEY_OPTIONS = 0x00000052;
	public static final int KEY_VOLUME_UP = 0x00000018;
	public static final int KEY_VOLUME_DOWN = 0x00000019;
	/**
	 * Both are negative ints, -13 and -14.
	 */
	public static final int KEY_EXTRA_PRIMARY = 0xFFFFFFF3;
	public static final int KEY_EXTRA_SECONDARY = 0xFFFFFFF2;
	/**
	 * Digits run 7 to 16 in order, so digit d is KEY_NUM0 + d; for KEY_NUM5 that is 7 + 5 = 12.
	 */
	public static final int KEY_NUM0 = 0x00000007;
	public static final int KEY_NUM1 = 0x00000008;
	public static final int KEY_NUM2 = 0x00000009;
	public static final int KEY_NUM3 = 0x0000000A;	
	public static final int KEY_NUM4 = 0x0000000B;	
	public static final int KEY_NUM5 = 0x0000000C;
	public static final int KEY_NUM6 = 0x0000000D;
	public static final int KEY_NUM7 = 0x0000000E;
	public static final int KEY_NUM8 = 0x0000000F;
	public static final int KEY_NUM9 = 0x00000010;
}
