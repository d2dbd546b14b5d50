package com.melnetix.nakedking2free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.FileInputStream;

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
public class RenderTest {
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
	public void loadersAndBarsTakeWhatTheirCallersGive() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 30000));
		// A row of the name grid: the menu's two background halves.
		Bitmap[] row = MMain.loadBitmapsFromNameGrid(GameResources.bgMapFiles, 6, 2);
		assertNotNull(row);
		assertNotNull(row[1]);
		// A bar with no slider is drawn as its frame alone.
		Bitmap screen = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
		Painter.drawStatBar(new Canvas(screen), 0, 0, row[0], null, 100);
	}

	@Test
	public void theBattleEnteredFromTheMenuIsDrawn() throws Exception {
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof MenuView, 30000));
		MenuView menu = (MenuView) MMain.currentScene;
		assertTrue(host.runUntil(() -> menu.tick > 25, 30000));
		// A player who has cleared the first stage: "continue" leads into the next battle.
		MMain.stagesCleared = 1;
		host.tap(640, 600);
		assertTrue(host.runUntil(() -> menu.drawMode == 1 && menu.slideState == -1, 10000));
		host.tap(640, 400);
		host.tap(640, 400);
		assertTrue(host.runUntil(() -> MMain.currentScene instanceof GameScene
				&& MMain.currentScene.entered && MMain.currentScene.getWidth() > 0, 30000));
		GameScene battle = (GameScene) MMain.currentScene;
		host.run(500);
		Bitmap screen;
		try (FileInputStream in = new FileInputStream(host.shot("render"))) {
			screen = BitmapFactory.decodeStream(in);
		}

		// The stage's background fills the sky, and the player's castle stands on the ground.
		assertNotEquals(0xFF000000, screen.getPixel(640, 30));
		Building castle = battle.buildings[0];
		int x = castle.posX, y = castle.baseY - castle.height / 2;
		assertEquals(castle.sprite.getPixel(castle.width / 2, castle.height / 2), screen.getPixel(x, y));
	}
}
