/*
 * On each frame onDrawFrame first drops stale textures, advances Deck.instance, lets playWinTaps
 * fire win taps, clears and paints the table, places the camera for the intro, and then draws the
 * scene with depth testing on. State is shared with other threads through fields: animationTimer,
 * touchCount and pendingTaps are public, and reload sets the volatile texturesStale flag, which
 * the GL thread reads and clears. The first frame after a resume posts removeSplashScreen to
 * Front's UI thread. An exception while drawing is logged, and the frame still counts.
 */
package com.aldebex.sol3dtabpro;

import android.graphics.Color;
import android.opengl.GLSurfaceView;

import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.graphics.LayoutConfig;
import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.ImageCache;
import com.aldebex.sol3dtabpro.render.Model;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the game loop and draws the table on the GL thread of Front's surface view, once a frame:
 * the table, the shadows, the pile markers and bases, the cards and the highlights.
 */
public class GameRenderer implements GLSurfaceView.Renderer {

	private final String tag = "GameRenderer";

	/**
	 * The camera's intro, which swings the table into view. restoreUi asks for one of that many
	 * frames with a negative value, and the next frame starts it; while positive it counts the
	 * frames left. Key presses, the menu and touches cut a running one short.
	 */
	public int animationTimer = 0;
	/**
	 * The length of the running intro, kept for the falloff below; it starts at 1 so it is never
	 * zero.
	 */
	private int introFrames = 1;
	/**
	 * Frames drawn since the last resume (onPause sets 0); the first one ends the splash.
	 */
	public int frameCounter = 0;
	/**
	 * Taps the win animation still makes by itself, one every tapInterval frames; winFlipCards
	 * launches all the cards in ten. A touch or an undo or redo takes over by setting 0.
	 */
	public int pendingTaps = 0;
	private final int tapInterval = 40;
	/**
	 * Winning frames counted while taps remain, compared modulo tapInterval.
	 */
	private int tapFrames = 0;
	/**
	 * Whether the previous frame was winning, so the start of a win is seen only once.
	 */
	private boolean winShown = false;
	/**
	 * Touch downs so far (FrontTouchListener); a new one cuts the intro short.
	 */
	public int touchCount = 0;
	/**
	 * The touchCount that placeCamera last saw; any difference means a new touch.
	 */
	private int seenTouches = 0;

	/**
	 * Written by reload and reloadBackground and read and cleared on the GL thread; volatile so
	 * that write is seen there.
	 */
	private volatile boolean texturesStale = false;

	//After a resume: the textures are made again from the images.
	public void reload() {
		texturesStale = true;
	}

	//After a background change: the table's texture is made again.
	public void reloadBackground() {
		texturesStale = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context holds none of the textures made so far.
		Model.forgetTextures();
		// Cleared because the new context holds nothing that still needs releasing.
		texturesStale = false;
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glEnable(GL10.GL_BLEND);
		// Plain source-alpha blending for textures that have transparency.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// LEQUAL also lets a draw pass at exactly the depth of an earlier one.
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// The table plane (z 0) shows what the touch code maps: 5 units across the play area
		// (Common.playAreaWidth pixels wide, centred) and LayoutConfig.scale units over the height.
		// The camera stands Common.viewDepth in front of it.
		int playWidth = Common.playAreaWidth > 0 ? Common.playAreaWidth : height * 3 / 2;
		float near = 1f;
		// At distance viewDepth this half-height becomes LayoutConfig.scale/2, so exactly scale
		// units of the table fit the height.
		float top = near * LayoutConfig.scale / 2f / Common.viewDepth;
		// Example: a width of 1920 and a playWidth of 1200 give 2.5*1.6 = 4 units on each side at
		// the table.
		float right = near * 2.5f * width / playWidth / Common.viewDepth;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The far plane at viewDepth + 20 leaves room behind the table, including the intro's
		// extra 4 units of distance.
		gl.glFrustumf(-right, right, -top, top, near, Common.viewDepth + 20f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Until the deck exists nothing is drawn and frameCounter does not advance, so the splash
		// stays up.
		if (Deck.instance == null) return;
		try {
			if (texturesStale) {
				texturesStale = false;
				// Done here on the GL thread, the only thread where the GL context is current.
				Model.releaseTextures(gl);
			}
			Deck.instance.update();
			playWinTaps();
			drawTable(gl);
			placeCamera(gl);
			// Depth testing is on only for the scene itself; drawTable turned it off for the
			// backdrop, and it is turned off again after.
			gl.glEnable(GL10.GL_DEPTH_TEST);
			Deck.instance.renderShadows(gl);
			Deck.instance.renderPiles(gl);
			Deck.instance.renderCards(gl, false);
			Deck.instance.renderHighlights(gl);
			gl.glDisable(GL10.GL_DEPTH_TEST);
		} catch (Exception e) {
			Logger.error(tag, "onDrawFrame()", e);
		} catch (Error e) {
			Logger.error(tag, "onDrawFrame()", e);
		}

		// Counted even when the frame threw, so the splash is still removed.
		frameCounter++;
		if (frameCounter == 1 && Front.current != null) {
			final Front front = Front.current;
			// Removing the splash touches views, so it is posted to the UI thread, using the Front
			// captured on this frame.
			front.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					front.removeSplashScreen();
				}
			});
		}
	}

	//The table: the background colour at its brightness, and the background image over it.
	private void drawTable(GL10 gl) {
		// A percentage; e.g. 80 with red 200 clears red to 200/255*0.8, about 0.63.
		float brightness = Common.instance.backgroundBrightness / 100f;
		int color = Common.instance.backgroundColor;
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glClearColor(Color.red(color) / 255f * brightness, Color.green(color) / 255f * brightness, Color.blue(color) / 255f * brightness, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		int texture = Model.texture(gl, ImageCache.tableBackground);
		// With texture 0, only the cleared colour shows.
		if (texture == 0) return;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		// An identity projection draws the quad straight in clip space, unaffected by the frustum.
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// In modulate mode the texture is multiplied by this grey, so the image dims by the same
		// brightness as the colour.
		gl.glColor4f(brightness, brightness, brightness, 1f);
		Model.quad(gl, 2f, 2f, false);
		// Restores the pushed frustum; placeCamera resets the modelview next.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	//Looks at the table, from further away and tilted while the intro runs.
	private void placeCamera(GL10 gl) {
		// A negative request becomes the intro length; e.g. -60 sets both introFrames and the
		// timer to 60.
		if (animationTimer < 0) {
			introFrames = -animationTimer;
			animationTimer = introFrames;
		}
		// Any new touch ends a running intro at once.
		if (touchCount != seenTouches) {
			seenTouches = touchCount;
			if (animationTimer > 0) animationTimer = 0;
		}
		float intro = 0f;
		if (animationTimer > 0) {
			// Squared so the swing slows toward its end; with 60 frames, a timer of 30 gives 0.25,
			// putting the camera 1 unit further back and tilted 10 degrees.
			intro = animationTimer / (float) introFrames;
			intro *= intro;
			animationTimer--;
		}
		gl.glLoadIdentity();
		gl.glTranslatef(0f, 0f, -Common.viewDepth - 4f * intro);
		if (intro > 0f) gl.glRotatef(-40f * intro, 1f, 0f, 0f);
	}

	//Once the win animation starts, its cards are launched by themselves until the player taps.
	private void playWinTaps() {
		// winning holds while the deck has pending actions and the win animation setting is on.
		boolean winning = Deck.instance.pendingActions > 0 && Common.instance.showWinningAnim;
		// The ten taps are armed only on the frame on which winning first becomes true.
		if (winning && !winShown) {
			pendingTaps = 10;
			tapFrames = 0;
		}
		winShown = winning;
		// Example: winning frames 40, 80 and so on each launch one tap, so ten taps take 400
		// frames unless pendingTaps is set to 0.
		if (winning && pendingTaps > 0 && ++tapFrames % tapInterval == 0) {
			pendingTaps--;
			Deck.instance.winFlipCards(false);
		}
	}
}
