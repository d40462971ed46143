/*
 * Runs Front's real create() under Robolectric, with no helper setup, and checks both outcomes of
 * the start. The activity sends an ACTION_VIEW intent and finishes, yet the setup it posted still
 * deals a Klondike table. That happens once the renderer gets a surface and frames are drawn. The
 * recording GL shows that drawing reached GL at all.
 */
package com.aldebex.sol3dtabpro.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.aldebex.sol3dtabpro.Front;
import com.aldebex.sol3dtabpro.R;
import com.aldebex.sol3dtabpro.TestSupport;
import com.aldebex.sol3dtabpro.game.Deal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The app's start: the licence check refuses, and the setup it posts deals the table. */
@RunWith(RobolectricTestRunner.class)
public class FrontStartTest {

	@Test
	public void startRequestsStorePageAndDealsTheTable() {
		Front front = Robolectric.buildActivity(Front.class).create().get();
		// Returns the first activity start recorded since create().
		Intent store = shadowOf(front).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(front.getText(R.string.url_playstore).toString(), store.getDataString());
		assertTrue(front.isFinishing());

		// Ten ms of looper time lets the work posted from create() run before the surface exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		List<String> calls = new ArrayList<>();
		GL10 gl = TestSupport.recordingGl(calls);
		front.renderer.onSurfaceCreated(gl, null);
		front.renderer.onSurfaceChanged(gl, 800, 480);
		// dealPhase 0 marks the deal as done; up to 400 frames of 50 ms, twenty seconds, are
		// allowed for it.
		for (int i = 0; i < 400 && Deck.instance.dealPhase != 0; i++) TestSupport.frames(front, gl, 1, 50);

		Deal layout = Deck.instance.layout;
		assertEquals(0, Deck.instance.dealPhase);
		for (int pile = 1; pile <= 7; pile++) {
			// Tableau pile p holds p-1 face-down cards under one face-up card: 21 down and 7 up,
			// 28 in all, leaving 24 for pile 8.
			assertEquals(pile - 1, layout.faceDownCount[pile]);
			assertEquals(1, layout.faceUpCount[pile]);
		}
		assertEquals(24, layout.faceDownCount[8] + layout.faceUpCount[8]);
		assertEquals(0, layout.faceUpCount[9]);
		assertTrue(calls.size() > 0);
	}
}
