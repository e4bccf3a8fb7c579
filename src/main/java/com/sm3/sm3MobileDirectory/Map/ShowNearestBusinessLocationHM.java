/*
 * Shows nearby businesses as markers on an HMS map around a search point, with a bottom bar for
 * choosing categories and subcategories. onCreate reads the intent extras, requests the map
 * asynchronously and builds the controls, then loadDataInBackground loads category data on a
 * worker thread and posts message 17. Message 17 either restores results from an intent extra or
 * calls searchNearby, whose worker queries records within searchRadius of cameraLatLng and posts
 * 12 so that MapMessageHandler draws markers, the search circle and the sponsor strip on the main
 * thread. A marker tap loads that marker's details on a thread and posts 16 to show an info
 * window, and the phone label posts 13 to show a contact panel. Worker threads and the handler
 * share the selection flags, the result arrays, the id arrays indexed in step with them, and
 * itemsById.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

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
import com.sm3.MDNew.Category.Branch;
import com.sm3.MDNew.Category.BusinessDetailMain;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.Prefs;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.ScrollingTextView;

import phone.CallState;
import device.ViberHelper;
import text.TextFormatter;
import app.evsato.AppController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ShowNearestBusinessLocationHM extends FragmentActivity implements OnMapReadyCallback {

	private Typeface typeface;
	private int paddingSize, iconSize;
	/**
	 * mapTypeNormal and mapTypeOpen are the two tag values of optionLabel: 0 means the map-type
	 * panel is closed, so the next tap opens it, and 1 means it is open.
	 */
	private int languageIndex, mapTypeNormal = 0, mapTypeOpen = 1;
	/**
	 * Stays null until onMapReady runs, so handler case 12 checks it and sets markersPending
	 * instead of drawing.
	 */
	private HuaweiMap googleMap;
	/**
	 * mapTapped and mapCenterFlag become true when a marker is selected (hideMapOptions) and false
	 * on a plain map click; optionLabel shows the favourite label only while either one is true.
	 */
	private boolean mapLoaded, mapTapped, mapCenterFlag;
	private Marker selectedMarker;
	private RelativeLayout sponsorLayout, categoryBarLayout;
	private RelativeLayout[] categoryItemViews;
	private TextView phoneLabel, favouriteLabel, optionLabel, favIconLabel,
			smallRadiusLabel, mediumRadiusLabel, largeRadiusLabel,
			hideLabel;
	private LinearLayout mapTypeLayout;
	private ScrollingTextView sponsorLabel1, sponsorLabel2;
	/**
	 * A non-null extraItemInfo puts the screen in single-item mode: the bottom bar is hidden, and
	 * its last element is parsed as the one id that fills every id array and drives the search.
	 */
	private String[] intentItemInfo, extraItemInfo;
	/**
	 * Holds three rows: [0] the sponsor row shown in the strip, [1] a type row and [2] the
	 * category info. null hides the sponsor strip.
	 */
	private String[][] headerInfo;
	private ImageView sponsorLogo;
	private HorizontalScrollView categoryScrollView;
	private String gpsErrorText, upArrowText,downArrowText;
	private int sponsorLogoSize, itemHeight;
	private View progressView;
	private Dialog loadingDialog, radiusDialog;
	private BusinessIntentExtraInfo intentInfo;
	/**
	 * When true, every marker uses listItemIndex as its icon resource instead of a per-record
	 * icon.
	 */
	private boolean showArrItem,isFirstLoad = true;
	private BusinessListAdapter subcategoryAdapter;
	private ListView subcategoryListView,dialogListView;
	private int subcategoryHeight;
	private final int viewModeAll = 0, viewModeNearest = 1,
			viewModeCustom = 2, timeoutMillis = 5000;
	/**
	 * Large is twice medium and medium is twice small; setRadius copies one of them into
	 * searchRadius, which is used both as the query radius and as the radius of the drawn circle.
	 */
	private double radiusLargeMeters = 1609.344, radiusMediumMeters = 804.672,
			radiusSmallMeters = 402.336;
	private double searchRadius;
	/**
	 * mainItems[i] is a record and mainItemDetails[i] its position, whose [0] and [1] are the
	 * latitude and longitude strings read by createMarkerOptions; secondaryItems and
	 * secondaryItemDetails pair up the same way.
	 */
	private String[][] mainItems, secondaryItems, mainItemDetails,
			secondaryItemDetails, mainCategories;
	/**
	 * itemNames[i][j] is the subcategory row j of main category i, and its last element is the
	 * subcategory id.
	 */
	private String[][][] itemNames;
	private Bitmap[] categoryIcons;
	private Bitmap mixCategoryIcon;
	private final int typeCategoryA = 12, typeCategoryB = 13, typeCategoryC = 14,
			typeCategoryD = 15, typeCategoryE = 16, typeCategoryF = 17
	, typeCategoryG = 18;
	/**
	 * Subcategory ids currently chosen, in flag order without duplicates; searchNearby and
	 * loadFromExtra rebuild it from selectedSubFlags.
	 */
	private Vector<Integer> selectedIds = new Vector<>();
	/**
	 * selectedSubFlags[i][j] tells whether subcategory j of main category i is checked;
	 * selectedMainFlags[i] tells whether category i is active in the bar.
	 */
	private boolean[][] selectedSubFlags;
	private boolean[] selectedMainFlags;
	private LocationManager locationManager;
	private LatLng lastLocationLatLng, cameraLatLng, userLatLng;
	private CallState gpsHelper;
	/**
	 * Two groups: mapDataGroups[0] and [1]. In each group, [0] holds the name rows, [1] the detail
	 * rows and [2] the positions, and addMarkers reads all three at the same index.
	 */
	private String[][][][] mapDataGroups;
	private Dialog loadingProgress;
	private String[] pendingPhoneInfo;
	/**
	 * The circle colours are ARGB, so the fill has half alpha and the stroke is opaque. The four
	 * marker types form a table: isSecondaryType is true for typeSubItem and typeSubMainItem, and
	 * isAlternateType is true for typeMixedSecondary and typeSubItem.
	 */
	private int requestCallCode = 19, minZoom = 15, circleFillColor = 0x7f628ebc,
	circleStrokeColor = 0xff628ebc,typeMixedSecondary = 20,typeMainItem = 21,
			typeSubItem = 22, typeSubMainItem = 23, listItemIndex ;
	/**
	 * Parallel to mainItems, secondaryItems, mapDataGroups[0][1] and mapDataGroups[1][1]; each
	 * slot lists the subcategory ids of one record. A slot may stay null until loadDetails or
	 * getMarkerBitmap fills it.
	 */
	private int[][] mainItemIds, secondaryItemIds, subMainItemIds, subItemIds;
	/**
	 * Maps a subcategory id to a copy of its row with the main category index appended, so the
	 * last element is the category and the one before it is the id.
	 */
	private Hashtable<Integer, String[]> itemsById = new Hashtable<>();
	private MapMessageHandler messageHandler;
	private int selectedCategory;
	private LatLng defaultLatLng = new LatLng(16.799999, 96.150002);
	private int totalCount;
	/**
	 * The camera idle listener keeps this at or above minZoom, so moveCamera never restores a zoom
	 * below 15.
	 */
	private float zoomLevel = minZoom;
	/**
	 * -1 means no category is chosen yet; the checkbox adapter and toggleCategoryItem index
	 * selectedSubFlags with it, so they need a valid index.
	 */
	private int selectedMainIndex = -1;
	/**
	 * True for live searches, so that loadMarkersForIds recomputes the sponsor header from the
	 * first result; loadFromExtra clears it because the header comes from the extra.
	 */
	private boolean needsCategoryRefresh = true;
	/**
	 * Set when results arrive before the map is ready; onMapReady then draws them at cameraLatLng.
	 */
	private boolean markersPending;
	/**
	 * Vertical position passed to the category-name toast: itemHeight*1.5 while the subcategory
	 * list is hidden, plus the list height while it is shown. For example, itemHeight 60 gives 90,
	 * and with a 300-pixel list it gives 390.
	 */
	private int listOffset ;
	/**
	 * The first value of getScreenSize, used by scrollItemIntoView as the boundary where a
	 * category item needs the bar scrolled before its name toast is placed.
	 */
	private int minScrollOffset;

	/**
	 * In single-item mode this only hides the bottom bar. Otherwise it wires the search and hide
	 * labels and sizes the bar. hideLabel's tag is TRUE while the subcategory list is collapsed,
	 * so the next tap expands it.
	 */
	private void setupBottomBar(){

		if(extraItemInfo != null){
			findViewById(R.id.ShowNearestLocationHMLlFadeBottomBar).setVisibility(View.GONE);
			findViewById(R.id.ShowNearestLocationHMRlBottomMain).setVisibility(View.GONE);
		}else {
			subcategoryListView = findViewById(R.id.ShowNearestLocationHMLstSubcategory);
			subcategoryListView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor));
			subcategoryListView.setVisibility(View.GONE);
			TextView searchLbl = findViewById(R.id.ShowNearestLocationHMLblSearch);
			searchLbl.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
			searchLbl.setTypeface(typeface);
			searchLbl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Collapses the list and resets the hide label before searching, so the arrow
					// and tag match the collapsed state again.
					hideCategoryBar();
					hideLabel.setText(TextFormatter.format(upArrowText));
					hideLabel.setTag(Boolean.TRUE);
					searchNearby(true);
				}
			});
			hideLabel = findViewById(R.id.ShowNearestLocationHMLblHide);
			hideLabel.setText(TextFormatter.format(upArrowText));
			hideLabel.setTypeface(typeface);
			hideLabel.setTag(Boolean.TRUE);
			hideLabel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A TRUE tag expands the list with a fresh checkbox adapter for
					// selectedMainIndex. A FALSE tag collapses it and clears the map when no
					// category remains active.
					if (((Boolean) v.getTag())) {
						resetAdapter();
						showCategoryBar();
						hideLabel.setText(TextFormatter.format(downArrowText));
					} else {
						hideCategoryBar();
						hideLabel.setText(TextFormatter.format(upArrowText));
						if (allItemsInactive())
							clearMap();
					}

					// Flipped after the branch, so each tap alternates between expanding and
					// collapsing.
					v.setTag(!(Boolean) v.getTag());
				}
			});

			categoryBarLayout = findViewById(R.id.ShowNearestLocationHMRlBottomCategoryBar);
			RelativeLayout.LayoutParams categoryBarParams = (RelativeLayout.LayoutParams) categoryBarLayout.getLayoutParams();
			// The bar sits at the parent bottom while collapsed; showCategoryBar removes this rule
			// so that the list can sit below it.
			categoryBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			categoryBarLayout.setLayoutParams(categoryBarParams);

			findViewById(R.id.ShowNearestLocationHMRlMain).getLayoutParams().height = paddingSize + itemHeight;
			findViewById(R.id.ShowNearestLocationHMRlHzScrollFadeBg).getLayoutParams().height = itemHeight - paddingSize;
			((LinearLayout) findViewById(R.id.ShowNearestLocationHMLlHzScrollItemHolder)).removeAllViews();
			searchLbl.measure(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			categoryBarLayout.measure(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// The fade background is the bar height minus half the search label height; for
			// example, a 120-pixel bar and a 40-pixel label give 100.
			findViewById(R.id.ShowNearestLocationHMLlFadeBottomBar).getLayoutParams().height = categoryBarLayout
					.getMeasuredHeight() - searchLbl.getMeasuredHeight() / 2;

			// The TRUE tag arms a one-shot measurement: the layout listener records the list
			// height once and then sets the tag FALSE. resetAdapter re-arms it while the height is
			// still 0.
			subcategoryListView.setTag(Boolean.TRUE);
			subcategoryListView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {

							if (!(Boolean) subcategoryListView.getTag())
								return;
							subcategoryListView.setTag(Boolean.FALSE);
							subcategoryHeight = subcategoryListView.getHeight();
							// listOffset is recomputed here because the first measurement may land
							// while the list is already shown.
							listOffset = itemHeight + itemHeight / 2
									+ subcategoryHeight;
						}
					});
		}

	}

	/**
	 * Wires the two action labels for the selected marker. The phone label loads details off the
	 * main thread and posts 13 to show the contact panel. The favourite label saves a favourite,
	 * asking which subcategory to use when more than one applies.
	 */
	private void setupMapActions(){

		phoneLabel = findViewById(R.id.ShowNearestLocationHMMapViewLblPhone);
		phoneLabel.setVisibility(View.GONE);
		phoneLabel.setTypeface(typeface);
		phoneLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showProgressDialog();

				new Thread(new Runnable() {

					@Override
					public void run() {

						// selectedMarker is set by the marker click listener before the phone
						// label becomes visible, so the tag here belongs to the last tapped
						// marker.
						myMarkerOption tag = (myMarkerOption) selectedMarker
								.getTag();
						tag.loadDetails();
						messageHandler.sendEmptyMessage(13);
					}
				}).start();
			}
		});

		favouriteLabel = findViewById(R.id.ShowNearestLocationHMMapViewLblFavourite);
		favouriteLabel.setVisibility(View.GONE);
		favouriteLabel.setTypeface(typeface);
		favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
		favouriteLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				myMarkerOption markerOption = (myMarkerOption) selectedMarker
						.getTag();

				// Marks favourite mode, so that a row picked in the subcategory dialog is saved by
				// openSubItemDetail instead of opening a detail screen.
				favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.TRUE);

				boolean isSecondary = markerOption.isSecondaryType(),
						isSub = markerOption.isAlternateType();
				// Picks the id array by the type table: secondary and alternate gives subItemIds,
				// secondary only gives subMainItemIds, alternate only gives secondaryItemIds, and
				// neither gives mainItemIds.
				int[] ids = isSecondary ? (isSub ? subItemIds[markerOption
						.getIndex()] : subMainItemIds[markerOption.getIndex()])
						: (isSub ? secondaryItemIds[markerOption.getIndex()]
								: mainItemIds[markerOption.getIndex()]);
				// Only ids that are also selected count. Several remaining ids open a chooser
				// dialog, and a single one is saved directly.
				ids = filterSelectedIds(ids);
				if (ids != null && ids.length > 1) {
					showSubcategoryDialog(ids);
				} else if (ids != null) {
					saveFavourite(ids[0]);
				}

			}
		});
	}

	/**
	 * Reads the launch extras. A missing BusinessIntentExtraInfo is replaced with an empty one so
	 * that the later setters in openSponsorLink have an object to work on.
	 */
	private void readIntentExtras(){

		intentInfo = getIntent().getParcelableExtra(
				getResources().getString(R.string.IntentExtra_BusinessIntentInfo)
		);
		if (intentInfo != null) {
			intentItemInfo = intentInfo.getHeaders();
			extraItemInfo = intentInfo.getNotes();
		} else
			intentInfo = new BusinessIntentExtraInfo();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showArrItem = extras.getBoolean(getResources().getString(R.string.IntentExtra_Arritem));
			listItemIndex = extras.getInt(getResources().getString(R.string.IntentExtra_ListItem));

			// The default of -1 means no preselected category; loadMapDataThread preselects only
			// an index inside the category range.
			selectedMainIndex = extras.getInt(getResources().getString(R.string.IntentExtra_ItemType), -1);
			selectedMainFlags = extras.getBooleanArray(getResources().getString(R.string.IntentExtraNearest_selectedMain));
			String mapCountName = getResources().getString(R.string.IntentExtraNearest_mapMainCount);
			// mapCount n means the keys mapName+0 through mapName+(n-1) hold the category rows,
			// and the same count sizes the per-category subcategory flags read below.
			int mapCount = extras.getInt(mapCountName, 0);
			String mapName = getResources().getString(R.string.IntentExtraNearest_mapMain);
			if (mapCount > 0) {
				mainCategories = new String[mapCount][];
				for (int i = 0; i < mapCount; i++)
					mainCategories[i] = extras.getStringArray(mapName + i);
			}

			mapName = getResources().getString(R.string.IntentExtraNearest_selectedSubMain);
			if (mapCount > 0) {
				selectedSubFlags = new boolean[mapCount][];
				for (int i = 0; i < mapCount; i++)
					selectedSubFlags[i] = extras.getBooleanArray(mapName + i);
			}
		}
	}

	/**
	 * getMapAsync leads to onMapReady later, so nothing here may touch googleMap. The fragment's
	 * own state is restored from the bundle nested under hmBundleKey.
	 */
	private void initMapFragment(Bundle save){

		SupportMapFragment mapFrag = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.ShowNearestLocationHMMapViewMapFrag));
		if (mapFrag != null) {
			mapFrag.getMapAsync(this);
			mapFrag.onCreate(save != null ? save
					.getBundle(getResources().getString(R.string.hmBundleKey)) : null);
		}
		MapsInitializer.initialize(this);
	}

	/**
	 * Rebuilds the four id arrays in step with the current result arrays. In single-item mode
	 * every slot shares one array holding only extraId. Otherwise column 12 of each record is
	 * parsed and passed to getTypeIds; a null record leaves a null slot.
	 */
	private void buildMapDataArrays(){

		int count = mainItems != null ? mainItems.length : 0, extraId = extraItemInfo != null ? Integer
				.parseInt(extraItemInfo[extraItemInfo.length - 1]) : 0;
		mainItemIds = new int[count][];
		// Arrays.fill puts the same one-element array into every slot, so every record maps to
		// extraId alone.
		if (extraId != 0)
			Arrays.fill(mainItemIds, new int[] { extraId });
		else
			for (int i = 0; i < count; i++) {

				if (mainItems[i] == null)
					continue;
				mainItemIds[i] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mainItems[i][12]));
			}

		count = secondaryItems != null ? secondaryItems.length : 0;
		secondaryItemIds = new int[count][];
		if (extraId != 0)
			Arrays.fill(secondaryItemIds, new int[] { extraId });
		else
			for (int i = 0; i < count; i++) {

				if (secondaryItems[i] == null)
					continue;
				secondaryItemIds[i] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(secondaryItems[i][12]));
			}

		// Without grouped results the two group id arrays are cleared, so stale arrays from an
		// earlier search cannot be indexed with new marker indexes.
		if (mapDataGroups == null) {
			subMainItemIds = subItemIds = null;
			return;
		}

		// Sized by the detail rows of group 0, which addMarkers also uses as the loop bound for
		// that group.
		count = mapDataGroups[0] != null ? mapDataGroups[0][1].length : 0;
		subMainItemIds = new int[count][];
		if (extraId != 0)
			Arrays.fill(subMainItemIds, new int[] { extraId });
		else
			for (int i = 0; i < count; i++) {

				if (mapDataGroups[0][1][i] == null)
					continue;
				subMainItemIds[i] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mapDataGroups[0][1][i][12]));
			}

		count = mapDataGroups[1] != null ? mapDataGroups[1][1].length : 0;
		subItemIds = new int[count][];
		if (extraId != 0)
			Arrays.fill(subItemIds, new int[] { extraId });
		else
			for (int i = 0; i < count; i++) {

				if (mapDataGroups[1][1][i] == null)
					continue;
				subItemIds[i] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mapDataGroups[1][1][i][12]));
			}
	}

	/**
	 * Builds the subcategory chooser once and reuses it. Its header title is picked by
	 * languageIndex, and a one-shot layout listener caps the dialog height at getMaxDialogHeight.
	 */
	private void createSubcategoryDialog(){

		radiusDialog = sm3MDNew.helper.viewBuilder.createShareDialogWithLogo(this, 0);

		dialogListView = radiusDialog.findViewById(R.id.ShareDialogLstV);
		dialogListView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		dialogListView.addHeaderView(createSubcategoryHeader(getResources()
				.getStringArray(R.array.AroundMeSubcategoryChoiceTitle)[languageIndex]));

		View mainHolder = radiusDialog
				.findViewById(R.id.MD_ShareDialog_RlMain);
		mainHolder.setPadding(paddingSize, 0, paddingSize, paddingSize);

		RelativeLayout dialogRlAll = radiusDialog
				.findViewById(R.id.ShareDialogRlMain);
		dialogRlAll.setTag(Boolean.TRUE);
		dialogRlAll.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {

						int bg = sm3MDNew.helper.getMaxDialogHeight(ShowNearestBusinessLocationHM.this);
						RelativeLayout dialogRl = radiusDialog
								.findViewById(R.id.ShareDialogRlMain);
						// The tag and the listener removal both make this run only once; without
						// them, setting the height would trigger another layout pass and another
						// resize.
						if (!(Boolean) dialogRl.getTag())
							return;
						dialogRl.setTag(Boolean.FALSE);

						dialogRl.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);

						// The list height plus top and bottom padding, capped at the maximum; for
						// example, a 500-pixel list with 20 padding gives 540, which is cut to 480
						// if that is the maximum.
						int h = dialogListView.getHeight() + paddingSize * 2;
						if(h > bg){
							dialogRl.getLayoutParams().height = bg;
						}else{
							dialogRl.getLayoutParams().height = h;
						}
						dialogRl.requestLayout();
					}
				});

	}

	/**
	 * Both branches end by posting 17, which calls loadNearestData on the main thread.
	 */
	private void loadDataInBackground(){

		showProgressDialog();

		new Thread(new Runnable() {

			@Override
			public void run() {

				if (extraItemInfo == null){
					loadMapDataThread();
				}
				else {

					// Single-item mode registers the one item in itemsById and selectedIds, so
					// that searchNearby's single-item branch can use selectedIds.get(0).
					int id = Integer.parseInt(extraItemInfo[extraItemInfo.length - 1]);
					itemsById.put(id, extraItemInfo);
					selectedIds.add(id);
					// A blank path falls back to the current-location icon string when the marker
					// bitmap is built.
					String path = getIntent().getExtras().getString(getResources().getString(R.string.IntentExtra_MapDefaultTextIcon), "");
					mixCategoryIcon = sm3MDNew.helper.viewBuilder.createPromoIconBitmap(getBaseContext(),
							path.trim().length() > 0 ? path : getResources().getString(R.string.MapCurrentLocationIcon), iconSize,
							iconSize, ContextCompat.getColor(ShowNearestBusinessLocationHM.this, R.color.MainMenuDirectory));
					messageHandler.sendEmptyMessage(17);
				}
			}
		}).start();

	}

	/**
	 * Runs from onMapReady. The start position is chosen in this order: the network last-known
	 * fix, lastLocationLatLng, cameraLatLng, then defaultLatLng.
	 */
	private void setupMapListeners(){
		googleMap.setMapType(HuaweiMap.MAP_TYPE_NORMAL);
		googleMap.setMyLocationEnabled(true);
		googleMap.setBuildingsEnabled(true);
		googleMap.setTrafficEnabled(true);
		googleMap.setIndoorEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		Location loc = null;
		try{
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		LatLng startLatLng = loc != null ? new LatLng(loc.getLatitude(),
				loc.getLongitude()) : lastLocationLatLng != null ? lastLocationLatLng
				: cameraLatLng != null ? cameraLatLng : defaultLatLng;
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				startLatLng, zoomLevel));
		// Records the settled camera so that the next search is centred on what the user is
		// looking at; the stored zoom is clamped to minZoom.
		googleMap.setOnCameraIdleListener(new HuaweiMap.OnCameraIdleListener() {

			@Override
			public void onCameraIdle() {
				CameraPosition mapCenter = googleMap.getCameraPosition();
				zoomLevel = mapCenter.zoom;
				if (zoomLevel < minZoom)
					zoomLevel = minZoom;
				cameraLatLng = mapCenter.target;
			}
		});

		googleMap.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(final Marker marker) {

				// Only markers built with clusterable(true), as createMarkerOptions builds them,
				// go on; any other marker click is consumed with no action.
				if (!marker.isClusterable()) {
					return true;
				}

				marker.hideInfoWindow();
				selectedMarker = marker;
				hideMapOptions();
				// loadDetails queries the data store, so it runs on a worker; the handler's case
				// 16 then sets the title and snippet and shows the info window.
				showProgressDialog();

				new Thread(new Runnable() {

					@Override
					public void run() {

						// The marker may have been cleared by the time the thread runs; message -1
						// only dismisses the progress dialog in the handler.
						if (selectedMarker == null) {
							messageHandler.sendEmptyMessage(-1);
							return;
						}
						myMarkerOption markerOption = (myMarkerOption) selectedMarker
								.getTag();
						markerOption.loadDetails();

						Message msg = new Message();
						msg.what = 16;
						String[] details = markerOption.getDetails();
						LatLng pos = markerOption.getPosition();
						// Secondary-type records carry their address at column 13; other records
						// have it looked up by the id at column 8.
						String address = markerOption.isSecondaryType() ? details [13]
								: sm3MDNew.helper.dataQuery.getAddress(Integer.parseInt(details[8]), languageIndex);
						Bundle msgBundle = new Bundle();
						msgBundle.putString(getResources().getString(R.string.IntentExtra_Address),
								address);
						msgBundle.putDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude),
								pos.latitude);
						msgBundle.putDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude),
								pos.longitude);
						msg.setData(msgBundle);
						messageHandler.sendMessage(msg);
					}
				}).start();

				return true;
			}
		});
		googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
		googleMap.setOnInfoWindowClickListener(new HuaweiMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {

				openMarkerDetail((myMarkerOption) marker.getTag());
			}
		});

		// Once tiles load, the camera target (the start position) becomes userLatLng, the home
		// position. If there is no target, the last location fix is used, when there is one.
		googleMap.setOnMapLoadedCallback(new HuaweiMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {

				mapLoaded = true;
				LatLng camTarget = googleMap.getCameraPosition().target;
				if (camTarget == null) {
					if (lastLocationLatLng != null) {
						userLatLng = lastLocationLatLng;
						if (cameraLatLng == null)
							cameraLatLng = lastLocationLatLng;
					}
					return;
				}

				userLatLng = camTarget;
				if (cameraLatLng == null)
					cameraLatLng = userLatLng;
			}
		});

		// A plain map tap hides the marker actions and the map-type panel and clears favourite
		// mode.
		googleMap.setOnMapClickListener(new HuaweiMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {

				mapTapped = mapCenterFlag = false;
				phoneLabel.setVisibility(View.GONE);
				favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
				favouriteLabel.setVisibility(View.GONE);
				optionLabel.setTag(mapTypeNormal);
				mapTypeLayout.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Runs on a worker thread. It loads main categories (unless passed in), default selection
	 * flags, subcategory rows and icons per category, and fills itemsById; then it waits and posts
	 * 17.
	 */
	private void loadMapDataThread(){


		try {
			long time0 = System.currentTimeMillis();
			if (mainCategories == null)
				mainCategories = sm3MDNew.helper.dataQuery.getMainCategories(languageIndex);
			int count = mainCategories.length;

			// Flags passed in through the intent are kept; only missing arrays are created with
			// every entry false.
			boolean newMainFlags = selectedMainFlags == null;
			if (newMainFlags)
				Arrays.fill(selectedMainFlags = new boolean[count], false);

			boolean newSubFlags = selectedSubFlags == null;
			if (newSubFlags)
				selectedSubFlags = new boolean[count][];

			int catIconSize = (int) getResources().getDimension(R.dimen.Dimen_30);
			int iconTextColor = ContextCompat.getColor(ShowNearestBusinessLocationHM.this, R.color.MainMenuDirectory);
			itemNames = new String[count][][];
			categoryIcons = new Bitmap[count];
			mixCategoryIcon =  sm3MDNew.helper.viewBuilder.createPromoIconBitmap(this,
					getResources().getString(R.string.MapMixCategoryIcon), iconSize,
					iconSize, iconTextColor);
			for (int i = 0; i < count; i++) {

				itemNames[i] = sm3MDNew.helper.dataQuery.getSubcategories(i + 1, languageIndex);
				categoryIcons[i] = sm3MDNew.helper.viewBuilder.loadScaledBitmap(
						getResources(),
						sm3MDNew.helper.getIconResource(5,
								Integer.parseInt(mainCategories[i][8])), catIconSize,
						catIconSize);
				if (newSubFlags)
					Arrays.fill(selectedSubFlags[i] = new boolean[itemNames[i].length], false);

				int subCount = itemNames[i].length;
				for (int j = 0; j < subCount; j++) {

					// keeps the category index as an extra last element
					String[] data = itemNames[i][j];
					int dataLen = data.length;
					String[] arr = new String[dataLen + 1];
					System.arraycopy(data, 0, arr, 0, dataLen);
					arr[dataLen] = "" + i;
					// After the append, the second-to-last element is the row's original last
					// element, the subcategory id. For example, row [..,"305"] in category 2
					// becomes [..,"305","2"] under key 305.
					int id = Integer.parseInt(arr[arr.length - 2]);
					// When an id appears in several categories, the first category to list it
					// keeps the entry.
					if (!itemsById.containsKey(id))
						itemsById.put(id, arr);
				}
			}

			// The intent's preselected category is applied only to freshly created flags, checking
			// every subcategory in it.
			if (newMainFlags && selectedMainIndex >= 0 && selectedMainIndex < count) {
				selectedMainFlags[selectedMainIndex] = true;
				setItemFlags(selectedMainIndex, true, true, null);
			}

			// Makes the whole load take at least timeoutMillis; for example, a load that took 1200
			// ms sleeps about 3800 ms more in 100 ms steps.
			while (System.currentTimeMillis() - time0 < timeoutMillis)
				Thread.sleep(100);

			messageHandler.sendEmptyMessage(17);

		} catch (InterruptedException ex) {

			ex.printStackTrace();
		}


	}

	/**
	 * Runs on the main thread from message 17. It builds the category bar except in single-item
	 * mode, then either starts a search at the user's position or restores a saved result set from
	 * the NearestIntentExtraInfo extra on a worker thread.
	 */
	private void loadNearestData(){

		if (extraItemInfo == null)
			buildCategoryItems();

		final NearestIntentExtraInfo nearestInfo = getIntent().getParcelableExtra(getResources().getString(R.string.IntentExtraNearestDataInfo));
		if(nearestInfo == null){
			needsCategoryRefresh = true;
			// Before the map has loaded, userLatLng is still unset, so the network provider's last
			// fix is tried here.
			if (userLatLng == null && !mapLoaded) {
				Location loc = null;
				try{
					loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (loc != null)
						userLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			// Without any position the search cannot be centred, so only the GPS error toast
			// appears.
			if (userLatLng == null) {
				sm3MDNew.helper.viewBuilder.showToast(this, gpsErrorText, 0, false,
						R.drawable.transparent_rounded_rectangle_with_border, null, -1);
			} else {
				cameraLatLng = userLatLng;
				searchNearby(true);
			}
		}else {
			showProgressDialog();
			new Thread(new Runnable() {

				@Override
				public void run() {

					loadFromExtra(nearestInfo);
				}
			}).start();
		}
		// Cleared after the first pass, so later setRadius calls start searches and
		// scrollItemIntoView stops scrolling the bar first.
		isFirstLoad = false;
	}

	/**
	 * Runs on a worker. It swaps in every result and id array from the extra, rebuilds selectedIds
	 * from the flags loaded earlier, recomputes totalCount and posts 12 to draw. It relies on
	 * selectedSubFlags and itemNames being filled by loadMapDataThread.
	 */
	private void loadFromExtra(NearestIntentExtraInfo info) {
		mainItems = info.getNameList();
		mainItemDetails = info.getAltNameList();
		mainItemIds = info.getIdList();
		secondaryItems = info.getCodeList();
		secondaryItemDetails = info.getLabelList();
		secondaryItemIds = info.getIndexList();
		headerInfo = info.getResultList();
		needsCategoryRefresh = false;
		mapDataGroups = info.getSectionGroups();
		subMainItemIds = info.getCountList();
		subItemIds = info.getRangeList();

		selectedIds = new Vector<Integer>();
		int count = selectedSubFlags.length;
		for (int i = 0; i < count; i++) {
			int subCount = selectedSubFlags[i].length;
			for (int j = 0; j < subCount; j++) {
				if (selectedSubFlags[i][j]) {
					String[] data = itemNames[i][j];
					int id = Integer.parseInt(data[data.length - 1]);
					if (!selectedIds.contains(id))
						selectedIds.add(id);
				}
			}
		}

		count = mainItems != null ? mainItems.length : 0;
		count += secondaryItems != null ? secondaryItems.length : 0;
		// Group results are counted by their name rows; a missing group or missing name array adds
		// 0.
		count += mapDataGroups != null ? (mapDataGroups[0] != null && mapDataGroups[0][0] != null ? mapDataGroups[0][0].length
				: 0)
				+ (mapDataGroups[1] != null && mapDataGroups[1][0] != null ? mapDataGroups[1][0].length : 0)
				: 0;
		totalCount = count;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			double lat = extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude),
					0.0);
			double lon = extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude),
					0.0);
			// A coordinate of exactly 0.0 is treated as absent, so both must be non-zero to move
			// the search centre.
			if ( lat != 0.0 & lon != 0.0)
				cameraLatLng = new LatLng(lat, lon);
		}

		messageHandler.sendEmptyMessage(12);
	}

	/**
	 * optionLabel toggles the map-type panel through its tag, and the satellite and normal labels
	 * switch googleMap's type directly, so they need onMapReady to have run first.
	 */
	private void setupMapTypeButtons(){
		mapTypeLayout = findViewById(R.id.ShowNearestLocationHMMapViewLlMapTypes);
		mapTypeLayout.setVisibility(View.GONE);

		optionLabel = findViewById(R.id.ShowNearestLocationHMMapViewLblOption);
		optionLabel.setTypeface(typeface);
		optionLabel.setTag(mapTypeNormal);
		optionLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if ((Integer) v.getTag() == mapTypeNormal) {
					v.setTag(mapTypeOpen);
					mapTypeLayout.setVisibility(View.VISIBLE);
					// The favourite label is shown with the panel only while a marker is selected.
					if (mapTapped || mapCenterFlag)
						favouriteLabel.setVisibility(View.VISIBLE);
				} else {
					mapTypeLayout.setVisibility(View.GONE);
					favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick,
							Boolean.FALSE);
					favouriteLabel.setVisibility(View.GONE);
					v.setTag(mapTypeNormal);
				}
			}
		});

		TextView label = findViewById(R.id.ShowNearestLocationHMMapViewLblSatellite);
		label.setText(TextFormatter.format(getResources().getString(R.string.MapSatelliteIcon)));
		label.setTypeface(typeface);
		label.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				googleMap.setMapType(HuaweiMap.MAP_TYPE_SATELLITE);
			}
		});

		label = findViewById(R.id.ShowNearestLocationHMMapViewLblNormal);
		label.setText(TextFormatter.format(getResources().getString(R.string.MapNormalStreetViewIcon)));
		label.setTypeface(typeface);
		label.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				googleMap.setMapType(HuaweiMap.MAP_TYPE_NORMAL);
			}
		});
	}

	/**
	 * Each radius label passes its own view id to setRadius. The final call restores the saved
	 * radius id, and because isFirstLoad is still true here it does not start a search.
	 */
	private void setupRadiusButtons(){
		smallRadiusLabel = findViewById(R.id.ShowNearestLocationHMMapViewLblSmallRadius);
		smallRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapSmallRadiusIcon)));
		smallRadiusLabel.setTypeface(typeface);
		smallRadiusLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				setRadius(v.getId());
			}
		});

		mediumRadiusLabel = findViewById(R.id.ShowNearestLocationHMMapViewLblMediumRadius);
		mediumRadiusLabel.setText(TextFormatter
				.format(getResources().getString(R.string.MapMediumRadiusIcon)));
		mediumRadiusLabel.setTypeface(typeface);
		mediumRadiusLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				setRadius(v.getId());
			}
		});

		largeRadiusLabel = findViewById(R.id.ShowNearestLocationHMMapViewLblLargeRadius);
		largeRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapLargeRadiusIcon)));
		largeRadiusLabel.setTypeface(typeface);
		largeRadiusLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				setRadius(v.getId());
			}
		});
		setRadius(sm3MDNew.helper.getDefaultRadiusId(this));
	}

	/**
	 * The search label searches again at the current camera centre; the home label first moves the
	 * centre back to userLatLng.
	 */
	private void setupRadiusAndHome(){

		TextView label = findViewById(R.id.ShowNearestLocationHMMapViewLblSearch);
		label.setTypeface(typeface);
		label.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				searchNearby(true);
			}
		});

		label = findViewById(R.id.ShowNearestLocationHMMapViewLblHome);
		label.setText(TextFormatter.format(
				getResources().getString(R.string.MapCurrentLocationIcon))
		);
		label.setTypeface(typeface);
		label.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// If userLatLng is still null, cameraLatLng becomes null and the search worker
				// posts 14, which shows the GPS error toast.
				cameraLatLng = userLatLng;
				searchNearby(true);
			}
		});

		// This order matters: setRadius, called at the end of setupRadiusButtons, touches
		// mapTypeLayout, optionLabel and favouriteLabel, which the two earlier calls create.
		setupMapTypeButtons();
		setupMapActions();
		setupRadiusButtons();

	}

	/**
	 * Inflates the sponsor row into its holder and hides it; updateSponsorInfo shows it once a
	 * header row exists, and a tap runs openSponsorLink.
	 */
	private void setupSponsorLink(){

		sponsorLogoSize = Prefs.getIconSize(this);

		View v = getLayoutInflater().inflate(R.layout.sponsor_link_item, null);
		v.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.MainCategoryListDark));
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSponsorLink();
			}
		});
		sponsorLogo = v.findViewById(R.id.SponsorLinkItemImgLogo);
		sponsorLabel1 = v.findViewById(R.id.SponsorLinkItemLbl1);
		sponsorLabel2 = v.findViewById(R.id.SponsorLinkItemLbl2);
		favIconLabel = v.findViewById(R.id.SponsorLinkItemLblFavIcon);
		favIconLabel.setVisibility(View.GONE);
		sponsorLogo.getLayoutParams().width = sponsorLogoSize;
		sponsorLogo.getLayoutParams().height = sponsorLogoSize;
		sponsorLabel1.setTypeface(typeface);
		sponsorLabel2.setTypeface(typeface);
		favIconLabel.setTypeface(typeface);
		sponsorLayout = findViewById(R.id.ShowNearestLocationHMMapRlSponsorMain);

		sponsorLayout.removeAllViews();
		sponsorLayout.addView(v);
		sponsorLayout.setVisibility(View.GONE);
	}

	/**
	 * Creates one circular view per main category, with view id equal to the category index, which
	 * onCategoryClick and scrollItemIntoView rely on. Active categories are raised through
	 * selectCategory, and inactive ones are pushed down through collapseItemMargin.
	 */
	private void buildCategoryItems(){

		int paddingBottom = (int) getResources().getDimension(R.dimen.Padding5);
		LinearLayout hzScrollItemHolder = findViewById(R.id.ShowNearestLocationHMLlHzScrollItemHolder);
		hzScrollItemHolder.removeAllViews();
		hzScrollItemHolder.getLayoutParams().height = itemHeight + paddingSize;
		int len = mainCategories.length;

		categoryItemViews = new RelativeLayout[len];
		// The icon takes 70% of the item; for example, itemHeight 60 gives 42.
		int iconSize = itemHeight * 70 / 100;
		for (int i = 0; i < len; i++) {
			categoryItemViews[i] = new RelativeLayout(this);

			View icon = sm3MDNew.helper.viewBuilder.createSizedImage(this, sm3MDNew.helper.getIconResource(5,
					Integer.parseInt(mainCategories[i][8])), new int[] { iconSize, iconSize },
					"android.widget.RelativeLayout");
			icon.setId(R.id.CustomImageView);
			categoryItemViews[i].addView(icon);

			categoryItemViews[i]
					.setBackgroundResource(R.drawable.circle_md_dark_yellow);
			categoryItemViews[i].setPadding(0, -paddingBottom, 0, 0);
			categoryItemViews[i].setId(i);
			categoryItemViews[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					onCategoryClick(v);
				}
			});
			LinearLayout.LayoutParams params = new LayoutParams(itemHeight,
					itemHeight);
			params.gravity = Gravity.CENTER_VERTICAL;
			if (i == 0)
				params.leftMargin = paddingBottom;
			params.rightMargin = paddingBottom;

			categoryItemViews[i].setLayoutParams(params);

			// Both tags start equal to the category's flag; toggleCategoryItem keeps them in step
			// afterwards.
			if (selectedMainFlags[i]){
				categoryItemViews[i].setTag(R.id.id_isMainActive,Boolean.TRUE);
				categoryItemViews[i].setTag(R.id.id_isItemActive,Boolean.TRUE);
				selectCategory(i, categoryItemViews[i]);
			}else{
				categoryItemViews[i].setTag(R.id.id_isMainActive,Boolean.FALSE);
				categoryItemViews[i].setTag(R.id.id_isItemActive,Boolean.FALSE);
				collapseItemMargin(categoryItemViews[i]);
			}

			hzScrollItemHolder.addView(categoryItemViews[i]);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 2 closes this screen as well.
		if (requestCode == 2) {
			finish();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * readIntentExtras must run before initViews, because setupBottomBar and loadDataInBackground
	 * branch on extraItemInfo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		sm3DIRApplication application = (sm3DIRApplication) getApplication();
		application.getFirebaseAnalytics().setCurrentScreen(this,getResources().getString(R.string.ShowNearestBusinessLocationScreenName) , null /* class override */);

		readIntentExtras();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_nearest_location_hm_map_view);
		initMapFragment(savedInstanceState);
		initViews();
	}

	/**
	 * The order matters. The helper and handler must exist before any thread posts. The radius and
	 * home controls are built before the bottom bar. loadDataInBackground runs last, because its
	 * message 17 builds on every view created before it.
	 */
	private void initViews(){

		if (sm3MDNew.helper == null)
			sm3MDNew.helper = new AppController(this);
		messageHandler = new MapMessageHandler();
		languageIndex = sm3MDNew.helper.getLanguageIndex(this);
		gpsHelper = new CallState(this);
		typeface = sm3MDNew.helper.typeface;
		iconSize = (int) getResources().getDimension(
				R.dimen.hmIconSize
		);
		itemHeight = Prefs.getIconSize(this);
		paddingSize = (int) getResources().getDimension(R.dimen.Padding10);
		zoomLevel = minZoom;
		// Starts at the collapsed-list offset; showCategoryBar and hideCategoryBar update it
		// later.
		listOffset = itemHeight + itemHeight / 2;
		minScrollOffset = sm3MDNew.helper.getScreenSize(this)[0];

		gpsErrorText = getResources().getString(R.string.GPS_error_text);
		upArrowText = getResources().getString(R.string.MapUpArrowIcon);
		downArrowText = getResources().getString(R.string.MapDownArrowIcon);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		categoryScrollView = findViewById(R.id.ShowNearestLocationHMBtmHzScV);
		requestLocationUpdates();
		setupRadiusAndHome();

		// Offline is only reported here; searchNearby itself returns silently without network.
		if (!sm3MDNew.helper.isNetworkAvailable(this)) {
			Resources res = getResources();
			String message = res
					.getStringArray(R.array.NoInternetConnection)
					[languageIndex];
			sm3MDNew.helper.viewBuilder.showToast(this, message, 0, false,
					R.drawable.transparent_rounded_rectangle_with_border, null, -1);
		}
		setupSponsorLink();
		setupBottomBar();

		loadDataInBackground();

	}

	/**
	 * Back first closes an open subcategory list. If nothing remains active the map is cleared,
	 * otherwise the current selection is searched. Only a second back press finishes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (subcategoryListView != null && subcategoryListView.getVisibility() == View.VISIBLE) {

				if(allItemsInactive()){
					clearMap();
					hideCategoryBar();
				}else{
					searchNearby(true);
				}

				hideLabel.setText(TextFormatter.format(upArrowText));
				hideLabel.setTag(Boolean.TRUE);
				return true;
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the map, installs the listeners, then draws any results that arrived earlier and were
	 * marked pending.
	 */
	@Override
	public void onMapReady(HuaweiMap map) {

		googleMap = map;
		setupMapListeners();
		if (markersPending) {
			markersPending = false;
			showMarkersAt(cameraLatLng);
		}
	}

	/**
	 * The direct-call dialog appears whether or not permission was granted; a denial passes false
	 * as its last argument.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == requestCallCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				sm3MDNew.helper.viewBuilder.showDirectCallDialog(this,
						((myMarkerOption) selectedMarker
						.getTag()).getSnippetText(), pendingPhoneInfo, languageIndex, null, "",
						null, sm3MDNew.helper.hasPermission(Manifest.permission.CALL_PHONE)
				);
			} else {
				sm3MDNew.helper.viewBuilder.showDirectCallDialog(this,
						((myMarkerOption) selectedMarker
								.getTag()).getSnippetText(), pendingPhoneInfo, languageIndex, null, "",
						null, false
				);
			}
		}
	}

	/**
	 * Fills headerInfo for the sponsor strip. In single-item mode the sponsor is found by category
	 * and list id; otherwise it comes from getSponsorLink. headerArr[0] is the sponsor row id and
	 * headerArr[1] the type row id.
	 */
	private void loadCategoryDetails(int group){

		selectedCategory = group;
		int listId = intentItemInfo != null ? Integer.parseInt(intentItemInfo[intentItemInfo.length - 1]) : 0,
				extraId = extraItemInfo != null ? Integer.parseInt(extraItemInfo[extraItemInfo.length - 1]) : 0;
		int[] headerArr = extraId > 0 ? sm3MDNew.helper.dataQuery.findSponsorIndex(selectedCategory, listId)
				: sm3MDNew.helper.dataQuery.getSponsorLink(selectedCategory);
		if (headerArr != null) {
			headerInfo = new String[3][];
			headerInfo[0] = sm3MDNew.helper.dataQuery.getSponsorRow(headerArr[0]);
			headerInfo[1] = sm3MDNew.helper.dataQuery.typeRow(headerArr[1]);
			headerInfo[2] = sm3MDNew.helper.dataQuery.getCategoryInfo(selectedCategory);
		} else
			headerInfo = null;

	}

	/**
	 * Takes the category of the first available record, trying main results, secondary results,
	 * group 0 and then group 1, and loads its sponsor header. An index of 0 or below means no
	 * header.
	 */
	private void loadInitialCategory(){

		if(mainItems == null && secondaryItems == null && mapDataGroups == null) {
			headerInfo = null;
			return;
		}
		int category = 0;
		if (mainItems != null && mainItems.length > 0 && mainItems[0] != null) {
			category = sm3MDNew.helper.dataQuery.getMainTypeIndex(Integer.parseInt(mainItems[0][12]));
		} else if (secondaryItems != null && secondaryItems.length > 0 && secondaryItems[0] != null) {
			category = sm3MDNew.helper.dataQuery.getMainTypeIndex(Integer.parseInt(secondaryItems[0][12]));
		} else if (mapDataGroups != null) {
			if (mapDataGroups.length > 0 && mapDataGroups[0] != null)
				category = sm3MDNew.helper.dataQuery.getMainTypeIndex(
						Integer.parseInt(mapDataGroups[0][1][0][12]));
			else if (mapDataGroups.length > 1 && mapDataGroups[1] != null)
				category = sm3MDNew.helper.dataQuery.getMainTypeIndex(
						Integer.parseInt(mapDataGroups[1][1][0][12]));
		}
		if (category > 0)
			loadCategoryDetails(category);
		else
			headerInfo = null;

	}

	/**
	 * Single-item search around cameraLatLng. The sponsor header comes from the last element of
	 * the intent headers. It returns 0 after posting 15 when both queries return nothing,
	 * otherwise 1 after posting 12.
	 */
	private int loadCategoryMarkers(int searchId){

		String[][][][] nearbyData = sm3MDNew.helper.dataQuery.getNearbyGroups(new int[]{searchId}, searchRadius, cameraLatLng.latitude,
				cameraLatLng.longitude);
		mapDataGroups = sm3MDNew.helper.dataQuery.getNearbyGroupsFor(new int[]{searchId}, searchRadius, cameraLatLng.latitude, cameraLatLng.longitude,
				languageIndex);

		loadCategoryDetails(Integer.parseInt(intentInfo.getHeaders()[intentInfo
				.getHeaders().length - 1]));

		if (nearbyData == null && mapDataGroups == null) {
			messageHandler.sendEmptyMessage(15);
			return 0;
		}

		// A missing half of the result clears its arrays, so addMarkers cannot draw rows left from
		// an earlier search.
		if (nearbyData != null) {
			if (nearbyData[0] != null) {
				mainItems = nearbyData[0][0];
				mainItemDetails = nearbyData[0][1];
			} else {
				mainItems = mainItemDetails = null;

			}
			if (nearbyData[1] != null) {
				secondaryItems = nearbyData[1][0];
				secondaryItemDetails = nearbyData[1][1];
			} else {
				secondaryItems = secondaryItemDetails = null;

			}
		} else {
			mainItems = mainItemDetails = null;
			secondaryItems = secondaryItemDetails = null;
		}

		int count = mainItems != null ? mainItems.length : 0;
		count += secondaryItems != null ? secondaryItems.length : 0;
		count += mapDataGroups != null ? (mapDataGroups[0] != null ? mapDataGroups[0][0].length
				: 0)
				+ (mapDataGroups[1] != null ? mapDataGroups[1][0].length : 0)
				: 0;
		totalCount = count;

		// The id arrays are rebuilt after the result arrays change, keeping marker indexes valid
		// for both.
		buildMapDataArrays();
		messageHandler.sendEmptyMessage(12);
		return 1;
	}

	/**
	 * Multi-subcategory search around cameraLatLng, using the same result handling as
	 * loadCategoryMarkers, except that the sponsor header is taken from the first result when
	 * needsCategoryRefresh is set.
	 */
	private int loadMarkersForIds(int[] ids){

		String[][][][] nearbyData = sm3MDNew.helper.dataQuery.getNearbyGroups(ids,
				searchRadius, cameraLatLng.latitude,
				cameraLatLng.longitude);
		mapDataGroups = sm3MDNew.helper.dataQuery.getNearbyGroupsFor(ids, searchRadius, cameraLatLng.latitude,
				cameraLatLng.longitude, languageIndex);

		if (nearbyData == null && mapDataGroups == null) {
			messageHandler.sendEmptyMessage(15);
			return 0;
		}

		if (nearbyData != null) {
			if (nearbyData[0] != null) {
				mainItems = nearbyData[0][0];
				mainItemDetails = nearbyData[0][1];
			} else {
				mainItems = mainItemDetails = null;

			}

			if (nearbyData[1] != null) {
				secondaryItems = nearbyData[1][0];
				secondaryItemDetails = nearbyData[1][1];
			} else {
				secondaryItems = secondaryItemDetails = null;

			}
		} else {
			mainItems = mainItemDetails = null;
			secondaryItems = secondaryItemDetails = null;
		}

		int count = mainItems != null ? mainItems.length : 0;
		count += secondaryItems != null ? secondaryItems.length : 0;
		count += mapDataGroups != null ? (mapDataGroups[0] != null && mapDataGroups[0][0] != null ? mapDataGroups[0][0].length
				: 0)
				+ (mapDataGroups[1] != null && mapDataGroups[1][0] != null ? mapDataGroups[1][0].length : 0)
				: 0;
		totalCount = count;

		buildMapDataArrays();

		// A restored result set already carries its header, so only live searches recompute it.
		if (needsCategoryRefresh) {
			loadInitialCategory();
		}

		messageHandler.sendEmptyMessage(12);
		return 1;
	}

	private void showCategoryBar(){
		subcategoryListView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams categoryBarParams = (RelativeLayout.LayoutParams) categoryBarLayout.getLayoutParams();
		categoryBarParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		categoryBarLayout.setLayoutParams(categoryBarParams);
		// The extra offset places the category-name toast above the now visible list.
		listOffset = itemHeight + itemHeight / 2 + subcategoryHeight;
	}

	private void hideCategoryBar(){
		subcategoryListView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams categoryBarParams = (RelativeLayout.LayoutParams) categoryBarLayout.getLayoutParams();
		categoryBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		categoryBarLayout.setLayoutParams(categoryBarParams);
		listOffset = itemHeight + itemHeight / 2;
	}

	/**
	 * Reports true when no category view is active, including when there are no views at all.
	 */
	private boolean allItemsInactive(){
		for(int i=0,l=categoryItemViews.length;i<l;i++){
			if((Boolean)categoryItemViews[i].getTag(R.id.id_isItemActive))
				return false;
		}
		return true;
	}

	@SuppressLint("ResourceType")
	private View createSubcategoryHeader(String title){

		View v = getLayoutInflater().inflate(R.layout.row1, null);
		TextView lbl = v.findViewById(R.id.r1_Lbl);
		lbl.setText(TextFormatter.format(title));
		lbl.setTextColor(getResources().getColor(R.color.MainMenuDirectory));
		lbl.setGravity(Gravity.CENTER);
		lbl.setTypeface(typeface);
		return v;
	}

	/**
	 * Shows a category name as a toast near its bar item. In the first-load case, when the item's
	 * x = id*itemHeight is at or past minScrollOffset, the bar is scrolled first and the method
	 * runs again on the next frame with fromButtons false.
	 */
	private void scrollItemIntoView(final String favItemName, final View v,
									boolean fromButtons) {

		int[] screenLoc = new int[2];
		v.getLocationOnScreen(screenLoc);
		final int scrollToX = v.getId() *itemHeight;

		if (scrollToX < minScrollOffset || !fromButtons) {
			int x = scrollToX;
			// The on-screen x is used unless the item sits left of its unscrolled x during the
			// first load.
			if (screenLoc[0] >= scrollToX || !isFirstLoad) {

				// For an item past the boundary, the toast is pulled left. For example,
				// minScrollOffset 1080, screen x 1200, 10 categories, id 7 and itemHeight 60 give
				// offset 120+180=300 and x=780.
				if (screenLoc[0] >= minScrollOffset) {
					int offset = screenLoc[0] - minScrollOffset;
					if (v.getId() < mainCategories.length - 1) {
						offset += (mainCategories.length - v.getId())
								*itemHeight;

					}
					x = minScrollOffset
							- offset;
				} else
					x = screenLoc[0];
			}

			int delay = 800;
			sm3MDNew.helper.viewBuilder.showToast(this,
					favItemName, delay, false,
					R.drawable.transparent_rounded_rectangle_with_border,
					new int[] { x, listOffset }, itemHeight);
		} else {
			// The target x, name and view go into tags so that the posted runnable can read them
			// after the scroll request.
			categoryScrollView.setTag(v.getId()
					* itemHeight);
			categoryScrollView.setTag(R.id.id_list_type, favItemName);
			categoryScrollView.setTag(R.id.id_isItemActive, v);
			categoryScrollView.postDelayed(new Runnable() {

				@Override
				public void run() {

					int scrollX = (Integer) categoryScrollView.getTag();
					categoryScrollView.smoothScrollTo(scrollX,
							categoryScrollView.getScrollY());

					scrollItemIntoView(
							(String) categoryScrollView.getTag(R.id.id_list_type),
							(View) categoryScrollView.getTag(R.id.id_isItemActive), false);

				}
			}, 0);
		}

	}

	/**
	 * Needs a ready map, which handler case 12 checks. It clears the old markers, adds the new
	 * ones with clustering, centres at the stored zoom and draws the searchRadius circle.
	 */
	private void showMarkersAt(LatLng loc){

		clearMap();
		addMarkers();
		googleMap.setMarkersClustering(true);

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
		googleMap.addCircle(
				new CircleOptions().center(loc).fillColor(circleFillColor)
						.radius(searchRadius).strokeColor(circleStrokeColor).strokeWidth(1)
		);
		updateSponsorInfo();
	}

	/**
	 * Fills the strip from headerInfo[0]: columns 0 and 1 are the two text lines, and column 8 is
	 * mapped to a logo resource. A resource of 0 hides the logo, and a null header hides the whole
	 * strip.
	 */
	private void updateSponsorInfo(){
		if(headerInfo != null) {
			sponsorLabel1.setText(TextFormatter.format(headerInfo[0][0]));
			sponsorLabel2.setText(TextFormatter.format(headerInfo[0][1]));
			int drawVal = sm3MDNew.helper
					.getIconResource(2, Integer
							.parseInt(headerInfo[0][8]));
			if (drawVal != 0) {
				sponsorLogo.setVisibility(View.VISIBLE);
				sponsorLogo.setImageResource(drawVal);
				sponsorLogo.setAdjustViewBounds(true);
				int logoSize =  Prefs.getIconSize(this);
				sponsorLogo.getLayoutParams().width = logoSize;
				sponsorLogo.getLayoutParams().height = logoSize;
			} else
				sponsorLogo.setVisibility(View.GONE);

			if (sponsorLayout.getVisibility() != View.VISIBLE)
				sponsorLayout.setVisibility(View.VISIBLE);
		}else {
			sponsorLayout.setVisibility(View.GONE);
		}
	}

	private void clearMap(){ googleMap.clear();}

	/**
	 * Runs on a marker tap: it shows the phone action and marks a marker as selected, closing the
	 * map-type panel and favourite mode.
	 */
	private void hideMapOptions(){

		phoneLabel.setVisibility(View.VISIBLE);
		mapTapped = mapCenterFlag = true;
		favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
		favouriteLabel.setVisibility(View.GONE);
		optionLabel.setTag(mapTypeNormal);
		mapTypeLayout.setVisibility(View.GONE);
	}

	/**
	 * Adds one clusterable marker per usable row in four passes (main, secondary, group 0, group
	 * 1). Each marker keeps its type and its row index, which later index the matching id array.
	 */
	private void addMarkers(){
		if (totalCount < 1)
			return;
		int count = mainItems != null ? mainItems.length : 0;

		String[] pos, details;
		myMarkerOption markerOptions;
		Marker marker;

		for (int i = 0; i < count; i++) {
			pos = mainItemDetails[i];
			details = mainItems[i];
			if (pos == null || details == null)
				continue;

			markerOptions = (myMarkerOption) createMarkerOptions(details,
					null, pos);
			markerOptions.setType(typeMainItem);
			// The index is the row position in its own array, which is why the id arrays must stay
			// in step with the result arrays.
			markerOptions.setIndex(i);
			markerOptions.icon(createMarkerIcon(markerOptions));

			marker = googleMap.addMarker(markerOptions);
			marker.setTag(markerOptions);

		}

		count = secondaryItems != null ? secondaryItems.length : 0;
		for (int i = 0; i < count; i++) {
			pos = secondaryItemDetails[i];
			details = secondaryItems[i];
			if (pos == null || details == null)
				continue;

			markerOptions = (myMarkerOption) createMarkerOptions(details, null, pos);
			markerOptions.setType(typeMixedSecondary);
			markerOptions.setIndex(i);

			markerOptions.icon(createMarkerIcon(markerOptions));

			marker = googleMap.addMarker(markerOptions);
			marker.setTag(markerOptions);

		}

		if (mapDataGroups == null)
			return;

		String[] names;

		// In a group, a row is skipped unless its position, details and names all exist.
		count = mapDataGroups[0] != null && mapDataGroups[0][1] != null ? mapDataGroups[0][1].length : 0;
		for (int i = 0; i < count; i++) {
			pos = mapDataGroups[0][2] != null ? mapDataGroups[0][2][i] : null;
			details = mapDataGroups[0][1][i];
			names = mapDataGroups[0][0] != null ? mapDataGroups[0][0][i] : null;
			if (pos == null || details == null || names == null)
				continue;

			markerOptions = (myMarkerOption) createMarkerOptions(details,
					names, pos);
			markerOptions.setType(typeSubMainItem);
			markerOptions.setIndex(i);
			markerOptions.icon(createMarkerIcon(markerOptions));

			marker = googleMap.addMarker(markerOptions);
			marker.setTag(markerOptions);

		}

		count = mapDataGroups[1] != null && mapDataGroups[1][1] != null ? mapDataGroups[1][1].length : 0;
		for (int i = 0; i < count; i++) {
			pos = mapDataGroups[1][2] != null ? mapDataGroups[1][2][i] : null;
			details = mapDataGroups[1][1][i];
			names = mapDataGroups[1][0] != null ? mapDataGroups[1][0][i] : null;
			if (pos == null || details == null || names == null)
				continue;

			markerOptions = (myMarkerOption) createMarkerOptions(details, names, pos);
			markerOptions.setType(typeSubItem);
			markerOptions.setIndex(i);
			markerOptions.icon(createMarkerIcon(markerOptions));

			marker = googleMap.addMarker(markerOptions);
			marker.setTag(markerOptions);

		}
	}

	/**
	 * Any id other than small or large falls to medium, and the medium id is what gets saved. The
	 * chosen label gets the light background and the other two the dark one.
	 */
	private void setRadius(int radiusMode){

		switch (radiusMode) {
		case R.id.ShowNearestLocationHMMapViewLblLargeRadius:

			searchRadius = radiusLargeMeters;
			smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
			mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
			largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
			break;
		case R.id.ShowNearestLocationHMMapViewLblSmallRadius:

			searchRadius = radiusSmallMeters;
			smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
			mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
			largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);

			break;
		case R.id.ShowNearestLocationHMMapViewLblMediumRadius:
		default:
			radiusMode = R.id.ShowNearestLocationHMMapViewLblMediumRadius;
			searchRadius = radiusMediumMeters;
			smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
			mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
			largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
			break;
		}

		sm3MDNew.helper.saveRadius(this, radiusMode);
		mapTypeLayout.setVisibility(View.GONE);
		favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
		favouriteLabel.setVisibility(View.GONE);
		optionLabel.setTag(mapTypeNormal);
		// During setup this only records the radius; afterwards every change searches again.
		if (!isFirstLoad)
			searchNearby(true);
	}

	/**
	 * getIconResource returns 0 for alternate types, which then use the generated bitmap; a
	 * missing bitmap falls back to listItemIndex as a resource id.
	 */
	private BitmapDescriptor createMarkerIcon(myMarkerOption markerOptions){

		int rawIcon = markerOptions.getIconResource();
		BitmapDescriptor descriptor;
		if (rawIcon == 0) {
			Bitmap bmpMarker = markerOptions.getMarkerBitmap();
			if (bmpMarker != null)
				descriptor = BitmapDescriptorFactory.fromBitmap(bmpMarker);
			else
				descriptor = BitmapDescriptorFactory
						.fromResource(listItemIndex);
		} else
			descriptor = BitmapDescriptorFactory.fromResource(rawIcon);
		return descriptor;
	}

	/**
	 * A null or blank coordinate string becomes 0.0; for example, pos ["", "96.1"] places the
	 * marker at latitude 0.0.
	 */
	private MarkerOptions createMarkerOptions(String[] details, String[] names,
											  String[] pos){

		String tLatStr = pos[0], tLonStr = pos[1];
		double lat = tLatStr != null && tLatStr.trim().length() > 0 ? Double
				.parseDouble(tLatStr) : 0.0, lon = tLonStr != null
				&& tLonStr.trim().length() > 0 ? Double.parseDouble(tLonStr)
				: 0.0;

		MarkerOptions markerOptions = new myMarkerOption(
				details, names).position(new LatLng(lat, lon)).clusterable(true);

		return markerOptions;
	}

	/**
	 * With the network provider off, it broadcasts the location settings action; otherwise it
	 * registers for network fixes with no minimum time or distance, as long as gpsHelper.canCall()
	 * allows it.
	 */
	private void requestLocationUpdates(){

		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.putExtra("enabled", true);
			sendBroadcast(intent);
		} else {
			if (!gpsHelper.canCall())
				return;

			try {

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L,
						0, new LocationListener() {

							@Override
							public void onLocationChanged(Location location) {

								Location loc = null;
								if (location == null) {
									loc = locationManager
											.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								} else {
									loc = location;
								}

								// The listener removes itself after the first non-null fix, so
								// only one real update is kept.
								if (location != null) {
									locationManager.removeUpdates(this);
								}
								lastLocationLatLng = new LatLng(
										loc.getLatitude(), loc.getLongitude());
								// userLatLng is set here only after the map has loaded and only if
								// it is still unset, so the home position is not overwritten.
								if (userLatLng == null && mapLoaded){
									userLatLng = lastLocationLatLng;
								}
							}

							@Override
							public void onProviderDisabled(String provider) {

							}

							@Override
							public void onProviderEnabled(String provider) {

							}

							@Override
							public void onStatusChanged(String provider,
														int status, Bundle extras) {

							}
						});
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns null rather than an empty array when nothing is selected, which searchNearby turns
	 * into message 15.
	 */
	private int[] getSelectedIds(){
		if(selectedIds.size()<1)
			return null;
		int[] ary = new int[selectedIds.size()];
		for (int i = 0, j = ary.length; i < j; i++) {
			ary[i] = selectedIds.get(i);
		}
		return ary;
	}

	/**
	 * Collapses the list, then searches on a worker. Without network it returns before showing the
	 * dialog or posting anything.
	 */
	private void searchNearby(boolean showDialog){

		if (subcategoryListView != null)
			if (subcategoryListView.getVisibility() == View.VISIBLE)
				hideCategoryBar();
		if (!sm3MDNew.helper.isNetworkAvailable(ShowNearestBusinessLocationHM.this))
			return;
		if (showDialog)
			showProgressDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// No search centre: case 14 shows the GPS error.
				if(cameraLatLng == null) {
					messageHandler.sendEmptyMessage(14);
					return;
				}
				if (extraItemInfo != null) {
					loadCategoryMarkers(selectedIds.get(0));
				} else {
					// The selection is rebuilt in category then subcategory order; the order
					// carries through to filterSelectedIds and loadDetails.
					selectedIds = new Vector<Integer>();
					int count = selectedSubFlags.length;
					for (int i = 0; i < count; i++) {
						int subCount = selectedSubFlags[i].length;
						for (int j = 0; j < subCount; j++) {
							if (selectedSubFlags[i][j]) {
								int id = Integer
										.parseInt(itemNames[i][j][itemNames[i][j].length - 1]);
								if (!selectedIds.contains(id))
									selectedIds.add(id);
							}
						}
					}
					int[] selected = getSelectedIds();
					if (selected == null) {
						messageHandler.sendEmptyMessage(15);
						return;
					}
					loadMarkersForIds(selected);
				}
			}
		}).start();
	}

	/**
	 * For main and sub-main markers, narrows the marker's ids to selected ones that also have rows
	 * for this record's type in column 12. It returns an empty array, not null, when none match.
	 */
	private int[] getSelectedSubIds(myMarkerOption markerOption){

		boolean isSub = markerOption.isSecondaryType();
		int typeId = Integer.parseInt(markerOption.getDetails()[12]);
		Vector<Integer> vec = new Vector<Integer>();
		int[] ids;
		int count;
		if (isSub) {

			ids = filterSelectedIds(subMainItemIds[markerOption.getIndex()]);
			count = (ids != null) ? ids.length : 0;
			for (int i = 0; i < count; i++) {
				if (sm3MDNew.helper.dataQuery.getBranchIdsFor(typeId,ids[i]) != null)
					vec.add(ids[i]);
			}
		} else {

			ids = filterSelectedIds(mainItemIds[markerOption.getIndex()]);
			count = (ids != null) ? ids.length : 0;
			for (int i = 0; i < count; i++) {
				if (sm3MDNew.helper.dataQuery.getIdsFor(typeId, ids[i])  != null)
					vec.add(ids[i]);
			}
		}

		// Copies the matches into an array in selection order.
		count = vec.size();
		ids = new int[count];
		for (int i = 0, j = ids.length; i < j; i++)
			ids[i] = vec.get(i);
		return ids;
	}

	/**
	 * Skipped while finishing, since a dialog cannot be shown then. The first call creates the
	 * wait dialog, and later calls show it again only if it is hidden.
	 */
	private void showProgressDialog(){
		if (isFinishing())
			return;
		if (loadingDialog == null) {
			loadingDialog = sm3MDNew.helper.viewBuilder.createWaitDialog(this,
				getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]
			);
		} else if(!loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	private List<Integer> toIntegerList(int[] intArray) {
		int intArrLen = intArray.length;
		final List<Integer> converted = new ArrayList<Integer>();
		for (int i = 0; i < intArrLen; i++) {
			converted.add(intArray[i]);
		}
		return converted;
	}

	/**
	 * Handles a row picked in the subcategory dialog. In favourite mode the picked id is saved.
	 * Otherwise it opens the map detail screen with that single subcategory id and its one loaded
	 * row.
	 */
	private void openSubItemDetail(int position){

		boolean openFavourite = (Boolean) favouriteLabel
				.getTag(R.id.id_AroundMe_onFavouriteClick);
		String[] details;
		// The ids were stored on the list by showSubcategoryDialog in the same order as the
		// adapter rows.
		int[] tag = (int[]) dialogListView
				.getTag(R.id.id_AroundMe_subcategory_lineNos);
		myMarkerOption markerOptions = (myMarkerOption) selectedMarker
				.getTag();
		boolean isSub = markerOptions.isSecondaryType();
		if (openFavourite){
			saveFavourite(tag[position]);
		}else{
			details = markerOptions.getDetails();
			Intent in = new Intent(this, BusinessDetailShowForMap.class);
			in.putExtra(getResources().getString(R.string.IntentExtra_DetailShow),
					details);
			in.putExtra(getResources().getString(R.string.IntentExtra_Arritem),
					markerOptions.getRawDetails());
			in.putExtra(getResources().getString(R.string.IntentExtra_ItemType),
					new int[] { tag[position] });
			in.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude),
					(String[]) null);
			in.putExtra(getResources().getString(R.string.IntentExtra_ListItem),
					(int[]) null);
			in.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), isSub);
			int parsedId = Integer
					.parseInt(details[8]);
			String[] subDetail = isSub ? sm3MDNew.helper.dataQuery.loadRow(parsedId, tag[position], Boolean.FALSE)
					: sm3MDNew.helper.dataQuery.loadRow(parsedId, tag[position], Boolean.FALSE);
			in.putExtra(getResources().getString(R.string.IntentExtra_ArrCount), 1);
			in.putExtra(getResources().getString(R.string.IntentExtra_ItemPrefix) + 0,
					subDetail);

			startActivity(in);
		}
	}

	/**
	 * Saves the selected marker as a favourite under subcategory itemId. The main type index comes
	 * from column 12 for secondary records and from the last element otherwise.
	 */
	private void saveFavourite(int itemId) {

		myMarkerOption selectedData = (myMarkerOption) selectedMarker.getTag();
		String[] data = selectedData.getDetails();
		boolean isSecondary = selectedData.isSecondaryType();
		int typeId = isSecondary ? sm3MDNew.helper.dataQuery.getMainTypeIndex(Integer.parseInt(data[12])) : sm3MDNew.helper.dataQuery
				.getMainTypeIndex(Integer.parseInt(data[data.length - 1]));

		String[] mainData = sm3MDNew.helper.dataQuery.getCategoryInfo(typeId);
		String[] subData = itemsById.get(itemId);
		String iName = sm3MDNew.helper.dataQuery.getDisplayName(
				selectedData.getRawDetails(), data, 2, 0);
		boolean isSub = selectedData.isAlternateType();
		int[] subId = {};
		if(!isSub) {
			if (isSecondary) {
				subId = sm3MDNew.helper.dataQuery.getBranchIdsFor(Integer.parseInt(data[12]), itemId);
			} else {
				subId = sm3MDNew.helper.dataQuery.getIdsFor(Integer.parseInt(data[12]), itemId);
			}
		}
		// The item count is "0" for alternate types or when no id list is found; otherwise it is
		// countItems over the found ids.
		String str = isSub ? "0" : "" + (subId == null ? "0" : sm3MDNew.helper.dataQuery.countItems(subId));
		boolean insertDb = sm3MDNew.helper.saveFavourite(
				this, data[8], data[12], iName,
				subData[8], itemId + "", isSecondary,
				mainData != null ? mainData[8] : "0",
				mainData != null ? mainData[mainData.length - 1] : "0", str,
				sm3MDNew.helper.getFavouriteKey(selectedData
						.getRawDetails(), data)
		);
		String successStr = insertDb ? getResources()
				.getStringArray(R.array.insert_favourite_success_text)[languageIndex]
				: getResources()
				.getStringArray(R.array.insert_favourite_fail_text)[languageIndex];
		sm3MDNew.helper.viewBuilder.showToast(this, successStr, 0, false,
				R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);

	}

	/**
	 * Keeps the order of selectedIds, not the input order; for example, selectedIds [7,3,9] and
	 * input [3,5,7] give [7,3].
	 */
	private int[] filterSelectedIds(int[] idsToCheck){
		if(idsToCheck == null)
			return null;
		List<Integer> validIds = toIntegerList(idsToCheck);
		Vector<Integer> ids = new Vector<Integer>();
		for(int id : selectedIds)
			if(validIds.contains(id))
				ids.add(id);
		int[] idArray = new int[ids.size()];
		for(int i=0,l=idArray.length;i<l;i++){
			idArray[i] = ids.get(i);
		}
		return idArray;
	}

	/**
	 * Creates the dialog on first use, fills it with the itemsById rows for ids and keeps ids on
	 * the list so that a row position maps back to its id.
	 */
	@SuppressLint("UseValueOf")
	private void showSubcategoryDialog(int[] ids) {

		if (radiusDialog == null)
			createSubcategoryDialog();
		int count = ids.length;
		String[][] vec = new String[count][];
		for (int i = 0; i < count; i++)
			vec[i] = itemsById.get(ids[i]);

		BusinessListAdapter adp = new BusinessListAdapter(vec);
		dialogListView.setAdapter(adp);
		dialogListView.setTag(R.id.id_AroundMe_subcategory_lineNos, ids);
		if (!radiusDialog.isShowing())
			radiusDialog.show();
	}

	/**
	 * The no-argument adapter is in checkbox mode over itemNames[selectedMainIndex], so
	 * selectedMainIndex must be valid here.
	 */
	private void resetAdapter(){

		subcategoryAdapter = new BusinessListAdapter();
		subcategoryListView.setAdapter(subcategoryAdapter);
		if (subcategoryHeight == 0)
			subcategoryListView.setTag(Boolean.TRUE);
	}

	/**
	 * A ProgressDialog is only the container for progressView. It must be shown before
	 * setContentView replaces its content; case 13 reuses it afterwards.
	 */
	private void showDetailDialog(){

		loadingProgress = new ProgressDialog(this);
		loadingProgress.show();
		loadingProgress.setContentView(progressView);
		loadingProgress.setCancelable(true);
		loadingProgress.setCanceledOnTouchOutside(true);
	}

	/**
	 * Supplies only the inner content; getInfoWindow returning null keeps the map's default frame
	 * around it.
	 */
	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private class MarkerInfoWindowAdapter implements HuaweiMap.InfoWindowAdapter {

		public MarkerInfoWindowAdapter() {

		}

		@Override
		public View getInfoContents(Marker marker) {

			View viewInfoContent = getLayoutInflater().inflate(R.layout.row1, null);

			TextView lbl = (TextView) viewInfoContent.findViewById(R.id.r1_Lbl);
			lbl.setSingleLine(false);
			// The snippet goes first and the title, built by buildTitle in case 16, follows on a
			// new line.
			lbl.setText(TextFormatter.format(marker.getSnippet()) + "\n"
					+ marker.getTitle());

			lbl.setTextAppearance(ShowNearestBusinessLocationHM.this, R.style.MyTextStyleBlack);
			lbl.setTypeface(typeface);
			lbl.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			return viewInfoContent;

		}

		@Override
		public View getInfoWindow(Marker marker) {

			return null;
		}
	}

	/**
	 * The negative bottom margin is the row gap factor times paddingSize; for example, 2*20 gives
	 * -40, pushing an inactive item down, and selectCategory sets it back to 0.
	 */
	private void collapseItemMargin (View itemView) {
		int itemHeigthCount =
				sm3MDNew.helper.getRowGapFactor(this);
		LayoutParams lParams = (LinearLayout.LayoutParams) itemView
				.getLayoutParams();
		lParams.bottomMargin = -(itemHeigthCount * paddingSize);
		itemView.setLayoutParams(lParams);
	}

	/**
	 * With the list open, a tap on the current category or on an inactive one toggles it; with the
	 * list closed, only inactive ones toggle. A toggle sets every subcategory of the group to the
	 * opposite of its active state.
	 */
	private void onCategoryClick(View v) {

		int pos = v.getId();
		boolean isMainActive = (Boolean) v.getTag(R.id.id_isMainActive);
		boolean isItemActive = (Boolean) v.getTag(R.id.id_isItemActive);
		boolean isSelected = true;
		if(subcategoryListView.getVisibility() == View.VISIBLE){
			isSelected = selectedMainIndex == pos || !isItemActive ;
		}else{
			isSelected = !isItemActive;
		}
		selectedMainIndex = pos;
		if(isSelected){
			setItemFlags(pos, true, !isMainActive, null);
			toggleCategoryItem(v);
		}

		// On first load the toggle searches at once; afterwards it opens the subcategory list for
		// the tapped category instead.
		if(subcategoryListView.getVisibility() != View.VISIBLE){
			if(isFirstLoad)
				searchNearby(true);
			else {
				resetAdapter();
				showCategoryBar();
				hideLabel.setText(TextFormatter.format(downArrowText));
				hideLabel.setTag(Boolean.FALSE);
			}
		}else{
			resetAdapter();
		}
	}

	/**
	 * Only main and sub-main markers open a detail screen. With more than one matching subcategory
	 * the chooser opens first; otherwise the record, the ids and the loaded rows are sent as
	 * extras.
	 */
	private void openMarkerDetail(myMarkerOption currentData){

		int type = currentData.getType();
		boolean isSingleCategory = type == typeMainItem
				|| type == typeSubMainItem;

		if (isSingleCategory) {
			int[] selected = getSelectedSubIds(currentData);
			if (selected != null && selected.length > 1) {
				showSubcategoryDialog(selected);
				return;
			}
			Intent in = new Intent(this, BusinessDetailShowForMap.class);
			in.putExtra(getResources().getString(R.string.IntentExtra_DetailShow),
					currentData.getDetails());
			in.putExtra(getResources().getString(R.string.IntentExtra_Arritem),
					currentData.getRawDetails());
			in.putExtra(getResources().getString(R.string.IntentExtra_ItemType),
					currentData.getIdList());
			in.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude),
					currentData.getDetailNames());
			in.putExtra(getResources().getString(R.string.IntentExtra_ListItem),
					currentData.getDetailIds());
			in.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
					currentData.isSecondaryType());

			// Each grouped row is sent under ItemPrefix+i, with its count under ArrCount.
			String[][] arr = currentData.getSubItemArray();
			int count = arr != null ? arr.length : 0;
			in.putExtra(getResources().getString(R.string.IntentExtra_ArrCount), count);
			for (int i = 0; i < count; i++)
				in.putExtra(getResources().getString(R.string.IntentExtra_ItemPrefix) + i,
						arr[i]);
			startActivity(in);
		}
	}

	/**
	 * Stores phoneInfo for onRequestPermissionsResult. An entry whose first field equals the
	 * mdLblViberIcon string opens a chat with fields 2 and 3. On API 23 and above without
	 * CALL_PHONE it requests the permission first, and the dialog then follows from the result
	 * callback.
	 */
	private void callPhone(String[] phoneInfo){
		pendingPhoneInfo = phoneInfo;
		if (phoneInfo[0].equals(getResources().getString(R.string.mdLblViberIcon))) {
			ViberHelper.openChat(this, phoneInfo[2], phoneInfo[3]);
		}else {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, requestCallCode);
				} else {
					sm3MDNew.helper.viewBuilder.showDirectCallDialog(this, ((myMarkerOption) selectedMarker.getTag()).getSnippetText(),
							phoneInfo, languageIndex, null, "", null, sm3MDNew.helper.hasPermission(android.Manifest.permission.CALL_PHONE));
				}
			} else {
				sm3MDNew.helper.viewBuilder.showDirectCallDialog(this, ((myMarkerOption) selectedMarker.getTag()).getSnippetText(),
						phoneInfo, languageIndex, null, "", null, sm3MDNew.helper.hasPermission(android.Manifest.permission.CALL_PHONE));
			}
		}
	}

	private void onSubItemClick(View v){
		callPhone((String[])v.getTag());
	}

	private void onItemClick(View v){
		callPhone((String[])v.getTag());
	}

	/**
	 * Builds one card for the merged or single entry: the marker name, one line per subcategory
	 * id, then phone tiles two per row. For example, with 3 tiles the first row is added after
	 * tile 1, and tile 2 gets a filler and its own row.
	 */
	private void addSubItemsToLayout(LinearLayout parent, int[] lineIds, String[] subDetails){

		LinearLayout llItemHolder = new LinearLayout(this);
		llItemHolder.removeAllViews();
		llItemHolder.setOrientation(LinearLayout.VERTICAL);
		llItemHolder.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
		llItemHolder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView marker = sm3MDNew.helper.viewBuilder
				.createStyledTextView(
				this, ((myMarkerOption) selectedMarker
				.getTag()).getSnippetText(), R.style.MyTextStyleBlack);
		marker.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		llItemHolder.addView(marker, lParams);

		int len = lineIds.length;
		for (int i = 0; i < len; i++) {

			String str = sm3MDNew.helper
					.getLocalizedName(itemsById
					.get(lineIds[i]), languageIndex);

			TextView lbl = sm3MDNew.helper.viewBuilder.createStyledTextView(
					this, str,
					R.style.MyTextStyleBlack);
			lbl.setPadding(paddingSize, 0, paddingSize, 0);
			llItemHolder.addView(lbl, lParams);
		}

		len = subDetails.length;
		LinearLayout itemHolder = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
		int[] drawMe = sm3MDNew.helper.getContactIconSize();
		String[] detail;

		for (int detIndex = 0; detIndex < len; detIndex++) {

			detail = sm3MDNew.helper.dataQuery.parsePhone(subDetails[detIndex]);

			LinearLayout llBusinessDetailItemLsLl = sm3MDNew.helper.viewBuilder.createEmptyRow(this);

			lParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.CENTER_VERTICAL;
			View appIcon;
			// A type above 1 gets an icon image; otherwise a red text icon is built from field 0.
			if (Integer.parseInt(detail[1]) > 1) {
				appIcon = sm3MDNew.helper.viewBuilder.createSizedImage(
						this,
						sm3MDNew.helper.getIconResource(0, Integer.parseInt(detail[1])), drawMe,
						"android.widget.LinearLayout");
				appIcon.setPadding(paddingSize, 0, 0, 0);
				llBusinessDetailItemLsLl.addView(appIcon);
			} else {
				marker = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "",
						R.style.MyTextStyleRedNormal);
				marker.setText(sm3MDNew.helper.formatIconText(
						detail[0], 0, 1, 1.8f));
				marker.setPadding(paddingSize, 0,
						0, 0);
				llBusinessDetailItemLsLl.addView(marker, lParams);
			}

			TextView llBusinessDetailItemLbl = sm3MDNew.helper.viewBuilder
					.createStyledTextView(this,
							sm3MDNew.helper.formatPhone(detail[2], false),
							R.style.MyTextStyleBlack);
			llBusinessDetailItemLbl.setPadding(paddingSize, paddingSize,
					paddingSize, paddingSize);
			llBusinessDetailItemLsLl.addView(llBusinessDetailItemLbl,
					lParams);
			llBusinessDetailItemLsLl.setTag(detail);
			llBusinessDetailItemLsLl
					.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
			llBusinessDetailItemLsLl
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							onSubItemClick(v);
						}
					});

			lParams = new LinearLayout.LayoutParams(0,
					(int) getResources().getDimension(
							R.dimen.DIR_DetailPhHeight)
					, 1);

			int remainderDet = detIndex % 2;
			if (remainderDet == 0)
				lParams.rightMargin = paddingSize;
			// The same as detIndex < 2: only the first row of tiles gets a top margin.
			if (detIndex == 0 || detIndex < 2)
				lParams.topMargin = paddingSize;
			if (detIndex < len - 1)
				lParams.bottomMargin = paddingSize;

			// Bottom padding is added only for the last tile's row.
			itemHolder.setPadding(paddingSize, 0, paddingSize,
					(detIndex < len - 1) ? 0 : paddingSize);

			itemHolder.addView(llBusinessDetailItemLsLl, lParams);
			// fills the empty half of the last row
			if (remainderDet == 0 && len % 2 != 0 && detIndex >= len - 1) {
				llBusinessDetailItemLbl = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "",
						R.style.MyTextStyle);
				llBusinessDetailItemLbl.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
				itemHolder.addView(llBusinessDetailItemLbl, new LinearLayout.LayoutParams(
						0, LayoutParams.WRAP_CONTENT, 1));
			}

			// A single tile leaves the loop at once, with its filler, in a row of its own.
			if (len < 2) {
				llItemHolder.addView(itemHolder);
				break;
			}
			// Odd-indexed tiles close a row and start a new one; an even-indexed last tile closes
			// its half-filled row.
			if (detIndex > 0) {
				if (remainderDet > 0) {
					llItemHolder.addView(itemHolder);
					itemHolder = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
				} else if (detIndex == len - 1)
					llItemHolder.addView(itemHolder);
			}

		}
		parent.addView(llItemHolder);
	}

	private View createDetailView(){
		View v = getLayoutInflater().inflate(R.layout.business_detail_item, null, false);
		v.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
		v.setPadding(0, 0, 0, paddingSize);
		return v;
	}

	/**
	 * Builds one card for a single grouped subcategory with the same two-column phone grid as
	 * addSubItemsToLayout; the marker name heads it only when showMainTitle is set.
	 */
	private void addCategoryItemsToLayout(LinearLayout parent, int lineId, String[] details, boolean showMainTitle){

		LinearLayout llItemHolder = new LinearLayout(this);
		llItemHolder.setOrientation(LinearLayout.VERTICAL);
		llItemHolder.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
		llItemHolder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (showMainTitle) {
			TextView marker = sm3MDNew.helper.viewBuilder.createStyledTextView(
					this, ((myMarkerOption) selectedMarker
							.getTag()).getSnippetText(), R.style.MyTextStyleBlack);
			marker.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			llItemHolder.addView(marker, lParams);
		}

		String str = sm3MDNew.helper.getLocalizedName(itemsById
				.get(lineId), languageIndex);

		TextView lbl = sm3MDNew.helper.viewBuilder.createStyledTextView(
				this, str,
				R.style.MyTextStyleBlack);
		lbl.setPadding(paddingSize, 0, paddingSize, 0);
		llItemHolder.addView(lbl, lParams);


		int len = details.length;
		LinearLayout itemHolder = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
		int[] drawMe = sm3MDNew.helper.getContactIconSize();
		String[] detail;

		for (int detIndex = 0; detIndex < len; detIndex++) {

			detail = sm3MDNew.helper.dataQuery.parsePhone(details[detIndex]);

			LinearLayout llBusinessDetailItemLsLl = sm3MDNew.helper.viewBuilder.createEmptyRow(this);

			lParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.CENTER_VERTICAL;
			View appIcon;
			if (Integer.parseInt(detail[1]) > 1) {
				appIcon = sm3MDNew.helper.viewBuilder.createSizedImage(
						this,
						sm3MDNew.helper.getIconResource(0, Integer.parseInt(detail[1])), drawMe,
						"android.widget.LinearLayout");
				appIcon.setPadding(paddingSize, 0, 0, 0);
				llBusinessDetailItemLsLl.addView(appIcon);
			} else {
				lbl = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "",
						R.style.MyTextStyleRedNormal);
				lbl.setText(sm3MDNew.helper.formatIconText(
						detail[0], 0, 1, 1.8f));
				lbl.setPadding(paddingSize, 0,
						0, 0);
				llBusinessDetailItemLsLl.addView(lbl, lParams);
			}

			TextView llBusinessDetailItemLbl = sm3MDNew.helper.viewBuilder
					.createStyledTextView(this,
							sm3MDNew.helper.formatPhone(detail[2], false),
							R.style.MyTextStyleBlack);
			llBusinessDetailItemLbl.setPadding(paddingSize, paddingSize,
					paddingSize, paddingSize);
			llBusinessDetailItemLsLl.addView(llBusinessDetailItemLbl,
					lParams);
			llBusinessDetailItemLsLl.setTag(detail);
			llBusinessDetailItemLsLl
					.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
			llBusinessDetailItemLsLl
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							onItemClick(v);
						}
					});

			lParams = new LinearLayout.LayoutParams(0,
					(int) getResources().getDimension(
							R.dimen.DIR_DetailPhHeight)
					, 1);

			int remainderDet = detIndex % 2;
			if (remainderDet == 0)
				lParams.rightMargin = paddingSize;
			if (detIndex == 0 || detIndex < 2)
				lParams.topMargin = paddingSize;
			if (detIndex < len - 1)
				lParams.bottomMargin = paddingSize;

			itemHolder.setPadding(paddingSize, 0, paddingSize,
					(detIndex < len - 1) ? 0 : paddingSize);

			itemHolder.addView(llBusinessDetailItemLsLl, lParams);
			// fills the empty half of the last row
			if (remainderDet == 0 && len % 2 != 0 && detIndex >= len - 1) {
				llBusinessDetailItemLbl = sm3MDNew.helper.viewBuilder.createStyledTextView(this, "",
						R.style.MyTextStyle);
				llBusinessDetailItemLbl.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
				itemHolder.addView(llBusinessDetailItemLbl, new LinearLayout.LayoutParams(
						0, LayoutParams.WRAP_CONTENT, 1));
			}

			if (len < 2) {
				llItemHolder.addView(itemHolder);
				break;
			}
			if (detIndex > 0) {
				if (remainderDet > 0) {
					llItemHolder.addView(itemHolder);
					itemHolder = sm3MDNew.helper.viewBuilder.createEmptyRow(this);
				} else if (detIndex == len - 1)
					llItemHolder.addView(itemHolder);
			}

		}
		parent.addView(llItemHolder);
	}

	/**
	 * Rebuilds the panel contents each time inside a new ScrollView. The merged or single entry
	 * from extra comes first, then one card per grouped subcategory with spacers between them; the
	 * marker name appears once.
	 */
	private void populateDetailView(View v, myMarkerOption currentData){

		LinearLayout llRaw = v.findViewById(R.id.BusinessDetailItemLlRaw);
		llRaw.removeAllViews();
		llRaw.setOrientation(LinearLayout.VERTICAL);
		llRaw.setBackgroundColor(Color.TRANSPARENT);
		llRaw.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ScrollView sv = new ScrollView(this);
		sv.setVerticalFadingEdgeEnabled(false);
		sv.setVerticalScrollBarEnabled(false);
		sv.setLayoutParams(lParams);

		LinearLayout mainHolder = new LinearLayout(this);
		mainHolder.setOrientation(LinearLayout.VERTICAL);
		mainHolder.removeAllViews();
		mainHolder.setLayoutParams(lParams);

		sv.addView(mainHolder);
		llRaw.addView(sv);

		Vector<Integer> ids = currentData.getIdVector();
		Vector<String[]> groupedData = currentData.getGroupedDetails();

		Object[] extraData = currentData.getExtra();
		if (extraData != null) {
			int[] lineIds = (int[]) extraData[0];
			String[] subDetails = (String[]) extraData[1];

			addSubItemsToLayout(mainHolder, lineIds, subDetails);
		}

		if(ids != null && ids.size() > 0){
			int len = ids.size();
			String[] gData;
			for(int i=0;i<len;i++){
				gData = groupedData.get(i);
				// The marker title goes on the first group card only when no extra card has shown
				// it already.
				addCategoryItemsToLayout(mainHolder, ids.get(i), gData, extraData == null && i == 0);
				if(i < len -1) {
					mainHolder.addView(sm3MDNew.helper
							.createSpacer(this, LayoutParams.MATCH_PARENT,
									paddingSize,
							LayoutParams.MATCH_PARENT));
				}
			}
		}

	}

	/**
	 * The detail view is created once and refilled for each marker from its loaded details.
	 */
	private void showDetailPanel(){

		if (progressView == null)
			progressView = createDetailView();
		myMarkerOption currentData = (myMarkerOption) selectedMarker.getTag();
		populateDetailView(progressView, currentData);
	}

	/**
	 * Resolves the sponsor target on a worker and posts 18 with the chosen content row. It reads
	 * headerInfo, which exists while the strip is visible. The ids come from the last elements of
	 * header rows 1 and 2.
	 */
	private void openSponsorLink(){
		showProgressDialog();

		new Thread(new Runnable() {

			@Override
			public void run() {

				int headerId = Integer.parseInt(headerInfo[1][headerInfo[1].length - 1]);
				int listId = Integer.parseInt(headerInfo[2][headerInfo[2].length - 1]);

				Message msg = new Message();
				msg.what = 18;
				int drawMe = sm3MDNew.helper.getIconResource(1, 0);
				String[] aryContent = null;
				if (intentItemInfo != null) {
					aryContent = intentItemInfo.clone();
				} else {
					String[][] vec = sm3MDNew.helper.dataQuery.getCategoryList(headerId);
					if (vec != null) {
						// With several rows one is picked at random; a single row is used
						// directly.
						aryContent = vec[vec.length > 1 ? sm3MDNew.helper.randomIndex(vec.length) : 0];
					}
				}


				if (aryContent != null) {
					drawMe =  sm3MDNew.helper.getIconResource(1, Integer.parseInt(aryContent[8]));

					int[] intList = sm3MDNew.helper.dataQuery.findSponsorIndex(listId, Integer.parseInt(aryContent[aryContent.length - 1]));
					// The sponsor row becomes the addresses only when the lookup's second value
					// matches the header's type id; otherwise the addresses are cleared.
					if (intList != null) {
						if (intList[1] == headerId)
							intentInfo
									.setAddresses(sm3MDNew.helper.dataQuery.getSponsorRow(intList[0]));
						else
							intentInfo.setAddresses(null);
					} else
						intentInfo.setAddresses(null);
				}

				int[] arrIntentInfo = sm3MDNew.helper.dataQuery.getSponsorPair(listId);
				if (arrIntentInfo != null) {
					intentInfo.setIcons(sm3MDNew.helper.dataQuery.getSponsorRow(arrIntentInfo[0]));
					intentInfo
							.setCount(arrIntentInfo[1]);
				}

				intentInfo.setType(drawMe);
				msg.obj = aryContent;
				messageHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Loads the header rows into intentInfo and starts Branch when the sponsor row has a non-empty
	 * value at column 11, otherwise BusinessDetailMain, with request code 18.
	 */
	private void openDetailActivity(BusinessIntentExtraInfo intentInfo,
									String[] listInfo){
		intentInfo.setHeaders(headerInfo[2]);
		intentInfo.setHeaders(listInfo);
		intentInfo.setNotes(headerInfo[1]);
		intentInfo.setPhones(headerInfo[0]);
		String tempIndex = "" +  sm3MDNew.helper.getIconResource(2, Integer
				.parseInt(headerInfo[0][8]))
				;
		if (!tempIndex.equals("0"))
			intentInfo.setTitle(tempIndex);

		String branchId = headerInfo[0][11];
		Intent in = null;
		if (branchId != null && branchId.length() > 0) {
			in = new Intent(ShowNearestBusinessLocationHM.this,
					Branch.class);
		} else {
			in = new Intent(ShowNearestBusinessLocationHM.this,
					BusinessDetailMain.class);
		}
		in.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo),
				intentInfo);
		startActivityForResult(in, 18);
	}

	/**
	 * Runs in two modes: the no-argument constructor gives checkbox rows for the subcategories of
	 * selectedMainIndex, and the array constructor gives text rows for the chooser dialog.
	 */
	private class BusinessListAdapter extends BaseAdapter {

		private int viewType = 1;
		private int TYPE_CHECKBOX = 1;
		private String[][] items;
		private int TYPE_TEXT = 2;
		private int selectedPosition = -1, highlightColor;
		private int[] rowColors;

		@SuppressLint({ "NewApi", "ResourceType" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A listener is attached only when a row is inflated; recycled rows keep theirs and
			// are rebound below.
			if ((v == null) && viewType == TYPE_CHECKBOX) {
				v = getLayoutInflater().inflate(R.layout.row1_checkbox1, parent, false);
				TextView lbl = v.findViewById(R.id.Row1ChkBox1Lbl);
				lbl.setTypeface(typeface);

				CheckBox chk = v.findViewById(R.id.Row1ChkBox1ChkBox);
				chk.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {

						onItemChecked(buttonView, isChecked);
					}
				});
			} else if ((v == null) && viewType == TYPE_TEXT) {
				v = getLayoutInflater().inflate(R.layout.row1, parent, false);
				TextView lbl = v.findViewById(R.id.r1_Lbl);
				lbl.setTextAppearance(ShowNearestBusinessLocationHM.this,
						R.style.MyTextStyleBlack);

				lbl.setTypeface(typeface);
				LinearLayout llMain = (LinearLayout) v
						.findViewById(R.id.r1LlMain);
				llMain.measure(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
			}
			if (viewType == TYPE_CHECKBOX) {
				bindCheckBoxRow(position, v);
			} else if (viewType == TYPE_TEXT) {
				bindTextRow(position, v);
			}

			return v;
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@SuppressLint("ResourceAsColor")
		private void bindTextRow(int position, View v) {

			TextView textView = v.findViewById(R.id.r1_Lbl);
			textView.setText(TextFormatter.format(sm3MDNew.helper.getLocalizedName(items[position],
					languageIndex)));
			textView.setTag(position);
			textView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					openSubItemDetail((Integer) v.getTag());
				}
			});

			// Rows other than the highlighted one alternate between the two colours of the
			// MainCategoryList array by position parity.
			if (selectedPosition == position)
				v.setBackgroundColor(highlightColor);
			else
				v.setBackgroundColor(position % 2 == 0 ? rowColors[0]
						: rowColors[1]);
		}


		@SuppressLint("ResourceAsColor")
		private void bindCheckBoxRow(int position, View v) {
			TextView name = v.findViewById(R.id.Row1ChkBox1Lbl);
			name.setText(getItemName(position));

			CheckBox chkBox = v.findViewById(R.id.Row1ChkBox1ChkBox);
			// The tag is set before setChecked, so a listener fired by the state change writes
			// back the same flag for this position.
			chkBox.setTag(position);
			if(selectedSubFlags[selectedMainIndex][position]){
				chkBox.setChecked(true);
			}else{
				chkBox.setChecked(false);
			}

			v.setBackgroundColor(getResources().getColor(R.color.ViewPagerWholeBgColor));
			v.setPadding(paddingSize,paddingSize,paddingSize,paddingSize);
		}

		private String getItemName(int position){
			return TextFormatter.format(sm3MDNew.helper.getLocalizedName(itemNames[selectedMainIndex][position],
					languageIndex));
		}

		public BusinessListAdapter(String[][] items) {
			this.items = items;
			viewType = TYPE_TEXT;
			highlightColor = getResources().getColor(R.color.listOnClickColor);
			rowColors = getResources().getIntArray(
					R.array.MainCategoryList);
		}

		public BusinessListAdapter() {

		}

		@Override
		public int getCount() {
			// Checkbox mode counts the subcategories of the current category; text mode counts the
			// dialog rows.
			int len = viewType == TYPE_CHECKBOX ? itemNames[selectedMainIndex].length
					: items.length;
			return len;
		}

		/**
		 * Updates one subcategory flag and then lets toggleCategoryItem activate or deactivate the
		 * category view to match.
		 */
		private void onItemChecked(CompoundButton buttonView,
								   boolean isChecked) {
			int pos = (Integer) buttonView.getTag();
			setItemFlags(selectedMainIndex, false, isChecked, new int[] { pos });
			toggleCategoryItem(categoryItemViews[selectedMainIndex]);
		}

	}

	/**
	 * checkAll sets the whole group; otherwise only the listed positions change. With neither,
	 * nothing changes.
	 */
	private void setItemFlags(int group, boolean checkAll,
							  boolean isChecked, int[] specificList){


		if (checkAll)
			Arrays.fill(selectedSubFlags[group], isChecked);
		else if (specificList != null) {
			int count = specificList.length;
			for (int i = 0; i < count; i++)
				selectedSubFlags[group][specificList[i]] = isChecked;
		} else
			return;
	}

	/**
	 * Raises the item by clearing its negative margin and shows its localized name; during the
	 * first load the bar may scroll first.
	 */
	private void selectCategory(int position, View view) {
		LayoutParams lParams = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		lParams.bottomMargin = 0;
		view.setLayoutParams(lParams);
		final String favItemName = sm3MDNew.helper.getLocalizedName(mainCategories[position], languageIndex);
		scrollItemIntoView(favItemName, view, isFirstLoad);
	}

	/**
	 * Deactivates the current category when all its subcategories are unchecked, and activates it
	 * when any is checked; views already in the matching state are left alone. An empty group
	 * counts as all unchecked.
	 */
	private void toggleCategoryItem (View view) {
		boolean allFalse = true;
		boolean[] ary = selectedSubFlags[selectedMainIndex];

		for (boolean flag : ary)
			allFalse &= !flag;

		if (allFalse) {
			if (selectedMainFlags[selectedMainIndex]) {
				view.setTag(R.id.id_isMainActive,Boolean.FALSE);
				view.setTag(R.id.id_isItemActive,Boolean.FALSE);
				selectedMainFlags[selectedMainIndex] = false;
				collapseItemMargin(view);
			}
		} else {
			if (!selectedMainFlags[selectedMainIndex]) {
				selectedMainFlags[selectedMainIndex] = true;
				view.setTag(R.id.id_isMainActive,Boolean.TRUE);
				view.setTag(R.id.id_isItemActive,Boolean.TRUE);
				selectCategory(selectedMainIndex, view);
			}
		}
	}

	/**
	 * Created on the main thread in initViews, so every case runs there. Each message first
	 * dismisses the wait dialog, including -1, which has no case.
	 */
	private class MapMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			dismissProgressDialog();
			switch (msg.what) {
			// Code 12 draws new results, or defers them until onMapReady.
			case 12:
				if (googleMap == null) {
					markersPending = true;
					break;
				}
				showMarkersAt(cameraLatLng);
				break;
			case 13:
				showDetailPanel();
				if (loadingProgress == null) {
					showDetailDialog();
					break;
				}
				if (!loadingProgress.isShowing())
					loadingProgress.show();
				break;
			case 14:
				sm3MDNew.helper.viewBuilder.showToast(ShowNearestBusinessLocationHM.this, gpsErrorText, 0, false,
						R.drawable.transparent_rounded_rectangle_with_border, null, -1);
				updateSponsorInfo();
				break;
			// No results: pending drawing is cancelled, the map is cleared and a no-data toast
			// appears.
			case 15: {
				markersPending = false;
				if (googleMap != null)
					clearMap();
				updateSponsorInfo();
				String noDataText = getResources()
						.getStringArray(R.array.NoDataAvailable)[languageIndex];
				sm3MDNew.helper.viewBuilder.showToast(ShowNearestBusinessLocationHM.this, noDataText, 0, false,
						R.drawable.transparent_rounded_rectangle_with_border, null, -1);
				break;
			}
			case 16: {
				Bundle data = msg.getData();
				String address = data.getString(getResources().getString(R.string.IntentExtra_Address));
				double lat = data.getDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude));
				double lon = data.getDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude));
				myMarkerOption markerOption = (myMarkerOption) selectedMarker.getTag();
				selectedMarker.setTitle(markerOption.buildTitle());
				selectedMarker.setSnippet(new StringBuilder().append(markerOption.getSnippetText())
						.append(sm3MDNew.playDir ? "\n" + lat + ", " + lon : "")
						.append(address != null ? "\n" + address : "").toString());
				selectedMarker.showInfoWindow();
				// moves the camera target above the marker, scaled by zoom
				Projection projection = googleMap.getProjection();
				Point point = projection.toScreenLocation(selectedMarker.getPosition());
				// Moves the camera target up by zoom*35 pixels, 525 at zoom 15, so the marker
				// shows lower on screen with room for its info window.
				point.y = (int) (point.y - zoomLevel * 35.0F);
				LatLng target = projection.fromScreenLocation(point);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
				break;
			}
			case 17:
				loadNearestData();
				break;
			// Opens the sponsor detail with a clone of intentInfo; if cloning fails, the exception
			// is printed and nothing opens.
			case 18:
				try {
					openDetailActivity(intentInfo.clone(), (String[]) msg.obj);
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
	 * Marker options that also carry the record, its type and its row index, and are set as the
	 * marker's tag. Details load on demand: extra holds an id array at [0] and contact strings at
	 * [1], while idVector and groupedDetails hold parallel per-subcategory rows.
	 */
	private class myMarkerOption extends MarkerOptions {

		private Vector<String[]> groupedDetails;
		private Object[] extra;
		private int type;
		private int index;
		private Vector<Integer> idVector;
		private String[] details;
		private String[] rawDetails;

		public myMarkerOption(String[] details, String[] rawDetails) {
			this.details = details;
			this.rawDetails = rawDetails;
		}

		/**
		 * Returns null rather than an empty array when there are no grouped ids.
		 */
		private int[] getIdList() {
			int size = idVector != null ? idVector.size() : 0;
			if (size < 1)
				return null;
			int[] ids = new int[size];
			for (int i = 0; i < size; i++)
				ids[i] = idVector.get(i);
			return ids;
		}

		private String[] getDetailNames() {
			if (extra == null)
				return null;
			return (String[]) extra[1];
		}

		private int[] getDetailIds() {
			if (extra == null)
				return null;
			return (int[]) extra[0];
		}

		private boolean isSecondaryType() {
			return type == typeSubItem || type == typeSubMainItem;
		}

		private boolean isAlternateType() {
			return type == typeMixedSecondary || type == typeSubItem;
		}

		// merges subcategories whose contact lists have the same size into one entry
		private void mergeDuplicateContacts() {
			Vector<Integer> mergedIds = new Vector<>();
			Vector<Integer> removedIds = new Vector<>();
			Vector<String> mergedContacts = new Vector<>();
			int size = groupedDetails.size();
			// The last group is compared with the first. For example, ids [4,7,9] with contact
			// counts [2,2,3] merge 4 and 7 into extra and leave only 9 grouped. Equal-length
			// arrays are sorted in place.
			for (int i = 0; i < size; i++) {
				String[] current, next;
				int currentId, nextId;
				if (i < size - 1) {
					current = groupedDetails.get(i);
					next = groupedDetails.get(i + 1);
					currentId = idVector.get(i);
					nextId = idVector.get(i + 1);
				} else {
					current = groupedDetails.get(i);
					next = groupedDetails.get(0);
					currentId = idVector.get(i);
					nextId = idVector.get(0);
				}
				if (current.length == next.length) {
					Arrays.sort(current);
					Arrays.sort(next);
					if (!mergedIds.contains(currentId))
						mergedIds.add(currentId);
					if (!mergedIds.contains(nextId))
						mergedIds.add(nextId);
					if (!removedIds.contains(currentId))
						removedIds.add(currentId);
					if (!removedIds.contains(nextId))
						removedIds.add(nextId);
					for (String contact : current) {
						if (!mergedContacts.contains(contact))
							mergedContacts.add(contact);
					}
					for (String contact : next) {
						if (!mergedContacts.contains(contact))
							mergedContacts.add(contact);
					}
				}
				// With two groups the wrap-around comparison would repeat the first, so the loop
				// stops after one pass.
				if (size == 2)
					break;
			}
			if (removedIds.size() > 0) {
				for (int id : removedIds) {
					int position = idVector.indexOf(id);
					if (position < 0)
						continue;
					idVector.remove(position);
					groupedDetails.remove(position);
				}
			}
			if (mergedContacts.size() > 0) {
				extra = new Object[2];
				int count = mergedIds.size();
				int[] ids = new int[count];
				for (int i = 0; i < count; i++)
					ids[i] = mergedIds.get(i);
				extra[0] = ids;
				String[] contacts = new String[mergedContacts.size()];
				mergedContacts.copyInto(contacts);
				extra[1] = contacts;
			}
		}

		/**
		 * Runs only while idVector, groupedDetails and extra are all null, so repeated calls reuse
		 * the first result. Missing id slots are fetched by the type table. With several ids, only
		 * those known and selected are kept.
		 */
		private void loadDetails() {
			if (idVector == null && groupedDetails == null && extra == null) {
				boolean isAlternate = isAlternateType();
				boolean isSecondary = isSecondaryType();
				int itemId = Integer.parseInt(details[8]);
				int[] ids;
				if (isSecondary) {
					if (isAlternate) {
						if (subItemIds[getIndex()] == null)
							subItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mapDataGroups[1][1][getIndex()][12]));
						ids = subItemIds[getIndex()];
					} else {
						if (subMainItemIds[getIndex()] == null)
							subMainItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mapDataGroups[0][1][getIndex()][12]));
						ids = subMainItemIds[getIndex()];
					}
				} else if (isAlternate) {
					if (secondaryItemIds[getIndex()] == null)
						secondaryItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(secondaryItems[getIndex()][12]));
					ids = secondaryItemIds[getIndex()];
				} else {
					if (mainItemIds[getIndex()] == null)
						mainItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mainItems[getIndex()][12]));
					ids = mainItemIds[getIndex()];
				}
				int length = ids.length;
				if (length > 1) {
					ids = filterKnownIds(ids);
					length = ids != null ? ids.length : 0;
				}
				// Alternate types show one randomly chosen subcategory's row together with every
				// id; other types load one row per selected id in selectedIds order.
				if (length > 1) {
					if (isAlternate) {
						int randomIndex = sm3MDNew.helper.randomIndex(length);
						extra = new Object[2];
						extra[0] = ids;
						extra[1] = isSecondary ? sm3MDNew.helper.dataQuery.loadRow(itemId, ids[randomIndex], Boolean.valueOf(isAlternate))
								: sm3MDNew.helper.dataQuery.loadRow(itemId, ids[randomIndex], Boolean.valueOf(isAlternate));
					} else {
						List<Integer> idList = toIntegerList(ids);
						groupedDetails = new Vector<>();
						idVector = new Vector<>();
						for (int id : selectedIds) {
							if (!idList.contains(id))
								continue;
							idVector.add(id);
							groupedDetails.add(isSecondary ? sm3MDNew.helper.dataQuery.loadRow(itemId, id, Boolean.valueOf(isAlternate))
									: sm3MDNew.helper.dataQuery.loadRow(itemId, id, Boolean.valueOf(isAlternate)));
						}
						// Fewer than two rows leave nothing to merge; the non-null vectors still
						// keep loadDetails from running again.
						if (groupedDetails.size() < 2)
							return;
						mergeDuplicateContacts();
					}
				} else {
					// A single id loads its row into extra directly.
					extra = new Object[2];
					extra[0] = ids;
					extra[1] = isSecondary ? sm3MDNew.helper.dataQuery.loadRow(itemId, ids[0], Boolean.valueOf(isAlternate))
							: sm3MDNew.helper.dataQuery.loadRow(itemId, ids[0], Boolean.valueOf(isAlternate));
				}
			}
		}

		/**
		 * Keeps ids that are both in itemsById and selected, in input order; it returns null when
		 * none are left.
		 */
		private int[] filterKnownIds(int[] ids) {
			int length = ids.length;
			Vector<Integer> vector = new Vector<>();
			for (int i = 0; i < length; i++) {
				if (itemsById.containsKey(ids[i]) && selectedIds.contains(ids[i]))
					vector.add(ids[i]);
			}
			int size = vector.size();
			int[] filtered;
			if (size > 0) {
				filtered = new int[size];
				for (int i = 0; i < size; i++)
					filtered[i] = vector.get(i);
			} else
				filtered = null;
			return filtered;
		}

		/**
		 * In single-item mode every marker uses the mixed icon. Otherwise the record's ids are
		 * mapped to the active main categories they belong to.
		 */
		private Bitmap getMarkerBitmap() {
			if (extraItemInfo != null)
				return mixCategoryIcon;
			int[] ids;
			if (isSecondaryType()) {
				if (isAlternateType()) {
					if (subItemIds[getIndex()] == null)
						subItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mapDataGroups[1][1][getIndex()][12]));
					ids = subItemIds[getIndex()];
				} else {
					if (subMainItemIds[getIndex()] == null)
						subMainItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mapDataGroups[0][1][getIndex()][12]));
					ids = subMainItemIds[getIndex()];
				}
			} else if (isAlternateType()) {
				if (secondaryItemIds[getIndex()] == null)
					secondaryItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(secondaryItems[getIndex()][12]));
				ids = secondaryItemIds[getIndex()];
			} else {
				if (mainItemIds[getIndex()] == null)
					mainItemIds[getIndex()] = sm3MDNew.helper.dataQuery.getTypeIds(Integer.parseInt(mainItems[getIndex()][12]));
				ids = mainItemIds[getIndex()];
			}
			if (ids == null)
				return null;
			// collects the selected main categories the subcategories belong to
			Vector<Integer> groups = new Vector<>();
			for (int id : ids) {
				if (itemsById.containsKey(id)) {
					String[] data = itemsById.get(id);
					int group = Integer.parseInt(data[data.length - 1]);
					if (selectedMainFlags[group] && !groups.contains(group))
						groups.add(group);
				}
			}
			// Ids in two or more active categories give the mixed icon. With none, the icon of
			// selectedMainIndex is used; for example, ids 305 in category 2 and 410 in category 4,
			// both active, give the mixed icon.
			if (groups.size() > 1)
				return mixCategoryIcon;
			return categoryIcons[groups.isEmpty() ? selectedMainIndex : groups.get(0)];
		}

		/**
		 * showArrItem forces listItemIndex. Alternate types return 0 so that createMarkerIcon uses
		 * a bitmap. Other types map column 8 of the raw details (secondary types) or of the
		 * details to an icon.
		 */
		private int getIconResource() {
			if (showArrItem)
				return listItemIndex;
			if (isAlternateType())
				return 0;
			int iconId = Integer.parseInt(isSecondaryType() ? rawDetails[8] : details[8]);
			return sm3MDNew.helper.getIconResource(2, iconId);
		}

		private String getSnippetText() {
			// Language 1 uses name variant 1, and every other language uses variant 0; with
			// playDir set, column 8 is added on a second line.
			int nameLanguage = languageIndex == 1 ? 1 : 0;
			if (sm3MDNew.playDir)
				return sm3MDNew.helper.dataQuery.getDisplayName(rawDetails, details, 1, nameLanguage) + "\n" + details[8];
			return sm3MDNew.helper.dataQuery.getDisplayName(rawDetails, details, 1, nameLanguage);
		}

		private String[][] getSubItemArray() {
			int size = groupedDetails != null ? groupedDetails.size() : 0;
			if (size < 1)
				return null;
			String[][] arr = new String[size][];
			for (int i = 0; i < size; i++)
				arr[i] = groupedDetails.get(i);
			return arr;
		}

		/**
		 * Calling loadDetails first means the title works even if details were not loaded yet.
		 * Each subcategory name is followed by its phone numbers, and the trailing newline is
		 * trimmed.
		 */
		private String buildTitle() {
			loadDetails();
			StringBuffer buffer = new StringBuffer();
			if (extra != null) {
				int[] ids = (int[]) extra[0];
				String[] contacts = (String[]) extra[1];
				for (int id : ids)
					buffer.append(sm3MDNew.helper.getLocalizedName(itemsById.get(id), languageIndex) + "\n");
				buffer.append(joinContacts(contacts) + "\n");
			}
			if (groupedDetails != null) {
				int size = groupedDetails.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						buffer.append(sm3MDNew.helper.getLocalizedName(itemsById.get(idVector.get(i)), languageIndex) + "\n");
						buffer.append(joinContacts(groupedDetails.get(i)));
						buffer.append(i < size - 1 ? "\n" : "");
					}
				}
			}
			return buffer.toString().trim();
		}

		/**
		 * Each entry is parsed and its field 2 formatted as a phone number, joined with commas.
		 */
		private String joinContacts(String[] contacts) {
			int length = contacts.length;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < length; i++) {
				String[] contact = sm3MDNew.helper.dataQuery.parsePhone(contacts[i]);
				buffer.append(sm3MDNew.helper.formatPhone(contact[2], false));
				buffer.append(i < length - 1 ? ", " : "");
			}
			return buffer.toString().trim();
		}

		public Object[] getExtra() {
			return extra;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String[] getDetails() {
			return details;
		}

		public int getIndex() {
			return index;
		}

		public int getType() {
			return type;
		}

		public String[] getRawDetails() {
			return rawDetails;
		}

		public Vector<String[]> getGroupedDetails() {
			return groupedDetails;
		}

		public Vector<Integer> getIdVector() {
			return idVector;
		}
	}

}
