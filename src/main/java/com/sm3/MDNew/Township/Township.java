/*
 * Walks a township directory as a state machine inside one list. The levels are the townships of a
 * city, then the roads and buildings of the chosen township, then the businesses on a road or in a
 * building, and finally either a branch list or a business detail screen. Each tap stores the
 * chosen row in a field of the shared BusinessIntentExtraInfo parcel and starts a TownshipLoadTask
 * for the next state. That task reads the id from the last element of the row, queries dataQuery
 * in the background and switches the list in onProgressUpdate. The back key steps mode back one
 * level using rows already loaded.
 */
package com.sm3.MDNew.Township;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.evsato.AppController;

import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import text.TextFormatter;

public class Township extends Activity implements AdapterView.OnItemClickListener {

	private BusinessIntentExtraInfo intentInfo;

	private Typeface typeface;
	private Dialog progressDialog;
	private Dialog exitDialog;
	private int labelIndex;
	private int[] bgColors;
	/**
	 * Alternating row colours: bgColors serves townships, roads and businesses, and freeBgColors
	 * serves building rows.
	 */
	private int[] freeBgColors;

	private String[][] categoryRows;
	private String[][] roadRows;
	private String[][] buildingRows;

	/**
	 * Businesses for the chosen road or building. Both business states share this field, so
	 * loading one replaces the other. It is null when the needed id is absent or the query returns
	 * null, and onProgressUpdate reports that as no business.
	 */
	private String[][] listRows;

	/**
	 * Set from the road and building queries; each is zero when its query returns null.
	 */
	private int roadCount;
	private int buildingCount;

	private ListView menuList;

	/**
	 * mode changes only through showMode, which is only ever called with categories, roads or one
	 * of the two business states. stateDetail serves as a task code and request code, and
	 * stateUnused only as a request code.
	 */
	private int mode;
	private final int stateCategories = 1;
	private final int stateRoads = 2;
	private final int stateBusinessA = 3;
	private final int stateBusinessB = 4;
	private final int stateUnused = 5;
	private final int stateDetail = 6;

	private TextView titleView;

	private class TownshipAdapter extends BaseAdapter {

		/**
		 * Each adapter is fixed to the mode it was built with, so showMode sets a new adapter on
		 * every change of state.
		 */
		private int mode;

		public TownshipAdapter(int mode) {
			this.mode = mode;
		}

		@Override
		public int getCount() {
			switch (mode) {
			case stateBusinessA:
			case stateBusinessB:
				return listRows != null ? listRows.length : 0;
			case stateCategories:
				return categoryRows.length;
			case stateRoads:
				// Roads and buildings share one list, with roads first and buildings after them.
				return roadCount + buildingCount;
			}

			return 0;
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
			// Font and text style are applied only on first inflation; recycled rows keep them, so
			// only text and background change per call.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.row2, parent, false);
				row.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
				TextView lbl1 = (TextView) row.findViewById(R.id.r2_lbl1);
				TextView lbl2 = (TextView) row.findViewById(R.id.r2_lbl2);
				lbl1.setTextAppearance(Township.this, R.style.MyTextStyleBlack);
				lbl2.setTextAppearance(Township.this, R.style.MyTextStyleBlack);
				lbl1.setTypeface(typeface);
				lbl2.setTypeface(typeface);
			}

			TextView lbl1 = (TextView) row.findViewById(R.id.r2_lbl1);
			TextView lbl2 = (TextView) row.findViewById(R.id.r2_lbl2);

			switch (mode) {
			case stateCategories:
				lbl1.setText(TextFormatter.format(categoryRows[position][0]));
				lbl2.setText(TextFormatter.format(categoryRows[position][1]));
				row.setBackgroundColor(bgColors[position % 2]);
				break;
			case stateRoads:
				// Example: roadCount 3 and buildingCount 2 give positions 0-2 from roadRows and
				// 3-4 from buildingRows[position - 3]. Position 4 therefore shows buildingRows[1]
				// on freeBgColors[0].
				if (roadCount > 0 && position < roadCount) {
					lbl1.setText(TextFormatter.format(roadRows[position][0]));
					lbl2.setText(TextFormatter.format(roadRows[position][1]));
				} else {
					lbl1.setText(TextFormatter.format(buildingRows[position
							- roadCount][0]));
					lbl2.setText(TextFormatter.format(buildingRows[position
							- roadCount][1]));
				}

				if (roadCount > 0 && position < roadCount) {
					row.setBackgroundColor(bgColors[position % 2]);
				} else {
					row.setBackgroundColor(freeBgColors[position % 2]);
				}

				break;
			case stateBusinessA:
			case stateBusinessB:
				lbl1.setText(TextFormatter.format(listRows[position][0]));
				lbl2.setText(TextFormatter.format(listRows[position][1]));
				row.setBackgroundColor(bgColors[position % 2]);
				break;
			}

			return row;
		}

	}

	/**
	 * The first call only creates the dialog through createWaitDialog, with the PleaseWaitLabels
	 * entry for labelIndex; later calls show the existing dialog again if it is hidden.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this, getResources()
					.getStringArray(R.array.PleaseWaitLabels)[labelIndex]);
		} else if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The core, typeface and labelIndex must be in place before showTitle, which uses them, and
	 * before showProgress, which needs viewBuilder.
	 */
	private void loadData() {
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
		}
		typeface = sm3MDNew.core.typeface;
		labelIndex = sm3MDNew.core.getLanguageIndex(this);
		bgColors = getResources().getIntArray(R.array.MainCategoryList);
		freeBgColors = getResources().getIntArray(R.array.FreeBusinessList);
		showTitle();

		// binding lstv item click
		menuList = (ListView) findViewById(R.id.MainmenuLstV);
		menuList.setOnItemClickListener(this);

		showProgress();
		// Loading always starts at the township list for the city named in the parcel headers.
		new TownshipLoadTask().execute(stateCategories);
	}

	private void readIntentInfo() {
		Resources res = getResources();
		Intent intent = getIntent();
		intentInfo = intent
				.getParcelableExtra(res
						.getString(R.string.IntentExtra_BusinessIntentInfo));
	}

	private void showTitle() {
		findViewById(R.id.MainmenuRlTitle).setBackgroundResource(
				R.drawable.main_privileges_gradient);
		findViewById(R.id.MainmenuLblBackArrow).setVisibility(View.GONE);

		titleView = (TextView) findViewById(R.id.MainmenuLblTitle);
		titleView.setTypeface(typeface);
		// The title uses headers[0] for language index 0 and headers[1] for any other index.
		titleView.setText(TextFormatter.format(intentInfo.getHeaders()[labelIndex == 0 ? 0
				: 1]));
	}
	
	private void showMode(int mode) {
		this.mode = mode;
		menuList.setAdapter(new TownshipAdapter(mode));
	}

	private class TownshipLoadTask extends AsyncTask<Integer, Message, Message> {

		@Override
		protected Message doInBackground(Integer... params) {
			Message msg = new Message();

			String[] headers = intentInfo.getHeaders();
			// The city id is the last element of headers. Each later state reads its own id from
			// the last element of the row that onItemClick stored.
			int cityId = Integer.parseInt(headers[headers.length - 1]);
			int viewId = Integer.parseInt(headers[8]);

			switch (params[0]) {
			case stateCategories:
				categoryRows = sm3MDNew.core.dataQuery.getTownships(cityId);
				break;

			case stateRoads:
				String[] footers = intentInfo.getFooters();
				int categoryId = Integer.parseInt(footers[footers.length - 1]);
				// Both queries use the township id from the last element of footers, which holds
				// the tapped township row.
				roadRows = sm3MDNew.core.dataQuery.getRoads(categoryId, labelIndex);
				buildingRows = sm3MDNew.core.dataQuery.getBuildings(categoryId, labelIndex);
				roadCount = roadRows != null ? roadRows.length : 0;
				buildingCount = buildingRows != null ? buildingRows.length : 0;
				break;

			case stateBusinessA:
				String[] subTitles = intentInfo.getSubtitles();
				if (subTitles != null) {
					int roadId = Integer.parseInt(subTitles[subTitles.length
							- 1]);
					// subtitles holds the tapped road row. If none is stored, listRows is cleared
					// so the result shows as no business.
					listRows = sm3MDNew.core.dataQuery.getRoadBusinesses(roadId, labelIndex);
				} else {
					listRows = null;
				}

				break;

			case stateBusinessB:
				String[] images = intentInfo.getImages();
				if (images != null) {
					// images holds the tapped building row, whose last element is its id.
					int buildingId = Integer.parseInt(images[images.length - 1]);
					listRows = sm3MDNew.core.dataQuery.getBuildingBusinesses(buildingId, labelIndex);
				} else {
					listRows = null;
				}
				break;

			case stateDetail:
				String[] phones = intentInfo.getPhones();
				// phones is replaced with the row returned by resolveDetail for the tapped
				// business before the detail screen opens.
				phones = sm3MDNew.core.dataQuery.resolveDetail(phones, 0, false, labelIndex);

				intentInfo.setPhones(phones);
				break;

			}

			msg.what = params[0].intValue();

			// publishProgress delivers msg.what to onProgressUpdate on the UI thread, where the
			// list changes; onPostExecute only closes the wait dialog.
			publishProgress(msg);

			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			super.onPostExecute(msg);
			hideProgress();
		}

		@Override
		protected void onProgressUpdate(Message... values) {
			super.onProgressUpdate(values);

			switch (values[0].what) {
			case stateCategories:
				showMode(stateCategories);
				break;

			case stateRoads:
				// An empty township opens the message dialog and leaves mode and the list
				// unchanged.
				if (roadCount < 1 && buildingCount < 1) {
					showExitDialog("No Road or Building in "
							+ intentInfo.getHeaders()[0] + ".");
				} else {
					showMode(stateRoads);
				}
				break;

			case stateBusinessA:
			case stateBusinessB:
				if (listRows == null) {
					showExitDialog("No Business.");
				} else {
					showMode(values[0].what);
				}
				break;
				
			case stateDetail:
				Intent intent = new Intent(Township.this,
						BusinessDetail_GetLatlng.class);
				// allItems is cleared so BusinessDetail_GetLatlng treats this as a business
				// without branches and shows phones element 13 as the address.
				intentInfo.setAllItems(null);
				intent.putExtra(
						getResources().getString(
								R.string.IntentExtra_BusinessIntentInfo),
						intentInfo);
				startActivityForResult(intent, stateDetail);
				
				break;
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentInfo();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu);
		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.ViewPagerWholeBgColor));
		findViewById(R.id.MainmenuLblSearch).setVisibility(View.GONE);

		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {

		// Each case stores the tapped row in a different parcel field, and the next load task
		// reads its id from that field.
		switch (mode) {
		case stateCategories:
			intentInfo.setFooters(categoryRows[position]);
			showProgress();
			new TownshipLoadTask().execute(stateRoads);
			break;
		case stateRoads:
			if (roadCount > 0 && position < roadCount) {
				intentInfo.setSubtitles(roadRows[position]);
				showProgress();
				new TownshipLoadTask().execute(stateBusinessA);
			} else {
				// Building positions follow the roads, so roadCount is subtracted to index
				// buildingRows.
				intentInfo.setImages(buildingRows[position - roadCount]);
				showProgress();
				new TownshipLoadTask().execute(stateBusinessB);
			}
			break;

		case stateBusinessA:
		case stateBusinessB:
			intentInfo.setPhones(listRows[position]);
			// A non-blank element 11 holds the branch id list, so GroupBusiness lists the
			// branches; otherwise the detail is resolved here first through stateDetail.
			if(listRows[position][11].trim().length()>0){// branches
				Intent intent = new Intent(Township.this,
						GroupBusiness.class);
				intent.putExtra(
						getResources().getString(
								R.string.IntentExtra_BusinessIntentInfo),
						intentInfo);
				startActivityForResult(intent, stateUnused);
			}
			else{
				showProgress();
				new TownshipLoadTask().execute(stateDetail);
			}
			break;
		}
	}

	/**
	 * The dialog is built once and reused, and later calls only replace the message text. Its No
	 * button is hidden and OK only dismisses it, so mode and the list stay as they were.
	 */
	private void showExitDialog(String msg) {
		TextView title;
		if (exitDialog == null) {
			exitDialog = new ProgressDialog(this, R.style.CustomDialogTheme);
			exitDialog.show();

			exitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			exitDialog.setContentView(R.layout.exit_dialog);

			exitDialog.findViewById(R.id.ExitDialogBtnNo).setVisibility(
					View.GONE);

			Button btn = (Button) exitDialog.findViewById(R.id.ExitDialogBtnYes);
			btn.setText("OK");
			btn.setTypeface(typeface);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (exitDialog.isShowing()) {
						exitDialog.dismiss();
					}
				}
			});

			title = (TextView) exitDialog.findViewById(R.id.ExitDialogLblText);
			title.setTypeface(typeface);
		} else {
			title = (TextView) exitDialog.findViewById(R.id.ExitDialogLblText);
		}

		title.setText(TextFormatter.format(msg));

		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always consumes the key. From categories it finishes the activity; from roads
			// or businesses it redisplays the previous level from rows already in memory, without
			// reloading.
			switch (mode) {
			case stateCategories:
				finish();
				break;

			case stateRoads:
				showMode(stateCategories);
				break;

			case stateBusinessA:
			case stateBusinessB:
				showMode(stateRoads);
				break;
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
