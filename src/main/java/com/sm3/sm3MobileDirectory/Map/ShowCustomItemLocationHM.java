/*
 * Shows a set of listed items as clustered markers on a Huawei map and lets the user call or
 * message the phone numbers of the selected one. onCreate reads the rows and starting coordinates
 * from the launching intent, inflates the layout, starts the asynchronous map load and prepares
 * the call label and detail view. When the map is ready, configureMap installs the listeners and
 * addMarkers places one marker per usable row, tagging each marker with its row. Tapping a marker
 * refills the shared detail view with that row's numbers. The call label then either calls a lone
 * number directly or opens a dialog holding the number grid, and callPhone routes the chosen entry
 * to Viber or to a direct-call dialog. onPause and onResume together restart the session after a
 * long absence.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.HuaweiMap.OnMapClickListener;
import com.huawei.hms.maps.HuaweiMap.OnMapLoadedCallback;
import com.huawei.hms.maps.HuaweiMap.OnMarkerClickListener;
import com.huawei.hms.maps.MapsInitializer;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.BitmapDescriptor;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import app.evsato.AppController;
import device.ViberHelper;
import text.TextFormatter;
import util.StringSplitter;

/**
 * Everything that needs huaweiMap runs from configureMap, which is reached only through the
 * onMapReady callback requested in setupMap.
 */
public class ShowCustomItemLocationHM extends FragmentActivity implements
		OnMapReadyCallback {
	/**
	 * Generated in setupViews from a string icon; used as the marker icon whenever the resolved
	 * icon resource id is 0.
	 */
	private Bitmap currentLocationIcon;
	/**
	 * Starting values come from the intent. If both are 0, addMarkers replaces them with the first
	 * row's position, and any marker exactly at this point gets its detail preloaded.
	 */
	private double currentLatitude, currentLongitude;
	private TextView callLabel;
	/**
	 * Rows of at least six strings: [0] an integer type for the icon, [1] the name shown as
	 * snippet and passed to the call dialog, [2] a subject, [3] delimited phone entries, [4]
	 * latitude, [5] longitude.
	 */
	private String[][] items;
	/**
	 * The parsed phone entry last passed to callPhone, kept so the permission result can open the
	 * call dialog with it.
	 */
	private String[] selectedItem;
	/**
	 * hasMultipleItems is set when more than one row arrives and makes the call label show only
	 * while a marker is selected; isArrItem makes every marker use listItemIndex as its icon
	 * resource.
	 */
	private boolean hasMultipleItems, isArrItem;
	private int padding;
	/**
	 * A single view reused for every marker: populateDetail refills it and the dialog displays it,
	 * so the dialog shows the last selected marker.
	 */
	private View detailView;
	private Dialog detailDialog;
	/**
	 * Its row supplies the name for the call dialog; set by showMarkerDetail.
	 */
	private Marker selectedMarker;
	final private int FIELD_COUNT = 6;
	final private int TYPE_TEXT = 0, TYPE_CALL = 1, TYPE_LINK = 2,
			TYPE_ADDRESS = 3, TYPE_MAIL = 4, TYPE_OTHER = 5;
	private BusinessIntentExtraInfo businessInfo;
	/**
	 * Stays null when there are no rows, which onMapLoaded uses to skip the camera move.
	 */
	private LatLngBounds.Builder boundsBuilder;
	private HuaweiMap huaweiMap;
	/**
	 * CALL_PERMISSION_REQUEST is the request code 10 matched in onRequestPermissionsResult;
	 * internetStatusIndex indexes localized string arrays.
	 */
	private int CALL_PERMISSION_REQUEST, internetStatusIndex, listItemIndex;
	/**
	 * Set in onPause only when leaving the app, so onResume checks session age only after such a
	 * pause.
	 */
	private boolean needsRefreshOnResume;
	private Typeface typeface;

	public ShowCustomItemLocationHM() {
		CALL_PERMISSION_REQUEST = 10;
		needsRefreshOnResume = false;
	}

	/**
	 * getInfoWindow returns null, so the map keeps its own frame and asks getInfoContents. That
	 * method inflates and restyles the layout once, then only refreshes the two labels.
	 */
	private class MarkerInfoAdapter implements HuaweiMap.InfoWindowAdapter {
		private View infoView;

		@Override
		public View getInfoContents(Marker marker) {
			if (infoView == null) {
				LayoutInflater inflater = getLayoutInflater();
				infoView = inflater.inflate(R.layout.row2, null);

				View v2 = infoView.findViewById(R.id.r2_Rlbl);
				v2.setVisibility(View.GONE);

				android.widget.RelativeLayout.LayoutParams rlp = new android.widget.RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				LinearLayout llhldr = (LinearLayout) infoView
						.findViewById(R.id.r2_LabelHolderLl);
				llhldr.setLayoutParams(rlp);

				TextView tv2 = (TextView) infoView
						.findViewById(R.id.r2_lbl1);
				tv2.setTextAppearance(ShowCustomItemLocationHM.this,
						R.style.MyTextStyleBlackSmall);
				tv2.setTypeface(typeface);

				// Wrap width and multi-line let a title made of a subject and several numbers
				// break across lines.
				tv2.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				tv2.setSingleLine(false);

				tv2 = (TextView) infoView.findViewById(R.id.r2_lbl2);
				tv2.setTextAppearance(ShowCustomItemLocationHM.this,
						R.style.MyTextStyleBlackSmall);
				tv2.setTypeface(typeface);
				android.widget.LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) tv2
						.getLayoutParams();
				llp.width = LayoutParams.WRAP_CONTENT;
				llp.topMargin = (int) getResources().getDimension(R.dimen.Padding2);
				tv2.setSingleLine(false);
				tv2.setLayoutParams(llp);
			}

			// The first label gets the snippet (row field 1), the second the title built by
			// buildMarkerTitle.
			TextView tv = (TextView) infoView
					.findViewById(R.id.r2_lbl1);
			tv.setText(TextFormatter.format(marker.getSnippet()));

			tv = (TextView) infoView.findViewById(R.id.r2_lbl2);
			tv.setText(TextFormatter.format(marker.getTitle()));

			return infoView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

	/**
	 * Each usable row yields one marker tagged with its row array, so click handlers can read the
	 * fields back. Every position also goes into the bounds that onMapLoaded fits the camera to.
	 */
	private void addMarkers() {
		// With no rows nothing is added and boundsBuilder stays null.
		int vCount = ((items != null) ? items.length : 0), vLatInx = 4, vLngInx = 5;
		if (vCount < 1) {
			return;
		}

		boundsBuilder = new LatLngBounds.Builder();

		for (String[] rw : items) {
			// Rows shorter than FIELD_COUNT are skipped.
			if (rw != null && rw.length < FIELD_COUNT) {
				continue;
			}

			String latS = rw[vLatInx], lngS = rw[vLngInx];
			// A null or blank coordinate becomes 0 instead of being parsed.
			double vLat = (latS != null && latS.trim().length() > 0) ? Double
					.parseDouble(latS) : 0, vLng = (lngS != null && lngS.trim()
					.length() > 0) ? Double.parseDouble(lngS) : 0;

			// When the intent gave no position (both 0), the first usable row becomes the centre,
			// so its marker is the one preloaded below.
			if (currentLatitude == 0 && currentLongitude == 0) {
				currentLatitude = vLat;
				currentLongitude = vLng;
			}

			MarkerOptions options = buildMarkerOptions(rw);

			boundsBuilder.include(new LatLng(vLat, vLng));
			Marker marker = huaweiMap.addMarker(options);
			marker.setTag(rw);

			// Exact double equality: only a row whose parsed coordinates equal the centre is
			// treated as selected, so the detail view and call label target it before any tap.
			boolean isCenterMarker = (currentLatitude == vLat && currentLongitude == vLng);

			if (isCenterMarker) {
				showMarkerDetail(marker);
			}
		}
	}

	/**
	 * Parses the coordinates the same way as addMarkers; field 0 must be an integer string, or
	 * Integer.parseInt throws.
	 */
	private MarkerOptions buildMarkerOptions(String[] rw) {

		int vLatInx = 4, vLngInx = 5;
		String latS = rw[vLatInx], lngS = rw[vLngInx];
		double vLat = (latS != null && latS.trim().length() > 0) ? Double
				.parseDouble(latS) : 0, vLng = (lngS != null && lngS.trim()
				.length() > 0) ? Double.parseDouble(lngS) : 0;

		MarkerOptions options = new MarkerOptions()
				.position(new LatLng(vLat, vLng))
				.clusterable(true)
				.icon(markerIcon(Integer.parseInt(rw[0])))
				.title(buildMarkerTitle(rw)).snippet(rw[1]);

		return options;
	}

	/**
	 * With isArrItem every marker uses listItemIndex; otherwise the helper maps the row type to a
	 * resource. A result of 0 falls back to the generated current-location bitmap.
	 */
	private BitmapDescriptor markerIcon(int typeIndex) {

		int mipmapIndex = (isArrItem) ? listItemIndex : sm3MDNew.appHelper
				.getIconResource(2, typeIndex);
		return (mipmapIndex == 0) ? BitmapDescriptorFactory
				.fromBitmap(currentLocationIcon) : BitmapDescriptorFactory
				.fromResource(mipmapIndex);
	}

	/**
	 * Joins the subject and the formatted numbers. For example, subject "Shop" with two entries
	 * gives "Shop", a line break, then "A, B", where A and B are element 2 of each parsed entry
	 * after formatPhone.
	 */
	private String buildMarkerTitle(String[] rw) {

		int vSubjectIndex = 2, vNumIndex = 3;
		StringBuffer sb = new StringBuffer();

		String gTtl = rw[vSubjectIndex];

		// A blank or one-character subject is left out; the final trim removes the line break when
		// no numbers follow.
		if (gTtl != null && gTtl.trim().length() > 1) {
			sb.append(rw[vSubjectIndex] + "\n");
		}

		gTtl = rw[vNumIndex];

		// A null number field becomes empty before splitting.
		gTtl = (gTtl == null) ? "" : gTtl;
		String sln[] = sm3MDNew.appHelper.split(gTtl, sm3MDNew.appHelper.dataQuery
				.getDelimiter());
		int cc = (sln != null) ? sln.length : 0;

		for (int x = 0; x < cc; x++) {
			String vVal[] = sm3MDNew.appHelper.dataQuery.parsePhone(sln[x]);
			sb.append(sm3MDNew.appHelper.formatPhone(vVal[2], false));

			if (x < cc - 1) {
				sb.append(", ");
			}
		}

		return sb.toString().trim();
	}

	/**
	 * Cells of the number grid carry their parsed phone entry as tag.
	 */
	private void onItemClick(View vw) {
		String[] items = (String[]) vw.getTag();
		callPhone(items);

	}

	/**
	 * readIntentExtras runs first so that setupViews sees items. setupMap and setupViews both look
	 * up the fragment and views in the layout set here, so they must follow setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		readIntentExtras();

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.show_hm_map_view);
		setupMap(savedInstanceState);
		setupViews();

	}

	/**
	 * Creates the shared helper if needed, then sets up the padding, typeface and call label read
	 * later by the map callbacks. It also decides whether the call label starts visible.
	 */
	private void setupViews() {

		if (sm3MDNew.appHelper == null) {
			sm3MDNew.appHelper = new AppController(this);
		}

		internetStatusIndex = sm3MDNew.appHelper.getLanguageIndex(this);
		typeface = sm3MDNew.appHelper.typeface;

		Resources res = getResources();
		// Read before createDetailView, which uses it for the view's bottom padding.
		padding = (int) res.getDimension(R.dimen.Padding10);

		detailView = createDetailView();
		int itemSize = (int) res.getDimension(R.dimen.hmIconSize);
		String iconText = res
				.getString(R.string.MapCurrentLocationIcon);
		currentLocationIcon = sm3MDNew.appHelper.viewBuilder.createPromoIconBitmap(this, iconText,
				itemSize, itemSize,
				ContextCompat.getColor(this, R.color.MainMenuDirectory));
		callLabel = (TextView) findViewById(R.id.ShowHMapViewLblPhCall);
		callLabel.setTypeface(typeface);

		// A tag set by populateDetail means the selected marker has exactly one number, which is
		// called directly. With no tag, the number-grid dialog is shown, created on the first
		// click.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View vw) {
				String phNo = (String) vw
						.getTag(R.id.id_direct_call_phNo);

				if (phNo != null) {
					String cSplit[] = sm3MDNew.appHelper.dataQuery.parsePhone(phNo);
					callPhone(cSplit);
				} else {
					if (detailDialog == null) {
						showDetailDialog();
					} else if (!detailDialog.isShowing()) {
						detailDialog.show();
					}
				}

			}
		};

		callLabel.setOnClickListener(listener);

		int usrTypeIndex = 3;

		if (items != null) {
			// With several rows nothing is selected yet, so the label stays hidden until a marker
			// is tapped.
			if (items.length > 1) {
				hasMultipleItems = true;
				callLabel.setVisibility(View.GONE);
			} else {
				// For a single row the label stays visible only when findPhoneInfo returns a
				// value. Otherwise the number field is set to null, so populateDetail later
				// returns early for it.
				String newContact = sm3MDNew.appHelper.findPhoneInfo(items[0][usrTypeIndex]);

				if (newContact == null) {
					items[0][usrTypeIndex] = newContact;
					callLabel.setVisibility(View.GONE);

				}
			}
		} else {
			callLabel.setVisibility(View.GONE);
		}

		// Without a network, a localized warning toast is picked from the string array by
		// internetStatusIndex.
		if (!sm3MDNew.appHelper.isNetworkAvailable(this)) {
			String[] warns = 
					getResources().getStringArray(
					R.array.NoInternetConnection);
			sm3MDNew.appHelper.viewBuilder.showToast(this, warns[internetStatusIndex], 6000,
					false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);
		}

	}

	/**
	 * Only the first item group of the parcelable becomes items. Absent bundle keys yield Bundle
	 * defaults of false, 0.0 and 0, so a missing position means 0,0 and addMarkers centres on the
	 * first row.
	 */
	private void readIntentExtras() {
		businessInfo = getIntent().getParcelableExtra(
				getResources().getString(
						R.string.IntentExtra_BusinessIntentInfo));

		if(businessInfo != null){
			int aIndex = 0;
			items = businessInfo.getAllItems()[aIndex];
		}
		

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			isArrItem = bundle
					.getBoolean(getResources().getString(
							R.string.IntentExtra_Arritem));
			double latitude = bundle.getDouble(getResources().getString(
					R.string.IntentExtra_CurrentLatitude)), longitude = bundle
					.getDouble(getResources()
							.getString(
									R.string.IntentExtra_CurrentLongitude));

			currentLatitude = latitude;

			currentLongitude = longitude;

			listItemIndex = bundle.getInt(getResources().getString(
					R.string.IntentExtra_ListItem));
		}
	}

	/**
	 * Registers this activity for the asynchronous map callback and hands the fragment the map
	 * state saved under hmBundleKey, or null on a fresh start. Without the fragment, getMapAsync
	 * is never called.
	 */
	private void setupMap(Bundle savedInstanceState) {
		FragmentManager manager = getSupportFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) manager
				.findFragmentById(R.id.ShowHMapViewHMapFrag);
		if (mapFragment != null) {
			// Start async map
			mapFragment.getMapAsync(this);

			Bundle mapViewBundle = null;
			if (savedInstanceState != null) {
				mapViewBundle = savedInstanceState.getBundle(getResources()
						.getString(R.string.hmBundleKey));
			}
			mapFragment.onCreate(mapViewBundle);
		}

		MapsInitializer.initialize(this);
	}

	@Override
	public void onMapReady(HuaweiMap map) {
		huaweiMap = map;
		configureMap();
	}

	/**
	 * Installs the info window adapter and listeners, then adds the markers. The loaded callback
	 * later fits the camera to the markers' bounds.
	 */
	private void configureMap() {
		huaweiMap.setMinZoomPreference(3f);
		huaweiMap.setWatermarkEnabled(true);

		huaweiMap.setMarkersClustering(true);

		huaweiMap.setMapType(HuaweiMap.MAP_TYPE_NORMAL);

		huaweiMap.setBuildingsEnabled(true);

		huaweiMap.setIndoorEnabled(true);

		huaweiMap.getUiSettings().setZoomGesturesEnabled(true);

		huaweiMap.setInfoWindowAdapter(new MarkerInfoAdapter());

		huaweiMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				if (hasMultipleItems) {
					callLabel.setVisibility(View.VISIBLE);
				}

				showMarkerDetail(marker);

				// Returning false keeps the map's default marker handling, such as opening the
				// info window.
				return false;
			}
		});

		huaweiMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {

				if (hasMultipleItems) {
					callLabel.setVisibility(View.GONE);

				}

			}
		});
		
		huaweiMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				
				// No rows means no bounds were collected, so the camera is left as is.
				if (items == null || boundsBuilder == null) {
					return;
				}
				// Counts every row, including rows that addMarkers skipped.
				int vCount = items.length;
				DisplayMetrics dMetric = sm3MDNew.appHelper.getDisplayMetrics(ShowCustomItemLocationHM.this);
				
				int imageHeight = dMetric.heightPixels;
				int dpi = dMetric.densityDpi;
				
				// screen height in whole inches, rounded up
				int hscrnScl = imageHeight/dpi;
				int wt = padding;
				
				if (imageHeight % dpi > 0) {
					hscrnScl++;
				}
				// Padding grows with the row count. Example: padding 20 and 1920 pixels at 480 dpi
				// give 4 inches; 3 rows give 20*(3+4)=140, while 25 rows use integer division
				// 25/4=6 and give 120.
				wt = (vCount > 10) ? wt * (vCount/hscrnScl) : wt * (vCount + hscrnScl);
				
				huaweiMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
						boundsBuilder.build(),wt));
			}
		});

		addMarkers();

	}

	/**
	 * Records the marker for callPhone and refills the detail view from the row's phone field,
	 * index 3. The view is recreated if it is missing.
	 */
	private void showMarkerDetail(Marker marker) {

		selectedMarker = marker;
		String[] rw = (String[]) marker.getTag();

		if (detailView == null) {
			detailView = createDetailView();
		}
		populateDetail(detailView, rw[3]);

	}

	/**
	 * One entry is stored as the call label's direct-call tag. Two or more entries clear that tag
	 * and are laid out as clickable cells, two per row. A null field returns early and leaves any
	 * earlier tag in place.
	 */
	private void populateDetail(View view, String phoneNumbers) {

		View v = view.findViewById(R.id.BusinessDetailItemLlMain);

		v.setVisibility(View.GONE);

		if (phoneNumbers == null) {
			return;
		}

		// The -1 limit keeps a trailing empty entry. String.split never returns null, so cc is at
		// least 1.
		String cSplit[] = phoneNumbers.split(new StringSplitter(
				sm3MDNew.appHelper.dataQuery.getDelimiter()).pattern(), -1);

		int cc = (cSplit != null) ? cSplit.length : 0;

		if (cc < 2) {
			callLabel.setTag(R.id.id_direct_call_phNo, cSplit[0]);

			return;
		}

		callLabel.setTag(R.id.id_direct_call_phNo, null);

		Resources res = getResources();

		LinearLayout ll = (LinearLayout) view
				.findViewById(R.id.BusinessDetailItemLlRaw);
		ll.removeAllViews();
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setVisibility(View.VISIBLE);

		ll.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
		ll.setPadding(padding, padding, padding, padding);
		LinearLayout raw = sm3MDNew.appHelper.viewBuilder.createEmptyRow(
				this);
		View vw;

		int argb1[] = sm3MDNew.appHelper.getContactIconSize();

		for (int x = 0; x < cc; x++) {
			String[] vData = sm3MDNew.appHelper.dataQuery.parsePhone(cSplit[x]);
			// Each parsed entry holds an icon text in element 0, a count in element 1 and the
			// number in element 2.
			int cnt = Integer.parseInt(vData[1]);
			LinearLayout lly = sm3MDNew.appHelper.viewBuilder.createEmptyRow(this);
			LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpm.gravity = Gravity.CENTER_VERTICAL;

			// A count above 1 shows an image icon resolved from the count; otherwise the entry's
			// own icon text is drawn in red.
			if (cnt > 1) {
				vw = sm3MDNew.appHelper.viewBuilder.createSizedImage(
						this,
						sm3MDNew.appHelper.getIconResource(0, cnt),
						argb1, "android.widget.LinearLayout");
				vw.setPadding(padding, 0, 0, 0);
				lly.addView(vw);

			} else {
				TextView tv = sm3MDNew.appHelper.viewBuilder.createStyledTextView(this, "",
						R.style.MyTextStyleRedNormal);
				tv.setText(sm3MDNew.appHelper.formatIconText(vData[0], 0, 1, 1.8f));
				tv.setPadding(padding, 0, 0, 0);
				lly.addView(tv, lpm);
			}

			String vNum = sm3MDNew.appHelper.formatPhone(vData[2], false);
			TextView tv = sm3MDNew.appHelper.viewBuilder.createStyledTextView(this, vNum,
					R.style.MyTextStyleBlack);
			tv.setPadding(padding, padding, padding, padding);
			lly.addView(tv, lpm);

			lly.setTag(vData);
			lly.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);

			lly.setOnClickListener(v1 -> {
				onItemClick(v1);
			});

			// Width 0 with weight 1 lets two cells share a row equally. Even-indexed cells are on
			// the left and get a right margin; every cell except the last gets a bottom margin.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
					(int) res.getDimension(R.dimen.DIR_DetailPhHeight), 1f);

			if (x % 2 == 0) {
				llp.rightMargin = padding;
			}

			if (x < cc - 1) {
				llp.bottomMargin = padding;
			}

			raw.addView(lly, llp);

			// With an odd count the last cell sits alone, and an empty weighted filler keeps it at
			// half width. For cc=3, cells 0 and 1 form one row, and cell 2 plus the filler form
			// the next.
			if (x % 2 == 0 && cc % 2 != 0 && x >= cc - 1) {
				vw = sm3MDNew.appHelper.viewBuilder
						.createStyledTextView(this, "", R.style.MyTextStyle);
				vw.setPadding(padding, padding, padding, padding);
				raw.addView(vw, new LinearLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 1f));

			}

			if (cc < 2) {
				ll.addView(raw);
				break;
			}

			// A row is flushed after each odd-indexed cell, and after the last cell when it is
			// even-indexed. With cc=4, rows are added at x=1 and x=3.
			if (x > 0) {
				if (x % 2 > 0) {
					ll.addView(raw);
					raw = sm3MDNew.appHelper.viewBuilder.createEmptyRow(this);
				} else if (x == cc - 1) {
					ll.addView(raw);
				}
			}

		}

	}

	/**
	 * A ProgressDialog serves as the container and is shown first. Its window is then sized to
	 * full width and wrapped height, and its content becomes the shared detailView with padding
	 * reset. Dismissing it hides the label again when several rows exist.
	 */
	private void showDetailDialog() {

		detailDialog = new ProgressDialog(this,
				R.style.CustomDialogTheme);
		detailDialog.show();
		detailDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		detailView.setPadding(0, 0, 0, 0);
		detailDialog.setContentView(detailView);

		detailDialog.setCancelable(true);
		detailDialog.setCanceledOnTouchOutside(true);

		detailDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				if (hasMultipleItems) {
					callLabel.setVisibility(View.GONE);
				}

			}
		});
	}

	private View createDetailView() {
		View view = getLayoutInflater().inflate(
				R.layout.business_detail_item, null);
		view.setPadding(0, 0, 0, padding);

		return view;
	}

	/**
	 * An entry whose element 0 equals the Viber icon label opens a Viber chat with elements 2 and
	 * 3. Other entries need CALL_PHONE on API 23 and up. If that permission is missing, it is
	 * requested, and onRequestPermissionsResult opens the call dialog with the stored
	 * selectedItem.
	 */
	private void callPhone(String[] callData) {

		selectedItem = callData;

		int radiusIndex = 2;

		if (callData[0].equals(getResources().getString(
				R.string.mdLblViberIcon))) {

			ViberHelper.openChat(this,
					callData[radiusIndex],
					callData[radiusIndex+1]);
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkCallingOrSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {

			requestPermissions(new String[] { "android.permission.CALL_PHONE" },
					CALL_PERMISSION_REQUEST);

		} else {

			// The dialog's name comes from field 1 of the selected marker's row.
			String[] rw = (String[]) selectedMarker.getTag();
			boolean usePackage = sm3MDNew.appHelper
					.hasPermission("android.permission.CALL_PHONE");
			sm3MDNew.appHelper.viewBuilder.showDirectCallDialog(this, rw[1],
					selectedItem, internetStatusIndex,
					null, "", null, usePackage);
		}
	}

	/**
	 * On grant, the helper's permission check is passed as the dialog flag; on denial, the dialog
	 * still opens with the flag false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == CALL_PERMISSION_REQUEST) {
			String[] rw = (String[]) selectedMarker.getTag();
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sm3MDNew.appHelper.viewBuilder.showDirectCallDialog(this, rw[1],
						selectedItem, internetStatusIndex,
						null, "", null, sm3MDNew.appHelper
						.hasPermission("android.permission.CALL_PHONE"));
			} else {
				sm3MDNew.appHelper.viewBuilder.showDirectCallDialog(this, rw[1],
						selectedItem, internetStatusIndex,
						null, "", null, false);
			}
		}

	}

	/**
	 * Runs its check only after a pause flagged by onPause, and a stored time of 0 or less skips
	 * it. Elapsed time is truncated to whole hours: 2 h 59 min gives 2 and keeps the session,
	 * while 3 h 1 min gives 3 and restarts it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (!needsRefreshOnResume) {
			return;
		}

		needsRefreshOnResume = false;
		long lastInteractionTime = sm3MDNew.appHelper.getSessionTime(this);

		if (lastInteractionTime > 0){

			int diffHours = (int) ((System.currentTimeMillis() - lastInteractionTime) / (60 * 60 * 1000));

			if (diffHours >= 3) {
				sm3MDNew.appHelper.restartSession(this);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only pauses the helper treats as leaving the app mark the session and arm the check in
		// onResume.
		if (sm3MDNew.appHelper.isLeavingApp(this)) {
			sm3MDNew.appHelper.markPaused(this);
			needsRefreshOnResume = true;
		}
	}

}
