/*
 * Stand-in for Chris Banes' Android-PullToRefresh (not served by any registry): the members the app calls, under
 * their real names. A vertical layout: a status line over the refreshable view; pulling the view down from its top
 * by a fifth of its height calls the refresh listener until the app reports the refresh complete.
 */
package com.handmark.pulltorefresh;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView status;
    private OnRefreshListener<T> listener;
    private CharSequence lastUpdated = "";
    private float downY = -1;
    private boolean refreshing;

    protected PullToRefreshBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        status = new TextView(context);
        status.setVisibility(GONE);
        status.setPadding(0, 16, 0, 16);
        status.setGravity(android.view.Gravity.CENTER);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    /** Whether the view shows its first row at its top, so a further pull means refresh. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        lastUpdated = label == null ? "" : label;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        status.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = isReadyForPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // This fires once the pull passes a fifth of the height; the library waits for the
                // finger to lift.
                if (downY >= 0 && !refreshing && event.getY() - downY > getHeight() / 5f) {
                    downY = -1;
                    refreshing = true;
                    status.setText(lastUpdated.length() > 0 ? lastUpdated : "\u21bb");
                    status.setVisibility(VISIBLE);
                    if (listener != null) listener.onRefresh(this);
                    return true;
                }
                break;
            default:
                downY = -1;
        }
        return false;
    }
}
