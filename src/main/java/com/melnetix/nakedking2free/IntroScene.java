/*
 * Shows a logo that fades in on black, then a loading screen whose progress bar and help text
 * follow a frame-counted schedule in update. That schedule loads resources and sounds, reads or
 * creates a stored user id, sends several server requests, and then switches to the menu scene.
 * While a request is pending, update stops advancing phaseFrames. The reply may open an update,
 * notice, event or exit popup, which onTouchEvent dismisses or acts on. drawBackground and
 * onTouchEvent both branch on the same phase and showing flags that update sets.
 */
package com.melnetix.nakedking2free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

//*****************************************************
// This scene is used to display game logo and loading progress.
//*****************************************************
public class IntroScene extends GameView {
	static final String[] storyLines = { "우리는 언제나 악당이었어...", "놈들의 칼과 활, 붙타는 화염속에서", "수많은 형제들이 죽어갔지...", "하지만, 놈들에게 우리는... ", "그저, 몬스터일 뿐 이었어..." };
	final static byte logoState = 1;
	final static byte loadingState = 2;
	SpriteAnimator loader;
	Fighter sound;
	Bitmap logoImage;
	/**
	 * Holds logoState or loadingState. It is zero until showLogo runs, and drawBackground draws
	 * nothing in that case.
	 */
	byte phase;
	/**
	 * Counts update ticks since the current phase began. It is reset by onEnter and showLoading,
	 * and it drives both the logo fade and the loading schedule.
	 */
	int phaseFrames;
	int progress;
	/**
	 * Set to values 1 to 4 by the loading schedule, and used as an index into strLoadHelp.
	 */
	int step;
	Frame[] buttons = null;
	String newVersion, title, updateMessage;
	Paint borderPaint = new Paint();
	Paint textPaint = new Paint();
	/**
	 * drawBackground and onTouchEvent test these flags in the order update, notice, event, exit,
	 * so only the first one that is true is drawn and handled.
	 */
	boolean showingUpdate;
	boolean showingNotice;
	boolean showingEvent;
	boolean showingExit;


	//*** Constructor. ***
	public IntroScene(Context context) {
		super(context);
	}


	//*** Show logo. ***
	public void showLogo() {
		phase = logoState;
		logoImage = MMain.loadBitmap("logo");
	}


	//*** Prepare scene. ***
	@Override
	public void onEnter(int type) {
		onStop();
		phaseFrames = 0;

		showLogo();
		showingExit = false;
	}


	//*** Draw background. ***
	@Override
	public void drawBackground(Canvas canvas) {
		if (phase == logoState) {
			Painter.fillRectColor(canvas, 0, 0, MMain.viewportSpan, MMain.screenHeight, 0xFF000000);
			// Fades in 10 alpha units per tick and is capped at 255. For example, tick 20 gives
			// 200 and tick 26 would give 260, so it is capped at 255.
			int alpha = phaseFrames * 10 > 255 ? 0xFF : (phaseFrames * 10);
			Painter.drawBitmapAlignedAlpha(canvas, unitBaseX, unitBaseY - 50, logoImage, 0, 0, alpha);
		}

		else if (phase == loadingState) {
			// Advances 2 percent per tick and reaches 100 at tick 50. The bar width is progress*5,
			// so it is at most 500 px, which fills the 504 px backing rectangle minus its 2 px
			// border on each side.
			progress = phaseFrames * 2;
			if (progress > 100) progress = 100;
			Painter.fillRectAlpha(canvas, unitBaseX - 250 - 2, unitBaseY + 320, 500 + 4, 16, 0xFF010D1D, 250);
			Painter.fillRectAlpha(canvas, unitBaseX - 250, unitBaseY + 320 + 2, (progress * 5), 12, 0xFFFE8900, 255);
			Painter.setTextSize(28);
			// step indexes strLoadHelp and is advanced by the schedule in update.
			if (strLoadHelp != null)
				Painter.drawTextAligned(canvas, unitBaseX, unitBaseY + 310, strLoadHelp[step], 0xFFFFFFFF, 2);

			if (showingUpdate) {
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, numberImages[43], 1.7f, 0, 0);
				// The version line is the text at strLoadHelp[5] followed by newVersion, which
				// update parsed from the reply.
				if (newVersion != null) Painter.drawTextAligned(canvas, unitBaseX, (unitBaseY - 250) + 40, strLoadHelp[5] + newVersion, 0xFF531904, 2);
				if (updateMessage != null) Painter.drawRichText(canvas, updateMessage.toCharArray(), updateMessage.length(), unitBaseX - 300 + 40, unitBaseY - 250 + 130, 520, 36, 0xFF531904);
				// onTouchEvent tests uiRects[52] and uiRects[53] for the two buttons drawn on the
				// update popup.
				if (numberImages != null) Painter.drawBitmapAligned(canvas, unitBaseX - 150, (unitBaseY + 250) - 10, numberImages[49], 0, 2);
				if (numberImages != null) Painter.drawBitmapAligned(canvas, unitBaseX + 150, (unitBaseY + 250) - 10, numberImages[50], 0, 2);
			}

			else if (showingNotice) {
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, numberImages[43], 1.7f, 0, 0);
				if (serverReply != null)
					Painter.drawRichText(canvas, serverReply.toCharArray(), serverReply.length(), unitBaseX - 300, unitBaseY - 250 + 50, 600, 30, 0xFFFFFFFF);
				if (numberImages != null) Painter.drawBitmapAligned(canvas, unitBaseX, (unitBaseY + 250) - 10, numberImages[49], 0, 2);
			}

			else if (showingEvent) {
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, numberImages[43], 1.7f, 0, 0);
				if (MMain.eventNotice != null) 
					Painter.drawRichTextColors(canvas, MMain.eventNotice.toCharArray(), unitBaseX - 260, unitBaseY - 180, 23, 0xFF531904, 0xFFB502C5, 0xFFFF0000);
				Painter.drawBitmapAligned(canvas, unitBaseX, unitBaseY + 220, numberImages[47], 0, 2);
			}

			else if (showingExit) {
				Painter.drawAlignedScaledBitmap(canvas, unitBaseX, unitBaseY, numberImages[43], 1.7f, 0, 0);
				Painter.drawRichText(canvas, shotMessages[4].toCharArray(), shotMessages[4].length(), unitBaseX - 300, unitBaseY - 250 + 100, 600, 33, 0xFFFF0000);
				if (numberImages != null) Painter.drawBitmapAligned(canvas, unitBaseX, (unitBaseY + 250) - 10, numberImages[49], 0, 2);
			}
			
			// Draws the user id at the top left and the version name at the top right.
			if (MMain.userId != null) Painter.drawTextAligned(canvas, unitBaseX - 600, 30, "No. " + MMain.userId, 0xFFC0C0C0, 0);
			Painter.drawTextAligned(canvas, unitBaseX + 600, 30, "ver." + versionName, 0xFFC0C0C0, 1);
		}
	}


	//*** Display loading page. ***
	public void showLoading() {
		phase = loadingState;
		phaseFrames = 0;
	}


	//*** Handle volume keys. ***
	@Override
	public void handleKey(int key) {
		if (key == KeyEvent.KEYCODE_VOLUME_UP) {
			int ccVol = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			int mxVol = SoundManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Clamped to the stream maximum; FLAG_SHOW_UI shows the system volume UI.
			if (ccVol < mxVol) ccVol = ccVol + 1;
			SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, ccVol, AudioManager.FLAG_SHOW_UI);
		}

		else if (key == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int ccVol = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			// Steps the music stream down by one unit, never below zero.
			if (ccVol > 0) ccVol = ccVol - 1;
			SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, ccVol, AudioManager.FLAG_SHOW_UI);
		}
	}


	//*** Update state. ***
	@Override
	public void update() {
		// While a server reply is pending or a popup is open, the loading schedule below is
		// paused, because phaseFrames only advances in the else branch.
		if (requestPending) {
			if (serverReply == null) {
				// With no reply yet, replyWaitTicks counts waiting ticks; after 31 the request is
				// dropped and loading resumes.
				replyWaitTicks++;
				if (replyWaitTicks > 30) {
					requestPending = false;
					replyWaitTicks = 0;
				}
			} 

			else {
				if (requestType == 3) {
					if (!showingUpdate) {
						// Needs at least 9 characters and two digits at 7–8; a shorter or
						// non-numeric reply shows no popup.
						int latestCode = -1;
						try {
							// Takes characters 1 to 5 as the version text and characters 7 and 8
							// as the code. For example, the reply "x1.0.5|12Fixes" gives
							// newVersion "1.0.5", code 12 and the message "Fixes". If parsing
							// fails, newVersion may already be set while latestCode stays -1.
							newVersion = serverReply.substring(1, 6);
							String verCode = serverReply.substring(7, 9);
							latestCode = Integer.parseInt(verCode);
						} catch (IndexOutOfBoundsException | NumberFormatException e) {
						}
						// The popup appears only when the two-digit value is above versionCode,
						// e.g. "07" with versionCode 5; -1 never shows it.
						if (versionCode == -1 || latestCode <= versionCode) {
							requestPending = false;
							replyWaitTicks = 0;
						} else {
							showingUpdate = true;
							// The message is everything from index 9 onward. requestPending stays
							// true, so the schedule waits until the popup is dismissed.
							updateMessage = serverReply.substring(9);
						}
					}
				} else if (requestType == 4) {
					// A reply shorter than 5 characters counts as having no notice. Otherwise the
					// reply itself is drawn as the notice text.
					if (serverReply.length() < 5) {
						requestPending = false;
						replyWaitTicks = 0;
					} else {
						if (!showingNotice) showingNotice = true;
					}
				} else if (requestType == 9) {
					if (serverReply.length() < 5) {
						requestPending = false;
						replyWaitTicks = 0;
					} else {
						// Stored in MMain.eventNotice so that drawBackground can draw it in
						// colour.
						MMain.eventNotice = serverReply;
						if (!showingEvent) showingEvent = true;
					}
				} else if (requestType == 16) {
					// Only the exact reply "1" opens the exit popup, and any touch while it is
					// open ends the app.
					if (serverReply.equals("1"))
						showingExit = true;
					else {
						requestPending = false;
						replyWaitTicks = 0;
					}
				} else {
					// Any other request type, such as 14, is cleared as soon as its reply arrives.
					requestPending = false;
					replyWaitTicks = 0;
				}
			}
		} 

		else {
			phaseFrames++;
			if (phase == logoState) {
				// The logo stays up for 51 ticks before loading starts.
				if (phaseFrames > 50) showLoading();
			} 

			else if (phase == loadingState) {
				// Each step matches one exact tick. Because phaseFrames is frozen while a request
				// is pending, no step is skipped and each one runs once.
				if (phaseFrames == 2)
					loadResources();
				else if (phaseFrames == 10) {
					soundPlayer.loadAll();
					step = 1;
				} else if (phaseFrames == 13) {
					// The id is stored under "userid2". It is created and saved only when none is
					// stored yet.
					MMain.userId = game.getPreference("userid2");
					if (MMain.userId == null) {
						MMain.userId = game.createUserId();
						game.putPreference("userid2", MMain.userId);
					}
				} else if (phaseFrames == 16) {
					MMain.nickname = game.getPreference("username2");
				} else if (phaseFrames == 20) {
					game.request((byte) 3, new String[] { null, null, null });
					step = 2;
				} else if (phaseFrames == 25) {
					// Request 16 is sent only when a user id exists; its reply decides whether the
					// exit popup appears.
					if (MMain.userId != null) game.request((byte) 16, "id=" + MMain.userId, null, null);
				} else if (phaseFrames == 30) {
					game.request((byte) 4, new String[] { null, null, null });
					step = 3;
				} else if (phaseFrames == 35) {
					game.request((byte) 14, new String[] { null, null, null });
				} else if (phaseFrames == 40) {
					game.request((byte) 9, new String[] { null, null, null });
					step = 4;
				} else if (phaseFrames > 50)
					MMain.switchScene(game.menuScene, -1);
			}
		}
		// Requests a repaint after every tick, including ticks where the schedule is paused.
		setRepaint(this);
	}


	/**
	 * Scales the touch into screen coordinates and sends it to whichever popup is open. Touches in
	 * the logo phase, or with no popup open, go straight to the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is consumed without being handled while a redraw is pending.
		if (redrawNeeded) return true;

		// Both axes use the same factor, screenHeight/displayHeight. For example, with a 1080
		// display height and a 720 screen height, a touch at (900, 540) becomes (600, 360).
		float touchX = (event.getX() * MMain.screenHeight) / MMain.displayHeight;
		float touchY = (event.getY() * MMain.screenHeight) / MMain.displayHeight;
		if (phase == loadingState) {
			if (showingUpdate) {
				// The hit rectangles are tested against the touch shifted 50 units upward.
				if (MMain.isPointInFrame(GameResources.uiRects[52], touchX, touchY - 50)) {
					showingUpdate = false;
					requestPending = false;
					replyWaitTicks = 0;
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
					// Opens the store page for this package and then recreates the game.
					marketLaunch.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melnetix.nakedking2free"));
					((Activity) MMain.appContext).startActivity(marketLaunch);
					game.recreate();
				}

				else if (MMain.isPointInFrame(GameResources.uiRects[53], touchX, touchY - 50)) {
					showingUpdate = false;
					requestPending = false;
					replyWaitTicks = 0;
				}
			} else if (showingNotice) {
				if (MMain.isPointInFrame(GameResources.uiRects[54], touchX, touchY - 50)) {
					showingNotice = false;
					requestPending = false;
					replyWaitTicks = 0;
				}
			} else if (showingEvent) {
				if (MMain.isPointInFrame(GameResources.uiRects[54], touchX, touchY - 50)) {
					showingEvent = false;
					requestPending = false;
					replyWaitTicks = 0;
				}
			} 
			else if (showingExit) {
				// Any touch stops the timer, finishes the activity and exits the process.
				stopTimer();
				((Activity) MMain.appContext).finish();
				System.exit(0);
			}
		}

		return super.onTouchEvent(event);
	}


	//*** Release logo image. ***
	@Override
	public void onLeave() {
		// Requires showLogo to have loaded the logo first, otherwise this throws.
		logoImage.recycle();
		logoImage = null;
		// Asks for garbage collection right after the recycled logo bitmap is released.
		System.gc();
	}
}
