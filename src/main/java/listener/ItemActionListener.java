package listener;

import android.view.View;

/** A phone of the UTBA banner business: action 2 calls the chosen phone, or copies the view's phone (tag). */
public interface ItemActionListener {
    /**
     * index is the chosen phone; the view form reads its phone from the view's tag.
     */
    void onCallAction(int action, int index, int flag);

    void onViewAction(View view, int action, int index, int flag);
}
