/*
 * Shows help topics as swipeable pages, one HelpDetailFragment per title, starting at the page
 * index passed in the intent. onCreate reads that index, sets the layout, and then setupPager
 * loads the titles, styles the title bar and attaches HelpPagerAdapter. Of the
 * DetailPagingListener callbacks, only onItemClick acts. It reloads the titles, rebuilds the
 * adapter and marks the result as changed, so finish returns RESULT_OK to the caller. The inner
 * adapter reads the activity's pageTitles: its length gives the page count and its entries give
 * the tab labels.
 */
package com.sm3.sm3MobileDirectory.Help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.evsato.AppController;
import app.businessform.HelpDetailFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import text.TextFormatter;

import listener.DetailPagingListener;

public class HelpDetailPaging extends FragmentActivity  implements DetailPagingListener {
	private String[] pageTitles;

	private ViewPager pager;
	private HelpPagerAdapter pagerAdapter;
	
	private Typeface typeface;
	/**
	 * startPage stays 0 when the intent has no extras, so the pager then opens on the first page.
	 */
	private int startPage, languageId;
    /**
     * Set only by onItemClick; finish turns it into RESULT_OK for the caller.
     */
    private boolean resultChanged=false;

    
    private void readIntentExtras() {
    	Intent intent = this.getIntent();
    	Bundle extras = intent.getExtras();

    	if (extras != null) {
    		this.startPage = extras.getInt("HelpDetailPagingInfo");
    	}
    }
    
    
	private void setupPager() {
    	// The controller must exist before getLanguageIndex, setCurrentActivity and getLabels are
    	// called on it.
    	if (sm3MDNew.core == null) {
    		sm3MDNew.core = new AppController(this);
    		
    		sm3MDNew.core.initialize();
    	}

    	this.languageId = sm3MDNew.core.getLanguageIndex(this);
    	sm3MDNew.core.setCurrentActivity(this);

    	this.typeface = TextFormatter.getTypeface(this);
    	
    	// Must be loaded before the adapter is attached, since getCount and getPageTitle read this
    	// array.
    	this.pageTitles = sm3MDNew.core.getLabels(languageId, 7);
    	
    	this.setupTitle();
    	
    	this.pager = (ViewPager) findViewById(R.id.PagerHolderMainPagerView);

    	PagerTabStrip strip = (PagerTabStrip)findViewById(R.id.PagerHolderMainPageTapStrip);
    	strip.setTabIndicatorColor(getResources().getColor(R.color.PagingUnderlineColor));
    	
		this.pagerAdapter = new HelpPagerAdapter(this.getSupportFragmentManager());
		this.pager.setAdapter(this.pagerAdapter);
        // startPage was read in onCreate before this method runs; for example, a value of 2 opens
        // the third topic.
        this.pager.setCurrentItem(startPage);
	}
	

    private void setupTitle() {
    	TextView titleLabel = (TextView) findViewById(R.id.PagerHolderMainLblTitle);    	
    	titleLabel.setText(TextFormatter.format("About"));
    	titleLabel.setTypeface(this.typeface);
    	
    	TextView backLabel = (TextView)findViewById(R.id.PagerHolderMainLblBack);
    	backLabel.setTypeface(this.typeface);
    	findViewById(R.id.PagerHolderMainRlTitle).setBackgroundResource(R.drawable.main_about_gradient);

    	// The back-arrow area closes the screen through finish, so a pending RESULT_OK is kept.
    	findViewById(R.id.PagerHolderMainRlBackArrow_TitleHolder).setOnClickListener(v -> onBackClicked(v));

    }
    
    
    private void onBackClicked(View v) {
    	this.finish();
    }

    
    
	@Override
	public void onItemLongClick(View v, int position, int totalCount, int fromNewItem) {
		// do nothing for now
	}
    
    
	@Override
	public void onMenuAction(int forModuleId, int position, String[][] dataList) {
		// do nothing for now
	}
	
	@Override
	public void onListUpdated(int forModuleId, String[][] oldDataList,
			String[][] newDataList, boolean isFiltered) {
		// do nothing for now
		
	}
	
	@Override
	public void onItemClick(View scheduler, int forModuleId, int position) {
		// Titles are reloaded before the new adapter is built, so the page count follows the
		// current labels.
		this.pageTitles = sm3MDNew.core.getLabels(languageId, 7);
		
		this.pagerAdapter = new HelpPagerAdapter(this.getSupportFragmentManager());
		this.pager.setAdapter(this.pagerAdapter);
		// Positions past the end go to the last page; with 7 titles, a position of 9 selects index
		// 6.
		this.pager.setCurrentItem(position >= this.pageTitles.length ? this.pageTitles.length - 1 : position);
		
		this.resultChanged = true;
	}

	@Override
	public void finish() {
		if (this.resultChanged) {
			this.setResult(Activity.RESULT_OK);
		}
		
		super.finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the firebase analytics instance.
		FirebaseAnalytics mFirebaseAnalytics = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
		// set screen name.
		mFirebaseAnalytics.setCurrentScreen(HelpDetailPaging.this, getResources().getString(R.string.HelpDetailPagingScreenName), null);
		// Must run before setupPager, which hands startPage to setCurrentItem.
		this.readIntentExtras();
		
		// Android requires the no-title feature to be requested before setContentView adds
		// content.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.pager_holder_main);
    	this.setupPager();
	}


	@Override
    protected void onResume() {
    	super.onResume();
    	
    	if (sm3MDNew.core == null) {
    		sm3MDNew.core = new AppController(this);
    		
    		sm3MDNew.core.initialize();
    	}
    }
	
    /**
     * As an inner class, the adapter reads the activity's pageTitles and typeface directly.
     * FragmentStatePagerAdapter keeps fragments only for pages near the current one and saves the
     * state of the rest.
     */
    class HelpPagerAdapter extends FragmentStatePagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Each call makes a new fragment whose only argument is the page index, stored under
            // "HelpDetailFragInfo".
            fragment = new HelpDetailFragment();
            
            Bundle args = new Bundle();
            args.putInt("HelpDetailFragInfo", position);
            fragment.setArguments(args);

            return fragment;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
          return TextFormatter.format(pageTitles[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Before each page is created, every TextView child of the container's first child
            // gets the activity typeface; other children, or a first child that is not a
            // ViewGroup, are skipped.
            View v = container.getChildAt(0);

            // Apply the custom typeface to the tab strip's labels
            if (v instanceof ViewGroup) {
                ViewGroup tabGroup = (ViewGroup) v;
                int childCount = tabGroup.getChildCount();

                for (int i = 0; i < childCount; i++) {
                    View tabItem = tabGroup.getChildAt(i);
                    if (tabItem instanceof TextView) {
                        ((TextView) tabItem).setTypeface(typeface);
                    }
                }
            }

            // The superclass does the actual fragment creation or reuse, calling getItem when
            // needed.
            return super.instantiateItem(container, position);
        }
    }


	
}
