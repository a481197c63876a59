/*
 * Starts ImportFileDataActivity with the intents another app sends for a view or a share, and
 * checks what lands in the app's EXOdrive/imported folder. A file: URI is copied directly; a
 * content: URI is resolved through a stubbed cursor whose one column holds the file's path. Each
 * import finishes the activity and starts the launcher with CLEAR_TOP. Empty files and files
 * already in the app's files dir are not copied, and a 20 MB file is copied on a thread while a
 * progress dialog shows.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportFileDataActivityTest {

	/**
	 * Writes text into a file of that name at the root of external storage and returns it.
	 */
	static File external(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes());
		}
		return file;
	}

	/**
	 * Where an import of name is expected to end up, under the app's files dir.
	 */
	static File imported(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "EXOdrive/imported/" + name);
	}

	/** Imports as another app's "Open with..." or share does, then checks the launcher is brought back */
	static Activity importFile(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(ImportFileDataActivity.class, intent).setup().get();
		// The copy may run on a thread, so the looper is idled until the activity finishes.
		EngineTestCase.idleUntil(activity::isFinishing);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExoAndroidLauncher.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return activity;
	}

	@Test
	public void copiesSharedFilesToEXOdrive() throws Exception {
		importFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(external("notes.txt", "abc"))));
		assertEquals("abc", new String(Files.readAllBytes(imported("notes.txt").toPath())));

		File shared = external("shared.txt", "de");
		Uri uri = Uri.parse("content://com.example.files/7");
		// The cursor's first row always exists, every column maps to index 0, and that column
		// holds shared's path, so the import copies the file under its own name, shared.txt.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			public String getString(int column) {
				return shared.getPath();
			}

			public void close() {
			}
		});
		importFile(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		assertEquals("de", new String(Files.readAllBytes(imported("shared.txt").toPath())));

		importFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(external("empty.txt", ""))));
		// An empty file is not copied.
		assertFalse(imported("empty.txt").exists());
		File inside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inside.txt");
		Files.write(inside.toPath(), "x".getBytes());
		importFile(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(inside)));
		// A file already inside the app's files dir is not copied into EXOdrive.
		assertFalse(imported("inside.txt").exists());
	}

	@Test
	public void copiesLargeFilesOnAThreadUnderADialog() throws Exception {
		File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// setLength gives a 20 * 1024 * 1024 = 20971520 byte file without writing any data.
			file.setLength(20 * 1024 * 1024);
		}
		importFile(new Intent(Intent.ACTION_VIEW, Uri.fromFile(big)));
		ProgressDialog dialog = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
		assertEquals("Import file...", shadowOf(dialog).getMessage().toString());
		// The dialog was shown with its message and is dismissed by the time the activity
		// finishes, with every byte copied.
		assertFalse(dialog.isShowing());
		assertEquals(big.length(), imported("big.bin").length());
	}
}
