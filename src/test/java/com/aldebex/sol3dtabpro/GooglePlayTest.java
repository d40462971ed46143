/*
 * Drives the front screen's play-services features under Robolectric: the sign-in started at
 * launch, the leaderboard and achievement screens, achievements unlocked by wins, the stats
 * snapshot written on a new game and loaded back through Scores, and sharing a win. setUp resets
 * the static score state, starts the front screen and captures the add-account request it
 * launches; addAccount later answers that same request. Activities the front screen starts are
 * taken one at a time from the Robolectric shadow's queue through next(), so each test asserts
 * them in launch order, and a null means nothing more was started.
 */
package com.aldebex.sol3dtabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.aldebex.sol3dtabpro.images.Deck;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.b.g;
import com.google.android.gms.games.b.i;
import com.google.android.gms.games.b.q;
import com.google.android.gms.games.snapshot.Snapshot;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Google Play through the stand-in: sign-in, boards, achievements, cloud score and share. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

	private Front front;
	private IntentForResult signIn;

	@Before
	public void setUp() {
		// Scores.stats and scoreLocked are static and outlive each test, so they are reset before
		// the front screen starts and reads them.
		Scores.stats = new SaveData();
		Scores.scoreLocked = false;
		front = TestSupport.startFront();
		// Mode 1 with one-card draw decides which leaderboard the first click opens; the test
		// later switches both to reach another board.
		Common.instance.isFirstRun = false;
		Common.instance.gameMode = 1;
		Common.instance.drawThreeCards = false;
		// No Google account on this machine yet: the sign-in on start asks for one
		signIn = shadowOf(front).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, signIn.intent.getAction());
		assertFalse(front.isSignedIn());
	}

	private GoogleApiClient client() {
		return front.getGoogleApiClient();
	}

	/** The account screen comes back with an account added. */
	private void addAccount() {
		// The account is registered in the shadow AccountManager before RESULT_OK arrives, so the
		// sign-in resumed by that result can find it; idling then runs the queued main-looper work
		// before isSignedIn is checked.
		shadowOf(AccountManager.get(front)).addAccount(new Account("player@example.com", GoogleApiClient.ACCOUNT_TYPE));
		shadowOf(front).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		TestSupport.idle();
		assertTrue(front.isSignedIn());
	}

	private String text(int id) {
		return front.getText(id).toString();
	}

	/**
	 * Idles first so a click whose launch is posted to the main looper has started its activity;
	 * returns null once the queue is empty.
	 */
	private IntentForResult next() {
		TestSupport.idle();
		return shadowOf(front).getNextStartedActivityForResult();
	}

	@Test
	public void signInShowsTheBoardsMarksHeldAchievementsAndEndsWhenTurnedOff() {
		// Hidden while signed out; the same item is visible once addAccount has signed in.
		assertEquals(View.GONE, front.findViewById(R.id.miFrGPlusLB).getVisibility());
		// The account already holds the 1-minute achievement
		g.a(client(), text(R.string.gp_ach_1min));
		addAccount();
		assertEquals(View.VISIBLE, front.findViewById(R.id.miFrGPlusLB).getVisibility());
		assertEquals(View.VISIBLE, front.findViewById(R.id.miFrGPlusAch).getVisibility());
		// Only the achievement already held on the account is marked on sign-in; the two-minute
		// flag stays false.
		assertTrue(Common.instance.oneMinuteAchieved);
		assertFalse(Common.instance.twoMinutesAchieved);

		// The board of the current mode; the licence check (its stand-in refuses) posts no score
		Common.instance.setScore(120);
		front.findViewById(R.id.miFrGPlusLB).performClick();
		IntentForResult board = next();
		assertEquals(i.ACTION_VIEW_LEADERBOARD, board.intent.getAction());
		assertEquals(text(R.string.gp_lb_n1), board.intent.getStringExtra(i.EXTRA_LEADERBOARD_ID));
		assertTrue(client().scores.isEmpty());
		// Mode 2 with three-card draw selects gp_lb_v3 instead of gp_lb_n1, so the board id
		// follows both mode and draw count.
		Common.instance.gameMode = 2;
		Common.instance.drawThreeCards = true;
		front.findViewById(R.id.miFrGPlusLB).performClick();
		assertEquals(text(R.string.gp_lb_v3), next().intent.getStringExtra(i.EXTRA_LEADERBOARD_ID));
		front.findViewById(R.id.miFrGPlusAch).performClick();
		assertEquals(g.ACTION_VIEW_ACHIEVEMENTS, next().intent.getAction());

		// Turned off in Options: back on the table, the player is signed out and told
		Common.instance.useGooglePlus = false;
		// Pausing and resuming through the shared controller runs the front screen's resume, where
		// the switched-off setting takes effect.
		TestSupport.controller.pause().resume();
		TestSupport.idle();
		assertFalse(front.isSignedIn());
		assertEquals(text(R.string.front_menu_GPlus_Out), ShadowToast.getTextOfLatestToast());
		// The sign-out starts no further activity.
		assertNull(next());
	}

	@Test
	public void winsUnlockTheStreakAndTimeAchievementsOnce() {
		addAccount();
		Deck.instance.pendingActions = 1;
		for (int k = 0; k < 9; k++)
			Scores.recordGameResult(false);
		// Nine wins in a row, so the next win is the tenth.
		assertEquals(9, Scores.getCurrentStreak());

		// The 10th win in a row, after 90 s of play
		Common.instance.timePlayedSoFar = 0;
		// pausedAt is set to now and the main looper clock then advanced 90 s, so the game took 90
		// s: within two minutes but not one, which is why gp_ach_2mins unlocks and gp_ach_1min
		// does not.
		front.pausedAt = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		Deck.instance.startWinAnimation();
		front.showWinningAnimation();
		assertTrue(client().achievements.contains(text(R.string.gp_ach_10wins)));
		assertTrue(client().achievements.contains(text(R.string.gp_ach_2mins)));
		assertFalse(client().achievements.contains(text(R.string.gp_ach_1min)));
		assertTrue(ShadowToast.showedToast(text(R.string.gPlus_NewAchievement)));
		// One achievement screen per newly unlocked achievement, two here; the second win below
		// starts only one.
		assertEquals(g.ACTION_VIEW_ACHIEVEMENTS, next().intent.getAction());
		assertEquals(g.ACTION_VIEW_ACHIEVEMENTS, next().intent.getAction());
		// The ten-win unlock is also recorded in the prefs as ach10wins.
		assertTrue(front.getSharedPreferences("prefs", 0).getBoolean("ach10wins", false));

		// The 11th, within a minute: only the 1-minute one is new
		client().achievements.clear();
		// Reset so the second win starts from the same deck state as the first.
		Deck.instance.gameWon = false;
		Common.instance.timePlayedSoFar = 0;
		front.pausedAt = SystemClock.uptimeMillis();
		// 30 s is under a minute, so gp_ach_1min is new; the two-minute and ten-win ones are
		// already held, which keeps the count at one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Deck.instance.startWinAnimation();
		front.showWinningAnimation();
		assertEquals(11, Scores.getCurrentStreak());
		assertEquals(1, client().achievements.size());
		assertTrue(client().achievements.contains(text(R.string.gp_ach_1min)));
		assertEquals(g.ACTION_VIEW_ACHIEVEMENTS, next().intent.getAction());
		assertNull(next());
	}

	@Test
	public void aNewGameSavesTheStatsAsASnapshotThatScoresLoads() throws Exception {
		addAccount();
		// AsyncTask work now runs inline on the calling thread, so the snapshot write completes
		// within the idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Common.instance.gameMode = 2;
		Deck.instance.pendingActions = 1;
		// Three wins in Vegas one-card mode, read back below as v1_w.
		for (int k = 0; k < 3; k++)
			Scores.recordGameResult(false);
		Common.instance.setScore(300);
		// A Vegas deal costs 52; the snapshot keeps the score before it
		front.startNewGame();
		TestSupport.idle();

		// Snapshots are keyed by Common.getUniqueId().
		Snapshot saved = client().snapshots.get(Common.getUniqueId());
		// The saved payload is parsed as JSON; _ks matches gameMode 2 and _d3c the one-card draw.
		JSONObject data = new JSONObject(new String(saved.c().d()));
		assertEquals(3, data.getInt("v1_w"));
		assertEquals(300, data.getInt("_sc"));
		assertEquals(2, data.getInt("_ks"));
		assertFalse(data.getBoolean("_d3c"));
		// Both carry 300, the score before the deal, not 300 - 52 = 248.
		assertTrue(saved.b().description.endsWith("(V1: $300)"));
		assertEquals(300, saved.b().progressValue);

		// Played on in another mode
		Common.instance.gameMode = 1;
		Common.instance.setScore(40);
		Scores.recordGameResult(false);
		front.findViewById(R.id.miFrScores).performClick();
		TestSupport.idle();
		// Scores is built from the intent the menu click started, as the system would create it.
		Scores scores = Robolectric.buildActivity(Scores.class, shadowOf(front).getNextStartedActivity()).setup().get();
		TestSupport.idle();

		// Load: the select screen; a snapshot that is gone fails
		scores.findViewById(R.id.bScLoadScore).performClick();
		IntentForResult select = shadowOf(scores).getNextStartedActivityForResult();
		assertEquals(q.ACTION_SELECT_SNAPSHOT, select.intent.getAction());
		assertEquals(9002, select.requestCode);
		// A snapshot never written to client().snapshots, so loading it fails and leaves score 40
		// and the lock off.
		Snapshot gone = new Snapshot("gone", null);
		shadowOf(scores).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra(q.EXTRA_SNAPSHOT_METADATA, gone.b()));
		TestSupport.idle();
		assertEquals(scores.getText(R.string.scores_Failed_Load).toString(), ShadowToast.getTextOfLatestToast());
		assertEquals(40, Common.instance.getScore());
		assertFalse(Scores.scoreLocked);

		// The saved one puts the stats and score back and locks the score
		scores.findViewById(R.id.bScLoadScore).performClick();
		select = shadowOf(scores).getNextStartedActivityForResult();
		// Loading the saved snapshot replaces the mode 1 score of 40 set after saving with the
		// saved 300 and mode 2.
		shadowOf(scores).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra(q.EXTRA_SNAPSHOT_METADATA, saved.b()));
		TestSupport.idle();
		assertEquals(scores.getText(R.string.scores_Score_loaded).toString(), ShadowToast.getTextOfLatestToast());
		assertEquals(300, Common.instance.getScore());
		assertEquals(2, Common.instance.gameMode);
		assertEquals(3, Scores.getCurrentStreak());
		assertTrue(Scores.scoreLocked);

		// Back on the table: a new game in the loaded mode, the loaded stats kept
		front.onResume();
		assertFalse(Scores.scoreLocked);
		assertEquals(3, Scores.stats.vegas1Wins);
		assertEquals(3, Scores.getCurrentStreak());
	}

	@Test
	public void theWinImageSharesTheWinAfterSigningIn() {
		// setUp left the add-account request unanswered, so this test runs signed out.
		Common.instance.setScore(650);
		Deck.instance.startWinAnimation();
		front.showWinningAnimation();
		TestSupport.idle();
		assertEquals(View.VISIBLE, front.gplusWinImage.getVisibility());

		// Not signed in: the share waits for the sign-in still asking for an account
		front.gplusWinImage.performClick();
		// The click starts nothing while signed out; the share is held until sign-in.
		assertNull(next());
		addAccount();
		// The first activity started after signing in is the held share.
		Intent share = next().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String message = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(message, message.startsWith(text(R.string.use_name) + "\n" + text(R.string.url_playstore)));
		// 650 is the score set above, and "1 card" follows from drawThreeCards being false.
		assertTrue(message, message.contains("Yay! I won with a score of 650 and dealing with 1 card"));

		// Signed in: it shares at once
		front.gplusWinImage.performClick();
		// Now signed in, the click alone starts the share.
		assertEquals(Intent.ACTION_SEND, next().intent.getAction());
	}
}
