/*
 * Binds the product list layout to its app bar, banner image, search label, search info block and
 * two tag filter layouts. inflate builds the tree from R.layout.product_list and passes the root
 * to bind. bind finds each child in a fixed order and casts the root to DrawerLayout. If a child
 * is absent, it throws a NullPointerException naming that id. Every field is non-null once bind
 * returns.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.AppBarLayout;
import com.sm3.MDNew.ygn.R;

public final class ProductListBinding {
  /**
   * The root is a DrawerLayout. Unlike the other drawer bindings here, no public field repeats it,
   * so getRoot is the only way to reach it.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView imgBanner;

  @NonNull
  public final TextView lblSearch;

  @NonNull
  public final RelativeLayout rlSearchInfo;

  @NonNull
  public final LinearLayout tagFilterPanel;

  @NonNull
  public final LinearLayout tagFilterContainer;

  private ProductListBinding(@NonNull DrawerLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull ImageView imgBanner, @NonNull TextView lblSearch,
      @NonNull RelativeLayout rlSearchInfo, @NonNull LinearLayout tagFilterPanel,
      @NonNull LinearLayout tagFilterContainer) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.imgBanner = imgBanner;
    this.lblSearch = lblSearch;
    this.rlSearchInfo = rlSearchInfo;
    this.tagFilterPanel = tagFilterPanel;
    this.tagFilterContainer = tagFilterContainer;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed, so parent only provides layout params. The addView below attaches
    // the root and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.product_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductListBinding bind(@NonNull View rootView) {
    int id;
    // Each of the six lookups sets id before searching, so the exception names the first absent
    // view in this order. A layout missing only UTBAListLlFilterContent gets through five lookups
    // and reports that id.
    missingId: {
      id = R.id.UTBAListAppBar;
      AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.UTBAListImgBanner;
      ImageView imgBanner = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imgBanner == null) {
        break missingId;
      }

      id = R.id.UTBAListLblSearch;
      TextView lblSearch = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (lblSearch == null) {
        break missingId;
      }

      id = R.id.UTBAListRlSearchInfo;
      RelativeLayout rlSearchInfo = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlSearchInfo == null) {
        break missingId;
      }

      id = R.id.UTBAListLlFilter;
      LinearLayout tagFilterPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tagFilterPanel == null) {
        break missingId;
      }

      id = R.id.UTBAListLlFilterContent;
      LinearLayout tagFilterContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tagFilterContainer == null) {
        break missingId;
      }

      // The root cast runs only after all lookups succeed. It throws ClassCastException if the top
      // view is not a DrawerLayout.
      return new ProductListBinding((DrawerLayout) rootView, appBar, imgBanner, lblSearch,
          rlSearchInfo, tagFilterPanel, tagFilterContainer);
    }
    // Reached only through a break. It turns the stored id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
