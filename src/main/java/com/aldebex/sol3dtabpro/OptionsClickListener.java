/*
 * Routes each click on the options screen by view id. Most branches copy a checkbox or radio state
 * into the shared Common.instance settings. Others open another activity or the color dialog, or
 * call back into the Options activity to restyle or refresh its views. The listener keeps no state
 * of its own beyond the Options reference, which supplies the buttons, spinner and helper methods
 * it uses.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;
import android.widget.CheckBox;

import com.aldebex.sol3dtabpro.database.AppInfo;
import com.aldebex.sol3dtabpro.images.ImageCache;

import java.util.Locale;

//Methods that respond to view click events
class OptionsClickListener implements android.view.View.OnClickListener {

	OptionsClickListener(Options options) {
		super();
		this.options = options;
	}
	
	/**
	 * Radio branches read their state from these Options fields rather than from the clicked view.
	 */
	final Options options;
	
	//Handle clicks on all views
	public void onClick(View view) {
		// Ids are tested in one if-else chain, so an id that matches no branch is ignored.
		int id = view.getId();
    	
    	if (id == R.id.ivOpWhatsNew) 
    	{
    		Common.instance.showWhatsNew();
    	}
    	else if (id == R.id.ivOpGetPro) 
    	{
    		// When canGetPro is false the click does nothing; otherwise the options screen
    		// finishes before the browser is opened.
    		if (AppInfo.canGetPro()) {
	    		options.finish();
	    		Common.instance.browseTo(AppInfo.getProLink());
    		}
    	}
    	else if (id == R.id.rbOpNormalScore) 
    	{
    		// Game mode values are normal 1, Vegas 2 and none 0. After a change all three radios
    		// go through highlightRadio, because checking one unchecks the others and each needs
    		// restyling.
    		if (options.scoreNormalButton.isChecked()) {
	    		Common.instance.gameMode = 1; 
	    		options.highlightRadio(options.scoreNormalButton);
	    		options.highlightRadio(options.scoreVegasButton);
	    		options.highlightRadio(options.scoreNoneButton); 
    		}
    	}
    	else if (id == R.id.rbOpVegasScore) 
    	{
    		if (options.scoreVegasButton.isChecked()) {
	    		Common.instance.gameMode = 2; 
	    		options.highlightRadio(options.scoreNormalButton);
	    		options.highlightRadio(options.scoreVegasButton);
	    		options.highlightRadio(options.scoreNoneButton); 
    		}
    	}
    	else if (id == R.id.rbOpNoneScore) 
    	{
    		if (options.scoreNoneButton.isChecked()) {
	    		Common.instance.gameMode = 0; 
	    		options.highlightRadio(options.scoreNormalButton);
	    		options.highlightRadio(options.scoreVegasButton);
	    		options.highlightRadio(options.scoreNoneButton); 
    		}
    	}
    	else if (id == R.id.rbOp1Card) 
    	{
    		// Both draw-count branches set the same flag: checking one card gives drawThreeCards
    		// false, and checking three cards gives true.
    		Common.instance.drawThreeCards = !options.oneCardButton.isChecked(); 
    		options.highlightRadio(options.oneCardButton);
    		options.highlightRadio(options.threeCardsButton); 
    	}
    	else if (id == R.id.rbOp3Cards) 
    	{
    		Common.instance.drawThreeCards = options.threeCardsButton.isChecked(); 
    		options.highlightRadio(options.oneCardButton);
    		options.highlightRadio(options.threeCardsButton); 
    	}
    	else if (id == R.id.bOpMainButtons) 
    	{
    		Common.switchActivity(OptionMain.class);
    	}
    	else if (id == R.id.cbOpAutoPlay) 
    	{
    		Common.instance.autoPlay = ((CheckBox)view).isChecked(); 
    	}
    	else if (id == R.id.cbOpSingleClick) 
    	{
    		Common.instance.singleClick = ((CheckBox)view).isChecked(); 
    	}
    	else if (id == R.id.cbOpShowWinningAnim) 
    	{
    		Common.instance.showWinningAnim = ((CheckBox)view).isChecked(); 
    		// showExplodeMessage is set to true on every toggle, whether the animation is being
    		// turned on or off.
    		Common.instance.showExplodeMessage = true;
    	}
    	else if (id == R.id.cbOpTimer) 
    	{
    		Common.instance.timerEnabled = ((CheckBox)view).isChecked();      
    	}
    	else if (id == R.id.cbOpSound) 
    	{
    		Common.instance.soundEnabled = options.soundCheck.isChecked();     		    		
    	}
    	else if (id == R.id.bOpIndivSounds) 
    	{
    		// settingsDirty is set before switching to the sound screen.
    		Common.instance.settingsDirty = true;
    		Common.switchActivity(OptionSound.class);
    	}
    	else if (id == R.id.cbOpWinnable) 
    	{
    		Common.instance.winnableGames = ((CheckBox)view).isChecked(); 
    		options.refreshDifficulty();
    	}
    	else if (id == R.id.tvOpDifficulty) 
    	{
    		options.difficultySpinner.performClick();
    	}
    	else if (id == R.id.cbOpShowHint) 
    	{
    		Common.instance.showHint = ((CheckBox)view).isChecked(); 
    		options.refreshHintDelay();
    	}
    	else if (id == R.id.cbOpMotionBlur) 
    	{
    		Common.instance.motionBlur = ((CheckBox)view).isChecked(); 
    	}
    	else if (id == R.id.cbOpShadows) 
    	{
    		Common.instance.drawShadows = ((CheckBox)view).isChecked(); 
    	}
    	else if (id == R.id.cbOpHighlightSelected) 
    	{
    		Common.instance.highlightSelected = ((CheckBox)view).isChecked(); 
    	}
    	else if (id == R.id.cbOpStraightenCards) 
    	{
    		Common.instance.straightenCards = ((CheckBox)view).isChecked(); 
    	}
    	else if (id == R.id.cbOpGPlus) 
    	{
        	// When online use is not allowed, the checkbox change is not copied and useGooglePlus
        	// keeps its old value.
        	if (Common.isOnlineAllowed()) {
        		Common.instance.useGooglePlus = ((CheckBox)view).isChecked(); 
        	}
    	}
    	else if (id == R.id.rbOpLeft) 
    	{
    		// As with the draw buttons, left gives deckOnRight false and right gives true.
    		Common.instance.deckOnRight = !options.leftButton.isChecked(); 
    		options.highlightRadio(options.leftButton);
    		options.highlightRadio(options.rightButton); 
    	}
    	else if (id == R.id.rbOpRight) 
    	{
    		Common.instance.deckOnRight = options.rightButton.isChecked(); 
    		options.highlightRadio(options.leftButton);
    		options.highlightRadio(options.rightButton); 
    	}
    	else if (id == R.id.bOpSortOrder) 
    	{
    		Common.switchActivity(SuitOrder.class);
    	}
    	else if (id == R.id.ivOpDownload) 
    	{
    		Common.switchActivity(DeckDownload.class);
    	}
    	else if (id == R.id.ivOpBacking) 
    	{
    		Common.switchActivity(DeckBackChooser.class);
    	}
    	else if ((id == R.id.tvOpFacing) || (id == R.id.ivOpFacing)) 
    	{
    		Common.switchActivity(DeckFaceChooser.class);
    	}
    	else if (id == R.id.bOpChangeColor) 
    	{
    		// Options is passed as both the context and the color listener, so the picked color
    		// comes back to it. backgroundBrightness is supplied as the initial alpha.
    		new ColorPickerDialog(options, options, Common.instance.backgroundColor, Common.instance.backgroundBrightness).show();
    	}
    	else if (id == R.id.bOpChangeTexture) 
    	{
    		Common.switchActivity(Texture.class);
    	}
    	else if (id == R.id.ivOpCustomImage) 
    	{
    		options.requestStoragePermissions();
    	}
    	else if (id == R.id.tvOpCustomImage) 
    	{
			// Only when the default locale's three-letter language code is "eng" does this label
			// open a web page; in any other language it acts like the custom image icon.
			if ("eng".equals(Locale.getDefault().getISO3Language())) {
	    		Common.instance.browseTo("http://www.cardgame.example/?p=59");
			}
			else {
				options.requestStoragePermissions();
			}
    	}
    	else if (id == R.id.cbOpRotate) 
    	{
    		Common.instance.customImageRotate = options.rotateCheck.isChecked();
		    // customWallpaperLoaded is set to true before changeBackground runs, whether rotation
		    // is being turned on or off.
		    ImageCache.customWallpaperLoaded = true;
		    options.changeBackground();
    	}
    	else if (id == R.id.bOpClose) 
    	{
    		options.finish();
    	}
	}
}
