/*
 * Binds a drawer-based detail screen: a pager with its tab strip, a filter label, a bottom button
 * panel with messenger and order controls, a menu label and a right-hand panel. inflate builds the
 * tree from R.layout.business_detail_main and passes the root to bind. bind takes the root itself
 * as the drawer, then finds ten children in a fixed order. It throws a NullPointerException naming
 * the first id it cannot find. The drawerLayout field and getRoot always return the same object.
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import androidx.viewbinding.ViewBindings;
import com.sm3.MDNew.ygn.R;

public final class BusinessDetailMainBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * The same object as rootView, because bind casts the root itself instead of searching for a
   * child.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ViewPager viewPager;

  @NonNull
  public final PagerTabStrip pagerTabStrip;

  @NonNull
  public final TextView filterIcon;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final TextView messengerButton;

  @NonNull
  public final RelativeLayout orderButton;

  @NonNull
  public final TextView orderLabel;

  @NonNull
  public final TextView countLabel;

  @NonNull
  public final TextView expandButton;

  @NonNull
  public final LinearLayout drawerPanel;

  private BusinessDetailMainBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull ViewPager viewPager,
      @NonNull PagerTabStrip pagerTabStrip, @NonNull TextView filterIcon,
      @NonNull LinearLayout buttonPanel, @NonNull TextView messengerButton,
      @NonNull RelativeLayout orderButton, @NonNull TextView orderLabel,
      @NonNull TextView countLabel, @NonNull TextView expandButton,
      @NonNull LinearLayout drawerPanel) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.viewPager = viewPager;
    this.pagerTabStrip = pagerTabStrip;
    this.filterIcon = filterIcon;
    this.buttonPanel = buttonPanel;
    this.messengerButton = messengerButton;
    this.orderButton = orderButton;
    this.orderLabel = orderLabel;
    this.countLabel = countLabel;
    this.expandButton = expandButton;
    this.drawerPanel = drawerPanel;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BusinessDetailMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BusinessDetailMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed, so parent only provides layout params. The addView below does the
    // attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.business_detail_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BusinessDetailMainBinding bind(@NonNull View rootView) {
    int id;
    // The drawer cast comes before any id is set. A root that is not a DrawerLayout throws
    // ClassCastException, not the missing-view NullPointerException.
    missingId: {
      // The root view itself is the drawer layout
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // Each of the ten lookups sets id first, so a break leaves id at the first missing view in
      // this order. For example, if only UTBAPgDrawerLblMenu is absent, the eight lookups before
      // it succeed and the message names that id.
      id = R.id.UTBAPgDrawerViewPager;
      ViewPager viewPager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerPTS;
      PagerTabStrip pagerTabStrip = (PagerTabStrip) ViewBindings.findChildViewById(rootView, id);
      if (pagerTabStrip == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerLblFilter;
      TextView filterIcon = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (filterIcon == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerLlBtmBar;
      LinearLayout buttonPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerLblMessenger;
      TextView messengerButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (messengerButton == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerRlOrder;
      RelativeLayout orderButton = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (orderButton == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerLblOrder;
      TextView orderLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (orderLabel == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerLblOrderCount;
      TextView countLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (countLabel == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerLblMenu;
      TextView expandButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (expandButton == null) {
        break missingId;
      }

      id = R.id.UTBAPgDrawerLlRight;
      LinearLayout drawerPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      // rootView is cast again here. The cast at the top already succeeded, so both root fields
      // hold one DrawerLayout.
      return new BusinessDetailMainBinding((DrawerLayout) rootView, drawerLayout, viewPager,
          pagerTabStrip, filterIcon, buttonPanel, messengerButton, orderButton, orderLabel,
          countLabel, expandButton, drawerPanel);
    }
    // Reached only through a break. It converts the last assigned id into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
