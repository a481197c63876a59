/*
 * Provides a view that paints a held bitmap, plus static bitmap helpers for copying regions,
 * drawing rounded frames, rewriting pixel alpha, colour-keyed transparency, scaling and loading
 * files. The static helpers share no state with the view or each other. Some draw onto the bitmap
 * they are given, while others return a new bitmap and leave their input untouched.
 */
package com.priravel.ui.classroombrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

public final class ExoDrawView extends View 
{  
    private Bitmap localBitmap;
    public boolean isDirty;

    public ExoDrawView(Context context)
    {
        super(context);
    }
 
    @Override
    protected void onDraw(Canvas canvas) //which gets called whenever the view needs to be fully repainted
    {
        super.onDraw(canvas);
        // The bitmap is drawn only on the repaint after isDirty is set, and the flag is then
        // cleared, so later repaints show only the base view until a caller sets it again.
        if (isDirty)
        {
            canvas.drawBitmap(this.localBitmap, 0, 0, null);
            this.isDirty = false;
        }
    }
    
    /**
     * Copies the source rectangle into the target rectangle and scales it to fit. For example,
     * sx=10, sy=0, sw=20, sh=20 with tw=th=40 maps (10,0,30,20) onto a region twice as large. The
     * target is drawn on in place, so it must be mutable.
     */
    public static Bitmap merge(Bitmap source, Bitmap target, int sx, int sy, int sw, int sh, int tx, int ty, int tw, int th)
    {
    	Canvas canvas = new Canvas(target);

    	// Set source bitmap co-ordinate
    	Rect src=new Rect(sx,sy,sx+sw,sy+sh);

    	// Set destination bitmap co-ordinate
    	Rect dst=new Rect(tx,ty,tx+tw,ty+th);

    	canvas.drawBitmap(source,src,dst,null);
    	
    	return target;
    }
    
    /**
     * Draws a rounded frame whose stroke is borderSize thick into originalBitmap in place. The
     * eight radii give each of the four corners an x and y radius, and the null inner radii leave
     * the hole square-cornered.
     */
    public static void Rectangle(Bitmap originalBitmap, int x, int y, int width, int height, int color, int borderSize, int alpha, float xrad, float yrad)
    {
    	// create a rectangle with rounded corners
    	float[] outerR = new float[] {xrad, yrad, xrad, yrad, xrad, yrad, xrad, yrad};   	
    	// set inner rect margin
    	RectF inset = new RectF( borderSize, borderSize, borderSize, borderSize );
    	// create new RoundRectShape and pass it in ShapeDrawable constructor
    	ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, inset, null));
    	// set paint color and alpha
    	shapeDrawable.getPaint().setColor(color);
    	// This call follows setColor, so it replaces whatever alpha the colour carried.
    	shapeDrawable.getPaint().setAlpha(alpha);
    	// set its bounds
    	shapeDrawable.setBounds(x, y, x+width, y+height);
    	
    	Canvas chainCanvas = new Canvas(originalBitmap);
    	shapeDrawable.draw(chainCanvas);
    }
    
    /**
     * Returns a copy in which every pixel that is not fully transparent gets the given alpha,
     * while fully transparent pixels stay transparent. For example, 0x80FF0000 with alpha 255
     * becomes 0xFFFF0000. Alpha should lie in 0–255, because higher bits are lost in the shift.
     */
    public static Bitmap setAlpha(Bitmap originalBitmap, int alpha)
	{
    	int myWidth = originalBitmap.getWidth();
        int myHeight = originalBitmap.getHeight();
        int[] pix = new int[myWidth * myHeight];
        originalBitmap.getPixels(pix, 0, myWidth, 0, 0, myWidth, myHeight);
        int nrPixels = pix.length;
        for(int i = 0; i<nrPixels; ++i)
        	if (((pix[i] >>> 24)) != 0) pix[i] = (0x00ffffff & pix[i])|(alpha << 24);
        return Bitmap.createBitmap(pix, myWidth, myHeight, originalBitmap.getConfig());
	}
    
    /**
     * Returns a copy in which pixels whose 24-bit RGB equals transparentColor get alpha 0 and keep
     * their RGB. The key must carry no alpha bits: 0xFF00FF can match, but 0xFFFF00FF never does.
     */
    public static Bitmap setTransparancy(Bitmap originalBitmap, int transparentColor)
    {
        int myWidth = originalBitmap.getWidth();
        int myHeight = originalBitmap.getHeight();
        int[] pix = new int[myWidth * myHeight];
        originalBitmap.getPixels(pix, 0, myWidth, 0, 0, myWidth, myHeight);
        int nrPixels = pix.length;
        for(int i = 0; i<nrPixels; ++i)
        	if ((0x00ffffff & pix[i]) == transparentColor) pix[i] = pix[i] & 0x00ffffff;
        
        return Bitmap.createBitmap(pix, myWidth, myHeight, originalBitmap.getConfig());
    }
    
    /**
     * Scales the whole original, without keeping its aspect ratio, into a new ARGB_8888 bitmap of
     * the requested size.
     */
    public static Bitmap resize(Bitmap originalBitmap, int newWidth, int newHeight)
    {
    	Bitmap mutablemap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888); 
    	
    	Canvas chainCanvas = new Canvas(mutablemap);
    	
    	// the whole original is scaled to the new size
    	chainCanvas.drawBitmap(originalBitmap, null, new Rect(0, 0, newWidth, newHeight), null);
    	
        return mutablemap;
    }

    /**
     * The extension includes the dot and is compared ignoring case. ".ico" always yields null, and
     * any other file that BitmapFactory cannot decode also yields null.
     */
    public static Bitmap loadImage(String sourcePath, String sourceExt)
    {
    	Bitmap b;
    	if (sourceExt.equalsIgnoreCase(".ico"))
        {
            b = null;
        }
        else
        {
            b = BitmapFactory.decodeFile(sourcePath);
        }
    	return b;
    }
}
