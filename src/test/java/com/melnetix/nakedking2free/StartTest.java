/*
 * Checks the game's start-up, its shutdown and its record store on a 1280x720 landscape display.
 * Each test builds a fresh GameHost and stops it afterwards. Tests drive the host until a
 * condition on static game state such as MMain.currentScene holds or a time limit passes, then
 * inspect records read back through MyGame and GameView.
 */
package com.melnetix.nakedking2free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	GameHost host;

	@Before
	public void start() throws Exception {
		host = new GameHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void startReachesTheMenuWithTheRecordsLoaded() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 20000));
		// A first start finds no records: each loader's catch wrote the defaults.
		for (int record = 0; record < 3; record++) {
			assertNotNull(MyGame.readRecord(record, (byte) 0));
		}
		assertTrue(MMain.soundOn);
		assertFalse(MMain.reviewAsked);
	}

	/** The scene thread once it waits in MMain.run for the next scene, or null. */
	static Thread waitingSceneThread() {
		// Returns the first thread that has an MMain.run frame on its stack and is in the WAITING
		// state, so a scene thread that is still busy is not picked.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(MMain.class.getName()) && frame.getMethodName().equals("run")
						&& thread.getKey().getState() == Thread.State.WAITING) {
					return thread.getKey();
				}
			}
		}
		return null;
	}

	@Test
	public void stoppingTheGameEndsItsSceneThread() throws Exception {
		// Waiting for the parked scene thread ensures that stopGame is tested against a thread
		// already blocked in MMain.run.
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView && waitingSceneThread() != null, 20000));
		Thread scenes = waitingSceneThread();
		host.activity.stopGame();
		// The bounded join makes the test fail rather than hang if the thread never ends.
		scenes.join(5000);
		assertFalse(scenes.isAlive());
	}

	@Test
	public void recordStoreKeepsWhatIsWrittenAndRefusesAMissingRecord() {
		assertThrows(IllegalStateException.class, () -> MyGame.readRecord(1, (byte) 7));
		MMain.musicOn = false;
		GameView.writeOptions(true);
		// Setting the flag back to true in memory shows that loadOptions restores the stored false
		// rather than keeping the current value.
		MMain.musicOn = true;
		GameView.loadOptions();
		assertFalse(MMain.musicOn);
		// The record is read before it is overwritten, and the assertion below checks that it
		// existed.
		byte[] items = MyGame.readRecord(2, (byte) 0);
		MyGame.updateRecord(2, new byte[] {1, 2, 3}, (byte) 0);
		assertArrayEquals(new byte[] {1, 2, 3}, MyGame.readRecord(2, (byte) 0));
		assertNotNull(items);
	}
}
