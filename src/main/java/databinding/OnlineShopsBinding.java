/*
 * Wraps the online_shops layout: a LinearLayout root holding a Toolbar and an included list
 * section, which is bound in turn through ArticleListBinding.bind. inflate reads the layout and
 * may attach it to a parent, then bind looks up the toolbar and then the content section. The
 * first view that is missing ends the lookups and raises a NullPointerException that names its id,
 * so a caller gets either every field filled or no object.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import androidx.viewbinding.ViewBindings;
import app.ui.binding.ArticleListBinding;
import com.sm3.MDNew.ygn.R;

public final class OnlineShopsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Binding of the included section; callers reach that section's own views through it, not
   * through this class.
   */
  @NonNull
  public final ArticleListBinding mainContent;

  private OnlineShopsBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull ArticleListBinding mainContent) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.mainContent = mainContent;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnlineShopsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnlineShopsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.online_shops, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnlineShopsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup rather than once, so after a break it names the view that
      // failed, not an earlier one.
      id = R.id.OnlineShopsToolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.OnlineShopsMainContent;
      // Fetched as a plain View because its own binding, not this class, checks its type and
      // children.
      View contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }
      // The included view serves as the nested binding's root; any missing child inside it is
      // reported by ArticleListBinding.bind, not here.
      ArticleListBinding mainContent = ArticleListBinding.bind(contentView);

      return new OnlineShopsBinding((LinearLayout) rootView, toolbar, mainContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
