/*
 * String adapter for spinners that restyles the base adapter's TextViews on every call. Items get
 * size-20 text; drop-down rows get size-26, centered, padded text. Both get white or grey color
 * and a black shadow.
 */
package com.aldebex.sol3dtabpro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StyledArrayAdapter extends ArrayAdapter<String> {
    //Style to use for the views
	private Typeface typeface = null;
	/**
	 * When true, text is grey unless Common.instance.winnableGames is on; useHintStyle does the
	 * same for Common.instance.showHint.
	 */
	public boolean useWinnableStyle = false;
	public boolean useHintStyle = false;
	
	//Methods that respond to view events

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getStyledDropDownView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getStyledView(position, convertView, parent);
	}

	//Methods that handle the view style

    public StyledArrayAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}
	
    private void applyStyle(TextView view, boolean dropHeader) {
    	//Set the font
    	if (typeface != null) view.setTypeface(typeface);
    	
		//Set the text size
		if (dropHeader) {
			view.setTextSize(26);
		} else {
			view.setTextSize(20);
		}
		
		//Apply a color style if applicable
		boolean ok = true;
		// Either flag can grey the text. With both flags set, text is white only if winnable games
		// and hints are both enabled.
		if (useWinnableStyle && !Common.instance.winnableGames) ok = false;
		if (useHintStyle && !Common.instance.showHint) ok = false;
		if (ok) {
			view.setTextColor(Color.WHITE);
		} else {
			view.setTextColor(0xFF7F7F7F);
		}
		
		//Add a drop shadow
		view.setShadowLayer(1, 1, 1, Color.BLACK);
    		
    }
    
    public TextView getStyledView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView)super.getView(position, convertView, parent);
    	applyStyle(view, false);
        return view;
    }
    
    public  TextView getStyledDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows are built with super.getView, not getDropDownView, so they use the same
        // layout resource as the closed spinner.
        TextView view = (TextView)super.getView(position, convertView, parent);
    	view.setGravity(Gravity.CENTER);
		view.setPadding(4,4,4,4);
		applyStyle(view, true);
		
        return view;
    }
}
