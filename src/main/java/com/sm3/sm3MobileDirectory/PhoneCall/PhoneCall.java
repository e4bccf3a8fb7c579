/*
 * Shows a themed list of useful-number categories with icons; tapping a row opens the paging
 * detail screen at that row's index. onCreate records the screen with analytics and drops the
 * title bar before setting the layout, then initViews builds everything. The static controller
 * sm3MDNew.core is created on demand in initViews and in onResume, because the code expects it may
 * be null. Row labels come from either the English array or the controller's label set 6,
 * depending on the language index and a global flag.
 */
package com.sm3.sm3MobileDirectory.PhoneCall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.evsato.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import theme.ThemeColors;

import app.adapter.RowAdapter;

import text.TextFormatter;

public class PhoneCall extends Activity implements AdapterView.OnItemClickListener
{
	private RowAdapter listAdapter;
	private ThemeColors colorScheme;
	
	private void initViews()
	{
		// The controller is static and may be null here; it must exist before its typeface,
		// language index and labels are read below.
		if (sm3MDNew.core == null)
		{
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		
		colorScheme = new ThemeColors();
		
		TextView lblBack = (TextView) findViewById(R.id.ListviewWithCustomTitleLblBackArrow);
		lblBack.setTypeface(sm3MDNew.core.typeface);
		
		TextView lblTitle = (TextView) findViewById(R.id.ListviewWithCustomTitleLblTitle);
		String[] title = getResources().getStringArray(R.array.UsefulNumbersLabel);
		// Only the first entry of the label array is used, as the screen title.
		lblTitle.setText(TextFormatter.format(title[0]));
		lblTitle.setTypeface(sm3MDNew.core.typeface);
		
		findViewById(R.id.ListviewWithCustomTitleRlTitleText).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Tapping the title area, which holds the back arrow, closes this screen.
				finish();
			}
		});
		
		findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundResource(R.drawable.main_useful_gradient);
		// The separator uses the second theme color, while the adapter stripes its rows with the
		// whole palette.
		findViewById(R.id.ListViewWithCustomTitleLlSeparator).setBackgroundColor(colorScheme.getColors()[1]);
		
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.ViewPagerWholeBgColor));
		
		int languageIndex = sm3MDNew.core.getLanguageIndex(this);
		String[] title_eng = getResources().getStringArray(R.array.useful_title_Eng);
		// Four icons in row order; the adapter pairs them with the label arrays by position.
		int[] icons = { R.drawable.main_trunk, R.drawable.main_idd, R.drawable.main_complain, R.drawable.main_weather };
		
		// English labels are displayed only when the language index is 0 and the flag is set.
		// Otherwise index 0 is mapped to 1 before label set 6 is fetched: for example, language 0
		// with the flag false loads the labels for index 1.
		if ((languageIndex == 0) && (sm3MDNew.flag == true))
			listAdapter = new RowAdapter(this, title_eng, title_eng, icons);
		else
		{
			if (languageIndex == 0)
				languageIndex = 1;
			
			String[] array = sm3MDNew.core.getLabels(languageIndex, 6);
			// title_eng is always the first array; only the displayed array differs between the
			// branches.
			listAdapter = new RowAdapter(this, title_eng, array, icons);
		}
		
		listAdapter.setStripeColors(colorScheme.getColors());
		ListView listView = (ListView) findViewById(R.id.ListviewWithCustomTitleLstV);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(Color.TRANSPARENT);
		
		LayoutAnimationController anim = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide);
		listView.setLayoutAnimation(anim);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		sm3DIRApplication application = (sm3DIRApplication) getApplication();
		FirebaseAnalytics firebaseAnalytics = application.getFirebaseAnalytics();
		firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.PhoneCallScreenName), null);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listview_with_custom_title);
		
		initViews();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (null != listAdapter)
			listAdapter.setSelectedPosition(position);
		
		Intent intent = new Intent(PhoneCall.this, PhoneCallDetailPaging.class);
		// The row position becomes the starting page of the detail pager, which reads it back
		// under the same key.
		intent.putExtra("PhoneCallDetailInfo", position);
		startActivity(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (sm3MDNew.core == null)
		{
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		
		// Clears the highlight set in onItemClick when the user comes back from the detail screen.
		if (null != listAdapter)
			listAdapter.clearSelection();
	}
}
