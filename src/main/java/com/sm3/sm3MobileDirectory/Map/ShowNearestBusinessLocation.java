/*
 * Shows businesses near a search center as clustered markers on a Google map, filtered by main
 * categories and subcategories picked in a bottom bar or fixed by one preset subcategory passed in
 * the intent. Startup reads intent extras, loads category tables and icons on a worker thread,
 * then message 17 runs the first search or restores a result parcel. Each search runs on a worker
 * thread, fills parallel row, coordinate and subcategory-id arrays, and posts an integer code to
 * UiHandler, which redraws markers, the radius circle and the sponsor strip on the UI thread.
 * Marker taps load per-marker phone details lazily for the info window, the detail dialog,
 * favourites or a detail screen. Fields written by worker threads are read on the UI thread only
 * after the matching message arrives, so the order in which threads post messages matters.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.sm3.MDNew.Category.Branch;
import com.sm3.MDNew.Category.BusinessDetailMain;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.Prefs;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.ScrollingTextView;

import app.evsato.AppController;
import graphics.MultiDrawable;
import phone.CallState;
import text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ShowNearestBusinessLocation extends FragmentActivity implements OnMapReadyCallback {
    private LocationManager locationManager;
    private String gpsErrorText;

    /**
     * One flag per main category index, taken from the intent or created all false in
     * loadCategoryData; a true entry is drawn as an expanded chip, and getMarkerIcon counts only
     * categories whose flag is true.
     */
    private boolean[] selectedMainCategories;
    /**
     * Checked state per main category and subcategory, shaped like subCategoryLabels; searchNearby
     * turns every true entry into a subcategory id for the query.
     */
    private boolean[][] selectedSubCategories;
    /**
     * Last fallback for the first camera position, used when there is no last known network fix,
     * no stored network location and no search center from the intent.
     */
    private LatLng defaultLocation = new LatLng(16.799999, 96.150002);
    /**
     * Parsed phone entry of the contact button tapped last; it is kept here so the call dialog can
     * still use it after a runtime permission round trip.
     */
    private String[] selectedBusinessRow;
    /**
     * Request code shared by requestPermissions in the phone buttons and the check in
     * onRequestPermissionsResult.
     */
    private int callPermissionCode = 19;
    /**
     * Marker bitmaps indexed by main category index, filled in loadCategoryData and read by
     * getMarkerIcon.
     */
    private Bitmap[] categoryIcons;
    private String upArrowLabel;
    private String downArrowLabel;
    /**
     * Its canCall result decides whether startNetworkLocation registers for network location
     * updates.
     */
    private CallState connectivityHelper;
    /**
     * Main category chips in index order; each chip's view id equals its index, and its two
     * boolean tags record whether it is active.
     */
    private RelativeLayout[] mainCategoryViews;

    /**
     * Best known device position, from the map's my-location layer or a network fix; the home
     * button moves the search center back to it.
     */
    private LatLng userLocation;
    /**
     * Set when the map finishes loading; from then on a late network fix may fill userLocation
     * directly.
     */
    private boolean locationReady;
    /**
     * Maps a subcategory id to its label row with the main category index appended as last
     * element; in preset mode it holds the preset row instead. The first row seen for an id is
     * kept.
     */
    private Hashtable<Integer, String[]> businessRowsById = new Hashtable<>();
    /**
     * Index into the localized string arrays and name columns used for every label, toast and
     * query.
     */
    private int languageIndex;

    /**
     * Single wait dialog shared by all background tasks; UiHandler dismisses it on every message
     * it receives.
     */
    private Dialog waitDialog;
    /**
     * Hosts detailItemView for the phone details of the selected marker; created on first use and
     * reshown afterwards.
     */
    private Dialog progressDialog;

    private GoogleApiClient googleApiClient;

    //cluster-start
    private UiHandler messageHandler;
    /**
     * Null until onMapReady; message 12 defers drawing while it or the cluster manager is missing.
     */
    private GoogleMap googleMap;

    /**
     * Created in loadMapDataAsync; it owns all business markers and forwards camera, marker and
     * info window events.
     */
    private ClusterManager<BusinessMarker> clusterManager;

    //map-data
    private BusinessIntentExtraInfo businessIntentInfo;
    /**
     * Main category rows; column 8 holds the icon id and the localized name is read from the row
     * by the core helper.
     */
    private String[][] mainCategories;
    /**
     * Rows of the first business group from a search; column 8 is used as line number and column
     * 12 as the business id for subcategory lookups.
     */
    private String[][] primaryBusinesses;
    /**
     * Rows of the second business group, handled like the first but marked as the single type by
     * their markers.
     */
    private String[][] secondaryBusinesses;
    /**
     * Coordinates parallel to primaryBusinesses, latitude at index 0 and longitude at index 1 as
     * strings.
     */
    private String[][] primaryBusinessDetails;
    /**
     * Coordinates parallel to secondaryBusinesses in the same two-string layout.
     */
    private String[][] secondaryBusinessDetails;
    /**
     * Subcategory label rows per main category; the last element of each row is the subcategory
     * id.
     */
    private String[][][] subCategoryLabels;

    //intent-data
    private String[] presetSubCategory;
    /**
     * Business row passed in the intent; its last element is the id used for sponsor lookups, and
     * openSponsorLink uses a copy of it as the sponsor entry.
     */
    private String[] presetBusiness;

    /**
     * Subcategory ids per primary row, parallel to primaryBusinesses; a null slot is filled lazily
     * by BusinessMarker.
     */
    private int[][] mainCategoryBusinessIds;
    /**
     * Subcategory ids per secondary row, parallel to secondaryBusinesses.
     */
    private int[][] secondaryBusinessIds;
    /**
     * Subcategory ids per row of the first group in nearbyBusinessData.
     */
    private int[][] nearbyBusinessIds;
    /**
     * Subcategory ids per row of the second group in nearbyBusinessData, which markers of the
     * featured type use.
     */
    private int[][] secondaryNearbyIds;
    private String[][][][] nearbyBusinessData; //[nearby/featured][preset rows/business rows/coordinates][index][fields]
    /**
     * Sum of all row counts from the last search or restore; addClusterItems does nothing when it
     * is below 1.
     */
    private int totalCount;
    //cluster-end

    private String[][] selectedBusinessInfo; //main category, sub category and detail rows of the sponsor entry

    //map
    private BusinessMarker selectedMarker;

    //bottom-info
    private ScrollingTextView sponsorTitleLabel;
    /**
     * Second text line of the sponsor strip; the first line and the logo are set together in
     * updateSponsorView.
     */
    private ScrollingTextView sponsorSubtitleLabel;
    private RelativeLayout sponsorContainer;
    private ImageView sponsorLogoView;
    private TextView sponsorFavIconLabel;
    private int sponsorIconSize;

    /**
     * Main type index of the sponsor currently loaded by loadCategoryDetail.
     */
    private int selectedBusinessId;
    /**
     * Selected subcategory ids without duplicates, in main then subcategory order; rebuilt before
     * each category search and used to filter marker details.
     */
    private Vector<Integer> selectedCategoryIds = new Vector<>();

    //bottom-category
    private RelativeLayout bottomCategoryBar;
    /**
     * Arrow label that opens and closes the subcategory list; its tag is true while the list is
     * hidden, so the next tap opens it.
     */
    private TextView hideButton;
    private CategoryListAdapter subcategoryAdapter;
    private ListView subcategoryList;
    private ListView subcategoryDialogList;

    private Dialog subcategoryDialog;

    //bottom-scroll-category-style
    private int itemSize;
    /**
     * Padding used for chip rows, dialog rows and phone buttons, read from a dimension resource.
     */
    private int paddingSize;
    /**
     * Vertical offset passed to the category name toast: one and a half chip sizes, plus the list
     * height while the list is open. With itemSize 80 and a 300 px list it is 120 or 420.
     */
    private int mapBottomOffset;
    /**
     * Set by a cluster click so the marker click that follows returns at once instead of loading
     * details for a stale selection.
     */
    private boolean skipNextMarkerClick;

    private HorizontalScrollView bottomScrollView;
    /**
     * Screen width in pixels, used to decide whether a chip lies off screen in scrollToCategory.
     */
    private int screenWidth;
    private Typeface iconTypeface;

    //modify-tag
    private final int tagCollapsed = 0, tagExpanded = 1;

    /**
     * Both are set when a single marker is tapped and cleared on a map tap; the option button
     * shows the favourite button only while one of them is true.
     */
    private boolean primaryFavouriteShown, secondaryFavouriteShown;

    /**
     * Detail layout reused by every detail dialog; setUpDetailItem clears and refills it each
     * time.
     */
    private View detailItemView;

    private TextView favouriteButton;
    private TextView phoneButton;

    /**
     * Center of the next search and of the drawn circle; after each camera move it follows the
     * camera target.
     */
    private LatLng searchCenter;
    /**
     * Search radius in meters, chosen by the three radius buttons.
     */
    private double searchRadius;
    /**
     * Meters per mile, so the three radii are 1609.344 m, 804.672 m and 402.336 m.
     */
    private final double radiusMile = 1609.344d, radiusHalfMile = radiusMile / 2d, radiusQuarterMile = radiusMile / 4d;

    private TextView smallRadiusLabel, mediumRadiusLabel, largeRadiusLabel;

    private TextView mapOptionButton;

    private int iconSize;

    //button-type
    private final int typeNone = 0, typeOne = 1, typeTwo = 2;

    private final int fastestIntervalMs = 5000;

    //Map Cluster Category Icons
    private Bitmap currentLocationIcon;
    /**
     * Drawable resource id from the intent, used as marker icon when no bitmap can be found or
     * when the intent marks the items as array items.
     */
    private int defaultMarkerIcon;

    /**
     * Most recent fix from the network provider listener, used as a fallback start position and
     * user location.
     */
    private LatLng lastNetworkLocation;

    private LinearLayout mapTypeLayout;

    /**
     * Message codes handled by UiHandler; the senders pass the same numbers as literals, so both
     * sides must agree.
     */
    private final int msgShowResults = 12, msgShowDetail = 13, msgNoLocation = 14, msgNoData = 15, msgShowInfoWindow = 16, msgDataLoaded = 17, msgOpenDetail = 18;

    private float mapZoom = 15.0F;
    /**
     * Camera zoom never drops below this value after a camera move.
     */
    private int minMapZoom = 15;

    /**
     * True until loadInitialLocation has run; while true, radius changes do not search and chip
     * clicks search directly instead of opening the list.
     */
    private boolean firstLaunch = true;

    /**
     * Height of the subcategory list, measured once after a layout in which it is known.
     */
    private int subcategoryListHeight;

    /**
     * ARGB fill of the search circle with about half alpha; the stroke below uses the same color
     * fully opaque.
     */
    private int circleFillColor = 0x7F628EBC;
    private int circleStrokeColor = 0xFF628EBC;

    /**
     * True when no result parcel came with the intent; then a category search also picks a sponsor
     * from the first result row.
     */
    private boolean useDefaultData = true;

    /**
     * Intent flag; when true, every marker uses defaultMarkerIcon regardless of its type.
     */
    private boolean isArrItem;

    /**
     * Marker type codes; secondary and featured count as single types, nearby and featured as
     * array items.
     */
    private int secondaryType = 20;
    private int primaryType = 21;
    private int featuredType = 22;
    private int nearbyType = 23;

    /**
     * Main category whose subcategories are listed in the checkbox list; -1 when none is chosen.
     */
    private int selectedMainIndex = -1;

    /**
     * Set when results arrive before the map is ready, so onMapReady draws them.
     */
    private boolean refreshPending;

    /**
     * Fills the sponsor strip from row 0 of selectedBusinessInfo: columns 0 and 1 for the two
     * labels and column 8 for the logo lookup. A logo id of 0 hides only the logo; no sponsor
     * hides the whole strip.
     */
    private void updateSponsorView(){
        if (selectedBusinessInfo != null) {
            sponsorTitleLabel.setText(TextFormatter.format(selectedBusinessInfo[0][0]));
            sponsorSubtitleLabel.setText(TextFormatter.format(selectedBusinessInfo[0][1]));
            int logoId = sm3MDNew.core.getIconResource(2, Integer.parseInt(selectedBusinessInfo[0][8]));
            if(logoId !=0 ){
                sponsorLogoView.setVisibility(View.VISIBLE);
                sponsorLogoView.setImageResource(logoId);
                sponsorLogoView.setAdjustViewBounds(true);
                int sponsorImageSize = Prefs.getIconSize(ShowNearestBusinessLocation.this);
                sponsorLogoView.getLayoutParams().width = sponsorImageSize;
                sponsorLogoView.getLayoutParams().height = sponsorImageSize;
            }else{
                sponsorLogoView.setVisibility(View.GONE);
            }
            if(sponsorContainer.getVisibility()!=View.VISIBLE)
                sponsorContainer.setVisibility(View.VISIBLE);
        } else {
            sponsorContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Builds one round chip per main category in the horizontal scroller, with the icon at 70
     * percent of itemSize, so itemSize 100 gives a 70 px icon. Active chips are expanded and their
     * name toasted, inactive ones collapsed by a negative bottom margin.
     */
    private void buildMainCategoryViews(){
        int marginSize = (int) getResources().getDimension(R.dimen.Padding5);
        LinearLayout itemHolder = (LinearLayout) findViewById(R.id.ShowNearestLocationLlHzScrollItemHolder);
        // Cleared first so rebuilding does not add a second set of chips.
        itemHolder.removeAllViews();
        ViewGroup.LayoutParams bottomParams = itemHolder.getLayoutParams();
        bottomParams.height = paddingSize + itemSize;

        final int length = mainCategories.length;
        mainCategoryViews = new RelativeLayout[length];
        int imageSize = (itemSize * 70)/100;
        LinearLayout.LayoutParams parms;
        for(int i=0;i<length;i++){
            mainCategoryViews[i] = new RelativeLayout(this);
            View iconView = sm3MDNew.core.viewBuilder.createSizedImage(this, sm3MDNew.core.getIconResource(5, Integer.parseInt(mainCategories[i][8])), new int[]{imageSize, imageSize}, "android.widget.RelativeLayout");
            iconView.setId(R.id.CustomImageView);
            mainCategoryViews[i].addView(iconView);
            mainCategoryViews[i].setBackgroundResource(R.drawable.circle_md_dark_yellow);

            // Negative top padding lifts the icon inside the circle by one margin.
            mainCategoryViews[i].setPadding(0, -marginSize, 0, 0);
            // The id doubles as the category index: onMainCategoryClick reads it back as index and
            // scrollToCategory multiplies it by itemSize.
            mainCategoryViews[i].setId(i);
            mainCategoryViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMainCategoryClick(v);
                }
            });

            parms = new LinearLayout.LayoutParams(itemSize, itemSize);
            parms.gravity = Gravity.CENTER_VERTICAL;

            // Only the first chip gets a left margin, so chips are separated by single right
            // margins.
            if(i==0){
                parms.leftMargin = marginSize;
            }
            parms.rightMargin = marginSize;
            mainCategoryViews[i].setLayoutParams(parms);
            // Both tags are always set together here; noMainCategorySelected reads the item tag
            // and onMainCategoryClick reads both.
            if(selectedMainCategories[i]){
                mainCategoryViews[i].setTag(R.id.id_isMainActive, true);
                mainCategoryViews[i].setTag(R.id.id_isItemActive, true);
                applyMainCategoryView(i, mainCategoryViews[i]);
            }else{
                mainCategoryViews[i].setTag(R.id.id_isMainActive, false);
                mainCategoryViews[i].setTag(R.id.id_isItemActive, false);
                collapseMainCategory(mainCategoryViews[i]);
            }

            itemHolder.addView(mainCategoryViews[i]);
        }
    }

    /**
     * Runs on a worker thread and takes search results from the parcel instead of querying: rows,
     * coordinates, id arrays, nearby groups and sponsor rows. It then rebuilds the selected ids,
     * recomputes totalCount and posts message 12 to draw.
     */
    private void restoreFromIntent(NearestIntentExtraInfo info) {
        primaryBusinesses = info.getNameList();
        primaryBusinessDetails = info.getAltNameList();
        mainCategoryBusinessIds = info.getIdList();
        secondaryBusinesses = info.getCodeList();
        secondaryBusinessDetails = info.getLabelList();
        secondaryBusinessIds = info.getIndexList();
        selectedBusinessInfo = info.getResultList();
        // Results from the parcel already carry their sponsor, so a later search does not pick one
        // from the first row.
        useDefaultData = false;
        nearbyBusinessData = info.getSectionGroups();
        nearbyBusinessIds = info.getCountList();
        secondaryNearbyIds = info.getRangeList();

        // Same id may appear under several main categories, so contains keeps the list free of
        // duplicates.
        selectedCategoryIds = new Vector<>();
        int length = selectedSubCategories.length;
        for(int i=0;i<length;i++){
            int subLength = selectedSubCategories[i].length;
            for(int j=0;j<subLength;j++){
                if(selectedSubCategories[i][j]){
                    String[] row = subCategoryLabels[i][j];
                    int id = Integer.parseInt(row[row.length-1]);
                    if(!selectedCategoryIds.contains(id)){
                        selectedCategoryIds.add(id);
                    }
                }
            }
        }

        // Nearby groups are counted by their preset rows at index 0; for 3 primary, 2 secondary, 4
        // nearby and 1 featured rows the total is 10.
        int count = (primaryBusinesses != null ? primaryBusinesses.length : 0) + (secondaryBusinesses != null ? secondaryBusinesses.length : 0);
        int nearbyCount = 0;
        if(nearbyBusinessData != null){
            String[][][] nearby = nearbyBusinessData[0];
            int nearbyLength = (nearby != null && nearby[0] != null) ? nearby[0].length : 0;
            String[][][] featured = nearbyBusinessData[1];
            int featuredLength = (featured != null && featured[0] != null) ? featured[0].length : 0;
            nearbyCount = nearbyLength + featuredLength;
        }
        totalCount = count + nearbyCount;

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            double latitude = extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude), 0.0);
            double longitude = extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude), 0.0);
            // A coordinate of exactly 0.0 counts as absent, so both values must be nonzero to
            // replace the search center.
            if(latitude != 0.0 && longitude != 0.0){
                searchCenter = new LatLng(latitude, longitude);
            }
        }
        // Message 12 draws markers now or marks the refresh pending when the map is not ready yet.
        messageHandler.sendEmptyMessage(12);
    }

    /**
     * Redraws everything on the UI thread around latLng: clears map and cluster items, adds the
     * current rows, centers the camera at the current zoom, draws the radius circle and
     * reclusters. Map and cluster manager must be non-null.
     */
    private void refreshMapMarkers(LatLng latLng) {

        // googleMap.clear also removes the previous circle, so each search shows one circle only.
        clearMapItems();

        addClusterItems();

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapZoom));

        //Draw circles
        CircleOptions circleOptions = new CircleOptions().center(latLng)
                .fillColor(circleFillColor)
                .radius(searchRadius)
                .strokeColor(circleStrokeColor).strokeWidth(1f);
        googleMap.addCircle(circleOptions);

        //cluster-start
        clusterManager.cluster();

        updateSponsorView();

    }

    /**
     * Maps a radius button id to searchRadius and highlights the chosen button with the light
     * background. An unknown id leaves the radius as it was but still saves the id and collapses
     * the map type panel.
     */
    private void onRadiusSelected(int viewId) {

        switch(viewId){

            case R.id.ShowNearestLocationMapViewLblLargeRadius:
                searchRadius = radiusMile;
                smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
                mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
                largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
                break;

            case R.id.ShowNearestLocationMapViewLblMediumRadius:
                searchRadius = radiusHalfMile;
                smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
                mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
                largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
                break;

            case R.id.ShowNearestLocationMapViewLblSmallRadius:
                searchRadius = radiusQuarterMile;
                smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
                mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
                largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
                break;

            default:
                break;
        }
        // The saved id is read back by getDefaultRadiusId when setupRadiusButtons runs on the next
        // start.
        sm3MDNew.core.saveRadius(this, viewId);
        mapTypeLayout.setVisibility(View.GONE);
        favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, false);
        favouriteButton.setVisibility(View.GONE);
        // Resetting the tag makes the next option tap expand the panel again.
        mapOptionButton.setTag(tagCollapsed);

        // During startup this runs from setupRadiusButtons before any data is loaded, so the first
        // search is left to loadInitialLocation.
        if(!firstLaunch){
            searchNearby(true);
        }
    }

    /**
     * Adds one marker per row in four passes: primary, secondary, nearby and featured. Each marker
     * keeps its type code and loop index, which BusinessMarker uses to find the matching id
     * arrays. Skipped null rows still advance the index, so indexes stay aligned with the arrays.
     */
    private void addClusterItems(){

        if (totalCount < 1)
            return;

        int length = primaryBusinesses != null ? primaryBusinesses.length : 0;
        //primary places
        for (int i = 0; i < length; i++) {
            String[]
                    primaryBusinessLatLng = primaryBusinessDetails[i],
                    primaryBusinessRow = primaryBusinesses[i];

            if (primaryBusinessLatLng == null || primaryBusinessRow == null)
                continue;

            BusinessMarker marker = new BusinessMarker(primaryBusinessRow, primaryBusinessLatLng);
            marker.setType(primaryType);
            marker.setIndex(i);
            clusterManager.addItem(marker);
        }

        //secondary places
        length = secondaryBusinesses != null ? secondaryBusinesses.length : 0;
        for (int i = 0; i < length; i++) {
            String[]
                    secondaryBusinessLatLng = secondaryBusinessDetails[i],
                    secondaryBusinessRow = secondaryBusinesses[i];

            if (secondaryBusinessLatLng == null || secondaryBusinessRow == null)
                continue;

            BusinessMarker marker = new BusinessMarker(secondaryBusinessRow, secondaryBusinessLatLng);
            marker.setType(secondaryType);
            marker.setIndex(i);
            clusterManager.addItem(marker);
        }

        if(nearbyBusinessData==null)
            return;

        // In both nearby groups index 0 holds preset rows, index 1 business rows and index 2
        // coordinates; the count comes from the business rows.
        String[][][] nearby = nearbyBusinessData[0];
        length = (nearby != null && nearby[1] != null) ? nearby[1].length : 0;
        for (int i = 0; i < length; i++) {
            String[]
                    nearbyBusinessLatLng = nearbyBusinessData[0][2] != null ? nearbyBusinessData[0][2][i] : null,
                    nearbyBusinessRow = nearbyBusinessData[0][1][i],
                    arrprimaryBusinessRow = nearbyBusinessData[0][0] != null ? nearbyBusinessData[0][0][i] : null;

            if (nearbyBusinessLatLng == null || nearbyBusinessRow == null || arrprimaryBusinessRow == null)
                continue;

            BusinessMarker marker = new BusinessMarker(nearbyBusinessRow, arrprimaryBusinessRow, nearbyBusinessLatLng);
            marker.setType(nearbyType);
            marker.setIndex(i);
            clusterManager.addItem(marker);
        }
        // The second group is drawn with the featured type, which loadDetails and getMarkerIcon
        // read from the second id array.
        nearby = nearbyBusinessData[1];
        length = (nearby!=null && nearby[1]!=null)? nearby[1].length : 0;
        for(int i=0;i<length;i++){
            String[]
                    featuredBusinessLatLng= (nearbyBusinessData[1][2]!=null)?nearbyBusinessData[1][2][i]:null,
                    featuredBusinessRow = nearbyBusinessData[1][1][i],
                    arrprimaryBusinessRow = (nearbyBusinessData[1][0]!=null)?nearbyBusinessData[1][0][i]:null;
            if (featuredBusinessLatLng == null || featuredBusinessRow == null || arrprimaryBusinessRow == null)
                continue;

            BusinessMarker marker = new BusinessMarker(featuredBusinessRow, arrprimaryBusinessRow, featuredBusinessLatLng);
            marker.setType(featuredType);
            marker.setIndex(i);
            clusterManager.addItem(marker);
        }
    }

    /**
     * With all set, the whole subcategory row of that main category gets checked; otherwise only
     * the listed positions change, and a null list does nothing. Main category flags are left to
     * toggleMainCategory.
     */
    private void setSubCategorySelection(int mainCategoryIndex, boolean all, boolean checked, int[] subCategoryIndices) {

        if (all) {
             Arrays.fill(selectedSubCategories[mainCategoryIndex], checked);
        } else {
            if(subCategoryIndices==null)
                return;
             int length = subCategoryIndices.length;
            for(int i=0;i<length;i++){
                selectedSubCategories[mainCategoryIndex][subCategoryIndices[i]] = checked;
            }
        }
    }

    /**
     * Opens the shared call dialog with the marker title and the stored phone entry; allowed says
     * whether call permission is held. selectedMarker must be set.
     */
    private void dialSelectedBusiness(boolean allowed) {

        sm3MDNew.core.viewBuilder.showDirectCallDialog(this, selectedMarker.buildSnippet(), selectedBusinessRow, languageIndex, null, "", null, allowed);
    }

    /**
     * Creates the choice dialog on first use, then lists the label rows of the given ids; an id
     * missing from businessRowsById gives a null row. The ids go into the list tag so a clicked
     * position maps back to its id.
     */
    private void showSubcategoryDialog(int[] businessIds){

        if(subcategoryDialog==null)
            createSubcategoryDialog();

        int length = businessIds.length;
        String[][] rows = new String[length][];
        for(int i=0;i<length;i++){
            rows[i] = businessRowsById.get(businessIds[i]);
        }
        CategoryListAdapter adapter = new CategoryListAdapter(rows);
        subcategoryDialogList.setAdapter(adapter);

        subcategoryDialogList.setTag(R.id.id_AroundMe_subcategory_lineNos, businessIds);

        if(!subcategoryDialog.isShowing()){
            subcategoryDialog.show();
        }
    }

    /**
     * Keeps the current main category's chip in step with its checkboxes: no box checked collapses
     * an active chip, any checked box expands an inactive one. The view must be the chip at
     * selectedMainIndex.
     */
    private void toggleMainCategory(View view) {

        boolean[] subcategorySelections = selectedSubCategories[selectedMainIndex];
        int length = subcategorySelections.length;
        boolean allUnselected = true;
        for(int i=0;i<length;i++){
            if(subcategorySelections[i]){
                allUnselected = false;
                break;
            }
        }

        if(allUnselected) {
            if (selectedMainCategories[selectedMainIndex]) {
                view.setTag(R.id.id_isMainActive, false);
                view.setTag(R.id.id_isItemActive, false);
                selectedMainCategories[selectedMainIndex] = false;
                collapseMainCategory(view);
            }
        }else {
            if(!selectedMainCategories[selectedMainIndex]){
                selectedMainCategories[selectedMainIndex]=true;
                view.setTag(R.id.id_isMainActive, true);
                view.setTag(R.id.id_isItemActive, true);
                applyMainCategoryView(selectedMainIndex, view);
            }
        }
    }

    /**
     * Toasts the main category name above its chip. When the chip's nominal x (id times itemSize)
     * is off screen and scrolling is allowed, it scrolls there first and then calls itself without
     * scrolling, so the toast uses the position after the scroll.
     */
    private void scrollToCategory(String key, View currentView, boolean isSuperScroll) {

        int[] positions = new int[2];
        currentView.getLocationOnScreen(positions);

        int id = currentView.getId();
        int x = id * itemSize;
        // With itemSize 100 and a 720 px screen, chip 8 has x 800, which is past the edge and
        // triggers the scroll.
        if (x >= screenWidth && isSuperScroll) {
            bottomScrollView.setTag(x);
            bottomScrollView.setTag(R.id.id_list_type, key);
            bottomScrollView.setTag(R.id.id_isItemActive, currentView);
            // The runnable reads its arguments from the scroll view's tags and runs after the
            // current layout pass.
            bottomScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomScrollView.smoothScrollTo((Integer) bottomScrollView.getTag(), bottomScrollView.getScrollY());
                    View currentView = (View) bottomScrollView.getTag(R.id.id_isItemActive);
                    String key = (String) bottomScrollView.getTag(R.id.id_list_type);
                    scrollToCategory(key, currentView, false);
                }
            }, 0);
        } else {
            int left = positions[0];

            // During the first launch a chip whose screen x is left of its nominal x keeps the
            // nominal value; otherwise the screen x is used, clamped for chips past the right
            // edge.
            if (!(left < x && firstLaunch)) {
                if (left >= screenWidth) {
                    int extra = left - screenWidth;
                    int count = mainCategories.length;
                    boolean notLast = id < count - 1;
                    // With screen 720, left 760, 10 chips, id 7 and itemSize 100: extra 40, x =
                    // 720 - (40 + 300) = 380; for the last chip x = 720 - 40 = 680.
                    x = screenWidth - (notLast ? (extra + (count - id) * itemSize) : extra);
                } else {
                    x = left;
                }
            }
            // Shown for 800 ms at the chip's x and the current bottom offset.
            sm3MDNew.core.viewBuilder.showToast(ShowNearestBusinessLocation.this, key, 800, false, R.drawable.transparent_rounded_rectangle_with_border, new int[]{x, mapBottomOffset}, itemSize);

        }
    }

    /**
     * List adapter with two modes: the no-argument form lists subcategory checkboxes of
     * selectedMainIndex bound to selectedSubCategories, the row form lists given label rows for
     * the choice dialog.
     */
    private class CategoryListAdapter extends BaseAdapter{

        private int CHECKBOX_TYPE = 1, ROW_TYPE = 2;
        private int type;
        private int selectedIndex = -1, selectedBgColor, listBgColor[];

        private String[][] rows;

        public CategoryListAdapter(){
            type = CHECKBOX_TYPE;
        }

        /**
         * Row mode picks a highlight color and two alternating background colors from resources.
         */
        public CategoryListAdapter(String[][] rows){
            this.rows = rows;
            type = ROW_TYPE;
            selectedBgColor = ContextCompat.getColor(ShowNearestBusinessLocation.this, R.color.listOnClickColor);
            listBgColor = getResources().getIntArray(R.array.MainCategoryList);

        }
        /**
         * Checkbox mode reads the length live from the current main category, so a new main
         * category needs a new adapter, which resetSubcategoryAdapter supplies.
         */
        @Override
        public int getCount() {
            int count =0;
            if(type == CHECKBOX_TYPE){
                count = subCategoryLabels[selectedMainIndex].length;
            }else{
                count = rows.length;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row view is inflated and given its listener only once; every call rebinds its
         * contents, so recycled views work because the listener reads the position from the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                if (type == CHECKBOX_TYPE) {
                    LayoutInflater vi = getLayoutInflater();
                    v = vi.inflate(R.layout.row1_checkbox1, parent, false);

                    ((TextView)v.findViewById(R.id.Row1ChkBox1Lbl)).setTypeface(iconTypeface);
                    CheckBox checkbox = (CheckBox) v.findViewById(R.id.Row1ChkBox1ChkBox);
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onCheckChanged(buttonView, isChecked);
                        }
                    });
                } else if(type == ROW_TYPE){
                    LayoutInflater layoutInflater = getLayoutInflater();
                    v = layoutInflater.inflate(R.layout.row1, parent, false);
                    TextView label = (TextView) v.findViewById(R.id.r1_Lbl);
                    label.setTextAppearance(ShowNearestBusinessLocation.this, R.style.MyTextStyleBlack);
                    label.setTypeface(iconTypeface);
                    LinearLayout ll = (LinearLayout) v.findViewById(R.id.r1LlMain);
                    ll.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            if (type == CHECKBOX_TYPE) {
                bindCheckboxRow(position, v);
            }else if(type == ROW_TYPE){
                bindTextRow(position, v);
            }
            return v;

        }

        /**
         * The tag is set before setChecked because setChecked on a recycled box can fire the
         * listener, which then writes this row's own stored value back and resyncs the chip.
         */
        private void bindCheckboxRow(final int position, final View v){
            ((TextView)v.findViewById(R.id.Row1ChkBox1Lbl)).setText(getRowLabel(position));

            CheckBox checkbox = (CheckBox) v.findViewById(R.id.Row1ChkBox1ChkBox);
            checkbox.setTag(position);
            if (selectedSubCategories[selectedMainIndex][position]) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }
            v.setBackgroundColor(ContextCompat.getColor(ShowNearestBusinessLocation.this, R.color.ViewPagerWholeBgColor));
            v.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        }

        /**
         * Labels use the localized name; the label's tag is the adapter position, so the dialog's
         * header view does not shift the index passed to onSubcategoryClicked.
         */
        private void bindTextRow(int position, View v){
            final int index = position;
            TextView lstRow_Txt = (TextView) v.findViewById(R.id.r1_Lbl);
            String label = sm3MDNew.core.getLocalizedName(rows[position], languageIndex);
            lstRow_Txt.setText(TextFormatter.format(label));
            lstRow_Txt.setTag(index);
            lstRow_Txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubcategoryClicked((int) v.getTag());
                }
            });

            // Even positions use the first background color and odd positions the second.
            if(selectedIndex == position){
                v.setBackgroundColor(selectedBgColor);
            } else if(position%2==0){
                v.setBackgroundColor(listBgColor[0]);
            }else{
                v.setBackgroundColor(listBgColor[1]);
            }
        }

        private String getRowLabel(int index){
            String name = sm3MDNew.core.getLocalizedName(subCategoryLabels[selectedMainIndex][index], languageIndex);
            return TextFormatter.format(name);
        }

        /**
         * Stores the new check state for the tagged position and lets toggleMainCategory expand or
         * collapse the chip.
         */
        private void onCheckChanged(CompoundButton buttonView, boolean isChecked){
            int index = (int) buttonView.getTag();
            setSubCategorySelection(selectedMainIndex, false, isChecked, new int[]{index});
            toggleMainCategory(mainCategoryViews[selectedMainIndex]);
        }

    }

    /**
     * Request code 2 belongs to the Play services error dialog shown in initViews, so returning
     * from it closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2 is the request code of the Play Services error dialog
        if(requestCode == 2){
            finish();
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Extras are read first because initViews and the loaders depend on them; layout must exist
     * before initViews looks up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((sm3DIRApplication) getApplication()).getFirebaseAnalytics()
                .setCurrentScreen(this, getResources().getString(R.string.ShowNearestBusinessLocationScreenName), null);

        readIntentExtras();

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.show_nearest_location_map_view);

        initViews();

    }

    /**
     * Back closes an open subcategory list first: with no active chip the map is cleared,
     * otherwise the new selection is searched. The hide arrow is reset so its next tap opens the
     * list. Without an open list, back finishes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(subcategoryList != null && subcategoryList.getVisibility() == View.VISIBLE){
                if(noMainCategorySelected()){
                    clearMapItems();
                    hideBottomCategoryBar();
                }else{
                    searchNearby(true);
                }
                hideButton.setText(TextFormatter.format(upArrowLabel));
                hideButton.setTag(true);
            }else{
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets up shared helpers, sizes and strings, then views, the map request and location
     * listener. When Play services are missing it shows a blocking error dialog and stops before
     * loading data. Without network it only warns and continues.
     */
    private void initViews(){
        // The shared core object is created here when missing, because everything below reads from
        // it.
        if (sm3MDNew.core == null)
            sm3MDNew.core = new AppController(this);

        //cluster-start
        messageHandler = new UiHandler();
        //cluster-end

        languageIndex = sm3MDNew.core.getLanguageIndex(this);
        // Created before startNetworkLocation, which asks it whether calls are possible.
        connectivityHelper = new CallState(this);
        iconTypeface = sm3MDNew.core.typeface;
        iconSize = (int) getResources().getDimension(R.dimen.map_custom_icon_size);

        itemSize = Prefs.getIconSize(this);
        paddingSize = (int) getResources().getDimension(R.dimen.Padding10);

        // The camera starts at the minimum zoom, 15.
        mapZoom = minMapZoom;
        // With itemSize 80 the offset is 120 px while the list is closed.
        mapBottomOffset = itemSize + itemSize/2;

        screenWidth = sm3MDNew.core.getScreenSize(this)[0];

        gpsErrorText = getResources().getString(R.string.GPS_error_text);
        upArrowLabel = getResources().getString(R.string.MapUpArrowIcon);
        downArrowLabel = getResources().getString(R.string.MapDownArrowIcon);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ShowNearestLocationMapViewMapFrag);
        // onMapReady may come before or after data loading; the refreshPending flag covers both
        // orders.
        supportMapFragment.getMapAsync(this);

        bottomScrollView = (HorizontalScrollView) findViewById(R.id.ShowNearestLocationBtmHzScV);

        startNetworkLocation();

        // Runs while firstLaunch is still true, so restoring the saved radius does not search.
        setupRadiusAndHome();

        sm3DIRApplication app = (sm3DIRApplication) getApplication();
        int status = app.getPlayServicesAvailability();
        // The dialog cannot be dismissed by touch or back; cancelling it finishes the screen, and
        // return skips the sponsor, bottom bar and data loading.
        if(!app.isPlayServicesAvailable()){
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, ShowNearestBusinessLocation.this, 2, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            errorDialog.show();
            errorDialog.setCancelable(false);
            errorDialog.setCanceledOnTouchOutside(false);
            return;

        }else if(!sm3MDNew.core.isNetworkAvailable(this)) {
            String errorText = getResources().getStringArray(R.array.NoInternetConnection)[languageIndex];
            sm3MDNew.core.viewBuilder.showToast(this, errorText, Toast.LENGTH_SHORT, false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);
          }
        // Sponsor strip and bottom bar must exist before loadLocalData's message triggers
        // loadInitialLocation.
        setupSponsorView();
        setupBottomBar();

        loadLocalData();
        setupLocationSettings();

    }

    /**
     * Builds the location API client once, connects it and checks whether device settings meet a
     * location request with a 30 s interval and 5 s fastest interval. When settings can be fixed
     * by a dialog, that dialog is started with request code 1. Without network nothing happens.
     */
    private void setupLocationSettings(){
        if(!sm3MDNew.core.isNetworkAvailable(this))
            return;
        if(googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int cause) {
                    // A suspended connection is reopened at once.
                    googleApiClient.connect();
                }

                @Override
                public void onConnected(Bundle bundle) {
                }
            }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                }
            }).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(100);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(5000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // Asks the settings check to offer its dialog even when the user declined before.
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    Status status = result.getStatus();
                    // 6: location settings can be fixed by showing the user a dialog
                    if(status.getStatusCode() == 6){
                        try {
                            // onActivityResult handles only code 2 specially, so this result goes
                            // to the superclass.
                            status.startResolutionForResult(ShowNearestBusinessLocation.this, 1);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks a sponsor from the main type of the first available business row: primary, then
     * secondary, then the first nearby group, and the second group only when the first group is
     * missing. Index 0 or no data leaves no sponsor.
     */
    private void loadDefaultCategory(){
        int index=0;
        if(primaryBusinesses==null && secondaryBusinesses==null && nearbyBusinessData==null){
            selectedBusinessInfo = null;
            return;
        }
        if(primaryBusinesses!=null && primaryBusinesses.length>0 && primaryBusinesses[0]!=null){
            index = sm3MDNew.core.dataQuery.getMainTypeIndex(Integer.parseInt(primaryBusinesses[0][12]));
        }else if(secondaryBusinesses!=null && secondaryBusinesses.length>0 && secondaryBusinesses[0]!=null){
            index = sm3MDNew.core.dataQuery.getMainTypeIndex(Integer.parseInt(secondaryBusinesses[0][12]));
        }else if(nearbyBusinessData!=null){
            if(nearbyBusinessData.length>0 && nearbyBusinessData[0]!=null){
                String[][][] data = nearbyBusinessData[0];
                index = sm3MDNew.core.dataQuery.getMainTypeIndex(Integer.parseInt(data[1][0][12]));
            }else if(nearbyBusinessData.length>1 && nearbyBusinessData[1]!=null){
                String[][][] data = nearbyBusinessData[1];
                index = sm3MDNew.core.dataQuery.getMainTypeIndex(Integer.parseInt(data[1][0][12]));
            }
        }
        if(index>0){
            loadCategoryDetail(index);
        }else{
            selectedBusinessInfo = null;
        }
    }
    /**
     * Loads the sponsor for a main type index. With a preset subcategory id above 0 the lookup
     * also uses the preset business id; otherwise the plain sponsor link is used. Success fills
     * three rows: sponsor, type and category info; failure clears them.
     */
    private void loadCategoryDetail(int category){
        selectedBusinessId = category;
        int category2 = presetBusiness != null ? Integer.parseInt(presetBusiness[presetBusiness.length-1]) : 0;
        int bottomCategory = presetSubCategory != null ? Integer.parseInt(presetSubCategory[presetSubCategory.length-1]) : 0;
        int[] ret;
        if(bottomCategory>0){
            ret = sm3MDNew.core.dataQuery.findSponsorIndex(selectedBusinessId, category2);
        }else{
            ret = sm3MDNew.core.dataQuery.getSponsorLink(selectedBusinessId);
        }
        if(ret!=null){
            selectedBusinessInfo = new String[3][];
            selectedBusinessInfo[0] = sm3MDNew.core.dataQuery.getSponsorRow(ret[0]);
            selectedBusinessInfo[1] = sm3MDNew.core.dataQuery.typeRow(ret[1]);
            selectedBusinessInfo[2] = sm3MDNew.core.dataQuery.getCategoryInfo(selectedBusinessId);
        }else{
            selectedBusinessInfo = null;
        }
    }

    /**
     * Wires the bottom category bar. In preset mode both bottom bars are hidden and the method
     * returns, so the list, arrow and bar fields stay null; onKeyDown and searchNearby check for
     * that.
     */
    private void setupBottomBar(){
        if(presetSubCategory!=null){
            findViewById(R.id.ShowNearestLocationLlFadeBottomBar).setVisibility(View.GONE);
            findViewById(R.id.ShowNearestLocationRlBottomMain).setVisibility(View.GONE);
            return;
        }
        subcategoryList = (ListView) findViewById(R.id.ShowNearestLocationLstSubcategory);
        subcategoryList.setBackgroundColor(ContextCompat.getColor(this, R.color.ViewPagerWholeBgColor));
        subcategoryList.setVisibility(View.GONE);
        TextView searchButton = (TextView) findViewById(R.id.ShowNearestLocationLblSearch);
        searchButton.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
        searchButton.setTypeface(iconTypeface);
        // The search icon closes the list, resets the arrow and searches with the current
        // selection.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomCategoryBar();
                hideButton.setText(TextFormatter.format(upArrowLabel));
                hideButton.setTag(true);
                searchNearby(true);
            }
        });

        hideButton = (TextView) findViewById(R.id.ShowNearestLocationLblHide);
        hideButton.setText(TextFormatter.format(upArrowLabel));
        hideButton.setTypeface(iconTypeface);
        hideButton.setTag(true);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag true means the list is hidden: the tap rebuilds and opens it. Tag false
                // closes it and clears the map when no chip is active.
                boolean checkState = (Boolean)v.getTag();
                if(checkState){
                    resetSubcategoryAdapter();
                    showBottomCategoryBar();
                    hideButton.setText(TextFormatter.format(downArrowLabel));

                }else{
                    hideBottomCategoryBar();
                    hideButton.setText(TextFormatter.format(upArrowLabel));
                    if(noMainCategorySelected())
                        clearMapItems();
                }
                v.setTag(!checkState);
            }
        });

        bottomCategoryBar = (RelativeLayout) findViewById(R.id.ShowNearestLocationRlBottomCategoryBar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomCategoryBar.getLayoutParams();
        // Pinned to the bottom while the list is closed; showBottomCategoryBar removes this rule.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomCategoryBar.setLayoutParams(params);

        View mainHolder = findViewById(R.id.ShowNearestLocationRlMain);
        mainHolder.getLayoutParams().height = itemSize + paddingSize;
        View scrollFade = findViewById(R.id.ShowNearestLocationRlHzScrollFadeBg);
        scrollFade.getLayoutParams().height = itemSize - paddingSize;

        LinearLayout itemHolder = (LinearLayout) findViewById(R.id.ShowNearestLocationLlHzScrollItemHolder);
        itemHolder.removeAllViews();

        searchButton.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomCategoryBar.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The fade strip ends at half the search button: a 200 px bar with a 60 px button gives
        // 170 px.
        findViewById(R.id.ShowNearestLocationLlFadeBottomBar).getLayoutParams().height = bottomCategoryBar.getMeasuredHeight() - searchButton.getMeasuredHeight()/2;

        // The tag arms a one-time height reading; the listener stays registered but returns until
        // resetSubcategoryAdapter arms it again while the height is still 0.
        subcategoryList.setTag(true);
        subcategoryList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(!(boolean)subcategoryList.getTag())
                    return;
                subcategoryList.setTag(false);
                subcategoryListHeight = subcategoryList.getHeight();
                mapBottomOffset = itemSize + itemSize/2 + subcategoryListHeight;
            }
        });
    }

    /**
     * Wires the phone and favourite buttons, both acting on selectedMarker. The phone button loads
     * details on a worker thread and message 13 shows them.
     */
    private void setupMapButtons(){

        phoneButton = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblPhone);
        phoneButton.setVisibility(View.GONE);
        phoneButton.setTypeface(iconTypeface);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaitDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        selectedMarker.loadDetails();
                        messageHandler.sendEmptyMessage(13);
                    }
                }).start();
            }
        });


        //for business
        favouriteButton = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblFavourite);
        favouriteButton.setVisibility(View.GONE);
        favouriteButton.setTypeface(iconTypeface);

        favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, false);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the flow as adding favourites, so a pick in the choice dialog saves a
                // favourite instead of opening a detail screen.
                favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, true);
                // Array items with the single type use the second nearby ids, other array items
                // the first; plain rows use the secondary or primary ids.
                int[] businessIds = selectedMarker.isArrItemType() ? (selectedMarker.isSingleType() ? secondaryNearbyIds[selectedMarker.getIndex()] : nearbyBusinessIds[selectedMarker.getIndex()]) : (selectedMarker.isSingleType() ? secondaryBusinessIds[selectedMarker.getIndex()] : mainCategoryBusinessIds[selectedMarker.getIndex()]);
                int[] lineNo = intersectWithSelected(businessIds);
                // Several selected subcategories lead to a choice dialog, exactly one is saved
                // directly, and none does nothing.
                if(lineNo!=null && lineNo.length>1){
                    showSubcategoryDialog(lineNo);
                }else if(lineNo!=null && lineNo.length>0){
                    addToFavourites(lineNo[0]);
                }

            }
        });
    }

    /**
     * Wires the option button that toggles the map type panel and the two map type buttons.
     * Collapsing the panel also hides and resets the favourite button.
     */
    private void setupMapTypeButtons(){

        mapTypeLayout = (LinearLayout) findViewById(R.id.ShowNearestLocationMapViewLlMapTypes);
        mapTypeLayout.setVisibility(View.GONE);
        mapOptionButton = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblOption);
        mapOptionButton.setTypeface(iconTypeface);
        mapOptionButton.setTag(tagCollapsed);
        mapOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((Integer) v.getTag() == tagCollapsed){
                    v.setTag(tagExpanded);
                    mapTypeLayout.setVisibility(View.VISIBLE);
                    if(primaryFavouriteShown || secondaryFavouriteShown)
                        favouriteButton.setVisibility(View.VISIBLE);
                }else{
                    mapTypeLayout.setVisibility(View.GONE);
                    favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, false);
                    favouriteButton.setVisibility(View.GONE);
                    v.setTag(tagCollapsed);
                }
            }
        });

        TextView satelliteButton = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblSatellite);
        satelliteButton.setText(TextFormatter.format(getResources().getString(R.string.MapSatelliteIcon)));
        satelliteButton.setTypeface(iconTypeface);
        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // satellite map type
                googleMap.setMapType(2);
            }
        });

        TextView normalButton = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblNormal);
        normalButton.setText(TextFormatter.format(getResources().getString(R.string.MapNormalStreetViewIcon)));
        normalButton.setTypeface(iconTypeface);
        normalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // normal map type
                googleMap.setMapType(1);
            }
        });
    }

    /**
     * Builds the subcategory id arrays parallel to the four row groups. With a preset subcategory
     * each row gets that one id; otherwise ids come from each row's column 12, and null rows leave
     * null slots that BusinessMarker fills later.
     */
    private void setupListAdapter(){
        int length = primaryBusinesses != null ? primaryBusinesses.length : 0;
        mainCategoryBusinessIds = new int[length][];
        int category=0;
        if(presetSubCategory!=null){
            category= Integer.parseInt(presetSubCategory[presetSubCategory.length-1]);
        }
        String[] row;
        // Arrays.fill puts one shared array into every slot, so all rows refer to the same
        // instance.
        if(category!=0)
            Arrays.fill(mainCategoryBusinessIds, new int[]{category});
        else{
            for(int i=0;i<length;i++){
                row = primaryBusinesses[i];
                if(row!=null)
                    mainCategoryBusinessIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(row[12]));
            }
        }

        length = secondaryBusinesses != null ? secondaryBusinesses.length : 0;
        secondaryBusinessIds = new int[length][];
        if(category!=0)
            Arrays.fill(secondaryBusinessIds, new int[]{category});
        else{
            for(int i=0;i<length;i++){
                row = secondaryBusinesses[i];
                if(row!=null)
                    secondaryBusinessIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(row[12]));
            }
        }
        String[] temp;
        // Without nearby groups both nearby id arrays are cleared so stale ids cannot be read.
        if(nearbyBusinessData==null){
            nearbyBusinessIds = null;
            secondaryNearbyIds = null;
            return;
        }
        // Lengths come from the business rows at index 1, matching the marker indexes assigned in
        // addClusterItems.
        length = nearbyBusinessData[0]!=null ?  nearbyBusinessData[0][1].length: 0;
        nearbyBusinessIds = new int[length][];
        if(category!=0)
            Arrays.fill(nearbyBusinessIds, new int[]{category});
        else{
            for(int i=0;i<length;i++){
                temp = nearbyBusinessData[0][1][i];
                if (temp!=null){
                    nearbyBusinessIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(temp[12]));
                }
            }
        }

        length = nearbyBusinessData[1]!=null ? nearbyBusinessData[1][1].length : 0;
        secondaryNearbyIds = new int[length][];
        if(category!=0)
            Arrays.fill(secondaryNearbyIds, new int[]{category});
        else{
            for(int i=0;i<length;i++){
                temp = nearbyBusinessData[1][1][i];
                if (temp!=null){
                    secondaryNearbyIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(temp[12]));
                }
            }
        }

    }

    /**
     * Creates the choice dialog once: list with a localized title header and padding, then caps
     * its height after the first layout. List 500 px plus two 10 px paddings gives 520, which a
     * 400 px maximum cuts to 400.
     */
    private void createSubcategoryDialog(){
        subcategoryDialog = sm3MDNew.core.viewBuilder.createShareDialogWithLogo(this, 0);
        subcategoryDialogList = (ListView) subcategoryDialog.findViewById(R.id.ShareDialogLstV);
        subcategoryDialogList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        subcategoryDialogList.addHeaderView(createDialogTitle(getResources().getStringArray(R.array.AroundMeSubcategoryChoiceTitle)[languageIndex]));
        int padding = (int) getResources().getDimension(R.dimen.Padding10);
        subcategoryDialog.findViewById(R.id.MD_ShareDialog_RlMain).setPadding(padding, 0, padding, padding);
        View dialogMain = (RelativeLayout) subcategoryDialog.findViewById(R.id.ShareDialogRlMain);
        dialogMain.setTag(true);
        dialogMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int maxHeight = sm3MDNew.core.getMaxDialogHeight(ShowNearestBusinessLocation.this);
                RelativeLayout layout = (RelativeLayout) subcategoryDialog.findViewById(R.id.ShareDialogRlMain);
                // The tag and the listener removal make the cap run on the first layout only.
                if(!(Boolean) layout.getTag())
                    return;
                layout.setTag(false);
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = subcategoryDialogList.getHeight() + (int) getResources().getDimension(R.dimen.Padding10) * 2;
                if(height > maxHeight){
                    layout.getLayoutParams().height = maxHeight;
                }else{
                    layout.getLayoutParams().height = height;
                }
                layout.requestLayout();
            }
        });
    }

    /**
     * Title row for the choice dialog, centered in the directory color and the icon typeface.
     */
    private View createDialogTitle(String title){
        View view = getLayoutInflater().inflate(R.layout.row1, null);
        TextView label = (TextView) view.findViewById(R.id.r1_Lbl);
        label.setText(TextFormatter.format(title));
        label.setTextColor(ContextCompat.getColor(this, R.color.MainMenuDirectory));
        label.setGravity(Gravity.CENTER);
        label.setTypeface(iconTypeface);
        return view;
    }

    /**
     * Reads intent data before any view exists. A missing business parcel becomes an empty object
     * so later setters work. Main rows and subcategory flags come from numbered keys (key plus
     * index) up to the main count; with count 0 both stay null for loadCategoryData to fill.
     */
    private void readIntentExtras(){
        businessIntentInfo = (BusinessIntentExtraInfo) getIntent().getParcelableExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
        if(businessIntentInfo != null){
            presetBusiness = businessIntentInfo.getHeaders();
            presetSubCategory = businessIntentInfo.getNotes();
        }else{
            businessIntentInfo = new BusinessIntentExtraInfo();
        }
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            isArrItem = extras.getBoolean(getResources().getString(R.string.IntentExtra_Arritem));
            defaultMarkerIcon = extras.getInt(getResources().getString(R.string.IntentExtra_ListItem));
            // Defaults to -1 so no main category is preselected.
            selectedMainIndex = extras.getInt(getResources().getString(R.string.IntentExtra_ItemType), -1);
            selectedMainCategories = extras.getBooleanArray(getResources().getString(R.string.IntentExtraNearest_selectedMain));
            int mainCount = extras.getInt(getResources().getString(R.string.IntentExtraNearest_mapMainCount), 0);
            String mainKey = getResources().getString(R.string.IntentExtraNearest_mapMain);
            if(mainCount > 0){
                mainCategories = new String[mainCount][];
                for(int i=0;i<mainCount;i++){
                    mainCategories[i] = extras.getStringArray(mainKey + i);
                }
            }
            String subKey = getResources().getString(R.string.IntentExtraNearest_selectedSubMain);
            if(mainCount > 0){
                selectedSubCategories = new boolean[mainCount][];
                for(int i=0;i<mainCount;i++){
                    selectedSubCategories[i] = extras.getBooleanArray(subKey + i);
                }
            }
        }
    }

    /**
     * Loads data on a worker thread behind the wait dialog. Without a preset subcategory it loads
     * all category tables; with one it registers only the preset row under its id, selects that id
     * and draws the marker bitmap from the intent text or the default icon. Both paths post
     * message 17.
     */
    private void loadLocalData(){
        showWaitDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(presetSubCategory == null){
                    loadCategoryData();
                }else{
                    int categoryId = Integer.parseInt(presetSubCategory[presetSubCategory.length-1]);
                    businessRowsById.put(categoryId, presetSubCategory);
                    selectedCategoryIds.add(categoryId);
                    // A blank intent text falls back to the default location icon.
                    String iconText = getIntent().getExtras().getString(getResources().getString(R.string.IntentExtra_MapDefaultTextIcon), "");
                    currentLocationIcon = sm3MDNew.core.viewBuilder.createPromoIconBitmap(getBaseContext(),
                            iconText.trim().length() <= 0 ? getResources().getString(R.string.MapCurrentLocationIcon) : iconText,
                            iconSize, iconSize, ContextCompat.getColor(getBaseContext(), R.color.MainMenuDirectory));
                    messageHandler.sendEmptyMessage(17);
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread from onMapReady: configures the map, creates the cluster manager with
     * the custom renderer, picks a start position and registers every map and cluster listener.
     * Start position order: last network fix, stored network location, search center, fixed
     * default.
     */
    private void loadMapDataAsync(){
        googleMap.setMapType(1);
        googleMap.setMyLocationEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.setTrafficEnabled(true);
        googleMap.setIndoorEnabled(true);
        // The map's own location button is off; the home label handles recentering.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        clusterManager = new ClusterManager<>(this, googleMap);
        clusterManager.setRenderer(new BusinessClusterRenderer());

        Location lastKnownLocation;
        try {
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
            lastKnownLocation = null;
        }
        LatLng startPosition;
        if(lastKnownLocation != null){
            startPosition = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }else{
            startPosition = lastNetworkLocation;
            if(startPosition == null){
                startPosition = searchCenter;
                if(startPosition == null){
                    startPosition = defaultLocation;
                }
            }
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, mapZoom));
        // After each move the cluster manager reclusters, zoom is clamped to at least 15 and the
        // search center follows the camera target, so the next search covers what is on screen.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                clusterManager.onCameraIdle();
                CameraPosition position = googleMap.getCameraPosition();
                mapZoom = position.zoom;
                if(mapZoom < minMapZoom){
                    mapZoom = minMapZoom;
                }
                searchCenter = position.target;
            }
        });
        // Forwarding the click first lets the cluster listeners set selectedMarker or
        // skipNextMarkerClick before they are checked. Details, address and position are then
        // gathered on a worker thread and message 16 shows the info window. Returning true stops
        // the map's own info window and camera move.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                marker.hideInfoWindow();
                clusterManager.onMarkerClick(marker);
                if(skipNextMarkerClick){
                    skipNextMarkerClick = false;
                    return true;
                }
                showWaitDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(selectedMarker == null){
                            // Message -1 matches no case, so its only effect is closing the wait
                            // dialog.
                            messageHandler.sendEmptyMessage(-1);
                            return;
                        }
                        selectedMarker.loadDetails();
                        Message message = new Message();
                        message.obj = marker;
                        message.what = 16;
                        String[] row = selectedMarker.getBusinessRow();
                        LatLng position = selectedMarker.getPosition();
                        // Array items carry their address in column 13; other rows look it up by
                        // column 8.
                        String address = selectedMarker.isArrItemType() ? row[13]
                                : sm3MDNew.core.dataQuery.getAddress(Integer.parseInt(row[8]), languageIndex);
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
        googleMap.setOnInfoWindowClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(new BusinessInfoWindowAdapter(this));
        // Marks the map loaded and takes the device position from the my-location layer, falling
        // back to the last network fix; the search center is set only when still unset.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                locationReady = true;
                Location location = googleMap.getMyLocation();
                if(location == null){
                    if(lastNetworkLocation != null){
                        userLocation = lastNetworkLocation;
                        if(searchCenter == null){
                            searchCenter = lastNetworkLocation;
                        }
                    }
                    return;
                }
                userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                if(searchCenter == null){
                    searchCenter = userLocation;
                }
            }
        });
        // A tap on empty map clears the selection buttons and closes the map type panel.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                primaryFavouriteShown = false;
                secondaryFavouriteShown = false;
                skipNextMarkerClick = false;
                phoneButton.setVisibility(View.GONE);
                favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, false);
                favouriteButton.setVisibility(View.GONE);
                mapOptionButton.setTag(tagCollapsed);
                mapTypeLayout.setVisibility(View.GONE);
            }
        });
        // A single marker becomes the selection and shows the phone button; returning true skips
        // the default handling.
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<BusinessMarker>() {
            @Override
            public boolean onClusterItemClick(BusinessMarker item) {
                selectedMarker = item;
                phoneButton.setVisibility(View.VISIBLE);
                primaryFavouriteShown = true;
                secondaryFavouriteShown = true;
                favouriteButton.setTag(R.id.id_AroundMe_onFavouriteClick, false);
                favouriteButton.setVisibility(View.GONE);
                mapOptionButton.setTag(tagCollapsed);
                mapTypeLayout.setVisibility(View.GONE);
                return true;
            }
        });
        // A cluster tap only arms the skip flag, so it neither zooms nor loads details.
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<BusinessMarker>() {
            @Override
            public boolean onClusterClick(Cluster<BusinessMarker> cluster) {
                skipNextMarkerClick = true;
                return true;
            }
        });
        // Tapping the info window opens the detail screen or subcategory choice for that marker.
        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<BusinessMarker>() {
            @Override
            public void onClusterItemInfoWindowClick(BusinessMarker item) {
                onMarkerClick(item);
            }
        });
    }

    /**
     * Worker-thread loader for all category data. It reads main categories when the intent gave
     * none, creates flags when absent, then per main category loads subcategories (main ids are
     * index plus 1), a scaled icon, and id-keyed label rows with the main index appended. A
     * preselected main index gets all its subcategories checked. It posts message 17 at the end.
     */
    private void loadCategoryData(){
        try {
            long startTime = System.currentTimeMillis();
            if(mainCategories == null){
                mainCategories = sm3MDNew.core.dataQuery.getMainCategories(languageIndex);
            }
            int length = mainCategories.length;
            boolean createMainSelection = selectedMainCategories == null;
            if(createMainSelection){
                selectedMainCategories = new boolean[length];
                Arrays.fill(selectedMainCategories, false);
            }
            boolean createSubSelection = selectedSubCategories == null;
            if(createSubSelection){
                selectedSubCategories = new boolean[length][];
            }
            subCategoryLabels = new String[length][][];
            categoryIcons = new Bitmap[length];
            // In category mode this bitmap marks markers that span several selected main
            // categories.
            currentLocationIcon = sm3MDNew.core.viewBuilder.createPromoIconBitmap(getBaseContext(),
                    getResources().getString(R.string.MapMixCategoryIcon), iconSize, iconSize, ContextCompat.getColor(getBaseContext(), R.color.MainMenuDirectory));
            for(int i=0;i<length;i++){
                subCategoryLabels[i] = sm3MDNew.core.dataQuery.getSubcategories(i + 1, languageIndex);
                categoryIcons[i] = sm3MDNew.core.viewBuilder.loadScaledBitmap(getResources(),
                        sm3MDNew.core.getIconResource(5, Integer.parseInt(mainCategories[i][8])), iconSize, iconSize);
                int subLength = subCategoryLabels[i].length;
                if(createSubSelection){
                    selectedSubCategories[i] = new boolean[subLength];
                    Arrays.fill(selectedSubCategories[i], false);
                }
                for(int j=0;j<subLength;j++){
                    String[] row = subCategoryLabels[i][j];
                    int rowLength = row.length;
                    // copy of the row with the main category index appended
                    String[] indexedRow = new String[rowLength + 1];
                    // Row ["name", "42"] under main index 3 becomes ["name", "42", "3"] stored
                    // under key 42, so the main category can later be read from the last element.
                    System.arraycopy(row, 0, indexedRow, 0, rowLength);
                    indexedRow[rowLength] = "" + i;
                    int id = Integer.parseInt(indexedRow[rowLength - 1]);
                    if(!businessRowsById.containsKey(id)){
                        businessRowsById.put(id, indexedRow);
                    }
                }
            }
            // Preselection happens only when the flags were created here, so flags passed in the
            // intent are kept.
            if(createMainSelection){
                int mainIndex = selectedMainIndex;
                if(mainIndex >= 0 && mainIndex < length){
                    selectedMainCategories[mainIndex] = true;
                    setSubCategorySelection(mainIndex, true, true, null);
                }
            }
            // keep the wait dialog up for at least five seconds
            while(System.currentTimeMillis() - startTime < 5000L){
                // On interruption message 17 is not sent, so loadInitialLocation does not run.
                Thread.sleep(100L);
            }
            messageHandler.sendEmptyMessage(17);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the sponsor item once into its container and keeps it hidden until
     * updateSponsorView finds a sponsor; tapping it opens the sponsor link.
     */
    private void setupSponsorView(){
        sponsorIconSize = Prefs.getIconSize(this);
        View view = getLayoutInflater().inflate(R.layout.sponsor_link_item, null);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.MainCategoryListDark));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSponsorLink();
            }
        });
        sponsorLogoView = (ImageView) view.findViewById(R.id.SponsorLinkItemImgLogo);
        sponsorTitleLabel = (ScrollingTextView) view.findViewById(R.id.SponsorLinkItemLbl1);
        sponsorSubtitleLabel = (ScrollingTextView) view.findViewById(R.id.SponsorLinkItemLbl2);
        sponsorFavIconLabel = (TextView) view.findViewById(R.id.SponsorLinkItemLblFavIcon);
        sponsorFavIconLabel.setVisibility(View.GONE);
        sponsorLogoView.getLayoutParams().width = sponsorIconSize;
        sponsorLogoView.getLayoutParams().height = sponsorIconSize;
        sponsorTitleLabel.setTypeface(iconTypeface);
        sponsorSubtitleLabel.setTypeface(iconTypeface);
        sponsorFavIconLabel.setTypeface(iconTypeface);
        sponsorContainer = (RelativeLayout) findViewById(R.id.ShowNearestLocationMapRlSponsorMain);
        sponsorContainer.removeAllViews();
        sponsorContainer.addView(view);
        sponsorContainer.setVisibility(View.GONE);
    }

    /**
     * Wraps detailItemView in a cancelable dialog; message 13 creates it on first use and reshows
     * it later.
     */
    private void showProgressDialog(){

        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setContentView(detailItemView);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);

    }
    /**
     * Wires the three radius labels to onRadiusSelected by view id, then restores the saved
     * radius.
     */
    private void setupRadiusButtons(){

        smallRadiusLabel = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblSmallRadius);
        smallRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapSmallRadiusIcon)));
        smallRadiusLabel.setTypeface(iconTypeface);
        smallRadiusLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadiusSelected(v.getId());
            }
        });

        mediumRadiusLabel = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblMediumRadius);
        mediumRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapMediumRadiusIcon)));
        mediumRadiusLabel.setTypeface(iconTypeface);
        mediumRadiusLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadiusSelected(v.getId());
            }
        });

        largeRadiusLabel = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblLargeRadius);
        largeRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapLargeRadiusIcon)));
        largeRadiusLabel.setTypeface(iconTypeface);
        largeRadiusLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadiusSelected(v.getId());
            }
        });

        int id = sm3MDNew.core.getDefaultRadiusId(this);
        onRadiusSelected(id);

    }

    /**
     * On a worker thread, gathers what the sponsor detail screen needs: the sponsor entry (preset
     * copy, or a random business of the sponsor's type), its address row when the sponsor lookup
     * matches the same type, and the icon pair and count. Message 18 opens the screen. The strip
     * is only visible while selectedBusinessInfo is set.
     */
    private void openSponsorLink() {
        showWaitDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both ids are the last elements of the type row and the category info row.
                int category = Integer.parseInt(selectedBusinessInfo[1][selectedBusinessInfo[1].length-1]);
                int bottomCategory = Integer.parseInt(selectedBusinessInfo[2][selectedBusinessInfo[2].length-1]);
                Message message = new Message();
                message.what = 18;
                int sponsorResId = sm3MDNew.core.getIconResource(1, 0);
                String[] sponsor = null;

                if(presetBusiness!=null){
                    sponsor = presetBusiness.clone();
                }else{
                    String[][] businesses = sm3MDNew.core.dataQuery.getCategoryList(category);
                    if(businesses!=null){
                        // A random entry is drawn only when there is more than one.
                        int index = businesses.length > 1 ? sm3MDNew.core.randomIndex(businesses.length) : 0;
                        sponsor = businesses[index];
                    }
                }
                if(sponsor!=null){
                    sponsorResId = sm3MDNew.core.getIconResource(1, Integer.parseInt(sponsor[8]));
                    int[] lineNo = sm3MDNew.core.dataQuery.findSponsorIndex(bottomCategory, Integer.parseInt(sponsor[sponsor.length-1]));
                    if(lineNo!=null ){
                        if(lineNo[1] == category)
                            businessIntentInfo.setAddresses(sm3MDNew.core.dataQuery.getSponsorRow(lineNo[0]));
                        else
                            businessIntentInfo.setAddresses(null);
                    }else{
                        businessIntentInfo.setAddresses(null);
                    }
                }
                // The pair gives a sponsor row at index 0 and a count at index 1.
                int[] ret = sm3MDNew.core.dataQuery.getSponsorPair(bottomCategory);
                if(ret!=null){
                    businessIntentInfo.setIcons(sm3MDNew.core.dataQuery.getSponsorRow(ret[0]));
                    businessIntentInfo.setCount(ret[1]);
                }

                businessIntentInfo.setType(sponsorResId);
                message.obj = sponsor;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Fills the cloned info object with the sponsor rows and logo id, then opens the branch screen
     * when sponsor column 11 is non-empty and the plain detail screen otherwise, with request code
     * 18.
     */
    private void openBusinessDetail(BusinessIntentExtraInfo businessIntentInfo, String[] businessRow) {

        businessIntentInfo.setHeaders(selectedBusinessInfo[2]);
        businessIntentInfo.setHeaders(businessRow);
        businessIntentInfo.setNotes(selectedBusinessInfo[1]);
        businessIntentInfo.setPhones(selectedBusinessInfo[0]);
        int logoId = sm3MDNew.core.getIconResource(2, Integer.parseInt(this.selectedBusinessInfo[0][8]));
        if(logoId != 0){
            businessIntentInfo.setTitle(logoId+"");
        }
        Intent detailIntent = null;
        String branchName = this.selectedBusinessInfo[0][11];

        if(branchName != null && branchName.length() > 0) {
            detailIntent = new Intent(this, Branch.class);

        } else {
            detailIntent = new Intent(this, BusinessDetailMain.class);
        }

        detailIntent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessIntentInfo);
        startActivityForResult(detailIntent, 18);
    }

    /**
     * For the call request, a grant dials with the actual permission state and a denial still
     * opens the call dialog with allowed set to false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == callPermissionCode){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                dialSelectedBusiness(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
            }else{

                dialSelectedBusiness(false);
            }
        }
    }

    /**
     * Handles a pick in the choice dialog. In favourite mode the picked subcategory is saved;
     * otherwise a detail screen opens for the marker with only that subcategory, whose phone row
     * is loaded by marker column 8 and passed as one item.
     */
    private void onSubcategoryClicked(int which){

        int[] lineNos = (int[]) subcategoryDialogList.getTag(R.id.id_AroundMe_subcategory_lineNos);
        boolean checkAdd = (Boolean) favouriteButton.getTag(R.id.id_AroundMe_onFavouriteClick);
        boolean isNearBy = selectedMarker.isArrItemType();
        if(checkAdd){
            addToFavourites(lineNos[which]);
        }else{
            String[] selectedBusinessInfo= selectedMarker.getBusinessRow();
            Intent detailIntent = new Intent(this, BusinessDetailShowForMap.class);

            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_DetailShow), selectedBusinessInfo);
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), selectedMarker.getPresetRow());
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), new int[]{lineNos[which]});
            // The detail-string and detail-id extras are sent as null because the row passed below
            // already holds the data.
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude), (String[]) null);
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), (int[])null);
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), isNearBy);
            int lineNo = Integer.parseInt(selectedBusinessInfo[8]);
            String[] businessDetailRow = sm3MDNew.core.dataQuery.loadRow(lineNo, lineNos[which], false);
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ArrCount), 1);
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ItemPrefix)+"0", businessDetailRow);
            startActivity(detailIntent);
        }
    }

    /**
     * Keeps the map, configures it, and draws results that arrived before the map was ready.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {

        googleMap = gMap;

        loadMapDataAsync();

        if(refreshPending){
            refreshPending = false;
            refreshMapMarkers(searchCenter);
        }

    }

    /**
     * Runs on the UI thread after data loading via message 17. It builds the chips (not in preset
     * mode), then either searches around the device position or restores results from the parcel
     * on a worker thread. firstLaunch is cleared here, before the restore thread finishes.
     */
    private void loadInitialLocation(){

        if(presetSubCategory==null){
            buildMainCategoryViews();
        }
        final NearestIntentExtraInfo info = (NearestIntentExtraInfo) getIntent().getParcelableExtra(getResources().getString(R.string.IntentExtraNearestDataInfo));

        if(info == null ) {

            useDefaultData = true;
            // The last network fix is tried only before the map has loaded, since afterwards
            // onMapLoaded has already looked for a position.
            if(userLocation==null && !locationReady){
                try {
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if(location != null){
                        userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            // With no position the search is skipped and only a location error is shown.
            if(userLocation==null){
                sm3MDNew.core.viewBuilder.showToast(this, gpsErrorText, Toast.LENGTH_SHORT, false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);

            }else{
                searchCenter = userLocation;
                searchNearby(true);
            }
        } else {
            showWaitDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    restoreFromIntent(info);
                }
            }).start();
        }
        firstLaunch = false;
    }

    /**
     * Registers for network location updates with no time or distance limit. The first non-null
     * fix unregisters the listener, so one fix is stored. A disabled provider sends the settings
     * broadcast and returns; canCall false also returns without registering.
     */
    private void startNetworkLocation() {

        if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){

            Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            gpsIntent.putExtra("enabled", true);
            sendBroadcast(gpsIntent);
            return;
        }

        if(!connectivityHelper.canCall()){

            return;
        }

        try{
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }

                @Override
                public void onLocationChanged(Location location) {
                    Location loc;
                    loc = location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(location!=null)
                        locationManager.removeUpdates(this);

                    lastNetworkLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
                    // Before the map loads, onMapLoaded picks the fix up instead.
                    if(userLocation==null && locationReady)
                        userLocation = lastNetworkLocation;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Handles a chip tap. With the list closed, only an inactive chip is toggled (all its
     * subcategories checked); with the list open, the current chip or an inactive one is toggled,
     * clearing an active chip's subcategories or checking an inactive chip's. Then during startup
     * it searches; later it opens or refreshes the list for this category.
     */
    private void onMainCategoryClick(View view){

        int clickedIndex = view.getId();
        boolean isSecond = (boolean)view.getTag(R.id.id_isMainActive);
        boolean isNear = (boolean)view.getTag(R.id.id_isItemActive);
        boolean isClear = false;
        if(subcategoryList.getVisibility() != View.VISIBLE){
            isClear = !isNear;
        }else{
           boolean isCurrent = selectedMainIndex == clickedIndex;
            // Tapping another active chip while the list is open only switches the list to it.
            isClear = isCurrent ? true : (isNear ? false : true);
        }
        selectedMainIndex = clickedIndex;
        if(isClear){
            setSubCategorySelection(selectedMainIndex, true, isSecond ? false : true, null);
            toggleMainCategory(view);
        }
        if(subcategoryList.getVisibility() != View.VISIBLE){
            if(firstLaunch){
                searchNearby(true);
            }else{
                resetSubcategoryAdapter();
                showBottomCategoryBar();
                hideButton.setText(TextFormatter.format(downArrowLabel));
                // Tag false records that the list is open, so the next arrow tap closes it.
                hideButton.setTag(false);
            }
        }else{
            resetSubcategoryAdapter();
        }

    }
    /**
     * Opens details for a primary or nearby marker from its info window; other types are ignored.
     * Several matching subcategories open the choice dialog; otherwise the detail screen gets the
     * marker's loaded details and remaining rows, which the earlier marker tap loaded.
     */
    private void onMarkerClick(BusinessMarker businessMarker){
        int type = businessMarker.getType();
        if (type != primaryType && type != nearbyType) {
            return;
        }
        int[] lineNo = getMarkerBusinessIds(businessMarker);
        if(lineNo!=null && lineNo.length>1){
            showSubcategoryDialog(lineNo);
        }else {

            Intent detailIntent = new Intent(this, BusinessDetailShowForMap.class);

            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_DetailShow), businessMarker.getBusinessRow());
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), businessMarker.getPresetRow());
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), businessMarker.getIdArray());
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude), businessMarker.getDetailStrings());
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), businessMarker.getDetailIds());
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), businessMarker.isArrItemType());
            String[][] obj = businessMarker.getRows();
            int length = obj != null ? obj.length : 0;
            detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ArrCount), length);
            // Each row goes under the item prefix plus its index, with the count sent separately
            // so the receiver can read them back.
            for (int i = 0; i < length; i++) {
                detailIntent.putExtra(getResources().getString(R.string.IntentExtra_ItemPrefix) + i, obj[i]);
            }
            startActivity(detailIntent);
        }
    }
    /**
     * Saves the selected marker as a favourite under one subcategory: marker columns 8 and 12,
     * display name, subcategory icon column 8, main category icon and id, and a row count. Single
     * types store count "0"; others count the rows found for the business and subcategory. The
     * subcategory id must be in businessRowsById.
     */
    private void addToFavourites(int subCategoryId){

        String[] markerRow = selectedMarker.getBusinessRow();
        boolean isNearby = selectedMarker.isArrItemType();
        int mainCategoryId = sm3MDNew.core.dataQuery.getMainTypeIndex(Integer.parseInt(markerRow[12]));
        String[] mainCategory = sm3MDNew.core.dataQuery.getCategoryInfo(mainCategoryId);
        String[] subCategoryRow = businessRowsById.get(subCategoryId);
        String addressLabel = sm3MDNew.core.dataQuery.getDisplayName(selectedMarker.getPresetRow(), markerRow, 2,0);
        String listCount;
        if(selectedMarker.isSingleType()){
            listCount = "0";
        }else{
            int[] favouriteRows = isNearby ? sm3MDNew.core.dataQuery.getBranchIdsFor(Integer.parseInt(markerRow[12]), subCategoryId) : sm3MDNew.core.dataQuery.getIdsFor(Integer.parseInt(markerRow[12]), subCategoryId);
            listCount = favouriteRows == null ? "0" : "" + sm3MDNew.core.dataQuery.countItems(favouriteRows);
        }

        String key = sm3MDNew.core.getFavouriteKey(selectedMarker.getPresetRow(), markerRow);
        boolean success = sm3MDNew.core.saveFavourite(this,
                markerRow[8],
                markerRow[12],
                addressLabel, subCategoryRow[8],
                subCategoryId+"",
                isNearby,
                mainCategory != null ? mainCategory[8] : "0",
                mainCategory != null ? mainCategory[mainCategory.length-1] : "0",
                listCount, key);
        // Toast text comes from the success or failure array in the current language.
        sm3MDNew.core.viewBuilder.showToast(this,success ? getResources().getStringArray(R.array.insert_favourite_success_text)[languageIndex] :
                getResources().getStringArray(R.array.insert_favourite_fail_text)[languageIndex], Toast.LENGTH_SHORT, false, R.drawable
                .transparent_rounded_rectangle_option_dialog, null, -1);

    }

    /**
     * Closes the list, then searches on a worker thread. Without network nothing happens and no
     * wait dialog is shown. No center posts 14; preset mode searches its one id; otherwise the
     * selected ids are rebuilt from the flags, and none posts 15.
     */
    private void searchNearby(final boolean showWait){
        if(subcategoryList != null && subcategoryList.getVisibility() == View.VISIBLE){
            hideBottomCategoryBar();
        }
        if(!sm3MDNew.core.isNetworkAvailable(this))
            return;
        if(showWait)
            showWaitDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(searchCenter == null){
                    messageHandler.sendEmptyMessage(14);
                    return;
                }
                if(presetSubCategory != null){
                    // The preset id was added as the only entry in loadLocalData.
                    searchPresetCategory(selectedCategoryIds.get(0));
                    return;
                }
                selectedCategoryIds = new Vector<>();
                int length = selectedSubCategories.length;
                for(int i=0;i<length;i++){
                    int subLength = selectedSubCategories[i].length;
                    for(int j=0;j<subLength;j++){
                        if(selectedSubCategories[i][j]){
                            int id = Integer.parseInt(subCategoryLabels[i][j][subCategoryLabels[i][j].length-1]);
                            if(!selectedCategoryIds.contains(id)){
                                selectedCategoryIds.add(id);
                            }
                        }
                    }
                }
                int[] ids = selectedCategoryIdArray();
                if(ids == null){
                    messageHandler.sendEmptyMessage(15);
                    return;
                }
                searchSelectedCategories(ids);
            }
        }).start();
    }

    /**
     * Searches the preset subcategory: business groups with coordinates and nearby groups, plus
     * the sponsor for the preset business. When both queries return null it posts 15 and returns
     * 0; otherwise it stores rows, recounts, rebuilds id arrays and posts 12.
     */
    private int searchPresetCategory(int categoryId){
        String[][][][] businesses = sm3MDNew.core.dataQuery.getNearbyGroups(new int[]{categoryId}, searchRadius, searchCenter.latitude, searchCenter.longitude);
        nearbyBusinessData = sm3MDNew.core.dataQuery.getNearbyGroupsFor(new int[]{categoryId}, searchRadius, searchCenter.latitude, searchCenter.longitude, languageIndex);
        loadCategoryDetail(Integer.parseInt(businessIntentInfo.getHeaders()[businessIntentInfo.getHeaders().length-1]));
        if(businesses == null && nearbyBusinessData == null){
            messageHandler.sendEmptyMessage(15);
            return 0;
        }
        // Index 0 of each group holds rows and index 1 coordinates; a missing group clears its
        // fields so old results do not remain.
        if(businesses != null){
            if(businesses[0] != null){
                primaryBusinesses = businesses[0][0];
                primaryBusinessDetails = businesses[0][1];
            }else{
                primaryBusinessDetails = null;
                primaryBusinesses = null;
            }
            if(businesses[1] != null){
                secondaryBusinesses = businesses[1][0];
                secondaryBusinessDetails = businesses[1][1];
            }else{
                secondaryBusinessDetails = null;
                secondaryBusinesses = null;
            }
        }else{
            primaryBusinessDetails = null;
            primaryBusinesses = null;
            secondaryBusinessDetails = null;
            secondaryBusinesses = null;
        }
        int count = (primaryBusinesses != null ? primaryBusinesses.length : 0) + (secondaryBusinesses != null ? secondaryBusinesses.length : 0);
        int nearbyCount = 0;
        if(nearbyBusinessData != null){
            // Nearby groups are counted by their preset rows at index 0.
            int nearbyLength = nearbyBusinessData[0] != null ? nearbyBusinessData[0][0].length : 0;
            if(nearbyBusinessData[1] != null){
                nearbyCount = nearbyBusinessData[1][0].length;
            }
            nearbyCount += nearbyLength;
        }
        totalCount = count + nearbyCount;
        setupListAdapter();
        messageHandler.sendEmptyMessage(12);
        return 1;
    }

    /**
     * Searches the selected subcategory ids like searchPresetCategory, and picks a sponsor from
     * the first row only when no result parcel was given. For 5 primary, 2 secondary and 3 nearby
     * rows with no second nearby group, totalCount is 10.
     */
    private int searchSelectedCategories(int[] categoryIds){
        String[][][][] businesses = sm3MDNew.core.dataQuery.getNearbyGroups(categoryIds, searchRadius, searchCenter.latitude, searchCenter.longitude);
        String[][][][] items = sm3MDNew.core.dataQuery.getNearbyGroupsFor(categoryIds, searchRadius, searchCenter.latitude, searchCenter.longitude, languageIndex);
        nearbyBusinessData = items;
        if(businesses == null && items == null){
            messageHandler.sendEmptyMessage(15);
            return 0;
        }
        if(businesses != null){
            if(businesses[0] != null){
                primaryBusinesses = businesses[0][0];
                primaryBusinessDetails = businesses[0][1];
            }else{
                primaryBusinessDetails = null;
                primaryBusinesses = null;
            }
            if(businesses[1] != null){
                secondaryBusinesses = businesses[1][0];
                secondaryBusinessDetails = businesses[1][1];
            }else{
                secondaryBusinessDetails = null;
                secondaryBusinesses = null;
            }
        }else{
            primaryBusinessDetails = null;
            primaryBusinesses = null;
            secondaryBusinessDetails = null;
            secondaryBusinesses = null;
        }
        int count = (primaryBusinesses != null ? primaryBusinesses.length : 0) + (secondaryBusinesses != null ? secondaryBusinesses.length : 0);
        int nearbyCount = 0;
        if(items != null){
            int nearbyLength = (items[0] != null && items[0][0] != null) ? items[0][0].length : 0;
            if(items[1] != null && items[1][0] != null){
                nearbyCount = items[1][0].length;
            }
            nearbyCount += nearbyLength;
        }
        totalCount = count + nearbyCount;
        setupListAdapter();
        if(useDefaultData){
            loadDefaultCategory();
        }
        messageHandler.sendEmptyMessage(12);
        return 1;
    }

    /**
     * An expanded chip has no bottom margin, unlike the negative margin of a collapsed one; its
     * name is then toasted, with scrolling allowed only during startup.
     */
    private void applyMainCategoryView(int index, View view){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = 0;
        view.setLayoutParams(params);
        scrollToCategory(sm3MDNew.core.getLocalizedName(mainCategories[index], languageIndex), view, firstLaunch);
    }

    /**
     * A fresh checkbox adapter picks up the current selectedMainIndex; the height reading is
     * rearmed while the list height is still unknown.
     */
    private void resetSubcategoryAdapter(){

        subcategoryAdapter = new CategoryListAdapter();
        subcategoryList.setAdapter(subcategoryAdapter);

        if(subcategoryListHeight == 0)
            subcategoryList.setTag(true);
    }

    /**
     * True when no chip's item tag is set; it needs the chips, which exist only outside preset
     * mode.
     */
    private boolean noMainCategorySelected(){
        int length = mainCategoryViews.length;
        boolean isEmpty = true;
        for(int i=0;i<length;i++){
            if((boolean)mainCategoryViews[i].getTag(R.id.id_isItemActive)==true){
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Cluster item for one business row, with its type code and index into the parallel arrays.
     * Details load lazily into either details (index 0 subcategory ids, index 1 phone strings) or
     * per-subcategory id and row vectors, or both after merging.
     */
    private class BusinessMarker implements ClusterItem {

        //data
        private String[] businessInfo;
        private String[] presetInfo;
        private LatLng businessPosition;
        private Vector<String[]> rowsList;
        private Vector<Integer> businessIds;
        private Object[] details;
        private int markerType;

        private int markerIndex;

        /**
         * Coordinates arrive as strings; a null or blank latitude places the marker at 0,0.
         */
        public BusinessMarker(String[] businessRow, String[] presetRow, String[] businessCoordinate) {

            businessInfo = businessRow;
            presetInfo = presetRow;

            String lat = businessCoordinate[0], lng = businessCoordinate[1];
            double latitude = ( lat != null && lat.trim().length() > 0 ? Double.parseDouble(lat) : 0d );
            double longitude = ( lat != null && lat.trim().length() > 0 ? Double.parseDouble(lng) : 0d );
            businessPosition = new LatLng( latitude, longitude);
        }
        /**
         * Used for primary and secondary rows, which have no preset row.
         */
        public BusinessMarker(String[] businessRow, String[] businessCoordinate) {

            businessInfo = businessRow;
            presetInfo = null;

            String lat = businessCoordinate[0], lng = businessCoordinate[1];
            double latitude = ( lat != null && lat.trim().length() > 0 ? Double.parseDouble(lat) : 0d );
            double longitude = ( lat != null && lat.trim().length() > 0 ? Double.parseDouble(lng) : 0d );
            businessPosition = new LatLng( latitude, longitude);
        }

        private String[] getDetailStrings(){
            return details == null ? null : (String[]) details[1];
        }

        private int[] getDetailIds(){
            return details == null ? null : (int[]) details[0];
        }

        /**
         * Featured and nearby markers come from nearbyBusinessData.
         */
        private boolean isArrItemType(){
            return markerType == featuredType || markerType == nearbyType;
        }

        /**
         * Secondary and featured markers are the single types; with isArrItemType this gives four
         * combinations, one per marker type.
         */
        private boolean isSingleType(){
            return markerType == secondaryType || markerType == featuredType;
        }
        /**
         * Compares each entry with the next and the last with the first; two entries whose arrays
         * have the same length are sorted, removed from the vectors and their strings pooled
         * without duplicates into details. With ids 5 and 9 of two numbers each and 11 of three,
         * details get ids 5 and 9 and the vectors keep 11.
         */
        private void mergeDuplicates(){
            int length = rowsList.size();
            Vector<Integer> duplicateIds = new Vector<>();
            Vector<Integer> addressIds = new Vector<>();
            Vector<String> addressList = new Vector<>();
            for(int i=0;i<length;i++){
                String[] firstRow
                        ,secondRow;
                int firstId, secondId;
                if(i<length-1){
                    firstRow = rowsList.get(i);
                    secondRow = rowsList.get(i+1);
                    firstId = businessIds.get(i);
                    secondId = businessIds.get(i+1);
                }else{
                    //the last entry is compared with the first one
                    firstRow = rowsList.get(i);
                    secondRow = rowsList.get(0);
                    firstId = businessIds.get(i);
                    secondId = businessIds.get(0);
                }
                if(firstRow.length == secondRow.length){
                    Arrays.sort(firstRow);
                    Arrays.sort(secondRow);
                    if(!duplicateIds.contains(firstId)){
                        duplicateIds.add(firstId);
                    }
                    if(!duplicateIds.contains(secondId)){
                        duplicateIds.add(secondId);
                    }
                    if(!addressIds.contains(firstId)){
                        addressIds.add(firstId);
                    }
                    if(!addressIds.contains(secondId)){
                        addressIds.add(secondId);
                    }

                    int
                            classLength = firstRow.length,
                            innerClassLength = secondRow.length;
                    for(int j=0;j<classLength;j++){
                        String temp = firstRow[j];

                        if(!addressList.contains(temp)){
                            addressList.add(temp);
                        }
                    }
                    for(int j=0;j<innerClassLength;j++){
                        String temp = secondRow[j];

                        if(!addressList.contains(temp)){
                            addressList.add(temp);
                        }
                    }
                }
                // With two entries the wrap-around pair would repeat the first comparison.
                if(length ==  2){
                    //with two entries one comparison covers both
                    break;
                }
            }

            if(addressIds.size()>0){
                //remove merged entries
                for(int id : addressIds){
                    // Ids already removed give -1 and are skipped.
                    int index = businessIds.indexOf(id);
                    if(index<0)
                        continue;
                    businessIds.remove(index);
                    rowsList.remove(index);
                }
            }
            if(addressList.size()>0){
                details = new Object[2];
                int duplicateLength = duplicateIds.size();
                int[] merge = new int[duplicateLength];
                for(int i=0;i<duplicateLength;i++){
                    merge[i] = duplicateIds.get(i);
                }
                details[0] = merge;
                String[] duplicates = new String[addressList.size()];
                addressList.copyInto(duplicates);
                details[1] = duplicates;
            }
        }
        /**
         * Loads details once; any filled field means it already ran. It takes the id array for
         * this marker's type, caching it when missing, keeps only loaded and selected ids when
         * there are several, then loads phone rows. Called on worker threads and from
         * getDescription.
         */
        private void loadDetails(){

            if(businessIds!=null || rowsList!=null || details!=null)
                return;

            boolean isSingle = isSingleType();
            boolean isArrItem = isArrItemType();

            int[] businessIds = null;
            int lineNo = Integer.parseInt(businessInfo[8]);
            if(isArrItem){
                if(isSingle){
                    if(secondaryNearbyIds[getIndex()]==null){
                        secondaryNearbyIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(nearbyBusinessData[1][1][getIndex()][12]));
                    }
                    businessIds = secondaryNearbyIds[getIndex()];
                }else{
                    if(nearbyBusinessIds[getIndex()]==null){
                        nearbyBusinessIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(nearbyBusinessData[0][1][getIndex()][12]));
                    }
                    businessIds = nearbyBusinessIds[getIndex()];
                }
            }else{
                if(isSingle){
                    if(secondaryBusinessIds[getIndex()]==null){
                        secondaryBusinessIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(secondaryBusinesses[getIndex()][12]));
                    }
                    businessIds = secondaryBusinessIds[getIndex()];
                }else{
                    if(mainCategoryBusinessIds[getIndex()]==null){
                        mainCategoryBusinessIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(primaryBusinesses[getIndex()][12]));
                    }
                    businessIds = mainCategoryBusinessIds[getIndex()];
                }
            }
            // Single types with several ids pick a random id for the row but keep all ids; other
            // types load one row per selected id in selection order and merge matching ones.
            int bLen = businessIds.length;
            if(bLen > 1){
                //keep only the ids that are currently selected
                businessIds = filterByFavourites(businessIds);
                bLen =  businessIds!=null ? businessIds.length : 0;
            }

            if(bLen>1){

                if(isSingle){
                    int index = sm3MDNew.core.randomIndex(bLen);
                    details = new Object[2];
                    details[0] = businessIds;
                    details[1] = sm3MDNew.core.dataQuery.loadRow(lineNo, businessIds[index], isSingle);
                }else{
                    List<Integer> defaultIds = toIntegerList(businessIds);
                    int duplicateIndex;
                    rowsList = new Vector<>();
                    this.businessIds = new Vector<>();

                    for (int index : selectedCategoryIds) {
                        duplicateIndex = index;
                        if (!defaultIds.contains(duplicateIndex)) {
                            continue;
                        }
                        this.businessIds.add(duplicateIndex);
                        rowsList.add(sm3MDNew.core.dataQuery.loadRow(lineNo, duplicateIndex, isSingle));
                    }

                    // With one matching row the vectors keep it and no merge runs.
                    if(rowsList.size() < 2)
                        return;

                    mergeDuplicates();
                }

            }else{
                // With one id, that id and its row fill details.
                details = new Object[2];
                details[0] = businessIds;
                details[1] = sm3MDNew.core.dataQuery.loadRow(lineNo, businessIds[0], isSingle);
            }


        }
        /**
         * Keeps ids that have a label row and are selected, in input order; returns null when none
         * match.
         */
        private int[] filterByFavourites(int[] items){
            int length = items.length;
            Vector<Integer> mapping = new Vector<>();
            for(int i=0;i<length;i++){
                if(businessRowsById.containsKey(items[i]) && selectedCategoryIds.contains(items[i])){
                    mapping.add(items[i]);
                }
            }
            int[] ret = null;
            length = mapping.size();
            if(length>0){
                ret = new int[length];
                for(int i=0;i<length;i++){
                    ret[i] = mapping.get(i);
                }
            }
            return ret;
        }

        /**
         * Chooses the marker bitmap. Preset mode uses its one icon. Otherwise the marker's
         * subcategory ids are mapped to main categories that are active: several give the mixed
         * icon, one gives that category's icon, none gives the icon of selectedMainIndex.
         */
        private Bitmap getMarkerIcon(){

            if(presetSubCategory!=null)
                return currentLocationIcon;

            int[] bIds = null;
            if(isArrItemType()){
                if(isSingleType()){
                    if(secondaryNearbyIds[getIndex()]==null){
                        secondaryNearbyIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(nearbyBusinessData[1][1][getIndex()][12]));
                    }
                    bIds = secondaryNearbyIds[getIndex()];
                }else{
                    if(nearbyBusinessIds[getIndex()]==null){
                        nearbyBusinessIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(nearbyBusinessData[0][1][getIndex()][12]));
                    }
                    bIds = nearbyBusinessIds[getIndex()];
                }
            }else{
                if(isSingleType()){
                    if(secondaryBusinessIds[getIndex()]==null){
                        secondaryBusinessIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(secondaryBusinesses[getIndex()][12]));
                    }
                    bIds = secondaryBusinessIds[getIndex()];
                }else{
                    if(mainCategoryBusinessIds[getIndex()]==null){
                        mainCategoryBusinessIds[getIndex()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(primaryBusinesses[getIndex()][12]));
                    }
                    bIds = mainCategoryBusinessIds[getIndex()];
                }
            }

            if(bIds == null)
                return null;
            String[] row;
            int category;
            Vector<Integer> selectedCategoryList = new Vector<>();
            for(int id : bIds){
                if(!businessRowsById.containsKey(id))
                    continue;
                row = businessRowsById.get(id);
                // The main index is the element appended in loadCategoryData; ids 42 and 57 under
                // main 3 give categoryIcons[3].
                category = Integer.parseInt(row[row.length-1]);
                if(selectedMainCategories[category]){
                    if(!selectedCategoryList.contains(category)){
                        selectedCategoryList.add(category);
                    }
                }
            }
            int size = selectedCategoryList.size();
            if(size>1){

                return currentLocationIcon;
            }else{
                int catIndex = selectedCategoryList.isEmpty() ? selectedMainIndex : selectedCategoryList.get(0);
                return categoryIcons[catIndex];
            }
        }

        /**
         * Returns a drawable id, or 0 to ask for a bitmap from getMarkerIcon. The intent flag
         * gives the default icon to all markers; single types return 0; others look up the icon by
         * column 8 of the preset row for nearby markers or of the business row for primary ones.
         */
        private int getIconResource(){

            if(isArrItem)
                return defaultMarkerIcon;
            else if(isSingleType())
                return 0;
            else{
                int id = Integer.parseInt(isArrItemType() ? this.presetInfo[8] : businessInfo[8]);
                return sm3MDNew.core.getIconResource(2, id);
            }
        }
        public void setIndex(int index){
            markerIndex = index;
        }

        public void setType(int type){
            markerType = type;
        }

        /**
         * Title and snippet come from the renderer and message 16 instead, so the item supplies
         * none.
         */
        @Override
        public String getSnippet() {
            return null;
        }

        @Override
        public String getTitle() {
            return null;
        }

        /**
         * Locale is 1 only for language index 1 and 0 for all others; with the playDir flag the
         * line number from column 8 is appended.
         */
        private String buildSnippet(){
            int locale = languageIndex == 1 ? 1 : 0;
            if(sm3MDNew.playDir)
                return sm3MDNew.core.dataQuery.getDisplayName(presetInfo, businessInfo, 1, locale) + "\n" + businessInfo[8];
            return sm3MDNew.core.dataQuery.getDisplayName(presetInfo, businessInfo, 1, locale);
        }

        /**
         * Copies the remaining per-subcategory rows into an array, or null when there are none.
         */
        private String[][] getRows(){
            int length = rowsList != null ? rowsList.size() : 0;
            String[][] rows = length < 1 ? null : new String[length][];
            for(int i=0;i<length;i++){
                rows[i] = rowsList.get(i);
            }
            return rows;
        }

        /*
         * Map Marker Snippet for detail Item
         * */

        private String getDescription(){
            // Builds the info window text after loading details: names of merged ids, then their
            // numbers on one line, then for each remaining entry its name and numbers. The result
            // is trimmed.
            loadDetails();
            StringBuffer buffer = new StringBuffer();
            if(details!=null){
                int[] duplicateIds = (int[]) details[0];
                String[] duplicates = (String[]) details[1];
                String row;
                for(int id : duplicateIds){
                    row = sm3MDNew.core.getLocalizedName(businessRowsById.get(id), languageIndex);
                    buffer.append(row+"\n");
                }
                row = formatAddresses(duplicates);
                buffer.append(row+"\n");
            }
            int length = rowsList != null ? rowsList.size() : 0;
            if(length>0){
                for(int i=0;i<length;i++){

                    String id = sm3MDNew.core.getLocalizedName(businessRowsById.get(businessIds.get(i)), languageIndex);
                    buffer.append(id+"\n");
                    String address = formatAddresses(rowsList.get(i));
                    buffer.append(address);
                    buffer.append(i<length-1 ? "\n" : "");
                }
            }
            String description = buffer.toString().trim();

            return description;
        }

        /**
         * Parses each stored entry, formats its number at index 2 and joins them with commas.
         */
        private String formatAddresses(String[] rows){
            int length = rows.length;
            StringBuffer buffer = new StringBuffer();
            String row;
            String[] temp;

            for(int i=0;i<length;i++){
                temp = sm3MDNew.core.dataQuery.parsePhone(rows[i]);
                row = sm3MDNew.core.formatPhone(temp[2],false);
                buffer.append(row);
                buffer.append(i<length-1 ? ", " : "");
            }
            return buffer.toString().trim();
        }

        /**
         * Copies the remaining subcategory ids into an array, or null when there are none.
         */
        private int[] getIdArray(){
            int length = businessIds != null ? businessIds.size() : 0;
            int[] items = length < 1 ? null : new int[length];
            for(int i=0;i<length;i++){
                items[i] = businessIds.get(i);
            }
            return items;
        }

        public Object[] getDetails(){
            return details;
        }

        public String[] getBusinessRow() {
            return businessInfo;
        }

        public int getIndex() {
            return markerIndex;
        }

        public int getType(){
            return markerType;
        }
        public String[] getPresetRow() {
            return presetInfo;
        }

        @Override
        public LatLng getPosition(){
            return businessPosition;
        }

        public Vector<String[]> getRowsValue(){
            return rowsList;
        }

        public Vector<Integer> getBusinessIdVector(){
            return businessIds;
        }

    }

    /**
     * Renders business markers: clusters show up to four item icons combined with the item count,
     * single items show one icon titled with the display name.
     */
    private class BusinessClusterRenderer extends DefaultClusterRenderer<BusinessMarker> {
        private ImageView singleIconView;

        private ImageView multiIconView;
        private IconGenerator markerIconGenerator;
        private IconGenerator singleIconGenerator;
        private int iconSizePx;

        /**
         * The cluster view is built from a layout with an image and a count label; the single view
         * is one square image of the map icon size.
         */
        public BusinessClusterRenderer(){
            super(ShowNearestBusinessLocation.this, googleMap, clusterManager);

            //Multi Icon View
            View multiIconHolder = getLayoutInflater().inflate(R.layout.custom_multi_icon, null);
            markerIconGenerator = new IconGenerator(ShowNearestBusinessLocation.this);
            markerIconGenerator.setContentView(multiIconHolder);
            multiIconView = (ImageView) multiIconHolder.findViewById(R.id.CustomMultiIconImgV);
            TextView tscrollLabel  =(TextView)multiIconHolder.findViewById(R.id.text);
            tscrollLabel.setTypeface(iconTypeface);
            //Single Icon View
            singleIconView = new ImageView(getApplicationContext());
            iconSizePx = (int) getResources().getDimension(R.dimen.map_custom_icon_size);
            ViewGroup.LayoutParams singleLayoutParams = new ViewGroup.LayoutParams(iconSizePx, iconSizePx);
            singleIconView.setLayoutParams(singleLayoutParams);
            singleIconGenerator = new IconGenerator(ShowNearestBusinessLocation.this);
            singleIconGenerator.setContentView(singleIconView);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<BusinessMarker> cluster, MarkerOptions markerOptions) {
            // Capacity and the break below both limit the combined icon to four drawables.
            List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
            int width = iconSizePx;
            int height = iconSizePx;

            for (BusinessMarker p : cluster.getItems()) {
                if (profilePhotos.size() == 4)
                    break;
                Drawable drawable;
                int iconId = p.getIconResource();
                // Id 0 asks the marker for a bitmap and falls back to the default drawable when it
                // has none.
                if(iconId==0){
                    Bitmap bitmap = p.getMarkerIcon();
                    if(bitmap!=null)
                        drawable = new BitmapDrawable(getResources(), bitmap);

                    else
                        drawable = getResources().getDrawable(defaultMarkerIcon);
                }else{
                    drawable = getResources().getDrawable(iconId);
                }
                drawable.setBounds(0, 0, width, height);
                profilePhotos.add(drawable);
            }
            Drawable multiDrawable = new MultiDrawable(profilePhotos);
            multiDrawable.setBounds(0, 0, width, height);

            multiIconView.setImageDrawable(multiDrawable);
            // The cluster size is drawn as the icon's text.
            Bitmap icon = markerIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * Groups of three or fewer are drawn as separate markers.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<BusinessMarker> cluster) {
            return cluster.getSize() > 3;
        }

        @Override
        protected void onBeforeClusterItemRendered(final BusinessMarker item, MarkerOptions markerOptions) {
            int iconId = item.getIconResource();
            if(iconId==0){
                Bitmap bitmap = item.getMarkerIcon();
                if(bitmap!=null)
                    singleIconView.setImageBitmap(bitmap);
                else
                    singleIconView.setImageResource(defaultMarkerIcon);
            }else{
                singleIconView.setImageResource(iconId);

            }
            Bitmap icon = singleIconGenerator.makeIcon();
            // The title set here is replaced by the description when message 16 shows the info
            // window.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(item.buildSnippet());
        }
    }

    private class BusinessInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{


        public BusinessInfoWindowAdapter(Context context){

        }

        /**
         * Content view for the default info window frame: snippet first, then title, on several
         * lines.
         */
        @Override
        public View getInfoContents(Marker marker) {

            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.row1, null);

            TextView lblTxt = (TextView) view.findViewById(R.id.r1_Lbl);
            lblTxt.setSingleLine(false);
            String desc = TextFormatter.format(marker.getSnippet()) + "\n" + marker.getTitle();
            lblTxt.setText(desc);
            lblTxt.setTextAppearance(ShowNearestBusinessLocation.this, R.style.MyTextStyleBlack);
            lblTxt.setTypeface(iconTypeface);
            lblTxt.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            return view;
        }

        /**
         * Returning null keeps the default frame around getInfoContents.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }


    /**
     * Handles results posted from the background threads.
     */
    private class UiHandler extends Handler {
        /**
         * Bound to the UI thread because it is created in initViews. Every message closes the wait
         * dialog before its case runs.
         */
        @Override
        public void handleMessage(Message msg) {

            dismissWaitDialog();
            switch (msg.what) {
                // Draws results, or defers them until onMapReady when the map or cluster manager
                // is missing.
                case 12:
                    if(googleMap == null || clusterManager == null){
                        refreshPending = true;
                        break;
                    }
                    refreshMapMarkers(searchCenter);
                    break;
                // Shows the phone details of selectedMarker, creating the dialog on first use.
                case 13:
                    showDetailItem();
                    if (progressDialog == null) {
                        showProgressDialog();
                    }else if(!progressDialog.isShowing()){
                        progressDialog.show();
                    }
                    break;
                // No search center: warn and refresh the sponsor strip.
                case 14:
                    sm3MDNew.core.viewBuilder.showToast(ShowNearestBusinessLocation.this, gpsErrorText, Toast.LENGTH_SHORT, false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);
                    updateSponsorView();
                    break;
                // No results: drop any pending draw, clear the map and show the no-data text.
                case 15:
                    refreshPending = false;
                    if(googleMap != null && clusterManager != null)
                        clearMapItems();
                    updateSponsorView();
                    String message = getResources().getStringArray(R.array.NoDataAvailable)[languageIndex];
                    sm3MDNew.core.viewBuilder.showToast(ShowNearestBusinessLocation.this, message, Toast.LENGTH_SHORT, false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);
                    break;

                // Puts the description in the marker title and name, optional coordinates and
                // address in the snippet, then shows the window.
                case 16:
                    Bundle extras = msg.getData();
                    String desc = extras.getString(getResources().getString(R.string.IntentExtra_Address));
                    double latitude = extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude));
                    double longitude= extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude));
                    Marker infoWindow = (Marker) msg.obj;
                    infoWindow.setTitle(selectedMarker.getDescription());
                    String message2 = selectedMarker.buildSnippet() + (sm3MDNew.playDir ? "\n" + latitude + ", " + longitude : "") + (desc != null ? "\n" + desc : "");
                    infoWindow.setSnippet(message2);
                    infoWindow.showInfoWindow();

                    Projection projection = googleMap.getProjection();
                    Point currentMarkerPosition = projection.toScreenLocation(selectedMarker.getPosition());
                    // Moving the camera center above the marker leaves room for the info window;
                    // at zoom 15 the point is 525 px higher.
                    currentMarkerPosition.y -= 35*mapZoom;
                    LatLng updatedMarkerPosition = projection.fromScreenLocation(currentMarkerPosition);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(updatedMarkerPosition, mapZoom));

                    break;
                // Data is loaded, so the first search or restore can start.
                case 17:
                    loadInitialLocation();
                    break;
                // The clone keeps the shared info object unchanged for later sponsor taps.
                case 18:
                    try{
                        openBusinessDetail(businessIntentInfo.clone(), (String[]) msg.obj);
                    }catch (CloneNotSupportedException e){
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the detail view once and refills it for the selected marker.
     */
    private void showDetailItem(){
        if(detailItemView == null)
            detailItemView = createDetailItemView();
        setUpDetailItem(detailItemView, selectedMarker);
    }

    /**
     * Clears the detail area and adds a scroll view holding a card for merged details first, then
     * one card per remaining subcategory with spacers between them. Only the first card of a
     * marker without merged details repeats the marker name.
     */
    private void setUpDetailItem(View detailItemView, BusinessMarker marker){

        LinearLayout rawLayout = (LinearLayout) detailItemView.findViewById(R.id.BusinessDetailItemLlRaw);
        rawLayout.removeAllViews();
        rawLayout.setOrientation(LinearLayout.VERTICAL);
        rawLayout.setBackgroundColor(0);
        rawLayout.setVisibility(View.VISIBLE);
        // Create ScrollView
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(rowParams);
        LinearLayout contentHolder = new LinearLayout(this);
        contentHolder.setOrientation(LinearLayout.VERTICAL);
        contentHolder.removeAllViews();
        contentHolder.setLayoutParams(rowParams);
        scrollView.addView(contentHolder);
        rawLayout.addView(scrollView);

        Vector<Integer> subCategoryIds = marker.getBusinessIdVector();
        Vector<String[]> rows = marker.getRowsValue();
        Object[] details = marker.getDetails();
        if(details!=null)
            addCategoryRows(contentHolder, (int[])details[0], (String[])details[1]);
        if(subCategoryIds!=null && subCategoryIds.size()>0){
            int length = subCategoryIds.size();
            for(int i=0;i<length;i++){
                addSubcategoryRows(contentHolder, subCategoryIds.get(i) , rows.get(i), details == null && i==0);
                if(i<length-1)
                    contentHolder.addView(sm3MDNew.core.createSpacer(this, ViewGroup.LayoutParams.MATCH_PARENT, paddingSize,ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Builds one card with the marker name, the names of merged subcategories and their phone
     * buttons, two per row. Each stored entry parses into icon text at 0, a type number at 1 and
     * the number at 2.
     */
    private void addCategoryRows(LinearLayout detailItemLl,  int[] duplicateIds, String[] addresses){

        LinearLayout main = new LinearLayout(this);
        main.removeAllViews();
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
        main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView label = sm3MDNew.core.viewBuilder.createStyledTextView(this, selectedMarker.buildSnippet(), R.style.MyTextStyleBlack);
        label.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        main.addView(label, labelParams);
        for(int i=0;i<duplicateIds.length;i++){
            label = sm3MDNew.core.viewBuilder.createStyledTextView(this, sm3MDNew.core.getLocalizedName(businessRowsById.get(duplicateIds[i]), languageIndex), R.style.MyTextStyleBlack);
            label.setPadding(paddingSize, 0, paddingSize, 0);
            main.addView(label, labelParams);

        }

        int addrCount = addresses.length;
        LinearLayout.LayoutParams horParms;
        LinearLayout horLayout = sm3MDNew.core.viewBuilder.createEmptyRow(this);
        int[] imgSize = sm3MDNew.core.getContactIconSize();

        for(int i=0;i<addrCount;i++){
            String[] temp = sm3MDNew.core.dataQuery.parsePhone(addresses[i]);
            final LinearLayout backgroundView = sm3MDNew.core.viewBuilder.createEmptyRow(this);
            horParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            horParms.gravity = Gravity.CENTER_VERTICAL;
            // Type numbers above 1 get an image icon; others show the icon text.
            if(Integer.parseInt(temp[1])>1){
                final View iconView = sm3MDNew.core.viewBuilder.createSizedImage(this,
                        sm3MDNew.core.getIconResource(0, Integer.parseInt(temp[1])),
                        imgSize, "android.widget.LinearLayout");
                iconView.setPadding(paddingSize, 0,0,0);
                backgroundView.addView(iconView);
            }else{
                label = sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyleRedNormal);
                label.setText(sm3MDNew.core.formatIconText(temp[0],0,1,1.8f));
                label.setPadding(paddingSize, 0,0,0);
                backgroundView.addView(label,horParms);
            }

            TextView detailTv = sm3MDNew.core.viewBuilder.createStyledTextView(this, sm3MDNew.core.formatPhone(temp[2],false), R.style.MyTextStyleBlack);
            detailTv.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

            backgroundView.addView(detailTv, horParms);
            backgroundView.setTag(temp);
            backgroundView.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The parsed entry is stored so the call dialog can use it; from API 23 the
                    // call permission is requested at runtime first.
                    selectedBusinessRow = (String[])v.getTag();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionCode);
                    } else {
                        dialSelectedBusiness(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
                    }
                }
            });

            LinearLayout.LayoutParams callButtonParams = new LinearLayout.LayoutParams(0, (int)getResources().getDimension(R.dimen.DIR_DetailPhHeight),1f);
            if(i%2==0)
                callButtonParams.rightMargin = paddingSize;
            // Buttons 0 and 1 get a top margin, even buttons a right margin and all but the last a
            // bottom margin.
            if(i==0 || i<2)
                callButtonParams.topMargin = paddingSize;
            if(i<addrCount-1)
                callButtonParams.bottomMargin = paddingSize;
            horLayout.setPadding(paddingSize,0,paddingSize, i<addrCount-1 ? 0 : paddingSize);
            horLayout.addView(backgroundView, callButtonParams);
            // An odd count leaves the last button alone, so a blank filler takes the second half
            // of its row.
            if(i%2==0 && addrCount%2!=0 && i==addrCount-1){
                detailTv = sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
                detailTv.setPadding(paddingSize, paddingSize, paddingSize,paddingSize);
                horLayout.addView(detailTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            // Rows are added after each odd index and after the last index. With three numbers,
            // buttons 0 and 1 are added at index 1 and button 2 with its filler at index 2; one
            // number is added at once.
            if(addrCount < 2){
                main.addView(horLayout);
                break;
            }else{
                if(i>0){
                    if(i%2>0){
                        main.addView(horLayout);
                        horLayout = sm3MDNew.core.viewBuilder.createEmptyRow(this);
                    }else if(i==addrCount-1){
                        main.addView(horLayout);
                    }
                }
            }
        }

        detailItemLl.addView(main);
    }

    /**
     * Builds one card for a single subcategory, optionally topped by the marker name, with the
     * same two-per-row phone button layout as addCategoryRows.
     */
    private void addSubcategoryRows(LinearLayout detailItemLl, int businessId, String[] addresses, boolean needLabel){

        LinearLayout main = new LinearLayout(this);

        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
        main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(needLabel){
            TextView label = sm3MDNew.core.viewBuilder.createStyledTextView(this, selectedMarker.buildSnippet(), R.style.MyTextStyleBlack);
            label.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            main.addView(label, labelParams);
        }
        TextView label = sm3MDNew.core.viewBuilder.createStyledTextView(this, sm3MDNew.core.getLocalizedName(businessRowsById.get(businessId), languageIndex), R.style.MyTextStyleBlack);
        label.setPadding(paddingSize, 0, paddingSize, 0);
        main.addView(label, labelParams);

        LinearLayout.LayoutParams horParms;
        LinearLayout horLayout = sm3MDNew.core.viewBuilder.createEmptyRow(this);
        int addrCount = addresses.length;
        int[] imgSize = sm3MDNew.core.getContactIconSize();
        for(int i=0;i<addrCount;i++){
            String[] temp = sm3MDNew.core.dataQuery.parsePhone(addresses[i]);
            final LinearLayout backgroundView = sm3MDNew.core.viewBuilder.createEmptyRow(this);
            horParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            horParms.gravity = Gravity.CENTER_VERTICAL;
             if(Integer.parseInt(temp[1])>1){
                 final View iconView = sm3MDNew.core.viewBuilder.createSizedImage(this,
                         sm3MDNew.core.getIconResource(0, Integer.parseInt(temp[1])),
                         imgSize, "android.widget.LinearLayout");
                 iconView.setPadding(paddingSize, 0, 0, 0);
                 backgroundView.addView(iconView);
            }else{
                label = sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyleRedNormal);
                label.setText(sm3MDNew.core.formatIconText(temp[0],0,1,1.8f));
                label.setPadding(paddingSize, 0, 0, 0);
                backgroundView.addView(label,horParms);
            }

            TextView detailTv = sm3MDNew.core.viewBuilder.createStyledTextView(this, sm3MDNew.core.formatPhone(temp[2],false), R.style.MyTextStyleBlack);
            detailTv.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

            backgroundView.addView(detailTv, horParms);
            backgroundView.setTag(temp);
            backgroundView.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);

            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedBusinessRow = (String[])v.getTag();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionCode);
                    } else {
                        dialSelectedBusiness(sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
                    }
                }
            });

            LinearLayout.LayoutParams callButtonParams = new LinearLayout.LayoutParams(0, (int)getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1f);
            if(i%2==0)
                callButtonParams.rightMargin = paddingSize;
            if(i==0 || i<2)
                callButtonParams.topMargin = paddingSize;
            if (i<addrCount-1)
                callButtonParams.bottomMargin = paddingSize;
            horLayout.setPadding(paddingSize,0,paddingSize, i<addrCount-1 ? 0 : paddingSize);
            horLayout.addView(backgroundView, callButtonParams);
            if(i%2==0 && addrCount%2!=0 && i==addrCount-1){
                detailTv = sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
                detailTv.setPadding(paddingSize, paddingSize, paddingSize,paddingSize);
                horLayout.addView(detailTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            if(addrCount < 2){
                main.addView(horLayout);
                break;
            }else{
                if(i>0){
                    if(i%2>0){
                        main.addView(horLayout);
                        horLayout = sm3MDNew.core.viewBuilder.createEmptyRow(this);
                    }else if(i==addrCount-1){
                        main.addView(horLayout);
                    }
                }
            }
        }

        detailItemLl.addView(main);
    }

    /**
     * Detail layout with its main section hidden and bottom padding added.
     */
    private View createDetailItemView(){
        View view = getLayoutInflater().inflate(R.layout.business_detail_item, null, false);
        view.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
        view.setPadding(0,0,0, paddingSize);
        return view;
    }

    /**
     * Wires the search and home labels, then the other buttons. The radius buttons come last
     * because restoring the radius touches the map type panel, favourite button and option button
     * created first.
     */
    private void setupRadiusAndHome(){

        TextView searchLabel = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblSearch);
        searchLabel.setTypeface(iconTypeface);
        searchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNearby(true);
            }
        });

        TextView homeLabel = (TextView) findViewById(R.id.ShowNearestLocationMapViewLblHome);
        homeLabel.setText(TextFormatter.format(getResources().getString(R.string.MapCurrentLocationIcon)));
        homeLabel.setTypeface(iconTypeface);
        homeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null userLocation makes the search post the no-location message.
                searchCenter = userLocation;
                searchNearby(true);
            }
        });

        setupMapTypeButtons();
        setupMapButtons();
        setupRadiusButtons();
    }

    /**
     * Closes the list, pins the bar to the bottom and drops the list height from the toast offset.
     */
    private void hideBottomCategoryBar(){

        subcategoryList.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomCategoryBar.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomCategoryBar.setLayoutParams(params);
        mapBottomOffset = itemSize + itemSize/2;
    }


    /**
     * Opens the list, removes the bottom rule from the bar and adds the list height to the toast
     * offset.
     */
    private void showBottomCategoryBar(){

        subcategoryList.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomCategoryBar.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomCategoryBar.setLayoutParams(params);
        mapBottomOffset = itemSize + itemSize/2 + subcategoryListHeight;
    }

    /**
     * Removes all map drawables, including the circle, and all cluster items; map and cluster
     * manager must be non-null.
     */
    private void clearMapItems(){

        googleMap.clear();

        clusterManager.clearItems();
    }

    /**
     * Does nothing while the screen is finishing. The first call creates the dialog; later calls
     * reshow it when hidden.
     */
    private void showWaitDialog(){
        if(isFinishing())
            return;
        if(waitDialog == null){
            String message = getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex];
            waitDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this,message);
        }else if(!waitDialog.isShowing()){
            waitDialog.show();
        }
    }

    /**
     * Boxes ids into a list so contains can be used for lookups.
     */
    private List<Integer> toIntegerList(int[] values){
        int length = values.length;
        List<Integer> items = new ArrayList<Integer>();
        for(int i=0;i<length;i++)
            items.add(values[i]);
        return items;
    }

    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

    }

    /**
     * Collapses a chip by a negative bottom margin of the gap factor times padding; factor 2 and
     * padding 10 give -20.
     */
    private void collapseMainCategory(View v){
        int factor = sm3MDNew.core.getRowGapFactor(this);
        LinearLayout.LayoutParams marginParms = (LinearLayout.LayoutParams) v.getLayoutParams();
        marginParms.bottomMargin = -(factor*paddingSize);
        v.setLayoutParams(marginParms);
    }

    /**
     * Returns null rather than an empty array when nothing is selected, so callers can report no
     * data.
     */
    private int[] selectedCategoryIdArray(){
        if(selectedCategoryIds.size() < 1)
            return null;
        int size = selectedCategoryIds.size();
        int[] ids = new int[size];
        for(int i=0;i<size;i++){
            ids[i] = selectedCategoryIds.get(i);
        }
        return ids;
    }

    /**
     * Returns the given ids that are selected, in selection order; null input gives null and no
     * match gives an empty array.
     */
    private int[] intersectWithSelected(int[] items){
        int itemLength;
        if(items == null )
            return null;
        List<Integer> defaultIds = toIntegerList(items);
        int duplicateIndex;
        Vector<Integer> foundIds = new Vector<>();
        for(int index : selectedCategoryIds){
            duplicateIndex = index;
            if(!defaultIds.contains(duplicateIndex))
                continue;
            foundIds.add(duplicateIndex);
        }
        itemLength = foundIds.size();
        items = new int[itemLength];
        for(int i=0;i<itemLength;i++){
            items[i] = foundIds.get(i);
        }
        return items;
    }

    /**
     * Returns the marker's selected subcategory ids that have rows for its business id from column
     * 12, using branch lookups for array items and id lookups otherwise. An empty array means none
     * matched.
     */
    private int[] getMarkerBusinessIds(BusinessMarker businessMarker){

        int businessId = Integer.parseInt(businessMarker.getBusinessRow()[12]);
        int[] temp = null;
        Vector<Integer> foundId = new Vector<>();
        boolean isArrItem = businessMarker.isArrItemType();
        if(isArrItem){
            temp = intersectWithSelected(nearbyBusinessIds[businessMarker.getIndex()]);
            int tempLength = temp != null ? temp.length : 0;
            for(int i=0;i<tempLength;i++){
                int[] row = sm3MDNew.core.dataQuery.getBranchIdsFor(businessId, temp[i]);
                if(row!=null){
                    foundId.add(temp[i]);
                }
            }

        }else{
            temp = intersectWithSelected(mainCategoryBusinessIds[businessMarker.getIndex()]);
            int tempLength = temp != null ? temp.length : 0;
            for(int i=0;i<tempLength;i++){
                int[] row = sm3MDNew.core.dataQuery.getIdsFor(businessId, temp[i]);
                if(row!=null){
                    foundId.add(temp[i]);
                }
            }
        }
        int resultSize = foundId.size();
        int[] ret = new int[resultSize];
        for(int i=0;i<resultSize;i++){
            ret[i] = foundId.get(i);
        }
        return ret;
    }

}
