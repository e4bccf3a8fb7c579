/*
 * Shows one business entry's list screen: a parallax header for the entry itself, then its main
 * rows followed by free-listed rows, with optional search, all-locations map and add-favourite
 * actions. onCreate reads the intent extras, builds the views and starts BranchLoadTask, whose
 * doInBackground fills shared fields (rows, branchInfo, flags, cached images) and whose
 * onPostExecute dispatches on the task code to update the views. The same task class also filters
 * rows for search, loads a tapped free row's detail, collects call numbers and prepares map data,
 * each run behind the wait dialog. BranchAdapter reads mainRows, freeRows, mainCount and
 * favouriteIds directly, so those are reassigned together and the adapter rebuilt through
 * setupListAdapter. Overlays for a first-run tutorial, a sponsor panel with an ad, a banner pager
 * and call dialogs sit on top, and the back key closes them one at a time.
 */
package com.sm3.MDNew.Category;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.sm3MobileDirectory.Map.ShowCustomItemLocation;

import business.detail.BannerPagerAdapter;
import app.evsato.AppController;
import app.evsato.ViewBuilder;
import listener.ActionListener;
import text.TextFormatter;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class Branch extends FragmentActivity implements OnItemClickListener, ActionListener, OnClickListener{
	/**
	 * Codes passed as the first argument to BranchLoadTask and echoed in Message.what so
	 * onPostExecute knows which result it holds; TASK_CALL_DIALOG also needs the row position as a
	 * second argument. REQUEST_DETAIL is the request code checked in onActivityResult.
	 */
	private final int TASK_LOAD_DATA=1, TASK_FREE_ITEM_DETAIL=2, TASK_SEARCH=3, TASK_VIEW_MAP=4, REQUEST_DETAIL=5, TASK_CALL_DIALOG=6; 
	private FirebaseAnalytics analytics;
	
	private View searchBarView;
	private View tutorialView;
	private View freeCallSponsorView;
	private View headerView;
	private Typeface typeface;
	private LinearLayout optionsHolder;
	private LinearLayout thumbnailHolder;
	private TextView searchLabel;
	private TextView headerNameLabel;
	private TextView option1Label;
	private TextView option2Label;
	private MyParallaxListView resultList;
	private BranchAdapter resultAdapter;
	private EditText searchEditText;
	private ViewPager bannerPager;
	private Dialog progressDialog;
	private InputMethodManager inputMethodManager;
	/**
	 * Built by buildItemLists only when the map option is possible; column 3 starts empty and is
	 * filled later by fillItemDetails.
	 */
	private Vector<String[]> itemRows;		//	id, label, address, formatted detail, latitude, longitude
	/**
	 * Row ids kept parallel to itemRows, index for index; fillItemDetails relies on that pairing
	 * to write into the matching itemRows entry.
	 */
	private Vector<Integer> itemRowIds;
	/**
	 * Snapshot of itemRows made the first time the map task runs and reused afterwards, so row
	 * details are loaded once per screen.
	 */
	private String[][] detailRows;
	private BusinessIntentExtraInfo businessInfo;
	/**
	 * optionLabel and searchState hold the collapsed state of the option label (its icon text and
	 * OPTION_ tag), set by updateOptionButtons and restored through setSearchLabel when the search
	 * bar or the expanded menu closes.
	 */
	private String optionLabel;
	private int searchState;
	private int paddingPx;
	/**
	 * -1 means no ad load has failed; onAdFailedToLoad stores the error code, and closing the
	 * sponsor tutorial then keeps the ad hidden.
	 */
	private int adErrorCode=-1;
	private int langIndex;
	/**
	 * Position of the last tapped row with header views already subtracted; values at or above
	 * mainCount address freeRows at clickedPos-mainCount.
	 */
	private int clickedPos;
	/**
	 * Number of main rows listed before the free rows; recomputed from mainRows in
	 * setupListAdapter so it follows search results.
	 */
	private int mainCount;
	private String[] branchDetailInfo;
	private boolean hasSponsorAd;
	private String callBranchName;
	/**
	 * Parsed phone data and flag ids for the pending call, kept in fields so the permission
	 * callback can reopen the same call dialog.
	 */
	private String[] callArgs;
	private int[] callFlags;
	/**
	 * Request codes for CALL_PHONE: 10 is used by the sponsor call path in onAction and 11 by
	 * callPhone; onRequestPermissionsResult tells the two flows apart by them.
	 */
	private int callPermissionCode=10;
	private int favouritePermissionCode=11;
	private boolean isHuawei;
	private boolean premiumFlag;
	/**
	 * Search is offered only when the combined count of main and free rows exceeds this value.
	 */
	private int maxRows=10;
	private String[] searchUserInfo;
	private String[] userInfo, branchInfo;
	private String headerText;
	private int dialogIndex;
	private boolean hasSearch, hasLocationOption, hasFavourite;
	private List<String> favouriteIds;
	private int favIndexColumn=3;
	private boolean showSpeedDial;
	private boolean isArrItem;
	/**
	 * Option ids stored as view tags and in searchState; onClick, handleSearchIconClick and
	 * showTutorialOption switch on them.
	 */
	private final int OPTION_MENU=0, OPTION_SEARCH=1, OPTION_LOCATION=2, OPTION_FAVOURITE=3, INDEX_FIRST=0, INDEX_SECOND=1;
	private boolean isItemType;
	private int originalId;
	/**
	 * Id text taken from the intent's title; each use checks it is not blank before parseInt, and
	 * blank means no id.
	 */
	private String branchId="";
	/**
	 * mainRows and freeRows are what the list shows; the Source arrays keep the unfiltered load so
	 * each search filters the full set and closeSearchBar can restore it.
	 */
	private String[][] mainRows, mainRowsSource, freeRowsSource, freeRows;
	private String[] cachedImage;
	/**
	 * Image rows for the header thumbnails and the banner pager; column 2 holds the file reference
	 * checked by allMapFilesExist.
	 */
	private String[][] imageRows;
	private int[] branchFlags;
	/**
	 * Set once the tutorial closes so its touch listener stops consuming touches.
	 */
	private boolean tutorialDismissed;
	/**
	 * Set only when onPause recorded leaving the app, so onResume checks the session age once per
	 * such return.
	 */
	private boolean wasPaused;
	private boolean isCoverDetail = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read first because setupUi and loadData depend on businessInfo, userInfo and
		// the mode flags set here.
		readIntentExtras();
		// requestWindowFeature has to be called before setContentView adds content, or the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery_view_list);
		setupUi();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the wait dialog so it is not left attached to a window that is being
		// destroyed.
		hideProgress();
		super.onDestroy();
	}
	
	private void setupUi() {
		// Creates the shared controller if no earlier screen has created it.
		if(sm3MDNew.core==null) sm3MDNew.core=new AppController(this);
		langIndex=sm3MDNew.core.getLanguageIndex(this);
		inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		typeface=sm3MDNew.core.typeface;
		premiumFlag=((sm3DIRApplication) getApplication()).isPlayServicesAvailable();
		// isHuawei is forced false for builds flagged as another store; otherwise it follows a
		// device brand match, and later it enables the map option alongside premiumFlag.
		isHuawei=sm3MDNew.core.isOtherStore(this)?false:sm3MDNew.core.matchesBrand(getResources().getString(R.string.HuaweiBrandName));
		paddingPx=(int) getResources().getDimension(R.dimen.Padding10);
		
		int dimmedColor;
		// The same dark colour fills the window and the list's cache colour hint so scrolling does
		// not show a different background.
		dimmedColor=getResources().getColor(R.color.MainCategoryListDark);
		getWindow().getDecorView().setBackgroundColor(dimmedColor);
		
		resultList=(MyParallaxListView) findViewById(R.id.GalleryViewListParallaxLstV);
		resultList.setOnItemClickListener(this);
		resultList.setCacheColorHint(dimmedColor);
		
		// The header and search bar are built before bindOptionViews and updateUi use
		// headerNameLabel, thumbnailHolder and searchEditText.
		setupHeaderAndSearch();
		bindOptionViews();
		
		// The tutorial is skipped on item-type and cover-detail screens; otherwise it shows while
		// setting 1 is 22 and setting 4 is not yet 22, the value dismissTutorial(22) stores.
		if(!isItemType && !isCoverDetail){
			int firstLaunch=sm3MDNew.core.getIntSetting(1);
			int showTuto=sm3MDNew.core.getIntSetting(4);
			if(firstLaunch==22 && (showTuto!=22)){
				setupTutorial();
			}
		}
		
		setupViewPager();
		// Loading runs off the main thread; the TASK_LOAD_DATA result calls updateUi and hides
		// this dialog.
		showProgress();
		new BranchLoadTask().execute(TASK_LOAD_DATA);
	}
	
	/**
	 * Runs one background job per execute call, chosen by params[0], and hands its result to the
	 * main thread in a Message whose what repeats that code. doInBackground writes activity fields
	 * directly, and AsyncTask makes those writes visible in onPostExecute.
	 */
	private class BranchLoadTask extends AsyncTask<Integer, Void, Message>{

		@Override
		protected Message doInBackground(Integer... params) {
			Message msg=new Message();
			msg.what=params[0];
			switch (params[0]) {
			case TASK_LOAD_DATA:	//	Load Row	
				loadData();
				break;
			case TASK_FREE_ITEM_DETAIL:	//	Detail of a free listed item
				// clickedPos was set by onItemClick before execute, so this picks the tapped free
				// row.
				int ind=clickedPos-mainCount;
				fillDetailMessage(freeRows[ind], msg);
				break;
			case TASK_CALL_DIALOG://	Detail dialog of real business
				// params[1] is the main-row position read from the speed-dial icon's tag.
				prepareDetailMessage(msg, params[1]);
				break;
			case TASK_SEARCH:		//	Search task
				// Both lists are filtered from their Source arrays, so repeated searches always
				// start from the full load; a missing source yields null in its slot.
				String query=getQueryText();
				msg.obj=new String[][][]{
						mainRowsSource!=null? sm3MDNew.core.filterRows(query, mainRowsSource): null,
						freeRowsSource!=null? sm3MDNew.core.filterRows(query, freeRowsSource): null};
				break;
			case TASK_VIEW_MAP://	View map
				// The first map request builds detailRows: fillItemDetails writes each row's
				// joined detail into column 3, then the vector is copied into an array for the map
				// screen.
				if(detailRows==null){
					fillItemDetails();
					detailRows=new String[itemRows.size()][];
					itemRows.copyInto(detailRows);
				}
				// arg1 is the row whose coordinates centre the map, chosen by randomIndex from the
				// row count; arg2 is branchId as a number, or 0 when it is blank.
				int ranInd=sm3MDNew.core.randomIndex(detailRows.length);
				int i=0;
				if(branchId.trim().length()>0){
					i=Integer.parseInt(branchId);
				}
				msg.arg1=ranInd;
				msg.arg2=i;
				break;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(Message result) {
			super.onPostExecute(result);
			// Results arriving after the activity is destroyed are dropped before any view is
			// touched.
			if(isDestroyed()) return;
			hideProgress();
			switch (result.what) {
			case TASK_VIEW_MAP:	String[] detailItem;
			// Columns 4 and 5 of the chosen row hold latitude and longitude as text; the whole
			// detailRows list goes to the map screen with the intent.
			detailItem=detailRows[result.arg1];
				BusinessIntentExtraInfo ei=new BusinessIntentExtraInfo();
				ei.setAllItems(new String[][][]{detailRows});
				openLocation(true, ei,
						Double.parseDouble(detailItem[4]), Double.parseDouble(detailItem[5]),
						result.arg2);
				break;
			case TASK_FREE_ITEM_DETAIL:	String[] detailLabels;
			// res is the {row, labels, title} array built by fillDetailMessage.
			Object[] res=(Object[]) result.obj;
			detailItem=(String[]) res[0];
				String domainName;
				// Column 8 is passed as the domain name only when playDir is set.
				if(sm3MDNew.playDir){
					domainName=detailItem[8];
				}
				else{
					domainName=null;
				}
				// freeCallSponsorView is assigned only in updateUi, so a detail result before the
				// first load completes is not shown.
				if(freeCallSponsorView!=null){
					if(res[1]!=null){
						detailLabels=(String[]) res[1];
					}
					else{
						detailLabels=null;
					}
					int index;
					// The name comes from the user's language column and falls back to the other
					// column only when exactly empty; unlike pickLocalizedName, whitespace alone
					// does not trigger the fallback here.
					index=langIndex==1?1:0;
					String nm;
					nm=detailItem[index];
					if(nm.equals("")){
						index=langIndex==1?0:1;
						nm=detailItem[index];
					}
					// itemRowsDetail was filled by fillDetailMessage in the same task; res[2] is
					// the title, and the last argument is false on cover-detail screens.
					sm3MDNew.core.viewBuilder.bindFreeCallSponsor(
							freeCallSponsorView, Branch.this, 
							nm, itemRowsDetail, 
							domainName, Branch.this, 
							res[2]==null? null: (String) res[2],
							!isCoverDetail);
					freeCallSponsorView.setVisibility(View.VISIBLE);
					// Logs the view of this free row; the true flag and "0" count set it apart
					// from the entry-level event logged in loadData.
					sm3MDNew.core.logEvent(Branch.this,
							detailItem[8], detailItem[12],
							sm3MDNew.core.dataQuery.getDisplayName(branchInfo, detailItem, 2, 0),
							userInfo[8], userInfo[userInfo.length-1],
							true,
							searchUserInfo[8], searchUserInfo[searchUserInfo.length-1],
							"0",
							sm3MDNew.core.getFavouriteKey(branchInfo, detailItem));
				}
				break;
			case TASK_CALL_DIALOG://	Phone numbers of a listed business
				String[] rawData=null;
				if(result.obj!=null) rawData=(String[]) result.obj;
				// Several numbers open the grid dialog; a single one skips it and goes straight to
				// callPhone with that number parsed.
				if(rawData!=null){
					if(rawData.length>1)
						showDetailDialog(rawData, clickedPos);
					else{
						callPhone(sm3MDNew.core.dataQuery.parsePhone(rawData[0]), clickedPos);
					}
				}
				break;
			case TASK_SEARCH:	//	Done searching
				String[][][] found=(String[][][]) result.obj;
				mainRows=found[0];
				freeRows=found[1];
				// A toast reports no matches only when both filtered lists are null; the adapter
				// is rebuilt either way so the list shows the filter result.
				if(mainRows==null && freeRows==null){
					String msg=getResources().getStringArray(R.array.search_result_no_data_found)[langIndex];
					sm3MDNew.core.viewBuilder.showToast(Branch.this, msg, 0, false,
							R.drawable.transparent_rounded_rectangle_option_dialog,
							null, -1);					
				}
				setupListAdapter();	
				break;
			case TASK_LOAD_DATA:	//	Done loading data	
				updateUi();
				break;
			}
		}
		
	}
	
	/**
	 * Positions below mainCount map to mainRows and the rest to freeRows. Example: with 3 main and
	 * 2 free rows getCount is 5 and position 4 shows freeRows[1].
	 */
	private class BranchAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mainCount+(freeRows!=null?freeRows.length:0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			return createItemView(position, view, parent);
		}
		
		/**
		 * Binds one row, inflating a new view only when no recycled view is given.
		 */
		private View createItemView(int position, View view, ViewGroup parent){
			TextView nameV;
			TextView addressV;
			TextView phoneV;
			String nm=null;
			String addr=null;
			String idStr=null;
			int bg;
			// Typefaces are applied only on inflation; recycled views keep them.
			if(view==null){
				view=getLayoutInflater().inflate(R.layout.branch_item, parent, false);
				((TextView) view.findViewById(R.id.BranchItemLblName)).setTypeface(typeface);
				((TextView) view.findViewById(R.id.BranchItemLblFavIcon)).setTypeface(typeface);
				((TextView) view.findViewById(R.id.BranchItemLblAddress)).setTypeface(typeface);
				((TextView) view.findViewById(R.id.BranchItemLblPhone)).setTypeface(typeface);
				((TextView) view.findViewById(R.id.BranchItemLblPhIcon)).setTypeface(typeface);
				view.findViewById(R.id.BranchItemLblPhone).setVisibility(View.GONE);
			}
			
			nameV=(TextView) view.findViewById(R.id.BranchItemLblName);
			addressV=(TextView) view.findViewById(R.id.BranchItemLblAddress);
			phoneV=(TextView) view.findViewById(R.id.BranchItemLblPhIcon);
			// Main rows show name, address from column 13 and, when showSpeedDial is set, a call
			// icon; column 8 is the id matched against favourites.
			if (position<mainCount) {
				nm=pickLocalizedName(mainRows[position]);
				addr=mainRows[position][13];
				idStr=mainRows[position][8];
				if(showSpeedDial){
					phoneV.setVisibility(View.VISIBLE);
					// The position is stored as the tag and read back at click time, so the
					// listener uses the row the recycled view currently shows.
					phoneV.setTag(position);
					phoneV.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos=(Integer) v.getTag();
							showProgress();
							new BranchLoadTask().execute(TASK_CALL_DIALOG, pos);
						}
					});
				}
				else
					phoneV.setVisibility(View.GONE);
				bg=R.drawable.rounded_square_md_business_yellow_light;
			}
			else{
				phoneV.setVisibility(View.GONE);
				int ind=position-mainCount;
				nm=pickLocalizedName(freeRows[ind]);
				idStr=freeRows[ind][8];
				bg=R.drawable.rounded_square_md_free_list_white;
			}
			
			nameV.setText(TextFormatter.format(nm));
			// Each visibility is set in both branches because a recycled view may still carry the
			// state of another row.
			if(addr==null || addr.trim().length()<1) addressV.setVisibility(View.GONE);
			else{
				addressV.setVisibility(View.VISIBLE);
				addressV.setText(TextFormatter.format(addr));
			}
			TextView md=(TextView) view.findViewById(R.id.BranchItemLblFavIcon);
			// indexOf compares with equals, so the row id text must match a stored favourite id
			// exactly.
			if(favouriteIds!=null && favouriteIds.indexOf(idStr)!=-1) md.setVisibility(View.VISIBLE);
			else
				md.setVisibility(View.GONE);
			
			(view.findViewById(R.id.BranchItemRlMain)).setBackgroundResource(bg);
			// Only the last row gets bottom padding, leaving a gap under the list.
			if(position==getCount()-1)
				view.setPadding(paddingPx, 0, paddingPx, paddingPx);
			else
				view.setPadding(paddingPx, 0, paddingPx, 0);
			return view;
		}
	}
	
	/**
	 * The search label stays invisible and the option holder gone until updateOptionButtons
	 * decides, after loading, what to offer.
	 */
	private void bindOptionViews(){
		searchLabel=(TextView) findViewById(R.id.GalleryViewListLblSearch);
		searchLabel.setTypeface(typeface);
		searchLabel.setVisibility(View.INVISIBLE);
		searchLabel.setOnClickListener(this);
		optionsHolder=(LinearLayout) findViewById(R.id.GalleryViewListLlOptionsHolder);
		optionsHolder.setVisibility(View.GONE);
		option1Label=(TextView) findViewById(R.id.GalleryViewListLblOption1);
		option1Label.setTypeface(typeface);
		option1Label.setOnClickListener(this);
		option2Label=(TextView) findViewById(R.id.GalleryViewListLblOption2);
		option2Label.setTypeface(typeface);
		option2Label.setOnClickListener(this);
	}
	
	/**
	 * Loads the sponsor ad only when branchDetailInfo exists and its id at index 8 equals the
	 * default sponsor id resource; otherwise nothing is loaded.
	 */
	private void setupAdView(){
		if(branchDetailInfo==null) return;
		int fsID=Integer.parseInt(branchDetailInfo[8]);
		if(fsID!=getResources().getInteger(R.integer.default_fcsID)) return;
		int firstLaunch=sm3MDNew.core.getIntSetting(1);
		int showTuto=sm3MDNew.core.getIntSetting(5);
		final boolean showAd;
		// showAd is true while the sponsor tutorial is still pending (setting 1 is 22 and setting
		// 5 is not 22); then a loaded ad stays hidden, and action 4 reveals it later if no load
		// error was recorded.
		showAd=firstLaunch==22 && (showTuto!=22);
		final AdView adView=(AdView) freeCallSponsorView.findViewById(R.id.FreeCallSponsorAdView);
		adView.setAdListener(new AdListener(){
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adErrorCode=errorCode;
			}

			@Override
			public void onAdLoaded() {
				if(!showAd){
					adView.setVisibility(View.VISIBLE);
				}
			}
		});
		adView.loadAd(sm3MDNew.core.adRequest);
	}
	
	private void setupViewPager(){
		// The Boolean tag marks whether the pager adapter exists; showBannerPage creates it on the
		// first thumbnail tap.
		bannerPager=(ViewPager) findViewById(R.id.GalleryViewListVPager);
		bannerPager.setTag(false);
	}

	/**
	 * Loads the full row for each id in itemRowIds and stores it, joined with the data delimiter,
	 * in column favIndexColumn of the matching itemRows entry; a null load stores an empty string.
	 * Runs on the background thread from the map task.
	 */
	private void fillItemDetails(){
		String localeSuf=sm3MDNew.core.dataQuery.getDelimiter();
		int type=Integer.parseInt(userInfo[userInfo.length-1]);
		int ii=0;
		for (int item : itemRowIds) {
			String[] detailItem;
			detailItem=sm3MDNew.core.dataQuery.loadRow(item, type, false);
			String formatted=detailItem==null?"":TextUtils.join(localeSuf, detailItem);
			itemRows.get(ii)[favIndexColumn]=formatted;
			ii++;
		}
	}
	
	/**
	 * Runs in doInBackground for TASK_LOAD_DATA and fills every field updateUi reads: rows,
	 * branchInfo, branchFlags, headerText, the option flags, favourite ids and cached images.
	 */
	private void loadData(){
		String[] branchPhones;
		String[][][] vendorData;
		// The last element of userInfo is the numeric type passed to the data queries here and in
		// the other loaders.
		int currentType=Integer.parseInt(userInfo[userInfo.length-1]);
		// Normal screens query rows using column 11 of the business phones array; cover-detail
		// screens use the rows carried in the intent.
		if(!isCoverDetail){
			vendorData=sm3MDNew.core.dataQuery.queryCategoryItems(businessInfo.getPhones()[11],
					Integer.parseInt(searchUserInfo[searchUserInfo.length-1]), currentType, langIndex);
		}
		else{
			vendorData=businessInfo.getAllItems();
		}
		// A null result leaves the row fields unset, and the adapter then counts zero main rows
		// and no free rows.
		if(vendorData!=null){
			mainRowsSource=mainRows=vendorData[0];
			freeRowsSource=freeRows=vendorData[1];
		}
		branchPhones=businessInfo.getPhones();
		// Cover-detail data is used as carried; otherwise the phones array is first resolved
		// against the data store.
		if(!isCoverDetail) branchPhones=sm3MDNew.core.dataQuery.resolveDetail(branchPhones, currentType, isArrItem, langIndex);
		branchInfo=branchPhones;
		int[] fl;
		fl=branchFlags=sm3MDNew.core.dataQuery.getIdsFor(Integer.parseInt(branchPhones[12]), currentType);
		int pos=langIndex==1? 1: 0;
		// Flag ids are left out of the address formatting when sm3MDNew.flag is set.
		headerText=sm3MDNew.core.dataQuery.formatAddress(null, branchInfo, sm3MDNew.flag?null:fl, pos);
		businessInfo.setEmails(branchInfo);
		mainCount=mainRows!=null?mainRows.length: 0;
		int size=mainCount+(freeRows!=null?freeRows.length: 0);
		// Example: 7 main and 4 free rows give 11, above maxRows of 10, so search is offered;
		// exactly 10 rows is not enough.
		hasSearch=size>maxRows;
		// hasFavourite, which offers the add action, is true only when findFavourite finds nothing
		// for this id and user; item-type screens never offer it.
		if(!isItemType)
			hasFavourite=sm3MDNew.core.dataQuery.findFavourite(branchInfo[8],	userInfo[8])==null;
		else
			hasFavourite=false;
		//	Load gps
		if(premiumFlag || isHuawei){
			// Reached only with premiumFlag or a Huawei device; the map option then needs at least
			// one main row with coordinates, and without this branch itemRows stays unset.
			buildItemLists();
			hasLocationOption=itemRowIds.size()>0;
		}
		else{
			hasLocationOption=false;
		}
		loadFavourites();
		sm3MDNew.core.logEvent(this,
				branchInfo[8], branchInfo[12],
				sm3MDNew.core.dataQuery.getDisplayName(null, branchInfo, 2, 0),
				userInfo[8], userInfo[userInfo.length-1],
				false,
				searchUserInfo[8], searchUserInfo[searchUserInfo.length-1],
				isArrItem?"0":(""+sm3MDNew.core.dataQuery.countItems(branchFlags)),
				sm3MDNew.core.getFavouriteKey(null, branchInfo));
		// The current time is passed as the expiry reference; gallery data takes priority over the
		// plain thumbnail list.
		long now=System.currentTimeMillis();
		if(sm3MDNew.core.dataQuery.hasGallery(branchFlags)) loadCachedTexts(branchInfo[8], now);
		else if(sm3MDNew.core.dataQuery.hasThumbnails(branchFlags)) loadCachedImage(branchInfo[8], now);
	}
	
	/**
	 * Missing boolean extras read as false, so a plain launch is a normal, non-cover, non-item
	 * screen without speed dial.
	 */
	private void readIntentExtras(){
		Intent intent=getIntent();
		businessInfo=(BusinessIntentExtraInfo) intent.getParcelableExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
		restoreIntentInfo();
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			isCoverDetail=bundle.getBoolean(
					getResources().getString(R.string.IntentExtra_IsAppCoverDetail));
			isArrItem=bundle.getBoolean(
					getResources().getString(R.string.IntentExtra_Arritem));
			showSpeedDial=bundle.getBoolean(
					getResources().getString(R.string.IntentExtra_IsShowSpeedDial));
			isItemType=bundle.getBoolean(
					getResources().getString(R.string.IntentExtra_ItemType));
		}
	}

	/**
	 * Favourite ids for the current user as a fixed-size list, or null when none are stored, which
	 * the adapter treats as no favourites.
	 */
	private void loadFavourites(){
		String[] favIDs=sm3MDNew.core.dataQuery.getFavouriteIds(userInfo[8]);
		favouriteIds=favIDs!=null? Arrays.asList(favIDs): null;
	}
		
	/**
	 * Collects the phone entries for the main row at pos, loaded by its id or split from column 14
	 * on cover-detail screens, then normalised. It also sets callBranchName and callFlags for the
	 * call dialog, and arg2 carries pos back.
	 */
	private void prepareDetailMessage(Message msg, int pos){
		int dbType=Integer.parseInt(userInfo[userInfo.length-1]);
		String[] rawPhone;
		rawPhone=mainRows[pos];
		String[] itemRow, normalizedRow;
		int nType;
		nType=Integer.parseInt(rawPhone[8]);
		callBranchName=pickLocalizedName(mainRows[pos]);
		if(!isCoverDetail)
			itemRow=sm3MDNew.core.dataQuery.loadRow(nType, dbType, false);
		else{
			itemRow=sm3MDNew.core.split(rawPhone[14], sm3MDNew.core.dataQuery.getDelimiter());
		}
		normalizedRow=sm3MDNew.core.normalizeRow(itemRow);
		callFlags=sm3MDNew.core.dataQuery.getBranchIdsFor(Integer.parseInt(rawPhone[12]), dbType);
		msg.arg2=pos;
		msg.obj=normalizedRow;
	}
	
	/**
	 * Phone entries of the last free row opened; dialogIndex selects one of them when the sponsor
	 * panel requests a call.
	 */
	private String[] itemRowsDetail;
	/**
	 * Builds {row, labels, title} for a tapped free row and leaves its normalised phone list in
	 * itemRowsDetail for the sponsor panel and callPhoneAfterPermission. Cover-detail rows take
	 * labels from columns 22 and 23 and the title from column 13 instead of querying.
	 */
	private void fillDetailMessage(String[] rawRow, Message msg){
		int catin=0;
		String[] detailLabels;
		String detailTitle;
		if(!isCoverDetail){
			catin=Integer.parseInt(rawRow[8]);
			itemRowsDetail=sm3MDNew.core.dataQuery.loadRow(catin,
					Integer.parseInt(userInfo[userInfo.length-1]), true);
			itemRowsDetail=sm3MDNew.core.normalizeRow(itemRowsDetail);
			detailLabels=sm3MDNew.core.dataQuery.getCoordPair(catin);
			detailTitle=sm3MDNew.core.dataQuery.getAddress(catin, langIndex);
		}
		else{
			itemRowsDetail=sm3MDNew.core.split(rawRow[14], sm3MDNew.core.dataQuery.getDelimiter());
			itemRowsDetail=sm3MDNew.core.normalizeRow(itemRowsDetail);
			detailLabels=new String[]{rawRow[22], rawRow[23]};
			detailTitle=rawRow[13];
		}
		msg.obj=new Object[]{rawRow, detailLabels, detailTitle};
	}
	
	/**
	 * Maps the three flags to the label layout. With more than one action, searchLabel shows the
	 * menu icon and option1/option2 hold the remaining actions, location before favourite; a
	 * single action goes straight on searchLabel. Each branch records the collapsed icon and tag
	 * in optionLabel and searchState for later restore.
	 */
	private void updateOptionButtons(){
		if(hasSearch){
			searchLabel.setVisibility(View.VISIBLE);
			if(hasLocationOption && hasFavourite){
				searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblOptionIcon)));
				option1Label.setText(TextFormatter.format(getResources().getString(R.string.mdLblAllLocationIcon)));
				option2Label.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
				searchLabel.setTag(OPTION_MENU);
				option1Label.setTag(OPTION_LOCATION);
				option2Label.setTag(OPTION_FAVOURITE);
				optionLabel=getResources().getString(R.string.mdLblOptionIcon);
				searchState=OPTION_MENU;
			}
			else if(hasLocationOption && !hasFavourite){
				searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblOptionIcon)));
				option1Label.setText(TextFormatter.format(getResources().getString(R.string.mdLblAllLocationIcon)));
				option2Label.setVisibility(View.GONE);
				searchLabel.setTag(OPTION_MENU);
				option1Label.setTag(OPTION_LOCATION);
				optionLabel=getResources().getString(R.string.mdLblOptionIcon);
				searchState=OPTION_MENU;
			}
			else if(!hasLocationOption && hasFavourite){
				searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblOptionIcon)));
				option1Label.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
				option2Label.setVisibility(View.GONE);
				searchLabel.setTag(OPTION_MENU);
				option1Label.setTag(OPTION_FAVOURITE);
				optionLabel=getResources().getString(R.string.mdLblOptionIcon);
				searchState=OPTION_MENU;
			}
			else{
				searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
				option1Label.setVisibility(View.GONE);
				option2Label.setVisibility(View.GONE);
				searchLabel.setTag(OPTION_SEARCH);
				optionLabel=getResources().getString(R.string.mdLblSearchIcon);
				searchState=OPTION_SEARCH;
			}
		}
		else{
			// Without search, location plus favourite still needs the menu: tapping it turns
			// searchLabel into the location action and reveals option1 for favourite.
			if(hasLocationOption){
				searchLabel.setVisibility(View.VISIBLE);
				option2Label.setVisibility(View.GONE);
				if(hasFavourite){
					searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblOptionIcon)));
					option1Label.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
					searchLabel.setTag(OPTION_MENU);
					option1Label.setTag(OPTION_FAVOURITE);
					optionLabel=getResources().getString(R.string.mdLblOptionIcon);
					searchState=OPTION_MENU;
				}
				else{
					searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblAllLocationIcon)));
					option1Label.setVisibility(View.GONE);
					searchLabel.setTag(OPTION_LOCATION);
					optionLabel=getResources().getString(R.string.mdLblAllLocationIcon);
					searchState=OPTION_LOCATION;
				}
			}
			else{
				if(hasFavourite){
					searchLabel.setVisibility(View.VISIBLE);
					searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
					option1Label.setVisibility(View.GONE);
					option2Label.setVisibility(View.GONE);
					searchLabel.setTag(OPTION_FAVOURITE);
					optionLabel=getResources().getString(R.string.mdLblFavouriteIcon);
					searchState=OPTION_FAVOURITE;
				}
				else{
					// With no action at all the label is hidden and gets no tag.
					searchLabel.setVisibility(View.INVISIBLE);
					option1Label.setVisibility(View.GONE);
					option2Label.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Shows the banner holder and opens the pager at the tapped thumbnail's page; the adapter is
	 * created on the first call only.
	 */
	private void showBannerPage(int pageNum){
		Boolean pageStarted;
		findViewById(R.id.GalleryViewListRlBannerPagerHolder).setVisibility(View.VISIBLE);
		pageStarted=(Boolean) bannerPager.getTag();
		if(!pageStarted) setupBannerPager();
		bannerPager.setCurrentItem(pageNum);
	}
	
	/**
	 * Picks a type value for the header, treating 0 as unset. When the link entry's id at index 8
	 * equals originalId, an icon lookup comes first, then businessInfo's type, then the default;
	 * otherwise businessInfo's type, then the default.
	 */
	private int getCurrentType(){
		int sType;
			if(businessInfo==null) sType=sm3MDNew.core.getDefaultValue(1, 0);
			else{
				String[] links;
				links=businessInfo.getLinks();
				if(links!=null && links[8].equals(""+originalId)){
					sType=sm3MDNew.core.getIconResource(4, originalId);
					if(sType==0) sType=businessInfo.getType();
					if(sType==0) sType=sm3MDNew.core.getDefaultValue(1, 0);
				}
				else{
					sType=businessInfo.getType();
					if(sType==0) sType=sm3MDNew.core.getDefaultValue(1, 0);
				}
			}
		return sType;
	}
	
	/**
	 * Returns column 1 when langIndex is 1, else column 0, and falls back to the other column when
	 * the first is blank after trimming. Example: langIndex 1, row[1] is "  " and row[0] is "Cafe"
	 * gives "Cafe".
	 */
	private String pickLocalizedName(String[] rawRow){
		String nm;
		int i;
		i=langIndex==1?1:0;
		nm=rawRow[i];
		if(nm.trim().length()<1){
			i=langIndex==1?0:1;
			nm=rawRow[i];
		}
		return nm;
	}
	
	/**
	 * Inflated without a parent since the view becomes a dialog's content.
	 */
	private View inflateDetailItem(){
		View view=getLayoutInflater().inflate(R.layout.business_detail_item, null);
		((TextView) view.findViewById(R.id.BusinessDetailItemLblName)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.BusinessDetailItemLblAddress)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.BusinessDetailItemLblLocation)).setTypeface(typeface);
		((LinearLayout) view.findViewById(R.id.BusinessDetailItemLlMain)).setPadding(0, paddingPx, 0, 0);
		view.setPadding(0, 0, 0, paddingPx);
		return view;
	}
	
	/**
	 * Runs on the main thread after loadData and turns its fields into views: header, list,
	 * sponsor panel, ad, option buttons, tutorial and thumbnails, then logs an analytics event.
	 */
	private void updateUi(){
		headerNameLabel.setText(TextFormatter.format(headerText));
		if(sm3MDNew.playDir){
			headerNameLabel.append("\n"+branchInfo[8]);
			headerNameLabel.append("\n"+formatKeywords(branchFlags));
		}
		boolean hasRecord;
		int ff=0;
		if(branchId!=null && branchId.trim().length()>0 && sm3MDNew.core.dataQuery.hasParentId(branchFlags))
			ff=Integer.parseInt(branchId);
		sm3MDNew.core.viewBuilder.bindBusinessDetailHeader(headerView, this,
				getCurrentType(), ff, cachedImage);
		// The header is removed and the adapter cleared before it is added again, so it is never
		// added twice and addHeaderView precedes setAdapter as older ListView versions require.
		if(headerView!=null){
			resultList.removeHeaderView(headerView);
			resultList.setAdapter(null);
			resultList.addHeaderView(headerView);
			resultList.setParallaxView(headerView.findViewById(R.id.MDBusinessDetailLlMain));
		}
		setupListAdapter();
		branchDetailInfo=businessInfo.getIcons();
		int langPref=-1;
		if(branchDetailInfo!=null)
			langPref=sm3MDNew.core.getIconResource(5, Integer.parseInt(branchDetailInfo[8]));
		// The sponsor panel counts as present only when the intent carries icon info; onAction
		// checks this flag.
		hasSponsorAd=branchDetailInfo!=null;
		freeCallSponsorView=findViewById(R.id.GalleryViewListFreeCallSponsorView);
		freeCallSponsorView.setBackgroundColor(getResources().getColor(R.color.TutorialTransparentColor));
		//	Swallow touches so the list below does not react
		freeCallSponsorView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		sm3MDNew.core.viewBuilder.bindSponsorTutorial(freeCallSponsorView, this, langPref, this);
		setupAdView();
		updateOptionButtons();
		if(tutorialView!=null) updateTutorialLayer();
		// Thumbnails show when online or when every referenced file is already on disk; otherwise
		// the strip is hidden and the method returns early, which also skips the analytics event
		// below.
		if(imageRows!=null && thumbnailHolder!=null){
			if(sm3MDNew.core.isNetworkAvailable(this) || allMapFilesExist()){
				thumbnailHolder.setVisibility(View.VISIBLE);
				hasRecord=branchId!=null && branchId.trim().length()>0;
				int branchTag=hasRecord?
						Integer.parseInt(branchId): 0;
				sm3MDNew.core.viewBuilder.populateImageList(this, thumbnailHolder, branchTag, imageRows, this);
			}
			else{
				thumbnailHolder.setVisibility(View.GONE);
				return;
			}
		}
		else thumbnailHolder.setVisibility(View.GONE);
		// No analytics event is logged in playDir mode.
		if(sm3MDNew.playDir) return;
		String param;
		// Example: id "42", userInfo[0] "a" and userInfo[8] "7" give "42|42|a|7".
		param=branchInfo[8]+"|"+branchInfo[8]+"|";
		param+=userInfo[0]+"|"+userInfo[8];
		sm3MDNew.core.logEvent(analytics, 3,
				sm3MDNew.core.getAnalyticsKey(branchFlags), param);
	}

	/**
	 * Stores the parsed number in callArgs, then opens the direct call dialog. On Android 6.0 and
	 * later without CALL_PHONE it asks first with request code 11, and onRequestPermissionsResult
	 * opens the dialog with the outcome; older versions grant the permission at install.
	 */
	private void callPhone(String[] rawData, final int ind){
		callArgs=rawData;
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
			if(checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED)
				sm3MDNew.core.viewBuilder.showDirectCallDialog(this, callBranchName,
						callArgs, langIndex, analytics,
						sm3MDNew.core.getAnalyticsKey(callFlags), userInfo,
						sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
			else
				requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, favouritePermissionCode);
		}
		else{				
			sm3MDNew.core.viewBuilder.showDirectCallDialog(this, callBranchName, callArgs,
					langIndex, analytics,				
					sm3MDNew.core.getAnalyticsKey(callFlags), userInfo,
					sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
		}
	}
	
	/**
	 * Saves the free row at clickedPos-mainCount as a favourite, then reloads favouriteIds and
	 * redraws the list so its mark appears; a failed save only shows a toast.
	 */
	private void addFavourite(){
		String[] rawRow;
		boolean success;
		int ind=clickedPos-mainCount;
		rawRow=freeRows[ind];
		success=sm3MDNew.core.saveFavourite(this, rawRow[8],
				rawRow[12], sm3MDNew.core.dataQuery.getDisplayName(branchInfo, rawRow, 2, 0),
				userInfo[8], userInfo[userInfo.length-1],
				true,
				searchUserInfo[8], searchUserInfo[searchUserInfo.length-1], "0",
				sm3MDNew.core.getFavouriteKey(branchInfo, rawRow));
		if(success){
			sm3MDNew.core.viewBuilder.showToast(this, getResources().getStringArray(R.array.insert_favourite_success_text)[langIndex], 0, false,
					R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
			loadFavourites();
			if(resultAdapter!=null) resultAdapter.notifyDataSetChanged();
		}
		else{
			sm3MDNew.core.viewBuilder.showToast(this, getResources().getStringArray(R.array.insert_favourite_fail_text)[langIndex], 0, false,
					R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
		}
	}

	/**
	 * The dialog is shown before fillDetailDialog fills it; the raw section's background and
	 * padding are set last because fillDetailDialog resets that background.
	 */
	private void showDetailDialog(String[] labels, int pos){
		View child=inflateDetailItem();
		child.setPadding(0, 0, 0, 0);
		Builder bld=new Builder(this, R.style.CustomDialogTheme);
		bld.setView(child);
		bld.setCancelable(true);
		Dialog dlg=bld.create();
		dlg.show();
		LinearLayout ll;
		fillDetailDialog(child, callBranchName, labels, pos);
		ll=(LinearLayout) child.findViewById(R.id.BusinessDetailItemLlRaw);
		ll.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
		ll.setPadding(paddingPx/2, paddingPx/2, paddingPx/2, paddingPx);
	}

	/**
	 * Lays out the title, then one cell per phone entry, two cells per row, adding a row at each
	 * odd index; a final odd cell gets an empty filler so it keeps half the width. Example with 3
	 * entries: row one holds cells 0 and 1, row two holds cell 2 and the filler, and only the last
	 * row has no bottom margin. With no entries only the title shows.
	 */
	private void fillDetailDialog(View view, String headerTitle, String[] rawData, int listPos){
		LinearLayout ll;
		TextView tv;
		int rawsLen=rawData!=null? rawData.length: 0;
		view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
		ll=(LinearLayout) view.findViewById(R.id.BusinessDetailItemLlRaw);
		ll.setBackgroundColor(getResources().getColor(R.color.TransparentColor));
		ll.removeAllViews();
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setVisibility(View.VISIBLE);
		tv=sm3MDNew.core.viewBuilder.createStyledTextView(this, headerTitle, R.style.MyTextStyleBlack);
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tv.setSingleLine(true);
		tv.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		tv.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
		LinearLayout.LayoutParams param;
		param=new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.bottomMargin=paddingPx;
		tv.setLayoutParams(param);
		ll.addView(tv);
		LinearLayout wrapper;
		wrapper=sm3MDNew.core.viewBuilder.createEmptyRow(this);
		int[] rd=sm3MDNew.core.getContactIconSize();
		TextView canvas;
		LinearLayout.LayoutParams lp;
		View image;
		int len=rawsLen;
		String[] callInfo;
		int sp2=(int) getResources().getDimension(R.dimen.Padding2);
		int imge=(int) getResources().getDimension(R.dimen.Padding2);
		//	Two phone cells per row; an odd last cell gets an empty filler
		for (int i=0; i<len; i++) {
			callInfo=sm3MDNew.core.dataQuery.parsePhone(rawData[i]);
			LinearLayout imgl=sm3MDNew.core.viewBuilder.createEmptyRow(this);
			param=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			param.gravity=Gravity.CENTER_VERTICAL;
			// Type codes above 1 get an icon image; others draw the glyph text from callInfo[0].
			if(Integer.parseInt(callInfo[1])>1){
				int cd=sm3MDNew.core.getIconResource(0, Integer.parseInt(callInfo[1]));
				image=sm3MDNew.core.viewBuilder.createSizedImage(this, cd, rd, LinearLayout.class.getName());
				image.setPadding(imge, 0, 0, 0);
				imgl.addView(image);
			}
			else{
				canvas=sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyleRedNormal);
				CharSequence result;
				result=sm3MDNew.core.formatIconText(callInfo[0], 0, 1, 1.8f);
				canvas.setText(result);
				canvas.setPadding(imge, 0, 0, 0);
				imgl.addView(canvas, param);					
			}
			tv=sm3MDNew.core.viewBuilder.createStyledTextView(this,
					sm3MDNew.core.formatPhone(callInfo[2], true), R.style.MyTextStyleBlack);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tv.setSingleLine(true);
			tv.setPadding(sp2, paddingPx, 0, paddingPx);
			imgl.addView(tv, param);
			// The parsed entry and the list position travel on the cell's tags, so the click code
			// calls the tapped number.
			imgl.setTag(callInfo);
			imgl.setTag(R.id.id_DIR_detailCall, listPos);
			imgl.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
			imgl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] phone=(String[]) v.getTag();
					int pos=(Integer) v.getTag(R.id.id_DIR_detailCall);
					callPhone(phone, pos);
				}
			});
			lp=new LinearLayout.LayoutParams(
					0, (int) getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1.0f);
			// Left cells get a right margin as the gap between the pair; every row but the last
			// gets a bottom margin.
			if(i%2==0)
				lp.rightMargin=paddingPx/2;
			if(len%2==0){
				if(i<len-2)
					lp.bottomMargin=paddingPx;
			}
			else{
				if(i<len-1)
					lp.bottomMargin=paddingPx;
			}
			wrapper.addView(imgl, lp);
			if(len%2!=0 && i>=len-1){
				canvas=sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
				canvas.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
				param=new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
				wrapper.addView(canvas, param);
			}
			// A single entry forms one row and ends the loop.
			if(len<2){
				ll.addView(wrapper);
				break;
			}
			if(i>0){
				if(i%2>0){
					ll.addView(wrapper);
					wrapper=sm3MDNew.core.viewBuilder.createEmptyRow(this);
				}
				else if(i==len-1){
					ll.addView(wrapper);
				}
			}
		}
	}
	
	/**
	 * mainCount is recomputed here because search and closeSearchBar replace mainRows before
	 * calling this.
	 */
	private void setupListAdapter(){
		mainCount=mainRows!=null?mainRows.length: 0;
		resultAdapter=new BranchAdapter();
		resultList.setAdapter(resultAdapter);
	}
	
	/**
	 * Arrays.toString yields "[a, b]" and stripping the brackets leaves "a, b"; a null id list
	 * gives an empty string.
	 */
	private String formatKeywords(int[] fl){
		String[] keylist;
		keylist=sm3MDNew.core.dataQuery.formatIdList(fl);
		if(keylist==null) return "";
		String keyString, rsts;
		keyString=Arrays.toString(keylist);
		rsts=keyString.replaceAll("\\[", "").replaceAll("\\]", "");
		return rsts;
	}
	
	/**
	 * Opens the call dialog for the last tapped free row. Its name column index is stored as text
	 * in column 10, so "1" reads rawRow[1]; the number is itemRowsDetail[dialogIndex] from the
	 * last free-row detail load.
	 */
	private void callPhoneAfterPermission(boolean granted){
		int ind=clickedPos-mainCount;
		ViewBuilder lay=sm3MDNew.core.viewBuilder;
		String[] rawRow=freeRows[ind];
		lay.showDirectCallDialog(this, rawRow[Integer.parseInt(rawRow[10])],
				sm3MDNew.core.dataQuery.parsePhone(itemRowsDetail[dialogIndex]),
				langIndex, analytics, sm3MDNew.core.dataQuery.getTrackingKey(1), userInfo, granted);
	}
	
	/**
	 * Hides the keyboard first; an empty query does nothing and leaves the list as it is.
	 */
	private void performSearch(){
		inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
		String query=getQueryText();
		if(query.equals("")) return;
		showProgress();
		new BranchLoadTask().execute(TASK_SEARCH);
	}
	
	/**
	 * Marks the layer closed and stores num in setting 4; 22 stops the tutorial on later launches,
	 * while 20 keeps setting 4 different from 22, so it remains eligible.
	 */
	private void dismissTutorial(int num){
		tutorialDismissed=true;
		tutorialView.setVisibility(View.GONE);
		sm3MDNew.core.setIntSetting(4,
				num);
	}
	
	//	Returns false when a listed image file is missing locally
	private boolean allMapFilesExist(){
		String basePath;
		basePath=sm3MDNew.core.store.getStorageRoot();
		boolean imgDone;
		imgDone=true;
		// Blank or null local paths are skipped; any missing file makes the result false, and the
		// loop still checks the rest.
		int size=imageRows.length;
		String imger;
		for (int i = 0; i < size; i++) {
			imger=sm3MDNew.core.toLocalPath(imageRows[i][2], basePath);
			if(imger!=null && imger.trim().length()>=1 && !new File(imger).exists())
				imgDone=false;
		}
		return imgDone;
	}
	
	/**
	 * Advances the tutorial one step per tap. The button's tag holds the current step and its
	 * id_list_type tag records whether the search step was shown (1) or not (0), which decides
	 * whether favourite goes in the second or third slot. Steps run menu, search, location,
	 * favourite, skipping unavailable ones; the tap after favourite reaches default and stores 22,
	 * while running out earlier stores 20.
	 */
	private void showTutorialOption(View view){
		int tag;
		tag=(Integer) view.getTag();
		int innerTag=(Integer) view.getTag(R.id.id_list_type);
		TextView swipe=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblText);
		TextView sl, o2, o3;
		sl=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblSearch);
		o2=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblOption2);
		o3=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblOption3);
		RelativeLayout opt=(RelativeLayout) tutorialView.findViewById(R.id.TutorialLayerRlOptionTransparent);
		switch (tag) {
		case OPTION_MENU:view.setTag(R.id.id_list_type, 0);
		if(hasSearch){
			sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
			swipe.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionSearchText)[langIndex]));
			view.setTag(OPTION_SEARCH);
		}
		else if(hasLocationOption){
			sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblAllLocationIcon)));
			swipe.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionLocationText)[langIndex]));
			view.setTag(OPTION_LOCATION);
		}
		else if(hasFavourite){
			sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
			swipe.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionFavouriteText)[langIndex]));
			view.setTag(OPTION_FAVOURITE);
		}
		break;
		case OPTION_SEARCH:opt.setVisibility(View.VISIBLE);
		o2.setVisibility(View.VISIBLE);
		view.setTag(R.id.id_list_type, 1);		
		if(hasLocationOption){
			o2.setText(TextFormatter.format(getResources().getString(R.string.mdLblAllLocationIcon)));
			swipe.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionLocationText)[langIndex]));
			view.setTag(OPTION_LOCATION);
		}
		else if(hasFavourite){
			o2.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
			swipe.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionFavouriteText)[langIndex]));
			view.setTag(OPTION_FAVOURITE);
		}
		else dismissTutorial(20);
		break;
		case OPTION_LOCATION:opt.setVisibility(View.VISIBLE);
		if(hasFavourite){
			if(innerTag==0){
				o2.setVisibility(View.VISIBLE);
				o2.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
				swipe.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionFavouriteText)[langIndex]));
				view.setTag(OPTION_FAVOURITE);
			}
			else{
				// Doubles the overlay height to cover two option cells, each the map icon size
				// plus Padding10.
				opt.getLayoutParams().height=(int) (getResources().getDimension(R.dimen.map_custom_icon_size)+getResources().getDimension(R.dimen.Padding10))*2;
				o3.setVisibility(View.VISIBLE);
				o3.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
				swipe.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionFavouriteText)[langIndex]));
				view.setTag(OPTION_FAVOURITE);
			}
		}	
		else dismissTutorial(20);	
		break;
		default:dismissTutorial(22);
		break;
		}
	}
	
	/**
	 * Sets the first tutorial screen from the loaded flags. Single-action layouts set the next
	 * button's tag to that action so the walk starts there; multi-action layouts keep tag 0 from
	 * setupTutorial and start at the menu; with no action the layer is hidden.
	 */
	private void updateTutorialLayer(){
		tutorialView.setVisibility(View.VISIBLE);
		TextView sl, sw;
		View nx;
		sl=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblSearch);
		sw=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblText);
		nx=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblNextIcon);
		if(hasSearch){
			if(!hasLocationOption && !hasFavourite){
				sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
				sw.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionSearchText)[langIndex]));
				nx.setTag(OPTION_SEARCH);
			}
			else{
				sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblOptionIcon)));
				sw.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionText)[langIndex]));
			}
		}
		else if(hasLocationOption){
			if(hasFavourite){
				sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblOptionIcon)));
				sw.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionText)[langIndex]));
			}
			else{
				sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblAllLocationIcon)));
				sw.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionLocationText)[langIndex]));
				nx.setTag(OPTION_LOCATION);
			}
		}
		else if(hasFavourite){
			sl.setText(TextFormatter.format(getResources().getString(R.string.mdLblFavouriteIcon)));
			sw.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionFavouriteText)[langIndex]));
			nx.setTag(OPTION_FAVOURITE);
		}
		else{
			tutorialView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result means the request was interrupted, and it is ignored.
		if(grantResults==null || grantResults.length==0) return;
		// Code 10 comes from the sponsor call in onAction, code 11 from callPhone.
		if(requestCode==callPermissionCode){
			if(grantResults[0]==PackageManager.PERMISSION_GRANTED)
				callPhoneAfterPermission(
						sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
			else
				callPhoneAfterPermission(false);
		}
		else if(requestCode==favouritePermissionCode){
			if(grantResults[0]==PackageManager.PERMISSION_GRANTED)
				sm3MDNew.core.viewBuilder.showDirectCallDialog(this, callBranchName,
						callArgs, langIndex, analytics,				
						sm3MDNew.core.getAnalyticsKey(callFlags), userInfo,
						sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
			else
				sm3MDNew.core.viewBuilder.showDirectCallDialog(this, callBranchName,
						callArgs, langIndex, analytics,				
						sm3MDNew.core.getAnalyticsKey(callFlags), userInfo,
						false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pause is recorded and wasPaused set only when isLeavingApp reports true.
		if(sm3MDNew.core.isLeavingApp(this)){
			sm3MDNew.core.markPaused(this);
			wasPaused=true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(wasPaused){
			wasPaused=false;
			long sync=sm3MDNew.core.getSessionTime(this);
			// A session time of 0 or less means none was recorded, and the restart check is
			// skipped.
			if(sync>0){
				long delta=System.currentTimeMillis()-sync;
				//	Three hours
				if(delta>=10800000L)
					sm3MDNew.core.restartSession(this);
			}
		}
		// Analytics is fetched on the first resume, and the screen name is reported on every
		// resume.
		if(analytics==null)
			analytics=((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
		analytics.setCurrentScreen(this,
				getResources().getString(R.string.BranchScreenName), null);
	}
	
	//	----------		View and Input
	
	private String getQueryText(){
		return sm3MDNew.core.getInputText(searchEditText, true, getResources().getInteger(R.integer.kbLngZawgyi));
	}
	
	/**
	 * Puts label and tag on searchLabel and sets the option holder's visibility; callers pass 0
	 * (View.VISIBLE) to expand the menu and View.GONE, whose value is 8, to collapse it.
	 */
	private void setSearchLabel(String label, int tag, int optionVisibility){
		CharSequence result;
		result=TextFormatter.format(label);
		searchLabel.setText(result);
		searchLabel.setTag(tag);
		searchLabel.setVisibility(View.VISIBLE);
		optionsHolder.setVisibility(optionVisibility);
	}
	
	/**
	 * Derives the working arrays from businessInfo; phones[8] must parse as an integer. Does
	 * nothing when businessInfo is null, leaving userInfo and searchUserInfo null.
	 */
	private void restoreIntentInfo(){
		if(businessInfo==null) return;
		branchId=businessInfo.getTitle();
		originalId=Integer.parseInt(businessInfo.getPhones()[8]);
		searchUserInfo=businessInfo.getHeaders();
		userInfo=businessInfo.getNotes();
	}
	
	//	-- Header + search bar
	private void setupHeaderAndSearch(){
		// When createBusinessDetailHeader returns null, headerNameLabel and thumbnailHolder stay
		// unassigned.
		headerView=sm3MDNew.core.viewBuilder.createBusinessDetailHeader(this);
		if(headerView!=null){
			headerView.findViewById(R.id.MDBusinessDetailHeaderLblScrollText).setVisibility(View.GONE);
			headerNameLabel=(TextView) headerView.findViewById(R.id.MDBusinessDetailHeaderLblName);
			headerNameLabel.setTypeface(typeface);
			headerNameLabel.setText("");
			thumbnailHolder=(LinearLayout) headerView.findViewById(R.id.MDBusinessDetailHeaderLlOnlineThumbnailHolder);
			thumbnailHolder.removeAllViews();
		}
		
		searchBarView=findViewById(R.id.GalleryViewListSearchBarView);
		searchBarView.setVisibility(View.GONE);
		TextView back;
		back=(TextView) searchBarView.findViewById(R.id.DirSearchBarLblBack);
		back.setTypeface(typeface);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSearchBar();					
			}
		});
		searchEditText=(EditText) searchBarView.findViewById(R.id.DirSearchBarTxtSearch);
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.setTypeface(null);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Any editor action, including the search key, runs the search and is consumed.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				performSearch();
				return true;
			}
		});
		TextView delBtn=(TextView) searchBarView.findViewById(R.id.DirSearchBarLblDelete);
		delBtn.setTypeface(typeface);
		delBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEditText.setText("");					
			}
		});
		TextView searchBtn=(TextView) searchBarView.findViewById(R.id.DirSearchBarLblSearch);
		searchBtn.setTypeface(typeface);
		searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performSearch();					
			}
		});
	}
	
	/**
	 * Restores the collapsed option label and the unfiltered rows, then rebuilds the adapter.
	 */
	private void closeSearchBar(){
		searchBarView.setVisibility(View.GONE);
		setSearchLabel(optionLabel, searchState, View.GONE);
		mainRows=mainRowsSource;
		freeRows=freeRowsSource;
		setupListAdapter();
	}
	
	/**
	 * Clears old text and hides the option controls while the bar is open.
	 */
	private void showSearchBar(){
		searchBarView.setVisibility(View.VISIBLE);
		searchEditText.setText("");
		searchLabel.setVisibility(View.GONE);
		optionsHolder.setVisibility(View.GONE);
	}
	
	/**
	 * Starts the map screen with the business info, the arritem flag, the start coordinates and
	 * the list index.
	 */
	private void openLocation(boolean cfpItem, BusinessIntentExtraInfo businessInfo,
			double originLatitude, double originLongitude, int position){
		Intent intent;
		intent=new Intent(this, ShowCustomItemLocation.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessInfo);
		intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem),
				cfpItem);
		intent.putExtra(
				getResources().getString(R.string.IntentExtra_CurrentLatitude),
				originLatitude);
		intent.putExtra(
				getResources().getString(R.string.IntentExtra_CurrentLongitude),
				originLongitude);
		intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem),
				position);
		startActivity(intent);
	}
	
	/**
	 * Collects main rows that have coordinates, from getCoordPair or from columns 22 and 23 on
	 * cover-detail screens; rows without them are skipped. Each entry is id, display name,
	 * address, an empty slot for fillItemDetails, latitude and longitude. Both vectors are always
	 * created, empty when mainRows is null, so loadData can read their size.
	 */
	private void buildItemLists(){
		if(mainRows==null){
			itemRows=new Vector<String[]>();
			itemRowIds=new Vector<Integer>();
			return;
		}
		itemRows=new Vector<String[]>();
		itemRowIds=new Vector<Integer>();
		int langInt=langIndex==1? 1: 0;
		for(String[] row: mainRows){
			if(row==null) continue;
			int cid=Integer.parseInt(row[8]);
			String[] detailLabels;
			if(!isCoverDetail){
				detailLabels=sm3MDNew.core.dataQuery.getCoordPair(cid);
			}
			else{
				detailLabels=new String[]{row[22], row[23]};
			}
			if(detailLabels==null) continue;
			itemRows.add(new String[]{row[8], sm3MDNew.core.dataQuery.getDisplayName(
					branchInfo, row, 1, langInt),
					row[13], "", detailLabels[0], detailLabels[1]});
			itemRowIds.add(cid);
		}
	}
	
	/**
	 * Its touch listener consumes touches until tutorialDismissed is set, blocking the list
	 * beneath; tag 0 on the next button is OPTION_MENU, the first step.
	 */
	private void setupTutorial(){
		tutorialView=findViewById(R.id.GalleryViewListTutorialView);
		tutorialView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return tutorialDismissed?false:true;
			}
		});
		TextView tv;
		tv=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblSearch);
		tv.setTypeface(typeface);
		tv=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblOption2);
		tv.setTypeface(typeface);
		tv=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblOption3);
		tv.setTypeface(typeface);
		tv=(TextView) tutorialView.findViewById(R.id.TutorialLayerLbl45PointedFinger);
		tv.setTypeface(typeface);
		TextView sw, nx;
		sw=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblText);
		sw.setText(TextFormatter.format(getResources().getStringArray(R.array.TutoDIROptionText)[langIndex]));
		sw.setTypeface(typeface);
		nx=(TextView) tutorialView.findViewById(R.id.TutorialLayerLblNextIcon);
		nx.setTypeface(typeface);
		nx.setTag(0);
		nx.setTag(R.id.id_list_type, 0);
		nx.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTutorialOption(v);
			}
		});
	}
	
	/**
	 * Looks for the thumbnail list stored for the current user, then the shared one (null user).
	 * imageRows is cleared so the thumbnail strip stays hidden; a found image is recorded as
	 * viewed only when the network is available.
	 */
	private void loadCachedImage(String bid, long expInt) {
		imageRows=null;
		cachedImage=sm3MDNew.core.dataQuery.loadThumbnailList(bid,
				userInfo[8], expInt);
		if(cachedImage==null){
			cachedImage=sm3MDNew.core.dataQuery.loadThumbnailList(bid,
					null, expInt);
		}
		if(cachedImage!=null && sm3MDNew.core.isNetworkAvailable(Branch.this))
			sm3MDNew.core.recordViewed(Integer.parseInt(bid));
	}
	
	/**
	 * Gallery data is {text rows, image rows}, and element [0][0] becomes cachedImage. The user's
	 * copy is preferred and parts it lacks come from the shared copy; without a user copy the
	 * shared one is used whole, and with neither both fields end null.
	 */
	private void loadCachedTexts(String bid, long expInt) {
		String[][][] rawTexts;
		rawTexts=sm3MDNew.core.dataQuery.loadGalleryData(bid,
				userInfo[8], expInt);
		if(rawTexts!=null){
			String[][] textRow=rawTexts[0];
			if(textRow!=null && rawTexts[1]!=null){
				cachedImage=textRow[0];
				imageRows=rawTexts[1];
			}
			else{
				//	Fill the missing parts from the shared record
				String[][][] fallbackTexts=sm3MDNew.core.dataQuery.loadGalleryData(bid,
						null, expInt);
				if(fallbackTexts!=null){
					cachedImage=textRow!=null? textRow[0]: fallbackTexts[0]!=null? fallbackTexts[0][0]: null;
					imageRows=rawTexts[1]==null?fallbackTexts[1]:rawTexts[1];
				}
				else{
					cachedImage=rawTexts[0][0];
					imageRows=rawTexts[1];
				}
			}
		}
		else{
			rawTexts=sm3MDNew.core.dataQuery.loadGalleryData(bid,
					null, expInt);
			if(rawTexts==null){
				cachedImage=null;
				imageRows=null;
			}
			else{
				cachedImage=rawTexts[0]!=null?rawTexts[0][0]: null;
				imageRows=rawTexts[1];
			}
		}
		if((cachedImage!=null || imageRows!=null) && sm3MDNew.core.isNetworkAvailable(Branch.this))
			sm3MDNew.core.recordViewed(Integer.parseInt(bid));
	}
	
	/**
	 * Callback from the sponsor panel and tutorial views. Action 64 with value 1 favourites the
	 * shown free row; with any other value it hides the panel and opens the sponsor's own entry.
	 * Action 2 calls the phone entry chosen by value; action 4 closes the sponsor tutorial.
	 */
	@Override
	public void onAction(int action, int value, int flag) {
		if(hasSponsorAd && action==64 && value!=1){
			freeCallSponsorView.setVisibility(View.GONE);
		}
		if(action==64){
			if(value==1)
				addFavourite();
			else{
				String btText;
				BusinessIntentExtraInfo holder;
				holder=null;
				// If cloning fails the stack trace is printed and the action stops at the null
				// check below.
				try {
					holder = businessInfo.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				if(holder==null) return;
				sm3MDNew.core.setBranchData(branchDetailInfo, holder);
				btText=branchDetailInfo[11];
				// Any non-empty column 11, even whitespace only, opens another Branch screen; an
				// empty one opens the detail screen with the row list cleared.
				if(!btText.equals("") || btText.trim().length()>0){
					openBranchDetail(holder);
				}
				else{
					holder.setAllItems(null);
					Intent intent=new Intent(this, BusinessDetailMain.class);
					intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), holder);
					startActivity(intent);
				}
			}
		}
		else if(action==2){
			// Calls go ahead only with a sponsor panel or on item-type screens; value selects the
			// entry in itemRowsDetail.
			if(!(hasSponsorAd | isItemType)) return;
			dialogIndex=value;
			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
				if(checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED)
					callPhoneAfterPermission(
							sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
				else{
					requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, callPermissionCode);
				}
			}
			else
				callPhoneAfterPermission(
						sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
		}
		else if(action==4){	//	Dismiss sponsor tutorial
			sm3MDNew.core.setIntSetting(5, 22);
			freeCallSponsorView.setBackgroundColor(getResources().getColor(R.color.TutorialTransparentColor));
			freeCallSponsorView.findViewById(R.id.FreeCallSponsorTutorialView).setVisibility(View.GONE);
			freeCallSponsorView.findViewById(R.id.FreeCallSponsorRlTransparent1).setVisibility(View.GONE);
			freeCallSponsorView.findViewById(R.id.FreeCallSponsorRlTransparent2).setVisibility(View.GONE);
			AdView adv=(AdView) freeCallSponsorView.findViewById(R.id.FreeCallSponsorAdView);
			// The ad reappears only for the default sponsor id and when no load error was
			// recorded.
			int fsID=branchDetailInfo==null? 0: Integer.parseInt(branchDetailInfo[8]);
			if(branchDetailInfo!=null
					&& fsID==getResources().getInteger(R.integer.default_fcsID) && adErrorCode==-1)
				adv.setVisibility(View.VISIBLE);
			else adv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens a new instance of this screen for the sponsor entry, marked as not an arritem screen.
	 */
	private void openBranchDetail(BusinessIntentExtraInfo holder){
		Intent intent=new Intent(this, Branch.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), holder);
		intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), false);
		startActivity(intent);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Runs after onCreate and onStart, so the initial setup used the intent's values; the restored
	 * values apply to code that runs afterwards.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState!=null){
			businessInfo=(BusinessIntentExtraInfo) savedInstanceState.getParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));			
			restoreIntentInfo();
			isArrItem=savedInstanceState.getBoolean(
					getResources().getString(R.string.IntentExtra_Arritem));
			showSpeedDial=savedInstanceState.getBoolean(
					getResources().getString(R.string.IntentExtra_IsShowSpeedDial));
			isItemType=savedInstanceState.getBoolean(
					getResources().getString(R.string.IntentExtra_ItemType));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match those read back in onRestoreInstanceState.
		outState.putParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessInfo);
		outState.putBoolean(getResources().getString(R.string.IntentExtra_Arritem), isArrItem);
		outState.putBoolean(getResources().getString(R.string.IntentExtra_IsShowSpeedDial), showSpeedDial);
		outState.putBoolean(getResources().getString(R.string.IntentExtra_ItemType), isItemType);
	}
	
	/**
	 * Dispatches by view id. Every view routed here must carry an Integer tag, since it is unboxed
	 * before the switch; option 2 only ever holds the favourite action, so its tag is not
	 * consulted.
	 */
	@Override
	public void onClick(View view) {
		int rid=view.getId();
		int gInt=(Integer) view.getTag();
		switch (rid) {
		case R.id.GalleryViewListLblSearch:
			handleSearchIconClick(gInt);
			break;
		case R.id.GalleryViewListLblOption1:
			handleOptionClick(gInt);
			break;
		case R.id.GalleryViewListLblOption2:
			addMainFavourite();
			break;
		// Thumbnail views carry their page index as the tag.
		case R.id.CustomImageView:
			int tag=(Integer) view.getTag();
			showBannerPage(tag);
			break;
		}
	}

	/**
	 * OPTION_MENU expands: searchLabel becomes the first available action (search, else location)
	 * and the option holder appears with the rest.
	 */
	private void handleSearchIconClick(int gInt){
		switch (gInt) {
		case OPTION_MENU:
			if(hasSearch)
				setSearchLabel(getResources().getString(R.string.mdLblSearchIcon), OPTION_SEARCH, 0);
			else if(hasLocationOption)
				setSearchLabel(getResources().getString(R.string.mdLblAllLocationIcon), OPTION_LOCATION, 0);
			break;
		
		case OPTION_SEARCH://	Show search bar
			showSearchBar();			
			break;
		case OPTION_LOCATION://	Show all locations on map
			loadNearbyItems();
			break;
		case OPTION_FAVOURITE://	Add to favourite
			addMainFavourite();
			break;
		}
	}
	
	private void handleOptionClick(int gInt){
		switch (gInt) {
		case OPTION_LOCATION://	Show all locations on map
			loadNearbyItems();
			break;
		case OPTION_FAVOURITE://	Add to favourite
			addMainFavourite();
			break;
		}
	}
	
	private void loadNearbyItems(){
		showProgress();
		new BranchLoadTask().execute(TASK_VIEW_MAP);
	}
	
	/**
	 * Saves the entry itself, rather than a row, as a favourite; the list is not redrawn
	 * afterwards.
	 */
	private void addMainFavourite(){
		boolean success;
		int verbose;
		verbose=langIndex==1?1:0;
		success=sm3MDNew.core.saveFavourite(this, branchInfo[8],
				branchInfo[12], sm3MDNew.core.dataQuery.getDisplayName(null, branchInfo, 
						2, verbose),
				userInfo[8], userInfo[userInfo.length-1],
				false,
				searchUserInfo[8], searchUserInfo[searchUserInfo.length-1],
				isArrItem?"0":(""+sm3MDNew.core.dataQuery.countItems(branchFlags)),
				sm3MDNew.core.getFavouriteKey(null, branchInfo));
		if(success){
			sm3MDNew.core.viewBuilder.showToast(this, getResources().getStringArray(R.array.insert_favourite_success_text)[langIndex], 0, false,
					R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
		}
		else{
			sm3MDNew.core.viewBuilder.showToast(this, getResources().getStringArray(R.array.insert_favourite_fail_text)[langIndex], 0, false,
					R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
		}
	}
	
	/**
	 * Back closes the topmost layer first: search bar, expanded options, banner pager, then the
	 * sponsor panel, and finishes only when none is open. While the sponsor tutorial is visible,
	 * back is consumed and nothing closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(searchBarView.getVisibility()==View.VISIBLE){
				closeSearchBar();
			}
			else if(optionsHolder.getVisibility()==View.VISIBLE){
				setSearchLabel(optionLabel, searchState, 8);
			}
			else if(findViewById(R.id.GalleryViewListRlBannerPagerHolder).getVisibility()==View.VISIBLE){
				findViewById(R.id.GalleryViewListRlBannerPagerHolder).setVisibility(View.GONE);
			}
			else if(freeCallSponsorView!=null && freeCallSponsorView.getVisibility()==View.VISIBLE){
				View content=freeCallSponsorView.findViewById(R.id.FreeCallSponsorTutorialView);
				if(content!=null && content.getVisibility()==View.VISIBLE)
					return true;
				freeCallSponsorView.setVisibility(View.GONE);
			}
			else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The adapter takes the imageRows from loading, and the tag flips to true so it is not built
	 * again.
	 */
	private void setupBannerPager(){
		if(bannerPager!=null){
			bannerPager.setAdapter(new BannerPagerAdapter(getSupportFragmentManager(), this, imageRows));
			bannerPager.setTag(true);
		}
	}
	
	/**
	 * Positions include header views, so they are shifted down and taps on the header ignored.
	 * Main rows open the detail screen with all main rows and the index; free rows load their
	 * detail in the background for the sponsor panel.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		clickedPos=position;
		int headerCount=resultList.getHeaderViewsCount();
		if(headerCount>0){
			if(clickedPos<headerCount) return;
			clickedPos=clickedPos-headerCount;
		}
		if(clickedPos<mainCount){
			businessInfo.setAllItems(new String[][][]{mainRows});
			Intent intent=new Intent(this, BusinessDetailMain.class);
			intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessInfo);
			intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), clickedPos);
			intent.putExtra(getResources().getString(R.string.IntentExtra_IsAppCoverDetail), isCoverDetail);
			startActivityForResult(intent, REQUEST_DETAIL);
		}
		else{
			showProgress();
			new BranchLoadTask().execute(TASK_FREE_ITEM_DETAIL);
		}
	}

	/**
	 * After the detail screen returns, favourite ids are re-read and rows redrawn so the marks
	 * match storage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_DETAIL){
			loadFavourites();
			if(resultAdapter!=null) resultAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the wait dialog once through createWaitDialog; later calls show the cached instance.
	 */
	private void showProgress(){
		if(progressDialog==null){
			progressDialog=sm3MDNew.core.viewBuilder.createWaitDialog(this,
					getResources().getStringArray(R.array.PleaseWaitLabels)[langIndex]);
		}
		else progressDialog.show();
	}
	
	/**
	 * Dismisses only a showing dialog, so repeated calls do nothing.
	 */
	private void hideProgress(){
		if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
	}
}
