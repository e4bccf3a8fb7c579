/*
 * Shows a swipeable pager of movie detail pages built from two movie lists passed in the launching
 * intent. The first list is shown as now showing and the second as coming. readIntentData unpacks
 * the lists and, unless the activity was opened from a cinema, looks up each movie's cinemas.
 * initViews then either shows a touch-blocking tutorial overlay, whose Next button builds the
 * pager, or builds the pager directly. Both lists share one page index, second list after the
 * first; the current index, mCurrentRow, drives sharing, SMS text and favourite toggling. Visited
 * and unfavourited positions go back to the caller in the result intent on finish.
 */
package com.sm3.MDNew.MoviesGuide;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;

import java.util.Vector;

import analytics.AnalyticsKeys;
import phone.CallState;
import app.evsato.AppController;
import listener.DetailPagingListener;
import app.moviedetail.MovieDetailFragment;
import text.TextFormatter;
import theme.ThemeColors;

/**
 * Receives DetailPagingListener callbacks; only onMenuAction and onListUpdated do any work, the
 * two click callbacks are empty.
 */
public class MovieDetail extends FragmentActivity implements DetailPagingListener
{
	private Typeface typeface;
	private int languageIndex;
	
	/**
	 * One row of string fields per movie. Column 0 is the id used for cinema lookups and
	 * favourites, 1 and 2 are text lines, 3 is added only when sharing, 4 and 6 give the image
	 * path and extension, 7 is the favourite flag parsed as an int, and 9 and 10 are millisecond
	 * times.
	 */
	private String[][] itemData1;
	private String[][] itemData2;
	/**
	 * Indexed [movie][0 = now showing, 1 = coming][cinema][field]. Both slots stay null when the
	 * activity is opened from a cinema.
	 */
	private String[][][][] cinemaData1;
	private String[][][][] cinemaData2;
	/**
	 * Selected index within whichever list isItem1 picks, not the combined pager index.
	 */
	private int pos;
	private boolean isItem1;
	
	boolean isTuto = false;
	
	/**
	 * Column of the item row that is read as the cinema name when building text and page data.
	 */
	private int cinemaNameIndex = 8;
	
	/**
	 * Collects each pager position shown, without duplicates, and is returned as FavPositions on
	 * finish.
	 */
	private Vector<Integer> mFavList = new Vector<Integer>();
	/**
	 * Positions whose last toggle left them unfavourited; a position is removed again when it is
	 * favourited.
	 */
	private Vector<Integer> mUnFavList = new Vector<Integer>();
	
	/**
	 * Combined pager index: list 1 rows come first, then list 2 rows.
	 */
	private int mCurrentRow;
	
	//from Cinemas
	private boolean isFromCinemas;
	/**
	 * Set only when opened from a cinema; entries 0 to 3 go into each page's single cinema row, 1
	 * is printed as the cinema line and 2 after "Ph:".
	 */
	private String[] cinemaInfo;
	
	private DetailPagerAdapter mAdapter;
	private ViewPager viewPager;
	
	private CallState listener;
	
	//tutorial layer
	private View vTutorial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// readIntentData below queries core.database, so the controller must exist before it runs.
		if(sm3MDNew.core == null) 
		{
			sm3MDNew.core = new AppController(this);
		}
				
		readIntentData();
		
		//Request no title
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// The no-title request above must precede this call, and the content must be set before
		// initViews looks up views.
		setContentView(R.layout.np_business_detail_main);
		
		initViews();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Recreates and initializes the shared controller if it was cleared while the activity was
		// in the background.
		if(sm3MDNew.core == null) 
		{
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
	}

	//readIntentData: Read intent data and do some initialization
	private void readIntentData()
	{
		Bundle intent = getIntent().getExtras();
		// With no extras, every data field stays null.
		if(intent != null){
			//Item Type
			isFromCinemas = intent.getBoolean("IsFromCinema");
			
            // One timestamp for every lookup, so all movies are checked against the same instant.
            long curTime = System.currentTimeMillis();		
			
			Vector<String[]> vItem1 = new Vector<String[]>();
			int item1Count = intent.getInt("Itme1Count");
			
			// Each movie gets a two-slot array; the slots are filled only when the activity was
			// not opened from a cinema.
			cinemaData1 = new String[item1Count][2][][];
			for(int i = 0; i < item1Count; i ++){
				vItem1.add(intent.getStringArray("Item1Data"+ i));
				if(!isFromCinemas){
					cinemaData1[i][0] = sm3MDNew.core.database.getNowShowingCinemas(vItem1.get(i)[0], curTime);
					cinemaData1[i][1] = sm3MDNew.core.database.getComingCinemas(vItem1.get(i)[0], curTime);
				}
			}
			
			
			itemData1 = vItem1.toArray(new String[0][0]);
			
			Vector<String[]> vItem2 = new Vector<String[]>();
			int item2Count = intent.getInt("Item2Count");	
			
			cinemaData2 = new String[item2Count][2][][];
			for(int i = 0; i < item2Count; i ++){
				vItem2.add(intent.getStringArray("Item2Data"+ i));
				if(!isFromCinemas){
					cinemaData2[i][0] = sm3MDNew.core.database.getNowShowingCinemas(vItem2.get(i)[0], curTime);
					cinemaData2[i][1] = sm3MDNew.core.database.getComingCinemas(vItem2.get(i)[0], curTime);
				}
			}	
			
			itemData2 = vItem2.toArray(new String[0][0]);
			
			
			// pos and isItem1 are combined later in setupViewPager to get the starting page.
			pos = intent.getInt("SelectedPosition");	
			
			isItem1 = intent.getBoolean("IsItem1Active");
			
			if(isFromCinemas){
				cinemaInfo = intent.getStringArray("CinemaInfoForDetail");
			}
		}
	}

	//initViews: initialize all the views
	private void initViews()
	{
		if(sm3MDNew.core == null) {
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		languageIndex = sm3MDNew.core.getLanguageIndex(this);
		sm3MDNew.core.setCurrentActivity(this);
		
		//hidden keyboard by default
		sm3MDNew.core.hideKeyboard(this);
		
		typeface = sm3MDNew.core.typeface;
		listener = new CallState(this);
		
		setupTitleBar();
		
		//setting 9 holds 22 once the tutorial has been dismissed
		if(sm3MDNew.core.getIntSetting(9) == 22)
		{
		}
		else
		{
			showTutorial();
			vTutorial.setVisibility(View.VISIBLE);
			isTuto = true;
		}
		
		// When the tutorial is showing, the pager is built only after its Next button is tapped.
		if(!isTuto)
		{
			setupViewPager();
		}
	}
	
	//setupTitleBar: initialize title bar views
	private void setupTitleBar()
	{
		//set the back icon
		int bgColor;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			bgColor = androidx.core.content.ContextCompat.getColor(this, R.color.appColorWhite);
		}
		else
		{
			bgColor = getResources().getColor(R.color.appColorWhite);
		}
		TextView tv = (TextView)findViewById(R.id.npBusinessDetailLblBackIcon);
		tv.setTextColor(bgColor);
		tv.setTypeface(typeface);
		
		//set title
		tv = (TextView)findViewById(R.id.npBusinessDetailLblTitle);
		tv.setText(TextFormatter.format(getResources().getStringArray(R.array.MovieLabel)[languageIndex]));
		tv.setTextColor(bgColor);
		tv.setTypeface(typeface);
		
		// Tapping the title area calls the overridden finish, so the result intent is still set.
		findViewById(R.id.npBusinessDetailRlTitleText).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		//set background
		findViewById(R.id.npBusinessDetailRlTitle).setBackgroundResource(R.drawable.main_movie_gradient);
	}
	
	//showTutorial: show tutorial layer
	private void showTutorial()
	{
		vTutorial = findViewById(R.id.npBusinessDetailTutorialView);
		
		// Consumes every touch so the pager underneath gets none while the overlay is visible.
		vTutorial.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// One oval background shared by the search label and the Next label.
		GradientDrawable gd = sm3MDNew.core.createBackground(this, GradientDrawable.OVAL, (new ThemeColors()).getColors()[0], 0, 0, 0, null);
		
		TextView tvSearch = (TextView)vTutorial.findViewById(R.id.TutorialLayerLblSearch);
		tvSearch.setText(TextFormatter.format(getResources().getString(R.string.mdLblPinIcon)));
		tvSearch.setTextColor(getResources().getColor(R.color.SplashDotInactive));
		tvSearch.setBackgroundDrawable(gd);
		tvSearch.setTypeface(typeface);
		
		TextView tv = (TextView)vTutorial.findViewById(R.id.TutorialLayerLbl45PointedFinger);
		tv.setText(TextFormatter.format(getResources().getString(R.string.lblTuto45Pointed)));
		tv.setTypeface(typeface);

		tv = (TextView)vTutorial.findViewById(R.id.TutorialLayerLblText);
		tv.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoMoviePinText)[languageIndex]));
		tv.setTypeface(typeface);
		
		tv = (TextView)vTutorial.findViewById(R.id.TutorialLayerLblNextIcon);
		tv.setText(TextFormatter.format(getResources().getString(R.string.lblTutoNext)));
		tv.setTextColor(getResources().getColor(R.color.SplashDotInactive));
		tv.setTypeface(typeface);
		
		tv.setBackgroundDrawable(gd);
		
		// Next hides the overlay, stores 22 in setting 9 so initViews skips the tutorial next
		// time, then builds the pager.
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				vTutorial.setVisibility(View.GONE);
				
				sm3MDNew.core.setIntSetting(9, 22);
				
				setupViewPager();
			}
		});
		
		// Places the search label just under the title bar: top margin = measured title height +
		// Padding8. The option row gets a right padding of Padding8 + Padding5.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.npBusinessDetailRlTitle);
		layout.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int height = layout.getMeasuredHeight() + (int)getResources().getDimension(R.dimen.Padding8);
		int width = (int)(getResources().getDimension(R.dimen.Padding8) + getResources().getDimension(R.dimen.Padding5));
		
		RelativeLayout.LayoutParams prams = (RelativeLayout.LayoutParams)tvSearch.getLayoutParams();
		prams.topMargin = height;
		tvSearch.setLayoutParams(prams);
		
		vTutorial.findViewById(R.id.TutorialLayerRlOption).setPadding(0, 0, width, 0);
	}
	
	//setupViewPager: initialize the view pager
	private void setupViewPager()
	{
		viewPager = (ViewPager)findViewById(R.id.npBusinessDetailViewPager);
		mAdapter = new DetailPagerAdapter(getSupportFragmentManager());
		
		// Converts to the combined index. For example, with 3 list 1 rows and pos 1 in list 2,
		// curPos is 3 + 1 = 4.
		int curPos = -1;
		if(isItem1) {
			curPos = pos;
		}
		else {
			curPos = pos + itemData1.length;
		}
		mCurrentRow = curPos;
		
		//record the shown position
		if(!mFavList.contains(mCurrentRow))
		{
			mFavList.add(mCurrentRow);
		}
		
		// The adapter must be set before setCurrentItem can jump to curPos.
		viewPager.setAdapter(mAdapter);
		viewPager.setCurrentItem(curPos);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageSelected(int arg0)
			{
				mCurrentRow = arg0;
				if(!mFavList.contains(mCurrentRow))
				{
					mFavList.add(mCurrentRow);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(vTutorial != null)
			{
				// Back is swallowed while the tutorial is visible; otherwise it finishes, which
				// sets the result.
				if(vTutorial.getVisibility() == View.VISIBLE)
				{
					return true;
				}
				finish();
				return true;
			}
			else
			{
				finish();
    			return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Maps the combined index onto the two lists and keeps the last fragment created for each
	 * position, so setItemHighlight can reach its view.
	 */
	private class DetailPagerAdapter extends FragmentStatePagerAdapter 
	{
		private Fragment[] fragments;
		private int itemCount1;
		private int itemCount2;
		
		public DetailPagerAdapter(FragmentManager fm)
		{
			super(fm);
			// List sizes are fixed when the adapter is built; the fragment array is sized to their
			// sum.
			itemCount1 = itemData1.length;
			itemCount2 = itemData2.length;
			fragments = new Fragment[itemCount1 + itemCount2];
		}
		
		@Override
		public int getCount()
		{
			return itemCount1 + itemCount2;
		}
		
		@Override
		public Fragment getItem(int position) 
		{
			Bundle data = new Bundle();
			
			//[0]: now showing cinemas, [1]: coming cinemas
			String[][][] cinemas = new String[2][][];
			String[] detail;
			boolean isNowShowing;
			
			// Positions at or past itemCount1 come from list 2. For example, itemCount1 = 3 and
			// position 4 read itemData2[1].
			if(position >= itemCount1)
			{
				int pos = position - itemCount1;
				detail = itemData2[pos];
				
				// From a cinema, a single cinema row is made from cinemaInfo 0 to 3 plus the
				// movie's columns 8, 9 and 10. It goes in the coming slot for list 2 and the
				// now-showing slot for list 1.
				if(isFromCinemas)
				{
					cinemas[1] = new String[][]{{cinemaInfo[0], cinemaInfo[1], cinemaInfo[2], cinemaInfo[3],
							itemData2[pos][cinemaNameIndex], itemData2[pos][9], itemData2[pos][10]}};
				}
				else
				{
					cinemas[0] = cinemaData2[pos][0];
					cinemas[1] = cinemaData2[pos][1];
				}
				isNowShowing = false;
			}
			else
			{
				detail = itemData1[position];
				
				if(isFromCinemas)
				{
					cinemas[0] = new String[][]{{cinemaInfo[0], cinemaInfo[1], cinemaInfo[2], cinemaInfo[3],
							itemData1[position][cinemaNameIndex], itemData1[position][9], itemData1[position][10]}};
				}
				else
				{
					cinemas[0] = cinemaData1[position][0];
					cinemas[1] = cinemaData1[position][1];
				}
				isNowShowing = true;
			}
			
			// Flattens each cinema list into numbered bundle keys with a count; a null list gives
			// a count of 0.
			int nowShowCount = cinemas[0] != null? cinemas[0].length : 0;
			data.putInt("nowShowCinemaCount", nowShowCount);
			for(int i = 0; i < nowShowCount; i ++)
			{
				data.putStringArray("nowShowCinema_"+ i, cinemas[0][i]);
			}
			
			int comingCount = cinemas[1] != null? cinemas[1].length : 0;
			data.putInt("comingCinemaCount", comingCount);
			for(int i = 0; i < comingCount; i ++)
			{
				data.putStringArray("comingCinema_"+ i, cinemas[1][i]);
			}
			
			data.putStringArray("MVDetailData", detail);
			data.putBoolean("isNowShowing", isNowShowing);

			data.putBoolean(getResources().getString(R.string.IntentExtra_ItemType), isFromCinemas);			
			
			// Each call makes a new fragment and replaces the stored one for that position.
			fragments[position] = new MovieDetailFragment();
			fragments[position].setArguments(data);
			
			return fragments[position];
		}
		
		//set item highlight
		public void setItemHighlight(int position, int color, int drawable, boolean blackText)
		{
			// When no fragment exists yet, getItem makes one, but until it has a view the null
			// check below returns without changes.
			if((fragments != null ? fragments[position] : null) == null)
			{
				getItem(position);
			}
			
			View view = fragments[position].getView();
			
			if(view == null)
			{
				return;
			}
			
			//set color and drawable
			((MyLinearLayout)view.findViewById(R.id.MovieDetailLlMain)).setColorAndBackground(color, drawable, true);
			
			TextView tv = ((TextView)view.findViewById(R.id.CustomImageView));
			// blackText picks plain black; otherwise the pager background colour is used.
			if(blackText)
			{
				tv.setTextColor(0xff000000);
			}
			else
			{
				tv.setTextColor(getResources().getColor(R.color.ViewPagerWholeBgColor));
			}
		}
	}

	@Override
	public void onItemClick(View v, int viewType, int clickedIndex)
	{			
	}
	
	@Override
	public void onItemLongClick(View v, int viewType, int clickedIndex,
			int currentPageIndex) 
	{		
	}
	
	@Override
	public void onMenuAction(int type, int clickedIndex, String[][] data)
	{
		// Only menu type 4 is handled: 0 opens the free-call dialog with data[0][0] and
		// data[0][1], 1 shares, and 2 sends the detail text without column 3.
		if(type == 4)
		{
			switch(clickedIndex)
			{
			case 0:
				//For FreeCall 
				if(data != null){
					sm3MDNew.core.viewBuilder.createFreeCallSponsorDialog(this, data[0][0], data[0][1], listener).show();
				}
				break;
			case 1:
				//Share it
				shareItem();
				break;
			case 2:
				sm3MDNew.core.sendSms(this, buildDetailText(false), true, null);
				break;
			}
		}
	}
	
	@Override
	public void onListUpdated(int type, String[][] data1, String[][] data2, boolean isRegLogin) 
	{
		// Ignores its arguments and toggles the favourite of the current page.
		toggleFavourite();
	}
	
	//buildDetailText: build detail text with all category detail
	private String buildDetailText(boolean isToShare)
	{
		// Builds text for the current page. Missing lists count as 0, and a row that falls in
		// neither branch gives an empty string.
		int itemCount1 = (itemData1 != null)? itemData1.length : 0;
		int itemCount2 = (itemData2 != null)? itemData2.length : 0;

		String[] SaleInformationLabel = getResources().getStringArray(R.array.MovieDetailComingSoonLabels);
		String[] SaleInformationLabel2 = getResources().getStringArray(R.array.MovieDetailNowShowingLabels);
		
		StringBuffer sb = new StringBuffer();
		
		// The list 2 branch requires both lists to be non-empty. For example, with 3 and 2 rows
		// and mCurrentRow 4, p is 1.
		if(mCurrentRow >= itemCount1 && itemCount1 > 0 && itemCount2 > 0)
		{
			int p = mCurrentRow - itemCount1;
			sb.append(itemData2[p][1] +"\n");
			sb.append(itemData2[p][2] +"\n");
			
			if(isToShare)
			{
				sb.append(itemData2[p][3] +"\n");
			}
			
			// From a cinema: coming label, cinema line, date range from columns 9 and 10, cinema
			// name column, and phone.
			if(isFromCinemas){
				sb.append(SaleInformationLabel[languageIndex] + "\n");
				sb.append(cinemaInfo[1] + "\n");
				sb.append(sm3MDNew.core.formatDateRange(Long.parseLong(itemData2[p][9]), Long.parseLong(itemData2[p][10]),"-"));
				sb.append(itemData2[p][cinemaNameIndex] + "\n");
				sb.append("Ph:" + cinemaInfo[2]);
			}else{
				int cinemaCount = (cinemaData2[p][0] != null)? cinemaData2[p][0].length : 0;
				if(cinemaCount > 0)
					sb.append(SaleInformationLabel2[languageIndex]);

				for(int j = 0; j < cinemaCount; j ++)
				{
					// Only cinema rows whose field 3 parses to 1 are added. Each adds field 1, the
					// date range from fields 5 and 6, field 4, and "Ph:" with field 2; an
					// unparsable field throws.
					if(Integer.parseInt(cinemaData2[p][0][j][3]) == 1){
						sb.append("\n" + cinemaData2[p][0][j][1]  + "\n" +  sm3MDNew.core.formatDateRange(Long.parseLong(cinemaData2[p][0][j][5]), Long.parseLong(cinemaData2[p][0][j][6]),"-") + "\n" + cinemaData2[p][0][j][4] + "\nPh:" + cinemaData2[p][0][j][2]);						
					}
				}

				cinemaCount = (cinemaData2[p][1] != null)? cinemaData2[p][1].length : 0;
				if(cinemaCount > 0)
					sb.append("\n" + SaleInformationLabel[languageIndex]);

				for(int j = 0; j < cinemaCount; j ++)
				{
					if(Integer.parseInt(cinemaData2[p][1][j][3]) == 1){
						sb.append("\n" + cinemaData2[p][1][j][1] + "\n" + sm3MDNew.core.formatDateRange(Long.parseLong(cinemaData2[p][1][j][5]), Long.parseLong(cinemaData2[p][1][j][6]),"-") + "\n"  + cinemaData2[p][1][j][4] + "\nPh:" + cinemaData2[p][1][j][2]);
					}
				}	
			}
			
		}
		else if(mCurrentRow < itemCount1)
		{	
			sb.append(itemData1[mCurrentRow][1] +"\n");
			sb.append(itemData1[mCurrentRow][2] +"\n");
			
			if(isToShare)
			{
				sb.append(itemData1[mCurrentRow][3] +"\n");
			}
			
			if(isFromCinemas){
				// List 1 rows use the now-showing label, while list 2 rows use the coming label.
				sb.append(SaleInformationLabel2[languageIndex] + "\n");
				sb.append(cinemaInfo[1] + "\n");
				sb.append(sm3MDNew.core.formatDateRange(Long.parseLong(itemData1[mCurrentRow][9]), Long.parseLong(itemData1[mCurrentRow][10]),"-"));
				sb.append(itemData1[mCurrentRow][cinemaNameIndex] + "\n");
				sb.append("Ph:" + cinemaInfo[2]);
			}else{
				int cinemaCount = (cinemaData1[mCurrentRow][0] != null)? cinemaData1[mCurrentRow][0].length : 0;
				if(cinemaCount > 0)
					sb.append(SaleInformationLabel2[languageIndex]);

				for(int j = 0; j < cinemaCount; j ++)
				{
					if(Integer.parseInt(cinemaData1[mCurrentRow][0][j][3]) == 1){
						sb.append("\n" + cinemaData1[mCurrentRow][0][j][1] + "\n" + sm3MDNew.core.formatDateRange(Long.parseLong(cinemaData1[mCurrentRow][0][j][5]), Long.parseLong(cinemaData1[mCurrentRow][0][j][6]),"-") + "\n" + cinemaData1[mCurrentRow][0][j][4] + "\nPh:" + cinemaData1[mCurrentRow][0][j][2]);
					}
				}	
				cinemaCount = (cinemaData1[mCurrentRow][1] != null)? cinemaData1[mCurrentRow][1].length : 0;
				if(cinemaCount > 0)
					sb.append("\n" + SaleInformationLabel[languageIndex]);

				for(int j = 0; j < cinemaCount; j ++)
				{
					if(Integer.parseInt(cinemaData1[mCurrentRow][1][j][3]) == 1){
						sb.append("\n" + cinemaData1[mCurrentRow][1][j][1] + "\n" + sm3MDNew.core.formatDateRange(Long.parseLong(cinemaData1[mCurrentRow][1][j][5]), Long.parseLong(cinemaData1[mCurrentRow][1][j][6]),"-") + "\n" + cinemaData1[mCurrentRow][1][j][4] + "\nPh:" + cinemaData1[mCurrentRow][1][j][2]);
					}
				}    	
			}
			
		}
		
		return sb.toString();
	}
	
	//shareItem: share image
	private void shareItem()
	{
		// Picks the image by the same row selection as buildDetailText. With no matching row, the
		// path stays empty and the extension stays ".png".
		int itemCount1 = (itemData1 != null)? itemData1.length : 0;
		int itemCount2 = (itemData2 != null)? itemData2.length : 0;

		String imagePath = "";
		String ext = ".png";		
		String title = "";
		String downloadDir = sm3MDNew.core.store.getStorageRoot();
		
		if(mCurrentRow >= itemCount1 && itemCount1 > 0 && itemCount2 > 0)
		{
			int p = mCurrentRow - itemCount1;
			imagePath = sm3MDNew.core.buildPath(itemData2[p][4], downloadDir);		
			ext = itemData2[p][6];
			title = itemData2[p][1];
		}
		else if(mCurrentRow < itemCount1)
		{	
			imagePath = sm3MDNew.core.buildPath(itemData1[mCurrentRow][4], downloadDir);
			ext = itemData1[mCurrentRow][6];			
			title = itemData1[mCurrentRow][1];
		}
		
		// The file name is the text after the last "/" plus the extension; "a/b/poster" with
		// ".jpg" gives "poster.jpg", and a path with no "/" is kept whole.
		String cachePath = imagePath.substring(imagePath.lastIndexOf("/") + 1) + ext;
		String imageCachePath = sm3MDNew.core.cacheImage(sm3MDNew.core.store.getStorageRoot() + "share" + "/mvGuide", imagePath, cachePath);
		
		// The saved-image notice is shown only when caching returned a path; sharing runs either
		// way.
		if(imageCachePath != null)
		{
			sm3MDNew.core.notifyImageSaved(this);
		}

		sm3MDNew.core.shareContent(this, title , buildDetailText(true) + "\n" + getResources().getString(R.string.sm3AdvText), new String[]{ imageCachePath });
	}
	
	//toggleFavourite: set favorite item
	private void toggleFavourite()
	{
		boolean isFav = false;
		String id = "";

		// A missing list counts as -1 here. Rows go to list 1 when it exists and either the row
		// falls in it or list 2 is empty.
		int itemCount1 = (itemData1 != null)? itemData1.length : -1;
		int itemCount2 = (itemData2 != null)? itemData2.length : -1;

		if(itemCount1 >= 0 && (mCurrentRow < itemCount1 || itemCount2 <= 0))
		{
			if(mCurrentRow < itemCount1)
			{
				id = itemData1[mCurrentRow][0];
				
				// updateFavourite returns the new flag string, which is written back into column 7
				// and then parsed to choose the highlight.
				itemData1[mCurrentRow][7] = sm3MDNew.core.updateFavourite(this, AnalyticsKeys.MOVIE_TABLE, id, itemData1[mCurrentRow][7]);
				isFav = Integer.parseInt(itemData1[mCurrentRow][7])  == 1;
			}
		}
		else
		{
			int p = mCurrentRow - itemCount1;
			id = itemData2[p][0];
			
			itemData2[p][7] = sm3MDNew.core.updateFavourite(this, AnalyticsKeys.MOVIE_TABLE, id, itemData2[p][7]);
			isFav = Integer.parseInt(itemData2[p][7]) == 1;		
		}
		
		// mAdapter is null until the pager is built, so only the stored flag changes before then.
		if(mAdapter != null)
		{
			if(isFav)
			{
				//Fav
				if(mUnFavList.contains(mCurrentRow))
				{
					mUnFavList.remove((Integer)mCurrentRow);
					
				}
				
				// A favourite gets the yellow background and black text; an unfavourited row gets
				// a white background and the pager colour.
				mAdapter.setItemHighlight(mCurrentRow, getResources().getColor(R.color.FavouriteColor), R.drawable.rounded_square_yellow_dropshadow_privileges, true);
			}
			else
			{
				//Unfav
				if(!mUnFavList.contains(mCurrentRow))
				{
					mUnFavList.add(mCurrentRow);
				}
				
				mAdapter.setItemHighlight(mCurrentRow, 0xffffffff, R.drawable.rounded_square_white_dropshadow, false);
			}
		}
	}
	
	@Override
	public void finish()
	{
		Intent intent = getIntent();
		// Both Vectors are Serializable extras added to the launching intent; result code -1 is
		// Activity.RESULT_OK.
		intent.putExtra("FavPositions", mFavList);
		intent.putExtra("UnFavPositions", mUnFavList);
		setResult(-1, intent);
		super.finish();
	}
	
}
