/*
 * Exercises the draw delegate's canvases, which are named by the int ids jniCreateDrawCanvas
 * returns. It covers resizing, drawing rectangles, copying with an alpha and a transparent colour,
 * saving (PNG or JPEG by file extension), loading and removing a canvas, and capturing the main
 * screen.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

public class PlatformDrawDelegateTest extends EngineTestCase {

	@Test
	public void canvasesAreMadeDrawnCopiedLoadedAndRemoved() throws Exception {
		PlatformDrawDelegate draw = launcher.jniGetPlatformDrawDelegate();
		int source = draw.jniCreateDrawCanvas();
		// A new canvas starts 1 pixel wide.
		assertEquals(1, draw.jniBitmapWidth(source));
		draw.jniResizeBitmap(source, 4, 2);
		assertEquals(4, draw.jniBitmapWidth(source));
		assertEquals(2, draw.jniBitmapHeight(source));
		// The left 2 x 2 half is red and the right half is blue.
		draw.jniDrawRectangle(source, 0, 0, 2, 2, Color.RED, 1, 255, 0, 0);
		draw.jniDrawRectangle(source, 2, 0, 2, 2, Color.BLUE, 1, 255, 0, 0);

		// red at half alpha, blue as the transparent colour
		int target = draw.jniCreateDrawCanvas();
		draw.jniResizeBitmap(target, 4, 2);
		// The copy takes alpha 128 and treats 0x0000FF as transparent. Red pixel (0,0) keeps red
		// 255 at alpha 128, and blue pixel (3,1) ends at alpha 0.
		draw.jniCopyBitmap(source, target, 0, 0, 4, 2, 0, 0, 4, 2, 128, true, 0x0000FF);
		File png = new File(launcher.getFilesDir(), "copy.png");
		draw.saveCapturedScreen(target, png.getPath(), 100);
		Bitmap copied = BitmapFactory.decodeFile(png.getPath());
		assertEquals(128, Color.alpha(copied.getPixel(0, 0)));
		assertEquals(255, Color.red(copied.getPixel(0, 0)));
		assertEquals(0, Color.alpha(copied.getPixel(3, 1)));
		// resizing scales the picture
		draw.jniResizeBitmap(target, 8, 4);
		File resized = new File(launcher.getFilesDir(), "resized.png");
		draw.saveCapturedScreen(target, resized.getPath(), 100);
		// Scaling 4 x 2 to 8 x 4 maps pixel (2,2) back to (1,1), in the red half, so alpha 128
		// remains.
		assertEquals(128, Color.alpha(BitmapFactory.decodeFile(resized.getPath()).getPixel(2, 2)));

		int loaded = draw.jniCreateDrawCanvas();
		assertEquals(1, draw.jniLoadImage(loaded, png.getPath(), ".png", 0));
		assertEquals(4, draw.jniBitmapWidth(loaded));
		// The same PNG given the extension ".ico" loads with result 0.
		assertEquals(0, draw.jniLoadImage(loaded, png.getPath(), ".ico", 0));
		draw.jniRemoveDrawCanvas(loaded);
		// A removed id reads back as width 0.
		assertEquals(0, draw.jniBitmapWidth(loaded));
	}

	@Test
	public void capturesTheScreenAndSavesItByExtension() throws Exception {
		PlatformDrawDelegate draw = launcher.jniGetPlatformDrawDelegate();
		int id = draw.jniCreateDrawCanvas();
		// Capture runs through engine, from a worker thread, and makes the canvas the main
		// screen's size.
		engine(() -> draw.jniCaptureScreen(id));
		assertEquals(launcher.mainScreen.getWidth(), draw.jniBitmapWidth(id));
		assertEquals(launcher.mainScreen.getHeight(), draw.jniBitmapHeight(id));
		File png = new File(launcher.getFilesDir(), "screen.png");
		File jpg = new File(launcher.getFilesDir(), "screen.JPG");
		engine(() -> { draw.jniSaveCapturedScreen(id, png.getPath(), 100); return null; });
		engine(() -> { draw.jniSaveCapturedScreen(id, jpg.getPath(), 80); return null; });
		// 0x89 starts a PNG file and 0xFF a JPEG one; the uppercase ".JPG" still picks JPEG.
		assertEquals(0x89, firstByte(png));
		assertEquals(0xFF, firstByte(jpg));
	}

	static int firstByte(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return in.read();
		}
	}
}
