/*
 * Copies asset trees out of the APK into a folder on disk. copyFileOrDir takes a list of asset
 * paths or builds one with listFiles, which walks assetManager.list recursively and records each
 * path that has no children. For each entry it creates the parent folders, copies the bytes with
 * copyFile, and advances an optional progress dialog. readFileList reads such a list from an
 * asset, one path per line, and checkFileInAssets tests whether an asset opens. I/O errors are
 * caught, so a failure leaves a file uncopied or a list short, without an exception.
 */
package com.priravel.ui.classroombrowser;

import android.app.ProgressDialog;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

public final class FileUtil {

	public static void copyFileOrDir(
			final String assetPath,
			final String saveDir,
			final AssetManager assetManager,
			final Vector<String> filesIn, final ProgressDialog dialog) {

		// saveDir and the asset path are joined with no separator, so saveDir has to end with "/".
		final File FileOrFolder = new File(saveDir + assetPath);
		if (!FileOrFolder.exists())
			FileOrFolder.mkdir();

		// get all the files
		Vector<String> files;
		if (filesIn == null) {
			files = listFiles(assetPath, assetManager, null);
		} else {
			files = filesIn;
		}

		int i = 0;
		final int max = files.size();

		for (String file : files) {
			i = i + 1;

			// make the dir structure
			int index = file.lastIndexOf("/");
			// Each path needs a "/": for a bare name lastIndexOf gives -1 and substring throws.
			// For "EXOapps/a/b.htm" the folder made is "EXOapps/a".
			String dir = file.substring(0, index);
			
			File FileOrFolderGen = new File(saveDir + dir);
			if (!FileOrFolderGen.exists())
				FileOrFolderGen.mkdirs();

			copyFile(file, saveDir, assetManager);

			// update progress
			if (dialog != null) {
				// Integer steps out of 1000: 3 files advance by 333 each and reach 999, and more
				// than 1000 files advance by 0. An empty list never enters the loop, so it never
				// divides.
				dialog.incrementProgressBy(1000 / max);
			}
		}
	}

	private static Vector<String> listFiles(final String path,
			final AssetManager assetManager, Vector<String> filesIn) {

		if (filesIn == null) {
			filesIn = new Vector<String>();
		}

		String[] files;

		try {
			files = assetManager.list(path);

			// if the path points to a folder then dig
			if (files.length == 0) {
				
				filesIn.add(path);
				
			} else {
				for (int j = 0; j < files.length; j = j + 1) {
					listFiles(path + "/" + files[j], assetManager, filesIn);
				}
			}
		} catch (IOException e) {
		}

		return filesIn;
	}
	
	// reads list of files from simple file

	public static Vector<String> readFileList(final String fileName,
			final AssetManager assetManager) {
		
		InputStream in = null;
		Vector<String> rVal = new Vector<String>();

		try {

			in = assetManager.open(fileName);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line = null;

			while ((line = reader.readLine()) != null) {
				rVal.add(line);
			}
			// On a read error the lines read so far are still returned.
			reader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rVal;

	}

	private static void copyFile(final String filename, final String saveDir,
			final AssetManager assetManager) {
		
		InputStream in = null;
		OutputStream out = null;

		try {

			in = assetManager.open(filename);

			String newFileName = saveDir + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file (You have now copied the file)
			out.flush();
			out.close();
			// Setting out to null marks success, so the finally block deletes the target only
			// after a copy that failed partway.
			out = null;

		} catch (Exception e) {
			// we just have folder in assets so throw on
		} finally {
			// a failed copy closes its streams and keeps no file cut short
			try {
				if (in != null) in.close();
				if (out != null) {
					out.close();
					new File(saveDir + filename).delete();
				}
			} catch (IOException e) {
			}
		}

	}
	
	public static boolean checkFileInAssets(String filenameWithPath,
			AssetManager assetmanager) {
		boolean bExist = false;

		try {
				// Returns true only when open succeeds; the stream is closed at once.
				assetmanager.open(filenameWithPath).close();
				bExist = true;
		} catch (IOException e) {
				bExist = false;
		}

		return bExist;
	}

}
