/*
 * Checks ExoAndroidLauncher's life cycle on top of the start EngineTestCase performs: the defaults
 * and asset copy of a first start, no copy on a later start, eXos ending when their pages close
 * them, screen size across focus and orientation, the back key, destroy, shared preferences, the
 * one-read hash and the keep-awake flags.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

public class LauncherTest extends EngineTestCase {

	@Test
	public void firstStartStoresDefaultsCopiesTheAppsAndRunsTheDefaultExo() throws Exception {
		// The defaults are stored as strings in the "classroombrowser" preferences.
		SharedPreferences prefs = launcher.getSharedPreferences("classroombrowser", 0);
		assertEquals("1", prefs.getString("fullscreen", null));
		assertEquals("1", prefs.getString("GPU", null));
		assertEquals("0", prefs.getString("browser_layer_type", null));
		assertEquals("0", prefs.getString("browser_drawing_cache", null));
		assertEquals("0", prefs.getString("browser_render_quality", null));
		assertNotNull(prefs.getString("installDate", null));
		// EXOappPath ends with a slash, so a file name can be appended to it directly, as with
		// OTHER.exo further down.
		assertTrue(launcher.EXOappPath.endsWith("/Android/data/com.priravel.ui.classroombrowser/files/EXOapps/"));
		assertTrue(new File(launcher.EXOappPath, "CLASSROOMBROWSER.exo").isFile());
		assertTrue(new File(launcher.EXOappPath, "../EXOusers").isDirectory());
		assertEquals("Copying EXOapps to storage...",
				shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString());
		assertSame(launcher, ExoCore.instance);
		assertNotNull(launcher.findViewById(R.id.main_layout));
		assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// A single mio after start: the default eXo.
		assertEquals(1, mios().size());

		// installDate is stored once the copy is over, so a start cut short during it copies again
		prefs.edit().remove("installDate").commit();
		// While the test holds the AssetManager's monitor, a second launcher starts and
		// installDate is still unset 100 ms later. Once the block is left, the copy completes and
		// stores it.
		synchronized (launcher.getAssets()) {
			Robolectric.buildActivity(ExoAndroidLauncher.class).setup();
			Thread.sleep(100);
			assertNull(prefs.getString("installDate", null));
		}
		idleUntil(() -> prefs.getString("installDate", null) != null);

		// settings read back on a later start
		prefs.edit().putString("GPU", "0").commit();
		launcher.finish();
		// A GPU value of "0" is read back into both the launcher and the web delegate's hardware
		// acceleration option.
		ExoAndroidLauncher later = Robolectric.buildActivity(ExoAndroidLauncher.class).setup().get();
		assertEquals(0, later.use_hardware_acceleration);
		assertEquals(0, later.jniGetPlatformWebDelegate().optionHardwareAcceleration);
	}

	@Test
	public void laterStartWithTheSameBuildRunsTheDefaultExoWithoutCopying() throws Exception {
		File exo = new File(launcher.EXOappPath, "CLASSROOMBROWSER.exo");
		assertTrue(exo.delete());
		// The reset clears the latest dialog, so a null dialog afterwards means this start showed
		// none. The deleted .exo not coming back shows no copy ran.
		ShadowDialog.reset();
		launcher = Robolectric.buildActivity(ExoAndroidLauncher.class).setup().get();
		assertNull(ShadowProgressDialog.getLatestDialog());
		assertFalse(exo.exists());
		assertEquals(1, mios().size());
	}

	@Test
	public void anExoEndsWhenItsPageClosesItAndTheLastEndFinishes() throws Exception {
		int first = mios().get(0);
		launcher.jniGetPlatformOsDelegate().execute(launcher.EXOappPath + "OTHER.exo");
		// execute adds the second eXo's mio after the first.
		int second = mios().get(1);
		ExoWebView page = browser(first);
		// Closing the first eXo leaves the second running and the launcher open.
		assertTrue(page.exoWebClient.shouldOverrideUrlLoading(page, "exo:close"));
		idleUntil(() -> mios().size() == 1);
		assertEquals(second, (int) mios().get(0));
		assertFalse(launcher.isFinishing());
		page = browser(second);
		page.exoWebClient.shouldOverrideUrlLoading(page, "EXO:close");
		// Closing the last eXo finishes the launcher and empties the mio list.
		idleUntil(launcher::isFinishing);
		assertTrue(mios().isEmpty());
	}

	@Test
	public void screenSizeFollowsFocusAndOrientation() throws Exception {
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
		launcher.mainScreen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1232, View.MeasureSpec.EXACTLY));
		// Focus hands the measured 800 x 1232 size to the system delegate.
		launcher.onWindowFocusChanged(true);
		assertEquals(800, launcher.jniGetPlatformSystemDelegate().jniScreenWidth());
		assertEquals(1232, launcher.jniGetPlatformSystemDelegate().jniScreenHeight());
		Configuration landscape = new Configuration(launcher.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		launcher.onConfigurationChanged(landscape);
		// In landscape the long side 1280 becomes the width, and the height is 800 less the 1280 -
		// 1232 = 48 the portrait height lost, so 752.
		assertEquals(1280, launcher.getScreenWidth());
		assertEquals(752, launcher.getScreenHeight());
		landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
		launcher.onConfigurationChanged(landscape);
		assertEquals(800, launcher.getScreenWidth());
		assertEquals(1232, launcher.getScreenHeight());
	}

	@Test
	public void backKeyReachesEveryBrowser() throws Exception {
		ExoWebView one = browser(mios().get(0));
		ExoWebView two = browser(mios().get(0));
		// Back is passed to every browser as onBackPressed and does not finish the launcher.
		launcher.onBackPressed();
		assertEquals("javascript:onBackPressed();", shadowOf(one).getLastLoadedUrl());
		assertEquals("javascript:onBackPressed();", shadowOf(two).getLastLoadedUrl());
		assertFalse(launcher.isFinishing());
	}

	@Test
	public void destroyCleansTheBrowsersAndReleasesTheCore() throws Exception {
		browser(mios().get(0));
		// launcher now points at a second launcher with its own browser, and only that one is
		// destroyed.
		ActivityController<ExoAndroidLauncher> controller = Robolectric.buildActivity(ExoAndroidLauncher.class).setup();
		launcher = controller.get();
		browser(mios().get(0));
		controller.destroy();
		assertEquals(0, launcher.mainScreen.getChildCount());
		assertTrue(launcher.platformWebDelegate.activeBrowsers.isEmpty());
		// Destroy empties the main screen and the web delegate's browser list, and clears
		// ExoCore.instance.
		assertNull(ExoCore.instance);
	}

	@Test
	public void settingsAndOneReadValues() throws Exception {
		PlatformSystemDelegate system = launcher.jniGetPlatformSystemDelegate();
		assertEquals("none", system.readSharedPref("Other", "key", "none"));
		assertEquals(1, system.writeSharedPref("Other", "key", "value"));
		// A value written under "Other" is read back under "OTHER", so the preference name's case
		// does not matter.
		assertEquals("value", launcher.readSharedPref("OTHER", "key", "none"));
		ExoAndroidLauncher.setHash("stamp", "result");
		assertEquals("result", system.jniGetHash("stamp"));
		// A hash can be read only once; the second read gives "".
		assertEquals("", system.jniGetHash("stamp"));
	}

	@Test
	public void keepAwakeSetsAndClearsTheFlags() throws Exception {
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		// keepAwake runs through engine, like the engine's own calls; 0 clears all three flags and
		// 1 sets all three.
		engine(() -> { launcher.keepAwake(0); return null; });
		assertEquals(0, launcher.getWindow().getAttributes().flags & flags);
		engine(() -> { launcher.keepAwake(1); return null; });
		assertEquals(flags, launcher.getWindow().getAttributes().flags & flags);
	}
}
