/*
 * Binds the article list layout to its collapsing header, banner image, two filter layouts and a
 * nested recycler binding. inflate builds the tree from R.layout.article_list and passes the root
 * to bind. bind looks up each child in a fixed order and fails fast with a NullPointerException
 * naming the first absent id. The recycler part is an included view: bind wraps it in a
 * ContentRecyclerViewBinding, so callers reach its children through MainRecyclerV rather than
 * directly.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.sm3.MDNew.ygn.R;

/** The article list that fills a main frame's content. */
public final class ArticleListBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Bound from the id MainCollapsingTB. As with every field here except MainRecyclerV, the field
   * name differs from the view id it is read from.
   */
  @NonNull
  public final CollapsingToolbarLayout headerLayout;

  @NonNull
  public final ImageView companyBannerImage;

  @NonNull
  public final LinearLayout tagFilterLayout;

  @NonNull
  public final LinearLayout tagContainer;

  /**
   * Holds a nested binding around the view with id MainRecyclerV, not the raw view.
   */
  @NonNull
  public final ContentRecyclerViewBinding MainRecyclerV;

  private ArticleListBinding(@NonNull RelativeLayout rootView,
      @NonNull CollapsingToolbarLayout headerLayout, @NonNull ImageView companyBannerImage,
      @NonNull LinearLayout tagFilterLayout, @NonNull LinearLayout tagContainer,
      @NonNull ContentRecyclerViewBinding MainRecyclerV) {
    this.rootView = rootView;
    this.headerLayout = headerLayout;
    this.companyBannerImage = companyBannerImage;
    this.tagFilterLayout = tagFilterLayout;
    this.tagContainer = tagContainer;
    this.MainRecyclerV = MainRecyclerV;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params. Attaching is done by the addView below, which requires a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.article_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.MainCollapsingTB;
      CollapsingToolbarLayout headerLayout = (CollapsingToolbarLayout) ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.ArticleListImgBanner;
      ImageView companyBannerImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (companyBannerImage == null) {
        break missingId;
      }

      id = R.id.ArticleListLlFilter;
      LinearLayout tagFilterLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tagFilterLayout == null) {
        break missingId;
      }

      id = R.id.ArticleListLlFilterContent;
      LinearLayout tagContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tagContainer == null) {
        break missingId;
      }

      id = R.id.MainRecyclerV;
      // The include is found and null-checked here first. A missing include is therefore reported
      // under MainRecyclerV before ContentRecyclerViewBinding.bind ever runs.
      View recyclerV = ViewBindings.findChildViewById(rootView, id);
      if (recyclerV == null) {
        break missingId;
      }
      ContentRecyclerViewBinding MainRecyclerV = ContentRecyclerViewBinding.bind(recyclerV);

      // The root cast throws ClassCastException if the layout's top view is not a RelativeLayout.
      return new ArticleListBinding((RelativeLayout) rootView, headerLayout, companyBannerImage,
          tagFilterLayout, tagContainer, MainRecyclerV);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
