/*
 * A TextView that carries an int position set and read by callers; the field starts at zero and
 * the view never reads it.
 */
package com.sm3.myCom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

	private int position;

	public MyTextView(Context context) {
		super(context);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
