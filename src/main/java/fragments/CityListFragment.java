package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import listener.DetailPagingListener;
import text.TextFormatter;

/**
 * A page of OtherCitiesMain: cities ([0] English, [1] Myanmar name, [8] code), all of them with the recent ones marked,
 * or the recent ones; a search filter on the names. A tap tells the screen to open the city (16), then that it was
 * chosen (4), by its index in the rows.
 */
public class CityListFragment extends Fragment {
    /**
     * rows holds all the cities. shown is what the list shows, either rows or a filtered subset,
     * and setItems keeps it unless reset is set.
     */
    private String[][] rows, shown;
    private ArrayList<String> recent;
    private ListView list;

    public CityListFragment() {
    }

    /**
     * Both start as the same array, so before any filter a tapped position maps to the same index
     * in rows.
     */
    public CityListFragment(String[][] rows, ArrayList<String> recent) {
        this.rows = shown = rows;
        this.recent = recent;
    }

    /** Marks (when mark) the cities whose codes are listed: the recent ones; reset clears the filter. */
    public void setItems(ArrayList<String> recent, boolean mark, boolean reset) {
        // Without mark no city is highlighted.
        this.recent = mark ? recent : null;
        show(reset ? rows : shown);
    }

    /** Lists the rows (marking the recent ones when mark); reset clears the filter. */
    public void setItems(String[][] rows, boolean mark, boolean reset) {
        // With mark, the recent list already held keeps marking the new rows.
        if (!mark) recent = null;
        this.rows = rows;
        show(reset ? rows : shown);
    }

    /** Shows the cities whose name holds the text (lower-cased; Myanmar in the stored form). */
    public void filter(String text) {
        ArrayList<String[]> found = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length; i++) {
            // The English name is lower-cased but text is matched as given, so text must already
            // be lower case. The Myanmar name is compared unchanged.
            if (rows[i][0].toLowerCase(Locale.US).contains(text) || rows[i][1].contains(text)) found.add(rows[i]);
        }
        // An empty result is still shown after the toast, which empties the list.
        if (found.isEmpty()) Toast.makeText(requireContext(), TextFormatter.format(sm3MDNew.core.emptyLabel(
                sm3MDNew.core.getLanguageIndex(requireContext()))), Toast.LENGTH_SHORT).show();
        show(found.toArray(new String[0][]));
    }

    public void clearFilter() {
        show(rows);
    }

    private void show(String[][] items) {
        shown = items;
        // Before onCreateView only shown is kept; the adapter is built once the list exists.
        if (list == null) return;
        int language = sm3MDNew.core.getLanguageIndex(requireContext());
        list.setAdapter(new ArrayAdapter<String[]>(requireContext(), R.layout.row2, items == null ? new String[0][]
                : items) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.row2, parent, false);
                String[] row = getItem(position);
                sm3MDNew.core.viewBuilder.setLabelPair(v.findViewById(R.id.r2_lbl1), v.findViewById(R.id.r2_lbl2), row, language);
                ((TextView) v.findViewById(R.id.r2_lbl1)).setTypeface(sm3MDNew.core.typeface);
                ((TextView) v.findViewById(R.id.r2_lbl2)).setTypeface(sm3MDNew.core.typeface);
                // A row is highlighted when its code at [8] is in the recent list.
                v.setBackgroundColor(getResources().getColor(recent != null && recent.contains(row[8])
                        ? R.color.listOnClickColor : R.color.MainCategoryListLight));
                return v;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(requireContext());
        list.setOnItemClickListener((parent, view, position, id) -> {
            // indexOf compares String[] by identity, so this finds the tapped row's index in the
            // full rows, not its position in the filtered list.
            int index = Arrays.asList(rows).indexOf(shown[position]);
            DetailPagingListener screen = (DetailPagingListener) requireActivity();
            // Open (16) is always sent before chosen (4). The hosting activity must implement
            // DetailPagingListener.
            screen.onItemClick(view, 16, index);
            screen.onItemClick(view, 4, index);
        });
        show(shown);
        return list;
    }
}
