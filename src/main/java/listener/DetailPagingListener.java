package listener;

import android.view.View;

/** Receives the taps on the rows of a list page; caller tells which list. */
public interface DetailPagingListener {
    void onItemLongClick(View view, int caller, int position, int extra);

    void onItemClick(View view, int caller, int position);
}
