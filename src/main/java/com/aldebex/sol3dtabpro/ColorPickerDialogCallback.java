package com.aldebex.sol3dtabpro;

//When a color is selected
class ColorPickerDialogCallback implements ColorListener {
	//Save the dialog
	ColorPickerDialogCallback(ColorPickerDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	private final ColorPickerDialog dialog;

	//Pass the color on and close the dialog
	@Override
	public void onColorChanged(int color, int alpha) {
		// The listener is called before dismiss, so it gets the pick while the dialog is still
		// showing.
		dialog.listener.onColorChanged(color, alpha);
		dialog.dismiss();		    	    		
	}
}
