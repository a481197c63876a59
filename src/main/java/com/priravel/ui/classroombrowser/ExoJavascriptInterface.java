package com.priravel.ui.classroombrowser;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The page side of the exo1 bridge. The page hands results back through setValue and signal;
 * the threads waiting on the view's resultContainer or on this object are woken by them.
 */
public final class ExoJavascriptInterface {

	public String resultFromJavascript = "";

	// Set by signal, cleared when a script is evaluated, so jniEval also sees a signal that came before it waited
	boolean signalled = false;

	private ExoWebView view;

	ExoJavascriptInterface(Context context, ExoWebView view) {
		this.view = view;
	}

	@JavascriptInterface
	public final void setValue(String value) {
		synchronized (view.resultContainer) {
			view.resultContainer.setResult(value);
			resultFromJavascript = value;
			view.resultContainer.notify();
		}
	}

	// Wakes jniEval, which waits on this object, and a content or attribute read whose script
	// ends with signal, also when it found nothing to hand to setValue.
	@JavascriptInterface
	public final void signal() {
		synchronized (this) {
			signalled = true;
			this.notify();
		}
		synchronized (view.resultContainer) {
			view.resultContainer.notify();
		}
	}

	@JavascriptInterface
	public final void setCopyValue(int ID, int parentID, String brid, String field, String mioCommand, String value) {
		ExoAndroidLauncher launcher = view.getExoAndroid();
		int mio = view.getBrowserMio();
		int handle = view.getBrowserHandle();
		launcher.jniSetCopyToID(mio, handle, brid);
		launcher.jniSetCallback(mio, handle, mioCommand);
		launcher.jniSetWebStatus(mio, handle, value);
		launcher.queueKEvent(mio, "browser:copyfield", true, handle, false);
	}
}
