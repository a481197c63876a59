/*
 * Keeps a table of off-screen bitmaps keyed by integer handles that callers create, draw into,
 * copy between, resize, load from files, measure, capture the screen into, save and remove.
 * Handles come from ExoAndroidLauncher.getUniqueID, and most operations skip their work when a
 * handle has no bitmap. Pixel work is done by static ExoDrawView helpers. Screen capture and
 * saving post work through launcher.postToUi and block the caller on a fresh lock object until
 * that work calls notify. Saving also moves the file write from the UI thread onto a new thread
 * that holds the same lock.
 */
package com.priravel.ui.classroombrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlatformDrawDelegate {

	/**
	 * Maps each handle to its current bitmap. Resize, merge, load and capture store their result
	 * under the same key, so a caller's handle stays valid after the bitmap object changes.
	 */
	private SparseArray<Bitmap> drawMemory;

	private ExoAndroidLauncher launcher;
	private RelativeLayout mainScreen;

	PlatformDrawDelegate(ExoAndroidLauncher activity, RelativeLayout _mainScreen) {
		launcher = activity;
		mainScreen = _mainScreen;
		drawMemory = new SparseArray<Bitmap>();
	}

	/**
	 * A new canvas starts as a 1x1 ARGB_8888 placeholder. It gets its real size later, when
	 * jniResizeBitmap or jniLoadImage replaces the entry under the same ID.
	 */
	public int jniCreateDrawCanvas() {
		Bitmap b = Bitmap
				.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		int ID = ExoAndroidLauncher.getUniqueID();
		drawMemory.put(ID, b);
		return ID;
	}

	public int jniCopyBitmap(int iSource, int iTarget, int FromX, int FromY,
			int FromW, int FromH, int ToX, int ToY, int ToW, int ToH,
			int alpha, boolean IsTransparent, int color) {
		Bitmap src = null;
		if (drawMemory.get(iSource) != null) {
			// Works on a mutable copy, so the alpha and transparency steps below change only this
			// copy and leave the stored source bitmap alone.
			src = drawMemory.get(iSource).copy(
					drawMemory.get(iSource).getConfig(), true);
		}
		if (src != null) {
			// An alpha of 255 is fully opaque, so the fade step runs only below 255. The color
			// argument is read only when IsTransparent is set.
			if (alpha < 255)
				src = ExoDrawView.setAlpha(src, alpha);
			if (IsTransparent) {
				src = ExoDrawView.setTransparancy(src, color);
			}
		}
		Bitmap dest;
		if (drawMemory.get(iTarget) != null) {
			dest = drawMemory.get(iTarget);
			// The From rectangle is taken from the source and the To rectangle from the target.
			// The merged result replaces the target entry, and the method returns 1 whether or not
			// anything was copied.
			dest = ExoDrawView.merge(src, dest, FromX, FromY, FromW, FromH, ToX, ToY, ToW, ToH);
			drawMemory.put(iTarget, dest);
		}
		return 1;
	}

	/**
	 * Unknown IDs are skipped but still return 1.
	 */
	public int jniResizeBitmap(int ID, int w, int h) {
		Bitmap b;
		if (drawMemory.get(ID) != null) {
			b = ExoDrawView.resize(drawMemory.get(ID), w, h);
			drawMemory.put(ID, b);
		}
		return 1;
	}

	/**
	 * Posts a runnable that carries only the ID to the UI thread and returns 1 at once, without
	 * waiting for the runnable to run.
	 */
	public int jniPaint(final int ID) {

		final class MyRunnable implements Runnable {
			private int ID;
			MyRunnable(int ID) {
				this.ID = ID;
			}

			public final void run() {
			}
		}
		
		MyRunnable myRunnable = new MyRunnable(ID);
		launcher.postToUi(myRunnable);

		return 1;
	}
	
	/**
	 * Uses the same fire-and-forget pattern as the single-ID overload, but the posted runnable
	 * also carries two sets of x, y, w and h values.
	 */
	public int jniPaint(final int ID, final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {

		final class MyRunnable implements Runnable {
			private int ID;
			private int x1;
			private int y1;
			private int w1;
			private int h1;
			private int x2;
			private int y2;
			private int w2;
			private int h2;
			MyRunnable(int ID, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
				this.ID = ID;
				this.x1 = x1;
				this.y1 = y1;
				this.w1 = w1;
				this.h1 = h1;
				this.x2 = x2;
				this.y2 = y2;
				this.w2 = w2;
				this.h2 = h2;
			}

			public final void run() {
			}
		}
		
		MyRunnable myRunnable = new MyRunnable(ID, x1, y1, w1, h1, x2, y2, w2, h2);
		launcher.postToUi(myRunnable);

		return 1;
	}

	/**
	 * Gives native callers an int result. The drawing goes into the stored bitmap object itself,
	 * because the helper's result is never stored back.
	 */
	public int jniDrawRectangle(int ID, int x, int y, int w, int h, int color,
			int borderSize, int alpha, float rx, float ry) {
		drawRectangle(ID, x, y, w, h, color, borderSize, alpha, rx, ry);
		return 1;
	}

	public void drawRectangle(int ID, int x, int y, int w, int h, int color,
			int borderSize, int alpha, float rx, float ry) {
		if (drawMemory.get(ID) != null) {
			ExoDrawView.Rectangle(drawMemory.get(ID), x, y, w, h, color,
					borderSize, alpha, rx, ry);
		}
	}

	/**
	 * Loads only into a handle that already exists. It returns 1 when the loaded bitmap replaced
	 * the entry, and 0 when the handle is unknown or the load produced null.
	 */
	public int jniLoadImage(int ID, String file, String extension, int size) {
		int toReturn = 0;
		Bitmap b;
		if (drawMemory.get(ID) != null) {
			b = ExoDrawView.loadImage(file, extension);
			if (b != null) {
				drawMemory.put(ID, b);
				toReturn = 1;
			}
		}
		return toReturn;
	}

	/**
	 * Returns 0 for an unknown handle; jniBitmapHeight does the same.
	 */
	public int jniBitmapWidth(int ID) {
		int width = 0;
		if (drawMemory.get(ID) != null) {
			width = drawMemory.get(ID).getWidth();
		}
		return width;
	}

	public int jniBitmapHeight(int ID) {
		int height = 0;
		if (drawMemory.get(ID) != null) {
			height = drawMemory.get(ID).getHeight();
		}
		return height;
	}

	/**
	 * Returns the ID even when no entry existed.
	 */
	public int jniRemoveDrawCanvas(int ID) {
		drawMemory.remove(ID);
		return ID;
	}

	/**
	 * The bitmap and canvas are created on the calling thread, while the view is drawn on the UI
	 * thread. When this returns, ID maps to the new capture. If the wait is interrupted, the stack
	 * trace is printed and ID is returned anyway.
	 */
	public int jniCaptureScreen(final int ID) {
		
		final class MyRunnable implements Runnable {
			private int ID;
			private Bitmap bitmap;
			private Canvas canvas;
			private Object syncToken;
			MyRunnable(int ID, Bitmap bitmap, Canvas canvas, Object syncToken) {
				this.ID = ID;
				this.bitmap = bitmap;
				this.canvas = canvas;
				this.syncToken = syncToken;
			}

			public final void run() {
				synchronized(this.syncToken) {
					captureScreen(ID, bitmap, canvas);
					syncToken.notify();
				}
			}
		}
		Object syncToken = new Object();
		
		// A layout that has not been measured yet has width or height 0, and Bitmap.createBitmap
		// rejects that with an IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(mainScreen.getWidth(),
				mainScreen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		MyRunnable myRunnable = new MyRunnable(ID, bitmap, canvas, syncToken);
		// The caller holds syncToken while it posts. wait() then releases the lock, so the
		// runnable's synchronized block can only start after the caller is waiting, and its notify
		// cannot be missed.
		synchronized(syncToken) {
			launcher.postToUi(myRunnable);
			try {
				syncToken.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return ID;
	}
	
	/**
	 * Runs from the UI-thread runnable in jniCaptureScreen. It renders mainScreen into the canvas
	 * that backs bitmap, then overwrites any bitmap already stored under ID.
	 */
	public void captureScreen(int ID, Bitmap bitmap, Canvas canvas) {
		mainScreen.draw(canvas);
		drawMemory.put(ID, bitmap);
	}

	/**
	 * Makes two hops. The UI runnable only starts a worker thread and returns, so compression
	 * never blocks the UI. The worker writes the file and notifies, and the caller stays blocked
	 * until the write is done.
	 */
	public void jniSaveCapturedScreen(final int ID, final String filename, final int compression) {

		final class MyRunnable implements Runnable {
			private int ID;
			private String filename;
			private int compression;
			private Object syncToken;
			MyRunnable(int ID, String filename, int compression, Object syncToken) {
				this.ID = ID;
				this.filename = filename;
				this.compression = compression;
				this.syncToken = syncToken;
			}
			
			public final void run() {
				Runnable r = new SaveFileAndNotifySyncToken(PlatformDrawDelegate.this, ID, filename, compression, syncToken);
				new Thread(r).start();
			}
		}
		
		Object syncToken = new Object();
		
		MyRunnable myRunnable = new MyRunnable(ID, filename, compression, syncToken);
		synchronized(syncToken) {
			launcher.postToUi(myRunnable);
			try {
				syncToken.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Picks the format from the text after the last dot, lowercased. "shot.JPEG" gives "jpeg", so
	 * it is saved as JPEG, and anything else is saved as PNG. compression is the 0 to 100 quality
	 * value, which PNG ignores. File and IO errors are printed and swallowed.
	 */
	public void saveCapturedScreen(int ID, String filename, int compression) {
		Bitmap bitmap = drawMemory.get(ID);
		try (FileOutputStream fOut = new FileOutputStream(filename)) {
			// With no dot, lastIndexOf returns -1, so the substring starts at 0. The whole name,
			// for example "shot", becomes the extension and falls through to PNG.
			String ext = filename.substring(filename.lastIndexOf(".")+1, filename.length()).toLowerCase();
			
			if (ext.equals("jpg") || ext.equals("jpeg")) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, compression, fOut);
			} else {
				bitmap.compress(Bitmap.CompressFormat.PNG, compression, fOut);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
