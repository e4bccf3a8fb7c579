/*
 * Renders a string array as list rows in a style fixed by the constructor: label-only rows, or
 * rows with a label, an optional detail line and an icon. getView dispatches on mode to one row
 * builder. Each builder inflates and styles a row only when no recycled view is given, then fills
 * it through getLabel, getDetail and getIconRes, which read the arrays by position and pass text
 * through TextFormatter.format. Every builder also sets padding so that the list has extra space
 * above its first row and below its last.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StyleRes;
import text.TextFormatter;

/**
 * A simple adapter for list views.
 */
public class StyledListAdapter extends ArrayAdapter<String> {
  /**
   * These are mode flags that getView compares by equality; mode holds exactly one of them.
   */
  private final int modeText = 1, modeDetail = 2, modeIcon = 4;
  private Activity activity;
  private Typeface typeface;
  private String[] labels, details;
  private int[] iconResIds;
  private int mode, padding;
  
  /**
   * Label-only rows; details and iconResIds stay null here, so getDetail and getIconRes must not
   * be reached in this mode.
   */
  public StyledListAdapter(Activity activity, String[] labels) {
    super(activity, LayoutRes.textRow, labels);
    this.activity = activity;
    this.labels = labels;
    this.typeface = TextFormatter.getTypeface(activity);
    this.mode = modeText;
    this.padding = (int) (activity.getResources().getDimension(DimenRes.listEdgePadding));
  }

  /**
   * Icon rows; details and iconResIds share positions with labels, so they need at least as many
   * entries.
   */
  public StyledListAdapter(Activity activity, String[] labels, String[] details, int[] iconResIds) {
    super(activity, LayoutRes.iconRow, labels);
    this.activity = activity;
    this.labels = labels;
    this.details = details;
    this.iconResIds = iconResIds;
    this.typeface = TextFormatter.getTypeface(activity);
    this.mode = modeIcon;
    this.padding = (int) (activity.getResources().getDimension(DimenRes.listEdgePadding));
  }
  
  private View getTitleView(int position, View v, ViewGroup parent) {
    if (v == null) {
      v = activity.getLayoutInflater().inflate(LayoutRes.textRow, parent, false);
      v.findViewById(IdRes.textRowContainer).setBackgroundResource(DrawableRes.rowBackground);
      TextView tvLabel = (TextView) v.findViewById(IdRes.textRowLabel);
      tvLabel.setTextAppearance(activity, StyleRes.rowText);
      // A shadow radius of 0 removes any text shadow that the row style would add.
      tvLabel.setShadowLayer(0.0f, 0, 0, 0xffffffff);
      tvLabel.setTypeface(typeface);
    }
    
    TextView tvLabel = (TextView) v.findViewById(IdRes.textRowLabel);
    tvLabel.setText(getLabel(position));

    // extra space above the first row and below the last one
    if (position == 0) { v.setPadding(0, padding, 0, 0); }
    else if (position >= (getCount() - 1)) { v.setPadding(0, 0, 0, padding); }
    else { v.setPadding(0, 0, 0, 0); }
    return v;
  }

  private View getDetailView(int position, View v, ViewGroup parent) {
    if (v == null) {
      v = activity.getLayoutInflater().inflate(LayoutRes.iconRow, parent, false);
      v.findViewById(IdRes.iconRowContainer).setBackgroundResource(DrawableRes.rowBackground);
      int iconPadding = (int) (activity.getResources().getDimension(DimenRes.iconRowPadding));
      v.findViewById(IdRes.iconRowContainer).setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
      TextView tvLabel = (TextView) v.findViewById(IdRes.iconRowLabel);
      tvLabel.setTextAppearance(activity, StyleRes.rowText);
      tvLabel.setShadowLayer(0.0f, 0, 0, 0xffffffff);
      tvLabel.setTypeface(typeface);
      TextView tvDetail = (TextView) v.findViewById(IdRes.iconRowDetail);
      tvDetail.setTextAppearance(activity, StyleRes.rowText);
      tvDetail.setShadowLayer(0.0f, 0, 0, 0xffffffff);
      tvDetail.setTypeface(typeface);
    }

    // This builder always hides the icon and shows only the label and detail.
    v.findViewById(IdRes.iconRowIcon).setVisibility(View.GONE);
    
    TextView tvLabel = (TextView) v.findViewById(IdRes.iconRowLabel);
    tvLabel.setText(getLabel(position));

    TextView tvDetail = (TextView) v.findViewById(IdRes.iconRowDetail);
    // The detail line is hidden when its formatted text is blank after trimming. The else branch
    // sets VISIBLE again because a recycled row may have been hidden for an earlier position.
    if (getDetail(position).trim().length() < 1) { tvDetail.setVisibility(View.GONE); }
    else { 
      tvDetail.setVisibility(View.VISIBLE);    
      tvDetail.setText(getDetail(position));
    }

    if (position == 0) { v.setPadding(0, padding, 0, 0); }
    else if (position >= (getCount() - 1)) { v.setPadding(0, 0, 0, padding); }
    else { v.setPadding(0, 0, 0, 0); }

    return v;
  }

  private View getIconView(int position, View v, ViewGroup parent) {
    if (v == null) {
      v = activity.getLayoutInflater().inflate(LayoutRes.iconRow, parent, false);
      v.findViewById(IdRes.iconRowContainer).setBackgroundResource(DrawableRes.rowBackground);
      int iconPadding = (int) (activity.getResources().getDimension(DimenRes.iconRowPadding));
      v.findViewById(IdRes.iconRowContainer).setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
      TextView tvLabel = (TextView) v.findViewById(IdRes.iconRowLabel);
      tvLabel.setTextAppearance(activity, StyleRes.rowText);
      tvLabel.setShadowLayer(0.0f, 0, 0, 0xffffffff);
      tvLabel.setTypeface(typeface);
      TextView tvDetail = (TextView) v.findViewById(IdRes.iconRowDetail);
      tvDetail.setTextAppearance(activity, StyleRes.rowText);
      tvDetail.setShadowLayer(0.0f, 0, 0, 0xffffffff);
      tvDetail.setTypeface(typeface);
    }
    
    TextView tvLabel = (TextView) v.findViewById(IdRes.iconRowLabel);
    tvLabel.setText(getLabel(position));

    TextView tvDetail = (TextView) v.findViewById(IdRes.iconRowDetail);
    if (getDetail(position).trim().length() < 1) { tvDetail.setVisibility(View.GONE); }
    else { 
      tvDetail.setVisibility(View.VISIBLE);    
      tvDetail.setText(getDetail(position));
    }
    
    ImageView iView = (ImageView) v.findViewById(IdRes.iconRowIcon);
    // The icon comes from the same position as the label and detail.
    iView.setImageResource(getIconRes(position));

    if (position == 0) { v.setPadding(0, padding, 0, 0); }
    else if (position >= (getCount() - 1)) { v.setPadding(0, 0, 0, padding); }
    else { v.setPadding(0, 0, 0, 0); }
    
    return v;
  }

  /**
   * Indexes iconResIds directly, so the array must cover every position shown.
   */
  protected int getIconRes(int position) {
    return iconResIds[position];
  }
  
  protected String getLabel(int position) {
    return TextFormatter.format(labels[position]);
  }
  
  protected String getDetail(int position) {
    // Every detail entry must be non-null, because the row builders call trim on the formatted
    // result.
    return TextFormatter.format(details[position]);
  }
  
  @Override
  public View getView(int position, View v, ViewGroup parent) {
    if (mode == modeText) {
      return getTitleView(position, v, parent);
    } else if (mode == modeDetail) {
      return getDetailView(position, v, parent);
    } else if (mode == modeIcon) {
      return getIconView(position, v, parent);
    } else {
      // Any other mode value falls back to the superclass row, built from the layout given to
      // super in the constructor.
      return super.getView(position, v, parent);
    }
  }
}
