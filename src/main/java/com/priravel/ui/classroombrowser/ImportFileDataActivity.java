/*
 * Receives a file opened or shared from another app, copies it into the app's EXOdrive/imported
 * folder, and returns to ExoAndroidLauncher. onCreate picks the EXOdrive base: the external
 * Android/data/<package>/files folder when the EXOapps/devmode asset exists, and the app's files
 * dir otherwise. It then takes the source path from EXTRA_STREAM, resolving content URIs through
 * the DATA column, or from the intent data. Empty files and files already under the app's data
 * directory are skipped. Files under 20 MB are copied on the calling thread; larger ones are
 * copied on a worker thread behind a progress dialog, and the worker posts finishCopy to
 * copyHandler, which dismisses the dialog and closes on the handler's thread.
 */
package com.priravel.ui.classroombrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 *	Activity which gets triggered when a file is imported to the app via another app's "Open with..."
 */

public class ImportFileDataActivity extends Activity {

    private ProgressDialog copyProgress;

    /**
     * Created during construction of the activity, so it posts to the looper of the thread that
     * built the activity.
     */
    final Handler copyHandler = new Handler();
	final Runnable finishCopy = new Runnable() {
		public final void run() {
			copyProgress.dismiss();
			closeOnFinish();
		}
	};

    /** Receiving the intent (imported file data path). */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
		String filePath = "";

		// Finding EXOdrive path
		String packageName = getApplicationContext().getPackageName();
		String EXOdrivePath = "";
		String EXOdriveImportedPath = "";


		// Development variant for package naming
		if (FileUtil.checkFileInAssets("EXOapps/devmode", getAssets())) {

			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

			// Creating new folder on storage module
			File newDir = new File(storagePath + "/Android/data/" + packageName + "/");
			// mkdir creates only the last level, so each folder is made one step at a time.
			if(!newDir.exists()){
				newDir.mkdir();
			}

			newDir = new File(storagePath + "/Android/data/" + packageName + "/files/");
			if(!newDir.exists()){
				newDir.mkdir();
			}

			EXOdrivePath = newDir.getAbsolutePath()+"/EXOdrive/";
			EXOdriveImportedPath = newDir.getAbsolutePath()+"/EXOdrive/imported/";
			newDir = new File(EXOdrivePath);
			// imported/ is created only together with a new EXOdrive folder; an existing EXOdrive
			// is left as it is.
			if(!newDir.exists()){
				newDir.mkdir();
				newDir = new File(EXOdriveImportedPath);
				newDir.mkdir();
			}

		}

		// Normal package naming
		else {
			File newDir = getApplicationContext().getFilesDir();
			EXOdrivePath = newDir.getAbsolutePath()+"/EXOdrive/";
			EXOdriveImportedPath = newDir.getAbsolutePath()+"/EXOdrive/imported/";

			// Creating new folder
			newDir = new File(EXOdrivePath);
			if(!newDir.exists()){
				newDir.mkdir();
				newDir = new File(EXOdriveImportedPath);
				newDir.mkdir();
			}

		}

		// Finding imported file path
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
			Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
			if (uri.getScheme().equals("content")) {
				Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();
				// getColumnIndexOrThrow throws when the provider's cursor has no DATA column.
				int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
				filePath = cursor.getString(idx);
				cursor.close();
			}
			else {
				filePath = uri.getPath();
			}
		}
		else {
			// Without EXTRA_STREAM the path comes from the intent's data URI.
			filePath = intent.getData().getPath();
		}

		File intentFile = new File(filePath);

		// File.length() is 0 for a path that does not exist, so a missing source also just closes.
		if(intentFile.length()==0 || isInsideAppData(intentFile)) {
			this.closeOnFinish();
		}
		else{

			// File size in MBs
			long sizeinMB = intentFile.length()/(1024*1024);

			// Integer division by 1,048,576: 20,971,519 bytes gives 19 and copies here, while
			// 25,000,000 bytes gives 23 and goes to the worker thread.
			if(sizeinMB<20) {
				// Copied to EXOdrive/imported/filename.ext
				File finalFile = new File(EXOdriveImportedPath + intentFile.getName());
				// FileNotFoundException is an IOException subtype, so it is caught first; it skips
				// the delete.
				try (FileInputStream inStream = new FileInputStream(intentFile);
						FileOutputStream outStream = new FileOutputStream(finalFile)) {
					FileChannel inChannel = inStream.getChannel();
					FileChannel outChannel = outStream.getChannel();
					inChannel.transferTo(0, inChannel.size(), outChannel);
				} catch (FileNotFoundException e) {

				} catch (IOException e) {
					// a copy cut short is not kept as imported
					finalFile.delete();
				}

				// Finish here...
				this.closeOnFinish();

			}
			else{

				// Larger files are copied on a background thread
				final String copyFilePath = filePath;
				// filePath is assigned more than once, so it is copied into a final local that the
				// anonymous thread can capture.
				final String copyToFolder = EXOdriveImportedPath;
				final String copyFileName = intentFile.getName();

				Thread copyThread = new Thread() {
					public void run() {

						File intentFile = new File(copyFilePath);
						File finalFile = new File(copyToFolder + copyFileName);

						try (FileInputStream inStream = new FileInputStream(intentFile);
								FileOutputStream outStream = new FileOutputStream(finalFile)) {
							FileChannel inChannel = inStream.getChannel();
							FileChannel outChannel = outStream.getChannel();
							inChannel.transferTo(0, inChannel.size(), outChannel);
						} catch (FileNotFoundException e) {

						} catch (IOException e) {
							// a copy cut short is not kept as imported
							finalFile.delete();
						}

						copyHandler.post(finishCopy);
					}
				};

				// The dialog is shown before the thread starts, so finishCopy always has a dialog
				// to dismiss.
				copyProgress = ProgressDialog.show(this, "", "Import file...");
				copyThread.start();
			}
		}

    }

	/**
	 * Canonical paths resolve symlinks and "..". The trailing separator keeps a sibling such as
	 * ".../app2" from matching ".../app". A path that cannot be resolved counts as inside, so it
	 * is skipped.
	 */
	private boolean isInsideAppData(File file) {
		try {
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return true;
		}
	}

	public final void closeOnFinish() {
		// CLEAR_TOP brings an existing launcher to the front and removes the activities above it;
		// this activity then finishes itself.
		Intent i = new Intent(this, ExoAndroidLauncher.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		this.finish();
	}
}
