package com.aldebex.sol3dtabpro;

import android.widget.SeekBar;

//Methods that respond to the seek bar
class OptionsSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Updates the volume while the bar moves and plays a sample when the drag ends.
	 */
	OptionsSeekBarListener(Options options) {
		super();
		this.options = options;
	}
	
	final Options options;
	
	//On done changing, play a sample sound
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// Plays sound 5 only once the drag ends, not on every step.
		Common.instance.playSound(5);
	}

	//Redraw the volume label whenever the value changes
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Common.instance.volume = progress;
		// Clamps the value to 0..100; for example, 130 is stored as 100.
		if (Common.instance.volume < 0) Common.instance.volume = 0;
		if (Common.instance.volume > 100) Common.instance.volume = 100;
		options.refreshSoundLabel();
	}

	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}

}
