package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;

/** The article list that fills a main frame's content. */
public final class ArticleListBinding {
  @NonNull
  private final View rootView;

  private ArticleListBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleListBinding bind(@NonNull View rootView) {
    return new ArticleListBinding(rootView);
  }
}
