/*
 * Binds the search action bar layout to its three labels and its text field. The inflate methods
 * build the view tree from R.layout.action_bar_search and hand its root to bind, which finds each
 * child by id and keeps it in a final field. bind throws a NullPointerException naming the first
 * required id it cannot find. It never returns a half-filled binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class ActionBarSearchBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView ActionBarSearchLblBack;

  @NonNull
  public final TextView ActionBarSearchLblDel;

  @NonNull
  public final TextView ActionBarSearchLblSearch;

  @NonNull
  public final EditText ActionBarSearchTxtSearch;

  private ActionBarSearchBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView ActionBarSearchLblBack, @NonNull TextView ActionBarSearchLblDel,
      @NonNull TextView ActionBarSearchLblSearch, @NonNull EditText ActionBarSearchTxtSearch) {
    this.rootView = rootView;
    this.ActionBarSearchLblBack = ActionBarSearchLblBack;
    this.ActionBarSearchLblDel = ActionBarSearchLblDel;
    this.ActionBarSearchLblSearch = ActionBarSearchLblSearch;
    this.ActionBarSearchTxtSearch = ActionBarSearchTxtSearch;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionBarSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent. The root gets no parent-derived layout params and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionBarSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, so the inflater uses parent only to build layout params. The
    // addView below does the attaching, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.action_bar_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionBarSearchBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. A break out of this block leaves id naming the
    // first view not found, in the order Back, Del, Search, TxtSearch.
    missingId: {
      id = R.id.ActionBarSearchLblBack;
      TextView ActionBarSearchLblBack = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ActionBarSearchLblBack == null) {
        break missingId;
      }

      id = R.id.ActionBarSearchLblDel;
      TextView ActionBarSearchLblDel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ActionBarSearchLblDel == null) {
        break missingId;
      }

      id = R.id.ActionBarSearchLblSearch;
      TextView ActionBarSearchLblSearch = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ActionBarSearchLblSearch == null) {
        break missingId;
      }

      id = R.id.ActionBarSearchTxtSearch;
      EditText ActionBarSearchTxtSearch = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (ActionBarSearchTxtSearch == null) {
        break missingId;
      }

      return new ActionBarSearchBinding((RelativeLayout) rootView, ActionBarSearchLblBack,
          ActionBarSearchLblDel, ActionBarSearchLblSearch, ActionBarSearchTxtSearch);
    }
    // Reached only through a break. It turns the numeric id into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
