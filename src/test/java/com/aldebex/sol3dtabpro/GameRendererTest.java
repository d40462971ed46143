/*
 * Renders frames through a recording GL10 made by TestSupport.surface, which logs each call as a
 * string, and reads back what was drawn. frame parses that log: the last glTranslatef gives a
 * position, the last glBindTexture a texture name, and each glScalef of card size marks one card
 * quad, so quads come back as {texture, x, y} in drawing order. setUp turns off the welcome state,
 * auto play, hints and three-card draws so they do not change the frames. The tests then check the
 * deal, a stock tap, table effects, the intro camera, the win launch and orientation tracking.
 */
package com.aldebex.sol3dtabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.Surface;

import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.ImageCache;
import com.aldebex.sol3dtabpro.images.TabPiece;
import com.aldebex.sol3dtabpro.render.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameRendererTest {

	private final List<String> calls = new ArrayList<>();
	private GL10 gl;
	private Front front;

	@Before
	public void setUp() {
		front = TestSupport.startFront();
		Common.instance.isFirstRun = false;
		Common.instance.autoPlay = false;
		Common.instance.showHint = false;
		Common.instance.drawThreeCards = false;
		gl = TestSupport.surface(front, calls);
	}

	/** Draws a frame; returns its card-sized quads as {texture, x, y}, in drawing order. */
	private List<float[]> frame() {
		calls.clear();
		TestSupport.frames(front, gl, 1, 16);
		List<float[]> quads = new ArrayList<>();
		String[] place = null;
		float texture = 0;
		for (String call : calls) {
			// Tokens 1 and 2 of the translate are x and y; the quad takes the latest translate
			// before it.
			if (call.startsWith("glTranslatef ")) place = call.split(" ");
			// Token 2 is the texture name, token 1 being the target.
			if (call.startsWith("glBindTexture ")) texture = Float.parseFloat(call.split(" ")[2]);
			// Compared as text, so the scale values must print exactly as scale formats them.
			if (call.equals(scale(Model.WIDTH, Model.HEIGHT)))
				quads.add(new float[] {texture, Float.parseFloat(place[1]), Float.parseFloat(place[2])});
		}
		return quads;
	}

	/** The 52 cards of a frame in Deck's order: renderCards draws them after the markers. */
	private List<float[]> cards() {
		List<float[]> quads = frame();
		// The last 52 quads, since the markers are drawn first.
		return quads.subList(quads.size() - 52, quads.size());
	}

	private static String scale(float width, float height) {
		return "glScalef " + width + " " + height + " 1.0";
	}

	private int count(String call) {
		int n = 0;
		for (String c : calls) if (c.startsWith(call)) n++;
		return n;
	}

	/**
	 * Two finishDeal calls and one frame end the deal before the test's own frames.
	 */
	private void dealAtOnce() {
		Deck.instance.finishDeal();
		Deck.instance.finishDeal();
		frame();
	}

	@Test
	public void dealAnimatesThenEveryCardRestsOnItsPileShowingItsSide() {
		List<float[]> first = cards();
		float back = first.get(0)[0];
		// On the first frame every card shows the same texture, the back.
		for (float[] card : first) assertEquals(back, card[0], 0);

		Set<Float> placesOfCard0 = new HashSet<>();
		// Up to 3000 frames until the deal ends; more than 20 different x positions of card 0 show
		// it moved across frames.
		for (int i = 0; i < 3000 && Deck.instance.dealPhase != 0; i++) placesOfCard0.add(cards().get(0)[1]);
		assertEquals(0, Deck.instance.dealPhase);
		assertTrue(placesOfCard0.size() > 20);

		List<float[]> rest = cards();
		Set<Float> faces = new HashSet<>();
		// Start at 9, above the table's top edge of 1.5, so each pile's first card passes the
		// check.
		float[] lastY = {9, 9, 9, 9, 9, 9, 9, 9};
		for (int i = 0; i < 52; i++) {
			float[] card = rest.get(i);
			int pile = TabPiece.pileOf(i);
			// The eighth pile sits at x -2.11, and pile p from 1 to 7 at -2.38 + (p-1)*0.8, so
			// pile 3 is at -0.78.
			assertEquals(pile == 8 ? -2.11f : -2.38f + (pile - 1) * 0.8f, card[1], 0.001f);
			// Each level of a tableau pile lies lower than the one dealt before it.
			if (pile < 8) assertTrue(card[2] < lastY[pile]);
			if (pile < 8) lastY[pile] = card[2];
			if (pile < 8 && TabPiece.faceOf(i) == 1) {
				assertNotEquals(back, card[0], 0);
				faces.add(card[0]);
			} else {
				assertEquals(back, card[0], 0);
			}
		}
		// Seven different face textures, one for each face-up card on the tableau.
		assertEquals(7, faces.size());
	}

	@Test
	public void stockTapTurnsItsTopCardOverOntoTheWasteOverFrames() {
		dealAtOnce();
		float back = cards().get(51)[0];
		// Offset by the play area's margin, x lies 40/480 of the play width in, and y is 30/320 of
		// the screen height.
		int x = (Common.screenWidth - Common.playAreaWidth) / 2 + 40 * Common.playAreaWidth / 480;
		Deck.instance.handleTouch(x, 30 * Common.screenHeight / 320, false);

		Set<Float> places = new HashSet<>();
		float[] card = null;
		for (int i = 0; i < 200 && (card == null || Deck.instance.getCard(51).isBusy()); i++) {
			card = cards().get(51);
			places.add(card[1]);
		}
		assertFalse(Deck.instance.getCard(51).isBusy());
		assertTrue(places.size() >= 3);
		// The card ends at x -1.3, showing its face.
		assertEquals(-1.3f, card[1], 0.001f);
		assertNotEquals(back, card[0], 0);
	}

	@Test
	public void tableShadowsHighlightAndHintChangeWhatIsDrawn() {
		dealAtOnce();
		String table = scale(2f, 2f);
		String shadow = scale(Model.WIDTH * 1.08f, Model.HEIGHT * 1.08f);
		frame();
		assertEquals(1, count(table));
		assertEquals(52, count(shadow));

		Common.instance.backgroundColor = 0xFF336699;
		Common.instance.backgroundBrightness = 50;
		ImageCache.tableBackground = null;
		Common.instance.drawShadows = false;
		frame();
		// The clear colour is each channel scaled by brightness 50, so red is 0x33/255*0.5, about
		// 0.1.
		assertTrue(calls.contains("glClearColor " + 0x33 / 255f * 0.5f + " " + 0x66 / 255f * 0.5f + " " + 0x99 / 255f * 0.5f + " 1.0"));
		assertEquals(0, count(table));
		assertEquals(0, count(shadow));

		Common.instance.backgroundTexture = 3;
		ImageCache.loadBackground();
		front.renderer.reloadBackground();
		frame();
		// Reloading the background deletes the old texture once and the table quad comes back.
		assertEquals(1, count("glDeleteTextures"));
		assertEquals(1, count(table));

		int quads = frame().size();
		Deck.instance.getCard(27).setSelected(true);
		// A selected card adds one glow quad of 1.12 by 1.08 card size; with highlightSelected off
		// it is gone.
		assertEquals(quads + 1, frame().size());
		assertEquals(1, count(scale(Model.WIDTH * 1.12f, Model.HEIGHT * 1.08f)));
		Common.instance.highlightSelected = false;
		assertEquals(quads, frame().size());

		String marker = scale(Model.WIDTH * 1.15f, Model.HEIGHT * 1.15f);
		// A hint draws one marker quad of 1.15 card size until dismissHint clears it.
		Deck.instance.showHintCard(-2);
		frame();
		assertEquals(1, count(marker));
		assertTrue(Deck.instance.dismissHint());
		frame();
		assertEquals(0, count(marker));
	}

	@Test
	public void firstFrameEndsSplashAndTouchCutsIntro() {
		front.splashDialog = new ProgressDialog(front);
		front.splashDialog.show();
		// The timer starts at -30, and the first frame puts the camera 4 units further back than
		// viewDepth.
		assertEquals(-30, front.renderer.animationTimer);
		frame();
		TestSupport.idle();
		assertNull(front.splashDialog);
		assertTrue(calls.contains("glTranslatef 0.0 0.0 " + (-Common.viewDepth - 4f)));

		front.touchListener.onTouch(front.surfaceView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		frame();
		// A touch sets the timer to 0 and the camera moves to viewDepth.
		assertEquals(0, front.renderer.animationTimer);
		assertTrue(calls.contains("glTranslatef 0.0 0.0 " + -Common.viewDepth));
	}

	@Test
	public void winLaunchesCardsByItselfUntilThePlayerTouches() {
		dealAtOnce();
		Deck.instance.startWinAnimation();
		for (int i = 0; i < 80; i++) frame();
		// Eight cards launch in 80 frames; after a touch, 120 more frames launch none.
		assertEquals(8, launched());

		front.touchListener.onTouch(front.surfaceView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		for (int i = 0; i < 120; i++) frame();
		assertEquals(8, launched());
	}

	private int launched() {
		int n = 0;
		for (int i = 0; i < 52; i++) if (Deck.instance.getCard(i).launched) n++;
		return n;
	}

	@Test
	public void orientationListenerTracksReverseLandscape() {
		OrientationListener listener = new OrientationListener(front, front);
		// Display rotation 270 with orientation 90 is reverse landscape; rotation 90 with 270 is
		// not.
		shadowOf(front.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		listener.onOrientationChanged(90);
		assertTrue(Common.reverseLandscape);
		shadowOf(front.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		listener.onOrientationChanged(270);
		assertFalse(Common.reverseLandscape);
	}
}
