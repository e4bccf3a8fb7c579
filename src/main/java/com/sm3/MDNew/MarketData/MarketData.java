/*
 * Hosts a four-tab market pager whose pages are MarketFragment instances, starting on the tab
 * index passed in the launching intent. onCreate builds the pager, then either shows a one-time
 * tutorial overlay or goes straight to setting up the banner ad and loading data; dismissing the
 * tutorial starts the same data load. Loading shows a wait dialog and queues up to three
 * DataLoadTask jobs that load stored data or sync feeds in the background, recompute the per-tab
 * sponsor flags and replace pagerAdapter; each finished job rebuilds the pager. The sponsor flags,
 * the last ad error and the selected tab together decide whether the banner is visible.
 */
package com.sm3.MDNew.MarketData;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import app.evsato.AppController;
import app.evsato.FeedUpdater;
import app.market.MarketFragment;

import theme.ThemeColors;

import text.TextFormatter;

import analytics.AnalyticsKeys;

public class MarketData extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Index of the selected tab, taken from the intent extra and updated on page selection; it
	 * indexes tabAdFlags, so it must stay within 0..3.
	 */
	private int itemType;
	
	private View freeCallSponsorView;
	private AdView adView;
	private ViewPager viewPager;
	private MarketPagerAdapter pagerAdapter;
	
	private FirebaseAnalytics analytics;
	private Dialog waitDialog;
	/**
	 * Per-tab markers so each tab's view is logged to analytics at most once per activity
	 * instance.
	 */
	private boolean[] viewedTabs;
	private String category = "Market";
	
	private int regionIndex;
	private Typeface marketTypeface;
	/**
	 * Passed to each fragment as its list-item argument; background tasks set it just before
	 * building a new adapter, and getItem reads it when a fragment is created.
	 */
	private boolean listItemMode;
	
	private int tabCount = 4;
	/**
	 * tabAdFlags[i] true means tab i is sponsored, so the banner is hidden while that tab is
	 * selected.
	 */
	private boolean[] tabAdFlags = new boolean[tabCount];
	/**
	 * -1 means no ad load failure has been recorded; after a failure, tab changes no longer touch
	 * the banner's visibility.
	 */
	private int adErrorCode = -1;
	
	/**
	 * Runs on the DataLoadTask background thread before each new adapter is built. Tabs 0 to 2
	 * query keys "3" to "5" (for q = 1 the key is "" + (3 + 1) = "4"), while tab 3 queries "15",
	 * all at the current time.
	 */
	private void loadTabAdFlags() {
		long now = System.currentTimeMillis();
		for (int q = 0; q < tabCount; q++) {
			tabAdFlags[q] = sm3MDNew.controller.database.isSponsored(q == 3 ? "15" : "" + (3 + q), now, sm3MDNew.playDir);
		}
	}
	
	// **************************************** Overrides **********************************************
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the title back arrow finishes the activity; any other clicked view is ignored.
		if (id == R.id.PagerHolderMainRlBackArrow_TitleHolder) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pager_holder_main);
		
		analytics = ((sm3DIRApplication)getApplication()).getFirebaseAnalytics();
		
		// Extras are read before init so the pager can later be opened on the requested tab.
		readIntentExtras();
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recreates the shared controller when the static field is null, because the methods below
		// use it directly.
		if (sm3MDNew.controller == null) {
			sm3MDNew.controller = new AppController(this);
			sm3MDNew.controller.initialize();
		}
		if (analytics == null) {
			analytics = ((sm3DIRApplication)getApplication()).getFirebaseAnalytics();
		}
		// Reporting the screen here rather than in onCreate logs it each time the activity returns
		// to the foreground.
		analytics.setCurrentScreen(this, getResources().getString(R.string.MarketDataScreenName), null);
	}
	
	// *************************************** Main Methods ********************************************
	private void init() {
		if (sm3MDNew.controller == null) {
			sm3MDNew.controller = new AppController(this);
			sm3MDNew.controller.initialize();
		}
		// The language index picks entries from localized arrays such as the wait-dialog, tutorial
		// and tab labels, so it must be set before those are built.
		regionIndex = sm3MDNew.controller.getLanguageIndex(this);
		marketTypeface = sm3MDNew.controller.typeface;
		
		viewedTabs = new boolean[tabCount];
		
		findViewById(R.id.PagerHolderMainRlTitle).setVisibility(View.GONE);
		setUpPager();
		
		boolean cont = true;
		
		// The tutorial is shown until version 22 of tutorial 7 has been seen.
		if (sm3MDNew.controller.getIntSetting(7) != 22) {
			cont = false;
			showTutorial();
			freeCallSponsorView.setVisibility(View.VISIBLE);
		}
		
		// While the tutorial is up, neither ads nor data are loaded; dismissTutorial starts the
		// data load instead.
		if (!cont) return;
		
		setUpAds();
		loadData();
		
	}
	
	private void setUpAds() {
		adView = (AdView)findViewById(R.id.PagerHolderMainAdView);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int error) {
				super.onAdFailedToLoad(error);
				// Recording the error makes onPageSelected leave the banner as it is from then on.
				adErrorCode = error;
			}
			
			@Override
			public void onAdLoaded() {
				// A banner that arrives while a sponsored tab is selected stays hidden.
				if (!tabAdFlags[itemType]) {
					adView.setVisibility(View.VISIBLE);
				}
			}
		});
		adView.loadAd(sm3MDNew.controller.adRequest);
	}
	
	private void loadData() {
		// The dialog is dismissed by whichever task finishes first, not by the last one.
		showWaitDialog();
		
		// Task 0, which loads stored data, runs only when at least one of these tables already has
		// rows, so an empty database waits for the sync tasks instead.
		if (sm3MDNew.controller.database.countRows(AnalyticsKeys.EXCHANGE_RATE_TABLE) > 0 ||
				sm3MDNew.controller.database.countRows(AnalyticsKeys.INTERNATIONAL_RATE_TABLE) > 0 ||
				sm3MDNew.controller.database.countRows(AnalyticsKeys.GOLD_PRICE_TABLE) > 0 ||
				sm3MDNew.controller.database.countRows(AnalyticsKeys.FUEL_RATE_TABLE) > 0 ||
				sm3MDNew.controller.database.countRows(AnalyticsKeys.CURRENCY_TABLE) > 0 ||
				sm3MDNew.controller.database.countRows(AnalyticsKeys.GOLD_MARKET_TABLE) > 0 ||
				sm3MDNew.controller.database.countRows(AnalyticsKeys.MARKET_SUMMARY) > 0) {
			new DataLoadTask().execute(0);
		}
		// Tasks 1 and 2 always run. AsyncTask.execute queues them on the default serial executor,
		// so they run one after another in the order 0, 1, 2, and each completion rebuilds the
		// pager.
		new DataLoadTask().execute(1);
		new DataLoadTask().execute(2);
	}
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// getInt returns 0 for a missing key, so the first tab is the default.
			itemType = extras.getInt(getResources().getString(R.string.IntentExtra_ItemType));
		}
	}
	
	// ******************************** Loading Pager and Other Methods**********************************
	private void setUpPager() {
		viewPager = (ViewPager)findViewById(R.id.PagerHolderMainPagerView);
		PagerTabStrip tabStrip = (PagerTabStrip)findViewById(R.id.PagerHolderMainPageTapStrip);
		tabStrip.setTabIndicatorColor(Color.WHITE);
		tabStrip.setTextColor(Color.WHITE);
		tabStrip.setGravity(Gravity.CENTER_VERTICAL);
		ThemeColors themeColors = new ThemeColors();
		// Theme color 1 fills the tab strip, the same palette entry the market menu uses for its
		// separator.
		tabStrip.setBackgroundColor(themeColors.getColors()[1]);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
			@Override
			public void onPageSelected(int arg0) {
				itemType = arg0;
				trackItemView(itemType);
				// adView stays null when the tutorial path skipped setUpAds, so ad handling is
				// skipped then.
				if (adView == null) return;
				if (adErrorCode == -1) {
					// Only while no ad error is recorded: sponsored tabs hide the banner and other
					// tabs show it.
					if (tabAdFlags[arg0]) {
						adView.setVisibility(View.GONE);
					} else {
						if (adView.getVisibility() != View.VISIBLE) {
							adView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}
	
	private boolean consumeTouch(View view, MotionEvent motionEvent) {
		// Always consuming the touch keeps taps on the tutorial overlay from reaching the pager
		// beneath it.
		return true;
	}
	
	private void showTutorial() {
		// Reuses the sponsor overlay as a tutorial: its usual content is hidden and only the
		// centered two-label layer of the tutorial is shown.
		freeCallSponsorView = findViewById(R.id.PagerHolderMainFreeCallSponsorView);
		freeCallSponsorView.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));
		freeCallSponsorView.findViewById(R.id.FreeCallSponsorRlMain).setVisibility(View.GONE);
		View tutoView = freeCallSponsorView.findViewById(R.id.FreeCallSponsorTutorialView);
		tutoView.setVisibility(View.VISIBLE);
		tutoView.findViewById(R.id.TutorialLayerRlCenterLabels).setVisibility(View.VISIBLE);
		tutoView.findViewById(R.id.TutorialLayerRlOption).setVisibility(View.GONE);
		tutoView.findViewById(R.id.TutorialLayerRlLabels).setVisibility(View.GONE);
		
		TextView lbl1Icon = (TextView)tutoView.findViewById(R.id.TutorialLayerCenterLbl1Icon);
		lbl1Icon.setText(TextFormatter.format(getResources().getString(R.string.mdLblWebsiteIcon)));
		lbl1Icon.setTypeface(marketTypeface);
		
		TextView lbl1Text = (TextView)tutoView.findViewById(R.id.TutorialLayerCenterLbl1Text);
		// Tutorial texts are picked by regionIndex, so init must set it before this runs.
		lbl1Text.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoInternetNeedText)[regionIndex]));
		lbl1Text.setTypeface(marketTypeface);
		
		TextView lbl2Icon = (TextView)tutoView.findViewById(R.id.TutorialLayerCenterLbl2Icon);
		lbl2Icon.setText(TextFormatter.format(getResources().getString(R.string.mdLblPinIcon)));
		lbl2Icon.setTypeface(marketTypeface);
		
		TextView lbl2Text = (TextView)tutoView.findViewById(R.id.TutorialLayerCenterLbl2Text);
		lbl2Text.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoExchangePinText)[regionIndex]));
		lbl2Text.setTypeface(marketTypeface);
		
		TextView lblNext = (TextView)tutoView.findViewById(R.id.TutorialLayerLblNextIcon);
		lblNext.setText(TextFormatter.format(getResources().getString(R.string.lblTutoNext)));
		lblNext.setTextColor(getResources().getColor(R.color.SplashDotInactive));
		lblNext.setTypeface(marketTypeface);
		ThemeColors themeColors = new ThemeColors();
		int bgColor = themeColors.getColors()[0];
		lblNext.setBackground(sm3MDNew.controller.createBackground(this, 1, bgColor, 0, 0, 0, null));
		// The Next label is the only way out of the overlay, since the overlay itself swallows
		// touches.
		lblNext.setOnClickListener(MarketData.this::dismissTutorial);
	}
	
	private void dismissTutorial(View view) {
		freeCallSponsorView.setVisibility(View.GONE);
		// Storing 22 in setting 7 satisfies the check in init, so the tutorial is not shown again.
		sm3MDNew.controller.setIntSetting(7, 22);
		// Only data is loaded on this path; setUpAds is not called here.
		loadData();
	}
	
	private void trackItemView(int position) {
		// Returns early for out-of-range or already logged tabs, so swiping 0 → 1 → 0 logs Local
		// and International once each.
		if (position >= tabCount || viewedTabs[position]) return;
		viewedTabs[position] = true;
		
		String specific;
		switch(position) {
			case 0:
				specific = "Local";
				break;
			case 1:
				specific = "International";
				break;
			case 2:
				specific = "Gold";
				break;
			case 3:
				specific = "Fuel";
				break;
			default:
				specific = "Market Main";
				break;
		}
		// The tab is already marked viewed when analytics is null, so that view is never logged
		// later.
		if (analytics == null) return;
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, specific);
		analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}
	
	private void refreshPager() {
		if (viewPager == null || isFinishing()) {
			return;
		}
		// Detaching first drops the pager's current pages before the adapter built by the latest
		// task is attached.
		viewPager.setAdapter(null);
		viewPager.setAdapter(pagerAdapter);
		// Replacing the adapter resets the pager to page 0, so the selected or requested tab is
		// restored here.
		viewPager.setCurrentItem(itemType);
		trackItemView(itemType);
	}
	
	// *************************************** Wait Dialog **************************************
	private void showWaitDialog() {
		// The first call only creates the dialog through the controller; later calls show it again
		// if it is hidden.
		if (waitDialog == null) {
			waitDialog = sm3MDNew.controller.viewBuilder.createWaitDialog(MarketData.this, getResources().getStringArray(R.array.PleaseWaitLabels)[regionIndex]);
		} else if (!waitDialog.isShowing()) {
			waitDialog.show();
		}
	}
	
	private void hideWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}
	
	// ********************************* Data Loader Task ********************************************
	@SuppressWarnings("deprecation")
	private class DataLoadTask extends AsyncTask<Integer, Void, Void>
	{
		@Override
		protected Void doInBackground(Integer ... arg) {
			// The argument selects the job: 0 loads stored data, 1 runs the individual feed syncs,
			// 2 runs syncAll and switches fragments to list-item mode.
			int position = arg[0];
			if (position == 0) {
				sm3MDNew.controller.dataLoader.load(MarketData.this);
				loadTabAdFlags();
				listItemMode = false;
				// Every branch ends by replacing pagerAdapter, which onPostExecute installs
				// through refreshPager.
				pagerAdapter = new MarketPagerAdapter(getSupportFragmentManager());
			} else if (position == 1) {
				listItemMode = false;
				FeedUpdater feed = sm3MDNew.controller.feedUpdater;
				// The shared updating flag keeps a second sync from starting while one is running;
				// in that case only the flags and the adapter are rebuilt.
				if (feed.updating) {
					loadTabAdFlags();
					pagerAdapter = new MarketPagerAdapter(getSupportFragmentManager());
					return null;
				}
				
				// Sources sync first, then currencies and gold markets, then the rate and fuel
				// tables.
				feed.updating = true;
				feed.syncSources(MarketData.this);
				sm3MDNew.controller.feedUpdater.syncCurrencies(MarketData.this, true);
				sm3MDNew.controller.feedUpdater.syncGoldMarkets(MarketData.this);
				sm3MDNew.controller.feedUpdater.syncExchangeRates(MarketData.this);
				sm3MDNew.controller.feedUpdater.syncGoldPrices(MarketData.this);
				sm3MDNew.controller.feedUpdater.syncInternationalRates(MarketData.this);
				sm3MDNew.controller.feedUpdater.syncFuelTypes(MarketData.this, true);
				sm3MDNew.controller.feedUpdater.syncFuelRates(MarketData.this);
				// Clearing the flag after the last sync lets later runs sync again.
				sm3MDNew.controller.feedUpdater.updating = false;
				
				loadTabAdFlags();
				pagerAdapter = new MarketPagerAdapter(getSupportFragmentManager());
			} else if (position == 2) {
				sm3MDNew.controller.feedUpdater.syncAll(MarketData.this);
				loadTabAdFlags();
				listItemMode = true;
				pagerAdapter = new MarketPagerAdapter(getSupportFragmentManager());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg) {
			super.onPostExecute(arg);
			// Skips UI work once the activity is finishing, or destroyed; isDestroyed is only
			// consulted when the controller's canCheckDestroyed returns true.
			if (isFinishing()) {
				return;
			}
			if (sm3MDNew.controller.canCheckDestroyed()) {
				if (isDestroyed()) return;
			}
			refreshPager();
			hideWaitDialog();
		}
	}
	
	// ********************************* Pager Adapter ********************************************
	// Creates one market fragment per tab.
	private class MarketPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Tab titles; their count sets the number of pages.
		 */
		private String[] titles;
		private int padding;
		
		public MarketPagerAdapter(FragmentManager fm) {
			super(fm);
			titles = sm3MDNew.controller.getLabels(regionIndex, 4);
			padding = (int)getResources().getDimension(R.dimen.Padding10);
		}
		
		@Override
		public int getCount() {
			return titles.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return TextFormatter.format(titles[position]);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Applies padding and the market typeface to the tab strip's title views.
			View view = container.getChildAt(0);
			// The container's first child is treated as the tab strip holder, and each TextView in
			// it gets top padding and the market typeface every time a page is instantiated.
			if (view instanceof ViewGroup) {
				ViewGroup stripHolder = (ViewGroup)view;
				int count = stripHolder.getChildCount();
				for (int x = 0; x < count; x++) {
					if (stripHolder.getChildAt(x) instanceof TextView) {
						TextView tView = (TextView)stripHolder.getChildAt(x);
						tView.setPadding(0, padding, 0, 0);
						tView.setTypeface(marketTypeface);
					}
				}
			}
			
			return super.instantiateItem(container, position);
		}
		
		@Override
		public Fragment getItem(int i) {
			MarketFragment marketFragment = new MarketFragment();
			Bundle args = new Bundle();
			// Each fragment gets its tab index and the listItemMode value current at the moment it
			// is created.
			args.putInt(getResources().getString(R.string.IntentExtra_ItemType), i);
			args.putBoolean(getResources().getString(R.string.IntentExtra_ListItem), listItemMode);
			marketFragment.setArguments(args);
			return marketFragment;
		}
	}
}
