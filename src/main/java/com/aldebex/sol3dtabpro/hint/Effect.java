/*
 * Draws one short burst: for 900 ms after construction, eight shrinking copies of a card face move
 * out from (x, y), spin and fade. After that isActive is false and draw does nothing.
 */
package com.aldebex.sol3dtabpro.hint;

import android.os.SystemClock;

import com.aldebex.sol3dtabpro.images.ImageCache;
import com.aldebex.sol3dtabpro.render.Model;

import javax.microedition.khronos.opengles.GL10;

/**
 * The burst a launched card leaves where it vanishes in the win animation: pieces of its face fly
 * apart, spin, shrink and fade out.
 */
public class Effect
{
	private static final int PIECES = 8;
	private static final long DURATION = 900;

	/**
	 * Set by the caller before drawing; the pieces spread from this point, drawn 0.2 above lift.
	 */
	public float x;
	public float y;
	public float lift;

	private final int group;
	private final int index;
	/**
	 * Start time on the uptime clock, which does not jump with wall-clock changes.
	 */
	private final long start = SystemClock.uptimeMillis();

	public Effect(int group, int index)
	{
		this.group = group;
		this.index = index;
	}

	public boolean isActive()
	{
		return SystemClock.uptimeMillis() - start < DURATION;
	}

	public void draw(GL10 gl)
	{
		if (!isActive()) return;
		float progress = (SystemClock.uptimeMillis() - start) / (float) DURATION;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, Model.texture(gl, ImageCache.cardFaces[group][index]));
		gl.glColor4f(1f, 1f, 1f, 1f - progress);
		for (int i = 0; i < PIECES; i++)
		{
			// Pieces sit every 45 degrees and end 1 unit out; alpha and size fall from full to 0
			// with progress, e.g. half size and half alpha at 450 ms.
			double angle = 2 * Math.PI * i / PIECES;
			gl.glPushMatrix();
			gl.glTranslatef(x + (float) Math.cos(angle) * progress, y + (float) Math.sin(angle) * progress, lift + 0.2f);
			gl.glRotatef(progress * 360f, 0f, 0f, 1f);
			Model.quad(gl, Model.WIDTH * 0.4f * (1f - progress), Model.HEIGHT * 0.4f * (1f - progress), false);
			gl.glPopMatrix();
		}
	}
}
