/*
 * Lets the user pick one of twelve background textures. onCreate makes this the current activity,
 * fixes a landscape orientation, and scales the container's size and padding. It also gives each
 * texture view the background color and this click handler. A click stores the view's tag as the
 * texture number, clears the custom image, marks settings for saving, reloads the background and
 * closes.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.aldebex.sol3dtabpro.images.ImageCache;

public class Texture extends Activity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.texture);
		Common.currentActivity=this;
	
		// When Common.reverseLandscape is set, the screen is locked to reverse landscape; otherwise
		// either landscape side follows the sensor.
		if (Common.reverseLandscape==true)	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);}
		else						{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}

		LinearLayout llTextureResizer=(LinearLayout) findViewById(R.id.llTextureResizer);
		// Size and padding from the layout are scaled by the same function. setLayoutParams
		// reapplies the changed height and width so the new size is laid out.
		llTextureResizer.getLayoutParams().height=Common.scaleDimension(llTextureResizer.getLayoutParams().height);
		llTextureResizer.getLayoutParams().width =Common.scaleDimension(llTextureResizer.getLayoutParams().width );
		llTextureResizer.setLayoutParams(llTextureResizer.getLayoutParams());
		
		llTextureResizer.setPadding(Common.scaleDimension(llTextureResizer.getPaddingLeft()),
		                            Common.scaleDimension(llTextureResizer.getPaddingTop()),
		                            Common.scaleDimension(llTextureResizer.getPaddingRight()),
		                            Common.scaleDimension(llTextureResizer.getPaddingBottom()));
		
		setupTextureView(R.id.ivTexture0 );
		setupTextureView(R.id.ivTexture1 );
		setupTextureView(R.id.ivTexture2 );
		setupTextureView(R.id.ivTexture3 );
		setupTextureView(R.id.ivTexture4 );
		setupTextureView(R.id.ivTexture5 );
		setupTextureView(R.id.ivTexture6 );
		setupTextureView(R.id.ivTexture7 );
		setupTextureView(R.id.ivTexture8 );
		setupTextureView(R.id.ivTexture9 );
		setupTextureView(R.id.ivTexture10);
		setupTextureView(R.id.ivTexture11);

		Common.instance.findButton(R.id.bTexClose,new TextureBackListener(this));
	}

	private void setupTextureView(int textureViewId)
	{
		View textureView=findViewById(textureViewId);
		textureView.setBackgroundColor(Common.instance.backgroundColor);
		textureView.setOnClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// currentActivity is set again on resume, since another activity may have replaced it
		// while this one was hidden.
		Common.currentActivity=this;
	}

	@Override
	public void onClick(View v)
	{
		// Each texture view's tag must be a numeric string; a missing or non-numeric tag makes
		// parseInt throw.
		Common.instance.backgroundTexture=Integer.parseInt((String)v.getTag());
		Common.instance.customImage="";
		Common.instance.settingsDirty=true;
		ImageCache.loadBackground();
		finish();
	}
}
