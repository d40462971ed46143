/*
 * Holds the game's application-wide state in one Application subclass; its constructor stores
 * itself in the static instance field, so other classes reach settings, scores and helpers through
 * Common.instance. Preferences are read from SharedPreferences into public fields by loadSettings,
 * or once by checkSettingsTransfer from a separate file. Mutators such as addScore and
 * setCurrentDeck set settingsDirty, and saveSettings writes the fields back, with saveInProgress
 * keeping loads, saves and refreshes from overlapping. Sounds are loaded once into a SoundPool
 * under ids 1 to 7, which playSound filters through per-sound switches. UI helpers post Runnables
 * to the static currentActivity, and many methods expect Deck.instance and Front.current to be set
 * already.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.aldebex.licensing.LicenseChecker;
import com.aldebex.sol3dtabpro.database.AppInfo;
import com.aldebex.sol3dtabpro.database.GPlusHelper;
import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.ImageCache;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

@SuppressWarnings("deprecation")
public class Common extends Application {
	
	/**
	 * Subject name of the standard Android debug signing certificate, compared against in
	 * checkIfDebugMode.
	 */
	static private final X500Principal debugCertPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
	/**
	 * Set by checkIfDebugMode when a signing certificate's subject matches debugCertPrincipal; it
	 * stays false if that method is never called or throws before comparing.
	 */
	static public boolean debugBuild = false;
	
	/**
	 * Version string kept under the "upgradeMessageShown" key; loadSettings reads it, saveSettings
	 * writes it back, and an empty stored value is what loadSettings treats as a first run.
	 */
	public String savedVersion;
	public String appVersion;
	/**
	 * Stream id returned by the most recent SoundPool.play, which is the only stream stopSound can
	 * stop; 0 until a sound has played.
	 */
	private int lastStreamId = 0;
	/**
	 * Accumulated uptime in milliseconds across sessions; saveSettings adds the time since
	 * sessionStartTime, and showRateDialog waits until it reaches 1200000 ms, which is 20 minutes.
	 */
	public long absoluteTime = 0;
	/**
	 * Uptime mark for the running session; while it is 0, saveSettings leaves absoluteTime as it
	 * is.
	 */
	public long sessionStartTime = 0;
	private boolean rateDialogShown = false;
	
	public boolean drawThreeCards = true;
	/**
	 * Modes 1 and 2 are the only ones getScoreLabel maps to a label; saveSettings zeroes score
	 * when this differs from the stored mode, and saveScoreToGooglePlus adds 52 in mode 2.
	 */
	public int gameMode = 1;
	/**
	 * Package-private, so changes go through addScore or setScore, which set settingsDirty and
	 * refresh the display.
	 */
	int score = 0;
	
	public boolean timerEnabled = false;
	public boolean timerInvalid = false;
	public long timePlayedSoFar = 0;
	
	public boolean frameScore = false;
	public int frontAlpha = 8;
	
	public boolean refreshPending = false;
	
	public int vegas1Score = 0;
	public int vegas3Score = 0;
	public boolean soundEnabled = true;
	public int volume = 75;
	public boolean playDealSound = true;
	public boolean playTurnCardSound = true;
	public boolean playWinSound = true;
	public boolean playShuffleSound = true;
	public boolean playBzzztSound = true;
	public boolean playBaseSound = true;
	public boolean playFlipCardSound = true;
	public boolean autoPlay = true;
	public boolean singleClick = true;
	public boolean showWinningAnim = true;
	public int difficulty = 1;
	
	public int adSetting = 1;
	public int adCompChoice = 0;
	/**
	 * Boxed Boolean set by loadSettings from whether "upgradeMessageShown" is stored; the initial
	 * false holds until then.
	 */
	public Boolean isFirstRun = false;
	
	/**
	 * Screen metrics shared as statics; scaleDimension reads screenWidth and screenHeight once and
	 * caches the result.
	 */
	static public int screenWidth;
	static public int screenDensity;
	static public int screenHeight;
	static public float viewScaleX;
	static public float viewScaleY;
	static public float viewDepth = 4.6F;

	/**
	 * Stays null until loadSounds runs; playSound and stopSound return silently while it is null.
	 */
	private SoundPool soundPool = null;
	/**
	 * Maps the game's sound ids 1 to 7 to the sample ids that SoundPool.load returns.
	 */
	private SparseIntArray soundIds = null;
	
	/**
	 * Activity that UI helpers post to; browseTo, sendEmail, findButton and switchActivity use it
	 * directly, so it must be set before they are called.
	 */
	public static Activity currentActivity = null;
	/**
	 * Cache for getUniqueId, filled on first call from its own preferences file.
	 */
	static private String uniqueId = null;
	
	/**
	 * ARGB colour with full alpha in the top byte.
	 */
	public int backgroundColor = 0xFF005A00;
	public int backgroundBrightness = 90;
	public int backgroundTexture = 6; 
	/**
	 * Index into ImageCache.backgrounds; 17 is kept only while ImageCache.customBackFound, 18 goes
	 * with currentFace 3 and the downloaded back, and 14 is the value every reset falls back to.
	 */
	int currentDeck = 14;
	/**
	 * Value 3 means a downloaded deck named by downloadDeck; the loaders and setCurrentFace undo
	 * deck 18 for any other value.
	 */
	int currentFace = 1;
	/**
	 * Meaningful only while currentFace is 3; getDownloadDeck returns "" otherwise, and the
	 * loaders clear it.
	 */
	String downloadDeck = "";
	/**
	 * Speed level 0 (slowest) to 6 (fastest), used as the switch key in getAnimationDuration and
	 * getAnimationDelay.
	 */
	public int animationSpeed = 3;
	public boolean motionBlur = true;
	public boolean highlightSelected = true;
	public boolean straightenCards = true;
	public boolean drawShadows = true;
	public boolean deckOnRight = false;
	public String customImage = "";
	public boolean customImageRotate = false;
	
	public boolean sortBases = true;
	/**
	 * Must hold a permutation of 0 to 3; both loaders reset it to 0,1,2,3 when a stored value is
	 * out of range or repeated.
	 */
	public int baseOrder[] = new int[4];
	
	public boolean winnableGames = true;
	
	public boolean showHint = true;
	public int hintAfterSeconds = 10;
	public boolean skipWinnableQuestion = false;
	public boolean newGameLongClickRight = true;
	public boolean resetGameLongClickLeft = true;

	 public boolean tenWinsAchieved = false;
	 public boolean twentyWinsAchieved = false;
	 public boolean fiftyWinsAchieved = false;
	 public boolean hundredWinsAchieved = false;

	 public boolean twoMinutesAchieved = false;
	 public boolean oneMinuteAchieved = false;

	 public boolean points710Achieved = false;
	 public boolean points730Achieved = false;
	 public boolean points745Achieved = false;

	 public boolean thousandBucksAchieved = false;
	 public boolean twoThousandBucksAchieved = false;
	 public boolean fiveThousandBucksAchieved = false;
	 public boolean tenThousandBucksAchieved = false;
	 public boolean twentyThousandBucksAchieved = false;
	 public boolean fiftyThousandBucksAchieved = false;
	 public boolean hundredThousandBucksAchieved = false;
	 public boolean twoHundredThousandBucksAchieved = false;
	 public boolean fiveHundredThousandBucksAchieved = false;
	 public boolean millionBucksAchieved = false;
	 
	/**
	 * Doubles as a simple lock: saveSettings and refreshViewIfPending set it for their duration,
	 * and loadSettings and restoreSavedGame back off while it is true.
	 */
	public boolean saveInProgress = false;
	/**
	 * Set by any change that needs persisting; saveSettings returns at once while it is false and
	 * clears it only after a complete write.
	 */
	public boolean settingsDirty = false;
	/**
	 * Request flag that refreshViewIfPending consumes; it is cleared only after a refresh has run.
	 */
	public boolean pendingAction = false;

	public boolean useGooglePlus = true;
	public boolean showMenuButton = true;
	public boolean showSoundButton = true;
	public boolean showHintButton = true;
	public boolean showUndoButton = true;
	public boolean showRedoButton = true;
	
	public int frontButtonsSize = 5;
	public boolean hideGPlussed = false;
	public boolean holdDeal = false;
	public boolean showExplodeMessage = true;
	
	public String lastCustomAdUrl = "";
	public boolean noAds = false;
	
	/**
	 * Recomputed on each loadSettings from the my_app_id string resource.
	 */
	static public boolean isSpecialEdition;
	static public boolean privacyPolicyAccepted;
	static public boolean multiPlayer;
	static public boolean reverseLandscape = false;
	static public boolean forceLargeScreen = false;
	public Random random;
	/**
	 * Set by the constructor; the static helpers that use it (getLanguage, getUniqueId,
	 * isLargeScreen) assume the Application object already exists.
	 */
	static public Common instance;
	
	static public int playAreaWidth = 0;
	
	static public long multiPlayerStartTime = 0;			
	
	/**
	 * Gate for checkSettingsTransfer; that method clears it when the "settings" file holds no
	 * saved version.
	 */
	public boolean upgradeCheckPending = false;
	
	/**
	 * Android creates the Application object once per process before any activity, so storing it
	 * in instance here makes it available to every later static call.
	 */
	public Common() {
		super();
		instance = this;
		random = new Random();
	}
	
	private Tracker tracker = null;
	
	/**
	 * Creates the analytics tracker on first use from the app_tracker XML configuration;
	 * synchronized so concurrent first callers share one tracker.
	 */
	synchronized public Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.app_tracker);
		}
		return tracker;
	}
	
	 @SuppressWarnings("boxing")
	public void loadSounds() {
		try {
			if (soundPool == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					soundPool = new SoundPool.Builder().setMaxStreams(4).build();
				} else {
				soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
				}
				soundIds = new SparseIntArray();
				
				loadSound (1, R.raw.deal);
				loadSound (2, R.raw.turncard);
				loadSound (3, R.raw.win);
				loadSound (4, R.raw.shuffle);
				loadSound (5, R.raw.bzzzt);
				loadSound (6, R.raw.base);
				loadSound (7, R.raw.flip);
			}
		} catch (Exception e) { Logger.error("Common", "LoadSounds()", e); } catch (Error ee) { Logger.error("Common", "LoadSounds()", ee); }
		
	};
	
	 /**
	  * Imports values once from the "settings" preferences file rather than "prefs", returning
	  * true only when an import happened. It acts only while upgradeCheckPending is set and that
	  * file holds a non-empty "upgradeMessageShown". Compared with loadSettings it skips several
	  * keys, including most achievements, adCompChoice, PrivacyPolicyAccepted and
	  * MultiPlayerStartTime, so those fields keep their current values. Once the marker is
	  * cleared, a second call stops at the empty-version check.
	  */
	 public boolean checkSettingsTransfer() {
		 if ( !upgradeCheckPending ) { return false; }
		 SharedPreferences settings = getSharedPreferences("settings", 0);
		 savedVersion = settings.getString("upgradeMessageShown", "");
		 if ("".equals(savedVersion)) {
			 upgradeCheckPending = false;
			 return false;
		 }
		// Clear the marker so the transfer runs only once
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("upgradeMessageShown", "");
			editor.apply();
			
		 // Each read defaults to the field's current value, so a missing key leaves that field
		 // unchanged.
		 absoluteTime = settings.getLong("absoluteTime", absoluteTime);
		 rateDialogShown = settings.getBoolean("rateDialogShown", rateDialogShown);
		 drawThreeCards = settings.getBoolean("drawThreeCards", drawThreeCards);
		 gameMode = settings.getInt("keepScore", gameMode);
		 score = settings.getInt("Score", score);
		 vegas1Score = settings.getInt("Vegas1Score", vegas1Score);
		 vegas3Score = settings.getInt("Vegas3Score", vegas3Score);
			winnableGames = settings.getBoolean("WinnableGames", winnableGames);
			skipWinnableQuestion = settings.getBoolean("SkipWinnableQuestion", skipWinnableQuestion);
			showHint = settings.getBoolean("ShowHint", showHint);
			hintAfterSeconds = settings.getInt("HintAfterSeconds", hintAfterSeconds);
			newGameLongClickRight = settings.getBoolean("NewGameLongClickRight", newGameLongClickRight);
			resetGameLongClickLeft = settings.getBoolean("ResetGameLongClickLeft", resetGameLongClickLeft);
			timerEnabled = settings.getBoolean("timer", timerEnabled);
			timerInvalid = settings.getBoolean("timerInvalid", timerInvalid);
			timePlayedSoFar = settings.getLong("timePlayedSoFar", timePlayedSoFar);
			// Unlike the other keys, frameScore defaults to isLargeScreen() rather than its field,
			// so large screens start with the frame on.
			frameScore = settings.getBoolean("frameScore", isLargeScreen());
			frontAlpha = settings.getInt("frontAlpha", frontAlpha);
			soundEnabled = settings.getBoolean("sound", soundEnabled);
			volume = settings.getInt("volume", volume);
			playDealSound = settings.getBoolean("playDeal", playDealSound);
			playTurnCardSound = settings.getBoolean("playTurnCard", playTurnCardSound);
			playWinSound = settings.getBoolean("playWin", playWinSound);
			playShuffleSound = settings.getBoolean("playShuffle", playShuffleSound);
			playBzzztSound = settings.getBoolean("playBzzzt", playBzzztSound);
			playBaseSound = settings.getBoolean("playBase", playBaseSound);
			playFlipCardSound = settings.getBoolean("playFlipCard", playFlipCardSound);
			autoPlay = settings.getBoolean("autoPlay", autoPlay);
			singleClick = settings.getBoolean("singleClick", singleClick);
			showWinningAnim = settings.getBoolean("showWinningAnim", showWinningAnim);
			difficulty = settings.getInt("difficulty", difficulty);
			adSetting = settings.getInt("adSetting", adSetting);
			backgroundColor = settings.getInt("backgroundColor", backgroundColor);
			backgroundBrightness = settings.getInt("backgroundBrightness", backgroundBrightness);
			backgroundTexture = settings.getInt("backgroundTexture", backgroundTexture);
			currentDeck = settings.getInt("currentDeck", currentDeck);
			currentFace = settings.getInt("currentFace", currentFace);
			downloadDeck = settings.getString("currentDownloadDeck", downloadDeck);
			// A stored face other than 3 means no downloaded deck is active, so the name is
			// dropped and deck 18, which needs one, falls back to 14; settingsDirty makes the
			// correction persist.
			if (currentFace != 3) {
				Logger.info("Common", "Clear DownloadDeck string");
				downloadDeck = "";
				if (currentDeck == 18) { currentDeck = 14; }
				settingsDirty = true;
			}
			
			animationSpeed = settings.getInt("animationSpeed", animationSpeed);
			motionBlur = settings.getBoolean("motionBlur", motionBlur);
			highlightSelected = settings.getBoolean("highlightSelected", highlightSelected);
			straightenCards = settings.getBoolean("straightenCards", straightenCards);
			drawShadows = settings.getBoolean("drawShadows", drawShadows);
			deckOnRight = settings.getBoolean("deckOnRight", deckOnRight);
			customImage = settings.getString("customImage", customImage);
			customImageRotate = settings.getBoolean("customImageRotate", customImageRotate);
			
			sortBases = settings.getBoolean("sortBases", sortBases);
			// Missing keys default to the position itself. The checks that follow reset the order
			// on any out-of-range or repeated value, for example 0,1,1,3 (entries 1 and 2 equal)
			// or 0,4,2,3 (4 out of range), each becoming 0,1,2,3.
			for (int i = 0; i < 4; i++) { baseOrder[i] = settings.getInt("baseOrder" + i, i); }
			boolean resetOrder = false;
			if (baseOrder[0] < 0 || baseOrder[0] >= 4) { resetOrder = true; }
			if (baseOrder[1] < 0 || baseOrder[1] >= 4) { resetOrder = true; }
			if (baseOrder[2] < 0 || baseOrder[2] >= 4) { resetOrder = true; }
			if (baseOrder[3] < 0 || baseOrder[3] >= 4) { resetOrder = true; }
			if (baseOrder[0] == baseOrder[1] || baseOrder[0] == baseOrder[2] || baseOrder[0] == baseOrder[3]) { resetOrder = true; }
			if (baseOrder[1] == baseOrder[2] || baseOrder[1] == baseOrder[3]) { resetOrder = true; }
			if (baseOrder[2] == baseOrder[3]) { resetOrder = true; } 
			if (resetOrder) {
				for (int i = 0; i < 4; i++) { baseOrder[i] = i; }
			}
			
			useGooglePlus = settings.getBoolean("useGooglePlus", useGooglePlus);
			showMenuButton = settings.getBoolean("showMenuButton", showMenuButton);
			showSoundButton = settings.getBoolean("showSoundButton", showSoundButton);
			showHintButton = settings.getBoolean("showHintButton", showHintButton);
			showUndoButton = settings.getBoolean("showUndoButton", showUndoButton);
			showRedoButton = settings.getBoolean("showRedoButton", showRedoButton);
			frontButtonsSize = settings.getInt("frontButtonsSize", frontButtonsSize);
			hideGPlussed = settings.getBoolean("hideGPlussed", hideGPlussed);
			
			showExplodeMessage = settings.getBoolean("ShowExplodeMessage", showExplodeMessage);
			lastCustomAdUrl = settings.getString("LastCustomAdURL", lastCustomAdUrl);
			
			//achievements
			tenWinsAchieved = settings.getBoolean("ach10wins", tenWinsAchieved);
		 hundredWinsAchieved   = settings.getBoolean("ach100wins", hundredWinsAchieved);
			 thousandBucksAchieved   = settings.getBoolean("ach1000bucks", thousandBucksAchieved); 
		 hundredThousandBucksAchieved  = settings.getBoolean("ach100000bucks", hundredThousandBucksAchieved);
		 millionBucksAchieved   = settings.getBoolean("ach1000000bucks", millionBucksAchieved);
		 
		 appVersion = "";
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) { Logger.error("Common", "CheckSettingsTransfer()", e); } catch (Error ee) { Logger.error("Common", "CheckSettingsTransfer()", ee); }
			// If the package manager gave no version name, the stored version stands in so
			// appVersion is not left empty.
			if ("".equals(appVersion) && !"".equals(savedVersion)) { appVersion = savedVersion; }
			
			// Score statistics are read from the same preferences object as the fields above.
			Scores.loadStats(settings);
			
			// Face 3 names a downloaded deck; if its files are gone, the face falls back to 0 and
			// deck 17 to 14 so no missing images are requested.
			if (currentFace == 3) {
				if (!Downloader.deckExists(downloadDeck)) {
					Logger.info("Common", "Abort DownloadDeck settings"); 
					downloadDeck = "";
					currentFace = 0;
					if (currentDeck == 17) { currentDeck = 14; }
					settingsDirty = true;
				}
			}
			
			// Offline builds force useGooglePlus off whatever was stored.
			if (!isOnlineAllowed()) {
				useGooglePlus = false;
				settingsDirty = true;
			}
			
			// Devices without a hardware menu key always show the on-screen menu button,
			// overriding a stored false.
			if (!ViewConfiguration.get(instance).hasPermanentMenuKey()) { showMenuButton = true; }
			
			return true;
	}
	 
	 /**
	  * Returns false without loading while a save holds saveInProgress; otherwise passes through
	  * Deck's own result.
	  */
	 public boolean restoreSavedGame() {
		if (saveInProgress) { return false; }
		
		return Deck.instance.loadGameFromDatabase();
	}
	 
	 /**
	  * Runs only when a refresh was requested, Deck is not mid-update and nothing else holds
	  * saveInProgress, which it then holds itself. If refreshView throws, the flag is still
	  * released by finally but pendingAction stays set, so the next call tries again.
	  */
	 public void refreshViewIfPending() {
		if (!pendingAction) { return; }
		if (Deck.instance.isUpdating()) { return; }
		if (saveInProgress) { return; }
		saveInProgress = true;
		
		try {
			Deck.instance.refreshView();
		} finally {
			saveInProgress = false;
		}
		
		pendingAction = false; 
	}
	
	/**
	 * Fills every persisted field from the "prefs" file, each read defaulting to the field's
	 * current value. It also derives isSpecialEdition, appVersion, isFirstRun and the ad choices,
	 * corrects deck and face combinations that cannot be shown, and loads score statistics.
	 */
	public void loadSettings()
	{
		if (saveInProgress) { return; }	// we're saving settings, don't interfere
		SharedPreferences settings = getSharedPreferences("prefs", 0);
		
		
		absoluteTime = settings.getLong("absoluteTime", absoluteTime);
		rateDialogShown = settings.getBoolean("rateDialogShown", rateDialogShown);
		
		drawThreeCards = settings.getBoolean("drawThreeCards", drawThreeCards);
		gameMode = settings.getInt("keepScore", gameMode);
		score = settings.getInt("Score", score);
		vegas1Score = settings.getInt("Vegas1Score", vegas1Score);
		vegas3Score = settings.getInt("Vegas3Score", vegas3Score);
		
		winnableGames = settings.getBoolean("WinnableGames", winnableGames);
		skipWinnableQuestion = settings.getBoolean("SkipWinnableQuestion", skipWinnableQuestion);
		showHint = settings.getBoolean("ShowHint", showHint);
		hintAfterSeconds = settings.getInt("HintAfterSeconds", hintAfterSeconds);
		newGameLongClickRight = settings.getBoolean("NewGameLongClickRight", newGameLongClickRight);
		resetGameLongClickLeft = settings.getBoolean("ResetGameLongClickLeft", resetGameLongClickLeft);
		
		timerEnabled = settings.getBoolean("timer", timerEnabled);
		timerInvalid = settings.getBoolean("timerInvalid", timerInvalid);
		timePlayedSoFar = settings.getLong("timePlayedSoFar", timePlayedSoFar);
		frameScore = settings.getBoolean("frameScore", isLargeScreen());
		frontAlpha = settings.getInt("frontAlpha", frontAlpha);
		soundEnabled = settings.getBoolean("sound", soundEnabled);
		volume = settings.getInt("volume", volume);
		playDealSound = settings.getBoolean("playDeal", playDealSound);
		playTurnCardSound = settings.getBoolean("playTurnCard", playTurnCardSound);
		playWinSound = settings.getBoolean("playWin", playWinSound);
		playShuffleSound = settings.getBoolean("playShuffle", playShuffleSound);
		playBzzztSound = settings.getBoolean("playBzzzt", playBzzztSound);
		playBaseSound = settings.getBoolean("playBase", playBaseSound);
		playFlipCardSound = settings.getBoolean("playFlipCard", playFlipCardSound);
		autoPlay = settings.getBoolean("autoPlay", autoPlay);
		singleClick = settings.getBoolean("singleClick", singleClick);
		showWinningAnim = settings.getBoolean("showWinningAnim", showWinningAnim);
		difficulty = settings.getInt("difficulty", difficulty);
		
		backgroundColor = settings.getInt("backgroundColor", backgroundColor);
		backgroundBrightness = settings.getInt("backgroundBrightness", backgroundBrightness);
		backgroundTexture = settings.getInt("backgroundTexture", backgroundTexture);
		
		currentDeck = settings.getInt("currentDeck", currentDeck);
		currentFace = settings.getInt("currentFace", currentFace);
		downloadDeck = settings.getString("currentDownloadDeck", downloadDeck);
		if (currentFace != 3) {
			Logger.info("Common", "Clear DownloadDeck string");
			downloadDeck = "";
			if (currentDeck == 18) { currentDeck = 14; }
			settingsDirty = true;
		}
		animationSpeed = settings.getInt("animationSpeed", animationSpeed);
		motionBlur = settings.getBoolean("motionBlur", motionBlur);
		highlightSelected = settings.getBoolean("highlightSelected", highlightSelected);
		straightenCards = settings.getBoolean("straightenCards", straightenCards);
		drawShadows = settings.getBoolean("drawShadows", drawShadows);
		deckOnRight = settings.getBoolean("deckOnRight", deckOnRight);
		customImage = settings.getString("customImage", customImage);
		customImageRotate = settings.getBoolean("customImageRotate", customImageRotate);
		
		sortBases = settings.getBoolean("sortBases", sortBases);
		for (int i = 0; i < 4; i++) { baseOrder[i] = settings.getInt("baseOrder" + i, i); }
		boolean resetOrder = false;
		if (baseOrder[0] < 0 || baseOrder[0] >= 4) { resetOrder = true; }
		if (baseOrder[1] < 0 || baseOrder[1] >= 4) { resetOrder = true; }
		if (baseOrder[2] < 0 || baseOrder[2] >= 4) { resetOrder = true; }
		if (baseOrder[3] < 0 || baseOrder[3] >= 4) { resetOrder = true; }
		if (baseOrder[0] == baseOrder[1] || baseOrder[0] == baseOrder[2] || baseOrder[0] == baseOrder[3]) { resetOrder = true; }
		if (baseOrder[1] == baseOrder[2] || baseOrder[1] == baseOrder[3]) { resetOrder = true; }
		if (baseOrder[2] == baseOrder[3]) { resetOrder = true; } 
		if (resetOrder) {
			for (int i = 0; i < 4; i++) { baseOrder[i] = i; }
		}
		
		useGooglePlus = settings.getBoolean("useGooglePlus", useGooglePlus);
		showMenuButton = settings.getBoolean("showMenuButton", showMenuButton);
		showSoundButton = settings.getBoolean("showSoundButton", showSoundButton);
		showHintButton = settings.getBoolean("showHintButton", showHintButton);
		showUndoButton = settings.getBoolean("showUndoButton", showUndoButton);
		showRedoButton = settings.getBoolean("showRedoButton", showRedoButton);
		frontButtonsSize = settings.getInt("frontButtonsSize", frontButtonsSize);
		hideGPlussed = settings.getBoolean("hideGPlussed", hideGPlussed);
		
		// The edition flag is true only for the two app ids compared here.
		String appId = getText(R.string.my_app_id).toString();
		isSpecialEdition = "s3dtabpro".equals(appId) || "s3dpro".equals(appId);
	
		showExplodeMessage = settings.getBoolean("ShowExplodeMessage", showExplodeMessage);
		lastCustomAdUrl = settings.getString("LastCustomAdURL", lastCustomAdUrl);
		
		//Achievements
		tenWinsAchieved = settings.getBoolean("ach10wins", tenWinsAchieved);
		twentyWinsAchieved   = settings.getBoolean("ach20wins", twentyWinsAchieved);
		fiftyWinsAchieved   = settings.getBoolean("ach50wins", fiftyWinsAchieved);
		hundredWinsAchieved   = settings.getBoolean("ach100wins", hundredWinsAchieved);

		twoMinutesAchieved = settings.getBoolean("ach2mins", twoMinutesAchieved);
			 oneMinuteAchieved   = settings.getBoolean("ach1min", oneMinuteAchieved);

		points710Achieved = settings.getBoolean("ach710points", points710Achieved);
			 points730Achieved   = settings.getBoolean("ach730points", points730Achieved);
			 points745Achieved   = settings.getBoolean("ach745points", points745Achieved);

		 thousandBucksAchieved   = settings.getBoolean("ach1000bucks", thousandBucksAchieved);
			 twoThousandBucksAchieved   = settings.getBoolean("ach2000bucks", twoThousandBucksAchieved);
			 fiveThousandBucksAchieved   = settings.getBoolean("ach5000bucks", fiveThousandBucksAchieved);
			 tenThousandBucksAchieved   = settings.getBoolean("ach10000bucks", tenThousandBucksAchieved);
			 twentyThousandBucksAchieved   = settings.getBoolean("ach20000bucks", twentyThousandBucksAchieved);
			 fiftyThousandBucksAchieved   = settings.getBoolean("ach50000bucks", fiftyThousandBucksAchieved);
			 hundredThousandBucksAchieved   = settings.getBoolean("ach100000bucks", hundredThousandBucksAchieved);
			 twoHundredThousandBucksAchieved   = settings.getBoolean("ach200000bucks", twoHundredThousandBucksAchieved);
			 fiveHundredThousandBucksAchieved   = settings.getBoolean("ach500000bucks", fiveHundredThousandBucksAchieved);
			 millionBucksAchieved   = settings.getBoolean("ach1000000bucks", millionBucksAchieved);

		// Static field, so it is read here but not in checkSettingsTransfer.
		privacyPolicyAccepted = settings.getBoolean("PrivacyPolicyAccepted", privacyPolicyAccepted);
		
		appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) { Logger.error("Common", "LoadSettings()", e); } catch (Error ee) { Logger.error("Common", "LoadSettings()", ee); }			
		
		// An absent or empty "upgradeMessageShown" counts as a first run, which is also passed on
		// to LicenseChecker.freshInstall.
		isFirstRun = settings.getString("upgradeMessageShown", "").equals(""); 
		if (isFirstRun) {
			LicenseChecker.freshInstall = true;
		}
		
		// First-run defaults apply only when nothing is stored: an English first run gives
		// adSetting 1 and adCompChoice 2, any other language leaves adCompChoice 0. The two reads
		// that follow override both with stored values when present.
		adCompChoice = 0; 
		if (isFirstRun) {
			adSetting = 1;
			if (isEnglish()) { adCompChoice = adSetting + 1; }
		}
		adSetting = settings.getInt("adSetting", adSetting);
		adCompChoice = settings.getInt("adCompChoice", adCompChoice);
		
		// Defaulting to appVersion means a first run picks up the current version, which
		// saveSettings then stores, so the next launch is no longer a first run.
		savedVersion = settings.getString("upgradeMessageShown", appVersion);
		if ("".equals(appVersion) && !"".equals(savedVersion)) { appVersion = savedVersion; }
		
		Scores.loadStats(settings);
		
		if (currentFace == 3) {
			if (!Downloader.deckExists(downloadDeck)) {
				Logger.info("Common", "Abort DownloadDeck settings"); 
				downloadDeck = "";
				currentFace = 0;
				if (currentDeck == 17) { currentDeck = 14; }
				settingsDirty = true;
			}
		}
		
		if (!isOnlineAllowed()) {
			useGooglePlus = false;
			settingsDirty = true;
		}
		
		multiPlayerStartTime = settings.getLong("MultiPlayerStartTime", multiPlayerStartTime);
		
		if (!ViewConfiguration.get(instance).hasPermanentMenuKey()) { showMenuButton = true; }
	}
	
	public void saveSettings()
	{
		// Returns without writing when nothing changed, Deck is missing or updating, or another
		// save is running; in those cases settingsDirty stays true, so a later call retries.
		// saveInProgress also keeps loadSettings and refreshViewIfPending out until the finally
		// block releases it.
		if (!settingsDirty) { return; }
		if (Deck.instance == null) { return; }
		if (Deck.instance.isUpdating()) { return; } 
		if (saveInProgress) { return; }
		saveInProgress = true;
		
		try 
		{
			SharedPreferences settings = getSharedPreferences("prefs", 0);
			SharedPreferences.Editor editor = settings.edit();
		
	        // Folds the running session into absoluteTime and restarts the mark so the next save
	        // does not count the same span twice; for example 600000 ms stored plus 300000 ms
	        // since the mark gives 900000.
	        if (instance.sessionStartTime !=0) {
	            absoluteTime = absoluteTime + (SystemClock.uptimeMillis() - sessionStartTime);
	            sessionStartTime = SystemClock.uptimeMillis();
	        }
	        
			editor.putLong("absoluteTime", absoluteTime);
			editor.putBoolean("rateDialogShown", rateDialogShown);
			editor.putBoolean("drawThreeCards", drawThreeCards);
			
			// Reads the previously saved mode before the editor overwrites it; a different mode
			// means the current score belongs to the old mode, so it starts again at 0.
			int currentGameMode = settings.getInt("keepScore", gameMode);
			if (currentGameMode != gameMode) { score = 0; }
			editor.putInt("keepScore", gameMode);
			editor.putInt("Score", score);
			
			editor.putInt("Vegas1Score", vegas1Score);
			editor.putInt("Vegas3Score", vegas3Score);
			editor.putBoolean("WinnableGames", winnableGames);
			editor.putBoolean("SkipWinnableQuestion", skipWinnableQuestion);
			editor.putBoolean("ShowHint", showHint);
			editor.putInt("HintAfterSeconds", hintAfterSeconds);
			editor.putBoolean("NewGameLongClickRight", newGameLongClickRight);
			editor.putBoolean("ResetGameLongClickLeft", resetGameLongClickLeft);
			editor.putBoolean("timer", timerEnabled);
			editor.putBoolean("timerInvalid", timerInvalid);
			editor.putLong("timePlayedSoFar", timePlayedSoFar);
			editor.putBoolean("frameScore", frameScore);
			editor.putInt("frontAlpha", frontAlpha);
			
			editor.putBoolean("sound", soundEnabled);
			editor.putInt("volume", volume);
			editor.putBoolean("playDeal", playDealSound);
			editor.putBoolean("playTurnCard", playTurnCardSound);
			editor.putBoolean("playWin", playWinSound);
			editor.putBoolean("playShuffle", playShuffleSound);
			editor.putBoolean("playBzzzt", playBzzztSound);
			editor.putBoolean("playBase", playBaseSound);
			editor.putBoolean("playFlipCard", playFlipCardSound);
			editor.putBoolean("autoPlay", autoPlay);
			editor.putBoolean("singleClick", singleClick);
			editor.putBoolean("showWinningAnim", showWinningAnim);
			editor.putInt("difficulty", difficulty); 
			editor.putInt("adSetting", adSetting);
			editor.putInt("adCompChoice", adCompChoice);
			
			editor.putInt("backgroundColor", backgroundColor);
			editor.putInt("backgroundBrightness", backgroundBrightness);
			editor.putInt("backgroundTexture", backgroundTexture);
			
			editor.putInt("currentDeck", currentDeck);
			editor.putInt("currentFace", currentFace);
			editor.putString("currentDownloadDeck", downloadDeck);
			
			editor.putInt("animationSpeed", animationSpeed);
			editor.putBoolean("motionBlur", motionBlur);
			editor.putBoolean("highlightSelected", highlightSelected);
			editor.putBoolean("straightenCards", straightenCards);
			editor.putBoolean("drawShadows", drawShadows);
			editor.putBoolean("deckOnRight", deckOnRight);
			editor.putString("customImage", customImage);
			editor.putBoolean("customImageRotate", customImageRotate);
			
			editor.putBoolean("sortBases", sortBases);
			for (int i = 0; i < 4; i++) { editor.putInt("baseOrder" + i, baseOrder[i]); }
			
			editor.putBoolean("useGooglePlus", useGooglePlus);
			editor.putBoolean("showMenuButton", showMenuButton);
			editor.putBoolean("showSoundButton", showSoundButton);
			editor.putBoolean("showHintButton", showHintButton);
			editor.putBoolean("showUndoButton", showUndoButton);
			editor.putBoolean("showRedoButton", showRedoButton);
			editor.putInt("frontButtonsSize", frontButtonsSize);
			editor.putBoolean("hideGPlussed", hideGPlussed);
			
			// Writing savedVersion here is what makes the next loadSettings treat the install as
			// not new.
			editor.putString("upgradeMessageShown", savedVersion);
			
			editor.putString("LastCustomAdURL", lastCustomAdUrl);
			editor.putBoolean("ShowExplodeMessage", showExplodeMessage);
			
			editor.putBoolean("ach10wins", tenWinsAchieved);
			editor.putBoolean("ach20wins", twentyWinsAchieved);
			editor.putBoolean("ach50wins", fiftyWinsAchieved);
			editor.putBoolean("ach100wins", hundredWinsAchieved);

			editor.putBoolean("ach2mins", twoMinutesAchieved);
			editor.putBoolean("ach1min", oneMinuteAchieved);

			editor.putBoolean("ach710points", points710Achieved);
			editor.putBoolean("ach730points", points730Achieved);
			editor.putBoolean("ach745points", points745Achieved);

			editor.putBoolean("ach1000bucks", thousandBucksAchieved);
			editor.putBoolean("ach2000bucks", twoThousandBucksAchieved);
			editor.putBoolean("ach5000bucks", fiveThousandBucksAchieved);
			editor.putBoolean("ach10000bucks", tenThousandBucksAchieved);
			editor.putBoolean("ach20000bucks", twentyThousandBucksAchieved);
			editor.putBoolean("ach50000bucks", fiftyThousandBucksAchieved);
			editor.putBoolean("ach100000bucks", hundredThousandBucksAchieved);
			editor.putBoolean("ach200000bucks", twoHundredThousandBucksAchieved);
			editor.putBoolean("ach500000bucks", fiveHundredThousandBucksAchieved);
			editor.putBoolean("ach1000000bucks", millionBucksAchieved);
			
			editor.putLong("MultiPlayerStartTime", multiPlayerStartTime);
			editor.putBoolean("PrivacyPolicyAccepted", privacyPolicyAccepted);
			 
			// Score statistics go into the same editor, so they are committed together with the
			// fields by one apply.
			Scores.saveStats(editor);
			
			// apply commits to memory at once and writes to disk in the background, without
			// returning a result.
			editor.apply();
		}
		finally
		{
			saveInProgress = false;
		}
		
		// Reached only when the write completed; an exception skips this line, so the settings
		// stay dirty and are retried.
		settingsDirty = false;
	}
	
	// never set scores directly.  always go through here so we can 'dirty' the settings and save them later
	synchronized public void addScore(int num) {
		// Statistics record every nonzero change except -52, and setScore's call with 0 only
		// refreshes the display. The UI update is posted to the UI thread and skipped when no
		// activity is set.
		score = score + num;
		settingsDirty = true;
		if (num != 0 && num != -52) {
			Scores.recordScore(score);
		}
		if (currentActivity == null) { return; }
		currentActivity.runOnUiThread(new ScoreUpdateRunnable(this, num));
	}
	
	public int getScore() {
		return score;
	}
	
	/**
	 * Assigns directly, then calls addScore(0) so the display refreshes without recording a score
	 * change.
	 */
	public void setScore(int newScore) {
		score = newScore;
		settingsDirty = true;
		addScore(0);
	}
	
	public void resetScore() {
		setScore(0);
	}
	
	public void loadSound(int id, int resId, int priority) {
		// Requires loadSounds to have created soundPool and soundIds; the pool's sample id is
		// stored under the game's own id.
		soundIds.put(id, soundPool.load(this, resId, priority));
	}
	
	 public void loadSound(int id, int resId) {
		loadSound(id, resId, 1);
	}
	
	/**
	 * Each sound is gated by the master switch, the pool's existence and its own flag; ids outside
	 * 1 to 7 skip the per-sound check. Volume is a percentage turned into a 0 to 1 gain for both
	 * channels, for example 75 gives 0.75f. It plays once (loop 0) at normal rate, and errors are
	 * logged.
	 */
	public void playSound(int id)
	{
		if (!soundEnabled) { return; }
		if (soundPool == null) { return; }
		
		switch (id)
		{
			case 1: if (!playDealSound) { return; } break;
			case 2: if (!playTurnCardSound) { return; } break;
			case 3: if (!playWinSound) { return; } break;
			case 4: if (!playShuffleSound) { return; } break;
			case 5: if (!playBzzztSound) { return; } break;
			case 6: if (!playBaseSound) { return; } break;
			case 7: if (!playFlipCardSound) { return; } break;
		}
		
		float volumef = volume / 100.0f;
		
		try {
			lastStreamId = soundPool.play(soundIds.get(id), volumef, volumef, 1, 0, 1.0F);
		} catch (Exception e) {  Logger.error("Common", "PlaySound()", e);  } catch (Error ee) {  Logger.error("Common", "PlaySound()", ee);  } 
	}
	
	/**
	 * Stops only the stream started by the last playSound call.
	 */
	public void stopSound() {
		if (!soundEnabled) { return; }
		if (soundPool == null) { return; }
		try { soundPool.stop(lastStreamId); } catch (Exception e) {  Logger.error("Common", "StopSound()", e);  } catch (Error ee) {  Logger.error("Common", "StopSound()", ee);  } 
	}
	
	/**
	 * Skips silently when there is no activity or it is finishing, since a finishing activity
	 * cannot show the message.
	 */
	public void showMessageResource(final int resId, final int duration) {
		if (currentActivity == null) { return; }
		if (currentActivity.isFinishing()) { return; }
		currentActivity.runOnUiThread(new MessageResourceRunnable(this, resId, duration)); 
	}
	public void showMessageResource(final int resId) {
		showMessageResource(resId, 0); 
	}
	
	public void showMessage(final CharSequence message, final int duration) {
		if (currentActivity == null) { return; }
		if (currentActivity.isFinishing()) { return; }
		currentActivity.runOnUiThread(new MessageRunnable(this, message, duration));
	}
	public void showMessage(CharSequence message) {
		showMessage(message, 0); 
	}

	/**
	 * Goes through showMessage with duration 1, not through PopupRunnable like the two-argument
	 * overload.
	 */
	public void showPopup(final CharSequence message) {
		showMessage(message, 1);
	}
	
	/**
	 * Adds an instance check to the activity checks before posting the popup to the UI thread.
	 */
	public void showPopup(final CharSequence message, final int duration) {
		if (currentActivity == null) { return; }
		if (currentActivity.isFinishing()) { return; }
		if (instance == null) { return; }
		currentActivity.runOnUiThread(new PopupRunnable(this, message, duration));
	}
	
	public void showShortPopup(final CharSequence message) { showPopup(message, 0); }
	public void showPopupResource(final int resId) { showPopup(getText(resId), 0); }
	public void showLongPopup(final CharSequence message) {
		showPopup(message, 1);
	}
	public void showLongPopupResource(final int resId) { showPopup(getText(resId), 1); }
	
	/**
	 * Ignores null or empty URLs. When the URL equals AppInfo's ad URL, AppInfo is told it was
	 * opened before the browser starts. FLAG_ACTIVITY_NEW_TASK starts the view in its own task,
	 * and launch failures, such as no app able to open the URL, are logged.
	 */
	public void browseTo(String url) {
		if (url == null) { return; }
		if ("".equals(url)) { return; }
		if (url.equals(com.aldebex.sol3dtabpro.database.AppInfo.getAdUrl())) { com.aldebex.sol3dtabpro.database.AppInfo.onAdUrlOpened(); }
		
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			myIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			currentActivity.startActivity(myIntent);
		} catch (Exception e) {  Logger.error("Common", "BrowseTo()", e);  } catch (Error ee) {  Logger.error("Common", "BrowseTo()", ee);  }
	}

	/**
	 * Sends plain text through a chooser titled with the Send_Mail string; the recipient array
	 * holds the given address and an empty string.
	 */
	public void sendEmail(String email, String subject, String message) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		emailIntent.setType("text/plain"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email, ""}); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message); 
		
		try {
			String prompt = getText(R.string.Send_Mail).toString();
			currentActivity.startActivity(Intent.createChooser(emailIntent, prompt));
		} catch (Exception e) {  Logger.error("Common", "SendEmail()", e);  } catch (Error ee) {  Logger.error("Common", "SendEmail()", ee);  }
	}
	
	/**
	 * Shows nothing when Front.current is missing or finishing or currentActivity is finishing; an
	 * exception while checking, such as a null currentActivity, also just returns. The command
	 * string travels with the dialog to DialogRunnable, as in "adResetScores" or
	 * "adUninstallDeck", and empty button texts are passed on as given.
	 */
	public void showDialog(final String title, final CharSequence message, final String yesButtonText, final String noButtonText, final String command, final String neutralButtonText)
	{
		boolean finishing;
		try
		{
			if (Front.current == null) { return; }
			if (Front.current.isFinishing()) { return; }
			
			finishing = currentActivity.isFinishing();
		} catch (Exception e) { return; } catch (Error ee) { return; }
		if (finishing) { return; }
		currentActivity.runOnUiThread(new DialogRunnable(this, message, title, yesButtonText, noButtonText, neutralButtonText, command)); 
	}
	
	public void showWhatsNew() {
		// The positive button carries the store link as its command; the title appends appVersion.
		showDialog(getText(R.string.Whats_New).toString() + " " + appVersion, 
				getText(R.string.whatsnew_message), 
				getText(R.string.Rate_it).toString(), getText(R.string.Close).toString(), AppInfo.getStoreLink(), ""); 
	}
	
	public void showWelcome(boolean freshInstall) {
		// The command is "setFirstTimeToFalse" only for a fresh install, otherwise empty.
		showDialog(getText(R.string.Welcome_to).toString(), 
				getText(R.string.firsttime_message), 
				getText(R.string.Close).toString(), "", (freshInstall ? "setFirstTimeToFalse" : ""), ""); 
	}

	public void showResetScoresDialog() {
		showDialog(getText(R.string.scores_Reset_Scores).toString(), getText(R.string.scores_Clear_scores), 
				getText(R.string.Yes).toString(), getText(R.string.No).toString(), "adResetScores", ""); 
	}
	
	/**
	 * Name remembered for the "adUninstallDeck" command, since the dialog itself carries only the
	 * command string.
	 */
	String deckToUninstall;
	public void showUninstallDialog(String name) {
		deckToUninstall = name;
		showDialog(getText(R.string.dl_Uninstall).toString() + " " + name + "?", 
				getText(R.string.dl_Uninstall_question), 
				getText(R.string.dl_Uninstall).toString(), getText(R.string.Close).toString(),
				"adUninstallDeck", ""); 
	}
	
	public void showGooglePlusDialog() {
		// The message starts with GPlusHelper.lastError followed by the retry question.
		showDialog(getText(R.string.options_GPlus).toString(),
				GPlusHelper.lastError  + "\n" + getText(R.string.gPlus_AskRetry),
				getText(R.string.Yes).toString(), getText(R.string.No).toString(),
				"adNoMoreGPlus", "");
	}
	
	public void showSolveErrorDialog() {
		showDialog(getText(R.string.solve_error_title).toString(),
				getText(R.string.solve_error_message),
				getText(R.string.Close).toString(), "",
				"", "");
	}
	
	public void showDialog(String title, CharSequence message) {
		showDialog(title, message, getText(R.string.Close).toString(), "", "", ""); 
	}
	 
	/**
	 * On Android N and later it takes the first configured locale that matches the app's asset
	 * locales; earlier it uses the configuration locale. A null locale or language gives "en".
	 */
	public static String getLanguage() {
		Resources rs = instance.getResources();
		Locale culture = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			culture = rs.getConfiguration().getLocales().getFirstMatch(rs.getAssets().getLocales());
		} else {
			culture = rs.getConfiguration().locale;
		}
		String language = null;
		if (culture != null) { language = culture.getLanguage(); }
		if (language == null) { language = "en"; }
		return language;
	}
	
	/**
	 * A null argument gives false instead of comparing.
	 */
	public static boolean isLanguage(String check) {
		if (check == null) { return false; }
		return check.equals(getLanguage());
	}
	
	 public static boolean isEnglish() {
		 return isLanguage("en");
	 }
	 
	 public static boolean isFrench() {
		return isLanguage("fr");
	}
	public static boolean isJapanese() {
		return isLanguage("ja"); 
	} 
	public static boolean isChinese() {
		return isLanguage("zh");
	}
	public static boolean isHindi() {
		return isLanguage("hi");
	}
	public static boolean isIndonesian() {
		return isLanguage("in");
	}
	public static boolean isDutch() {
		return isLanguage("nl");
	}
	public static boolean isRussian() {
		return isLanguage("ru");
	}
	 
	/**
	 * Scales a base size first by platform (half on Lollipop and later, 0.675 before) and then by
	 * the first matching language. For example 30 on Lollipop becomes 15, then French gives 13.
	 * Chinese depends on size and width: pre-Lollipop 100 gives 67, then 53 (times 0.8) when
	 * screenWidth is over 600, else 46 (times 0.7). Earlier checks return first, so their order
	 * decides the result.
	 */
	public int scaleTextSize(int x) {
		x = isLollipopOrLater() ? (int) (x * 0.5f) : (int) (x * .675f);
		if (isFrench()) { return (int) (x * .9f); }
		if (isHindi()) { return (int) (x * .95f); }  
		if (isIndonesian()) { return (int) (x * .9f); }
		if (isDutch()) { return (int) (x * .85f); }
		if (isRussian()) { return (int) (x * .8f); }
		
		if (screenWidth > 600 && x > 50 && isChinese()) { return (int) (x * .8f); }
		
		if (isJapanese()) { return (int) (x * .75f); }
		if (isChinese()) { return x > 50 ? (int) (x * .7f) : (int) (x * .8f); }
		return x;
	}
	/**
	 * Returns null when the id is not in currentActivity's layout; the size is scaled and the
	 * listener attached only when one is given.
	 */
	public Button findButton(int id, View.OnClickListener command, int textSize) {
		Button button = (Button) currentActivity.findViewById(id);
		if (button != null) {
			button.setTextSize(scaleTextSize(textSize));
			if (command != null) { button.setOnClickListener(command); }
		}
		return button;
	}
	
	public Button findButton(int id, View.OnClickListener command) {
		return findButton(id, command, 30);
	}
	
	/**
	 * Applies the fixed base size 23 and the given checked state after attaching any listener.
	 */
	public ToggleButton findToggleButton(int id, View.OnClickListener command, boolean initialValue) {
		ToggleButton button = (ToggleButton) currentActivity.findViewById(id);
		if (button != null) {
			button.setTextSize(scaleTextSize(23));
			if (command != null) { button.setOnClickListener(command); }
			button.setChecked(initialValue);
		}
		return button;
	}
	
	/**
	 * Looks up the system holo radio drawable by name; getIdentifier returns 0 when the platform
	 * lacks it, and the default drawable then stays.
	 */
	public RadioButton setupRadioButton(int id, View.OnClickListener command, boolean initialValue) {
		RadioButton radio = (RadioButton) currentActivity.findViewById(id);
		if (radio != null) {
			radio.setTextSize(scaleTextSize(23));
			if (command != null) { radio.setOnClickListener(command); }
			try
			{
				int resId = Resources.getSystem().getIdentifier("btn_radio_holo_dark", "drawable", "android");
				if (resId != 0) { radio.setButtonDrawable(resId); }
			}
			catch (Exception e) {  Logger.error("Common", "SetupRadioButton()", e);  } catch (Error ee) {  Logger.error("Common", "SetupRadioButton()", ee);  } 
			radio.setChecked(initialValue);
		}
		return radio;
	}
	
	/**
	 * Same steps as setupRadioButton with the holo check-box drawable and base text size 28.
	 */
	public CheckBox setupCheckBox(int id, View.OnClickListener command, boolean initialValue) {
		CheckBox checkBox = (CheckBox) currentActivity.findViewById(id);
		if (checkBox != null) {
			checkBox.setTextSize(scaleTextSize(28));
			if (command != null) { checkBox.setOnClickListener(command); }
			try
			{
				int resId = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
				if (resId != 0) { checkBox.setButtonDrawable(resId); }
			}
			catch (Exception e) {  Logger.error("Common", "SetupCheckBox()", e);  } catch (Error ee) {  Logger.error("Common", "SetupCheckBox()", ee);  } 
			checkBox.setChecked(initialValue);
		}
		return checkBox;
	}
	
	/**
	 * The three public wrappers differ only in the base size passed here: 26, 36 or 50.
	 */
	private TextView findTextView(int id, int textSize) {
		TextView textView = (TextView) currentActivity.findViewById(id);
		if (textView != null) {
			textView.setTextSize(scaleTextSize(textSize));
		}
		return textView;
	}
	
	public TextView findTextViewMedium(int id) {
		return findTextView(id, 36);
	}
	
	public TextView findTextViewLarge(int id) {
		return findTextView(id, 50);
	}
	
	public TextView findTextViewSmall(int id) {
		return findTextView(id, 26);
	}
	
	/**
	 * Does nothing when the current activity is already of the requested class; the switch itself
	 * runs on the UI thread.
	 */
	public static void switchActivity(Class<?> cls) {
		if (currentActivity.getClass() == cls) { return; }
		currentActivity.runOnUiThread(new SwitchActivityRunnable(cls)); 
	}
	
	public static void traceOperation(String tag, String operation, String phase, int step) {
	}
	
	/**
	 * Marks the front screen for a reload so the new back is drawn, and dirties settings for
	 * saving.
	 */
	public void setCurrentDeck(int deck) {
		currentDeck = deck;
		if (Front.current != null) { Front.current.needsReload = true; }
		settingsDirty = true;
	}
	
	public int getCurrentDeck() {
		return currentDeck;
	}
	
	/**
	 * Checked in order: deck 17 without a custom back falls back to 14; deck 18 returns the
	 * downloaded back; otherwise the cached background for the index is used. Any exception there,
	 * such as an index outside the array, resets the deck to 14, and a null or failing entry falls
	 * through to decoding the aback_mix1 resource, or null if that also fails.
	 */
	public Bitmap getDeckBitmap()
	{
		if (currentDeck == 17 && !ImageCache.customBackFound) { setCurrentDeck(14); }
		if (currentDeck == 18) { return ImageCache.getBack(); }
		try {
			if (ImageCache.backgrounds[currentDeck] != null) {
				return ImageCache.backgrounds[currentDeck];
			}
		} catch (Exception e) { setCurrentDeck(14); } catch (Error ee) { setCurrentDeck(14); } 
		try {
			return BitmapFactory.decodeResource(Front.current.getResources(), R.drawable.aback_mix1);
		} catch (Exception e) { setCurrentDeck(14); return null; } catch (Error ee) { setCurrentDeck(14); return null; } 
	}
	
	/**
	 * Leaving face 3 drops deck 18 through setCurrentDeck, which is the only path here that sets
	 * settingsDirty.
	 */
	public void setCurrentFace(int face) {
		currentFace = face;
		if (currentFace != 3) {
			if (currentDeck == 18) { setCurrentDeck(14); }
		}
	}
	
	public int getCurrentFace() {
		return currentFace;
	}
	
	/**
	 * Face 3 and deck 18 are set before loading, so each early return leaves them set without
	 * saving. Only after the back loads and Deck exists are the cards reset, two named decks given
	 * matching background colours, and settings saved at once.
	 */
	public void setDownloadDeck(String deckName) {
		currentFace = 3;
		currentDeck = 18;
		downloadDeck = deckName;
		if (!ImageCache.loadDownloadDeck()) { return; }
		Bitmap back = ImageCache.getBack();
		if (back == null) { return; }
		if (Deck.instance == null) { return; }
		Deck.instance.resetCards();
		if ("precious".equals(deckName)) { backgroundColor = 0xFF006060; backgroundBrightness = 96; }
		if ("flowers".equals(deckName)) { backgroundColor = 0xFF050050; backgroundBrightness = 80; }
		settingsDirty = true; saveSettings();
	}
	
	public String getDownloadDeck() {
		return currentFace == 3 ? downloadDeck : "";
	}
	
	/**
	 * Path ends with a slash so callers can append file names directly.
	 */
	static public String getStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.solitaire3d/";
	}
	
	/**
	 * Recycling and historyState 1 shorten to 10 percent and historyState above 1 lengthens to 130
	 * percent, ahead of the speed setting. Otherwise speed 0 to 6 maps 1.6 down to 0.1, for
	 * example 400 at speed 3 gives 300; an out-of-range speed returns the base.
	 */
	public int getAnimationDuration(int normalBase) {
		if (Deck.instance.canRecycle()) { return (int) (normalBase * 0.1f); }
		if (Deck.instance.historyState == 1) { return (int) (normalBase * 0.1f); }
		if (Deck.instance.historyState > 1) { return (int) (normalBase * 1.3f); }
		switch (animationSpeed) {
		case 0: return (int) (normalBase * 1.6f);
		case 1: return (int) (normalBase * 1.3f);
		case 2: return (int) (normalBase * 1.0f);
		case 3: return (int) (normalBase * 0.75f);
		case 4: return (int) (normalBase * 0.5f);
		case 5: return (int) (normalBase * 0.3f);
		case 6: return (int) (normalBase * 0.1f);
		}
		return normalBase;
	}
	
	/**
	 * Same structure as getAnimationDuration with milder factors; historyState 1 gets no special
	 * case here. For example 400 at speed 6 gives 220, and speed 3 returns the base.
	 */
	public int getAnimationDelay(int normalBase) {
		if (Deck.instance.canRecycle()) { return (int) (normalBase * 0.55f); }
		if (Deck.instance.historyState > 1) { return (int) (normalBase * 1.0f); }
		switch (animationSpeed) {
		case 0: return (int) (normalBase * 1.75f);
		case 1: return (int) (normalBase * 1.5f);
		case 2: return (int) (normalBase * 1.25f);
		case 3: return normalBase;
		case 4: return (int) (normalBase * 0.85f);
		case 5: return (int) (normalBase * 0.7f);
		case 6: return (int) (normalBase * 0.55f);
		}
		return normalBase;
	}
	
	//various tracking functions
	 public String getScoreLabel() {
		// Mode 1 and mode 2 each pick one of two label strings by drawThreeCards; any other mode
		// yields "", which postGooglePlusScore treats as nothing to submit.
		String scoreLabel = gameMode == 1 ? (drawThreeCards ? getText(R.string.gp_lb_n3).toString() : getText(R.string.gp_lb_n1).toString()) : "";
		scoreLabel = gameMode == 2 ? (drawThreeCards ? getText(R.string.gp_lb_v3).toString() : getText(R.string.gp_lb_v1).toString()) : scoreLabel;
		return scoreLabel;
	}
	
	/**
	 * Runs only with useGooglePlus on and a successful sign-in check; the library request is given
	 * the current label, and its reply is handled by HighScoreResultCallback.
	 */
	private void checkForNewHighScore() {
		if (!useGooglePlus) { return; }
		if (!Front.current.checkGplusSignIn()) { return; }
		try {
			com.google.android.gms.games.b.i.a(Front.current.getGoogleApiClient(), getScoreLabel(), 2, 0).a(new HighScoreResultCallback(this));
		} catch (Exception e) { Logger.error("Common", "checkForNewHighScore()", e); } catch (Error ee) { Logger.error("Common", "checkForNewHighScore()", ee); }
	}
	
	/**
	 * Accepts a result only when it is non-null, its b().e() is 0 and its c() is non-null.
	 */
	boolean isValidResult(com.google.android.gms.games.a.l result) {
		if (result == null) { return false; }
		if (result.b().e() != 0) { return false; }
		if (result.c() == null) { return false; }
		return true;
	}
	
	/**
	 * Returns early unless every gate passes: online use allowed (otherwise useGooglePlus is
	 * switched off), no deal in progress, no tampered scores, a licensed and untampered install,
	 * and a non-empty label. It then checks for a new high score and submits getScore() under the
	 * same label; any failure is logged.
	 */
	public void postGooglePlusScore() {
		if (!useGooglePlus) { return; }
		if (!isOnlineAllowed()) { useGooglePlus = false; return; }
		if (Deck.instance.dealPhase != 0) { return; }
		try {
			Front.current.checkGplusSignIn();
			if (Scores.hasTamperedScores()) { return; }
			if (LicenseChecker.isUnlicensed()) { return; }
			if (LicenseChecker.isTampered()) { return; }
			String scoreLabel = getScoreLabel();
			if ("".equals(scoreLabel)) { return; } 
			checkForNewHighScore();
			com.google.android.gms.games.b.i.a(Front.current.getGoogleApiClient(), scoreLabel, getScore());
		} catch (Exception e) { Logger.error("Common", "postGooglePlusScore()", e); } catch (Error ee) { Logger.error("Common", "postGooglePlusScore()", ee); }
	}
	
	/**
	 * The version checks below compare against API levels 8, 16, 19 and 21, the levels of Froyo,
	 * Jelly Bean, KitKat and Lollipop.
	 */
	private static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean isFroyoOrLater() {
		int version = getSdkVersion();
		return version >= 8;
	}

	public static boolean isJellyBeanOrLater() {
		int version = getSdkVersion();
		return version >= 16;
	}
	
	public static boolean isKitKatOrLater() {
		int version = getSdkVersion();
		return version >= 19;
	}
	 
	public static boolean isLollipopOrLater() {
		int version = getSdkVersion();
		return version >= 21;
	}
	
	/**
	 * Online features are refused only for builds that AppInfo reports as offline.
	 */
	public static boolean isOnlineAllowed() {
		if (AppInfo.isOfflineBuild()) { return false; }
		return true;
	}
	
	// Formats a duration as [h:]mm:ss, optionally followed by .mmm milliseconds
	public static String formatTime(long millis, boolean showMillis) {
		String hours = "";
		String minutes = "";
		String fraction = "";
		if (showMillis) {
			fraction = "" + millis % 1000L;
			// Pads the millisecond part to three digits, so 7 becomes "007".
			while (fraction.length() < 3) { fraction = "0" + fraction; }
		}
		long seconds = millis / 1000L;
		if (seconds >= 3600L) {
			hours = "" + seconds / 3600L;
			// Preset so an exact hour still prints a minutes field, for example 3600000 ms as
			// "1:00:00".
			minutes = "00";
			seconds %= 3600L;
		}
		if (seconds >= 60L) {
			minutes = "" + seconds / 60L;
			seconds %= 60L;
			if (!"".equals(hours) && minutes.length() == 1) { minutes = "0" + minutes; }
		}
		String result = "" + seconds;
		// Seconds get a leading zero only when a larger unit precedes them, so 65 s prints "1:05"
		// but 5 s prints "5".
		if ((!"".equals(hours) || !"".equals(minutes)) && result.length() == 1) { result = "0" + result; }
		if (!"".equals(hours)) {
			result = hours + ":" + minutes + ":" + result;
		} else if (!"".equals(minutes)) {
			result = minutes + ":" + result;
		}
		if (showMillis) {
			if (millis == 0L) {
				result = "";
			} else {
				result = result + "." + fraction;
			}
		}
		return result;
	}

	/**
	 * Asks once, only after 20 minutes of accumulated play and only for English; the flag is set
	 * before the dialog so a second call returns early.
	 */
	public void showRateDialog() {
		if (rateDialogShown) { return; }
		if (absoluteTime < 1200000L) { return; }
		
		if (!isEnglish()) { return; }		// only prompt if english
		rateDialogShown = true;
		showDialog("Your thoughts?", 
			"Rate  if you are enjoying this, or\n" +
			"Contact  me with your ideas, or\n" +
			"Dismiss  this and you won't be asked again.  :) ", 
			"Rate", 
			"Dismiss", 
			"RateEmailDismiss", 
			"Contact");
	}
	
	/**
	 * Saves only when signed in with a connected client, games played and the score not locked.
	 * The save is named by the install's unique id. In mode 2 the saved score is the field plus
	 * 52, for example -40 becomes 12 and the caption ends "(V3: $12)"; in mode 1 the caption shows
	 * the total games played. Accumulated time includes the current session, and the work runs in
	 * SaveScoreTask.
	 */
	public void saveScoreToGooglePlus() {
		if (!useGooglePlus) { return; }
		if (!Front.current.isSignedIn()) { Logger.warn("Common", "Unexpected save attempt (1)"); return; } 
		if (!Front.current.getGoogleApiClient().j()) { Logger.warn("Common", "Unexpected save attempt (2)"); return; }
		if (Scores.hasNoGames()) { return; }
		if (Scores.scoreLocked) { return; }
		
		final String leaderboardId = getUniqueId();
		String caption = getDeviceName();
		// This local score hides the field of the same name for the rest of the method.
		int score = gameMode == 2 ? this.score + 52 : this.score;
		if (gameMode == 1) { caption += " (N" + (drawThreeCards ? "3" : "1") + ": " + Scores.getTotalGamesPlayed() + ")"; }
    	if (gameMode == 2) { caption += " (V" + (drawThreeCards ? "3" :"1") + ": $" + score + ")"; }
    	long accumTime = absoluteTime + SystemClock.uptimeMillis() - sessionStartTime;
    	Bitmap screenshot = BitmapFactory.decodeResource(this.getResources(), R.drawable.saveicon);
    	
    	try {
	    	new SaveScoreTask(this, score, leaderboardId, screenshot, caption, accumTime).execute();
		} catch (Exception e) { Logger.error("Common", "saveCurrentScoreToGooglePlus()", e); } catch (Error ee) { Logger.error("Common", "saveCurrentScoreToGooglePlus()", ee); }
	}
	
	/**
	 * Generates a random UUID once, removes its hyphens to leave 32 hexadecimal characters, stores
	 * it in its own PREF_UNIQUE_ID file and caches it; synchronized so two first callers cannot
	 * create different ids.
	 */
	public synchronized static String getUniqueId() {
		 if (uniqueId == null) {
		         SharedPreferences sharedPrefs = instance.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
		         uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
		         if (uniqueId == null) {
		             uniqueId = UUID.randomUUID().toString();
		             uniqueId = uniqueId.replaceAll("-", "");
		             SharedPreferences.Editor editor = sharedPrefs.edit();
		             editor.putString("PREF_UNIQUE_ID", uniqueId);
		             editor.apply();
		         }
		 }
		 return uniqueId;
	}
	
	/** Returns the consumer friendly device name */
	
	public String getDeviceName() {
 		String manufacturer = Build.MANUFACTURER;
 		String model = Build.MODEL;
		// A model that already starts with the manufacturer is used alone so the name is not
		// doubled; otherwise, for example "maker" and "X1" give "Maker X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases only the first character; null or empty gives "" and an already uppercase start
	 * is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		} 
	} 
	
	/**
	 * The view id must exist in currentActivity, since the result of findViewById is used
	 * directly.
	 */
	public void updateViewVisibility(int id) {
		int value = View.VISIBLE;	// hidden in the pro editions
		String appId = getText(R.string.my_app_id).toString();
		if ("s3dpro".equals(appId) || "s3dtabpro".equals(appId)) {
			value = View.GONE;
		}
		currentActivity.findViewById(id).setVisibility(value); 
	}
	
	/**
	 * Zero means not yet computed. The fit factor is the smaller of the width ratio to 480 and the
	 * height ratio to 320, for example 1280x720 gives min(2.667, 2.25) = 2.25, so 100 scales to
	 * 225. Once nonzero it is never recomputed, so later changes to the screen fields do not
	 * affect it.
	 */
	static private float cachedScale = 0;
	static public int scaleDimension(int baseNumber) {
		if (cachedScale == 0) { 
			float wr = screenWidth / 480.0f;
			float hr = screenHeight / 320.0f;
			cachedScale = (wr > hr) ? hr : wr;
		}
		return (int) (baseNumber * cachedScale);
	}
	
	/**
	 * Large and extra-large layouts both pass the size comparison, and forceLargeScreen overrides
	 * it for any layout.
	 */
	static public boolean isLargeScreen() {
		boolean result = (instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		result = result || forceLargeScreen; 
		return result;
	}
	
	/**
	 * Compares each signing certificate's subject with the debug principal and stops at the first
	 * match; debugBuild ends up reflecting the last certificate compared. Any failure, including a
	 * certificate parse error, is logged and leaves debugBuild as it was.
	 */
	public void checkIfDebugMode() {
		try 
		{
			Signature[] sigs = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			for (int i=0; i < sigs.length; i++) {
				debugBuild = ((X509Certificate) fact.generateCertificate(new ByteArrayInputStream(sigs[i].toByteArray()))).getSubjectX500Principal().equals(Common.debugCertPrincipal);
				if (debugBuild) { break; }
			}
		} catch (Exception e) { Logger.error("Common", "checkIfDebugMode()", e); } catch (Error ee) { Logger.error("Common", "checkIfDebugMode()", ee); }
	}
	 
}
