package com.melnetix.nakedking2free;

/**
 * Image name tables for the game, plus the rectangles of the screens' controls (uiRects).
 * Entries are looked up by position, so inserting or reordering an entry shifts every later index.
 */
public class GameResources {
	
//bgm
	
	static String bgMapFiles[][]={
			{"bg_map0_0","bg_map0_1",},//path 0
			{"bg_map1_0","bg_map1_1",},//river
			{"bg_map2_0","bg_map2_1",},
			{"bg_map3_0","bg_map3_1",},
			{"bg_map4_0","bg_map4_1",},
			{"bg_map5_0","bg_map5_1",},
			{"bg_map6_0","bg_map6_1",},
			{"bg_map7_0","bg_map7_1",},
			{"bg_map8_0","bg_map8_1",},
			{"bg_map9_0","bg_map9_1",},
			{"bg_map10_0","bg_map10_1"},
			{"bg_map11_0","bg_map11_1"}, //arctic
			{"bg_map12_0","bg_map12_1"}, //desert
	};

	static String bldFiles[]={
		"bld_bld0","bld_bld1","bld_bld2","bld_bld3", 
		"bld_bld4","bld_bld5","bld_bld6","bld_bld7",
		"bld_bld8","bld_bld9","bld_bld10","bld_bld11", 
		"bld_bld12","bld_bld13","bld_bld14","bld_bld15",
		"bld_bld16","bld_bld17","bld_bld18","bld_bld19","bld_bld20"};
	
//cursor
	static String monFiles[]={"mon_m0_0","mon_m1_0","help2","help3","help4","help5"};// cursor ...gen cursor from summon army
		
	static String bufFiles[]={"buf0","buf1","buf2","buf3","buf4","buf5","buf6","buf7"};
		
//cp		
	static String cpFiles[]={"cp0","cp1","cp2","cp3","cp4","cp5","cp6","cp7","cp8","cp9","cp10","cp11","cp12","cp13","cp14","cp15","cp16","cp17"};
	
	static String cntFiles[]={"cnt0","cnt1","cnt2","cnt3","cnt4","cnt5"};
		
//ef
	static String effectFiles[]={
		"ef0","ef1","ef2","ef3",
		"ef4","ef5","ef6","ef7",
		"ef8","ef9","ef10","ef11", 
		"ef12","ef13","ef14","ef15",
		"ef16","ef17","ef18","ef19",
		"ef20","ef21","ef22","ef23",
		"ef24","ef25","ef26","ef27",
		"ef28","ef29"
		};

	
	/**
	 * These subsets are separate from effectFiles, and names such as ef34 to ef43 appear only
	 * here.
	 */
	static String markerEffectFiles[]={
		"ef22","ef23","ef26","ef6", //combo, thunder
		"ef34","ef35","ef36","ef37", //statusgood, bad, fire,ice
		"ef42","ef43" //status charged,hidden
		};	
	
	static String altEffectFiles[]={
		"ef30","ef31","ef32","ef33", //arrow
		};
	
	static String effectFilesSetC[]={
		"ef24","ef25","ef29", //luandre, 
		};
	
	static String befFiles[]={"bef0","bef1","bef2","bef3","bef4","bef5"};
		
	/**
	 * Rows have one or three names, so use each row's own length rather than a fixed count.
	 */
	static String itemFiles[][]={
		{"item0_0"},
		{"item1_0"},
		{"item2_0"},
		{"item3_0","item3_1","item3_2"},
		{"item4_0","item4_1","item4_2"},//alchemy amulet,
		{"item5_0","item5_1","item5_2"},//alchemy scales
	};

	static String kitemFiles[]={"kitem0","kitem1"};

//ui

	static String uiFiles[]={
			"ui_rui2",
			"ui_bar0",
			"ui_bar1",
			"ui_su12",
			"ui_su31",
			"ui_rui3",
			};

	/**
	 * Index and name suffix differ because gm3 and gm8 are absent, so index 3 is ui_gm4.
	 */
	static String uiGmFiles[]={
		"ui_gm0",
		"ui_gm1",
		"ui_gm2",
		"ui_gm4",
		"ui_gm5",
		"ui_gm6",
		"ui_gm7",
		"ui_gm9",
	    };
	
	static String uiMuiFiles[]={
		"ui_mui0","ui_mui1","ui_mui2","ui_mui3","ui_mui4",
		"ui_mui5","ui_mui6","ui_mui7","ui_mui8","ui_mui9",
		"ui_mui10","ui_mui11","ui_mui12","ui_mui13","ui_mui14",
		"ui_mui15","ui_mui16","ui_mui17","ui_mui18","ui_mui19",
		"ui_mui20","ui_mui21","ui_mui22","ui_mui23","ui_mui24",
		"ui_mui25",
	    };
	
//msl
	static String mslFiles[]={
	"msl0","msl1","msl2","msl3", 
	"msl4","msl5","msl6","msl7",
	"msl8","msl9","msl10","msl11", 
	"msl12","msl13","msl14","msl15",
	"msl16","msl17","msl18","msl19",
	"msl20","msl21","msl22","msl23",
	"msl24","msl25","msl26","msl27",
	"msl28","msl29","msl30","msl31",
	"msl32","msl33","msl34","msl35",
	"msl36","msl37","msl38","msl39",
	"msl40","msl41","msl32","msl33",
	"msl34","msl35","msl36","msl37","msl38"};

	/**
	 * Every name here also appears in effectFiles.
	 */
	static String waveEffectFiles[]={
		"ef0","ef1","ef2","ef3",
		"ef4","ef5","ef6","ef10",
		"ef21","ef28"
		};
	
	/**
	 * Frame lists have five, four or three names, so iterate by each row's length.
	 */
	static String monMsFiles[][]={
		{"mon_ms19_0","mon_ms19_1","mon_ms19_2","mon_ms19_3","mon_ms19_4"},		
		{"mon_ms20_0","mon_ms20_1","mon_ms20_2","mon_ms20_3","mon_ms20_4"},
		{"mon_ms12_0","mon_ms12_1","mon_ms12_2","mon_ms12_3"},
	    {"mon_ms8_0","mon_ms8_1","mon_ms8_2"},		
		{"mon_ms10_0","mon_ms10_1","mon_ms10_2","mon_ms10_3"},		
		{"mon_ms7_0","mon_ms7_1","mon_ms7_2","mon_ms7_3"},
	};
	
	
	/**
	 * Four ints per row, used by position, so the trailing labels are the only key to each index.
	 * Repeated labels such as yes, back and next are still distinct rows.
	 */
	static int[][] uiRects={
		{-160, -130, 320, 100},//bar
		{-160, -140, 320, 90},//side panel
		{240,120,320,240},//healthbar,timebar
		{-600, -200, 2000, 350},//map list
		{-640, -360, 160, 120},//map theme
		{-380, -250, 150, 280},//add custom
		{240, 50, 160, 120},//rename
		{270,220, 200,100},//yes
		{80,-320, 120, 150},//exit 

		{-640,230, 120, 130},//back
		{530,-260, 100, 100},//turn
		{-200,-140, 180, 70},//save
		{-240, 110, 200, 70},//load
		{80, 110, 200, 70},//title
		{-100, 110, 200, 70},//retry
		{240, -120, 80, 70},//? clear alpha
		{-240, -180, 480, 450},//big menu
		{-480,220,200,100}, //yes
		{-270,220,200,100}, //no

		{-40,200, 120, 120},//left arrow
		{240,-360,180, 120},//save slot
		{430,-360,100, 120},//save title btn
		{540,-360,100, 120},//save settings btn
		{-480,0,200,100}, //inner save btn

		{-560, 180,120,180},//from buf str
		{-240,-50,160,200}, //to buf str
		{80,-50,160,200},   //to del str
		{-270, -200,180, 80},//title logo	
		{490,-170,150,150},//deploy btn
			
		{340,120,110,110},//var button UL
		{220,200,110,110},//var button left
		{340,250,110,110},//var button down
		{480,200,110,110},//var button right
		
		{120,110,240,80},//var text 1
		{120,190,240,80},//var text 2
			
		{-420,-250,170,120},//back btn
		{80,230,140,130},//next btn
			
		{-360, -75,150,150},//squad spin btn alpha
		{210, -75,150,150},//truce btn beta
		{320, -275,80,80},//reset
		{-400,50,160,120},//add story
		{-160,-220,320,80},//map object buffer
		
		{-150,230,300,150},//skip btn
		{360,230,300,150},//prev btn
		{-600,230,300,150},//next btn
		{460,-360,140,100},//battle lvl, formation level
		
		{-100,140,200,100}, //win /lose text
		{330,240,150,50}, //prom ribbon
		{120,70,135,80},  //up bar
		{120,170,135,80}, //down bar
		{280,70,135,80},  //up bar custom
		{280,170,135,80}, //down bar custom
		
		{-240,100,160,120},//only story
		{80,100,160,120},	//new name	2
		{-80, 100,160, 120},//rename 1
		{-240,-50,160,200},//map img 1
		{80,-50,160,200},//map img 2
		};
	

}
