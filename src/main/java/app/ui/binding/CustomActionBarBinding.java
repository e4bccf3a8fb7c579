/*
 * Inflates or binds the custom action bar layout, whose root is a RelativeLayout, and exposes four
 * labels, a separator LinearLayout and a title-with-underline RelativeLayout as final fields. The
 * inflate overloads create the view tree and then delegate to bind, so both paths share the same
 * lookups and the same error when a required child is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class CustomActionBarBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView centerTitleLabel;

  @NonNull
  public final TextView menuLabel;

  @NonNull
  public final TextView searchLabel;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final LinearLayout separatorLayout;

  @NonNull
  public final RelativeLayout titleUnderlineLayout;

  private CustomActionBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView centerTitleLabel, @NonNull TextView menuLabel,
      @NonNull TextView searchLabel, @NonNull TextView titleLabel,
      @NonNull LinearLayout separatorLayout, @NonNull RelativeLayout titleUnderlineLayout) {
    this.rootView = rootView;
    this.centerTitleLabel = centerTitleLabel;
    this.menuLabel = menuLabel;
    this.searchLabel = searchLabel;
    this.titleLabel = titleLabel;
    this.separatorLayout = separatorLayout;
    this.titleUnderlineLayout = titleUnderlineLayout;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's own layout_ attributes are not
    // turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the inflated root instead of parent, while a non-null
    // parent still supplies layout params; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.custom_action_bar, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomActionBarBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before searching, so a break leaves id set to the first required view
    // that was not found; for example, a missing search label stops here with id equal to
    // CActionBarLblSearch, and the title and layout lookups never run.
    missingId: {
      id = R.id.CActionBarLblCenterTitle;
      TextView centerTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (centerTitleLabel == null) {
        break missingId;
      }

      id = R.id.CActionBarLblMenu;
      TextView menuLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (menuLabel == null) {
        break missingId;
      }

      id = R.id.CActionBarLblSearch;
      TextView searchLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (searchLabel == null) {
        break missingId;
      }

      id = R.id.CActionBarLblTitle;
      TextView titleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.CActionBarLlSeparator;
      LinearLayout separatorLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (separatorLayout == null) {
        break missingId;
      }

      id = R.id.CActionBarRlTitleWithUnderline;
      RelativeLayout titleUnderlineLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (titleUnderlineLayout == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind is given a view that is not a
      // RelativeLayout.
      return new CustomActionBarBinding((RelativeLayout) rootView, centerTitleLabel, menuLabel,
          searchLabel, titleLabel, separatorLayout, titleUnderlineLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
