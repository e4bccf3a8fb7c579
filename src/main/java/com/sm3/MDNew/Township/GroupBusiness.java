/*
 * Lists the branches of a grouped business and opens the detail screen for the tapped one. Element
 * 11 of the parcel's phones holds ids joined by AppController.LIST_SEPARATOR. GroupLoadTask splits
 * them and fetches each id's row through getArkDetails on a background thread. It then builds the
 * header and list through publishProgress and hides the wait dialog in onPostExecute. A tap copies
 * the chosen branch into the parcel's allItems and starts BusinessDetail_GetLatlng, which then
 * shows it as a branch.
 */
package com.sm3.MDNew.Township;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.evsato.AppController;

import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import text.TextFormatter;

public class GroupBusiness extends Activity implements AdapterView.OnItemClickListener {
	private BusinessIntentExtraInfo intentInfo;
	private int regionId;
	private Typeface typeface;
	private ListView list;

	private Dialog progressDialog;
	/**
	 * Codes passed to GroupLoadTask and echoed back in Message.what; only loadCode triggers the
	 * branch query.
	 */
	private final int loadCode = 1;
	private final int altCode = 2;

	/**
	 * One row per id from phones element 11, in split order. It stays null until the load task
	 * fills it, and the adapter's count treats null as empty.
	 */
	private String[][] branches;

	private class GroupBranchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return branches != null ? branches.length : 0;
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
			// Font, padding, multi-line name and hidden phone label are applied only on first
			// inflation; recycled rows keep them.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.branch_item, parent,
						false);
				row.findViewById(R.id.BranchItemLblPhone)
						.setVisibility(View.GONE);

				TextView vw = (TextView) row
						.findViewById(R.id.BranchItemLblName);
				vw.setTypeface(typeface);
				vw.setSingleLine(false);

				vw = (TextView) row.findViewById(R.id.BranchItemLblAddress);
				vw.setTypeface(typeface);

				int padding = (int) getResources()
						.getDimension(R.dimen.Padding10);
				row.setPadding(padding, 0, padding, padding);
			}

			TextView lblName = (TextView) row
					.findViewById(R.id.BranchItemLblName);
			TextView lblAddress = (TextView) row
					.findViewById(R.id.BranchItemLblAddress);

			// Row text comes from branches[position]: the name from getDisplayName and element 13
			// as the address.
			lblName.setText(TextFormatter.format(sm3MDNew.core.dataQuery.getDisplayName(
					null, branches[position], 2, 0)));
			lblAddress.setText(TextFormatter.format(branches[position][13]));

			return row;
		}

	}

	/**
	 * Core, typeface and language index must be set before showProgress, which uses the core's
	 * viewBuilder and picks the wait label by regionId.
	 */
	private void loadData() {
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
		}
		typeface = sm3MDNew.core.typeface;
		regionId = sm3MDNew.core.getLanguageIndex(this);

		showProgress();

		new GroupLoadTask().execute(loadCode);
	}

	private void readIntentInfo() {
		Resources res = getResources();
		Intent intent = getIntent();
		intentInfo = intent
				.getParcelableExtra(res
						.getString(R.string.IntentExtra_BusinessIntentInfo));
	}

	private class GroupLoadTask extends AsyncTask<Integer, Message, Message> {

		@Override
		protected Message doInBackground(Integer... params) {
			Message msg = new Message();

			// Example: if phones[11] holds the ids 12 and 40 joined by LIST_SEPARATOR, branches
			// gets two rows, from getArkDetails(12, …) and then getArkDetails(40, …). Each id must
			// parse as an integer.
			if (params[0] == loadCode) {
				String[] tableIds = sm3MDNew.core
						.split(
								intentInfo.getPhones()[11], AppController.LIST_SEPARATOR);
				branches = new String[tableIds.length][];
				for (int i = 0; i < tableIds.length; ++i) {
					branches[i] = sm3MDNew.core.dataQuery.getArkDetails(
							Integer.parseInt(tableIds[i]), false, regionId);
				}
			}

			msg.what = params[0].intValue();

			// publishProgress runs onProgressUpdate on the UI thread, where showList attaches the
			// adapter after branches is filled; onPostExecute then closes the wait dialog.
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

			showList();
		}
	}

	/**
	 * Builds the header from phones[0] and phones[1] and adds it before the adapter, so list
	 * position 0 is the header and branch rows start at position 1.
	 */
	private void showList() {
		list = (ListView) findViewById(R.id.ListWithSearchLstV);
		list.setOnItemClickListener(this);

		View header = getLayoutInflater().inflate(R.layout.row2, null);
		header.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
		TextView lbl1 = (TextView) header.findViewById(R.id.r2_lbl1);
		TextView lbl2 = (TextView) header.findViewById(R.id.r2_lbl2);
		lbl1.setTextAppearance(this, R.style.MyTextStyleBlack);
		lbl2.setTextAppearance(this, R.style.MyTextStyleBlack);
		lbl1.setTypeface(typeface);
		lbl2.setTypeface(typeface);
		lbl1.setText(TextFormatter.format(intentInfo.getPhones()[0]));
		lbl2.setText(TextFormatter.format(intentInfo.getPhones()[1]));

		list.addHeaderView(header);
		list.setAdapter(new GroupBranchAdapter());

	}

	/**
	 * The first call only creates the dialog through createWaitDialog, with the PleaseWaitLabels
	 * entry for regionId; later calls show the existing dialog again if it is hidden.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this, getResources()
					.getStringArray(R.array.PleaseWaitLabels)[regionId]);
		} else if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntentInfo();

		// requestWindowFeature has to come before setContentView, because Android refuses window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_with_serarch);
		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.MainCategoryListDark));
		findViewById(R.id.BusinessListRlSearchBar).setVisibility(
				View.GONE);

		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> view, View v, int position, long id) {
		// ListView positions include the header. For example, with one header, a tap at position 2
		// maps to branches[1], and a tap at 0 is ignored.
		final int headerCount = list.getHeaderViewsCount();
		if (headerCount > 0) {
			// header clicked event
			if (position < headerCount) {
				return;
			}
		}

		position -= headerCount;

		// allItems becomes {{branch}, null}, so the detail screen sees non-null allItems and reads
		// this branch from [0][0].
		intentInfo.setAllItems(new String[][][] { { branches[position] }, null });

		Intent intent = new Intent(this, BusinessDetail_GetLatlng.class);
		intent.putExtra(
				getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
				intentInfo);
		startActivity(intent);

	}
}
