package app.listener;

import android.view.View;

/** A tap on a view that a builder made for a screen. */
public interface OnViewClickListener {
    void onViewClick(View view);
}
