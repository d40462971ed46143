/*
 * Render loop for the suit-order surface. While running is true, it advances the four suit strips
 * whenever the FrameTicker reports a frame is due. It then locks the surface canvas, draws the
 * view while holding the holder's lock, and posts the canvas.
 */
package com.aldebex.sol3dtabpro;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.aldebex.sol3dtabpro.database.FrameTicker;
import com.aldebex.sol3dtabpro.database.Logger;

public class SuitOrderDrawThread extends Thread {
	SuitOrderDrawThread(SuitOrderView view, SurfaceHolder surfaceHolder, SuitOrderView surfaceView) {
		super();
		this.view = view;
		this.surfaceHolder = surfaceHolder;
		this.surfaceView = surfaceView;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Per-instance variables
	
	//The view links
	final SuitOrderView view;
	private final SurfaceHolder surfaceHolder;
    private SuitOrderView surfaceView;

    //True if running
    private volatile boolean running = false;

    //Paces the animation updates
    private FrameTicker frameLimiter = new FrameTicker(16);
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Methods 

	//Method to set the current running status
    final void setRunning(boolean running) {
    	// running is volatile, so a setRunning(false) from another thread ends the loop after the
    	// current pass.
    	this.running = running;
    }
    
    
    //Draw the screen repeatedly
    @SuppressLint("WrongCall")
	@Override
    public void run() {
        super.run();
        while (running) {
        	if (frameLimiter.isDue()) {
	        	// Strips animate only at the ticker's pace, while drawing happens on every pass of
	        	// the loop.
	        	for (int i = 0; i < 4; i++) {
	        		view.suitStrips[i].animate();
	        	}
        	}
            Canvas c = null;
            try {
                c = surfaceHolder.lockCanvas(null);
                synchronized (surfaceHolder) {
                	// running is checked again inside the lock, so a stop requested after the loop
                	// test skips drawing.
                	if (running) surfaceView.onDraw(c);
                }
            }
            finally {
                // Posting is in finally, so a locked canvas is released even if onDraw throws.
                // Errors while posting are logged and do not end the thread.
                if (c != null) {
                	try {
                		surfaceHolder.unlockCanvasAndPost(c);
                	} catch (Exception | Error ex) {
                		Logger.logError("SuitOrderView", "DrawThread() run", ex);
                	}
                }
            }
        }
    }

}
