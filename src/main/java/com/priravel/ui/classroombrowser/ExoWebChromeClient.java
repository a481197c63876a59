/*
 * Adapts WebView chrome callbacks to the app. It raises the database quota, asks the user about
 * geolocation, forwards page title changes to the launcher's event queue and opens a system
 * chooser for page file inputs. Console output, alerts and script timeouts are handled without
 * showing anything. The ExoWebView given at construction supplies the launcher that the prompt and
 * the file chooser use.
 */
package com.priravel.ui.classroombrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public final class ExoWebChromeClient extends WebChromeClient
{
	
	public boolean silence = false;
	
	private ExoWebView view;
	
	public ExoWebChromeClient()
	{
		super();
		this.silence = true;
		this.view = null;
	}
	
	ExoWebChromeClient(ExoWebView iniview)
	{
		super();
		this.silence = true;
		this.view = iniview;
	}
	
	// Allow HTML5 databases up to 5 MB
	@Override
	public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
	{
		// The quota is fixed at 5,242,880 bytes, whatever estimatedSize requests.
		quotaUpdater.updateQuota(5 * 1024 * 1024);
	}

	@Override
	public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
	{
		// The user is asked, and the answer holds for this request only
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
			}
		};
		// Because the dialog cannot be cancelled, the back key cannot dismiss it without an
		// answer.
		new AlertDialog.Builder(view.getExoAndroid())
			.setMessage(origin + " wants to use your location")
			.setPositiveButton("Allow", answer)
			.setNegativeButton("Deny", answer)
			.setCancelable(false)
			.show();
	}

	@Override
	public final void onReceivedTitle(WebView webView, String title) 
	{
		final ExoWebView tempView = (ExoWebView)webView;
		// Grabbing title from document
		tempView.documentTitle = title;
		
		// Each title change queues its event on a fresh thread, off the UI thread that delivered
		// the callback.
		new Thread(new Runnable() 
	    {
		        private ExoWebView view;
		        
		        {
		            this.view = tempView;
		        }
		        
		        @Override
		        public final void run() 
		        {
		        	// Posting title change event
		        	view.getExoAndroid().queueKEvent(view.getBrowserMio(), "browser:titlechange", true, view.getBrowserHandle(), false);
		        }

	    }).start();
	}

    @Override
    public final boolean onConsoleMessage(ConsoleMessage cm) 
    {
        // Returning true marks every console message as handled, so none is logged further.
        return true;
    }
    
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) 
    {
    	// Alerts are confirmed at once without a dialog, so the page's script resumes immediately.
    	result.confirm();
    	return true;
    }
	
	// A page's file input: the picked file comes back through the launcher's onActivityResult (3001)
	public final void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
	{
		// The callback is kept on the launcher so that its result handler can deliver the picked
		// file.
		view.getExoAndroid().uploadMessage = uploadMsg;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		view.getExoAndroid().startActivityForResult(Intent.createChooser(intent, "File Chooser"), 3001);
	}

	@Override
	public final boolean onJsTimeout() 
	{
		// Returning true asks WebView to interrupt any long-running script.
		return true; 
	}
}
