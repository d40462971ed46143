/*
 * Decides whether a fresh layout can be won and keeps its solution for replay. isWinnable copies
 * the Deal into a Search, whose best-first run returns a move list. The result is checked against
 * the chosen difficulty, then turned into Deck pile moves by replaying it on a copy of the layout.
 * It is stored in played together with the card slots and rules it belongs to. canSolve and
 * newHistory use played only while the dealt slots, draw count and turn limit still match, and
 * every change is written to the database through save. The static flag stopped lets destroy cut a
 * running search short.
 */
package com.aldebex.sol3dtabpro.game;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.database.DatabaseHelper;
import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.History;

import java.util.Arrays;

/**
 * Winnable deals: a Klondike solver for the current draw count and pass rules, the solution of the
 * current deal and whether it was shown, and whether the game was won without help.
 */
public class Rules
{
	private static final String tag="Rules";
	/**
	 * Set by every constructor call, so it refers to the newest Rules; History reads it to set
	 * perfectGame.
	 */
	public static Rules instance;
	/**
	 * The one Solitaire whose fields the static methods read and write; its played and searchStart
	 * carry state from one isWinnable call to the next.
	 */
	public static final Solitaire solver=new Solitaire();
	public boolean perfectGame=false;				/* Won without undo and without the solution; History sets it. */
	/**
	 * Volatile so a search running on another thread sees the write from destroy; the constructor
	 * clears it again.
	 */
	static volatile boolean stopped=false;

	public Rules()
	{
		instance=this;
		// A new Rules re-enables solving after an earlier destroy.
		stopped=false;
	}

	//The app ends: a running search gives up.
	public void destroy()
	{
		stopped=true;
	}


	public static class Solitaire
	{
		private static final int maxNodes=40000;	/* Positions one search may reach, about 2 MB. */
		/**
		 * Time limit of one search in milliseconds; a search past it returns false, and the deal
		 * is rejected like one with no solution.
		 */
		private static final int maxMillis=1000;
		private static final int easyEffort=150;	/* Difficulty: positions expanded per 100 solution moves, */
		private static final int hardEffort=1000;	/* 15 times as many with limited passes. */
		private static final int relaxMillis=2500;	/* After this long any solved deal is taken. */
		/**
		 * Kept with played in the database; set false whenever a new solution is stored.
		 */
		public boolean solutionShown=false;
		/* The solved deal: its 52 card slots, draw count and turns allowed, then 4 ints a move (from, to, count, reveal). */
		private int[] played=null;
		/**
		 * The Common.difficulty in force when played was stored, saved beside it.
		 */
		private int difficulty=1;
		/**
		 * When the tries for the current deal began; 0 after a success, so the next call starts a
		 * new count.
		 */
		private long searchStart=0;

		//Whether the solution of the dealt cards under the current draw and pass rules is known.
		public boolean canSolve()
		{
			// Works on one read of played, so every check below sees the same array.
			int[] p=played;
			// A solution stored for other rules, e.g. draw three while draw one is now set, is
			// rejected by entries 52 and 53.
			if (p==null || Deck.instance==null || p[52]!=draw() || p[53]!=maxTurns()) return false;
			// Every deck card must still lie in the slot it had when solved; one differing card
			// means another deal.
			for (int i=0; i<52; i++)
			{
				if (Deck.instance.getCard(i).getSlot()!=p[i]) return false;
			}
			return true;
		}

		private static int draw()
		{
			return Common.instance.drawThreeCards ? 3 : 1;
		}

		//Turns of the waste allowed, -1 for any; as History.hasStock.
		private static int maxTurns()
		{
			// Example: Vegas (gameMode 2) with draw three gives 2, with draw one 0; every other
			// mode gives -1.
			return Common.instance.gameMode==2 ? (Common.instance.drawThreeCards ? 2 : 0) : -1;
		}

		/**
		 * Fisher–Yates shuffle in place with Common's random: each i from the end swaps with a
		 * position j in 0..i. An array of length 0 or 1 is left unchanged.
		 */
		public static void shuffleWinnable(int[] order)
		{
			for (int i=order.length-1; i>0; i--)
			{
				int j=Common.instance.random.nextInt(i+1);
				int t=order[i];
				order[i]=order[j];
				order[j]=t;
			}
		}

		/*
		 * Solves the layout (Deck's, cards from Deck.instance) and keeps the solution. A solved
		 * deal is taken when its search effort suits Common.difficulty (easy: found almost
		 * straight away, hard: found only after a long search; medium: any), or any solved deal
		 * once the tries for this deal took relaxMillis.
		 */
		public static boolean isWinnable(Deal deal)
		{
			if (stopped) return true;						/* The app ends; no deal is solved any more. */
			long now=System.currentTimeMillis();
			// Calls less than 4*relaxMillis (10 s) apart share one start time, so the relax clock
			// spans all tries of a deal. A success sets searchStart to 0, which makes the next
			// call start afresh.
			if (now-solver.searchStart>4*relaxMillis) solver.searchStart=now;	/* The first try of this deal. */
			// slots[i] is the slot of deck card i; the Deal's pile entries are card indices,
			// mapped through slots so the search sees suit*13+rank.
			int[] slots=new int[52];
			for (int i=0; i<52; i++) slots[i]=Deck.instance.getCard(i).getSlot();

			Search search=new Search(draw(), maxTurns(), maxNodes, maxMillis);
			// Tableau piles 1..7 become search piles 0..6, bottom first, with their face-down
			// counts.
			for (int p=0; p<7; p++)
			{
				int n=deal.faceDownCount[p+1]+deal.faceUpCount[p+1];
				for (int i=0; i<n; i++) search.tab[p][i]=slots[deal.pileCards[p+1][i]];
				search.len[p]=n;
				search.down[p]=deal.faceDownCount[p+1];
			}
			// The stock's face-down cards keep their order, so its top, the last card of pile 8,
			// ends at talon[stockLen-1].
			for (int i=0; i<deal.faceDownCount[8]; i++) search.talon[i]=slots[deal.pileCards[8][i]];
			// The waste is copied reversed: its top, the last card of pile 9, goes to
			// talon[stockLen], as Search expects the waste top first.
			for (int i=0; i<deal.faceUpCount[9]; i++) search.talon[deal.faceDownCount[8]+i]=slots[deal.pileCards[9][deal.faceUpCount[9]-1-i]];
			search.stockLen=deal.faceDownCount[8];
			search.talonLen=deal.faceDownCount[8]+deal.faceUpCount[9];
			// A foundation's suit comes from its bottom card and its size from its face-up count;
			// empty foundations stay 0.
			for (int f=10; f<=13; f++)
			{
				if (deal.faceUpCount[f]>0) search.found[slots[deal.pileCards[f][0]]/13]=deal.faceUpCount[f];
			}

			// A search that ran out of nodes or time, or was stopped, rejects the deal the same
			// way as an unwinnable one.
			if (!search.run()) return false;
			// Effort is positions expanded per 100 solution moves, e.g. 300 positions for a
			// 120-move solution give 300*100/120=250; max guards against an empty solution.
			int effort=search.expanded*100/Math.max(1, search.solution.length);
			Logger.log(tag, "Solved in "+search.expanded+" positions, "+search.solution.length+" moves, effort "+effort);
			// The difficulty filter holds only during the first relaxMillis of tries; after that
			// any solution is taken.
			if (now-solver.searchStart<relaxMillis)
			{
				// With limited passes both thresholds are 15 times higher: easy rejects effort
				// above 2250 instead of 150, and hard rejects below 15000 instead of 1000. Medium
				// (1) passes every solution.
				int scale=maxTurns()<0 ? 1 : 15;
				if (Common.instance.difficulty<=0 && effort>easyEffort*scale) return false;
				if (Common.instance.difficulty>=2 && effort<hardEffort*scale) return false;
			}
			// Null when the search's moves can't be replayed under Deck's own rules up to full
			// foundations; the deal is then rejected.
			int[] moves=toDeckMoves(deal, search.solution);
			if (moves==null) return false;

			// The stored array: slots 0..51, draw count at 52, turn limit at 53, then four ints
			// per Deck move, the format canSolve, newHistory and parse expect.
			int[] p=new int[54+moves.length];
			System.arraycopy(slots, 0, p, 0, 52);
			p[52]=draw();
			p[53]=maxTurns();
			System.arraycopy(moves, 0, p, 54, moves.length);
			solver.played=p;
			solver.difficulty=Common.instance.difficulty;
			solver.solutionShown=false;
			solver.searchStart=0;
			// Persists the new solution at once, with difficulty and a cleared solutionShown.
			save();
			return true;
		}

		//The solution of the current deal as redo moves.
		public static History newHistory()
		{
			History history=new History();
			// replaying is set even when no solution is stored, so the returned history never
			// leads to a perfect game.
			history.replaying=true;
			if (!solver.canSolve()) return history;
			// i+3<length stops at the last whole group of four, so a short array can't be indexed
			// past its end.
			for (int i=54; i+3<solver.played.length; i+=4)
			{
				// Moves are added with score and waste offset 0; popRedo fills in the real values
				// when each one is played.
				history.addRedo(solver.played[i], solver.played[i+1], solver.played[i+2], solver.played[i+3]==1);
			}
			save();
			return history;
		}

		//Reads the solver state of a game saved in the old preferences and keeps it in the database.
		public static void restore(SharedPreferences prefs)
		{
			// Missing keys keep the current difficulty, leave solutionShown false and played null;
			// save then writes the values to the database.
			solver.difficulty=prefs.getInt("SolveDifficulty", solver.difficulty);
			solver.solutionShown=prefs.getBoolean("SolvePaidForSolution", false);
			solver.played=parse(prefs.getString("Played", null));
			save();
		}

		public static void afterDatabaseLoad()
		{
			Cursor cursor=null;
			try
			{
				cursor=DatabaseHelper.instance.loadHistory();
				// With no saved row the solver state stays as it is.
				if (cursor==null || cursor.getCount()==0) return;
				solver.difficulty=DatabaseHelper.getInt(cursor, "SolveDifficulty");
				solver.solutionShown=DatabaseHelper.getBoolean(cursor, "SolvePaidForSolution");
				solver.played=parse(cursor.getString(cursor.getColumnIndex("Played")));
			}
			catch (Exception | Error ex)
			{
				// A failure while reading is logged; fields assigned before it keep their new
				// values.
				Logger.error(tag, "afterDatabaseLoad()", ex);
			}
			finally
			{
				if (cursor!=null) cursor.close();
			}
		}

		/**
		 * Text shorter than 54 ints, including the {-1} that save writes for no solution, or text
		 * that fails to parse, gives null.
		 */
		private static int[] parse(String text)
		{
			try
			{
				int[] p=DatabaseHelper.parseIntArray(text);
				return p.length>=54 ? p : null;
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		private static void save()
		{
			// Without a database nothing is stored, and the state lives only in memory.
			if (DatabaseHelper.instance==null) return;
			// No solution is stored as the single value -1, which parse turns back into null.
			DatabaseHelper.instance.saveHistory(solver.difficulty, solver.solutionShown, solver.played==null ? new int[] {-1} : solver.played);
		}

		/*
		 * Plays the search's moves on a copy of the layout through Deck's own moveCards (layout
		 * only) and returns them in Deck's numbering, foundations as findDestinationPile picks
		 * them; null unless they end with all 52 cards on the foundations.
		 */
		private static int[] toDeckMoves(Deal deal, int[] solution)
		{
			// Works on a copy, so the caller's deal stays as dealt.
			Deal lt=new Deal();
			for (int i=0; i<14; i++)
			{
				System.arraycopy(deal.pileCards[i], 0, lt.pileCards[i], 0, 52);
				lt.faceDownCount[i]=deal.faceDownCount[i];
				lt.faceUpCount[i]=deal.faceUpCount[i];
			}
			int size=0;
			// Upper bound on the output: each search move gives one Deck move plus, for a waste
			// play, one per draw or turn-over it includes. For tableau runs k is a card count and
			// only over-counts, and the result is trimmed at the end.
			for (int m : solution) size+=4+4*(m>>13);
			int[] out=new int[size];
			int n=0;
			for (int m : solution)
			{
				// Unpacks the move as Search.move packed it; search pile a maps to Deck pile a+1.
				int type=m&7, a=m>>3&31, b=m>>8&31, k=m>>13;
				int from=a+1, count=1;
				if (type==Search.W2X)
				{
					// Replays the draws a waste play contains: each is a draw of up to draw cards
					// from pile 8 to 9, or, with the stock empty, the whole waste turned back onto
					// 8.
					for (int o=0; o<k; o++)
					{
						if (lt.faceDownCount[8]>0) n=play(lt, out, n, 8, 9, Math.min(draw(), lt.faceDownCount[8]), false);
						else n=play(lt, out, n, 9, 8, lt.faceUpCount[9], false);
					}
					from=9;
				}
				else if (type==Search.F2T)
				{
					// A card taken back from a foundation: the search's suit a is found among
					// piles 10..13 by the group of each pile's bottom card.
					for (int f=10; f<=13; f++)
					{
						if (lt.faceUpCount[f]>0 && Deck.instance.getCard(lt.pileCards[f][0]).getGroup()==a) from=f;
					}
				}
				else if (type==Search.T2T) count=k;
				int to=b+1;
				// The search's foundation 7 is resolved by Deck for the moving top card; a result
				// below 10 means Deck offers no foundation for it.
				if (b==7)
				{
					to=Deck.instance.findDestinationPile(lt, lt.pileCards[from][lt.faceDownCount[from]+lt.faceUpCount[from]-1]);
					if (to<10) return null;
				}
				// A card is turned up only when all face-up cards leave a tableau pile and
				// face-down cards remain, e.g. 2 down and 3 up with 3 moving.
				boolean reveal=from<=7 && count==lt.faceUpCount[from] && lt.faceDownCount[from]>0;
				n=play(lt, out, n, from, to, count, reveal);
			}
			// Every move was played, but only a layout with all 52 cards home shows that the
			// translation matches the search.
			int home=0;
			for (int f=10; f<=13; f++) home+=lt.faceUpCount[f];
			return home==52 ? Arrays.copyOf(out, n) : null;
		}

		/**
		 * Plays one move on the copy through Deck and appends its four ints at n, returning the
		 * next free index.
		 */
		private static int play(Deal lt, int[] out, int n, int from, int to, int count, boolean reveal)
		{
			Deck.instance.moveCards(lt, from, to, count, reveal, false, false, 0, true);
			out[n]=from;
			out[n+1]=to;
			out[n+2]=count;
			out[n+3]=reveal ? 1 : 0;
			return n+4;
		}
	}


	/**
	 * Best-first Klondike search over macro moves: a waste play includes the draws (and at most
	 * one turn of the waste) that bring its card to the top. The stock and waste are one sequence,
	 * talon[0..stockLen) the stock (top last) and talon[stockLen..talonLen) the waste (top first),
	 * since drawing and turning over only move the split between them. Cards are slots, suit*13+rank.
	 * Nodes keep only their parent and move; a node's position is rebuilt when it is expanded.
	 */
	static final class Search
	{
		//Moves are type | source<<3 | destination<<8 | n<<13; destination 7 is the foundation.
		static final int T2F=0, T2T=1, W2X=2, F2T=3;
		final int draw;							/* Cards per draw, 1 or 3. */
		final int maxTurns;						/* Times the waste may be turned over, -1 for any. */
		/**
		 * Capacity of the node arrays; run gives up without a solution once the node count comes
		 * within 512 of it.
		 */
		final int maxNodes;
		/**
		 * An absolute time set at construction, so the time limit counts from when the Search is
		 * built, not from run.
		 */
		final long deadline;
		final int[][] tab=new int[7][52];		/* Tableau piles, bottom first; the first down[p] cards face down. */
		final int[] down=new int[7];
		final int[] len=new int[7];
		final int[] talon=new int[52];
		/**
		 * turns counts turn-overs of the waste on the path to this position; key ignores it when
		 * turns are unlimited.
		 */
		int talonLen, stockLen, turns;
		final int[] found=new int[4];			/* Cards on the foundation of each suit. */
		/**
		 * The root position, which every expansion reloads before replaying its moves.
		 */
		private int[] start;
		/**
		 * Node arrays indexed by node id: the parent's id (-1 for the root) and the move that led
		 * from it.
		 */
		private int[] parent, moveOf;
		/**
		 * Min-heap of score<<32|id, so the lowest score comes out first and ties go to the older
		 * node.
		 */
		private long[] heap;
		private int heapSize, count;
		/**
		 * Open-addressing hash set of position keys, 0 marking an empty slot.
		 */
		private long[] seen;
		/**
		 * Nodes taken from the heap, which isWinnable turns into the effort figure.
		 */
		int expanded;
		int[] solution;							/* The moves found, null while unsolved. */

		Search(int draw, int maxTurns, int maxNodes, long millis)
		{
			this.draw=draw;
			this.maxTurns=maxTurns;
			this.maxNodes=maxNodes;
			this.deadline=System.currentTimeMillis()+millis;
		}

		static int suit(int c) {return c/13;}
		static int rank(int c) {return c%13;}
		static boolean red(int c) {return c>=26;}
		/**
		 * Packs 3 bits of type, 5 bits each of source and destination, and the count above them;
		 * e.g. move(T2T, 2, 5, 3)=1+16+1280+24576=25873.
		 */
		static int move(int type, int a, int b, int n) {return type | a<<3 | b<<8 | n<<13;}

		/**
		 * Returns true with solution set when a position with all 52 cards home is expanded.
		 * Returns false when the heap empties, the node arrays fill, the deadline passes or
		 * stopped is set.
		 */
		boolean run()
		{
			start=save();
			parent=new int[maxNodes];
			moveOf=new int[maxNodes];
			heap=new long[maxNodes];
			// highestOneBit(40000)=32768, times 4 gives 131072 slots: a power of two, as the mask
			// in seen needs, and under a third full even at maxNodes.
			seen=new long[Integer.highestOneBit(maxNodes)*4];
			count=1;
			parent[0]=-1;
			seen(key());
			push(0);
			int[] moves=new int[512];
			int[] chain=new int[maxNodes];
			// Stops while 512 ids are still free, since one expansion may add up to moves.length
			// children.
			while (heapSize>0 && count<maxNodes-moves.length)
			{
				// The clock and the stop flag are read only on every 256th expansion, starting
				// with the first.
				if ((expanded++ & 255)==0 && (System.currentTimeMillis()>deadline || stopped)) return false;
				int id=(int) heap[0];
				// Pops the heap's root: the last entry moves to the top and sift restores the
				// order.
				heap[0]=heap[--heapSize];
				sift();
				//Rebuild the node's position
				int d=0;
				// Walks up the parents collecting moves leaf first, then replays them from the
				// root in reverse order.
				for (int i=id; i>0; i=parent[i]) chain[d++]=moveOf[i];
				load(start);
				for (int i=d-1; i>=0; i--) apply(chain[i]);
				// The goal is tested when a node is expanded, not when it is made; solution is the
				// chain reversed into root-to-leaf order.
				if (found[0]+found[1]+found[2]+found[3]==52)
				{
					solution=new int[d];
					for (int i=0; i<d; i++) solution[i]=chain[d-1-i];
					return true;
				}
				// Each child is made, keyed and undone in place; only positions not seen before
				// become nodes.
				int n=generate(moves);
				for (int i=0; i<n; i++)
				{
					int undo=apply(moves[i]);
					if (seen(key()))
					{
						parent[count]=id;
						moveOf[count]=moves[i];
						push(count++);
					}
					undo(moves[i], undo);
				}
			}
			return false;
		}

		private int[] save()
		{
			// Serialises the whole position: 7 piles of down, len and 52 cards (378 ints), then
			// the 52 talon cards, talonLen, stockLen, turns and 4 foundation counts; load reads
			// the same order.
			int[] s=new int[7*54+56+3];
			int k=0;
			for (int p=0; p<7; p++) {s[k++]=down[p]; s[k++]=len[p]; for (int i=0; i<52; i++) s[k++]=tab[p][i];}
			for (int i=0; i<52; i++) s[k++]=talon[i];
			s[k++]=talonLen; s[k++]=stockLen; s[k++]=turns;
			for (int f=0; f<4; f++) s[k++]=found[f];
			return s;
		}

		private void load(int[] s)
		{
			int k=0;
			for (int p=0; p<7; p++) {down[p]=s[k++]; len[p]=s[k++]; for (int i=0; i<52; i++) tab[p][i]=s[k++];}
			for (int i=0; i<52; i++) talon[i]=s[k++];
			talonLen=s[k++]; stockLen=s[k++]; turns=s[k++];
			for (int f=0; f<4; f++) found[f]=s[k++];
		}

		//Nodes with fewer cards off the foundations and face down come out first.
		private void push(int id)
		{
			// Score is cards not yet home plus face-down tableau cards, e.g. 52 off the
			// foundations and 21 face down give 73, and a won position gives 0.
			int score=52-found[0]-found[1]-found[2]-found[3];
			for (int p=0; p<7; p++) score+=down[p];
			long v=(long) score<<32 | id;
			int i=heapSize++;
			// Sift up: larger parents move down until the new value's place is found.
			while (i>0 && heap[(i-1)/2]>v) {heap[i]=heap[(i-1)/2]; i=(i-1)/2;}
			heap[i]=v;
		}

		private void sift()
		{
			int i=0;
			long v=heap[0];
			while (true)
			{
				int c=2*i+1;
				if (c>=heapSize) break;
				// Picks the smaller child; the moved value stops above a child that is not smaller
				// than it.
				if (c+1<heapSize && heap[c+1]<heap[c]) c++;
				if (heap[c]>=v) break;
				heap[i]=heap[c];
				i=c;
			}
			heap[i]=v;
		}

		//Adds the key to the seen set, false if it was there.
		private boolean seen(long k)
		{
			// 0 marks empty slots, so a key of 0 is stored as 1, and the two count as the same
			// position.
			if (k==0) k=1;
			int mask=seen.length-1;
			// Linear probing from the folded hash. Ids stop below maxNodes and the table has over
			// three times as many slots, so an empty slot always exists and the loop ends.
			for (int i=(int) (k^k>>>32) & mask; ; i=i+1 & mask)
			{
				if (seen[i]==k) return false;
				if (seen[i]==0) {seen[i]=k; return true;}
			}
		}

		private long key()
		{
			long h=0;
			for (int p=0; p<7; p++)
			{
				// Each pile hashes its down count, length and cards in order; adding the pile
				// hashes gives the same key whichever pile holds which stack.
				long k=down[p]*0x9E3779B97F4A7C15L+len[p];
				for (int i=0; i<len[p]; i++) k=(k^tab[p][i]+1)*0xBF58476D1CE4E5B9L;
				h+=k^(k>>>29);					/* The order of the piles does not matter. */
			}
			// Stock size and, with limited passes only, the turns used, then the talon in order;
			// two positions with the same key count as one.
			long t=stockLen*31+(maxTurns<0 ? 0 : turns)*7919;
			for (int i=0; i<talonLen; i++) t=(t^talon[i]+1)*0x94D049BB133111EBL;
			return h^t^(t>>>31);
		}

		private boolean fits(int c, int q)
		{
			// An empty pile takes only rank 12, the king; otherwise the card must be one rank
			// lower and of the other colour, slots 26 and up being red.
			if (len[q]==0) return rank(c)==12;
			int t=tab[q][len[q]-1];
			return rank(t)==rank(c)+1 && red(t)!=red(c);
		}

		//A card no other card can need any more: both foundations of the other colour hold the rank below.
		private boolean safe(int c)
		{
			int r=rank(c);
			// The card must be next for its foundation: a foundation holding r cards needs rank r.
			if (found[suit(c)]!=r) return false;
			// Ranks 0 and 1 always count as safe.
			if (r<=1) return true;
			// Example: rank 4 of suit 2 (red) is safe when foundations 0 and 1 hold at least 4
			// cards each and suit 3 at least 3.
			int o=red(c) ? 0 : 2;
			return found[o]>=r && found[o+1]>=r && found[suit(c)^1]>=r-1;
		}

		private int generate(int[] moves)
		{
			//A safe card goes home at once, with no alternative tried.
			for (int p=0; p<7; p++) if (len[p]>0 && safe(tab[p][len[p]-1])) {moves[0]=move(T2F, p, 7, 1); return 1;}
			// The waste top is talon[stockLen], played with no draws (count 0).
			if (stockLen<talonLen && safe(talon[stockLen])) {moves[0]=move(W2X, 0, 7, 0); return 1;}

			int n=0;
			// Every other tableau top that is next for its foundation.
			for (int p=0; p<7; p++) if (len[p]>0 && found[suit(tab[p][len[p]-1])]==rank(tab[p][len[p]-1])) moves[n++]=move(T2F, p, 7, 1);
			//Whole runs that turn up a face-down card
			for (int p=0; p<7; p++) if (down[p]>0 && len[p]>down[p]) n=addRun(moves, n, p, down[p]);
			//Waste cards reachable by drawing, as far as one turn of the waste
			int s=stockLen, ops=0;
			boolean turned=false;
			while (true)
			{
				if (s<talonLen)
				{
					int c=talon[s];
					if (found[suit(c)]==rank(c)) moves[n++]=move(W2X, 0, 7, ops);
					boolean empty=false;
					for (int q=0; q<7; q++)
					{
						// Only the first empty pile is tried, since every empty pile leads to the
						// same key.
						if (len[q]==0) {if (empty) continue; empty=true;}
						if (fits(c, q)) moves[n++]=move(W2X, 0, q, ops);
					}
				}
				// Example, draw 3, stockLen 5, talonLen 8: talon[5] is offered at ops 0, then s=2
				// (ops 1) and s=0 (ops 2). The turn-over gives s=8 (ops 3), and s=5 (ops 4) ends
				// the loop back where it began.
				if (s>0) s-=Math.min(draw, s);
				else if (talonLen>0 && !turned && (maxTurns<0 || turns<maxTurns)) {s=talonLen; turned=true;}
				else break;
				ops++;
				// After a turn-over the walk ends on returning to the starting split, so the
				// starting card is not offered twice.
				if (turned && s==stockLen) break;
			}
			//Runs that empty a pile, and parts of runs that uncover a card for a foundation
			for (int p=0; p<7; p++) if (down[p]==0 && len[p]>0 && rank(tab[p][0])!=12) n=addRun(moves, n, p, 0);
			// For each cut point i, tab[p][i-1] is the card uncovered; the run from i is offered
			// when that card is next for its foundation.
			for (int p=0; p<7; p++) for (int i=down[p]+1; i<len[p]; i++)
			{
				int c=tab[p][i-1];
				if (found[suit(c)]==rank(c)) n=addRun(moves, n, p, i);
			}
			//Foundation cards back down, when a card could then be put on them
			for (int f=0; f<4; f++) if (found[f]>1 && wanted(f*13+found[f]-1))
			{
				for (int q=0; q<7; q++) if (len[q]>0 && fits(f*13+found[f]-1, q)) moves[n++]=move(F2T, f, q, 1);
			}
			return n;
		}

		//Adds the moves of the cards from index i of pile p onto other piles; one empty pile stands for all.
		private int addRun(int[] moves, int n, int p, int i)
		{
			boolean empty=false;
			for (int q=0; q<7; q++)
			{
				if (q==p) continue;
				if (len[q]==0) {if (empty) continue; empty=true;}
				// The count is every card from index i to the top, len[p]-i.
				if (fits(tab[p][i], q)) moves[n++]=move(T2T, p, q, len[p]-i);
			}
			return n;
		}

		//Whether a card of the other colour one rank lower could use this card.
		private boolean wanted(int c)
		{
			// Face-up tableau cards and all talon cards, stock included, are checked.
			for (int p=0; p<7; p++) for (int i=down[p]; i<len[p]; i++) if (rank(tab[p][i])==rank(c)-1 && red(tab[p][i])!=red(c)) return true;
			for (int i=0; i<talonLen; i++) if (rank(talon[i])==rank(c)-1 && red(talon[i])!=red(c)) return true;
			return false;
		}

		//Makes the move; returns what undo needs: the card, whether one was turned up, the stock size and the turns.
		private int apply(int m)
		{
			// For a waste play k counts the draws and turn-overs to do first; for T2T it is the
			// card count; T2F and F2T use 1.
			int type=m&7, a=m>>3&31, b=m>>8&31, k=m>>13;
			int card, flip=0, oldStock=stockLen, oldTurns=turns;
			if (type==W2X)
			{
				for (int o=0; o<k; o++)
				{
					// A turn-over puts the whole waste back as stock and adds one to turns.
					if (stockLen>0) stockLen-=Math.min(draw, stockLen);
					else {stockLen=talonLen; turns++;}
				}
				// The waste top is taken out and the talon above it shifts down by one.
				card=talon[stockLen];
				talonLen--;
				System.arraycopy(talon, stockLen+1, talon, stockLen, talonLen-stockLen);
			}
			else if (type==F2T) card=a*13+--found[a];
			else
			{
				// After the cut, the lowest moving card is tab[a][len[a]]; the cards stay in the
				// array, which undo relies on.
				len[a]-=k;
				card=tab[a][len[a]];
				// A pile left with only face-down cards turns its top one up, and flip records it.
				if (len[a]==down[a] && down[a]>0) {down[a]--; flip=1;}
			}
			if (b==7) found[suit(card)]++;
			else if (type==T2T)
			{
				System.arraycopy(tab[a], len[a], tab[b], len[b], k);
				len[b]+=k;
			}
			else tab[b][len[b]++]=card;
			// Packs the card in 6 bits (0..51), flip at bit 6, the old stockLen in 6 bits from bit
			// 7 (at most 52) and the old turns from bit 13.
			return card | flip<<6 | oldStock<<7 | oldTurns<<13;
		}

		/**
		 * Must get the move and value of the apply just before it: the destination is emptied
		 * first, then the source is restored.
		 */
		private void undo(int m, int u)
		{
			int type=m&7, a=m>>3&31, b=m>>8&31, k=m>>13;
			int card=u&63;
			if (b==7) found[suit(card)]--;
			else if (type==T2T) len[b]-=k;
			else len[b]--;
			if (type==W2X)
			{
				// Opens a gap at stockLen and puts the card back, then restores the split and the
				// turn count, which also undoes the draws.
				System.arraycopy(talon, stockLen, talon, stockLen+1, talonLen-stockLen);
				talon[stockLen]=card;
				talonLen++;
				stockLen=u>>7&63;
				turns=u>>13;
			}
			else if (type==F2T) found[a]++;
			else
			{
				// Turns the revealed card back down and restores the moved cards, which are still
				// in place above len.
				down[a]+=u>>6&1;
				len[a]+=k;
			}
		}
	}
}
