/*
 * Shows each group of localized names as one spinner row, using the entry for the app's current
 * language, and can add a footer row after the groups. The superclass gets only an array of empty
 * slots sized to the row count, so getCount is correct while both view methods read their text
 * from groups and footerText. Construction needs the shared sm3MDNew.core and creates it when it
 * is still null, because pickLocalized relies on it later.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import text.TextFormatter;

public class ChoiceSpinnerAdapter extends ArrayAdapter<String> {
  private Activity activity;
  private String[][] groups;
  private String footerText;
  private Typeface typeface;
  private int padding, languageIndex;
  
  public ChoiceSpinnerAdapter(Activity activity, String[][] groups, String footerText) {
    // With three groups and a footer, the backing array has four slots and the footer sits at
    // position 3.
    super(activity, android.R.layout.simple_spinner_item, new String[footerText != null ? groups.length + 1 : groups.length]);
    this.activity = activity;
    this.groups = groups;
    this.footerText = footerText;
    this.typeface = TextFormatter.getTypeface(activity);
    this.padding = (int) activity.getResources().getDimension(R.dimen.Padding5);
    if (sm3MDNew.core == null) { sm3MDNew.core = new AppController(activity); }
    // The language index is read once here, so the rows keep this language for the adapter's
    // lifetime.
    this.languageIndex = sm3MDNew.core.getLanguageIndex(activity);
  }

  private String pickLocalized(String[] values) {
    String selectedValue = sm3MDNew.core.getLocalizedName(values, languageIndex);
    // When the name for the current language is empty, the group's first entry is shown instead.
    if (selectedValue.isEmpty()) { selectedValue = values[0]; }
    return selectedValue;
  }
  
  @Override
  public View getDropDownView(int position, View rowView, ViewGroup parent) {
    // Styling is applied only when a row is inflated; a recycled row keeps its styling and only
    // its text is reset below.
    if (rowView == null) {
      rowView = LayoutInflater.from(activity).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
      TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
      textView.setTextAppearance(activity, R.style.MyTextStyleBlack);
      textView.setTypeface(typeface);
      // Here the whole row is padded, while the closed-spinner view pads only its text view.
      rowView.setPadding(padding, padding, padding, padding);
    }
    
    TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
    // the extra last row shows the footer text when one was given
    if (position == getCount() - 1 && footerText != null) {
      textView.setText(TextFormatter.format(footerText));
    }
    else { textView.setText(TextFormatter.format(pickLocalized(groups[position]))); }
    return rowView;
  }
  
  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
    if (rowView == null) {
      rowView = LayoutInflater.from(activity).inflate(android.R.layout.simple_spinner_item, parent, false);
      TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
      textView.setTextAppearance(activity, R.style.MyTextStyleBlack);
      textView.setTypeface(typeface);
      textView.setPadding(padding, padding, padding, padding);
    }
    
    TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
    // This is the same footer test as in the dropdown, so both views agree on which position is
    // the footer.
    if (position == getCount() - 1 && footerText != null) {
      textView.setText(TextFormatter.format(footerText));
    }
    else { textView.setText(TextFormatter.format(pickLocalized(groups[position]))); }
    return rowView;
  }
}
