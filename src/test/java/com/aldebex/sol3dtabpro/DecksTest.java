/*
 * Robolectric tests of downloading, installing and uninstalling decks and of choosing faces and
 * backs. setUp serves a temporary folder through a local FileServer and stores its URL in the
 * preferences, runs AsyncTasks inline and pauses the choreographer, so work advances only when a
 * test idles the main looper. download drives DeckDownload and then Downloader until it reports
 * completion or gives up. The tests then check Common's current face and deck, pixels in
 * ImageCache and the files in local storage.
 */
package com.aldebex.sol3dtabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.aldebex.sol3dtabpro.images.ImageCache;
import server.DeckServer;
import server.FileServer;

import org.junit.After;
import org.junit.Before;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DecksTest {
	/**
	 * A fresh folder for every test, removed afterwards, so decks served by one test are not seen
	 * by the next.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private File served;
	private FileServer server;
	private ActivityController<DeckDownload> screen;

	@Before
	public void setUp() throws Exception {
		served = folder.newFolder("server");
		server = new FileServer(served, 0);
		// The app reads the server from this preference; commit writes it at once, before any
		// screen is started.
		Common.instance.getSharedPreferences("prefs", 0).edit().putString("deckServerUrl", server.getUrl()).commit();
		// AsyncTask work runs on the calling thread, so a download progresses entirely within the
		// looper idles of download.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The pulse loops for ever: frames come only as time is let pass.
		ShadowChoreographer.setPaused(true);
		TestSupport.startFront();
	}

	@After
	public void tearDown() {
		// Each test starts its own server in setUp, so each one is stopped here.
		server.stop();
	}

	/** Opens the download screen if needed, taps the deck there, then Download, and lets it run. */
	private Downloader download(int deckView) {
		// The first call builds the screen; later calls keep the same one and pause and resume it,
		// as a return from Downloader would.
		screen = screen == null ? Robolectric.buildActivity(DeckDownload.class).setup() : screen.pause().resume();
		screen.get().findViewById(deckView).performClick();
		TestSupport.idle();
		// Downloader is built from the intent DeckDownload started when the deck was tapped.
		Downloader downloader = Robolectric.buildActivity(Downloader.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
		downloader.findViewById(R.id.bDlDownload).performClick();
		// Idles up to 300 times 50 ms, 15 s of simulated time, and stops early once fileIndex is
		// 56 with no task running; a failed download runs to the limit and leaves its log for the
		// caller to check.
		for (int i = 0; i < 300 && !(downloader.fileIndex == 56 && downloader.activeTasks == 0); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return downloader;
	}

	private static File local(String deck, String file) {
		return new File(Common.getStorageDirectory() + deck + "/" + file);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void deckIsDownloadedShownAndUninstalled() throws Exception {
		// writeDeck fills the served folder with a deck that download can fetch.
		DeckServer.writeDeck(new File(served, "precious"));
		assertTrue(download(R.id.ivDdPrecious).isFinishing());
		// Installing switches the current face to 3 and the deck back to 18.
		assertEquals(3, Common.instance.getCurrentFace());
		assertEquals(18, Common.instance.getCurrentDeck());
		// Both pixels must match the served files' colours, which shows the downloaded images
		// replaced the bundled ones.
		assertEquals(DeckServer.colorOf("h13.e"), ImageCache.cardFaces[3][12].getPixel(4, 4));
		assertEquals(DeckServer.colorOf("back.e"), Common.instance.getDeckBitmap().getPixel(4, 4));
		// The bundled manifest is this deck's.
		assertEquals(new String(Files.readAllBytes(local("precious", "manifest.txt").toPath())),
				new String(Files.readAllBytes(new File("assets/precious.txt").toPath())));

		// A second download fetches only what is missing or incomplete.
		Files.copy(new File(served, "precious/h13.e").toPath(), new File(served, "precious/s05.e").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The served s05 now holds h13's bytes, yet the local s05 later keeps s05's colour: a
		// complete file is not fetched again, while the deleted d07 is.
		assertTrue(local("precious", "d07.e").delete());
		assertTrue(download(R.id.ivDdPrecious).isFinishing());
		assertTrue(local("precious", "d07.e").exists());
		assertEquals(DeckServer.colorOf("s05.e"), ImageCache.cardFaces[0][4].getPixel(4, 4));

		// A card or the face of the deck can't be read on loading: the built-in faces show
		int builtIn = BitmapFactory.decodeResource(screen.get().getResources(), R.drawable.d0h13).getPixel(4, 4);
		// Each file in turn is overwritten with 64 zero bytes; even a broken s05 makes the h13
		// slot show the built-in image, so the whole set falls back together.
		for (String broken : new String[] {"s05.e", "face.e"}) {
			byte[] good = Files.readAllBytes(local("precious", broken).toPath());
			Files.write(local("precious", broken).toPath(), new byte[64]);
			ImageCache.reloadImages();
			assertEquals(builtIn, ImageCache.cardFaces[3][12].getPixel(4, 4));
			// Restored so the next case has only its own file broken.
			Files.write(local("precious", broken).toPath(), good);
		}

		// On the download screen: the installed deck's title selects it, its button uninstalls it.
		screen.pause().resume();
		// Face 0 first, so the switch back to 3 by the title tap can be seen.
		Common.instance.setCurrentFace(0);
		screen.get().findViewById(R.id.tvDdPrecious).performClick();
		assertEquals(3, Common.instance.getCurrentFace());
		assertEquals(screen.get().getText(R.string.dd_in_use), text(screen.get(), R.id.tvDdPreciousInfo));
		assertEquals(R.id.ivDdPrecious, screen.get().selectedButton);
		screen.get().findViewById(R.id.bDdPreciousAction).performClick();
		// A frame must pass before the dialog takes taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// local with an empty file name is the deck's own folder, so this checks the whole folder
		// was removed; face and deck then return to 0 and 14.
		assertFalse(local("precious", "").exists());
		assertEquals(0, Common.instance.getCurrentFace());
		assertEquals(14, Common.instance.getCurrentDeck());
		assertEquals(screen.get().getText(R.string.dd_not_installed), text(screen.get(), R.id.tvDdPreciousInfo));
	}

	@Test
	public void brokenDownloadsFailWithTheirMessage() throws Exception {
		DeckServer.writeDeck(new File(served, "precious"));
		File manifest = new File(served, "precious/manifest.txt");
		// The manifest's size for s05 no longer matches the served file, so that download must
		// fail and must not leave the file behind.
		Files.write(manifest.toPath(), new String(Files.readAllBytes(manifest.toPath())).replaceAll("s05.e=[0-9]+", "s05.e=6000").getBytes());
		new File(served, "flowers").mkdirs();
		new File(served, "space").mkdirs();
		// A manifest entry whose path climbs out of the deck folder.
		Files.write(new File(served, "space/manifest.txt").toPath(), "face.e=6288\n../escape.e=10\n".getBytes());
		// Each case gives the button to tap, the served folder, a manifest to write first or null
		// to keep what is there, and text that the log must contain; butterflies has no served
		// folder at all.
		Object[][] cases = {
				{R.id.ivDdButterflies, "butterflies", null, "!_manifest.exists()"},
				{R.id.ivDdFlowers, "flowers", "face.e\n", "info.length!=2"},
				{R.id.ivDdSpace, "space", null, "!isInsideDeckDir(info[0])"},
				{R.id.ivDdFlowers, "flowers", "face.e=6288\nback.e=big\n", "NumberFormatException e"},
				{R.id.ivDdPrecious, "precious", null, "!DeckInstalled(DeckName)"}};
		for (Object[] c : cases) {
			if (c[2] != null) Files.write(new File(served, c[1] + "/manifest.txt").toPath(), ((String) c[2]).getBytes());
			Downloader downloader = download((Integer) c[0]);
			// The log text is the failure message, so a failing case shows what was logged.
			assertTrue(text(downloader, R.id.tvDlLog), text(downloader, R.id.tvDlLog).contains((String) c[3]));
			// A failed download shows Close, keeps its screen open and does not switch to the
			// deck's face 3.
			assertEquals(View.VISIBLE, downloader.findViewById(R.id.bDlClose).getVisibility());
			assertFalse(downloader.isFinishing());
			assertNotEquals(3, Common.instance.getCurrentFace());
		}
		assertFalse(local("precious", "s05.e").exists());
		// The escaping entry was not written beside the decks.
		assertFalse(new File(Common.getStorageDirectory() + "escape.e").exists());
	}

	@Test
	public void facesAndBacksAreChosen() throws Exception {
		DeckFaceChooser faces = Robolectric.buildActivity(DeckFaceChooser.class).setup().get();
		faces.findViewById(R.id.ivFcFace0).performClick();
		assertEquals(0, Common.instance.getCurrentFace());
		assertEquals(R.id.ivFcFace0, faces.selectedFace);
		Bitmap face = BitmapFactory.decodeResource(faces.getResources(), R.drawable.d0h13);
		// The chosen built-in face appears in the cache as the bundled drawable's pixels.
		assertEquals(face.getPixel(1, 1), ImageCache.cardFaces[3][12].getPixel(1, 1));

		// A built-in back: the first tap chooses it, a second one closes.
		DeckBackChooser backs = Robolectric.buildActivity(DeckBackChooser.class).setup().get();
		backs.findViewById(R.id.ivBcBack3).performClick();
		assertEquals(3, Common.instance.getCurrentDeck());
		assertEquals(R.id.ivBcBack3, backs.selectedChoice);
		assertFalse(backs.isFinishing());
		// The pulse moves to the chosen back when it next ends.
		for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertSame(backs.highlightAnimation, backs.findViewById(R.id.ivBcBack3).getAnimation());
		backs.findViewById(R.id.ivBcBack3).performClick();
		assertTrue(backs.isFinishing());

		// The custom back: Cropper makes it from a picked image and it becomes back 17.
		backs = Robolectric.buildActivity(DeckBackChooser.class).setup().get();
		// The custom back opens Cropper for a result.
		backs.findViewById(R.id.ivBcCustom).performClick();
		ShadowActivity.IntentForResult crop = shadowOf(backs).getNextStartedActivityForResult();
		Cropper cropper = Robolectric.buildActivity(Cropper.class, crop.intent).setup().get();
		// A plain 300 by 200 image in one colour, offered as PNG bytes under a content URI.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF804020);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		shadowOf(cropper.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		// Answers Cropper's own request for a picture with that URI, so it crops the image and
		// sets RESULT_OK.
		shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// Passing the crop result to the chooser selects custom back 17; after reloadImages, the
		// deck bitmap has the picture's colour.
		shadowOf(backs).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertEquals(17, Common.instance.getCurrentDeck());
		ImageCache.reloadImages();
		assertTrue(ImageCache.customBackFound);
		assertEquals(0xFF804020, Common.instance.getDeckBitmap().getPixel(2, 2));
	}
}
