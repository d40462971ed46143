/*
 * Exercises the options screens: Options with its tabs, OptionMain and OptionSound opened by long
 * presses on the front screen, SuitOrder's drag, the card back, texture, colour and custom-image
 * choosers, and DeckDownload's uninstall. Each setting is checked twice: in the "prefs"
 * SharedPreferences once the screen has been paused, stopped and destroyed, and in what the front
 * screen shows after it resumes, down to the GL calls a recording GL10 captures. open() reads the
 * intent the current activity started and builds that screen, so each test follows the path a user
 * takes from the menu.
 */
package com.aldebex.sol3dtabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.aldebex.sol3dtabpro.database.SuitStrip;
import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.ImageCache;
import com.aldebex.sol3dtabpro.render.Model;
import server.DeckServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	private Front front;

	@Before
	public void setUp() {
		front = TestSupport.startFront();
	}

	/** The screen the current activity started, created and resumed as the system does. */
	private <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		// Idles first so a launch posted to the main looper has happened before the started intent
		// is read.
		TestSupport.idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static SharedPreferences prefs() {
		return Common.instance.getSharedPreferences("prefs", 0);
	}

	private ActivityController<Options> openOptions() {
		front.findViewById(R.id.miFrOptions).performClick();
		return open(front, Options.class);
	}

	@Test
	public void optionsSavedOnLeavingAndScoringChangeDealsNewGameOnFront() {
		Common.instance.isFirstRun = false;
		Common.instance.drawThreeCards = false;
		// Games won in two modes
		Deck.instance.pendingActions = 1;
		Common.instance.gameMode = 2;
		Scores.recordGameResult(false);
		Common.instance.gameMode = 1;
		Scores.recordGameResult(false);
		Deck.instance.pendingActions = 0;
		int normalWins = Scores.stats.normal1Wins, vegasWins = Scores.stats.vegas1Wins;
		// Starting at 50 means the single volume-up key press below must save 51.
		Common.instance.volume = 50;
		ActivityController<Options> c = openOptions();
		Options o = c.get();

		o.findViewById(R.id.ivTab2).performClick();
		assertEquals(View.VISIBLE, o.findViewById(R.id.ll2).getVisibility());
		assertEquals(View.GONE, o.findViewById(R.id.ll1).getVisibility());

		o.findViewById(R.id.rbOpVegasScore).performClick();
		boolean shadows = Common.instance.drawShadows;
		o.findViewById(R.id.cbOpShadows).performClick();
		o.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Settings are written as Options is torn down, so the prefs are read only after destroy.
		c.pause().stop().destroy();

		// 2 is saved for the Vegas radio button, and refreshPending is left for the front screen
		// to act on.
		assertEquals(2, prefs().getInt("keepScore", -1));
		assertEquals(!shadows, prefs().getBoolean("drawShadows", shadows));
		assertEquals(51, prefs().getInt("volume", -1));
		assertTrue(Common.instance.refreshPending);

		// On resume the front screen consumes refreshPending, tells the player and deals a new
		// Vegas game costing 52 from vegas1Score, keeping both win counters and leaving a streak
		// of 0.
		front.onResume();
		assertFalse(Common.instance.refreshPending);
		assertEquals(front.getText(R.string.Scoring_method_changed).toString(), ShadowToast.getTextOfLatestToast());
		assertEquals(Common.instance.vegas1Score - 52, Common.instance.getScore());
		assertTrue(normalWins > 0 && vegasWins > 0);
		assertEquals(normalWins, Scores.stats.normal1Wins);
		assertEquals(vegasWins, Scores.stats.vegas1Wins);
		assertEquals(0, Scores.getCurrentStreak());
	}

	@Test
	public void noScoringHidesTheScoreBoxUntilScoringIsBack() {
		View scoreBox = front.findViewById(R.id.llFrScore);
		// Runs twice, first with no scoring and then normal; the front screen is paused while
		// Options is up, and the score box is checked after the resume and again after a new game
		// so both paths agree.
		for (int mode : new int[] {R.id.rbOpNoneScore, R.id.rbOpNormalScore}) {
			TestSupport.controller.pause();
			ActivityController<Options> c = openOptions();
			c.get().findViewById(R.id.ivTab2).performClick();
			c.get().findViewById(mode).performClick();
			c.pause().stop().destroy();
			TestSupport.controller.resume();
			TestSupport.idle();
			assertEquals(mode == R.id.rbOpNoneScore ? View.GONE : View.VISIBLE, scoreBox.getVisibility());
			front.findViewById(R.id.miFrNewGame).performClick();
			TestSupport.idle();
			assertEquals(mode == R.id.rbOpNoneScore ? View.GONE : View.VISIBLE, scoreBox.getVisibility());
		}
	}

	@Test
	public void mainButtonsAndSoundsOpenedFromFrontAreSavedAndApplied() throws Exception {
		// The long press on the menu icon opens OptionMain directly, without going through
		// Options.
		front.findViewById(R.id.ivFrMenu).performLongClick();
		ActivityController<OptionMain> m = open(front, OptionMain.class);
		m.get().findViewById(R.id.cbOmUndo).performClick();
		((SeekBar) m.get().findViewById(R.id.sbOmAlpha)).setProgress(10);
		m.pause().stop().destroy();
		assertFalse(prefs().getBoolean("showUndoButton", true));
		assertEquals(10, prefs().getInt("frontAlpha", -1));

		front.findViewById(R.id.ivFrSound).performLongClick();
		ActivityController<OptionSound> s = open(front, OptionSound.class);
		s.get().findViewById(R.id.cbSnDeal).performClick();
		s.pause().stop().destroy();
		assertFalse(prefs().getBoolean("playDeal", true));

		front.onResume();
		// showUndoButton saved as false hides the undo icon after resume.
		assertEquals(View.GONE, front.findViewById(R.id.ivFrUndo).getVisibility());
		assertEquals(1.0f, front.findViewById(R.id.ivFrMenu).getAlpha(), 0.001f);

		// soundPool is private in Common, so it is read by reflection to let the shadow report
		// which resources were played.
		Field pool = Common.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// Sound is forced on so that only the saved playDeal setting decides; the shadow shows the
		// deal sound never played while turncard did.
		Common.instance.soundEnabled = true;
		Common.instance.playSound(1);
		Common.instance.playSound(2);
		assertFalse(shadowOf((SoundPool) pool.get(Common.instance)).wasResourcePlayed(R.raw.deal));
		assertTrue(shadowOf((SoundPool) pool.get(Common.instance)).wasResourcePlayed(R.raw.turncard));
	}

	/**
	 * A single-pointer event at (x, y) with down time and event time both now.
	 */
	private static void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void suitOrderDragReordersOnlyWhileSortingAndIsSaved() {
		Common.instance.sortBases = true;
		Common.instance.baseOrder = new int[] {0, 1, 2, 3};
		ActivityController<Options> oc = openOptions();
		oc.get().findViewById(R.id.bOpSortOrder).performClick();
		ActivityController<SuitOrder> c = open(oc.get(), SuitOrder.class);
		oc.pause();
		View view = c.get().findViewById(R.id.sovSoSuitOrderView);

		// Drag the first strip (spades) onto the third slot: S C D H becomes C D S H
		int y = SuitStrip.slotY(0) + 10;
		touch(view, MotionEvent.ACTION_DOWN, SuitStrip.slotX(0) + 10, y);
		touch(view, MotionEvent.ACTION_MOVE, SuitStrip.slotX(2) + 10, y);
		touch(view, MotionEvent.ACTION_UP, SuitStrip.slotX(2) + 10, y);
		assertEquals("[1, 2, 0, 3]", java.util.Arrays.toString(Common.instance.baseOrder));

		// With sorting off the strips don't move
		c.get().findViewById(R.id.cbSoSortBases).performClick();
		assertFalse(Common.instance.sortBases);
		// The drag from slot 0 to slot 3 with sorting off leaves the order as it was.
		touch(view, MotionEvent.ACTION_DOWN, SuitStrip.slotX(0) + 10, y);
		touch(view, MotionEvent.ACTION_UP, SuitStrip.slotX(3) + 10, y);
		assertEquals("[1, 2, 0, 3]", java.util.Arrays.toString(Common.instance.baseOrder));

		// Left and shown again: the surface goes and comes back
		SuitOrderView surface = (SuitOrderView) view;
		// Two full cycles, so a creation that follows a destruction is exercised too.
		for (int k = 0; k < 2; k++) {
			surface.surfaceCreated(surface.getHolder());
			surface.surfaceDestroyed(surface.getHolder());
		}

		c.get().findViewById(R.id.bSoClose).performClick();
		c.pause().stop().destroy();
		// baseOrder0 = 1 and baseOrder2 = 0 are the saved form of [1, 2, 0, 3], and sortBases is
		// saved as off.
		assertEquals(1, prefs().getInt("baseOrder0", -1));
		assertEquals(0, prefs().getInt("baseOrder2", -1));
		assertFalse(prefs().getBoolean("sortBases", true));
	}

	/** Draws two frames; gives each texture bound in the second with the x the card stands at. */
	private static List<float[]> drawn(GL10 gl, List<String> calls) {
		// The first frame draws the state left by the resume; the list is cleared so only the
		// second frame's calls are parsed.
		TestSupport.frames(Front.current, gl, 1, 16);
		calls.clear();
		TestSupport.frames(Front.current, gl, 1, 16);
		List<float[]> binds = new ArrayList<>();
		// Holds the first argument of the latest glTranslatef, so each bind is paired with the
		// translation before it; binds before any translation get 0.
		float x = 0;
		for (String call : calls) {
			if (call.startsWith("glTranslatef ")) x = Float.parseFloat(call.split(" ")[1]);
			// Splitting "glBindTexture target id" puts the texture id at index 2.
			if (call.startsWith("glBindTexture ")) binds.add(new float[] {Float.parseFloat(call.split(" ")[2]), x});
		}
		return binds;
	}

	private static int count(List<float[]> binds, GL10 gl, Bitmap... images) {
		int n = 0;
		// Counts every bind whose texture is the one Model.texture gives for any of the images, so
		// an image drawn several times counts each time.
		for (Bitmap image : images) for (float[] bind : binds) if (bind[0] == Model.texture(gl, image)) n++;
		return n;
	}

	@Test
	public void newBackSuitOrderAndUninstalledDeckShowOnReturnToTheTable() throws Exception {
		// The choosers' pulse loops for ever: frames come only as time is let pass.
		ShadowChoreographer.setPaused(true);
		// A deck file "precious" is written and chosen, so it is the deck in use when DeckDownload
		// later uninstalls it.
		DeckServer.writeDeck(new File(Common.getStorageDirectory() + "precious"));
		Common.instance.setDownloadDeck("precious");
		Common.instance.sortBases = true;
		Common.instance.baseOrder = new int[] {0, 1, 2, 3};
		List<String> calls = new ArrayList<>();
		GL10 gl = TestSupport.surface(front, calls);
		Deck.instance.finishDeal();
		Deck.instance.finishDeal();

		// Card backs: back 12; Suit order: spades dragged to the third slot
		TestSupport.controller.pause();
		Robolectric.buildActivity(DeckBackChooser.class).setup().get().findViewById(R.id.ivBcBack12).performClick();
		View view = Robolectric.buildActivity(SuitOrder.class).setup().get().findViewById(R.id.sovSoSuitOrderView);
		int y = SuitStrip.slotY(0) + 10;
		touch(view, MotionEvent.ACTION_DOWN, SuitStrip.slotX(0) + 10, y);
		touch(view, MotionEvent.ACTION_MOVE, SuitStrip.slotX(2) + 10, y);
		touch(view, MotionEvent.ACTION_UP, SuitStrip.slotX(2) + 10, y);
		TestSupport.controller.resume();
		List<float[]> binds = drawn(gl, calls);
		assertEquals(45, count(binds, gl, ImageCache.backgrounds[12]));
		float[] baseX = new float[4];
		// For each suit the x of the last bind of cardFaces[suit][14] is kept; with order [1, 2,
		// 0, 3] suit 1 must stand leftmost, then 2, 0 and 3.
		for (float[] bind : binds) for (int suit = 0; suit < 4; suit++)
			if (bind[0] == Model.texture(gl, ImageCache.cardFaces[suit][14])) baseX[suit] = bind[1];
		assertTrue(baseX[1] < baseX[2] && baseX[2] < baseX[0] && baseX[0] < baseX[3]);

		// More decks: the deck in use uninstalled
		TestSupport.controller.pause();
		DeckDownload screen = Robolectric.buildActivity(DeckDownload.class).setup().get();
		screen.findViewById(R.id.bDdPreciousAction).performClick();
		// 100 ms of looper time lets the confirm dialog appear before its positive button is
		// pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.controller.resume();
		Bitmap[] faces = new Bitmap[52];
		// Flattens suits 0 to 3 and ranks 0 to 12: i = 27 gives suit 2, rank 1.
		for (int i = 0; i < 52; i++) faces[i] = ImageCache.cardFaces[i / 13][i % 13];
		assertEquals(7, count(drawn(gl, calls), gl, faces));
	}

	@Test
	public void textureAndColourPickShowOnTable() {
		ActivityController<Options> oc = openOptions();
		Options o = oc.get();
		o.findViewById(R.id.bOpChangeTexture).performClick();
		ActivityController<Texture> t = open(o, Texture.class);
		t.get().findViewById(R.id.ivTexture3).performClick();
		// Picking a texture finishes Texture and sets backgroundTexture to 3; the bitmap is kept
		// to check the colour pick leaves it unchanged.
		assertTrue(t.get().isFinishing());
		assertEquals(3, Common.instance.backgroundTexture);
		Bitmap three = ImageCache.tableBackground;

		// Colour: pick in the field, brightness on the bar, then OK on the preview
		o.findViewById(R.id.bOpChangeColor).performClick();
		ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		View picker = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The brightness bar spans the colour field plus the preview.
		int barWidth = dialog.width + dialog.previewSize;
		// The first press is in the colour field's top-left corner, which the assertions show
		// picks Color.RED.
		touch(picker, MotionEvent.ACTION_DOWN, 0, 0);
		// A press just below the field, a quarter along the bar, sets the brightness.
		touch(picker, MotionEvent.ACTION_DOWN, barWidth / 4, dialog.height + 1);
		// Releasing over the preview, just right of the field, is the OK that closes the dialog.
		touch(picker, MotionEvent.ACTION_UP, dialog.width + 1, 1);
		assertFalse(dialog.isShowing());
		// Integer division: a bar 400 wide gives 100 * 100 / 400 = 25, while 401 gives 100 * 100 /
		// 401 = 24.
		int brightness = barWidth / 4 * 100 / barWidth;
		assertEquals(Color.RED, Common.instance.backgroundColor);
		assertEquals(brightness, Common.instance.backgroundBrightness);
		oc.pause().stop().destroy();

		front.onResume();
		List<String> calls = new ArrayList<>();
		front.renderer.onDrawFrame(TestSupport.recordingGl(calls));
		// The clear colour's red channel is brightness / 100, so 25 gives 0.25 with green and blue
		// 0 and alpha 1.
		assertTrue(calls.contains("glClearColor " + (brightness / 100f) + " 0.0 0.0 1.0"));
		assertTrue(three.sameAs(ImageCache.tableBackground));
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times 10 ms apart, about 10 s, idling the main looper each time so work
		// posted from other threads runs; the final assert fails if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			TestSupport.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void customImageBecomesTableBackgroundRotatedOrFallsBack() throws Exception {
		File png = new File(Common.instance.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// 40 by 30, so a width of 40 means the image was taken as is and 30 means it was
			// turned a quarter turn.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The permission and a gallery activity resolving ACTION_PICK let the custom-image click
		// start its pick request.
		shadowOf(Common.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		shadowOf(Common.instance.getPackageManager()).addResolveInfoForIntent(pick, gallery);
		Options o = openOptions().get();

		o.findViewById(R.id.ivOpCustomImage).performClick();
		Intent request = shadowOf(o).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(o).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> ImageCache.tableBackground.getWidth() == 40);
		// A custom image sets backgroundTexture to 12 and keeps a copy as custom_wallpaper.png.
		assertEquals(12, Common.instance.backgroundTexture);
		assertTrue(new File(Common.instance.getFilesDir(), "custom_wallpaper.png").exists());

		o.findViewById(R.id.cbOpRotate).performClick();
		waitFor(() -> ImageCache.tableBackground.getWidth() == 30);

		// A URI to a file that doesn't exist falls back to texture 1, and the table no longer
		// shows the rotated 30-wide image.
		shadowOf(o).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png + ".gone"))));
		waitFor(() -> Common.instance.backgroundTexture == 1);
		assertNotEquals(30, ImageCache.tableBackground.getWidth());
	}
}
