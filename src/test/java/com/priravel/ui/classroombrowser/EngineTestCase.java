package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

/**
 * Starts the launcher as the app starts and plays the engine: its calls run on a worker thread
 * while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {
	ExoAndroidLauncher launcher;

	@Before
	public void startLauncher() throws Exception {
		launcher = Robolectric.buildActivity(ExoAndroidLauncher.class).setup().get();
		// the first start copies the assets, then runs the default eXo and closes the dialog
		idleUntil(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Runs call as the engine does, from its own thread, and returns its result once the UI ran what it posted. */
	static <T> T engine(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		idleUntil(task::isDone);
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}

	/** Plays the page: runs its part again and again until the engine's call returns. */
	static <T> T answered(Runnable page, Callable<T> call) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		Thread pageThread = new Thread(() -> {
			while (!done.get()) {
				page.run();
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		});
		pageThread.start();
		try {
			return engine(call);
		} finally {
			done.set(true);
			pageThread.join();
		}
	}

	@SuppressWarnings("unchecked")
	List<Integer> mios() {
		try {
			Field field = ExoAndroidLauncher.class.getDeclaredField("mioObjects");
			field.setAccessible(true);
			return (List<Integer>) field.get(launcher);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A window of mio and a browser in it, made through the delegates as the engine makes them */
	ExoWebView browser(int mio) throws Exception {
		int window = engine(() -> launcher.jniGetPlatformWindowDelegate().jniCreateWindow(mio, 1));
		engine(() -> launcher.jniGetPlatformWindowDelegate().jniMoveWindow(window, 0, 0, 300, 200, true));
		int id = engine(() -> launcher.jniGetPlatformWebDelegate().jniCreateBrowser(mio, 1, window, 1));
		RelativeLayout parent = launcher.mainScreen.findViewById(window);
		return parent.findViewById(id);
	}
}
