package com.aldebex.sol3dtabpro.images;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.SystemClock;

import com.aldebex.licensing.LicenseChecker;
import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.Front;
import com.aldebex.sol3dtabpro.R;
import com.aldebex.sol3dtabpro.Scores;
import com.aldebex.sol3dtabpro.database.AppInfo;
import com.aldebex.sol3dtabpro.database.CycleCounter;
import com.aldebex.sol3dtabpro.database.DatabaseHelper;
import com.aldebex.sol3dtabpro.database.FrameTicker;
import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.effects.Animations;
import com.aldebex.sol3dtabpro.effects.Shadows;
import com.aldebex.sol3dtabpro.game.Deal;
import com.aldebex.sol3dtabpro.game.Rules;
import com.aldebex.sol3dtabpro.overlay.HintMarker;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game table: 52 card pieces, 13 pile markers and 4 foundation bases, with layout holding the
 * rule state. Pile numbers: 0 deal list, 1..7 tableau, 8 stock, 9 waste, 10..13 foundations.
 */
public class Deck
{	
	private final String tag="Deck";
	public static Deck instance;
	public static int winCount;
	public static int speed=1;
	public int selectedPile;
	public int selectedCount;
	public boolean selectionIsTop;
	public boolean gameWon=false;
	private final TabPiece[] pileMarkers=new TabPiece[14];		/* Pile placeholders: 1..7 tableau, 8 stock, 9 waste, 10..13 foundations. */
	private final TabPiece[] foundations=new TabPiece[4];
	/**
	 * Layout entries index this array, and cards[i] is the piece at deal position i; its rank and
	 * suit come from the piece, not from i.
	 */
	final TabPiece[] cards=new TabPiece[52];
	public int wasteOffset=0;
	public int savedWasteOffset=0;
	public boolean hasSelection=false;					/* All cards unselected if false, otherwise selectedPile, selectedCount & selectionIsTop are valid. */
	private long previousClickTime=0;
	private long lastClickTime=0;
	private int lastTargetPile=0;
	private boolean initialized=false;
	boolean halted=false;
	History history=new History();
	public int dealPhase=0;								/* 0=not dealing, 1..7=deal phases, -1=prepared for deal. */
	public int pendingActions=0;
	private final int timerInterval=10;
	private final FrameTicker delayTimer=new FrameTicker(10);
	public final CycleCounter animator=new CycleCounter(26);
	private final int longDelay=450;
	private final FrameTicker longTimer=new FrameTicker(450);
	private boolean freshDeal=true;
	public int historyState=0;							/* 0=normal, 1 or -1=repeat undo, 2 or -2=repeat redo, above 2=count down while not animating. */
	private long hintTime=0;
	private Boolean updating=false;
	private Boolean skipFrame=false;
	private String currentOpId="";
	private int winStep=0;

	//Starting X position for the 7 tableau piles
	private final int column1X = 73;
	private final int column2X = 73;
	private final int column3X = 141;
	private final int column4X = 209;
	private final int column5X = 275;
	private final int column6X = 342;
	private final int column7X = 410;
	
	private final int dragThreshold = 5;
	private final int faceUpOffset = 85;

	private int hintCount=0;							/* Number of available hints. */
	private int hintIndex=-1;							/* Index of the hint last shown, -1=none yet. */
	private int lastHintKey=-2;							/* History state the hints were computed for; -1 forces a recount, -2=cleared. */
	private int[] hints=new int[20];					/* Card indexes to hint at, -2=stock. */

	Deal layout;										/* Pile lists and face-down/face-up counts of each pile. */
	public Animations animations;
	public Shadows shadows;
	private HintMarker hintMarker;

	
	public Deck()
	{
		instance=this;
		this.layout=new Deal();
		this.dealPhase=0;
		this.pendingActions=0;

		this.animations=new Animations();
		this.shadows=new Shadows();

		//The piles
		for (int i=1; i<14; i++)
		{
			int group=0;
			// The stock marker uses group 2 in gameMode 2, else 1; updateStockButton later sets 1
			// or 2 from whether the waste can still be turned over.
			if (i==8) group=Common.instance.gameMode==2? 2 : 1;
			// Markers use rank 13 and slots 53..65, foundation bases rank 14 and slots 66..69, so
			// their slots never clash with the cards' 0..51.
			this.pileMarkers[i]=new TabPiece(group, 13, 52+i);
			this.pileMarkers[i].moveTo(i, 0, 1, false);
		}
		for (int i=0; i<4; i++)
		{
			this.foundations[i]=new TabPiece(i, 14, 66+i);
		}

		//The 52 cards
		for (int i=0; i<52; i++)
		{
			// Suit i/13 and rank i%13; e.g. i=27 gives suit 2, rank 1.
			this.cards[i]=new TabPiece(i/13, i%13, i);
		}

		// Runs after the pile markers and foundations exist, since it lays them out; cards are not
		// re-laid out here.
		reloadBitmaps(false);

		//Hint highlighter
		hintMarker=new HintMarker();
		
		// The render methods do nothing until this is set.
		this.initialized=true;
	}

	
	//Sets the stock marker to show whether the waste can be turned over again.
	public void updateStockButton()
	{
		// Group 1 when the waste can still be turned over, else 2.
		pileMarkers[8].setGroup(history.hasStock(layout.faceDownCount[8])?1:2);
	}


	//Reloads the bitmaps of the piles, and of the cards if asked to
	public void reloadBitmaps(boolean includeDeck)
	{
		Logger.log(tag, new Object[] {"ReloadBitmaps, includeDeck="+includeDeck});

		// Cards are re-laid out only when includeDeck is true.
		if (includeDeck==true) for (int i=0; i<52; i++)
		{
			this.cards[i].applyLayout();
		}

		//Reload pile indicator bitmaps
		updateStockButton();

		for (int i=1; i<14; i++)
		{
			this.pileMarkers[i].applyLayout();
		}

		//Foundation bases in their configured order
		for (int i=0; i<4; i++)
		{
			// foundations[baseOrder[i]] is placed at pile i+10; e.g. baseOrder[0]=2 puts base 2 at
			// pile 10.
			this.foundations[Common.instance.baseOrder[i]].moveTo(i+10, 0, 1, false);
		}
		//Reload the foundation bitmaps
		for (int i=0; i<4; i++)
		{
			this.foundations[i].applyLayout();
		}

		shadows.reload();
	}
	

	//Shuffles the cards, starting from the current position of each card.
	private void shuffle()
	{
		Common.traceOperation(tag, "Shuffle", "request", 1);

		startOperation("Deck.Shuffle");
		Common.traceOperation(tag, "Shuffle", "granted", 2);

		int tmp;

		// newOrder[i] starts as the slot of the piece now at position i; this relies on the slots
		// of the 52 cards being exactly 0..51.
		int[] newOrder=new int[52];
		for (int i=0; i<52; i++) 
		{
			newOrder[i]=this.cards[i].getSlot();
			this.cards[i].endDrag(true);
		}

		//Order cards by their current slot
		TabPiece[] sortedCards=new TabPiece[52];
		for (int i=0; i<52; i++) sortedCards[i]=this.cards[i];
		// After this cards[s] is the piece whose slot is s, so the result depends only on newOrder
		// and not on how cards[] was arranged before.
		for (int i=0; i<52; i++) this.cards[newOrder[i]]=sortedCards[i];

		//Shuffle the card indexes in newOrder[]
		if (Common.instance.winnableGames)
		{
			Rules.Solitaire.shuffleWinnable(newOrder);
		}
		else
		{
			// Swaps each position with one drawn from itself and those after it, so every order is
			// as likely; a swap keeps newOrder a permutation, so every piece still appears once.
			for (int i=0; i<52; i++)
			{
				int j=i+Common.instance.random.nextInt(52-i);
				tmp=newOrder[j];
				newOrder[j]=newOrder[i];
				newOrder[i]=tmp;
			}
		}

		//Reorder cards to match the shuffled positions
		for (int i=0; i<52; i++) sortedCards[i]=this.cards[i];

		// cards[i] takes the piece at shuffled position newOrder[i]; e.g. newOrder[0]=17 puts the
		// piece with slot 17 at deal position 0.
		for (int i=0; i<52; i++) this.cards[i]=sortedCards[newOrder[i]];

		endOperation("Deck.Shuffle");
		Common.traceOperation(tag, "Shuffle", "done", 3);
	}


	/*
	 * Deal: shuffles until the deal is acceptable (winnable if required), resets the layout
	 * and starts the animated deal at phase 1.
	 */
	public void deal()
	{
		// The empty operation waits for any running one to end before the layout is rebuilt.
		startOperation("Deck.Deal");
		endOperation("Deck.Deal");
		// -1 makes checkDeckIntegrity pass and canRecycleLayout refuse while the layout is
		// rebuilt.
		this.dealPhase=-1;
		this.pendingActions=0;
		this.historyState=0;
		this.freshDeal=true;

		do
		{
			this.history.reset();
			this.shuffle();
			this.resetDeck(true);
		} while (Common.instance.winnableGames==true && Rules.Solitaire.isWinnable(this.layout)==false);

		Common.instance.pendingAction=true;
		this.refreshView();

		this.wasteOffset=0;
		this.animator.reset();
		this.delayTimer.setInterval(Common.instance.getAnimationDuration(timerInterval));
		// Setting phase 1 last means update only starts the deal animation once the layout is
		// complete.
		this.dealPhase=1;
	}


	/*
	 * ReDeal: replays the same deal. Clears the history, resets the layout without shuffling
	 * and lays the cards out again. Only allowed while pendingActions is at least 1.
	 */
	public void redeal()
	{
		// startWinAnimation sets pendingActions to 1, so a replay is offered after a win.
		if (pendingActions<1) return;
		startOperation("Deck.ReDeal");
		endOperation("Deck.ReDeal");
		Common.instance.showShortPopup(Common.instance.getText(R.string.front_Replay));
		gameWon=false;
		Common.currentActivity.runOnUiThread(new ReplayUiTask(this));
		this.dealPhase=-1;
		this.pendingActions=0;
		this.historyState=0;
		this.freshDeal=true;

		this.clearHistory();
		Scores.recordUndo();

		this.resetDeck(false);
		Common.instance.pendingAction=true;
		this.refreshView();
		this.wasteOffset=0;
		// Phase 0 and then dealCards lays the cards out at once, without the animated phases.
		this.dealPhase=0;
		Common.instance.timerInvalid=true;
		dealCards();
	}


	/*
	 * DealCards finishes the initial layout: moves every card to its dealt position,
	 * resets the waste offset and the pile markers, then ends the deal.
	 */
	final void dealCards()
	{
		// -1 lets checkDeckIntegrity pass while pieces and layout are put back in step.
		this.dealPhase=-1;
		this.pendingActions=0;

		Common.traceOperation(tag, "DoDealCards", "request", 1);

		startOperation("Deck.DoDealCards");

		Common.traceOperation(tag, "DoDealCards", "granted", 2);

		//Move cards to their dealt position
		for (int i=0; i<52; i++)
		{
			this.cards[i].moveTo(TabPiece.pileOf(i), TabPiece.rowOf(i), TabPiece.faceOf(i), false);
		}

		endOperation("Deck.DoDealCards");
		Common.traceOperation(tag, "DoDealCards", "done", 3);

		for (int i=0; i<52; i++)
		{
			this.cards[i].refreshModel();
		}

		this.wasteOffset=0;

		for (int i=1; i<14; i++)
		{
			this.pileMarkers[i].moveTo(i, 0, 1, false);
		}
		//Foundation bases in their configured order
		for (int i=0; i<4; i++)
		{
			this.foundations[Common.instance.baseOrder[i]].moveTo(i+10, 0, 1, false);
		}
		this.dealPhase=0;
		Common.instance.pendingAction=true;
		this.refreshView();

		if (this.history.size()==0)
		{
			Front.current.scheduleUpdate(true);
		}
		
		this.clearHint();
	}


	/*
	 * FinishDeal: if the sequential phases are still running, jump to the final phase;
	 * otherwise lay the cards out at once.
	 */
	public void finishDeal()
	{
		if (this.dealPhase<=0) return;
		// Jumps to phase 7 so the last phase still plays; a call in phase 7 lays the cards out at
		// once.
		if (this.dealPhase<7) {
			Common.instance.stopSound();
			this.dealPhase=7;
			this.delayTimer.setInterval(Common.instance.getAnimationDuration(timerInterval));
			this.animator.reset();
		} else {
			Common.instance.stopSound();
			this.dealCards();
		}
	}

	public boolean canRecycle()
	{
		return canRecycleLayout(layout, false, false);
	}

	/*
	 * Returns true when the layout can be finished automatically: no deal running, no face-down
	 * cards left in piles 1..8 and the waste ordered by descending rank.
	 * Unless figureThisOut is set it also requires auto play, no fresh deal and (unless
	 * noCheckUpdating) no update in progress.
	 */
	public boolean canRecycleLayout(Deal layout, boolean noCheckUpdating, boolean figureThisOut)
	{
		if (layout==null)
		{
			layout=this.layout;
		}
		
		// The deal and win state of this deck are checked even when another layout is passed.
		if (this.dealPhase!=0 || this.pendingActions!=0)
		{
			return false;
		}
		if (!figureThisOut)
		{
			if (!Common.instance.autoPlay) return false;
			if (this.freshDeal) return false;
			if (!noCheckUpdating &&	isUpdating()) return false;
		}

		//All face-down cards must be revealed
		for (int i=1; i<=8; i++)
		{
			if (layout.faceDownCount[i]>0) return false;
		}

		//Waste cards must not increase in rank
		int lastIndex=14;
		for (int i=0; i<layout.faceUpCount[9]; i++)
		{
			int cardIndex=layout.pileCards[9][i];
			if (cardIndex==-1) return false;
			if (lastIndex<this.cards[cardIndex].getIndex()) return false;
			lastIndex=this.cards[cardIndex].getIndex();
		}

		return true;
	}
	
	
	//Checks that the layout is consistent. Skipped (true) while dealing.
	public boolean checkDeckIntegrity()
	{
		// Returns true without checking while dealing (phase above 0 or -1) or after a win; a
		// thrown exception makes it false.
		if (this.dealPhase > 0 || this.pendingActions > 0 || this.dealPhase == -1)
		{
			return true;
		}
		else
		{
			Common.traceOperation(tag, "checkDeckIntegrity", "request", 1);

			startOperation("Deck.checkDeckIntegrity");
			Common.traceOperation(tag, "checkDeckIntegrity", "granted", 2);

			boolean itWorked=false;

			try {
				itWorked=verifyLayout();
			} catch (Exception ex) {
				
			} catch (Error er) {
				
			}

			endOperation("Deck.checkDeckIntegrity");
			Common.traceOperation(tag, "checkDeckIntegrity", "done", 3);

			return itWorked;
		}
	}

	private boolean verifyLayout()
	{
		boolean[] forThisCardIHaveCheckedTheResults=new boolean[52];

		for (int p=0; p<52; p++)
		{
			forThisCardIHaveCheckedTheResults[p]=false; 
			// A busy or selected card means pieces and layout may differ mid-move, so the check is
			// skipped and reported as passing.
			if (this.cards[p].isBusy() || this.cards[p].isSelected()) return true;
		}

		//1. Piles must hold 52 cards in total
		int fdtotal=0;
		// Pile 0 is left out: resetDeck also lists all 52 cards there, which would double the
		// total.
		for (int pile=1; pile<14; pile++) fdtotal+=layout.faceDownCount[pile] + layout.faceUpCount[pile];
		if (fdtotal!=52)
		{
			Logger.log(tag, "iDI 0: "+fdtotal);
			return false;
		}

		//2. Every card 0..51 is in exactly one place
		for (int pile=1; pile<14; pile++)
		{
			if (layout.faceUpCount[pile] < 0 || layout.faceDownCount[pile] < 0) {Logger.log(tag, "iDI 1: "+pile); return false;}

			//Clear unused slots
			for (int j=layout.faceDownCount[pile] + layout.faceUpCount[pile]; j<52; j++) layout.pileCards[pile][j]=-1;

			for (int j=0; j<layout.faceDownCount[pile]+layout.faceUpCount[pile]; j++)
			{
				int thisCard=layout.pileCards[pile][j];

				if (thisCard==-1) {Logger.log(tag, "iDI 2: "+pile+" "+j); return false;}
				if (forThisCardIHaveCheckedTheResults[thisCard]==true) {Logger.log(tag, "iDI 3: "+thisCard+". P:"+pile+" D:"+j); return false;}
				forThisCardIHaveCheckedTheResults[thisCard]=true;

				//Move a card that is not shown in its pile back to it
				int realLevel=j-layout.faceDownCount[pile]+1;
				if (realLevel<0) realLevel=0;
				if (!this.cards[thisCard].isSelected())
				{
					if (this.cards[thisCard].getType()!=pile)
					{
						// A piece whose pile disagrees with the layout is moved to match it, so
						// this check repairs as well as tests.
						this.cards[thisCard].moveTo(pile, j, realLevel, false);
					}
				}
			}
		}
		for (int i=0; i<52; i++) if (!forThisCardIHaveCheckedTheResults[i]) {Logger.log(tag, "iDI 4: "+i); return false;}

		//3. Foundations: no face-down cards, start with an ace, same suit and rising rank
		for (int pile=10; pile<=13; pile++)
		{
			if (layout.faceDownCount[pile]!=0) {Logger.log(tag, "iDI 5: "+pile); return false;}
			if (layout.faceUpCount[pile]>0)
			{
				int lastCard=layout.pileCards[pile][0];							//Bottom card
				if (this.cards[lastCard].getIndex()!=0) {Logger.log(tag, "iDI 6: "+lastCard); return false;} //Bottom card must be an Ace
				for (int bottomIndex=1; bottomIndex<layout.faceUpCount[pile]; bottomIndex++)
				{
					int thisCard=layout.pileCards[pile][bottomIndex];
					if (thisCard==-1) {Logger.log(tag, "iDI 7: "+pile+" "+bottomIndex); return false;}
					if (this.cards[lastCard].getGroup()!=this.cards[thisCard].getGroup()) {Logger.log(tag, "iDI 8: "+pile+" "+this.cards[lastCard].getGroup()+" "+this.cards[thisCard].getGroup()+" "+lastCard+" "+thisCard); return false;}	//All cards in pile must be the same suit
					if (this.cards[lastCard].getIndex()!=this.cards[thisCard].getIndex()-1)
					{
						Logger.log(tag, "iDI 9: "+pile+" "+this.cards[lastCard].getIndex()+" "+this.cards[thisCard].getIndex()+" "+lastCard+" "+thisCard);
						return false;
					}
					lastCard=thisCard;
				}
			}
		}


		//4. Tableau face-up cards alternate in colour and fall in rank
		for (int pile=1; pile<=7; pile++)
		{
			if (layout.faceUpCount[pile]>0)
			{
				// Index faceDownCount holds the lowest face-up card; the checks run upward from
				// it.
				int lastCard=layout.pileCards[pile][layout.faceDownCount[pile]];
				if (lastCard==-1) {Logger.log(tag, "iDI 10: "+pile); return false;}
				for (int upIndex=1; upIndex<layout.faceUpCount[pile]; upIndex++)
				{
					int thisCard=layout.pileCards[pile][layout.faceDownCount[pile]+upIndex];
					if (thisCard==-1) {Logger.log(tag, "iDI 11: "+pile+" "+upIndex); return false;}
					
					if (this.cards[lastCard].isStacked()==this.cards[thisCard].isStacked()) {Logger.log(tag, "iDI 12: "+lastCard+" "+thisCard); return false;}		//All cards in pile must alternate in colour.
					if (this.cards[lastCard].getIndex()!=this.cards[thisCard].getIndex()+1) {Logger.log(tag, "iDI 13: "+lastCard+" "+thisCard); return false;}		//Each card must be one rank below the previous one.
					lastCard=thisCard;
				}
			}
		}

		return true;
	}


	//Advances the deal, the held undo/redo, auto play and hints, and updates all pieces.
	public void update()
	{
		//While dealing, advance the deal phases on each timer tick.
		if (this.dealPhase>0)
		{
			if (Common.instance.holdDeal) return; 
			if (this.delayTimer.hasElapsed(Common.instance.getAnimationDuration(timerInterval))==true)
			{
				// Phases 1, 2, 3 and 6 get an extra step per tick, and speeds above 3, 4 and 5 one
				// more each; e.g. phase 1 at speed 6 makes five calls per tick.
				if (this.dealPhase==1 || this.dealPhase==2 || this.dealPhase==3 || this.dealPhase==6) animator.advance();
				if (Common.instance.animationSpeed > 3) animator.advance();
				if (Common.instance.animationSpeed > 4) animator.advance();
				if (Common.instance.animationSpeed > 5) animator.advance();
				// When advanceAndRepeat reports true the phase moves on; after phase 7 the cards
				// are laid out and dealing ends.
				if (animator.advanceAndRepeat()) {
					this.dealPhase += 1;
					if (this.dealPhase > 7)
					{
						this.dealCards();
					}
				}
			}
		}

		// checkWinState also starts the win animation, which sets pendingActions to 1, so this
		// block is skipped from then on.
		if (this.dealPhase==0 && this.pendingActions==0 && !checkWinState())
		{
			// longTimer is restarted by every touch, drag, deselect and undo, so automatic actions
			// wait longDelay after the last of them.
			if (longTimer.hasElapsed(Common.instance.getAnimationDuration(longDelay)) && !isUpdating() && !hasSelection)
			{
				// A new deal cancels any held undo or redo.
				if (freshDeal && historyState!=0)
				{
					historyState=0; Front.current.setLoading(false); clearHint();
				}
				if (!freshDeal)
				{
					switch (historyState)
					{
						case 0:
							if (Common.instance.autoPlay) makeBestMove();
							break;
						case 1:
						case -1:
							undo(false);
							break;
						case 2:
						case -2:
							redo(false);
							break;
						default:
							if (!hasAnimation()) historyState--;
							break; /* Count down while nothing is animating. */
					}
				}
			}
		}

		Common.traceOperation(tag, "Update", "request", 1);

		try
		{
			Common.traceOperation(tag, "Update", "granted", 2);
			
			for (int i=0; i<52 && !Front.paused; i++) this.cards[i].update();
			for (int pile=1; pile<14 && !Front.paused; pile++) pileMarkers[pile].update();
			for (int pile=0; pile<4 && !Front.paused; pile++) foundations[pile].update();
			if (Common.instance.showHint && hintTime!=0)
			{
				// While no hints are counted the wait is hintAfterSeconds, otherwise 3 seconds;
				// hintTime 0 stops the timing until showHint sets it again.
				int delay=hintCount==0 ? Common.instance.hintAfterSeconds : 3;
				if (hintTime + 1000 * delay < System.currentTimeMillis())
				{
					boolean validTime=true;
					if (Common.instance.autoPlay && !this.freshDeal)
					{
						validTime=!canRecycleLayout(layout, true, true);			/* No hint while the game can be finished automatically. */
						if (!validTime)
						{
							hintTime=System.currentTimeMillis();
						}
					}
					if (validTime)
					{
						showHint(false);
					}
				}
			}
			
		} catch (Exception ex) {
			
		} catch (Error er) {
			
		}

		Common.traceOperation(tag, "Update", "done", 3);

		animations.advance();
	}


	//Deselects all cards and ends any dragging.
	public void clearSelection()
	{
		// Restarting longTimer delays auto play after any deselect.
		longTimer.restart();

		try {
			for (int i=0; i<52; i++)
			{
				this.cards[i].setSelected(false);
				this.cards[i].endDrag(false);
			}
			this.hasSelection=false;
		} catch (Exception ex) {
			
		} catch (Error er) {
			
		}
	}



	/*
	 * Returns the foundation pile (10..13) the card can be placed on, or -1.
	 * An ace goes to its own base if bases are sorted and that base is empty, else to the first empty foundation.
	 */
	public int findDestinationPile(Deal lt, int cardIndex)
	{
		if (lt==null)
		{
			Logger.error(tag, "CardCanBeBased: null deck");
			return -1;
		}

		if (cardIndex==-1) return -1;

		// Ranks come from this.cards even when another layout is passed.
		if (this.cards[cardIndex].getIndex()==0)
		{
			//If bases are sorted then the ace goes to its own base
			if (Common.instance.sortBases)
			{
				for (int n=0; n<4; n++)
				{
					if (Common.instance.baseOrder[n]==this.cards[cardIndex].getGroup())
					{
						// An ace goes to its own base position only if that base is empty;
						// otherwise it falls through to the first empty foundation.
						if (lt.faceUpCount[n+10]==0) return n+10;
					}
				}
			}
			//...otherwise the first empty foundation
			int firstEmpty=-1;
			for (int n=10; n<=13; n++)
			{
				if (lt.faceUpCount[n]==0 && firstEmpty == -1)
				{
					firstEmpty = n;
				}
			}
			return firstEmpty;
		}
		else //Not an ace: the foundation of the same suit, if this card is the next one for it
		{
			int p = -1;
			for (int n=10; n<=13; n++)
			{
				if (lt.faceUpCount[n]>0)
				{
					if (this.cards[lt.pileCards[n][0]].getGroup()==this.cards[cardIndex].getGroup()) p=n;
				}
			}
			// A non-ace fits when the foundation of its suit holds exactly its rank in cards; e.g.
			// A,2,3 (count 3) accepts rank 3, the four.
			if (p!=-1 && lt.faceUpCount[p]==this.cards[cardIndex].getIndex()) return p;
		}

		return -1;
	}


	//Processes a touch and updates the selection or moves cards.
	public void handleTouch(int x, int y, boolean click)
	{
		longTimer.restart();

		// Touches during another operation are dropped, not queued.
		if (this.isUpdating())
		{
			Logger.log(tag, "HandleSelection IsUpdating("+currentOpId+") exit");
			return;
		}

		Common.traceOperation(tag, "HandleSelection", "request", 1);
	
		startOperation("Deck.HandleSelection");

		Common.traceOperation(tag, "HandleSelection", "granted", 2);

		try
		{
			processTouch(x, y, click);
		}
		catch (Exception | Error ex)
		{
			Logger.error(tag, "HandleSelection()", ex);
		}
	
		endOperation("Deck.HandleSelection");

		Common.traceOperation(tag, "HandleSelection", "done", 3);
	}

	private void processTouch(int x, int y, boolean click)
	{
		/* Work in 480x320 table coordinates rather than pixels. */
		final int ay=y*320;
		try
		{
			int i=ay/Common.screenHeight;
			// Centres a 480-unit table in a band playAreaWidth pixels wide; e.g. screenWidth 1280
			// and playAreaWidth 960 put x=640 at cx=(640-160)*480/960=240.
			final int cx=(x-(Common.screenWidth-Common.playAreaWidth)/2)*480/Common.playAreaWidth;
			int c=0; /* Pile which is tapped on. */

			// Only a press (click false) moves the previous time forward, so a double click is two
			// presses under 300ms apart, and below it must also hit the same pile.
			if (click==false) previousClickTime=lastClickTime;
			lastClickTime=SystemClock.uptimeMillis();
			boolean doubleClickFlag=(!click && lastClickTime-previousClickTime<300);

			// A release with nothing selected does nothing.
			if (click && !hasSelection) return;

			//Abort any dragging
			if (click)
			{
				for (int j=0; j<52; j++) cards[j].endDrag(false);
			}

			
			if (i<=73)								/* Top row: stock, waste and foundations. */
			{
				if (Common.instance.deckOnRight)
				{
					// With the stock on the right: cx from 396 is the stock, 290..395 the waste,
					// and lower bands foundations 13 down to 10; e.g. cx=300 hits the waste and
					// cx=100 pile 11.
					c=cx<396 ? 9 : 8;
					if (cx<290) c=13;
					if (cx<222) c=12;
					if (cx<155) c=11;
					if (cx< 89) c=10;
				}
				else
				{
					// With the stock on the left: cx below 83 is the stock, 83..181 the waste,
					// then foundations 10..13 from cx 182, 253, 323 and 389.
					c=cx>=83 ? 9 : 8;
					if (cx>=182) c=10;
					if (cx>=253) c=11;
					if (cx>=323) c=12;
					if (cx>=389) c=13;
				}
			}
			else									/* Tableau piles. */
			{
				// Tableau bands start at cx 73, 141, 209, 275, 342 and 410; e.g. cx=250 selects
				// pile 4.
				c=cx<410 ? 6 : 7;                                  
				if (cx<342) c=5;
				if (cx<275) c=4;
				if (cx<209) c=3;
				if (cx<141) c=2;
				if (cx< 73) c=1;
			}

			if (c==0)
			{
				Logger.log(tag, "HandleSelection _targetPile==0 exit");
				return;
			}

			if (doubleClickFlag)
			{
				doubleClickFlag=lastTargetPile==c;
			}
			lastTargetPile=c;

			//In single click mode, releasing on the selected pile sends the selection to a pile it fits on.
			if (Common.instance.singleClick && click && c==selectedPile && c!=8)
			{
				// The card at the selected row; for the waste faceDownCount is 0 and selectedCount
				// is the waste size, so this is its top card.
				int iCard=this.layout.pileCards[selectedPile][this.layout.faceDownCount[selectedPile]+selectedCount-1];
				int home=selectionIsTop ? findDestinationPile(this.layout, iCard) : -1;
				int target=home;

				if (home==-1 || selectedPile==9)
				{
					// Searches piles 7 down to 1. An empty pile is taken only by a king that comes
					// from a pile still hiding face-down cards, or from the waste.
					for (int p=7; p>=1; p--)
					{
						if (p==c) continue;
						if (layout.faceDownCount[p]==0 && layout.faceUpCount[p]==0)
						{
							if (this.cards[iCard].getIndex() == 12 && (layout.faceDownCount[c] > 0 || c==9))
							{
								target=p;
								break;
							}
						}
						else
						{
							int p1=layout.pileCards[p][layout.faceDownCount[p] + layout.faceUpCount[p] - 1];
							if (iCard>= 0 && p1 >= 0 && this.cards[iCard].getIndex() == this.cards[p1].getIndex() - 1 && this.cards[iCard].isStacked() != this.cards[p1].isStacked())
							{
								// When the waste is the source, p is always below c, so a fitting
								// tableau pile wins over the foundation.
								if (!(home>0 && p>c)) target=p;
								break;
							} 
						}
					}
				}
				// Turns the release into a press on the target pile, so the move below is recorded
				// (addHistory is !click), and clearing previousClickTime keeps it from counting as
				// a double click.
				if (target>0)
				{
					previousClickTime=0;
					click=false;
					doubleClickFlag=false;
					c=target;
				}
			}

			if (c>=8)
			{
				if (c==8)			/* Stock. */
				{
					if (hasSelection) clearSelection();
					if (layout.faceDownCount[8]>0)
					{
						// Draw three takes the smaller of 3 and the stock size; e.g. 2 cards left
						// draws 2.
						int cardCount=1;
						if (Common.instance.drawThreeCards)
						{
							if (3 > this.layout.faceDownCount[8])
							{
								cardCount=this.layout.faceDownCount[8];
							}
							else
							{
								cardCount=3;
							}
						}
						moveCards(layout, 8, 9, cardCount, false, true, false, Common.instance.getScore(), false);
						this.emptyHook();
					}
					else if (layout.faceUpCount[9] > 0)		       				/* Stock is empty: turn the waste over if allowed. */
					{
						// The waste is turned over only while history.hasStock allows it;
						// otherwise sound 5 plays and, unless multiPlayer is set, a message is
						// shown.
						if (history.hasStock(layout.faceDownCount[8]) && layout.faceUpCount[9] > 0)
						{
							moveCards(layout, 9, 8, layout.faceUpCount[9], false, true, false, Common.instance.getScore(), false);
							Common.instance.playSound(2);
						}
						else
						{
							Common.instance.playSound(5);
							if (Common.multiPlayer==false)
							{
								if (Common.instance.winnableGames)
								{
									Common.instance.showShortPopup(Common.instance.getText(R.string.Use_Menu_Solve_Game));
								}
								else
								{
									Common.instance.showShortPopup(Common.instance.getText(R.string.Use_Menu_New_Game));
								}
							}
						}
					}
					clearSelection();
					// Any stock tap ends freshDeal, which lets auto play run again.
					this.freshDeal=false;
					return;
				}

				if (c==9)								/* Waste. */
				{
					int i2=-1;
					if (layout.faceUpCount[9]>0)
					{
						i2=this.layout.pileCards[9][this.layout.faceUpCount[c]-1];
					}

					// A quick second press on the waste, with the waste selected, sends its top
					// card straight to a foundation if one accepts it.
					if (selectedPile==9 && i2>-1 && doubleClickFlag)
					{
						int dest=findDestinationPile(layout, i2);
						if (dest>0)
						{
							moveCards(layout, 9, dest, 1, false, true, false, Common.instance.getScore(), false);
							freshDeal=false;
							clearSelection();
							Logger.log(tag, "HandleSelection Double click exit");
							return;
						}
					}

					// Tapping the selected waste again: a press deselects, a release leaves the
					// selection as it is.
					if (hasSelection && selectedPile==9)
					{
						if (!click) clearSelection();
						Logger.log(tag, "HandleSelection Moving to waste exit");
						return;
					}

					if (hasSelection) clearSelection();
					
					if (layout.faceUpCount[9]>0 && !click)
					{
						selectedPile=9;
						// selectedCount equals the waste size, so the index formula used elsewhere
						// points at its top card.
						selectedCount=layout.faceUpCount[9];
						selectionIsTop=true;
						hasSelection=true;
						this.cards[layout.pileCards[selectedPile][selectedCount-1]].setSelected(true); /* Select the top waste card. */
					}
					return;
				}

				/* Foundations. */
				if (hasSelection && selectedPile==c)
				{
					if (!click) clearSelection();
					Logger.log(tag, "HandleSelection Deselect 1 exit");
					return;
				}

				if (hasSelection)
				{
					// Only a single top card may go onto a foundation: an ace onto an empty one,
					// otherwise the next rank of the same suit.
					if (selectionIsTop)
					{
						int i2=layout.pileCards[selectedPile][layout.faceDownCount[selectedPile]+layout.faceUpCount[selectedPile]-1];
						if (layout.faceUpCount[c]==0 && this.cards[i2].getIndex()!=0)
						{
							Common.instance.playSound(5);
							clearSelection();
							Logger.log(tag, "HandleSelection HasSelection SourceSingleCard 1 exit");
							return;
						}
						else if (layout.faceUpCount[c]>0)
						{
							int i3=layout.pileCards[c][layout.faceUpCount[c]-1];				//Top card of the foundation
							if (this.cards[i2].getIndex()!=this.cards[i3].getIndex() + 1 || this.cards[i2].getGroup()!=this.cards[i3].getGroup())
							{
								Common.instance.playSound(5);
								clearSelection();
								Logger.log(tag, "HandleSelection HasSelection SourceSingleCard 2 exit");
								return;
							}
						}
						// A reveal is asked when the last face-up card leaves a pile that still
						// has face-down cards. A release moves without adding history.
						moveCards(layout, selectedPile, c, 1, layout.faceUpCount[selectedPile]==1 && layout.faceDownCount[selectedPile]>0, !click, false, Common.instance.getScore(), false);
						freshDeal=false;
					}
					else
					{
						Common.instance.playSound(5);
					}
					clearSelection();
					return;
				}

				// A press on a foundation selects its top card so it can be moved back to the
				// tableau.
				if (layout.faceUpCount[c]>0 && !click)
				{
					selectedPile = c;
					selectedCount = layout.faceUpCount[selectedPile];
					selectionIsTop = true;
					hasSelection = true;
					this.cards[layout.pileCards[selectedPile][selectedCount-1]].setSelected(true);
				}
				Logger.log(tag, "HandleSelection targetpile>8 exit");
				return;
			}

			if (c>=1 && c<=7)						/* Tableau. */
			{
				i-=73;
				// Each face-down card takes 5 units and the pile starts 2 units down; e.g. row 120
				// with 3 face-down cards gives offset 120-73-2-15=30.
				int offset=i-2-layout.faceDownCount[c]*5;		/* Position below the face-down cards. */
				int tapped=1;									/* Face-up card under the touch, 1-based. */
				// 85 is the face-up card height, as in faceUpOffset; outside this range tapped
				// stays 1.
				if (offset>0 && offset<(layout.faceUpCount[c]-1)*getStackHeight(c)+85.0f)
				{
					// Walks down from the top card to the highest one starting at or above offset;
					// e.g. 4 face-up cards at height 25.25 and offset 30 give tapped=2.
					for (tapped=layout.faceUpCount[c]; offset<(tapped-1)*getStackHeight(c); tapped--) {}
				}

				//Prefer the tapped card if it can move somewhere, else the nearest card that can
				int row=-1;
				int nearest=-1;
				for (int r=1; r<=layout.faceUpCount[c]; r++)
				{
					int card=layout.pileCards[c][layout.faceDownCount[c]+r-1];
					if (card==-1) break;
					// Only the top card counts as movable to a foundation; deeper cards need a
					// tableau pile: an empty one for a king, else one rank higher of the other
					// colour.
					boolean movable=r==layout.faceUpCount[c] && findDestinationPile(layout, card)>0;
					if (!movable)
					{
						for (int p=1; p<=7; p++)
						{
							if (p==c) continue;
							if (layout.faceUpCount[p]==0)
							{
								if (this.cards[card].getIndex()!=12) continue;
							}
							else
							{
								int top=layout.pileCards[p][layout.faceDownCount[p]+layout.faceUpCount[p]-1];
								if (this.cards[card].getIndex()!=this.cards[top].getIndex()-1 || this.cards[card].isStacked()==this.cards[top].isStacked()) continue;
							}
							movable=true;
							break;
						}
					}
					if (movable)
					{
						if (r==tapped)
						{
							row=r;
							break;
						}
						// Ties keep the lower row, since only a strictly closer row replaces
						// nearest.
						if (nearest==-1 || Math.abs(tapped-r)<Math.abs(tapped-nearest)) nearest=r;
					}
				}
				if (row==-1) row=nearest;
				// With no movable row at all, the tapped row is used.
				if (row<=-1) row=tapped;

				int i2=layout.pileCards[selectedPile][layout.faceDownCount[selectedPile]+selectedCount-1];		//Selected card
				// A quick second press on the selected top card sends it to a foundation when one
				// accepts it.
				if (doubleClickFlag && c==selectedPile && row==selectedCount && selectionIsTop)
				{
					int dest=findDestinationPile(layout, i2);
					if (dest>0)
					{
						moveCards(layout, selectedPile, dest, 1, layout.faceUpCount[selectedPile]==1 && layout.faceDownCount[selectedPile] > 0, true, false, Common.instance.getScore(), false);
						freshDeal=false;
						clearSelection();
						Logger.log(tag, "HandleSelection DoubleClick SourceSingleCard exit");
						return;
					}
				}
				
				if (hasSelection)
				{
					if (c==selectedPile && row==selectedCount)
					{
						if (!click) clearSelection();
						Logger.log(tag, "HandleSelection HasSelection Deselect 1 exit");
						return;
					}
					if (c==selectedPile)
					{
						// A tap on another row of the selected pile drops the selection, so a
						// press reselects from the new row below.
						hasSelection=false;
					}
					else
					{
						if (layout.faceDownCount[c]==0 && layout.faceUpCount[c]==0)
						{
							if (this.cards[i2].getIndex()!=12)	/* Only a king may go to an empty pile. */
							{
								Common.instance.playSound(5);
								clearSelection();
								Logger.log(tag, "HandleSelection HasSelection Deselect 2 exit");
								return;
							}
						}
						else
						{
							int i3=layout.pileCards[c][layout.faceDownCount[c]+layout.faceUpCount[c]-1];		//Top card of the destination pile
							// A mismatch clears the selection, so the move below is skipped; the
							// error sound plays only on release.
							if (i2>=0 && i3>=0 && (this.cards[i2].getIndex()!=this.cards[i3].getIndex()-1 || this.cards[i2].isStacked()==this.cards[i3].isStacked()))
							{
								if (click) Common.instance.playSound(5);
								clearSelection();
							}
						}
						if (hasSelection)
						{
							// Moves the selected row and everything above it; e.g. 5 face-up cards
							// with row 3 selected moves 3. A reveal is asked only when the whole
							// face-up run leaves.
							moveCards(layout, selectedPile, c, layout.faceUpCount[selectedPile]-selectedCount+1, selectedCount-1==0 && layout.faceDownCount[selectedPile] > 0, !click, false, Common.instance.getScore(), false);
							// freshDeal stays true only after moving a card off a foundation, so
							// auto play, which runs only while freshDeal is false, does not start
							// at once.
							freshDeal=selectedPile>=10 && selectedPile<=13;
							clearSelection();
							return;
						}
					}
				}
				
				if (hasSelection == false && row > 0 && click == false)	              /* Select the card and all cards above it. */
				{
					clearSelection();
					for (int z=row; z<=layout.faceUpCount[c]; z++)
					{
						this.cards[layout.pileCards[c][layout.faceDownCount[c]+z-1]].setSelected(true);
					}

					selectedPile=c;
					selectedCount=row;
					selectionIsTop=row==layout.faceUpCount[c];
					hasSelection=true;
				}
				return;
			}
		}
		catch (Exception | Error ex)
		{
			Logger.error(tag, "HandleSelectionWrapper()", ex);
		}
	}


	/*
	 * MoveCards moves the top count cards of sPile to dPile, recording the move in the history
	 * unless fromRedo or moveToFront is set. faceUp turns over the next face-down card of sPile.
	 * With fromRedo set only the layout is changed, not the card pieces.
	 */
	public void moveCards(Deal lt, int sPile, int dPile, int count, boolean faceUp, boolean addHistory, boolean moveToFront, int newScore, boolean fromRedo)
	{		
		if (lt==null)
		{
			Logger.error(tag, "MoveCards: null deck");
			return;
		}

		try {
			this.previousClickTime=0;

			// Redo passes moveToFront, so a replayed move is not recorded a second time; the
			// reveal sound and the base sound (a card to a foundation) only play with a recorded move.
			if (!fromRedo && !moveToFront)
			{
				this.history.record(sPile, dPile, count, faceUp, this.wasteOffset, newScore);
				if (faceUp==true) Common.instance.playSound(7);
				if (dPile>=10 && dPile<=13) Common.instance.playSound(6);
			}

			if (sPile==8 && dPile==9) /* Stock to waste */
			{
				for (int i=0; i<count; i++)
				{
					lt.faceDownCount[sPile]--;
					// Takes cards off the top of the stock one by one; each lands on the waste
					// with its waste index as its level.
					lt.pileCards[dPile][lt.faceUpCount[dPile]] = lt.pileCards[sPile][lt.faceDownCount[sPile]];
					if (!fromRedo) this.cards[lt.pileCards[dPile][lt.faceUpCount[dPile]]].moveTo(dPile, lt.faceUpCount[dPile], lt.faceUpCount[dPile], addHistory);
					lt.faceUpCount[dPile]++;
				}
				// wasteOffset ends as the number of cards drawn in draw-three mode and 0 in
				// draw-one; with fromRedo the value goes to savedWasteOffset instead.
				if (!Common.instance.drawThreeCards) count=0;
				if (fromRedo==true) this.savedWasteOffset=count;
				else this.wasteOffset=count;

				if (!fromRedo) this.pileMarkers[sPile].setGroup(history.hasStock(lt.faceDownCount[sPile])?1:2);
				if (Common.instance.showHint && Common.instance.hintAfterSeconds==0)
				{
					this.lastHintKey=-1;
					this.showHint(false);
				}
				return;
			}
			else if (sPile==9 && dPile==8) /* Waste back to stock */
			{
				for (int i=0; i<lt.faceUpCount[sPile]; i++)		/* Reverse the order of the cards. */
				{
					// Reversed, so the old top of the waste ends at the bottom of the stock; e.g.
					// waste A,B,C with C on top becomes stock C,B,A, and A is drawn next.
					lt.pileCards[dPile][i]= lt.pileCards[sPile][lt.faceUpCount[sPile]-1-i];
					if (!fromRedo) this.cards[lt.pileCards[dPile][i]].moveTo(dPile, i, 0, addHistory);
				}
				lt.faceDownCount[dPile]=lt.faceUpCount[sPile];
				lt.faceUpCount[sPile]=0;
				if (fromRedo==true) this.savedWasteOffset=0;
				else this.wasteOffset=0;
				
				if (Common.instance.showHint && Common.instance.hintAfterSeconds==0)
				{
					this.lastHintKey=-1;
					this.showHint(false);
				}
				return;
			}
			else if (dPile>=10 && dPile<=13)
			{
				// A foundation move always takes one card, the top face-up card of sPile; count is
				// not used here. For the waste faceDownCount is 0, so this is its top card.
				lt.faceUpCount[sPile]--;
				lt.pileCards[dPile][lt.faceUpCount[dPile]]=lt.pileCards[sPile][lt.faceDownCount[sPile]+lt.faceUpCount[sPile]];
				if (!fromRedo) this.cards[lt.pileCards[dPile][lt.faceUpCount[dPile]]].moveTo(dPile, lt.faceUpCount[dPile], lt.faceUpCount[dPile], addHistory);
				lt.faceUpCount[dPile]++;
				if (faceUp)
				{
					// The face-down card just below becomes the first face-up card, shown at level
					// 1.
					lt.faceDownCount[sPile]--;
					if (!fromRedo) this.cards[lt.pileCards[sPile][lt.faceDownCount[sPile]]].moveTo(sPile, lt.faceDownCount[sPile], 1 ,true);
					lt.faceUpCount[sPile]++;
				}
				if (sPile == 9)
				{
					// Only decreases, and never below 0.
					if (fromRedo==true) this.savedWasteOffset-= this.savedWasteOffset>0?1:0;
					else this.wasteOffset-= this.wasteOffset>0?1:0;
				}
			}
			// Checked on its own, not as an else, so moves from the waste or a foundation to the
			// tableau also land here.
			if (dPile>=1 && dPile<=7)
			{
				int dstR=lt.faceUpCount[dPile];
				// e.g. 5 face-up cards and count 3 give srcR 3: rows 3..5 move and land after the
				// dstR cards already face up on dPile.
				int srcR=lt.faceUpCount[sPile]-count+1;		/* First moved card, counted from 1 among the face-up cards. */
				lt.faceUpCount[dPile] = lt.faceUpCount[dPile]+(lt.faceUpCount[sPile]-srcR+1);
				for (int i=0; i<lt.faceUpCount[sPile]-srcR+1; i++)
				{
					int j=lt.pileCards[sPile][lt.faceDownCount[sPile]+srcR-1+i];
					lt.pileCards[dPile][lt.faceDownCount[dPile]+dstR+i]=j;
					if (!fromRedo) this.cards[j].moveTo(dPile, lt.faceDownCount[dPile]+dstR+i, dstR+i+1, addHistory);
				}

				lt.faceUpCount[sPile]=srcR-1;

				if (faceUp)
				{
					lt.faceDownCount[sPile]--;
					if (!fromRedo) this.cards[lt.pileCards[sPile][lt.faceDownCount[sPile]]].moveTo(sPile, lt.faceDownCount[sPile], 1, true);
					lt.faceUpCount[sPile]++;
				}
				if (sPile == 9)
				{
					if (fromRedo==true) this.savedWasteOffset-= this.savedWasteOffset>0?1:0;
					else this.wasteOffset-= this.wasteOffset>0?1:0;
				}

				if (Common.instance.showHint && Common.instance.hintAfterSeconds==0)
				{
					this.lastHintKey=-1;
					this.showHint(false);
				}
			}
		} catch (Exception | Error ex) {
			Logger.error(tag, "MoveCards()", ex);
			// A failed move may leave layout and pieces out of step, so the game restarts from the
			// dealt layout with the history reset.
			doFullUndo(true);
		}
	}


	//Drags the selected cards to the touch position.
	public void trackMovement(int mouseX, int mouseY)
	{
		longTimer.restart();
		if (this.hasSelection == false) return;
		
		try
		{
			for (int h=this.selectedCount; h<=this.layout.faceUpCount[this.selectedPile]; h++)
			{
				// The grabbed card gets offset 0 and each card above it one more.
				this.cards[this.layout.pileCards[this.selectedPile][this.layout.faceDownCount[this.selectedPile]+h-1]].dragTo(mouseX, mouseY, h-this.selectedCount);
			}
		}
		catch (Exception | Error ex)
		{
			Logger.error(tag, "TrackMovement()", ex);
		}
	}

	
	/**
	 * Returns the spacing factor between the face-up cards of a tableau pile,
	 * depending on how many face-up cards it holds.
	 */
	public float getStackSpacing(int c)
	{
		// Runs of up to 5 face-up cards use the widest spacing; it narrows as the run grows.
		switch (this.layout.faceUpCount[c])
		{
			case 6: return 0.28f;
			case 7: return 0.26f;   
			case 8: return 0.24f;
			case 9: return 0.22f;
			case 10: return 0.20f;
			case 11: return 0.18f; 
			case 12: return 0.165f;
			case 13: return 0.155f;
			default: return 0.30f;
		}
	}
	
	/**
	 * Returns the distance between the face-up cards of a tableau pile in table units,
	 * used to find the card under a touch.
	 */
	public float getStackHeight(int c)
	{
		// Used by the touch math in processTouch; e.g. 13 face-up cards span 12*12.75+85=238
		// units.
		switch (this.layout.faceUpCount[c])
		{
		case 6: return 23.60f;
		case 7: return 22.00f;   
		case 8: return 20.29f;
		case 9: return 18.63f;
		case 10: return 16.89f;
		case 11: return 15.20f;
		case 12: return 14.00f;
		case 13: return 12.75f;
		default: return 25.25f;
		}
	}



	//Returns the number of cards in the waste pile.
	public int getWasteCount()
	{
		return this.layout.faceUpCount[9];
	}


	/*	 
	 * Undo: reverts the last move in the history. When the history is empty, a held undo either
	 * replays the deal from a fresh history (historyState 1) or stops (historyState -1).
	 */
	public boolean undo(boolean keepFreshDeal)
	{
		if (instance.pendingActions>0) return false;
		boolean result=true;
		if (keepFreshDeal==true) this.freshDeal=true;
		if (this.isUpdating()) return false;
		longTimer.restart();

		// An empty history ends a held undo (-1); in state 1 it instead switches to a fresh replay
		// history with a countdown of 3.
		if (this.history.isUndoEmpty())
		{
			if (this.historyState==1)
			{
				clearHistory();
				history=Rules.Solitaire.newHistory();
				history.replaying=true;
				this.historyState=3;
				this.freshDeal=false;
			}
			if (this.historyState==-1)
			{
				clearHistory();
				this.freshDeal=true;
				this.historyState=0;
				Front.current.setLoading(false);
				this.clearHint();
			}
			return false;
		}

		// Any undo outside a hold sets freshDeal, which stops auto play.
		if (this.historyState!=1 && this.historyState!=-1) this.freshDeal=true;

		Common.traceOperation(tag, "Undo", "request", 1);

		startOperation("Deck.Undo");

		Common.traceOperation(tag, "Undo", "granted", 2);

		Move move=this.history.popUndo();
		if (move==null || move.from==-1 || move.to==-1 || move.count==-1)
		{
			endOperation("Deck.Undo");
			return false;
		}

		clearSelection();

		boolean movedFlag=false;

		try {
			if (move.from==8 && move.to==9) //Cards were dealt from stock to waste
			{
				for (int j=0; j<move.count; j++)
				{
					// Returns the drawn cards from the waste top to the stock top as face-down
					// cards.
					this.layout.faceUpCount[move.to]--;
					this.layout.pileCards[move.from][this.layout.faceDownCount[move.from]]= this.layout.pileCards[move.to][this.layout.faceUpCount[move.to]];
					this.cards[this.layout.pileCards[move.to][this.layout.faceUpCount[move.to]]].moveTo(move.from, this.layout.faceDownCount[move.from], 0, true);
					this.layout.faceDownCount[move.from]++;
				}
				emptyHook();
				updateStockButton();
				movedFlag=true;
			}

			if (move.from==9 && (!movedFlag)) //Move from waste
			{
				if (move.to==8) //Waste was turned over to the stock, so restore the waste
				{
					for (int j=0; j<this.layout.faceDownCount[move.to]; j++)
					{
						// Turns the stock back into the waste in reverse, undoing the reversal
						// made when the waste was turned over.
						layout.pileCards[move.from][j] = layout.pileCards[move.to][this.layout.faceDownCount[move.to]-1-j];
						this.cards[layout.pileCards[move.from][j]].moveTo(move.from, j, j, true);
					}
					this.layout.faceUpCount[move.from] = this.layout.faceDownCount[move.to];
					this.layout.faceDownCount[move.to] = 0;
				}
				if (move.to>=10 && move.to<=13) //Moved to foundation, put back
				{
					this.layout.faceUpCount[move.to]--;
					this.layout.pileCards[move.from][this.layout.faceUpCount[move.from]] = layout.pileCards[move.to][this.layout.faceUpCount[move.to]];
					this.cards[this.layout.pileCards[move.to][this.layout.faceUpCount[move.to]]].moveTo(move.from, this.layout.faceUpCount[move.from], this.layout.faceUpCount[move.from], true);
					this.layout.faceUpCount[move.from]++;
					if (this.historyState!=1 && this.historyState!=-1) this.freshDeal=true;
				}
				if (move.to>=1 && move.to<=7) //Moved to tableau pile, move back
				{
					this.layout.faceUpCount[move.to]--;
					this.layout.pileCards[move.from][this.layout.faceUpCount[move.from]] = layout.pileCards[move.to][this.layout.faceDownCount[move.to]+this.layout.faceUpCount[move.to]];
					this.cards[this.layout.pileCards[move.from][this.layout.faceUpCount[move.from]]].moveTo(move.from, this.layout.faceUpCount[move.from], this.layout.faceUpCount[move.from], true);
					this.layout.faceUpCount[move.from]++;
					if (this.historyState!=1 && this.historyState!=-1) this.freshDeal=true;
				}
				movedFlag=true;
			}
	
			if (move.from>=10 && move.from<=13 && (!movedFlag)) //Move from foundation
			{
				if (move.to>=10 && move.to<=13) //Moved to another foundation
				{
					this.layout.faceUpCount[move.to]--;
					this.layout.pileCards[move.from][this.layout.faceUpCount[move.from]] = this.layout.pileCards[move.to][this.layout.faceUpCount[move.to]];
					this.cards[this.layout.pileCards[move.to][this.layout.faceUpCount[move.to]]].moveTo(move.from, this.layout.faceUpCount[move.from], this.layout.faceUpCount[move.from], true);
					this.layout.faceUpCount[move.from]++;
				}
				if (move.to>=1 && move.to<=7) //Moved to tableau pile, move back
				{
					this.layout.faceUpCount[move.to]--;
					this.layout.pileCards[move.from][this.layout.faceUpCount[move.from]] = this.layout.pileCards[move.to][this.layout.faceDownCount[move.to] + this.layout.faceUpCount[move.to]];
					this.cards[this.layout.pileCards[move.from][this.layout.faceUpCount[move.from]]].moveTo(move.from, this.layout.faceUpCount[move.from], this.layout.faceUpCount[move.from], true);
					this.layout.faceUpCount[move.from]++;
				}
				if (this.historyState!=1 && this.historyState!=-1) this.freshDeal=true;
				movedFlag=true;
			} 

			if (move.from>=1 && move.from<=7 && (!movedFlag)) //Move from tableau pile
			{
				// The reveal is undone first, so the cards put back next land above the card that
				// goes face down again.
				if (move.reveal)
				{
					this.layout.faceUpCount[move.from]--;
					this.cards[this.layout.pileCards[move.from][this.layout.faceDownCount[move.from]]].moveTo(move.from, this.layout.faceDownCount[move.from], 0, true);
					this.layout.faceDownCount[move.from]++;
				}
				if (move.to>=1 && move.to<=7) //Moved to another tableau pile
				{
					for (int j=0; j<move.count; j++)
					{
						// The last count cards of the destination go back in the same order,
						// continuing the source's face-up levels.
						int k=this.layout.pileCards[move.to][this.layout.faceDownCount[move.to] + this.layout.faceUpCount[move.to] - move.count + j];
						this.layout.pileCards[move.from][this.layout.faceDownCount[move.from] + this.layout.faceUpCount[move.from] + j]=k;
						this.cards[k].moveTo(move.from, this.layout.faceDownCount[move.from] + this.layout.faceUpCount[move.from] + j, this.layout.faceUpCount[move.from] + j+1, true);
					}
					this.layout.faceUpCount[move.from] += move.count;
					this.layout.faceUpCount[move.to] -= move.count;
				}
				if (move.to>=10 && move.to<=13) //Moved to foundation, restore card
				{
					this.layout.faceUpCount[move.to]--;
					int k=this.layout.pileCards[move.to][this.layout.faceUpCount[move.to]];
					this.layout.pileCards[move.from][this.layout.faceDownCount[move.from] + this.layout.faceUpCount[move.from]]=k;
					this.cards[k].moveTo(move.from, this.layout.faceDownCount[move.from] + this.layout.faceUpCount[move.from], this.layout.faceUpCount[move.from]+1, true);
					this.layout.faceUpCount[move.from]++;
					if (this.historyState!=1 && this.historyState!=-1) this.freshDeal=true;
				}
			}
			else
			{
				// For other sources the result is whether any branch ran.
				result=movedFlag;
			}

		} catch (Exception | Error ex) {
			Logger.error(tag, "Undo()", ex);
			// After a failure the history is reset, since it may no longer match the layout.
			this.history.reset();
			result=movedFlag;
		}
		
		endOperation("Deck.Undo");

		Common.traceOperation(tag, "Undo", "done", 3);

		return result;
	}


	//Redo: repeats the next move from the history. When nothing is left, a held redo stops.
	public void redo(boolean keepFreshDeal)
	{
		if (instance.pendingActions>0) return;
		if (keepFreshDeal==true) this.freshDeal=true;
		if (this.isUpdating()) return;

		Move move=this.history.popRedo();
		if (move==null)
		{
			// No move left ends a held redo, state -2 or a countdown above 0.
			if (this.historyState>0)
			{
				this.freshDeal=true; this.historyState=0; this.clearHint(); Front.current.setLoading(false);
			}
			if (this.historyState==-2)
			{
				this.freshDeal=true; this.historyState=0; this.clearHint(); Front.current.setLoading(false);
			}
			return;
		}

		clearSelection();

		Common.traceOperation(tag, "Redo", "request", 1);

		startOperation("Deck.Redo");

		Common.traceOperation(tag, "Redo", "granted", 2);

		try {
			// moveToFront keeps the replayed move out of the history.
			moveCards(layout, move.from, move.to, move.count, move.reveal, true, true, move.score, false);
		} catch (Exception | Error ex) {
			Logger.error(tag, "Redo()", ex);
		}

		endOperation("Deck.Redo");

		Common.traceOperation(tag, "Redo", "done", 3);

		// A single redo leaves auto play off.
		if (this.historyState==0)
		{
			this.freshDeal=true;
		}
	}


	public void beginRedoAll()
	{
		if (instance.pendingActions>0) return;
		if (this.history.isRedoEmpty()) return;
		if (Common.multiPlayer)
		{
			redo(true);
			return;
		}
		clearSelection();
		// -2 makes update redo one move per idle tick until none is left; multiPlayer does a single
		// redo instead.
		this.historyState=-2;
		Front.current.setLoading(true);
		this.freshDeal=false;
	}


	/*
	 * Auto play: moves the lowest ranked top card that fits on a foundation, keeping the
	 * foundations within one rank of each other.
	 */
	private void makeBestMove()
	{
		if (this.isUpdating()) return;
		if (this.hasSelection) return;

		Common.traceOperation(tag, "checkForPossibleMoves", "request", 1);

		startOperation("Deck.checkForPossibleMoves");

		try
		{
			Common.traceOperation(tag, "checkForPossibleMoves", "granted", 2);

			/* For each foundation: its suit, and the rank it accepts if it is not ahead of the others. */
			int[] twoCards=new int[4];
			int[] topCards=new int[4];
			for (int f=0; f<4; f++)
			{
				topCards[f]=-1;
				twoCards[f]=-1;
				if (this.layout.faceUpCount[f+10]>0) twoCards[f]=this.cards[this.layout.pileCards[f+10][0]].getGroup();
				boolean pass=true;
				for (int h=0; h<4; h++) if (this.layout.faceUpCount[f+10]-1>this.layout.faceUpCount[h+10]) pass=false;
				if (pass) topCards[f]=this.layout.faceUpCount[f+10];
			}

			/* Find the best card to move to a foundation */
			int movePile=-1;
			// 14 is above any rank, so the first fitting card always replaces it and afterwards
			// only a lower rank does.
			int moveRow=14;
			int moveBase=0;
			int moveGroup=0;
			int cardIndex;
			for (int f=0; f<4; f++)
			{
				//Try waste card
				if (this.layout.faceUpCount[9]>0)
				{
					cardIndex=this.layout.pileCards[9][this.layout.faceUpCount[9]-1];
					if (!this.cards[cardIndex].isBusy())
					{
						// An ace fits any empty foundation; with several empty, the first f found
						// is kept because an equal rank never replaces it.
						if ((this.cards[cardIndex].getGroup()==twoCards[f] && this.cards[cardIndex].getIndex()==topCards[f]) || (twoCards[f]==-1 && this.cards[cardIndex].getIndex()==0))
						{
							if (this.cards[cardIndex].getIndex()<moveRow)
							{
								moveRow=this.cards[cardIndex].getIndex();
								moveGroup=this.cards[cardIndex].getGroup();
								moveBase=f;
								movePile=9;
							}
						}
					}
				}
				//Try tableau cards
				for (int p=1; p<=7; p++)
				{
					if (this.layout.faceUpCount[p]> 0)
					{
						cardIndex=this.layout.pileCards[p][this.layout.faceDownCount[p]+this.layout.faceUpCount[p]-1];
						if (!this.cards[cardIndex].isBusy())
						{
							if ((this.cards[cardIndex].getGroup()==twoCards[f] && this.cards[cardIndex].getIndex()==topCards[f]) || (twoCards[f]==-1 && this.cards[cardIndex].getIndex()==0 && !this.cards[cardIndex].isBusy()))
							{
								if (this.cards[cardIndex].getIndex()<moveRow)
								{
									moveRow=this.cards[cardIndex].getIndex();
									moveGroup=this.cards[cardIndex].getGroup();
									moveBase=f;
									movePile=p;
								}
							}
						}
					}
				}
			}
			if (movePile>-1)
			{
				// With sorted bases an ace is sent to its own base instead, if that base is empty.
				if (moveRow==0 && Common.instance.sortBases)
				{
					for (int i=0; i<4; i++)
					{
						if (Common.instance.baseOrder[i]==moveGroup)
						{
							if (twoCards[i]==-1) moveBase=i;
						}
					}
				}

				Deal lt=this.layout;
				// Only a tableau source can ask for a reveal; a waste move never does here.
				moveCards(lt, movePile, moveBase+10, 1, movePile!=9 && lt.faceUpCount[movePile]==1 && lt.faceDownCount[movePile]>0, true, false, Common.instance.getScore(), false);
			}
		}
		catch (Exception | Error ex)
		{
			Logger.error(tag, "checkForPossibleMoves", ex);
		}

		endOperation("Deck.checkForPossibleMoves");

		Common.traceOperation(tag, "checkForPossibleMoves", "done", 3);
	}


	//Returns true when all cards rest on the foundations, and starts the win animation then.
	private boolean checkWinState()
	{
		boolean pass=true;

		try {
			for (int i=0; i<52; i++)
			{
				// A win needs all 52 cards at rest on piles 10..13.
				pass=pass && !this.cards[i].isBusy() && this.cards[i].getType()>=10 && this.cards[i].getType()<=13;
			}
			
			if (pass && this.pendingActions==0)
			{
				startWinAnimation();
				Front.current.showWinningAnimation();
			}
			return pass;
		} catch (Exception | Error ex) {
			Logger.error(tag, "checkForWinState()", ex);
			return false;
		}
	}

	public void startWinAnimation()
	{
		Common.traceOperation(tag, "startWinAnim", "request", 1);

		startOperation("Deck.startWinAnim");

		Common.traceOperation(tag, "startWinAnim", "granted", 2);

		winStep=0;

		// Sound, rating dialog, scoring and achievements run only for the first win of a deal;
		// gameWon stays false until the end.
		Boolean firstWin=!gameWon;
		if (firstWin)
		{
			Common.instance.playSound(3);
			Common.instance.showRateDialog();
			AppInfo.onGameWon();
		}

		pendingActions=0;
		gameWon=false;
		
		//Put every card at rest in its place
		for (int i=0; i<52; i++) this.cards[i].moveTo(this.cards[i].getType(), this.cards[i].getRow(), this.cards[i].getRow(), false);
		this.dealPhase=0;
		winCount=0;
		speed=1;
		// pendingActions 1 keeps update from checking the win again and enables redeal.
		pendingActions=1;

		if (firstWin)
		{
			Scores.recordGameResult(false);
			/* Unlock Google Play achievements for the number of wins. */
			if (Common.instance.useGooglePlus==true && Front.current.isSignedIn())
			{
				Common.instance.postGooglePlusScore();
				int localWins = Scores.getCurrentStreak();
				boolean doCheck=false;
				// Each threshold (10, 20, 50, 100) is reported once per flag; settings are saved
				// only when one is newly reached.
				if (localWins >= 10 && Common.instance.tenWinsAchieved==false)
				{
					Common.instance.tenWinsAchieved = true;
					com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient(), Common.instance.getText(R.string.gp_ach_10wins).toString());
					doCheck=true;
				}
				if (localWins >= 20 && Common.instance.twentyWinsAchieved==false)
				{
					Common.instance.twentyWinsAchieved=true;
					com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient(), Common.instance.getText(R.string.gp_ach_20wins).toString());
					doCheck=true;
				}
				if (localWins >= 50 && Common.instance.fiftyWinsAchieved==false)
				{
					Common.instance.fiftyWinsAchieved=true;
					com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient(), Common.instance.getText(R.string.gp_ach_50wins).toString());
					doCheck=true;
				}
				if (localWins >= 100 && Common.instance.hundredWinsAchieved==false)
				{
					Common.instance.hundredWinsAchieved=true;
					com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient(), Common.instance.getText(R.string.gp_ach_100wins).toString());
					doCheck=true;
				}
				if (doCheck)
				{
					Common.instance.settingsDirty=true;
					Common.instance.saveSettings();
					Common.instance.showPopupResource(R.string.gPlus_NewAchievement);
					Front.current.startActivityForResult(com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient()), 0);
				}
			}
		}
		gameWon=true;

		endOperation("Deck.startWinAnim");

		Common.traceOperation(tag, "startWinAnim", "done", 3);

		Common.currentActivity.runOnUiThread(new WinUiTask(this));
	}


	//Loads a game saved in the shared preferences.
	public boolean loadGameFromPrefs()
	{
		SharedPreferences savedGame = Common.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (savedGame.getBoolean("gameSaved", false) == false) return false;

		Common.traceOperation(tag, "LoadGame", "request", 1);

		startOperation("Deck.LoadGame");

		try
		{
			Common.traceOperation(tag, "LoadGame", "granted", 2);
			int t;
			for (int i = 0; i < 14; i++)
			{
				for (int z = 0; z < 52; z++)
				{
					// A missing key keeps the current value.
					layout.pileCards[i][z]=savedGame.getInt("Pile" + i + "," + z, layout.pileCards[i][z]);
				}
				layout.faceDownCount[i] = savedGame.getInt("FDC" + i, layout.faceDownCount[i]);
				layout.faceUpCount[i] = savedGame.getInt("FUC" + i, layout.faceUpCount[i]);
			}

			TabPiece[] sortedCards = new TabPiece[52];

			for (int i = 0; i < 52; i++)
			{
				sortedCards[i] = this.cards[i];
			}

			//Order the cards by their saved slots
			for (int i = 0; i < 52; i++)
			{
				// cards[i] takes the piece whose slot matches the saved value; the default i keeps
				// slot order.
				t = savedGame.getInt("Card" + i, i);
				for (int z = 0; z < 52; z++)
				{
					if (sortedCards[z].getSlot() == t)
					{
						this.cards[i] = sortedCards[z];
					}
				}
			}

			//Set to position given by the layout
			for (int i = 0; i < 14; i++)
			{
				for (int j = 0; j < layout.faceDownCount[i]; j++)
				{
					this.cards[layout.pileCards[i][j]].moveTo(i, j, 0, false);
				}
				for (int j = layout.faceDownCount[i]; j < layout.faceDownCount[i] + layout.faceUpCount[i]; j++)
				{
					// Face-up cards get levels 1, 2, ... above the face-down ones.
					this.cards[layout.pileCards[i][j]].moveTo(i, j, j - layout.faceDownCount[i] + 1, false);
				}
			}

			wasteOffset = savedGame.getInt("OffsetPile9Top", wasteOffset);

			history.restore(savedGame, "");
			gameWon = savedGame.getBoolean("GameOver", gameWon);
		}
		catch(Exception | Error ex)
		{
			Logger.error(tag, "OldLoadGame()", ex);
			endOperation("Deck.LoadGame");
			Common.traceOperation(tag, "LoadGame", "done", 3);
			return false;
		}
		for (int t=0; t<52; t++)
		{
			this.cards[t].refreshModel();
		}

		endOperation("Deck.LoadGame");

		Common.traceOperation(tag, "LoadGame", "done", 3);
		Common.currentActivity.runOnUiThread(new LoadUiTask(this));
		Rules.Solitaire.restore(savedGame);
		return true;
	}


	//Saves the game to the database: a copy taken between two moves, since the save runs on its own thread.
	public void saveGameToDatabase()
	{
		startOperation("Deck.SaveGame");
		try
		{
			Deal saved=new Deal();
			for (int i=0; i<14; i++)
			{
				System.arraycopy(layout.pileCards[i], 0, saved.pileCards[i], 0, 52);
				saved.faceDownCount[i]=layout.faceDownCount[i];
				saved.faceUpCount[i]=layout.faceUpCount[i];
			}
			DatabaseHelper.instance.saveGame("local", saved, this.cards.clone(), wasteOffset, gameWon);
			history.save("play");
		} catch (Exception | Error ex) {
			Logger.error(tag, "SaveGame()", ex);
		}
		endOperation("Deck.SaveGame");
	}

	//Loads the saved game from the database, or from the preferences while an upgrade check is pending.
	public boolean loadGameFromDatabase()
	{
		// While an upgrade check is pending the preferences copy is used.
		if (Common.instance.upgradeCheckPending)
		{
			return loadGameFromPrefs();			
		}

		Common.traceOperation(tag, "LoadGame", "request", 1);

		startOperation("Deck.LoadGame");

		Cursor cursor = null;

		try
		{
			Common.traceOperation(tag, "LoadGame", "granted", 2);
			cursor = DatabaseHelper.instance.loadGame("local");
			if (cursor.getCount() == 0)
			{
				endOperation("Deck.LoadGame");
				Common.traceOperation(tag, "LoadGame", "done", 3);
				cursor.close();
				return false;
			}
			wasteOffset = DatabaseHelper.getInt(cursor, "OffsetPile9Top");
			gameWon = DatabaseHelper.getBoolean(cursor, "GameOver");

			for (int i = 0; i < 14; i++)
			{
				int[] pileList = DatabaseHelper.getIntArray(cursor, "Pile" + i);
				// Longer arrays are cut to 52 (or 14) entries; shorter ones leave the remaining
				// values as they were.
				for (int k = 0; k < 52 && k < pileList.length; k++)
				{
					layout.pileCards[i][k] = pileList[k];
				}
			}

			int[] faceDowns = DatabaseHelper.getIntArray(cursor, "FaceDowns");
			for (int i = 0; i < 14 && i < faceDowns.length; i++)
			{
				layout.faceDownCount[i] = faceDowns[i];
			}
			int[] faceUps = DatabaseHelper.getIntArray(cursor, "FaceUps");
			for (int i = 0; i < 14 && i < faceUps.length; i++)
			{
				layout.faceUpCount[i] = faceUps[i];
			}
			
			int[] cardOrder = DatabaseHelper.getIntArray(cursor, "Cards");
			// A wrong card count is only logged; the given entries are still applied.
			if (cardOrder.length != 52)
			{
				Logger.warn(tag, "LoadGame(); number of cards is wrong");
			}

			TabPiece[] sortedCards = new TabPiece[52];
			for (int i = 0; i < 52; i++) sortedCards[i] = this.cards[i];
			
			//Order the cards by their saved slots
			for (int i = 0; i < 52 && i < cardOrder.length; i++)
			{
				int slot = cardOrder[i];
				for (int j = 0; j < 52; j++)
				{
					if (sortedCards[j].getSlot() == slot) this.cards[i] = sortedCards[j];
				}
			}
			// The cursor is closed on every path, including each failure.
			cursor.close();
			cursor = null;
			history.load("play");
		}
		catch (NullPointerException ex)
		{
			endOperation("Deck.LoadGame");
			Common.traceOperation(tag, "LoadGame", "done", 3);
			if (cursor != null) cursor.close();
			return false;
		}
		catch (SQLException ex)
		{
			endOperation("Deck.LoadGame");
			Common.traceOperation(tag, "LoadGame", "done", 3);
			if (cursor != null) cursor.close();
			return false;
		}
		catch (Exception ex)
		{
			endOperation("Deck.LoadGame");
			Common.traceOperation(tag, "LoadGame", "done", 3);
			if (cursor != null) cursor.close();
			return false;
		}
		catch (Error er)
		{
			endOperation("Deck.LoadGame");
			Common.traceOperation(tag, "LoadGame", "done", 3);
			if (cursor != null) cursor.close();
			return false;
		}
		for (int t=0; t<52; t++)
		{
			this.cards[t].refreshModel();
		}

		endOperation("Deck.LoadGame");
		Common.traceOperation(tag, "LoadGame", "done", 3);
		//Set to position given by the layout
		checkDeckIntegrity();
		Common.currentActivity.runOnUiThread(new DbLoadUiTask(this));
		Rules.Solitaire.afterDatabaseLoad();
		return true;
	}


	//Asks the UI thread to refresh the view.
	public void refreshView()
	{
		Common.currentActivity.runOnUiThread(new RefreshUiTask(this));
	}


	public boolean hasAnimation()
	{
		try
		{
			if (Front.paused) return false;
			if (this.hintMarker == null) return false;
			if (this.dealPhase > 0 || this.pendingActions > 0 ) return true;
			// A shown hint counts as animation, so a held history countdown waits while a hint is
			// displayed.
			if (this.hintMarker.getTarget() != -1 ) return true;
			for (int i=0; i<52; i++)
			{
				if (this.cards[i].isBusy()) return true;
			}

			return false;
		} catch (Exception | Error ex) {
				Logger.error(tag, "hasAnimation()", ex);
				return false;
		}
	}

	
	//Renders launched cards during the win animation and the selected cards.
	public void renderHighlights(GL10 gl)
	{
		if (!Common.instance.highlightSelected) return;

		try
		{
			for (int i=0; i<52; i++)
			{
				if (pendingActions > 0 && cards[i].launched)
				{
					this.cards[i].render(gl);
				}
				// Selected cards are drawn again with renderDefault in the next loop.
				if (this.cards[i].isSelected() )
				{
					this.cards[i].render(gl);
				}
			}

			for (int i=0; i<52; i++)
			{
				if (this.cards[i].isSelected() )
				{
					this.cards[i].renderDefault(gl);
				}
			}
		} catch (Exception | Error ex) {
			Logger.error(tag, "renderHighlight()", ex);
		}
	}

	
	//Puts all cards back into the initial dealt layout.
	public void resetDeck(boolean clearFreshMove)
	{
		this.updating=false;
		if (clearFreshMove) history.reset();

		this.freshDeal=true;
		
		Common.traceOperation(tag, "ResetDeck", "request", 1);

		startOperation("Deck.ResetDeck");

		Common.traceOperation(tag, "ResetDeck", "granted", 2);

		for (int i=0; i<14; i++)
		{
			layout.faceDownCount[i]=0;
			layout.faceUpCount[i]=0;
			for (int z=0; z<52; z++)
			{
				layout.pileCards[i][z]=-1;
			}
		}

		for (int i=0; i<52; i++)
		{
			this.cards[i].moveTo(0, i, 0, false);
			// Pile 0 lists all 52 in order, while pileOf(i) also places card i face down in its
			// dealt pile.
			layout.faceDownCount[0]++;
			layout.pileCards[0][i]=i;
			int s=TabPiece.pileOf(i);
			layout.pileCards[s][layout.faceDownCount[s]]=i;
			layout.faceDownCount[s]++;
		}

		//Top card of each tableau pile is face up
		for (int i=1; i<=7; i++)
		{
			// Tableau piles 1..7 then show only their top card.
			layout.faceDownCount[i]--;
			layout.faceUpCount[i]++;
		}

		endOperation("Deck.ResetDeck");

		Common.traceOperation(tag, "ResetDeck", "done", 3);
	}


	public void clearHistory()
	{
		this.history.trimRedo();
	}


	public boolean canUndo()
	{
		return !history.isUndoEmpty();
	}


	public void updateFlags()
	{
		if (Front.current==null) return;
		Boolean pass=false;
		if (instance.dealPhase==0 && instance.pendingActions==0 && Common.viewScaleX < 416)
		{
			for (int i=0; i<52; i++)
			{
				if (this.cards[i].isParked())
				{		 
					pass = true;
					return;
				}
			}
		}
	}

	public void renderShadows(GL10 gl)
	{
		if (!this.initialized) return;									
		if (Common.instance.drawShadows == false) return;
		if (Front.paused) return;
		try {
			for (int i=0; i<52 && !Front.paused; i++)
			{
				this.shadows.drawShadow(gl, this.cards[i].getModel());
			}
		} catch (Exception | Error ex) {
			Logger.error(tag, "renderShadows()", ex);
		}
	}

	public void renderPiles(GL10 gl)
	{
		if (!this.initialized) return;									/* Don't render until constructed. */

		for (int i=1; i<14; i++)
		{
			pileMarkers[i].renderDefault(gl);
		}

		// Foundation bases are drawn only with sorted bases.
		if (Common.instance.sortBases) for (int i=0; i<4 && !Front.paused; i++)
		{
			foundations[i].renderDefault(gl);
		}
	}

	public void renderCards(GL10 gl, boolean forceCorner)
	{
		if (!this.initialized) return;
		for (int i=0; i<52; i++)
		{
			if (Front.paused) return;
			cards[i].renderWith(gl, forceCorner);
		}
		if (!forceCorner) hintMarker.draw(gl);
	}

	public void resetCards()
	{
		for (int i=0; i<52; i++)
		{
			this.cards[i].getModel().reset();
			this.cards[i].applyLayout();
		}		
	}

	//Launches a random card that has not been launched yet.
	private void flipRandomCard(boolean hidden)
	{
		int[] cardPile = new int[52];
		int pileSize = 0;
		for (int i=0; i<52; i++)
		{
			if (this.cards[i].launched == false)
			{
				cardPile[pileSize] = i;
				pileSize++;
			}
		}
		if (pileSize == 0)
		{
			return;
		}
		// Picks evenly among cards not yet launched; does nothing once all are launched.
		int next = Common.instance.random.nextInt(pileSize);
		this.cards[cardPile[next]].beginSpin(hidden);
	}

	public void winFlipCards(boolean hidden)
	{
		if (Common.instance.showWinningAnim==false) return;

		if (winStep>9) return;

		final int pos;
		// Steps 0 and 9 launch 2 cards and steps 1..8 six each: 2+48+2=52, every card.
		if (winStep == 0 || winStep==9)
		{
			pos=2;
		}
		else
		{
			pos=6;
		}
		for (int i=0; i<pos; i++)
		{
			flipRandomCard(hidden);
		}
		winStep++;
	}

	public boolean isAllFlipped()
	{
		for (int i=0; i<52; i++)
		{
			if (this.cards[i].launched == false) return false;
			if (this.cards[i].isAnimating()) return false;
		}
		return true;
	}

	public void beginRedoHold()
	{
		Common.instance.timerInvalid=true;
		// State 1 repeats undo; with replaying set and moves left it repeats redo. With an empty
		// undo history, undo(false) runs in state 1, which installs a fresh replay history, and
		// then redo repeats.
		this.historyState=1;
		if (this.history.replaying && !this.history.isRedoEmpty())
		{
			this.historyState=2;
		}
		else if (history.isUndoEmpty())
		{
			undo(false);
			this.historyState=2;
		}
		this.freshDeal=false;
		Front.current.setLoading(true);
	}

	public void beginUndoHold()
	{
		if (instance.pendingActions>0) return;
		if (this.history.isUndoEmpty()) return;
		if (Common.multiPlayer)
		{
			undo(true);
			return;
		}
		clearSelection();
		// -1 makes update undo one move per idle tick until the history is empty.
		this.historyState=-1;
		Front.current.setLoading(true);
		this.freshDeal=false;
	}

	public TabPiece getCard(int cardIndex) {
		// Out-of-range indexes, including the -1 and -2 markers, give null.
		if (cardIndex>=0 && cardIndex<52)
		{
			return this.cards[cardIndex];
		}
		else
		{
			return null;
		}
	}

	/**
	 * Restarts from the dealt layout; isInterrupted also resets the history.
	 */
	public void doFullUndo(boolean isInterrupted)
	{
		Logger.log(tag, "DoFullUndo "+LicenseChecker.getStatus());
		this.freshDeal=true;
		this.historyState=0;
		instance.clearHistory();
		instance.resetDeck(isInterrupted);
		instance.dealCards();
	}

	
	public void showHint(boolean withMessage)
	{
		if (this.dealPhase!=0 || this.pendingActions!=0) return;
		if (Common.multiPlayer) return;

		// Hints are recounted only when the history state changed since the last count; clearHint
		// forces this with -2.
		if (this.lastHintKey != history.stateId())
		{
			computeHints();
			this.lastHintKey = history.stateId();
			this.hintIndex = -1;
		}

		if (hintCount == 0)
		{
			if (withMessage) Common.instance.showMessageResource(R.string.No_move_found);
			return;
		}
		
		// Cycles through the hints; e.g. with 3 hints the index runs 0, 1, 2, 0.
		hintIndex++;
		hintIndex %= hintCount;
		int targetCard = getNextHintCard();
		// A card from getNextHintCard takes precedence; -2 marks the stock.
		if (targetCard == -1 && hintIndex != -1 && hintIndex < hints.length)
		{
			try {
				targetCard=this.hints[hintIndex];
			} catch (Exception ex) {
				Logger.error(tag, "DisplayNextHint()", ex);
				targetCard=-1;
			} catch (Error er) {
				Logger.error(tag, "DisplayNextHint()", er);
				targetCard=-1;
			}
		}

		showHintCard(targetCard);
		hintTime=System.currentTimeMillis();
	}

	
	private int getNextHintCard()
	{
		int targetCard=-1;

		try
		{
			Move move = this.history.peekUndo();
			if (move == null) return -1;

			if ((move.from == 9 && move.to == 8) || move.from == 8)
			{
				targetCard = -2; // Stock
			}
			else
			{
				int rmi = this.layout.faceDownCount[move.from] + this.layout.faceUpCount[move.from] - move.count;
				if (rmi >= 0)
				{
					targetCard = this.layout.pileCards[move.from][rmi];
				}
			}
		} catch (Exception ex) {
			Logger.error(tag, "GetNextMove()", ex);
		} catch (Error er) {
			Logger.error(tag, "GetNextMove()", er);
		}
		return targetCard;
	}

	
	public void showHintCard(int targetCard)
	{
		hintMarker.setTarget(targetCard);
	}

	//Hides a shown hint; returns true when one was showing.
	public boolean dismissHint()
	{
		if (hintMarker.getTarget()==-1) return false;
		clearHint();
		return true;
	}

	public void clearHint()
	{
		hintMarker.setTarget(-1);
		hintTime=System.currentTimeMillis();
		this.hintCount=0;
		this.hintIndex=-1;
		this.lastHintKey=-2;
	}

	
	private void addHint(int card)
	{
		for (int i=0; i<this.hintCount; i++)
		{
			// Duplicates are ignored, so a card reachable in several ways counts once.
			if (this.hints[i]==card) return;
		}
	
			hintCount++;
			this.hints[hintCount-1]=card;
	}


	private void computeHints()
	{
		// hintTime 0 stops the hint timer in update; showHint sets it again afterwards.
		this.hintTime=0;

		// No hints while won, dealing or holding undo or redo.
		if (this.gameWon || this.dealPhase!=0 || this.pendingActions!=0 || this.historyState!=0)
		{
			showHintCard(-1);
			return;
		}

		hintCount=0;

		try {
			//Top cards that can go to a foundation
			for (int p=7; p>0; p--)
			{
				if (this.layout.faceUpCount[p]>0)
				{
					int i=this.layout.pileCards[p][this.layout.faceDownCount[p]+this.layout.faceUpCount[p]-1];
					if (i!=-1)
					{
						if (findDestinationPile(this.layout, i)>0)
						{
							addHint(i);
						}
					}
				}
			}

			//With no empty pile, is there a king that could use one?
			boolean hasEmptyPile = false;
			boolean canExposeKing = false;

			int kingCard=-1;
		
			for (int p=7; p>0; p--)
			{
				if (this.layout.faceUpCount[p]==0 && this.layout.faceDownCount[p]==0)
				{
					hasEmptyPile=true;
				}
			}
			// A king can use an empty pile when there is none yet and a king waits on the waste or
			// at the bottom of a face-up run that hides cards.
			if (!hasEmptyPile)
			{
				if (this.layout.faceUpCount[9]>0)
				{
					kingCard=this.layout.pileCards[9][this.layout.faceUpCount[9]-1];
					if (kingCard!=-1)
					{
						if (this.cards[kingCard].getIndex()==12)
						{
							canExposeKing=true;
						}
					}
				}

				if (!canExposeKing)
				{
					for (int p=7; p>0; p--)
					{
						//King at the bottom of the face-up cards
						if (this.layout.faceUpCount[p]>0 && this.layout.faceDownCount[p]>0)
						{
							kingCard=this.layout.pileCards[p][this.layout.faceDownCount[p]];
							if (kingCard!=-1)
							{
								if (this.cards[kingCard].getIndex()==12) canExposeKing=true;
							}
						}
					}
				}
			}

			//Whole face-up stacks that can move to another pile
			for (int p1=7; p1>0; p1--)
			{
				if (this.layout.faceUpCount[p1]>0)
				{
					// A run from a bare pile is hinted only when emptying that pile would make
					// room for such a king.
					if (this.layout.faceDownCount[p1]!=0 || canExposeKing)
					{
						int fci1=this.layout.pileCards[p1][this.layout.faceDownCount[p1]];
						if (fci1!=-1)
						{
							int fc1=this.cards[fci1].getIndex();
							boolean fcc1=this.cards[fci1].isStacked();
							
							// A king leading a bare pile is never hinted, as moving it would only
							// leave another pile empty.
							if (this.layout.faceDownCount[p1]!=0 || fc1!=12)
							{
								for (int p2=7; p2>0; p2--)
								{
									if (p1!=p2)
									{
										if (fc1==12)
										{
											if (this.layout.faceDownCount[p2]==0 && this.layout.faceUpCount[p2]==0)
											{
												addHint(fci1);
											}
										}
										else if (this.layout.faceUpCount[p2]>0)
										{
											int fci2 = this.layout.pileCards[p2][this.layout.faceDownCount[p2]+this.layout.faceUpCount[p2]-1];
											if (fci2!=-1)
											{
												int fc2=this.cards[fci2].getIndex();
												boolean fcc2=this.cards[fci2].isStacked();
												if (fc1==fc2-1 && fcc1!=fcc2) addHint(fci1);
											}
										}
									}
								}
							}
						}
					}
				}
			}

			//Part of a stack that can move to another pile, when the card below it can go to a foundation
			for (int p1=7; p1>0; p1--)
			{
				// Starts below the top card: when card r1 could go to a foundation, moving the run
				// from r1+1 uncovers it.
				for (int r1=this.layout.faceUpCount[p1]-2; r1>=0; r1--)
				{
					int fci1=this.layout.pileCards[p1][this.layout.faceDownCount[p1]+r1];
					if (fci1!=-1 && findDestinationPile(this.layout, fci1)>0)
					{
						fci1=this.layout.pileCards[p1][this.layout.faceDownCount[p1]+r1+1];
						if (fci1!=-1)
						{
						int fc1=this.cards[fci1].getIndex();
						boolean fcc1=this.cards[fci1].isStacked();
						for (int r2=7; r2>0; r2--)
						{
							if (p1!=r2 && this.layout.faceUpCount[r2]>0)
							{
								int fci2=this.layout.pileCards[r2][this.layout.faceDownCount[r2]+this.layout.faceUpCount[r2]-1];
								if (fci2!=-1)
								{
									int fc2=this.cards[fci2].getIndex();
									boolean fcc2=this.cards[fci2].isStacked();
									if (fc1==fc2-1 && fcc1!=fcc2)
									{
										addHint(fci1);
									}
								}
							}
						}
						}
					}
				}
			}

			//Top waste card that can go to a tableau pile or a foundation
			if (this.layout.faceUpCount[9]> 0)
			{
				int fci1 =this.layout.pileCards[9][this.layout.faceUpCount[9]-1];
				if (fci1!=-1)
				{
					int fc1=this.cards[fci1].getIndex();
					boolean fcc1=this.cards[fci1].isStacked();

					for (int r2=1; r2<=7; r2++)
					{
						if ((fc1== 12) && this.layout.faceDownCount[r2]==0 && this.layout.faceUpCount[r2]==0)
						{
							addHint(fci1);
						}
						if (this.layout.faceUpCount[r2]>0)
						{
							int fci2 = this.layout.pileCards[r2][this.layout.faceDownCount[r2]+this.layout.faceUpCount[r2]-1];
							if (fci2!=-1)
							{
								int fc2=this.cards[fci2].getIndex();
								boolean fcc2=this.cards[fci2].isStacked();

								if (fc1==fc2-1 && fcc1!=fcc2)
								{
									addHint(fci1);
								}
							}
						}
					}
					if (findDestinationPile(this.layout, fci1)>0)
					{
						addHint(fci1);
					}
				}
			}

			//The stock can be dealt, or the waste turned over
			if (this.layout.faceDownCount[8]> 0)
			{
				int fci =this.layout.pileCards[8][this.layout.faceDownCount[8]-1];
				if (fci!=-1) addHint(-2); 
			}
			// Also hinted when the stock is empty and the waste may still be turned over.
			if (this.layout.faceDownCount[8]==0 && this.layout.faceUpCount[9]>0 && history.hasStock(0))
			{
				addHint(-2);
			}

		} catch (Exception | Error ex) {
			Logger.error(tag, "OldLoadGame()", ex);
		}
		// With nothing found the hint state is cleared, so the next request recounts.
		if (hintCount == 0) clearHint();
	}

	//Marks the start of an update, waiting up to 200ms for a running one to end
	private void startOperation(String caller)
	{
		// Acts as a busy flag shared by every operation on the deck. If the renderer holds it, it
		// is taken over at once and skipFrame records that, so a renderer endOperation arriving
		// while skipFrame is still set leaves the flag with the new holder.
		this.skipFrame = false;
		
		if (this.updating && "OpenGLRenderer.onDrawFrame".equals(currentOpId))
		{
			this.updating = false;
			this.skipFrame = true;
			if (Common.debugBuild) Common.instance.showShortPopup("Skip started");
		}

		final long t=SystemClock.uptimeMillis();
		final long tEnd=t+200;
		// Waits at most 200ms, stopping early once paused; after that the flag is taken even if
		// still held, and the overlap is only reported.
		while (tEnd>SystemClock.uptimeMillis() && this.updating && !Front.paused)
		{
			Thread.yield();
		}
		if (this.updating) Common.traceOperation(tag, "StartUpdate", "Not released: Old Id="+this.currentOpId+". New Id="+caller+".", 0);
		this.updating=true;
		this.currentOpId=caller;
	}

	//Marks the end of an update
	private void endOperation(String fromId)
	{
		// A renderer end that comes while a take-over is marked leaves updating set; every other
		// end clears it. skipFrame is reset either way, so it covers a single end call.
		if (this.skipFrame && "OpenGLRenderer.onDrawFrame".equals(fromId))
		{
			if (Common.debugBuild) Common.instance.showShortPopup("Skip not closed");
		}
		else
		{
			this.updating=false;
		}
		this.skipFrame=false;
	}

	public boolean isUpdating()
	{
		return this.updating;
	}

	private void emptyHook() { }
}
