/*
 * Holds 32 int constants written in decimal that cover every value from 2131427328 to 2131427359
 * exactly once, in an order unrelated to declaration order. They are compile-time constants, so
 * reading classes carry copies and have to be recompiled after any change.
 */
package com.melnetix.nakedking2free;

public final class GameStringRes {
    /**
     * strLoadHelp holds the lowest value, 2131427328, and strInfo the next, 2131427329, even
     * though strInfo is listed first.
     */
    public static final int strInfo = 2131427329;
    public static final int strLoadHelp = 2131427328;
    public static final int strMenu = 2131427330;
    public static final int str_gameHelp = 2131427331;
    public static final int king_help = 2131427332;
    public static final int strUnitName = 2131427335;
    public static final int str_unitDlg = 2131427336;
    public static final int str_thanks = 2131427334;
    public static final int strHelp = 2131427353;
    public static final int strTip = 2131427354;
    public static final int str_UnitTip = 2131427337;
    public static final int strMonHelp = 2131427339;
    public static final int strMonName = 2131427338;
    /**
     * strPost holds the highest value, 2131427359; strDialog_0 to strDialog_2 take the three
     * consecutive values 2131427350 to 2131427352.
     */
    public static final int strPost = 2131427359;
    public static final int strEvent = 2131427357;
    public static final int strDialog_0 = 2131427350;
    public static final int strDialog_1 = 2131427351;
    public static final int strDialog_2 = 2131427352;
    public static final int strOption = 2131427356;
    public static final int strGlobal = 2131427355;
    public static final int shot_messages = 2131427358;
    public static final int popup_messages = 2131427333;
    public static final int strKingsItem = 2131427346;
    public static final int strReview = 2131427349;
    public static final int strDungeonItem = 2131427347;
    public static final int str_dungeonHelp = 2131427345;
    public static final int strBossDlg = 2131427343;
    public static final int strBossName = 2131427344;
    public static final int strStageName = 2131427348;
    public static final int str_mission = 2131427341;
    public static final int str_itemHelp = 2131427342;
    public static final int strUnitStat = 2131427340;

}
