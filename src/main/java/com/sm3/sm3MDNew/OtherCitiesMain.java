/*
 * Lists cities for the current language in a ViewPager whose first page shows locally queried rows
 * and whose other pages show entries stored in the app database, and records or opens the items
 * the user picks. initData loads both arrays on a worker thread, then MessageHandler installs
 * TabPagerAdapter on the UI thread; opening an item follows the same worker-then-handler path.
 * Each selection writes an entry through the database object, after which reloadRemoteItems
 * re-reads the entries, rebuilds the parallel name and id lists and refreshes the pages. Search
 * and list mode live in viewState and isFiltering, which getItemPosition reads to either push
 * fresh items into the fragments or filter the visible one.
 */
package com.sm3.sm3MDNew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.evsato.AppController;

import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.Category.CityCoverSplashScreen;
import com.sm3.MDNew.Category.MainCategoryNearest;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.ArrayList;

import analytics.AnalyticsKeys;
import listener.DetailPagingListener;
import text.TextFormatter;

/**
 * List fragments report back through DetailPagingListener; of its callbacks only onItemClick does
 * any work here.
 */
public class OtherCitiesMain extends FragmentActivity implements DetailPagingListener{
	private ViewPager viewPager;
	private TextView searchLabel;
	private View searchPanel;
	private EditText searchEdit;
	private Typeface typeface;
	private Handler handler;
	private InputMethodManager inputMethodManager;
	private Dialog progressDialog;
	/**
	 * currentTab follows the pager position set in onPageSelected; cityId holds core's language
	 * index and selects both the tab labels and the wait-dialog label.
	 */
	private int currentTab,cityId;
	
	private int tabPadding;
	/**
	 * TAB_LOCAL is passed to getLabels when the titles are built; STATE_LIST and STATE_SEARCH are
	 * the two values viewState takes.
	 */
	private final int TAB_LOCAL = 1;
	private final int TAB_REMOTE = 2;
	private final int STATE_LIST = 3;
	private final int STATE_SEARCH = 4;
	/**
	 * Column indices into remoteItems rows; COL_NAME (8) is the key passed to updateEntry and
	 * COL_LAST is read as column 9.
	 */
	private int COL_2 = 2;
	private int COL_3 = 3;
	private int COL_4 = 4;
	private int COL_5 = 5;
	private int COL_NAME = 8;
	private int COL_LAST = 9;
	private String[][] localItems, remoteItems;
	/**
	 * Parallel lists built from remoteItems in one loop: entry n of itemNames is column 6 of row n
	 * and entry n of itemIds is column 8, so an index found in one list is valid in the other.
	 */
	private ArrayList<String> itemNames;
	private ArrayList<String> itemIds;
	/**
	 * Stays -1 until onItemSelected stores the clicked row.
	 */
	private int selectedIndex = -1;
	private TabPagerAdapter pagerAdapter;
	
	private int viewState = STATE_LIST;
	/**
	 * Set by runSearch and cleared by reloadRemoteItems; while true, getItemPosition filters only
	 * the visible page instead of reloading every page.
	 */
	private boolean isFiltering;
	
	/**
	 * Set in onPause when the app is being left, so onResume checks the session age only once
	 * after returning.
	 */
	private boolean wasInBackground = false;
		
	/**
	 * Because getItemPosition returns the base result, which keeps each page in place,
	 * notifyDataSetChanged updates the existing fragments rather than recreating them.
	 */
	private class TabPagerAdapter extends FragmentStatePagerAdapter{
		private String[] pageTitles;
		
		public TabPagerAdapter(FragmentManager fm){
			super(fm);
			// Titles are fetched once here, so their count fixes the number of pages for this
			// adapter's lifetime.
			pageTitles = sm3MDNew.core.getLabels(cityId, TAB_LOCAL);
		}
		
		@Override
		public Fragment getItem(int index){
			// Page 0 gets the local rows plus the remote name list; every later page gets the
			// remote rows and no name list.
			String[][] tabItems = (index == 0 )? localItems : remoteItems;
			ArrayList<String> arr = (index == 0 )? itemNames : null;
			
			Fragment cf = new fragments.CityListFragment(tabItems, arr);
			
			Bundle args = new Bundle();
			// The page index is stored as the item type so getItemPosition can tell the pages
			// apart later; the list-item flag is true for every page but the first.
			args.putInt(getResources().getString(R.string.IntentExtra_ItemType), index);
			args.putBoolean(getResources().getString(R.string.IntentExtra_ListItem), index!=0);
			cf.setArguments(args);
			return cf;
		}
		
		@Override
		public int getCount(){
			return pageTitles.length;
		}
	
		@Override
		public int getItemPosition(Object object){
			if(object instanceof fragments.CityListFragment){
				final fragments.CityListFragment cf = (fragments.CityListFragment) object;
				
				int type = cf.getArguments().getInt(getResources().getString(R.string.IntentExtra_ItemType));
				// Outside filtering, page 0 receives the rebuilt name list and every other page
				// the reloaded remote rows.
				if(!isFiltering){
					if (type == 0){
						cf.setItems(itemNames, true, false);
					}
					else{
						cf.setItems(remoteItems, false, true);
					}
				}
				else{
					// While filtering only the visible page changes: in search state it filters on
					// the edit text, otherwise, as after hideSearchPanel, its filter is cleared.
					if (type == currentTab){
						if(viewState == STATE_SEARCH)
							cf.filter(sm3MDNew.core.getInputText(searchEdit, true, getResources().getInteger(R.integer.kbLngZawgyi)));
						else
							cf.clearFilter();
					}
				}
			}
			return super.getItemPosition(object);
		}
		
		@Override
		public CharSequence getPageTitle(int index){
			return TextFormatter.format(pageTitles[index]);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int index){
			// If the pager's first child is a ViewGroup, each TextView directly inside it gets the
			// tab padding and app typeface; this repeats on every page instantiation.
			View v = container.getChildAt(0);
			if(v instanceof ViewGroup){
				int count = ((ViewGroup) v).getChildCount();
				
				for(int n = 0; n < count; n++){
					if(((ViewGroup) v).getChildAt(n) instanceof TextView){
						((TextView) ((ViewGroup) v).getChildAt(n)).setPadding(0, tabPadding, 0, 0);
						((TextView) ((ViewGroup) v).getChildAt(n)).setTypeface(typeface);
					}
				}
			}
			return super.instantiateItem(container,index);
		}
	}
	
	@Override
	public void onListUpdated(int lst, String[][] arritems1, String[][] arritems2, boolean isnext){
		
	}
	
	@Override
	public void onItemLongClick(View v, int id, int code, int index){
		
	}
	
	@Override
	public void onItemClick(View v, int id, int index){
		// id is the action code reported by the list fragment
		switch(id){
		// Action 16 opens the row from the array of the visible tab, and action 4 records the row
		// as a selection.
		case 16:
			loadAndOpenItem(index, (currentTab == 0)? localItems : remoteItems);
			break;
		case 4:
			onItemSelected(index);
			break;
		case 8:
			
			break;
		}
	}
	
	@Override
	public void onMenuAction(int itemCount, int itemsLoaded, String[][] arritems){
		
	}
	
	private void recordSelection(){
		// With no current entry a new one is added; otherwise the current entry, keyed by its
		// column 0, is overwritten with the selected local row.
		String[] current = sm3MDNew.core.database.getCurrentEntry();
		
		if(current == null){
			analytics.AnalyticsKeys a = sm3MDNew.core.database;
			
			// The entry has ten fields: local columns 8, 0 and 1, the flag "1", the time in
			// milliseconds, then local columns 6, 7, 2, 3 and the row's last column.
			a.addEntry(new String[]{
					localItems[selectedIndex][8],
					localItems[selectedIndex][0],
					localItems[selectedIndex][1],
					"1",
					System.currentTimeMillis() + "",
					localItems[selectedIndex][6],
					localItems[selectedIndex][7],
					localItems[selectedIndex][2],
					localItems[selectedIndex][3],
					localItems[selectedIndex][localItems[selectedIndex].length-1]});
		}
		else{
			analytics.AnalyticsKeys a = sm3MDNew.core.database;
						
			a.updateEntry(current[0],
					new String[]{
					localItems[selectedIndex][8],
					localItems[selectedIndex][0],
					localItems[selectedIndex][1],
					"1",
					System.currentTimeMillis() + "",
					localItems[selectedIndex][6],
					localItems[selectedIndex][7],
					localItems[selectedIndex][2],
					localItems[selectedIndex][3],
					localItems[selectedIndex][localItems[selectedIndex].length-1]});
		}
		
		// Re-reading the entries makes the remote pages show the change at once.
		reloadRemoteItems();
	}
	
	private void hideSearchPanel(){
		searchLabel.setVisibility(View.VISIBLE);
		searchPanel.setVisibility(View.GONE);
		
		// The pages are refreshed only when a search was actually active; simply closing an open
		// panel leaves them untouched.
		if(viewState == STATE_SEARCH){
			viewState = STATE_LIST;
			refreshPages();
		}
	}
	
	private void onSearchLabelClicked(View v){
		showSearchPanel();
	}
	
	/**
	 * Returning true consumes every editor action, so any action key, not only Search, runs the
	 * search.
	 */
	private boolean onSearchEditorAction(TextView v, int code, KeyEvent event){
		runSearch();
        
        return true;
	}

	private void onBackLabelClicked(View v){
		hideSearchPanel();
	}
	
	private void onDeleteClicked(View v){
		// Clearing the text does not leave search state; the filtered pages stay as they are until
		// the next search or back press.
		searchEdit.setText("");
	}
	
	private void onSearchButtonClicked(View v){
		runSearch();
	}
		
	private void initData(){
		// Core may be absent if this activity starts first, so it is built and initialized here
		// before any of its members are used.
		if (sm3MDNew.core == null){
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		
		//get reference to activity
		sm3MDNew.core.setCurrentActivity(this);

		tabPadding = (int)(getResources().getDimension(R.dimen.Padding10));
		cityId = sm3MDNew.core.getLanguageIndex(this);
		
		typeface = sm3MDNew.core.typeface;
		// The Handler is created on the UI thread, so messages sent from the worker threads are
		// handled on the main thread.
		handler = new MessageHandler();
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		
		initSearchViews();
		initPager();
		
		// The dialog stays up until MessageHandler receives message 1.
		showProgress();
		
		new Thread(new Runnable(){
			@Override
			public void run(){
				// Both arrays and the name lists are complete before message 1 is sent, so the
				// adapter never sees them unset.
				localItems = sm3MDNew.core.dataQuery.getCities(cityId);
				remoteItems = sm3MDNew.core.database.getEntries();
				
				buildNameLists();
				
				handler.sendEmptyMessage(1);
			}
		}).start();
	}
	
	private void initSearchViews(){
		findViewById(R.id.PagerHolderMainRlOption).setVisibility(View.VISIBLE);
		findViewById(R.id.PagerHolderMainRlTitle).setVisibility(View.GONE);
		
		searchLabel = (TextView) findViewById(R.id.PagerHolderMainLblSearch);
		searchLabel.setBackground(sm3MDNew.core.createBackground(this, 
				1, 
				getResources().getColor(R.color.MainCategoryListDark), 
				(int) getResources().getDimension(R.dimen.DropShadowPadding),
				getResources().getColor(R.color.DropShadowColor),
				-1, 
				null));

		searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
		searchLabel.setTypeface(typeface);
		
		searchLabel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				onSearchLabelClicked(v);
			}	
		});
		
		searchPanel = findViewById(R.id.PagerHolderMainFloatingSearchView);
		searchPanel.findViewById(R.id.DirSearchBarRlMain)
		.setBackgroundColor(getResources().getColor(R.color.MainCategoryListLight));
		
		searchEdit = (EditText) searchPanel.findViewById(R.id.DirSearchBarTxtSearch);
		// A null typeface leaves the search box on the default font, unlike the other labels.
		searchEdit.setTypeface(null);
		// The Search action key reaches onEditorAction, which starts runSearch.
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		searchEdit.setOnEditorActionListener(new OnEditorActionListener(){
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				return onSearchEditorAction(v,actionId,event);
			}
		});
		
		TextView searchPanelLabel = (TextView) searchPanel.findViewById(R.id.DirSearchBarLblBack);
		searchPanelLabel.setTypeface(typeface);
		
		searchPanelLabel.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v){
				onBackLabelClicked(v);
			}
		});

		searchPanelLabel = (TextView) searchPanel.findViewById(R.id.DirSearchBarLblDelete);
		searchPanelLabel.setTypeface(typeface);
		
		searchPanelLabel.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v){
				onDeleteClicked(v);
			}
		});
		
		searchPanelLabel = (TextView) searchPanel.findViewById(R.id.DirSearchBarLblSearch);
		searchPanelLabel.setTypeface(typeface);
		
		searchPanelLabel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				onSearchButtonClicked(v);
			}
		});
	}
	
	private void initPager(){
		viewPager = (ViewPager) findViewById(R.id.PagerHolderMainPagerView);
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.PagerHolderMainPageTapStrip);
		pagerTabStrip.setTabIndicatorColor(Color.BLACK);
		pagerTabStrip.setTextColor(Color.BLACK);
		pagerTabStrip.setGravity(Gravity.CENTER_VERTICAL);
		
		pagerTabStrip.setBackgroundColor(getResources().getColor(R.color.MainCategoryListDark));
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state){
				
			}
			
			@Override
			public void onPageSelected(int position){
				currentTab = position;
				
				// Switching pages only hides the panel; viewState and isFiltering keep their
				// values.
				if(searchPanel != null && searchPanel.getVisibility() == View.VISIBLE)
					searchPanel.setVisibility(View.GONE);
				searchLabel.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * The database lookups run off the UI thread; message 2 carries the category id in arg1 and
	 * the item headers in obj.
	 */
	private void loadAndOpenItem(final int index, final String[][] items){
		
		showProgress();
		
		new Thread(new Runnable(){
			@Override
			public void run(){
				Message msg = new Message();
				msg.what = 2;
				// The row's last column must parse as an integer, otherwise NumberFormatException
				// is thrown inside the worker thread and no message is sent.
				msg.arg1 = sm3MDNew.core.dataQuery.getCategoryId(Integer.parseInt(items[index][items[index].length-1]));
				// currentTab is read when the thread runs: on page 0 the row itself is the header
				// array, on other pages headers are fetched by the row's id.
				msg.obj = (currentTab == 0)? items[index] : sm3MDNew.core.dataQuery.getItemHeaders(Integer.parseInt(items[index][items[index].length-1]));
				
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	private void onItemSelected(int index){
		selectedIndex = index;
		
		if(currentTab == 0){
			String itemId = localItems[selectedIndex][8];
			
			// Compares local column 8 with remote column 6; an unseen item, or no name list, goes
			// through recordSelection instead of an update.
			if(itemNames == null || !itemNames.contains(itemId)){
				recordSelection();
			}
			else{
				AnalyticsKeys a = sm3MDNew.core.database;
				
				// The index of the matching name locates that entry's key in itemIds; the entry is
				// rewritten with the flag "0" and the current time.
				a.updateEntry(itemIds.get(itemNames.indexOf(localItems[selectedIndex][8])),
						new String[]{
						localItems[selectedIndex][8],
						localItems[selectedIndex][0],
						localItems[selectedIndex][1],
						"0",
						System.currentTimeMillis() + "",
						localItems[selectedIndex][6],
						localItems[selectedIndex][7],
						localItems[selectedIndex][2],
						localItems[selectedIndex][3],
						localItems[selectedIndex][localItems[selectedIndex].length-1]});
				
				reloadRemoteItems();
			}
		}
		else{
			AnalyticsKeys a = sm3MDNew.core.database;
			
			// Rebuilds the same ten-field entry from a stored row, keyed by its COL_NAME column,
			// with the flag "0".
			a.updateEntry(remoteItems[index][COL_NAME],
					new String[]{
					remoteItems[index][6],
					remoteItems[index][0],
					remoteItems[index][1],
					"0",
					System.currentTimeMillis() + "",
					remoteItems[selectedIndex][COL_4],
					remoteItems[selectedIndex][COL_5],
					remoteItems[selectedIndex][COL_2],
					remoteItems[selectedIndex][COL_3],
					remoteItems[selectedIndex][COL_LAST]});
			
			reloadRemoteItems();
		}
	}
	
	private void runSearch(){
		// The keyboard is hidden even when the term turns out to be empty.
		inputMethodManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
		
		String term = sm3MDNew.core.getInputText(searchEdit, true, getResources().getInteger(R.integer.kbLngUnicode));
		
    	// An empty term returns without changing the view state or the pages.
    	if (term.length() < 1){
    		return;
    	}
    	
    	viewState = STATE_SEARCH;
		
    	isFiltering = true;
    	refreshPages();
	}
	
	private void setupAdapter(){
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
	}
	
	private void showSearchPanel(){
		// INVISIBLE keeps the label's layout space while the panel covers it.
		searchLabel.setVisibility(View.INVISIBLE);
		searchPanel.setVisibility(View.VISIBLE);
		
		searchEdit.setText(""); 
	}
	
	private void showProgress(){
		// A newly created dialog is not shown by this method; show is called only on later calls
		// while the existing dialog is hidden.
		if(progressDialog == null)
			progressDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this, getResources().getStringArray(R.array.PleaseWaitLabels)[cityId]);
		else if(!progressDialog.isShowing()) 
			progressDialog.show();
	}
	
	private void hideProgress(){		
		if(progressDialog != null && progressDialog.isShowing()) 
			progressDialog.dismiss();
	}
	
	private void refreshPages(){
		// notifyDataSetChanged calls getItemPosition for each live fragment, which is where items
		// or filters are applied.
		pagerAdapter.notifyDataSetChanged();
		viewPager.invalidate();
	}
	
	private void buildNameLists(){	
		// A null entry array yields two empty lists, so contains and indexOf stay usable.
		int count = (remoteItems != null)? remoteItems.length : 0;

		itemNames = new ArrayList<String>();
		itemIds = new ArrayList<String>();
		
		for(int n = 0; n < count; n++){
			itemNames.add(remoteItems[n][6]);
			itemIds.add(remoteItems[n][COL_NAME]);
		}
	}
	
	private void reloadRemoteItems(){
		// Unlike the first load, this read runs on the UI thread.
		remoteItems = sm3MDNew.core.database.getEntries();
    	
    	buildNameLists();
    	
    	isFiltering = false;
    	refreshPages();
	}
	
	@Override
	public void onBackPressed(){
		// Back first leaves search mode, then closes an open panel, and only then finishes the
		// activity.
		if(viewState == STATE_SEARCH)
			hideSearchPanel();
		else if(searchPanel.getVisibility() == View.VISIBLE){
			searchLabel.setVisibility(View.VISIBLE);
			searchPanel.setVisibility(View.GONE);
		}
		else
			super.onBackPressed();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		((sm3DIRApplication) getApplication()).getFirebaseAnalytics().setCurrentScreen(this,
				getResources().getString(R.string.OtherCitiesMainScreenName),
				null);
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pager_holder_main);
		
		initData();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		if(wasInBackground){
			wasInBackground = false;
		
			long last = sm3MDNew.core.getSessionTime(this);
		
			// A non-positive session time skips the check; the threshold is 3 × 3,600 × 1,000 =
			// 10,800,000 ms.
			if(last > 0){
				// restart after three hours in the background
				if(System.currentTimeMillis() - last >= 10800000L)
					sm3MDNew.core.restartSession(this);
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		
		// Only a pause that leaves the app is marked, so moving to another screen of the app does
		// not start the session check.
		if(sm3MDNew.core.isLeavingApp(this)){
			sm3MDNew.core.markPaused(this);
			
			wasInBackground = true;
		}
	}
	
	private class MessageHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			// The progress dialog is hidden for every message, before the message is handled.
			hideProgress();
			
			switch(msg.what){
			case 1:
				setupAdapter();
				break;
			case 2:
				String[] arritem = (String[]) msg.obj;
				int catId = msg.arg1;
				
				Intent intent;
				
				BusinessIntentExtraInfo e = new BusinessIntentExtraInfo();
				
				e.setHeaders(arritem);
				
				// A positive category id opens the cover screen with its icon resource; zero or a
				// negative id opens the nearest-category screen, and both receive the same header
				// info.
				if(catId > 0){
					intent = new Intent(OtherCitiesMain.this, CityCoverSplashScreen.class);
					
					intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), sm3MDNew.core.getIconResource(6, catId));
				}
				else
					intent = new Intent(OtherCitiesMain.this, MainCategoryNearest.class);
				
				intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), e);
				
				startActivity(intent);
				
				break;
			}
		}
	}
}
