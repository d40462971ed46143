/*
 * Fetches the shadow bitmap lazily from ImageCache and binds it as a texture on each draw. The
 * card's height sets both the offset and the fade.
 */
package com.aldebex.sol3dtabpro.effects;

import android.graphics.Bitmap;

import com.aldebex.sol3dtabpro.images.ImageCache;
import com.aldebex.sol3dtabpro.render.Model;

import javax.microedition.khronos.opengles.GL10;

/**
 * Casts the shadow of a card on the table: the shadow image under the card, further off and
 * fainter the higher the card is.
 */
public class Shadows
{
	private Bitmap shadow = null;

	//Takes the shadow image again (after the images were reloaded).
	public void reload()
	{
		this.shadow = ImageCache.shadow;
	}

	public void drawShadow(GL10 gl, Model model)
	{
		// Hidden cards (lift 5.0 in the win animation) cast none.
		if (!model.visible || model.lift == 5.0f) return;
		if (shadow == null) reload();

		float height = model.lift + model.drop;
		// A negative height counts as resting on the table.
		if (height < 0f) height = 0f;
		// Example: height 1 gives offset 0.15 and alpha 0.3, while height 0 gives 0.03 and 0.6.
		float offset = 0.03f + height * 0.12f;

		gl.glPushMatrix();
		// Drawn at z 0.001 and shifted right and down by the offset.
		gl.glTranslatef(model.x + model.offsetX + offset, model.y + model.offsetY - offset, 0.001f);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, Model.texture(gl, shadow));
		gl.glColor4f(1f, 1f, 1f, 0.6f / (1f + height));
		// Shadows leave the depth buffer alone, so the table's markers and cards cover them.
		gl.glDepthMask(false);
		Model.quad(gl, Model.WIDTH * 1.08f, Model.HEIGHT * 1.08f, false);
		gl.glDepthMask(true);
		gl.glPopMatrix();
	}
}
