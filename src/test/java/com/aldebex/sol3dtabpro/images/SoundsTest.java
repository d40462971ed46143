/*
 * Runs the game front end frame by frame under Robolectric and checks which raw sounds play,
 * through the shadow of Common's private SoundPool. Shuffle and deal play only after the welcome
 * dialog is closed. A move plays the foundation and flip sounds, a stock tap plays either the turn
 * sound or a refusal buzz, and the win animation plays the win sound. Moves go straight through
 * Deck.moveCards, while tapStock sends real touch events to the surface view.
 */
package com.aldebex.sol3dtabpro.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.Front;
import com.aldebex.sol3dtabpro.R;
import com.aldebex.sol3dtabpro.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

/** The game's sounds on their events, at the set volume. */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

	@Test
	public void soundsPlayOnTheirEvents() throws Exception {
		Front front = TestSupport.startFront();
		GL10 gl = TestSupport.surface(front, null);
		Common c = Common.instance;
		c.autoPlay = false;
		c.showHint = false;
		c.volume = 40;
		// soundPool is private, so it is read by reflection to reach Robolectric's shadow, which
		// records every resource played.
		Field field = Common.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(c));

		// The first deal's shuffle and deal wait for the welcome to close
		TestSupport.frames(front, gl, 40, 25);
		assertFalse(pool.wasResourcePlayed(R.raw.shuffle) || pool.wasResourcePlayed(R.raw.deal));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.frames(front, gl, 200, 25);
		assertTrue(pool.wasResourcePlayed(R.raw.shuffle));
		assertTrue(pool.wasResourcePlayed(R.raw.deal));
		// A volume of 40 plays at 0.4, so the setting is a percentage divided by 100.
		assertEquals(0.4f, pool.getResourcePlaybacks(R.raw.deal).get(0).leftVolume, 0.001f);

		// A card to a foundation that reveals the one below
		Deck deck = Deck.instance;
		assertFalse(pool.wasResourcePlayed(R.raw.base) || pool.wasResourcePlayed(R.raw.flip));
		deck.moveCards(deck.layout, 2, 10, 1, true, true, false, c.getScore(), false);
		assertTrue(pool.wasResourcePlayed(R.raw.base));
		assertTrue(pool.wasResourcePlayed(R.raw.flip));

		// A tap on the empty stock turns the waste over; in Vegas with one card dealt, it may not
		c.gameMode = 1;
		// Moving every face-down card of pile 8 onto pile 9 empties the stock, so the tap finds it
		// empty; afterwards pile 9 has no face-up cards left.
		deck.moveCards(deck.layout, 8, 9, deck.layout.faceDownCount[8], false, true, false, c.getScore(), false);
		tapStock(front, gl);
		assertTrue(pool.wasResourcePlayed(R.raw.turncard));
		assertEquals(0, deck.layout.faceUpCount[9]);
		c.gameMode = 2;
		c.drawThreeCards = false;
		deck.moveCards(deck.layout, 8, 9, deck.layout.faceDownCount[8], false, true, false, c.getScore(), false);
		assertFalse(pool.wasResourcePlayed(R.raw.bzzzt));
		tapStock(front, gl);
		assertTrue(pool.wasResourcePlayed(R.raw.bzzzt));
		assertEquals(front.getText(R.string.Use_Menu_Solve_Game).toString(), ShadowToast.getTextOfLatestToast());

		assertFalse(pool.wasResourcePlayed(R.raw.win));
		deck.startWinAnimation();
		assertTrue(pool.wasResourcePlayed(R.raw.win));
	}

	private static void tapStock(Front front, GL10 gl) {
		// Aims at point 40,30 of a 480 by 320 layout, scaled to the play area and the screen
		// height, with x shifted right by half of any width beyond the play area. For an 800 by
		// 480 screen with a 720-wide play area: x = 60 + 40 = 100 and y = 45.
		int x = 40 * Common.playAreaWidth / 480 + (Common.screenWidth - Common.playAreaWidth) / 2;
		int y = 30 * Common.screenHeight / 320;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long now = SystemClock.uptimeMillis();
			front.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
			TestSupport.frames(front, gl, 1, 20);
		}
		TestSupport.frames(front, gl, 40, 25);
	}
}
