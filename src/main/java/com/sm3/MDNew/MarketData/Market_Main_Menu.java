/*
 * Shows the market submenu as an animated list of four categories with local, international, gold
 * and fuel images under a custom title bar. onCreate styles the title and background, then
 * setUpList builds a RowAdapter whose subtitles depend on the language index and sm3MDNew.flag.
 * Tapping row i opens MarketData with i as the item-type extra, which MarketData uses as its
 * starting tab.
 */
package com.sm3.MDNew.MarketData;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.evsato.AppController;
import app.adapter.RowAdapter;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import theme.ThemeColors;

import text.TextFormatter;

/*
* This class provides Sub Menu under Market Tab.
*/
public class Market_Main_Menu extends Activity implements AdapterView.OnItemClickListener
{
	private ListView listView;

	// *********************************** Overrides ****************************************************
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseAnalytics analytics = ((sm3DIRApplication)getApplication()).getFirebaseAnalytics();
		// The screen view is reported on each creation, before the layout is set.
		analytics.setCurrentScreen(this, getResources().getString(R.string.Market_Main_MenuScreenName), null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listview_with_custom_title);
		((TextView)findViewById(R.id.ListviewWithCustomTitleLblBackArrow)).setTypeface(TextFormatter.getTypeface(this));

		TextView tView = (TextView)findViewById(R.id.ListviewWithCustomTitleLblTitle);
		tView.setText(TextFormatter.format(getResources().getStringArray(R.array.MarketLabel)[0]));
		Typeface typeface = TextFormatter.getTypeface(this);
		tView.setTypeface(typeface);

		// Tapping the title area closes the menu.
		findViewById(R.id.ListviewWithCustomTitleRlTitleText).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundResource(R.drawable.main_market_gradient);

		ThemeColors colors = new ThemeColors();
		// Theme color 1 colors the separator under the title.
		findViewById(R.id.ListViewWithCustomTitleLlSeparator).setBackgroundColor(colors.getColors()[1]);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.ViewPagerWholeBgColor));

		setUpList();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Intent intent = new Intent(Market_Main_Menu.this, MarketData.class);
		// The row position becomes MarketData's itemType; tapping the third row (i = 2) opens tab
		// 2, tracked there as Gold.
		intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), i);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recreates the shared controller when its static field is null.
		if (sm3MDNew.controller == null) {
			sm3MDNew.controller = new AppController(this);
			sm3MDNew.controller.initialize();
		}
	}

	// ******************************* Main Methods ****************************************************
	private void setUpList() {
		// onResume runs only after onCreate, so the controller is created here if needed before
		// the language index and labels are read.
		if (sm3MDNew.controller == null) {
			sm3MDNew.controller = new AppController(this);
			sm3MDNew.controller.initialize();
		}

		listView = (ListView)findViewById(R.id.ListviewWithCustomTitleLstV);
		listView.setOnItemClickListener(this);

		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide);
		listView.setLayoutAnimation(controller);

		int regionIndex = sm3MDNew.controller.getLanguageIndex(this);
		// Main labels are always the English headers; only the subtitles vary by language.
		String[] labels = getResources().getStringArray(R.array.MarketHeaders_Eng);
		// Images follow the row order, which matches MarketData's tab order: local, international,
		// gold, fuel.
		int[] imageIds = new int[4];
		imageIds[0] = R.drawable.market_local;
		imageIds[1] = R.drawable.market_inter;
		imageIds[2] = R.drawable.market_gold;
		imageIds[3] = R.drawable.market_fuel;

		RowAdapter listAdapter;

		// With language index 0 and sm3MDNew.flag set, subtitles repeat the English labels;
		// otherwise they come from getLabels with index 0 mapped to 1, so index 0 with the flag
		// clear fetches getLabels(1, 4).
		if (regionIndex == 0 && sm3MDNew.flag) {
			String[] subtitles = labels;
			listAdapter = new RowAdapter(this, labels, subtitles, imageIds);
		} else {
			String[] subtitles = sm3MDNew.controller.getLabels(regionIndex == 0 ? 1 : regionIndex, 4);
			listAdapter = new RowAdapter(this, labels, subtitles, imageIds);
		}

		ThemeColors colors = new ThemeColors();
		// Row stripes use the whole theme palette.
		listAdapter.setStripeColors(colors.getColors());

		listView.setAdapter(listAdapter);
	}
}
