/*
 * Toggles a view's visibility in response to text edits, acting only in onTextChanged.
 */
package com.sm3.MDNew.NewsPromo.utba

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/** Shows [view] while the watched text has new characters and hides it otherwise. */
class VisibilityTextWatcher(private val view: TextView) : TextWatcher {
    override fun afterTextChanged(editable: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // count is the number of characters just inserted, so a deletion or clearing the text
        // gives 0 and hides the view.
        if (count > 0) {
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
        } else {
            view.visibility = View.GONE
        }
    }
}
