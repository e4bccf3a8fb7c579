/*
 * Shows one category of entries, chosen by an integer fragment argument, as a list under an
 * advertise header, and hands a column of the tapped row to CallState.call. onCreate reads the
 * item type and shared settings from the global core, creating that core if it is missing.
 * onCreateView loads the full entry array once, builds the list and header and attaches an adapter
 * over the displayed array. search narrows the displayed array to rows whose normalized name
 * columns contain the query, and showAllItems restores the full array; both rebuild the adapter so
 * the list follows the current array.
 */
package app.category;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;
import com.sm3.myCom.ui.MyParallaxListView;

import phone.CallState;
import theme.ThemeColors;
import text.TextFormatter;

import java.util.Vector;

public class CategoryFragment extends Fragment implements OnItemClickListener {
	private int padding;
	/**
	 * allItems holds the loaded result and is never filtered, so every search runs against the
	 * complete set; items is what the adapter shows and starts as the same array.
	 */
	private String[][] allItems;
	private String[][] items;
	private View rootView;
	/**
	 * A value of 1 picks column 1 as the label text for type 0 and default rows, and it also
	 * indexes the no-data message array.
	 */
	private int languageIndex;
	private String noDataText;
	/**
	 * Stays 0 when the fragment has no arguments.
	 */
	private int itemType;
	private Typeface typeface;
	private CallState navigator;
	private MyParallaxListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The core must exist and be initialized before the typeface, data query and view builder
		// are read from it below and in onCreateView.
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(requireContext());
			sm3MDNew.core.initialize();
		}
		Bundle extra = getArguments();
		if (extra != null)
			itemType = extra.getInt(getResources().getString(
					R.string.IntentExtra_ItemType));

		typeface = sm3MDNew.core.typeface;

		navigator = new CallState(requireContext());
		padding = (int) getResources().getDimension(R.dimen.Padding10);
		noDataText = getResources().getString(R.string.searchDataDeli);
		languageIndex = sm3MDNew.core.getLanguageIndex(requireContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Item types outside 0 to 3 give null, which the adapter's getCount treats as an empty
		// list.
		allItems = loadItems(itemType);
		items = allItems;

		View root = requireActivity().getLayoutInflater().inflate(
				R.layout.dir_main_category, null);
		listView = (MyParallaxListView) root
				.findViewById(R.id.DIRMainCategoryLstV);
		configureListView(listView);

		// The slot argument is 10 plus the item type, so type 2 passes 12; the returned view
		// becomes the list header.
		rootView = sm3MDNew.core.viewBuilder.bindAdvertise(requireActivity(),
				rootView, 10 + itemType, true, getBackgroundRes(itemType));
		View headerImageView = rootView
				.findViewById(R.id.AdvertiseBannerView);
		// Margins are applied only when the header contains the body layout.
		if (rootView.findViewById(R.id.AdvertiseLlBodyMain) != null) {
			MyLinearLayout profileBodyMain = (MyLinearLayout) rootView
					.findViewById(R.id.AdvertiseLlBodyMain);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) profileBodyMain
					.getLayoutParams();
			lp.leftMargin = padding;
			lp.topMargin = padding;
			lp.rightMargin = padding;
			profileBodyMain.setLayoutParams(lp);
		}
		// The header is added while no adapter is attached, which ListView required on older
		// platform versions.
		listView.setAdapter(null);
		listView.addHeaderView(rootView);
		updateAdapter();
		listView.setParallaxView(headerImageView);

		rootView.setBackgroundColor(new ThemeColors().getBackgroundColor());

		// Only when the header's tag allows clicks does tapping it toggle the body layout between
		// visible and gone.
		if ((Boolean) rootView.getTag(R.id.id_isAllow_click))
			rootView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.findViewById(R.id.AdvertiseLlBodyMain) == null)
						return;
					View profileBodyMain = (MyLinearLayout) v
							.findViewById(R.id.AdvertiseLlBodyMain);
					if (profileBodyMain == null)
						return;
					if (profileBodyMain.getVisibility() == View.GONE)
						profileBodyMain.setVisibility(View.VISIBLE);
					else
						profileBodyMain.setVisibility(View.GONE);
				}
			});
		root.findViewById(R.id.DIRMainCategoryLblSearch)
				.setVisibility(View.GONE);
		return root;
	}

	/**
	 * Types 0 and 2 share one background, 1 and 3 share another, and any other value gets the
	 * default.
	 */
	private int getBackgroundRes(int itemType) {
		switch (itemType) {
		case 0:
			return R.drawable.cb_ad_fd_10_12;
		case 2:
			return R.drawable.cb_ad_fd_10_12;
		case 1:
			return R.drawable.cb_ad_fd_11_13;
		case 3:
			return R.drawable.cb_ad_fd_11_13;
		}
		return R.drawable.cb_0;
	}

	/**
	 * Only type 0 passes a flag, true when languageIndex is 1; types 1 to 3 always pass false.
	 */
	private String[][] loadItems(int itemType) {
		String[][] values = null;
		switch (itemType) {
		case 0:
			values = sm3MDNew.core.dataQuery.getUsefulNumbers(0, languageIndex == 1);
			break;
		case 1:
			values = sm3MDNew.core.dataQuery.getUsefulNumbers(1, false);
			break;
		case 2:
			values = sm3MDNew.core.dataQuery.getUsefulNumbers(2, false);
			break;
		case 3:
			values = sm3MDNew.core.dataQuery.getUsefulNumbers(3, false);
			break;
		}
		return values;
	}

	@Override
	public void onItemClick(AdapterView<?> viewGroup, View view, int position,
			long row) {
		// List positions count header rows, so with one header position 3 maps to item 2, and a
		// tap on the header itself returns without calling.
		int hederViewNo = listView.getHeaderViewsCount();
		if (hederViewNo > 0)
			if (position >= hederViewNo)
				position = position - hederViewNo;
			else
				return;
		navigator.call(getItemText(position));
	}

	/**
	 * Type 1 rows take column 1 and every other type takes column 2, matching the second part of
	 * the label built for types 0 and 1.
	 */
	private String getItemText(int position) {
		if (itemType == 1)
			return items[position][1];
		else
			return items[position][2];
	}

	private class CategoryAdapter extends BaseAdapter {
		/**
		 * Copied once from the fragment when the adapter is built.
		 */
		private int padding;

		public CategoryAdapter() {
			padding = CategoryFragment.this.padding;
		}

		private View bindView(int position, View view, ViewGroup parent) {
			String itemName = "";
			// Styling is set only on fresh inflation because recycled rows keep it; the label text
			// is set on every bind below.
			if (view == null) {
				view = requireActivity().getLayoutInflater().inflate(R.layout.row1, parent,
						false);
				View tv = view.findViewById(R.id.r1RlTextViewHolder);
				tv.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
				TextView label = (TextView) view.findViewById(R.id.r1_Lbl);
				label.setTextAppearance(requireContext(), R.style.MyTextStyleBlack);
				label.setShadowLayer(0, 0, 0, Color.WHITE);
				label.setTypeface(typeface);
			}
			switch (itemType) {
			case 0:
				if (languageIndex == 1)
					itemName = items[position][1] + " - "
							+ TextFormatter.localize(items[position][2]);
				else
					itemName = items[position][0] + " - " + items[position][2];
				((TextView) view.findViewById(R.id.r1_Lbl)).setText(TextFormatter
						.format(itemName));
				break;
			case 1:
				itemName = items[position][0] + " - " + items[position][1];
				((TextView) view.findViewById(R.id.r1_Lbl)).setText(TextFormatter
						.format(itemName));
				break;
			default:
				// Default rows show only a name, choosing the column by languageIndex.
				if (languageIndex == 1) {
					itemName = items[position][1];
				} else {
					itemName = items[position][0];
				}
				// Fall back to the other language when this one is blank
				if (itemName.trim().length() < 1) {
					if (languageIndex == 1)
						itemName = items[position][0];
					else
						itemName = items[position][1];
				}
				((TextView) view.findViewById(R.id.r1_Lbl)).setText(TextFormatter
						.format(itemName));
				break;
			}

			// Only the last row gets bottom padding, so with 5 items position 4 ends the list with
			// a gap.
			if (position >= getCount() - 1)
				view.setPadding(padding, 0, padding, padding);
			else
				view.setPadding(padding, 0, padding, 0);
			return view;
		}

		@Override
		public int getCount() {
			return items != null ? items.length : 0;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView, parent);
		}
	}

	private void updateAdapter() {

		CategoryFragment.CategoryAdapter adapter = new CategoryFragment.CategoryAdapter();
		listView.setAdapter(adapter);
	}

	private void configureListView(ListView listView) {
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listView.setDividerHeight(padding);
		listView.setOnItemClickListener(this);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(requireContext(),
				R.anim.layout_bottom_to_top_slide);
		listView.setLayoutAnimation(animation);
	}

	/**
	 * The query is normalized the same way as each row column so the contains test compares like
	 * with like.
	 */
	public void search(String formated) {
		int itemCount = allItems != null ? allItems.length : 0;
		formated = sm3MDNew.core.normalizeText(formated, true);
		// A one-character query equal to noDataText shows the no-data toast and leaves the current
		// list as it is.
		if (formated.length() == 1 && formated.equals(noDataText)) {
			final String msg = getResources().getStringArray(
					R.array.search_result_no_data_found)[languageIndex];
			sm3MDNew.core.viewBuilder.showToast(requireContext(), msg, Toast.LENGTH_SHORT,
					false, R.drawable.transparent_rounded_rectangle_option_dialog, null,
					-1);
			return;
		}

		Vector<String[]> results = new Vector<String[]>();
		for (int i = 0; i < itemCount; i++) {
			// Type 1 matches on column 0 only; other types try column 0, then column 1, and
			// continue after the first hit so a row is added once.
			if (itemType == 1) {
				if (sm3MDNew.core.normalizeText(allItems[i][0], true).contains(formated)) {
					results.add(allItems[i]);
					continue;
				}
			} else {
				if (sm3MDNew.core.normalizeText(allItems[i][0], true).contains(formated)) {
					results.add(allItems[i]);
					continue;
				}
				if (sm3MDNew.core.normalizeText(allItems[i][1], true)
						.contains(formated)) {
					results.add(allItems[i]);
					continue;
				}
			}
		}
		itemCount = results.size();
		// With no matches the adapter is removed, so the list shows nothing, while items keeps the
		// previous selection.
		if (itemCount < 1) {
			final String msg = getResources().getStringArray(
					R.array.search_result_no_data_found)[languageIndex];
			sm3MDNew.core.viewBuilder.showToast(requireContext(), msg, Toast.LENGTH_SHORT,
					false, R.drawable.transparent_rounded_rectangle_option_dialog, null,
					-1);
			listView.setAdapter(null);
			return;
		}
		// Matches go into a new array, so allItems stays complete for the next search or for
		// showAllItems.
		items = new String[itemCount][];
		results.copyInto(items);
		updateAdapter();
	}

	/**
	 * Puts back the full array and a fresh adapter, undoing any earlier search.
	 */
	public void showAllItems() {
		items = allItems;
		updateAdapter();
	}
}
