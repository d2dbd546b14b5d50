/*
 * Holds the game's shared static state (progress, screen geometry, the running activity) and loads
 * PNG assets into Bitmap arrays or anchored Frame sprites. onCreate measures the display, sets
 * GameView's layout fields, records itself in activeInstance and starts a thread running run().
 * That thread waits on this activity's monitor until switchScene queues a scene. changeScene then
 * retires the old scene, enters the new one and posts the view swap to the UI thread, and the
 * scene's gameLoop runs on the game thread. releaseResources clears activeInstance and wakes the
 * thread so the loop ends.
 */
package com.melnetix.nakedking2free;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.icu.util.Calendar;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnetix.android.googlePlay.BaseGameActivity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Implements Runnable so the activity itself is the game thread's body; that thread and queueScene
 * synchronize on this instance.
 */
public abstract class MMain extends BaseGameActivity implements Runnable {
	public static byte castleLevel;
	public static byte dungeonFloor;
	public static byte unlockedBosses;
	public static byte battleDifficulty;
	public static byte fireButton;
	public static int totalPoints;
	public static int offsetY;
	public static int frameCounter;
	public static int buildPoints;
	public static int lastFreeGoldTime;
	public static int scoreCount;
	public static int tileWidth;
	public static int tileHeight;
	public static boolean isPaused;
	public static String statusText;
	// The event notice that IntroScene fills from the server reply; MenuView shows it again on its notice page.
	public static String eventNotice;
	// Battles started in this run (onBattleStart); fewer than 5 marks an early player.
	public static int playCount;
	// The full version. Stays false in the free version unless a real purchase sets it.
	public static boolean unlocked = false;
	public static String userId;
	public static String nickname;
	public static String enteredNickname;
	public static byte soundLevel;
	public static boolean isWeekend;
	/**
	 * Bytes per stage record; loadStageRecord reads each record at index * 7 in the stage tables.
	 */
	static final byte STAGE_RECORD_SIZE = 7;
	public static byte[] stageRecord;
	static boolean soundOn;
	static boolean musicOn;
	static boolean reviewAsked;
	static boolean backupPending;
	/**
	 * Created in onCreate and set to null by releaseResources, so randomInt works only between the
	 * two.
	 */
	private static Random randomSource;
	/**
	 * The running activity: onCreate sets it, releaseResources clears it, and run() keeps looping
	 * only while it is non-null. switchScene and the resource readers dereference it.
	 */
	static MMain activeInstance;
	public static final boolean DEBUG_ENABLED = true;
	public static int screenWidth;
	public static int screenHeight;
	public static int displayWidth;
	public static int displayHeight;
	public static int viewportSpan;
	public static int frameRate;
	public static MyGame game;
	public static Vibrator vibrator;
	static Context appContext;
	static AssetManager assetManager;
	public static boolean isSmallScreen;
	public static boolean isTablet;
	public static boolean isLowMemory;
	public static byte stagesCleared;
	public static boolean initialized = false;
	public static int pendingSceneId = 0;
	public static boolean hasPendingLaunch = false;
	public static boolean needsLandscape = false;
	public static int[] rankingStats = new int[8];
	public static GameView currentScene = null;
	static boolean isRunning = true;
	/**
	 * Scratch rectangle shared by isPointInFrame and isPointInBox; each call overwrites it before
	 * testing.
	 */
	public static RectF hitRect = new RectF();
	static Runtime runtime = Runtime.getRuntime();
	public  final String title  =null;
	public  final int  startLevel = 0;
	public  final String coinLabel = "1000코인";
	/**
	 * True while run() should wait; queueScene clears it and run() sets it again after the switch.
	 * Because run() tests it before waiting, a scene queued before the thread reaches wait() is
	 * not lost.
	 */
	private boolean waitingForScene = true;
	/**
	 * Scene handed over by queueScene; null asks changeScene to go back to the previous scene.
	 */
	GameView nextScene;
	private GameView previousScene = null;
	private int nextSceneMode;
	
	/**
	 * Multiplies before dividing to keep integer precision: scaleValue(7, 3, 2) is 21 / 2 = 10,
	 * where 7 * (3 / 2) would give 7. value * numerator must fit in an int.
	 */
	public static int scaleValue(int value, int numerator, int denominator) {
		return value * numerator / denominator;
	}

	public static void drawMemoryUsage(Canvas g) {
		Painter.drawTextAligned(g, 100, 0, new StringBuilder(String.valueOf(runtime.freeMemory())).append("/").append(runtime.totalMemory()).toString(), 0xFF000000, 0);
	}

	/**
	 * Only queues the scene; the switch happens later on the game thread. Needs activeInstance, so
	 * it cannot run before onCreate or after releaseResources.
	 */
	public static void switchScene(GameView scene, int transitionMode) {
		activeInstance.queueScene(scene, transitionMode);
	}

	/**
	 * fd holds x offset, y offset, width and height relative to the screen centre (unitBaseX,
	 * unitBaseY), and a null fd counts as a hit. With centre (400, 240) and fd {-50, -20, 100, 40}
	 * the box spans x 350..450 and y 220..260, with left and top edges inclusive and right and
	 * bottom exclusive.
	 */
	public static boolean isPointInFrame(int[] fd, float x, float y) {
		if (fd == null) {
			return true;
		}

		int x1 = GameView.unitBaseX + fd[0];
		int y1 = GameView.unitBaseY + fd[1];
		int x2 = x1 + fd[2];
		int y2 = y1 + fd[3];
		hitRect.set(x1, y1, x2, y2);
		return hitRect.contains(x, y);
	}

	/**
	 * Copies STAGE_RECORD_SIZE (7) bytes starting at index*7: index 3 reads bytes 21..27. Type 0 reads
	 * storyStages and any other type reads dungeonFloors. Each call replaces the shared stageRecord.
	 */
	public static byte[] loadStageRecord(int index, int type) {
		stageRecord = null;
		System.gc();
		stageRecord = new byte[STAGE_RECORD_SIZE];
		if (type == 0) {
			System.arraycopy(GameDataTables.storyStages, index * STAGE_RECORD_SIZE, stageRecord, 0, STAGE_RECORD_SIZE);
		} else {
			System.arraycopy(GameDataTables.dungeonFloors, index * STAGE_RECORD_SIZE, stageRecord, 0, STAGE_RECORD_SIZE);
		}
		return stageRecord;
	}

	/**
	 * Reads mon_m<n>_0.png for each entry n, so {3, -1} gives one image and a null slot. Uses
	 * assetManager as an earlier loader left it, and any failure returns null for the whole array.
	 */
	public static Bitmap[] loadBitmapsFromBytes(byte ar[]) {
		int len = ar.length;
		Bitmap temp[] = new Bitmap[len];
		for (int i = 0; i < len; i++) {
			try {
				if (ar[i] >= 0) {
					temp[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder("mon_m").append(ar[i]).append("_0").append(".png").toString()));
				} else {
					temp[i] = null;
				}
			} catch (Exception e) {
				System.out.println("loadImages2(int[][] file, byte ar[]) excep 2 !!!");
				return null;
			}
		}
		return temp;
	}

	/**
	 * Loads names[i] + ".png" for each name; the first file that fails to open makes the whole
	 * result null.
	 */
	public static Bitmap[] loadBitmapsFromNames(String names[]) {
		assetManager = appContext.getResources().getAssets();
		int len = names.length;
		Bitmap images[] = new Bitmap[len];
		for (int i = 0; i < len; i++) {
			try {
				images[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(names[i])).append(".png").toString()));
			} catch (Exception e) {
				System.out.println("loadImages(int[] file, byte[] ar) excep !!!");
				images = null;
				break;
			}
		}
		return images;
	}

	/**
	 * Loads names[startIndex] through names[startIndex + len - 1], e.g. startIndex 4 and len 3
	 * give entries 4, 5 and 6; a missing file or an index past the array yields null.
	 */
	public static Bitmap[] loadBitmapsFromNamesRange(String names[], int startIndex, int len) {
		assetManager = appContext.getResources().getAssets();
		Bitmap images[] = new Bitmap[len];
		for (int i = 0; i < len; i++) {
			try {
				images[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(names[startIndex + i])).append(".png").toString()));
			} catch (Exception e) {
				System.out.println("loadImages excep !!!");
				images = null;
				break;
			}
		}
		return images;
	}

	/**
	 * Each byte of ar picks a name by index; a negative byte leaves that slot null instead of
	 * loading.
	 */
	public static Bitmap[] loadBitmapsIndexed(String names[], byte ar[]) {
		assetManager = appContext.getResources().getAssets();
		int len = ar.length;
		Bitmap temp[] = new Bitmap[len];
		for (int i = 0; i < len; i++) {
			try {
				if (ar[i] >= 0) {
					temp[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(names[ar[i]])).append(".png").toString()));
				} else {
					temp[i] = null;
				}
			} catch (Exception e) {
				System.out.println("loadImages(int[] file, byte[] ar) excep !!!");
				return null;
			}
		}
		return temp;
	}

	/**
	 * Loads len images from row startIndex of names, using the assetManager cached by an earlier
	 * loader.
	 */
	public static Bitmap[] loadBitmapsFromNameGrid(String names[][], int startIndex, int len) {
		int i = 0;
		Bitmap images[] = new Bitmap[len];
		for (i = 0; i < len; i++) {
			try {
				images[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(names[startIndex][i])).append(".png").toString()));
			} catch (Exception e) {
				System.out.println("loadImages2(int[][] file, byte ar[]) excep 2 !!!");
				images = null;
				break;
			}
		}
		return images;
	}

	/**
	 * Opens prefix + i + ".png" for i from 0 to count - 1 and anchors frame i at (-offsets[2i],
	 * -offsets[2i+1]), so offsets needs 2 * count entries. On failure the loop stops and the array
	 * comes back with the remaining slots null.
	 */
	public static Frame[] createSpritesFromPrefix(String prefix, int offsets[], int count) {
		assetManager = appContext.getResources().getAssets();
		Bitmap tempB[] = new Bitmap[count];
		Frame f[] = new Frame[count];
		for (int i = 0; i < count; i++) {
			try {
				tempB[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(prefix)).append(i).append(".png").toString()));
				f[i] = new Frame(tempB[i], -offsets[i * 2], -offsets[i * 2 + 1]);
			} catch (Exception e) {
				System.out.println("createSprites(MONSTER) excep !!!----> " + offsets[0]);
				break;
			}
		}
		return f;
	}

	public static Frame[] createSpritesFromNames(String names[], int offsets[], byte count) {
		assetManager = appContext.getResources().getAssets();
		Bitmap tempB[] = new Bitmap[count];
		Frame f[] = new Frame[count];
		for (int i = 0; i < count; i++) {
			try {
				tempB[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(names[i])).append(".png").toString()));
				f[i] = new Frame(tempB[i], -offsets[i * 2], -offsets[i * 2 + 1]);
			} catch (Exception e) {
				System.out.println("createSprites(MONSTER) excep !!!----> " + offsets[0]);
				break;
			}
		}
		return f;
	}

	/**
	 * Names start at startIndex but offsets are read from pair 0, so offset pair i belongs to
	 * names[startIndex + i].
	 */
	public static Frame[] createSpritesFromNamesRange(String names[], int offsets[], int startIndex, int count) {
		assetManager = appContext.getResources().getAssets();
		Bitmap tempB[] = new Bitmap[count];
		Frame f[] = new Frame[count];
		for (int i = 0; i < count; i++) {
			try {
				tempB[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(names[i + startIndex])).append(".png").toString()));
				f[i] = new Frame(tempB[i], -offsets[i * 2], -offsets[i * 2 + 1]);
			} catch (Exception e) {
				System.out.println("createSprites(MONSTER) excep !!!----> " + offsets[0]);
				break;
			}
		}
		return f;
	}

	public static void onAudioChanged(int state) {
	}

	/**
	 * Synchronized on the same monitor run() waits on, so it blocks while run() is switching
	 * scenes. The current scene's timer stops at once on the caller's thread, and a second call
	 * before run() picks up the first overwrites it.
	 */
	private synchronized void queueScene(GameView scene, int transitionMode) {
		if (currentScene != null) {
			currentScene.stopTimer();
		}
		nextScene = scene;
		nextSceneMode = transitionMode;
		waitingForScene = false;
		notify();
	}

	/**
	 * Like isPointInFrame but fd is in absolute screen coordinates and must not be null.
	 */
	public static boolean isPointInBox(int[] fd, float x, float y) {
		int x1 = fd[0];
		int y1 = fd[1];
		int x2 = x1 + fd[2];
		int y2 = y1 + fd[3];
		hitRect.set(x1, y1, x2, y2);
		return hitRect.contains(x, y);
	}

	public static Bitmap[] loadBitmapsNumbered(String name, int count) {
		assetManager = appContext.getResources().getAssets();
		Bitmap images[] = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			try {
				images[i] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(name)).append(i).append(".png").toString()));
			} catch (Exception e) {
				System.out.println("loadImages(int[] file) excep 8888888888888888888888888888888888888888!!!" + e);
				images = null;
				break;
			}
		}
		return images;
	}

	/**
	 * Takes the absolute value of a full-range draw modulo bound: a draw of -17 with bound 5 gives
	 * 17 % 5 = 2. bound must be nonzero.
	 */
	public static int randomInt(int bound) {
		return Math.abs(randomSource.nextInt()) % bound;
	}

	/**
	 * Returns null when the file cannot be opened; the exception is swallowed.
	 */
	public static Bitmap loadBitmap(String file) {
		Bitmap image = null;
		assetManager = appContext.getResources().getAssets();
		try {
			image = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(file)).append(".png").toString()));
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * A null scene means "go back": current and previous are swapped and transitionMode is forced
	 * to -1. The outgoing scene gets entered cleared, its timer stopped and onLeave called. The
	 * incoming scene gets onEnter only while entered is false, so it is initialised once per
	 * entry.
	 */
	private void changeScene(GameView scene, int transitionMode) {
		if (scene == null) {
			GameView tmp = currentScene;
			currentScene = previousScene;
			previousScene = tmp;
			transitionMode = -1;
		} else {
			previousScene = currentScene;
			currentScene = scene;
		}

		if (previousScene != null) {
			previousScene.entered = false;
			previousScene.stopTimer();
			previousScene.onLeave();

			System.gc();
		}
		if (!currentScene.entered) {
			currentScene.onEnter(transitionMode);
			currentScene.entered = true;
		}

		// 화면 전환은 UI 쓰레드에서 수행한다.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Views must change on the UI thread, so the swap is posted there; changeScene
				// does not wait for it, so startTimer below can run before the new view is
				// attached.
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						activeInstance.setContentView(currentScene);
						currentScene.setSystemUiVisibility(4866);
						// Key events (BACK, MENU, volume) go to the focused view, so the scene takes focus.
						currentScene.requestFocus();
					}
				});		
			}
		}).start();	
		
		if (currentScene != null) {
			currentScene.startTimer();
		}
	}

	/**
	 * The volume of a sound made at x. Both divisions are integer, so the result is only ever 0.3
	 * or 0.12. With viewportSpan 100: x -10 gives 50/100 = 0, so 0.3. x -30 gives 150/100 = 1, so
	 * 0.3 - 1 is clamped to 0.12. Any x in 0..viewportSpan gives 0.3. viewportSpan must be nonzero
	 * for x outside that range.
	 */
	public static float volumeAtX(int x) {
		float result = 0.3F;
		if (x < 0) {
			result = 0.3F - (-x * 5) / viewportSpan;
			if (result < 0.12F) {
				result = 0.12F;
			}
		} else if (x > viewportSpan) {
			result = 0.3F - (x * 5 - viewportSpan) / viewportSpan;
			if (result < 0.12F) {
				result = 0.12F;
			}
		}
		return result;
	}

	/**
	 * Anchors the single frame at its centre: a 64 x 32 image gets offsets (-32, -16). If loading
	 * fails, the one-element array holds null.
	 */
	public static Frame[] createCenteredSprite(String file) {
		assetManager = appContext.getResources().getAssets();
		Bitmap tempB[] = new Bitmap[1];
		Frame f[] = new Frame[1];
		try {
			tempB[0] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(file)).append(".png").toString()));
			f[0] = new Frame(tempB[0], -tempB[0].getWidth() / 2, -tempB[0].getHeight() / 2);
		} catch (Exception e) {
			System.out.println("createSprite(int file) exception!!!");
		}
		return f;
	}

	public static void logCheck(int a) {
		System.out.println("LOG CHECK [" + a + "]");
	}

	/**
	 * Like createCenteredSprite but with 50 more subtracted from the y offset: a 64 x 32 image
	 * gets (-32, -66).
	 */
	public static Frame[] createSpriteOffset(String file) {
		assetManager = appContext.getResources().getAssets();
		Bitmap tempB[] = new Bitmap[1];
		Frame f[] = new Frame[1];
		try {
			tempB[0] = BitmapFactory.decodeStream(assetManager.open(new StringBuilder(String.valueOf(file)).append(".png").toString()));
			f[0] = new Frame(tempB[0], -tempB[0].getWidth() / 2, -tempB[0].getHeight() / 2 - 50);
		} catch (Exception e) {
			System.out.println("createSprite(int file) exception!!!");
		}
		return f;
	}

	public static void onTick(int time) {
	}

	public static void onBattleStart() {
		playCount++;
	}

	/**
	 * Sizes the buffer at available() + 1 so reading exactly that many bytes leaves room and the
	 * next read returns -1; a full buffer grows by 4096. The content length is not returned, so a
	 * 100-byte resource comes back as 101 bytes with a trailing zero. A missing resource makes
	 * getResourceAsStream return null, and the caught exception leaves the result null.
	 */
	public static byte[] readResourceBytes(String name) {
		byte buffer[] = null;
		InputStream is = null;
		try {
			is = activeInstance.getClass().getResourceAsStream(name);
			buffer = new byte[is.available() + 1];
			int pos = 0;
			while (true) {
				int len = is.read(buffer, pos, buffer.length - pos);
				if (len == -1) {
					break;
				}
				pos += len;
				if (pos == buffer.length) {
					byte bigger[] = new byte[buffer.length + 4096];
					System.arraycopy(buffer, 0, bigger, 0, pos);
					buffer = bigger;
				}
			}
			is.close();
		} catch (Exception e) {
			System.out.println(e);
		}
		return buffer;
	}

	/**
	 * Reads into a fixed 500-char buffer with the default charset, and unused slots stay zero. A
	 * longer resource overflows the buffer, and the caught exception returns the first 500 chars.
	 */
	public static char[] readResourceChars(String name) {
		System.gc();
		int count = 500;
		char buffer[] = new char[count];
		try {
			InputStream inputS = activeInstance.getClass().getResourceAsStream(name);
			InputStreamReader is_reader = new InputStreamReader(inputS);
			count = 0;
			while (true) {
				int ch = is_reader.read();
				if (ch == -1) {
					break;
				}
				buffer[count] = (char) ch;
				count++;
			}
			is_reader.close();
		} catch (Exception e) {
		}
		return buffer;
	}

	public static void gcHint(String msg) {
		System.gc();
	}

	public static void logMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Sets isWeekend from today's day of week in the default time zone; Saturday and Sunday count.
	 */
	public static void updateWeekend() {
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		isWeekend = false;
		if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY) {
			isWeekend = true;
		}
	}

	public static int currentTimeSeconds() {
		return (int)(System.currentTimeMillis() / 1000L);
	}
	
	public void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public void setGame(MyGame game) {
		MMain.game = game;
	}
	
	public abstract void initScreen();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 상위 클래스의 메서드, 반드시 상위 클래스의 메서드를 먼저 호출해야 함 
		super.onCreate(savedInstanceState);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Width and height come from the default display's reported size and are set before
		// initScreen runs.
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = wm.getDefaultDisplay().getWidth();
		// initScreen runs before appContext and activeInstance are set, so on a first launch the
		// asset loaders and switchScene cannot yet be used inside it.
		initScreen();
		System.gc();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		appContext = this;
		activeInstance = this;
		// The screen centre is the origin that isPointInFrame adds frame offsets to.
		GameView.unitBaseX = screenWidth / 2;
		GameView.unitBaseY = screenHeight / 2;
		if(screenHeight == 320) {
			isSmallScreen = true;
			GameView.playLeft = 0;
			GameView.playTop = 0;
			GameView.playWidth = screenWidth;
			GameView.playHeight = screenHeight;
		} else {
			isSmallScreen = false;
			// Other screens round the play width down to a multiple of 240 and centre it: width
			// 800 gives 720 with playLeft 40.
			GameView.playWidth = screenWidth / 240 * 240;
			GameView.playLeft = (screenWidth - GameView.playWidth) / 2;
			GameView.playTop = 0;
			GameView.playHeight = screenHeight;
		}
		if (hasPendingLaunch == true) {
			needsLandscape = true;
		}
		GameView.onPause();
		randomSource = new Random();
		// The game thread starts now and waits in run() until switchScene queues a scene.
		new Thread(this).start();
		
		initGameLoop();
	}
	
	public abstract void initGameLoop();
	
	public abstract void releaseAssets();
	
	public void releaseResources(boolean onlyAssets) {
		releaseAssets();
		randomSource = null;
		// Clearing activeInstance is what ends the run() loop, after the current gameLoop returns;
		// a run() that waits for the next scene is woken to see it.
		activeInstance = null;
		synchronized (this) {
			notify();
		}
		GameView.game = null;
		System.gc();	
	}
	
	public void onPauseGame() {
	}
	
	public void onResumeGame() {
	}
	
	@Override
	public void run() {
		// 액티비티가 실행 중일 때에만 쓰레드를 계속 수행한다.
		while (activeInstance != null) {
			// 새 장면이 요청될 때까지 기다린 뒤 장면을 전환한다.
			synchronized (this) {
				try {
					// Wakes without a queued scene fall back into wait unless activeInstance was
					// cleared, which the check below turns into an exit.
					while(waitingForScene && activeInstance != null) {
						wait();
					}
				} catch (Exception e) {
					
				}
				if (activeInstance == null)
					break;
				// Runs while holding the monitor, so a queueScene from another thread waits until
				// the switch and the flag reset finish.
				changeScene(nextScene, nextSceneMode);
				waitingForScene = true;
			}
			
			// gameLoop runs outside the lock, so switchScene can queue the next scene meanwhile;
			// run() switches only after gameLoop returns.
			currentScene.gameLoop();
		}
	}
	
	public void stopGame() {
		releaseResources(true);
	}	

	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    return activeNetwork != null && activeNetwork.isConnected();
	}
}
