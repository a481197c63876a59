/*
 * Wraps a RelativeLayout that carries two engine ids, a window id and a mio value, together with a
 * stay-on-top flag. The engine constructor sets stayOnTop to true, skips the layout's own drawing
 * and disables motion event splitting, so a touch sequence goes to one child. The XML constructors
 * leave both ids at 0 and stayOnTop false.
 */
package com.priravel.ui.classroombrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ExoRelativeLayout extends RelativeLayout 
{
	private int mioObj;
	private int windowID;
	private boolean stayOnTop = false;
	
	public ExoRelativeLayout(Context context, 
			int mioObjFromEngine, int windowIDFromEngine) 
	{
		super(context);
		// Ids
		mioObj = mioObjFromEngine;
		windowID = windowIDFromEngine;
		// The window id is also passed as the id of the child view that ignores gravity.
		setIgnoreGravity(windowID);
		// Skip own drawing
		setWillNotDraw(true);
		// Bring it to front
		this.bringToFront();
		// Stay on top
		stayOnTop = true;
		// Set event handling
		this.setMotionEventSplittingEnabled(false);
	}
	
	public ExoRelativeLayout(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	}
	
	public ExoRelativeLayout(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
	}
	
	public final void setLayoutParams(RelativeLayout.LayoutParams layoutoptions)
	{
		super.setLayoutParams(layoutoptions);
	}
	
	public final int getWindowID()
	{
		return windowID;
	}
	
	public final int getWindowMio()
	{
		return mioObj;
	}
	
	public final boolean stayOnTop()
	{
		return stayOnTop;
	}
	
	public final void stayOnTop(boolean iniStayOnTop)
	{
		stayOnTop = iniStayOnTop;
	}
}
