/*
 * Binds a tab view tree with a LinearLayout root, requiring an icon label, a text label and an
 * underline LinearLayout beneath it, and exposes them together with the root through getRoot.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class CustomTabBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView iconLabel;

  @NonNull
  public final TextView textLabel;

  @NonNull
  public final LinearLayout underlineLayout;

  private CustomTabBinding(@NonNull LinearLayout rootView, @NonNull TextView iconLabel,
      @NonNull TextView textLabel, @NonNull LinearLayout underlineLayout) {
    this.rootView = rootView;
    this.iconLabel = iconLabel;
    this.textLabel = textLabel;
    this.underlineLayout = underlineLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomTabBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null, and id then names that view in the NullPointerException
    // thrown below; a view found under an ID but of another type fails its cast with
    // ClassCastException instead.
    missingId: {
      id = R.id.CustomTabLblIcon;
      TextView iconLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (iconLabel == null) {
        break missingId;
      }

      id = R.id.CustomTabLblText;
      TextView textLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textLabel == null) {
        break missingId;
      }

      id = R.id.CustomTabLlUnderline;
      LinearLayout underlineLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (underlineLayout == null) {
        break missingId;
      }

      // bind expects the root itself to be a LinearLayout; any other root type fails this cast.
      return new CustomTabBinding((LinearLayout) rootView, iconLabel, textLabel, underlineLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
