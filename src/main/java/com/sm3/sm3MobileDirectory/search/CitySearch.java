/*
 * Shows the businesses that match a searched text and opens the one tapped. onCreate reads every
 * business, ordered by name in the language, and keeps the rows core.filterRows returns for the
 * text. The adapter draws the list from the rows field. A tap fills the shared info object from
 * the row's sub-category, then opens the branch list when the row has a branch key and the detail
 * screen otherwise.
 */
package com.sm3.sm3MobileDirectory.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.evsato.AppController;
import com.sm3.MDNew.Category.Branch;
import com.sm3.MDNew.Category.BusinessDetailMain;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import text.TextFormatter;

/**
 * The directory's search (a city's and a category's): the businesses whose English or Myanmar search keys ([6], [7])
 * hold the text (IntentExtra_Arritem, as typed); a tap opens what a business list opens, the business's branches or
 * its detail.
 */
public class CitySearch extends Activity implements AdapterView.OnItemClickListener {
    private BusinessIntentExtraInfo info;
    private String[][] rows;
    private int language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the shared controller when none is set yet, since every later step reads
        // sm3MDNew.core.
        if (sm3MDNew.core == null) sm3MDNew.core = new AppController(this);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.listview_with_custom_title);
        language = sm3MDNew.core.getLanguageIndex(this);
        info = getIntent().getParcelableExtra(getString(R.string.IntentExtra_BusinessIntentInfo));
        // Without the extra, an empty info object is used.
        if (info == null) info = new BusinessIntentExtraInfo();
        String text = getIntent().getStringExtra(getString(R.string.IntentExtra_Arritem));
        TextView title = findViewById(R.id.ListviewWithCustomTitleLblTitle);
        title.setTypeface(sm3MDNew.core.typeface);
        title.setText(TextFormatter.format(text));
        findViewById(R.id.ListviewWithCustomTitleLblBackArrow).setOnClickListener(v -> finish());
        // The typed text goes through TextFormatter.toStorage and is lower-cased before filterRows
        // compares it.
        rows = sm3MDNew.core.filterRows(TextFormatter.toStorage(text).toLowerCase(),
                sm3MDNew.core.dataQuery.getBusinesses(language));
        // Null means nothing matched. An empty array keeps the adapter's count at zero while the
        // toast reports the empty result.
        if (rows == null) {
            rows = new String[0][];
            sm3MDNew.core.viewBuilder.showToast(this, getResources().getStringArray(R.array.search_result_no_data_found)[language],
                    0, false, -1, null, -1);
        }
        ListView list = findViewById(R.id.ListviewWithCustomTitleLstV);
        list.setAdapter(new ResultAdapter());
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] row = rows[position];
        // [12] is the sub-category id; a non-numeric value makes parseInt throw.
        int subcategory = Integer.parseInt(row[12]);
        info.setHeaders(sm3MDNew.core.dataQuery.getCategoryList(subcategory)[0]);
        info.setNotes(sm3MDNew.core.dataQuery.typeRow(subcategory));
        // info is one object reused by every tap, so its item list is reset here, before
        // setBranchData is called with this row.
        info.setAllItems(null);
        sm3MDNew.core.setBranchData(row, info);
        // A non-blank branch key [11] leads to Branch, which also gets Arritem false. It gets the
        // speed-dial flag when the phones column [14] is not blank.
        boolean branched = !row[11].trim().isEmpty();
        Intent intent = new Intent(this, branched ? Branch.class : BusinessDetailMain.class);
        intent.putExtra(getString(R.string.IntentExtra_BusinessIntentInfo), info);
        if (branched) {
            intent.putExtra(getString(R.string.IntentExtra_Arritem), false);
            intent.putExtra(getString(R.string.IntentExtra_IsShowSpeedDial), !row[14].trim().isEmpty());
        }
        startActivity(intent);
    }

    /** A found business: its name in the language over its address. */
    private class ResultAdapter extends BaseAdapter {
        /**
         * Rows alternate between the first two colours of the array by position % 2.
         */
        private final int[] colors = getResources().getIntArray(R.array.MainCategoryList);

        @Override
        public int getCount() {
            return rows.length;
        }

        @Override
        public Object getItem(int position) {
            return rows[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row view when the list gives one.
            if (view == null) view = getLayoutInflater().inflate(R.layout.row2, parent, false);
            String name = sm3MDNew.core.getLocalizedName(rows[position], language);
            // A blank name in the language falls back to [0].
            setLabel(view, R.id.r2_lbl1, name.trim().isEmpty() ? rows[position][0] : name);
            setLabel(view, R.id.r2_lbl2, rows[position][13]);
            view.setBackgroundColor(colors[position % 2]);
            return view;
        }

        private void setLabel(View row, int id, String text) {
            TextView label = row.findViewById(id);
            label.setTypeface(sm3MDNew.core.typeface);
            label.setText(TextFormatter.format(text));
        }
    }
}
