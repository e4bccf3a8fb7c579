/* Stand-in for Android-PullToRefresh's list (see PullToRefreshBase): a ListView that refreshes when pulled down. */
package com.handmark.pulltorefresh;

import android.content.Context;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    /** mode: the app's list kind (0..3); every kind pulls from the top. */
    public PullToRefreshListView(Context context, int mode) {
        super(context);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
    }
}
