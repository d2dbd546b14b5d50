package com.melnetix.nakedking2free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.net.URLEncoder;
import java.util.List;

/**
 * The game's activity. It sizes the 1280x720 game-unit screen, opens the record store, creates the
 * scenes and the BillingManager, and holds what the scenes call on GameView.game: preferences,
 * the server request, and the native dialogs.
 */
public class MyGame extends MMain {
	// The layout is built for 1280x720 game units; the height is fixed and the width follows the
	// display's aspect ratio.
	static final int GAME_HEIGHT = 720;
	static final String PREFERENCES_NAME = "nakedking2";
	// Preference that points baseUrl at another server; its value must end with "/".
	static final String SERVER_URL_KEY = "serverUrl";
	static final String DATABASE_NAME = "nakedking2.db";
	static final int DATABASE_VERSION = 1;

	// Records 0, 1 and 2 are the game, the options and the items.
	static final String[] recordTables = {"datatable", "opttable", "itemtable"};
	static String[] dataColumns = {"id", "data"};
	static String[] optColumns = {"id", "data"};
	static String[] itemColumns = {"id", "data"};
	static DatabaseHelper database;
	// Opened by every read, update and create; the callers close it when they are done.
	static SQLiteDatabase recordStore;

	String baseUrl;
	MenuView menuScene;
	GameScene battleScene;

	BillingManager billingManager;
	BillingClient billingClient;
	List<SkuDetails> skuDetails;
	int selectedSku;
	Activity purchaseActivity;

	@Override
	public void initScreen() {
		// The display is used in landscape whatever its orientation at start.
		int physicalWidth = Math.max(screenWidth, screenHeight);
		int physicalHeight = Math.min(screenWidth, screenHeight);
		float scale = (float) physicalHeight / GAME_HEIGHT;
		GameView.scaleX = scale;
		GameView.scaleY = scale;
		screenHeight = GAME_HEIGHT;
		screenWidth = (int) (physicalWidth / scale);
		// Touches are mapped by screenHeight / displayHeight, from physical pixels to game units.
		displayHeight = physicalHeight;
		viewportSpan = screenWidth;
		displayWidth = physicalWidth;
	}

	@Override
	public void initGameLoop() {
		GameView.game = this;
		setGame(this);
		database = new DatabaseHelper(this, this, DATABASE_NAME, DATABASE_VERSION);
		GameView.loadOptions();
		GameView.loadGame();
		GameView.loadItems();

		String serverUrl = getPreference(SERVER_URL_KEY);
		baseUrl = serverUrl != null ? serverUrl : GameConstants.SERVER_URL;

		IntroScene intro = new IntroScene(this);
		menuScene = new MenuView(this);
		battleScene = new GameScene(this);

		purchaseActivity = this;
		billingManager = new BillingManager(this);
		billingManager.queryProducts();

		MMain.switchScene(intro, 0);
	}

	@Override
	public void releaseAssets() {
		if (database != null)
			database.close();
	}

	////////////////
	// RECORD STORE
	////////////////
	static String[] recordColumns(int rec) {
		if (rec == 0)
			return dataColumns;
		if (rec == 1)
			return optColumns;
		return itemColumns;
	}

	/**
	 * Returns the newest blob stored under key in record rec; throws when there is none, so the
	 * caller creates the defaults.
	 */
	static synchronized byte[] readRecord(int rec, byte key) {
		String[] columns = recordColumns(rec);
		recordStore = database.getWritableDatabase();
		Cursor cursor = recordStore.query(recordTables[rec], new String[] {columns[1]}, columns[0] + " = ?",
				new String[] {String.valueOf(key)}, null, null, "rowid DESC", "1");
		try {
			if (!cursor.moveToFirst())
				throw new IllegalStateException("record " + rec + " is missing");
			return cursor.getBlob(0);
		} finally {
			cursor.close();
		}
	}

	static synchronized void updateRecord(int rec, byte[] data, byte key) {
		String[] columns = recordColumns(rec);
		recordStore = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(columns[1], data);
		recordStore.update(recordTables[rec], values, columns[0] + " = ?", new String[] {String.valueOf(key)});
	}

	static synchronized void createRecord(int rec, byte[] data, byte key) {
		String[] columns = recordColumns(rec);
		recordStore = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(columns[0], key);
		values.put(columns[1], data);
		recordStore.insertOrThrow(recordTables[rec], null, values);
	}

	///////////////
	// PREFERENCES
	///////////////
	public String getPreference(String key) {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString(key, null);
	}

	public void putPreference(String key, String value) {
		getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * A numeric id, shown as "No. id" and sent to the server as id= and num=.
	 */
	public String createUserId() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null)
				return info.versionName;
		} catch (Exception e) {
		}
		return "";
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	//////////
	// SERVER
	//////////
	/**
	 * Sends request flag (an index into GameDataTables.endpointScripts). The scene that sent it
	 * polls GameView.serverReply while requestPending is set, counting the ticks in replyWaitTicks.
	 */
	public void request(byte flag, String... params) {
		GameView.requestType = flag;
		GameView.serverReply = null;
		GameView.requestPending = true;
		GameView.replyWaitTicks = 0;
		// Passed as the array itself, so doInBackground receives a String[].
		new UrlRequestTask(this).execute((Object[]) params);
	}

	/**
	 * The form body of the two POST requests. 7 (setInfo2.php): id, name and stats, the 8
	 * MMain.rankingStats. 12 (dataSave2.php): id, data, 22 numbers in the layout dataLoad2.php
	 * returns and applyBackup reads, and items, the 10 dungeonItems flags that dataRestore.php
	 * returns in slots 21 to 30 for applyRestoreRecord.
	 */
	public byte[] requestBody() {
		StringBuilder body = new StringBuilder("id=").append(encode(MMain.userId));
		if (GameView.requestType == 7) {
			body.append("&name=").append(encode(MMain.enteredNickname != null ? MMain.enteredNickname : MMain.nickname));
			body.append("&stats=");
			for (int i = 0; i < MMain.rankingStats.length; i++)
				body.append(i > 0 ? "," : "").append(MMain.rankingStats[i]);
		} else {
			int[] state = new int[22];
			state[0] = MMain.stagesCleared;
			state[1] = MMain.castleLevel;
			for (int i = 0; i < 9; i++) {
				byte w = GameDataTables.ownedUnits[i];
				state[2 + i] = w;
				state[11 + i] = w > 0 ? GameDataTables.unitKindLevels[w] : 0;
			}
			state[20] = MMain.dungeonFloor;
			state[21] = MMain.totalPoints;
			body.append("&data=");
			for (int i = 0; i < state.length; i++)
				body.append(i > 0 ? "," : "").append(state[i]);
			body.append("&items=");
			for (int i = 0; i < GameDataTables.dungeonItems.length; i++)
				body.append(i > 0 ? "," : "").append(GameDataTables.dungeonItems[i]);
		}
		try {
			return body.toString().getBytes("UTF-8");
		} catch (Exception e) {
			return body.toString().getBytes();
		}
	}

	static String encode(String text) {
		if (text == null)
			return "";
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	///////////
	// DIALOGS
	///////////
	/**
	 * Text input. Kind 0 takes the ranking nickname and checks it (request 6); kind 1 takes the
	 * id whose data is restored (request 8). An empty text is dropped like a cancel.
	 */
	public void showTextInput(final String prompt, final byte kind) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText input = new EditText(MyGame.this);
				input.setSingleLine(true);
				new AlertDialog.Builder(MyGame.this).setMessage(prompt).setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String text = input.getText().toString().trim();
								if (text.length() == 0)
									return;
								if (kind == 0) {
									MMain.enteredNickname = text;
									request((byte) 6, "name=" + encode(text), null, null);
								} else {
									request((byte) 8, "num=" + encode(text), null, null);
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	/**
	 * The review request, asked once: reviewAsked records that it was shown.
	 */
	public void showReviewRequest() {
		MMain.reviewAsked = true;
		GameView.saveOptions();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MyGame.this).setTitle(GameView.strReview[0]).setMessage(GameView.strReview[1])
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	/**
	 * Offers coin pack index of the store; yes starts its purchase.
	 */
	public void showOffer(final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MyGame.this)
						.setMessage(GameScene.chargePromptParts[0] + " " + GameDataTables.priceLabels[index] + GameScene.chargePromptParts[1])
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								billingManager.purchaseItem(index);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	/**
	 * Called for each consumed purchase: grants the coins of pack selectedSku and saves them.
	 */
	public void refreshInventory() {
		battleScene.addGold(GameDataTables.packGold[selectedSku]);
		GameView.writeItems(true);
	}

	/**
	 * The data page's two upper buttons. requestCode 2 and 3 are the request codes of
	 * sendGiftIntent's two request types (1 gift, 2 wish). Signs in first when asked to and not
	 * signed in.
	 */
	public void sendGiftRequest(final byte requestCode, final boolean signIn) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (signIn && !isSignedIn())
					beginUserInitiatedSignIn();
				else
					sendGiftIntent(requestCode - 1, MMain.loadBitmap("logo"));
			}
		});
	}

	/**
	 * A request sent from sendGiftRequest is reported to eventInvite2.php (request 15), whose reply
	 * the menu handles.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		if ((requestCode == 2 || requestCode == 3) && responseCode == RESULT_OK)
			request((byte) 15, "id=" + MMain.userId, null, null);
	}
}
