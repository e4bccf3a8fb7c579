/*
 * A RelativeLayout that holds one position and an int array of positions for callers to set and
 * read; neither value affects layout or drawing.
 */
package com.sm3.myCom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout{
	
	private int position;
	private int[]positionGroup;
	
	public int[] getPositionGroup() {
		return positionGroup;
	}
	
	public void setPositionGroup(int[] positionGroup) {
		// Stores the caller's array reference itself, so later changes to that array show through
		// the getter.
		this.positionGroup = positionGroup;
	}

	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public MyRelativeLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

}
