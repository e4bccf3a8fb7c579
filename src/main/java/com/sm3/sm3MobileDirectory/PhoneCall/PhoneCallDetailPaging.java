/*
 * Hosts a swipeable pager of category fragments, one per label of set 6, with a search bar on the
 * first pages, a banner ad and per-page analytics. onCreate reads the starting page from the
 * intent. initData then builds the views, pager and ad, shows a wait dialog and starts two
 * background LoadTasks. Each task reloads data, recomputes which pages are sponsored, and swaps in
 * a fresh adapter on the UI thread. The banner is hidden on sponsored pages. Search state is held
 * in a mode field that the adapter reads in getItemPosition, so refreshing the pager is how a
 * filter reaches the fragments.
 */
package com.sm3.sm3MobileDirectory.PhoneCall;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.category.CategoryFragment;
import app.evsato.AppController;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import theme.ThemeColors;

import text.TextFormatter;

public class PhoneCallDetailPaging extends FragmentActivity
{
	/**
	 * Sent as item_category with each view_item analytics event.
	 */
	private String categoryName = "Useful Numbers";
	private Dialog progressDialog;
	private ViewPager pager;
	private DetailPagerAdapter pagerAdapter;
	private TextView searchIcon;
	private View searchBar;
	private EditText searchEdit;
	private InputMethodManager inputManager;
	private ThemeColors themeColors;
	private int currentPage;
	private int languageIndex;
	private String[] pageTitles;
	private int titlePadding;
	/**
	 * Per page, true when that page is sponsored as of the last load; sponsored pages hide the
	 * banner ad.
	 */
	private boolean[] pageAvailable;
	private int modeNormal = 1;
	private int modeFiltering = 2;
	/**
	 * Pages with index up to this value, here 0 and 1, show the search icon and are filtered by
	 * searches.
	 */
	private int maxSearchPage = 1;
	private int searchMode = modeNormal;
	private Typeface typeface;
	private AdView adView;
	/**
	 * A value of -1 means no ad load failure has been seen; after a failure, page changes stop
	 * toggling the banner.
	 */
	private int adErrorCode = -1;
	/**
	 * Marks pages whose view_item event was already sent, so each page is logged at most once per
	 * activity instance.
	 */
	private boolean[] loggedItems;
	private int pageCount;
	private FirebaseAnalytics analytics;
	
	/**
	 * Page i is checked under database key 10 + i, so page 0 uses "10" and page 3 uses "13". One
	 * timestamp is shared so that all pages are judged at the same instant. pageAvailable must
	 * already be sized to pageTitles.length.
	 */
	private void loadAvailability()
	{
		long timeStamp = System.currentTimeMillis();
		
		boolean playCareNode = sm3MDNew.playDir;
		
		for (int index = 0, count = pageTitles.length; index < count; index++)
			pageAvailable[index] = sm3MDNew.core.database.isSponsored("" + (10 + index), timeStamp, playCareNode);
	}
	
	private void initData()
	{
		if (sm3MDNew.core == null)
		{
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		
		languageIndex = sm3MDNew.core.getLanguageIndex(this);
		typeface = sm3MDNew.core.typeface;
		pageTitles = sm3MDNew.core.getLabels(languageIndex, 6);
		themeColors = new ThemeColors();

		// Initialize the InputMethodManager
		inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		titlePadding = (int)getResources().getDimension(R.dimen.Padding10);
		// Sized before initAds and the load tasks, because both index into it.
		pageAvailable = new boolean[pageTitles.length];
		initViews();
		initPager();
		initAds();
		// The first call only creates the dialog through the controller; later calls show it again
		// if it is hidden.
		showProgressDialog();
		// Two tasks are started with states 0 and 1. Both run the same load, and each one ends by
		// replacing the pager adapter.
		new LoadTask().execute(0);
		new LoadTask().execute(1);
	}
	
	private void initAds()
	{
		adView = findViewById(R.id.PagerHolderMainAdView);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int error)
			{
				super.onAdFailedToLoad(error);
				// Recording the code stops onPageSelected from changing the banner's visibility
				// afterwards.
				adErrorCode = error;
			}
			
			@Override
			public void onAdLoaded()
			{
				// Once the ad arrives, it is shown only if the page on screen is not sponsored.
				if (!pageAvailable[currentPage])
				{
					adView.setVisibility(View.VISIBLE);
				}
			}
		});
		adView.loadAd(sm3MDNew.core.adRequest);
	}
	
	private void readIntentExtras()
	{
		Bundle bundle = getIntent().getExtras();
		
		if (bundle != null)
		{
			// Read before setContentView and initViews because the search icon visibility and the
			// pager's first item depend on it; a missing key yields 0.
			currentPage = bundle.getInt("PhoneCallDetailInfo");
			System.gc();
		}
	}

	private void initViews()
	{
		findViewById(R.id.PagerHolderMainRlOption).setVisibility(View.VISIBLE);
		findViewById(R.id.PagerHolderMainRlTitle).setVisibility(View.GONE);

		searchIcon = findViewById(R.id.PagerHolderMainLblSearch);
		searchIcon.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
		searchIcon.setTextColor(getResources().getColor(android.R.color.white));
		searchIcon.setTypeface(typeface);
		searchIcon.setOnClickListener(this::onSearchIconClick);

		Drawable searchIconBg = sm3MDNew.core.createBackground(this, 1, themeColors.getColors()[0], 0, 0, 0, null);
		searchIcon.setBackground(searchIconBg);
		
		// For example, starting on page 1 shows the icon, and starting on page 2 hides it.
		if (currentPage <= maxSearchPage)
			searchIcon.setVisibility(View.VISIBLE);
		else
			searchIcon.setVisibility(View.GONE);

		searchBar = findViewById(R.id.PagerHolderMainFloatingSearchView);
		View searchBarBg = searchBar.findViewById(R.id.DirSearchBarRlMain);
		searchBarBg.setBackgroundColor(themeColors.getColors()[0]);

		searchEdit = searchBar.findViewById(R.id.DirSearchBarTxtSearch);
		// A null typeface gives the input field the default font, unlike the icons, which use the
		// app typeface.
		searchEdit.setTypeface(null);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(this::onEditorAction);

		TextView iconBack = searchBar.findViewById(R.id.DirSearchBarLblBack);
		iconBack.setTypeface(typeface);
		iconBack.setOnClickListener(this::onBackClick);
		
		TextView iconDelete = searchBar.findViewById(R.id.DirSearchBarLblDelete);
		iconDelete.setTypeface(typeface);
		iconDelete.setOnClickListener(this::onClearClick);
		
		TextView iconSearch = searchBar.findViewById(R.id.DirSearchBarLblSearch);
		iconSearch.setTypeface(typeface);
		iconSearch.setOnClickListener(this::onSearchButtonClick);
	}

	private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// Every editor action triggers a search regardless of actionId, and returning true
		// consumes the event.
		performSearch();
		return true;
	}

	private void onSearchIconClick(View view)
	{
		showSearchBar();
	}

	private void onBackClick(View view)
	{
		hideSearchBar();
	}

	private void onClearClick(View view)
	{
		searchEdit.setText("");
	}

	private void onSearchButtonClick(View view)
	{
		performSearch();
	}

	private void initPager()
	{
		pager = findViewById(R.id.PagerHolderMainPagerView);
		PagerTabStrip pagerStrip = findViewById(R.id.PagerHolderMainPageTapStrip);
		pagerStrip.setTabIndicatorColor(Color.WHITE);
		pagerStrip.setTextColor(Color.WHITE);
		pagerStrip.setGravity(Gravity.CENTER_VERTICAL);
		pagerStrip.setBackgroundColor(themeColors.getColors()[1]);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Changing pages closes an open search bar but leaves searchMode as it is, so an
				// active filter stays applied.
				PhoneCallDetailPaging.this.currentPage = position;
				
				if (searchBar != null && searchBar.getVisibility() == View.VISIBLE)
					searchBar.setVisibility(View.GONE);
				
				if (currentPage <= maxSearchPage)
					searchIcon.setVisibility(View.VISIBLE);
				else
					searchIcon.setVisibility(View.GONE);
				
				logItemView(position);
				
				if (PhoneCallDetailPaging.this.adView == null)
					return;
				
				// The banner is toggled only while no ad load failure has been recorded.
				if (adErrorCode == -1)
				{
					if (!pageAvailable[position])
					{
						if (adView.getVisibility() != View.VISIBLE)
							adView.setVisibility(View.VISIBLE);
					}
					else
					{
						adView.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels)
			{
			}
		});

		// This first adapter shows pages before the load tasks finish; each task later replaces
		// it.
		pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(currentPage);
	}

	private void performSearch()
	{
		inputManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);

		// Get the search text
		String searchText = sm3MDNew.core.getInputText(searchEdit, true, getResources().getInteger(R.integer.kbLngZawgyi));

		// If the search text is empty, return
		if (searchText.length() < 1)
			return;

		searchMode = modeFiltering;
		// notifyDataSetChanged makes the pager call getItemPosition for each live fragment, and
		// that call applies the filter.
		refreshPager();
	}
	
	private void logItemView(int position)
	{
		// analytics is assigned only in onResume, so page selections before that are not logged.
		if (analytics == null)
			return;
		
		// pageCount is 0 until onCreate sets it after initData, so no page is logged before then.
		if (position < pageCount)
		{
			if (!loggedItems[position])
			{
				loggedItems[position] = true;
				Bundle params = new Bundle();
				params.putString("item_category", categoryName);
				params.putString("item_name", pageTitles[position]);
				analytics.logEvent("view_item", params);
			}
		}
	}

	private void showSearchBar()
	{
		searchIcon.setVisibility(View.INVISIBLE);
		searchBar.setVisibility(View.VISIBLE);
		searchEdit.setText("");
	}

	private void hideSearchBar()
	{
		searchIcon.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.GONE);
		
		// Leaving the search bar drops an active filter
		if (searchMode == modeFiltering)
		{
			searchMode = modeNormal;
			refreshPager();
		}
	}

	private void showProgressDialog()
	{
		if (progressDialog == null)
		{
			String[] pleaseWaitLabels = getResources().getStringArray(R.array.PleaseWaitLabels);
			// Picks the wait message for the current language by index.
			progressDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this, pleaseWaitLabels[languageIndex]);
		}
		else if (!progressDialog.isShowing())
			progressDialog.show();
	}

	private void hideProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	private void refreshPager()
	{
		pagerAdapter.notifyDataSetChanged();
		pager.invalidate();
	}

	private class LoadTask extends AsyncTask<Integer, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Integer... params)
		{
			// Both states run the identical load, followed by the same availability refresh.
			int state = params[0];
			
			if (state == 0)
				sm3MDNew.core.dataLoader.load(PhoneCallDetailPaging.this);
			else
				sm3MDNew.core.dataLoader.load(PhoneCallDetailPaging.this);
			
			loadAvailability();
			// Built on the background thread and attached in onPostExecute; it also replaces the
			// adapter that refreshPager notifies.
			pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
			
			return state;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (isFinishing())
				return;
			
			// isDestroyed is consulted only when the controller reports it can be checked.
			if (sm3MDNew.core.canCheckDestroyed() && isDestroyed())
				return;
			
			pager.setAdapter(pagerAdapter);
			// The new adapter would otherwise not keep the page the user was on, so that page is
			// restored.
			pager.setCurrentItem(currentPage);
			hideProgressDialog();
		}
	}

	private class DetailPagerAdapter extends FragmentStatePagerAdapter
	{
		public DetailPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// A new fragment per position; the page index is passed as its item type argument.
			Fragment item = new CategoryFragment();
			Bundle bundle = new Bundle();
			bundle.putInt(getResources().getString(R.string.IntentExtra_ItemType), position);
			item.setArguments(bundle);

			return item;
		}

		@Override
		public int getItemPosition(Object object)
		{
			if (object instanceof CategoryFragment)
			{
				CategoryFragment fragment = (CategoryFragment)object;
				Bundle bundle = fragment.getArguments();
				int itemType = bundle.getInt(getResources().getString(R.string.IntentExtra_ItemType));

				// Only searchable pages are filtered or reset; the others are left untouched.
				// Returning the default position keeps each fragment in place, so it updates
				// without being recreated.
				if (itemType <= maxSearchPage)
				{
					if (searchMode == modeFiltering)
						fragment.search(sm3MDNew.core.getInputText(searchEdit, true, getResources().getInteger(R.integer.kbLngZawgyi)));
					else
						fragment.showAllItems();
				}
			}

			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return TextFormatter.format(pageTitles[position]);
		}

		@Override
		public int getCount()
		{
			return pageTitles.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// On every instantiation, if the pager's first child is a ViewGroup, its TextView
			// children get top padding and the app typeface.
			View insideView = container.getChildAt(0);
			
			if(insideView instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup)insideView;
				int childCount = viewGroup.getChildCount();
				
				for (int index = 0; index < childCount; index++)
				{
					if (viewGroup.getChildAt(index) instanceof TextView)
					{
						TextView textView = (TextView)viewGroup.getChildAt(index);
						textView.setPadding(0, titlePadding, 0, 0);
						textView.setTypeface(typeface);
					}
				}
			}
			
			return super.instantiateItem(container, position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		readIntentExtras();

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pager_holder_main);
		initData();
		// Set after initData so that the logging array matches the number of page titles.
		pageCount = pageTitles.length;
		loggedItems = new boolean[pageCount];
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back first closes an open search bar, which also drops an active filter, before
				// it closes the activity.
				if (searchBar.getVisibility() == View.VISIBLE)
					hideSearchBar();
				else
					finish();
				
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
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
		
		// Fetched once from the application and reused on later resumes to record the screen name.
		if (analytics == null)
		{
			sm3DIRApplication application = (sm3DIRApplication) getApplication();
			analytics = application.getFirebaseAnalytics();
		}
		
		analytics.setCurrentScreen(this, getResources().getString(R.string.PhoneCallDetailPagingScreenName), null);
	}
}
