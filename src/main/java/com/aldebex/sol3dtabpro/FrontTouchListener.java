/*
 * Routes touches on the game view to the deck. Every event clears queued renderer taps and applies
 * pending scoring. While actions are pending, touches drive the winning animation, and once the
 * game is won they are consumed. Otherwise a down finishes a deal or starts a touch, held moves
 * drag after a delay, and an up selects.
 */
package com.aldebex.sol3dtabpro;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.aldebex.sol3dtabpro.images.Deck;

class FrontTouchListener implements View.OnTouchListener
{
	final Front front;

	FrontTouchListener(Front front){this.front=front;}

	@Override
	public boolean onTouch(View v,MotionEvent event)
	{
		if (front.renderer.pendingTaps>0)
			front.renderer.pendingTaps=0;
		if (event.getAction()==MotionEvent.ACTION_DOWN)
			front.renderer.touchCount++;
		front.applyPendingScoring();
		if (event.getAction()==MotionEvent.ACTION_UP)
			front.showMenu(false);
		// If all cards are flipped, an up starts the win animation. Two downs less than 300 ms
		// apart make the up call winFlipCards(true) ten times; otherwise it calls
		// winFlipCards(false) once.
		if (Deck.instance.pendingActions>0){if (Common.instance.showWinningAnim){if (event.getAction()==MotionEvent.ACTION_DOWN) {front.previousTouchTime=front.lastTouchTime;front.lastTouchTime=SystemClock.uptimeMillis();}if (event.getAction()==MotionEvent.ACTION_UP){if (Deck.instance.isAllFlipped()) Deck.instance.startWinAnimation(); else if (front.lastTouchTime-front.previousTouchTime<300) {for (int i=0;i<10;i++) Deck.instance.winFlipCards(true);} else Deck.instance.winFlipCards(false);}}front.pauseBriefly();return true;}
		if (Deck.instance.gameWon)
			return true;
		// An up event selects at the touch point and clears touchHeld before the drag check.
		if (event.getAction()==MotionEvent.ACTION_UP&&Deck.instance.dealPhase==0&&Deck.instance.pendingActions==0) {front.touchHeld=false;Deck.instance.handleTouch((int)event.getX(),(int)event.getY(),true);}
		// Dragging is tracked only 250 ms after the down; front.touchDownTime holds that down time.
		if (front.touchHeld&&SystemClock.uptimeMillis()-front.touchDownTime>250) Deck.instance.trackMovement((int)event.getX(),(int)event.getY());
		// A down during a deal finishes the deal instead of starting a touch.
		if (event.getAction()==MotionEvent.ACTION_DOWN){if (Deck.instance.dealPhase>0){Deck.instance.finishDeal();front.pauseBriefly();return true;}else {front.touchHeld=true;front.touchDownTime=SystemClock.uptimeMillis();Deck.instance.handleTouch((int)event.getX(),(int)event.getY(),false);}}
		Deck.instance.updateFlags();front.pauseBriefly();return true;
	}
}
