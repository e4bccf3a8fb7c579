package listener;

import android.view.View;

/** Receives what happens on the rows and pages of a list screen; caller tells which list. */
public interface DetailPagingListener {
    /**
     * A long press on a row; extra is whatever the caller adds.
     */
    void onItemLongClick(View view, int caller, int position, int extra);

    /**
     * A tap, where caller tells which list and position gives the row.
     */
    void onItemClick(View view, int caller, int position);

    /** An action on a row (4: call or open it, 8: open the row's list) with the row's data. */
    void onMenuAction(int action, int index, String[][] data);

    /** A list's rows chosen or changed: two lists and which of them is meant. */
    void onListUpdated(int what, String[][] first, String[][] second, boolean flag);
}
