/*
 * Binds a view tree with a ConstraintLayout root by finding a ListView and a RecyclerView under
 * it; both are required, and bind throws NullPointerException naming the first ID it cannot find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class ContentRecyclerViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final RecyclerView recyclerView;

  private ContentRecyclerViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView listView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.listView = listView;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static ContentRecyclerViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and stop at the first null; for example, with the ListView
    // absent, id still equals ContentRecyclerViewLstV when the break happens, and the RecyclerView
    // is never searched for.
    missingId: {
      id = R.id.ContentRecyclerViewLstV;
      ListView listView = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.ContentRecyclerViewRcV;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new ContentRecyclerViewBinding((ConstraintLayout) rootView, listView, recyclerView);
    }
    // Converts the failed numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
