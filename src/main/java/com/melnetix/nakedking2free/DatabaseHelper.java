/*
 * Creates and versions the local SQLite store: three tables, each with a key column and a blob
 * column named from MyGame's column arrays. SQLiteOpenHelper calls onCreate on a fresh database
 * and onUpgrade when the constructor's version number rises. The upgrade drops all three tables
 * and recreates them, so stored rows are lost.
 */
package com.melnetix.nakedking2free;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	final MyGame game;
	
	String datatableSql = "CREATE TABLE datatable (" + MyGame.dataColumns[0] + " BYTE PRIMERY KEY, "
							+ MyGame.dataColumns[1] + " BLOB);";
	String opttableSql = "CREATE TABLE opttable (" + MyGame.optColumns[0] + " BYTE PRIMERY KEY, "
							+ MyGame.optColumns[1] + " BLOB);";
	String itemtableSql = "CREATE TABLE itemtable (" + MyGame.itemColumns[0] + " BYTE PRIMERY KEY, "
							+ MyGame.itemColumns[1] + " BLOB);";
	
	public DatabaseHelper (MyGame g, Context context, String name, int version) {
		super (context, name, null, version);
		game = g;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// An SQLException from any statement is caught silently, and the statements after it are
		// then skipped.
		try {
			db.execSQL (datatableSql);
			db.execSQL (opttableSql);
			db.execSQL (itemtableSql);
		} catch (SQLException e) {}
	}

	@Override
	public void onOpen (SQLiteDatabase db) {
		super.onOpen (db);
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL ("DROP TABLE datatable");
		db.execSQL ("DROP TABLE opttable");
		db.execSQL ("DROP TABLE itemtable");
		onCreate (db);
	}
}
