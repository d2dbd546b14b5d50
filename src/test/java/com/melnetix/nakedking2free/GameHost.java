package com.melnetix.nakedking2free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Plays the host's part for the game under Robolectric, as a device would: starts the game-server
 * stand-in and points the game at it, launches MyGame, runs the main looper, draws the current
 * content view about every 16 ms (GameView.gameLoop waits for onDraw), and passes on taps, keys and
 * text typed into the game's input dialog. Used by the start command (Play) and the tests.
 */
public class GameHost {
	static final int FRAME_MS = 16;
	public final ActivityController<MyGame> controller;
	public final MyGame activity;
	public final GameServer server;
	private final Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);

	public GameHost() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			System.out.println("exception in thread " + t.getName() + ":");
			e.printStackTrace(System.out);
		});
		// A first start: the records are missing, so the loaders save what the statics hold; an
		// earlier test in this process may have changed them.
		GameView.resetGame();
		MMain.unlockedBosses = 0;
		MMain.backupPending = false;
		MMain.soundOn = true;
		MMain.musicOn = true;
		Arrays.fill(GameDataTables.chapterOpen, (byte) 0);
		Arrays.fill(GameDataTables.stageStars, (byte) 0);
		server = GameServer.start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("nakedking2", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", server.getUrl()).commit();
		controller = Robolectric.buildActivity(MyGame.class).setup();
		activity = controller.get();
	}

	/** Runs the main looper, and every 16 ms draws what the game invalidated, for ms milliseconds of real time. */
	public void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			// A display redraws what the game invalidated, and only then, so a frame is never
			// drawn while the game's thread rebuilds the scene between two of its own draws.
			if (activity.getWindow().getDecorView().isDirty()) {
				draw();
			}
			Thread.sleep(FRAME_MS);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds, for at most ms milliseconds; tells whether it held. */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(FRAME_MS);
		}
		return true;
	}

	public void draw() {
		View content = activity.getWindow().getDecorView();
		screen.eraseColor(0xFF000000);
		Canvas canvas = new Canvas(screen);
		content.draw(canvas);
		View dialog = openDialogView();
		if (dialog != null) {
			canvas.translate(dialogLeft(dialog), dialogTop(dialog));
			dialog.draw(canvas);
		}
	}

	public void tap(int x, int y) throws InterruptedException {
		View content = activity.getWindow().getDecorView();
		// An open dialog is modal: it takes the touch, in its own window's coordinates.
		View dialog = openDialogView();
		if (dialog != null) {
			content = dialog;
			x -= dialogLeft(dialog);
			y -= dialogTop(dialog);
		}
		long now = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		run(80);
		content.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
		run(FRAME_MS);
	}

	public void key(int code) throws InterruptedException {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run(60);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run(FRAME_MS);
	}

	/** Types words into the open text-input dialog and presses its positive button. */
	public void text(String words) throws InterruptedException {
		run(FRAME_MS);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			throw new IllegalStateException("no text-input dialog is open");
		}
		EditText field = findEditText(dialog.getWindow().getDecorView());
		if (field == null) {
			throw new IllegalStateException("the open dialog has no text field");
		}
		field.setText(words);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(FRAME_MS);
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public File shot(String name) throws Exception {
		draw();
		File file = new File("target/play/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	public String sceneName() {
		GameView scene = MMain.currentScene;
		return scene == null ? "none" : scene.getClass().getSimpleName();
	}

	/** Ends the game as closing it would, so that the next test starts with no scene running. */
	public void stop() {
		if (MMain.currentScene != null) {
			MMain.currentScene.stopTimer();
		}
		activity.stopGame();
		MMain.currentScene = null;
		server.stop();
	}

	/*
	 * What the records hold, read as GameView's loaders read them but into nothing: loading them
	 * into the statics would race with the game's thread, which saves from those statics.
	 */

	/** The saved game record (0), options (1) or items (2). */
	public static byte[] saved(int record) {
		return MyGame.readRecord(record, (byte) 0);
	}

	/** MMain.buildPoints in the game record, after five bytes and totalPoints. */
	public static int savedLastTickTime() {
		return GameView.readInt(saved(0), 9);
	}

	/** GameDataTables.ownedItems[i] in the items record. */
	public static int savedCounter(int i) {
		return GameView.readInt(saved(2), GameDataTables.eventState.length + GameDataTables.dungeonItems.length + i * 4);
	}

	/** GameDataTables.stageStars[i] in the items record. */
	public static byte savedDataBuffer(int i) {
		return saved(2)[GameDataTables.eventState.length + GameDataTables.dungeonItems.length
				+ GameDataTables.ownedItems.length * 4 + i];
	}

	/** The window of the dialog that is showing, laid out as a device would, or null. */
	private View openDialogView() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		View view = dialog.getWindow().getDecorView();
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth() * 2 / 3, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		return view;
	}

	private int dialogLeft(View dialog) {
		return (screen.getWidth() - dialog.getWidth()) / 2;
	}

	private int dialogTop(View dialog) {
		return (screen.getHeight() - dialog.getHeight()) / 2;
	}
}
