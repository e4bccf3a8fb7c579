/*
 * Shows one business or branch as a single-row list under a two-label header, using the
 * BusinessIntentExtraInfo parcel passed in the launching Intent. onCreate reads the parcel first.
 * It then inflates the layout, hides the search bar and calls setupList, which needs the parcel
 * for both the header and the adapter. Whether getAllItems() is null decides what the row shows:
 * either a branch row taken from allItems, or element 13 of the phones array with the name hidden.
 */
package com.sm3.MDNew.Township;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.evsato.AppController;

import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import text.TextFormatter;

public class BusinessDetail_GetLatlng extends Activity {
	private BusinessIntentExtraInfo intentInfo;
	/**
	 * True when the parcel carries an allItems array; it is set once in readIntentInfo and read on
	 * every getView call.
	 */
	private boolean hasBranches;
	private int regionId;
	private Typeface typeface;
	private ListView list;

	/**
	 * Adapter that always reports exactly one row, whose text depends on hasBranches.
	 */
	private class BranchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// The hidden phone label, fonts, unlimited address lines and padding are set only when
			// a row is first inflated; a recycled row keeps them, so only the text is refreshed on
			// each call.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.branch_item, parent,
						false);
				row.findViewById(R.id.BranchItemLblPhone)
						.setVisibility(View.GONE);

				TextView vw = (TextView) row
						.findViewById(R.id.BranchItemLblName);
				vw.setSingleLine(false);
				vw.setTypeface(typeface);

				vw = (TextView) row.findViewById(R.id.BranchItemLblAddress);
				vw.setTypeface(typeface);
				vw.setMaxLines(Integer.MAX_VALUE);

				int padding = (int) getResources()
						.getDimension(R.dimen.Padding10);
				row.setPadding(padding, 0, padding, padding);
			}

			TextView lblName = (TextView) row
					.findViewById(R.id.BranchItemLblName);
			TextView lblAddress = (TextView) row
					.findViewById(R.id.BranchItemLblAddress);

			if (hasBranches) {
				// The branch is the first element of the first group in allItems, which is the
				// shape GroupBusiness builds as {{branch}, null}.
				String[] branch = intentInfo.getAllItems()[0][0];

				lblName.setVisibility(View.VISIBLE);
				lblName.setText(TextFormatter.format(sm3MDNew.core.dataQuery.getDisplayName(
						null, branch, 2, regionId)));
				lblAddress.setText(TextFormatter.format(branch[13]));
			} else {
				lblName.setVisibility(View.GONE);
				// Without branches, element 13 of the phones array fills the address label.
				lblAddress.setText(TextFormatter.format(intentInfo.getPhones()[13]));
			}

			return row;
		}
	}

	/**
	 * Inflates row2 with its right label hidden and fills the two left labels from headings[0] and
	 * headings[1], so headings needs at least two elements. Because it is inflated with a null
	 * parent, it takes no layout params from the list.
	 */
	private View buildHeaderRow(String[] headings) {
		View header = getLayoutInflater().inflate(R.layout.row2, null);
		header.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
		TextView lbl1 = (TextView) header.findViewById(R.id.r2_lbl1);
		TextView lbl2 = (TextView) header.findViewById(R.id.r2_lbl2);
		lbl1.setTextAppearance(this, R.style.MyTextStyleBlack);
		lbl2.setTextAppearance(this, R.style.MyTextStyleBlack);
		lbl1.setTypeface(typeface);
		lbl2.setTypeface(typeface);
		lbl1.setText(TextFormatter.format(headings[0]));
		lbl2.setText(TextFormatter.format(headings[1]));
		return header;
	}

	private void setupList() {
		// The shared AppController is created here if this activity starts without one, since
		// typeface, language index and dataQuery are all read from it.
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
		}
		typeface = sm3MDNew.core.typeface;
		regionId = sm3MDNew.core.getLanguageIndex(this);

		list = (ListView) findViewById(R.id.ListWithSearchLstV);

		// The header is added before setAdapter, because older Android versions reject
		// addHeaderView once an adapter is set; the header takes list position 0.
		list.addHeaderView(buildHeaderRow(intentInfo.getPhones()));

		list.setAdapter(new BranchAdapter());
	}

	private void readIntentInfo() {
		Resources res = getResources();
		Intent intent = getIntent();
		intentInfo = intent
				.getParcelableExtra(res
						.getString(R.string.IntentExtra_BusinessIntentInfo));
		hasBranches = intentInfo.getAllItems() != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntentInfo();

		setContentView(R.layout.list_with_serarch);
		findViewById(R.id.BusinessListRlSearchBar).setVisibility(
				View.GONE);
		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.MainCategoryListDark));

		setupList();
	}
}
