/*
 * Robolectric tests for PlatformWindowDelegate, which places ExoRelativeLayout windows in
 * launcher.mainScreen and moves, shows, stacks, removes and hit-tests them. window(...) creates a
 * window for a mio and engine ID through engine(...), and view(...) finds it again by the returned
 * view id. The stacking tests check child order in mainScreen, where the last child is the top
 * window.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;

public class PlatformWindowDelegateTest extends EngineTestCase {

	/**
	 * Returns the view id, which differs from engineID. The layout reports engineID through
	 * getWindowID.
	 */
	int window(int mio, int engineID) throws Exception {
		return engine(() -> launcher.jniGetPlatformWindowDelegate().jniCreateWindow(mio, engineID));
	}

	ExoRelativeLayout view(int id) {
		return launcher.mainScreen.findViewById(id);
	}

	@Test
	public void createsMovesShowsAndRemovesWindows() throws Exception {
		PlatformWindowDelegate windows = launcher.jniGetPlatformWindowDelegate();
		int id = window(3, 9);
		ExoRelativeLayout window = view(id);
		assertEquals(9, window.getWindowID());
		assertEquals(3, window.getWindowMio());
		engine(() -> windows.jniMoveWindow(id, 40, 10, 300, 200, true));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) window.getLayoutParams();
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		assertEquals(40, params.leftMargin);
		assertEquals(10, params.topMargin);
		// A move with zero width leaves the earlier placement in place.
		engine(() -> windows.jniMoveWindow(id, 0, 0, 0, 50, true));
		assertEquals(params, window.getLayoutParams());
		engine(() -> windows.jniWindowVisibility(id, false));
		assertEquals(View.INVISIBLE, window.getVisibility());
		engine(() -> windows.jniWindowVisibility(id, true));
		assertEquals(View.VISIBLE, window.getVisibility());
		engine(() -> windows.jniRemoveWindow(id));
		assertNull(view(id));
	}

	@Test
	public void stacksWindowsWithPinnedOnesAbove() throws Exception {
		PlatformWindowDelegate windows = launcher.jniGetPlatformWindowDelegate();
		int pinned = window(1, 1), a = window(1, 2), b = window(1, 3);
		engine(() -> windows.jniWindowStayOnTop(pinned, true));
		engine(() -> windows.jniWindowStayOnTop(a, false));
		engine(() -> windows.jniWindowStayOnTop(b, false));
		engine(() -> windows.jniWindowToFront(a));
		RelativeLayout screen = launcher.mainScreen;
		// Even after a is brought to the front, the pinned window stays last and a sits just below
		// it.
		assertEquals(screen.getChildCount() - 1, screen.indexOfChild(view(pinned)));
		assertEquals(screen.getChildCount() - 2, screen.indexOfChild(view(a)));
		engine(() -> windows.jniWindowToBack(a));
		assertEquals(0, screen.indexOfChild(view(a)));
		// a pinned window does not go to the back
		engine(() -> windows.jniWindowToBack(pinned));
		assertEquals(screen.getChildCount() - 1, screen.indexOfChild(view(pinned)));
		// Once unpinned, the window no longer holds the top place, and b can take it.
		engine(() -> windows.jniWindowStayOnTop(pinned, false));
		engine(() -> windows.jniWindowToFront(b));
		assertEquals(screen.getChildCount() - 1, screen.indexOfChild(view(b)));
	}

	@Test
	public void windowFromPointIsTheTopmostOfThatMio() throws Exception {
		PlatformWindowDelegate windows = launcher.jniGetPlatformWindowDelegate();
		int low = window(4, 21), high = window(4, 22), other = window(5, 23);
		engine(() -> windows.jniMoveWindow(low, 0, 0, 100, 100, true));
		engine(() -> windows.jniMoveWindow(high, 50, 50, 100, 100, true));
		engine(() -> windows.jniMoveWindow(other, 0, 0, 200, 200, true));
		// Windows are placed relative to mainScreen, but jniWindowFromPoint takes screen
		// coordinates, so each point is offset by mainScreen's origin.
		int[] origin = new int[2];
		launcher.mainScreen.getLocationOnScreen(origin);
		int x = origin[0], y = origin[1];
		// (60, 60) lies inside both low and high, and high, created later, is above. (180, 10)
		// lies only in the 200-wide window of mio 5, so mio 4 gets -1 there.
		assertEquals(22, (int) engine(() -> windows.jniWindowFromPoint(4, x + 60, y + 60)));
		assertEquals(21, (int) engine(() -> windows.jniWindowFromPoint(4, x + 10, y + 10)));
		assertEquals(-1, (int) engine(() -> windows.jniWindowFromPoint(4, x + 180, y + 10)));
		assertEquals(23, (int) engine(() -> windows.jniWindowFromPoint(5, x + 180, y + 10)));
		engine(() -> windows.jniWindowStayOnTop(high, false));
		engine(() -> windows.jniWindowToBack(high));
		// With high sent to the back, the shared point now hits low.
		assertEquals(21, (int) engine(() -> windows.jniWindowFromPoint(4, x + 60, y + 60)));
	}
}
