/*
 * Binds the view tree inflated from R.layout.article_detail_fragment to two order labels, the
 * count and the reduce control. The root must be a LinearLayout. bind throws a
 * NullPointerException naming the first of the two ids it cannot find.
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

/** A product's page: the article page layout with its order buttons. */
public final class ProductDetailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lblOrderCount;

  @NonNull
  public final TextView lblReduce;

  private ProductDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView lblOrderCount,
      @NonNull TextView lblReduce) {
    this.rootView = rootView;
    this.lblOrderCount = lblOrderCount;
    this.lblReduce = lblReduce;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses the article_detail_fragment layout. parent only supplies layout params, since the
    // addView below does the attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.article_detail_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ArticleDetailFragmentLblOrderCount;
      TextView lblOrderCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (lblOrderCount == null) {
        break missingId;
      }

      // Checked after the count label, so if both ids are absent the message names
      // ArticleDetailFragmentLblOrderCount.
      id = R.id.ArticleDetailFragmentLblReduce;
      TextView lblReduce = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (lblReduce == null) {
        break missingId;
      }

      return new ProductDetailBinding((LinearLayout) rootView, lblOrderCount, lblReduce);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
