/*
 * Handles UI and device requests from native callers. The constructor makes a temp folder under
 * the public Pictures directory. jniMessageBox shows a dialog on the UI thread and blocks the
 * calling thread until OK is pressed. jniCameraTakePicture stores the browser ID, callback,
 * destination and file name in package-visible fields before it launches the capture intent. The
 * remaining methods forward to the launcher or to InputService.
 */
package com.priravel.ui.classroombrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;

import java.io.File;

public class PlatformSystemDelegate {

	String EXOtempPicturesPath;
	private ExoAndroidLauncher launcher;
	String cameraCallback;
	int cameraBrowserID;
	String cameraDestination;
	String cameraFilename;

	PlatformSystemDelegate(ExoAndroidLauncher activity) {
		launcher = activity;
		// mkdir creates only the final "temp" level, so the Pictures directory must already exist.
		EXOtempPicturesPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath()
				+ "/temp";
		File tempPicturesDir = new File(EXOtempPicturesPath);
		if (!tempPicturesDir.exists())
			tempPicturesDir.mkdir();
	}

	public String systemMioEngineName() {
		return launcher.getPackageCodePath();
	}

	/**
	 * A fresh String instance serves as a per-call lock. The caller holds it while posting, and
	 * wait() releases it for the UI side. The result is whatever the click listener stored. An
	 * interruption is swallowed and returns the current value.
	 */
	public int jniMessageBox(String message) {
		final String mbox_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();
		
		
		final class MyRunnable implements Runnable {
			private String message;
			private String mbox_sync;
			private ExoAndroidLauncher.ThreadReturn returnValue;
			MyRunnable(String message, String mbox_sync, ExoAndroidLauncher.ThreadReturn returnValue) {
				this.message = message;
				this.mbox_sync = mbox_sync;
				this.returnValue = returnValue;
			}

			public final void run() {
				// The lock is held only while the dialog is built and shown. show() does not wait
				// for the user, so the click listener can take the lock again later and notify.
				synchronized(this.mbox_sync) {
					messageBox(message, mbox_sync, returnValue);
				}
			}
		}

		MyRunnable myRunnable = new MyRunnable(message, mbox_sync, returnValue);
		synchronized(mbox_sync) {
			launcher.postToUi(myRunnable);
			try {
				mbox_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return returnValue.getReturnInteger();
	}
	
	/**
	 * Returns 1 right after showing the dialog. The real answer reaches the caller through
	 * toReturn when OK is pressed.
	 */
	public int messageBox(final String message, final String mbox_sync, final ExoAndroidLauncher.ThreadReturn toReturn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
		builder.setMessage(message);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						synchronized(mbox_sync) {
							dialog.dismiss();
							toReturn.setReturnInteger(1);
							mbox_sync.notify();
						}
					}
				});
		builder.create().show();
		return 1;
	}

	/**
	 * Passing true moves the whole task to the background even when this activity is not the task
	 * root.
	 */
	public int jniApplicationMinimize() {
		launcher.moveTaskToBack(true);

		return 1;
	}
	
	// Camera methods
	public void jniCameraTakePicture(int browserID, String callback, String path) {
		
		// Without a camera, nothing happens and the camera fields keep their previous values.
		if ( launcher.getBaseContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA) ) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			Time now = new Time();
			now.setToNow();
			
			// The name is a timestamp with one-second resolution, so two requests in the same
			// second get the same file name.
			String filename = now.format2445() + ".jpg";
			
			// The camera writes into the temp pictures folder, not into path. path is only
			// recorded in cameraDestination.
			Uri fileUri = Uri.fromFile(new File(EXOtempPicturesPath, filename));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			
			cameraBrowserID = browserID;
			cameraCallback = callback;
			cameraDestination = path;
			cameraFilename = filename;
			
			File savePath = new File(cameraDestination);
			if (!savePath.exists()) savePath.mkdir();
			
			// Request code for the image capture result
			launcher
				.startActivityForResult(intent,
						1001);
		}
	}
	
	public String readSharedPref(String prefName, String key, String defValue) {
		return launcher.readSharedPref(prefName, key, defValue);
	}
	
	public int writeSharedPref(String prefName, String key, String value) {
		return launcher.writeSharedPref(prefName, key, value);
	}

	public int jniScreenWidth() {
		return launcher.getScreenWidth();
	}

	public int jniScreenHeight() {
		return launcher.getScreenHeight();
	}

	/**
	 * If no InputService instance exists, the key is dropped, but the method still returns 1.
	 */
	public int jniSendKeyEvent(char key, boolean bShiftPressed, boolean bCtrlPressed, boolean bAltPressed) {
		InputService inputService = InputService.instance;
		if (inputService != null) {
			inputService.SendKeyEvent(key, bShiftPressed, bCtrlPressed, bAltPressed);
		}
		
		return 1;
	}

	public int jniLastTouchX() {
		return 0;
	}
	
	public int jniLastTouchY() {
		return 0;
	}
	
	public String jniGetHash(String key) {
		return ExoAndroidLauncher.getHash(key);
	}
}
