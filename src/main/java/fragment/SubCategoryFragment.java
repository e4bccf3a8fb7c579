package fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import listener.ResultListener;
import text.TextFormatter;

/**
 * A page of the around-me control bar: a main category's title over its sub-categories as a check list. Arguments:
 * IntentExtra_ArrCount rows IntentExtra_ItemPrefix+i, IntentExtra_Arritem which are ticked, IntentExtra_ListItem the
 * page, IntentExtra_ItemType the language. A tick or untick is told to the result listener with the box, whose tag
 * is its row and tag R.id.id_list_position the page.
 */
public class SubCategoryFragment extends Fragment {
    private ResultListener listener;
    private String title;
    private CheckBox[] boxes;

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Ticks the boxes as given. */
    public void setSelectedItems(boolean[] selected) {
        // This does nothing before the view exists. selected must have at least one entry per box.
        for (int i = 0; boxes != null && i < boxes.length; i++) boxes[i].setChecked(selected[i]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Resources res = getResources();
        int page = args.getInt(res.getString(R.string.IntentExtra_ListItem));
        int language = args.getInt(res.getString(R.string.IntentExtra_ItemType));
        boolean[] selected = args.getBooleanArray(res.getString(R.string.IntentExtra_Arritem));
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // The title must be set before the view is created; null shows an empty heading.
        list.addView(sm3MDNew.core.viewBuilder.createStyledTextView(requireContext(), title == null ? "" : title,
                R.style.MyTextStyleBlack));
        boxes = new CheckBox[args.getInt(res.getString(R.string.IntentExtra_ArrCount))];
        for (int i = 0; i < boxes.length; i++) {
            // Row i is the string array stored under IntentExtra_ItemPrefix + i; all
            // IntentExtra_ArrCount rows must be present.
            String[] row = args.getStringArray(res.getString(R.string.IntentExtra_ItemPrefix) + i);
            String name = sm3MDNew.core.getLocalizedName(row, language);
            View item = inflater.inflate(R.layout.row1chkbox1, list, false);
            TextView label = item.findViewById(R.id.Row1ChkBox1Lbl);
            label.setTypeface(sm3MDNew.core.typeface);
            // A blank localized name falls back to the row's first field.
            label.setText(TextFormatter.format(name.trim().isEmpty() ? row[0] : name));
            CheckBox box = boxes[i] = item.findViewById(R.id.Row1ChkBox1ChkBox);
            // The row index and page tags let one listener tell which box on which page changed.
            box.setTag(i);
            box.setTag(R.id.id_list_position, page);
            // A missing ticked array leaves every box unticked; when present it must cover every
            // row.
            box.setChecked(selected != null && selected[i]);
            box.setOnClickListener(v -> {
                // This reports the box itself with its state after the click; the second flag is
                // always false.
                if (listener != null) listener.onResult(v, ((CheckBox) v).isChecked(), false);
            });
            list.addView(item);
        }
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(list);
        return scroll;
    }
}
