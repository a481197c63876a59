/*
 * Static bridge to the current launcher that forwards UI posts and main-view URL loads, and does
 * nothing while no launcher instance is set.
 */
package com.priravel.ui.classroombrowser;

public final class ExoCore 
{
	public static ExoAndroidLauncher instance;

	public static void postToUi(final Runnable runnable)
	{
		if (ExoCore.instance != null) ExoCore.instance.postToUi(runnable);
	}

	public static void loadUrlInMainView(String url)
	{
		if (ExoCore.instance != null) ExoCore.instance.loadUrlInMainView(url);
	}
}
