/*
 * Binds the favourites tab layout to a back label and two included tab views, each wrapped in its
 * own CustomTabBinding. inflate builds the tree from R.layout.favourite_tab and passes it to bind.
 * bind looks up the back label, then each tab include in turn. It throws a NullPointerException
 * naming the first id that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class FavouriteTabBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  /**
   * A nested binding built from the include with id FavTabFragmentTabV1. FavTabFragmentTabV2 is
   * built the same way from its own include.
   */
  @NonNull
  public final CustomTabBinding FavTabFragmentTabV1;

  @NonNull
  public final CustomTabBinding FavTabFragmentTabV2;

  private FavouriteTabBinding(@NonNull LinearLayout rootView, @NonNull TextView backButton,
      @NonNull CustomTabBinding FavTabFragmentTabV1, @NonNull CustomTabBinding FavTabFragmentTabV2) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.FavTabFragmentTabV1 = FavTabFragmentTabV1;
    this.FavTabFragmentTabV2 = FavTabFragmentTabV2;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FavouriteTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FavouriteTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.favourite_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FavouriteTabBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.FavTabFragmentLblBack;
      TextView backButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.FavTabFragmentTabV1;
      View tabV1 = ViewBindings.findChildViewById(rootView, id);
      if (tabV1 == null) {
        break missingId;
      }
      // The nested bind runs only after the null check, so it always receives a non-null view. The
      // second tab is not searched until this returns.
      CustomTabBinding FavTabFragmentTabV1 = CustomTabBinding.bind(tabV1);

      id = R.id.FavTabFragmentTabV2;
      View tabV2 = ViewBindings.findChildViewById(rootView, id);
      if (tabV2 == null) {
        break missingId;
      }
      CustomTabBinding FavTabFragmentTabV2 = CustomTabBinding.bind(tabV2);

      return new FavouriteTabBinding((LinearLayout) rootView, backButton, FavTabFragmentTabV1,
          FavTabFragmentTabV2);
    }
    // Names the last id assigned before the break, which is the first one whose view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
