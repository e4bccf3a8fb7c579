/*
 * Shows a business's categories as a list and, when the device and resources allow, a map of
 * nearby results filtered by chosen subcategories and a search radius. Start-up reads the business
 * record from the intent and picks the list-only or the combined layout. LoadDataTask then loads
 * the rows, and their arrival builds the list, the shortcut icons and the category control bar.
 * Searches, marker taps and shortcut taps run database work on background threads and hand results
 * to MapMessageHandler or onPostExecute, which update views on the main thread. Result arrays,
 * selectedSubIds and searchCenter are fields written off the main thread and read after those
 * messages arrive.
 */
package com.sm3.MDNew.Category;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapsInitializer;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.Projection;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.BitmapDescriptor;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.CircleOptions;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.sm3.MDNew.ygn.Prefs;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.myCom.ui.ScrollingTextView;
import com.sm3.sm3MobileDirectory.Map.BusinessDetailShowForMap;
import com.sm3.sm3MobileDirectory.Map.NearestIntentExtraInfo;
import com.sm3.sm3MobileDirectory.Map.ShowNearestBusinessLocationHM;
import com.sm3.sm3MobileDirectory.search.CitySearch;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.evsato.AppController;
import device.ViberHelper;
import fragment.SubCategoryFragment;
import listener.ResultListener;
import phone.CallState;
import text.TextFormatter;

/**
 * Acts as the click listener for category list rows and receives the map object through
 * onMapReady. Nearly all state lives in fields shared by the setup methods, the background tasks
 * and MapMessageHandler, so a field set in one of them is often read much later in another.
 */
public class MainCategoryNearestHM extends FragmentActivity implements AdapterView.OnItemClickListener, OnMapReadyCallback{
	
	/**
	 * Bound to the main thread because it is created in initState; worker threads send it result
	 * codes so that view and map updates happen on the UI thread.
	 */
	private MapMessageHandler messageHandler;
	private theme.ThemeColors themeColors;
	/**
	 * Header row of the current business, copied from businessInfo. Element 8 is parsed as an icon
	 * and location number and the last element as the business line number, so a missing or
	 * non-numeric value in either place makes parseInt throw.
	 */
	private String[] businessData;	
	private InputMethodManager inputMethodManager;
	private int[] colors;
	private MyParallaxListView categoryListView;
	/**
	 * Row index of the last tapped list item, after the list header rows are subtracted.
	 */
	private int clickedIndex;
	private BusinessIntentExtraInfo businessInfo;
	private String[] headerInfo;
	private Dialog waitDialog;
	private Typeface typeface;
	private int headerIconId;
	private int[] screenSizes;
	private View bannerView;
	private ScrollingTextView sponsorTitle,sponsorSubtitle;
	private TextView sponsorFavIcon;
	private RelativeLayout sponsorLayout;
	private Dialog subcategoryDialog;
	private ListView subcategoryList;
	private RelativeLayout searchOverlay;
	private TextView searchLabel;
	private View searchBar;
	private TextView optionButton,favouriteButton,maximizeButton,smallRadiusButton,mediumRadiusButton,largeRadiusButton,phoneButton,deleteButton,searchButton;
	private EditText searchEditText;
	private int languageIndex;
	private ImageView sponsorLogo;
	private HuaweiMap map;
	private LatLng defaultLocation;
	private final int modeNearby = 1,modeTown = modeNearby+1,modeCity = modeTown+1,modeRegion = modeCity+1;
	private int paddingPx;
	private Marker selectedMarker;
	private Dialog progressDialog;
	/**
	 * One flag per subcategory of each main category, sized in loadCategoryData to match
	 * mainCategoryItems, so subSelected[a][b] and mainCategoryItems[a][b] always describe the same
	 * subcategory.
	 */
	private boolean[][] subSelected;
	private LinearLayout controlItemsLayout,mapTypesLayout,headerLayout;
	private View controlBarView;
	private ViewPager controlBarPager;
	private CategoryPagerAdapter controlBarAdapter;
	/**
	 * True for each main category that has at least one checked subcategory; updateSelection keeps
	 * it in step with subSelected and with the tags on the control bar icons.
	 */
	private boolean[] mainSelected;
	/**
	 * Subcategory rows for each main category; the last element of each row is its line number,
	 * which loadNearestData collects into selectedSubIds.
	 */
	private String[][][] mainCategoryItems;
	private Bitmap[] categoryIcons;
	private String[][] mainCategories;
	/**
	 * Result of getNearbyGroupsFor. Indexes 0 and 1 are two result groups; inside each group index
	 * 0 holds the secondary rows, 1 the item rows and 2 the location pairs, all aligned by marker
	 * index.
	 */
	private String[][][][] nearestData;
	/**
	 * Item rows and location rows of the two groups returned by getNearbyGroups; nearestPrimary[a]
	 * and primaryDetails[a] belong to the same marker, as do nearestSecondary[a] and
	 * secondaryDetails[a].
	 */
	private String[][] nearestPrimary,primaryDetails,nearestSecondary,secondaryDetails;
	/**
	 * Subcategory ids for each marker, indexed like the row arrays they come from: primaryIds and
	 * secondaryIds follow nearestPrimary and nearestSecondary, while nearestPrimaryIds and
	 * nearestSecondaryIds follow the two groups of nearestData. An entry may be null until
	 * loadDetails or getIconBitmap fills it.
	 */
	private int[][] primaryIds,secondaryIds,nearestPrimaryIds,nearestSecondaryIds;
	/**
	 * deviceLocation holds the newest network fix; lastLocation is the point the home button
	 * searches from, and the location listener sets it only while it is still null.
	 */
	private LatLng deviceLocation,lastLocation;
	/**
	 * While true, the first network fix also becomes lastLocation; the map-loaded callback sets it
	 * back to true.
	 */
	private boolean followLocation = true;
	/**
	 * Tag values stored on optionButton to record whether the map type row is open.
	 */
	private final int statusNone = 0,statusSelected = statusNone+1;
	private LocationManager locationManager;
	/**
	 * Circle radii in map units: large is twice medium and medium twice small. setRadius copies
	 * one of them into searchRadius, which both the nearby query and the drawn circle use.
	 */
	private double radiusLarge = 1609.344,radiusMedium = 804.672,radiusSmall = 402.336,searchRadius;
	/**
	 * panelHeight is the sliding panel height while the list is in use; peekHeight replaces it
	 * after a search so more of the map is visible. The default icon is used for markers with
	 * neither a logo nor a category bitmap.
	 */
	private int panelHeight,peekHeight,defaultIconRes = R.mipmap.ic_default_icon;
	// messages
	private final int msgMapReady = 12,msgShowDetail = msgMapReady+1,msgNoLocation = msgShowDetail+1,msgNoData = msgNoLocation
	+1,msgMarkerInfo = msgNoData+1,msgLocate = msgMarkerInfo+1,msgOpenBusiness = msgLocate+1;
	/**
	 * Request code for the call permission, kept apart from request code 1 used for location so
	 * onRequestPermissionsResult can tell the two answers apart.
	 */
	private int callPermissionCode = 19;
	private CallState locationHelper;
	/**
	 * searchCenter follows the camera target each time the camera stops; selectedCenter is the
	 * copy taken when a search starts, so openNearestResults sends the point the results belong to
	 * even if the map has moved since.
	 */
	private LatLng searchCenter,selectedCenter;
	/**
	 * minZoom is also the lowest zoom the camera-idle listener keeps. The circle colours are ARGB,
	 * the fill with alpha byte 0x7f, about half opacity, over the same RGB as the opaque stroke.
	 * The four marker types are the consecutive numbers 20 to 23 that myMarkerOption tests in
	 * isSecondaryType and isSubType.
	 */
	private int totalResults,minZoom = 15, circleFillColor = 0x7f628ebc,circleStrokeColor = 0xff628ebc,
	typeSubOne = 20,typeMainOne = typeSubOne+1,typeSubTwo = typeMainOne+1,typeSubGroup = typeSubTwo+1;
	/**
	 * selectedBusiness holds the sponsor row at 0 and its type row at 1, or is null when the
	 * business has no sponsor link; shortcutRows holds one row per shortcut icon.
	 */
	private String[][] selectedBusiness,shortcutRows;
	/**
	 * Phone entry of the last call request, kept so the permission callback can still show the
	 * call dialog for it.
	 */
	private String[] callData;
	/**
	 * Marker icon used when one marker belongs to more than one selected main category.
	 */
	private Bitmap mixedIcon;
	private LinearLayout shortcutHolder;
	/**
	 * Both are set when a marker is selected and cleared by a tap on empty map; either one lets
	 * the option button reveal the favourite button.
	 */
	private boolean favouriteActive,favouriteShown;
	private SlidingUpPanelLayout slidingPanel;
	/**
	 * Subcategory rows keyed by line number, each with its main category position appended as a
	 * last element; the first row seen for a line number is the one kept.
	 */
	private Hashtable<Integer,String[]> subcategoryRecords = new Hashtable<>();
	/**
	 * Line numbers of checked subcategories in the order they were collected; each search replaces
	 * it as a whole, and markers filter their ids against it.
	 */
	private Vector<Integer> selectedSubIds = new Vector<>();
	/**
	 * selectedTab is the main category page last chosen, -1 before any choice; marginDp is the
	 * action bar height plus padding and serves as the bottom margin of selected icons.
	 */
	private int sponsorLogoSize,selectedTab = -1,marginDp;
	/**
	 * Zoom used whenever the camera is moved; initState resets it to minZoom and the camera-idle
	 * listener updates it.
	 */
	private float zoomLevel = 15.0F;
	/**
	 * pausedFlag marks a pause that the helper reported as leaving the app, so onResume can check
	 * the session age; combinedLayout tells the map layout from the list-only layout.
	 */
	private boolean resultsLoaded = false,pausedFlag = false,combinedLayout = true;
	/**
	 * Category rows shown by the list adapter in its main mode, filled by LoadDataTask on its
	 * background thread.
	 */
	private String[][] mainCategoryRows;
	private View detailItemView;
	/**
	 * Adapter for the category list, rebuilt each time setupListAdapter runs.
	 */
	private CategoryListAdapter listAdapter;

    /**
     * Order matters: the intent is read first so businessData exists for initState, and the window
     * feature is requested before any content is set, which the platform requires.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Intent
		readIntentInfo();
			
		// Init view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout holds both the map fragment and the list views; initMapFragment and setupMap
		// look them up afterwards.
		setContentView(R.layout.main_category_nearest_hm);
		
		// Create maps if required
		initMapFragment(savedInstanceState);
				
		// Load data
		initState();
	} 
    
    /**
     * Prepares shared helpers and resources, picks the layout through setupMap and starts loading
     * data. setupMap needs headerIconId, typeface, colors and locationManager, so those are
     * assigned before it, and loadData runs last because its result fills views that setupMap
     * creates.
     */
    private void initState() {
        // find views
        searchOverlay = (RelativeLayout) findViewById(R.id.MainCategoryNearestHMRlTop);

        // load data
        if (sm3MDNew.helper == null) {
			// The helper is a static shared instance; it is created here only when no earlier
			// screen created it.
			sm3MDNew.helper = new AppController(this);
		}

		// Language index used to pick localized names and every string-array entry on this screen.
		languageIndex = sm3MDNew.helper.getLanguageIndex(this);	
		screenSizes = sm3MDNew.helper.getScreenSize(this);

        paddingPx = (int) getResources().getDimension(
                R.dimen.Padding10);
		themeColors = new theme.ThemeColors();		
		// Must exist before any background work starts, since workers post to it.
		messageHandler = new MapMessageHandler();
		typeface = sm3MDNew.helper.typeface;
		// Without business data the header falls back to a fixed drawable. setupMap also tests
		// this id for being positive when it chooses the layout.
		headerIconId = businessData != null ? sm3MDNew.helper.getIconResource(
				1, Integer.parseInt(businessData[8]))
				: R.drawable.cb_0;
		inputMethodManager = (InputMethodManager)
				this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// load resource data
		colors = getResources().getIntArray(R.array.MainCategoryList);

		// Needed before setupMap, since the map layout may start location updates at once.
		this.locationManager = (LocationManager)
                this.getSystemService(LOCATION_SERVICE);

		// load location helper
		locationHelper = new CallState(this);

		// default zoom value
		zoomLevel = minZoom;

		// Bottom margin given to selected category icons and part of the control bar height; for
		// example a 56 px action bar and 10 px padding give 66 px.
		marginDp = sm3MDNew.helper.getActionBarHeight(this) + paddingPx;

		getWindow().getDecorView().setBackgroundColor(
				themeColors.getBackgroundColor());

		// Decides combinedLayout and builds the matching views; everything later reads that flag.
		setupMap();

        // load data
        loadData();
    }

	/**
	 * Chooses between the list-only layout and the combined map layout. The map is used only when
	 * the combine flag resource is set, the application reports its map services available, the
	 * device is not a tablet and matches the brand named in resources, and headerIconId is
	 * positive; failing any one gives the list with a floating search label.
	 */
	private void setupMap() {
        boolean hmSupport = sm3MDNew.helper.isTablet(this) ? false : sm3MDNew.helper.matchesBrand(
                getResources().getString(R.string.HuaweiBrandName));

        if (!getResources().getBoolean(R.bool.isCombineAroundMe)
                || !((sm3DIRApplication) getApplication()).isPlayServicesAvailable()
                || !hmSupport
                || headerIconId <= 0) {
            // show nearest location list as default
            combinedLayout = false;
            // The sliding panel wraps the map, so hiding it removes the whole map side of the
            // screen.
            findViewById(R.id.MainCategoryNearestHMSlidingUpPanel).setVisibility(View.GONE);

            final View view = findViewById(R.id.MainCategoryNearestHMBaseLstV);
            view.setVisibility(View.VISIBLE);

            // Header first, because setupHeader assigns headerLayout and the banner that
            // setupListAdapter later adds as list header.
            setupHeader(view);
            setupListView(view);
            setupFloatingSearch(view);
        } else {
            // Only the map layout needs a fallback camera point; businessData[8] selects it.
            setDefaultLocation(Integer.parseInt(businessData[8]));
            setupMapView();
        }
    }

    /**
     * Builds the combined layout: a sliding panel whose list sits over the map, a search overlay
     * for category selection, and the map buttons. Location updates start at once when permission
     * is held; otherwise the answer arrives in onRequestPermissionsResult under request code 1.
     */
    private void setupMapView() {
        combinedLayout = true;

        // request permission
        if (hasLocationPermission())
            startLocationUpdates();
        else
            requestPermissions(new String[]
                    {android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        final View mainView = findViewById(R.id.MainCategoryNearestHMListDataV);

        // setup control bar
        setupControlBarViews();

        // setup list view
        setupHeader(mainView);
        // setupListView must run before the sliding panel is configured, because categoryListView
        // is handed to the panel as its scrollable view.
        setupListView(mainView);
        // Inflates the search bar without attaching it; buildShortcuts places it in the shortcut
        // strip later.
        setupSearchBar(mainView);

        // setup sliding panel
        panelHeight = (int) ((screenSizes[1] - sm3MDNew.helper.getStatusBarHeight(this)) * 0.3);
        // Both heights are fractions of the screen height minus the status bar: with a 2000 px
        // screen and an 80 px status bar the panel gets 576 px and the peek height 288 px.
        peekHeight = (int) ((screenSizes[1] - sm3MDNew.helper.getStatusBarHeight(this)) * 0.15);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.MainCategoryNearestHMSlidingUpPanel);
        slidingPanel.setPanelHeight(panelHeight);
        // Lets the panel tell whether a drag should scroll the list or move the panel.
        slidingPanel.setScrollableView(categoryListView);

        // hide the bottom bars of the map view
        final View mapView = findViewById(R.id.MainCategoryNearestHMMapV);
        mapView.findViewById(R.id.ShowNearestLocationHMLlFadeBottomBar).setVisibility(View.GONE);
        mapView.findViewById(R.id.ShowNearestLocationHMRlBottomMain).setVisibility(View.GONE);

        // setup map controls
        setupSponsor(mapView);
        // setupMapControls wires several button groups in a fixed order, because the initial
        // setRadius call inside it touches buttons created by the earlier groups.
        setupMapControls(mapView);

        // The slide offset is 0 when the panel is collapsed and 1 when fully expanded.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Collapsed: the header and any open search bar are hidden.
                if (slideOffset == 0) {
                    // hide header layout
                    hideSearch();
                    headerLayout.setVisibility(View.GONE);
                } else {
                    if (headerLayout.getVisibility() != View.VISIBLE) {
                        headerLayout.setVisibility(View.VISIBLE);
                    }

                    // Fully expanded: the panel returns from the peek height set after a search to
                    // the normal height, and the map is cleared, which also hides the maximize
                    // button.
                    if (slideOffset == 1) {
                        slidingPanel.setPanelHeight(panelHeight);

                        // clear the map
                        clearMap();
                    }

                    // Between the ends the header fades with the slide, so at offset 0.5 it is
                    // half transparent.
                    headerLayout.setAlpha(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
	}

    /**
     * Returns false only on API 23 and later when neither fine nor coarse location is granted;
     * earlier versions grant permissions at install time, so they always get true.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23
                && checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return false;
        }

        return true;
    }
	
	/**
	 * Shows the wait dialog and starts LoadDataTask with code 1 to read categories and shortcuts.
	 * The online sync then runs on a plain thread above API 23, or as a second LoadDataTask with
	 * code 2 otherwise; AsyncTask.execute runs tasks one at a time on a single background thread,
	 * so that second task starts only after the first finishes.
	 */
	private void loadData() {		
		// Show waiting
		showWaitDialog();
		
		// read data in background
		new LoadDataTask().execute(new Integer[]{1});		
		
		// newer versions load this data on a plain thread
		if (Build.VERSION.SDK_INT >  23)			
			new Thread(new Runnable() {				
				@Override
				public void run() {
					// Runs off the main thread and reports nothing back to this screen.
					sm3MDNew.helper.feedUpdater.syncBusinessOnline(MainCategoryNearestHM.this);
					sm3MDNew.helper.feedUpdater.syncBusinessOnlineImages(MainCategoryNearestHM.this);
				}
			}).start();		
		else 
			new LoadDataTask().execute(new Integer[]{2});
		
	}
	
	
	/**
	 * Reads the business record passed by the caller; when the extra is absent businessInfo is
	 * null and businessData keeps its previous value.
	 */
	private void readIntentInfo() {
		Intent intent = getIntent();
		
		// get intent extra data
		businessInfo = (BusinessIntentExtraInfo) intent.getParcelableExtra(getResources().getString(
				R.string.IntentExtra_BusinessIntentInfo));
		
		// set header data
		syncHeaderInfo();
	}

	/**
	 * Copies the header row out of businessInfo; called on start and again after state restore.
	 */
	private void syncHeaderInfo() {		
		if (businessInfo != null) {
			businessData = businessInfo.getHeaders();
		} 
	}
	
	/**
	 * Builds the list header. In the combined layout the title row and a horizontal shortcut strip
	 * replace the search row; in the list-only layout either a plain title or a banner is used,
	 * and the shortcut strip lives inside the banner so it scrolls with the list.
	 */
	private void setupHeader(View mainView) {				
		// The second list colour paints the title and the shortcut strip, the first colour the
		// separators.
		int backgroundColor = colors[1];		
		headerLayout = (LinearLayout) mainView
				.findViewById(R.id.DIRMainCategoryLlHeaderMain);

        if (combinedLayout) {
            mainView.findViewById(R.id.DIRMainCategoryRlSearchBar).setVisibility(View.GONE);

            RelativeLayout titleLayout = (RelativeLayout) mainView.findViewById(R.id.DIRMainCategoryRlTitle);
            titleLayout.setBackgroundColor(backgroundColor);
            titleLayout.setVisibility(View.VISIBLE);

            // separators of the activity layout
            findViewById(R.id.DIRMainCategoryLlTitleSpearator).setBackgroundColor(colors[0]);
            findViewById(R.id.DIRMainCategoryLlSeparator2).setBackgroundColor(colors[0]);

            TextView titleLbl = (TextView) mainView.findViewById(R.id.DIRMainCategoryLblTitle);
            String bTitle = sm3MDNew.helper.getLocalizedName(businessData, languageIndex);
            // Falls back to the first element of the business row when no localized name exists
            // for the current language.
            titleLbl.setText(TextFormatter.format(bTitle.isEmpty() ? businessData[0] : bTitle));
            titleLbl.setTypeface(typeface);

            // Creates shortcutHolder inside the header; buildShortcuts fills it after the data
            // load.
            setupShortcutHolder(mainView, backgroundColor);
        } else {
            // A zero icon id means no banner, so the title row is shown instead; bannerView is
            // then still null and the fallback below creates one.
            if (headerIconId == 0) {
                headerLayout.setVisibility(View.VISIBLE);
                mainView.findViewById(R.id.DIRMainCategoryRlSearchBar).setVisibility(View.GONE);
                mainView.findViewById(R.id.DIRMainCategoryLlSeparator2).setVisibility(View.GONE);
                setupTitle(mainView, backgroundColor);
            } else
                bannerView = sm3MDNew.helper.viewBuilder.createBannerView(this, headerIconId);

            // When no banner was built, an empty banner layout is inflated with its main part
            // hidden, so the shortcut strip still has a parent view.
            if (bannerView == null) {
                bannerView = getLayoutInflater().inflate(R.layout.subcategory_banner_view, null, false);
                bannerView.findViewById(R.id.SubcategoryBannerViewRlMain).setVisibility(View.GONE);
            }

            bannerView.findViewById(R.id.SubcategoryBannerViewHzScV).setVisibility(View.VISIBLE);
            bannerView.findViewById(R.id.SubcategoryBannerViewHzScV).setBackgroundColor(backgroundColor);
            // Both branches end with shortcutHolder assigned, which buildShortcuts relies on.
            shortcutHolder = (LinearLayout) bannerView.findViewById(R.id.SubcategoryBannerViewLlHzScrollHolder);
        }
	}

    /**
     * Shows the title row with the localized business name, or the first element of the business
     * row when that name is empty.
     */
    private void setupTitle(View view, int backgroundColor) {
        view.findViewById(R.id.DIRMainCategoryRlTitle).setVisibility(View.VISIBLE);
        view.findViewById(R.id.DIRMainCategoryRlTitle).setBackgroundColor(backgroundColor);

        // separator before title layout
        view.findViewById(R.id.DIRMainCategoryLlTitleSpearator).setBackgroundColor(colors[0]);

        TextView titleLbl = (TextView) view.findViewById(R.id.DIRMainCategoryLblTitle);

        String bTitle = sm3MDNew.helper.getLocalizedName(businessData, languageIndex);
        bTitle = bTitle.isEmpty() ? businessData[0] : bTitle;
        titleLbl.setText(TextFormatter.format(bTitle));
        titleLbl.setTypeface(typeface);
    }

    /**
     * Replaces the header's children with one horizontal scroll view holding a new shortcutHolder,
     * so calling it again discards earlier shortcuts.
     */
    private void setupShortcutHolder(View view, int backgroundColor) {
        RelativeLayout headerView = (RelativeLayout) view.findViewById(R.id.DIRMainCategoryRlHeader);

        // clear holder
        headerView.removeAllViews();

        // create scroll view
        HorizontalScrollView shortcutScrollView = new HorizontalScrollView(this);
        shortcutScrollView.setFillViewport(true);
        shortcutScrollView.setHorizontalScrollBarEnabled(false);
        shortcutScrollView.setHorizontalFadingEdgeEnabled(false);
        shortcutScrollView.removeAllViews();
        shortcutScrollView.setBackgroundColor(backgroundColor);

        // create linear layout
        shortcutHolder = new LinearLayout(this);
        shortcutHolder.setOrientation(LinearLayout.HORIZONTAL);
        shortcutHolder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shortcutScrollView.addView(shortcutHolder);

        headerView.addView(shortcutScrollView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

	/**
	 * Row taps go to onItemClick, which skips header rows before indexing the data.
	 */
	private void setupListView(View mainView) {
		categoryListView = (MyParallaxListView) mainView
				.findViewById(R.id.DIRMainCategoryLstV);		
		categoryListView.setOnItemClickListener(this);		
	}

	/**
	 * List-only search: the label opens the search bar that is part of the layout; the editor
	 * wiring is shared with the map layout.
	 */
	private void setupFloatingSearch(View mainView) {
        searchLabel = (TextView) mainView.findViewById(R.id.DIRMainCategoryLblSearch);
        searchLabel.setTypeface(typeface);
        searchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });

        searchBar = mainView.findViewById(R.id.DirMainCategoryFloatingSearchView);

        setupSearchEditor();
    }

    /**
     * Map-layout search: the label in the list header is hidden, and a separate bar is inflated
     * with a transparent background and the height of one shortcut icon. It is not attached here;
     * createSearchShortcut adds it next to the search icon.
     */
    private void setupSearchBar(View mainView) {
        // hide search label
        searchLabel = (TextView) mainView.findViewById(R.id.DIRMainCategoryLblSearch);
        searchLabel.setVisibility(View.GONE);

        // render the search view
        searchBar = getLayoutInflater().inflate(R.layout.dir_search_bar, null);
        int searchLabelWidth = sm3MDNew.helper.isTablet(this) ?
                (int) getResources().getDimension(R.dimen.DIR_MainShortcutIconSizeTablet) :
                (int) getResources().getDimension(R.dimen.DIR_MainShortcutIconSizePh);

        RelativeLayout searchLayout = (RelativeLayout) searchBar.findViewById(R.id.DirSearchBarRlMain);
        searchLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.TransparentColor));
        searchLayout.setPadding(paddingPx, paddingPx, 0, paddingPx);
        searchLayout.getLayoutParams().height = searchLabelWidth;

        setupSearchEditor();
    }

    /**
     * Wires the editor inside searchBar, so searchBar must be assigned first. Any editor action
     * starts a search, not only the search key, and the delete and search buttons show only while
     * the field holds text.
     */
    private void setupSearchEditor() {
        searchEditText = (EditText) searchBar.findViewById(R.id.DirSearchBarTxtSearch);
        searchEditText.setTypeface(null);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                performSearch();
                return true;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides both buttons; the first typed character shows them again.
                if (s == null || s.length() < 1) {
                    deleteButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                } else {
                    if (deleteButton.getVisibility() != View.VISIBLE) {
                        deleteButton.setVisibility(View.VISIBLE);
                    }

                    if (searchButton.getVisibility() != View.VISIBLE) {
                        searchButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextView backIcon = (TextView) searchBar.findViewById(R.id.DirSearchBarLblBack);
        backIcon.setTypeface(typeface);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });

        deleteButton = (TextView) searchBar.findViewById(R.id.DirSearchBarLblDelete);
        deleteButton.setTypeface(typeface);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete on an empty or blank field closes the search bar; with text present it
                // only clears the field.
                String temp = sm3MDNew.helper.getInputText(searchEditText, false,
                        getResources().getInteger(R.integer.kbLngUnicode));
                if (temp.trim().length() < 1) {
                    hideSearch();
                } else {
                    searchEditText.setText("");
                }
            }
        });

        searchButton = (TextView) searchBar.findViewById(R.id.DirSearchBarLblSearch);
        searchButton.setTypeface(typeface);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        // Both start hidden to match the empty field.
        deleteButton.setVisibility(View.INVISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the bar with an empty field; in the list-only layout the label that opened it is
     * hidden meanwhile.
     */
    private void showSearch() {
        searchBar.setVisibility(View.VISIBLE);

        if (!combinedLayout) {
            searchLabel.setVisibility(View.GONE);
        }

        searchEditText.setText("");
    }

    /**
     * Hides the bar and the keyboard, and brings the label back in the list-only layout.
     */
    private void hideSearch() {
        // hide search panel
        searchBar.setVisibility(View.GONE);

        // hide keyboard
        inputMethodManager
                .hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        if (!combinedLayout) {
            searchLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blank keywords are ignored; otherwise the city search screen receives the business record,
     * the keyword and the header icon id.
     */
    private void performSearch() {
        inputMethodManager
                .hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        String keyword = sm3MDNew.helper.getInputText(searchEditText, false,
                getResources().getInteger(R.integer.kbLngUnicode));
        if (keyword.trim().length() < 1) {
            return;
        }

        Intent intent = new Intent(MainCategoryNearestHM.this,
                CitySearch.class);
        intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessInfo);
        intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), keyword);
        intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), headerIconId);

        startActivity(intent);
    }
	
	/**
	 * Wires the map buttons. The map type row, the marker buttons and then the radius buttons are
	 * set up in that order, because the first setRadius call at the end of setupRadiusButtons
	 * changes mapTypesLayout, optionButton and favouriteButton.
	 */
	private void setupMapControls(View mainView) {
		// Search on map
        TextView searchLabel = (TextView) mainView
                .findViewById(R.id.ShowNearestLocationHMMapViewLblSearch);
        searchLabel.setTypeface(typeface);
        // The search label opens the category overlay that setupControlBar fills.
        searchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOverlay.setVisibility(View.VISIBLE);
            }
        });

        // set home icon to search from current user location
        TextView homeIcon = (TextView) mainView
                .findViewById(R.id.ShowNearestLocationHMMapViewLblHome);
        homeIcon.setText(TextFormatter.format(getResources().getString(R.string.MapCurrentLocationIcon)));
        homeIcon.setTypeface(typeface);
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searches around the remembered location; if lastLocation is still null the
                // worker finds a null searchCenter and posts msgNoLocation, which only refreshes
                // the sponsor strip.
                searchCenter = lastLocation;
                loadNearestData(true);
            }
        });

        // map types
        setupMapTypeButtons(mainView);

        // phone and favourite buttons
        setupMarkerButtons(mainView);

        // setup button radius
        setupRadiusButtons(mainView);

        // maximize button
        maximizeButton = (TextView) mainView
                .findViewById(R.id.ShowNearestLocationHMMapViewLblMaximize);
        maximizeButton.setText(TextFormatter.format(getResources().getString(R.string.MapMaximizeIcon)));
        maximizeButton.setTypeface(typeface);
        // The maximize button only becomes visible once addMarkers has results, so
        // openNearestResults always has a selectedCenter.
        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNearestResults();
            }
        });
    }

    /**
     * Asks the map fragment for the map, which arrives later in onMapReady, and passes it the
     * bundle saved under the map key, or null on a fresh start. If the fragment is not found only
     * the initializer runs.
     */
    private void initMapFragment(Bundle savedInstanceState) {
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.ShowNearestLocationHMMapViewMapFrag);
        if (fragment != null) {
            fragment.getMapAsync(this);
            fragment.onCreate(savedInstanceState != null ?
                    savedInstanceState.getBundle(getResources().getString(R.string.hmBundleKey)) : null);
        }

        MapsInitializer.initialize(this);
    }

	
	/**
	 * Builds the sponsor strip shown on the map. It stays hidden until updateSponsorBanner finds a
	 * sponsor, and tapping it loads that sponsor's business in the background.
	 */
	private void setupSponsor(View mainView) {
		// calculate sponsor logo size
		sponsorLogoSize = Prefs.getIconSize(this);
		
		// sponsor holder layout
		View sponsorLink =  getLayoutInflater()
				.inflate(R.layout.sponsor_link_item, null);		
		sponsorLink.setBackgroundColor(colors[1]);		
		sponsorLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadSelectedBusiness();				
			}
		});		
		
		// get views from sponsor layout
		sponsorLogo = (ImageView) sponsorLink
				.findViewById(R.id.SponsorLinkItemImgLogo);		
		sponsorTitle = (ScrollingTextView) sponsorLink
				.findViewById(R.id.SponsorLinkItemLbl1);		
		sponsorSubtitle = (ScrollingTextView) sponsorLink
				.findViewById(R.id.SponsorLinkItemLbl2);
		sponsorFavIcon = (TextView) sponsorLink
				.findViewById(R.id.SponsorLinkItemLblFavIcon);
		sponsorFavIcon.setVisibility(View.GONE);			
		
		// set sponsor logo custom size
		sponsorLogo.getLayoutParams().width = sponsorLogoSize;
		sponsorLogo.getLayoutParams().height = sponsorLogoSize;		
		
		// setup sponsor text format
		sponsorTitle.setTypeface(typeface);
		sponsorSubtitle.setTypeface(typeface);
		sponsorFavIcon.setTypeface(typeface);
		
		// add sponsor layout to map view
		sponsorLayout = (RelativeLayout) mainView
				.findViewById(R.id.ShowNearestLocationHMMapRlSponsorMain);
		sponsorLayout.removeAllViews();
		sponsorLayout.addView(sponsorLink);
		sponsorLayout.setVisibility(View.GONE);		
	}
	
	/**
	 * Sets up the option button that toggles the map type row, and the two map type buttons. The
	 * option button's tag holds statusNone or statusSelected; closing the row also hides the
	 * favourite button and clears its pending flag.
	 */
	private void setupMapTypeButtons(View mainView) {
		mapTypesLayout = (LinearLayout) mainView
				.findViewById(R.id.ShowNearestLocationHMMapViewLlMapTypes);
		mapTypesLayout.setVisibility(View.GONE);
		
		// showMapTypesLayout button
		optionButton = (TextView) mainView
				.findViewById(R.id.ShowNearestLocationHMMapViewLblOption);	
		optionButton.setTypeface(typeface);
		
		optionButton.setTag(0);
		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int tag = (Integer) view.getTag();
				if (tag == statusNone) {
					view.setTag(statusSelected);
					mapTypesLayout.setVisibility(View.VISIBLE);
					// The favourite button only appears with the row after a marker was selected.
					if (favouriteShown || favouriteActive)
						favouriteButton.setVisibility (View.VISIBLE);
				} else {
					mapTypesLayout.setVisibility(View.GONE);					
					favouriteButton.setTag(
							R.id.id_AroundMe_onFavouriteClick, false);
					favouriteButton.setVisibility(View.GONE);					
					view.setTag(statusNone);
				}				
			}
		});
		
		
		TextView satellite = (TextView) mainView
				.findViewById(R.id.ShowNearestLocationHMMapViewLblSatellite);
		satellite.setText(TextFormatter.format(getResources().
				getString(R.string.MapSatelliteIcon)));
		satellite.setTypeface(typeface);
		satellite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// satellite map
				map.setMapType(2);
			}
		});
		
		TextView normal = (TextView) mainView
				.findViewById(R.id.ShowNearestLocationHMMapViewLblNormal);
		normal.setText(TextFormatter.format(getResources().
				getString(R.string.MapNormalStreetViewIcon)));
		normal.setTypeface(typeface);
		normal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// normal map
				map.setMapType(1);
			}
		});		
	}

    /**
     * Inflates the category control bar once; setupControlBar later places it in the search
     * overlay. Its search button runs a nearby search around the current searchCenter and closes
     * the overlay.
     */
    private void setupControlBarViews() {
        // control views
        controlBarView = getLayoutInflater().inflate(R.layout.map_main_control_bar, null);
        controlItemsLayout = (LinearLayout) controlBarView
                .findViewById(R.id.MapMainCtrlBarLlHzScrollItemHolder);

        // main layout
        RelativeLayout mainLayout = (RelativeLayout) controlBarView.findViewById(R.id.MapMainCtrlBarRlMainV);
        mainLayout.setBackgroundResource(R.drawable.transparent_rounded_rectangle_with_border);

        // search and hide
        TextView searchLabel = (TextView) controlBarView.findViewById(R.id.MapMainCtrlBarLblSearch);
        searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
        searchLabel.setTypeface(typeface);

        TextView hideLabel = (TextView) controlBarView.findViewById(R.id.MapMainCtrlBarLblHide);
        hideLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblDeleteIcon)));
        hideLabel.setTypeface(typeface);

        searchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNearestData(true);
                searchOverlay.setVisibility(View.GONE);
            }
        });

        hideLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchOverlay.setVisibility(View.GONE);
            }
        });
    }
	
	/**
	 * Sets up the three radius buttons, each passing its own id to setRadius, then applies the
	 * saved radius with isInitial true so that no search runs during setup.
	 */
	private void setupRadiusButtons(View mainView) {
		smallRadiusButton = (TextView) mainView
				.findViewById(R.id.ShowNearestLocationHMMapViewLblSmallRadius);
		smallRadiusButton.setText(TextFormatter.format(getResources().
				getString(R.string.MapSmallRadiusIcon)));
		smallRadiusButton.setTypeface(typeface);
		smallRadiusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setRadius(view.getId(),false);				
			}
		});	
		
		mediumRadiusButton = (TextView) mainView
				.findViewById(R.id.ShowNearestLocationHMMapViewLblMediumRadius);
		mediumRadiusButton.setText(TextFormatter.format(getResources().
				getString(R.string.MapMediumRadiusIcon)));
		mediumRadiusButton.setTypeface(typeface);
		mediumRadiusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setRadius(view.getId(),false);				
			}
		});	
		
		largeRadiusButton = (TextView) mainView
				.findViewById(R.id.ShowNearestLocationHMMapViewLblLargeRadius);
		largeRadiusButton.setText(TextFormatter.format(getResources().
				getString(R.string.MapLargeRadiusIcon)));
		largeRadiusButton.setTypeface(typeface);
		largeRadiusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setRadius(view.getId(),false);				
			}
		});
		
		// setup on radius			
		setRadius(
				sm3MDNew.helper.getDefaultRadiusId(this)
				, true);
	}

    /**
     * Shows the sponsor strip for selectedBusiness, with the logo sized to the user's icon size,
     * or hides the whole strip when there is no sponsor; the logo alone is hidden when element 8
     * of the sponsor row has no logo resource.
     */
    private void updateSponsorBanner() {
        if (selectedBusiness != null) {
            // set sponsor text and logo
            sponsorTitle.setText(TextFormatter.format(selectedBusiness[0][0]));
            sponsorSubtitle.setText(TextFormatter.format(selectedBusiness[0][1]));

            int logoResId = sm3MDNew.helper.getIconResource(2, Integer.parseInt(selectedBusiness[0][8]));
            if (logoResId != 0) {
                sponsorLogo.setVisibility(View.VISIBLE);
                sponsorLogo.setImageResource(logoResId);
                sponsorLogo.setAdjustViewBounds(true);
                int logoSize = Prefs
                        .getIconSize(MainCategoryNearestHM.this);
                sponsorLogo.getLayoutParams().width = logoSize;
                sponsorLogo.getLayoutParams().height = logoSize;
            } else
                sponsorLogo.setVisibility(View.GONE);

            // show sponsor layout
            if (sponsorLayout.getVisibility() != View.VISIBLE)
                sponsorLayout.setVisibility(View.VISIBLE);
        } else {
            sponsorLayout.setVisibility(View.GONE);
        }
    }
	
	/**
	 * The tapped row carries its parsed phone entry as tag, set in fillMarkerDetail.
	 */
	private void onPhoneClick(View view) {
		callOrViber((String[]) view.getTag());
	}
	
	/**
	 * Same as onPhoneClick, for rows built by fillSubcategoryDetail.
	 */
	private void onCallClick(View view) {
		callOrViber((String[]) view.getTag());
	}

    /**
     * Centered header row for the subcategory dialog, drawn in the second list colour.
     */
    private View buildHeaderRow(String headerText) {
        View view = getLayoutInflater().inflate(R.layout.row1, null);
        TextView headerLbl = (TextView) view.findViewById(R.id.r1_Lbl);

        headerLbl.setText(TextFormatter.format(headerText));
        headerLbl.setTextColor(colors[1]);
        headerLbl.setGravity(Gravity.CENTER);
        headerLbl.setTypeface(typeface);

        return view;
    }
	
	/**
	 * Entries whose icon text equals the chat icon string open a chat with elements 2 and 3. Other
	 * entries show the call dialog, after asking for the call permission on API 23 and later when
	 * it is missing. The dialog title comes from the selected marker, so a marker must be selected
	 * before any phone row is used.
	 */
	private void callOrViber(String[] data) {
		// set call data temporarily
		callData = data;

		if (data[0].equals(getResources()
				.getString(R.string.mdLblViberIcon))) {
            ViberHelper.openChat(
					this, data[2], data[3]);
		} else {
            if (Build.VERSION.SDK_INT >= 23
                    && checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, callPermissionCode);
			} else {
				sm3MDNew.helper.viewBuilder.showDirectCallDialog(this,
						((myMarkerOption) selectedMarker.getTag()).getSnippetText(), callData,languageIndex
						, null,""
						,null,
						sm3MDNew.helper.hasPermission(android.Manifest.permission.CALL_PHONE));
			}
		}
	}
	
	/**
	 * Maps a button id to a radius, highlights that button and darkens the other two. Any id other
	 * than the large or small button, for example an unknown saved id, falls to medium, and
	 * callerId is rewritten so the saved value is always one of the three ids.
	 */
	private void setRadius(int callerId,boolean isInitial) {
		if (callerId == R.id.ShowNearestLocationHMMapViewLblLargeRadius) {
			searchRadius = radiusLarge;
			smallRadiusButton.setBackgroundResource(
					R.drawable.circle_md_dark_yellow);
			mediumRadiusButton.setBackgroundResource(
					R.drawable.circle_md_dark_yellow);
			largeRadiusButton.setBackgroundResource(
					R.drawable.circle_md_light_yellow);
		} else if (callerId == R.id.ShowNearestLocationHMMapViewLblSmallRadius) {
			searchRadius = radiusSmall;
			smallRadiusButton.setBackgroundResource(
					R.drawable.circle_md_light_yellow);
			mediumRadiusButton.setBackgroundResource(
					R.drawable.circle_md_dark_yellow);
			largeRadiusButton.setBackgroundResource(
					R.drawable.circle_md_dark_yellow);
		} else {
			searchRadius = radiusMedium;
			smallRadiusButton.setBackgroundResource(
					R.drawable.circle_md_dark_yellow);
			mediumRadiusButton.setBackgroundResource(
					R.drawable.circle_md_light_yellow);
			largeRadiusButton.setBackgroundResource(
					R.drawable.circle_md_dark_yellow);
			callerId = R.id.ShowNearestLocationHMMapViewLblMediumRadius;
		}
		
		// save state
		sm3MDNew.helper.saveRadius(this, callerId);
		
		// hide favourite
		mapTypesLayout.setVisibility(View.GONE);		
		
		// A radius change also closes the map type row and the favourite button, and a non-initial
		// change repeats the search with the new radius.
		favouriteButton.setTag(
				R.id.id_AroundMe_onFavouriteClick, false);
		favouriteButton.setVisibility(View.GONE);
		
		// reset mapTypesLayout and favourite show value
		optionButton.setTag(statusNone);
		
		// reload data
		if (!isInitial)
			loadNearestData(true);	
	}
	
	/**
	 * Maps the tapped position to a row of mainCategoryRows. With one banner header, position 0 is
	 * ignored and position 3 opens row 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,
			View view, int position, long id) {
		clickedIndex = position;
		
		// ignore header
		int headerCount = categoryListView.getHeaderViewsCount();
		if (headerCount > 0) {
			if (clickedIndex < headerCount) {
				return;
			} else  {
				clickedIndex -= headerCount;
			}
		}
		
		// Opens the business list for the row with no position, not as a single item and without
		// detail.
		openBusinessList(
				mainCategoryRows[clickedIndex]
				, -1,false,false);		
	}	
		
	/**
	 * Request code 4 is the nearest-results screen; returning from it clears the map, which also
	 * hides the maximize button.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 4) // back from nearest results
			clearMap();		
	}
	
	/**
	 * Code 1 is the location request: updates start only if every entry was granted, so an empty
	 * result array also counts as granted. The call code shows the call dialog in both cases,
	 * passing false as the permission flag on denial.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
		
		if (requestCode == 1) {
			if (grantResults == null) {
				return;
			}
			
			boolean granted = true;
			for (int a = 0, length = grantResults.length; a < length; a++) {
				if (grantResults[a] != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			
			if (granted) 				
				// start location update
				startLocationUpdates();			
		} else {
			if (requestCode == callPermissionCode) {
				// call number
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {				
					// permission granted
					sm3MDNew.helper.viewBuilder.showDirectCallDialog(this, ((myMarkerOption) selectedMarker.getTag()).getSnippetText(),
							callData,languageIndex, null,""
							,null,
							sm3MDNew.helper.hasPermission(android.Manifest.permission.CALL_PHONE));				
				} else {					
					// permission denied
					sm3MDNew.helper.viewBuilder.showDirectCallDialog(this, ((myMarkerOption) selectedMarker.getTag()).getSnippetText(),
							callData,languageIndex, null,""
							,null, false);
				}
			}
		}		
	}
	
	/**
	 * Restores the business record saved in onSaveInstanceState and refreshes businessData from
	 * it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			businessInfo = (BusinessIntentExtraInfo) savedInstanceState.getParcelable(getResources()
					.getString(R.string.IntentExtra_BusinessIntentInfo));
			syncHeaderInfo();
		}
	}
	
	/**
	 * After a pause that was marked as leaving the app, a session older than three hours is
	 * restarted; a stored session time of zero or less skips the check.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (pausedFlag) {
			pausedFlag = false;
			
			long offerUpdateTime = sm3MDNew.helper
					.getSessionTime(this);
			if (offerUpdateTime > 0) {
				if ((System.currentTimeMillis() - offerUpdateTime)
						>= DateUtils.HOUR_IN_MILLIS * 3) {
					// refresh data after three hours
					sm3MDNew.helper.restartSession(this);
					}
			}
		}
	}
	
	/**
	 * Only pauses that the helper reports through isLeavingApp set pausedFlag, which onResume
	 * consumes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (sm3MDNew.helper.isLeavingApp(this)) {
			sm3MDNew.helper.markPaused(this);
			pausedFlag = true;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// save business info
		outState.putParcelable(getResources().getString(
				R.string.IntentExtra_BusinessIntentInfo), businessInfo);		
	}
	
	/**
	 * The wait dialog is dismissed before super so it is not still showing when the activity's
	 * window goes away.
	 */
	@Override
	protected void onDestroy() {		
		// dismiss dialog
		dismissWaitDialog();		
		super.onDestroy();
	}

	/**
	 * Back closes the search bar first, is swallowed while the tutorial view is visible, then
	 * closes the search overlay, and only otherwise finishes the screen; the key is always
	 * consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchBar.getVisibility() == View.VISIBLE) {
				hideSearch();
			} else {
				if (findViewById(R.id.DIRMainCategoryTutorialView).getVisibility() == View.VISIBLE) {
					return true;
				}
				if (searchOverlay.getVisibility() == View.VISIBLE) {
					searchOverlay.setVisibility(View.GONE);
					return true;
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called once the fragment's map is available; configureMap installs every map listener.
	 */
	@Override
	public void onMapReady(HuaweiMap huaweiMap) {
		map = huaweiMap;
		configureMap();
	}
	
	/**
	 * Creates the detail dialog with detailItemView as content. The content is set after show, and
	 * detailItemView must already exist, which showMarkerDetail ensures before the handler calls
	 * this.
	 */
	private void showProgressDialog() {		
		progressDialog = new ProgressDialog(
				this, R.style.CustomDialogTheme);			
		progressDialog.show();
		progressDialog.setContentView(detailItemView);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.getWindow().getDecorView().setBackgroundColor(
			ContextCompat.getColor(this, R.color.TransparentColor));
	}
	
	/**
	 * Shows a list of subcategory names for the given line numbers; unknown numbers give null
	 * rows. The line numbers are stored on the list as a tag so onSubRowClicked can turn a row
	 * position back into a line number.
	 */
	private void showSubcategoryDialog(int[] lineNos) {
		if (subcategoryDialog == null)
			createSubcategoryDialog();
		
		int length = lineNos.length;
		String[][] data = new String[length][];
		
		for (int a = 0; a < length; a++) {
			data[a] = subcategoryRecords.get(lineNos[a]);
		}
		
		CategoryListAdapter adapter = new CategoryListAdapter(data);
		subcategoryList.setAdapter(adapter);
		subcategoryList.setTag(R.id
				.id_AroundMe_subcategory_lineNos, lineNos);
		
		if (!subcategoryDialog.isShowing())
			subcategoryDialog.show();
	}
	
	/**
	 * Builds the dialog once. Its height is fixed after the first layout pass: the list height
	 * plus top and bottom padding, capped at the helper's maximum dialog height. For example a 900
	 * px list with 10 px padding needs 920 px, so with an 800 px maximum the dialog gets 800 px.
	 */
	private void createSubcategoryDialog() {		
		subcategoryDialog = sm3MDNew.helper.viewBuilder.createShareDialogWithLogo(this, 0);
		subcategoryList = (ListView) subcategoryDialog
				.findViewById(R.id.ShareDialogLstV);
		subcategoryList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The header row becomes list position 0, which the sub-row clicks do not depend on
		// because each label stores its own position.
		subcategoryList.addHeaderView(buildHeaderRow(
            getResources().getStringArray(R.array.AroundMeSubcategoryChoiceTitle)[languageIndex]));		
			
		View mainLayout = subcategoryDialog
				.findViewById(R.id.MD_ShareDialog_RlMain);
		mainLayout.setPadding(paddingPx, 0, paddingPx, paddingPx);
		
		// calculate list height after dialog show
		final RelativeLayout layout = (RelativeLayout) subcategoryDialog
				.findViewById(R.id.ShareDialogRlMain);		
		// True marks the first layout pass; the listener flips it to false and removes itself so
		// the height is computed only once.
		layout.setTag(true);
		
		layout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {
				int screenHeightPadding = sm3MDNew.helper.getMaxDialogHeight(
						MainCategoryNearestHM.this);
				RelativeLayout parentLayout = (RelativeLayout) subcategoryDialog
						.findViewById(R.id.ShareDialogRlMain);
				
				// check for first time initialized
				if ((Boolean) parentLayout.getTag() == false)
					return;				
				
				// update tag to discard the calculation for second time
				parentLayout.setTag(false);			
			
				parentLayout.getViewTreeObserver().
				removeOnGlobalLayoutListener(this);			
			
				// calculate list height
				int height = subcategoryList.getHeight() + (
	                        paddingPx * 2);
				if (height > screenHeightPadding) {
					parentLayout.getLayoutParams().height = screenHeightPadding;					
				} else {
					parentLayout.getLayoutParams().height = height;					
				}
				parentLayout.requestLayout();
			}
		});
	}
	
	/**
	 * Reads the active tag that buildCategoryShortcuts and updateSelection keep on each main
	 * category icon; with no icons it returns true.
	 */
	private boolean isNothingSelected() {
		int length = controlItemsLayout.getChildCount();
		for (int a = 0; a < length; a++) {
			boolean isSelected = (Boolean) controlItemsLayout
					.getChildAt(a).getTag(R.id.id_isItemActive);
			if (isSelected)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Each icon's id is its main category index. Tapping toggles all its subcategories together:
	 * an active category becomes fully unchecked and an inactive one fully checked. The pager then
	 * jumps to that page, and notifyDataSetChanged makes getItemPosition push the new flags into
	 * the page fragment.
	 */
	private void onMainCategoryClick(View view) {
		int index = view.getId();
		boolean active = (Boolean) view.getTag(R.id.id_isMainActive);

        selectedTab = index;
        setSubSelected(index, true, !active, null);
        updateSelection(view);

        // go to subcategory on ViewPager
        controlBarPager.setCurrentItem(selectedTab);
        controlBarAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The checkbox tag holds the subcategory position and its id_list_position tag the main
	 * category index.
	 */
	private void onSubCheckChanged(CompoundButton checkbox,boolean isChecked) {
		int position = (Integer) checkbox.getTag();
		int item = (Integer) checkbox.getTag(R.id.id_list_position);

        selectedTab = item;
		setSubSelected(item, false, isChecked,
				new int[]{position});		
		updateSelection(controlItemsLayout.getChildAt(item));
	}
	
	/**
	 * Keeps the entries of selectedSubIds that also occur in inputArray, in the order of
	 * selectedSubIds. With selectedSubIds [5, 9, 2] and input [2, 5, 7] the result is [5, 2]; no
	 * overlap gives an empty array and null input gives null.
	 */
	private int[] filterSelected(int[] inputArray) {
		if (inputArray == null) {
			return null;
		}
		
        List<Integer> toBeSearched = toIntegerList(inputArray);
		Vector<Integer> foundNos = new Vector<>();
		
		for (int indexNo : selectedSubIds) {
			if (!toBeSearched.contains(indexNo))
				continue;
			
			foundNos.add(indexNo);
		}

        int length = foundNos.size();
        int[] data = new int[length];
        for (int a = 0; a < length; a++) {
            data[a] = foundNos.get(a);
        }
		
		return data;
	}
	
	/**
	 * Copies selectedSubIds into an array, or returns null when nothing is selected, which
	 * loadNearestData reports as no data.
	 */
	private int[] getSelectedSubIds() {
		if (selectedSubIds.size() < 1 )
			return null;		
		
        int length = selectedSubIds.size();
        int[] data = new int[length];
        for (int a = 0; a < length; a++) {
            data[a] = selectedSubIds.get(a);
        }

		return data;
	}
	
	/**
	 * With selectAll every subcategory of the main category gets value; otherwise only the listed
	 * positions do, and null positions change nothing.
	 */
	private void setSubSelected(int mainPosition
			, boolean selectAll
			, boolean value,int[] positions) {
		if (selectAll) {
			Arrays.fill(subSelected[mainPosition], value);
		} else {
			if (positions == null)
				return;
			
			int length = positions.length;
			for (int a = 0; a < length; a++) {
				subSelected[mainPosition][positions[a]] = value;
			}
		}
	}
	
	/**
	 * Uses selectedTab, so callers set it before calling. The main category becomes active when
	 * any of its subcategories is checked and inactive when none is; tags, mainSelected and the
	 * bottom margin change only on a real transition.
	 */
	private void updateSelection(View categoryLayout) {
		// check if any one in sub category is selected
		boolean isAnySelected = false;
		boolean[] subArray = subSelected[selectedTab];
		for (boolean a:subArray) {
			if (a) {
				isAnySelected = true;
			} else
				isAnySelected = false || isAnySelected;
		}
		
		if (!isAnySelected) {
			// unselect the main category
			if (mainSelected[selectedTab]) {				
				categoryLayout.setTag(
						R.id.id_isMainActive, false);
				categoryLayout.setTag(
						R.id.id_isItemActive, false);
				mainSelected[selectedTab] = false;
				
				clearBottomMargin(categoryLayout);
			}
		} else {
			// select the main category
			if (!mainSelected[selectedTab]) {				
				mainSelected[selectedTab] = true;
				categoryLayout.setTag(
						R.id.id_isMainActive, true);
				categoryLayout.setTag(
						R.id.id_isItemActive, true);
				
				applyBottomMargin(selectedTab,categoryLayout);
			}
		}
	}
	
	/**
	 * Removes the bottom margin that marks a selected icon; the view must sit in a LinearLayout
	 * for the cast to hold.
	 */
	private void clearBottomMargin(View view) {
		LinearLayout.LayoutParams params = (LinearLayout
			.LayoutParams)view.getLayoutParams();
		params.bottomMargin = 0;
		view.setLayoutParams(params);
	}
	
	/**
	 * Raises a selected icon by giving it marginDp as bottom margin; the view must sit in a
	 * LinearLayout.
	 */
	private void applyBottomMargin(int position, View view) {
		LinearLayout.LayoutParams params = (LinearLayout
				.LayoutParams)view.getLayoutParams();
			params.bottomMargin = marginDp;
			view.setLayoutParams(params);
	}
		
	
	/**
	 * Starts one network location request. With the network provider off it broadcasts the
	 * location settings action and stops, and it also stops when locationHelper.canCall is false.
	 * The listener removes itself after the first non-null fix; a null fix falls back to the last
	 * known location.
	 */
	private void startLocationUpdates() {
		if (!locationManager
			.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.putExtra("enabled", true);
            sendBroadcast(intent);
            return;
		}
		
		// check for GPS status
		if (!locationHelper.canCall()) 
			return;
    	
        // Register the listener with the Location Manager to receive location updates
		if (hasLocationPermission())
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0L, 0.0F, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                Location lastKnownLocation;
                                // A null fix keeps the listener registered and tries the last
                                // known network location instead.
                                if (location == null) {
                                    if (hasLocationPermission()) {
                                        lastKnownLocation = locationManager.getLastKnownLocation(
                                                LocationManager.NETWORK_PROVIDER);
                                    } else {
                                        lastKnownLocation = null;
                                    }
                                } else {
                                    lastKnownLocation = location;
                                }

                                if (location != null) {
                                    // remove network location listener
                                    locationManager.removeUpdates(this);
                                }

                                if (lastKnownLocation == null) {
                                    return;
                                }

                                deviceLocation = new LatLng(lastKnownLocation.getLatitude(),
                                        lastKnownLocation.getLongitude());

                                // Only the first fix becomes lastLocation, and only while
                                // followLocation is true; later fixes update deviceLocation alone.
                                if (lastLocation == null && followLocation)
                                    lastLocation = deviceLocation;
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
	}

	/**
	 * Picks a fixed camera point for known location numbers; any other number leaves
	 * defaultLocation unchanged, null on a fresh screen, and configureMap then moves the camera
	 * only if it has some other location.
	 */
	private void setDefaultLocation(int currentTownshipLineNo) {
		switch (currentTownshipLineNo) {
        case 8:
            defaultLocation = new LatLng(21.168805,94.863048);
            break;
            
        case 7:
            defaultLocation = new LatLng(21.992882,96.096090);
            break;
        case 6:
        	defaultLocation = new LatLng(19.751132,96.122103);
            break;
        case 3:
            defaultLocation = new LatLng(20.749903,97.050709);
            break;
        case 25:
        	defaultLocation = new LatLng(21.994493,96.469379);
            break;

        case 1:
            defaultLocation = new LatLng(16.799999,96.150002);
            break;
            
        case 40:
        	defaultLocation = new LatLng(16.480595,97.628407);
            break;    
		}	
	}

	/**
	 * Runs on the LoadDataTask thread. The sponsor link gives two ids: the first selects the
	 * sponsor row and the second its type row; without a link selectedBusiness is null and the
	 * sponsor strip stays hidden.
	 */
	private void loadSubcategoryData(int indexNo) {
        int[] ids = sm3MDNew.helper.dataQuery.getSponsorLink(indexNo);
        if (ids != null) {
            selectedBusiness = new String[2][];
            selectedBusiness[0] = sm3MDNew.helper.dataQuery.getSponsorRow(ids[0]);
            selectedBusiness[1] = sm3MDNew.helper.dataQuery.typeRow(ids[1]);
        } else {
            selectedBusiness = null;
        }
    }
	
	/**
	 * Opens the full nearest-results screen with the current selection and result arrays. Main
	 * categories and their subcategory flags go into the bundle under numbered keys, prefix plus
	 * index from 0 to count minus 1, and the center is selectedCenter, set by searchNearest. The
	 * result comes back with request code 4.
	 */
	private void openNearestResults() {
		Bundle bundle = new Bundle();
		bundle.putBoolean(getResources()
				.getString(R.string.IntentExtra_Arritem), false);
		bundle.putInt(getResources()
				.getString(R.string.IntentExtra_ListItem),
				R.mipmap.ic_default_icon);
		bundle.putInt(getResources()
				.getString(R.string.IntentExtra_ItemType), selectedTab);
		
		// current selected main
		bundle.putBooleanArray(getResources()
				.getString(R.string.IntentExtraNearest_selectedMain), mainSelected);
		
		// map main category
		int length = mainCategories.length;
		String prefixMain = getResources()
				.getString(R.string.IntentExtraNearest_mapMain);
		bundle.putInt(getResources()
				.getString(R.string.IntentExtraNearest_mapMainCount),
				length);
		for (int a = 0; a < length; a ++) {
			bundle.putStringArray(prefixMain + a,
					mainCategories[a]);
		}
		
		// selected sub main
		prefixMain = getResources()
				.getString(R.string.IntentExtraNearest_selectedSubMain);
		for (int a = 0; a < length; a++) {
			bundle.putBooleanArray(prefixMain + a,
					subSelected[a]);
		}
		
		// filter selected radius location
		bundle.putDouble(getResources()
				.getString(R.string.IntentExtra_CurrentLatitude), selectedCenter.latitude);
		bundle.putDouble(getResources()
				.getString(R.string.IntentExtra_CurrentLongitude), selectedCenter.longitude);				
		
		// open nearest result activity
		Intent intent = new Intent(
				MainCategoryNearestHM.this
				, ShowNearestBusinessLocationHM.class);
		intent.putExtras(bundle);
		
		// add nearest data to intent
		NearestIntentExtraInfo extraInfo = new
				NearestIntentExtraInfo();
		// The result rows and their id arrays travel together in one parcelable extra rather than
		// as separate bundle entries.
		extraInfo.setNameList(nearestPrimary);
		extraInfo.setAltNameList(primaryDetails);
        extraInfo.setIdList(primaryIds);
		extraInfo.setCodeList(nearestSecondary);
		extraInfo.setLabelList(secondaryDetails);
        extraInfo.setIndexList(secondaryIds);		
		// add selected business data		
		if (selectedBusiness != null)
			extraInfo.setResultList(new String[][] {selectedBusiness[0],selectedBusiness[1]
					,businessData});
		extraInfo.setSectionGroups(nearestData);
        extraInfo.setCountList(nearestPrimaryIds);
        extraInfo.setRangeList(nearestSecondaryIds);
		intent.putExtra(getResources().getString(R.string.
				IntentExtraNearestDataInfo),extraInfo);
		
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Runs on the LoadDataTask thread for a tapped shortcut and decides where it leads. Element 10
	 * of the shortcut row is the primary address line number, -1 when blank, and the last element
	 * is the branch line number. Counting the items behind both chooses between opening one branch
	 * directly and opening a business list.
	 */
	private Message buildMessageForMarker(int position) {
		// primary address line no
		int primaryLineNo = shortcutRows[position][10]
                .trim().length() > 0 ? Integer
                .parseInt(shortcutRows[position][10]) : -1;
		// primary branch line no
		int primaryBranchLineNo = Integer
                .parseInt(shortcutRows[position][
                        shortcutRows[position].length - 1]);
        String[] primaryAddress = sm3MDNew.helper.dataQuery.getShortcutCategory(primaryLineNo);
		
        int businessLineNo = Integer.parseInt(
                businessData[businessData.length - 1]);
		// -1 here means the shortcut has no primary address.
		int primaryAddressLineNoStatus = primaryLineNo != -1
                ? sm3MDNew.helper.dataQuery.countShortcutItems(primaryLineNo)
                :-1;
		int branchLineNoStatus = sm3MDNew.helper.dataQuery.countShortcutItems(primaryBranchLineNo);

		// Only a branch with exactly one item yields a primaryBranch row.
		String[][] addressArray = branchLineNoStatus == 1 ? sm3MDNew.helper.dataQuery.getShortcutItems(primaryBranchLineNo) : null;
		String[] primaryBranch = addressArray != null ? addressArray[0] : null;
		
		boolean branchHasSingle = false;
		// When both counts are 1 and the two single items share element 8, the shortcut is treated
		// as a single branch.
		if (primaryAddressLineNoStatus == branchLineNoStatus
				&& primaryAddressLineNoStatus == 1 && branchLineNoStatus == 1) {
			// prepare required branch for multiple address branch
			String[][] multipleAddress = sm3MDNew.helper.dataQuery.getShortcutItems(primaryLineNo);
			if (addressArray != null
                    && multipleAddress != null
                    && addressArray[0][8].equals(
                        multipleAddress[0][8])) {
                branchHasSingle = true;
            }
		}
		
		Message message = new Message();
		// Single branch: either no primary address and one branch item, or the match above. The
		// branch's phones, optional speed dials, address and branch row are copied into
		// businessInfo before the next screen opens.
		if ((primaryAddressLineNoStatus < 0
                && branchLineNoStatus == 1)
                || branchHasSingle) {
			// get phone
            String[][][] phones = sm3MDNew.helper.dataQuery.getSponsorGroups(Integer.parseInt(primaryBranch[primaryBranch.length-1]));
            businessInfo.setNearbyItems(phones);
            businessInfo.setHeaders(primaryAddress);
            businessInfo.setNotes(primaryBranch);

            if (getResources().getBoolean(R.bool.isContainSpeedDial)) {
                // get speed dial
                String[][][] speedDials = sm3MDNew.helper.dataQuery
                        .getSponsorDials(Integer.parseInt(primaryBranch[
                                        primaryBranch.length - 1]));
                businessInfo.setFeaturedItems(speedDials);
            }

            // The phone count is element 8 of the first phone row; zero phones give result 2 and
            // any phones result 1, which LoadDataTask turns into the business screen or the
            // category splash screen.
            int phoneCount = 0;
			if (phones[0] != null) {
				phoneCount = Integer.parseInt(phones[0][0][8]);
			}
			
			message.what = phoneCount < 1 ? 2 : 1;			
		} else {
			// Otherwise result 0 opens the business list: arg1 carries the branch line number, and
			// obj holds a flag row, "1" when both counts are equal, followed by the primary
			// address row.
			message.what = 0;
			message.arg1 = primaryBranchLineNo;
			message.obj = new String[][]{{""
                    + ((primaryAddressLineNoStatus == branchLineNoStatus)? 1 : 0)}
                    , primaryAddress};
		}
		
		return message;
	}
	
	/**
	 * Loads the sponsor's business on a worker thread and posts message code 18, which equals
	 * msgOpenBusiness, with the chosen address row as obj. When the category list has several
	 * addresses one is picked at random; with none the address is null and the header icon stays
	 * the one for number 0.
	 */
	private void loadSelectedBusiness() {
		showWaitDialog();
		
		new Thread(new Runnable() {			
			@Override
			public void run() {
				int subcategoryLineNo = Integer.parseInt(
                        selectedBusiness[1][selectedBusiness[1].length - 1]);
				int businessLineNo = Integer.parseInt(businessData[businessData.length - 1]);
				
				Message message = new Message();
				message.what = 18;
				String[] currentAddress = null;
				int headerIconIdentity = sm3MDNew.helper.getIconResource(
                        1, 0);
				
				String[][] addressArray =
				sm3MDNew.helper.dataQuery.getCategoryList(subcategoryLineNo);
				
				if (addressArray != null) {
					int index = addressArray.length > 1 ?
							sm3MDNew.helper.randomIndex(addressArray.length)
							: 0;
					currentAddress = addressArray[index];
				}
				
				if (currentAddress != null) {
					headerIconIdentity = sm3MDNew.helper.getIconResource(1, Integer.parseInt(
							currentAddress[8]));
				
					int[] addressLineNos = sm3MDNew.helper.dataQuery.findSponsorIndex(
                            businessLineNo,
							Integer.parseInt(currentAddress[currentAddress.length - 1]));
					// The sponsor address row is kept only when the found pair points back to the
					// same subcategory; otherwise the addresses are cleared.
					if (addressLineNos != null) {
						if (addressLineNos[1] == subcategoryLineNo)
							businessInfo.setAddresses(sm3MDNew.helper.dataQuery.getSponsorRow(addressLineNos[0]));
						else {
							businessInfo.setAddresses(null);
						}
					} else {
						businessInfo.setAddresses(null);
					}
				}
				
				// get business lineNo and subcategory
				int[] businessLineNos =
                        sm3MDNew.helper.dataQuery.getSponsorPair(businessLineNo);
				// Without a sponsor pair the icons and count in businessInfo keep their earlier
				// values.
				if (businessLineNos != null) {						
					businessInfo.setIcons(sm3MDNew.helper.dataQuery.getSponsorRow(businessLineNos[0]));
					businessInfo.setCount(businessLineNos[1]);
				}		
				
				// set image and font
				businessInfo.setType(headerIconIdentity);
				
				message.obj = currentAddress;
				messageHandler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Receives the clone of businessInfo made by the handler. A non-empty element 11 of the
	 * sponsor row opens the branch screen, otherwise the business detail screen, both with request
	 * code 18.
	 */
	private void openBusinessActivity(BusinessIntentExtraInfo bizInfo,
                                      String[] currentAddress) {
		bizInfo.setHeaders(businessData);
		bizInfo.setHeaders(currentAddress);
		bizInfo.setNotes(selectedBusiness[1]);
		bizInfo.setPhones(selectedBusiness[0]);
		
		// check for header icon availability
		int headerIcon = sm3MDNew.helper.getIconResource(2, Integer.parseInt(selectedBusiness[0][8]));
		// The logo id is passed as text in the title field, and only when a logo exists.
		if (headerIcon != 0)
			bizInfo.setTitle(""+headerIcon);
		
		Intent intent = null;		
		String branchInfo = selectedBusiness[0][11];
		if (branchInfo != null && branchInfo.length() > 0) {
			intent = new Intent(this, Branch.class);			
		} else {
			intent = new Intent(this, BusinessDetailMain.class);			
		}
		
		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), 
				bizInfo);		
		startActivityForResult(intent,18);
	}

	/**
	 * Builds the detail view once and refills it for the selected marker; the handler shows it in
	 * the progress dialog right after.
	 */
	private void showMarkerDetail() {		
		// parse marker data
		if (detailItemView == null)
			detailItemView = createDetailItemView();
		
		myMarkerOption markerData =
				(myMarkerOption) selectedMarker
				.getTag();
		applyDetailsOf(detailItemView,markerData);			
	}

	/**
	 * In the list-only layout the banner is removed and the adapter cleared before the banner is
	 * added again as header and the adapter reattached, so repeated calls keep a single header.
	 * Without shortcut rows the banner's shortcut strip is hidden; otherwise buildShortcuts fills
	 * it.
	 */
	private void setupListAdapter() {
        listAdapter = new CategoryListAdapter();

        if (bannerView != null) {
            if (!combinedLayout) {
                categoryListView.removeHeaderView(bannerView);
                categoryListView.setAdapter(null);
                categoryListView.addHeaderView(bannerView);
                categoryListView.setAdapter(listAdapter);

                // set parallax view
                categoryListView.setParallaxView(bannerView
                        .findViewById(R.id.SubcategoryBannerViewRlMain));
            } else {
                categoryListView.setAdapter(listAdapter);
            }
        } else {
            categoryListView.setAdapter(listAdapter);
        }

		if (shortcutRows == null) {
            if (bannerView != null)
                bannerView.findViewById(R.id.SubcategoryBannerViewHzScV)
                        .setVisibility(View.GONE);            
		} else {
            buildShortcuts();
		}
	}

	/**
	 * Only markers that are not sub types react. With more than one selected subcategory id for
	 * the marker the choice dialog opens; otherwise the map detail screen receives the marker
	 * rows, ids and phones, then the per-subcategory phone lists under numbered keys and their
	 * count.
	 */
	private void onInfoWindowClicked(myMarkerOption markerOption) {
		int markerType = markerOption.getType();

        if (markerType == typeMainOne
                || markerType == typeSubGroup) {
			// show sub categories first
			int[] ids = collectMarkerSubIds(markerOption);
			if (ids != null && ids.length > 1)
				showSubcategoryDialog(ids);			
			else {
				// show detail
				Intent intent = new Intent(
						MainCategoryNearestHM.this
						, BusinessDetailShowForMap.class);
				intent.putExtra(getResources().getString(
						R.string.IntentExtra_DetailShow), markerOption.getData());
				intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem)
						, markerOption.getSecondaryData());
				intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType)
						, markerOption.getSubIdArray());
				intent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude)
						, markerOption.getDetailPhones());
				intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem)
						, markerOption.getDetailIds());
				intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo)
						, markerOption.isSecondaryType());
				
				int length = 0;
				String[][] subItems = markerOption.getSubPhoneArray();
				if (subItems != null) {
					length = subItems.length;
				}
				
				intent.putExtra(getResources().getString(R.string.IntentExtra_ArrCount)
						, length);
				
				// Phone lists go under prefix plus index, 0 to length minus 1, with the count sent
				// above so the receiver knows how many keys to read.
				String prefix = getResources().getString(R.string.IntentExtra_ItemPrefix);
				for (int a = 0; a < length; a++) {
					intent.putExtra(prefix + a, subItems[a]);
				}				
				
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Shows the phone button for the selected marker and closes the option row, so the favourite
	 * button appears only after the option button is tapped again.
	 */
	private void showMarkerControls() {
		phoneButton.setVisibility(View.VISIBLE);						
		favouriteShown = true;
		favouriteActive = true;
		
		// don't show favourite before showing phones
		favouriteButton.setTag(
				R.id.id_AroundMe_onFavouriteClick, false);
		favouriteButton.setVisibility(View.GONE);
		
		// reset mapTypesLayout and favourite status 
		optionButton.setTag(statusNone);
		mapTypesLayout.setVisibility(View.GONE);	
	}

	/**
	 * Boxes the values in their original order so contains can be used on them.
	 */
	private List<Integer> toIntegerList(int[] values) {
		int length = values.length;
		List<Integer> list = new ArrayList<>();
		for (int a = 0; a < length; a++) {
			list.add(values[a]);
		}
		return list;
	}

	/**
	 * Saves the selected marker's business under subcategory subNo. Secondary markers look up the
	 * main category from element 12, others from the last element. Sub-type markers store "0" as
	 * phone count; others count the rows found for that subcategory, "0" when none. A toast in the
	 * current language reports the outcome.
	 */
	private void addFavourite(int subNo) {
		myMarkerOption option = (myMarkerOption) selectedMarker.getTag();
		String[] data = option.getData();
		boolean isSecondary = option.isSecondaryType();
		int categoryNo = isSecondary
				? sm3MDNew.helper.dataQuery.getMainTypeIndex(Integer.parseInt(data[12]))
				: sm3MDNew.helper.dataQuery.getMainTypeIndex(Integer.parseInt(data[data.length - 1]));
		String[] category = sm3MDNew.helper.dataQuery.getCategoryInfo(categoryNo);
		String[] subcategory = subcategoryRecords.get(subNo);
		String name = sm3MDNew.helper.dataQuery.getDisplayName(option.getSecondaryData(), data, 2, 0);
		String phoneIds;
		if (option.isSubType()) {
			phoneIds = "0";
		} else {
			int[] ids;
			if (isSecondary) {
				ids = sm3MDNew.helper.dataQuery.getBranchIdsFor(Integer.parseInt(data[12]), subNo);
			} else {
				ids = sm3MDNew.helper.dataQuery.getIdsFor(Integer.parseInt(data[12]), subNo);
			}
			phoneIds = ids == null ? "0" : "" + sm3MDNew.helper.dataQuery.countItems(ids);
		}
		boolean inserted = sm3MDNew.helper.saveFavourite(this, data[8], data[12], name, subcategory[8], "" + subNo,
				isSecondary, category != null ? category[8] : "0",
				category != null ? category[category.length - 1] : "0", phoneIds,
				sm3MDNew.helper.getFavouriteKey(option.getSecondaryData(), data));
		sm3MDNew.helper.viewBuilder.showToast(this,
				inserted ? getResources().getStringArray(R.array.insert_favourite_success_text)[languageIndex]
				: getResources().getStringArray(R.array.insert_favourite_fail_text)[languageIndex], 0, false,
				R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
	}

	/**
	 * Checks that a category is chosen, then runs the search on a worker thread. A null
	 * searchCenter posts msgNoLocation; otherwise the checked subcategories become line numbers
	 * and searchNearest posts its own result code.
	 */
	private void loadNearestData(boolean showWait) {
		if (isNothingSelected()) {
			sm3MDNew.helper.viewBuilder.showToast(this, "Please select some category!", 0, false,
					R.drawable.transparent_rounded_rectangle_with_border, null, -1);
			return;
		}

		// Without the application's map services the method returns before the wait dialog is
		// shown.
		if (!((sm3DIRApplication) getApplication()).isPlayServicesAvailable()) {
			return;
		}

		if (showWait) {
			showWaitDialog();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (searchCenter == null) {
					messageHandler.sendEmptyMessage(msgNoLocation);
					return;
				}

				// collect selected subcategory line numbers
				selectedSubIds = new Vector<>();
				int length = subSelected.length;
				for (int a = 0; a < length; a++) {
					int subLength = subSelected[a].length;
					for (int b = 0; b < subLength; b++) {
						if (subSelected[a][b]) {
							// Collected main category by main category, so with checks at [0][2]
							// and [1][0] the line number of [0][2] comes first; a line number
							// shared by two main categories is added once.
							int lineNo = Integer.parseInt(
									mainCategoryItems[a][b][mainCategoryItems[a][b].length - 1]);
							if (!selectedSubIds.contains(lineNo)) {
								selectedSubIds.add(lineNo);
							}
						}
					}
				}

				int[] ids = getSelectedSubIds();
				if (ids == null) {
					messageHandler.sendEmptyMessage(msgNoData);
					return;
				}

				searchNearest(ids);
			}
		}).start();
	}

	/**
	 * Returns the selected subcategory ids that have rows for the marker's element 12 line number,
	 * checking branch rows for secondary markers and plain rows for others; the result may be
	 * empty but is never null.
	 */
	private int[] collectMarkerSubIds(myMarkerOption option) {
		int lineNo = Integer.parseInt(option.getData()[12]);
		Vector<Integer> found = new Vector<>();
		if (option.isSecondaryType()) {
			int[] ids = filterSelected(nearestPrimaryIds[option.getIndex()]);
			int length = ids != null ? ids.length : 0;
			for (int a = 0; a < length; a++) {
				if (sm3MDNew.helper.dataQuery.getBranchIdsFor(lineNo, ids[a]) != null) {
					found.add(ids[a]);
				}
			}
		} else {
			int[] ids = filterSelected(primaryIds[option.getIndex()]);
			int length = ids != null ? ids.length : 0;
			for (int a = 0; a < length; a++) {
				if (sm3MDNew.helper.dataQuery.getIdsFor(lineNo, ids[a]) != null) {
					found.add(ids[a]);
				}
			}
		}

		int size = found.size();
		int[] result = new int[size];
		for (int a = 0; a < size; a++) {
			result[a] = found.get(a);
		}
		return result;
	}

	/**
	 * Runs on the loadNearestData thread. Both queries use the same center and radius, and each
	 * group may be null on its own. The total is the sum of four row counts: 3 primary, 2
	 * secondary and 4 plus 1 in the two nearestData groups give 10. Id arrays are built before
	 * msgMapReady is posted, so markers can read them when drawn.
	 */
	private int searchNearest(int[] ids) {
		LatLng center = searchCenter;
		// Kept for openNearestResults, since searchCenter keeps moving with the camera.
		selectedCenter = center;
		String[][][][] nearest = sm3MDNew.helper.dataQuery.getNearbyGroups(ids, searchRadius,
				center.latitude, center.longitude);
		String[][][][] nearestSub = sm3MDNew.helper.dataQuery.getNearbyGroupsFor(ids, searchRadius,
				searchCenter.latitude, searchCenter.longitude, languageIndex);
		nearestData = nearestSub;

		// When both queries are empty msgNoData is posted; the earlier row arrays are left as they
		// were, while nearestData is already null.
		if (nearest == null && nearestSub == null) {
			messageHandler.sendEmptyMessage(msgNoData);
			return 0;
		}

		if (nearest != null) {
			String[][][] primary = nearest[0];
			if (primary != null) {
				nearestPrimary = primary[0];
				primaryDetails = primary[1];
			} else {
				primaryDetails = null;
				nearestPrimary = null;
			}

			String[][][] secondary = nearest[1];
			if (secondary != null) {
				nearestSecondary = secondary[0];
				secondaryDetails = secondary[1];
			} else {
				secondaryDetails = null;
				nearestSecondary = null;
			}
		} else {
			primaryDetails = null;
			nearestPrimary = null;
			secondaryDetails = null;
			nearestSecondary = null;
		}

		int count = (nearestPrimary != null ? nearestPrimary.length : 0)
				+ (nearestSecondary != null ? nearestSecondary.length : 0);
		int subCount = 0;
		if (nearestSub != null) {
			// The size of each nearestData group is the length of its first entry, the secondary
			// rows.
			int firstCount = nearestSub[0] != null ? nearestSub[0][0].length : 0;
			if (nearestSub[1] != null) {
				subCount = nearestSub[1][0].length;
			}
			subCount += firstCount;
		}
		totalResults = count + subCount;

		// Must come before the message, since addMarkers on the main thread reads the id arrays
		// through getIconBitmap.
		loadSubIds();
		messageHandler.sendEmptyMessage(msgMapReady);
		return 1;
	}

	/**
	 * Uses the marker's logo resource when it is non-zero, else its category bitmap, else the
	 * default icon.
	 */
	private BitmapDescriptor getMarkerIcon(myMarkerOption option) {
		int resId = option.getIconResource();
		if (resId == 0) {
			Bitmap bitmap = option.getIconBitmap();
			if (bitmap != null) {
				return BitmapDescriptorFactory.fromBitmap(bitmap);
			}
			return BitmapDescriptorFactory.fromResource(defaultIconRes);
		}
		return BitmapDescriptorFactory.fromResource(resId);
	}

	/**
	 * Builds one icon per main category in the control bar; nothing is built outside the combined
	 * layout. Images are 70 percent of the shortcut size, so a 100 px shortcut gets a 70 px image.
	 * Each icon takes its selected state from mainSelected, so rebuilding keeps the selection.
	 */
	private void buildCategoryShortcuts() {
		int iconSize = (int) (sm3MDNew.helper.isTablet(this)
				? getResources().getDimension(R.dimen.DIR_MainShortcutIconSizeTablet)
				: getResources().getDimension(R.dimen.DIR_MainShortcutIconSizePh));
		int length = mainCategories.length;
		int imageSize = iconSize * 70 / 100;

		if (combinedLayout) {
			controlItemsLayout.removeAllViews();
			// Row height is the icon plus marginDp above and below, leaving room for the raised
			// selected icons.
			controlItemsLayout.getLayoutParams().height = marginDp * 2 + iconSize;
			controlBarView.findViewById(R.id.MapMainCtrlBarRlMain).getLayoutParams().height = marginDp * 2 + iconSize;
			controlBarView.findViewById(R.id.MapMainCtrlBarRlHzScrollFadeBg).getLayoutParams().height = iconSize - marginDp;
		}

		for (int a = 0; a < length; a++) {
			int categoryNo = Integer.parseInt(mainCategories[a][8]);
			if (combinedLayout) {
				View view = createIconLayout(categoryNo, imageSize, R.drawable.circle_md_dark_yellow, a);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMainCategoryClick(v);
					}
				});

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
				params.gravity = Gravity.CENTER_VERTICAL;
				// Only the first icon gets a left margin; every icon gets the right margin, so
				// gaps between icons are one padding wide.
				if (a == 0) {
					params.leftMargin = paddingPx;
				}
				params.rightMargin = paddingPx;
				view.setLayoutParams(params);

				if (mainSelected[a]) {
					view.setTag(R.id.id_isMainActive, Boolean.TRUE);
					view.setTag(R.id.id_isItemActive, Boolean.TRUE);
					applyBottomMargin(a, view);
				} else {
					view.setTag(R.id.id_isMainActive, Boolean.FALSE);
					view.setTag(R.id.id_isItemActive, Boolean.FALSE);
					clearBottomMargin(view);
				}

				controlItemsLayout.addView(view);
			}
		}
	}

	/**
	 * Missing or blank coordinates become 0.0, so such rows still get a marker at that point.
	 * Markers are made clusterable, and the click listener ignores markers that are not.
	 */
	private MarkerOptions createMarkerOption(String[] data, String[] secondaryData, String[] location) {
		String latitude = location[0];
		String longitude = location[1];
		double lat = latitude != null && latitude.trim().length() > 0 ? Double.parseDouble(latitude) : 0.0;
		double lng = longitude != null && longitude.trim().length() > 0 ? Double.parseDouble(longitude) : 0.0;
		return new myMarkerOption(data, secondaryData).position(new LatLng(lat, lng)).clusterable(true);
	}

	/**
	 * Detail container with its fixed section hidden; applyDetailsOf fills the raw section.
	 */
	private View createDetailItemView() {
		View view = getLayoutInflater().inflate(R.layout.business_detail_item, null, false);
		view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
		view.setPadding(0, 0, 0, paddingPx);
		return view;
	}

	/**
	 * The id set here is read back by click handlers, for example as the main category index in
	 * the control bar.
	 */
	private RelativeLayout createIconLayout(int categoryNo, int imageSize, int backgroundRes, int id) {
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(sm3MDNew.helper.viewBuilder.createSizedImage(this, sm3MDNew.helper.getIconResource(5, categoryNo),
				new int[]{imageSize, imageSize}, "android.widget.RelativeLayout"));
		layout.setBackgroundResource(backgroundRes);
		layout.setId(id);
		return layout;
	}

	/**
	 * Builds the search entry of the shortcut strip: a search icon followed by the inflated search
	 * bar, which takes the screen width minus the icon, for example 1080 - 120 = 960 px. The bar
	 * starts hidden and tapping the icon shows it.
	 */
	private View createSearchShortcut(int categoryNo, int imageSize, int iconSize) {
		RelativeLayout layout = new RelativeLayout(this);
		layout.removeAllViews();
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		View view = createIconLayout(categoryNo, imageSize, R.drawable.circle_md_light_yellow,
				R.id.CustomMultiIconImgV);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch();
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(view, params);

		// search bar takes the rest of the screen width
		int searchWidth = screenSizes[0] - iconSize;
		RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(searchWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		searchParams.addRule(RelativeLayout.CENTER_VERTICAL);
		searchBar.setLayoutParams(searchParams);
		layout.addView(searchBar);
		searchBar.setVisibility(View.GONE);

		return layout;
	}

	/**
	 * Redraws the map for a new result: clearMap hides the maximize button and addMarkers shows it
	 * again when there are results. The camera centers on the search point at the current zoom,
	 * the circle uses searchRadius, and the sponsor strip is refreshed.
	 */
	private void drawSearchCircle(LatLng center) {
		clearMap();
		addMarkers();
		map.setMarkersClustering(true);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
		map.addCircle(new CircleOptions().center(center).fillColor(circleFillColor).radius(searchRadius)
				.strokeColor(circleStrokeColor).strokeWidth(1.0F));
		updateSponsorBanner();
	}

	/**
	 * Runs once data is loaded in the combined layout. The control bar goes into the search
	 * overlay, which swallows touches while visible so the map underneath does not react, and the
	 * pager's current page is tracked in selectedTab.
	 */
	private void setupControlBar() {
		updateSponsorBanner();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.rightMargin = params.leftMargin = paddingPx;

		searchOverlay.removeAllViews();
		searchOverlay.addView(controlBarView, params);
		searchOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.TransparentColor_30PercentBlack));
		searchOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume touches while the overlay is shown
				return searchOverlay.getVisibility() == View.VISIBLE;
			}
		});

		controlBarPager = (ViewPager) controlBarView.findViewById(R.id.MapMainCtrlBarVPager);
		// Needs mainCategories, which is why the control bar is built only after LoadDataTask
		// finishes.
		controlBarAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
		controlBarPager.setAdapter(controlBarAdapter);
		controlBarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				selectedTab = position;
			}
		});

		searchOverlay.setVisibility(View.GONE);
	}

	/**
	 * Opens the business list for an address row; a null row uses the icon for number 0, otherwise
	 * element 8 selects it. The row replaces the headers of the shared businessInfo.
	 */
	private void openBusinessList(String[] address, int position, boolean isItem, boolean showDetail) {
		Intent intent = new Intent(this, SubCategory.class);
		businessInfo.setHeaders(address);
		if (address == null) {
			businessInfo.setType(sm3MDNew.helper.getIconResource(1, 0));
		} else {
			businessInfo.setType(sm3MDNew.helper.getIconResource(1, Integer.parseInt(address[8])));
		}

		intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessInfo);
		intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), position);
		intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), isItem);
		intent.putExtra(getResources().getString(R.string.IntentExtra_DetailShow), showDetail);
		startActivity(intent);
	}

	/**
	 * Builds one block for merged subcategories: the marker title, each subcategory name, then the
	 * phones two per row. With three phones, phones 0 and 1 share the first row, added once phone
	 * 1 fills it; phone 2 starts a new row, gets an empty filler as second cell because the count
	 * is odd, and that row is added as the last one.
	 */
	private void fillMarkerDetail(LinearLayout targetLayout, int[] subIndexArray, String[] phones) {
		int length = subIndexArray.length;

		LinearLayout subItemLayout = new LinearLayout(this);
		subItemLayout.removeAllViews();
		subItemLayout.setOrientation(LinearLayout.VERTICAL);
		subItemLayout.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
		subItemLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// add title
		TextView titleView = sm3MDNew.helper.viewBuilder.createStyledTextView(this,
				((myMarkerOption) selectedMarker.getTag()).getSnippetText(), R.style.MyTextStyleBlack);
		titleView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		subItemLayout.addView(titleView, params);

		// add subcategory names
		for (int a = 0; a < length; a++) {
			TextView nameView = sm3MDNew.helper.viewBuilder.createStyledTextView(this,
					sm3MDNew.helper.getLocalizedName(subcategoryRecords.get(subIndexArray[a]), languageIndex),
					R.style.MyTextStyleBlack);
			nameView.setPadding(paddingPx, 0, paddingPx, 0);
			subItemLayout.addView(nameView, params);
		}

		// add phones, two per row
		int phoneCount = phones.length;
		LinearLayout rowLayout = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
		int[] iconSize = sm3MDNew.helper.getContactIconSize();
		for (int a = 0; a < phoneCount; a++) {
			String[] phone = sm3MDNew.helper.dataQuery.parsePhone(phones[a]);
			LinearLayout itemLayout = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			itemParams.gravity = Gravity.CENTER_VERTICAL;

			// Type codes above 1 have an image icon; the others show their text icon in red.
			if (Integer.parseInt(phone[1]) > 1) {
				View icon = sm3MDNew.helper.viewBuilder.createSizedImage(this,
						sm3MDNew.helper.getIconResource(0, Integer.parseInt(phone[1])), iconSize,
						"android.widget.LinearLayout");
				icon.setPadding(paddingPx, 0, 0, 0);
				itemLayout.addView(icon);
			} else {
				TextView icon = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyleRedNormal);
				icon.setText(sm3MDNew.helper.formatIconText(phone[0], 0, 1, 1.8F));
				icon.setPadding(paddingPx, 0, 0, 0);
				itemLayout.addView(icon, itemParams);
			}

			TextView numberView = sm3MDNew.helper.viewBuilder.createStyledTextView(this,
					sm3MDNew.helper.formatPhone(phone[2], true), R.style.MyTextStyleBlack);
			numberView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			itemLayout.addView(numberView, itemParams);
			itemLayout.setTag(phone);
			itemLayout.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
			itemLayout.setOnClickListener(view -> onPhoneClick(view));

			LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
					(int) getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1.0F);
			// Even indexes are the left cell and get a right margin as gap to the right cell.
			int column = a % 2;
			if (column == 0) {
				cellParams.rightMargin = paddingPx;
			}
			// The first two cells form the first row and get top space.
			if (a == 0 || a < 2) {
				cellParams.topMargin = paddingPx;
			}
			int last = phoneCount - 1;
			if (a < last) {
				cellParams.bottomMargin = paddingPx;
			}

			// Only the row holding the last phone gets bottom padding.
			rowLayout.setPadding(paddingPx, 0, paddingPx, a < last ? 0 : paddingPx);
			rowLayout.addView(itemLayout, cellParams);
			if (column == 0 && phoneCount % 2 != 0 && a >= last) {
				TextView filler = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
				filler.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
				rowLayout.addView(filler, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
			}

			// A single phone gets its filler above and its row is added before the loop stops.
			if (phoneCount < 2) {
				subItemLayout.addView(rowLayout);
				break;
			}

			if (a > 0) {
				if (column > 0) {
					subItemLayout.addView(rowLayout);
					rowLayout = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
				} else if (a == last) {
					subItemLayout.addView(rowLayout);
				}
			}
		}

		targetLayout.addView(subItemLayout);
	}

	/**
	 * Fills the shortcut strip. In the combined layout the search shortcut comes first. Each
	 * shortcut icon keeps its row index as tag and, when tapped, runs LoadDataTask with code 3 and
	 * that index, which buildMessageForMarker turns into the next screen.
	 */
	private void buildShortcuts() {
		int iconSize = (int) (sm3MDNew.helper.isTablet(this)
				? getResources().getDimension(R.dimen.DIR_MainShortcutIconSizeTablet)
				: getResources().getDimension(R.dimen.DIR_MainShortcutIconSizePh));
		shortcutHolder.removeAllViews();
		// Strip height is one icon plus padding.
		shortcutHolder.getLayoutParams().height = paddingPx + iconSize;
		int length = shortcutRows.length;
		int imageSize = iconSize * 70 / 100;

		if (combinedLayout) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.leftMargin = paddingPx;
			shortcutHolder.addView(createSearchShortcut(0, imageSize, iconSize), params);
		}

		for (int a = 0; a < length; a++) {
			View view = createIconLayout(Integer.parseInt(shortcutRows[a][8]), imageSize,
					R.drawable.circle_md_light_yellow, R.id.CustomImageView);
			view.setTag(R.id.id_list_position, Integer.valueOf(a));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag(R.id.id_list_position);
					showWaitDialog();
					new LoadDataTask().execute(new Integer[]{3, position});
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.leftMargin = paddingPx;
			// Every icon has a left margin and only the last a right margin, so the strip ends
			// with padding.
			if (a == length - 1) {
				params.rightMargin = paddingPx;
			}
			shortcutHolder.addView(view, params);
		}
	}

	/**
	 * Same two-per-row phone grid as fillMarkerDetail, for one subcategory; the marker title is
	 * added only when withTitle is set, so only one block under a marker shows it.
	 */
	private void fillSubcategoryDetail(LinearLayout targetLayout, int subNo, String[] phones, boolean withTitle) {
		LinearLayout subItemLayout = new LinearLayout(this);
		subItemLayout.setOrientation(LinearLayout.VERTICAL);
		subItemLayout.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
		subItemLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// add title
		if (withTitle) {
			TextView titleView = sm3MDNew.helper.viewBuilder.createStyledTextView(this,
					((myMarkerOption) selectedMarker.getTag()).getSnippetText(), R.style.MyTextStyleBlack);
			titleView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			subItemLayout.addView(titleView, params);
		}

		// add subcategory name
		TextView nameView = sm3MDNew.helper.viewBuilder.createStyledTextView(this,
				sm3MDNew.helper.getLocalizedName(subcategoryRecords.get(subNo), languageIndex), R.style.MyTextStyleBlack);
		nameView.setPadding(paddingPx, 0, paddingPx, 0);
		subItemLayout.addView(nameView, params);

		// add phones, two per row
		LinearLayout rowLayout = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
		int phoneCount = phones.length;
		int[] iconSize = sm3MDNew.helper.getContactIconSize();
		for (int a = 0; a < phoneCount; a++) {
			String[] phone = sm3MDNew.helper.dataQuery.parsePhone(phones[a]);
			LinearLayout itemLayout = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			itemParams.gravity = Gravity.CENTER_VERTICAL;

			if (Integer.parseInt(phone[1]) > 1) {
				View icon = sm3MDNew.helper.viewBuilder.createSizedImage(this,
						sm3MDNew.helper.getIconResource(0, Integer.parseInt(phone[1])), iconSize,
						"android.widget.LinearLayout");
				icon.setPadding(paddingPx, 0, 0, 0);
				itemLayout.addView(icon);
			} else {
				TextView icon = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyleRedNormal);
				icon.setText(sm3MDNew.helper.formatIconText(phone[0], 0, 1, 1.8F));
				icon.setPadding(paddingPx, 0, 0, 0);
				itemLayout.addView(icon, itemParams);
			}

			TextView numberView = sm3MDNew.helper.viewBuilder.createStyledTextView(this,
					sm3MDNew.helper.formatPhone(phone[2], true), R.style.MyTextStyleBlack);
			numberView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			itemLayout.addView(numberView, itemParams);
			itemLayout.setTag(phone);
			itemLayout.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
			itemLayout.setOnClickListener(view -> onCallClick(view));

			LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
					(int) getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1.0F);
			int column = a % 2;
			if (column == 0) {
				cellParams.rightMargin = paddingPx;
			}
			if (a == 0 || a < 2) {
				cellParams.topMargin = paddingPx;
			}
			int last = phoneCount - 1;
			if (a < last) {
				cellParams.bottomMargin = paddingPx;
			}

			rowLayout.setPadding(paddingPx, 0, paddingPx, a < last ? 0 : paddingPx);
			rowLayout.addView(itemLayout, cellParams);
			if (column == 0 && phoneCount % 2 != 0 && a >= last) {
				TextView filler = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
				filler.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
				rowLayout.addView(filler, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
			}

			if (phoneCount < 2) {
				subItemLayout.addView(rowLayout);
				break;
			}

			if (a > 0) {
				if (column > 0) {
					subItemLayout.addView(rowLayout);
					rowLayout = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
				} else if (a == last) {
					subItemLayout.addView(rowLayout);
				}
			}
		}

		targetLayout.addView(subItemLayout);
	}

	/**
	 * The first call only creates the dialog through the view builder; later calls show it again
	 * if it is hidden.
	 */
	private void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = sm3MDNew.helper.viewBuilder.createWaitDialog(this,
					getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
		} else if (!waitDialog.isShowing()) {
			waitDialog.show();
		}
	}

	private void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	/**
	 * Runs on the LoadDataTask thread. Loads the main categories, one scaled icon each, the mixed
	 * icon and the subcategories, and resets all selection flags to false. Each subcategory row is
	 * copied with its main category position appended: a row of 10 elements becomes 11, element 9
	 * is its line number and element 10 the position.
	 */
	private void loadCategoryData() {
		mainCategories = sm3MDNew.helper.dataQuery.getMainCategories(languageIndex);
		int iconSize = (int) getResources().getDimension(R.dimen.hmIconSize);
		int smallIconSize = (int) getResources().getDimension(R.dimen.Dimen_30);
		int length = mainCategories.length;
		Arrays.fill(mainSelected = new boolean[length], false);
		subSelected = new boolean[length][];
		mainCategoryItems = new String[length][][];
		categoryIcons = new Bitmap[length];

		int iconColor = ContextCompat.getColor(this, R.color.MainMenuDirectory);
		mixedIcon = sm3MDNew.helper.viewBuilder.createPromoIconBitmap(this,
				getResources().getString(R.string.MapMixCategoryIcon), iconSize, iconSize,
				iconColor);

		for (int a = 0; a < length; a++) {
			// Main category numbers passed to the query start at 1, one above the array index.
			mainCategoryItems[a] = sm3MDNew.helper.dataQuery.getSubcategories(a + 1, languageIndex);
			categoryIcons[a] = sm3MDNew.helper.viewBuilder.loadScaledBitmap(getResources(),
					sm3MDNew.helper.getIconResource(5, Integer.parseInt(mainCategories[a][8])),
					smallIconSize, smallIconSize);

			int itemCount = mainCategoryItems[a].length;
			Arrays.fill(subSelected[a] = new boolean[itemCount], false);
			for (int b = 0; b < itemCount; b++) {
				// keep the main category position at the end of each record
				String[] item = mainCategoryItems[a][b];
				int itemLength = item.length;
				String[] record = new String[itemLength + 1];
				System.arraycopy(item, 0, record, 0, itemLength);
				record[itemLength] = "" + a;
				int lineNo = Integer.parseInt(record[itemLength - 1]);
				// When two main categories list the same line number, the first main category
				// keeps the record.
				if (!subcategoryRecords.containsKey(lineNo)) {
					subcategoryRecords.put(lineNo, record);
				}
			}
		}
	}

	/**
	 * The phone button loads the selected marker's details on a worker thread and posts
	 * msgShowDetail. The favourite button picks the id array for the marker's type, keeps the
	 * selected ids, and saves directly when exactly one remains or shows the choice dialog when
	 * several do.
	 */
	private void setupMarkerButtons(View mainView) {
		phoneButton = (TextView) mainView.findViewById(R.id.ShowNearestLocationHMMapViewLblPhone);
		phoneButton.setVisibility(View.GONE);
		phoneButton.setTypeface(typeface);
		phoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showWaitDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						((myMarkerOption) selectedMarker.getTag()).loadDetails();
						messageHandler.sendEmptyMessage(msgShowDetail);
					}
				}).start();
			}
		});

		favouriteButton = (TextView) mainView.findViewById(R.id.ShowNearestLocationHMMapViewLblFavourite);
		favouriteButton.setVisibility(View.GONE);
		favouriteButton.setTypeface(typeface);
		favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
		favouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myMarkerOption option = (myMarkerOption) selectedMarker.getTag();
				// Marks the favourite flow so a row tapped in the choice dialog saves a favourite
				// instead of opening details.
				favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.TRUE);
				// Secondary sub markers use nearestSecondaryIds, other secondary markers
				// nearestPrimaryIds, other sub markers secondaryIds and the rest primaryIds, all
				// at the marker's index.
				int[] ids = option.isSecondaryType()
						? option.isSubType() ? nearestSecondaryIds[option.getIndex()] : nearestPrimaryIds[option.getIndex()]
						: option.isSubType() ? secondaryIds[option.getIndex()] : primaryIds[option.getIndex()];
				int[] selected = filterSelected(ids);
				if (selected != null && selected.length > 1) {
					showSubcategoryDialog(selected);
				} else if (selected != null && selected.length > 0) {
					addFavourite(selected[0]);
				}
			}
		});
	}

	/**
	 * Looks up subcategory ids for every result row from element 12, so index a of each id array
	 * belongs to the marker with index a in the same group. Without nearestData the two group
	 * arrays become null.
	 */
	private void loadSubIds() {
		int primaryCount = nearestPrimary != null ? nearestPrimary.length : 0;
		primaryIds = new int[primaryCount][];
		for (int a = 0; a < primaryCount; a++) {
			String[] item = nearestPrimary[a];
			if (item != null) {
				primaryIds[a] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(item[12]));
			}
		}

		int secondaryCount = nearestSecondary != null ? nearestSecondary.length : 0;
		secondaryIds = new int[secondaryCount][];
		for (int a = 0; a < secondaryCount; a++) {
			String[] item = nearestSecondary[a];
			if (item != null) {
				secondaryIds[a] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(item[12]));
			}
		}

		if (nearestData == null) {
			nearestPrimaryIds = null;
			nearestSecondaryIds = null;
			return;
		}

		String[][][] primarySub = nearestData[0];
		// A group's size is the length of its item rows.
		int primarySubCount = primarySub != null ? primarySub[1].length : 0;
		nearestPrimaryIds = new int[primarySubCount][];
		for (int a = 0; a < primarySubCount; a++) {
			String[] item = nearestData[0][1][a];
			if (item != null) {
				nearestPrimaryIds[a] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(item[12]));
			}
		}

		String[][][] secondarySub = nearestData[1];
		int secondarySubCount = secondarySub != null ? secondarySub[1].length : 0;
		nearestSecondaryIds = new int[secondarySubCount][];
		for (int a = 0; a < secondarySubCount; a++) {
			String[] item = nearestData[1][1][a];
			if (item != null) {
				nearestSecondaryIds[a] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(item[12]));
			}
		}
	}

	/**
	 * Sets the map type and layers, hides the built-in location button and centers the camera on
	 * the best known point: the last network fix, then deviceLocation, then defaultLocation; with
	 * none of them the camera does not move. It then installs the camera, marker, info window,
	 * load and click listeners.
	 */
	private void configureMap() {
		// normal map
		map.setMapType(1);
		map.setBuildingsEnabled(true);
		map.setTrafficEnabled(true);
		map.setIndoorEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(false);

		Location lastKnownLocation;
		if (hasLocationPermission()) {
			map.setMyLocationEnabled(true);
			try {
				lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
				lastKnownLocation = null;
			}
		} else {
			lastKnownLocation = null;
		}

		LatLng center;
		if (lastKnownLocation != null) {
			center = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
		} else {
			center = deviceLocation;
			if (center == null) {
				center = defaultLocation;
			}
		}

		if (center != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
		map.setOnCameraIdleListener(new HuaweiMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				CameraPosition cameraPosition = map.getCameraPosition();
				zoomLevel = cameraPosition.zoom;
				// Zooms below minZoom are raised, so a camera that stopped at zoom 12 keeps 15 for
				// later moves.
				if (zoomLevel < minZoom) {
					zoomLevel = minZoom;
				}
				// Every camera stop moves the search center, so a search uses the point the map
				// was last left at.
				searchCenter = cameraPosition.target;
			}
		});

		map.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Non-clusterable markers are consumed without further action.
				if (!marker.isClusterable()) {
					return true;
				}

				// Hides any open window, selects the marker and loads its details off the main
				// thread; the handler then sets title and snippet and shows the window.
				marker.hideInfoWindow();
				selectedMarker = marker;
				showMarkerControls();
				showWaitDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A marker cleared meanwhile sends -1, which only closes the wait dialog.
						if (selectedMarker == null) {
							messageHandler.sendEmptyMessage(-1);
							return;
						}

						myMarkerOption option = (myMarkerOption) selectedMarker.getTag();
						option.loadDetails();
						Message message = new Message();
						message.what = msgMarkerInfo;
						String[] data = option.getData();
						LatLng position = option.getPosition();
						// Secondary markers carry their address in element 13; others look it up
						// by element 8 in the current language.
						String address = option.isSecondaryType() ? data[13]
								: sm3MDNew.helper.dataQuery.getAddress(Integer.parseInt(data[8]), languageIndex);
						Bundle bundle = new Bundle();
						bundle.putString(getResources().getString(R.string.IntentExtra_Address), address);
						bundle.putDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude), position.latitude);
						bundle.putDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude), position.longitude);
						message.setData(bundle);
						messageHandler.sendMessage(message);
					}
				}).start();
				return true;
			}
		});

		map.setInfoWindowAdapter(new MarkerInfoAdapter(this));
		map.setOnInfoWindowClickListener(new HuaweiMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				onInfoWindowClicked((myMarkerOption) marker.getTag());
			}
		});

		map.setOnMapLoadedCallback(new HuaweiMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Without the my-location layer, which needs location permission, the centers are
				// left alone.
				if (!map.isMyLocationEnabled()) {
					return;
				}

				followLocation = true;
				// Uses the camera target, or deviceLocation when there is no target, as both the
				// home point and the search center.
				LatLng target = map.getCameraPosition().target;
				if (target == null) {
					if (deviceLocation != null) {
						lastLocation = searchCenter = deviceLocation;
					}
					return;
				}
				lastLocation = searchCenter = target;
			}
		});

		// A tap on empty map deselects: the marker buttons and the map type row are hidden and
		// their flags reset.
		map.setOnMapClickListener(new HuaweiMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				favouriteShown = false;
				favouriteActive = false;
				phoneButton.setVisibility(View.GONE);
				favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
				favouriteButton.setVisibility(View.GONE);
				optionButton.setTag(statusNone);
				mapTypesLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Adds markers for the four result groups, giving each its type and its index within the group
	 * so the id arrays can be found later. Rows whose item or location is null are skipped.
	 * Nothing is added when totalResults is below 1.
	 */
	private void addMarkers() {
		if (totalResults < 1) {
			return;
		}

		if (maximizeButton.getVisibility() != View.VISIBLE) {
			maximizeButton.setVisibility(View.VISIBLE);
		}

		int primaryCount = nearestPrimary != null ? nearestPrimary.length : 0;
		for (int a = 0; a < primaryCount; a++) {
			String[] location = primaryDetails[a];
			String[] item = nearestPrimary[a];
			if (location != null && item != null) {
				myMarkerOption option = (myMarkerOption) createMarkerOption(item, null, location);
				option.setType(typeMainOne);
				option.setIndex(a);
				option.icon(getMarkerIcon(option));
				map.addMarker(option).setTag(option);
			}
		}

		int secondaryCount = nearestSecondary != null ? nearestSecondary.length : 0;
		for (int a = 0; a < secondaryCount; a++) {
			String[] location = secondaryDetails[a];
			String[] item = nearestSecondary[a];
			if (location != null && item != null) {
				myMarkerOption option = (myMarkerOption) createMarkerOption(item, null, location);
				option.setType(typeSubOne);
				option.setIndex(a);
				option.icon(getMarkerIcon(option));
				map.addMarker(option).setTag(option);
			}
		}

		if (nearestData == null) {
			return;
		}

		String[][][] primarySub = nearestData[0];
		int primarySubCount = primarySub != null ? primarySub[1].length : 0;
		for (int a = 0; a < primarySubCount; a++) {
			// Group entries 0, 1 and 2 at the same index are the secondary row, item row and
			// location of one marker.
			String[][][] group = nearestData[0];
			String[] location = group[2][a];
			String[] item = group[1][a];
			String[] secondaryItem = group[0][a];
			if (location != null && item != null && secondaryItem != null) {
				myMarkerOption option = (myMarkerOption) createMarkerOption(item, secondaryItem, location);
				option.setType(typeSubGroup);
				option.setIndex(a);
				option.icon(getMarkerIcon(option));
				map.addMarker(option).setTag(option);
			}
		}

		String[][][] secondarySub = nearestData[1];
		int secondarySubCount = secondarySub != null ? secondarySub[1].length : 0;
		for (int a = 0; a < secondarySubCount; a++) {
			String[][][] group = nearestData[1];
			String[] location = group[2][a];
			String[] item = group[1][a];
			String[] secondaryItem = group[0][a];
			if (location != null && item != null && secondaryItem != null) {
				myMarkerOption option = (myMarkerOption) createMarkerOption(item, secondaryItem, location);
				option.setType(typeSubTwo);
				option.setIndex(a);
				option.icon(getMarkerIcon(option));
				map.addMarker(option).setTag(option);
			}
		}
	}

	/**
	 * Fills the detail view for a marker: merged phones first, then one block per remaining
	 * subcategory with a spacer between blocks. The marker title appears once, in the merged block
	 * if there is one, otherwise in the first subcategory block.
	 */
	private void applyDetailsOf(View view, myMarkerOption option) {
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.BusinessDetailItemLlRaw);
		layout.removeAllViews();
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0);
		layout.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The content scrolls so long phone lists still fit the dialog.
		ScrollView scrollView = new ScrollView(this);
		scrollView.setVerticalFadingEdgeEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setLayoutParams(params);

		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.removeAllViews();
		contentLayout.setLayoutParams(params);
		scrollView.addView(contentLayout);
		layout.addView(scrollView);

		Vector<Integer> subIds = option.getSubIds();
		Vector<String[]> subPhones = option.getSubPhones();
		Object[] details = option.getDetails();
		if (details != null) {
			fillMarkerDetail(contentLayout, (int[]) details[0], (String[]) details[1]);
		}

		if (subIds != null && subIds.size() > 0) {
			int size = subIds.size();
			for (int a = 0; a < size; a++) {
				fillSubcategoryDetail(contentLayout, subIds.get(a).intValue(), subPhones.get(a), details == null && a == 0);
				if (a < size - 1) {
					contentLayout.addView(sm3MDNew.helper.createSpacer(this, -1, paddingPx, -1));
				}
			}
		}
	}

	/**
	 * Works before the map is ready, skipping only the clear; the maximize button is hidden either
	 * way.
	 */
	private void clearMap() {
		if (map != null) {
			map.clear();
		}
		maximizeButton.setVisibility(View.GONE);
	}

	/**
	 * Marker options that carry one result's rows and load its subcategory phones lazily. type and
	 * index locate its id array: typeMainOne reads primaryIds, typeSubOne secondaryIds,
	 * typeSubGroup nearestPrimaryIds and typeSubTwo nearestSecondaryIds.
	 */
	private class myMarkerOption extends MarkerOptions {
		/**
		 * Phone lists aligned with subIds, one per subcategory that was not merged.
		 */
		private Vector<String[]> subPhones;
		/**
		 * Null, or a pair holding merged subcategory ids at 0 and their phones at 1.
		 */
		private Object[] details;
		private int type;
		private int index;
		private Vector<Integer> subIds;
		/**
		 * Item row of the result; element 8 and element 12 are parsed as line numbers.
		 */
		private String[] data;
		/**
		 * Matching secondary row for markers from nearestData, null for the other groups.
		 */
		private String[] secondaryData;

		public myMarkerOption(String[] data, String[] secondaryData) {
			this.data = data;
			this.secondaryData = secondaryData;
		}

		/**
		 * Null when no per-subcategory lists exist.
		 */
		private int[] getSubIdArray() {
			int size = subIds != null ? subIds.size() : 0;
			if (size < 1) {
				return null;
			}

			int[] ids = new int[size];
			for (int a = 0; a < size; a++) {
				ids[a] = subIds.get(a).intValue();
			}
			return ids;
		}

		private String[] getDetailPhones() {
			if (details == null) {
				return null;
			}
			return (String[]) details[1];
		}

		private int[] getDetailIds() {
			if (details == null) {
				return null;
			}
			return (int[]) details[0];
		}

		/**
		 * True for markers from the two nearestData groups.
		 */
		private boolean isSecondaryType() {
			return type == typeSubTwo || type == typeSubGroup;
		}

		/**
		 * True for markers from the second group of each query.
		 */
		private boolean isSubType() {
			return type == typeSubOne || type == typeSubTwo;
		}

		// groups neighbouring subcategories whose phone lists have the same length
		private void mergePhoneGroups() {
			// Each list is compared with the next one, the last with the first; matching pairs are
			// sorted in place and their phones joined without duplicates into details. With
			// lengths [2, 2, 3], lists 0 and 1 merge and list 2 stays. Merged ids are then removed
			// from subIds and subPhones.
			Vector<Integer> mergedIds = new Vector<>();
			Vector<Integer> removedIds = new Vector<>();
			Vector<String> mergedPhones = new Vector<>();
			int size = subPhones.size();
			for (int a = 0; a < size; a++) {
				String[] phones;
				String[] nextPhones;
				int id;
				int nextId;
				if (a < size - 1) {
					phones = subPhones.get(a);
					nextPhones = subPhones.get(a + 1);
					id = subIds.get(a).intValue();
					nextId = subIds.get(a + 1).intValue();
				} else {
					phones = subPhones.get(a);
					nextPhones = subPhones.get(0);
					id = subIds.get(a).intValue();
					nextId = subIds.get(0).intValue();
				}

				if (phones.length == nextPhones.length) {
					Arrays.sort(phones);
					Arrays.sort(nextPhones);
					if (!mergedIds.contains(id)) {
						mergedIds.add(id);
					}
					if (!mergedIds.contains(nextId)) {
						mergedIds.add(nextId);
					}
					if (!removedIds.contains(id)) {
						removedIds.add(id);
					}
					if (!removedIds.contains(nextId)) {
						removedIds.add(nextId);
					}
					for (String phone : phones) {
						if (!mergedPhones.contains(phone)) {
							mergedPhones.add(phone);
						}
					}
					for (String phone : nextPhones) {
						if (!mergedPhones.contains(phone)) {
							mergedPhones.add(phone);
						}
					}
				}

				// With two lists the wrap-around would compare the same pair again, so one pass is
				// enough.
				if (size == 2) {
					break;
				}
			}

			if (removedIds.size() > 0) {
				for (int id : removedIds) {
					int position = subIds.indexOf(Integer.valueOf(id));
					if (position < 0) {
						continue;
					}
					subIds.remove(position);
					subPhones.remove(position);
				}
			}

			if (mergedPhones.size() > 0) {
				details = new Object[2];
				int count = mergedIds.size();
				int[] ids = new int[count];
				for (int a = 0; a < count; a++) {
					ids[a] = mergedIds.get(a);
				}
				details[0] = ids;
				String[] phones = new String[mergedPhones.size()];
				mergedPhones.copyInto(phones);
				details[1] = phones;
			}
		}

		/**
		 * Runs once per marker; later calls find filled fields and return. Missing id arrays are
		 * filled from element 12 of the row, and several ids are narrowed to selected ones.
		 * Sub-type markers store one randomly chosen subcategory's phones with all ids in details;
		 * other markers load phones per selected subcategory and merge equal-length lists when at
		 * least two exist. A single id stores its phones in details.
		 */
		private void loadDetails() {
			if (subIds == null && subPhones == null && details == null) {
				boolean isSub = isSubType();
				boolean isSecondary = isSecondaryType();
				int lineNo = Integer.parseInt(data[8]);
				int[] ids;
				if (isSecondary) {
					if (isSub) {
						if (nearestSecondaryIds[getIndex()] == null) {
							nearestSecondaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
									Integer.parseInt(nearestData[1][1][getIndex()][12]));
						}
						ids = nearestSecondaryIds[getIndex()];
					} else {
						if (nearestPrimaryIds[getIndex()] == null) {
							nearestPrimaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
									Integer.parseInt(nearestData[0][1][getIndex()][12]));
						}
						ids = nearestPrimaryIds[getIndex()];
					}
				} else if (isSub) {
					if (secondaryIds[getIndex()] == null) {
						secondaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
								Integer.parseInt(nearestSecondary[getIndex()][12]));
					}
					ids = secondaryIds[getIndex()];
				} else {
					if (primaryIds[getIndex()] == null) {
						primaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
								Integer.parseInt(nearestPrimary[getIndex()][12]));
					}
					ids = primaryIds[getIndex()];
				}

				int length = ids.length;
				if (length > 1) {
					ids = filterIds(ids);
					length = ids.length;
				}

				if (length > 1) {
					if (isSub) {
						int random = sm3MDNew.helper.randomIndex(length);
						details = new Object[2];
						details[0] = ids;
						details[1] = isSecondary
								? sm3MDNew.helper.dataQuery.loadRow(lineNo, ids[random], Boolean.valueOf(isSub))
								: sm3MDNew.helper.dataQuery.loadRow(lineNo, ids[random], Boolean.valueOf(isSub));
					} else {
						// Iterating selectedSubIds keeps the blocks in selection order rather than
						// the marker's own id order.
						List<Integer> list = toIntegerList(ids);
						subPhones = new Vector<>();
						subIds = new Vector<>();
						for (Iterator<Integer> iterator = selectedSubIds.iterator(); iterator.hasNext();) {
							int id = iterator.next();
							if (!list.contains(id)) {
								continue;
							}
							subIds.add(id);
							subPhones.add(isSecondary
									? sm3MDNew.helper.dataQuery.loadRow(lineNo, id, Boolean.valueOf(isSub))
									: sm3MDNew.helper.dataQuery.loadRow(lineNo, id, Boolean.valueOf(isSub)));
						}

						// Fewer than two lists leave nothing to merge, so they are shown one block
						// each.
						if (subPhones.size() < 2) {
							return;
						}
						mergePhoneGroups();
					}
				} else {
					details = new Object[2];
					details[0] = ids;
					details[1] = isSecondary
							? sm3MDNew.helper.dataQuery.loadRow(lineNo, ids[0], Boolean.valueOf(isSub))
							: sm3MDNew.helper.dataQuery.loadRow(lineNo, ids[0], Boolean.valueOf(isSub));
				}
			}
		}

		/**
		 * Keeps ids that are known subcategories and currently selected, in input order; none
		 * gives null.
		 */
		private int[] filterIds(int[] ids) {
			int length = ids.length;
			Vector<Integer> found = new Vector<>();
			for (int a = 0; a < length; a++) {
				if (subcategoryRecords.containsKey(ids[a]) && selectedSubIds.contains(ids[a])) {
					found.add(ids[a]);
				}
			}

			int size = found.size();
			int[] result;
			if (size > 0) {
				result = new int[size];
				for (int a = 0; a < size; a++) {
					result[a] = found.get(a);
				}
			} else {
				result = null;
			}
			return result;
		}

		/**
		 * Collects the selected main categories of the marker's subcategories: several give the
		 * mixed icon, one gives that category's icon, none gives the icon at selectedTab.
		 */
		private Bitmap getIconBitmap() {
			int[] ids;
			if (isSecondaryType()) {
				if (isSubType()) {
					if (nearestSecondaryIds[getIndex()] == null) {
						nearestSecondaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
								Integer.parseInt(nearestData[1][1][getIndex()][12]));
					}
					ids = nearestSecondaryIds[getIndex()];
				} else {
					if (nearestPrimaryIds[getIndex()] == null) {
						nearestPrimaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
								Integer.parseInt(nearestData[0][1][getIndex()][12]));
					}
					ids = nearestPrimaryIds[getIndex()];
				}
			} else if (isSubType()) {
				if (secondaryIds[getIndex()] == null) {
					secondaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
							Integer.parseInt(nearestSecondary[getIndex()][12]));
				}
				ids = secondaryIds[getIndex()];
			} else {
				if (primaryIds[getIndex()] == null) {
					primaryIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(
							Integer.parseInt(nearestPrimary[getIndex()][12]));
				}
				ids = primaryIds[getIndex()];
			}

			if (ids == null) {
				return null;
			}

			// collect the selected main categories of this marker
			Vector<Integer> mainNos = new Vector<>();
			int length = ids.length;
			for (int a = 0; a < length; a++) {
				int id = ids[a];
				if (subcategoryRecords.containsKey(id)) {
					String[] record = subcategoryRecords.get(id);
					int mainNo = Integer.parseInt(record[record.length - 1]);
					if (mainSelected[mainNo] && !mainNos.contains(mainNo)) {
						mainNos.add(mainNo);
					}
				}
			}

			if (mainNos.size() > 1) {
				return mixedIcon;
			}
			return categoryIcons[mainNos.isEmpty() ? selectedTab : mainNos.get(0).intValue()];
		}

		/**
		 * Sub-type markers return 0 so getMarkerIcon uses the category bitmap; others use the logo
		 * for element 8 of the secondary row or the item row.
		 */
		private int getIconResource() {
			if (isSubType()) {
				return 0;
			}
			int lineNo = Integer.parseInt(isSecondaryType() ? secondaryData[8] : data[8]);
			return sm3MDNew.helper.getIconResource(2, lineNo);
		}

		/**
		 * With playDir set, the item's element 8 is added on a second line.
		 */
		private String getSnippetText() {
			if (sm3MDNew.playDir) {
				return sm3MDNew.helper.dataQuery.getDisplayName(secondaryData, data, 1, languageIndex) + "\n" + data[8];
			}
			return sm3MDNew.helper.dataQuery.getDisplayName(secondaryData, data, 1, languageIndex);
		}

		private String[][] getSubPhoneArray() {
			int size = subPhones != null ? subPhones.size() : 0;
			if (size < 1) {
				return null;
			}

			String[][] phones = new String[size][];
			for (int a = 0; a < size; a++) {
				phones[a] = subPhones.get(a);
			}
			return phones;
		}

		/**
		 * Loads details first, then lists the merged subcategory names followed by their phones on
		 * one line, then each remaining subcategory with its phones.
		 */
		private String buildTitle() {
			loadDetails();
			StringBuffer buffer = new StringBuffer();
			if (details != null) {
				int[] ids = (int[]) details[0];
				String[] phones = (String[]) details[1];
				for (int id : ids) {
					buffer.append(sm3MDNew.helper.getLocalizedName(subcategoryRecords.get(Integer.valueOf(id)),
							languageIndex) + "\n");
				}
				buffer.append(joinPhones(phones) + "\n");
			}

			if (subPhones != null) {
				int size = subPhones.size();
				if (size > 0) {
					for (int a = 0; a < size; a++) {
						buffer.append(sm3MDNew.helper.getLocalizedName(subcategoryRecords.get(subIds.get(a)),
								languageIndex) + "\n");
						buffer.append(joinPhones(subPhones.get(a)));
						buffer.append(a < size - 1 ? "\n" : "");
					}
				}
			}
			return buffer.toString().trim();
		}

		/**
		 * Formats each phone and joins them with commas, for example three entries give "a, b, c".
		 */
		private String joinPhones(String[] phones) {
			int length = phones.length;
			StringBuffer buffer = new StringBuffer();
			for (int a = 0; a < length; a++) {
				String[] phone = sm3MDNew.helper.dataQuery.parsePhone(phones[a]);
				buffer.append(sm3MDNew.helper.formatPhone(phone[2], true));
				buffer.append(a < length - 1 ? ", " : "");
			}
			return buffer.toString().trim();
		}

		public Object[] getDetails() {
			return details;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public String getSnippet() {
			return null;
		}

		@Override
		public String getTitle() {
			return null;
		}

		public String[] getData() {
			return data;
		}

		public int getIndex() {
			return index;
		}

		public int getType() {
			return type;
		}

		public String[] getSecondaryData() {
			return secondaryData;
		}

		public Vector<String[]> getSubPhones() {
			return subPhones;
		}

		public Vector<Integer> getSubIds() {
			return subIds;
		}
	}

	/**
	 * Handles results posted by worker threads: every message first closes the wait dialog, and
	 * messages after the activity is destroyed are dropped. The codes run 12 to 18 in declaration
	 * order, from msgMapReady to msgOpenBusiness; -1 and any other code only close the dialog.
	 */
	private class MapMessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			if (isDestroyed()) {
				return;
			}

			dismissWaitDialog();
			switch (message.what) {
			case msgMapReady:
				// Lowers the panel to the peek height so the drawn results are visible.
				slidingPanel.setPanelHeight(peekHeight);
				drawSearchCircle(searchCenter);
				break;

			case msgShowDetail:
				showMarkerDetail();
				// The detail dialog is created on first use and shown again later.
				if (progressDialog == null) {
					showProgressDialog();
					break;
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				break;

			// Without a search center only the sponsor strip is refreshed.
			case msgNoLocation:
				updateSponsorBanner();
				break;

			case msgNoData: {
				clearMap();
				updateSponsorBanner();
				String text = getResources().getStringArray(R.array.NoDataAvailable)[languageIndex];
				sm3MDNew.helper.viewBuilder.showToast(MainCategoryNearestHM.this, text, 0, false,
						R.drawable.transparent_rounded_rectangle_with_border, null, -1);
				break;
			}

			case msgMarkerInfo: {
				Bundle data = message.getData();
				String address = data.getString(getResources().getString(R.string.IntentExtra_Address));
				double latitude = data.getDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude));
				double longitude = data.getDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude));
				myMarkerOption option = (myMarkerOption) selectedMarker.getTag();
				// Title and snippet are set before the window is shown so the info adapter can
				// read them.
				selectedMarker.setTitle(option.buildTitle());
				selectedMarker.setSnippet(new StringBuilder().append(option.getSnippetText())
						.append(sm3MDNew.playDir ? "\n" + latitude + ", " + longitude : "")
						.append(address != null ? "\n" + address : "").toString());
				selectedMarker.showInfoWindow();

				// move the camera a little up so the info window is visible
				Projection projection = map.getProjection();
				Point point = projection.toScreenLocation(selectedMarker.getPosition());
				// Moves the camera target above the marker by zoom times 35 px; at zoom 15 that is
				// 525 px, so the info window above the marker fits on screen.
				point.y = (int) (point.y - zoomLevel * 35.0F);
				LatLng target = projection.fromScreenLocation(point);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
				break;
			}

			case msgLocate:
				// With no remembered point and follow mode off, the last network fix is tried
				// before giving up.
				if (lastLocation == null && !followLocation && hasLocationPermission()) {
					try {
						Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (lastKnownLocation != null) {
							lastLocation = new LatLng(lastKnownLocation.getLatitude(),
									lastKnownLocation.getLongitude());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (lastLocation == null) {
					break;
				}
				searchCenter = lastLocation;
				loadNearestData(true);
				break;

			case msgOpenBusiness:
				try {
					// A failed clone is printed and no screen opens.
					openBusinessActivity(businessInfo.clone(), (String[]) message.obj);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Background loader keyed by its first parameter: 1 loads categories, shortcuts and, in the
	 * combined layout, sponsor and category data; 2 syncs online data; 3 decides where a shortcut
	 * leads. The message's what is that code, and for code 3 the destination choice goes into
	 * arg2.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Void, Message> {

		@Override
		protected void onPostExecute(Message message) {
			super.onPostExecute(message);
			
			// Results that arrive after the screen is destroyed are dropped.
			if (isDestroyed()) {
				return;
			}

            // dismiss dialog
			dismissWaitDialog();
							
			if (message.what == 1) {				
				setupListAdapter();
                // The control bar needs the main categories loaded by code 1, so it is built here
                // rather than during setup.
                if (combinedLayout) {
                    // build shortcuts
                    buildCategoryShortcuts();

                    // build controlbar view
                    setupControlBar();
                }
			} else if (message.what == 3) {
				Intent intent = null;
				// arg2 holds the what value from buildMessageForMarker: 0 business list, 1 splash
				// screen, 2 business screen.
				int index = message.arg2;
				switch (index) {
				// A first flag value of 1 opens the list with its detail shown.
				case 0:
					String[][] data = (String[][])
					message.obj;
					
					// open business list activity
					openBusinessList(
							data[1]
							, message.arg1
							,true
							,Integer.parseInt(data[0][0]) == 1);					
					break;
					
				case 1:					
					intent = new Intent(
			    			MainCategoryNearestHM.this
			    			, CategorySplashScreen.class);										
					break;
					
				case 2:
					intent = new Intent(
			    			MainCategoryNearestHM.this
			    			, Business.class);					
					break;
				}				
							
				if (intent != null) {
					// add business info
					intent.putExtra(getResources().getString(R.string.
							IntentExtra_BusinessIntentInfo)
							,businessInfo);			
					
					startActivity(intent);
				}
			}			
		}

		@Override
		protected Message doInBackground(Integer... params) {
			
			// prepare result message
			Message message = new Message();
			message.what = params[0];
			
			switch (params[0]) {
			case 1:	
				// load business info				
				int businessIndexNo = Integer.parseInt(
						businessData[businessData.length - 1]);
				
				// Every field this case assigns is read on the main thread only from onPostExecute
				// onward.
				mainCategoryRows = sm3MDNew.helper.dataQuery.getCityCategories(businessIndexNo);
				
				int[] headerResourceIndexNo = sm3MDNew.helper.dataQuery.getSponsorPair(businessIndexNo);
				if (headerResourceIndexNo != null) {
                    headerInfo = sm3MDNew.helper.dataQuery.getSponsorRow(headerResourceIndexNo[0]);
                    businessInfo.setIcons(headerInfo);
                    businessInfo.setCount(headerResourceIndexNo[1]);
				}				
			
				shortcutRows = sm3MDNew.helper.dataQuery.getShortcuts(businessIndexNo);

                if (combinedLayout) {
                    // load subcategory data
                    loadSubcategoryData(businessIndexNo);

                    // load category data
                    loadCategoryData();
                }
				break;

            case 2:
                sm3MDNew.helper.feedUpdater.syncBusinessOnline(
                        MainCategoryNearestHM.this);
                sm3MDNew.helper.feedUpdater.syncBusinessOnlineImages(
                        MainCategoryNearestHM.this);
                break;

			case 3:
				int position = params[1];				
				
				Message result = buildMessageForMarker(position);
				// Copies the choice into the task's message so the task code stays in what.
				message.arg1 = result.arg1;
				message.arg2 = result.what;
				message.obj = result.obj;
			
				break;
			}
			
			return message;
		}
	
	}
		
	/**
	 * One adapter class for two lists: the category rows of the screen and the subcategory rows of
	 * the choice dialog, chosen by the constructor used.
	 */
	private class CategoryListAdapter extends BaseAdapter {
		
		private int mode;
		private int MODE_MAIN = 1,MODE_SUB = MODE_MAIN + 1;		
		private String[][] subItems;
		
		public CategoryListAdapter() {
			super();
			mode = MODE_MAIN;
		}
		
		public CategoryListAdapter(String[][] data) {
			super();
			this.subItems = data;
			mode = MODE_SUB;
		}

		/**
		 * Counts 0 while the rows are not loaded yet.
		 */
		@Override
		public int getCount() {			
			return mode == MODE_MAIN ? (
					mainCategoryRows != null ? mainCategoryRows.length : 0)
					: (subItems != null ? subItems.length : 0);
		}

		@Override
		public Object getItem(int position) {			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mode == MODE_MAIN ? buildMainRow(position, convertView,parent)
					: buildSubRow(position,convertView);
		}
		
		/**
		 * Reuses convertView, styling the labels only when a new row is inflated.
		 */
		private View buildMainRow(int position, View convertView, ViewGroup parent) {			
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.row2, null);
				view.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
				
				TextView lbl1 = (TextView) view.findViewById(R.id.r2_lbl1);
				TextView lbl2 = (TextView) view.findViewById(R.id.r2_lbl2);
				
				lbl1.setTextAppearance(
						MainCategoryNearestHM.this, R.style.MyTextStyleBlack);
				lbl2.setTextAppearance(
						MainCategoryNearestHM.this, R.style.MyTextStyleBlack);
				lbl1.setTypeface(typeface);
				lbl2.setTypeface(typeface);
			}
			
			// Language 0 shows elements 0 and 1; other languages show the localized name above
			// element 0.
			if (languageIndex == 0) {
				((TextView) view.findViewById(R.id.r2_lbl1))
				.setText(TextFormatter.format(mainCategoryRows[position][0]));
                ((TextView) view.findViewById(R.id.r2_lbl2))
                        .setText(TextFormatter.format(mainCategoryRows[position][1]));
			} else {
                ((TextView) view.findViewById(R.id.r2_lbl1))
                        .setText(TextFormatter.format(sm3MDNew.helper.getLocalizedName(
                                mainCategoryRows[position], languageIndex)));
                ((TextView) view.findViewById(R.id.r2_lbl2))
                        .setText(TextFormatter.format(mainCategoryRows[position][0]));
			}	
			
			// Rows alternate between the two list colours.
			if (position % 2 == 0) {
				view.setBackgroundColor(colors[0]);
			} else {
				view.setBackgroundColor(colors[1]);
			}
			
			return view;
		}
		
		private View buildSubRow(int position, View convertView) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.row1, null);
				TextView lbl = (TextView) view.findViewById(R.id.r1_Lbl);
				lbl.setTextAppearance(
						MainCategoryNearestHM.this, R.style.MyTextStyleBlack);
				lbl.setTypeface(typeface);
				
				((LinearLayout) view.findViewById(R.id.r1LlMain)).measure(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			TextView textView = (TextView) view.findViewById(R.id.r1_Lbl);
			textView.setText(
                    TextFormatter.format(sm3MDNew.helper.getLocalizedName(subItems[position],
                            languageIndex)));

			// The row position is stored on the label so the click can map it back to the dialog's
			// line numbers.
			textView.setTag(position);
			textView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
                    onSubRowClicked((Integer) view.getTag());
				}
			});
			
			if (position % 2 == 0) {
				view.setBackgroundColor(colors[0]);
			} else {
				view.setBackgroundColor(colors[1]);
			}
			
			return view;
		}

        /**
         * Uses the selected marker and the line numbers stored on the dialog list. In the
         * favourite flow the chosen subcategory is saved; otherwise the map detail screen opens
         * for that one subcategory, with its phones loaded from element 8 of the marker row.
         */
        private void onSubRowClicked(int position) {
            myMarkerOption option = (myMarkerOption)selectedMarker.getTag();
            int[] lineNos = (int[]) subcategoryList.getTag(
                    R.id.id_AroundMe_subcategory_lineNos);
            boolean onFavourite =
                    (Boolean) favouriteButton.getTag(
                            R.id.id_AroundMe_onFavouriteClick);
            boolean isSub = option.isSecondaryType();
            if (onFavourite) {
                addFavourite(lineNos[position]);
            } else {
                String[] data =  option.getData();

                Intent intent = new Intent(
                        MainCategoryNearestHM.this
                        , BusinessDetailShowForMap.class);
                intent.putExtra(getResources().getString(
                        R.string.IntentExtra_DetailShow), data);
                intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem)
                        , option.getSecondaryData());
                intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType)
                        , new int[]{lineNos[position]});
                intent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude)
                        , (String[])null);
                intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem)
                        ,(int[])null);
                intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo)
                        , isSub);

                int stringDetailIndex = 0;
                String[] stringData = null;
                if (isSub) {
                    stringDetailIndex = Integer.parseInt(data[8]);
                } else
                    stringDetailIndex = Integer.parseInt(data[8]);

                if (isSub) {
                    stringData = sm3MDNew.helper.dataQuery.loadRow(
                            stringDetailIndex,
                            lineNos[position], Boolean.FALSE);
                } else
                    stringData = sm3MDNew.helper.dataQuery.loadRow(
                            stringDetailIndex,
                            lineNos[position], Boolean.FALSE);

                intent.putExtra(getResources().getString(R.string.IntentExtra_ArrCount)
                        , 1);
                intent.putExtra(getResources().getString(R.string.IntentExtra_ItemPrefix) + 0
                        , stringData);

                startActivity(intent);
            }
        }
	}

	/**
	 * Returning null from getInfoWindow keeps the map's default window frame and puts
	 * getInfoContents inside it, with the snippet above the title.
	 */
	private class MarkerInfoAdapter implements HuaweiMap.InfoWindowAdapter {

		public MarkerInfoAdapter(Context context) {
		}

		@Override
		public View getInfoContents(Marker marker) {
			View view = getLayoutInflater().inflate(R.layout.row1, null);
			TextView label = (TextView) view.findViewById(R.id.r1_Lbl);
			label.setSingleLine(false);
			label.setText(TextFormatter.format(marker.getSnippet()) + "\n" + marker.getTitle());
			label.setTextAppearance(MainCategoryNearestHM.this, R.style.MyTextStyleBlack);
			label.setTypeface(typeface);
			label.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

    /**
     * One page per main category. Each page fragment gets the subcategory rows under numbered
     * keys, the current flags, its position and the language, and reports checkbox changes back
     * through onSubCheckChanged.
     */
    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mainCategories.length;
        }

        @Override
        public Fragment getItem(int position) {
            SubCategoryFragment fragment = new SubCategoryFragment();
            fragment.setResultListener(new ResultListener() {
                @Override
                public void onResult(Object item, boolean isChecked, boolean status) {
                    onSubCheckChanged((CompoundButton) item, isChecked);
                }
            });

            // set title
            String title = sm3MDNew.helper.getLocalizedName(
                    mainCategories[position], languageIndex);
            fragment.setTitle(title);

            // add arguments
            Bundle bundle = new Bundle();
            int count = mainCategoryItems[position].length;
            String prefixItem = getResources().getString(
                    R.string.IntentExtra_ItemPrefix);
            bundle.putInt(getResources().getString(
                    R.string.IntentExtra_ArrCount), count);
            for (int a = 0; a < count; a++) {
                bundle.putStringArray(
                        prefixItem + a, mainCategoryItems[position][a]);
            }
            bundle.putBooleanArray(getResources().getString(
                    R.string.IntentExtra_Arritem), subSelected[position]);
            bundle.putInt(getResources().getString(
                    R.string.IntentExtra_ListItem), position);
            bundle.putInt(getResources().getString(
                    R.string.IntentExtra_ItemType), languageIndex);

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof SubCategoryFragment) {
                SubCategoryFragment pFragment = (SubCategoryFragment) object;
                int position = pFragment.getArguments()
                        .getInt(getResources().getString(
                                R.string.IntentExtra_ListItem));
                // Only the page at selectedTab receives fresh flags; returning the default
                // position keeps existing fragments in place.
                if (position == selectedTab)
                    pFragment
                            .setSelectedItems(subSelected[position]);
            }

            return super.getItemPosition(object);
        }
    }

}
