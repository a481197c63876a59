package com.priravel.ui.classroombrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start in its host, Robolectric: builds ExoAndroidLauncher and runs the main looper
 * until the activity finishes or -Dexo.run.seconds pass, then destroys it. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void run() throws Exception {
		ActivityController<ExoAndroidLauncher> controller = Robolectric.buildActivity(ExoAndroidLauncher.class).setup();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("exo.run.seconds", 30);
		while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		controller.destroy();
	}
}
