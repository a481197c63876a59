/*
 * Routes browser commands from a calling thread to WebView browsers placed inside the activity's
 * layout. Each jni-prefixed method wraps the like-named worker method in a Runnable and hands it
 * to launcher.postToUi. Most of them then block on a lock object of their own until the Runnable
 * notifies, so a value computed on the UI thread can be returned. Each worker method finds its
 * browser in two steps: first the container with parentID under mainScreen, then the browser with
 * ID under that container. A worker does nothing when either one is missing. createBrowser assigns
 * the IDs and lists each attached browser in activeBrowsers, which removeBrowser, clean,
 * onBackPressed and onCallback also read or change.
 */
package com.priravel.ui.classroombrowser;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the launcher and root layout passed to the constructor; the worker methods touch Android
 * views, and the jni wrappers run them through postToUi.
 */
public class PlatformWebDelegate {
	
	/**
	 * Mutable holder for the browser found by eval; the Runnable in jniEval cannot assign a local
	 * of the enclosing method, because captured locals must be final, so it writes this field
	 * instead.
	 */
	public final class ExoWebViewWrapper {
		/**
		 * Written by the UI-thread Runnable and read by the waiting thread after wait returns;
		 * both sides use the same monitor, so the write is seen by the read.
		 */
		public ExoWebView current;

		ExoWebViewWrapper() {
			current = null;
		}
	};
	
	/** A reference to the ExoAndroidLauncher activity, we need a lot of interface to it */
	private ExoAndroidLauncher launcher;
	
	/** A reference to the root layout of the main activity */
	private RelativeLayout mainScreen;

	/** A list of WebView that have been created so far */
	public List <ExoWebView> activeBrowsers;
	
    /** A flag that tells us if we have hardware acceleration on or off */
    public int optionHardwareAcceleration;

    /** A flag that tells us if we have fullscreen mode on or off */
    public int optionFullscreenMode;
    
    /** A flag that tells us what internal cache to use or not use */
    public int optionBrowserDrawingCache;
    
    /** A flag that tells us what layer type will be used when creating new browsers */
    public int optionBrowserLayerType;    
    
    /** A flag that tells us what quality factor to apply on refresh */
    public int optionBrowserRenderQuality;
	
	/**
	 * Copies the option values from the activity once; they are ints, so later changes to the
	 * activity's fields are not seen here. The browser list starts empty.
	 */
	PlatformWebDelegate(ExoAndroidLauncher activity, RelativeLayout screen) {
		launcher = activity;
		mainScreen = screen;		
		this.optionHardwareAcceleration = activity.use_hardware_acceleration;
		this.optionFullscreenMode = activity.use_fullscreen_mode;
		this.optionBrowserDrawingCache = activity.use_browser_drawing_cache;
		this.optionBrowserLayerType = activity.browser_layer_type;  
	    this.optionBrowserRenderQuality = activity.browser_render_quality;		
		activeBrowsers = new ArrayList <ExoWebView> ();
	}
	
	/**
	 * Creates a browser on the UI thread and returns its unique ID, blocking the caller until
	 * createBrowser has run.
	 */
	public int jniCreateBrowser(final int mioObj, final int index, final int parentID, final int isWebBrowser)
	{
		// new String() rather than a literal gives each call a distinct object, so concurrent
		// calls wait and notify on separate monitors and never wake each other.
		final String createbrowser_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();

		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						// Storing the result and notifying under the same lock makes the stored
						// value visible to the waiting thread when it wakes.
						synchronized (createbrowser_sync) {
							int res = createBrowser(mioObj, index, parentID, isWebBrowser);
							returnValue.setReturnInteger(res);
							createbrowser_sync.notify();
						}
					}
				};
		// The lock is taken before posting, so the Runnable's synchronized block cannot notify
		// until this thread is in wait and has released the lock, as long as the Runnable runs on
		// another thread.
		synchronized (createbrowser_sync) {
			launcher.postToUi(myRunnable);

			// isSet is rechecked after each wake-up; an interrupt or spurious wake-up before the
			// result is stored goes back to waiting, so only a stored value is returned.
			while (true) {
				if (returnValue.isSet()) {
					break;
				}
				try {
					createbrowser_sync.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return returnValue.getReturnInteger();
	}

	/**
	 * Builds and configures an ExoWebView, gives it a fresh ID from getUniqueID and attaches it to
	 * the container whose view ID is parentID. The ID is returned even when mainScreen or that
	 * container is missing; the view is then neither attached nor listed in activeBrowsers, so
	 * later lookups by that ID find nothing.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public int createBrowser(int mioObj, int index, int parentID, int isWebBrowser)
	{
		int uniqueID = ExoAndroidLauncher.getUniqueID();
	    
		ExoWebView webView = new ExoWebView(launcher, mioObj, index, parentID, launcher, uniqueID, isWebBrowser);
		
		// Set JavaScript as enabled
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setGeolocationEnabled(true);

		// Built-in zoom gestures are turned on only when index is greater than 0; with index 0 the
		// default setting is kept. The on-screen zoom buttons are hidden further down in both
		// cases.
		if (index > 0)
		{
		    webView.getSettings().setBuiltInZoomControls(true);
		}
	    	    
		webView.getSettings().setDomStorageEnabled(true);
	    
	    // Lets media start without a user gesture; applied only on KitKat and later.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    {
	    	webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	    }
	    
	   	// Set the custom WebChromeClient
	    webView.exoChromeClient = new ExoWebChromeClient(webView);  
		// The client is also kept in exoChromeClient, so browserSilent can set its silence flag
		// and removeBrowser can drop the reference.
		webView.setWebChromeClient(webView.exoChromeClient);
		
		// Set the custom WebViewClient
	    webView.exoWebClient = new ExoWebViewClient();
		webView.setWebViewClient(webView.exoWebClient);

		webView.getSettings().setAllowFileAccess(true);
		// Both setters need API 16; on older versions these two settings keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Script of a file page reads neither other files nor other origins
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
		webView.setLongClickable(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// The view ID equals the returned uniqueID; every later lookup calls
		// parent.findViewById(ID) with this value.
		webView.setId(uniqueID);
		
		// Excluded from view state saving, so saved instance state holds nothing for these
		// browsers.
		webView.setSaveEnabled(false);
		webView.setSaveFromParentEnabled(false);
		webView.getSettings().setDisplayZoomControls(false);

		if (mainScreen != null)
		{
			// parentID must name an ExoRelativeLayout under mainScreen; a view of another type
			// with that ID would fail the generic cast.
			ExoRelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				parent.addView(webView);
				activeBrowsers.add(webView);
			}
		}
		
		return uniqueID;
	}	
	
	/**
	 * Removes every child of mainScreen, then destroys each listed browser and starts a new empty
	 * list. Browsers created without a found container were never listed and so are not destroyed
	 * here.
	 */
	public void clean()
	{
		mainScreen.removeAllViews();
		for (ExoWebView webView : activeBrowsers) {
			webView.destroy();
		}
		activeBrowsers = new ArrayList <ExoWebView> ();
	}

	public int jniBrowserZOrder(final int ID, final int parentID, final String order)
	{
		// While isClosing is nonzero, nothing is posted and 1 is returned at once.
		if (ExoAndroidLauncher.isClosing == 0)
		{
			final String zorder_sync = new String();
			Runnable myRunnable =
					new Runnable() {
						public final void run() {
							synchronized (zorder_sync) {
								browserZOrder(ID, parentID, order);
								zorder_sync.notify();
							}
						}
					};
			// Unlike jniCreateBrowser, this waits once with no condition; an InterruptedException
			// is swallowed and 1 is returned in every case.
			synchronized (zorder_sync) {
				launcher.postToUi(myRunnable);
				try {
					zorder_sync.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return 1;
	}

	/**
	 * Only the order value "top" has an effect; any other string leaves the stacking unchanged,
	 * and a null order throws NullPointerException from equals.
	 */
	public void browserZOrder(int ID, int parentID, String order)
	{
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{		
					if (order.equals("top")) {
						current.bringToFront();
						
						// Before KitKat, bringToFront alone does not make the parent redraw with
						// the new child order, so a redraw and a layout pass are requested on the
						// parent.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							parent.invalidate();
							parent.requestLayout();
						}
					}
				}
			}
		}
	}	
	
	public int jniNavigateBrowser(final int ID, final int parentID, final String url)
	{
		if (ExoAndroidLauncher.isClosing == 0) {
			final String navbrowser_sync = new String();
			Runnable myRunnable =
					new Runnable() {
						public final void run() {
							synchronized (navbrowser_sync) {
								navigateBrowser(ID, parentID, url);
								navbrowser_sync.notify();
							}
						}
					};
			synchronized (navbrowser_sync) {
				launcher.postToUi(myRunnable);
				try {
					navbrowser_sync.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return 1;
	}

	public void navigateBrowser(int ID, int parentID, String url)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{
					if (url.startsWith("/"))
					{
						current.loadUrl("file://" + url);
					} else if (url.startsWith("javascript:")) {
						// Only the %27 escape is decoded, into a single quote, so
						// "javascript:f(%27a%27)" becomes "javascript:f('a')"; other percent
						// escapes stay as they are. From KitKat on the script runs through
						// evaluateJavascript, while older versions load it as a javascript: URL.
						String s = url.replace("%27", "'");
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							current.evaluateJavascript(s, null);
						} else {
							current.loadUrl(s);
						}
					} else if (url.startsWith("http")) {
						current.loadUrl(url);
					}
					else if (url.contentEquals("about:blank"))
					{
						current.loadUrl(url);
					}
					else
					{
						current.loadUrl("http://" + url);
					}
				}
			}
		}
	}
	
	/**
	 * Starts url as a script in the browser on the UI thread, then waits on the view's
	 * javascriptInterface until its signalled flag is true and returns resultFromJavascript.
	 * Returns "" when no browser matches.
	 */
	public String jniEval(final int ID, final int parentID, final String url)
	{
		final String eval_sync = new String();
		final ExoWebViewWrapper exoWebView = new ExoWebViewWrapper();
		
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (eval_sync) {
							exoWebView.current = eval(ID, parentID, url);
							eval_sync.notify();
						}
					}
				};
		synchronized (eval_sync) {
			launcher.postToUi(myRunnable);
			try {
				eval_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		String resultFromJavascript = "";
		if (exoWebView.current == null) {
			// no such browser: nothing was evaluated
			return resultFromJavascript;
		}

		// Wait until the JavaScript interface reports the evaluation result, which may have come already
		synchronized (exoWebView.current.javascriptInterface) {
			try {		
				// The loop covers both orders of events: if the result arrived before this thread
				// locked the interface, signalled is already true and no wait happens; otherwise
				// each wake-up rechecks the flag. A wake-up needs whatever sets signalled to
				// notify on this same interface object.
				while (!exoWebView.current.javascriptInterface.signalled) {
					exoWebView.current.javascriptInterface.wait();
				}
				resultFromJavascript = exoWebView.current.javascriptInterface.resultFromJavascript;			
			} catch (InterruptedException e) {
			}
		}
		return resultFromJavascript;
	}
	
	/**
	 * Returns the browser the script was started in, or null when mainScreen, the container or the
	 * browser is missing; jniEval skips its wait on null.
	 */
	public ExoWebView eval(int ID, int parentID, String url)
	{		
		ExoWebView current = null;
		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				current = parent.findViewById(ID);
				if (current != null)
				{
					// the page's next signal answers this script
					current.javascriptInterface.signalled = false;
					// Unlike navigateBrowser, url is passed on unchanged, with no %27 decoding.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						current.evaluateJavascript(url, null);
					} else {
						current.loadUrl(url);
					}
				}
			}
		}
		return current;
	}

	public int jniEnableDirectServices(final int ID, final int parentID, final boolean enable) {

		return 1;	
	}
	
	public void enableDirectServices(int ID, int parentID, boolean enable)
	{		
	}
	
	public int jniBrowserVisible(final int ID, final int parentID, final boolean visible)
	{
		final String browservis_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browservis_sync) {
							browserVisible(ID, parentID, visible);
							browservis_sync.notify();
						}
					}
				};
		synchronized (browservis_sync) {
			launcher.postToUi(myRunnable);
			try {
				browservis_sync.wait();
			} catch (InterruptedException e) {
			}
		}		
		return 1;
	}	

	/**
	 * Switches only between VISIBLE and INVISIBLE, and calls setVisibility only when the state
	 * actually changes. A browser that is GONE stays GONE whatever visible says.
	 */
	public void browserVisible(int ID, int parentID, boolean visible)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					int isVisible = current.getVisibility();
					if (isVisible != View.GONE) {
						if (visible && isVisible != View.VISIBLE) {
							current.setVisibility(View.VISIBLE);
						}
						
						if (!visible && isVisible != View.INVISIBLE) {
							current.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}		
	}

	/**
	 * Returns 0 whatever browserPos returns.
	 */
	public int jniBrowserPos(final int ID, final int parentID, final int x, final int y, final int w, final int h)
	{		
		final String browserpos_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browserpos_sync) {
							browserPos(ID, parentID, x, y, w, h);
							browserpos_sync.notify();
						}
					}
				};
		synchronized (browserpos_sync) {
			launcher.postToUi(myRunnable);
			try {
				browserpos_sync.wait();
			} catch (InterruptedException e) {
			}
		}
	    
		return 0;
	}
	
	/**
	 * Clamps width and height to launcher.availableWidth and availableHeight, then places the
	 * browser by its left and top margins. For example, w=1500 and h=600 with 1080 by 1920
	 * available gives 1080 by 600. Negative sizes pass the clamp unchanged, and -1 and -2 act as
	 * MATCH_PARENT and WRAP_CONTENT; x and y are used as given.
	 */
	public int browserPos(final int ID, final int parentID, final int x, final int y, int w, int h) {

	    if (w > launcher.availableWidth) {
	    	w = launcher.availableWidth;
	    }
	    
	    if (h > launcher.availableHeight) {
	    	h = launcher.availableHeight;
	    }
	    
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{
					// New LayoutParams replace the earlier ones and add no alignment rules, so the
					// margins alone place the browser from the container's top-left corner.
					RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(w, h);	        
					l.setMargins(x, y, 0, 0);
					current.setLayoutParams(l);
				}
			}
		}
		
		return 1;
	}	
		
	public int jniBrowserBackColor(final int ID, final int parentID, final int color)
	{		
		final String browserbc_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browserbc_sync) {
							browserBackColor(ID, parentID, color);
							browserbc_sync.notify();
						}
					}
				};
		synchronized (browserbc_sync) {
			launcher.postToUi(myRunnable);
			try {
				browserbc_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return 0;	
	}
		
	/**
	 * color is a packed ARGB int as setBackgroundColor expects; for example, 0xFF000000 is opaque
	 * black. The view is fetched as a plain View, which is all setBackgroundColor needs.
	 */
	public int browserBackColor(int ID, int parentID, int color) {

		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				View current = parent.findViewById(ID);
				if (current != null)
				{
					current.setBackgroundColor(color);
					current.invalidate();
				}
			}
		}
			
		return 1;
	}

	public int jniBrowserGoBack(final int ID, final int parentID)
	{		
		final String browsergb_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browsergb_sync) {
							browserGoBack(ID, parentID);
							browsergb_sync.notify();
						}
					}
				};
		synchronized (browsergb_sync) {
			launcher.postToUi(myRunnable);
			try {
				browsergb_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return 0;	
	}

	/**
	 * Does nothing when there is no history entry to go back to; browserGoForward follows the same
	 * rule for forward entries.
	 */
	public void browserGoBack(int ID, int parentID)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{
					if (current.canGoBack())
					{						
						current.goBack();
					}
				}
			}
		}
	}
	
	public int jniBrowserGoForward(final int ID, final int parentID)
	{		
		final String browsergf_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browsergf_sync) {
							browserGoForward(ID, parentID);
							browsergf_sync.notify();
						}
					}
				};
		synchronized (browsergf_sync) {
			launcher.postToUi(myRunnable);
			try {
				browsergf_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return 0;	
	}

	public void browserGoForward(int ID, int parentID)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{
					if (current.canGoForward())
					{						
						current.goForward();
					}		        
				}
			}
		}
	}
	
	public int jniBrowserRefresh(final int ID, final int parentID)
	{		
		final String browserr_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browserr_sync) {
							browserRefresh(ID, parentID);
							browserr_sync.notify();
						}
					}
				};
		synchronized (browserr_sync) {
			launcher.postToUi(myRunnable);
			try {
				browserr_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return 0;	
	}

	public void browserRefresh(int ID, int parentID)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{
					current.reload();			        
				}
			}
		}
	}
	
	public int jniBrowserStop(final int ID, final int parentID)
	{		
		final String browsers_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browsers_sync) {
							browserStop(ID, parentID);
							browsers_sync.notify();
						}
					}
				};
		synchronized (browsers_sync) {
			launcher.postToUi(myRunnable);
			try {
				browsers_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return 0;	
	}

	public void browserStop(int ID, int parentID)
	{
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					current.stopLoading();
				}
			}
		}

	}

	public int jniBrowserScrollB(final int ID, final int parentID, final boolean value)
	{		
		final String browsersb_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browsersb_sync) {
							browserScrollB(ID, parentID, value);
							browsersb_sync.notify();
						}
					}
				};
		synchronized (browsersb_sync) {
			launcher.postToUi(myRunnable);
			try {
				browsersb_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return 0;	
	}

	/**
	 * One flag drives both scrollbars; createBrowser starts with both turned off.
	 */
	public void browserScrollB(int ID, int parentID, boolean value)
	{
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					current.setVerticalScrollBarEnabled(value);
					current.setHorizontalScrollBarEnabled(value);
				}
			}
		}
	}
	
	public int jniBrowserSilent(final int ID, final int parentID, final boolean silence)
	{		
		final String browserss_sync = new String();
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browserss_sync) {
							browserSilent(ID, parentID, silence);
							browserss_sync.notify();
						}
					}
				};
		synchronized (browserss_sync) {
			launcher.postToUi(myRunnable);
			try {
				browserss_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return 0;	
	}

	/**
	 * Only sets the flag on the chrome client stored by createBrowser; what silence does is
	 * decided inside that client.
	 */
	public void browserSilent(int ID, int parentID, boolean silence)
	{
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				
				if (current != null)
				{
					current.exoChromeClient.silence = silence;				
				}
			}
		}		
	}
	
	/**
	 * Blocks until browserTitle has run and returns its value, which is null when no browser
	 * matches.
	 */
	public String jniBrowserTitle(final int ID, final int parentID)
	{		
		final String browsert_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();

		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browsert_sync) {
							returnValue.setReturnString(browserTitle(ID, parentID));
							browsert_sync.notify();
						}
					}
				};
		synchronized (browsert_sync) {
			launcher.postToUi(myRunnable);
			try {
				browsert_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return returnValue.getReturnString();			
	}
		
	/**
	 * Reads the documentTitle field stored on the view rather than calling WebView.getTitle.
	 */
	public String browserTitle(int ID, int parentID)
	{
		String toReturn = null;
				
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					toReturn = current.documentTitle;
				}
			}
		}
		return toReturn;
	}	

	public String jniBrowserURL(final int ID, final int parentID)
	{		
		final String browserurl_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();

		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browserurl_sync) {
							returnValue.setReturnString(browserURL(ID, parentID));
							browserurl_sync.notify();
						}
					}
				};
		synchronized (browserurl_sync) {
			launcher.postToUi(myRunnable);
			try {
				browserurl_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return returnValue.getReturnString();			
	}

	public String browserURL(int ID, int parentID)
	{
		String toReturn = null;
				
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					toReturn = current.getUrl();
				}
			}
		}
		return toReturn;
	}	

	public String jniBrowserGetField(final int ID, final int parentID, final String tag, final String field)
	{
		final String browsergetf_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();

		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browsergetf_sync) {
							returnValue.setReturnString(browserGetField(ID, parentID, tag, field));
							browsergetf_sync.notify();
						}
					}
				};
		synchronized (browsergetf_sync) {
			launcher.postToUi(myRunnable);
			try {
				browsergetf_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return returnValue.getReturnString();			
	}
		
	/**
	 * A result of exactly "jserror" becomes "", while null from a missing browser stays null.
	 */
	public String browserGetField(int ID, int parentID, String tag, String field) 
	{			
		String toReturn = null;
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{						
					toReturn = current.getField(field);
				}
			}
		}

		if ("jserror".equals(toReturn)) {
			toReturn = "";
		}
		return toReturn;
	}

	/**
	 * Posts the copy and returns 1 at once without waiting; the copy runs later on the UI thread,
	 * after this method has returned.
	 */
	public int jniBrowserCopyField(final int ID, final int parentID, final String brid, final String field, final String callback)
	{
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						browserCopyField(ID, parentID, brid, field, callback);
					}
				};
		launcher.postToUi(myRunnable);
		return 1;	
	}

	public void browserCopyField(int ID, int parentID, String brid, String field, String callback)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					current.copyField(ID, parentID, brid, field, callback);

				}
			}
		}
	}
	
	/**
	 * Returns 1 before browserSetField has run, so the caller gets no sign of whether a browser
	 * matched.
	 */
	public int jniBrowserSetField(final int ID, final int parentID, final String tag, final String field, final String value)
	{		
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						browserSetField(ID, parentID, tag, field, value);
					}
				};
		launcher.postToUi(myRunnable);
		return 1;	
	}

	public void browserSetField(int ID, int parentID, String tag, String field, String value)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					current.setField(tag, field, value);
				}
			}
		}
	}

	public String jniBrowserAttrFromPoint(final int ID, final int parentID, final int x, final int y, final String attribute)
	{		
		final String browserafp_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();

		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browserafp_sync) {
							returnValue.setReturnString(browserAttrFromPoint(ID, parentID, x, y, attribute));
							browserafp_sync.notify();
						}
					}
				};
		synchronized (browserafp_sync) {
			launcher.postToUi(myRunnable);
			try {
				browserafp_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return returnValue.getReturnString();			
	}
	
	public String browserAttrFromPoint(int ID, int parentID, int x, int y, String attribute)
	{
		String toReturn = null;
				
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					toReturn = current.getAttribFromPoint(x, y, attribute);
				}
			}
		}
		return toReturn;
	}
	
	/**
	 * Blocks until browserGetContent has run; the result is null when no browser matches.
	 */
	public String jniBrowserGetContent(final int ID, final int parentID, final String tagName, final String attrName1, final String attrValue1, final String attrName2, final String attrValue2, final boolean textOnly, final boolean isInner)
	{		
		final String browsergetc_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();

		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browsergetc_sync) {
							returnValue.setReturnString(browserGetContent(ID, parentID, tagName, attrName1, attrValue1, attrName2, attrValue2, textOnly, isInner));
							browsergetc_sync.notify();
						}
					}
				};
		synchronized (browsergetc_sync) {
			launcher.postToUi(myRunnable);
			try {
				browsergetc_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return returnValue.getReturnString();			
	}

	public String browserGetContent(int ID, int parentID, String tagName, String attrName1, String attrValue1, String attrName2, String attrValue2, boolean textOnly, boolean isInner)
	{
		String toReturn = null;
				
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					toReturn = current.getElementContent(tagName, attrName1, attrValue1, attrName2, attrValue2, textOnly, isInner);
				}
			}
		}
		return toReturn;
	}
	
	/**
	 * Posts the update without waiting and returns 1 before the content is set.
	 */
	public int jniBrowserSetContent(final int ID, final int parentID, final String tagName, final String attrName1, final String attrValue1, final String attrName2, final String attrValue2, final String setValue, final boolean textOnly, final boolean isInner)
	{		
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						browserSetContent(ID, parentID, tagName, attrName1, attrValue1, attrName2, attrValue2, setValue, textOnly, isInner);
					}
				};
		launcher.postToUi(myRunnable);
		return 1;	
	}

	public void browserSetContent(int ID, int parentID, String tagName, String attrName1, String attrValue1, String attrName2, String attrValue2, String setValue, boolean textOnly, boolean isInner)
	{		
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					current.setElementContent(tagName, attrName1, attrValue1, attrName2, attrValue2, setValue, isInner);
				}
			}
		}
	}
		
	/**
	 * Blocks for browserFromPoint, so the caller always gets -1.
	 */
	public int jniBrowserFromPoint(final int mioObj, final int x, final int y)
	{
		final String browserfp_sync = new String();
		final ExoAndroidLauncher.ThreadReturn returnValue = launcher.new ThreadReturn();

		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						synchronized (browserfp_sync) {
							returnValue.setReturnInteger(browserFromPoint(mioObj, x, y));
							browserfp_sync.notify();
						}
					}
				};
		synchronized (browserfp_sync) {
			launcher.postToUi(myRunnable);
			try {
				browserfp_sync.wait();
			} catch (InterruptedException e) {
			}
		}
		return returnValue.getReturnInteger();		
	}

	/** Looking up a browser by screen point is not supported; always returns -1 */
	public int browserFromPoint(int mioObj, int x, int y)
	{
		return -1;
	}

	/**
	 * Removal is posted without waiting; the caller gets 1 before the view is removed or
	 * destroyed.
	 */
	public int jniRemoveBrowser(final int ID, final int parentID)
	{		
		Runnable myRunnable =
				new Runnable() {
					public final void run() {
						removeBrowser(ID, parentID);
					}
				};
		launcher.postToUi(myRunnable);
		return 1;	
	}
		
	/**
	 * Detaches the browser from its container before destroying it, because a WebView is meant to
	 * be destroyed after it leaves the view hierarchy. After removal, lookups by this ID find
	 * nothing, so every worker method ignores the ID from then on.
	 */
	public void removeBrowser(int ID, int parentID)
	{
		if (mainScreen != null)
		{
			RelativeLayout parent = mainScreen.findViewById(parentID);
			if (parent != null)
			{
				ExoWebView current = parent.findViewById(ID);
				if (current != null)
				{	
					parent.removeView(current);
					// Dropping it from the list keeps clean, onBackPressed and onCallback from
					// reaching a destroyed view.
					activeBrowsers.remove(current);
					
					current.setVisibility(View.VISIBLE);
					
					// Clear the references held by the view and destroy it explicitly
					current.exoChromeClient = null;
					current.exoWebClient = null;
					current.javascriptInterface = null;
					
					current.destroy();
				}
			}
		}
	}
	
	/**
	 * Calls the page function onBackPressed in every listed browser by loading a javascript: URL;
	 * this does something only in pages that define a global onBackPressed function.
	 */
	public void onBackPressed()
	{
		for (ExoWebView webView : activeBrowsers)
		{
			webView.loadUrl("javascript:onBackPressed();");
		}
	}
	
	/**
	 * Loads callback as a URL in each listed browser whose getBrowserID equals browserID; every
	 * match receives it, and with no match nothing happens.
	 */
	public void onCallback(int browserID, String callback)
	{
		for (ExoWebView webView : activeBrowsers)
		{
			if (webView.getBrowserID() == browserID) {
				webView.loadUrl(callback);
			}
		}
	}
}
