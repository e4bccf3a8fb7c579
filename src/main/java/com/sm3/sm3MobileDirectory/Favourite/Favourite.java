/*
 * Shows the user's saved favourites in a two-tab pager and lets them search, delete, open or call
 * an entry. The two lists come from dataQuery.getFavourites(false) and getFavourites(true), and
 * list fragments report taps back through the ActionListener callbacks, which record
 * selectedIndex. Opening an entry runs the lookups on a worker thread, which posts a Message to
 * MessageHandler on the main thread; the handler then starts a detail or branch activity or fills
 * the sponsor overlay. The sponsor path stores sponsorTitle and phoneNumbers, which a later call
 * action reads along with phoneIndex, so calling depends on that earlier step. The lists, tab
 * states and search flags are shared with the pager adapter, which pushes them into the existing
 * fragments on each refresh.
 */
package com.sm3.sm3MobileDirectory.Favourite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.Category.Branch;
import com.sm3.MDNew.Category.BusinessDetailMain;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import analytics.AnalyticsKeys;
import app.evsato.AppController;
import app.evsato.DataLoader;
import app.search.FavouriteListFragment;
import listener.ActionListener;
import listener.DetailPagingListener;
import text.TextFormatter;

/**
 * Acts as its own listener for the list fragments and the sponsor overlay, so every tap on a row,
 * action or back key is routed through the callbacks below.
 */
public class Favourite extends FragmentActivity implements ActionListener, DetailPagingListener {
	// views
	private AdView bannerAdView = null;
	/**
	 * The pager holds two fragments, and currentTab follows the page the pager reports as
	 * selected.
	 */
	private ViewPager viewPager = null;
	private FavouritePagerAdapter pagerAdapter = null;
	private EditText searchText = null;
	private TextView searchIcon = null;
	private View searchView = null;
	private View sponsorView = null;
	/**
	 * The wait dialog is created lazily on first use and dismissed whenever MessageHandler
	 * receives any message.
	 */
	private Dialog waitDialog = null;
	// helpers
	private DataLoader listLoader = null;
	/**
	 * This handler is created in setUpScreen on the main thread, so messages sent from the worker
	 * thread in loadItemDetails are handled on the UI thread.
	 */
	private Handler handler = null;
	private InputMethodManager inputMethodManager = null;
	private Typeface iconTypeface = null;
	private FirebaseAnalytics analytics = null;
	// lists
	private String[][] firstTabItems = null;
	private String[][] secondTabItems = null;
	/**
	 * Filled by showSponsorDetails, then read by callPhone at phoneIndex, so a call only has
	 * numbers after a sponsor entry has been opened.
	 */
	private String[] phoneNumbers = null;
	/**
	 * Built in showSponsorDetails as the category title, pathSeparator and business name, and
	 * reused as the title of the sponsor overlay and the call dialog.
	 */
	private String sponsorTitle = null;
	// state
	private int phoneIndex;
	/**
	 * A tab state of 2 makes getItemPosition pass false as the fragment's third argument; any
	 * other value passes true.
	 */
	private int secondTabState;
	private int firstTabState;
	private int savedTutorialSetting;
	/**
	 * Set by a long press on the current tab, so the next back key leaves selection mode instead
	 * of closing the screen.
	 */
	private boolean secondTabSelected;
	private boolean firstTabSelected;
	private boolean isAdFree;
	private boolean isSearching;
	private int tabPadding;
	private int languageIndex;
	// message types
	private final int MSG_DETAIL = 1;
	private final int MSG_BRANCH = 2;
	private final int MSG_SPONSOR = 3;
	/**
	 * Placed between the category title and the business name when sponsorTitle is built.
	 */
	private String pathSeparator = "\uf077d".substring(0, 0) + "\uf07d";
	// tabs
	private int firstTab = 0;
	private int secondTab = 1;
	// search states
	private int normalState = 4;
	private int searchState = 5;
	private int callPermissionRequest = 20;
	// columns of a favourite row
	private int colId = 0;
	private int colNumber = 1;
	private int colItemId = 2;
	private int colTitle = 3;
	private int colCategory = 5;
	private int colType = 6;
	private int colBranchId = 8;
	private int colStatus = 9;
	/**
	 * Stays -1 until the first item click, and every method that indexes the lists relies on a
	 * click having set it.
	 */
	private int selectedIndex = -1;
	private int currentTab = 0;
	private int currentState = 4;
	private int adErrorCode = -1;

	@Override
	public void onListUpdated(int what, String[][] results, String[][] searches, boolean noResults){
	}

	@Override
	public void onMenuAction(int what, int type, String[][] filtered){
	}

	@Override
	public void onItemClick(View pageView, int what, int index){
		// The index is stored before dispatch because the worker thread, the delete dialog and
		// callPhone all read it later.
		selectedIndex = index;
		if(what == 2){// details
			loadItemDetails();
		}else if(what == 4){// delete
			confirmDelete();
		}
	}

	@Override
	public void onAction(int what, int index, int type){
		// A tap hides the overlay unless its tutorial panel is showing; in that case the overlay
		// stays so the tutorial remains in front.
		if(sponsorView.findViewById(R.id.FreeCallSponsorTutorialView).getVisibility()!=View.VISIBLE){
			sponsorView.setVisibility(View.GONE);
		}
		if(what == 2){// call
			phoneIndex = index;
			// Above Lollipop MR1 the call permission has to be granted at runtime, so the call is
			// deferred to onRequestPermissionsResult when it is missing; older versions call
			// straight away.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
				int permission=checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
				if(permission != PackageManager.PERMISSION_GRANTED){
					String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
					requestPermissions(permissions, callPermissionRequest);
				}else{
					boolean result = sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE);
					callPhone(result);
				}
			}else{
				boolean result = sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE);
				callPhone(result);
			}
		}else if(what == 4){// stop showing the tutorial
			// Writes the same setting value that MSG_SPONSOR writes, and then hides the three
			// tutorial views so only the overlay content remains.
			sm3MDNew.core.setIntSetting(5, 22);
			View paging = sponsorView.findViewById(R.id.FreeCallSponsorRlTransparent1);
			View paging2 = sponsorView.findViewById(R.id.FreeCallSponsorRlTransparent2);
			View paging3 = sponsorView.findViewById(R.id.FreeCallSponsorTutorialView);
			sponsorView.setBackgroundColor(getResources().getColor(R.color.TutorialTransparentColor));
			paging3.setVisibility(View.GONE);
			paging.setVisibility(View.GONE);
			paging2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemLongClick(View pageView, int what, int index, int type){
		// Only what == 2 starts selection mode; the long press type becomes that tab's state,
		// which getItemPosition hands to the fragment on the next refresh.
		if(what == 2){
			if(currentTab == secondTab){
				secondTabState = type;
				secondTabSelected = true;// allows for back button clicks
			}else{
				firstTabState = type;
				firstTabSelected = true;// allows for back button clicks
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was interrupted, so nothing is called.
		if(grantResults == null || grantResults.length == 0){ // user canceled or something went wrong
			return;
		}
		if(requestCode == callPermissionRequest){ // call
			// Once granted, the permission is checked again through the core and its answer is
			// passed on; a denial still opens the call dialog, with granted false.
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){ // permission granted
				boolean result = sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE);
				callPhone(result);
			}else{ // permission denied
				callPhone(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		// The no-title feature has to be requested before setContentView, or the window will not
		// accept it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pager_holder_main);
		setUpScreen();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The shared core is static and may be null when the activity is resumed in a new process,
		// so it is rebuilt here as well as in setUpScreen.
		if(sm3MDNew.core == null){
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		if(analytics == null){
			analytics = ((sm3DIRApplication)getApplication()).getFirebaseAnalytics();
		}
		analytics.setCurrentScreen(this, getResources().getString(R.string.FavouriteScreenName), null);
	}

	private void setUpScreen(){
		// Every later step in this method reads from the core, so it must exist before anything
		// else runs.
		if(sm3MDNew.core == null){
			sm3MDNew.core = new AppController(this);
			sm3MDNew.core.initialize();
		}
		sm3MDNew.core.setCurrentActivity(this);
		languageIndex = sm3MDNew.core.getLanguageIndex(this);
		listLoader = sm3MDNew.core.dataLoader;
		handler = new MessageHandler();
		// The typeface must be set before setUpSearchBar, because the search bar applies it to its
		// icon labels.
		iconTypeface = sm3MDNew.core.typeface;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sm3DIRApplication app = (sm3DIRApplication)getApplication();
		isAdFree = !app.isPlayServicesAvailable();// no ads without Google Play services
		tabPadding = (int)getResources().getDimension(R.dimen.Padding10);
		setUpSearchBar();
		// Both lists are loaded before setUpPager, because the adapter's getItem reads them when
		// it builds the first fragments.
		firstTabItems = sm3MDNew.core.dataQuery.getFavourites(false);
		secondTabItems = sm3MDNew.core.dataQuery.getFavourites(true);
		setUpPager();
		loadBannerAd();
		sponsorView = findViewById(R.id.PagerHolderMainFreeCallSponsorView);
		sponsorView.setBackgroundColor(getResources().getColor(R.color.TutorialTransparentColor));
		// consumes touches so they do not reach the views underneath
		sponsorView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		sm3MDNew.core.viewBuilder.bindSponsorTutorial(sponsorView, this, -1, this);
		// The favourite icon in the overlay is made invisible rather than gone, so the overlay
		// keeps its layout.
		sponsorView.findViewById(R.id.FreeCallSponsorLblFavIcon).setVisibility(View.INVISIBLE);// no option
		loadSponsorAd();
	}

	private void loadBannerAd(){
		bannerAdView = (AdView) findViewById(R.id.PagerHolderMainAdView);
		// The banner stays hidden until an ad loads, and a failure only records its error code.
		bannerAdView.setAdListener(new AdListener(){
			@Override
			public void onAdFailedToLoad(int errorCode){
				super.onAdFailedToLoad(errorCode);
				adErrorCode = errorCode;
			}

			@Override
			public void onAdLoaded(){
				bannerAdView.setVisibility(View.VISIBLE);
			}
		});
		bannerAdView.loadAd(sm3MDNew.core.adRequest);
	}

	private void loadSponsorAd(){
		// Same flow as the banner, but for the ad view inside the sponsor overlay.
		AdView adView = (AdView) sponsorView.findViewById(R.id.FreeCallSponsorAdView);
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdFailedToLoad(int errorCode){
				super.onAdFailedToLoad(errorCode);
				adErrorCode = errorCode;
			}

			@Override
			public void onAdLoaded(){
				adView.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(sm3MDNew.core.adRequest);
	}

	private void setUpSearchBar(){
		// Shows the option bar and hides the title bar, so the search icon takes the title's
		// place.
		findViewById(R.id.PagerHolderMainRlOption).setVisibility(View.VISIBLE);
		findViewById(R.id.PagerHolderMainRlTitle).setVisibility(View.GONE);
		searchIcon = (TextView)findViewById(R.id.PagerHolderMainLblSearch);
		String text = getResources().getString(R.string.mdLblSearchIcon);
		searchIcon.setText(TextFormatter.format(text));
		searchIcon.setTypeface(iconTypeface);
		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				onSearchIconClick(view);
			}
		});
		searchView = findViewById(R.id.PagerHolderMainFloatingSearchView);
		View ready = searchView.findViewById(R.id.DirSearchBarRlMain);
		ready.setBackgroundColor(getResources().getColor(R.color.MainCategoryListLight));
		searchText = (EditText)searchView.findViewById(R.id.DirSearchBarTxtSearch);
		searchText.setTypeface(null);
		// With the search action set, pressing the keyboard's search key calls onEditorAction,
		// which runs the search.
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return onSearchEditorAction(v, actionId, event);
			}
		});
		TextView back = (TextView) searchView.findViewById(R.id.DirSearchBarLblBack);
		back.setTypeface(iconTypeface);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				onBackClick(view);
			}
		});
		TextView delete = (TextView) searchView.findViewById(R.id.DirSearchBarLblDelete);
		delete.setTypeface(iconTypeface);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				clearSearchText(view);
			}
		});
		TextView search = (TextView) searchView.findViewById(R.id.DirSearchBarLblSearch);
		search.setTypeface(iconTypeface);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				onSearchButtonClick(view);
			}
		});
	}

	private void onSearchIconClick(View view){
		showSearchBar();
	}

	private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event){
		runSearch();
		return true;
	}

	private void onBackClick(View view){
		hideSearchBar();
	}

	private void clearSearchText(View view){
		searchText.setText("");
	}

	private void onSearchButtonClick(View view){
		runSearch();
	}

	private void showSponsorDetails(String[] item){
		// Reads the item id, category and title from the favourite row, then looks up coordinates,
		// branch rows and the address on the calling worker thread before posting MSG_SPONSOR.
		int ITS = Integer.parseInt(item[colItemId]);// id to get details
		int ct = Integer.parseInt(item[colCategory]);// category id
		String name_full = item[colTitle];
		name_full = extractTitle(name_full);// details title
		String[] cat_path = sm3MDNew.core.dataQuery.typeRow(ct);
		// With no category row the title falls back to the business name alone, without a
		// separator.
		if(cat_path!=null){
			String cat_title = sm3MDNew.core.getLocalizedName(cat_path, languageIndex);
			sponsorTitle = cat_title + pathSeparator + name_full;
		}else{
			sponsorTitle = name_full;// just business name only
		}
		int it = Integer.parseInt(item[colType]);
		boolean ARK = false;
		if(it == 1){
			ARK = true;
		}
		String[] details = null;
		String[] branches = null;
		if(ARK == true){
			details = sm3MDNew.core.dataQuery.getCoordPair(ITS);
			branches = sm3MDNew.core.dataQuery.loadRow(ITS, ct, Boolean.TRUE);
		}else{
			details = sm3MDNew.core.dataQuery.getCoordPair(ITS);
			branches = sm3MDNew.core.dataQuery.loadRow(ITS, ct, Boolean.TRUE);
		}
		phoneNumbers = branches;
		// The normalized branch rows become the phone list that callPhone later indexes with
		// phoneIndex.
		phoneNumbers = sm3MDNew.core.normalizeRow(branches);
		String paging_info = null;
		if(ARK == false){
			paging_info = sm3MDNew.core.dataQuery.getAddress(ITS, languageIndex);
		}else{
			paging_info = sm3MDNew.core.dataQuery.getAddress(ITS, languageIndex);
		}
		Message message = new Message();
		// The handler unpacks these by position: 0 is the favourite row, 1 the coordinates and 2
		// the address.
		message.obj = new Object[]{item, details, paging_info};
		message.what = MSG_SPONSOR;
		handler.sendMessage(message);
	}

	private void setUpPager(){
		viewPager = (ViewPager)findViewById(R.id.PagerHolderMainPagerView);
		PagerTabStrip paging_tap = (PagerTabStrip)findViewById(R.id.PagerHolderMainPageTapStrip);
		paging_tap.setTabIndicatorColor(Color.BLACK);
		paging_tap.setTextColor(Color.BLACK);
		paging_tap.setGravity(Gravity.CENTER_VERTICAL);
		paging_tap.setBackgroundColor(getResources().getColor(R.color.MainCategoryListDark));
		pagerAdapter = new FavouritePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Only onPageSelected matters here, since it keeps currentTab in step with the visible tab
		// for the click, delete and back key handling.
		viewPager.addOnPageChangeListener(
			new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
				@Override
				public void onPageSelected(int page) {
					currentTab = page;
				}
			}
		);
	}

	private void confirmDelete(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id){
				// Yes closes the dialog and then deletes the row at selectedIndex on the tab that
				// is currently visible.
				dialog.cancel();
				deleteFavourite();
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});
		AlertDialog create = builder.create();
		create.show();
	}

	private void loadItemDetails(){
		showWaitDialog();
		// The lookups run off the main thread, and each branch ends by sending a message, which
		// lets MessageHandler close the wait dialog.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				String[] favourite = null;
				if(currentTab == secondTab){
					favourite = secondTabItems[selectedIndex];
				}else{
					favourite = firstTabItems[selectedIndex];
				}
				int it = Integer.parseInt(favourite[colType]);
				// entries with status 0 open in the sponsor view
				boolean isSponsor = true;
				// A status other than 0 marks an entry that is not opened as a sponsor.
				if(Integer.parseInt(favourite[colStatus]) != 0){
					isSponsor = false;
				}
				boolean ARK = false;
				if(it == 1){
					ARK = true;
				}
				int id = Integer.parseInt(favourite[colItemId]);// item id to get details
				String[] details = null;
				if(ARK == true){
					details = sm3MDNew.core.dataQuery.getArkDetails(id, isSponsor, languageIndex);
				}else{
					details = sm3MDNew.core.dataQuery.getDetails(id);
				}
				// Column 11 of the details row holds the branch id; it can be blank, which the
				// non-type-1 path tests.
				String bid = details[11];// branch id
				// Decision: type 1 with status 0 goes to the sponsor view, and type 1 otherwise
				// goes to the branch message. For other types, a non-blank branch id goes to
				// sendDetailMessage; a blank one goes to the sponsor view when status is 0 and to
				// sendDetailMessage otherwise.
				if(ARK == true){
					if(isSponsor == true){
						showSponsorDetails(favourite);
					}else
						sendBranchMessage(favourite, details, Integer.parseInt(bid), false);
				}else{
					if(bid.trim().length()>0){
						sendDetailMessage(favourite, details, Integer.parseInt(favourite[colNumber]));
					}else{
						if(isSponsor == true){
							showSponsorDetails(favourite);
						}else
							sendDetailMessage(favourite, details, Integer.parseInt(favourite[colNumber]));
					}
				}
			}
		});
		thread.start();
	}

	private void runSearch(){
		String text = null;
		// The keyboard is hidden before reading the text, so it does not stay over the filtered
		// results.
		inputMethodManager.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
		text = sm3MDNew.core.getInputText(searchText, true, getResources().getInteger(R.integer.kbLngZawgyi));
		// Empty input leaves the current state and the lists as they are.
		if(text.length() < 1){// no text to search for
			return;
		}
		// Entering searchState with isSearching true makes the next refresh call filter on the
		// current tab's fragment instead of onResult.
		currentState = searchState;
		isSearching = true;
		refreshPager();
	}

	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message message){
			// Every message is the end of a worker-thread lookup, so the wait dialog is dismissed
			// before any branch runs.
			hideWaitDialog();
			switch(message.what){
				case MSG_DETAIL:{
					// arg2 is 0 only from the MSG_BRANCH path of sendDetailMessage;
					// sendBranchMessage and the detail path of sendDetailMessage both set it to 1.
					if(message.arg2 == 0){
						openBusinessDetailQuiet((BusinessIntentExtraInfo)message.obj);
					}else{
						openBusinessDetail((BusinessIntentExtraInfo)message.obj);
					}
					break;
				}
				case MSG_BRANCH:{
					boolean arritem = false;
					// A status of 0 in arg1 is passed to the branch screen as arritem true, and
					// any other status as false.
					if(message.arg1 == 0){
						arritem = true;
					}
					openBranch((BusinessIntentExtraInfo)message.obj, arritem);
					break;
				}
				case MSG_SPONSOR:{
					Object[] contents = (Object[])message.obj;
					String[] favourite = (String[])contents[0];
					String itemNumber = null;
					// The item number reaches the overlay only when playDir is set; otherwise it
					// is passed as null.
					if(sm3MDNew.playDir){
						itemNumber = favourite[colNumber];
					}
					if(sponsorView!=null){
						// The current setting is saved before it is overwritten, so the back key
						// can restore it when the overlay closes.
						savedTutorialSetting = sm3MDNew.core.getIntSetting(5);
						sm3MDNew.core.setIntSetting(5, 22);
						String mess_details = null;
						if(contents[2]!=null){
							mess_details = (String)contents[2];
						}
						sm3MDNew.core.viewBuilder.bindFreeCallSponsor(sponsorView, Favourite.this, sponsorTitle, phoneNumbers, itemNumber, Favourite.this, mess_details, false);
						sponsorView.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		}
	}

	// business details
	private void sendDetailMessage(String[] favourite, String[] details, int branchId){
		// The title becomes the icon resource number as text, for example r of 7 gives "7"; status
		// 0 or r of 0 leaves it empty.
		BusinessIntentExtraInfo info = buildIntentInfo(favourite);
		info.setPhones(details);
		int internet = Integer.parseInt(favourite[colStatus]);
		int r = sm3MDNew.core.getIconResource(2, branchId);
		if(internet == 0){
			info.setTitle("");// no alias
		}else{
			String alias = "";
			if(r != 0){
				alias += r;// add number
			}
			info.setTitle(alias);
		}
		boolean ARK = false;
		int intent_type = MSG_DETAIL;
		// A non-blank branch id in column 11 turns the message into MSG_BRANCH with arg2 0;
		// otherwise it stays MSG_DETAIL with arg2 1, which opens the full detail screen.
		if(details[11].trim().length()>0){
			intent_type = MSG_BRANCH;
			ARK = true;
		}
		Message message = new Message();
		message.arg1 = internet;
		message.arg2 = (ARK == false) ? 1 : 0;
		message.obj = info;
		message.what = intent_type;
		handler.sendMessage(message);
	}

	private void sendBranchMessage(String[] favourite, String[] details, int itemId, boolean closest){
		BusinessIntentExtraInfo info = buildIntentInfo(favourite);
		// Loads the details row for the branch id, then resolves the detail row for the
		// favourite's category; column 8 of the details row chooses the icon used for the alias.
		String[] item = sm3MDNew.core.dataQuery.getDetails(itemId);// details
		String[] branch = sm3MDNew.core.dataQuery.resolveDetail(item, Integer.parseInt(favourite[colCategory]), closest, languageIndex);
		int r = sm3MDNew.core.getIconResource(2, Integer.parseInt(item[8]));
		String alias = "";
		if(r != 0){
			alias += r;// add number
		}
		info.setTitle(alias);
		info.setPhones(item);
		info.setEmails(branch);
		// The original details row is wrapped as a single group holding a single row, which is how
		// it is stored as all items.
		String[][][] offers = new String[][][]{{details}};
		info.setAllItems(offers);
		int internet = Integer.parseInt(favourite[colStatus]);
		Message message = new Message();
		message.arg1 = internet;
		message.arg2 = 1;
		message.obj = info;
		message.what = MSG_DETAIL;
		handler.sendMessage(message);
	}

	private void openBusinessDetail(BusinessIntentExtraInfo obj){
		Intent intent = new Intent(this, BusinessDetailMain.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), obj);
		// Unlike openBranch and openBusinessDetailQuiet, this keeps the all-items value and also
		// passes the arritem and item type extras.
		intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), 0);
		intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), true);
		startActivity(intent);
	}

	private void openBranch(BusinessIntentExtraInfo obj, boolean arritem){
		// All items is cleared before the info is put into the intent, so the branch screen does
		// not receive it.
		obj.setAllItems(null);
		Intent intent = new Intent(this, Branch.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), obj);
		intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), arritem);
		intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), true);
		startActivity(intent);
	}

	private void openBusinessDetailQuiet(BusinessIntentExtraInfo obj){
		obj.setAllItems(null);
		Intent intent = new Intent(this, BusinessDetailMain.class);
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), obj);
		startActivity(intent);
	}

	private String extractTitle(String name_full){
		String name = name_full;
		// Splits only when the separator is present. For example, "A" SEPARATOR "B" gives "B" for
		// language index 1 and "A" otherwise; when fewer pieces come back than the index needs,
		// the full name is kept.
		if(name.contains(AppController.SEPARATOR)){
			String[] title_bits = sm3MDNew.core.split(name, AppController.SEPARATOR);
			int index = 0;// first
			if(languageIndex == 1){// second language
				index = 1;
			}
			if(title_bits!=null){
				if(title_bits.length>index){
					name = title_bits[index];
				}
			}
		}
		return name;
	}

	private void hideSearchBar(){
		searchIcon.setVisibility(View.VISIBLE);
		searchView.setVisibility(View.GONE);
		// Closing the bar resets the lists only when a search was active; in that case
		// refreshPager pushes the full tab lists back into the fragments.
		if(currentState == searchState){
			currentState = normalState;
			isSearching = false;
			refreshPager();
		}
	}

	private void showSearchBar(){
		searchIcon.setVisibility(View.INVISIBLE);
		searchView.setVisibility(View.VISIBLE);
		// The box is cleared each time the bar opens, so an old query is not shown.
		searchText.setText("");
	}

	private void deleteFavourite(){
		if(currentTab == secondTab){
			// Removes the record by its id column and then reloads that tab's list, so the indexes
			// match the database again.
			sm3MDNew.core.database.deleteRecord(AnalyticsKeys.DIRECTORY_FAVOURITE_TABLE, secondTabItems[selectedIndex][colId]);
			secondTabItems = sm3MDNew.core.dataQuery.getFavourites(true);
		}else{
			sm3MDNew.core.database.deleteRecord(AnalyticsKeys.DIRECTORY_FAVOURITE_TABLE, firstTabItems[selectedIndex][colId]);
			firstTabItems = sm3MDNew.core.dataQuery.getFavourites(false);
		}
		// Setting state 1 on both tabs and clearing the search makes the refresh give every
		// fragment its whole list again.
		setSelectedIndex(1);
	}

	private void callPhone(boolean granted){
		// Reads the row chosen by the last click, and the phone at phoneIndex from the numbers
		// stored by showSponsorDetails.
		String[] favourite = currentTab == secondTab ? secondTabItems[selectedIndex] : firstTabItems[selectedIndex];
		int cat_id = Integer.parseInt(favourite[colCategory]);
		sm3MDNew.core.viewBuilder.showDirectCallDialog(this, sponsorTitle, sm3MDNew.core.dataQuery.parsePhone(phoneNumbers[phoneIndex]), languageIndex, analytics, sm3MDNew.core.dataQuery.getTrackingKey(1), sm3MDNew.core.dataQuery.typeRow(cat_id), granted);
	}

	private BusinessIntentExtraInfo buildIntentInfo(String[] favourite){
		BusinessIntentExtraInfo info = new BusinessIntentExtraInfo();
		int cat_id = Integer.parseInt(favourite[colCategory]);// business category number
		int bid = Integer.parseInt(favourite[colBranchId]);// branch id
		// When the category has more than one entry, one is picked at random; that entry supplies
		// the headers, its column 8 chooses the type icon, and its last column is used with the
		// branch id to look up a sponsor row.
		String[][] search_title = sm3MDNew.core.dataQuery.getCategoryList(cat_id);
		// This default type is kept when the category list is null.
		int hours = sm3MDNew.core.getDefaultValue(1, 0);
		if(search_title!=null){
			int random = 0;// first
			if(search_title.length>1){
				random = sm3MDNew.core.randomIndex(search_title.length);
			}
			info.setHeaders(search_title[random]);
			if(search_title[random]!=null){
				hours = sm3MDNew.core.getIconResource(1, Integer.parseInt(search_title[random][8]));
			}
			String[] entry = search_title[random];
			int[] ids = sm3MDNew.core.dataQuery.findSponsorIndex(bid, Integer.parseInt(entry[entry.length-1]));
			if(ids != null){
				info.setAddresses(sm3MDNew.core.dataQuery.getSponsorRow(ids[0]));
			}
		}
		info.setType(hours);
		// A positive branch id replaces the headers taken from the category entry with that
		// branch's category info.
		if(bid>0){
			info.setHeaders(sm3MDNew.core.dataQuery.getCategoryInfo(bid));
		}
		// business category paths
		info.setNotes(sm3MDNew.core.dataQuery.typeRow(cat_id));
		return info;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is handled in order: leave selection mode on the current tab, then close the
		// sponsor overlay, then finish; it is always consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(currentTab == firstTab && firstTabSelected == true){
				firstTabSelected = false;
				// State 2 makes each fragment receive false as its third argument on the refresh.
				setSelectedIndex(2);
			}else if(currentTab == secondTab && secondTabSelected == true){
				secondTabSelected = false;
				setSelectedIndex(2);
			}else if(sponsorView.getVisibility()==View.VISIBLE){
				// Restores the setting saved in MSG_SPONSOR, but while the tutorial panel is
				// visible the key is consumed and the overlay stays open.
				sm3MDNew.core.setIntSetting(5, savedTutorialSetting);
				View tute = sponsorView.findViewById(R.id.FreeCallSponsorTutorialView);
				if(tute!=null){
					if(tute.getVisibility()==View.VISIBLE){
						return true;
					}
				}
				sponsorView.setVisibility(View.GONE);
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setSelectedIndex(int id){
		firstTabState = id;
		secondTabState = id;
		isSearching = false;
		refreshPager();
	}

	private void showWaitDialog(){
		// The dialog is only built on the first call; after that it is shown again if it is not
		// already visible.
		if(waitDialog == null){
			waitDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this, getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
		}else{
			if(waitDialog.isShowing() == false){
				waitDialog.show();
			}
		}
	}

	private void hideWaitDialog(){
		if(waitDialog != null){
			if(waitDialog.isShowing() == true){
				waitDialog.dismiss();
			}
		}
	}

	private void refreshPager(){
		// notifyDataSetChanged makes the pager call getItemPosition for each live fragment, which
		// is where the new lists or the filter are handed over.
		pagerAdapter.notifyDataSetChanged();
		viewPager.invalidate();
	}

	private class FavouritePagerAdapter extends FragmentStatePagerAdapter{
		/**
		 * The number of titles in this resource array decides how many tabs the pager shows.
		 */
		private String[] titles = getResources().getStringArray(R.array.FavouritePagingTitle);

		public FavouritePagerAdapter(FragmentManager fManager){
			super(fManager);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public int getItemPosition(Object arg){
			if(arg instanceof FavouriteListFragment){
				FavouriteListFragment list_frag = (FavouriteListFragment)arg;
				Bundle pageInfo = list_frag.getArguments();
				// The tab position stored by getItem chooses which list and state this fragment
				// receives.
				int what = pageInfo.getInt(getResources().getString(R.string.IntentExtra_ItemType));
				if(isSearching == false){
					String[][] lines = null;
					boolean ready_value = false;
					int intval = 0;
					if(what == firstTab){
						lines = firstTabItems;
						ready_value = firstTabSelected;
						intval = firstTabState;
					}else{
						lines = secondTabItems;
						ready_value = secondTabSelected;
						intval = secondTabState;
					}
					list_frag.onResult(lines, ready_value, intval == 2 ? false : true);
				}else{
					// While searching, only the fragment on the current tab is filtered, and the
					// other tab keeps what it shows.
					if(what == currentTab){
						if(currentState == searchState){
							list_frag.filter(sm3MDNew.core.getInputText(searchText, true, getResources().getInteger(R.integer.kbLngZawgyi)));
						}else{
							list_frag.showAll();
						}
					}
				}
			}
			// The default PagerAdapter result is POSITION_UNCHANGED, so fragments are updated in
			// place and not recreated.
			return super.getItemPosition(arg);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = titles[position];
			return TextFormatter.format(title);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position){
			// The first child of the pager container is expected to be the tab strip, and its text
			// labels get the padding and the icon typeface.
			View paging_holder = container.getChildAt(0);// tab strip holder
			if(paging_holder instanceof ViewGroup){
				ViewGroup paging = (ViewGroup)paging_holder;
				int childCount = paging.getChildCount();
				for(int i = 0; i < childCount; i++){
					if(paging.getChildAt(i) instanceof TextView){
						TextView text = (TextView)paging.getChildAt(i);
						text.setPadding(0, tabPadding, 0, 0);
						text.setTypeface(iconTypeface);
					}
				}
			}
			return super.instantiateItem(container, position);
		}

		@Override
		public Fragment getItem(int location){
			// Position 0 gets the first-tab list and any other position gets the second; the
			// position is also stored in the arguments for getItemPosition.
			String[][] lines = (location == firstTab) ? firstTabItems : secondTabItems;
			Fragment fragment = new FavouriteListFragment(lines);
			Bundle boundle = new Bundle();
			boundle.putInt(getResources().getString(R.string.IntentExtra_ItemType), location);
			fragment.setArguments(boundle);
			return fragment;
		}
	}
}
