/*
 * Checks the Scores screen: the stats grid of the four modes, the reset dialog, sharing the
 * current mode's summary, restoring a score from a server through a hidden long-press sequence,
 * stats edited outside the app, and pinch zoom. setStats fills the static Scores.stats and saves
 * it through Common with its hash, so later reads of the prefs go through the same check the app
 * uses. openScores opens the screen from the front menu, idles and gives it window focus before
 * tests read it.
 */
package com.aldebex.sol3dtabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Front front;
	private ActivityController<Scores> controller;

	@Before
	public void setUp() {
		// Static stats are replaced before the front screen starts so nothing carries over from
		// another test.
		Scores.stats = new SaveData();
		front = TestSupport.startFront();
		Common.instance.gameMode = 1;
		Common.instance.drawThreeCards = false;
	}

	/** Stats as games left them, saved with their hash as the app saves them. */
	private static void setStats() {
		SaveData s = Scores.stats;
		s.normal1Played = 10; s.normal1Wins = 4; s.normal1Hands = 620; s.normal1WinStreak = 3; s.normal1LoseStreak = -2; s.normal1BestTime = 95250;
		s.normal3Played = 8; s.normal3Wins = 2; s.normal3Hands = 410; s.normal3WinStreak = 1; s.normal3LoseStreak = -4;
		s.vegas1Played = 5; s.vegas1Wins = 1; s.vegas1MaxWin = 160; s.vegas1MaxLoss = -52; s.vegas1WinStreak = 1; s.vegas1LoseStreak = -3;
		s.vegas3Played = 4; s.vegas3Wins = 0; s.vegas3MaxLoss = -40; s.vegas3LoseStreak = -4;
		s.cardSet = 2;
		// vegas1Score appears as V1's current "$ 75", while setScore in mode 1 one-card gives N1's
		// current 300.
		Common.instance.vegas1Score = 75;
		Common.instance.setScore(300);
		// Marked dirty so saveSettings writes the stats out with their hash.
		Common.instance.settingsDirty = true;
		Common.instance.saveSettings();
	}

	/** Opens Scores from the front menu, as the app does, and lays it out. */
	private Scores openScores() {
		front.findViewById(R.id.miFrScores).performClick();
		Intent intent = shadowOf(front).getNextStartedActivity();
		assertEquals(Scores.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(Scores.class, intent).setup();
		TestSupport.idle();
		controller.windowFocusChanged(true);
		return controller.get();
	}

	private static String text(Scores scores, int id) {
		return ((TextView) scores.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStatsOfTheFourModesAndCloses() {
		setStats();
		front.findViewById(R.id.llFrScore).performLongClick();
		assertEquals(Scores.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
		Scores scores = openScores();
		assertEquals("10", text(scores, R.id.N1_played));
		// 4 wins of 10 games is 40%; below, 2 of 8 gives 25% and 0 of 4 gives 0%.
		assertEquals("40%", text(scores, R.id.N1_win_percent));
		assertEquals("620", text(scores, R.id.N1_highest));
		assertEquals("300", text(scores, R.id.N1_current));
		// The lose streak is stored as -2 and shown without its sign.
		assertEquals("2", text(scores, R.id.N1_lose_streak));
		assertEquals("2", text(scores, R.id.N1_current_streak));
		assertEquals(Common.formatTime(95250, true), text(scores, R.id.N1_best_time));
		assertEquals("25%", text(scores, R.id.N3_win_percent));
		assertEquals("$ 160", text(scores, R.id.V1_most_money_won));
		assertEquals("$ -52", text(scores, R.id.V1_most_money_lost));
		assertEquals("$ 75", text(scores, R.id.V1_current));
		assertEquals("0%", text(scores, R.id.V3_win_percent));
		assertEquals("4", text(scores, R.id.V3_lose_streak));
		// The current mode is highlighted, the others are not
		assertEquals(0xFF80B0FF, ((TextView) scores.findViewById(R.id.N1_played)).getCurrentTextColor());
		assertTrue(0xFF80B0FF != ((TextView) scores.findViewById(R.id.V1_played)).getCurrentTextColor());

		scores.findViewById(R.id.bScClose).performClick();
		assertTrue(scores.isFinishing());
	}

	@Test
	public void resetScoresAsksThenClearsEverythingAtOnce() {
		setStats();
		Scores scores = openScores();
		// Measured before the reset so the highlight's size can be compared after the stats are
		// shown again.
		float size = ((TextView) scores.findViewById(R.id.N1_played)).getTextSize();
		scores.findViewById(R.id.bScResetScores).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("0", text(scores, R.id.N1_played));
		assertEquals("0", text(scores, R.id.N3_highest));
		assertEquals("$ 0", text(scores, R.id.V1_most_money_lost));
		assertEquals("$ 0", text(scores, R.id.V1_current));
		// A best time of zero shows as an empty cell, not a formatted time.
		assertEquals("", text(scores, R.id.N1_best_time));
		assertEquals(0, Common.instance.getScore());
		// Showing the stats again keeps the highlight's size
		assertEquals(size, ((TextView) scores.findViewById(R.id.N1_played)).getTextSize(), 0.01f);
	}

	@Test
	public void shareSendsTheSummaryOfTheCurrentMode() {
		setStats();
		Scores scores = openScores();
		View share = scores.findViewById(R.id.ivScGPShareScore);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		String text = shadowOf(front).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The summary is for mode 1 with one card, the current mode, taken from the values
		// setStats saved.
		assertTrue(text, text.contains("Playing 1 card normal scoring: -\nGames played 10. \nGames won 4. "));
		assertTrue(text, text.contains("Highest score 620. \nCurrent score 300. "));

		// Without scoring there is nothing to share
		Common.instance.gameMode = 0;
		share.performClick();
		TestSupport.idle();
		for (Intent started; (started = shadowOf(front).getNextStartedActivity()) != null; )
			assertTrue(!Intent.ACTION_SEND.equals(started.getAction()));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(scores.getText(R.string.options_Scoring)));
	}

	private void repair(Scores scores, String code) {
		// Close must be long-pressed before Reset for the code dialog to open; Reset alone opens
		// nothing.
		scores.findViewById(R.id.bScClose).performLongClick();
		scores.findViewById(R.id.bScResetScores).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	@Test
	public void repairRestoresTheScoreFromTheServer() throws Exception {
		File served = folder.newFolder();
		File dir = new File(served, "android");
		dir.mkdir();
		// The code " ABC7 " typed below finds abc7.score, so the code is trimmed and lower-cased
		// before the file is fetched.
		Files.write(new File(dir, "abc7.score").toPath(), ("N1_played=30\nN1_won=12\nV3_played=6\nV3_most_money_lost=-90\n"
				+ "drawThreeCards=true\nkeepScore=2\nScore=18\nCurrent_streak=-3\nno_Ads=True\n").getBytes());
		// This reply starts with HTML, so its N1_played=99 must never be applied.
		Files.write(new File(dir, "page.score").toPath(), "<html><body>Moved</body></html>\nN1_played=99\n".getBytes());
		FileServer server = new FileServer(served, 0);
		// Points the restore at the local server; cleared in finally along with stopping the
		// server, so other tests are unaffected.
		System.setProperty("score.server", server.getUrl() + "android/");
		try {
			setStats();
			// Mode 2 with three cards makes V3 the current mode, so Score=18 becomes V3's current
			// score and vegas3Score.
			Common.instance.gameMode = 2;
			Common.instance.drawThreeCards = true;
			Scores scores = openScores();
			// A long press on Reset alone opens nothing
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			scores.findViewById(R.id.bScResetScores).performLongClick();
			assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

			repair(scores, " ABC7 ");
			assertEquals("Score restored", ShadowToast.getTextOfLatestToast());
			assertEquals("30", text(scores, R.id.N1_played));
			// 12 wins of 30 games is 40%.
			assertEquals("40%", text(scores, R.id.N1_win_percent));
			assertEquals("$ -90", text(scores, R.id.V3_most_money_lost));
			assertEquals("$ 18", text(scores, R.id.V3_current));
			assertEquals("-3", text(scores, R.id.V3_current_streak));
			assertEquals(18, Common.instance.vegas3Score);
			assertTrue(Common.instance.noAds);
			// Kept, with a hash that still holds when the settings are read again
			SharedPreferences prefs = Common.instance.getSharedPreferences("prefs", 0);
			assertEquals(30, prefs.getInt("N1_played", 0));
			// Reading the settings again keeps 30 only if the hash saved with the restored stats
			// still matches.
			Common.instance.loadSettings();
			assertEquals(30, Scores.stats.normal1Played);

			// A missing file and a code that makes no URL change nothing
			for (String code : new String[] { "nope", "ab c" }) {
				repair(scores, code);
				assertEquals(code, "It did not work...  :(", ShadowToast.getTextOfLatestToast());
				assertEquals(30, Scores.stats.normal1Played);
			}
			// An HTML reply ends the restore: nothing applied, no message after the long press's
			repair(scores, "page");
			assertEquals(".", ShadowToast.getTextOfLatestToast());
			assertEquals(30, Scores.stats.normal1Played);
		} finally {
			System.clearProperty("score.server");
			server.stop();
		}
	}

	@Test
	public void statsEditedOutsideTheAppAreFoundAndReset() {
		setStats();
		SharedPreferences prefs = Common.instance.getSharedPreferences("prefs", 0);
		// Saved stats read back untouched are kept
		Common.instance.loadSettings();
		// The front screen is started again after the reload, as on a fresh launch.
		front = TestSupport.startFront();
		assertEquals(4, Scores.stats.normal1Wins);

		// N1_won is changed without its hash, so the next load finds the mismatch and resets every
		// mode's stats, V1 included.
		prefs.edit().putInt("N1_won", 9).commit();
		Common.instance.loadSettings();
		front = TestSupport.startFront();
		Scores scores = openScores();
		assertEquals("0", text(scores, R.id.N1_played));
		assertEquals("0", text(scores, R.id.N1_won));
		assertEquals("0", text(scores, R.id.V1_played));

		// Stats no play gives (more wins than games) are reset as well
		Scores.stats.normal3Played = 1;
		Scores.stats.normal3Wins = 2;
		Scores.recordScore(10);
		assertEquals(0, Scores.stats.normal3Wins);
	}

	private static MotionEvent touch(int action, float... xy) {
		// xy holds x, y pairs, one pair per pointer; pointer ids run from 0 and every pointer is a
		// finger on a touchscreen.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void pinchZoomsTheTableThatFits() {
		Scores scores = openScores();
		View table = scores.findViewById(R.id.svScores);
		scores.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 40, 40));
		// The second finger goes down at pointer index 1, encoded in the action's index bits.
		scores.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 40, 140, 40));
		// The fingers start 100 apart (40 to 140) and move to 200 apart (40 to 240), so the scale
		// is 200 / 100 = 2, centred at the start midpoint (90, 40).
		scores.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 40, 240, 40));
		assertEquals(2f, table.getScaleX(), 0.01f);
		assertEquals(2f, table.getScaleY(), 0.01f);
		// The zoom centres between the fingers
		assertEquals(90f, table.getPivotX(), 0.01f);
		assertEquals(40f, table.getPivotY(), 0.01f);
		scores.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 40));
		// Lifting the finger returns touchMode to 0.
		assertEquals(0, scores.touchMode);
	}
}
