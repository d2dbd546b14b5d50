/*
 * Collects the game's shared constants in one interface: a few strings, loose byte and int values
 * named PARAM_nn, and numbered groups named GROUP_nn whose members mostly count up from 0 by one.
 * A class implementing it uses the names unqualified, and any other class writes
 * GameConstants.NAME. Fields set from literals are compile-time constants, which the Java compiler
 * copies into each class that uses them, so a changed value only takes effect in classes that are
 * compiled again. EFFECT_LIMIT_Y and groundY instead read GameView.unitBaseY, so whether they are
 * copied that way depends on how that field is declared.
 */
package com.melnetix.nakedking2free;

/**
 * With no methods, implementing this interface only brings names into scope. Every field here is
 * public, static and final whether or not those words are written, so none can be reassigned at
 * run time.
 */
public interface GameConstants
{		
      /**
       * An int holding -1. It equals the -1 members of GROUP_13, GROUP_15, GROUP_52 and GROUP_53
       * only by value, and each stays a separate constant that can be changed without touching the
       * others.
       */
      public static final int PARAM_01 = -1;
      
      /**
       * Ends with a slash, so a path appended to it should begin without one, or the joined string
       * gets a double slash.
       */
      public static final String SERVER_URL = "http://game-server.example/api/";
      
      /**
       * STORE_URL and DEV_URL each carry their target in an id query parameter at the very end of
       * the string.
       */
      public static final String STORE_URL = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
      public static final String CAFE_URL = "https://m.cafe.naver.com/examplecafe";
      
      public static final String DEV_URL = "http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";
      
      /**
       * Seventeen values, 0 to 16. Most groups reuse 0, 1, 2 and up, so a stored byte only has
       * meaning together with the group it came from. A switch whose case labels take names from
       * two groups fails to compile when two of those names share a value, as GROUP_01_0 and
       * GROUP_02_0 would.
       */
      public static final byte GROUP_01_0 = 0;
      public static final byte GROUP_01_1 = 1;
      public static final byte GROUP_01_2 = 2;
      public static final byte GROUP_01_3 = 3;
      public static final byte GROUP_01_4 = 4;
      public static final byte GROUP_01_5 = 5;
      public static final byte GROUP_01_6 = 6;
      public static final byte GROUP_01_7 = 7;
      public static final byte GROUP_01_8 = 8;
      public static final byte GROUP_01_9 = 9;
      public static final byte GROUP_01_10 = 10;
      public static final byte GROUP_01_11 = 11;
      public static final byte GROUP_01_12 = 12;
      public static final byte GROUP_01_13 = 13;
      public static final byte GROUP_01_14 = 14;
      public static final byte GROUP_01_15 = 15;
      public static final byte GROUP_01_16 = 16;
      
      public static final byte GROUP_02_0 = 0;
      public static final byte GROUP_02_1 = 1;      
      public static final byte GROUP_02_2 = 2; 
      
      /**
       * A lone byte 0, equal in value to GROUP_02_0 and GROUP_03_0, so an equality test cannot
       * tell which of these names a stored 0 was meant as.
       */
      public static final byte PARAM_02 = 0;      

      public static final byte GROUP_03_0 = 0;
      public static final byte GROUP_03_1 = 1;
      
      public static final byte GROUP_04_0 = 0;
      public static final byte GROUP_04_1 = 1;
      public static final byte GROUP_04_2 = 2;
      
      public static final byte GROUP_05_0 = 0;
      public static final byte GROUP_05_1 = 1;
      public static final byte GROUP_05_2 = 2;
      public static final byte GROUP_05_3 = 3;
      public static final byte GROUP_05_4 = 4;
      public static final byte GROUP_05_5 = 5;
      public static final byte GROUP_05_6 = 6;
      public static final byte GROUP_05_7 = 7;
      
      public static final byte GROUP_06_0 = 0;
      public static final byte GROUP_06_1 = 1;
      public static final byte GROUP_06_2 = 2;
      public static final byte GROUP_06_3 = 3;
      public static final byte GROUP_06_4 = 4;
      public static final byte GROUP_06_5 = 5;
      
      /**
       * Unlike its neighbours this group is int, and it stops at 2 before jumping to 5, so no
       * GROUP_07 name exists for 3 or 4. The values still fit in a byte, so Java accepts them in
       * assignments to byte variables without a cast.
       */
      public static final int GROUP_07_0 = 0;
      public static final int GROUP_07_1 = 1;
      public static final int GROUP_07_2 = 2;
      public static final int GROUP_07_5 = 5;

      public static final byte GROUP_08_0 = 0;
      public static final byte GROUP_08_1 = 1;
      public static final byte GROUP_08_2 = 2;
      
      public static final byte GROUP_09_0 = 0;
      public static final byte GROUP_09_1 = 1;
      public static final byte GROUP_09_2 = 2;
      /**
       * An int 3, one above GROUP_09_2, the highest member of the byte group just before it.
       */
      public static final int PARAM_03 = 3;
      
      public static final byte GROUP_10_0 = 0;
      public static final byte GROUP_10_1 = 1;      
      public static final byte GROUP_10_2 = 2;
      public static final byte GROUP_10_3 = 3;
      public static final byte GROUP_10_4 = 4;
            
      public static final byte GROUP_11_0 = 0;
      public static final byte GROUP_11_1 = 1;
      public static final byte GROUP_11_2 = 2;
      
      /**
       * PARAM_05, PARAM_06 and PARAM_13 all hold 100, and PARAM_10 and PARAM_12 both hold 21. Each
       * is its own constant, so changing one leaves the others as they are.
       */
      public static final int PARAM_04 = 10;
      public static final int PARAM_05 = 100;
      public static final int PARAM_06 = 100;
      public static final int PARAM_07 = 35;
      public static final int PARAM_08 = 20;
      public static final int PARAM_09 = 5;
      public static final int PARAM_10 = 21;
      public static final int PARAM_11 = 49;
	  public static final int PARAM_12 = 21;
      public static final int PARAM_13 = 100;	      
      /**
       * The only byte in this run of ints, so the compiler would reject a value above 127 or below
       * -128 here but not on its neighbours.
       */
      public static final byte PARAM_14 = 6;
      public static final int PARAM_15 = 10;
      public static final int PARAM_16 = 25;
      public static final int PARAM_17 = 6;
      public static final int PARAM_18 = 20;
      
      public static final byte GROUP_12_0 = 0;
      public static final byte GROUP_12_1 = 1;
      public static final byte GROUP_12_2 = 2;
      public static final byte GROUP_12_3 = 3;
      public static final byte GROUP_12_4 = 4;
      public static final byte GROUP_12_5 = 5;
      /**
       * An int 6, one past GROUP_12_5, the last member of the byte group above it.
       */
      public static final int PARAM_19 = 6;
      
      /**
       * PARAM_25 and PARAM_26 both hold 50, PARAM_27 shares 240 with PARAM_30, and PARAM_20 shares
       * 300 with PARAM_53.
       */
      public static final int PARAM_20 = 300;
      public static final int PARAM_21 = 9;
      public static final int PARAM_22 = 4;
      public static final int PARAM_23 = 32;
      public static final int PARAM_24 = 16;
      public static final int PARAM_25 = 50;
      public static final int PARAM_26 = 50;
      public static final int PARAM_27 = 240;
      
      //lowest y an effect may reach before it is removed
      public static final int EFFECT_LIMIT_Y = (GameView.unitBaseY + 120);
      
      //the ground line of the battle and story scenes; fixed like EFFECT_LIMIT_Y
      public static final int groundY = EFFECT_LIMIT_Y;
      
      /**
       * PARAM_29 at 4000 is the largest number in the interface and needs an int. PARAM_30 repeats
       * PARAM_27's value.
       */
      public static final int PARAM_28 = 400;
      public static final int PARAM_29 = 4000;
      public static final int PARAM_30 = 240;
      public static final int PARAM_31 = 4;
      public static final int PARAM_32 = 50;
      public static final int PARAM_33 = 80;
      
      /**
       * Starts at -1 and runs to 12, fourteen values. A byte field that is never assigned holds
       * Java's default 0, which reads as GROUP_13_0. Code that needs the -1 member must therefore
       * set it explicitly, and the same holds for GROUP_15, GROUP_52 and GROUP_53.
       */
      public static final byte GROUP_13_MINUS_1 = -1;
      public static final byte GROUP_13_0 = 0;
      public static final byte GROUP_13_1 = 1;
      public static final byte GROUP_13_2 = 2;
      public static final byte GROUP_13_3 = 3;
      public static final byte GROUP_13_4 = 4;
      public static final byte GROUP_13_5 = 5;
      public static final byte GROUP_13_6 = 6;
      public static final byte GROUP_13_7 = 7;
      public static final byte GROUP_13_8 = 8;
      public static final byte GROUP_13_9 = 9;
      public static final byte GROUP_13_10 = 10;
      public static final byte GROUP_13_11 = 11;
      public static final byte GROUP_13_12 = 12;
      
      public static final byte GROUP_14_0 = 0;
      public static final byte GROUP_14_1 = 1;
      public static final byte GROUP_14_2 = 2;
      public static final byte GROUP_14_3 = 3;
      public static final byte GROUP_14_4 = 4;
      public static final byte GROUP_14_5 = 5;
      
      /**
       * Five values, -1 to 3, starting below 0 like GROUP_13.
       */
      public static final byte GROUP_15_MINUS_1 = -1;
      public static final byte GROUP_15_0 = 0;
      public static final byte GROUP_15_1 = 1;
      public static final byte GROUP_15_2 = 2;
      public static final byte GROUP_15_3 = 3;
	  
      public static final int PARAM_34 = 70;
      public static final int PARAM_35 = 185;
      
      public static final byte GROUP_16_0 = 0;
      public static final byte GROUP_16_1 = 1;
      public static final byte GROUP_16_2 = 2;
      
      public static final byte GROUP_17_0 = 0;      
      public static final byte GROUP_17_1 = 1;      
      public static final byte GROUP_17_2 = 2;      
      
      /**
       * An int 52, the same number as the byte GROUP_30_52, with no link between the two.
       */
      public static final int PARAM_36 = 52;

      public static final byte GROUP_18_0 = 0;
      public static final byte GROUP_18_1 = 1;
      
      public static final byte GROUP_19_0 = 0;
      public static final byte GROUP_19_1 = 1;
      public static final byte GROUP_19_2 = 2;
      public static final byte GROUP_19_3 = 3;
      
      public static final byte GROUP_20_0 = 0;
      public static final byte GROUP_20_1 = 1;
      
      public static final byte GROUP_21_0 = 0;
      public static final byte GROUP_21_1 = 1;
      public static final byte GROUP_21_2 = 2;
      
      /**
       * Declared out of order, with 5 between 1 and 2. The values still cover 0 to 5 without a
       * gap, and the order of declaration changes none of them.
       */
      public static final byte GROUP_22_0 = 0;
      public static final byte GROUP_22_1 = 1;
      public static final byte GROUP_22_5 = 5;
      public static final byte GROUP_22_2 = 2;
      public static final byte GROUP_22_3 = 3;
      public static final byte GROUP_22_4 = 4;
      
      public static final byte GROUP_23_0 = 0;
      public static final byte GROUP_23_1 = 1;
      public static final byte GROUP_23_2 = 2;
      public static final byte GROUP_23_3 = 3;
      public static final byte GROUP_23_4 = 4;
      
      public static final byte GROUP_24_0 = 0;
      public static final byte GROUP_24_1 = 1;
      
      /**
       * Seventeen values, 0 to 16, the same span as GROUP_01.
       */
      public static final byte GROUP_25_0 = 0;
      public static final byte GROUP_25_1 = 1;
      public static final byte GROUP_25_2 = 2;
      public static final byte GROUP_25_3 = 3;
      public static final byte GROUP_25_4 = 4;
      public static final byte GROUP_25_5 = 5;
      public static final byte GROUP_25_6 = 6;
      public static final byte GROUP_25_7 = 7;
      public static final byte GROUP_25_8 = 8;
	  public static final byte GROUP_25_9 = 9;
      public static final byte GROUP_25_10 = 10;
      public static final byte GROUP_25_11 = 11;
      public static final byte GROUP_25_12 = 12;
      public static final byte GROUP_25_13 = 13;
      public static final byte GROUP_25_14 = 14;
      public static final byte GROUP_25_15 = 15;
      public static final byte GROUP_25_16 = 16;      
      /**
       * PARAM_37 and PARAM_38 hold 12 and 13, the same numbers as GROUP_25_12 and GROUP_25_13, yet
       * they are separate constants. Editing one pair does not move the other.
       */
      public static final byte PARAM_37 = 12;
      public static final byte PARAM_38 = 13;
      
      public static final byte GROUP_26_0 = 0;
      public static final byte GROUP_26_1 = 1;
      public static final byte GROUP_26_2 = 2;
      public static final byte GROUP_26_3 = 3;
      public static final byte GROUP_26_4 = 4;
      public static final byte GROUP_26_5 = 5;
      public static final byte GROUP_26_6 = 6;
      public static final byte GROUP_26_7 = 7;
      public static final byte GROUP_26_8 = 8;
      
      public static final byte GROUP_27_0 = 0;
      public static final byte GROUP_27_1 = 1;
      public static final byte GROUP_27_2 = 2;
      public static final byte GROUP_27_3 = 3;
      public static final byte GROUP_27_4 = 4;
      public static final byte GROUP_27_5 = 5;
      public static final byte GROUP_27_6 = 6;
      
      public static final byte GROUP_28_0 = 0;
      public static final byte GROUP_28_1 = 1;
      public static final byte GROUP_28_2 = 2;
      public static final byte GROUP_28_3 = 3;
      public static final byte GROUP_28_4 = 4;
      public static final byte GROUP_28_5 = 5;
      public static final byte GROUP_28_6 = 6;
      public static final byte GROUP_28_7 = 7;
      public static final byte GROUP_28_8 = 8;
      
      public static final byte GROUP_29_0 = 0;
      public static final byte GROUP_29_1 = 1;
      public static final byte GROUP_29_2 = 2;
      public static final byte GROUP_29_3 = 3;
      public static final byte GROUP_29_4 = 4;
      public static final byte GROUP_29_5 = 5;
      public static final byte GROUP_29_6 = 6;
      public static final byte GROUP_29_7 = 7;
      
      /**
       * Starts at 49 rather than 0, so using these four to index an array sized for the group
       * needs an offset. Subtracting GROUP_30_49 maps them to 0 through 3; for example,
       * GROUP_30_51 gives 51 - 49 = 2.
       */
      public static final byte GROUP_30_49 = 49;
      public static final byte GROUP_30_50 = 50;
      public static final byte GROUP_30_51 = 51;
      public static final byte GROUP_30_52 = 52;
      
      /**
       * Seven values with gaps at 72 to 74, 76 and 81 to 83, so stepping from one member by 1 can
       * land on a number with no name here. The highest, 84, still fits under the byte limit of
       * 127.
       */
      public static final byte GROUP_31_71 = 71;
      public static final byte GROUP_31_75 = 75;
      public static final byte GROUP_31_77 = 77;
      public static final byte GROUP_31_78 = 78;
      public static final byte GROUP_31_79 = 79;
      public static final byte GROUP_31_80 = 80;
      public static final byte GROUP_31_84 = 84;
      
      public static final byte GROUP_32_0 = 0;
      public static final byte GROUP_32_1 = 1;
      public static final byte GROUP_32_2 = 2;
      public static final byte GROUP_32_3 = 3;
      
      public static final byte GROUP_33_0 = 0;
      public static final byte GROUP_33_1 = 1;
      public static final byte GROUP_33_2 = 2;
      public static final byte GROUP_33_3 = 3;
      public static final byte GROUP_33_4 = 4;
      
      public static final byte GROUP_34_0 = 0;
      public static final byte GROUP_34_1 = 1;
      public static final byte GROUP_34_2 = 2;
      public static final byte GROUP_34_3 = 3;
      public static final byte GROUP_34_4 = 4;
      public static final byte GROUP_34_5 = 5;
      public static final byte GROUP_34_6 = 6;
      public static final byte GROUP_34_7 = 7;
      public static final byte GROUP_34_8 = 8;
      public static final byte GROUP_34_9 = 9;
      public static final byte GROUP_34_10 = 10;
      public static final byte GROUP_34_11 = 11;
      
      public static final byte GROUP_35_0 = 0;
      public static final byte GROUP_35_1 = 1;
      public static final byte GROUP_35_2 = 2;
      public static final byte GROUP_35_3 = 3;
      
      public static final byte GROUP_36_0 = 0;
      public static final byte GROUP_36_1 = 1;
      public static final byte GROUP_36_2 = 2;
      public static final byte GROUP_36_3 = 3;
      public static final byte GROUP_36_4 = 4;
      public static final byte GROUP_36_5 = 5;
      
      public static final byte GROUP_37_0 = 0;
      public static final byte GROUP_37_1 = 1;
      public static final byte GROUP_37_2 = 2;
      public static final byte GROUP_37_3 = 3;
      
      public static final byte GROUP_38_0 = 0;
      public static final byte GROUP_38_1 = 1;
      public static final byte GROUP_38_2 = 2;
      public static final byte GROUP_38_3 = 3;
      public static final byte GROUP_38_4 = 4;
      
      public static final byte GROUP_39_0 = 0;
      public static final byte GROUP_39_1 = 1;
      public static final byte GROUP_39_2 = 2;
      public static final byte GROUP_39_3 = 3;
      
      public static final byte GROUP_40_0 = 0;
      public static final byte GROUP_40_1 = 1;
      public static final byte GROUP_40_2 = 2;
      
      public static final byte GROUP_41_0 = 0;
      public static final byte GROUP_41_1 = 1;
      public static final byte GROUP_41_2 = 2;
      public static final byte GROUP_41_3 = 3;
      public static final byte GROUP_41_4 = 4;
      public static final byte GROUP_41_5 = 5;
      
      public static final byte GROUP_42_0 = 0;
      public static final byte GROUP_42_1 = 1;
      public static final byte GROUP_42_2 = 2;
      public static final byte GROUP_42_3 = 3;
      
      public static final byte GROUP_43_0 = 0;
      public static final byte GROUP_43_1 = 1;
      public static final byte GROUP_43_2 = 2;
      public static final byte GROUP_43_3 = 3;
      
      /**
       * PARAM_39 and PARAM_42 both hold 3, one as a byte and one as an int. PARAM_40 is a byte 6.
       */
      public static final byte PARAM_39 = 3;
      public static final byte PARAM_40 = 6;
      public static final int PARAM_41 = 4;
      public static final int PARAM_42 = 3;
      public static final int PARAM_43 = 10;
      public static final int PARAM_44 = 20;
      
      public static final byte GROUP_44_0 = 0;
      public static final byte GROUP_44_1 = 1;
      public static final byte GROUP_44_2 = 2;
      public static final byte GROUP_44_3 = 3;
      public static final byte GROUP_44_4 = 4;
      public static final byte GROUP_44_5 = 5;
      public static final byte GROUP_44_6 = 6;
      public static final byte GROUP_44_7 = 7;
      public static final byte GROUP_44_8 = 8;
      public static final byte GROUP_44_9 = 9;
      
      public static final byte GROUP_45_0 = 0;
      public static final byte GROUP_45_1 = 1;
      public static final byte GROUP_45_2 = 2;
      
      public static final byte GROUP_46_0 = 0;
      public static final byte GROUP_46_1 = 1;
      public static final byte GROUP_46_2 = 2;
      public static final byte GROUP_46_3 = 3;
      public static final byte GROUP_46_4 = 4;
      public static final byte GROUP_46_5 = 5;
      public static final byte GROUP_46_6 = 6;
      public static final byte GROUP_46_7 = 7;
      public static final byte GROUP_46_8 = 8;
      public static final byte GROUP_46_9 = 9;
      public static final byte GROUP_46_10 = 10;
      public static final byte GROUP_46_11 = 11;
      public static final byte GROUP_46_12 = 12;
      public static final byte GROUP_46_13 = 13;
      public static final byte GROUP_46_14 = 14;
      
      /**
       * Thirteen values, 0 to 12, between GROUP_46's fifteen and GROUP_48's seven.
       */
      public static final byte GROUP_47_0 = 0;
      public static final byte GROUP_47_1 = 1;
      public static final byte GROUP_47_2 = 2;
      public static final byte GROUP_47_3 = 3;
      public static final byte GROUP_47_4 = 4;
      public static final byte GROUP_47_5 = 5;
      public static final byte GROUP_47_6 = 6;
      public static final byte GROUP_47_7 = 7;
      public static final byte GROUP_47_8 = 8;
      public static final byte GROUP_47_9 = 9;
      public static final byte GROUP_47_10 = 10;
      public static final byte GROUP_47_11 = 11;
      public static final byte GROUP_47_12 = 12;
      
      public static final byte GROUP_48_0 = 0;
      public static final byte GROUP_48_1 = 1;
      public static final byte GROUP_48_2 = 2;
      public static final byte GROUP_48_3 = 3;
      public static final byte GROUP_48_4 = 4;
      public static final byte GROUP_48_5 = 5;
      public static final byte GROUP_48_6 = 6;
      /**
       * A byte 3, equal in value to GROUP_48_3 in the group it follows, yet declared apart from
       * it.
       */
      public static final byte PARAM_45 = 3;
      
      /**
       * PARAM_46 and PARAM_47 both hold 39, and each can be changed on its own.
       */
      public static final int PARAM_46 = 39;
      public static final int PARAM_47 = 39;
      public static final int PARAM_48 = 8;
      public static final int PARAM_49 = 3;
      public static final int PARAM_50 = 3;
      public static final int PARAM_51 = 100;
      public static final int PARAM_52 = 200;
      
      public static final byte GROUP_49_0 = 0;
      public static final byte GROUP_49_1 = 1;
      
      public static final int PARAM_53 = 300;
      public static final int PARAM_54 = 70;
      
      public static final byte GROUP_50_0 = 0;
      public static final byte GROUP_50_1 = 1;
      
      /**
       * Only 0 and 2 are named; no GROUP_51 member has the value 1.
       */
      public static final byte GROUP_51_0 = 0;
      public static final byte GROUP_51_2 = 2;
      
      /**
       * Three values, -1, 0 and 1. As in GROUP_13, the -1 member differs from a field's default 0.
       */
      public static final byte GROUP_52_MINUS_1 = -1;
      public static final byte GROUP_52_0 = 0;
      public static final byte GROUP_52_1 = 1;
      
      public static final byte GROUP_53_MINUS_1 = -1;
      public static final byte GROUP_53_0 = 0;
      public static final byte GROUP_53_1 = 1;
      public static final byte GROUP_53_2 = 2;
      public static final byte GROUP_53_3 = 3;
      public static final byte GROUP_53_4 = 4;
      
      /**
       * PARAM_58 and PARAM_59 both hold 4. PARAM_55 at 200 and PARAM_57 at 1000 need int rather
       * than byte.
       */
      public static final int PARAM_55 = 200;
      public static final int PARAM_56 = 1;
      public static final int PARAM_57 = 1000;
      public static final int PARAM_58 = 4;
      public static final int PARAM_59 = 4;
      
      public static final byte GROUP_54_0 = 0;
      public static final byte GROUP_54_1 = 1;
      public static final byte GROUP_54_2 = 2;
      public static final byte GROUP_54_3 = 3;
      public static final byte GROUP_54_4 = 4;
      public static final byte GROUP_54_5 = 5;
      
      public static final byte GROUP_55_0 = 0;
      public static final byte GROUP_55_1 = 1;
      public static final byte GROUP_55_2 = 2;
      public static final byte GROUP_55_3 = 3;
      public static final byte GROUP_55_4 = 4;
      
      public static final byte GROUP_56_0 = 0;
      public static final byte GROUP_56_1 = 1;
      
      public static final byte GROUP_57_0 = 0;
      public static final byte GROUP_57_1 = 1;
      public static final byte GROUP_57_2 = 2;
      
      /**
       * Three bytes, with PARAM_60 and PARAM_62 both 20. Raising any of them above 127 would need
       * the type changed to int.
       */
      public static final byte PARAM_60 = 20;
      public static final byte PARAM_61 = 15;
      public static final byte PARAM_62 = 20;
      
}
