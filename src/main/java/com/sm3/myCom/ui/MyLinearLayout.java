/*
 * A LinearLayout given a white anti-aliased fill paint, a stroke paint colored from resources, a
 * corner radius and a shadow size read from resources, plus a caller-set position and shadow
 * padding. The constructor sets defaults first and then runs init, which configures those objects.
 * On each layout pass the shadow padding is subtracted from the view's edges to refresh a bounds
 * rectangle.
 */
package com.sm3.myCom.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import res.ColorRes;
import res.DimenRes;

public class MyLinearLayout extends LinearLayout {
	
	private int position;
    private RectF bounds;
    private float cornerRadius;
    private float shadowSize;
	// Flag indicate draw background or not
	private boolean hasBackground;
	private Paint fillPaint, strokePaint;
	private int spacing;
	
	private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 is the starting value until setPosition is called.
        position = -1;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint = new Paint();
        bounds = new RectF();
        spacing = 4;

        // Must run after the Paint and RectF objects are created, since init sets colors and style
        // on them.
        init();
    }

    private void init() {
        setBackgroundDrawable(null); // remove bg
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(getResources().getColor(ColorRes.strokeColor));
        fillPaint.setStyle(Paint.Style.FILL);
        cornerRadius = getResources().getDimension(DimenRes.cornerRadius);
        shadowSize = getResources().getDimension(DimenRes.shadowSize);
        // Turns drawing back on, which a LinearLayout otherwise skips by default.
        setWillNotDraw(false);
    }
    
    public void setColorAndBackground(int color, int background, boolean hasBackground){
    	fillPaint.setColor(color);
    	this.hasBackground = hasBackground;
    	// Turns drawing off again, so what shows is the background resource set on the next line.
    	setWillNotDraw(true);
    	setBackgroundResource(background);
    }
    
    

    /** The room kept around the card for its shadow. */
    public void setShadowPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public int getPosition() {
		return position;
	}


	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
            // Example: left 10 and top 20 with padding 4 and 6 give a bounds origin of (6, 14);
            // right and bottom likewise have their own padding subtracted.
            bounds.set(left - paddingLeft, top - paddingTop, right - paddingRight, bottom - paddingBottom);
    }
	
	public void setPosition(int position) {
		this.position = position;
	}

	
}
