/*
 * Click listener that finishes the Texture activity, whichever view it is attached to.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

class TextureBackListener implements View.OnClickListener {
	
	TextureBackListener(Texture texture) {
		super();
		this.texture = texture;
	}

	final Texture texture;

	//Back button
	@Override
	public void onClick(View view) {
    	texture.finish(); 
	}

}
