/*
 * Binds an already inflated article detail view tree whose root is a ConstraintLayout, finding a
 * body LinearLayout, a RecyclerView and a title view under it and holding them in final fields.
 * The title view is wrapped in its own nested ArticleTitleBinding, so callers reach its children
 * through titleBinding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class ArticleDetailFragBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bodyLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ArticleTitleBinding titleBinding;

  private ArticleDetailFragBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bodyLayout, @NonNull RecyclerView recyclerView,
      @NonNull ArticleTitleBinding titleBinding) {
    this.rootView = rootView;
    this.bodyLayout = bodyLayout;
    this.recyclerView = recyclerView;
    this.titleBinding = titleBinding;
  }

  @NonNull
  public static ArticleDetailFragBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so a break out of the labeled block still names the
    // first view that could not be found.
    int id;
    missingId: {
      id = R.id.ContentArticleDetailFragLlBody;
      LinearLayout bodyLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bodyLayout == null) {
        break missingId;
      }

      id = R.id.ContentArticleDetailFragRcV;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.ContentArticleDetailFragTitleV;
      View titleV = ViewBindings.findChildViewById(rootView, id);
      if (titleV == null) {
        break missingId;
      }
      // The title subtree gets its own binding, built from the found view, rather than being
      // stored as a plain View field.
      ArticleTitleBinding titleBinding = ArticleTitleBinding.bind(titleV);

      return new ArticleDetailFragBinding((ConstraintLayout) rootView, bodyLayout, recyclerView,
          titleBinding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
