/*
 * Routes WebView navigation to the native host through ExoAndroidLauncher. URLs starting with mio:
 * or exo:, in any case, are commands: they are decoded, stored with jniSetWebStatus, and announced
 * with a "browser:miocommand" event, and the page does not load them. Other URLs except mailto:
 * are reported as "browser:beforenavigate" before they load and as "browser:navigatecomplete" when
 * they finish, unless the URL ends with root.htm. Each report runs on a new thread. While
 * isClosing is nonzero, only the "close" command is still sent.
 */
package com.priravel.ui.classroombrowser;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ExoWebViewClient extends WebViewClient {

	ExoWebViewClient() {
	}

	@SuppressLint("DefaultLocale")
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
	
		if(url.toLowerCase().startsWith("mio:") || url.toLowerCase().startsWith("exo:")){
			
			// substring(4) drops the four-character scheme. The %20 and %22 escapes are decoded
			// before quotes are encoded, so "mio:say%20'hi'" becomes "say %27hi%27".
			String mioCommand = url.substring(4,url.length()).replace("%20", " ").replace("%22","\"").replace("'", "%27");
				
			if(ExoAndroidLauncher.isClosing==0 || mioCommand.contentEquals("close")){
				
			// The cast requires that this client is attached to an ExoWebView. The status is
			// stored before the event is queued, and init passes the view and the command into the
			// anonymous Runnable.
			Thread webthread = new Thread(new Runnable(){
				private ExoWebView view;
				private String mioCommand;
				
				public void run(){
					this.view.getExoAndroid().jniSetWebStatus(this.view.getBrowserMio(),this.view.getBrowserHandle(), this.mioCommand);
					this.view.getExoAndroid().queueKEvent(this.view.getBrowserMio(), "browser:miocommand", true, this.view.getBrowserHandle(), false);
				}
				private Runnable init(ExoWebView webView, String url){
					this.view = webView;
					this.mioCommand = url;
					return this;
				}
			}.init((ExoWebView) view, mioCommand));
			
			webthread.start();
			}
			
			// Returning true keeps the WebView from loading the command URL, even when isClosing
			// suppresses the report.
			return true;
		}
		
		if(url.toLowerCase().startsWith("mailto:")){
			return false;
		}
		
		if(ExoAndroidLauncher.isClosing==0){
		Thread webthread = new Thread(new Runnable(){
			private ExoWebView view;
			private String url;
			
			public void run(){
				this.view.getExoAndroid().jniSetBrowserURL(this.view.getBrowserMio(),this.view.getBrowserHandle(), this.url);
				this.view.getExoAndroid().queueKEvent(this.view.getBrowserMio(), "browser:beforenavigate", false, this.view.getBrowserHandle(), false);
			}
			private Runnable init(ExoWebView webView, String url){
				this.view = webView;
				this.url = url;
				return this;
			}
		}.init((ExoWebView) view, url));
		
		webthread.start();
		}
		// Returning false lets the WebView load the URL itself after the report thread has
		// started.
		return false;
	}

	/**
	 * An empty override: load errors are not reported to the host.
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
	}
	
	@Override
	public final void onPageFinished (WebView view, String url){
		
		if(url.endsWith("files/EXOapps/root.htm")==false){
			if(ExoAndroidLauncher.isClosing==0){
				Thread webthread = new Thread(new Runnable(){
					private ExoWebView view;
					private String url;
					
					public void run(){
						this.view.getExoAndroid().jniSetBrowserURL(this.view.getBrowserMio(),this.view.getBrowserHandle(), this.url);
						this.view.getExoAndroid().queueKEvent(this.view.getBrowserMio(), "browser:navigatecomplete", true, this.view.getBrowserHandle(), false);
					}
					private Runnable init(ExoWebView webView, String url){
						this.view = webView;
						this.url = url;
						return this;
					}
				}.init((ExoWebView) view, url));
				
				webthread.start();			
			
			}
		}
	}
}
