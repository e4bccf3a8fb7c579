/*
 * Wraps the utba_home layout, a FrameLayout root whose one tracked child is the MainParallaxAppBar
 * section, which is bound as a nested MainFrameContentBinding. inflate reads the layout and may
 * attach it to a parent before calling bind. bind either returns a binding with both parts set or
 * throws a NullPointerException naming the missing id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import app.ui.binding.MainFrameContentBinding;
import com.sm3.MDNew.ygn.R;

public final class UtbaHomeBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MainFrameContentBinding mainParallaxAppBar;

  private UtbaHomeBinding(@NonNull FrameLayout rootView,
      @NonNull MainFrameContentBinding mainParallaxAppBar) {
    this.rootView = rootView;
    this.mainParallaxAppBar = mainParallaxAppBar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UtbaHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UtbaHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.utba_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UtbaHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.MainParallaxAppBar;
      View appBarView = ViewBindings.findChildViewById(rootView, id);
      if (appBarView == null) {
        break missingId;
      }
      // The found view becomes the nested binding's root, so its inner views are checked by
      // MainFrameContentBinding.bind and any failure is reported from there.
      MainFrameContentBinding mainParallaxAppBar = MainFrameContentBinding.bind(appBarView);

      // Casting requires the layout's root to be a FrameLayout.
      return new UtbaHomeBinding((FrameLayout) rootView, mainParallaxAppBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
