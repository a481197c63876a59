/*
 * A WebView subclass that connects a page to a native host through ExoAndroidLauncher: it stores
 * the ids the launcher passes in, registers a JavaScript bridge named exo1, and builds javascript:
 * scripts that read or write form fields and element content. The read methods block: each holds
 * the resultContainer monitor, loads a script that reports back through exo1, waits on that same
 * monitor, and then returns the stored string. The write methods start a script and return true at
 * once, without any result from the page. Only the full constructor creates resultContainer and
 * the bridge, so the read methods need a view built that way.
 */
package com.priravel.ui.classroombrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class ExoWebView extends WebView {

	/**
	 * Holds the last string the page reported, starting as "". The read methods synchronize on it,
	 * so only one read runs at a time per view.
	 */
	public final class ResultContainer {
		private String resultString = "";
		private Integer resultInteger = 0;
		
		ResultContainer() {
		}
		
		final void setResult(final String result) {
			this.resultString = result;
		}
		
		final String getResultString() {
			return this.resultString;
		}
	}

	@SuppressWarnings("unused")
	private Context context;
	/**
	 * The native object id, handed back through getBrowserMio as the first argument of every
	 * launcher call that ExoWebViewClient makes.
	 */
	private int mioObj;
	private int browserID;

	public ExoWebViewClient exoWebClient;
	public ExoWebChromeClient exoChromeClient;
	public ExoJavascriptInterface javascriptInterface = null;
	public ExoAndroidLauncher exoandroid;
	public int handle;
	public int isWebBrowser;
	public int parentID;
	public ResultContainer resultContainer = null;
	public String documentTitle = "";
	public boolean webStatus = true;

	public final int getBrowserID() {
		return this.browserID;
	}

	public final int getBrowserHandle() {
		// the browser ID doubles as the handle
		return this.browserID;
	}
	
	public final int getBrowserMio() {
		return this.mioObj;
	}

	public final ExoAndroidLauncher getExoAndroid() {
		return this.exoandroid;
	}
	
	public ExoWebView(Context context, int mioObj, int browserID, int parentID,  ExoAndroidLauncher exoandroid, int handle, int isWebBrowser) {
		super(context);
		this.context = context;
		this.mioObj = mioObj;
		this.browserID = browserID;
		this.parentID = parentID;
		this.exoandroid = exoandroid;
		this.handle = handle;
		this.isWebBrowser = isWebBrowser;

		// setBackground exists from API 16 and older releases take setBackgroundDrawable; either
		// way the view draws no background of its own.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackground(null);	
		}
		else {
			this.setBackgroundDrawable(null);
		}

		// Paints the launcher window's decor view, which lies behind this view, white.
		exoandroid.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"));
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus(View.FOCUS_DOWN);
		this.setTouchDelegate(null);
		this.setOnTouchListener(null);	

		// The field initializer leaves javascriptInterface null, so this branch runs on every call
		// of this constructor and registers the bridge under exo1, the name every script below
		// calls.
		if (this.javascriptInterface == null) {	
			this.resultContainer = new ResultContainer();
			this.javascriptInterface = new ExoJavascriptInterface(this.context, this);
			this.addJavascriptInterface(this.javascriptInterface, "exo1");
		}

	}

	public ExoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public ExoWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An empty override that does not call super, so WebView's own handling of window focus
	 * changes never runs.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
	}

	// set a value into field by name

	@SuppressLint("NewApi")
	public final boolean setField(String tag, String field, final String value) {
		
		// the value is escaped, so it stays one string in the script
		String url = 
				"javascript:(function() {" +
						"var elements = document.getElementsByTagName('"+tag+"');" +
						"for (var i = 0; i < elements.length; i++) {" +
						"if (elements[i].getAttribute('name') == '"+field+"') {" +
							"elements[i].value = '"+ExoAndroidLauncher.escapeForJs(value)+"';}}})();";
						
		// evaluateJavascript exists from API 19; older releases run the same script by loading it
		// as a javascript: URL. The loop has no break, so every element of the tag whose name
		// matches gets the value, and the method returns true without checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.evaluateJavascript(url, null);
		} else {
			this.loadUrl(url);
		}
		
		return true;
	}
	
	/**
	 * This function is synchronous
	 */
	@SuppressLint("NewApi")
	public final String getField(String field) {
			
		// The element is found by id, not by name as in setField, and an id that matches nothing
		// reports 'jserror'. The 500 ms sleep happens while the lock is held. An interrupt ends
		// the wait silently, and the container is not reset first, so the method then returns
		// whatever string it already holds.
		String result = "";
		synchronized(resultContainer){
						
			String url = "javascript:(function(){var el = document.getElementById('"+field+"');if(el){exo1.setValue(el.value)}else{exo1.setValue('jserror')};})();";
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				this.evaluateJavascript(url, null);
			} else {
				this.loadUrl(url);
			}
			
			try {
				Thread.sleep(500);
				this.resultContainer.wait();
			} catch (InterruptedException e) {
			}
		}
		result = this.resultContainer.getResultString();
		
		return result;
	}
	
	// get attribute WITHOUT copy to field
	
	/**
	 * This function is synchronous
	 */
	
	public final String getAttribFromPoint(int x, int y, String attribute){
		String result = "";
		// Clearing the result before the script runs means a call that finds no element returns ""
		// and not an earlier result. The coordinates go in as quoted strings, and elementFromPoint
		// converts them to numbers.
		synchronized(this.resultContainer){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// With no element at the point the result stays "", and the page signals all the same
			this.resultContainer.setResult("");
			this.loadUrl("javascript:(function(){ try { exo1.setValue(document.elementFromPoint('" + x + "','" + y + "').getAttribute('" + attribute + "')); } finally { exo1.signal(); }})();");
			
			try {
				// signal come from inside javascript
				this.resultContainer.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		result = this.resultContainer.getResultString();
		return result;
	}
	
	/**
	 * This function is synchronous
	 */
	
	public final String getElementContent(String tag, String firstAttrib, String firstAttribVal, String secondAttrib, String secondAttribVal, boolean textOnly, boolean isInner){
		
		synchronized(this.resultContainer){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// When no element matches the result stays ""
			this.resultContainer.setResult("");
			// textOnly and isInner are written into the script as the literals true or false.
			// textOnly takes precedence, so textOnly=false with isInner=true becomes "if (false) …
			// else if (true)" and returns innerHTML, and only the first match is read. signal is
			// called after the loop whether or not any element matched.
			this.loadUrl("javascript:(function(){ var elements = document.getElementsByTagName('"+
							tag+
							"');for (var i = 0; i < elements.length; i++) {if (elements[i].getAttribute('"+
								firstAttrib+
								"') == '"+
								ExoAndroidLauncher.escapeForJs(firstAttribVal)+
								"' && elements[i].getAttribute('"+
								secondAttrib+
								"') == '"+
								ExoAndroidLauncher.escapeForJs(secondAttribVal)+
								"') {"+
								"if ("+
								textOnly+
								") {exo1.setValue(elements[i].textContent);break;} else if ("+
								isInner+
								") {exo1.setValue(elements[i].innerHTML);break;} else {exo1.setValue(elements[i].outerHTML);break;}}}exo1.signal();})();");
			
			try {
				// signal come from inside javascript
				this.resultContainer.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
			
		return this.resultContainer.getResultString();
	}
	
	public final boolean setElementContent(String tag, String firstAttrib, String firstAttribVal, String secondAttrib, String secondAttribVal, String setValue, boolean isInner){
		
		// attribute values and content are escaped, so each stays one string in the script
		if(firstAttrib.equals("")==false && secondAttrib.equals("")==false){
			this.loadUrl("javascript:(function(){ var elements = document.getElementsByTagName('"+
					tag+
					"');for (var i = 0; i < elements.length; i++) {if (elements[i].getAttribute('"+
						firstAttrib+
						"') == '"+
						ExoAndroidLauncher.escapeForJs(firstAttribVal)+
						"' && elements[i].getAttribute('"+
						secondAttrib+
						"') == '"+
						ExoAndroidLauncher.escapeForJs(secondAttribVal)+
						"') {"+
						"if ("+
						isInner+
						") {elements[i].innerHTML = '"+ExoAndroidLauncher.escapeForJs(setValue)+"';break;} else {elements[i].outerHTML = '"+ExoAndroidLauncher.escapeForJs(setValue)+"';break;}}}})();");
		}
		else if (firstAttrib.equals("")==false && secondAttrib.equals("")==true) {
			this.loadUrl("javascript:(function(){ var elements = document.getElementsByTagName('"+
					tag+
					"');for (var i = 0; i < elements.length; i++) {if (elements[i].getAttribute('"+
						firstAttrib+
						"') == '"+
						ExoAndroidLauncher.escapeForJs(firstAttribVal)+
						"' ) {"+
						"if ("+
						isInner+
						") {elements[i].innerHTML = '"+ExoAndroidLauncher.escapeForJs(setValue)+"'; break;} else {elements[i].outerHTML = '"+ExoAndroidLauncher.escapeForJs(setValue)+"';break;}}}})();");
		}
		
		return true;
	}

	// issue copy command

	public final boolean copyField(final int ID, final int parentID, final String brid, final String field, final String mioCommand) {	
			
		// Only textarea elements are searched, by name. The last match wins because the loop has
		// no break, and 'resultError' is sent when none matches. The value comes back later
		// through exo1.setCopyValue together with the ids and command, so this method returns true
		// without waiting for it.
		if (!"undefined".equals(field)) {
			
			final String url = "javascript:(function() {var elements = document.getElementsByTagName('textarea');var rval = 'resultError';for (var i = 0; i < elements.length; i++) {if (elements[i].getAttribute('name') == '"+field+"') {rval = elements[i].value;}}exo1.setCopyValue(" + ID + ","+parentID+",'" + brid + "','" + field + "','" + mioCommand + "', rval);})();";

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				this.evaluateJavascript(url, null);
			} else {
				this.loadUrl(url);
			}
			
		}
	
		return true;
	}

}
