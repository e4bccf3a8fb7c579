/*
 * Lists emergency services with an icon, an English title, a localized title and a phone number,
 * and lets the user dial a row or open its details. onCreate hides the window title before
 * setContentView, as Android requires, and then initViews builds the title bar, the three parallel
 * arrays in emergencyData and the RowAdapter. When the isContainHotEvent resource is true, an
 * extra first row leads to PandemicEmergencyCentre, and the remaining positions are shifted down
 * by one before EmergencyDetailPaging gets them. onResume clears the selection that a tap marks.
 */
package com.sm3.sm3MobileDirectory.Emergency;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.adapter.RowAdapter;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.hotEvent.PandemicEmergencyCentre;

import phone.CallState;

import theme.ThemeColors;

import text.TextFormatter;

import listener.ActionListener;

public class Emergency extends Activity implements AdapterView.OnItemClickListener {

	private ThemeColors themeColors;

	private RowAdapter adapter;

	private CallState phoneDialer;

	/**
	 * Three parallel arrays indexed by row: English titles, localized titles and phone numbers.
	 */
	private String[][] emergencyData;

	private void initViews() {
		themeColors = new ThemeColors();

		// Title
		TextView lblBackArrow = (TextView) this.findViewById(R.id.ListviewWithCustomTitleLblBackArrow);
		lblBackArrow.setTypeface(TextFormatter.getTypeface(this));
		
		TextView lblTitle = (TextView) this.findViewById(R.id.ListviewWithCustomTitleLblTitle);
		lblTitle.setText(TextFormatter.format(getResources().getStringArray(R.array.EmergencyLabel)[0]));
		lblTitle.setTypeface(TextFormatter.getTypeface(this));
		this.findViewById(R.id.ListviewWithCustomTitleRlTitleText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundResource(R.drawable.main_emergency_gradient);

		// LineSeparator
		this.findViewById(R.id.ListViewWithCustomTitleLlSeparator).setBackgroundColor(themeColors.getColors()[1]);
		
		// Background color
		this.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.ViewPagerWholeBgColor));

		// Created on demand because the language index and the labels below come from the shared
		// controller.
		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}

		phoneDialer = new CallState(this);
		
		int[] imageIds;
		// The hot-event icon is placed first, so with that resource set there are five icons
		// instead of four.
		if(getResources().getBoolean(R.bool.isContainHotEvent)) {
			imageIds = new int[] {R.drawable.main_convid19, R.drawable.main_police, R.drawable.main_fire, R.drawable.main_ambulance, R.drawable.main_highway};
		} else {
			imageIds = new int[] {R.drawable.main_police, R.drawable.main_fire, R.drawable.main_ambulance, R.drawable.main_highway};
		}

		int mm = sm3MDNew.core.getLanguageIndex(this);
		
		// Language index 0 is read as 1 when asking the controller for labels. When sm3MDNew.flag
		// is set, the English titles fill the second column too.
		emergencyData = new String[][] {
				getResources().getStringArray(R.array.emergency_title_eng),
				sm3MDNew.flag ? getResources().getStringArray(R.array.emergency_title_eng) : sm3MDNew.core.getLabels(mm == 0 ? 1 : mm, 2),
				getResources().getStringArray(R.array.emergency_ph)
		};

		// Only the two title arrays go into the label columns. The numbers are passed separately,
		// and the listener looks them up again by the row index j.
		adapter = new RowAdapter(this, new String[][]{emergencyData[0], emergencyData[1]}, imageIds, emergencyData[2], new ActionListener() {
			@Override
			public void onAction(int i, int j, int k) {
				// Action 4 dials the phone number of the row
				if(i == 4) {
					phoneDialer.call(emergencyData[2][j]);
				}
			}
		});
		adapter.setStripeColors(themeColors.getColors());

		ListView lstMembers = (ListView) findViewById(R.id.ListviewWithCustomTitleLstV);
		lstMembers.setAdapter(adapter);
		lstMembers.setOnItemClickListener(this);
		LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide);
		lstMembers.setLayoutAnimation(animationController);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtain the shared analytics instance.
		sm3DIRApplication application = (sm3DIRApplication) getApplication();
		FirebaseAnalytics aTracker = application.getFirebaseAnalytics();
		aTracker.setCurrentScreen(this, getResources().getString(R.string.EmergencyScreenName), null);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listview_with_custom_title);
		initViews();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(adapter != null) {
			adapter.setSelectedPosition(position);
		}
		Intent intent;
		// Example with the hot event present: position 0 opens the pandemic centre, while position
		// 3 is reduced to 2 and sent as the detail index, which matches the row order without the
		// extra first row.
		if(getResources().getBoolean(R.bool.isContainHotEvent) && position == 0) {
			intent = new Intent(this, PandemicEmergencyCentre.class);
			intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), emergencyData[0][position]);
		} else {
			if(getResources().getBoolean(R.bool.isContainHotEvent))	position -= 1;
			intent = new Intent(this, EmergencyDetailPaging.class);
			intent.putExtra("EmergencyDetailInfo", position);
		}
		startActivity(intent);
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}

		// Clears the highlight set in onItemClick, so no row shows as selected after returning
		// from a detail screen.
		if(adapter != null) {
			adapter.clearSelection();
		}
	}
}
