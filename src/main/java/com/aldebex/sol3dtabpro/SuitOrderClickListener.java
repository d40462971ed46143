/*
 * Handles clicks on the suit-order screen: the close button finishes it, and the sort-bases toggle
 * copies its checked state into Common.instance.sortBases. The view with that id must be a
 * ToggleButton.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;
import android.widget.ToggleButton;

class SuitOrderClickListener implements View.OnClickListener {

	SuitOrderClickListener(SuitOrder suitOrder) {
		super();
		this.suitOrder = suitOrder;
	}

	final SuitOrder suitOrder;

	//Handle clicks
	@Override
	public void onClick(View view) {
    	int id = view.getId();
    	if (id == R.id.bSoClose) 
    	{
    		suitOrder.finish();
    	}
    	else if (id == R.id.cbSoSortBases) 
    	{
    		Common.instance.sortBases = ((ToggleButton)view).isChecked();
    	}
	}

}
