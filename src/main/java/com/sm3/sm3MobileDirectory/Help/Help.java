/*
 * Shows a list of help topics, each an icon and a title, and opens the paged detail screen at the
 * tapped topic. onCreate sets the layout and calls setupViews, which styles the title bar and
 * fills the list through populateList. A tap highlights the row and starts HelpDetailPaging for a
 * result. When that screen ends with RESULT_OK, the list is rebuilt and this activity in turn
 * returns RESULT_OK from finish. The shared controller in sm3MDNew.core is created here whenever
 * it is null, before any label or typeface is read from it.
 */
package com.sm3.sm3MobileDirectory.Help;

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

import app.adapter.RowAdapter;
import app.evsato.AppController;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import theme.ThemeColors;

import text.TextFormatter;

public class Help extends Activity implements AdapterView.OnItemClickListener {
    private RowAdapter adapter;
    private boolean resultChanged;
    private int languageId;
    private ListView listView;
    private String[] pageTitles;
    private ThemeColors colors;
    
    private void setupViews() {
    	// The static controller may be null on entry, so it is built and initialized before
    	// getLanguageIndex and its typeface are read below.
    	if (sm3MDNew.core == null) {
    		sm3MDNew.core = new AppController(this);
    		
    		sm3MDNew.core.initialize();
    	}
    	
    	languageId = sm3MDNew.core.getLanguageIndex(this);
    	
    	this.colors = new ThemeColors();
 
    	((TextView)findViewById(R.id.ListviewWithCustomTitleLblBackArrow)).setTypeface(sm3MDNew.core.typeface);


    	TextView title = (TextView)findViewById(R.id.ListviewWithCustomTitleLblTitle);
    	
    	title.setText(TextFormatter.format(getResources().getStringArray(R.array.AboutLabel)[0]));
		
    	title.setTextAppearance(this, R.style.MyTextStyleBlack);
    	title.setShadowLayer(0, 0, 0, Color.WHITE);
    	title.setTypeface(sm3MDNew.core.typeface);

    	// Tapping the title text area closes the screen through the overridden finish, so any
    	// pending result is still set.
    	findViewById(R.id.ListviewWithCustomTitleRlTitleText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

    	findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundResource(R.drawable.main_about_gradient);
    	findViewById(R.id.ListViewWithCustomTitleLlSeparator).setBackgroundColor(this.colors.getColors()[1]);     	


		int colorBg = getResources().getColor(R.color.ViewPagerWholeBgColor);
    	getWindow().getDecorView().setBackgroundColor(colorBg);

    	this.listView =  (ListView)findViewById(R.id.ListviewWithCustomTitleLstV);
    	this.populateList();

    	this.listView.setOnItemClickListener(this);

    	//Set animation for the list
 
    	LayoutAnimationController mControllerSetting = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_bottom_to_top_slide);
    	this.listView.setLayoutAnimation(mControllerSetting);
    }
    
    private void populateList() {
    	// Titles come from the same getLabels call that HelpDetailPaging makes, so list row N and
    	// pager page N name the same topic.
    	this.pageTitles = sm3MDNew.core.getLabels(languageId, 7);
    	
    	int[] helpIcons = new int[] {
    		R.drawable.about_sm3_dir,
    		R.drawable.about_sm3,
    		R.drawable.about_sm3_apps,
    		R.drawable.about_contact_sm3,
    		R.drawable.about_version,
    		R.drawable.about_terms_conditions,
    		R.drawable.mainmenu_add_data_help,
    		R.drawable.setting
    	};
    	
    	
    	// Icons pair with titles by index, so icon i is shown beside title i.
    	this.adapter = new RowAdapter(this, helpIcons, pageTitles);
    	this.adapter.setStripeColors(this.colors.getColors());
    	
    	this.listView.setAdapter(adapter);
    }
    
    
    @Override
	public void finish() {
		// RESULT_OK is set only when a detail screen reported a change; otherwise the default
		// result goes back to the caller.
		if (this.resultChanged) {
			this.setResult(Activity.RESULT_OK);
		}
		
		super.finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// requestCode is not checked because this activity starts only one child for a result; on
		// RESULT_OK the titles are reloaded and the change is passed up through finish.
		if (resultCode == Activity.RESULT_OK) {
			this.populateList();
			this.resultChanged = true;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the firebase analytics instance.
		FirebaseAnalytics mFirebaseAnalytics = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
		// set screen name.
		mFirebaseAnalytics.setCurrentScreen(Help.this, getResources().getString(R.string.HelpScreenName), null);
		// Android requires the no-title feature to be requested before setContentView adds
		// content.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listview_with_custom_title);
		this.setupViews();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The highlight set here is cleared in onResume when the user comes back from the detail
        // screen.
        if(adapter != null){
            adapter.setSelectedPosition(position);
        }

		Intent intent = new Intent(this, HelpDetailPaging.class);
		// The row position becomes the pager's start page, so tapping the third row opens page
		// index 2.
		intent.putExtra("HelpDetailPagingInfo", position);

		startActivityForResult(intent, 0);
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// Recreates the controller if it is null by the time the activity resumes.
    	if (sm3MDNew.core == null) {
    		sm3MDNew.core = new AppController(this);
    		
    		sm3MDNew.core.initialize();
    	}


        if(adapter != null){
            adapter.clearSelection();
        }

    }

}
