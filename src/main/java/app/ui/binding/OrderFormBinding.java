/*
 * Inflates or binds the order form layout, whose RelativeLayout root holds a RecyclerView, several
 * RelativeLayout and LinearLayout containers and a set of TextView labels. bind looks up all
 * twenty child views in a fixed order and stops at the first that is absent, so every field is
 * non-null in any instance it returns. The inflate overloads build the view tree, optionally
 * attach it, and then call bind, so both entry points give the same result for the same layout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class OrderFormBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final LinearLayout discountLayout;

  @NonNull
  public final LinearLayout separator2Layout;

  @NonNull
  public final LinearLayout totalLayout;

  @NonNull
  public final RelativeLayout noDataLayout;

  @NonNull
  public final TextView shoppingLabel;

  @NonNull
  public final LinearLayout bottomBarLayout;

  @NonNull
  public final TextView discountLabel;

  @NonNull
  public final TextView discountPriceLabel;

  @NonNull
  public final LinearLayout separator3Layout;

  @NonNull
  public final LinearLayout separator1Layout;

  @NonNull
  public final TextView itemNameLabel;

  @NonNull
  public final TextView noDataLabel;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final TextView orderLabel;

  @NonNull
  public final RecyclerView orderRecyclerView;

  @NonNull
  public final TextView priceLabel;

  @NonNull
  public final TextView totalLabel;

  @NonNull
  public final TextView totalPriceLabel;

  @NonNull
  public final TextView checkoutLabel;

  /**
   * The twenty views arrive in the same order bind finds them, which differs from the field
   * declaration order; since many arguments share the TextView or LinearLayout type, swapping two
   * here or in the call below would still compile but store views in the wrong fields.
   */
  private OrderFormBinding(@NonNull RelativeLayout rootView, @NonNull TextView noDataLabel,
      @NonNull TextView shoppingLabel, @NonNull RelativeLayout noDataLayout,
      @NonNull TextView discountLabel, @NonNull TextView discountPriceLabel,
      @NonNull TextView itemNameLabel, @NonNull TextView orderLabel,
      @NonNull TextView priceLabel, @NonNull TextView totalLabel,
      @NonNull TextView totalPriceLabel, @NonNull LinearLayout bottomBarLayout,
      @NonNull LinearLayout discountLayout, @NonNull LinearLayout separator1Layout,
      @NonNull LinearLayout separator2Layout, @NonNull LinearLayout separator3Layout,
      @NonNull LinearLayout titleLayout, @NonNull LinearLayout totalLayout,
      @NonNull RecyclerView orderRecyclerView, @NonNull RelativeLayout mainLayout,
      @NonNull TextView checkoutLabel) {
    this.rootView = rootView;
    this.noDataLabel = noDataLabel;
    this.shoppingLabel = shoppingLabel;
    this.noDataLayout = noDataLayout;
    this.discountLabel = discountLabel;
    this.discountPriceLabel = discountPriceLabel;
    this.itemNameLabel = itemNameLabel;
    this.orderLabel = orderLabel;
    this.priceLabel = priceLabel;
    this.totalLabel = totalLabel;
    this.totalPriceLabel = totalPriceLabel;
    this.bottomBarLayout = bottomBarLayout;
    this.discountLayout = discountLayout;
    this.separator1Layout = separator1Layout;
    this.separator2Layout = separator2Layout;
    this.separator3Layout = separator3Layout;
    this.titleLayout = titleLayout;
    this.totalLayout = totalLayout;
    this.orderRecyclerView = orderRecyclerView;
    this.mainLayout = mainLayout;
    this.checkoutLabel = checkoutLabel;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached and its own
    // layout_ attributes have no parent to turn them into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the form root, not parent;
    // attaching, when asked for, happens on the next lines.
    View root = inflater.inflate(R.layout.order_form, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderFormBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so breaking out leaves it on the first absent view; for
    // example, if the layout lacks the discount price label, the first four checks pass, the fifth
    // fails with id equal to OrderFormLblDiscountPrice, and the remaining fifteen lookups are
    // skipped.
    missingId: {
      // The first three IDs use the OrderForm2 prefix while the rest use OrderForm; each must
      // match the layout's ID exactly or bind fails at that lookup.
      id = R.id.OrderForm2LblNoData;
      TextView noDataLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noDataLabel == null) {
        break missingId;
      }

      id = R.id.OrderForm2LblShopping;
      TextView shoppingLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (shoppingLabel == null) {
        break missingId;
      }

      id = R.id.OrderForm2RlNoDataMain;
      RelativeLayout noDataLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (noDataLayout == null) {
        break missingId;
      }

      id = R.id.OrderFormLblDiscount;
      TextView discountLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (discountLabel == null) {
        break missingId;
      }

      id = R.id.OrderFormLblDiscountPrice;
      TextView discountPriceLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (discountPriceLabel == null) {
        break missingId;
      }

      id = R.id.OrderFormLblItemName;
      TextView itemNameLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (itemNameLabel == null) {
        break missingId;
      }

      id = R.id.OrderFormLblOrder;
      TextView orderLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (orderLabel == null) {
        break missingId;
      }

      id = R.id.OrderFormLblPrice;
      TextView priceLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (priceLabel == null) {
        break missingId;
      }

      id = R.id.OrderFormLblTotal;
      TextView totalLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalLabel == null) {
        break missingId;
      }

      id = R.id.OrderFormLblTotalPrice;
      TextView totalPriceLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalPriceLabel == null) {
        break missingId;
      }

      id = R.id.OrderFormLlBtmBar;
      LinearLayout bottomBarLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomBarLayout == null) {
        break missingId;
      }

      id = R.id.OrderFormLlDiscount;
      LinearLayout discountLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (discountLayout == null) {
        break missingId;
      }

      id = R.id.OrderFormLlSeparator1;
      LinearLayout separator1Layout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (separator1Layout == null) {
        break missingId;
      }

      id = R.id.OrderFormLlSeparator2;
      LinearLayout separator2Layout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (separator2Layout == null) {
        break missingId;
      }

      id = R.id.OrderFormLlSeparator3;
      LinearLayout separator3Layout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (separator3Layout == null) {
        break missingId;
      }

      id = R.id.OrderFormLlTitle;
      LinearLayout titleLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.OrderFormLlTotal;
      LinearLayout totalLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (totalLayout == null) {
        break missingId;
      }

      // A view found under this ID that is not a RecyclerView fails the cast with
      // ClassCastException rather than raising the missing-view error.
      id = R.id.OrderFormRCV;
      RecyclerView orderRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (orderRecyclerView == null) {
        break missingId;
      }

      id = R.id.OrderFormRlMain;
      RelativeLayout mainLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      // The checkout label is looked up last, so it is only reached when all nineteen earlier
      // views are present.
      id = R.id.OrderFormLblCheckout;
      TextView checkoutLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (checkoutLabel == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type fails this cast.
      return new OrderFormBinding((RelativeLayout) rootView, noDataLabel, shoppingLabel,
          noDataLayout, discountLabel, discountPriceLabel, itemNameLabel, orderLabel, priceLabel,
          totalLabel, totalPriceLabel, bottomBarLayout, discountLayout, separator1Layout,
          separator2Layout, separator3Layout, titleLayout, totalLayout, orderRecyclerView,
          mainLayout, checkoutLabel);
    }
    // getResourceName turns the saved numeric ID into its full resource name for the message, and
    // the exception is thrown instead of returning a partly filled binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
