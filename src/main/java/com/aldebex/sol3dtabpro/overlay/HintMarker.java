/*
 * Each time draw is called, puts a highlight quad over one card's model, or over a fixed stock
 * position, with its alpha pulsing on the uptime clock; setTarget picks what is marked.
 */
package com.aldebex.sol3dtabpro.overlay;

import android.os.SystemClock;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.ImageCache;
import com.aldebex.sol3dtabpro.images.TabPiece;
import com.aldebex.sol3dtabpro.render.Model;

import javax.microedition.khronos.opengles.GL10;

/**
 * Points at the hinted card, or at the stock, with the pulsing highlight image laid over it.
 */
public class HintMarker
{
	private int target = -1;					/* Card index into the deck, -2=stock, -1=none. */
	private final Model stock = new Model(-1);	/* Where the stock lies (TabPiece's place of pile 8). */

	public void setTarget(int target)
	{
		this.target = target;
	}

	public int getTarget()
	{
		return this.target;
	}

	public void draw(GL10 gl)
	{
		Model model;
		if (target == -2)
		{
			// The stock place is mirrored by deckOnRight and set on every draw, so a changed
			// setting shows at once.
			stock.x = Common.instance.deckOnRight ? 2.12f : -2.11f;
			stock.y = 1.25f;
			stock.twist = -27f;
			stock.drop = 0.28f;
			model = stock;
		}
		else
		{
			TabPiece card = Deck.instance.getCard(target);
			// A target with no card draws nothing.
			if (card == null) return;
			model = card.getModel();
		}

		// Alpha swings between 0.1 and 0.9, one cycle about every 942 ms (2π·150).
		float pulse = (float) (0.5 + 0.4 * Math.sin(SystemClock.uptimeMillis() / 150.0));
		gl.glPushMatrix();
		model.place(gl, false, 0f, 0f, 0.02f);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, Model.texture(gl, ImageCache.highlight));
		gl.glColor4f(1f, 1f, 1f, pulse);
		// The depth test always passes, so cards in front can't hide the highlight; LEQUAL is set
		// again right after.
		gl.glDepthFunc(GL10.GL_ALWAYS);
		// 15% larger than a card, so its edges show around it.
		Model.quad(gl, Model.WIDTH * 1.15f, Model.HEIGHT * 1.15f, false);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glPopMatrix();
	}
}
