package com.priravel.ui.classroombrowser;

public final class ExoThreadUtils
{
	public static void loadUrlOnUi(String url)
	{
		String navbrowser_sync = new String(); // a lock of its own
		
		final class MyRunnable implements Runnable 
		{
			private String url;
		    private String navbrowser_sync;
		    private boolean done = false;
		    
		    MyRunnable(String url, String navbrowser_sync)
		    {
		    	this.url = url;
		    	this.navbrowser_sync = navbrowser_sync;
		    }
		    
		    @Override
	        public final void run() 
		    {
		    	synchronized(navbrowser_sync)
				{
		    		ExoCore.loadUrlInMainView(url);
		    		done = true;
			    	navbrowser_sync.notify();
				}
	        }
		}

		MyRunnable myRunnable = new MyRunnable(url, navbrowser_sync);
		
		// Post to the UI thread and wait until it has run. Without a launcher nothing is posted, and
		// on the UI thread itself the runnable has run already, so neither waits.
		synchronized(navbrowser_sync)
		{
			ExoCore.postToUi(myRunnable);
			try 
			{
				while (!myRunnable.done && ExoCore.instance != null)
					navbrowser_sync.wait();
			} 
			catch (InterruptedException e) {}
		}
	}
	
	public static void postUrlOnUi(String url)
	{
		final class MyRunnable implements Runnable 
		{
			private String url;
		    
		    MyRunnable(String url)
		    {
		    	this.url = url;
		    }
		    
		    @Override
	        public final void run() 
		    {
		    	ExoCore.loadUrlInMainView(url);
	        }
		}
		
		ExoCore.postToUi(new MyRunnable(url));
	}
}
