/*
 * Wraps an already inflated view as its root without looking up any children, so bind cannot fail
 * on a missing id, and there is no inflate.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;

/** The title block of an article page. */
public final class ArticleTitleBinding {
  @NonNull
  private final View rootView;

  private ArticleTitleBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleTitleBinding bind(@NonNull View rootView) {
    return new ArticleTitleBinding(rootView);
  }
}
