/*
 * Manages child windows (ExoRelativeLayout views) inside one RelativeLayout: it creates, moves,
 * shows and hides, stacks, hit-tests and removes them. Each jni method wraps its work in a local
 * Runnable and hands it to launcher.postToUi. The create, move and from-point calls block on a
 * per-call lock until the runnable has run and called notify. The other jni calls return 1
 * straight away. The plain methods do the view work on the thread that runs posted work. Two lists
 * are shared state: activeWindows, which windowFromPoint scans, and windowsOnTop, the pinned
 * windows that are raised again after stacking changes.
 */
package com.priravel.ui.classroombrowser;

import android.view.View;
import android.widget.RelativeLayout;

import com.priravel.ui.classroombrowser.ExoAndroidLauncher.ThreadReturn;

import java.util.ArrayList;
import java.util.List;

public class PlatformWindowDelegate {

    /**
     * Both lists start empty, so no window is known until createWindow has run.
     */
    PlatformWindowDelegate(ExoAndroidLauncher activity, RelativeLayout screen) {
        launcher = activity;
        mainScreen = screen;
        activeWindows = new ArrayList<ExoRelativeLayout>();
        windowsOnTop = new ArrayList<ExoRelativeLayout>();
    }

//
// Window management
//

    public int jniCreateWindow(final int mioObj, final int ID) {

        // new String() gives a distinct object, where a literal would be interned and shared with
        // every other call, so each call locks and notifies only its own monitor.
        final String createwin_sync = new String(); // a lock of its own, for thread synchronization
        // ThreadReturn is an inner class of the launcher, hence launcher.new; it carries
        // createWindow's int from the UI-side runnable back to this thread.
        final ThreadReturn returnValue = launcher.new ThreadReturn();

        final class MyRunnable implements Runnable {
            private int mioObj, ID;
            private String createwin_sync;
            private ThreadReturn returnValue;

            MyRunnable(int mioObj, int ID, String createwin_sync,
                    ThreadReturn returnValue) {
                this.mioObj = mioObj;
                this.ID = ID;
                this.createwin_sync = createwin_sync;
                this.returnValue = returnValue;
            }

            public final void run() {
                synchronized (createwin_sync) {
                    // The result is stored before notify, so when the waiting caller wakes,
                    // getReturnInteger already holds the new window's id.
                    returnValue.setReturnInteger(createWindow(mioObj, ID));
                    createwin_sync.notify();
                }
            }
        }

        // creating window is mostly done asynchronously since it uses UI
        // thread, so wait for this process to finish
        MyRunnable myRunnable = new MyRunnable(mioObj, ID, createwin_sync, returnValue);
        // The lock is taken before posting, and wait releases it only once this thread is waiting,
        // so the runnable cannot enter its block and notify too early and leave wait blocked
        // forever.
        synchronized (createwin_sync) {
            launcher.postToUi(myRunnable);
            try {
                // The wait has no timeout, so the caller must not be the thread that runs posted
                // work. If interrupted, it returns whatever returnValue holds at that moment.
                createwin_sync.wait();
            } catch (InterruptedException e) {
            }
        }
        return returnValue.getReturnInteger();
    }

    /**
     * Returns 0 when mainScreen is null. Otherwise the view id comes from getUniqueID, which lets
     * the other methods find the window with findViewById(ID), and the window is kept in
     * activeWindows for hit-testing.
     */
    public int createWindow(int mioObj, int ID) {
        int uniqueID = 0;

        if (mainScreen != null) {
            // The window keeps mioObj and the caller's ID; windowFromPoint later matches
            // getWindowMio() and reports getWindowID(), not the view id set below.
            ExoRelativeLayout current = new ExoRelativeLayout(launcher, mioObj, ID);
            uniqueID = ExoAndroidLauncher.getUniqueID();
            current.setId(uniqueID);
            mainScreen.addView(current);
            activeWindows.add(current);
        }
        return uniqueID;
    }

    public int jniMoveWindow(final int ID, final int x, final int y, final int w,
            final int h, final boolean repaint) {

        final String movewin_sync = new String(); // a lock of its own, for thread synchronization

        final class MyRunnable implements Runnable {
            private int ID, x, y, w, h;
            private boolean repaint;
            private String movewin_sync;

            MyRunnable(int ID, int x, int y, int w, int h, boolean repaint,
                    String movewin_sync) {
                this.ID = ID;
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
                this.repaint = repaint;
                this.movewin_sync = movewin_sync;
            }

            public final void run() {
                synchronized (movewin_sync) {
                    moveWindow(ID, x, y, w, h, repaint);
                    movewin_sync.notify();
                }
            }
        }

        // moving window is done asynchronously since it uses UI thread,
        // so wait for this process to finish
        MyRunnable myRunnable =
                new MyRunnable(ID, x, y, w, h, repaint, movewin_sync);
        synchronized (movewin_sync) {
            launcher.postToUi(myRunnable);
            try {
                movewin_sync.wait();
            } catch (InterruptedException e) {
            }
        }
        // The caller gets 0 whatever moveWindow did, and only after the UI thread has applied the
        // new layout.
        return 0;
    }

    public int moveWindow(int ID, int x, int y, int w, int h, boolean repaint) {
        // A zero or negative width or height leaves the window unchanged, yet 1 is still returned.
        if (w > 0 && h > 0) {
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(w, h);
            if (mainScreen != null) {
                ExoRelativeLayout window =
                        mainScreen.findViewById(ID);
                if (window != null) {
                    // The margins place the window relative to mainScreen's top-left. With x=10,
                    // y=20, w=300, h=200 the window is 300 by 200 with its corner at (10, 20). The
                    // params object replaces any earlier one whole.
                    l.setMargins(x, y, 0, 0);
                    window.setLayoutParams(l);
                }
            }
        }
        return 1;
    }

    public int jniWindowVisibility(final int ID, final boolean value) {

        final class MyRunnable implements Runnable {
            private int ID;
            private boolean value;

            MyRunnable(int ID, boolean value) {
                this.ID = ID;
                this.value = value;
            }

            public final void run() {
                windowVisibility(ID, value);
            }
        }

        // setting window visibility is done asynchronously since it uses
        // UI thread
        MyRunnable myRunnable = new MyRunnable(ID, value);
        // Fire and forget: 1 comes back before the visibility has changed.
        launcher.postToUi(myRunnable);
        return 1;
    }

    public void windowVisibility(int ID, boolean value) {
        if (mainScreen != null) {
            ExoRelativeLayout current =
                    mainScreen.findViewById(ID);
            // INVISIBLE keeps the window's size and place, so windowFromPoint, which checks bounds
            // but not visibility, can still return it.
            if (current != null)
                current.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public int jniWindowStayOnTop(final int ID, final boolean stayOnTop) {

        final class MyRunnable implements Runnable {
            private int ID;
            private boolean stayOnTop;

            MyRunnable(int ID, boolean stayOnTop) {
                this.ID = ID;
                this.stayOnTop = stayOnTop;
            }

            public final void run() {
                windowStayOnTop(ID, stayOnTop);
            }
        }

        // putting window above all others is done asynchronously since
        // it uses UI thread
        MyRunnable myRunnable = new MyRunnable(ID, stayOnTop);
        launcher.postToUi(myRunnable);
        return 1;
    }

    public void windowStayOnTop(int ID, boolean stayOnTop) {
        if (mainScreen != null) {
            ExoRelativeLayout current =
                    mainScreen.findViewById(ID);
            if (current != null) {
                current.stayOnTop(stayOnTop);
                // Pinning raises the window once and records it. Pinning it again changes nothing,
                // because contains stops a duplicate entry.
                if (stayOnTop && !windowsOnTop.contains(current)) {
                    windowsOnTop.add(current);
                    current.bringToFront();
                    current.invalidate();
                } else if (!stayOnTop && windowsOnTop.contains(current)) {
                    windowsOnTop.remove(current);
                    // Unpinning does not move the window itself; the remaining pinned windows are
                    // raised in list order, so the last one pinned ends up on top. With [A, B]
                    // pinned and A unpinned, B is raised over A.
                    for (int i = 0; i < windowsOnTop.size(); i++) {
                        windowsOnTop.get(i).bringToFront();
                        windowsOnTop.get(i).invalidate();
                    }
                }
            }
        }
    }

    public int jniWindowToFront(final int ID) {

        final class MyRunnable implements Runnable {
            private int ID;

            MyRunnable(int ID) {
                this.ID = ID;
            }

            public final void run() {
                windowToFront(ID);
            }
        }

        // putting window in foreground is done asynchronously since it
        // uses UI thread
        MyRunnable myRunnable = new MyRunnable(ID);
        launcher.postToUi(myRunnable);
        return 1;
    }

    public void windowToFront(int ID) {
        if (mainScreen != null) {
            ExoRelativeLayout current =
                    mainScreen.findViewById(ID);

            if (current != null) {
                // A pinned window is simply raised. A window that is not pinned is raised and then
                // every pinned window is raised after it, so it lands just below them.
                if (current.stayOnTop()) {
                    current.bringToFront();
                } else {
                    current.bringToFront();
                    current.invalidate();
                    for (int i = 0; i < windowsOnTop.size(); i++) {
                        windowsOnTop.get(i).bringToFront();
                        windowsOnTop.get(i).invalidate();
                    }
                }
            }
        }
    }

    public int jniWindowToBack(final int ID) {

        final class MyRunnable implements Runnable {
            private int ID;

            MyRunnable(int ID) {
                this.ID = ID;
            }

            public final void run() {
                windowToBack(ID);
            }
        }

        // putting window in background is done asynchronously since it
        // uses UI thread
        MyRunnable myRunnable = new MyRunnable(ID);
        launcher.postToUi(myRunnable);
        return 1;
    }

    public void windowToBack(int ID) {
        if (mainScreen != null) {
            ExoRelativeLayout current =
                    mainScreen.findViewById(ID);
            if (current != null)
                if (!current.stayOnTop()) {
                    mainScreen.removeView(current);
                    mainScreen.addView(current, 0);
                }
        }
    }

    public int jniWindowFromPoint(final int mioObj, final int x, final int y) {

        final String windowfp_sync = new String(); // a lock of its own, for thread synchronization
        final ThreadReturn returnValue = launcher.new ThreadReturn();

        final class MyRunnable implements Runnable {
            private int mioObj, x, y;
            private String windowfp_sync;
            private ThreadReturn returnValue;

            MyRunnable(int mioObj, int x, int y, String windowfp_sync,
                    ThreadReturn returnValue) {
                this.mioObj = mioObj;
                this.x = x;
                this.y = y;
                this.windowfp_sync = windowfp_sync;
                this.returnValue = returnValue;
            }

            public final void run() {
                synchronized (windowfp_sync) {
                    returnValue.setReturnInteger(windowFromPoint(mioObj, x, y));
                    windowfp_sync.notify();
                }
            }
        }

        // sending this command from thread to UI thread (synchronously)
        // since GUI access is needed
        MyRunnable myRunnable = new MyRunnable(mioObj, x, y, windowfp_sync, returnValue);
        synchronized (windowfp_sync) {
            launcher.postToUi(myRunnable);
            try {
                windowfp_sync.wait();
            } catch (InterruptedException e) {
            }
        }
        return returnValue.getReturnInteger();
    }

    /**
     * Takes screen coordinates via getLocationOnScreen and only windows whose mio equals mioObj.
     * It returns the getWindowID() of the hit window with the highest child index, or -1 if none
     * is hit or mainScreen is null.
     */
    public int windowFromPoint(int mioObj, int x, int y) {
        int[] location = new int[2];
        ExoRelativeLayout currentWindow;
        int toReturn = -1;
        int toReturnZ = -1;

        for (int index = 0; index < activeWindows.size(); index++) {
            currentWindow = activeWindows.get(index);

            if (currentWindow.getWindowMio() == mioObj) {
                currentWindow.getLocationOnScreen(location);
                int width = currentWindow.getWidth(), height = currentWindow.getHeight();
                // The bounds include the right and bottom edges: for a window at (100, 50) of size
                // 200 by 100, the point (300, 150) still counts as inside.
                if (location[0] <= x && x <= location[0] + width &&
                    location[1] <= y && y <= location[1] + height) {
                    if (mainScreen != null) {
                        int currentZ = mainScreen.indexOfChild(currentWindow);
                        // The first hit is taken as is; after that a window replaces it if its
                        // child index is equal or higher, so with hits at indexes 1 and 3 the
                        // window at 3, drawn on top, wins.
                        if (toReturn == -1 || toReturnZ <= currentZ) {
                            toReturnZ = currentZ;
                            toReturn = currentWindow.getWindowID();
                        }
                    }
                }
            }
        }
        return toReturn;
    }

    public int jniRemoveWindow(final int ID) {

        final class MyRunnable implements Runnable {
            private int ID;

            MyRunnable(int ID) {
                this.ID = ID;
            }

            public final void run() {
                removeWindow(ID);
            }
        }

        // removing window is done asynchronously since it uses UI thread
        MyRunnable myRunnable = new MyRunnable(ID);
        launcher.postToUi(myRunnable);
        return 1;
    }

    public void removeWindow(int ID) {
        if (mainScreen != null) {
            ExoRelativeLayout current =
                    mainScreen.findViewById(ID);
            // An unknown ID or an already removed window leaves the screen and both lists
            // unchanged.
            if (current != null) {
                mainScreen.removeView(current);
                // Removing the window from activeWindows keeps windowFromPoint from matching a
                // view that has left the screen; a pinned window leaves windowsOnTop too.
                activeWindows.remove(current);
                windowsOnTop.remove(current);
            }
        }
    }


    ////////////////////////////////////
    /// private member variables
    ////////////////////////////////////

    private ExoAndroidLauncher launcher;
    /**
     * All view changes go through this layout; when it is null, every method leaves the screen and
     * both lists unchanged.
     */
    private RelativeLayout mainScreen;
    /**
     * activeWindows is kept in creation order. windowsOnTop is kept in pin order, which is also
     * the order in which pinned windows are raised again.
     */
    private List<ExoRelativeLayout> activeWindows, windowsOnTop;
}
