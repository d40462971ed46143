/*
 * Runs the game screen. It builds the views, lays out the translucent overlay buttons and score
 * box from user settings, and maps hardware keys to undo, redo, menu and quit. It also times play
 * and connects Google Play Games sign-in, leaderboards, achievements and sharing. onCreate only
 * shows a loading dialog and posts FrontUpdateRunnable. setupViews sets created at its end, and
 * onResume calls restoreUi only after that, because restoreUi uses the renderer and Deck.instance.
 * State is shared through static singletons (Common.instance, Deck.instance, Rules.instance) and
 * the static current field. Play time is counted from pausedAt, which is reset on each resume and
 * added into timePlayedSoFar on pause or win.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.aldebex.license.LicenseChecker;
import com.aldebex.sol3dtabpro.database.AppInfo;
import com.aldebex.sol3dtabpro.database.CompatHelper;
import com.aldebex.sol3dtabpro.database.DatabaseHelper;
import com.aldebex.sol3dtabpro.database.GPlusHelper;
import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.database.SignInCallback;
import com.aldebex.sol3dtabpro.game.Rules;
import com.aldebex.sol3dtabpro.graphics.LayoutConfig;
import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements SignInCallback so the sign-in helper can report back through onSignInSucceeded and
 * onSignInFailed.
 */
public class Front extends Activity implements SignInCallback {

	/**
	 * Static reference to the latest instance, set in onCreate; animateScores, shareText and
	 * showSplashScreen read it.
	 */
	public static Front current;
	/**
	 * Static flag cleared in onResume; isPaused is the per-instance flag that onPause and
	 * onDestroy set.
	 */
	public static boolean paused = false;
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
	 * first initialises this class. scheduleUpdate posts the score timer here, and onPause removes
	 * it.
	 */
	static final Handler mainHandler = new Handler();
	/**
	 * Created lazily by getSignInHelper; most callers check it for null because sign-in callbacks
	 * can arrive before or after setup.
	 */
	protected GPlusHelper signInHelper;	
	public GLSurfaceView surfaceView = null;
	public GameRenderer renderer = null;	
	public LinearLayout menuBacking = null;	
	public LinearLayout subMenu = null;
	private Button newGameButton;
	private Button currentGameButton;
	public Button newGameOverlayButton = null;
	public Button replayButton = null;
	Button quitButton;
	private RelativeLayout gameOverLayout;
	private LinearLayout scoreLayout = null;
	TextView scoreLabel = null;
	TextView scoreText = null;
	public ImageView gplusWinImage = null;
	ImageView menuImage = null;
	ImageView soundImage = null;
	public ImageView hintImage = null;
	public ImageView undoImage = null;
	public ImageView redoImage = null;

	private final String tag = "Front";
	/**
	 * Set when a held Back key triggers a full undo; the next Menu key press is then swallowed
	 * once and clears it.
	 */
	private boolean menuBackPending;
	
	private View.OnClickListener menuClickListener = new FrontMenuClickListener(this);
	private View.OnClickListener buttonClickListener = new FrontButtonClickListener(this);
	private View.OnLongClickListener longClickListener = new FrontLongClickListener(this);
	float previousTouchTime = 0;
	long lastTouchTime = 0;
	long touchDownTime = 0;
	View.OnTouchListener touchListener = new FrontTouchListener(this);
	private View.OnClickListener gplusClickListener = new FrontSignInClickListener(this);
	    
	protected ProgressDialog splashDialog;
	
	private DisplayMetrics metrics = null;
	/**
	 * Uptime baseline for play-time accounting; restoreUi and scheduleUpdate(true) reset it, and
	 * onPause and accumulateTime measure from it.
	 */
	long pausedAt = 0;	
	/**
	 * Uptime of the first Back press in a hold; 0 means no hold is being tracked, and onKeyUp
	 * clears it.
	 */
	long backPressTime = 0;
	/**
	 * Same hold tracking as backPressTime, used for the Search key.
	 */
	private long menuPressTime = 0;
	/**
	 * While a save is in progress, the first key press is swallowed and this is set; the second
	 * press clears the save flag and goes on.
	 */
	private boolean backFirstPress = false;
	/**
	 * Alternates with Deck.dismissHint so that one press only removes a hint and the next one acts
	 * normally.
	 */
	private boolean hintPending = false;
	boolean touchHeld = false;
	boolean isPaused = false;
	/**
	 * True until the first restoreUi, which then only refreshes the stock button instead of
	 * reloading bitmaps.
	 */
	boolean firstResume = true;
	/**
	 * When set, the next non-first restoreUi reloads the deck images and resets the cards, then
	 * clears it.
	 */
	public boolean needsReload = false;
	/**
	 * Actions waiting for a Google Play sign-in.
	 */
	boolean pendingLeaderboard = false;
	boolean pendingAchievements = false;
	boolean pendingShare = false;
	/**
	 * Set after a failed or broken sign-in so restoreUi stops retrying automatically; cleared when
	 * a sign-in succeeds.
	 */
	private boolean signInSkipped = false;
	Button solutionButton = null;
	/**
	 * Last value given to setLoading; repeated calls with the same value are ignored.
	 */
	boolean loading = false;

	/**
	 * Passed to the GPlusHelper constructor; it is read only when the helper is first created.
	 */
	protected int gameType = 9;
	protected boolean autoSignIn = true;
	
	/**
	 * Lazily creates the helper with gameType and autoSignIn as they are at the first call; later
	 * changes to those fields do not reach an existing helper.
	 */
	public GPlusHelper getSignInHelper() {
		if(this.signInHelper == null){
	        this.signInHelper = new GPlusHelper(this, this.gameType);
	        this.signInHelper.setAutoSignIn(this.autoSignIn);
		}
		return signInHelper;
	}
	
	/**
	 * Guards against a second build of the views: onCreate returns early when set, and onResume
	 * only calls restoreUi once it is true.
	 */
	private boolean created = false;
    /**
     * Uptime at the start of onCreate.
     */
    private long startTime = 0;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		this.startTime = SystemClock.uptimeMillis();

		// Debug mode has to be known first, because both the StrictMode setup and the logger level
		// below depend on it.
		Common.instance.checkIfDebugMode();
    	
    	if(Common.debugBuild)
    	{
    		// Debug builds only log StrictMode violations on the main thread and leaked SQLite or
    		// closeable objects; nothing is made to crash.
    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
    		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().build());
    	}
    	
    	if(!Common.debugBuild){
    		Logger.setLevel(5);
    	}			

		// Returns before the rest of onCreate when setupViews has already finished for this
		// instance.
		if(created)
			return;
		
	    super.onCreate(savedInstanceState);
	    Logger.log(tag, "OnCreate Start");
	    
	    // Both static references must point at this instance before the license check and splash
	    // dialog, which work through Common and current.
	    current = this;
	    Common.currentActivity = this;
	    
	    // The check is given the hash code of the app id string. When it returns false, the store
	    // page is opened and the activity finishes.
	    if(!LicenseChecker.check(this, getText(R.string.my_app_id).hashCode(), false))
		{
	    	Common.instance.browseTo(AppInfo.getStoreUrl());
			finish();
		}
	    
	    showSplashScreen();	    	    
        Handler handler = new Handler();
        // The 10 ms delay lets onCreate return and the loading dialog appear before
        // FrontUpdateRunnable runs.
        handler.postDelayed(new FrontUpdateRunnable(this), 10);
	    Logger.log(tag, "OnCreate End");
	}

	/**
	 * Builds the whole screen once: window mode, screen metrics, settings, database, sign-in
	 * helper, listeners, renderer, and the saved or new game. It ends by calling restoreUi and
	 * setting created.
	 */
	final void setupViews(){
	    Logger.log(tag, "OnCreateHelper Start");
	    	    
	    // The content view must be set before any findViewById call below, or those calls return
	    // null.
	    setContentView(R.layout.front);
	    
	    // Disable the finalizer timeout watchdog
	    try{
		    // Uses reflection to set the runtime's finalizer timeout to Long.MAX_VALUE. Any
		    // failure, including an Error from a missing class or field, is only logged.
		    Class<?> daemonClass = Class.forName("java.lang.Daemons");
		    java.lang.reflect.Field field = daemonClass.getDeclaredField("MAX_FINALIZE_NANOS");
		    field.setAccessible(true);
		    field.set(null, 0x7fffffffffffffffL);
		} catch (Exception ex){
	    	Logger.error(tag, "OnCreateHelper() GC catcher 1", ex);
	    } catch (Error ex){
	    	Logger.error(tag, "OnCreateHelper() GC catcher 1", ex);
	    }
	    
	    try{
			// A second attempt: finds the watchdog daemon's singleton INSTANCE and invokes the
			// private stop method declared on its superclass. Failures are caught as Throwable and
			// logged.
			Class<?> finalizerWatchdogDaemon = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
			Class<?> fwdBaseClass = finalizerWatchdogDaemon.getSuperclass();
			java.lang.reflect.Method method = fwdBaseClass.getDeclaredMethod("stop");
			method.setAccessible(true);
			
			java.lang.reflect.Field finalizerField = finalizerWatchdogDaemon.getDeclaredField("INSTANCE");
			finalizerField.setAccessible(true);
			method.invoke(finalizerField.get(null));
			
	    } catch (Throwable ex){
	    	Logger.error(tag, "OnCreateHelper() GC catcher 2", ex);
	    }
	    
	    // Follows the system auto-rotate setting: with rotation on, both landscape directions are
	    // allowed; otherwise the screen is locked to one landscape orientation.
	    if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    } else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }

		// Immersive sticky mode hides the status and navigation bars; onWindowFocusChanged sets
		// the same flags again because the system can clear them.
		if(Common.isKitKatOrLater()){
			try {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} catch (Exception e) {
		    	Logger.error(tag, "OnCreateHelper() Immersion", e);
			} catch (Error e) {
		    	Logger.error(tag, "OnCreateHelper() Immersion", e);
			}
		}
	    
        metrics = new DisplayMetrics();
		// On API 17 and later, getRealMetrics includes the area under the system bars. If it
		// throws, the smaller getMetrics result is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			} catch (Exception e) {
		    	Logger.error(tag, "onCreateHelper() Displaysize", e);
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
			} catch (Error e) {
		    	Logger.error(tag, "onCreateHelper() Displaysize", e);
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}
		} else {
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
	    Common.screenWidth = metrics.widthPixels; 
	    Common.screenHeight = metrics.heightPixels;
	    // These are dp sizes and the axes are swapped: X comes from height and Y from width. For
	    // example, 1920x1080 at density 3 gives viewScaleX 360 and viewScaleY 640.
	    Common.viewScaleX = metrics.heightPixels / metrics.density;
	    Common.viewScaleY = metrics.widthPixels / metrics.density;
	    // The database helper must exist before the settings and sounds are loaded. loadSettings
	    // is skipped when checkSettingsTransfer returns true.
	    DatabaseHelper.instance = new DatabaseHelper(getApplicationContext());
	    if(!Common.instance.checkSettingsTransfer())
	    	Common.instance.loadSettings();
	    Common.instance.loadSounds();
	    
	    scoreLayout = (LinearLayout)findViewById(R.id.llFrScore);
	    scoreLayout.setOnLongClickListener(longClickListener);
	    gameOverLayout = (RelativeLayout)findViewById(R.id.rlGameOver);
	    
	    // The static signInDisabled flag is set before the helper is created and set up, so the
	    // helper already sees it during setup.
	    if(!Common.instance.useGooglePlus)
	    	GPlusHelper.signInDisabled = true;	    
	    getSignInHelper();
	    signInHelper.setup(this);
	    
	    // Settings Resolution
	    Common.playAreaWidth = (int)(Common.screenHeight / 320.0f * 480.0f);
	    if(Common.playAreaWidth > Common.screenWidth)
	    {
	    	// The overflow as a fraction of screen width, times 8 and then 0.6. For width 1600:
	    	// (1620-1600)/1600*8 = 0.1, times 0.6 = 0.06, which is below 0.62, so viewDepth
	    	// becomes 4.66, the width is clamped to 1600 and scale becomes 3. An overflow of about
	    	// 13% or more fails the test, and the wider play area is kept.
	    	float multip = (float)(Common.playAreaWidth - Common.screenWidth) / Common.screenWidth * 8.0f;
	    	multip = multip * 0.6f;
	    	if(multip < 0.62f){
		    	Common.viewDepth = multip + 4.6f;
	    		Common.playAreaWidth = Common.screenWidth;
	    		LayoutConfig.scale = 3f;
	    	}
	    }	    	    
	    
	    menuBacking = (LinearLayout)findViewById(R.id.llFrontMenuBacking);
	    // Large screens lay the menu out in a row, others in a column.
	    if(Common.isLargeScreen())
	    	menuBacking.setOrientation(LinearLayout.HORIZONTAL);
	    else
	    	menuBacking.setOrientation(LinearLayout.VERTICAL);
	    subMenu = (LinearLayout)findViewById(R.id.llFrSubMenu);
	    
	    solutionButton = (Button)findViewById(R.id.miFrSolution);  
	    
	    newGameButton = (Button)findViewById(R.id.miFrNewGame);
	    newGameButton.setOnClickListener(menuClickListener);
	    
	    currentGameButton = (Button)findViewById(R.id.miFrCurrentGame);
	    currentGameButton.setOnClickListener(menuClickListener);
	    
	    findViewById(R.id.miFrUndoSubMenu).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrUndoAllSubMenu).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrRedoSubMenu).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrRedoAllSubMenu).setOnClickListener(menuClickListener);
	    
	    solutionButton.setOnClickListener(menuClickListener);
	    
	    findViewById(R.id.miFrScores).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrOptions).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrHelp).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrAbout).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrAbout).setOnLongClickListener(longClickListener);
	    findViewById(R.id.miFrGPlusLB).setOnClickListener(menuClickListener);
	    findViewById(R.id.miFrGPlusAch).setOnClickListener(menuClickListener);	    
    	
        quitButton = (Button)findViewById(R.id.miFrQuit);  
	    quitButton.setOnClickListener(menuClickListener);

	    new AppInfo();
        // When getCurrentFace returns 3, a long loading toast is shown before the images reload.
        if(Common.instance.getCurrentFace() == 3){
    		Toast.makeText(this, R.string.front_Loading, Toast.LENGTH_LONG).show(); 
	    } 
	    ImageCache.reloadImages();
	    surfaceView = (GLSurfaceView)findViewById(R.id.glFrSurfaceView);
	    // CompatHelper is set up only on Jelly Bean and later, before the renderer is created.
	    if(Common.isJellyBeanOrLater()){
	    	CompatHelper.init();
	    }
	    // The renderer must be attached with setRenderer before the surface is used; GLSurfaceView
	    // allows this call only once.
	    renderer = new GameRenderer();	    
	    surfaceView.setRenderer(renderer);
	    surfaceView.setOnTouchListener(touchListener);
	    
	    // findButton also attaches the click listener. It may return null, so the overlay buttons
	    // are checked before they are hidden.
	    newGameOverlayButton = Common.instance.findButton(R.id.bFrNewGame, buttonClickListener);
	    if(newGameOverlayButton != null){
	    	newGameOverlayButton.setVisibility(View.GONE);	    	
	    }

	    replayButton = Common.instance.findButton(R.id.bFrReplay, buttonClickListener);
	    if(replayButton != null){
	    	replayButton.setVisibility(View.GONE);	    	
	    }
	    
    	scoreText = (TextView)findViewById(R.id.tvFrScore);
    	scoreLabel = (TextView)findViewById(R.id.tvFrScoreLabel);
    	
    	gplusWinImage = (ImageView)findViewById(R.id.ivFrGPlusWin);
    	gplusWinImage.setOnClickListener(gplusClickListener);
    	// The win badge stays hidden until the game is won and signed-in sharing applies.
    	gplusWinImage.setVisibility(View.GONE);
    	    	
    	menuImage = (ImageView)findViewById(R.id.ivFrMenu);
    	menuImage.setOnClickListener(buttonClickListener);
    	menuImage.setOnLongClickListener(longClickListener);

    	soundImage = (ImageView)findViewById(R.id.ivFrSound);
    	soundImage.setOnClickListener(buttonClickListener);
    	soundImage.setOnLongClickListener(longClickListener);

    	hintImage = (ImageView)findViewById(R.id.ivFrHint);
    	hintImage.setOnClickListener(buttonClickListener);
    	hintImage.setOnLongClickListener(longClickListener);
    	
    	undoImage = (ImageView)findViewById(R.id.ivFrUndo);
    	undoImage.setOnClickListener(buttonClickListener);
    	undoImage.setOnLongClickListener(longClickListener);

    	redoImage = (ImageView)findViewById(R.id.ivFrRedo);
    	redoImage.setOnClickListener(buttonClickListener);
    	redoImage.setOnLongClickListener(longClickListener);

    	// Deck and Rules are constructed before the saved-game logic below reads Deck.instance.
    	new Deck();
    	new Rules();

	    // A new game is dealt when Scores.hasTamperedScores() returns true or when no saved game loads.
	    // Otherwise, a game that was already won restarts its win animation.
	    if(Scores.hasTamperedScores()){
	    	startNewGame();
	    } else if(!Common.instance.restoreSavedGame()){
	    	startNewGame();
	    } else if(Deck.instance.gameWon){
	    	Deck.instance.startWinAnimation();
	    }

	    Common.instance.addScore(0);

	    // These window flags let the layout fill the whole screen and extend past the normal
	    // window limits, matching the real metrics measured above.
	    WindowManager.LayoutParams window = getWindow().getAttributes();
	    window.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN 
	    		| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;   
		getWindow().setAttributes(window);		
	    
    	// Runs before restoreUi, so first-run or update messages are queued before the overlay is
    	// laid out.
    	showWhatsNew();
	    restoreUi();
    	// A pending upgrade check is consumed once: it marks the settings dirty and saves them
    	// straight away.
    	if(Common.instance.upgradeCheckPending)
    	{
    		Common.instance.upgradeCheckPending = false;
    		Common.instance.settingsDirty = true;
    		Common.instance.saveSettings();
    	}
        
        OrientationEventListener oel = new OrientationListener(this, this);

        /* Only listen when the device can detect the orientation */
        if(oel.canDetectOrientation()){
           oel.enable();
        }
	    
	    // Set only after every step above has run. The restoreUi call just before it still runs,
	    // because it does not depend on this flag.
	    created = true;
	    Logger.log(tag, "OnCreateHelper End");
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        Logger.log(tag, "onStart Start");
        // The session start is recorded here; onStop adds the elapsed time to absoluteTime.
        Common.instance.sessionStartTime = SystemClock.uptimeMillis();	        
        Logger.log(tag, "onStart End");
    }	
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Common.isKitKatOrLater()){
	    	try {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	    	} catch (Exception e) {
		    	Logger.error(tag, "onWindowFocusChanged()", e);
	    	} catch (Error e) {
		    	Logger.error(tag, "onWindowFocusChanged()", e);
	    	}
        }
    }	
	
	@Override
    protected void onStop() {
        super.onStop();
        Logger.log(tag, "onStop Start");
        AppInfo.onStop();
        // A zero start means no session is open. Resetting it to zero afterwards means a second
        // onStop adds nothing.
        if(Common.instance.sessionStartTime != 0){
	        Common.instance.absoluteTime += SystemClock.uptimeMillis() - Common.instance.sessionStartTime;
        }
    	Common.instance.sessionStartTime = 0;
        
        Logger.log(tag, "onStop End");
    }

    @Override
	protected void onPause() {
        super.onPause();
    	Logger.log(tag, "OnPause Start");
        
        // Without the singletons there is nothing to save, so the method returns after
        // super.onPause.
        if(Common.instance == null || Deck.instance == null)
        	return;
        
        renderer.frameCounter = 0;

        // Removing the shared score timer stops it ticking while the activity is paused.
        if(mainHandler != null)
        	mainHandler.removeCallbacks(pendingRunnable);
        
        try {
	        // Play time is added only when the deck has no pending actions and multiPlayer is off.
	        // When multiPlayer is set, accumulateTime uses the wall clock instead.
	        if(Deck.instance.pendingActions == 0
	        		&& !Common.multiPlayer)
	        {
	    		// For example, pausedAt 10000 and uptime 70000 add 60000 ms to timePlayedSoFar.
	    		Common.instance.timePlayedSoFar += (SystemClock.uptimeMillis() - pausedAt);
	    		Common.instance.settingsDirty = true;
			}
		} catch (Exception e) {
	    	Logger.error(tag, "onPause() 1", e);
		} catch (Error e) {
	    	Logger.error(tag, "onPause() 1", e);
		}
        
  		// Calling run() directly executes PauseTask on this thread before the settings are saved.
  		new PauseTask(this).run();
 	
        isPaused = true;
        // Saving here persists the play time just added and any other dirty settings.
        Common.instance.saveSettings();
        Common.instance.refreshViewIfPending();
        AppInfo.onPause();
    	Logger.log(tag, "OnPause Stop");
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the framework state is kept; game state is saved through saveSettings in onPause.
        super.onSaveInstanceState(outState);
    }
    
	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		if(this.signInHelper != null) {			
			// Every result, whatever its request code, goes to the sign-in helper when one exists.
			this.signInHelper.onActivityResult(request, response, data);
		}
	}	
    
	@Override
	protected void onDestroy() {
    	Logger.log(tag, "onDestroy Start");

		// Each teardown step sits in one try block, so a failure skips the steps after it. The
		// failure is logged, and super.onDestroy still runs.
		try {
			AppInfo.onPause();
			if(this.signInHelper != null) {
				this.signInHelper.disconnect();
			}

			if(this.surfaceView != null){
				this.surfaceView.onPause();
			}
			this.isPaused = true;

			if(Rules.instance != null){
				Rules.instance.destroy();
			}
			
			DatabaseHelper.instance.closeDb();
			
		} catch (Exception e) {
	    	Logger.error(tag, "OnDestroy()", e);
	    } catch (Error e) {
	    	Logger.error(tag, "OnDestroy()", e);			
		}
      
        super.onDestroy();
    	Logger.log(tag, "OnDestroy End");
		// Ends the whole process after destruction, so the static singletons and handlers never
		// carry over into a new activity instance.
		System.exit(0);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    Logger.log(tag, "Config changed");
	    if(renderer != null){
	    	try {
	    		// Only positive values are cleared; a negative timer such as the -30 set in
	    		// restoreUi is kept.
	    		if(renderer.animationTimer > 0){
	    			renderer.animationTimer = 0;
	    		}
			} catch (Exception e) {
		    	Logger.error(tag, "onConfigurationChanged()", e);
			} catch (Error e) {
		    	Logger.error(tag, "onConfigurationChanged()", e);
			}
	    }
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        Common.currentActivity = this;
        paused = false;
		isPaused = false;
        // On the first launch created is still false here, so the restoreUi call at the end of
        // setupViews does this work instead.
        if(created)
        	restoreUi();
	}

	/**
	 * Rebuilds the runtime state of the overlay on every resume: it reloads graphics, positions
	 * and sizes the buttons from settings, restarts a win animation, syncs sign-in, resumes the
	 * renderer and restarts the play timer.
	 */
	private void restoreUi(){
		
    	Logger.log(tag, "OnResumeHelper Start");
        AppInfo.onResume();
        
        // Starts the renderer animation timer at -30; showMenu and onConfigurationChanged only
        // clear positive values, so this one survives them.
        renderer.animationTimer = -30;

        // The first resume only refreshes the stock button, and clears firstResume. On later
        // resumes the bitmaps, renderer and animations are reloaded, and if needsReload is set the
        // decks are reloaded too; needsReload is then cleared.
        if(firstResume)
        {
        	firstResume = false;
        	Deck.instance.updateStockButton();
        }
        else if(Deck.instance != null)
        {
        	if(needsReload)
        	{
        		needsReload = false;
        		ImageCache.loadDecks();
        		Deck.instance.resetCards();
        	}
        	Deck.instance.reloadBitmaps(true);
        	renderer.reload();
        	Deck.instance.animations.reset();
        }
        
        showMenu(false);
        updateNewGameLabel();
        
        // The surface is raised first and the game-over layout after it, so the game-over layout
        // ends up on top.
        surfaceView.requestFocus();
        surfaceView.bringToFront();
        gameOverLayout.bringToFront();
        if(gameOverLayout != null){	        
	        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)gameOverLayout.getLayoutParams();
	        // Passing 0 removes the rule. Layout params persist across resumes, so the old
	        // alignment must be cleared before it is added again.
	        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	        if(Common.instance.deckOnRight){
	        	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	}
	        gameOverLayout.setLayoutParams(lp);    
        }
        
        // The opacity grows 0.08 per step of frontAlpha from 0.20; for example, 5 gives 0.60 and
        // 10 gives 1.0.
        float transparency = 0.20f + ((float)Common.instance.frontAlpha * 0.08f);
        
        if(metrics == null){
        	metrics = new DisplayMetrics();
        }
        // setTo copies the fields of metrics into the Resources' own DisplayMetrics, so the values
        // measured in setupViews are written there.
        getResources().getDisplayMetrics().setTo(metrics);
        
        // The size is 50 dp at frontButtonsSize 5, plus or minus 5 dp per step, rounded to pixels.
        // For example, size 7 at density 2 gives 60 dp, which is 120 px.
        int buttonSize = (int)((50 + (5 * (Common.instance.frontButtonsSize - 5))) * metrics.density + 0.5f);
        
        if(menuImage != null){
            menuImage.setAlpha(transparency);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)menuImage.getLayoutParams();
            // Both side rules are cleared, then one is set on the side away from the deck.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            if(Common.instance.deckOnRight)
            	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
            	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.width = buttonSize;
            lp.height = buttonSize;
            menuImage.setLayoutParams(lp);
            menuImage.bringToFront();
            menuImage.setVisibility(Common.instance.showMenuButton ? View.VISIBLE : View.GONE);
        }
        if(soundImage != null){
        	soundImage.setAlpha(transparency);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)soundImage.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            if(Common.instance.deckOnRight)
            	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
            	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.width = buttonSize;
            lp.height = buttonSize;
            soundImage.setLayoutParams(lp);
            soundImage.bringToFront();
            soundImage.setVisibility(Common.instance.showSoundButton ? View.VISIBLE : View.GONE);
            updateSoundIcon();
        }
        if(hintImage != null){
            hintImage.setAlpha(transparency);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)hintImage.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            if(Common.instance.deckOnRight)
            	lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
            	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.width = buttonSize;
            lp.height = buttonSize;
            hintImage.setLayoutParams(lp);
            hintImage.bringToFront();
            hintImage.setVisibility(Common.instance.showHintButton ? View.VISIBLE : View.GONE);
        }
        // The undo and redo buttons are 30 dp wider and 5 dp taller than the others; at size 5 and
        // density 2 they are 160 by 110 px.
        int buttonSize2 = (int)((80 + (5 * (Common.instance.frontButtonsSize - 5))) * metrics.density + 0.5f);
        int buttonSize3 = (int)((50 + 5 + (5 * (Common.instance.frontButtonsSize - 5))) * metrics.density + 0.5f);
        if(undoImage != null){
        	undoImage.setAlpha(transparency);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)undoImage.getLayoutParams();
            // Undo is pinned to the right edge only when it is the sole visible button of the
            // undo/redo pair.
            if(Common.instance.showUndoButton && !Common.instance.showRedoButton){
            	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
            	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            }
            lp.width = buttonSize2;
            lp.height = buttonSize3;
            undoImage.setLayoutParams(lp);
            undoImage.bringToFront();
            undoImage.setVisibility(Common.instance.showUndoButton ? View.VISIBLE : View.GONE);
        }
        if(redoImage != null){
            redoImage.setAlpha(transparency);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)redoImage.getLayoutParams();
            lp.width = buttonSize2;
            lp.height = buttonSize3;
            redoImage.setLayoutParams(lp);
            redoImage.bringToFront();
            redoImage.setVisibility(Common.instance.showRedoButton ? View.VISIBLE : View.GONE);
        }

        // The text size is 16 dp at frontButtonsSize 5, plus whatever Common.scaleDimension(3)
        // returns.
        int scoreTextSize = (3 + Common.instance.frontButtonsSize) * 2;
        scoreTextSize += Common.scaleDimension(3);
        
        if(scoreLayout != null && scoreLabel != null && scoreText != null){
        	scoreLayout.setAlpha(transparency);
        	scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scoreTextSize);
        	scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scoreTextSize);    	    	
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)scoreLayout.getLayoutParams();
	    	// When undo or redo is shown, the score box is lifted by the button height so it sits
	    	// above that row; otherwise the margin is about 5 dp.
	    	if(!Common.instance.showUndoButton && !Common.instance.showRedoButton){
	    		lp.bottomMargin = (int) (5.0f * metrics.density + 0.5f);
	    	} else {
	    		lp.bottomMargin = buttonSize3;
	    	}
            scoreLayout.setLayoutParams(lp);
            scoreLayout.bringToFront();
        	if(Common.instance.frameScore){
        		scoreLayout.setBackgroundResource(R.drawable.btn_round_score);
        	} else {
        		// Resource id 0 removes the framed background.
        		scoreLayout.setBackgroundResource(0);
        	}
        }
    	if(surfaceView != null){
    		surfaceView.requestFocus();
    	}
    	
		if(Deck.instance.gameWon){
			Deck.instance.startWinAnimation();
		}
		
        // A scoring change made in the options is applied before the score display is refreshed.
        applyPendingScoring();
	    Common.instance.addScore(0);
	    
	    if(signInHelper != null){
        	// Sign-in is retried only while the setting is on and no earlier failure was recorded.
        	// If the setting is off but a session is live, it is signed out and the user is told.
        	if(Common.instance.useGooglePlus){       		
	        	if(!signInHelper.isSignedIn() && !signInSkipped)
	        		checkGplusSignIn();
	        } else {
	        	if(signInHelper.isSignedIn()){
	        		signInHelper.signOut();
	        		Common.instance.showPopupResource(R.string.front_menu_GPlus_Out);
	        	}
	        } 
        }

		if(renderer != null){
	        // ResumeRendererRunnable runs 100 ms later, after the layout changes above.
	        new Handler().postDelayed(new ResumeRendererRunnable(this), 100);
		}
		
        // The resume becomes the new baseline for play time, and scheduleUpdate(false) keeps
        // timePlayedSoFar.
        pausedAt = SystemClock.uptimeMillis();
        scheduleUpdate(false);
        
        Deck.instance.clearHint();
        updateReplayButtons();
    	Logger.log(tag, "OnResumeHelper End");
		
	}
	
	/**
	 * Start timing the game in progress.
	 * @param newGame
	 */
	public void scheduleUpdate(boolean newGame){
		
        if(newGame){
    		// A new game resets the counted time and its baseline together, so onPause adds only
    		// time spent in this deal.
    		pausedAt = SystemClock.uptimeMillis();
    		Common.instance.timePlayedSoFar = 0;
    		
			// In multiplayer the wall-clock start is recorded only once dealing has begun.
			if(Common.multiPlayer 
					&& Deck.instance.dealPhase > 0)
			{
				Common.multiPlayerStartTime = System.currentTimeMillis();
			}
    		Common.instance.settingsDirty = true;
    	}
        if(!Common.multiPlayer && !Common.instance.timerEnabled){
        	setScoreLabelRes(R.string.front_Score);
        }
       	// One ScoreTimerRunnable is created and reused, so onPause can remove it by identity.
       	if(pendingRunnable == null){
       		pendingRunnable = new ScoreTimerRunnable(this);
       	}
  		mainHandler.post(pendingRunnable);
	}
	
    /**
     * Static, so every Front instance shares one timer runnable.
     */
    static Runnable pendingRunnable = null;

	/**
	 * Shows the score box, except in game mode 0 outside of multiplayer.
	 */
	public void updateScoreVisibility(){
		if(scoreLayout == null)
			return;
		try {
	        boolean leftLayout = false;
	        // Mode 0 outside multiplayer has no score to show; updateScoreText skips the same
	        // case.
	        if(Common.instance.gameMode == 0 && !Common.multiPlayer)
	        	leftLayout = true;
			scoreLayout.setVisibility(leftLayout ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			Logger.error(tag, "SetScoreBoxVisibility()", e);
		} catch (Error e) {
			Logger.error(tag, "SetScoreBoxVisibility()", e);
		}
	}

	/**
	 * Posts to the UI thread through Common.currentActivity, so it can be called from the game
	 * loop thread; nothing is posted before the label exists.
	 */
	final private void setScoreLabelRes(final int resId)
	{
		if(scoreLabel == null)
			return;
		
        Common.currentActivity.runOnUiThread(new ScoreLabelResSetter(this, resId));
		
	}	
	final void setScoreLabelText(final String text)
	{
		if(scoreLabel == null)
			return;
		
        Common.currentActivity.runOnUiThread(new ScoreLabelTextSetter(this, text));
		
	}	
	/**
	 * Updates go through the UI thread; mode 0 outside multiplayer is skipped because its score
	 * box is hidden.
	 */
	public void updateScoreText(){
		if(scoreText == null)
			return;
		if(Common.instance.gameMode == 0 && !Common.multiPlayer)
			return;
        Common.currentActivity.runOnUiThread(new ScoreTextUpdater(this));
        
	}
	public void animateScores(){
		if(scoreText != null && scoreLabel != null){
	    	// Each view gets its own pulse animation instance, loaded against Front.current.
	    	scoreText.setAnimation(AnimationUtils.loadAnimation(Front.current, R.anim.pulse));
	    	scoreLabel.setAnimation(AnimationUtils.loadAnimation(Front.current, R.anim.pulse));
		}
	}
	
	/**
	 * There are three cases. If the timer is invalid, time is set to 0. If multiPlayer is set, time
	 * is the wall clock since the multiplayer start. Otherwise, the uptime since pausedAt is added
	 * and recorded.
	 */
	public void accumulateTime(){
        if(Common.instance.timerInvalid){
        	Common.instance.timePlayedSoFar = 0;
        } else if(Common.multiPlayer){
        	Common.instance.timePlayedSoFar = System.currentTimeMillis() - Common.multiPlayerStartTime;
        } else {
			// For example, pausedAt 5000 and uptime 65000 add 60000 ms before recordBestTime is
			// given the chance to keep it.
			Common.instance.timePlayedSoFar += (SystemClock.uptimeMillis() - pausedAt);
			Scores.recordBestTime();
		}
	}
		
	/**
	 * Check if the scoring rules have changed. 
	 * If they have, clear the scores and start a new game.
	 */
	final void applyPendingScoring() {
		
        if(Common.instance.refreshPending){
            Common.instance.showLongPopup(getText(R.string.Scoring_method_changed));
    		int newScore = 0;
    		// Mode 2 starts from the Vegas score for the current draw count, and every other mode
    		// starts from 0.
    		if(Common.instance.gameMode == 2){
    			newScore = Common.instance.drawThreeCards ? 
    					Common.instance.vegas3Score : Common.instance.vegas1Score;
    		}
            Common.instance.resetScore();
        	Scores.clearStreak();
            // gameWon is set before startNewGame, which clears it again after the score is set.
            Deck.instance.gameWon = true;
            Common.instance.setScore(newScore);
            startNewGame();
            // Cleared only after startNewGame, so startNewGame sees refreshPending still set and
            // skips the Google Play score save.
            Common.instance.refreshPending = false;
            Scores.scoreLocked = false;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing any key cancels both hold timers, so only a key held continuously counts as a
		// long press.
		this.backPressTime = 0;
		this.menuPressTime = 0;
		return false;
	}
	
	private void checkForBackClosesApp() {
        // The first press opens the menu with Quit focused; once the menu is open, the task moves
        // to the background. If that throws, the activity finishes and the process exits.
        if(!isMenuVisible()){
			showMenu(true);
			quitButton.setFocusableInTouchMode(true);
			quitButton.requestFocus();
    	} else {
    		try {
    			moveTaskToBack(true);
			} catch (Exception e) {
				Logger.error(tag, "checkForBackClosesApp()", e);
		    	finish();
		    	System.exit(0);
			} catch (Error e) {
				Logger.error(tag, "checkForBackClosesApp()", e);
		    	finish();
		    	System.exit(0);
			}
    	}
	}
	
	private void updateNewGameLabel() {
        if(newGameButton == null)
            return;
        // In multiplayer the New Game entry reads Finish instead.
        newGameButton.setText(Common.multiPlayer ? R.string.front_Finish : R.string.front_menu_New_Game);
	}
	
	final void showMenu(final boolean visible) {
        if(menuBacking == null) return;
        
        if(renderer!=null)
        	if(renderer.animationTimer > 0)
        	{
        		renderer.animationTimer = 0;
        	}
    	menuBacking.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The sub-menu is always hidden, whichever way the main menu is toggled.
        subMenu.setVisibility(View.GONE);
        if(visible){
        	menuBacking.bringToFront();
            subMenu.bringToFront();
        	// Clearing FLAG_FULLSCREEN while the menu is open lets the status bar show.
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
			// Hiding posts MenuHiddenRunnable to run one second later.
			new Handler().postDelayed(new MenuHiddenRunnable(this), 1000);
        }
	}
	final boolean isMenuVisible() {
		return menuBacking != null && menuBacking.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press first applies a pending change of scoring rules, which may deal a new
        // game.
        applyPendingScoring();
        
        // Menu has three cases: it is swallowed once after a held-Back undo, it closes the menu
        // when Quit is focused, and otherwise it opens the menu with Quit not focusable by touch.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
        	if(menuBackPending){
        		menuBackPending = false;
        		return true;
        	}
			if(isMenuVisible() && quitButton.hasFocus()){
        		showMenu(false);
        		return true;
			}
        	quitButton.setFocusableInTouchMode(false);
        	Logger.log(tag, "Back check menu");
            showMenu(true);
            return true;
        }
        // Back while the menu is open: when Quit is focused, the task moves to the background; the
        // menu is closed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMenuVisible()) {
        	if(quitButton.hasFocus()){
        		checkForBackClosesApp();
        	}
        	showMenu(false);
        	return true;
        }
		// This applies to any key that reaches this point, not only Back.
		if(Common.instance.saveInProgress){
			if(!backFirstPress){
				backFirstPress = true;
				return true;
			}
			Common.instance.saveInProgress = false;
		}
		backFirstPress = false;
		
		if(Deck.instance.dismissHint() && !hintPending){
			// The first tap just turns off the hint
			hintPending = true;			
			return true;
		}
		hintPending = false;

		if(renderer.animationTimer > 0){
			renderer.animationTimer = 0;
    	}
    	
        // Back in the middle of a deal or with pending actions only goes to the menu or close
        // logic.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(Deck.instance.dealPhase > 0 || Deck.instance.pendingActions > 0){
    			checkForBackClosesApp();
    			return true;
        	}
            // A single press undoes one move, or goes to the close logic when there is nothing to
            // undo.
            if (event.getRepeatCount() == 0) {
            	this.backPressTime = SystemClock.uptimeMillis();
            	Logger.log(tag, "Back check first");	            	
            	if(Deck.instance.canUndo()){
                    Deck.instance.undo(true);
                } else {
                	checkForBackClosesApp();
                }
            } else if (this.backPressTime != 0) {
            	Logger.log(tag, "Back check " + event.getRepeatCount() + " " + (SystemClock.uptimeMillis() - this.backPressTime));	            	
            	// A hold past 700 ms triggers a full undo once. For example, a press at 1000 and a
            	// repeat at 1750 pass the check, and backPressTime is then zeroed so later repeats
            	// do nothing.
            	if(this.backPressTime + 700 < SystemClock.uptimeMillis()){
            		this.backPressTime = 0;
            		Logger.log(tag, "Back check done");	            	
            		menuBackPending = true;
                	undoMove();
            	}
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH){
        	if(isMenuVisible()){
        		showMenu(false);
        		return true;
        	}
    		// Search redoes one move on its first press. Held past 1000 ms with undo history, it
    		// offers a new game through offerSolution.
    		if (event.getRepeatCount() == 0) {
            	this.menuPressTime = SystemClock.uptimeMillis();
            	if(Deck.instance.dealPhase > 0 || Deck.instance.pendingActions > 0){
            		// No redo during a drag
            	} else {
            		Deck.instance.redo(true);
            	}
        	} else if (this.menuPressTime != 0) {
            	if(this.menuPressTime + 1000 < SystemClock.uptimeMillis()){
            		this.menuPressTime = 0;
            		if(Deck.instance.canUndo()){
            			Common.instance.showShortPopup(Common.instance.getText(R.string.front_menu_New_Game));
						offerSolution();	            		
            		}
            	}
        	}
            return true;
	    }
		return super.onKeyDown(keyCode, event);
	}	
	
	final void showLeaderboard() {
		// The flag is cleared first, so a failed attempt is not replayed after a later sign-in.
		pendingLeaderboard = false;
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
					!= ConnectionResult.SUCCESS) {
				return;
			}

			// The score is posted before the leaderboard named by getScoreLabel is opened; the
			// result comes back with request code 0 through onActivityResult.
			Common.instance.postGooglePlusScore();
	        startActivityForResult(Games.Leaderboards.getLeaderboardIntent
	        		(this.getGoogleApiClient(), Common.instance.getScoreLabel()), 0);
		} catch (Exception e) {
			Logger.error(tag, "showLeaderboard()", e);
		} catch (Error e) {
			Logger.error(tag, "showLeaderboard()", e);
		}
	}

    /**
     * Same steps as showLeaderboard, without posting a score.
     */
    final void showAchievements() {
    	pendingAchievements = false;
		try {
	        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
	                != ConnectionResult.SUCCESS) {
	            return;
	        }
	        startActivityForResult(Games.Achievements.getAchievementsIntent
	        		(this.getGoogleApiClient()), 0);
		} catch (Exception e) {
			Logger.error(tag, "showAchievements()", e);
		} catch (Error e) {
			Logger.error(tag, "showAchievements()", e);
		}
    }

    /**
     * Returns true when Google Play use is on and a sign-in has started or is already live. It
     * returns false with no helper, when online use is not allowed (which also turns the setting
     * off), or on any exception.
     */
    public boolean checkGplusSignIn(){
    	try {
	    	if(signInHelper == null)
	    		return false;
	    	
			if(!Common.isOnlineAllowed()){
					Common.instance.useGooglePlus = false;
					Common.instance.settingsDirty = true;
					this.refreshScores();
					Logger.log(tag, "No GPS Support");
					return false;
			}
	    	Common.instance.useGooglePlus = true;
	    	Common.instance.settingsDirty = true;
	        // A new sign-in is started only when the user is neither signed in nor already
	        // connecting, so repeated calls do not stack attempts.
	        if (!signInHelper.isSignedIn() && !signInHelper.isConnecting()) {
	            // Sign in the user.
	        	signInHelper.beginSignIn();
	        	Logger.log(tag, "Attempt GPS SignIn");
	        }
	        return true;
    	} catch (Exception e) {
			Logger.error(tag, "CheckGooglePlusSignIn()", e);
		} catch (Error e) {
			Logger.error(tag, "CheckGooglePlusSignIn()", e);
		}
    	return false;
    }

	final void updateSoundIcon()
	{
		if(this.soundImage == null)
			return;
		
		if(Common.instance.soundEnabled)				
			this.soundImage.setImageResource(R.drawable.fr_soundon);
		else
			this.soundImage.setImageResource(R.drawable.fr_soundoff);    			
	}

	/**
	 * Called on the game loop's thread once all cards are on the foundations: the play time ends
	 * here (accumulateTime keeps the best time) and the won state's buttons show. With the win
	 * animation on, how to launch the cards is told once.
	 */
	public void showWinningAnimation() {
		accumulateTime();
		updateReplayButtons();
		// The launch hint is shown once, then the flag is cleared and saved.
		if(Common.instance.showWinningAnim && Common.instance.showExplodeMessage){
			Common.instance.showExplodeMessage = false;
			Common.instance.settingsDirty = true;
			Common.instance.showMessageResource(R.string.front_Explode, 1);
		}
	}

	final void updateReplayButtons() {
        if(newGameOverlayButton != null && replayButton != null){

        	// FrontVisibilityUpdater runs on the UI thread, so this can be called from the game
        	// loop thread; nothing is posted before both buttons exist.
        	Common.currentActivity.runOnUiThread(new FrontVisibilityUpdater(this));
        	
        }
	}

	final void undoMove(){
        // Not available when multiPlayer is set.
        if(Deck.instance.canUndo() && !Common.multiPlayer){
        	Common.instance.showShortPopup(Common.instance.getText(R.string.front_Undo));
        	// A 1 ms sleep before the selection is cleared and the deck is rolled back.
        	pauseBriefly();
        	touchHeld = false;
            Deck.instance.clearSelection();
            Deck.instance.doFullUndo(false);
            if(renderer.animationTimer > 0){
    			renderer.animationTimer = 0;
            }
        }
	}

	/**
	 * Deals a fresh game and resets the overlay and timer. A game abandoned before any action is
	 * recorded through Scores.recordGameResult(true), and the score may be saved to Google Play.
	 */
	public void startNewGame() {
		if(newGameOverlayButton != null)
			newGameOverlayButton.setVisibility(View.GONE);
		if(replayButton != null)
			replayButton.setVisibility(View.GONE);
		if(gplusWinImage != null)
			gplusWinImage.setVisibility(View.GONE);
		
		// Read before deal() changes the deck state.
		boolean wasInProgress = Deck.instance.pendingActions > 0;

        // Mode 2 charges 52 on every deal; mode 1 restarts the score from zero.
        if(Common.instance.gameMode == 2)
        	Common.instance.addScore(-52);
        if(Common.instance.gameMode == 1)
        	Common.instance.resetScore();

        Deck.instance.gameWon = false;
        AppInfo.onNewGame();

    	pauseBriefly();
    	touchHeld = false;
        Deck.instance.clearSelection();
        if(renderer.animationTimer > 0){
			renderer.animationTimer = 0;
        }
        Deck.instance.deal();
        // The timer is marked valid again before scheduleUpdate(true) restarts the counted time.
        Common.instance.timerInvalid = false;
        scheduleUpdate(true);

        if(!Common.multiPlayer){
        	if(!wasInProgress){
        		Scores.recordGameResult(true);
        	}
        	// No save while refreshPending is set, because applyPendingScoring clears that flag
        	// only after calling here.
        	if(Common.instance.useGooglePlus && !Common.instance.refreshPending){
        		Common.instance.saveScoreToGooglePlus();        			
        	}
        }
	}
	
	final void offerSolution() {
    	// Three cases: with actions pending a new game is dealt at once; when winnable deals are
    	// off, the game was perfect or the question is skipped, a popup announces a new game;
    	// otherwise a Yes / Skip / No dialog asks about the solution.
    	if(Deck.instance.pendingActions > 0){
	    	startNewGame();
    	} else if(!Common.instance.winnableGames
    			|| Rules.instance.perfectGame
    			|| Common.instance.skipWinnableQuestion){
    		if(Deck.instance.pendingActions == 0){
    			Common.instance.showShortPopup(Common.instance.getText(R.string.front_menu_New_Game));
    		}
	    	startNewGame();
    	} else {
			String title = (String)Common.instance.getText(R.string.front_menu_Solution).toString();
			CharSequence message = Common.instance.getText(R.string.front_menu_Solution_Ask_Pro);
			String buttonText1 = (String)Common.instance.getText(R.string.Yes).toString();
			String buttonText2 = (String)Common.instance.getText(R.string.front_menu_Skip).toString();
			// Tag passed to showDialog along with the buttons.
			String extraData = "adSolutionAsk";
			String buttonText3 = (String)Common.instance.getText(R.string.No).toString();
			Common.instance.showDialog(title, message, buttonText1, buttonText2, extraData, buttonText3);
    	}
	}
	
	final void pauseBriefly(){
		try {
			// Sleeps the calling thread for 1 ms; an interruption is only logged.
			Thread.sleep(1);
		} catch (Exception e) {
			Logger.error(tag, "pause()", e);
		} catch (Error e) {
			Logger.error(tag, "pause()", e);
		}
	}
	
    private String buildShareText() {
		// Returns an empty string when online use is not allowed; callers still receive a String.
		if(!Common.isOnlineAllowed()){
			return "";
		}		
		Scores.hasTamperedScores();// Try to update the scores

		String text = getText(R.string.use_name).toString()
				+ "\n";

		text = text + getText(R.string.url_playstore).toString() + "\n\n";

		if(Common.instance.getScore() > 0){
			text = text + "Yay! ";
		}
		text = text + "I won";

        if(Common.instance.gameMode == 1) {
        	text = text + " with a score of " + Common.instance.getScore();
        }
        if(Common.instance.gameMode == 2){
        	text = text + " Vegas with $" + Common.instance.getScore() + " Dollars";
            }
        if(Common.instance.drawThreeCards)
        	text = text + " and dealing with 3 cards";
        else
        	text = text + " and dealing with 1 card";
        	
		if (!Common.instance.timerInvalid && Common.instance.timePlayedSoFar > 0) {
			text = text + " in the time of "
					+ Common.formatTime(Common.instance.timePlayedSoFar, true);
		}
		if(Rules.instance.perfectGame) {
			text = text  + "!";
		}
		else { 
			text = text + ".";
		}
		
		text = text + "\n";

		// The Vegas tiers are checked from the highest down, so the first match wins; 45000 gets
		// the house-and-boat line, and 1000 or less adds nothing.
		if(Common.instance.gameMode == 2){
			if(Common.instance.getScore() > 100000) {
				text = text + " I'm going to buy Morgan's business and fire him :-D";
			} else if(Common.instance.getScore() > 90000) {
				text = text + " I think I'll buy Las Vegas!";
			} else if(Common.instance.getScore() > 80000) {
				text = text + " I think I'll buy three houses!";
			} else if(Common.instance.getScore() > 70000) {
				text = text + " I think I'll buy two houses and a boat!";
			} else if(Common.instance.getScore() > 60000) {
				text = text + " I think I'll buy two houses!";
			} else if(Common.instance.getScore() > 50000) {
				text = text + " I think I'll buy a house and two boats!";
			} else if(Common.instance.getScore() > 40000) {
				text = text + " I think I'll buy a house and a boat!";
			} else if(Common.instance.getScore() > 30000) {
				text = text + " I think I'll buy a house!";
			} else if(Common.instance.getScore() > 20000) {
				text = text + " I think I'll buy two boats!";
			} else if(Common.instance.getScore() > 10000) {
				text = text + " I think I'll buy a boat!";
			} else if(Common.instance.getScore() > 1000) {
				text = text + " If only this was real money...!";
			}
		} 

		// A streak line is added only from two wins in a row.
		if (Scores.getCurrentStreak() > 1) {
			text = text + "\n" + "That's " + Scores.getCurrentStreak() + " wins in a row.";
		}

		return text;
	}

	public void shareText(String text){
        // Passes the text, the store URL parsed as a Uri and the MIME type "text/plain" to the
        // builder, then starts the activity for the Intent it returns with request code 0.
        com.google.android.gms.plus.f shareBuilder = new com.google.android.gms.plus.f(Front.current);			            
        
        // set the share text
        shareBuilder
			.a((CharSequence) text);
        
        shareBuilder.a(Uri.parse(getText(R.string.url_playstore).toString()));
        shareBuilder.a("text/plain");
        
        startActivityForResult(shareBuilder.a(), 0);
	}
	
    /** Shares the win text unless the scores say otherwise. */
	final void shareScoreIfPending() {
		// The flag is cleared before the score check, so a refused share is not retried after the
		// next sign-in.
		pendingShare = false;
		if(Scores.hasTamperedScores())
			return;
		
        String text = buildShareText();

        shareText(text);
    }
	
	public void setLoading(boolean value){
		if(loading == value)
			return;
		
		loading = value;
		
		// FrontKeepScreenOnRunnable runs on the UI thread, so callers on other threads can use
		// this method.
		Common.currentActivity.runOnUiThread(new FrontKeepScreenOnRunnable(this));
	}
	
	private void showWhatsNew() {
		try {
	        // First run shows the welcome screen. Any version change, up or down, shows what is
	        // new, except on 3.0.2, which copies the manifest instead. Both paths store the
	        // current version and save the settings.
	        if(Common.instance.isFirstRun){
	        	AppInfo.onFirstRun();
	        	Common.instance.showWelcome(true);
				Common.instance.savedVersion = Common.instance.appVersion;
            	Common.instance.settingsDirty = true;
	            Common.instance.saveSettings();
	        } else if (Common.instance.savedVersion.compareTo(Common.instance.appVersion) != 0) {            
	        	// The app has been updated
	        	if("3.0.2".equals(Common.instance.appVersion)){
	        		copyPreciousManifest();
	        	} else {
	                Common.instance.showWhatsNew();
	        	}
				Common.instance.savedVersion = Common.instance.appVersion;
            	Common.instance.settingsDirty = true;
	            Common.instance.saveSettings();
	        }
		} catch (Exception e) {
			Logger.error(tag, "WhatsNew()", e);
		} catch (Error e) {
			Logger.error(tag, "WhatsNew()", e);
		}
	}
	
    /** Copies the bundled manifest into an existing "precious" folder. */
	private void copyPreciousManifest(){
		// Nothing is copied unless the folder already exists under the storage directory; an
		// existing manifest.txt is overwritten.
		File preciousDir = new File(Common.getStorageDirectory() + "precious/");
		if(!preciousDir.exists()){
			return;
		}
 		try {
			InputStream manifestInputStream = Front.this.getAssets().open("precious.txt");
			File manifestFile = new File(preciousDir, "manifest.txt");
 			OutputStream manifestOutputStream = new FileOutputStream(manifestFile);

 			copyStream(manifestInputStream, manifestOutputStream);
 			manifestInputStream.close();
 			manifestOutputStream.flush();
 			manifestOutputStream.close();
		} catch (Exception e) {
			Logger.error(tag, "copyPreciousManifestFor302()", e);
		} catch (Error e) {
			Logger.error(tag, "copyPreciousManifestFor302()", e);
		}		
	}
	
	private void copyStream(InputStream input, OutputStream output) throws IOException {
		// Copies in 1 KB chunks until read returns -1; closing the streams is left to the caller.
		final int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE]; 
		int bytesRead = 0;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

    public boolean isSignedIn() {
        return signInHelper != null && signInHelper.isSignedIn();
    }

    public GoogleApiClient getGoogleApiClient() {
        if (this.signInHelper == null) {
            // Null when no helper exists, so the Games API calls that use it fail inside their try
            // blocks.
            return null;
        }
        return signInHelper.getApiClient();
    }	

	@Override
	public void onSignInSucceeded() {
		try {
			// With no helper, the success is treated like a failure: every pending request is
			// dropped and automatic retries stop.
			if(this.signInHelper == null){
		        pendingLeaderboard = false;
		        pendingAchievements = false;
		        pendingShare = false;
                signInSkipped = true;
		        return;
		    }
			signInSkipped = false;

			refreshScores();						

	        // Requests queued before sign-in are replayed in a fixed order: leaderboard,
	        // achievements, then share.
	        if(pendingLeaderboard)
	            showLeaderboard();
	        if(pendingAchievements)
	            showAchievements();
	        if(pendingShare)
	        	shareScoreIfPending();
	        
		} catch (Exception e) {
			// Any exception clears the queue, marks sign-in as skipped and returns before
			// achievements are loaded.
			Logger.error(tag, "onSignInSucceeded() 1", e);
	        pendingLeaderboard = false;
	        pendingAchievements = false;
	        pendingShare = false;
	        signInSkipped = true;
			return;
		} catch (Error e) {
			Logger.error(tag, "onSignInSucceeded() 1", e);
	        pendingLeaderboard = false;
	        pendingAchievements = false;
	        pendingShare = false;
	        signInSkipped = true;
			return;
		}
		
        // Reloads achievements with the force flag set; AchievementsLoadedCallback handles the
        // result.
        Games.Achievements.load(signInHelper.getApiClient(), true).setResultCallback(new AchievementsLoadedCallback(this));
	}

	public void refreshScores() {
		updateReplayButtons();
		
        // SignInStateUpdater is posted to the UI thread after the replay buttons are refreshed.
        Common.currentActivity.runOnUiThread(new SignInStateUpdater(this));
				
	}

	@Override
	public void onSignInFailed() {
		// Turns the setting off and shows the Google Play dialog unless the activity is finishing.
		// signInSkipped also stops restoreUi from retrying.
		if(Common.instance.useGooglePlus){
			Common.instance.useGooglePlus = false;
			if(! this.isFinishing()){
				Common.instance.showGooglePlusDialog();
			}
		}
        pendingLeaderboard = false;
        pendingAchievements = false;
        pendingShare = false;
        signInSkipped = true;
	}
    
	public void removeSplashScreen() {
		try {
            if (splashDialog != null) {
                splashDialog.dismiss();
                // Nulling the field makes any further call do nothing.
                splashDialog = null;
            }
		} catch (Exception e) {
	    	Logger.error(tag, "removeSplashScreen()", e);
		} catch (Error e) {
	    	Logger.error(tag, "removeSplashScreen()", e);
		}
    }
    
    protected void showSplashScreen() {
    	try {
    		// Returns quietly when onCreate has not yet set current or the activity is finishing.
    		if (current == null) {
    			return;
    		}
	        if(this.isFinishing())
	        {
	        	return;
	        }
	    	splashDialog = new ProgressDialog(this);
	    	splashDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
	        splashDialog.setMessage(getText(R.string.front_Loading));
	        splashDialog.setIndeterminate(true);
	        splashDialog.setCanceledOnTouchOutside(false);
	        if(splashDialog.getWindow() != null)
	        	splashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x7F000000));
	    	splashDialog.show();
	
	        // SplashTimeoutRunnable is posted to run 7.5 seconds after the dialog appears.
	        new Handler().postDelayed(new SplashTimeoutRunnable(this), 7500);
	    	
		} catch (Exception e) {
	    	Logger.error(tag, "showSpashScreen()", e);
	    } catch (Error e) {
	    	Logger.error(tag, "showSpashScreen()", e);
	    }
	}
}
