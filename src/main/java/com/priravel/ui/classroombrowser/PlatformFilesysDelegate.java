/*
 * Resolves named directory keys to paths and lists storage roots for native callers.
 */
package com.priravel.ui.classroombrowser;

import android.os.Environment;

public class PlatformFilesysDelegate {

	private String EXOfilesPath;

	PlatformFilesysDelegate(String path) {
		EXOfilesPath = path;
	}

	/**
	 * Keys are matched case-sensitively. An unrecognised key returns null.
	 */
	public String jniGetDirectory(String key) {
		String toReturn = null;
		if (key.equals("desktop")) {
			toReturn = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/";
		} else if (key.equals("personal")) {
			toReturn = EXOfilesPath;
		} else if (key.equals("programfiles")) {
			toReturn = "/system/app/";
		}
		return toReturn;
	}

	/**
	 * Returns "/" followed by "^^" and the external storage path, so callers split the result on
	 * "^^".
	 */
	public String jniListDisks() {
		String toReturn = "/";
		String externalPath;

		// Check for sd card
		externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (externalPath != null) {
			toReturn += "^^" + externalPath;
		}

		return toReturn;
	}

}
