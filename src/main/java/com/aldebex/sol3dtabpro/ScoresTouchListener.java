package com.aldebex.sol3dtabpro;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.aldebex.sol3dtabpro.database.Logger;

//Handle touches, to scale the image
class ScoresTouchListener implements View.OnTouchListener {
	
	ScoresTouchListener(Scores scores) {
		super();
		this.scores = scores;
	}
	
	final Scores scores;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent rawEvent) {
		
    	// Handle touch events here...
    	// Get the masked action from the event object
    	switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN :
	            // A single touch stores its position in pinchStart; the pivot for later scaling is
	            // pinchMidpoint, set when the second finger comes down.
	            scores.pinchStart.set(rawEvent.getX(), rawEvent.getY());
		    	scores.touchMode = 1;
	        	break;
	        case MotionEvent.ACTION_POINTER_DOWN :
		    	// pinchDistance holds the starting distance between the two fingers. A pinch starts
		    	// only when that distance is over 10, which also keeps the divisor in MOVE away
		    	// from tiny values.
		    	scores.pinchDistance = scores.pointerDistance(rawEvent);
		    	if (scores.pinchDistance > 10) {
		    		scores.pointerMidpoint(scores.pinchMidpoint, rawEvent);
		    		scores.touchMode = 2;
		    	}
	        	break;
	        case MotionEvent.ACTION_MOVE :
	        	if (scores.touchMode == 2) {
        			// Scale is the current distance over the start distance; for example, 300 /
        			// 150 = 2.0 doubles the size.
        			float scale = scores.pointerDistance(rawEvent) / scores.pinchDistance;
        			scores.setPivotAndScale(scale, scale, scores.pinchMidpoint);
	        	}
	        	break;
	        case MotionEvent.ACTION_UP :
	        case MotionEvent.ACTION_POINTER_UP :
		    	scores.touchMode = 0;
	        	break;
    	}
		
		try {
			// Every touch event waits 16 ms before this method returns.
			Thread.sleep(16);
		} catch (Exception | Error ex) {
			Logger.logError("Scores", "OnTouchListener", ex);
		}

		// Always consumes the touch.
		return true;
	}
	
	
}
