/*
 * Drives Front and Common through their public entry points and checks the dialogs, toasts,
 * started intents and window flags that result. latest idles the main looper before taking the
 * newest AlertDialog, and press clicks a button and idles again. button reports a hidden button as
 * "", so assertButtons checks all three positions. setUp starts Front and consumes the sign-in's
 * activity, so that later reads of started activities see only what a test caused.
 */
package com.aldebex.sol3dtabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.aldebex.sol3dtabpro.database.GPlusHelper;
import com.aldebex.sol3dtabpro.game.Rules;
import com.aldebex.sol3dtabpro.images.Deck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Common's messages and dialogs, and Front's score box, menu and splash timers, from their entry points. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private Front front;

	@Before
	public void setUp() {
		front = TestSupport.startFront();
		// The sign-in's account screen, started at the start
		assertNotNull(shadowOf(front).getNextStartedActivity());
	}

	private static AlertDialog latest() {
		TestSupport.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		TestSupport.idle();
	}

	private String text(int id) {
		return front.getText(id).toString();
	}

	private static String button(AlertDialog dialog, int which) {
		View b = dialog.getButton(which);
		// A hidden button counts as an empty label, so an absent button is compared as "".
		return b.getVisibility() == View.VISIBLE ? dialog.getButton(which).getText().toString() : "";
	}

	private static void assertButtons(AlertDialog dialog, String first, String second, String third) {
		assertEquals(first, button(dialog, AlertDialog.BUTTON_POSITIVE));
		assertEquals(second, button(dialog, AlertDialog.BUTTON_NEGATIVE));
		assertEquals(third, button(dialog, AlertDialog.BUTTON_NEUTRAL));
	}

	@Test
	public void welcomeOnFirstRunClosesOnlyByItsButton() {
		AlertDialog welcome = latest();
		assertEquals(text(R.string.Welcome_to), shadowOf(welcome).getTitle());
		assertButtons(welcome, text(R.string.Close), "", "");
		// Not cancelable: back or an outside tap leave it open, and only Close ends it and clears
		// isFirstRun.
		assertFalse(shadowOf(welcome).isCancelable());
		assertTrue(Common.instance.isFirstRun);
		press(welcome, AlertDialog.BUTTON_POSITIVE);
		assertFalse(welcome.isShowing());
		assertFalse(Common.instance.isFirstRun);
	}

	@Test
	public void newGameAsksForTheSolutionWithYesSkipNo() {
		Common c = Common.instance;
		// Game mode 1 with a nonzero score makes New Game ask the solution question.
		c.gameMode = 1;
		c.setScore(40);
		front.findViewById(R.id.miFrNewGame).performClick();
		AlertDialog ask = latest();
		assertEquals(text(R.string.front_menu_Solution), shadowOf(ask).getTitle());
		assertButtons(ask, text(R.string.Yes), text(R.string.front_menu_Skip), text(R.string.No));
		// No: a new game, asked again next time
		press(ask, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, c.getScore());
		assertFalse(c.skipWinnableQuestion);

		c.setScore(40);
		front.findViewById(R.id.miFrNewGame).performClick();
		AlertDialog again = latest();
		// Skip: a new game, and no more asking
		press(again, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, c.getScore());
		assertTrue(c.skipWinnableQuestion);
		front.findViewById(R.id.miFrNewGame).performClick();
		// No new dialog appears (the latest is still the old one); a New Game toast shows instead.
		assertSame(again, latest());
		assertEquals(text(R.string.front_menu_New_Game), ShadowToast.getTextOfLatestToast());

		// Yes: the solution is shown, as the Solution menu item shows it
		c.skipWinnableQuestion = false;
		c.setScore(40);
		front.findViewById(R.id.miFrNewGame).performClick();
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Rules.solver.solutionShown);
		// The score stays 40, so Yes showed the solution without starting a new game.
		assertEquals(40, c.getScore());

		// Without winnable games the Solution item shows the plain dialog with Close only
		c.winnableGames = false;
		front.findViewById(R.id.miFrSolution).performClick();
		AlertDialog not = latest();
		assertEquals(text(R.string.front_menu_Solution_Not), shadowOf(not).getMessage().toString());
		assertButtons(not, text(R.string.Close), "", "");
	}

	@Test
	public void rateAfterTwentyMinutesOpensStoreOrMailOrNothing() {
		Common c = Common.instance;
		// 1,200,000 ms is twenty minutes, enough for a win to bring up the rate dialog.
		c.absoluteTime = 1200000L;
		Deck.instance.startWinAnimation();
		AlertDialog rate = latest();
		assertEquals("Your thoughts?", shadowOf(rate).getTitle());
		assertButtons(rate, "Rate", "Dismiss", "Contact");

		// The same dialog is pressed three times, and each button is checked by what it starts.
		press(rate, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(front).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(text(R.string.url_playstore)), store.getData());

		press(rate, AlertDialog.BUTTON_NEUTRAL);
		// Contact starts an intent that carries the mail intent in EXTRA_INTENT.
		Intent mail = shadowOf(front).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(text(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		press(rate, AlertDialog.BUTTON_NEGATIVE);
		// Dismiss starts nothing.
		assertNull(shadowOf(front).getNextStartedActivity());
	}

	@Test
	public void whatsNewFromOptionsRatesOnTheStore() {
		front.findViewById(R.id.miFrOptions).performClick();
		TestSupport.idle();
		Options options = Robolectric.buildActivity(Options.class, shadowOf(front).getNextStartedActivity()).setup().get();
		options.findViewById(R.id.ivOpWhatsNew).performClick();
		AlertDialog news = latest();
		// The title has the app version appended after a space.
		assertEquals(text(R.string.Whats_New) + " " + Common.instance.appVersion, shadowOf(news).getTitle());
		assertButtons(news, text(R.string.Rate_it), text(R.string.Close), "");
		press(news, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(options).getNextStartedActivity());
		press(news, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse(text(R.string.url_playstore)), shadowOf(options).getNextStartedActivity().getData());
	}

	@Test
	public void failedSignInAsksToRetryOrTurnsGooglePlayOff() {
		Common c = Common.instance;
		// The sign-in's account screen comes back cancelled
		front.onActivityResult(9001, Activity.RESULT_CANCELED, null);
		assertFalse(c.useGooglePlus);
		AlertDialog retry = latest();
		assertTrue(shadowOf(retry).getMessage().toString().startsWith(GPlusHelper.lastError));
		assertButtons(retry, text(R.string.Yes), text(R.string.No), "");

		press(retry, AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.useGooglePlus);
		assertEquals(android.provider.Settings.ACTION_ADD_ACCOUNT, shadowOf(front).getNextStartedActivity().getAction());

		// Cleared first so that the assertion below shows No sets it.
		c.settingsDirty = false;
		press(retry, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(c.useGooglePlus);
		assertTrue(c.settingsDirty);
	}

	@Test
	public void messagesAreToastsFromAnyThreadButNotOnAFinishingScreen() throws Exception {
		// Calls from a worker thread: the toasts appear only once the main looper is idled below.
		Thread worker = new Thread(() -> {
			Common.instance.showMessage("message", 1);
			Common.instance.showMessageResource(R.string.front_Undo);
			Common.instance.showShortPopup("popup");
		});
		worker.start();
		worker.join();
		// Counted after join but before idling, so exactly the three posted toasts are added.
		int before = ShadowToast.shownToastCount();
		TestSupport.idle();
		assertEquals(before + 3, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("message"));
		assertTrue(ShadowToast.showedToast(text(R.string.front_Undo)));
		Toast popup = ShadowToast.getLatestToast();
		assertEquals(Toast.LENGTH_SHORT, popup.getDuration());
		assertEquals(Gravity.CENTER, popup.getGravity());

		// Once Front is finishing, messages and popups show no toast.
		front.finish();
		Common.instance.showMessage("late", 1);
		Common.instance.showPopup("late", 1);
		TestSupport.idle();
		assertEquals(before + 3, ShadowToast.shownToastCount());
	}

	@Test
	public void scoreBoxShowsDollarsAndTheRunningTimeMenuAndSplashTimeOut() {
		Common c = Common.instance;
		assertNull(front.scoreText.getAnimation());
		c.gameMode = 2;
		c.timerEnabled = true;
		// Cleared before startNewGame.
		Front.pendingRunnable = null;
		front.startNewGame();
		// The Vegas stake is a change: the score pulses
		assertNotNull(front.scoreText.getAnimation());
		TestSupport.idle();
		assertEquals("$" + c.getScore(), front.scoreText.getText().toString());

		// With the timer on, three seconds later the label shows the elapsed seconds, "3".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("3", front.scoreLabel.getText().toString());
		c.timerEnabled = false;
		// With the timer off, an update puts the Score label back.
		front.scheduleUpdate(false);
		TestSupport.idle();
		assertEquals(text(R.string.front_Score), front.scoreLabel.getText().toString());

		// Showing the menu clears the fullscreen flag; hiding it sets the flag again after a
		// second.
		front.showMenu(true);
		assertEquals(0, front.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		front.showMenu(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue((front.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		front.showSplashScreen();
		assertTrue(front.splashDialog.isShowing());
		// The splash dismisses itself within 7.5 s and the field is cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
		assertNull(front.splashDialog);
	}
}
