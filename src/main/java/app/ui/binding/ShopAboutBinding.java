/*
 * Inflates or binds a layout whose RelativeLayout root contains a banner ImageView, a title
 * TextView, a ScrollView, a Toolbar and a WebView, and exposes each as a final field alongside
 * getRoot. Only the three-argument inflate is offered, so callers always pass a parent, which may
 * be null, and an attach flag; it then delegates to bind, where each of the five views is required
 * in turn.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class ShopAboutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bannerImage;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final WebView webView;

  private ShopAboutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView bannerImage,
      @NonNull TextView titleLabel, @NonNull ScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.bannerImage = bannerImage;
    this.titleLabel = titleLabel;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShopAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the about-screen root; with a non-null parent
    // its layout params still come from parent.
    View root = inflater.inflate(R.layout.shop_about, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShopAboutBinding bind(@NonNull View rootView) {
    int id;
    // The five lookups run in declaration order, and the first null breaks out with id still set
    // to that view's ID; for example, a layout without the WebView passes four checks and fails
    // with ShopAboutWebV.
    missingId: {
      id = R.id.ShopAboutImgBanner;
      ImageView bannerImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bannerImage == null) {
        break missingId;
      }

      id = R.id.ShopAboutLblTitle;
      TextView titleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.ShopAboutScV;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.ShopAboutTB;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.ShopAboutWebV;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // bind casts the root to RelativeLayout, so binding any other root type throws
      // ClassCastException.
      return new ShopAboutBinding((RelativeLayout) rootView, bannerImage, titleLabel, scrollView,
          toolbar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
