/*
 * Binds the main screen's drawer layout to its included frame content and its drawer panel.
 * inflate builds the tree from R.layout.main and passes the root to bind. bind treats the root
 * itself as the drawer and wraps the include in a MainFrameContentBinding. It throws a
 * NullPointerException naming whichever required id is missing first.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class MainBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * Built from the view with id MainToolbarLayout and wrapped as a MainFrameContentBinding.
   */
  @NonNull
  public final MainFrameContentBinding toolbarLayout;

  @NonNull
  public final LinearLayout contentContainer;

  private MainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull MainFrameContentBinding toolbarLayout, @NonNull LinearLayout contentContainer) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.toolbarLayout = toolbarLayout;
    this.contentContainer = contentContainer;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    // A root that is not a DrawerLayout fails with ClassCastException on the first statement,
    // before any id is set.
    missingId: {
      // The root view itself is the drawer layout
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.MainToolbarLayout;
      View toolbarView = ViewBindings.findChildViewById(rootView, id);
      if (toolbarView == null) {
        break missingId;
      }
      MainFrameContentBinding toolbarLayout = MainFrameContentBinding.bind(toolbarView);

      // Looked up after the include, so if both views are absent the message names
      // MainToolbarLayout.
      id = R.id.MainLlDrawer;
      LinearLayout contentContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      return new MainBinding((DrawerLayout) rootView, drawerLayout, toolbarLayout,
          contentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
