/*
 * Runs on the worker thread started by jniSaveCapturedScreen. It saves the captured bitmap while
 * holding syncToken, then notifies the blocked caller, which can resume only after the write has
 * finished.
 */
package com.priravel.ui.classroombrowser;

final class SaveFileAndNotifySyncToken implements Runnable {
	final PlatformDrawDelegate delegate;
	int ID;
	String filename;
	int compression;
	Object syncToken;
	

	public SaveFileAndNotifySyncToken(PlatformDrawDelegate delegate, int id, String filename, int compression,
			Object syncToken) {
		this.delegate = delegate;
		ID = id;
		this.filename = filename;
		this.compression = compression;
		this.syncToken = syncToken;
	}

	public final void run() {
		synchronized(syncToken) {
			delegate.saveCapturedScreen(ID, filename, compression);
			syncToken.notify();
		}
	}
}
