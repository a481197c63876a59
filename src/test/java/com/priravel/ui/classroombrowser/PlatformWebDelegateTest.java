/*
 * Robolectric tests for PlatformWebDelegate, which drives ExoWebView browsers through its jni
 * methods. The setup takes the delegate and the browser for the first mio, and records the
 * browser's id and its parent view's id. Nearly every delegate call passes that (id, window) pair.
 * Each test runs a delegate call through engine(...) and then reads the browser's state through
 * Robolectric's ShadowWebView: settings, clients, last loaded URL or evaluated script, history
 * calls, layout and child order. Page queries use answered(...), where a Runnable plays the page's
 * part by giving a value to the exo1 interface and signalling it.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class PlatformWebDelegateTest extends EngineTestCase {
	PlatformWebDelegate web;
	ExoWebView view;
	int id;
	int window;

	@Before
	public void makeBrowser() throws Exception {
		web = launcher.jniGetPlatformWebDelegate();
		view = browser(mios().get(0));
		id = view.getId();
		// The window is the browser's parent view, so its id is the second half of the pair the
		// delegate uses to find this browser.
		window = ((View) view.getParent()).getId();
	}

	@Test
	public void createsABrowserInItsWindow() throws Exception {
		// Scripts, DOM storage and file access are enabled, but pages loaded from file URLs may
		// not reach other files or origins.
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(view.getSettings().getDomStorageEnabled());
		assertTrue(view.getSettings().getAllowFileAccess());
		assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
		ShadowWebView shadow = shadowOf(view);
		assertSame(view.exoWebClient, shadow.getWebViewClient());
		assertSame(view.exoChromeClient, shadow.getWebChromeClient());
		// Injected scripts report back through the interface registered under the name exo1.
		assertSame(view.javascriptInterface, shadow.getJavascriptInterface("exo1"));
		assertSame(view, web.activeBrowsers.get(0));
		assertEquals(mios().get(0).intValue(), view.getBrowserMio());
		// no window with that id: no browser is listed
		engine(() -> web.jniCreateBrowser(mios().get(0), 1, -5, 1));
		// The list still holds only the browser from setup.
		assertEquals(1, web.activeBrowsers.size());
	}

	@Test
	public void navigatesByTheFormOfTheUrl() throws Exception {
		String[][] cases = {
				{ "/sdcard/page.htm", "file:///sdcard/page.htm" },
				{ "https://example.org/a", "https://example.org/a" },
				{ "about:blank", "about:blank" },
				{ "example.org", "http://example.org" } };
		for (String[] c : cases) {
			engine(() -> web.jniNavigateBrowser(id, window, c[0]));
			assertEquals(c[1], shadowOf(view).getLastLoadedUrl());
		}
		// A javascript: URL is percent-decoded (%27 becomes ') and evaluated, not loaded, so the
		// last loaded URL stays the one from the final case above.
		engine(() -> web.jniNavigateBrowser(id, window, "javascript:go(%27x%27)"));
		assertEquals("javascript:go('x')", shadowOf(view).getLastEvaluatedJavascript());
		assertEquals("http://example.org", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void historyBackForwardRefreshAndStop() throws Exception {
		shadowOf(view).pushEntryToHistory("http://a/");
		shadowOf(view).pushEntryToHistory("http://b/");
		engine(() -> web.jniBrowserGoBack(id, window));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		engine(() -> web.jniBrowserGoForward(id, window));
		assertEquals(1, shadowOf(view).getGoForwardInvocations());
		engine(() -> web.jniBrowserRefresh(id, window));
		assertEquals(1, shadowOf(view).getReloadInvocations());
		// jniBrowserStop reports 0 here.
		assertEquals(0, (int) engine(() -> web.jniBrowserStop(id, window)));
	}

	@Test
	public void placesTheBrowser() throws Exception {
		launcher.onWindowFocusChanged(true);
		// The requested width of 100000 comes back as launcher.availableWidth, while the height
		// and both margins are kept as given.
		engine(() -> web.jniBrowserPos(id, window, 10, 20, 100000, 50));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertTrue(launcher.availableWidth > 1);
		assertEquals(launcher.availableWidth, params.width);
		assertEquals(50, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);

		engine(() -> web.jniBrowserVisible(id, window, false));
		assertEquals(View.INVISIBLE, view.getVisibility());
		engine(() -> web.jniBrowserVisible(id, window, true));
		assertEquals(View.VISIBLE, view.getVisibility());

		// A second browser in the same window is added after the first one, at index 1. Moving the
		// first browser to "top" then puts it at index 1.
		ExoWebView other = (ExoWebView) engine(() -> {
			int second = web.jniCreateBrowser(mios().get(0), 2, window, 1);
			return launcher.mainScreen.findViewById(second);
		});
		ViewGroup parent = (ViewGroup) view.getParent();
		assertEquals(1, parent.indexOfChild(other));
		engine(() -> web.jniBrowserZOrder(id, window, "top"));
		assertEquals(1, parent.indexOfChild(view));

		engine(() -> web.jniBrowserBackColor(id, window, Color.RED));
		assertEquals(Color.RED, shadowOf(view).getBackgroundColor());
		engine(() -> web.jniBrowserScrollB(id, window, true));
		assertTrue(view.isVerticalScrollBarEnabled() && view.isHorizontalScrollBarEnabled());
		engine(() -> web.jniBrowserSilent(id, window, false));
		assertFalse(view.exoChromeClient.silence);
	}

	@Test
	public void answersTitleAndUrl() throws Exception {
		// The title comes from the chrome client's callback. A window id that matches no browser
		// (-5) gives null.
		view.exoChromeClient.onReceivedTitle(view, "Lesson");
		assertEquals("Lesson", engine(() -> web.jniBrowserTitle(id, window)));
		engine(() -> web.jniNavigateBrowser(id, window, "http://example.org/lesson"));
		assertEquals("http://example.org/lesson", engine(() -> web.jniBrowserURL(id, window)));
		assertNull(engine(() -> web.jniBrowserTitle(id, -5)));
	}

	@Test
	public void pageFieldsGoThroughExo1() throws Exception {
		ExoJavascriptInterface exo1 = view.javascriptInterface;
		// GetField evaluates a script that looks the field up by id and returns the value the page
		// hands to exo1.
		assertEquals("typed", answered(() -> exo1.setValue("typed"),
				() -> web.jniBrowserGetField(id, window, "input", "name")));
		assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("getElementById('name')"));
		// When the page reports "jserror", the caller gets an empty string.
		assertEquals("", answered(() -> exo1.setValue("jserror"),
				() -> web.jniBrowserGetField(id, window, "input", "missing")));

		// The value is quoted for a JavaScript string, so it's plus a newline becomes 'it\'s\n'
		// inside the script.
		engine(() -> web.jniBrowserSetField(id, window, "input", "name", "it's\n"));
		assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("getAttribute('name') == 'name') {elements[i].value = 'it\\'s\\n';"));

		Runnable answer = () -> {
			exo1.setValue("<b>x</b>");
			exo1.signal();
		};
		// GetContent loads its script as a javascript: URL instead of evaluating it, which is why
		// the check reads the last loaded URL.
		assertEquals("<b>x</b>", answered(answer,
				() -> web.jniBrowserGetContent(id, window, "div", "id", "a", "class", "b", false, true)));
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("getElementsByTagName('div')"));
		// nothing found: "", not the result of the query before
		assertEquals("", answered(exo1::signal,
				() -> web.jniBrowserGetContent(id, window, "div", "id", "none", "class", "b", false, true)));
		// The script signals exo1 in a finally block, so the waiting call ends even if the page
		// lookup throws. A point with no answer, such as (-1,-1), gives "".
		assertEquals("<b>x</b>", answered(answer, () -> web.jniBrowserAttrFromPoint(id, window, 3, 4, "href")));
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("elementFromPoint('3','4').getAttribute('href')); } finally { exo1.signal(); }"));
		assertEquals("", answered(exo1::signal, () -> web.jniBrowserAttrFromPoint(id, window, -1, -1, "href")));

		// Quotes and backslashes are escaped in both the match value and the new HTML: a'1 becomes
		// 'a\'1', and \ becomes \\.
		engine(() -> web.jniBrowserSetContent(id, window, "div", "id", "a'1", "", "", "<p class='x'>\\</p>", false, true));
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("== 'a\\'1' ) {if (true) {elements[i].innerHTML = '<p class=\\'x\\'>\\\\</p>';"));

		// CopyField has the page pass id, window, the three strings and the found value back to
		// exo1.setCopyValue. The next line makes that call directly, as the page would.
		engine(() -> web.jniBrowserCopyField(id, window, "7", "notes", "done"));
		assertTrue(shadowOf(view).getLastEvaluatedJavascript()
				.contains("exo1.setCopyValue(" + id + "," + window + ",'7','notes','done', rval)"));
		exo1.setCopyValue(id, window, "7", "notes", "done", "text");
	}

	@Test
	public void evalWaitsForThePageResult() throws Exception {
		ExoJavascriptInterface exo1 = view.javascriptInterface;
		// jniEval evaluates the given script text unchanged and returns whatever value the page
		// set before signalling.
		assertEquals("42", answered(() -> {
			exo1.setValue("42");
			exo1.signal();
		}, () -> web.jniEval(id, window, "javascript:exo1.setValue(6*7);exo1.signal();")));
		assertEquals("javascript:exo1.setValue(6*7);exo1.signal();", shadowOf(view).getLastEvaluatedJavascript());

		// the page answers before the engine waits for it
		FutureTask<String> early = new FutureTask<String>(() -> web.jniEval(id, window, "javascript:early()"));
		// The lock on exo1 is held while the eval thread starts and the page answers, so the
		// answer can arrive before that thread waits. The result must still be 7 within five
		// seconds.
		synchronized (exo1) {
			new Thread(early).start();
			idleUntil(() -> "javascript:early()".equals(shadowOf(view).getLastEvaluatedJavascript()));
			exo1.setValue("7");
			exo1.signal();
		}
		assertEquals("7", early.get(5, TimeUnit.SECONDS));
		// no such browser: nothing to wait for
		assertEquals("", engine(() -> web.jniEval(id, -5, "javascript:1")));
	}

	@Test
	public void removesBrowsersAndReachesThemByCallback() throws Exception {
		// onCallback loads the script only in the browser whose browser ID matches. With id + 1,
		// nothing loads and the last URL stays cb(1).
		web.onCallback(view.getBrowserID(), "javascript:cb(1);");
		assertEquals("javascript:cb(1);", shadowOf(view).getLastLoadedUrl());
		web.onCallback(view.getBrowserID() + 1, "javascript:other();");
		assertEquals("javascript:cb(1);", shadowOf(view).getLastLoadedUrl());
		// No browser of this mio lies at (1, 1), which gives -1.
		assertEquals(-1, (int) engine(() -> web.jniBrowserFromPoint(mios().get(0), 1, 1)));
		// Removal empties the parent window, clears activeBrowsers and destroys the WebView.
		engine(() -> web.jniRemoveBrowser(id, window));
		assertEquals(0, ((ViewGroup) launcher.mainScreen.findViewById(window)).getChildCount());
		assertTrue(web.activeBrowsers.isEmpty());
		assertTrue(shadowOf(view).wasDestroyCalled());
	}
}
