/*
 * Keeps the solitaire statistics for four scoring columns (normal or Vegas scoring, drawing one or
 * three cards) in the shared static `stats` object, and shows them in a table screen. The game
 * calls the static record methods to count results, high scores, best times and undos, and
 * saveStats and loadStats move the values to and from SharedPreferences. After each change,
 * verifyStats recomputes a check value through LicenseChecker into stats.playTime and
 * stats.unlockLevel. hasTamperedScores compares that value, and on a mismatch syncScoreState may
 * reset the scores or undo or restart the game. The activity fills the table and highlights the
 * active column. It can restore scores from a web server or a Google Play Games saved game, share
 * a text summary, and enable pinch zoom when the table fits on screen.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.aldebex.integrity.LicenseChecker;
import com.aldebex.sol3dtabpro.database.AppInfo;
import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.images.Deck;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Scores extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no score screen exists.
	 */
	public static Scores activeInstance;
	/**
	 * One instance for the life of the process; every static method here reads and changes its
	 * fields in place, and saveStats and loadStats persist them.
	 */
	public static SaveData stats = new SaveData();
	/**
	 * While true, recordGameResult and clearStreak leave the statistics untouched; nothing in this
	 * class assigns it.
	 */
	public static boolean scoreLocked = false;
	
	private Button resetButton;
	private Button loadButton;
	private Button closeButton;
	private ScrollView scrollView;
	boolean repairArmed = false;
	/**
	 * Click and long-click handling lives in separate listener classes, each given this activity.
	 */
	private View.OnClickListener clickListener = new ScoresClickListener(this);
	private View.OnLongClickListener longClickListener = new ScoresLongClickListener(this);
    /**
     * Created on the first showProgress call and reused after that, so only one dialog exists per
     * activity.
     */
    private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before refreshStatViews and every findViewById call below, because those look
		// up views in this layout.
		setContentView(R.layout.scores);
		
		// Also set in onResume, so shared code that uses Common.currentActivity targets this
		// screen again after it returns to the front.
		Common.currentActivity = this;
		activeInstance = this;
		if (Common.reverseLandscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		// Show the stored scores
		refreshStatViews();
		
		// findButton is given the click listener; the long-click listener is attached separately
		// on the next line.
		resetButton = Common.instance.findButton(R.id.bScResetScores, clickListener);
		resetButton.setOnLongClickListener(longClickListener);
		
		loadButton = (Button)findViewById(R.id.bScLoadScore);
		loadButton.setOnClickListener(clickListener);
	    // The load button opens the Google Play saved-games picker, so it is removed from the
	    // layout when that feature is off.
	    if (!Common.instance.useGooglePlus)
	    	loadButton.setVisibility(View.GONE);
	    
	    findViewById(R.id.ivScGPShareScore).setOnClickListener(clickListener);
	    // showScoreSummary builds its text with English literal labels, and the share icon is
	    // shown only when Common.isEnglish() is true.
	    if (!Common.isEnglish()) {
			findViewById(R.id.ivScGPShareScore).setVisibility(View.GONE);
	    }

	    closeButton = Common.instance.findButton(R.id.bScClose, clickListener);
		closeButton.setOnLongClickListener(longClickListener);
		
		// Kept in a field because onWindowFocusChanged and setPivotAndScale both use it after
		// onCreate.
		scrollView = (ScrollView)findViewById(R.id.svScores);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Heights are known only after layout, so the fit check runs here rather than in onCreate.
		// Example: scroll view 600 px high with 10 px top and bottom padding and a 560 px table
		// gives 600 >= 580, so the pinch-zoom toucher is enabled. This runs on every focus change;
		// attaching the same listener again replaces the earlier one.
		View tableLayout = findViewById(R.id.tlScores);

		int tlHeight = tableLayout.getHeight();
		
		boolean fullyVisible = scrollView.getHeight() >= tlHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
		if (fullyVisible) {
			View toucher = findViewById(R.id.rlScoresToucher);
			toucher.setOnTouchListener(touchListener);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Common.currentActivity = this;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so static code does not reach a destroyed activity through activeInstance.
		activeInstance = null;
	}

	/**
	 * Shows a text field for a code; Apply passes the field to ScoresNameDialogListener and Cancel
	 * goes to ScoresDialogListener.
	 */
	final void showRepairDialog()
	{
		final EditText input = new EditText(this);
		input.setHint("Enter code here");
        new AlertDialog.Builder(this)
        .setTitle("Repair score: -")
        .setView(input)
        .setPositiveButton("Apply", new ScoresNameDialogListener(this, input))
        .setNegativeButton("Cancel", new ScoresDialogListener(this))
        .show();
	}
	
	/**
	 * Restores statistics and settings from a plain-text file of key=value lines fetched over
	 * HTTP. Known keys overwrite the matching field and unknown keys are ignored. On success, the
	 * check value is recomputed from the restored numbers, the table is refreshed, the outcome is
	 * reported and settings are saved. A line starting with '<' returns at once: values applied
	 * before it stay, but nothing is rehashed or saved. Any exception, including a non-numeric
	 * value, shows the failure popup and also skips the rehash and the save.
	 */
	void loadScoreFromServer(String customerId)
	{
		InputStream inputStream;
		BufferedReader bufferedReader;
		String line, lowValue;
		String[] parts;
		boolean toastDraw;
		int keep, oldKeep, score;
		
		// Lowercasing and trimming make " ABC " and "abc" fetch the same file; an empty id returns
		// with no message.
		customerId = customerId.toLowerCase(Locale.US).trim();
		if ("".equals(customerId))
			return;
		
		// The base address can be replaced through the "score.server" system property; the id plus
		// ".score" is appended, so the id "abc" fetches ".../abc.score".
		String urlString = System.getProperty("score.server", "https://www.score-backup.example/android/") + customerId + ".score";
		try {
			URL myURL = new URL(urlString);
			URLConnection ucon = myURL.openConnection();
			// Relaxes the thread policy for the current thread before getInputStream, which is
			// where the connection is actually opened.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
            inputStream = ucon.getInputStream();
            // 8192 is the reader's buffer size in characters.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8192);

            // Both start at 0, so the Vegas branch after the loop runs only when a keepScore line
            // with the value 2 was read.
            keep = 0;
            score = 0;

            while ((line = bufferedReader.readLine()) != null) {
            	// An HTML response ends the restore without applying anything further
            	if (line.length() > 0 && line.charAt(0) == '<')
            		return;
				
				// "N1_played=12" splits into two parts and is applied. "N1_played=" splits into
				// one part and "a=b=c" into three, so both are skipped.
				parts = line.split("=");
				if (parts[0] == null || parts.length != 2)
					continue;
				
				// Each key is tested against every branch below. Keys are distinct, so at most one
				// assignment happens per line. Integer.parseInt rejects values with spaces or
				// letters, and the resulting exception ends the whole restore in the catch block.
				if (parts[0].equals("N1_played")) stats.normal1Played = Integer.parseInt(parts[1]);
				if (parts[0].equals("N1_won")) stats.normal1Wins = Integer.parseInt(parts[1]);
				if (parts[0].equals("N1_highest")) stats.normal1Hands = Integer.parseInt(parts[1]);
				if (parts[0].equals("N1_win_streak")) stats.normal1WinStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("N1_lose_streak")) stats.normal1LoseStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("N1_best_time")) stats.normal1BestTime = Long.parseLong(parts[1]);
				if (parts[0].equals("N3_played")) stats.normal3Played = Integer.parseInt(parts[1]);
				if (parts[0].equals("N3_won")) stats.normal3Wins = Integer.parseInt(parts[1]);
				if (parts[0].equals("N3_highest")) stats.normal3Hands = Integer.parseInt(parts[1]);
				if (parts[0].equals("N3_win_streak")) stats.normal3WinStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("N3_lose_streak")) stats.normal3LoseStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("N3_best_time")) stats.normal3BestTime = Long.parseLong(parts[1]);
				if (parts[0].equals("V1_played")) stats.vegas1Played = Integer.parseInt(parts[1]);
				if (parts[0].equals("V1_won")) stats.vegas1Wins = Integer.parseInt(parts[1]);
				if (parts[0].equals("V1_most_money_won")) stats.vegas1MaxWin = Integer.parseInt(parts[1]);
				if (parts[0].equals("V1_most_money_lost")) stats.vegas1MaxLoss = Integer.parseInt(parts[1]);
				if (parts[0].equals("V1_win_streak")) stats.vegas1WinStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("V1_lose_streak")) stats.vegas1LoseStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("V1_best_time")) stats.vegas1BestTime = Long.parseLong(parts[1]);
				if (parts[0].equals("V3_played")) stats.vegas3Played = Integer.parseInt(parts[1]);
				if (parts[0].equals("V3_won")) stats.vegas3Wins = Integer.parseInt(parts[1]);
				if (parts[0].equals("V3_most_money_won")) stats.vegas3MaxWin = Integer.parseInt(parts[1]);
				if (parts[0].equals("V3_most_money_lost")) stats.vegas3MaxLoss = Integer.parseInt(parts[1]);
				if (parts[0].equals("V3_win_streak")) stats.vegas3WinStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("V3_lose_streak")) stats.vegas3LoseStreak = Integer.parseInt(parts[1]);
				if (parts[0].equals("V3_best_time")) stats.vegas3BestTime = Long.parseLong(parts[1]);
				
				// Only "true" or "false" (in any case, with spaces trimmed) change the draw mode;
				// any other value keeps the current one.
				if (parts[0].equals("drawThreeCards")) {
					lowValue = parts[1].toLowerCase(Locale.US).trim();
					toastDraw = Common.instance.drawThreeCards;
					if ("true".equals(lowValue)) Common.instance.drawThreeCards = true;
					if ("false".equals(lowValue)) Common.instance.drawThreeCards = false;
					// OR-ing keeps an earlier pending refresh and adds one only when the draw mode
					// actually changed.
					Common.instance.refreshPending = Common.instance.refreshPending | (Common.instance.drawThreeCards != toastDraw);
				}
				
				// The value goes straight into gameMode. Elsewhere, 0 means no scoring, 1 means
				// normal and 2 means Vegas.
				if (parts[0].equals("keepScore")) {
					oldKeep = Common.instance.gameMode;
					keep = Integer.parseInt(parts[1]);
					Common.instance.gameMode = keep;
					Common.instance.refreshPending = Common.instance.refreshPending | (Common.instance.gameMode != oldKeep);
				}
				
				// Applied at once through setScore; if the file has several Score lines, the last
				// one wins.
				if (parts[0].equals("Score")) {
					score = Integer.parseInt(parts[1]);
					Common.instance.setScore(score);
				}
				
				// The current streak is held in stats.cardSet, under the same key that saveStats
				// and loadStats use.
				if (parts[0].equals("Current_streak")) stats.cardSet = Integer.parseInt(parts[1]);
				
				// Not displaying a message for this one.
				if (parts[0].equals("no_Ads")) {
					// The comparison is case-sensitive, so only the exact text "True" turns ads
					// off; "true" turns them on.
					Common.instance.noAds = "True".equals(parts[1]);
					Common.instance.settingsDirty = true;
				}
			}
			
			// Vegas scoring: keep the restored score for the current draw mode
			if (keep == 2) {
			    // drawThreeCards is read after the loop, so a drawThreeCards line counts wherever
			    // it appears in the file. Example: keepScore=2, Score=150 and drawThreeCards=true
			    // store 150 in vegas3Score.
			    if (Common.instance.drawThreeCards)
			    	Common.instance.vegas3Score = score;
			    else
			    	Common.instance.vegas1Score = score;
			    Common.instance.settingsDirty = true;
			}

        } catch (Exception e) {
        	// Reached for network errors, an error status from getInputStream, a malformed URL or
        	// a bad number; fields set before the failure keep their new values.
        	e.printStackTrace();
        	Common.instance.showShortPopup("It did not work...  :(");
        	return;
        }
		
		// Rehashing makes the restored values the new baseline, so later checks compare against
		// them rather than against the pre-restore stats.
		stats.playTime = computeStatsHash();
		stats.unlockLevel = LicenseChecker.deriveCheck(stats.playTime);

		LicenseChecker.repairMigration = true;
		LicenseChecker.applyRepair();

		// Refreshed before the tamper check, so the table shows the restored numbers whichever
		// popup follows.
		refreshStatViews();
		if (hasTamperedScores()) {
			// A failed check is reported with "__failed" appended to the id, so both outcomes
			// reach AppInfo under the same customer id.
			AppInfo.reportRestore(customerId + "__failed");
			Common.instance.showShortPopup("It did not work...  :(");
		} else {
			AppInfo.reportRestore(customerId);
			Common.instance.showShortPopup("Score restored");
		}
		// Settings are saved whether or not the check passed.
		Common.instance.settingsDirty = true;
		Common.instance.saveSettings();

	}
	
	/**
	 * -1 returns an empty string, which drops the line. Otherwise ("\nGames won", 7) gives
	 * "\nGames won 7. ".
	 */
	private String formatScoreLine(String name, int count)
	{
		if (count == -1)
			return "";
		return name + " " + count + ". ";
	}

	/**
	 * Builds a text summary of only the active scoring column, headed by the app name and store
	 * link from resources, and passes it to Front.current.shareText.
	 */
	final void showScoreSummary() {
		// No scoring selected
		if (Common.instance.gameMode == 0) {
			// The "no scoring" message is put together from three resource strings instead of a
			// single one.
			Common.instance.showShortPopup(getText(R.string.front_menu_Options).toString() + " " + getText(R.string.options_Scoring).toString() + getText(R.string.options_None).toString());
			return;
		}
		
		// Means corrupted scores
		if (Scores.hasTamperedScores())
			return;
		
		// Prepare string to display
		String summary = getText(R.string.use_name).toString() + "\n";
		// The blank line separates the header from the statistics block.
		summary += getText(R.string.url_playstore).toString() + "\n\n";
		
		if (Common.instance.gameMode == 1) {
			if (Common.instance.drawThreeCards) {
				summary += "Playing 3 cards normal scoring: -";
				summary += formatScoreLine("\nGames played", stats.normal3Played);
				summary += formatScoreLine("\nGames won", stats.normal3Wins);
				// A best time of 0 means none has been recorded (recordBestTime treats 0 as
				// unset), so the line is left out.
				if (stats.normal3BestTime > 0)
					summary += "\nBest time " + Common.formatTime(stats.normal3BestTime, true) + ".";
				summary += formatScoreLine("\nLongest winning streak", stats.normal3WinStreak);
				// Lose streaks are stored as zero or negative numbers, so negating them prints a
				// positive count.
				summary += formatScoreLine("\nLongest losing streak", -stats.normal3LoseStreak);
				summary += formatScoreLine("\nCurrent streak", stats.cardSet);
				summary += formatScoreLine("\nHighest score", stats.normal3Hands);
			} else {
				summary += "Playing 1 card normal scoring: -";
				summary += formatScoreLine("\nGames played", stats.normal1Played);
				summary += formatScoreLine("\nGames won", stats.normal1Wins);
				if (stats.normal1BestTime > 0)
					summary += "\nBest time " + Common.formatTime(stats.normal1BestTime, true) + ".";
				summary += formatScoreLine("\nLongest winning streak", stats.normal1WinStreak);
				summary += formatScoreLine("\nLongest losing streak", -stats.normal1LoseStreak);
				summary += formatScoreLine("\nCurrent streak", stats.cardSet);
				summary += formatScoreLine("\nHighest score", stats.normal1Hands);
			}
		}
		
		if (Common.instance.gameMode == 2) {
			if (Common.instance.drawThreeCards) {
				summary += "Playing 3 cards Vegas scoring: -";
				summary += formatScoreLine("\nGames played", stats.vegas3Played);
				summary += formatScoreLine("\nGames won", stats.vegas3Wins);
				if (stats.vegas3BestTime > 0)
					summary += "\nBest time " + Common.formatTime(stats.vegas3BestTime, true) + ".";
				summary += formatScoreLine("\nLongest winning streak", stats.vegas3WinStreak);
				summary += formatScoreLine("\nLongest losing streak", -stats.vegas3LoseStreak);
				summary += formatScoreLine("\nCurrent streak", stats.cardSet);
				summary += formatScoreLine("\nMost money won", stats.vegas3MaxWin);
				summary += formatScoreLine("\nMost money lost", stats.vegas3MaxLoss);
			} else {
				summary += "Playing 1 card Vegas scoring: -";
				summary += formatScoreLine("\nGames played", stats.vegas1Played);
				summary += formatScoreLine("\nGames won", stats.vegas1Wins);
				if (stats.vegas1BestTime > 0)
					summary += "\nBest time " + Common.formatTime(stats.vegas1BestTime, true) + ".";
				summary += formatScoreLine("\nLongest winning streak", stats.vegas1WinStreak);
				summary += formatScoreLine("\nLongest losing streak", -stats.vegas1LoseStreak);
				summary += formatScoreLine("\nCurrent streak", stats.cardSet);
				summary += formatScoreLine("\nMost money won", stats.vegas1MaxWin);
				summary += formatScoreLine("\nMost money lost", stats.vegas1MaxLoss);
			}
		}
		// The current score is added for both normal and Vegas scoring, after the column block.
		summary += formatScoreLine("\nCurrent score", Common.instance.getScore());
		Front.current.shareText(summary);
	}
	
	private void setTextById(int id, String value)
	{
		// The id must name a TextView in the scores layout; the cast fails for any other view
		// type.
		TextView view = (TextView) findViewById(id);
		view.setText(value);
	}

	private void setIntText(int id, int number)
	{
		setTextById(id, Integer.toString(number));
	}

	private void setPercentText(int id, int percentage)
	{
		// Appends the percent sign to the whole number, so 77 shows as "77%".
		setTextById(id, Integer.toString(percentage) + "%");
	}

	private void setMoneyText(int id, int cash)
	{
		// Vegas amounts are shown with a "$ " prefix, for example "$ -52" for a loss.
		setTextById(id, "$ " + Integer.toString(cash));
	}

	/**
	 * Marks a cell as part of the active column with a colour and a 1.25x larger text size.
	 */
	private void styleStatView(int id)
	{
		TextView view = (TextView)findViewById(id);
		// The colour check makes repeated calls harmless. refreshStatViews runs again after a
		// server restore, and without this check the text would grow each time (20 px, then 25,
		// then 31.25).
		if (view.getCurrentTextColor() == 0xFF80B0FF)
			return;
		view.setTextColor(0xFF80B0FF);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * 1.25f);
	}
	
	/**
	 * Fills all four columns from stats. The current score and streak go only into the active
	 * column; inactive normal columns keep the layout's text, and inactive Vegas columns show
	 * their stored per-draw Vegas score. Win percentage uses integer division: 7 wins in 9 games
	 * gives 700 / 9 = 77. Zero games played shows 0 and avoids dividing by zero.
	 */
	final void refreshStatViews() {
		setIntText(R.id.N1_played, stats.normal1Played);
		setIntText(R.id.N1_won, stats.normal1Wins);
		setPercentText(R.id.N1_win_percent, (stats.normal1Played != 0) ? stats.normal1Wins*100/stats.normal1Played : 0);
		setIntText(R.id.N1_highest, stats.normal1Hands);

		if (!Common.instance.drawThreeCards && Common.instance.gameMode == 1)
			setIntText(R.id.N1_current, Common.instance.getScore());
		setIntText(R.id.N1_win_streak, stats.normal1WinStreak);
		// Negated because lose streaks are stored as zero or negative numbers.
		setIntText(R.id.N1_lose_streak, -stats.normal1LoseStreak);
		if (!Common.instance.drawThreeCards && Common.instance.gameMode == 1)
			setIntText(R.id.N1_current_streak, stats.cardSet);
		// formatTime receives the raw stored time, including 0 when no best time exists.
		setTextById(R.id.N1_best_time, Common.formatTime(stats.normal1BestTime, true));

		setIntText(R.id.N3_played, stats.normal3Played);
		setIntText(R.id.N3_won, stats.normal3Wins);
		setPercentText(R.id.N3_win_percent, (stats.normal3Played != 0) ? stats.normal3Wins*100/stats.normal3Played : 0);
		setIntText(R.id.N3_highest, stats.normal3Hands);

		if (Common.instance.drawThreeCards && Common.instance.gameMode == 1)
			setIntText(R.id.N3_current, Common.instance.getScore());
		setIntText(R.id.N3_win_streak, stats.normal3WinStreak);
		setIntText(R.id.N3_lose_streak, -stats.normal3LoseStreak);
		if (Common.instance.drawThreeCards && Common.instance.gameMode == 1)
			setIntText(R.id.N3_current_streak, stats.cardSet);
		setTextById(R.id.N3_best_time, Common.formatTime(stats.normal3BestTime, true));

		setIntText(R.id.V1_played, stats.vegas1Played);
		setIntText(R.id.V1_won, stats.vegas1Wins);
		setPercentText(R.id.V1_win_percent, (stats.vegas1Played != 0) ? stats.vegas1Wins*100/stats.vegas1Played : 0);
		setMoneyText(R.id.V1_most_money_won, stats.vegas1MaxWin);
		setMoneyText(R.id.V1_most_money_lost, stats.vegas1MaxLoss);

		// Outside an active Vegas one-card game, the last stored one-card Vegas score is shown
		// instead of the live score.
		if (!Common.instance.drawThreeCards && Common.instance.gameMode == 2)
			setMoneyText(R.id.V1_current, Common.instance.getScore());
		else
			setMoneyText(R.id.V1_current, Common.instance.vegas1Score);
		setIntText(R.id.V1_win_streak, stats.vegas1WinStreak);
		setIntText(R.id.V1_lose_streak, -stats.vegas1LoseStreak);
		if (!Common.instance.drawThreeCards && Common.instance.gameMode == 2)
			setIntText(R.id.V1_current_streak, stats.cardSet);
		setTextById(R.id.V1_best_time, Common.formatTime(stats.vegas1BestTime, true));

		setIntText(R.id.V3_played, stats.vegas3Played);
		setIntText(R.id.V3_won, stats.vegas3Wins);
		setPercentText(R.id.V3_win_percent, (stats.vegas3Played != 0) ? stats.vegas3Wins*100/stats.vegas3Played : 0);
		setMoneyText(R.id.V3_most_money_won, stats.vegas3MaxWin);
		setMoneyText(R.id.V3_most_money_lost, stats.vegas3MaxLoss);

		// Same rule as the one-card column, using vegas3Score.
		if (Common.instance.drawThreeCards && Common.instance.gameMode == 2)
			setMoneyText(R.id.V3_current, Common.instance.getScore());
		else
			setMoneyText(R.id.V3_current, Common.instance.vegas3Score);
		setIntText(R.id.V3_win_streak, stats.vegas3WinStreak);
		setIntText(R.id.V3_lose_streak, -stats.vegas3LoseStreak);
		if (Common.instance.drawThreeCards && Common.instance.gameMode == 2)
			setIntText(R.id.V3_current_streak, stats.cardSet);
		setTextById(R.id.V3_best_time, Common.formatTime(stats.vegas3BestTime, true));
		
		// Highlight the current scoring mode
		if (Common.instance.gameMode == 1 && !Common.instance.drawThreeCards) {
			styleStatView(R.id.N1_played);
			styleStatView(R.id.N1_won);
			styleStatView(R.id.N1_win_percent);
			styleStatView(R.id.N1_highest);
			styleStatView(R.id.N1_current);
			styleStatView(R.id.N1_win_streak);
			styleStatView(R.id.N1_lose_streak);
			styleStatView(R.id.N1_current_streak);
			styleStatView(R.id.N1_best_time);
		}

		if (Common.instance.gameMode == 1 && Common.instance.drawThreeCards) {
			styleStatView(R.id.N3_played);
			styleStatView(R.id.N3_won);
			styleStatView(R.id.N3_win_percent);
			styleStatView(R.id.N3_highest);
			styleStatView(R.id.N3_current);
			styleStatView(R.id.N3_win_streak);
			styleStatView(R.id.N3_lose_streak);
			styleStatView(R.id.N3_current_streak);
			styleStatView(R.id.N3_best_time);
		}

		if (Common.instance.gameMode == 2 && !Common.instance.drawThreeCards) {
			styleStatView(R.id.V1_played);
			styleStatView(R.id.V1_won);
			styleStatView(R.id.V1_win_percent);
			styleStatView(R.id.V1_most_money_won);
			styleStatView(R.id.V1_most_money_lost);
			styleStatView(R.id.V1_current);
			styleStatView(R.id.V1_win_streak);
			styleStatView(R.id.V1_lose_streak);
			styleStatView(R.id.V1_current_streak);
			styleStatView(R.id.V1_best_time);
		}

		if (Common.instance.gameMode == 2 && Common.instance.drawThreeCards) {
			styleStatView(R.id.V3_played);
			styleStatView(R.id.V3_won);
			styleStatView(R.id.V3_win_percent);
			styleStatView(R.id.V3_most_money_won);
			styleStatView(R.id.V3_most_money_lost);
			styleStatView(R.id.V3_current);
			styleStatView(R.id.V3_win_streak);
			styleStatView(R.id.V3_lose_streak);
			styleStatView(R.id.V3_current_streak);
			styleStatView(R.id.V3_best_time);
		}
	}

	/**
	 * Writes every counter under the same keys that loadStats and loadScoreFromServer read. The
	 * order matters: verifyStats recomputes the check value from the counters just written, so
	 * Player_time and Undo_limit, written last, match them. setSaved(true) follows verifyStats
	 * because verifyStats calls setSaved(false) when no tampering is found.
	 */
	public static void saveStats(SharedPreferences.Editor editor) {
		editor.putInt("N1_played", stats.normal1Played);
		editor.putInt("N1_won", stats.normal1Wins);
		editor.putInt("N1_highest", stats.normal1Hands);
		editor.putInt("N1_win_streak", stats.normal1WinStreak);
		editor.putInt("N1_lose_streak", stats.normal1LoseStreak);
		editor.putLong("N1_best_time", stats.normal1BestTime);
		
		editor.putInt("N3_played", stats.normal3Played);
		editor.putInt("N3_won", stats.normal3Wins);
		editor.putInt("N3_highest", stats.normal3Hands);
		editor.putInt("N3_win_streak", stats.normal3WinStreak);
		editor.putInt("N3_lose_streak", stats.normal3LoseStreak);
		editor.putLong("N3_best_time", stats.normal3BestTime);
		
		editor.putInt("V1_played", stats.vegas1Played);
		editor.putInt("V1_won", stats.vegas1Wins);
		editor.putInt("V1_most_money_won", stats.vegas1MaxWin);
		editor.putInt("V1_most_money_lost", stats.vegas1MaxLoss);
		editor.putInt("V1_win_streak", stats.vegas1WinStreak);
		editor.putInt("V1_lose_streak", stats.vegas1LoseStreak);
		editor.putLong("V1_best_time", stats.vegas1BestTime);

		editor.putInt("V3_played", stats.vegas3Played);
		editor.putInt("V3_won", stats.vegas3Wins);
		editor.putInt("V3_most_money_won", stats.vegas3MaxWin);
		editor.putInt("V3_most_money_lost", stats.vegas3MaxLoss);
		editor.putInt("V3_win_streak", stats.vegas3WinStreak);
		editor.putInt("V3_lose_streak", stats.vegas3LoseStreak);
		editor.putLong("V3_best_time", stats.vegas3BestTime);
		
		editor.putInt("Current_streak", stats.cardSet);
		
		verifyStats();
		LicenseChecker.setSaved(true);
		
		editor.putInt("Player_time", stats.playTime);
		editor.putInt("Undo_limit", stats.unlockLevel);
	}

	private static int computeStatsHash()
	{
		// Hashes the 22 played, won, high-score, money and streak counters, plus the current score
		// and Common.instance. Best times and the current streak (cardSet) are not passed, so
		// changing them alone leaves the value unchanged.
		return LicenseChecker.hashStats(
				stats.normal1Played,
				stats.normal1Wins,
				stats.normal1Hands,
				stats.normal1WinStreak,
				stats.normal1LoseStreak,
				stats.normal3Played,
				stats.normal3Wins,
				stats.normal3Hands,
				stats.normal3WinStreak,
				stats.normal3LoseStreak,
				stats.vegas1Played,
				stats.vegas1Wins,
				stats.vegas1MaxWin,
				stats.vegas1MaxLoss,
				stats.vegas1WinStreak,
				stats.vegas1LoseStreak,
				stats.vegas3Played,
				stats.vegas3Wins,
				stats.vegas3MaxWin,
				stats.vegas3MaxLoss,
				stats.vegas3WinStreak,
				stats.vegas3LoseStreak,
				Common.instance.getScore(),
				Common.instance
			);
	}
	
	// Reacts to a detected fault by resetting the scores and/or undoing or restarting the game
	private static void syncScoreState() {
        // With no deck there is nothing to undo or restart, and the method returns before even the
        // score reset.
        if (Deck.instance == null)
        	return;

        if (LicenseChecker.shouldResetScores()) {
    		// LicenseChecker decides whether a detected fault clears the statistics; resetStats
    		// also rehashes the zeroed values.
    		resetStats();
    	}

		if (LicenseChecker.shouldRestartGame()) {
			// A full undo is preferred when history exists; otherwise Front.current starts a fresh
			// game.
			if (Deck.instance.canUndo())
				Deck.instance.doFullUndo(true);
			else
				Front.current.startNewGame();
		}
	}
	
	// Recomputes the stats hash; returns true when tampering was detected
	private static boolean verifyStats() {
		// The value is recomputed and stored before any check, so stats.playTime and
		// stats.unlockLevel are updated even on the early return below.
		stats.playTime = computeStatsHash();
		stats.unlockLevel = LicenseChecker.deriveCheck(stats.playTime);

		// Reads Deck.instance directly, so a deck must exist. A non-zero historyState skips the
		// check and reports no tampering.
		if (Deck.instance.historyState != 0)
			return false;
        // On a fault, code 1 is reported and syncScoreState may reset or undo. Callers such as
        // recordScore use the true result to stop before changing anything.
        boolean should = LicenseChecker.isTampered(stats.playTime);

        if (should) {
            AppInfo.reportFault(1);
            syncScoreState();
            return true;
        } else {
        	LicenseChecker.setSaved(false);
        	return false;
        }
	}
	
	/**
	 * Returns true when the stored check value no longer matches the statistics, or when
	 * LicenseChecker reports a compromise or a fault. Side effects: it may report faults, reset
	 * scores, undo or restart the game, and turn off Google Play use.
	 */
	public static boolean hasTamperedScores() {
		boolean should = false;
		// A compromise disables Google Play for this session and marks the result true, but the
		// checks below still run.
		if (LicenseChecker.compromised) {
			Common.instance.useGooglePlus = false;
			should = true;
			Logger.info("Scores", "getFields() _z");
		}
		int historyState;
		try {
			// A missing deck throws here, and the catch returns true, so calling this before a
			// deck exists always reports tampering; loadStats guards against that.
			historyState = Deck.instance.historyState;
		} catch (Exception | Error e) {
			return true;
		}
			
		// During a non-zero history state or a multiplayer game, only the compromise result
		// counts.
		if (historyState != 0) return should;
		
		if (Common.multiPlayer) return should;
		
		if (computeStatsHash() == 0) {
			// A freshly computed value of 0 skips the comparison; verifyStats runs instead and its
			// result is not used here.
			verifyStats();
		} else {
			// Compares the stored value, a fresh value and the stored unlockLevel; a mismatch
			// reports code 2 and may reset or undo.
			if (LicenseChecker.hashMismatch(stats.playTime, computeStatsHash(), stats.unlockLevel))
			{
				AppInfo.reportFault(2);
				syncScoreState();
				should = true;
				Logger.info("Scores", "getFields() 2 " + LicenseChecker.faultCode());
			}
	
			if (LicenseChecker.hasFault()) {
				// These two fault codes are reported again as code 7 in addition to being logged.
				if ("_20".equals(LicenseChecker.faultCode()) || "_22".equals(LicenseChecker.faultCode()))
					AppInfo.reportFault(7);
				Logger.info("Scores", "getFields() 7 " + LicenseChecker.faultCode());
				should = true;
			}
		}

		return should;
	}
	
	/**
	 * Each read defaults to the field's current value, so a missing key leaves that field
	 * unchanged. The stored check value is read last, after the upgrade steps.
	 */
	public static void loadStats(SharedPreferences settings) {

		stats.normal1Played = settings.getInt("N1_played", stats.normal1Played);
		stats.normal1Wins = settings.getInt("N1_won", stats.normal1Wins);
		stats.normal1Hands = settings.getInt("N1_highest", stats.normal1Hands);
		stats.normal1WinStreak = settings.getInt("N1_win_streak", stats.normal1WinStreak);
		stats.normal1LoseStreak = settings.getInt("N1_lose_streak", stats.normal1LoseStreak);
		stats.normal1BestTime = settings.getLong("N1_best_time", stats.normal1BestTime);

		stats.normal3Played = settings.getInt("N3_played", stats.normal3Played);
		stats.normal3Wins = settings.getInt("N3_won", stats.normal3Wins);
		stats.normal3Hands = settings.getInt("N3_highest", stats.normal3Hands);
		stats.normal3WinStreak = settings.getInt("N3_win_streak", stats.normal3WinStreak);
		stats.normal3LoseStreak = settings.getInt("N3_lose_streak", stats.normal3LoseStreak);
		stats.normal3BestTime = settings.getLong("N3_best_time", stats.normal3BestTime);

		stats.vegas1Played = settings.getInt("V1_played", stats.vegas1Played);
		stats.vegas1Wins = settings.getInt("V1_won", stats.vegas1Wins);
		stats.vegas1MaxWin = settings.getInt("V1_most_money_won", stats.vegas1MaxWin);
		stats.vegas1MaxLoss = settings.getInt("V1_most_money_lost", stats.vegas1MaxLoss);
		stats.vegas1WinStreak = settings.getInt("V1_win_streak", stats.vegas1WinStreak);
		stats.vegas1LoseStreak = settings.getInt("V1_lose_streak", stats.vegas1LoseStreak);
		stats.vegas1BestTime = settings.getLong("V1_best_time", stats.vegas1BestTime);

		stats.vegas3Played = settings.getInt("V3_played", stats.vegas3Played);
		stats.vegas3Wins = settings.getInt("V3_won", stats.vegas3Wins);
		stats.vegas3MaxWin = settings.getInt("V3_most_money_won", stats.vegas3MaxWin);
		stats.vegas3MaxLoss = settings.getInt("V3_most_money_lost", stats.vegas3MaxLoss);
		stats.vegas3WinStreak = settings.getInt("V3_win_streak", stats.vegas3WinStreak);
		stats.vegas3LoseStreak = settings.getInt("V3_lose_streak", stats.vegas3LoseStreak);
		stats.vegas3BestTime = settings.getLong("V3_best_time", stats.vegas3BestTime);
		
		stats.cardSet = settings.getInt("Current_streak", stats.cardSet);
		
		// Migrations after an upgrade from older versions
		if (!Common.instance.savedVersion.equals(Common.instance.appVersion) && "2.7.1".equals(Common.instance.appVersion))
			verifyStats();

		// Each upgrade step runs only when the saved version differs from the running one and the
		// running version is exactly the listed string. LicenseChecker's flags are set before
		// computeStatsHash, whose result is not stored here.
		if ( !Common.instance.savedVersion.equals(Common.instance.appVersion) && "2.8.3".equals(Common.instance.appVersion)) {
			LicenseChecker.legacyMigration = true;
			computeStatsHash();
		}
		if ( !Common.instance.savedVersion.equals(Common.instance.appVersion) && "2.8.3.1".equals(Common.instance.appVersion)) {
			LicenseChecker.repairMigration = true;
			computeStatsHash();
		}
		if ( !Common.instance.savedVersion.equals(Common.instance.appVersion) && "3.0.0".equals(Common.instance.appVersion)) {
			LicenseChecker.repairMigration = true;
			computeStatsHash();
		}
		
		// Unlike the branch above, this step is skipped when upgrading from 3.0.0.
		if ( !Common.instance.savedVersion.equals(Common.instance.appVersion) && !"3.0.0".equals(Common.instance.savedVersion) && "3.0.2".equals(Common.instance.appVersion)) {
			LicenseChecker.legacyMigration = true;
			LicenseChecker.repairMigration = true;
			computeStatsHash();
		}
		
		// Read after the upgrade steps, so the persisted value overwrites anything verifyStats
		// stored in the 2.7.1 step and becomes the baseline for hasTamperedScores.
		stats.playTime = settings.getInt("Player_time", stats.playTime);
		stats.unlockLevel = settings.getInt("Undo_limit", stats.unlockLevel);

		// Guarded because hasTamperedScores treats a missing deck as tampering.
		if (Deck.instance != null)
			hasTamperedScores();
	}

	/**
	 * Zeroes every counter, best time, the streak and both stored Vegas scores, then resets the
	 * current score. verifyStats then hashes the zeros as the new baseline, and setSaved(true)
	 * comes after it because verifyStats may set saved to false.
	 */
	public static void resetStats() {
		Logger.info("Scores", "ResetScores " + LicenseChecker.faultCode());
		
		stats.normal1Played = 0;
		stats.normal1Wins = 0;
		stats.normal1Hands = 0;
		stats.normal1WinStreak = 0;
		stats.normal1LoseStreak = 0;
		stats.normal1BestTime = 0;

		stats.normal3Played = 0;
		stats.normal3Wins = 0;
		stats.normal3Hands = 0;
		stats.normal3WinStreak = 0;
		stats.normal3LoseStreak = 0;
		stats.normal3BestTime = 0;

		stats.vegas1Played = 0;
		stats.vegas1Wins = 0;
		stats.vegas1MaxWin = 0;
		stats.vegas1MaxLoss = 0;
		stats.vegas1WinStreak = 0;
		stats.vegas1LoseStreak = 0;
		stats.vegas1BestTime = 0;

		stats.vegas3Played = 0;
		stats.vegas3Wins = 0;
		stats.vegas3MaxWin = 0;
		stats.vegas3MaxLoss = 0;
		stats.vegas3WinStreak = 0;
		stats.vegas3LoseStreak = 0;
		stats.vegas3BestTime = 0;

		stats.cardSet = 0;

		Common.instance.vegas1Score = 0;
		Common.instance.vegas3Score = 0;

		// A refresh is flagged only when scoring is active; recordGameResult then clears the
		// streak instead of counting the game.
		if (Common.instance.gameMode > 0)
			Common.instance.refreshPending = true;
		Common.instance.resetScore();
		
		verifyStats();
		LicenseChecker.setSaved(true);
	}

	/**
	 * Updates the high-score fields of the active column with hands. In normal scoring it raises
	 * the highest score. In Vegas scoring it raises most money won, and it lowers most money lost
	 * when hands is below it, so losses are stored as negative amounts: hands -52 with a max loss
	 * of 0 stores -52.
	 */
	public static void recordScore(int hands) {
		if (Common.multiPlayer)
			return;
		
		// verifyStats returning true means tampering was found, so the record is not kept.
		if (verifyStats()) {
			return;
		}
		
		if (hasTamperedScores())
			return;

		switch (Common.instance.gameMode) {
			case 0:
				return;
			case 1:
				if (!Common.instance.drawThreeCards)
					if (stats.normal1Hands < hands)
						stats.normal1Hands = hands;

				if (Common.instance.drawThreeCards)
					if (stats.normal3Hands < hands)
						stats.normal3Hands = hands;
				break;
			case 2:
				if (!Common.instance.drawThreeCards)
				{
					if (stats.vegas1MaxWin < hands)
						stats.vegas1MaxWin = hands;
					if (stats.vegas1MaxLoss > hands)
						stats.vegas1MaxLoss = hands;
				}

				if (Common.instance.drawThreeCards)
				{
					if (stats.vegas3MaxWin < hands)
						stats.vegas3MaxWin = hands;
					if (stats.vegas3MaxLoss > hands)
						stats.vegas3MaxLoss = hands;
				}
				break;
		}
		
		// Both normal high scores are capped at 745 after every call, whatever the scoring mode,
		// and before the final rehash.
		if (stats.normal1Hands > 745)
			stats.normal1Hands = 745;
		
		if (stats.normal3Hands > 745)
			stats.normal3Hands = 745;
		
		verifyStats();
	}

	/**
	 * Reverses a counted game in the active column by taking one from played and won. The streak
	 * drops first, so with no scoring the streak still falls (3 becomes 2) and the method returns
	 * before rehashing.
	 */
	public static void recordUndo() {
		if (Common.multiPlayer) return;
		stats.cardSet--;		
		switch (Common.instance.gameMode)
		{
			case 0:
				return;
			case 1:
				if (!Common.instance.drawThreeCards)
				{
					stats.normal1Played--;
					stats.normal1Wins--;
				}
				
				if (Common.instance.drawThreeCards)
				{
					stats.normal3Played--;
					stats.normal3Wins--;
				}
				break;
			case 2:
				if (!Common.instance.drawThreeCards)
				{
					stats.vegas1Played--;
					stats.vegas1Wins--;
				}

				if (Common.instance.drawThreeCards)
				{
					stats.vegas3Played--;
					stats.vegas3Wins--;
				}
				break;
		}
		verifyStats();
	}
	
	/**
	 * Counts a finished game for the active column and updates the streaks, then rehashes. The
	 * game counts as won when Deck.instance.pendingActions > 0.
	 */
	public static void recordGameResult(boolean wasForfeit)
	{
		if (Common.multiPlayer) {
			return;
		}
		
		verifyStats();
		
		if (!scoreLocked)
		{
			boolean won = (Deck.instance.pendingActions > 0);
			
			// A pending refresh after a settings change clears the streak and skips counting the
			// game.
			if (Common.instance.refreshPending)
			{
				stats.cardSet = 0;
				return;
			}
			
			if (Common.instance.isFirstRun)
				return;
			
			// A forfeit is not counted when the game already counts as won.
			if (wasForfeit && won)
				return;
			
			if (Common.instance.gameMode == 0) {
				stats.cardSet = 0;
				return;
			}
			
			if (Common.instance.gameMode == 1 && !Common.instance.drawThreeCards)
			{
				stats.normal1Played++;
				if (won)
					stats.normal1Wins++;
			}
			
			if (Common.instance.gameMode == 1 && Common.instance.drawThreeCards)
			{
				stats.normal3Played++;
				if (won)
					stats.normal3Wins++;
			}
	
			if (Common.instance.gameMode == 2 && !Common.instance.drawThreeCards)
			{
				stats.vegas1Played++;
				if (won)
					stats.vegas1Wins++;
			}
			
			if (Common.instance.gameMode == 2 && Common.instance.drawThreeCards)
			{
				stats.vegas3Played++;
				if (won)
					stats.vegas3Wins++;
			}
	
			// Positive values count a winning streak, negative ones a losing streak
			if (won)
			{
				// cardSet is positive during a winning run and negative during a losing run.
				// Example: -2 followed by a win becomes 1, 3 followed by a loss becomes -1, and 0
				// followed by a win becomes 1.
				if (stats.cardSet >= 0)
					stats.cardSet++;
				else
					stats.cardSet = 1;
			} else {
				if (stats.cardSet <= 0)
					stats.cardSet--;
				else
					stats.cardSet = -1;
			}
	
			if (Common.instance.gameMode == 1 && !Common.instance.drawThreeCards)
			{
				// Best win streaks are the highest positive cardSet seen; lose streaks keep the
				// most negative one, so a current -4 replaces a stored -3.
				if (stats.normal1WinStreak < stats.cardSet)
					stats.normal1WinStreak = stats.cardSet;
				if (stats.normal1LoseStreak > stats.cardSet)
					stats.normal1LoseStreak = stats.cardSet;
			}
			
			if (Common.instance.gameMode == 1 && Common.instance.drawThreeCards)
			{
				if (stats.normal3WinStreak < stats.cardSet)
					stats.normal3WinStreak = stats.cardSet;
				if (stats.normal3LoseStreak > stats.cardSet)
					stats.normal3LoseStreak = stats.cardSet;
			}
	
			if (Common.instance.gameMode == 2 && !Common.instance.drawThreeCards)
			{
				if (stats.vegas1WinStreak < stats.cardSet)
					stats.vegas1WinStreak = stats.cardSet;
				if (stats.vegas1LoseStreak > stats.cardSet)
					stats.vegas1LoseStreak = stats.cardSet;
			}
	
			if (Common.instance.gameMode == 2 && Common.instance.drawThreeCards)
			{
				if (stats.vegas3WinStreak < stats.cardSet)
					stats.vegas3WinStreak = stats.cardSet;
				if (stats.vegas3LoseStreak > stats.cardSet)
					stats.vegas3LoseStreak = stats.cardSet;
			}
			
			// Rehashes so the newly counted game becomes part of the baseline.
			verifyStats();
		}
	}
	
	public static void clearStreak() {
		// Neither a locked score nor a multiplayer game changes the streak.
		if (scoreLocked)
			return;
		if (Common.multiPlayer)
			return;
		stats.cardSet = 0;
	}

	public static int getCurrentStreak() {
		// Positive for a winning run and negative for a losing run.
		return stats.cardSet;
	}
	
	/**
	 * Returns true when LicenseChecker finds the current score over revealLimit; it then reports
	 * code 12 and may reset scores or undo. It is never true with no scoring or a non-zero history
	 * state.
	 */
	public static boolean checkScoreLimit(int revealLimit) {
		if (Common.instance.gameMode == 0)
			return false;
		
		if (Deck.instance.historyState != 0) return false;
		
		if (LicenseChecker.scoreOverLimit(revealLimit, Common.instance.getScore())) {
			AppInfo.reportFault(12);
			syncScoreState();
			return true;
		} else {
			return false;
		}
	}
	
	public static int getTotalGamesPlayed() {
		// Sums the games played in all four columns.
		return stats.normal1Played + stats.normal3Played + stats.vegas1Played + stats.vegas3Played;
	}
	
	/**
	 * Stores timePlayedSoFar as the active column's best time when it is lower, and unlocks
	 * one-time fast-win achievements. A stored 0 means no record: with 0 stored, 95000 is kept,
	 * and a later 80000 replaces it. An invalid timer or a zero elapsed time records nothing.
	 */
	public static void recordBestTime() {
		if (Common.instance.timerInvalid) {
			return;
		}
		
		if (Common.instance.timePlayedSoFar == 0)
			return;
		
		boolean achievedMinute = false;
		
		if (Common.multiPlayer) { return; }
		
		switch (Common.instance.gameMode) {
			case 0:
				return;
			case 1:
				if (!Common.instance.drawThreeCards)
					if (stats.normal1BestTime == 0 || stats.normal1BestTime > Common.instance.timePlayedSoFar)
						stats.normal1BestTime = Common.instance.timePlayedSoFar;

				if (Common.instance.drawThreeCards)
					if (stats.normal3BestTime == 0 || stats.normal3BestTime > Common.instance.timePlayedSoFar)
						stats.normal3BestTime = Common.instance.timePlayedSoFar;
				break;
			case 2:
				if (!Common.instance.drawThreeCards)
					if (stats.vegas1BestTime == 0 || stats.vegas1BestTime > Common.instance.timePlayedSoFar)
						stats.vegas1BestTime = Common.instance.timePlayedSoFar;
				
				if (Common.instance.drawThreeCards)
					if (stats.vegas3BestTime == 0 || stats.vegas3BestTime > Common.instance.timePlayedSoFar)
						stats.vegas3BestTime = Common.instance.timePlayedSoFar;
				break;
		}
		
		// Unlock the fast-win achievements once each
		if (Common.instance.useGooglePlus && Front.current.isSignedIn()) {
				// Times are in milliseconds, so 2*60*1000 is two minutes. Each achievement flag
				// makes its unlock happen only once.
				if (Common.instance.timePlayedSoFar < 2*60*1000 && !Common.instance.twoMinutesAchieved)
				{
					Common.instance.twoMinutesAchieved = true;
					achievedMinute = true;
					com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient(), Common.instance.getText(R.string.gp_ach_2mins).toString());
				}
			
				// Checked separately from the two-minute case, so a 50-second win can unlock both
				// in one call.
				if (Common.instance.timePlayedSoFar < 60*1000 && !Common.instance.oneMinuteAchieved)
				{
					Common.instance.oneMinuteAchieved = true;
					achievedMinute = true;
					com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient(), Common.instance.getText(R.string.gp_ach_1min).toString());
				}
			
				// The new flags are saved right away, a popup is shown, and the intent from the
				// games client is started with request code 0.
				if (achievedMinute)
				{
					Common.instance.settingsDirty = true;
					Common.instance.saveSettings();
				
					Common.instance.showPopupResource(R.string.gPlus_NewAchievement);
					Front.current.startActivityForResult(
				                    com.google.android.gms.games.b.g.a(Front.current.getGoogleApiClient()), 0);
				}
		}
	}

	/**
	 * Opens the Google Play saved-games picker for score restores. It stops quietly when the
	 * feature is off, and logs a numbered warning for each missing sign-in precondition. Request
	 * code 9002 must match the check in onActivityResult, which also dismisses the progress dialog
	 * shown here.
	 */
	final void loadCurrentScoreFromGooglePlus() {
		try {
			if (!Common.instance.useGooglePlus)
			{ return; }
			
			if (!Front.current.isSignedIn())
			{
				Logger.warn("Scores", "Unexpected load attempt (1)");
				return;
			}
		
			if (!Front.current.getGoogleApiClient().j())
			{
				Logger.warn("Scores", "Unexpected load attempt (2)");
				return;
			}
			
			Intent savedGamesIntent = com.google.android.gms.games.b.q.a(
					Front.current.getGoogleApiClient(),
					getText(R.string.scores_Saved_Scores).toString(), false, true, -1);
			
			showProgress(getText(R.string.scores_Loading_Score).toString());
			// The progress dialog is shown first so it covers the wait until the picker returns.
			startActivityForResult(savedGamesIntent, 9002);
		} catch (Exception | Error _t)
		{
			// Failures, including Errors, are only logged so a missing games service does not stop
			// the activity.
			Logger.error("Scores", "loadCurrentScoreFromGooglePlus()", _t);
		}
	}
	
	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		// The dialog is dismissed for every result, before the request code is checked.
		dismissProgress();
		
		// Result of the saved games picker
		if (request == 9002) {
			try {
				Logger.info("Scores", "onActivityResult: RC_SELECT_SNAPSHOT, resultCode = " + response);
	
				// A cancelled picker or missing data ends here with no message.
				if (response == Activity.RESULT_OK && data != null) {
					
					Bundle extras = data.getExtras();
					SnapshotMetadata loadedSnapshot = com.google.android.gms.games.b.q.a(extras);
					
					if (loadedSnapshot == null) {
						Common.instance.showPopupResource(R.string.scores_Failed_Load);
						return;
					}
				
					// The snapshot's name from the picker is passed on to open the saved game.
					loadSavedGame(loadedSnapshot.g());
				}
			} catch (Exception | Error _t) {
				Logger.error("Scores", "onActivityResult()", _t);
			}
		}
	}

	private void loadSavedGame(String uniqueName) {
		// Opening is asynchronous; ScoresSnapshotCallback receives the result with this activity.
		com.google.android.gms.common.api.y opening = com.google.android.gms.games.b.q.a(Front.current.getGoogleApiClient(), uniqueName, false);
		
		// The loading dialog is shown again because onActivityResult dismissed it before this
		// call.
		showProgress(getText(R.string.scores_Loading_Score).toString());
		
		try {
			opening.a(new ScoresSnapshotCallback(this));
		} catch (Exception | Error _t)
		{
			Logger.error("Scores", "savedGamesLoad() 2", _t);
		}
	}
		
	public static boolean hasNoGames() {
		// True only when no game has been counted in any of the four columns.
		return 	stats.normal1Played == 0 && stats.normal3Played == 0 && stats.vegas1Played == 0 && stats.vegas3Played == 0;
	}

	public void showProgress(String title) {
		try {
			if (progressDialog == null) {
				// Indeterminate because the time a load will take is not known.
				progressDialog = new ProgressDialog(this);
					progressDialog.setIndeterminate(true);
			}
			
			// The message is set on every call, so a reused dialog shows the newest text.
			progressDialog.setMessage(title);
			progressDialog.show();
		} catch (Exception | Error _t) {
			Logger.error("Scores", "showProgressDialog()", _t);
		}
	}

	public void dismissProgress() {
		try {
			// Does nothing when showProgress never ran or the dialog is already hidden.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception | Error _t) {
			Logger.error("Scores", "dismissProgressDialog()", _t);
		}
	}

	// Pinch-zoom state
	PointF pinchMidpoint = new PointF();
	/**
	 * pinchStart, pinchDistance and touchMode are not used in this class's own methods.
	 */
	PointF pinchStart = new PointF();
	float pinchDistance = 1.0f;
	int touchMode = 0;
    /**
     * Created up front but attached only by onWindowFocusChanged, and only when the table fits
     * without scrolling.
     */
    private View.OnTouchListener touchListener = new ScoresTouchListener(this);
    
    /**
     * Scales the whole scroll view around the given pivot in view coordinates; a scale of 1 leaves
     * it at normal size.
     */
    public void setPivotAndScale(float scaleX, float scaleY, PointF pivot) {
		scrollView.setPivotX(pivot.x);
    	scrollView.setPivotY(pivot.y);
    	scrollView.setScaleX(scaleX);
    	scrollView.setScaleY(scaleY);
	}

	/**
	 * Needs at least two pointers, because getX(1) fails otherwise. Pointers at (0,0) and (30,40)
	 * give sqrt(900+1600) = 50.
	 */
	float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Writes into the caller's PointF instead of allocating a new one; pointers at (0,0) and
     * (30,40) give (15,20).
     */
    void pointerMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
