/*
 * Shows the list of businesses in one category, with one sponsor row pinned above the list, and
 * lets the user search, call, favourite or open a business. onCreate reads the parcelled intent
 * info, initViews builds the header, search and sponsor views, and then a background LoadTask
 * queries the list data that onDataLoaded binds. The list position spans three blocks in order:
 * sponsor rows, then middle rows, then bottom rows, with sponsorCount and middleCount marking the
 * borders. A search swaps in filteredRows instead. LoadTask shares fields such as selectedIndex,
 * phoneNumbers and branchRows with the UI thread. Clicks lead to the detail or branch screens, to
 * call dialogs, or to the free call overlay.
 */
package com.sm3.MDNew.Category;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.evsato.AppController;
import business.detail.BannerPagerAdapter;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.Prefs;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.myCom.ui.ScrollingTextView;
import com.sm3.sm3MobileDirectory.Map.ShowNearestBusinessLocation;

import com.google.android.gms.ads.AdListener;

import data.DataQuery;
import theme.ThemeColors;
import text.TextFormatter;
import listener.ActionListener;
import app.adapter.AdapterDelegate;
import app.adapter.ArticleAdapter;
import app.adapter.ItemClickHandler;
import app.adapter.ViewHolder;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Besides being the screen, the activity receives list clicks through onItemClick and callbacks
 * through onAction from the views the core view builder creates. Many fields are only set once
 * onDataLoaded has run, so handlers that fire earlier see them null.
 */
public class Business extends AppCompatActivity implements AdapterView.OnItemClickListener, ActionListener {
	//business speed dial
	private String[][] middleSpeedDialRows,topSpeedDialRows;

	/**
	 * selectedIndex is the clicked position in the combined list, or in filteredRows while
	 * searching. sponsorCount and middleCount turn it into an index inside one block. paddingPx
	 * comes from the Padding10 dimension. maxDialogHeight is 85% of the screen height and caps the
	 * branch list dialog.
	 */
	private int selectedIndex,selectedPhoneIndex,languageIndex,sponsorId,searchLevel,middleCount,sponsorCount,paddingPx,maxDialogHeight;
	//actions
	private final int taskLoad=1,taskDetail=2,requestSearch=3,taskSelect=4,requestCallPhoneDial=10,requestCallPhoneInfo=11,requestLocationPerm=12;
	//activity request codes
	private int requestDetail=5,requestBranch=6,requestLocation=7;
	//views
	private RelativeLayout searchBoxHolder,searchBox,floatingSearchBox,sponsorContainer,onlinePicHolder,floatingSearchBar,bannerPagerHolder;
	/**
	 * The separator and sponsor container are shown or hidden together by bindSponsorView,
	 * showSponsorViews and hideSponsor.
	 */
	private LinearLayout separatorLayout;
	private EditText searchEdit,floatingSearchEdit;
	private ImageView sponsorLogo;
	private RecyclerView categoryList;
	private MyParallaxListView mainListView;
	private CategoryAdapter categoryAdapter;
	//mode
	private boolean isDirectoryEnabled,searchActive,inBottomSection;
	//others
	private String[][] middleRows,bottomRows,sponsorRows,filteredRows,branchRows,branchSummaries;
	/**
	 * sponsorRowData is the pinned sponsor row and sponsorRowFlags is its speed dial flag row.
	 * sponsorRow, read from the intent's icons, is the free call sponsor. phoneNumbers is filled
	 * in the background by fillPhoneDetail. callArgs keeps the phones passed to dialBusiness so
	 * that the permission callback can still dial them.
	 */
	private String[] phoneNumbers,sponsorRow,sponsorRowFlags,sponsorRowData,mainIntentRow,intentRow,callArgs;
	/**
	 * dialogTitle is the title shared by the branch dialogs and the call dialog. lastTitleKey
	 * holds the column 8 id of the row whose branches were last queried, so tapping the same row
	 * again skips the query.
	 */
	private String sponsorLogoRes,dialogTitle,lastTitleKey;
	/**
	 * topLogoResIds caches one logo resource per sponsor row, with -1 meaning it has not been
	 * looked up yet. branchIdList feeds the analytics key that is passed to the call dialog.
	 */
	private int[] topLogoResIds,branchIdList;
	private ThemeColors colorTheme;
	private InputMethodManager inputMethodManager;
	private Typeface typeface;
	private FirebaseAnalytics analytics;
	private Dialog waitDialog;
	private BusinessIntentExtraInfo intentExtraInfo;
	//add to favourite
	private List<String> favouriteIds;
	//advertise
	private ViewPager bannerPager;
	private String[][] bannerRows;
	private boolean hasFreeCallSponsor;
	private View freeCallView;
	/**
	 * Stays -1 until the free call ad fails to load. The tutorial dismissal in onAction only shows
	 * the ad while the value is still -1.
	 */
	private int lastAdErrorCode=-1;

	/**
	 * Set in onPause when the user leaves the app, and checked once in the next onResume to decide
	 * whether the session has expired.
	 */
	private boolean resumedFromBackground=false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The parcel is the only state saved. On restore it rebuilds intentRow and mainIntentRow,
		// and the list data is loaded again by onCreate.
		super.onSaveInstanceState(outState);
		//save intent info
		outState.putParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),intentExtraInfo);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The shared core object is static, so after the process is recreated it can be null and
		// is rebuilt here before any handler uses it.
		if(savedInstanceState!=null){
			//loading intent info
			intentExtraInfo=(BusinessIntentExtraInfo)savedInstanceState.getParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
			//update datas
			applyIntentInfo();

			if(sm3MDNew.core==null){
				sm3MDNew.core=new AppController(this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readIntentExtras has to run before initViews, because the header title and LoadTask read
		// intentRow and mainIntentRow.
		super.onCreate(savedInstanceState);
		readIntentExtras();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dir_business_list);
		
		//init
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//for ads
		if(resumedFromBackground){
			resumedFromBackground=false;
			// A session start time of 0 or less skips the check. 10800000 ms is 3 hours, so a
			// return after at least that long restarts the session.
			long startTime=sm3MDNew.core.getSessionTime(this);
			if(startTime>0){
				if(System.currentTimeMillis()-startTime>=10800000L){
					sm3MDNew.core.restartSession(this);
				}
			}
		}
		//for analytics
		if(analytics==null){
			// The analytics instance is fetched once, lazily, so every resume reports the screen
			// name.
			analytics=((sm3DIRApplication)getApplication()).getFirebaseAnalytics();
		}
		analytics.setCurrentScreen(this,getResources().getString(R.string.BusinessScreenName),null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only a pause that leaves the app is marked. Switching to this app's own detail or branch
		// screens keeps the session and the flag untouched.
		if(sm3MDNew.core.isLeavingApp(this)){
			sm3MDNew.core.markPaused(this);
			resumedFromBackground=true;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing first keeps the wait dialog's window from staying attached to an activity
		// that is being destroyed.
		dismissWaitDialog();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event) {
		// The back key closes one layer at a time: first the free call overlay, then the search
		// box, then the banner pager, and only then the activity. While the overlay's tutorial is
		// visible, back is consumed and does nothing.
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if(freeCallView.getVisibility()==View.VISIBLE){
					//if tutorial is showing, skip hide free call view
					View tutorialView=freeCallView.findViewById(R.id.FreeCallSponsorTutorialView);
					if(tutorialView!=null&&tutorialView.getVisibility()==View.VISIBLE){
						return true;
					}
					freeCallView.setVisibility(View.GONE);
				}
				else{
					if(searchBox.getVisibility()==View.VISIBLE){
						hideSearchBox();
					}
					else{
						if(bannerPagerHolder!=null&&bannerPagerHolder.getVisibility()==View.VISIBLE){
							bannerPagerHolder.setVisibility(View.GONE);
						}
						else{
							finish();
						}
					}
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Sets up the ad only for the free call sponsor whose id equals the default_fcsID resource.
     * Settings 1 and 5 are read from the core, and showAd is true only when setting 1 is 22 and
     * setting 5 is not. onAction type 4 writes 22 into setting 5, so after the tutorial has been
     * dismissed showAd is false and a loaded ad becomes visible at once.
     */
    private void setupFreeCallAd() {
        if(sponsorRow==null)return;
        if(Integer.parseInt(sponsorRow[8])!=getResources().getInteger(R.integer.default_fcsID)){
            return;
        }
        int mmmActiveID=1;
        int fmmActiveID=5;
        int mmmAdStatus=sm3MDNew.core.getIntSetting(mmmActiveID);
        int freeCallAdStatus=sm3MDNew.core.getIntSetting(fmmActiveID);
        final boolean showAd=(mmmAdStatus==22&&freeCallAdStatus!=22);
        final AdView adView=(AdView)freeCallView.findViewById(R.id.FreeCallSponsorAdView);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The error code is kept so that onAction type 4 can leave the ad hidden after a
                // failed load.
                lastAdErrorCode=errorCode;
            }
            @Override
            public void onAdLoaded() {
                if(!showAd){
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The ad request comes from the shared core object. The listener above decides visibility
        // once the load finishes.
        adView.loadAd(sm3MDNew.core.adRequest);
    }

	private void loadData(){
		// The wait dialog is dismissed in LoadTask.onPostExecute, which then calls onDataLoaded.
		showWaitDialog();
		//load data
		new LoadTask().execute(taskLoad);
	}

	/**
	 * Reads the parcel from the launching intent. If it is absent, intentExtraInfo stays null and
	 * LoadTask returns without data.
	 */
	private void readIntentExtras(){
		//intent extras
		intentExtraInfo=(BusinessIntentExtraInfo)getIntent().getParcelableExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
		//update datas
		applyIntentInfo();
	}

	private void loadFavouriteIds(){
		// Favourites are looked up by the category key in intentRow[8]. A null result leaves
		// favouriteIds null, and every reader checks for null before calling contains.
		String[] tmpArray=sm3MDNew.core.dataQuery.getFavouriteIds(intentRow[8]);
		if(tmpArray!=null){
			favouriteIds= Arrays.asList(tmpArray);
		}
		else{
			favouriteIds=null;
		}
	}

	/**
	 * Mirrors setupHeaderAndSearch for the floating search bar. onDataLoaded shows exactly one of
	 * the two bars, based on searchLevel and isDirectoryEnabled.
	 */
	private void setupFloatingSearch() {
		floatingSearchBar=(RelativeLayout)findViewById(R.id.DIRBListRlFloatingSearch);
		floatingSearchBox=(RelativeLayout)findViewById(R.id.DIRBListRlFloatingSearchBox);
		floatingSearchBox.setVisibility(View.GONE);
		floatingSearchBar.setBackgroundResource(0);
		floatingSearchEdit=(EditText)findViewById(R.id.DIRBListTxtFloatingSearch);
		floatingSearchEdit.setTypeface(null);
		floatingSearchEdit.setHint("");
		//start searching after press search button on the keyboard
		floatingSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		floatingSearchEdit.setOnEditorActionListener(this::onFloatingSearchAction);
		//clear/back search button
		findViewById(R.id.DIRBListImgFloatingDelBack).setOnClickListener(this::onFloatingClearClick);
		//search label
		TextView lblFloatingSearch = (TextView)findViewById(R.id.DIRBListLblFolatingSearch);
		lblFloatingSearch.setTypeface(typeface);
		lblFloatingSearch.setOnClickListener(this::onFloatingSearchLabelClick);
	}

	/**
	 * Runs on the LoadTask thread for taskSelect. With shouldFilter true (refKey -1) the pinned
	 * sponsor row is used and selectedIndex is left alone. Otherwise a position below sponsorCount
	 * picks sponsorRows and topSpeedDialRows, and a higher one picks middleRows and
	 * middleSpeedDialRows at position minus sponsorCount. For example, with sponsorCount 2,
	 * position 3 selects middleRows[1].
	 */
	private void fillDetailMessage(Message msg,int position,boolean shouldFilter){
		//init
		if(!shouldFilter){
			selectedIndex=position;
		}
		// The business id is the last element of intentRow, the same value LoadTask uses as bzId.
		int bzId=Integer.parseInt(intentRow[intentRow.length-1]);
		String[] currentRow=shouldFilter?sponsorRowData:(selectedIndex<sponsorCount?sponsorRows[selectedIndex]:middleRows[selectedIndex-sponsorCount]);
		String[] analyticsItem=shouldFilter?sponsorRowFlags:(selectedIndex<sponsorCount?topSpeedDialRows[selectedIndex]:middleSpeedDialRows[selectedIndex-sponsorCount]);
		//query data
		int catId=Integer.parseInt(currentRow[12]);
		String catKey=currentRow[11];
		//for later
		dialogTitle=pickLocalizedName(currentRow);
		if(catKey!=null&&!catKey.trim().isEmpty()){
			//branch
			if(lastTitleKey==null||!lastTitleKey.equals(currentRow[8])){
				lastTitleKey=currentRow[8];
				String[][][] result=sm3MDNew.core.dataQuery.queryCategoryItems(catKey, Integer.parseInt(mainIntentRow[mainIntentRow.length - 1]),bzId,languageIndex);
				// Only the first table of the result holds branch rows. A null there leaves
				// branchSummaries with its previous value.
				branchRows=(result!=null&&result[0]!=null)?result[0]:null;
				if(branchRows!=null){
					// Collects each branch id from column 8 so that one query can return the phone
					// summaries, whose indices follow branchRows. BranchAdapter relies on that
					// order.
					int[] idList=new int[branchRows.length];
					for(int i=0;i<idList.length;i++){
						idList[i]=Integer.parseInt(branchRows[i][8]);
					}
					branchSummaries=sm3MDNew.core.dataQuery.queryBranchSummaries(idList,Integer.parseInt(analyticsItem[1]) - 1,false);
				}
			}
			msg.arg2=1;
		}
		else{
			//no branch
			String[] row=sm3MDNew.core.dataQuery.loadRow(Integer.parseInt(currentRow[8]),Integer.parseInt(analyticsItem[1])-1,false);
			row=sm3MDNew.core.normalizeRow(row);
			// branchIdList is refreshed here because the call dialog's analytics key is built from
			// it.
			branchIdList=sm3MDNew.core.dataQuery.getIdsFor(catId,bzId);
			msg.arg2=2;
			msg.obj=row;
		}
	}

	/**
	 * A false tag marks a pager that has no adapter yet. openBannerAt creates the adapter on the
	 * first open. The recycler view shows the banner thumbnails in one horizontal row.
	 */
	private void setupBannerPager() {
		bannerPagerHolder=(RelativeLayout)findViewById(R.id.DIRBListRlBannerPagerHolder);
		bannerPager=(ViewPager)findViewById(R.id.DIRBListVPager);
		bannerPager.setTag(false);
		categoryList=(RecyclerView)findViewById(R.id.DIRBListRcV);
		LinearLayoutManager layoutManager=new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		categoryList.setLayoutManager(layoutManager);
	}

	/**
	 * Binds the pinned sponsor from the first row of table 1 of the nearby items, and its flags
	 * from table 1 of the featured items. A null table hides only the separator. An id below 1
	 * returns early, before the item view is built and before setupBannerPager runs, so
	 * bannerPager and categoryList stay unset.
	 */
	private void bindSponsorView(){
		//bind sponsor business for top side
		String[][] tmpArray=intentExtraInfo.getNearbyItems()[1];
		separatorLayout=(LinearLayout)findViewById(R.id.DIRBListLlSeparator);
		sponsorContainer = (RelativeLayout)findViewById(R.id.DIRBListRlSponsor);
		onlinePicHolder=(RelativeLayout)findViewById(R.id.DIRBListRlSpOnlinePic);
		if(tmpArray==null) {
			separatorLayout.setVisibility(View.GONE);
		}
		else{
			String[][] flagArray=intentExtraInfo.getFeaturedItems()[1];
			sponsorRowFlags=flagArray!=null?flagArray[0]:null;
			separatorLayout.setVisibility(View.VISIBLE);
			separatorLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.MainCategoryListLight));
			sponsorRowData=tmpArray[0];
			//process the sponsor only if it has an id
			sponsorId=Integer.parseInt(sponsorRowData[8]);
			if(sponsorId < 1) {
				return;
			}
			View itemView = getLayoutInflater().inflate(R.layout.sponsor_link_item,null);
			// Keeps the logo resource as a string because openSponsorDetail passes it on as the
			// title.
			sponsorLogoRes=""+sm3MDNew.core.getIconResource(2,sponsorId);
			//logo
			sponsorLogo=(ImageView)itemView.findViewById(R.id.SponsorLinkItemImgLogo);
			ImageView spOnlinePicLogo=(ImageView)findViewById(R.id.DIRBListImgOnlinePicImgLogo);
			if(sponsorLogoRes.trim().isEmpty()){
				sponsorLogo.setVisibility(View.GONE);
				spOnlinePicLogo.setVisibility(View.GONE);
			}
			else{
				sponsorLogo.setImageResource(Integer.parseInt(sponsorLogoRes));
				sponsorLogo.setAdjustViewBounds(true);	
				//set logo size
				int iconSize=Prefs.getIconSize(this);
				sponsorLogo.getLayoutParams().width=iconSize;
				sponsorLogo.getLayoutParams().height=iconSize;
				//same to the sponsor image
				spOnlinePicLogo.setImageResource(Integer.parseInt(sponsorLogoRes));
				spOnlinePicLogo.setAdjustViewBounds(true);
				//set logo size
				spOnlinePicLogo.getLayoutParams().width=iconSize;
				spOnlinePicLogo.getLayoutParams().height=iconSize;
				//click sponsor online logo
				spOnlinePicLogo.setOnClickListener(this::onSponsorLogoClick);
			}
			//label 1/2
			final ScrollingTextView sponsorLabel1=(ScrollingTextView)itemView.findViewById(R.id.SponsorLinkItemLbl1);
			final ScrollingTextView sponsorLabel2=(ScrollingTextView)itemView.findViewById(R.id.SponsorLinkItemLbl2);
			sponsorLabel1.setTypeface(typeface);
			sponsorLabel2.setTypeface(typeface);
			// If either name column is empty, label1 shows the other name alone and label2 is
			// hidden, or made INVISIBLE when a logo exists so its space is kept. When both names
			// exist, the core picks their order from languageIndex.
			if(sponsorRowData[0].isEmpty()||sponsorRowData[1].isEmpty()){
				if(sponsorRowData[0].isEmpty()){
					sponsorLabel1.setText(TextFormatter.format(sponsorRowData[1]));
					if(sponsorLogoRes.isEmpty()){
						sponsorLabel2.setVisibility(View.GONE);
					}
					else{//set invisible it just occupy space
						sponsorLabel2.setVisibility(View.INVISIBLE);
					}
				}
				else{
					sponsorLabel1.setText(TextFormatter.format(sponsorRowData[0]));
					if(sponsorLogoRes.isEmpty()){
						sponsorLabel2.setVisibility(View.GONE);
					}
					else{//set invisible it just occupy space
						sponsorLabel2.setVisibility(View.INVISIBLE);
					}
				}
			}
			else{
				//update according to language index
				sm3MDNew.core.viewBuilder.setLabelPair(sponsorLabel1,sponsorLabel2,sponsorRowData,languageIndex);
			}
			//favourite label
			TextView sponsorLabelFav = (TextView)itemView.findViewById(R.id.SponsorLinkItemLblFavIcon);
			// The favourite label starts hidden. showFavouriteIcon reveals it once the favourite
			// ids have loaded.
			sponsorLabelFav.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
			sponsorLabelFav.setTypeface(typeface);
			sponsorLabelFav.setVisibility(View.GONE);
			itemView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			//display phone button
			if(getResources().getBoolean(R.bool.isContainSpeedDial)){
				TextView bizPhone=(TextView)itemView.findViewById(R.id.SponsorLinkItemLblPh);
				//only with phone can use speed dial
				if(sponsorRowFlags[0].equals("1")){
					bizPhone.setVisibility(View.VISIBLE);
					bizPhone.setTypeface(typeface);
					bizPhone.setOnClickListener(this::onSpeedDialClick);
				}
				else{
					bizPhone.setVisibility(View.GONE);
				}
			}
			//add item view
			sponsorContainer.setVisibility(View.VISIBLE);
			// Clearing the container first keeps a second bind from stacking a duplicate sponsor
			// item.
			sponsorContainer.removeAllViews();
			sponsorContainer.addView(itemView);
			//click on others
			sponsorContainer.setOnClickListener(this::onSponsorClick);
			//banner pager
			setupBannerPager();
		}
	}

	/**
	 * The title falls back to intentRow[0] when no localized name exists for the current language.
	 * The map bar opens the nearest location screen through requestLocation.
	 */
	private void setupHeaderAndSearch() {
		(findViewById(R.id.DIRBListLlHeaderMain)).setBackgroundColor(ContextCompat.getColor(this,R.color.MainCategoryListDark));
		TextView lblTitle=(TextView)findViewById(R.id.DIRBListLblTitle);
		String cMainText=sm3MDNew.core.getLocalizedName(intentRow, languageIndex);
		if(cMainText.isEmpty()) {
			cMainText=intentRow[0];
		}
		lblTitle.setText(TextFormatter.format(cMainText));
		lblTitle.setTypeface(typeface);
		searchBoxHolder=(RelativeLayout)findViewById(R.id.DIRBListRlSearchBoxHolder);
		searchBox=(RelativeLayout)findViewById(R.id.DIRBListRlSearchBox);
		searchBox.setVisibility(View.GONE);
		searchBoxHolder.setBackgroundResource(0);
		searchEdit=(EditText)findViewById(R.id.DIRBListTxtSearch);
		searchEdit.setTypeface(null);
		searchEdit.setHint("");
		//start searching after press search button on the keyboard
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(this::onSearchAction);
		//clear/back search button
		findViewById(R.id.DIRBListImgDelBack).setOnClickListener(this::onSearchClearClick);
		//search label
		TextView lblSearch=(TextView)findViewById(R.id.DIRBListLblSearch);
		lblSearch.setTypeface(typeface);
		lblSearch.setOnClickListener(this::onSearchLabelClick);
		//map bar
		ImageView imgMapBar = (ImageView)findViewById(R.id.DIRBListImgMapBar);
		imgMapBar.setAdjustViewBounds(true);
		imgMapBar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgMapBar.setOnClickListener(this::onMapClick);
	}

	/**
	 * Runs on the LoadTask thread. The gallery is queried first for this sponsor within the
	 * category intentRow[8]. If that gives no rows in table 1, the query is repeated with a null
	 * category. A view is recorded only when banners exist and the network is available.
	 */
	private void loadBannerData(String itemId, long timeStamp){
		String[][][] result=sm3MDNew.core.dataQuery.loadGalleryData(itemId,intentRow[8],timeStamp);
		bannerRows=result!=null?(result[1]!=null?result[1]:null):null;
		if(bannerRows==null){
			result=sm3MDNew.core.dataQuery.loadGalleryData(itemId,null,timeStamp);
			bannerRows=result!=null?result[1]:null;
		}
		//if found banner image, mark view if network is available
		if(bannerRows!=null&&sm3MDNew.core.isNetworkAvailable(this)){
			sm3MDNew.core.recordViewed(Integer.parseInt(itemId));
		}
	}

	/**
	 * Feeds the horizontal banner strip through ArticleAdapter, which createHelper wires up.
	 * getItemViewType returns the position, so every item has its own view type, and onItemClick
	 * receives that type as the banner index.
	 */
	private class BannerAdapter implements ItemClickHandler, AdapterDelegate{
		/**
		 * The storage root is read once, when the adapter is created, and is used to turn the
		 * remote image paths into local cache paths.
		 */
		private String cacheKey = sm3MDNew.core.store.getStorageRoot();

		@Override
		public void onItemClick(int viewType, int position, ViewHolder viewHolder, ArticleAdapter helper) {
			// viewType equals the position, so the pager opens at the thumbnail that was tapped.
			openBannerAt(viewType);
		}

		/**
		 * Each cell is a square of the icon size from Prefs, with a right margin of paddingPx
		 * between cells. Because the view is inflated against the RecyclerView parent, its layout
		 * params are RecyclerView.LayoutParams, which makes the cast valid.
		 */
		private class BannerViewHolder extends ViewHolder {
			int imageSize;
			ImageView imageView;

			public BannerViewHolder(View itemView) {
				super(itemView);
				imageView =(ImageView) itemView.findViewById(R.id.verImg1Text1_imgV);
				// The wait drawable shows until the queued download fills the image.
				imageView.setImageResource(R.drawable.wait);
				imageSize=Prefs.getIconSize(Business.this);
				//hide caption
				itemView.findViewById(R.id.verImg1Text_lblImgCap).setVisibility(View.GONE);
				//set size
				View rlImgHolder=(RelativeLayout)itemView.findViewById(R.id.verImg1Text1_RlImgHolder);
				rlImgHolder.getLayoutParams().width=imageSize;
				rlImgHolder.getLayoutParams().height=imageSize;
				imageView.setAdjustViewBounds(true);
				RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)imageView.getLayoutParams();
				layoutParams.width=imageSize;
				layoutParams.height=imageSize;
				RecyclerView.LayoutParams holderParams=(RecyclerView.LayoutParams)itemView.getLayoutParams();
				holderParams.width=imageSize;
				holderParams.height=imageSize;
				holderParams.rightMargin=paddingPx;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
			return new BannerViewHolder(getLayoutInflater().inflate(R.layout.ver_img1_text1,parent,false));
		}

		/**
		 * Columns 1 and 2 of a banner row are mapped to local paths, and column 0 (the image id)
		 * and column 6 go to the download queue. The queue loads the image into the holder's view
		 * and uses the deal thumbnail folder under the storage root.
		 */
		private void bindBanner(final BannerViewHolder holder,int position){
			String[] tmpArray = bannerRows[position];
			String memo=sm3MDNew.core.toLocalPath(tmpArray[1], cacheKey);
			String link=sm3MDNew.core.toLocalPath(tmpArray[2], cacheKey);
			sm3MDNew.core.queueDownload(Business.this,"tbl_MD_onlineB_Img",tmpArray[0],holder.imageView,memo,link,null,tmpArray[6],"android.widget.RelativeLayout",30,-1, sm3MDNew.core.store.getStorageRoot() + sm3MDNew.core.feedUpdater.dealThumbPath);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder,int position){
			if(viewHolder instanceof BannerViewHolder){
				bindBanner((BannerViewHolder)viewHolder, position);
			}
		}

		@Override
		public int getItemViewType(int position){
			return position;
		}

		@Override
		public boolean onItemLongClick(int item, int viewType, ViewHolder holder, ArticleAdapter helper){
			// Returning true consumes long presses without any action.
			return true;
		}

		@Override
		public int getItemCount(){
			// The adapter is only created in onDataLoaded after bannerRows was checked for null,
			// so the length is always available here.
			return bannerRows.length;
		}

		ArticleAdapter createHelper(){
			return new ArticleAdapter(this,this);
		}
	}

	/**
	 * The pager adapter is built on the first open only, and the tag then stays true. Later opens
	 * just move to the tapped page.
	 */
	private void openBannerAt(int startIndex){
		bannerPagerHolder.setVisibility(View.VISIBLE);
		ViewPager pager=bannerPager;
		if(!(boolean)pager.getTag()){
			setupBannerAdapter();
		}
		pager.setCurrentItem(startIndex);
	}

	/**
	 * The adapter gets the same bannerRows as the thumbnail strip, so page indices match thumbnail
	 * positions.
	 */
	private void setupBannerAdapter() {
		ViewPager pager=bannerPager;
		if(pager!=null){
			BannerPagerAdapter bannerAdapter=new BannerPagerAdapter(getSupportFragmentManager(),this,bannerRows);
			pager.setAdapter(bannerAdapter);
			bannerPager.setTag(true);
		}
	}

	/**
	 * A new adapter is needed because CategoryAdapter picks its colors in its constructor from
	 * searchActive, and getCount switches to filteredRows.
	 */
	private void showListAfterSearch(){
		//show list
		hideSponsor();
		refreshAdapter();
	}
	//for fast searching
	private void showFloatingSearchBox() {
		// The text is cleared each time the box opens, so an old keyword is not searched again.
		floatingSearchBox.setVisibility(View.VISIBLE);
		floatingSearchBar.setBackgroundResource(R.drawable.cylinder_transparent_white);
		floatingSearchEdit.setText("");
	}

	/**
	 * Used for a business without branches that has more than one phone. The dialog is shown
	 * before it is filled. hasSpeedDial is false, so a tap dials without the branch title
	 * handling.
	 */
	private void showBranchDialog(String[] phoneItems,int callIndex){
		View itemView=inflateDetailItem();
		itemView.setPadding(0,0,0,0);
		//show dialog
		final AlertDialog.Builder adb=new AlertDialog.Builder(this, R.style.CustomDialogTheme);
		adb.setView(itemView);
		adb.setCancelable(true);
		adb.create().show();
		//fill data
		fillBranchDetail(itemView,dialogTitle,phoneItems,callIndex,false);
		//individual branch dialog
		LinearLayout linearLayout=(LinearLayout)itemView.findViewById(R.id.BusinessDetailItemLlRaw);
		linearLayout.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
		linearLayout.setPadding(paddingPx/2,paddingPx/2,paddingPx/2,paddingPx);
	}
	//show search box for category search
	private void showSearchBox() {
		searchBox.setVisibility(View.VISIBLE);
		searchBoxHolder.setBackgroundResource(R.drawable.cylinder_transparent_white);
		searchEdit.setText("");
	}
	//call the selected phone of the free call sponsor item
	private void callSponsorPhone(boolean ppeOnly){
		// While searching, selectedIndex indexes filteredRows. Otherwise it is turned into a
		// bottom row index, for example 9 with 2 sponsor and 5 middle rows gives bottomRows[2].
		// The title is the column named by currentRow[10], and the number is phone answer
		// selectedPhoneIndex from phoneNumbers.
		if(searchActive){
			int catIdx=selectedIndex;
			String[] currentRow=filteredRows[catIdx];
			sm3MDNew.core.viewBuilder.showDirectCallDialog(this,currentRow[Integer.parseInt(currentRow[10])],sm3MDNew.core.dataQuery.parsePhone(phoneNumbers[selectedPhoneIndex]),languageIndex,analytics,sm3MDNew.core.dataQuery.getTrackingKey(1),intentRow,ppeOnly);
		}
		else{
			int catIdx=selectedIndex-sponsorCount-middleCount;
			String[] currentRow=bottomRows[catIdx];
			sm3MDNew.core.viewBuilder.showDirectCallDialog(this,currentRow[Integer.parseInt(currentRow[10])],sm3MDNew.core.dataQuery.parsePhone(phoneNumbers[selectedPhoneIndex]),languageIndex,analytics,sm3MDNew.core.dataQuery.getTrackingKey(1),intentRow,ppeOnly);
		}
	}
	//dialog for branch list
	private void showBranchListDialog(){
		// Lists the branches of the tapped business using branchRows and branchSummaries, which
		// fillDetailMessage filled. The list starts at WRAP_CONTENT, and after the first layout a
		// listener caps the dialog at maxDialogHeight.
		View linearLayout = getLayoutInflater().inflate(R.layout.listview_with_custom_title, null);
		//dialog builder
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this,R.style.ExitDialogTheme);
		alertDialogBuilder.setView(linearLayout);
		alertDialogBuilder.setCancelable(true);
		//set title
		linearLayout.findViewById(R.id.ListviewWithCustomTitleRlTitle).setBackgroundColor(ContextCompat.getColor(this,R.color.appColorWhite));
		linearLayout.findViewById(R.id.ListviewWithCustomTitleLblBackArrow).setVisibility(View.GONE);
		TextView titleView=(TextView)linearLayout.findViewById(R.id.ListviewWithCustomTitleLblTitle);
		titleView.setTypeface(typeface);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(TextFormatter.format(dialogTitle));
		ListView listView=(ListView)linearLayout.findViewById(R.id.ListviewWithCustomTitleLstV);
		BranchAdapter branchAdapter = new BranchAdapter(branchRows,branchSummaries);
		listView.setAdapter(branchAdapter);
		//set height for wrapping the space
		Dialog dialog=alertDialogBuilder.create();
		// The list wraps its content so that the first layout pass measures its natural height,
		// which the listener below compares with the cap.
		listView.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
		listView.setPadding(paddingPx, 0, paddingPx, 0);
		listView.setTag(true);
		dialog.show();
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//getting height before changing layout
				if(!(boolean)listView.getTag()){
					return;
				}
				listView.setTag(false);
				if(listView.getHeight()>maxDialogHeight){
					//make a fixed height to layout size
					dialog.getWindow().setLayout(listView.getWidth(),maxDialogHeight);
				}
				//remove listener
				listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	/**
	 * Builds a title and then the phones in rows of two. Each phone is parsed into text ([0]),
	 * type ([1]) and number ([2]). Types above 1 get an icon; the rest get a text label. With 3
	 * phones, i=1 closes the first row and i=2 gets an empty filler cell. Its own branch then adds
	 * the second row. With 1 phone, the filler is added and the loop breaks. With 0 phones only
	 * the title is shown.
	 */
	private void fillBranchDetail(View itemView, String bizName, String[] itemPhones,int callIndex, boolean hasSpeedDial){
		//hide header
		itemView.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
		//fill extra phone informations
		int itemCount=itemPhones!=null?itemPhones.length:0;
		LinearLayout linearLayout=(LinearLayout)itemView.findViewById(R.id.BusinessDetailItemLlRaw);
		linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.TransparentColor));
		// Views are cleared because BranchAdapter passes recycled views back in.
		linearLayout.removeAllViews();
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setVisibility(View.VISIBLE);
		//title
		TextView lblTitleTextView=sm3MDNew.core.viewBuilder.createStyledTextView(this,bizName,R.style.MyTextStyleBlack);
		lblTitleTextView.setGravity(Gravity.CENTER);
		lblTitleTextView.setSingleLine(true);
		lblTitleTextView.setPadding(paddingPx,paddingPx,paddingPx,paddingPx);
		lblTitleTextView.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin=paddingPx;
		lblTitleTextView.setLayoutParams(layoutParams);
		linearLayout.addView(lblTitleTextView);
		//parent row--start with
		LinearLayout parentRow=sm3MDNew.core.viewBuilder.createEmptyRow(this);
		//item side, fill data with extra side data
		int[] disPhIconSize=sm3MDNew.core.getContactIconSize();
		int leftPadding=(int)(getResources().getDimension(R.dimen.Padding2));
		int spaceNumPadding=(int)(getResources().getDimension(R.dimen.Padding2));
		for(int i=0;i<itemCount;i++){
			String[] phoneDetails= sm3MDNew.core.dataQuery.parsePhone(itemPhones[i]);
			//start
			LinearLayout subRow=sm3MDNew.core.viewBuilder.createEmptyRow(this);
			LinearLayout.LayoutParams row1LayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			row1LayoutParams.gravity=Gravity.CENTER_VERTICAL;
			if(Integer.parseInt(phoneDetails[1])>1){
				//image
				View imgView=sm3MDNew.core.viewBuilder.createSizedImage(this,sm3MDNew.core.getIconResource(0,Integer.parseInt(phoneDetails[1])),disPhIconSize,LinearLayout.class.getName());
				imgView.setPadding(leftPadding,0,0,0);
				subRow.addView(imgView);
			}
			else{
				//ph number label
				TextView lblPhTextView=sm3MDNew.core.viewBuilder.createStyledTextView(this,"",R.style.MyTextStyleRedNormal);
				lblPhTextView.setText(sm3MDNew.core.formatIconText(phoneDetails[0], 0, 1, 1.8f));
				lblPhTextView.setPadding(leftPadding,0,0,0);
				subRow.addView(lblPhTextView,row1LayoutParams);
			}
			//option text label
			TextView lblInfoTextView=sm3MDNew.core.viewBuilder.createStyledTextView(this,sm3MDNew.core.formatPhone(phoneDetails[2],true),R.style.MyTextStyleBlack);
			lblInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			lblInfoTextView.setSingleLine(true);
			lblInfoTextView.setPadding(spaceNumPadding,paddingPx,0,paddingPx);
			subRow.addView(lblInfoTextView,row1LayoutParams);
			//click for calling
			subRow.setTag(phoneDetails);
			subRow.setTag(R.id.id_DIR_detailCall,callIndex);
			subRow.setTag(R.id.id_DIR_detailBranches,hasSpeedDial);
			subRow.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
			subRow.setOnClickListener(this::onDetailItemClick);
			//add item side
			LinearLayout.LayoutParams subRowLayoutParams=new LinearLayout.LayoutParams(0,(int) getResources().getDimension(R.dimen.DIR_DetailPhHeight),1f);
			// The right margin goes on even cells, the left cell of each pair. For an even count,
			// every cell except the last two gets a bottom margin, and for an odd count every cell
			// except the last, so the bottom row has none. For example, 4 phones give margins to
			// cells 0 and 1 only.
			if(i%2==0){
				subRowLayoutParams.rightMargin=paddingPx/2;
			}
			if(itemCount%2==0){
				if(i<itemCount-2){
					subRowLayoutParams.bottomMargin=paddingPx;
				}
			}
			else{
				if(i<itemCount-1){
					subRowLayoutParams.bottomMargin=paddingPx;
				}	
			}
			parentRow.addView(subRow,subRowLayoutParams);
			//add space in row
			if(itemCount%2!=0){
				if(i>=itemCount-1){
					TextView lblPhTextView=sm3MDNew.core.viewBuilder.createStyledTextView(this,"",R.style.MyTextStyle);
					lblPhTextView.setPadding(paddingPx,paddingPx,paddingPx,paddingPx);
					parentRow.addView(lblPhTextView,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
				}
			}
			if(itemCount<2){
				//add parent row
				linearLayout.addView(parentRow);
				break;
			}
			if(i>0){
				//two childs are there
				if(i%2>0){
					//add parent row
					linearLayout.addView(parentRow);
					//start with new row
					parentRow=sm3MDNew.core.viewBuilder.createEmptyRow(this);
				}
				else{
					if(i==itemCount-1){
						//add parent row
						linearLayout.addView(parentRow);
					}
				}
			}
		}
	}

	/**
	 * The banner holder is only shown when banners loaded and the banner views were set up in
	 * bindSponsorView.
	 */
	private void showSponsorViews() {
		sponsorContainer.setVisibility(View.VISIBLE);
		separatorLayout.setVisibility(View.VISIBLE);
		if(bannerRows!=null){
			if(categoryList!=null){
				onlinePicHolder.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Every detail item gets the same fonts and padding, whether it goes to the phone dialog or to
	 * the branch list.
	 */
	private View inflateDetailItem() {
		View holdingView=getLayoutInflater().inflate(R.layout.business_detail_item, null);
		//setting font
		((TextView)holdingView.findViewById(R.id.BusinessDetailItemLblName)).setTypeface(typeface);
		((TextView)holdingView.findViewById(R.id.BusinessDetailItemLblAddress)).setTypeface(typeface);
		((TextView)holdingView.findViewById(R.id.BusinessDetailItemLblLocation)).setTypeface(typeface);
		//padding border
		LinearLayout linearLayout=(LinearLayout)holdingView.findViewById(R.id.BusinessDetailItemLlMain);
		linearLayout.setPadding(0,paddingPx,0,0);
		//set padding to view
		holdingView.setPadding(0,0,0,paddingPx);
		return holdingView;
	}

	/**
	 * The order matters. The core, language and typeface are set before any view is bound.
	 * bindSponsorView sets sponsorRowData before loadData, because LoadTask reads it for the
	 * banners and the search.
	 */
	private void initViews() {
		if(sm3MDNew.core==null){
			sm3MDNew.core=new AppController(this);
		}
		//init
		languageIndex=sm3MDNew.core.getLanguageIndex(this);
		inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		typeface=sm3MDNew.core.typeface;
		colorTheme=new ThemeColors();
		isDirectoryEnabled = ((sm3DIRApplication)getApplication()).isPlayServicesAvailable();
		paddingPx=(int)getResources().getDimension(R.dimen.Padding10);
		// Index 1 of the screen size is the height, so the dialog cap is 85% of it.
		maxDialogHeight=(int)(sm3MDNew.core.getScreenSize(this)[1]*0.85);
		getWindow().getDecorView().setBackgroundColor(colorTheme.getBackgroundColor());
		//list view
		mainListView=(MyParallaxListView)findViewById(R.id.DIRBListLstV);
		mainListView.setOnItemClickListener(this);
		//common header and search UI.
		setupHeaderAndSearch();
		setupFloatingSearch();
		//Add sponsor item
		bindSponsorView();
		//set data after loaded all views
		loadData();
	}

	@Override
	public void onAction(int actionType,int answer,int lastItem) {
		if(hasFreeCallSponsor&&actionType==64){
			if(answer!=1){
				//hide if it is not for adding favourite
				freeCallView.setVisibility(View.GONE);
			}
		}
		if(actionType==64){
			if(answer==1){
				addFavourite();
				return;
			}
			BusinessIntentExtraInfo secondInfo;
			//get info
			try{
				// A clone is used so that setBranchData fills the child screen's copy and this
				// screen's intentExtraInfo stays unchanged. If cloning fails, nothing opens.
				secondInfo=intentExtraInfo.clone();
			}
			catch(CloneNotSupportedException e){
				System.out.println(e.getMessage());
				secondInfo=null;
			}
			if(secondInfo==null){
				return;
			}
			//set child business data
			sm3MDNew.core.setBranchData(sponsorRow,secondInfo);
			//open branch
			if(!sponsorRow[11].isEmpty()){
				//go branch screen with cat key
				openBranchActivity(false,secondInfo,true);
				return;
			}
			//else show detail activity with phone numbers
			openDetailActivity(secondInfo);
		}
		else if(actionType==2){//select
			//make call
			if(!hasFreeCallSponsor){
				return;
			}
			selectedPhoneIndex=answer;
			//in marshmallow, go to permission activity
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, requestCallPhoneDial);
				return;
			}
			callSponsorPhone(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
		}
		else if(actionType==4){
			// Writing 22 into setting 5 makes showAd false in later setupFreeCallAd runs, so a
			// loaded ad becomes visible at once.
			sm3MDNew.core.setIntSetting(5,22);
			freeCallView.setBackgroundColor(ContextCompat.getColor(this,R.color.TutorialTransparentColor));
			freeCallView.findViewById(R.id.FreeCallSponsorTutorialView).setVisibility(View.GONE);
			//hide overlay view
			freeCallView.findViewById(R.id.FreeCallSponsorRlTransparent1).setVisibility(View.GONE);
			freeCallView.findViewById(R.id.FreeCallSponsorRlTransparent2).setVisibility(View.GONE);
			//free call sponsor
			AdView sponsorAdView = (AdView)freeCallView.findViewById(R.id.FreeCallSponsorAdView);
			String[] phSponsorRow;
			// The sponsor id is 0 when there is no free call sponsor row, so the ad stays hidden.
			int phSponsorId = (phSponsorRow=sponsorRow)!=null?Integer.parseInt(phSponsorRow[8]):0;
			if(phSponsorId==getResources().getInteger(R.integer.default_fcsID)&&lastAdErrorCode==-1){
				sponsorAdView.setVisibility(View.VISIBLE);
			}
			else{
				sponsorAdView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==requestDetail||requestCode==requestBranch){
			//reload favourite id because user can remove or add favourite from detail page
			loadFavouriteIds();
			if(categoryAdapter!=null){
				categoryAdapter.notifyDataSetChanged();
			}
			if(sponsorRowData!=null){
				showFavouriteIcon();
			}
		}
	}
	
	//load data for listing
	private class LoadTask extends AsyncTask<Integer,Void,Message>{
		/**
		 * Runs off the main thread and writes activity fields that onPostExecute then reads on the
		 * main thread. msg.what carries the action back. params[1] is the section for taskDetail
		 * (1 bottom, 0 filtered) and the position or -1 for taskSelect.
		 */
		@Override
		protected Message doInBackground(Integer... params) {
			//action
			int action=params[0];
			//init
			Message msg=new Message();
			msg.what=action;
			if(action==taskLoad){
				// Without intent info an empty message is returned, and onPostExecute still calls
				// onDataLoaded, which binds an empty list.
				if(intentExtraInfo==null){
					return msg;
				}
				// Both ids are the last element of their row, for the main category and for this
				// business group.
				int idxCategoryId=Integer.parseInt(mainIntentRow[mainIntentRow.length-1]);
				int bzId=Integer.parseInt(intentRow[intentRow.length-1]);
				// Table 2 of the nearby items holds the listed sponsor rows. Table 1 holds the
				// pinned sponsor used by bindSponsorView.
				sponsorRows=intentExtraInfo.getNearbyItems()[2];
				middleRows=sm3MDNew.core.dataQuery.queryMainRows(idxCategoryId,bzId,languageIndex);
				bottomRows=sm3MDNew.core.dataQuery.queryBottomRows(idxCategoryId,bzId,languageIndex);
				//for speed dial
				if(getResources().getBoolean(R.bool.isContainSpeedDial)){
					// The speed dial arrays are parallel to sponsorRows and middleRows, index for
					// index. Readers index them by the same row index.
					topSpeedDialRows=intentExtraInfo.getFeaturedItems()[2];
					middleSpeedDialRows=sm3MDNew.core.dataQuery.querySpeedDialRows(idxCategoryId,bzId,languageIndex);
				}
				// These counts set the block borders for itemViewKind, openItemDetail and
				// fillDetailMessage. An absent block counts as 0.
				sponsorCount=sponsorRows!=null?sponsorRows.length:0;
				middleCount=middleRows!=null?middleRows.length:0;
				//search level
				searchLevel=sm3MDNew.core.dataQuery.getSearchLevel(idxCategoryId,bzId);
				//favourite
				loadFavouriteIds();
				//advertise
				if(sponsorRowData!=null){
					loadBannerData(sponsorRowData[8],System.currentTimeMillis());
				}
				else{
					bannerRows=null;
				}
			}
			else if(action==taskDetail){
				int catTmpId=params[1];
				if(catTmpId==1){
					// The combined list position minus both upper blocks gives the bottom row
					// index.
					int position=selectedIndex-sponsorCount-middleCount;
					fillPhoneDetail(bottomRows[position], msg);
				}
				else if(catTmpId==0){
					int selectedIndexLast=selectedIndex;
					// Filtered rows carry two extra fields. Copying length - 1 drops only the
					// trailing speed dial flag and keeps the section flag.
					int tmpLength=filteredRows[selectedIndexLast].length-1;
					String[] clonePhoneDetails=new String[tmpLength];
					System.arraycopy(filteredRows[selectedIndexLast], 0, clonePhoneDetails, 0, tmpLength);
					fillPhoneDetail(clonePhoneDetails, msg);
				}
			}
			else if(action==requestSearch){
				//if level < 1, use floating search ui, else search ui
				String keyWord=sm3MDNew.core.getInputText(searchLevel<1||!isDirectoryEnabled?floatingSearchEdit:searchEdit,true,getResources().getInteger(R.integer.kbLngZawgyi)).toLowerCase();
				Vector<String[]> tmpVector=new Vector<String[]>();
				// The pinned sponsor is matched first and gets the same two extra fields as
				// filterRows: a section flag of "1" and its own speed dial flag.
				if(sponsorRowData!=null){
					int mainRowIndex=0;
					int filteredRowsCount=sponsorRowData.length+2;
					int idxPos=(sponsorRowData[6].toLowerCase().contains(keyWord)||sponsorRowData[7].toLowerCase().contains(keyWord))?mainRowIndex:-1;
					if(idxPos>=mainRowIndex){
						String[] tmpRowData=new String[filteredRowsCount];
						System.arraycopy(sponsorRowData, 0, tmpRowData, 0, sponsorRowData.length);
						tmpRowData[filteredRowsCount-2]="1";
						tmpRowData[filteredRowsCount-1]=sponsorRowFlags[0];
						tmpVector.add(tmpRowData);
					}
				}
				// Adding sponsor rows, then middle rows, then bottom rows keeps the results in the
				// same order as the full list. Bottom rows get flags "0" and "0".
				filterRows(keyWord,sponsorRows,topSpeedDialRows,tmpVector,false);
				filterRows(keyWord,middleRows,middleSpeedDialRows,tmpVector,false);
				filterRows(keyWord,bottomRows,null,tmpVector,true);
				int tmpVectorSize=tmpVector.size();
				// No match gives null, which is what onPostExecute checks to show the not found
				// toast.
				if(tmpVectorSize<1){
					filteredRows=null;
				}
				else{
					filteredRows=new String[tmpVectorSize][];
					tmpVector.copyInto(filteredRows);
				}
			}
			else if(action==taskSelect){
				int refKey=params[1];
				//-1 means the sponsor on the top side
				fillDetailMessage(msg,refKey,refKey==-1);
			}
			return msg;
		}
		
		@Override
		protected void onPostExecute(Message msg) {
			super.onPostExecute(msg);
			// The task can end after the activity is gone, so the view code is skipped then.
			if(isDestroyed()){
				return;
			}
			dismissWaitDialog();
			//action
			int action=msg.what;
			//result
			if(action==taskLoad){
				onDataLoaded();
			}
			else if(action==requestSearch){
				//init
				showListAfterSearch();
				//check not found message
				if(filteredRows==null){
					String[] arrayTxt=getResources().getStringArray(R.array.search_result_no_data_found);
					String errTxt=arrayTxt[languageIndex];
					sm3MDNew.core.viewBuilder.showToast(Business.this, errTxt, 0, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
				}				
			}
			else if(action==taskDetail){
				// The message object comes from fillPhoneDetail: the row, its coordinate pair and
				// its address.
				final Object[] output=(Object[])msg.obj;
				final String[] catDetails=(String[])output[0];
				final String[] itemPhones=output[1]!=null?(String[])output[1]:null;
				// The category id is passed to the overlay only in playDir mode.
				final String dynamicCat=sm3MDNew.playDir?catDetails[8]:null;
				final String additionalInfo=(String)output[2];
				//tracking call using firebase analytics
				if(!sm3MDNew.playDir){
					// The tracking label is catDetails[8] twice, then intentRow[0] and
					// intentRow[8], joined by "|".
					String extraLabel=catDetails[8]+"|"+catDetails[8]+"|"+intentRow[0]+"|"+intentRow[8];
					sm3MDNew.core.logEvent(analytics,3,sm3MDNew.core.dataQuery.getTrackingKey(1),extraLabel);
				}
				if(freeCallView!=null){
					// The same name fallback as pickLocalizedName: prefer the column of the
					// current language, else the other one.
					String sponsorName=catDetails[languageIndex==1?1:0];
					if(sponsorName.isEmpty()){
						sponsorName=catDetails[languageIndex==1?0:1];
					}
					// The overlay receives the phones that fillPhoneDetail stored in phoneNumbers.
					// A phone chosen there comes back to onAction as type 2.
					sm3MDNew.core.viewBuilder.bindFreeCallSponsor(freeCallView,Business.this,sponsorName,phoneNumbers,dynamicCat,Business.this,additionalInfo, true);
					freeCallView.setVisibility(View.VISIBLE);
					//send analytics
					sm3MDNew.core.logEvent(Business.this,catDetails[8],catDetails[12],sm3MDNew.core.dataQuery.getDisplayName(null, catDetails,2,0),intentRow[8],intentRow[intentRow.length-1],false,mainIntentRow[8],mainIntentRow[mainIntentRow.length-1],"0",sm3MDNew.core.getFavouriteKey(null,catDetails));
				}
			}
			else if(action==taskSelect){
				// arg2 1 comes from the branch path in fillDetailMessage, and 2 from the phone
				// path.
				if(msg.arg2==1){
					//branch list
					showBranchListDialog();
				}
				else{
					//phone list
					String[] itemPhones=msg.obj!=null?(String[])msg.obj:null;
					if(itemPhones==null){
						return;
					}
					// Several phones open a dialog to choose one. A single phone dials directly
					// with branch mode off.
					if(itemPhones.length>1){
						showBranchDialog(itemPhones,selectedIndex);
					}
					else{
						dialBusiness(sm3MDNew.core.dataQuery.parsePhone(itemPhones[0]),selectedIndex,false);
					}
				}
			}
		}
	}
	
	private void dismissWaitDialog(){
		if(waitDialog!=null){
			if(waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}
	}
	
	//category listing
	private class CategoryAdapter extends BaseAdapter {
		/**
		 * selectedColor is only used when a position equals selectedPosition. The palettes depend
		 * on whether a search was active when this adapter was built.
		 */
		private int selectedPosition=-1,selectedColor;
		//colors
		private int[] altColors,mainColors;
		private GradientDrawable[] stripeDrawables;
		
		public CategoryAdapter() {
			// The filtered list uses the theme's main colors and has no stripe drawables.
			// bindFilteredRow never reads stripeDrawables.
			if(searchActive){
				mainColors=colorTheme.getMainColors();
				altColors=colorTheme.itemListColor;
				selectedColor=colorTheme.getSelectedColor();
			}
			else{
				mainColors=getResources().getIntArray(R.array.MainCategoryList);
				altColors=colorTheme.itemListColor;
				//selected
				selectedColor=ContextCompat.getColor(Business.this,R.color.listOnClickColor);
				//stripes
				stripeDrawables=new GradientDrawable[]{
					sm3MDNew.core.createBackground(Business.this,1,mainColors[1],-1,-1,0,null),
					sm3MDNew.core.createBackground(Business.this,1,mainColors[0],-1,-1,0,null)
				};
			}
		}

		/**
		 * kind 1 binds a middle row and any other kind a bottom row. For example, with 2 sponsor
		 * and 3 middle rows, position 3 is middleRows[1] and position 6 is bottomRows[1].
		 */
		private void bindTopRow(View linearLayout, int position,int kind) {
			linearLayout.findViewById(R.id.TopListItemImgLogo).setVisibility(View.GONE);
			linearLayout.findViewById(R.id.TopListItemLbl1).setVisibility(View.GONE);
			TextView lbl2=(TextView)linearLayout.findViewById(R.id.TopListItemLbl2);
			TextView phTextView=(TextView) linearLayout.findViewById(R.id.TopListItemLblPh);
			if(kind==1){
				int rowIndex=position;
				// For kind 1 the position always lies inside the middle block, so the offset index
				// is the one used.
				if((position - sponsorCount)<middleCount){
					rowIndex=position-sponsorCount;
				}
				String[] currentRow=middleRows[rowIndex];
				String tmpName=currentRow[languageIndex==1?1:0];
				if(tmpName.isEmpty()){
					tmpName=currentRow[languageIndex==1?0:1];
				}
				lbl2.setText(TextFormatter.format(tmpName));
				if(favouriteIds!=null&&favouriteIds.contains(middleRows[rowIndex][8])){
					linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.VISIBLE);
				}
				else{
					linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.GONE);
				}
				if(getResources().getBoolean(R.bool.isContainSpeedDial)){
					//only with phone can use speed dial
					if(middleSpeedDialRows[rowIndex][0].equals("1")){
						//dial button
						phTextView.setVisibility(View.VISIBLE);
						// The tag holds the combined list position. fillDetailMessage turns it
						// back into a middle row index.
						phTextView.setTag(position);
						phTextView.setOnClickListener(this::onMiddleDialClick);
					}
					else{
						phTextView.setVisibility(View.GONE);
					}
				}
				else{
					phTextView.setVisibility(View.GONE);
				}
				//background
				if(position==selectedPosition){
					linearLayout.setBackgroundColor(selectedColor);
				}
				else if(position%2==0){
					phTextView.setBackground(stripeDrawables[0]);
					linearLayout.setBackgroundColor(mainColors[0]);
				}
				else{
					phTextView.setBackground(stripeDrawables[1]);
					linearLayout.setBackgroundColor(mainColors[1]);
				}
			}
			else{
				// Recycled views may come from rows that showed a dial button, so it is hidden
				// before a bottom row is bound.
				phTextView.setVisibility(View.GONE);//to avoid reuse data
				int rowIndex=position-sponsorCount-middleCount;
				String[] currentRow=bottomRows[rowIndex];
				String tmpName=currentRow[languageIndex==1?1:0];
				if(tmpName.isEmpty()){
					tmpName=currentRow[languageIndex==1?0:1];
				}
				lbl2.setText(TextFormatter.format(tmpName));
				if(favouriteIds!=null&&favouriteIds.contains(bottomRows[rowIndex][8])){
					linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.VISIBLE);
				}
				else{
					linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.GONE);
				}
				//background
				if(position==selectedPosition){
					linearLayout.setBackgroundColor(selectedColor);
				}
				else if(position%2==0){
					linearLayout.setBackgroundColor(altColors[1]);
				}
				else{
					linearLayout.setBackgroundColor(altColors[0]);
				}
			}
		}

		/**
		 * Looks up each sponsor logo once and caches it in topLogoResIds. Both -1 and 0 mean no
		 * logo, and the image is hidden.
		 */
		private void bindSponsorRow(View linearLayout, int position) {
			ImageView imgView=(ImageView)linearLayout.findViewById(R.id.TopListItemImgLogo);
			if(topLogoResIds[position]==-1){
				topLogoResIds[position]=sm3MDNew.core.getIconResource(2,Integer.parseInt(sponsorRows[position][8]));
			}
			int logoResId=topLogoResIds[position];
			if(logoResId!=-1&&logoResId!=0) {
				imgView.setVisibility(View.VISIBLE);
				imgView.setImageResource(logoResId);
			}
			else{
				imgView.setVisibility(View.GONE);
			}
			//binding labels
			TextView label1TextView=(TextView)linearLayout.findViewById(R.id.TopListItemLbl1);
			TextView label2TextView=(TextView)linearLayout.findViewById(R.id.TopListItemLbl2);
			TextView phTextView=(TextView) linearLayout.findViewById(R.id.TopListItemLblPh);
			label1TextView.setVisibility(View.VISIBLE);
			label2TextView.setVisibility(View.VISIBLE);
			if(getResources().getBoolean(R.bool.isContainSpeedDial)){
				//only with phone can use speed dial
				if(topSpeedDialRows[position][0].equals("1")){
					//dial button
					phTextView.setVisibility(View.VISIBLE);
					phTextView.setTag(position);
					phTextView.setOnClickListener(this::onTopDialClick);
				}
				else{
					phTextView.setVisibility(View.GONE);
				}
			}
			else{
				phTextView.setVisibility(View.GONE);
			}
			//favourite
			if(favouriteIds!=null&&favouriteIds.contains(sponsorRows[position][8])){
				linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.VISIBLE);
			}
			else{
				linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.GONE);
			}
			// If either name is blank, label1 shows the name that exists and label2 is cleared, so
			// text from a recycled row does not linger.
			if(sponsorRows[position][0].trim().isEmpty()||sponsorRows[position][1].trim().isEmpty()){
				if(sponsorRows[position][0].isEmpty()){
					label1TextView.setText(TextFormatter.format(sponsorRows[position][1]));
					label2TextView.setText("");
				}
				else{
					label1TextView.setText(TextFormatter.format(sponsorRows[position][0]));
					label2TextView.setText("");
				}	
			}
			else{
				//set text view data
				sm3MDNew.core.viewBuilder.setLabelPair(label1TextView,label2TextView,sponsorRows[position],languageIndex);
			}
			//background
			if(position==selectedPosition){
				linearLayout.setBackgroundColor(selectedColor);
			}
			else if(position%2==0){
				phTextView.setBackground(stripeDrawables[0]);
				linearLayout.setBackgroundColor(mainColors[0]);
			}
			else{
				phTextView.setBackground(stripeDrawables[1]);
				linearLayout.setBackgroundColor(mainColors[1]);
			}
		}
		
		/**
		 * Filtered rows only show the localized name and the favourite icon. The palette is chosen
		 * by the last field, the speed dial flag from filterRows: "1" gets the main colors and
		 * anything else the alternate ones.
		 */
		private void bindFilteredRow(View linearLayout, int position) {
			linearLayout.findViewById(R.id.TopListItemImgLogo).setVisibility(View.GONE);
			linearLayout.findViewById(R.id.TopListItemLbl1).setVisibility(View.GONE);
			linearLayout.findViewById(R.id.TopListItemLblPh).setVisibility(View.GONE);
			//binding labels
			TextView lbl2=(TextView)linearLayout.findViewById(R.id.TopListItemLbl2);
			String[] currentRow=filteredRows[position];
			String tmpName=currentRow[languageIndex==1?1:0];
			if(tmpName.isEmpty()){
				tmpName=currentRow[languageIndex==1?0:1];
			}
			lbl2.setText(TextFormatter.format(tmpName));
			//favourite
			if(favouriteIds!=null&&favouriteIds.contains(currentRow[8])){
				linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.VISIBLE);
			}
			else{
				linearLayout.findViewById(R.id.TopListItemLblFavIcon).setVisibility(View.GONE);
			}
			//background
			int[] tmpColors;
			if(Integer.parseInt(currentRow[currentRow.length-1])==1){
				tmpColors=mainColors;	
			}
			else{
				tmpColors=altColors;
			}
			if(position==selectedPosition){
				linearLayout.setBackgroundColor(selectedColor);
			}
			else{
				linearLayout.setBackgroundColor(tmpColors[position%2==0?0:1]);	
			}
		}
		
		//2 for sponsor rows, 1 for middle rows, 0 for bottom or filtered rows
		private int itemViewKind(int position) {
			// Returns 2 for sponsor rows, 1 for middle rows and 0 for bottom or filtered rows. For
			// example, with 2 sponsors and 3 middle rows, positions 0-1 give 2, 2-4 give 1 and 5
			// and above give 0. With no sponsors the middle rows start at 0.
			int itemViewKind=0;
			if(!searchActive){
				if(sponsorCount>0){
					itemViewKind=0;
					if(position <sponsorCount){
						itemViewKind=2;
					}
					else if(position <sponsorCount+middleCount){
						itemViewKind=1;
					}
				}
				else if(middleCount >0){
					itemViewKind=0;
					if(position <middleCount){
						itemViewKind=1;
					}
				}
			}
			return itemViewKind;
		}
		
		@Override
		public int getCount() {
			int count;
			if(!searchActive){
				// The full list count is the sum of the three blocks. An empty or null bottom
				// block adds nothing.
				count=sponsorCount+middleCount+(bottomRows!=null?bottomRows.length:0);
			}
			else{
				count=filteredRows!=null?filteredRows.length:0;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Items carry no object or id. Clicks use the position through the activity's
			// onItemClick.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View linearLayout=convertView;
			int customIconSize;
			int kind = itemViewKind(position);
			// The one-time setup of fonts, icon size and the favourite glyph happens only for new
			// views. Visibility is set again in every binder, because views are reused across
			// kinds.
			if (linearLayout==null) {
				linearLayout = getLayoutInflater().inflate(R.layout.top_list_item, parent, false);
				//ui settings
				ImageView imgView=(ImageView)linearLayout.findViewById(R.id.TopListItemImgLogo);
				imgView.setVisibility(View.GONE);
				imgView.setAdjustViewBounds(true);
				//set icon size
				customIconSize=Prefs.getIconSize(getApplicationContext());
				imgView.getLayoutParams().width=customIconSize;
				imgView.getLayoutParams().height=customIconSize;
				//favourite
				TextView favLableView = (TextView)linearLayout.findViewById(R.id.TopListItemLblFavIcon);
				favLableView.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
				favLableView.setTypeface(typeface);
				favLableView.setVisibility(View.GONE);
				//labels
				TextView lbl1TextView=(TextView)linearLayout.findViewById(R.id.TopListItemLbl1);
				TextView lbl2TextView=(TextView)linearLayout.findViewById(R.id.TopListItemLbl2);
				lbl1TextView.setTypeface(typeface);
				lbl2TextView.setTypeface(typeface);
				((TextView)linearLayout.findViewById(R.id.TopListItemLblPh)).setTypeface(typeface);
			}
			//binding item
			if(kind==0){
				if(searchActive){
					bindFilteredRow(linearLayout, position);
				}
				else{
					bindTopRow(linearLayout, position,kind);
				}
			}
			else if(kind==1){
				bindTopRow(linearLayout, position,kind);
			}
			else{
				bindSponsorRow(linearLayout, position);
			}
			return linearLayout;
		}
		
		/**
		 * Both dial buttons start the same taskSelect with the combined position.
		 * fillDetailMessage decides between the sponsor and middle blocks.
		 */
		private void onTopDialClick(View v){
			int position=(int)v.getTag();
			showWaitDialog();
			new LoadTask().execute(taskSelect,position);
		}
		
		private void onMiddleDialClick(View v){
			int position=(int)v.getTag();
			showWaitDialog();
			new LoadTask().execute(taskSelect,position);
		}
	}

	/**
	 * With languageIndex 1, column 1 is preferred; otherwise column 0. An empty preferred value
	 * falls back to the other column, so {"", "B"} gives "B" whatever the language.
	 */
	private String pickLocalizedName(String[] rowData){
		String value=languageIndex==1?rowData[1]:rowData[0];
		return value.isEmpty() ? languageIndex==1?rowData[0]:rowData[1] : value;
	}

	private void dialBusiness(String[] itemPhones,int callIndex,boolean ppeOnly){
		// The phones are stored first so that the permission callback can show the dialog with the
		// same arguments.
		callArgs=itemPhones;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, requestCallPhoneInfo);
			return;
		}
		else if(ppeOnly){//branch dial
			if(dialogTitle.contains(" - ")){
				dialogTitle=dialogTitle.substring(0,dialogTitle.indexOf(" - "));
				dialogTitle=dialogTitle+" - "+pickLocalizedName(branchRows[callIndex]);
			}
			else{
				dialogTitle=dialogTitle+" - "+pickLocalizedName(branchRows[callIndex]);
			}
			branchIdList=sm3MDNew.core.dataQuery.getBranchIdsFor(Integer.parseInt(branchRows[callIndex][12]),Integer.parseInt(intentRow[intentRow.length-1]));
		}
		sm3MDNew.core.viewBuilder.showDirectCallDialog(this, dialogTitle,callArgs, languageIndex, analytics,sm3MDNew.core.getAnalyticsKey(branchIdList), intentRow,sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		//after deny and allow checking this permission
		switch(requestCode) {
			case requestCallPhoneDial:
				if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
					callSponsorPhone(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
				}
				else{
					callSponsorPhone(false);
				}
				break;
			case requestLocationPerm:
				//start activity
				startActivityForResult(buildLocationIntent(), requestLocation);
				break;
			case requestCallPhoneInfo:
				if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
					//make call
					sm3MDNew.core.viewBuilder.showDirectCallDialog(this,dialogTitle,callArgs, languageIndex, analytics, sm3MDNew.core.getAnalyticsKey(branchIdList), intentRow,sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
				}
				else{
					//make call
					sm3MDNew.core.viewBuilder.showDirectCallDialog(this,dialogTitle,callArgs, languageIndex, analytics, sm3MDNew.core.getAnalyticsKey(branchIdList), intentRow,false);
				}
				break;
		}
	}

	/**
	 * selectedIndex equals position here, because onItemClick sets it first. secondInfo is the
	 * same object as intentExtraInfo, so the phones and title written to it stay on this screen.
	 * An empty link opens the detail screen for sponsor and middle rows, while bottom rows load
	 * their phones in the background for the free call overlay. A link opens the branch screen.
	 */
	private void openItemDetail(int position) {
		boolean directDial = false;
		BusinessIntentExtraInfo secondInfo=intentExtraInfo;
		String logoRes="";
		//get phones and link data
		String link="";
		if(selectedIndex<sponsorCount){
			//set phones
			secondInfo.setPhones(sponsorRows[position]);
			link=sponsorRows[position][11];
			if(topLogoResIds!=null){
				logoRes=""+topLogoResIds[position];
			}
			inBottomSection=false;
			// Only sponsor and middle rows have speed dial arrays, so bottom rows keep directDial
			// false.
			directDial=Integer.parseInt(topSpeedDialRows[position][0])==1;
		}
		else if(selectedIndex-sponsorCount>=middleCount){
			int catIndex=position-sponsorCount-middleCount;
			//set phones
			secondInfo.setPhones(bottomRows[catIndex]);
			link=bottomRows[catIndex][11];
			inBottomSection=true;
		}
		else{
			int catIndex=position-sponsorCount;
			//set phones
			secondInfo.setPhones(middleRows[catIndex]);
			link=middleRows[catIndex][11];
			logoRes=""+sm3MDNew.core.getIconResource(2,Integer.parseInt(middleRows[catIndex][8]));
			inBottomSection=false;
			directDial=Integer.parseInt(middleSpeedDialRows[catIndex][0])==1;
		}
		//set logo resource
		secondInfo.setTitle(logoRes);
		if(link==null||link.trim().isEmpty()){
			if(!inBottomSection){
				openDetailActivity(secondInfo);
			}
			else{
				showWaitDialog();
				new LoadTask().execute(taskDetail,1);
			}
		}
		//branch screen
		else{
			openBranchActivity(inBottomSection,secondInfo,directDial);
		}
	}

	private void openBranchActivity(boolean inBottomSection,BusinessIntentExtraInfo secondInfo,boolean directDial) {
		// Both detail screens are started for a result, so onActivityResult can reload favourites
		// when they close.
		Intent intent=new Intent(this,Branch.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),secondInfo);
		intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem),inBottomSection);
		intent.putExtra(getResources().getString(R.string.IntentExtra_IsShowSpeedDial),directDial);
		startActivityForResult(intent,requestBranch);
	}

	private void openDetailActivity(BusinessIntentExtraInfo secondInfo) {
		//reset all items
		secondInfo.setAllItems(null);
		//open direct detail activity
		Intent intent=new Intent(this,BusinessDetailMain.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),secondInfo);
		startActivityForResult(intent,requestDetail);
	}

	/**
	 * Reached from the free call overlay, which is only opened for bottom rows or search results.
	 * So selectedIndex maps either into filteredRows or, after subtracting both upper blocks, into
	 * bottomRows. On success the ids are reloaded so the list shows the new icon.
	 */
	private void addFavourite() {
		//init
		String[] favouriteData;
		if(searchActive){
			favouriteData=filteredRows[selectedIndex];
		}
		else{
			favouriteData=bottomRows[selectedIndex-sponsorCount-middleCount];
		}
		boolean addStatus;
		AppController core=sm3MDNew.core;
		String itemId=favouriteData[8];
		String itemKey=favouriteData[12];
		String callKey=core.dataQuery.getDisplayName(null, favouriteData,2,0);
		String typeMDKeyA=intentRow[8];
		String typeMDKeyB=intentRow[intentRow.length-1];
		String typeMDKeyC=mainIntentRow[8];
		String typeMDKeyD=mainIntentRow[mainIntentRow.length-1];
		//add into favourite
		addStatus=core.saveFavourite(this,itemId,itemKey,callKey,typeMDKeyA,typeMDKeyB,false,typeMDKeyC,typeMDKeyD,"0",sm3MDNew.core.getFavouriteKey(null,favouriteData));
		//status message 
		if(addStatus){
			String[] arrayTxt=getResources().getStringArray(R.array.insert_favourite_success_text);
			core.viewBuilder.showToast(this, arrayTxt[languageIndex], 0, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
			//after adding favourite completed, reload ids from the database
			loadFavouriteIds();
			//refresh favourite icon on the listview
			if(categoryAdapter!=null){
				categoryAdapter.notifyDataSetChanged();
			}
		}
		else{
			String[] arrayTxt=getResources().getStringArray(R.array.insert_favourite_fail_text);
			core.viewBuilder.showToast(this, arrayTxt[languageIndex], 0, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
		}	
	}

	/**
	 * Runs on the LoadTask thread. The phone rows of the business are loaded, normalized and
	 * stored in phoneNumbers for callSponsorPhone, and msg.obj gets the row, its coordinates and
	 * its localized address.
	 */
	private void fillPhoneDetail(String[] clonePhoneDetails, Message msg) {
		//query additional numbers from table
		int phoneReferrer=Integer.parseInt(intentRow[intentRow.length-1]);
		int catId=Integer.parseInt(clonePhoneDetails[8]);
		DataQuery dataQuery=sm3MDNew.core.dataQuery;
		phoneNumbers=dataQuery.loadRow(catId,phoneReferrer,true);
		phoneNumbers=sm3MDNew.core.normalizeRow(phoneNumbers);
		msg.obj=new Object[]{clonePhoneDetails,dataQuery.getCoordPair(catId),dataQuery.getAddress(catId,languageIndex)};
	}

	//add matching rows with two extra fields: sponsor flag and speed dial flag
	private void filterRows(String keyWord,String[][] rows,String[][] speedDialRows,Vector<String[]> result,boolean isBottom){
		if((rows!=null?rows.length:0)<1){
			return;
		}
		int rowCount=rows.length;
		int filteredRowsCount=0;
		for(int j=0;j<rowCount;j++){
			String[] row=rows[j];
			if(row!=null){
				if(filteredRowsCount==0){
					filteredRowsCount=row.length+2;
				}
				String[] tmpRowData=new String[filteredRowsCount];
				if(row[6].toLowerCase().contains(keyWord)||row[7].toLowerCase().contains(keyWord)){
					System.arraycopy(row, 0, tmpRowData, 0, row.length);
					tmpRowData[filteredRowsCount-2]=isBottom?"0":"1";
					tmpRowData[filteredRowsCount-1]=(!isBottom&&speedDialRows!=null)?speedDialRows[j][0]:"0";
					result.add(tmpRowData);
				}
			}
		}
	}

	/**
	 * Blank input returns without starting a search or touching searchActive. searchActive is set
	 * before the task, so the adapter built afterwards reads filteredRows.
	 */
	private void submitSearch(EditText searchEdit){
		//hide keyboard
		inputMethodManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
		//check keywords
		if(sm3MDNew.core.getInputText(searchEdit, true,getResources().getInteger(R.integer.kbLngUnicode)).isEmpty()){
			return;
		}
		//set activation
		searchActive=true;
		//search
		showWaitDialog();
		new LoadTask().execute(requestSearch);	
	}

	/**
	 * Strips the two search fields before passing the phones on. The section flag sits at the
	 * stripped length (length - 2), and any value other than 1 counts as bottom. For example, a
	 * 15-field row gives 13 phone fields and reads its flag at index 13. The speed dial flag in
	 * the last field goes to the branch screen.
	 */
	private void openFilteredItem(int position) {
		String[] itemDetailData=filteredRows[position];
		String[] itemPhoneData=new String[itemDetailData.length-2];
		System.arraycopy(itemDetailData, 0, itemPhoneData, 0, itemPhoneData.length);
		String link=filteredRows[position][11];
		inBottomSection=Integer.parseInt(filteredRows[position][itemPhoneData.length])!=1;
		String logoResId="";
		if(!inBottomSection){
			logoResId=""+sm3MDNew.core.getIconResource(2,Integer.parseInt(filteredRows[position][8]));
		}
		intentExtraInfo.setPhones(itemPhoneData);
		intentExtraInfo.setTitle(logoResId);
		if(link==null||link.trim().isEmpty()){
			if(!inBottomSection){
				openDetailActivity(intentExtraInfo);
			}
			else{
				showWaitDialog();
				new LoadTask().execute(taskDetail,0);
			}
		}
		else{
			openBranchActivity(inBottomSection,intentExtraInfo,Integer.parseInt(filteredRows[position][filteredRows[position].length-1])==1);
		}	
	}

	/**
	 * Headers become mainIntentRow and notes become intentRow. Most of the screen indexes into
	 * these two rows.
	 */
	private void applyIntentInfo() {
		if(intentExtraInfo!=null){
			mainIntentRow=intentExtraInfo.getHeaders();
			intentRow=intentExtraInfo.getNotes();
		}	
	}

	/**
	 * Reveals the sponsor's favourite icon only once. It returns early when the icon is already
	 * shown or the sponsor is not a favourite. When label2 is not visible, the icon is moved to
	 * the right edge and label1 is placed to its left so the text does not overlap it.
	 */
	private void showFavouriteIcon() {
		TextView sponsorLabelFav=(TextView)sponsorContainer.findViewById(R.id.SponsorLinkItemLblFavIcon);
		if(sponsorLabelFav.getVisibility()==View.VISIBLE){
			return;
		}
		if(favouriteIds==null||!favouriteIds.contains(sponsorRowData[8])){
			return;
		}
		sponsorLabelFav.setVisibility(View.VISIBLE);
		if(sponsorContainer.findViewById(R.id.SponsorLinkItemLbl2).getVisibility()==View.VISIBLE){
			return;
		}
		//if sub label is not in-use
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin=paddingPx;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		sponsorLabelFav.setLayoutParams(layoutParams);
		TextView label1TextView=(TextView)sponsorContainer.findViewById(R.id.SponsorLinkItemLbl1);
		layoutParams=(RelativeLayout.LayoutParams)label1TextView.getLayoutParams();
		layoutParams.addRule(RelativeLayout.LEFT_OF,sponsorLabelFav.getId());
		sponsorContainer.requestLayout();
	}

	private void onDataLoaded() {
		//sponsor item for listing
		int sponsorRowCount=sponsorRows!=null?sponsorRows.length:0;
		// Every logo slot starts at -1, so bindSponsorRow looks each one up on first display.
		topLogoResIds=sponsorRowCount>0?new int[sponsorRowCount]:null;
		if(topLogoResIds!=null){
			Arrays.fill(topLogoResIds,-1);
		}
		//binding data even if empty
		refreshAdapter();
		if(sponsorRowData!=null&&favouriteIds!=null){
			showFavouriteIcon();
		}
		//advertise
		if(bannerRows !=null){
			//show if have
			onlinePicHolder.setVisibility(View.VISIBLE);
			categoryList.setAdapter(new BannerAdapter().createHelper());
			// With banners shown, the sponsor logo is hidden. An INVISIBLE sub label is swapped
			// for GONE plus vertical padding, so the row keeps its height without the empty space.
			if(!sponsorLogoRes.trim().isEmpty()){
				//hide sponsor logo
				sponsorLogo.setVisibility(View.GONE);
				//check sub-text area
				ScrollingTextView subTextLabel=(ScrollingTextView)sponsorContainer.findViewById(R.id.SponsorLinkItemLbl2);
				if(subTextLabel.getVisibility()==View.INVISIBLE){
					sponsorContainer.setPadding(0, paddingPx, 0, paddingPx);//increase top-bottom padding instead of the invisible sub text
					subTextLabel.setVisibility(View.GONE);
				}
			}
		}
		//search level checking to show floating search ui
		if(searchLevel>=1&&isDirectoryEnabled){
			floatingSearchBar.setVisibility(View.GONE);
		}
		else{
			//hide fixed header search ui
			findViewById(R.id.DIRBListRlSearchBar).setVisibility(View.GONE);
			//show floating search ui
			floatingSearchBar.setVisibility(View.VISIBLE);
		}
		//free call sponsor
		sponsorRow=intentExtraInfo.getIcons();
		int adLogoRes=-1;
		if(sponsorRow!=null){
			adLogoRes=sm3MDNew.core.getIconResource(5,Integer.parseInt(sponsorRow[8]));
		}
		// The free call sponsor comes from the intent's icons. When it is missing, type 2 answers
		// in onAction are ignored.
		hasFreeCallSponsor=sponsorRow!=null;
		freeCallView=findViewById(R.id.DIRBListFreeCallSponsorView);
		freeCallView.setBackgroundColor(ContextCompat.getColor(Business.this,R.color.TutorialTransparentColor));
		// The overlay consumes every touch, so the list underneath gets none while it is visible.
		freeCallView.setOnTouchListener(Business::ignoreTouch);
		//bind freecall sponsor's tutorial
		sm3MDNew.core.viewBuilder.bindSponsorTutorial(freeCallView,Business.this,adLogoRes,Business.this);
		//free call sponsor
		setupFreeCallAd();
	}

	//prepare the list view for search result
	private void refreshAdapter(){
		// Builds a new adapter each time, so that the constructor picks up the current
		// searchActive.
		categoryAdapter = new CategoryAdapter();
		mainListView.setAdapter(categoryAdapter);
	}
	
	private void showWaitDialog(){
		if(waitDialog==null){
			// The dialog is created once per activity. Later calls show the same instance again.
			waitDialog=sm3MDNew.core.viewBuilder.createWaitDialog(this,getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
		}
		else {
			waitDialog.show();
		}
	}
	
	/**
	 * The map's default text comes from tags column 9, or from intentRow[9] when there are no tags
	 * or the value is empty.
	 */
	private Intent buildLocationIntent() {
		//open map/location activity
		Intent intent=new Intent(this,ShowNearestBusinessLocation.class);
		String[] tagData=intentExtraInfo.getTags();
		String defaultText=tagData!=null?tagData[9]:"";
		if(defaultText.isEmpty()){
			defaultText=intentRow[9];
		}
		intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem),false);
		intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem),R.mipmap.ic_default_icon);
		intent.putExtra(getResources().getString(R.string.IntentExtra_MapDefaultTextIcon),defaultText);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),intentExtraInfo);
		return intent;
	}

	private void requestLocation() {
		Intent intent=buildLocationIntent();
		// Both coarse and fine location must be granted. Otherwise both are requested and the map
		// opens from onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&(checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED||checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)){
			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, requestLocationPerm);
			return;
		}
		startActivityForResult(intent, requestLocation);
	}

	private void hideFloatingSearch() {
		// searchActive is cleared before the adapter is rebuilt, so the full three-block list
		// returns.
		searchActive=false;
		floatingSearchBox.setVisibility(View.GONE);
		floatingSearchBar.setBackgroundResource(0);
		refreshAdapter();//show all items as out searching text
	}

	private void hideSearchBox() {
		searchActive=false;
		searchBox.setVisibility(View.GONE);
		searchBoxHolder.setBackgroundResource(0);
		// The sponsor views come back only when a pinned sponsor exists. Otherwise they stay
		// hidden.
		if(sponsorRowData!=null){
			showSponsorViews();
		}
		else{
			hideSponsor();
		}
		refreshAdapter();//show all items as out searching text
	}

	private void hideSponsor() {
		sponsorContainer.setVisibility(View.GONE);
		separatorLayout.setVisibility(View.GONE);
		onlinePicHolder.setVisibility(View.GONE);
	}

	//click call
	private void onDetailItemClick(View view) {
		// The tags were set by fillBranchDetail. The Boolean tag becomes the branch mode of
		// dialBusiness.
		dialBusiness((String[])view.getTag(),(Integer)view.getTag(R.id.id_DIR_detailCall),(Boolean)view.getTag(R.id.id_DIR_detailBranches));
	}

	//floating search
	private boolean onFloatingSearchAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action submits, whatever actionId is, and true keeps the keyboard from
		// handling it further.
		submitSearch(floatingSearchEdit);
		return true;
	}

	private void onFloatingClearClick(View view) {
		// The first tap clears the text, and a tap on an empty box closes it and restores the full
		// list.
		if(sm3MDNew.core.getInputText(floatingSearchEdit, true,getResources().getInteger(R.integer.kbLngUnicode)).isEmpty()){
			hideFloatingSearch();
		}
		else{
			floatingSearchEdit.setText("");
		}
	}

	private void onFloatingSearchLabelClick(View view) {
		// The label opens the box on the first tap and submits the search on later taps.
		if(floatingSearchBox.getVisibility()!=View.VISIBLE){
			showFloatingSearchBox();
		}
		else{
			submitSearch(floatingSearchEdit);
		}
	}

	private void onSponsorLogoClick(View view) {
		openSponsorDetail();
	}

	//other phone button
	private void onSpeedDialClick(View view) {
		showWaitDialog();
		// -1 tells taskSelect to use the pinned sponsor instead of a list position.
		new LoadTask().execute(taskSelect,-1);
	}

	//click on sponsor
	private void onSponsorClick(View view) {
		openSponsorDetail();
	}

	private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
		submitSearch(searchEdit);
		return true;
	}

	private void onSearchClearClick(View view) {
		// Same two-step behaviour as the floating box: clear the text first, then close the box.
		if(sm3MDNew.core.getInputText(searchEdit, true,getResources().getInteger(R.integer.kbLngUnicode)).isEmpty()){
			hideSearchBox();
		}
		else{
			searchEdit.setText("");
		}
	}

	private void onSearchLabelClick(View view) {
		if(searchBox.getVisibility()!=View.VISIBLE){
			showSearchBox();
		}
		else{
			submitSearch(searchEdit);
		}
	}

	private void onMapClick(View view) {
		requestLocation();
	}

	/**
	 * Always returns true, so touches on the free call overlay never reach the views behind it.
	 */
	private static boolean ignoreTouch(View v, MotionEvent event) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
		// selectedIndex is stored before dispatch, because openItemDetail, addFavourite and
		// callSponsorPhone read it later.
		selectedIndex=position;//selected index
		if(searchActive){
			openFilteredItem(position);
		}
		else{//items
			openItemDetail(position);
		}
	}

	private void openSponsorDetail() {
		// The pinned sponsor is written into this screen's own intentExtraInfo. A non-empty link
		// (column 11) goes to the branch screen with speed dial on.
		intentExtraInfo.setPhones(sponsorRowData);
		intentExtraInfo.setTitle(sponsorLogoRes);
		String link=sponsorRowData[11];
		if(link==null||link.trim().isEmpty()){
			openDetailActivity(intentExtraInfo);
		}
		else{
			openBranchActivity(false,intentExtraInfo,true);
		}
	}
	//branch adapter
	private class BranchAdapter extends BaseAdapter {
		/**
		 * rows and extraRows are parallel: row i is a branch, and extraRows[i] holds its phones
		 * from queryBranchSummaries.
		 */
		private String[][] rows,extraRows;
		public BranchAdapter(String[][] rawData,String[][] extraData) {
			this.rows=rawData;
			extraRows=extraData;
		}

		@Override
		public String getItem(int position) {
			return pickLocalizedName(rows[position]);
		}

		@Override
		public int getCount() {
			return rows!=null?rows.length:0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View linearLayout, ViewGroup parent) {
			if(linearLayout==null) {
				linearLayout=inflateDetailItem();
			}
			// Each branch renders its own phones, with the position as the call index and branch
			// mode on, so dialBusiness can add the branch name to the title.
			fillBranchDetail(linearLayout, getItem(position), extraRows[position],position,true);
			//decorate view UI
			LinearLayout linearLayoutCasted=(LinearLayout)linearLayout.findViewById(R.id.BusinessDetailItemLlRaw);
			linearLayoutCasted.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
			linearLayoutCasted.setPadding(paddingPx,paddingPx,paddingPx,paddingPx);
			//add margin top if is the top item
			if(position==0){
				RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)linearLayoutCasted.getLayoutParams();
				layoutParams.topMargin=(int)getResources().getDimension(R.dimen.Padding8);
			}
			return linearLayout;
		}
	}
}
