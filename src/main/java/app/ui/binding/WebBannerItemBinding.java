/*
 * Binds a banner item view tree whose ConstraintLayout root holds a WebView and an ImageView, both
 * required; bind throws NullPointerException naming whichever ID it first fails to find.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class WebBannerItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bannerImage;

  @NonNull
  public final WebView webView;

  /**
   * The constructor takes the WebView before the ImageView, the reverse of the field order,
   * matching the order in which bind finds them.
   */
  private WebBannerItemBinding(@NonNull ConstraintLayout rootView, @NonNull WebView webView,
      @NonNull ImageView bannerImage) {
    this.rootView = rootView;
    this.webView = webView;
    this.bannerImage = bannerImage;
  }

  @NonNull
  public static WebBannerItemBinding bind(@NonNull View rootView) {
    int id;
    // The WebView is searched first, so when both views are absent the error names MainWebView and
    // the image lookup never runs.
    missingId: {
      id = R.id.MainWebView;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.OSBannerItemImgV;
      ImageView bannerImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bannerImage == null) {
        break missingId;
      }

      return new WebBannerItemBinding((ConstraintLayout) rootView, webView, bannerImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
