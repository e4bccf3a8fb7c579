package app.listener;

import android.widget.CompoundButton;

/** Told when the user ticks or clears a check box of a choice list. */
public interface CheckChangeListener {
    /**
     * button is the check box itself, with the tags its row builder put on it; isChecked is its
     * state after the tap.
     */
    void onCheckChanged(boolean isChecked, CompoundButton button);
}
