/*
 * A ListView that, once given a parallax view, moves that view at half the scroll rate while the
 * first list row is visible. The scroll listener calls adjustParallax, which reads how much of the
 * view is clipped at its top and sets the view's top to half of that, skipping a value equal to
 * the last one seen.
 */
package com.sm3.myCom.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MyParallaxListView extends ListView {

	/** Last top position of the matching view */
	private int lastTop;

	/** Function to set adjust just the Y position of the parallax view */
	private void adjustParallax(final View parallaxView) {
		// Get the visible rect of the matching view
		Rect r = new Rect();
		parallaxView.getLocalVisibleRect(r);
		// Debound
		if (this.lastTop != r.top) {
			this.lastTop = r.top;
			parallaxView.setTop(r.top / 2);
		}
	}

	public MyParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyParallaxListView(Context context) {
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

	@Override
	public void setAdapter(ListAdapter paramListAdapter) {
		super.setAdapter(paramListAdapter);
	}

	public void setParallaxView(final View parallaxView) {
		// A null view leaves any existing scroll listener in place; a non-null one replaces it.
		if (parallaxView != null) {
			this.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Do nothing
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Only while the first row is on screen, so the view stops moving once it has
					// scrolled out.
					if (firstVisibleItem == 0)
						adjustParallax(parallaxView);
				}
			});
		}
	}
}
