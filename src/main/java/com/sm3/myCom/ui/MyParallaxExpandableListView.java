package com.sm3.myCom.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that moves one chosen view at half the scroll speed while the first item is
 * showing.
 */
public class MyParallaxExpandableListView extends ExpandableListView{

	/** Last top position of the matching view */
	private int lastTop;
	
	/** Function to set adjust just the Y position of the parallax view */
	private void adjustParallax(View parallaxView){
		// Get the visible rect of the matching view
		Rect r = new Rect();
		parallaxView.getLocalVisibleRect(r);
		// Debound
		if(this.lastTop != r.top){
			this.lastTop = r.top;
			// r.top is how many pixels of the view are clipped at its top, so 40 px hidden moves
			// its top to 20 and the view lags the scroll.
			parallaxView.setTop(r.top/2);
		}
	}
	
	public MyParallaxExpandableListView(Context context) {
		super(context);
	}
	
	public boolean removeFooterView(View paramView) {
		boolean b = super.removeFooterView(paramView);
		return b;
	}

	public boolean removeHeaderView(View paramView) {
		boolean b = super.removeHeaderView(paramView);
		return b;
	}

	public void setAdapter(ExpandableListAdapter paramListAdapter) {
		super.setAdapter(paramListAdapter);
	}
	
	public void setParallaxView(final View parallaxView){
		if( parallaxView != null){
			// This replaces any scroll listener set before; a null view leaves the current
			// listener in place.
			this.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView paramAbsListView,
						int paramInt) {
					// Do nothing
				}
				
				@Override
				public void onScroll(AbsListView paramAbsListView,
						int paramInt1, int paramInt2, int paramInt3) {
					// paramInt1 is the first visible position, so the view only moves while item 0
					// is on screen.
					if (paramInt1 == 0)
						adjustParallax(parallaxView);
				}
			});
		}
	}

}
