/*
 * Holds 70 int constants in one consecutive run from 0x7f050000 to 0x7f050045, in declaration
 * order: gtm_analytics takes the first value and the numbered snd entries follow it. The class has
 * only these constants, and as compile-time values they are copied into every class that reads
 * them, so a change here needs those classes rebuilt.
 */
package com.melnetix.nakedking2free;

public final class RawRes {
	/**
	 * gtm_analytics sits at offset zero, which pushes each sound one place past its own number.
	 */
	public static final int gtm_analytics = 0x7f050000;
	/**
	 * Every sndN equals 0x7f050000 plus N plus 1; for example snd09 is 0x7f05000a and snd15 is
	 * 0x7f050010.
	 */
	public static final int snd00 = 0x7f050001;
	public static final int snd01 = 0x7f050002;
	public static final int snd02 = 0x7f050003;
	public static final int snd03 = 0x7f050004;
	public static final int snd04 = 0x7f050005;
	public static final int snd05 = 0x7f050006;
	public static final int snd06 = 0x7f050007;
	public static final int snd07 = 0x7f050008;
	public static final int snd08 = 0x7f050009;
	public static final int snd09 = 0x7f05000a;
	public static final int snd10 = 0x7f05000b;
	public static final int snd11 = 0x7f05000c;
	public static final int snd12 = 0x7f05000d;
	public static final int snd13 = 0x7f05000e;
	public static final int snd14 = 0x7f05000f;
	public static final int snd15 = 0x7f050010;
	public static final int snd16 = 0x7f050011;
	public static final int snd17 = 0x7f050012;
	public static final int snd18 = 0x7f050013;
	public static final int snd19 = 0x7f050014;
	public static final int snd20 = 0x7f050015;
	public static final int snd21 = 0x7f050016;
	public static final int snd22 = 0x7f050017;
	public static final int snd23 = 0x7f050018;
	public static final int snd24 = 0x7f050019;
	public static final int snd25 = 0x7f05001a;
	public static final int snd26 = 0x7f05001b;
	public static final int snd27 = 0x7f05001c;
	public static final int snd28 = 0x7f05001d;
	public static final int snd29 = 0x7f05001e;
	public static final int snd30 = 0x7f05001f;
	/**
	 * The sound numbers are decimal while the values are hex, so the two drift apart to the eye:
	 * snd31 is 0x7f050020, which is 32 past the base.
	 */
	public static final int snd31 = 0x7f050020;
	public static final int snd32 = 0x7f050021;
	public static final int snd33 = 0x7f050022;
	public static final int snd34 = 0x7f050023;
	public static final int snd35 = 0x7f050024;
	public static final int snd36 = 0x7f050025;
	public static final int snd37 = 0x7f050026;
	public static final int snd38 = 0x7f050027;
	public static final int snd39 = 0x7f050028;
	public static final int snd40 = 0x7f050029;
	public static final int snd41 = 0x7f05002a;
	public static final int snd42 = 0x7f05002b;
	public static final int snd43 = 0x7f05002c;
	public static final int snd44 = 0x7f05002d;
	public static final int snd45 = 0x7f05002e;
	public static final int snd46 = 0x7f05002f;
	public static final int snd47 = 0x7f050030;
	public static final int snd48 = 0x7f050031;
	public static final int snd49 = 0x7f050032;
	public static final int snd50 = 0x7f050033;
	public static final int snd51 = 0x7f050034;
	public static final int snd52 = 0x7f050035;
	public static final int snd53 = 0x7f050036;
	public static final int snd54 = 0x7f050037;
	public static final int snd55 = 0x7f050038;
	public static final int snd56 = 0x7f050039;
	public static final int snd57 = 0x7f05003a;
	public static final int snd58 = 0x7f05003b;
	public static final int snd59 = 0x7f05003c;
	public static final int snd60 = 0x7f05003d;
	public static final int snd61 = 0x7f05003e;
	public static final int snd62 = 0x7f05003f;
	public static final int snd63 = 0x7f050040;
	public static final int snd64 = 0x7f050041;
	public static final int snd65 = 0x7f050042;
	public static final int snd66 = 0x7f050043;
	public static final int snd67 = 0x7f050044;
	/**
	 * snd68, the last field, is 0x7f050045, 69 past the base, closing a run of 70 values.
	 */
	public static final int snd68 = 0x7f050045;
}
