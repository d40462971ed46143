/*
 * Checks the front menu's Help and About items and their screens: Help shows its help strings and
 * closes, About shows the app name and version and reacts to long presses, and in a debug build a
 * long press on the About item shows the screen size. openFromMenu clicks an item, checks which
 * activity the front screen started and builds that activity from the intent; allText gathers the
 * text of a view tree so content is matched regardless of layout.
 */
package com.aldebex.sol3dtabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

	private Front front;

	@Before
	public void setUp() {
		front = TestSupport.startFront();
	}

	/** Clicks a front menu item and creates the screen it starts. */
	private <T extends Activity> T openFromMenu(int item, Class<T> cls) {
		front.findViewById(item).performClick();
		TestSupport.idle();
		Intent intent = shadowOf(front).getNextStartedActivity();
		// buildActivity creates cls whatever the intent names, so this check is what catches a
		// menu item wired to the wrong screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * A TextView gives its own text and is not descended into; a ViewGroup concatenates its
	 * children depth first in child order; any other view gives an empty string.
	 */
	private static String allText(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void helpShowsTheHelpTextsAndCloses() {
		Help help = openFromMenu(R.id.miFrHelp, Help.class);
		String text = allText(help.getWindow().getDecorView());
		for (int id : new int[] {R.string.help_Play, R.string.help_Icons, R.string.help_Menu, R.string.help_Scoring})
			assertTrue(text.contains(help.getText(id).toString().trim()));
		help.findViewById(R.id.bHeClose).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndSecondLongPressCrashes() {
		About about = openFromMenu(R.id.miFrAbout, About.class);
		assertTrue(allText(about.getWindow().getDecorView()).contains(about.getText(R.string.app_name)));
		TextView label = about.findViewById(R.id.tvAbVersion);
		assertTrue(label.getText().toString().endsWith(Common.instance.appVersion));

		// The first long press sets the label to "T"; the second throws, and catching
		// RuntimeException lets the test pass only if it does.
		label.performLongClick();
		assertEquals("T", label.getText().toString());
		try {
			label.performLongClick();
			fail("no crash");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void aboutLongPressInDebugBuildShowsDiagnostics() {
		// debugBuild is static, so it is restored in finally even when the assertion fails,
		// keeping other tests on a non-debug build.
		Common.debugBuild = true;
		try {
			front.findViewById(R.id.miFrAbout).performLongClick();
			TestSupport.idle();
			assertEquals("Width:" + Common.screenWidth + "  Height:" + Common.screenHeight, ShadowToast.getTextOfLatestToast());
		} finally {
			Common.debugBuild = false;
		}
	}
}
