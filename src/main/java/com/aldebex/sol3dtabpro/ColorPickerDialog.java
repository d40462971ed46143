package com.aldebex.sol3dtabpro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

//Dialog for picking a color
public class ColorPickerDialog extends Dialog {
	 
    /** If the user pressed BACK to close the dialog */
    private boolean backPressed = false;
    
 	/** Defines the size of the color background */
 	int width = 100;

 	/** Defines the size of the color background */
 	int height = 55;

 	/** Defines the size of the color preview box */
 	int previewSize = 100;  

 	/** Defines the size of the alpha bar */
 	int barHeight = 32;
 	 
 	private int initialColor;
 	private int initialAlpha;
    private ColorPickerView colorView;
    ColorListener listener;
 	
 	/**
 	 * OptionsClickListener passes the background brightness as initialAlpha.
 	 */
 	public ColorPickerDialog(Context context, ColorListener listener, int initialColor, int initialAlpha) {
        super(context);
        
        // The sizes above are base values, scaled once here for the screen. Read them only after
        // construction.
        this.width = Common.scaleDimension(width);
    	this.height = Common.scaleDimension(height);
    	this.previewSize = Common.scaleDimension(previewSize);  
    	this.barHeight = Common.scaleDimension(barHeight);
    		
        this.listener = listener;
        this.initialColor = initialColor;
        this.initialAlpha = initialAlpha;
    }
 	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view reports picks through a callback, which forwards them to listener and dismisses
        // the dialog.
        ColorListener callback = new ColorPickerDialogCallback(this);
        colorView = new ColorPickerView(this, this.getContext(), callback, initialColor, initialAlpha);
        setContentView(colorView);
        setTitle(Common.instance.getText(R.string.Pick_a_color).toString());
    	this.setCanceledOnTouchOutside(true);
    }
    
	//When the form exits, save what was picked
    @Override
    public void onStop() {
    	super.onStop();
    	
    	//But if they pressed Back, don't save anything
    	if (!backPressed) { 
	    	// Any close other than BACK reports the current color, including a touch outside,
	    	// which cancels the dialog.
	    	listener.onColorChanged(colorView.colorPaint.getColor(), colorView.selectedAlpha);
    	} 
    }
 
    //Check if the back button was pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//Check for Back
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// This only flags BACK. The key still goes to the default handling, which closes the
			// dialog.
			backPressed = true;
		}
		//And continue as usual
		return super.onKeyDown(keyCode, event);
    }
}
