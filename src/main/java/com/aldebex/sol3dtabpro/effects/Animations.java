/*
 * prepare picks the model for the next draw. draw renders its glow or its trail plus the card,
 * then records the card's place in a ring of TRAIL entries per model slot, stamped with the step.
 * advance moves the step on, so a stored place counts only while its stamp matches a recent step.
 * reset invalidates every stamp.
 */
package com.aldebex.sol3dtabpro.effects;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.images.ImageCache;
import com.aldebex.sol3dtabpro.render.Model;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * The highlight pass of a card: a pulsing glow around a selected card (drawn again over it by the
 * caller); a card flying in the win animation drawn over all others, with motion blur after the
 * fading copies it leaves at the places it had in the last frames.
 */
public class Animations
{
	private static final int TRAIL = 4;						/* Frames a flying card's copies stay. */
	private static final int SLOTS = 70;					/* Model slots: cards 0..51, markers and bases 53..69. */
	private final float[][] trail = new float[SLOTS][TRAIL * 3];
	private final int[][] trailStep = new int[SLOTS][TRAIL];
	private int step = 0;
	private Model model = null;

	public Animations()
	{
		reset();
	}

	public void prepare(Model model)
	{
		this.model = model;
	}

	public void draw(GL10 gl, boolean forceCorner)
	{
		if (model == null || !model.visible || model.slot < 0 || model.slot >= SLOTS) return;
		float x = model.x + model.offsetX;
		float y = model.y + model.offsetY;
		float z = model.lift + model.drop;

		if (model.selected)
		{
			gl.glPushMatrix();
			model.place(gl, forceCorner, 0f, 0f, 0f);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Model.texture(gl, ImageCache.highlight));
			// Alpha swings between 0.3 and 0.9, and a full pulse takes about 31 steps.
			gl.glColor4f(1f, 1f, 1f, 0.6f + 0.3f * (float) Math.sin(step / 5.0));
			Model.quad(gl, Model.WIDTH * 1.12f, Model.HEIGHT * 1.08f, false);
			gl.glPopMatrix();
		}
		else if (Common.instance.motionBlur)
		{
			float[] places = trail[model.slot];
			for (int k = TRAIL - 1; k > 0; k--)
			{
				// Example: at step 10, k 3 reads entry 3 and uses it only if it is stamped 7. The
				// oldest copy (k 3) gets alpha 0.1 and the newest (k 1) gets 0.3.
				int i = (step - k + TRAIL) % TRAIL;
				if (trailStep[model.slot][i] != step - k) continue;
				float dx = places[i * 3] - x, dy = places[i * 3 + 1] - y, dz = places[i * 3 + 2] - z;
				// A copy less than 0.01 away from the card is skipped.
				if (dx * dx + dy * dy + dz * dz < 0.0001f) continue;
				model.drawAt(gl, forceCorner, dx, dy, dz, 0.4f * (TRAIL - k) / TRAIL);
			}
		}
		if (!model.selected) model.draw(gl, forceCorner);

		int i = step % TRAIL;
		trail[model.slot][i * 3] = x;
		trail[model.slot][i * 3 + 1] = y;
		trail[model.slot][i * 3 + 2] = z;
		trailStep[model.slot][i] = step;
	}

	//One game loop step: the glow pulses and the copies age.
	public void advance()
	{
		step++;
	}

	//Forgets the places cards had (after a resume).
	public void reset()
	{
		// MIN_VALUE never equals step - k, so no old entry is used after a reset.
		for (int[] steps : trailStep) Arrays.fill(steps, Integer.MIN_VALUE);
		step = 0;
	}
}
