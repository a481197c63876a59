/*
 * Calls the callbacks of the web client and chrome client that a browser made through the
 * delegates carries, and checks their answers: which link schemes are kept from the WebView, page
 * titles, database quota, a geolocation prompt the user answers, alerts, and a file chooser whose
 * pick comes back through the launcher's activity result and is handed to the page's callback.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExoWebClientsTest extends EngineTestCase {

	@Test
	public void linksGoToTheEngineOrTheSystem() throws Exception {
		ExoWebView view = browser(mios().get(0));
		// True keeps the link from the WebView for mio: and exo: links; the scheme's case does not
		// matter, as EXO: shows. Other schemes return false.
		assertTrue(view.exoWebClient.shouldOverrideUrlLoading(view, "mio:open%20file"));
		assertTrue(view.exoWebClient.shouldOverrideUrlLoading(view, "EXO:run"));
		assertFalse(view.exoWebClient.shouldOverrideUrlLoading(view, "mailto:teacher@school"));
		assertFalse(view.exoWebClient.shouldOverrideUrlLoading(view, "http://example.org/"));
		// Finishing a local page and a remote page is only expected not to throw.
		view.exoWebClient.onPageFinished(view, "file:///sdcard/files/EXOapps/root.htm");
		view.exoWebClient.onPageFinished(view, "http://example.org/");
	}

	@Test
	public void chromeClientAnswersTitleQuotaGeolocationAndAlerts() throws Exception {
		ExoWebView view = browser(mios().get(0));
		view.exoChromeClient.onReceivedTitle(view, "Title");
		assertEquals("Title", view.documentTitle);
		long[] quota = new long[1];
		view.exoChromeClient.onExceededDatabaseQuota("u", "db", 0, 0, 0, q -> quota[0] = q);
		// The quota is raised to 5 * 1024 * 1024 = 5242880 bytes, whatever the asked sizes.
		assertEquals(5 * 1024 * 1024, quota[0]);
		List<Object> granted = new ArrayList<Object>();
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.add(origin + allow + retain);
		// the user is asked each time: allowed, then denied
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		for (int i = 0; i < buttons.length; i++) {
			view.exoChromeClient.onGeolocationPermissionsShowPrompt("http://o", callback);
			// The prompt gives no answer until a button is clicked.
			assertEquals(i, granted.size());
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("http://o wants to use your location", shadowOf(prompt).getMessage().toString());
			prompt.getButton(buttons[i]).performClick();
			int answered = i + 1;
			// The click's answer reaches the callback only once the looper runs.
			idleUntil(() -> granted.size() == answered);
		}
		// Retain is false both times, which is why the prompt is asked again on the second call.
		assertEquals(Arrays.asList("http://otruefalse", "http://ofalsefalse"), granted);
		boolean[] confirmed = new boolean[1];
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		// The alert counts as handled and confirms the JsResult itself.
		assertTrue(view.exoChromeClient.onJsAlert(view, "u", "hi", result));
		assertTrue(confirmed[0]);
	}

	@Test
	public void fileChooserHandsThePickedFileToThePage() throws Exception {
		ExoWebView view = browser(mios().get(0));
		List<Uri> picked = new ArrayList<Uri>();
		view.exoChromeClient.openFileChooser(picked::add, "*/*", "");
		IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(3001, started.requestCode);
		Uri uri = Uri.parse("content://files/1");
		shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// After the result, uploadMessage is cleared, so the next chooser starts with no callback
		// pending.
		assertEquals(uri, picked.get(0));
		assertNull(launcher.uploadMessage);

		view.exoChromeClient.openFileChooser(picked::add, "*/*", "");
		started = shadowOf(launcher).getNextStartedActivityForResult();
		shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick still calls back, with null.
		assertNull(picked.get(1));
		assertNull(launcher.uploadMessage);
	}
}
