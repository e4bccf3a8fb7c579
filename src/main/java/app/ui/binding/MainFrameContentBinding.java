/*
 * Inflates or binds the main frame layout, whose ConstraintLayout root holds a nested article
 * list, a Toolbar and an AdView. The inflate overloads build the tree and hand it to bind, which
 * resolves each required child in order and throws NullPointerException naming the first one not
 * found. The nested list view is wrapped in its own ArticleListBinding, so its children are
 * reached through contentBinding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;
import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class MainFrameContentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AdView adView;

  @NonNull
  public final ArticleListBinding contentBinding;

  @NonNull
  public final ConstraintLayout containerLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The parameter order here differs from the field declaration order; bind passes contentBinding,
   * toolbar, adView and containerLayout in exactly this sequence.
   */
  private MainFrameContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ArticleListBinding contentBinding, @NonNull Toolbar toolbar,
      @NonNull AdView adView, @NonNull ConstraintLayout containerLayout) {
    this.rootView = rootView;
    this.adView = adView;
    this.contentBinding = contentBinding;
    this.containerLayout = containerLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainFrameContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainFrameContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the new root rather than parent, so
    // bind always receives the main frame root view.
    View root = inflater.inflate(R.layout.main_frame_content, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainFrameContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.MainFramContentContent;
      View contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }
      // The nested binding is created as soon as its view is found, before the Toolbar and AdView
      // lookups run.
      ArticleListBinding contentBinding = ArticleListBinding.bind(contentView);

      id = R.id.MainFramContentToolBar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.MainFrameContentAdView;
      AdView adView = (AdView) ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      // The root view itself doubles as the container layout
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      return new MainFrameContentBinding((ConstraintLayout) rootView, contentBinding, toolbar,
          adView, containerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
