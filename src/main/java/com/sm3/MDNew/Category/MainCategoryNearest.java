/*
 * Shows one top-level category either as a plain list of its city categories or, when the combined
 * map mode is enabled and a network and Play services are available, as a map with a sliding list
 * panel. In map mode the user checks main categories and subcategories through a control bar and a
 * pager; searchNearby collects the checked subcategory ids on a worker thread, loadMapData queries
 * businesses around searchCenter within radiusMeters, and MainHandler then redraws the map with
 * clustered MarkerItem objects. A marker tap loads that business's phone rows on another thread
 * and returns through the handler to fill the info window, and the sub dialog, favourite, call and
 * detail paths all work from that selected marker. LoadDataTask, started from initFields, fills
 * mainData, subSelected, itemsById and the list data, and the control bar, pager and list are only
 * built from its result.
 */
package com.sm3.MDNew.Category;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.evsato.AppController;
import fragment.SubCategoryFragment;
import graphics.MultiDrawable;
import theme.ThemeColors;
import listener.ResultListener;
import text.TextFormatter;
import phone.CallState;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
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
import com.sm3.MDNew.ygn.Prefs;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyParallaxListView;
import com.sm3.myCom.ui.ScrollingTextView;
import com.sm3.sm3MobileDirectory.Map.BusinessDetailShowForMap;
import com.sm3.sm3MobileDirectory.Map.NearestIntentExtraInfo;
import com.sm3.sm3MobileDirectory.Map.ShowNearestBusinessLocation;
import com.sm3.sm3MobileDirectory.search.CitySearch;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MainCategoryNearest extends FragmentActivity implements AdapterView.OnItemClickListener, OnMapReadyCallback {
    /**
     * Google API client used only for the location settings check; built once in
     * setupLocationServices and reconnected from its own suspension callback.
     */
    private GoogleApiClient locationClient;
    /**
     * Created in setupMap once the map is ready, so it stays null until onMapReady; clearMap
     * checks for that before clearing items.
     */
    private ClusterManager<MarkerItem> clusterManager;
    /**
     * Sum of flat result rows and grouped result rows from the last loadMapData; addMarkers adds
     * nothing when it is below 1.
     */
    private int itemCount;
    /**
     * Marker last tapped, set by the cluster item click listener; the phone, favourite, info
     * window and sub dialog paths all read it, so they rely on a marker having been tapped first.
     */
    private MarkerItem selectedItem;
    private CallState connectivityChecker;
    /**
     * Action bar height plus padding; used as the bottom margin that marks an active main category
     * icon and, doubled, to size the control bar rows.
     */
    private int itemMargin;
    private LocationManager locationManager;
    /**
     * Panel height while the list is pulled down: 30 percent of the usable screen height, computed
     * in setupMapLayout.
     */
    private int panelPeekHeight;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Smaller panel height, 15 percent, applied once map results arrive so more of the map is
     * visible.
     */
    private int panelHalfHeight;
    private Dialog progressDialog;
    /**
     * One flag per main category in mainData; toggleMainActive sets it true when at least one of
     * that category's subcategory flags is true and false when none is.
     */
    private boolean[] mainSelected;
    private Dialog subcategoryDialog;
    /**
     * Same shape as subItemData: subSelected[i][j] is the checkbox state of subcategory row j
     * under main category i.
     */
    private boolean[][] subSelected;
    private ListView subcategoryList;
    private boolean hasSelectedItem;
    private RelativeLayout sponsorLayout;
    /**
     * Set together with hasSelectedItem on a marker tap and cleared on a map tap; either one lets
     * the options toggle show the favourite label.
     */
    private boolean hasFavouriteItem;
    private RelativeLayout mapOverlay;
    /**
     * Set by the cluster click listener so the marker click listener, which calls
     * clusterManager.onMarkerClick first, skips its detail load for a cluster marker.
     */
    private boolean skipNextClick;
    private LinearLayout headerHolder;
    private LinearLayout mapTypesHolder;
    /**
     * Parcelable received with the intent and saved across recreation; several methods set fields
     * on it right before passing it to the next screen, so its content depends on the last action
     * taken.
     */
    private BusinessIntentExtraInfo intentInfo;
    private LinearLayout markerHolder;
    private Handler handler;
    private ImageView sponsorLogo;
    private ThemeColors themeHelper;
    private ScrollingTextView sponsorLabel1;
    private LinearLayout shortcutHolder;
    private ScrollingTextView sponsorLabel2;
    /**
     * City category rows for this screen, filled by taskLoad; ListAdapter2 in main mode and
     * onItemClick index it by list position.
     */
    private String[][] mainItems;
    private TextView maximizeLabel;
    private String[] mainCategory;
    private TextView favIconLabel;
    /**
     * Shortcut rows from taskLoad; column 8 selects the icon, column 10 holds an optional related
     * type and the last column the type id read by buildLoadResult.
     */
    private String[][] subItems;
    private TextView optionLabel;
    /**
     * Header row of the category this screen shows, taken from intentInfo; column 8 drives icons
     * and the fallback center, and the last column is the category id used in queries.
     */
    private String[] currentItem;
    private TextView favouriteLabel;
    private int[] colors;
    private TextView phoneLabel;
    private int[] screenSize;
    private TextView smallRadiusLabel;
    private int languageIndex;
    private TextView mediumRadiusLabel;
    private int listPosition;
    private TextView largeRadiusLabel;
    private int categoryIcon;
    private View infoView;
    private int logoSize;
    private View controlBar;
    private int padding;
    private ViewPager controlPager;
    private CategoryPagerAdapter controlPagerAdapter;
    /**
     * Remembered device position that the home label returns to; set from the first location fix
     * or when the map finishes loading.
     */
    private LatLng lastSearchCenter;
    /**
     * Center for the next nearby search; follows the camera target on every camera idle, so
     * panning the map moves the search area.
     */
    private LatLng searchCenter;
    /**
     * Latest fix delivered by the LocationManager listener in requestLocation.
     */
    private LatLng lastLocation;
    /**
     * Fallback camera position chosen by setCenterForCode; stays null for codes it does not list.
     */
    private LatLng defaultCenter;
    /**
     * Center of the data currently loaded, copied from searchCenter in loadMapData and sent to the
     * full map screen.
     */
    private LatLng currentCenter;
    /**
     * Scaled icon per main category, indexed like mainData; mixIcon is used instead when a
     * marker's subcategories belong to more than one selected main category.
     */
    private Bitmap[] itemIcons;
    private Bitmap mixIcon;
    /**
     * Grouped results of the last search: index 0 feeds typeMultiMain markers and index 1
     * typeMultiSub markers, and in each half [0] holds sub name rows, [1] info rows and [2]
     * latitude and longitude pairs, all parallel.
     */
    private String[][][][] mapItemData;
    private View bannerView;
    /**
     * Subcategory rows per main category from loadCategories; the last column of each row is the
     * subcategory id collected into selectedIds.
     */
    private String[][][] subItemData;
    private View searchBar;
    private String[][] mainData;
    private MyParallaxListView listView;
    /**
     * Flat result rows for typeMainList markers; listItemsInfo1 holds the matching latitude and
     * longitude pair at the same index.
     */
    private String[][] listItems1;
    private EditText searchText;
    /**
     * Flat result rows for typeSubList markers, parallel to listItemsInfo2.
     */
    private String[][] listItems2;
    private TextView searchLabel;
    private String[][] listItemsInfo1;
    private TextView searchAction;
    private String[][] listItemsInfo2;
    private TextView deleteAction;
    /**
     * Subcategory ids per row of listItems1, built by buildSubArrays; listItemIds, subItemIds and
     * multiItemIds do the same for listItems2 and the two halves of mapItemData, and MarkerItem
     * fills null slots on demand.
     */
    private int[][] mainItemIds;
    private InputMethodManager inputManager;
    private int[][] listItemIds;
    private Typeface iconFont;
    private int[][] subItemIds;
    private ListAdapter2 listAdapter;
    private int[][] multiItemIds;
    private FirebaseAnalytics analytics;
    /**
     * Sponsor pair: [0] the sponsor row and [1] the type row, or null when the category has no
     * sponsor link; updateSponsor hides the sponsor bar when null.
     */
    private String[][] selectedBusiness;
    private Dialog waitDialog;
    /**
     * Parsed fields of the phone cell last tapped, kept so callBusiness can still use them after a
     * permission prompt.
     */
    private String[] selectedPhoneItem;
    private GoogleMap mapController;
    private double radiusMeters;
    private String analyticsCategory = "CatMain";
    /**
     * Task codes for LoadDataTask; the same value comes back as Message.what in onPostExecute to
     * pick the follow-up.
     */
    private final int taskLoad = 1;
    private final int taskSync = 2;
    private final int taskShortcut = 3;
    /**
     * Request code for the full map screen; onActivityResult clears the map only for this code.
     */
    private final int requestFullMap = 4;
    /**
     * One mile, half a mile and a quarter mile in meters; setRadius copies one of them into
     * radiusMeters.
     */
    private double radiusLargeMeters = 1609.344;
    private double radiusMediumMeters = 804.672;
    private double radiusSmallMeters = 402.336;
    private int defaultMarkerIcon = R.mipmap.ic_default_icon;
    private final int indexFirst = 0;
    private final int indexSecond = 1;
    /**
     * Message codes handled by MainHandler; any other code, such as -1, only dismisses the wait
     * dialog.
     */
    private final int messageMapReady = 12;
    private final int messageShowDetail = 13;
    private final int messageHeader = 14;
    private final int messageNoData = 15;
    private final int messageInfoWindow = 16;
    private final int messageLocation = 17;
    private final int messageOpenDetail = 18;
    /**
     * Request code used when asking for the call permission from a phone cell.
     */
    private int permissionRequestCode = 19;
    private int minZoom = 15;
    private int circleFillColor = 0x7F628EBC;
    private int circleStrokeColor = 0xFF628EBC;
    /**
     * Marker kinds: typeMainList and typeSubList come from listItems1 and listItems2,
     * typeMultiMain and typeMultiSub from mapItemData[0] and mapItemData[1]; MarkerItem derives
     * isBranchType and isSubType from them.
     */
    private int typeSubList = 20;
    private int typeMainList = 21;
    private int typeMultiSub = 22;
    private int typeMultiMain = 23;
    /**
     * Subcategory id to a copy of its row with the main category position appended as the new last
     * column; when an id occurs under several main categories the first one stays.
     */
    private Hashtable<Integer, String[]> itemsById = new Hashtable<>();
    /**
     * Distinct subcategory ids checked at the last search, in main-then-sub order; rebuilt on the
     * worker thread in searchNearby and read by the filtering methods.
     */
    private Vector<Integer> selectedIds = new Vector<>();
    /**
     * Camera zoom, kept at or above minZoom by the camera idle listener.
     */
    private float zoomLevel = 15.0F;
    /**
     * Main category currently being edited; -1 until a main icon is tapped, a checkbox changes or
     * a pager page is selected.
     */
    private int selectedMainIndex = -1;
    private boolean locationReady = true;
    private boolean searchEnabled = false;
    private boolean wasPaused = false;
    /**
     * Starts true and is switched off by setupMode when the plain list layout is used; many setup
     * branches test it.
     */
    private boolean isMapLayout = true;

    /**
     * Builds the launch bundle for ShowNearestBusinessLocation from the current selection and
     * results. Two-dimensional arrays go in as one entry per main category under a prefix plus
     * index, with the count stored separately, because a Bundle holds only one-dimensional arrays.
     * currentCenter is set by loadMapData, and the maximize label that calls this only appears
     * after addMarkers, so results exist.
     */
    private void openFullMap() {
        Bundle extras = new Bundle();
        extras.putBoolean(getResources().getString(R.string.IntentExtra_Arritem), false);
        extras.putInt(getResources().getString(R.string.IntentExtra_ListItem), R.mipmap.ic_default_icon);
        extras.putInt(getResources().getString(R.string.IntentExtra_ItemType), selectedMainIndex);
        extras.putBooleanArray(getResources().getString(R.string.IntentExtraNearest_selectedMain), mainSelected);
        int len = mainData.length;
        String pref = getResources().getString(R.string.IntentExtraNearest_mapMain);
        extras.putInt(getResources().getString(R.string.IntentExtraNearest_mapMainCount), len);
        // With three main categories, for example, the keys are the prefix followed by 0, 1 and 2,
        // and the receiver reads the count key to know how many to expect.
        for (int i = indexFirst; i < len; i++) {
            extras.putStringArray(pref + i, mainData[i]);
        }
        String subPref = getResources().getString(R.string.IntentExtraNearest_selectedSubMain);
        for (int i = indexFirst; i < len; i++) {
            extras.putBooleanArray(subPref + i, subSelected[i]);
        }
        extras.putDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude), currentCenter.latitude);
        extras.putDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude), currentCenter.longitude);
        Intent intent = new Intent(MainCategoryNearest.this, ShowNearestBusinessLocation.class);
        intent.putExtras(extras);
        NearestIntentExtraInfo niei = new NearestIntentExtraInfo();
        niei.setNameList(listItems1);
        niei.setAltNameList(listItemsInfo1);
        niei.setIdList(mainItemIds);
        niei.setCodeList(listItems2);
        niei.setLabelList(listItemsInfo2);
        niei.setIndexList(listItemIds);
        // The result list is only set when a sponsor pair exists; it carries both sponsor rows
        // followed by the current category header.
        if (selectedBusiness != null) {
            niei.setResultList(new String[][]{selectedBusiness[indexFirst], selectedBusiness[indexSecond], currentItem});
        }
        niei.setSectionGroups(mapItemData);
        niei.setCountList(subItemIds);
        niei.setRangeList(multiItemIds);
        intent.putExtra(getResources().getString(R.string.IntentExtraNearestDataInfo), niei);
        // Started for a result so that onActivityResult can clear this map when the full map
        // closes.
        startActivityForResult(intent, requestFullMap);
    }

    /**
     * Handles an info window tap. Only markers from the main-list halves (typeMainList,
     * typeMultiMain) react; sub-type markers do nothing. When more than one selected subcategory
     * applies to the business the choice dialog opens; otherwise the data loaded by loadGroups is
     * sent to BusinessDetailShowForMap.
     */
    private void openBusinessDetail(MarkerItem item) {
        int type = item.getType();
        if (type == typeMainList || type == typeMultiMain) {
            int[] ids = getSubIds(item);
            // getSubIds always returns an array, possibly empty; two or more ids mean the user
            // must pick one.
            if (ids != null && ids.length > indexSecond) {
                showSubDialog(ids);
            } else {
                Intent intent = new Intent(MainCategoryNearest.this, BusinessDetailShowForMap.class);
                intent.putExtra(getResources().getString(R.string.IntentExtra_DetailShow), item.getDetail());
                intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), item.getSubNamesRaw());
                intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), item.getIdArray());
                intent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude), item.getSubNames());
                intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), item.getExtraIds());
                intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), item.isBranchType());
                // getChildren returns null when no per-group rows were loaded, giving a count of
                // zero; each group row goes under the item prefix plus its index.
                String[][] data = item.getChildren();
                int cnt = (data != null) ? data.length : indexFirst;
                intent.putExtra(getResources().getString(R.string.IntentExtra_ArrCount), cnt);
                for (int i = indexFirst; i < cnt; i++) {
                    intent.putExtra(getResources().getString(R.string.IntentExtra_ItemPrefix) + i, data[i]);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Hides the keyboard first so it closes even when the query is rejected; blank or
     * whitespace-only input returns without opening CitySearch.
     */
    private void performSearch() {
        inputManager.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), indexFirst);
        String inputText = sm3MDNew.core.getInputText(searchText, false, getResources().getInteger(R.integer.kbLngUnicode));
        if (inputText.trim().length() < indexSecond) return;
        Intent intent = new Intent(MainCategoryNearest.this, CitySearch.class);
        intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), intentInfo);
        intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), inputText);
        intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), categoryIcon);
        startActivity(intent);
    }

    /**
     * Runs on the LoadDataTask worker for a shortcut tap and decides which screen opens;
     * Message.what carries 0 for SubCategory, 1 for CategorySplashScreen and 2 for Business.
     * Column 10 of the shortcut row is an optional related type (blank gives -1) and the last
     * column is the shortcut's own type; both are counted with countShortcutItems.
     */
    private Message buildLoadResult(int itemPos) {
        int repSubType = (subItems[itemPos][10].trim().length() > indexFirst) ? Integer.parseInt(subItems[itemPos][10]) : -1;
        String[] subItem = subItems[itemPos];
        int type = Integer.parseInt(subItem[subItem.length - indexSecond]);
        String[] mainItem = sm3MDNew.core.dataQuery.getShortcutCategory(repSubType);
        String[] details = currentItem;
        int actionType = Integer.parseInt(details[details.length - 1]);
        int repType = -1;
        if (repSubType != -1) {
            repType = sm3MDNew.core.dataQuery.countShortcutItems(repSubType);
        }
        int subType = sm3MDNew.core.dataQuery.countShortcutItems(type);
        String[][] branchData = null;
        String[] details_0 = null;
        // Only when the shortcut's own type has exactly one item is that item's row loaded;
        // details_0 stays null otherwise.
        if (subType == 1) {
            branchData = sm3MDNew.core.dataQuery.getShortcutItems(type);
        }
        if (branchData != null) details_0 = branchData[indexFirst];
        boolean branchOnly = false;
        // branchOnly holds when the related type and the own type both have one item and those
        // items share the same column 8 value.
        if ((repType == subType) && (repType == 1) && (subType == 1)) {
            String[][] data = sm3MDNew.core.dataQuery.getShortcutItems(repSubType);
            branchOnly = branchData != null && data != null
                    && branchData[indexFirst][8].equals(data[indexFirst][8]);
        }
        Message msg = new Message();
        // A single item with no related type, or the same single item on both sides, opens that
        // business directly; details_0 is set here because both conditions require subType to be 1
        // with branchData loaded.
        if ((repType < indexFirst && subType == 1) || branchOnly) {
            String[][][] nearbyItems = sm3MDNew.core.dataQuery.getSponsorGroups(Integer.parseInt(details_0[details_0.length - 1]));
            intentInfo.setNearbyItems(nearbyItems);
            intentInfo.setHeaders(mainItem);
            intentInfo.setNotes(details_0);
            if (getResources().getBoolean(R.bool.isContainSpeedDial)) {
                String[][][] data = sm3MDNew.core.dataQuery.getSponsorDials(Integer.parseInt(details_0[details_0.length - 1]));
                intentInfo.setFeaturedItems(data);
            }
            String[][] firstGroup = nearbyItems[indexFirst];
            // The first row of the first nearby group decides: column 8 below 1, or no group at
            // all, gives 2 (Business), otherwise 1 (CategorySplashScreen); a value of 3, for
            // example, gives 1.
            msg.what = ((firstGroup != null ? Integer.parseInt(firstGroup[indexFirst][8]) : indexFirst) < indexSecond) ? 2 : indexSecond;
        } else {
            // Everything else opens SubCategory: arg1 is the own type and obj packs a one-cell
            // flag row ("1" when both counts match) plus the related category row.
            msg.what = indexFirst;
            msg.arg1 = type;
            msg.obj = new String[][]{{"" + ((repType == subType) ? indexSecond : indexFirst)}, mainItem};
        }
        return msg;
    }

    /**
     * Callback from a SubCategoryFragment checkbox. The button carries its subcategory position as
     * its plain tag and the main category position under id_list_position; that main position also
     * indexes the main icon in markerHolder, since buildShortcuts adds one child per main category
     * in order.
     */
    private void onSubItemChecked(CompoundButton btn, boolean isChecked) {
        int subPos = (Integer) btn.getTag();
        int mainPos = (Integer) btn.getTag(R.id.id_list_position);
        selectedMainIndex = mainPos;
        checkItems(mainPos, false, isChecked, new int[]{subPos});
        toggleMainActive(markerHolder.getChildAt(mainPos));
    }

    /**
     * Turns the current results into cluster items, one per row that has both data and
     * coordinates. Each item keeps its kind and its index in the source array, so later lookups
     * into the parallel id arrays use that index even when earlier rows were skipped. Items are
     * only added here; drawing happens when showMarkersAt calls cluster().
     */
    private void addMarkers() {
        if (itemCount < indexSecond) return;
        // The maximize label opens the full map, so it becomes visible only once there are results
        // to show.
        if (maximizeLabel.getVisibility() != View.VISIBLE)
            maximizeLabel.setVisibility(View.VISIBLE);
        int len = (listItems1 != null) ? listItems1.length : indexFirst;
        for (int i = indexFirst; i < len; i++) {
            String[] latlng = listItemsInfo1[i];
            String[] itmInfo = listItems1[i];
            if (latlng != null && itmInfo != null) {
                MarkerItem mi = new MarkerItem(itmInfo, latlng);
                mi.setType(typeMainList);
                mi.setPos(i);
                clusterManager.addItem(mi);
            }
        }
        len = (listItems2 != null) ? listItems2.length : indexFirst;
        for (int i = indexFirst; i < len; i++) {
            String[] latlng = listItemsInfo2[i];
            String[] itmInfo = listItems2[i];
            if (latlng != null && itmInfo != null) {
                MarkerItem mi = new MarkerItem(itmInfo, latlng);
                mi.setType(typeSubList);
                mi.setPos(i);
                clusterManager.addItem(mi);
            }
        }
        if (mapItemData == null) return;
        // A null half of mapItemData counts as zero rows; the info rows [1] give the count and [2]
        // and [0] are read at the same index.
        len = (mapItemData[indexFirst] != null) ? mapItemData[indexFirst][indexSecond].length : indexFirst;
        for (int i = indexFirst; i < len; i++) {
            String[] latlng = mapItemData[indexFirst][2][i], itmInfo = mapItemData[indexFirst][indexSecond][i], subNames = mapItemData[indexFirst][indexFirst][i];
            if (latlng != null && itmInfo != null && subNames != null) {
                MarkerItem mi = new MarkerItem(itmInfo, subNames, latlng);
                mi.setType(typeMultiMain);
                mi.setPos(i);
                clusterManager.addItem(mi);
            }
        }
        len = (mapItemData[indexSecond] != null) ? mapItemData[indexSecond][indexSecond].length : indexFirst;
        for (int i = indexFirst; i < len; i++) {
            String[] latlng = mapItemData[indexSecond][2][i], itmInfo = mapItemData[indexSecond][indexSecond][i], subNames = mapItemData[indexSecond][indexFirst][i];
            if (latlng != null && itmInfo != null && subNames != null) {
                MarkerItem mi = new MarkerItem(itmInfo, subNames, latlng);
                mi.setType(typeMultiSub);
                mi.setPos(i);
                clusterManager.addItem(mi);
            }
        }
    }

    /**
     * infoView is inflated once and reused, so each call clears and refills the same view for the
     * current marker.
     */
    private void showInfoPanel() {
        if (infoView == null) {
            infoView = makeInfoView();
        }
        fillInfoView(infoView, selectedItem);
    }

    /**
     * The snippet of the tapped marker and the stored phone fields go to the shared call dialog;
     * showDialog comes from the permission check in the phone cell listener.
     */
    private void callBusiness(boolean showDialog) {
        sm3MDNew.core.viewBuilder.showDirectCallDialog(MainCategoryNearest.this, selectedItem.buildSnippet(),
                selectedPhoneItem, languageIndex, null, "", null, showDialog);
    }

    /**
     * Saves the tapped business as a favourite under subcategory id lineNO. Column 12 of the
     * detail row identifies the type, the main category info comes from getCategoryInfo, and the
     * location count is "0" for sub-type markers or the number of items found for this business
     * and subcategory otherwise. The toast text is picked by languageIndex from the success or
     * failure array.
     */
    private void addFavourite(int lineNO) {
        String[] detail = selectedItem.getDetail();
        boolean isType2 = selectedItem.isBranchType();
        int repId = sm3MDNew.core.dataQuery.getMainTypeIndex(Integer.parseInt(detail[12]));
        String[] itmInfo = sm3MDNew.core.dataQuery.getCategoryInfo(repId);
        String[] lineInfo = itemsById.get(lineNO);
        String subName = sm3MDNew.core.dataQuery.getDisplayName(selectedItem.getSubNamesRaw(), detail, 2, indexFirst);
        String locCount;
        if (selectedItem.isSubType()) {
            locCount = "0";
        } else {
            // Branch markers look ids up with getBranchIdsFor and plain markers with getIdsFor; a
            // null result counts as "0".
            int[] lineNOs = (isType2) ?
                sm3MDNew.core.dataQuery.getBranchIdsFor(Integer.parseInt(detail[12]), lineNO) :
                sm3MDNew.core.dataQuery.getIdsFor(Integer.parseInt(detail[12]), lineNO);
            locCount = (lineNOs == null) ? "0" :
                "" + sm3MDNew.core.dataQuery.countItems(lineNOs);
        }
        // When no category info is found, its column 8 and last column are both passed as "0".
        boolean success = sm3MDNew.core.saveFavourite(MainCategoryNearest.this, detail[8], detail[12], subName, lineInfo[8], "" + lineNO, isType2, itmInfo != null ? itmInfo[8] : "0", itmInfo != null ? itmInfo[itmInfo.length - indexSecond] : "0", locCount, sm3MDNew.core.getFavouriteKey(selectedItem.getSubNamesRaw(), detail));
        String msg = (success) ? getResources().getStringArray(R.array.insert_favourite_success_text)[languageIndex] :
            getResources().getStringArray(R.array.insert_favourite_fail_text)[languageIndex];
        sm3MDNew.core.viewBuilder.showToast(MainCategoryNearest.this, msg, indexFirst, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1);
    }

    /**
     * Keeps the main flag and the icon view for selectedMainIndex in step with its subcategory
     * flags; changes happen only when the state flips, so repeated calls leave things as they are.
     * For example subs {false, true} with the main flag false set the flag true, mark both tags
     * active and give the icon the itemMargin bottom margin; all subs false reverse this.
     */
    private void toggleMainActive(View view) {
        boolean[] subs = subSelected[selectedMainIndex];
        int len = subs.length;
        boolean noneChecked = true;
        for (int i = indexFirst; i < len; i++) {
            if (subs[i]) {
                noneChecked = false;
            }
        }
        if (noneChecked) {
            if (mainSelected[selectedMainIndex]) {
                view.setTag(R.id.id_isMainActive, Boolean.FALSE);
                view.setTag(R.id.id_isItemActive, Boolean.FALSE);
                mainSelected[selectedMainIndex] = false;
                clearActiveMargin(view);
            }
        } else if (!mainSelected[selectedMainIndex]) {
            mainSelected[selectedMainIndex] = true;
            view.setTag(R.id.id_isMainActive, Boolean.TRUE);
            view.setTag(R.id.id_isItemActive, Boolean.TRUE);
            setActiveMargin(selectedMainIndex, view);
        }
    }

    /**
     * Starts a search around searchCenter with the checked subcategories. The guard reads the main
     * icons' active tags rather than subSelected, and without a network it returns before any
     * work. The search runs on a plain thread and reports only through handler messages, whose
     * handling dismisses the wait dialog shown here.
     */
    private void searchNearby(boolean decide) {
        if (noneSelected()) {
            sm3MDNew.core.viewBuilder.showToast(MainCategoryNearest.this, "Please select some category!", indexFirst, false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);
            return;
        }
        if (!sm3MDNew.core.isNetworkAvailable(MainCategoryNearest.this))
            return;
        if (decide) showWaitDialog();
        Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // No camera target and no location yet: messageHeader only refreshes the
                    // sponsor bar and closes the wait dialog.
                    if (searchCenter == null) {
                        handler.sendEmptyMessage(messageHeader);
                        return;
                    }
                    // A new vector is built each time; the last column of every checked row is its
                    // subcategory id, and an id shared by two main categories is kept once.
                    selectedIds = new Vector<Integer>();
                    for (int i = indexFirst, ii = subSelected.length; i < ii; i++) {
                        for (int j = indexFirst, jj = subSelected[i].length; j < jj; j++) {
                            if (subSelected[i][j]) {
                                int o = Integer.parseInt(subItemData[i][j][subItemData[i][j].length - indexSecond]);
                                if (!selectedIds.contains(o)) selectedIds.add(o);
                            }
                        }
                    }
                    int[] ids = getSelectedIds();
                    // getSelectedIds returns null only when no id was collected, which is reported
                    // as no data.
                    if (ids == null) {
                        handler.sendEmptyMessage(messageNoData);
                        return;
                    }
                    loadMapData(ids);
                }
            });
        th.start();
    }

    /**
     * Fills infoView for a marker whose groups are loaded. A merged column built from detailData
     * comes first, then one column per remaining group with spacers between them. The snippet
     * heading appears once: in the merged column if there is one, else in the first group.
     */
    private void fillInfoView(View v, MarkerItem item) {
        LinearLayout llA = (LinearLayout) v.findViewById(R.id.BusinessDetailItemLlRaw);
        llA.removeAllViews();
        llA.setOrientation(LinearLayout.VERTICAL);
        llA.setBackgroundColor(0);
        llA.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ScrollView sv = new ScrollView(MainCategoryNearest.this);
        sv.setVerticalFadingEdgeEnabled(false);
        sv.setVerticalScrollBarEnabled(false);
        sv.setLayoutParams(params);
        LinearLayout ll = new LinearLayout(MainCategoryNearest.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.removeAllViews();
        ll.setLayoutParams(params);
        sv.addView(ll);
        llA.addView(sv);
        Vector<Integer> ids = item.getIds();
        Vector<String[]> lines = item.getSubs();
        Object[] extra = item.getExtra();
        if (extra != null) {
            fillCategoryColumn(ll, (int[]) extra[0], (String[]) extra[1]);
        }
        if (ids != null && ids.size() > 0) {
            int cnt = ids.size();
            for (int i = indexFirst; i < cnt; i++) {
                fillSubRow(ll, ids.get(i), lines.get(i), extra == null && i == indexFirst);
                if (i < cnt - indexSecond) ll.addView(sm3MDNew.core.createSpacer
                    (MainCategoryNearest.this, -1, padding, -1));
            }
        }
    }

    /**
     * Runs on the search worker thread. Two queries run around searchCenter within radiusMeters:
     * data gives flat rows ([0] main, [1] sub, each with rows at [0] and coordinates at [1]) and
     * groups gives the grouped halves stored in mapItemData. Halves that come back null clear the
     * matching fields so addMarkers never shows rows from an older search, and the UI changes only
     * through messageMapReady or messageNoData.
     */
    private int loadMapData(int[] ids) {
        currentCenter = searchCenter;
        String[][][][] data = sm3MDNew.core.dataQuery.getNearbyGroups(ids, radiusMeters,
            searchCenter.latitude, searchCenter.longitude);
        String[][][][] groups = sm3MDNew.core.dataQuery.getNearbyGroupsFor(ids, radiusMeters, searchCenter.latitude,
            searchCenter.longitude, languageIndex);
        mapItemData = groups;
        if (data == null && groups == null) {
            handler.sendEmptyMessage(messageNoData);
            return indexFirst;
        }
        if (data != null) {
            if (data[indexFirst] != null) {
                listItems1 = data[indexFirst][indexFirst];
                listItemsInfo1 = data[indexFirst][indexSecond];
            } else {
                listItemsInfo1 = null;
                listItems1 = null;
            }
            if (data[indexSecond] != null) {
                listItems2 = data[indexSecond][indexFirst];
                listItemsInfo2 = data[indexSecond][indexSecond];
            } else {
                listItemsInfo2 = null;
                listItems2 = null;
            }
        } else {
            listItemsInfo1 = null;
            listItems1 = null;
            listItemsInfo2 = null;
            listItems2 = null;
        }
        // itemCount totals both kinds; for example 3 main rows, 2 sub rows, 4 groups in groups[0]
        // and a null groups[1] give 3 + 2 + 4 = 9.
        int count1 = (listItems1 != null) ? listItems1.length : indexFirst;
        int count = count1 + ((listItems2 != null) ? listItems2.length : indexFirst);
        int groupCount = indexFirst;
        if (groups != null) {
            int mainGroupCount = (groups[indexFirst] != null) ? groups[indexFirst][indexFirst].length : indexFirst;
            if (groups[indexSecond] != null) {
                groupCount = groups[indexSecond][indexFirst].length;
            }
            groupCount += mainGroupCount;
        }
        itemCount = count + groupCount;
        // The id arrays are rebuilt here, on the worker, before the handler is told to draw, so
        // marker icons can look them up.
        buildSubArrays();
        handler.sendEmptyMessage(messageMapReady);
        return indexSecond;
    }

    /**
     * GoogleMap.clear removes every marker and the radius circle; the cluster items are cleared as
     * well so the next cluster() does not redraw old ones. Both are checked for null because this
     * can run before the map is ready.
     */
    private void clearMap() {
        if (mapController != null)
            mapController.clear();
        if (clusterManager != null)
            clusterManager.clearItems();
        maximizeLabel.setVisibility(View.GONE);
    }

    /**
     * A bottom margin on an icon is how an active main category is shown in the control bar;
     * clearActiveMargin sets it back to 0.
     */
    private void setActiveMargin(int position, View view) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = itemMargin;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Boxes the ids into a list so contains can be used for membership checks.
     */
    private List<Integer> toIntList(int[] ids) {
        int len = ids.length;
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < len; i++) {
            result.add(ids[i]);
        }
        return result;
    }

    /**
     * Logs an analytics view_item event named from columns 0 and 8 of the opened row, with the
     * same columns of currentItem as variant; skipped when analytics or the row is null.
     */
    private void trackItemView(String[] detail) {
        if (analytics != null && detail != null) {
            String name = detail[0] + "_" + detail[8];
            Bundle bundle = new Bundle();
            bundle.putString("item_category", analyticsCategory);
            bundle.putString("item_name", name);
            bundle.putString("item_variant", currentItem[0] + "_" + currentItem[8]);
            analytics.logEvent("view_item", bundle);
        }
    }

    private void clearActiveMargin(View view) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = 0;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilds the control bar with one round icon per main category; in list layout nothing is
     * added. The icon is 70 percent of the cell, so 100 px cells give 70 px icons. The view id is
     * the main category index, which onMainIconClick reads back, and both active tags are always
     * set because noneSelected and onMainIconClick cast them without null checks.
     */
    private void buildShortcuts() {
        int sizeInDP = (int) (sm3MDNew.core.isTablet(this) ?
                              getResources().getDimension(R.dimen.DIR_MainShortcutIconSizeTablet)
                : getResources().getDimension(R.dimen.DIR_MainShortcutIconSizePh));
        int len = mainData.length;
        int iconDim = sizeInDP * 70 / 100;
        if (isMapLayout) {
            markerHolder.removeAllViews();
            // The bar height is the cell plus twice itemMargin so an active icon's bottom margin
            // fits inside it.
            markerHolder.getLayoutParams().height = itemMargin * 2 + sizeInDP;
            controlBar.findViewById(R.id.MapMainCtrlBarRlMain).getLayoutParams().height = itemMargin * 2 + sizeInDP;
            controlBar.findViewById(R.id.MapMainCtrlBarRlHzScrollFadeBg).getLayoutParams().height = sizeInDP - itemMargin;
        }
        for (int i = indexFirst; i < len; i++) {
            int nameID = Integer.parseInt(mainData[i][8]);
            if (isMapLayout) {
                View v = makeIconView(nameID, iconDim, R.drawable.circle_md_dark_yellow, i);
                v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View p1) {
                            onMainIconClick(p1);
                        }
                    });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeInDP, sizeInDP);
                params.gravity = Gravity.CENTER_VERTICAL;
                if (i == indexFirst) {
                    params.leftMargin = padding;
                }
                params.rightMargin = padding;
                v.setLayoutParams(params);
                if (mainSelected[i]) {
                    v.setTag(R.id.id_isMainActive, Boolean.TRUE);
                    v.setTag(R.id.id_isItemActive, Boolean.TRUE);
                    setActiveMargin(i, v);
                } else {
                    v.setTag(R.id.id_isMainActive, Boolean.FALSE);
                    v.setTag(R.id.id_isItemActive, Boolean.FALSE);
                    clearActiveMargin(v);
                }
                markerHolder.addView(v);
            }
        }
    }

    /**
     * Prompts the user to turn on location when device settings do not meet the request; does
     * nothing without a network and runs at most once because the client is kept. The request asks
     * for high accuracy priority (100), a 30 second interval and a 5 second fastest interval, and
     * setAlwaysShow asks for the dialog to be shown.
     */
    private void setupLocationServices() {
        if (!sm3MDNew.core.isNetworkAvailable(this)) return;
        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int p1) {
                        locationClient.connect();
                    }

                    @Override
                    public void onConnected(Bundle p1) {
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult p1) {
                    }
                })
                .build();
            locationClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(100);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(5000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(locationClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult p1) {
                        com.google.android.gms.common.api.Status state = p1.getStatus();
                        // status code 6: the user can resolve the settings problem
                        if (state.getStatusCode() == 6) {
                            try {
                                state.startResolutionForResult(MainCategoryNearest.this, 1);
                            } catch (IntentSender.SendIntentException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
        }
    }

    /**
     * Shows the sponsor bar when a sponsor pair exists, with both names from the sponsor row and
     * the logo from icon type 2 for its column 8; a resource id of 0 hides the logo. Without a
     * sponsor the whole bar is hidden.
     */
    private void updateSponsor() {
        if (selectedBusiness != null) {
            sponsorLabel1.setText(TextFormatter.format(selectedBusiness[indexFirst][indexFirst]));
            sponsorLabel2.setText(TextFormatter.format(selectedBusiness[indexFirst][indexSecond]));
            int resId = sm3MDNew.core.getIconResource(2, Integer.parseInt(selectedBusiness[indexFirst][8]));
            if (resId != indexFirst) {
                sponsorLogo.setVisibility(View.VISIBLE);
                sponsorLogo.setImageResource(resId);
                sponsorLogo.setAdjustViewBounds(true);
                int idm = Prefs.getIconSize(this);
                sponsorLogo.getLayoutParams().width = idm;
                sponsorLogo.getLayoutParams().height = idm;
            } else sponsorLogo.setVisibility(View.GONE);
            if (sponsorLayout.getVisibility() != View.VISIBLE)
                sponsorLayout.setVisibility(View.VISIBLE);
        } else sponsorLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps the ids that are also in selectedIds, in the order of selectedIds rather than the
     * input. Null input gives null, but no overlap gives an empty array. For example ids {5, 9, 2}
     * with selectedIds [2, 7, 5] give {2, 5}.
     */
    private int[] filterSelected(int[] ids) {
        if (ids == null) return null;
        List<Integer> lst = toIntList(ids);
        Vector<Integer> v_1 = new Vector<Integer>();
        for (Integer selected : selectedIds) {
            int id = selected;
            if (!lst.contains(id)) continue;
            v_1.add(id);
        }
        int cnt = v_1.size();
        int[] result = new int[cnt];
        for (int i = indexFirst; i < cnt; i++) {
            result[i] = v_1.get(i);
        }
        return result;
    }

    /**
     * currentItem is always taken from the headers of intentInfo, so this runs after intentInfo is
     * read from the intent or from saved state.
     */
    private void restoreIntentInfo() {
        if (intentInfo != null) {
            currentItem = intentInfo.getHeaders();
        }
    }

    /**
     * Returns the selected subcategory ids under which this business has entries, checked by a
     * branch or plain lookup on column 12. Branch markers use subItemIds and plain ones
     * mainItemIds, both at the marker's position. The result is never null but may be empty.
     */
    private int[] getSubIds(MarkerItem item) {
        int mainType = Integer.parseInt(item.getDetail()[12]);
        Vector<Integer> v_1 = new Vector<Integer>();
        if (item.isBranchType()) {
            int[] ids = filterSelected(subItemIds[item.getPos()]);
            int idLen = (ids != null) ? ids.length : indexFirst;
            for (int i = indexFirst; i < idLen; i++) {
                if (sm3MDNew.core.dataQuery.getBranchIdsFor(mainType, ids[i]) != null) {
                    v_1.add(ids[i]);
                }
            }
        } else {
            int[] ids = filterSelected(mainItemIds[item.getPos()]);
            int idLen = (ids != null) ? ids.length : indexFirst;
            for (int i = indexFirst; i < idLen; i++) {
                if (sm3MDNew.core.dataQuery.getIdsFor(mainType, ids[i]) != null) {
                    v_1.add(ids[i]);
                }
            }
        }
        int count = v_1.size();
        int[] lineNOs = new int[count];
        for (int i = indexFirst; i < count; i++) {
            lineNOs[i] = v_1.get(i);
        }
        return lineNOs;
    }

    /**
     * Picks a fixed fallback map center for a few known codes; any other code leaves defaultCenter
     * unchanged, and setupMap then skips the initial camera move if there is no location either.
     */
    private void setCenterForCode(int code) {
        switch (code) {
            case 1:
                defaultCenter = new LatLng(16.799999, 96.150002);
                break;
            case 3:
                defaultCenter = new LatLng(20.749903, 97.050709);
                break;
            case 25:
                defaultCenter = new LatLng(21.994493, 96.469379);
                break;
            case 40:
                defaultCenter = new LatLng(16.480595, 97.628407);
                break;
            case 6:
                defaultCenter = new LatLng(19.751132, 96.122103);
                break;
            case 7:
                defaultCenter = new LatLng(21.992882, 96.09609);
                break;
            case 8:
                defaultCenter = new LatLng(21.168805, 94.863048);
                break;
        }
    }

    /**
     * Title row for the sub dialog, centred and drawn in the second list colour.
     */
    private View makeRow(String title) {
        View v = getLayoutInflater().inflate(R.layout.row1, null);
        TextView tv = (TextView) v.findViewById(R.id.r1_Lbl);
        tv.setText(TextFormatter.format(title));
        tv.setTextColor(colors[indexSecond]);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(iconFont);
        return v;
    }

    /**
     * In list layout the banner becomes the list header with the parallax effect; the adapter is
     * removed before the header is re-added and set again afterwards, since older ListView
     * versions accept headers only before an adapter is set. Without shortcut rows the banner's
     * icon strip is hidden and no shortcut row is built.
     */
    private void setupList() {
        ListAdapter2 adapter = new ListAdapter2();
        listAdapter = adapter;
        if (bannerView != null) {
            if (!isMapLayout) {
                listView.removeHeaderView(bannerView);
                listView.setAdapter(null);
                listView.addHeaderView(bannerView);
                listView.setAdapter(listAdapter);
                listView.setParallaxView(bannerView.findViewById(R.id.SubcategoryBannerViewRlMain));
            } else {
                listView.setAdapter(adapter);
            }
        } else {
            listView.setAdapter(adapter);
        }
        if (subItems == null) {
            if (bannerView != null)
                bannerView.findViewById(R.id.SubcategoryBannerViewHzScV).setVisibility(View.GONE);
            return;
        }
        buildShortcutRow();
    }

    /**
     * The stock top block of the detail layout is hidden; fillInfoView puts its own content into
     * the row container.
     */
    private View makeInfoView() {
        View v = getLayoutInflater().inflate(R.layout.business_detail_item, null, false);
        v.findViewById(R.id.BusinessDetailItemLlMain).setVisibility(View.GONE);
        v.setPadding(indexFirst, indexFirst, indexFirst, padding);
        return v;
    }

    /**
     * Runs on the main thread after the map is ready. Clearing first removes the old circle and
     * items, then the new items are added, the camera is centred, the radius circle drawn, and
     * cluster() renders the markers.
     */
    private void showMarkersAt(LatLng centerPoint) {
        clearMap();
        addMarkers();
        mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, zoomLevel));
        mapController.addCircle(new CircleOptions().center(centerPoint).fillColor(circleFillColor).radius(radiusMeters).strokeColor(circleStrokeColor).strokeWidth(1.0F));
        clusterManager.cluster();
        updateSponsor();
    }

    /**
     * If the network provider is off, a broadcast with the location settings action is sent and no
     * updates are requested. Otherwise a listener takes network fixes and unregisters itself once
     * a non-null fix arrives, so it serves a single fix. That fix also becomes lastSearchCenter
     * while locationReady is true and none is set yet.
     */
    private void requestLocation() {
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            intent.putExtra("enabled", true);
            sendBroadcast(intent);
            return;
        }
        if (!connectivityChecker.canCall()) return;
        if (hasLocationPermission()) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, new LocationListener() {

                        @Override
                        public void onLocationChanged(Location p1) {
                            Location loc;
                            // A null fix falls back to the last known network location but leaves
                            // the listener registered.
                            if (p1 == null)
                                loc = (hasLocationPermission()) ?
                                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
                            else loc = p1;
                            if (p1 != null) {
                                locationManager.removeUpdates(this);
                            }
                            if (loc == null) return;
                            lastLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
                            if (lastSearchCenter == null && locationReady) {
                                lastSearchCenter = lastLocation;
                            }
                        }

                        @Override
                        public void onProviderDisabled(String p1) {
                        }

                        @Override
                        public void onProviderEnabled(String p1) {
                        }

                        @Override
                        public void onStatusChanged(String p1, int p2, Bundle p3) {
                        }
                    });
            } catch (Exception ex) {
                // Any failure, including a missing permission, is only logged.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs after taskLoad, since the pager's page count and pages come from mainData and
     * subItemData. The overlay holding the control bar swallows touches while visible so the map
     * beneath does not react, and page changes keep selectedMainIndex on the visible main
     * category. It starts hidden until the search label opens it.
     */
    private void setupMapOverlay() {
        updateSponsor();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.rightMargin = params.leftMargin = padding;
        mapOverlay.removeAllViews();
        mapOverlay.addView(controlBar, params);
        mapOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.TransparentColor_30PercentBlack));
        mapOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View p1, MotionEvent p2) {
                    return mapOverlay.getVisibility() == View.VISIBLE;
                }
            });
        controlPager = (ViewPager) controlBar.findViewById(R.id.MapMainCtrlBarVPager);
        CategoryPagerAdapter adapter = controlPagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        controlPager.setAdapter(adapter);
        controlPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int p1, float p2, int p3) {
                }

                @Override
                public void onPageScrollStateChanged(int p1) {
                }

                @Override
                public void onPageSelected(int p1) {
                    selectedMainIndex = p1;
                }
            });
        mapOverlay.setVisibility(View.GONE);
    }

    /**
     * Wraps the type 5 icon for nameID in a round background; the id passed is what click handlers
     * read back through getId.
     */
    private RelativeLayout makeIconView(int nameID, int dim, int bgID, int id) {
        RelativeLayout rl = new RelativeLayout(this);
        rl.addView(sm3MDNew.core.viewBuilder.createSizedImage(this, sm3MDNew.core.getIconResource(5, nameID), new int[]{dim, dim}, "android.widget.RelativeLayout"));
        rl.setBackgroundResource(bgID);
        rl.setId(id);
        return rl;
    }

    /**
     * Applies the radius chosen by a label id, lights that label, stores the choice, closes the
     * options menu and leaves favourite mode. An id that matches no label changes neither radius
     * nor labels but is still saved. isDefault is true only for the startup call from bindRadius,
     * which must not start a search before data and location exist.
     */
    private void setRadius(int id, boolean isDefault) {
        if (id == R.id.ShowNearestLocationMapViewLblLargeRadius) {
            radiusMeters = radiusLargeMeters;
            smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
            mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
            largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
        } else if (id == R.id.ShowNearestLocationMapViewLblMediumRadius) {
            radiusMeters = radiusMediumMeters;
            smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
            mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
            largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
        } else if (id == R.id.ShowNearestLocationMapViewLblSmallRadius) {
            radiusMeters = radiusSmallMeters;
            smallRadiusLabel.setBackgroundResource(R.drawable.circle_md_light_yellow);
            mediumRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
            largeRadiusLabel.setBackgroundResource(R.drawable.circle_md_dark_yellow);
        }
        sm3MDNew.core.saveRadius(MainCategoryNearest.this, id);
        mapTypesHolder.setVisibility(View.GONE);
        favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
        favouriteLabel.setVisibility(View.GONE);
        optionLabel.setTag(Integer.valueOf(indexFirst));
        if (!isDefault) {
            searchNearby(true);
        }
    }

    /**
     * First cell of the map-layout shortcut strip: a search icon that opens the search bar placed
     * beside it. The bar is as wide as the screen minus one icon cell and starts hidden.
     */
    private View makeMultiIcon(int nameID, int iconDim, int dim) {
        RelativeLayout rl = new RelativeLayout(MainCategoryNearest.this);
        rl.removeAllViews();
        rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        View iv = makeIconView(nameID, iconDim, R.drawable.circle_md_light_yellow, R.id.CustomMultiIconImgV);
        iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    showSearch();
                }
            });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dim, dim);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl.addView(iv, params);
        int width = screenSize[indexFirst] - dim;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        searchBar.setLayoutParams(rlp);
        rl.addView(searchBar);
        searchBar.setVisibility(View.GONE);
        return rl;
    }

    /**
     * With isMain every subcategory of main category pos is set to isChecked; otherwise only the
     * listed positions are, and null positions change nothing. For example pos 2, isMain false and
     * {4} set only subSelected[2][4].
     */
    private void checkItems(int pos, boolean isMain, boolean isChecked, int[] subPositions) {
        if (isMain) {
            Arrays.fill(subSelected[pos], isChecked);
        } else {
            if (subPositions == null) return;
            int cnt = subPositions.length;
            for (int i = indexFirst; i < cnt; i++) {
                subSelected[pos][subPositions[i]] = isChecked;
            }
        }
    }

    /**
     * Copies selectedIds into an array, or returns null when it is empty so callers can report no
     * data.
     */
    private int[] getSelectedIds() {
        if (selectedIds.size() < indexSecond) return null;
        int[] ids = new int[selectedIds.size()];
        for (int i = indexFirst, ii = ids.length; i < ii; i++) {
            ids[i] = selectedIds.get(i);
        }
        return ids;
    }

    /**
     * Rebuilds the shortcut strip: one icon per shortcut row, tagged with its position, which
     * starts taskShortcut for that position on tap. Only the last icon gets a right margin so the
     * strip ends with padding; icons are 70 percent of the cell size as in buildShortcuts.
     */
    private void buildShortcutRow() {
        int sizeInDP = (int) (sm3MDNew.core.isTablet(this) ?
                              getResources().getDimension(R.dimen.DIR_MainShortcutIconSizeTablet)
                : getResources().getDimension(R.dimen.DIR_MainShortcutIconSizePh));
        shortcutHolder.removeAllViews();
        shortcutHolder.getLayoutParams().height = padding + sizeInDP;
        int len = subItems.length;
        int iconDim = sizeInDP * 70 / 100;
        if (isMapLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = padding;
            shortcutHolder.addView(makeMultiIcon(indexFirst, iconDim, sizeInDP), params);
        }
        for (int i = indexFirst; i < len; i++) {
            View v = makeIconView(Integer.parseInt(subItems[i][8]), iconDim, R.drawable.circle_md_light_yellow, R.id.CustomImageView);
            v.setTag(R.id.id_list_position, Integer.valueOf(i));
            v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        int pos = (Integer) p1.getTag(R.id.id_list_position);
                        showWaitDialog();
                        new LoadDataTask().execute(taskShortcut, pos);
                    }
                });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeInDP, sizeInDP);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = padding;
            if (i == len - indexSecond) {
                params.rightMargin = padding;
            }
            shortcutHolder.addView(v, params);
        }
    }

    /**
     * Opens SubCategory for a category row. detail may be null, which selects the icon for name 0;
     * lineNO is -1 from the plain list and the shortcut type from taskShortcut. intentInfo is
     * updated in place with headers, footers and icon before it goes into the intent.
     */
    private void openSubCategory(String[] detail, int lineNO, boolean fixed, boolean locShown) {
        trackItemView(detail);
        Intent intent = new Intent(MainCategoryNearest.this, SubCategory.class);
        intentInfo.setHeaders(detail);
        intentInfo.setFooters(currentItem);
        if (detail == null) {
            intentInfo.setType(sm3MDNew.core.getIconResource(indexSecond, indexFirst));
        } else {
            intentInfo.setType(sm3MDNew.core.getIconResource(indexSecond, Integer.parseInt(detail[8])));
        }
        intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), intentInfo);
        intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), lineNO);
        intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), fixed);
        intent.putExtra(getResources().getString(R.string.IntentExtra_DetailShow), locShown);
        startActivity(intent);
    }

    /**
     * Lists the subcategories for the given ids in a dialog created on first use. The ids array is
     * stored in the list's tag so a tapped row position maps back to its id; clicks are handled on
     * each label with its own position tag, so the list's header row does not shift positions.
     */
    private void showSubDialog(int[] lineNOs) {
        if (subcategoryDialog == null) createSubDialog();
        int len = lineNOs.length;
        String[][] data = new String[len][];
        for (int i = indexFirst; i < len; i++) {
            data[i] = itemsById.get(lineNOs[i]);
        }
        ListAdapter2 subAdapter = new ListAdapter2(data);
        subcategoryList.setAdapter(subAdapter);
        subcategoryList.setTag(R.id.id_AroundMe_subcategory_lineNos, lineNOs);
        if (!subcategoryDialog.isShowing()) subcategoryDialog.show();
    }

    private void hideSearch() {
        // Closing the bar also hides the keyboard; the list layout's floating search label comes
        // back.
        searchBar.setVisibility(View.GONE);
        inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), indexFirst);
        if (!isMapLayout)
            searchLabel.setVisibility(View.VISIBLE);
    }

    private void showSearch() {
        // Opening always starts with an empty query.
        searchBar.setVisibility(View.VISIBLE);
        if (!isMapLayout)
            searchLabel.setVisibility(View.GONE);
        searchText.setText("");
    }

    /**
     * Builds the merged column for a marker: the snippet heading, one name per id, then the phone
     * cells laid out two per row. Each cell shows an icon when field 1 is above 1, else text from
     * field 0, plus the formatted number from field 2; a tap calls, after asking for the call
     * permission on Android 6 and later if it is not yet granted.
     */
    private void fillCategoryColumn(LinearLayout home, int[] ids, String[] data) {
        LinearLayout col = new LinearLayout(MainCategoryNearest.this);
        col.removeAllViews();
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
        col.setLayoutParams(new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams tmParams = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView ts = sm3MDNew.core.viewBuilder.createStyledTextView(this, selectedItem.buildSnippet(),
                                            R.style.MyTextStyleBlack);
        ts.setPadding(padding, padding, padding, padding);
        col.addView(ts, tmParams);
        for (int i = indexFirst; i < ids.length; i++) {
            TextView name = sm3MDNew.core.viewBuilder.createStyledTextView
                (this, sm3MDNew.core.getLocalizedName(itemsById.get(ids[i]), languageIndex), R.style.MyTextStyleBlack);
            name.setPadding(padding, indexFirst, padding, indexFirst);
            col.addView(name, tmParams);
        }
        int len = data.length;
        LinearLayout l = sm3MDNew.core.viewBuilder.createEmptyRow(MainCategoryNearest.this);
        int[] textColors = sm3MDNew.core.getContactIconSize();
        for (int i = indexFirst; i < len; i++) {
            String[] fields = sm3MDNew.core.dataQuery.parsePhone(data[i]);
            LinearLayout l1 = sm3MDNew.core.viewBuilder.createEmptyRow(MainCategoryNearest.this);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_VERTICAL;
            if (Integer.parseInt(fields[indexSecond]) > indexSecond) {
                View icv = sm3MDNew.core.viewBuilder.createSizedImage(MainCategoryNearest.this, sm3MDNew.core.getIconResource(indexFirst, Integer.parseInt(fields[indexSecond])), textColors, "android.widget.LinearLayout");
                icv.setPadding(padding, indexFirst, indexFirst, indexFirst);
                l1.addView(icv);
            } else {
                TextView num = sm3MDNew.core.viewBuilder.createStyledTextView(MainCategoryNearest.this, "", R.style.MyTextStyleRedNormal);
                num.setText(sm3MDNew.core.formatIconText(fields[indexFirst], indexFirst, indexSecond, 1.8F));
                num.setPadding(padding, indexFirst, indexFirst, indexFirst);
                l1.addView(num, params1);
            }
            TextView phone = sm3MDNew.core.viewBuilder.createStyledTextView(MainCategoryNearest.this, sm3MDNew.core.formatPhone(fields[2], true), R.style.MyTextStyleBlack);
            phone.setPadding(padding, padding, padding, padding);
            l1.addView(phone, params1);
            l1.setTag(fields);
            l1.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
            l1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        selectedPhoneItem = (String[]) p1.getTag();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[] {
                                                   android.Manifest.permission.CALL_PHONE
                                               }, permissionRequestCode);
                        } else callBusiness(sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
                    }
                });
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams
                (0, (int) getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1.0F);
            // Cells alternate between column 0 and column 1; a row is added after each column 1
            // cell and after the last cell, and an odd count gets an empty filler so the last cell
            // keeps half width. Three cells, for example, give a row with cells 0 and 1, then a
            // row with cell 2 and the filler.
            int column = i % 2;
            if (column == indexFirst) params2.rightMargin = padding;
            // Only the first two cells, the top row, get a top margin; every cell but the last
            // gets a bottom margin, and only the last row gets bottom padding.
            if (i == indexFirst || i < 2) params2.topMargin = padding;
            int last = len - indexSecond;
            if (i < last) params2.bottomMargin = padding;
            l.setPadding(padding, indexFirst, padding,
                          (i < last) ? indexFirst : padding);
            l.addView(l1, params2);
            if (column == indexFirst && (len % 2) != indexFirst && i >= last) {
                TextView filler = sm3MDNew.core.viewBuilder.createStyledTextView(MainCategoryNearest.this, "", R.style.MyTextStyle);
                filler.setPadding(padding, padding, padding, padding);
                l.addView(filler, new LinearLayout.LayoutParams
                          (0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            }
            // With a single cell the row is added at once and the loop ends.
            if (len < 2) {
                col.addView(l);
                break;
            }
            if (i > indexFirst) {
                if (column > indexFirst) {
                    col.addView(l);
                    l = sm3MDNew.core.viewBuilder.createEmptyRow(MainCategoryNearest.this);
                } else if (i == last) {
                    col.addView(l);
                }
            }
        }
        home.addView(col);
    }

    /**
     * Created on first use; later calls show it again only if it is hidden.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = sm3MDNew.core.viewBuilder.createWaitDialog(this,
                    getResources().getStringArray(R.array.PleaseWaitLabels)[languageIndex]);
        } else if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    /**
     * Builds one column for a single subcategory group: the snippet heading when asked for, the
     * subcategory name, then the group's phone cells in the same two-per-row grid and with the
     * same tap handling as fillCategoryColumn.
     */
    private void fillSubRow(LinearLayout home, int id, String[] data, boolean showHeading) {
        LinearLayout col = new LinearLayout(MainCategoryNearest.this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
        col.setLayoutParams(new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams tmParams = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (showHeading) {
            TextView heading = sm3MDNew.core.viewBuilder.createStyledTextView(this, selectedItem.buildSnippet(), R.style.MyTextStyleBlack);
            heading.setPadding(padding, padding, padding, padding);
            col.addView(heading, tmParams);
        }
        TextView name = sm3MDNew.core.viewBuilder.createStyledTextView(this, sm3MDNew.core.getLocalizedName(itemsById.get(id), languageIndex), R.style.MyTextStyleBlack);
        name.setPadding(padding, indexFirst, padding, indexFirst);
        col.addView(name, tmParams);
        LinearLayout l = sm3MDNew.core.viewBuilder.createEmptyRow(MainCategoryNearest.this);
        int len = data.length;
        int[] textColors = sm3MDNew.core.getContactIconSize();
        for (int i = indexFirst; i < len; i++) {
            String[] fields = sm3MDNew.core.dataQuery.parsePhone(data[i]);
            LinearLayout l1 = sm3MDNew.core.viewBuilder.createEmptyRow(MainCategoryNearest.this);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_VERTICAL;
            if (Integer.parseInt(fields[indexSecond]) > indexSecond) {
                View icv = sm3MDNew.core.viewBuilder.createSizedImage(MainCategoryNearest.this, sm3MDNew.core.getIconResource(indexFirst, Integer.parseInt(fields[indexSecond])), textColors, "android.widget.LinearLayout");
                icv.setPadding(padding, indexFirst, indexFirst, indexFirst);
                l1.addView(icv);
            } else {
                TextView num = sm3MDNew.core.viewBuilder.createStyledTextView(MainCategoryNearest.this, "", R.style.MyTextStyleRedNormal);
                num.setText(sm3MDNew.core.formatIconText(fields[indexFirst], indexFirst, indexSecond, 1.8F));
                num.setPadding(padding, indexFirst, indexFirst, indexFirst);
                l1.addView(num, params1);
            }
            TextView phone = sm3MDNew.core.viewBuilder.createStyledTextView(MainCategoryNearest.this, sm3MDNew.core.formatPhone(fields[2], true), R.style.MyTextStyleBlack);
            phone.setPadding(padding, padding, padding, padding);
            l1.addView(phone, params1);
            l1.setTag(fields);
            l1.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
            l1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        selectedPhoneItem = (String[]) p1.getTag();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[] {
                                                   android.Manifest.permission.CALL_PHONE
                                               }, permissionRequestCode);
                        } else callBusiness(sm3MDNew.core.hasPermission(android.Manifest.permission.CALL_PHONE));
                    }
                });
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams
                (0, (int) getResources().getDimension(R.dimen.DIR_DetailPhHeight), 1.0F);
            int column = i % 2;
            if (column == indexFirst) params2.rightMargin = padding;
            if (i == indexFirst || i < 2) params2.topMargin = padding;
            int last = len - indexSecond;
            if (i < last) params2.bottomMargin = padding;
            l.setPadding(padding, indexFirst, padding,
                          (i < last) ? indexFirst : padding);
            l.addView(l1, params2);
            if (column == indexFirst && (len % 2) != indexFirst && i >= last) {
                TextView filler = sm3MDNew.core.viewBuilder.createStyledTextView(MainCategoryNearest.this, "", R.style.MyTextStyle);
                filler.setPadding(padding, padding, padding, padding);
                l.addView(filler, new LinearLayout.LayoutParams
                          (0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            }
            if (len < 2) {
                col.addView(l);
                break;
            }
            if (i > indexFirst) {
                if (column > indexFirst) {
                    col.addView(l);
                    l = sm3MDNew.core.viewBuilder.createEmptyRow(MainCategoryNearest.this);
                } else if (i == last) {
                    col.addView(l);
                }
            }
        }
        home.addView(col);
    }

    private void dismissWaitDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
    }

    /**
     * Reads the active tag of each main category icon in the control bar; with no icons, as in
     * list layout, it reports none selected.
     */
    private boolean noneSelected() {
        int cnt = markerHolder.getChildCount();
        for (int i = indexFirst; i < cnt; i++) {
            if ((Boolean) markerHolder.getChildAt(i).getTag(R.id.id_isItemActive))
                return false;
        }
        return true;
    }

    /**
     * Below Android 6 permissions are granted at install, so this returns true; otherwise either
     * fine or coarse location is enough.
     */
    private boolean hasLocationPermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * One-time setup from onCreate. categoryIcon is computed before setupMode, which only picks
     * the map layout when it is above 0, and startLoad runs last so every view exists before
     * LoadDataTask posts its result.
     */
    private void initFields() {
        if (sm3MDNew.core == null) sm3MDNew.core = new AppController(this);
        languageIndex = sm3MDNew.core.getLanguageIndex(this);
        screenSize = sm3MDNew.core.getScreenSize(this);
        padding = (int) getResources().getDimension(R.dimen.Padding10);
        themeHelper = new ThemeColors();
        handler = new MainHandler();
        iconFont = sm3MDNew.core.typeface;
        categoryIcon = (currentItem != null) ? sm3MDNew.core.getIconResource(indexSecond, Integer.parseInt(currentItem[8])) : R.drawable.cb_0;
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        colors = getResources().getIntArray(R.array.MainCategoryList);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        connectivityChecker = new CallState(this);
        zoomLevel = minZoom;
        itemMargin = sm3MDNew.core.getActionBarHeight(MainCategoryNearest.this) + padding;
        getWindow().getDecorView().setBackgroundColor(themeHelper.getBackgroundColor());
        mapOverlay = (RelativeLayout) findViewById(R.id.MainCategoryNearestRlTop);
        setupMode();
        startLoad();
    }

    /**
     * Runs on the LoadDataTask worker in map layout. Subcategories for main category i are fetched
     * with the one-based number i + 1, each main category gets an icon and a flag array of
     * matching length, and every row is copied into itemsById with the main position appended.
     */
    private void loadCategories() {
        mainData = sm3MDNew.core.dataQuery.getMainCategories(languageIndex);
        int dim = (int) getResources().getDimension(R.dimen.map_custom_icon_size);
        int len = mainData.length;
        mainSelected = new boolean[len];
        Arrays.fill(mainSelected, false);
        subSelected = new boolean[len][];
        subItemData = new String[len][][];
        itemIcons = new Bitmap[len];
        mixIcon = sm3MDNew.core.viewBuilder.createPromoIconBitmap(this, getResources().getString(R.string.MapMixCategoryIcon), dim, dim, ContextCompat.getColor(this, R.color.MainMenuDirectory));
        String[] curr = currentItem;
        Integer.parseInt(curr[curr.length - indexSecond]);
        for (int i = indexFirst; i < len; i++) {
            subItemData[i] = sm3MDNew.core.dataQuery.getSubcategories(i + indexSecond, languageIndex);
            itemIcons[i] = sm3MDNew.core.viewBuilder.loadScaledBitmap(getResources(),
                                   sm3MDNew.core.getIconResource(5, Integer.parseInt(mainData[i][8])), dim, dim);
            int sbl = subItemData[i].length;
            subSelected[i] = new boolean[sbl];
            Arrays.fill(subSelected[i], false);
            for (int j = indexFirst; j < sbl; j++) {
                String[] dt = subItemData[i][j];
                int dtLen = dt.length;
                String[] row = new String[dtLen + indexSecond];
                System.arraycopy(dt, indexFirst, row, indexFirst, dtLen);
                // the extra last column remembers the main category position
                row[dtLen] = "" + i;
                // The id comes from the row's original last column, which is the second to last
                // column of the copy.
                int id = Integer.parseInt(row[dtLen - indexSecond]);
                if (!itemsById.containsKey(id)) {
                    itemsById.put(id, row);
                }
            }
        }
    }

    /**
     * getSponsorLink returns a pair of ids; the first selects the sponsor row and the second the
     * type row. No link sets selectedBusiness to null.
     */
    private void loadSponsorData(int typeId) {
        int[] ids = sm3MDNew.core.dataQuery.getSponsorLink(typeId);
        if (ids != null) {
            selectedBusiness = new String[2][];
            selectedBusiness[indexFirst] = sm3MDNew.core.dataQuery.getSponsorRow(ids[indexFirst]);
            selectedBusiness[indexSecond] = sm3MDNew.core.dataQuery.typeRow(ids[indexSecond]);
        } else {
            selectedBusiness = null;
        }
    }

    /**
     * Wires the phone and favourite labels of the map options, both hidden until a marker is
     * chosen. The phone label loads the marker's groups on a worker thread and lets
     * messageShowDetail open the info dialog.
     */
    private void bindMapButtons(View rootView) {
        phoneLabel = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblPhone);
        phoneLabel.setVisibility(View.GONE);
        phoneLabel.setTypeface(iconFont);
        phoneLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    showWaitDialog();
                    Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                selectedItem.loadGroups();
                                handler.sendEmptyMessage(messageShowDetail);
                            }
                        });
                    th.start();
                }
            });
        favouriteLabel = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblFavourite);
        favouriteLabel.setVisibility(View.GONE);
        favouriteLabel.setTypeface(iconFont);
        favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
        favouriteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    // Favourite mode is flagged on the label so openSubItem saves instead of
                    // opening details when a row in the sub dialog is tapped.
                    favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.TRUE);
                    int[] lineNOs;
                    // The id array is chosen by marker kind as in loadGroups, then narrowed to the
                    // selected ids; several ids open the choice dialog and a single id is saved
                    // directly.
                    if (selectedItem.isBranchType()) {
                        lineNOs = (selectedItem.isSubType()) ? multiItemIds[selectedItem.getPos()] :
                            subItemIds[selectedItem.getPos()];
                    } else {
                        lineNOs = (selectedItem.isSubType()) ? listItemIds[selectedItem.getPos()] :
                            mainItemIds[selectedItem.getPos()];
                    }
                    int[] visible = filterSelected(lineNOs);
                    if (visible != null && visible.length > indexSecond) {
                        showSubDialog(visible);
                    } else if (visible != null) {
                        addFavourite(visible[indexFirst]);
                    }
                }
            });
    }

    /**
     * Builds, for every row of each result set, its subcategory ids from column 12; null rows
     * leave null slots, which MarkerItem fills on demand. Without grouped results both group id
     * arrays become null.
     */
    private void buildSubArrays() {
        int len = (listItems1 != null) ? listItems1.length : indexFirst;
        mainItemIds = new int[len][];
        for (int i = indexFirst; i < len; i++) {
            String[] rw = listItems1[i];
            if (rw != null) {
                mainItemIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(rw[12]));
            }
        }
        len = (listItems2 != null) ? listItems2.length : indexFirst;
        listItemIds = new int[len][];
        for (int i = indexFirst; i < len; i++) {
            String[] rw = listItems2[i];
            if (rw != null) {
                listItemIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(rw[12]));
            }
        }
        if (mapItemData == null) {
            subItemIds = null;
            multiItemIds = null;
            return;
        }
        len = (mapItemData[indexFirst] != null) ? mapItemData[indexFirst][indexSecond].length : indexFirst;
        subItemIds = new int[len][];
        for (int i = indexFirst; i < len; i++) {
            String[] rw = mapItemData[indexFirst][indexSecond][i];
            if (rw != null) {
                subItemIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(rw[12]));
            }
        }
        len = (mapItemData[indexSecond] != null) ? mapItemData[indexSecond][indexSecond].length : indexFirst;
        multiItemIds = new int[len][];
        for (int i = indexFirst; i < len; i++) {
            String[] rw = mapItemData[indexSecond][indexSecond][i];
            if (rw != null) {
                multiItemIds[i] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(rw[12]));
            }
        }
    }

    /**
     * Creates the sub dialog from the shared share dialog layout, with a title row as list header.
     * A one-shot layout listener then sizes the container to the list height plus twice the
     * padding, capped at the maximum dialog height: a 400 px list with 20 px padding gives 440 px,
     * and a list taller than the cap gets the cap.
     */
    private void createSubDialog() {
        subcategoryDialog = sm3MDNew.core.viewBuilder.createShareDialogWithLogo(this, indexFirst);
        subcategoryList = (ListView) subcategoryDialog.findViewById(R.id.ShareDialogLstV);
        subcategoryList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        subcategoryList.addHeaderView(makeRow(getResources().getStringArray(R.array.AroundMeSubcategoryChoiceTitle)[languageIndex]));
        subcategoryDialog.findViewById(R.id.MD_ShareDialog_RlMain).setPadding(padding, indexFirst, padding, padding);
        View shareLayout = (RelativeLayout) subcategoryDialog.findViewById(R.id.ShareDialogRlMain);
        shareLayout.setTag(Boolean.TRUE);
        shareLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int maxHeight = sm3MDNew.core.getMaxDialogHeight(MainCategoryNearest.this);
                    RelativeLayout rl = (RelativeLayout) subcategoryDialog.findViewById(R.id.ShareDialogRlMain);
                    // The Boolean tag makes the sizing run once even if another layout pass
                    // arrives before the listener is removed.
                    if (!(Boolean) rl.getTag()) return;
                    rl.setTag(Boolean.FALSE);
                    rl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = subcategoryList.getHeight() + (padding * 2);
                    if (height > maxHeight) {
                        rl.getLayoutParams().height = maxHeight;
                    } else {
                        rl.getLayoutParams().height = height;
                    }
                    rl.requestLayout();
                }
            });
    }

    /**
     * Shows the wait dialog and starts the main load. The online sync runs on a plain thread above
     * Android 6; on older versions it runs as a second task, which execute() queues behind the
     * load task on the serial executor used since Android 3.0.
     */
    private void startLoad() {
        showWaitDialog();
        new LoadDataTask().execute(taskLoad);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sm3MDNew.core.feedUpdater.syncBusinessOnline(MainCategoryNearest.this);
                        sm3MDNew.core.feedUpdater.syncBusinessOnlineImages(MainCategoryNearest.this);
                    }
                });
            th.start();
        } else {
            new LoadDataTask().execute(taskSync);
        }
    }

    /**
     * Reads intentInfo from the launch intent and derives currentItem from it; onCreate calls this
     * before initFields, which needs currentItem.
     */
    private void readIntent() {
        intentInfo = (BusinessIntentExtraInfo) getIntent().getParcelableExtra
            (getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
        restoreIntentInfo();
    }

    /**
     * Map-layout search bar: inflated on its own and later placed beside the search icon by
     * makeMultiIcon; the list layout's floating search label stays hidden here.
     */
    private void setupSearchBar(View rootView) {
        searchLabel = (TextView) rootView.findViewById(R.id.DIRMainCategoryLblSearch);
        searchLabel.setVisibility(View.GONE);
        searchBar = getLayoutInflater().inflate(R.layout.dir_search_bar, null);
        int dim = (int) (sm3MDNew.core.isTablet(this) ?
                         getResources().getDimension(R.dimen.DIR_MainShortcutIconSizeTablet)
                         :
                                getResources().getDimension(R.dimen.DIR_MainShortcutIconSizePh));
        View v = (RelativeLayout) searchBar.findViewById(R.id.DirSearchBarRlMain);
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.TransparentColor));
        v.setPadding(padding, padding, indexFirst, padding);
        v.getLayoutParams().height = dim;
        setupSearchText();
    }

    /**
     * Both the keyboard search action and the search label run performSearch. The delete label
     * clears the text, or closes the bar when the text is already blank, and the delete and search
     * labels are visible only while there is text.
     */
    private void setupSearchText() {
        searchText = (EditText) searchBar.findViewById(R.id.DirSearchBarTxtSearch);
        searchText.setTypeface(null);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView p1, int p2, KeyEvent p3) {
                    performSearch();
                    return true;
                }
            });
        searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable p1) {
                }

                @Override
                public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
                }

                @Override
                public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
                    if (p1 == null || p1.length() < indexSecond) {
                        deleteAction.setVisibility(View.INVISIBLE);
                        searchAction.setVisibility(View.INVISIBLE);
                    } else {
                        if (deleteAction.getVisibility() != View.VISIBLE)
                            deleteAction.setVisibility(View.VISIBLE);
                        if (searchAction.getVisibility() != View.VISIBLE)
                            searchAction.setVisibility(View.VISIBLE);
                    }
                }
            });
        TextView lbl = (TextView) searchBar.findViewById(R.id.DirSearchBarLblBack);
        lbl.setTypeface(iconFont);
        lbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    hideSearch();
                }
            });
        deleteAction = (TextView) searchBar.findViewById(R.id.DirSearchBarLblDelete);
        deleteAction.setTypeface(iconFont);
        deleteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    String q = sm3MDNew.core.getInputText(searchText, false, getResources().getInteger(R.integer.kbLngUnicode));
                    if (q.trim().length() < indexSecond) {
                        hideSearch();
                    } else {
                        searchText.setText("");
                    }
                }
            });
        searchAction = (TextView) searchBar.findViewById(R.id.DirSearchBarLblSearch);
        searchAction.setTypeface(iconFont);
        searchAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    performSearch();
                }
            });
        deleteAction.setVisibility(View.INVISIBLE);
        searchAction.setVisibility(View.INVISIBLE);
    }

    /**
     * List layout uses the floating search view from the layout and opens it from the search
     * label.
     */
    private void setupFloatingSearch(View rootView) {
        searchLabel = (TextView) rootView.findViewById(R.id.DIRMainCategoryLblSearch);
        searchLabel.setTypeface(iconFont);
        searchLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    showSearch();
                }
            });
        searchBar = rootView.findViewById(R.id.DirMainCategoryFloatingSearchView);
        setupSearchText();
    }

    /**
     * In map layout a coloured title bar shows the category name, falling back to column 0 when
     * the localized name is empty, and a new horizontal scroller holds the shortcut strip. In list
     * layout a category without an icon gets the same title bar; otherwise a banner is built for
     * the icon, and an inflated banner with its image hidden stands in when none is returned.
     * Either way shortcutHolder is set before buildShortcutRow uses it.
     */
    private void setupHeader(View rootView) {
        int headerColor = colors[indexSecond];
        headerHolder = (LinearLayout) rootView.findViewById(R.id.DIRMainCategoryLlHeaderMain);
        if (isMapLayout) {
            rootView.findViewById(R.id.DIRMainCategoryRlSearchBar).setVisibility(View.GONE);
            View rl = (RelativeLayout) rootView.findViewById(R.id.DIRMainCategoryRlTitle);
            rl.setBackgroundColor(headerColor);
            rl.setVisibility(View.VISIBLE);
            findViewById(R.id.DIRMainCategoryLlTitleSpearator).setBackgroundColor(colors[indexFirst]);
            findViewById(R.id.DIRMainCategoryLlSeparator2).setBackgroundColor(colors[indexFirst]);
            TextView titleLabel = (TextView) rootView.findViewById(R.id.DIRMainCategoryLblTitle);
            String s = sm3MDNew.core.getLocalizedName(currentItem, languageIndex);
            titleLabel.setText(TextFormatter.format(s.isEmpty() ? currentItem[indexFirst] : s));
            titleLabel.setTypeface(iconFont);
            RelativeLayout bannerLayout = (RelativeLayout) rootView.findViewById(R.id.DIRMainCategoryRlHeader);
            bannerLayout.removeAllViews();
            HorizontalScrollView myScrollView = new HorizontalScrollView(this);
            myScrollView.setFillViewport(true);
            myScrollView.setHorizontalScrollBarEnabled(false);
            myScrollView.setHorizontalFadingEdgeEnabled(false);
            myScrollView.removeAllViews();
            myScrollView.setBackgroundColor(headerColor);
            shortcutHolder = new LinearLayout(MainCategoryNearest.this);
            shortcutHolder.setOrientation(LinearLayout.HORIZONTAL);
            shortcutHolder.setLayoutParams(new AbsListView.LayoutParams
                    (AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            myScrollView.addView(shortcutHolder);
            bannerLayout.addView(myScrollView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            if (categoryIcon == indexFirst) {
                headerHolder.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.DIRMainCategoryRlSearchBar).setVisibility(View.GONE);
                rootView.findViewById(R.id.DIRMainCategoryLlSeparator2).setVisibility(View.GONE);
                rootView.findViewById(R.id.DIRMainCategoryRlTitle).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.DIRMainCategoryRlTitle).setBackgroundColor(headerColor);
                rootView.findViewById(R.id.DIRMainCategoryLlTitleSpearator).setBackgroundColor(colors[indexFirst]);
                TextView lab = (TextView) rootView.findViewById(R.id.DIRMainCategoryLblTitle);
                String page_title = sm3MDNew.core.getLocalizedName(currentItem, languageIndex);
                lab.setText(TextFormatter.format(page_title.isEmpty() ? currentItem[indexFirst] : page_title));
                lab.setTypeface(iconFont);
            } else {
                bannerView = sm3MDNew.core.viewBuilder.createBannerView(this, categoryIcon);
            }
            if (bannerView == null) {
                bannerView = getLayoutInflater().inflate(R.layout.subcategory_banner_view, null, false);
                bannerView.findViewById(R.id.SubcategoryBannerViewRlMain).setVisibility(View.GONE);
            }
            bannerView.findViewById(R.id.SubcategoryBannerViewHzScV).setVisibility(View.VISIBLE);
            bannerView.findViewById(R.id.SubcategoryBannerViewHzScV).setBackgroundColor(headerColor);
            shortcutHolder = (LinearLayout) bannerView.findViewById(R.id.SubcategoryBannerViewLlHzScrollHolder);
        }
    }

    private void setupListClick(View rootView) {
        listView = (MyParallaxListView) rootView.findViewById(R.id.DIRMainCategoryLstV);
        listView.setOnItemClickListener(this);
    }

    /**
     * The map layout needs all of: the combined flag in resources, a network, Play services and a
     * category icon; otherwise the sliding panel is hidden and the base list view is set up
     * instead. Column 8 of currentItem is the code for the fallback center.
     */
    private void setupMode() {
        if (getResources().getBoolean(R.bool.isCombineAroundMe) && sm3MDNew.core.isNetworkAvailable(this)
            && ((sm3DIRApplication) getApplication()).isPlayServicesAvailable() && categoryIcon > indexFirst) {
            setCenterForCode(Integer.parseInt(currentItem[8]));
            setupMapLayout();
        } else {
            isMapLayout = false;
            findViewById(R.id.MainCategoryNearestSlidingUpPanel).setVisibility(View.GONE);
            View baseView = findViewById(R.id.MainCategoryNearestBaseLstV);
            baseView.setVisibility(View.VISIBLE);
            setupHeader(baseView);
            setupListClick(baseView);
            setupFloatingSearch(baseView);
        }
    }

    /**
     * Configures the map once it is ready and routes clicks through the cluster manager. The first
     * camera position is the last known network fix, else lastLocation, else defaultCenter, and no
     * move happens if all are missing. Map type 1 is the normal map.
     */
    private void setupMap() {
        mapController.setMapType(1);
        mapController.setBuildingsEnabled(true);
        mapController.setTrafficEnabled(true);
        mapController.setIndoorEnabled(true);
        mapController.getUiSettings().setMyLocationButtonEnabled(false);
        clusterManager = new ClusterManager<MarkerItem>(this, mapController);
        clusterManager.setRenderer(new ClusterRenderer());
        Location loc;
        if (hasLocationPermission()) {
            mapController.setMyLocationEnabled(true);
            try {
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
                loc = null;
            }
        } else {
            loc = null;
        }
        LatLng center;
        if (loc != null) {
            center = new LatLng(loc.getLatitude(), loc.getLongitude());
        } else {
            center = (lastLocation != null) ? lastLocation : defaultCenter;
        }
        if (center != null)
            mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
        // Each camera stop records zoom (not below minZoom) and the target as searchCenter, so the
        // next search uses the area the user moved to.
        mapController.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                clusterManager.onCameraIdle();
                CameraPosition ps = mapController.getCameraPosition();
                zoomLevel = ps.zoom;
                if (zoomLevel < minZoom) {
                    zoomLevel = minZoom;
                }
                searchCenter = ps.target;
            }
        });
        mapController.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.hideInfoWindow();
                // clusterManager.onMarkerClick runs the cluster or cluster item listener first,
                // which sets skipNextClick or selectedItem before the checks below.
                clusterManager.onMarkerClick(marker);
                if (skipNextClick) {
                    skipNextClick = false;
                    return true;
                }
                showWaitDialog();
                Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A null selection sends -1, which only closes the wait dialog.
                            if (selectedItem == null) {
                                handler.sendEmptyMessage(-1);
                                return;
                            }
                            selectedItem.loadGroups();
                            Message msg = new Message();
                            msg.obj = marker;
                            msg.what = messageInfoWindow;
                            String[] row = selectedItem.getDetail();
                            LatLng pos = selectedItem.getPosition();
                            // Branch markers carry their address in column 13; others look it up
                            // by column 8 and language.
                            String addr = (selectedItem.isBranchType()) ? row[13] : sm3MDNew.core.dataQuery.getAddress(Integer.parseInt(row[8]), languageIndex);
                            Bundle data = new Bundle();
                            data.putString(getResources().getString(R.string.IntentExtra_Address), addr);
                            data.putDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude), pos.latitude);
                            data.putDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude), pos.longitude);
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    });
                th.start();
                return true;
            }
        });
        mapController.setOnInfoWindowClickListener(clusterManager);
        mapController.setInfoWindowAdapter(new InfoWindowAdapter(this));
        // Only when the my-location layer is on: marks locationReady, and the map's location, or
        // lastLocation if it has none yet, becomes both the search center and the home position.
        mapController.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (!mapController.isMyLocationEnabled()) return;
                locationReady = true;
                Location current = mapController.getMyLocation();
                if (current == null) {
                    if (lastLocation != null) {
                        searchCenter = lastLocation;
                        lastSearchCenter = searchCenter;
                    }
                    return;
                }
                searchCenter = new LatLng(current.getLatitude(), current.getLongitude());
                lastSearchCenter = searchCenter;
            }
        });
        // A tap on empty map drops the selection and closes the options menu.
        mapController.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng pos) {
                hasSelectedItem = false;
                hasFavouriteItem = false;
                skipNextClick = false;
                phoneLabel.setVisibility(View.GONE);
                favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
                favouriteLabel.setVisibility(View.GONE);
                optionLabel.setTag(Integer.valueOf(indexFirst));
                mapTypesHolder.setVisibility(View.GONE);
            }
        });
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MarkerItem>() {
            @Override
            public boolean onClusterItemClick(MarkerItem mi) {
                selectedItem = mi;
                phoneLabel.setVisibility(View.VISIBLE);
                hasSelectedItem = true;
                hasFavouriteItem = true;
                favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
                favouriteLabel.setVisibility(View.GONE);
                optionLabel.setTag(Integer.valueOf(indexFirst));
                mapTypesHolder.setVisibility(View.GONE);
                return true;
            }
        });
        // Only flags the next marker click as a cluster click; returning true marks the event
        // handled.
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MarkerItem>() {
            @Override
            public boolean onClusterClick(Cluster<MarkerItem> ma) {
                skipNextClick = true;
                return true;
            }
        });
        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MarkerItem>() {
            @Override
            public void onClusterItemInfoWindowClick(MarkerItem mi) {
                openBusinessDetail(mi);
            }
        });
    }

    /**
     * Wires the map buttons. setupMapTypes and bindMapButtons must run before bindRadius, because
     * its initial setRadius call uses mapTypesHolder, optionLabel and favouriteLabel set up by
     * them.
     */
    private void setupMapButtons(View rootView) {
        TextView searchLbl = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblSearch);
        searchLbl.setTypeface(iconFont);
        searchLbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    mapOverlay.setVisibility(View.VISIBLE);
                }
            });
        TextView lbl = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblHome);
        lbl.setText(TextFormatter.format(getResources().getString(R.string.MapCurrentLocationIcon)));
        lbl.setTypeface(iconFont);
        // The home label moves the search back to the remembered device position and searches
        // there.
        lbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    searchCenter = lastSearchCenter;
                    searchNearby(true);
                }
            });
        setupMapTypes(rootView);
        bindMapButtons(rootView);
        bindRadius(rootView);
        maximizeLabel = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblMaximize);
        maximizeLabel.setText(TextFormatter.format(getResources().getString(R.string.MapMaximizeIcon)));
        maximizeLabel.setTypeface(iconFont);
        maximizeLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    openFullMap();
                }
            });
    }

    /**
     * Inflates the sponsor bar into the map; tapping it loads the sponsor's category on a worker
     * thread. It stays hidden until updateSponsor shows it.
     */
    private void setupSponsor(View rootView) {
        logoSize = Prefs.getIconSize(MainCategoryNearest.this);
        View sponsorView = getLayoutInflater().inflate(R.layout.sponsor_link_item, null);
        sponsorView.setBackgroundColor(colors[indexSecond]);
        sponsorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    loadSponsor();
                }
            });
        sponsorLogo = (ImageView) sponsorView.findViewById(R.id.SponsorLinkItemImgLogo);
        sponsorLabel1 = (ScrollingTextView) sponsorView.findViewById(R.id.SponsorLinkItemLbl1);
        sponsorLabel2 = (ScrollingTextView) sponsorView.findViewById(R.id.SponsorLinkItemLbl2);
        favIconLabel = (TextView) sponsorView.findViewById(R.id.SponsorLinkItemLblFavIcon);
        favIconLabel.setVisibility(View.GONE);
        sponsorLogo.getLayoutParams().width = logoSize;
        sponsorLogo.getLayoutParams().height = logoSize;
        sponsorLabel1.setTypeface(iconFont);
        sponsorLabel2.setTypeface(iconFont);
        favIconLabel.setTypeface(iconFont);
        sponsorLayout = (RelativeLayout) rootView.findViewById(R.id.ShowNearestLocationMapRlSponsorMain);
        sponsorLayout.removeAllViews();
        sponsorLayout.addView(sponsorView);
        sponsorLayout.setVisibility(View.GONE);
    }

    /**
     * The options label toggles its Integer tag between 0 (closed) and 1 (open). Opening shows the
     * map type buttons and, when a marker is selected, the favourite label; closing hides both and
     * leaves favourite mode.
     */
    private void setupMapTypes(View rootView) {
        mapTypesHolder = (LinearLayout) rootView.findViewById(R.id.ShowNearestLocationMapViewLlMapTypes);
        mapTypesHolder.setVisibility(View.GONE);
        optionLabel = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblOption);
        optionLabel.setTypeface(iconFont);
        optionLabel.setTag(Integer.valueOf(indexFirst));
        optionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    if ((Integer) p1.getTag() == indexFirst) {
                        p1.setTag(Integer.valueOf(indexSecond));
                        mapTypesHolder.setVisibility(View.VISIBLE);
                        if (hasSelectedItem || hasFavouriteItem) {
                            favouriteLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mapTypesHolder.setVisibility(View.GONE);
                        favouriteLabel.setTag(R.id.id_AroundMe_onFavouriteClick, Boolean.FALSE);
                        favouriteLabel.setVisibility(View.GONE);
                        p1.setTag(Integer.valueOf(indexFirst));
                    }
                }
            });
        TextView lbl = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblSatellite);
        lbl.setText(TextFormatter.format(getResources().getString(R.string.MapSatelliteIcon)));
        lbl.setTypeface(iconFont);
        lbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    // Map type 2 is satellite and 1 the normal map.
                    mapController.setMapType(2);
                }
            });
        TextView normalLbl = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblNormal);
        normalLbl.setText(TextFormatter.format(getResources().getString(R.string.MapNormalStreetViewIcon)));
        normalLbl.setTypeface(iconFont);
        normalLbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    mapController.setMapType(1);
                }
            });
    }

    /**
     * The control bar is inflated on its own and attached to the overlay by setupMapOverlay; its
     * search label runs a nearby search and closes the overlay, its hide label only closes it.
     */
    private void setupControlBar() {
        controlBar = getLayoutInflater().inflate(R.layout.map_main_control_bar, null);
        markerHolder = (LinearLayout) controlBar.findViewById
            (R.id.MapMainCtrlBarLlHzScrollItemHolder);
        RelativeLayout rl = (RelativeLayout) controlBar.findViewById
            (R.id.MapMainCtrlBarRlMainV);
        rl.setBackgroundResource(R.drawable.transparent_rounded_rectangle_with_border);
        TextView searchLabel = (TextView) controlBar.findViewById(R.id.MapMainCtrlBarLblSearch);
        searchLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblSearchIcon)));
        searchLabel.setTypeface(iconFont);
        TextView hideLabel = (TextView) controlBar.findViewById(R.id.MapMainCtrlBarLblHide);
        hideLabel.setText(TextFormatter.format(getResources().getString(R.string.mdLblDeleteIcon)));
        hideLabel.setTypeface(iconFont);
        searchLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    searchNearby(true);
                    mapOverlay.setVisibility(View.GONE);
                }
            });
        hideLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    mapOverlay.setVisibility(View.GONE);
                }
            });
    }

    /**
     * A ProgressDialog serves only as a cancellable window for infoView; setContentView comes
     * after show, once the dialog window exists. It is created once and reshown later by the
     * handler.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(MainCategoryNearest.this, R.style.CustomDialogTheme);
        progressDialog.show();
        progressDialog.setContentView(infoView);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.TransparentColor));
    }

    /**
     * Each radius label passes its own view id to setRadius; the stored default is applied at the
     * end with isDefault true, so no search starts.
     */
    private void bindRadius(View rootView) {
        smallRadiusLabel = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblSmallRadius);
        smallRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapSmallRadiusIcon)));
        smallRadiusLabel.setTypeface(iconFont);
        smallRadiusLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    setRadius(p1.getId(), false);
                }
            });
        mediumRadiusLabel = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblMediumRadius);
        mediumRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapMediumRadiusIcon)));
        mediumRadiusLabel.setTypeface(iconFont);
        mediumRadiusLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    setRadius(p1.getId(), false);
                }
            });
        largeRadiusLabel = (TextView) rootView.findViewById(R.id.ShowNearestLocationMapViewLblLargeRadius);
        largeRadiusLabel.setText(TextFormatter.format(getResources().getString(R.string.MapLargeRadiusIcon)));
        largeRadiusLabel.setTypeface(iconFont);
        largeRadiusLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    setRadius(p1.getId(), false);
                }
            });
        setRadius(sm3MDNew.core.getDefaultRadiusId(this), true);
    }

    /**
     * Map layout setup. Without location permission a request with code 1 is made, and
     * onRequestPermissionsResult starts requestLocation when all are granted. Panel heights use
     * the screen height minus the status bar: with 1920 and 60 px the peek height is 558 px and
     * the half height 279 px. The map loads asynchronously and onMapReady finishes its setup.
     */
    private void setupMapLayout() {
        isMapLayout = true;
        if (hasLocationPermission()) {
            requestLocation();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        View listRoot = findViewById(R.id.MainCategoryNearestListDataV);
        setupControlBar();
        setupHeader(listRoot);
        setupListClick(listRoot);
        setupSearchBar(listRoot);
        double available = screenSize[indexSecond] - sm3MDNew.core.getStatusBarHeight(this);
        panelPeekHeight = (int) (0.3 * available);
        panelHalfHeight = (int) (available * 0.15);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.MainCategoryNearestSlidingUpPanel);
        slidingPanel.setPanelHeight(panelPeekHeight);
        slidingPanel.setScrollableView(listView);
        View mapRoot = findViewById(R.id.MainCategoryNearestMapV);
        mapRoot.findViewById(R.id.ShowNearestLocationLlFadeBottomBar).setVisibility(View.GONE);
        mapRoot.findViewById(R.id.ShowNearestLocationRlBottomMain).setVisibility(View.GONE);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ShowNearestLocationMapViewMapFrag)).getMapAsync(this);
        setupSponsor(mapRoot);
        setupMapButtons(mapRoot);
        setupLocationServices();
        // Fully collapsed hides the search bar and header; any other offset shows the header with
        // alpha equal to the offset, and fully expanded resets the peek height and clears the map.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View p1, float offset) {
                double slide = offset;
                if (slide == 0.0) {
                    hideSearch();
                    headerHolder.setVisibility(View.GONE);
                } else {
                    if (headerHolder.getVisibility() != View.VISIBLE) {
                        headerHolder.setVisibility(View.VISIBLE);
                    }
                    if (slide == 1.0) {
                        slidingPanel.setPanelHeight(panelPeekHeight);
                        clearMap();
                    }
                    headerHolder.setAlpha(offset);
                }
            }

            @Override
            public void onPanelStateChanged(View p1, SlidingUpPanelLayout.PanelState p2, SlidingUpPanelLayout.PanelState p3) {
            }
        });
    }

    /**
     * Runs on a worker thread when the sponsor bar is tapped. The type row's last column is its
     * address line number, one of its categories is picked at random when there are several, and
     * intentInfo gets the sponsor addresses only when the sponsor index found for that category
     * points to the same address line. messageOpenDetail then opens the detail screen with the
     * chosen category.
     */
    private void loadSponsor() {
        showWaitDialog();
        Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int addressLineNO = Integer.parseInt(selectedBusiness[indexSecond][selectedBusiness[indexSecond].length - indexSecond]);
                    int categoryID = Integer.parseInt(currentItem[currentItem.length - indexSecond]);
                    Message msg = new Message();
                    msg.what = messageOpenDetail;
                    int catIcn = sm3MDNew.core.getIconResource(indexSecond, indexFirst);
                    String[][] cats = sm3MDNew.core.dataQuery.getCategoryList(addressLineNO);
                    String[] cat;
                    if (cats != null) {
                        cat = cats[(cats.length > 1) ? sm3MDNew.core.randomIndex(cats.length) : indexFirst];
                    } else {
                        cat = null;
                    }
                    if (cat != null) {
                        catIcn = sm3MDNew.core.getIconResource(indexSecond, Integer.parseInt(cat[8]));
                        int[] ids = sm3MDNew.core.dataQuery.findSponsorIndex(categoryID, Integer.parseInt(cat[cat.length - indexSecond]));
                        if (ids != null) {
                            if (ids[indexSecond] == addressLineNO)
                                intentInfo.setAddresses(sm3MDNew.core.dataQuery.getSponsorRow(ids[indexFirst]));
                            else
                                intentInfo.setAddresses(null);
                        } else intentInfo.setAddresses(null);
                    }
                    int[] ids = sm3MDNew.core.dataQuery.getSponsorPair(categoryID);
                    if (ids != null) {
                        intentInfo.setIcons(sm3MDNew.core.dataQuery.getSponsorRow(ids[indexFirst]));
                        intentInfo.setCount(ids[indexSecond]);
                    }
                    intentInfo.setType(catIcn);
                    msg.obj = cat;
                    handler.sendMessage(msg);
                }
            });
        th.start();
    }

    /**
     * The handler passes a clone of intentInfo here, so these setters fill the object used for
     * this launch. A non-empty column 11 in the sponsor row opens Branch, otherwise
     * BusinessDetailMain; the logo resource id goes in as title text when present.
     */
    private void openBranch(BusinessIntentExtraInfo info, String[] cat) {
        info.setFooters(currentItem);
        info.setHeaders(cat);
        info.setNotes(selectedBusiness[indexSecond]);
        info.setPhones(selectedBusiness[indexFirst]);
        int logoId = sm3MDNew.core.getIconResource(2, Integer.parseInt(selectedBusiness[indexFirst][8]));
        if (logoId != indexFirst) {
            info.setTitle("" + logoId);
        }
        String sub = selectedBusiness[indexFirst][11];
        Intent intent;
        if (sub != null && sub.length() > indexFirst)
            intent = new Intent(MainCategoryNearest.this, Branch.class);
        else intent = new Intent(MainCategoryNearest.this, BusinessDetailMain.class);
        intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), info);
        startActivityForResult(intent, messageOpenDetail);
    }

    /**
     * Toggles a main category from its control bar icon: all its subcategories become the opposite
     * of the icon's current active tag, the icon follows, and the pager moves to that category.
     * notifyDataSetChanged makes getItemPosition hand the new flags to the visible fragment.
     */
    private void onMainIconClick(View view) {
        int id = view.getId();
        boolean isActive = (Boolean) view.getTag(R.id.id_isMainActive);
        selectedMainIndex = id;
        checkItems(id, true, !isActive, null);
        toggleMainActive(view);
        controlPager.setCurrentItem(selectedMainIndex);
        controlPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clearing after the full map closes means markers are only redrawn by a new search.
        if (requestCode == requestFullMap) {
            clearMap();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntent comes first because initFields needs currentItem; requestWindowFeature(1)
        // asks for no title bar and must come before setContentView.
        super.onCreate(savedInstanceState);
        readIntent();
        requestWindowFeature(1);
        setContentView(R.layout.main_category_nearest);
        analytics = ((sm3DIRApplication) getApplication()).getFirebaseAnalytics();
        analytics.setCurrentScreen(this, getResources().getString(R.string.MainCategoryScreenName), null);
        initFields();
    }

    @Override
    protected void onDestroy() {
        // Closes the wait dialog so it is not left attached to a destroyed window.
        dismissWaitDialog();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
        // Positions from the list include header views, so header taps are ignored and the rest
        // are shifted to index mainItems.
        listPosition = p3;
        int headerCount = listView.getHeaderViewsCount();
        if (headerCount > indexFirst) {
            if (listPosition < headerCount) return;
            listPosition = listPosition - headerCount;
        }
        openSubCategory(mainItems[listPosition], -indexSecond, false, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes, in order: an open search bar, nothing while the tutorial view is shown,
        // then the overlay; only otherwise does the screen finish. Back is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchBar.getVisibility() == View.VISIBLE) {
                hideSearch();
            } else {
                if (findViewById(R.id.DIRMainCategoryTutorialView).getVisibility() == View.VISIBLE) {
                    return true;
                }
                if (mapOverlay.getVisibility() == View.VISIBLE) {
                    mapOverlay.setVisibility(View.GONE);
                    return true;
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the session paused only when the app itself is being left, so onResume can check
        // how long it was away.
        if (sm3MDNew.core.isLeavingApp(this)) {
            sm3MDNew.core.markPaused(this);
            wasPaused = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perm, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perm, grantResults);
        // Only request code 1, the location request from setupMapLayout, is handled, and only when
        // every permission was granted.
        if (requestCode == 1 && grantResults != null) {
            boolean granted = true;
            for (int rs : grantResults) {
                if (rs != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) requestLocation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores intentInfo saved in onSaveInstanceState and derives currentItem again.
        if (savedInstanceState != null) {
            intentInfo = (BusinessIntentExtraInfo) savedInstanceState.getParcelable(getResources()
                    .getString(R.string.IntentExtra_BusinessIntentInfo));
            restoreIntentInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPaused) {
            wasPaused = false;
            long pausedAt = sm3MDNew.core.getSessionTime(this);
            // three hours in the background restarts the session
            if (pausedAt > 0L && System.currentTimeMillis() - pausedAt >= 10800000L) {
                sm3MDNew.core.restartSession(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), intentInfo);
    }

    @Override
    public void onMapReady(GoogleMap cntrl) {
        // setupMap needs mapController, so everything map related waits for this callback.
        mapController = cntrl;
        setupMap();
    }

    /**
     * One map marker built from a result row. Its kind and index point back into the activity's
     * parallel arrays; loadGroups fills either detailData (one merged set of ids and phone rows)
     * or ids and lines (one phone row set per subcategory), which the info window, detail and
     * favourite paths then read.
     */
    private class MarkerItem implements ClusterItem {
        /**
         * ids and lines are paired by index; dedupeGroups removes entries from both together.
         */
        private Vector<Integer> ids;
        private Vector<String[]> lines;
        /**
         * [0] is an int array of subcategory ids and [1] the string rows for them.
         */
        private Object[] detailData;
        private int type;
        private int index;
        private String[] info;
        /**
         * Sub name row of grouped markers; null for flat list markers.
         */
        private String[] extra;
        private LatLng position;

        public MarkerItem(String[] itemInfo, String[] latlng) {
            this.info = itemInfo;
            this.extra = null;
            String lt = latlng[0], lg = latlng[1];
            // Blank or null coordinates become 0.0 instead of failing to parse.
            double lat = (lt != null && lt.trim().length() > 0) ? Double.parseDouble(lt) : 0.0;
            double lng = (lg != null && lg.trim().length() > 0) ? Double.parseDouble(lg) : 0.0;
            position = new LatLng(lat, lng);
        }

        public MarkerItem(String[] itemInfo, String[] subNames, String[] latlng) {
            this.info = itemInfo;
            this.extra = subNames;
            String lt = latlng[0], lg = latlng[1];
            double lat = (lt != null && lt.trim().length() > 0) ? Double.parseDouble(lt) : 0.0;
            double lng = (lg != null && lg.trim().length() > 0) ? Double.parseDouble(lg) : 0.0;
            position = new LatLng(lat, lng);
        }

        /**
         * Returns the rows half of detailData, or null before loadGroups has set it.
         */
        private String[] getSubNames() {
            if (detailData == null) return null;
            return (String[]) detailData[indexSecond];
        }

        private int[] getExtraIds() {
            if (detailData == null) return null;
            return (int[]) detailData[indexFirst];
        }

        private boolean isBranchType() {
            // True for markers from mapItemData, whose rows come with a sub name row.
            return type == typeMultiSub || type == typeMultiMain;
        }

        private boolean isSubType() {
            // True for markers from the second half of either result set.
            return type == typeSubList || type == typeMultiSub;
        }

        /**
         * Merges neighbouring groups with the same number of phone rows. Each group is compared
         * with the next, and the last with the first; a match records both ids, removes both
         * groups and adds their rows, without duplicates, to one merged set in detailData. With
         * two groups only one comparison is made. For example groups 4, 7 and 9 with 2, 2 and 3
         * rows merge 4 and 7 and leave 9 as its own group.
         */
        private void dedupeGroups() {
            Vector<Integer> v_1 = new Vector<Integer>();
            Vector<Integer> idsToRemove = new Vector<Integer>();
            Vector<String> v_2 = new Vector<String>();
            int len = lines.size();
            for (int i = indexFirst; i < len; i++) {
                String[] rows1, rows2;
                int id1, id2;
                if (i < len - indexSecond) {
                    rows1 = lines.get(i);
                    rows2 = lines.get(i + indexSecond);
                    id1 = ids.get(i);
                    id2 = ids.get(i + indexSecond);
                } else {
                    rows1 = lines.get(i);
                    rows2 = lines.get(indexFirst);
                    id1 = ids.get(i);
                    id2 = ids.get(indexFirst);
                }
                if (rows1.length == rows2.length) {
                    // Sorting puts both row sets in the same order before they are copied into the
                    // merged set.
                    Arrays.sort(rows1);
                    Arrays.sort(rows2);
                    if (!v_1.contains(id1))
                        v_1.add(id1);
                    if (!v_1.contains(id2))
                        v_1.add(id2);
                    if (!idsToRemove.contains(id1))
                        idsToRemove.add(id1);
                    if (!idsToRemove.contains(id2))
                        idsToRemove.add(id2);
                    for (int j = indexFirst, jj = rows1.length; j < jj; j++) {
                        String s = rows1[j];
                        if (!v_2.contains(s))
                            v_2.add(s);
                    }
                    for (int k = indexFirst, kk = rows2.length; k < kk; k++) {
                        String s = rows2[k];
                        if (!v_2.contains(s))
                            v_2.add(s);
                    }
                }
                if (len == 2) break;
            }
            // Removal by id after the loop keeps indexes valid while the comparisons run.
            if (idsToRemove.size() > indexFirst) {
                for (Integer removeId : idsToRemove) {
                    int pos = ids.indexOf(removeId);
                    if (pos < indexFirst) continue;
                    ids.remove(pos);
                    lines.remove(pos);
                }
            }
            // detailData is only replaced when at least one pair merged.
            if (v_2.size() > indexFirst) {
                detailData = new Object[2];
                int cnt = v_1.size();
                int[] idArray = new int[cnt];
                for (int i = indexFirst; i < cnt; i++) {
                    idArray[i] = v_1.get(i);
                }
                detailData[indexFirst] = idArray;
                String[] rows = new String[v_2.size()];
                v_2.copyInto(rows);
                detailData[indexSecond] = rows;
            }
        }

        /**
         * Loads the business's phone rows once; any loaded field makes later calls return at once.
         * The id array is picked by marker kind and filled on demand, then narrowed to known and
         * selected subcategories when there are several. Sub-type markers with several ids load
         * one row for a randomly picked id; main-type markers load one row per selected id, in
         * selectedIds order, and then merge matching groups. A single id loads its row into
         * detailData.
         */
        private void loadGroups() {
            if (ids != null || lines != null || detailData != null) return;
            boolean isSub = isSubType();
            boolean isBranch = isBranchType();
            int lineNo = Integer.parseInt(info[8]);
            int[] idArray;
            if (isBranch) {
                if (isSub) {
                    if (multiItemIds[getPos()] == null) {
                        multiItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(mapItemData[indexSecond][indexSecond][getPos()][12]));
                    }
                    idArray = multiItemIds[getPos()];
                } else {
                    if (subItemIds[getPos()] == null) {
                        subItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(mapItemData[indexFirst][indexSecond][getPos()][12]));
                    }
                    idArray = subItemIds[getPos()];
                }
            } else if (isSub) {
                if (listItemIds[getPos()] == null) {
                    listItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(listItems2[getPos()][12]));
                }
                idArray = listItemIds[getPos()];
            } else {
                if (mainItemIds[getPos()] == null) {
                    mainItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(listItems1[getPos()][12]));
                }
                idArray = mainItemIds[getPos()];
            }
            int cnt = idArray.length;
            if (cnt > indexSecond) {
                idArray = filterVisible(idArray);
                cnt = idArray.length;
            }
            if (cnt > indexSecond) {
                if (isSub) {
                    int pos = sm3MDNew.core.randomIndex(cnt);
                    detailData = new Object[2];
                    detailData[indexFirst] = idArray;
                    detailData[indexSecond] = sm3MDNew.core.dataQuery.loadRow(lineNo, idArray[pos], isSub);
                } else {
                    List<Integer> lst = toIntList(idArray);
                    lines = new Vector<String[]>();
                    ids = new Vector<Integer>();
                    for (Integer selected : selectedIds) {
                        int id = selected;
                        if (!lst.contains(id)) continue;
                        ids.add(id);
                        lines.add(sm3MDNew.core.dataQuery.loadRow(lineNo, id, isSub));
                    }
                    // With fewer than two groups nothing is merged and the single group stays in
                    // ids and lines.
                    if (lines.size() < 2) return;
                    dedupeGroups();
                }
            } else {
                detailData = new Object[2];
                detailData[indexFirst] = idArray;
                detailData[indexSecond] = sm3MDNew.core.dataQuery.loadRow(lineNo, idArray[indexFirst], isSub);
            }
        }

        /**
         * Keeps the input order, unlike filterSelected, and returns null when nothing remains.
         */
        private int[] filterVisible(int[] idArray) {
            int cnt = idArray.length;
            Vector<Integer> v_2 = new Vector<Integer>();
            for (int i = indexFirst; i < cnt; i++) {
                if (itemsById.containsKey(idArray[i]) && selectedIds.contains(idArray[i])) {
                    v_2.add(idArray[i]);
                }
            }
            int subCount = v_2.size();
            int[] ids_2;
            if (subCount > indexFirst) {
                ids_2 = new int[subCount];
                for (int i = indexFirst; i < subCount; i++) {
                    ids_2[i] = v_2.get(i);
                }
            } else {
                ids_2 = null;
            }
            return ids_2;
        }

        /**
         * Chooses the marker icon from the main categories that own this business's subcategories
         * and are currently selected, using the position appended in loadCategories. Two or more
         * give mixIcon, one gives its icon and none gives the icon of selectedMainIndex. For
         * example ids under main categories 0 and 3, with only 3 selected, give itemIcons[3].
         */
        private Bitmap getIconBitmap() {
            int[] idArray;
            if (isBranchType()) {
                if (isSubType()) {
                    if (multiItemIds[getPos()] == null) {
                        multiItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(mapItemData[indexSecond][indexSecond][getPos()][12]));
                    }
                    idArray = multiItemIds[getPos()];
                } else {
                    if (subItemIds[getPos()] == null) {
                        subItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(mapItemData[indexFirst][indexSecond][getPos()][12]));
                    }
                    idArray = subItemIds[getPos()];
                }
            } else if (isSubType()) {
                if (listItemIds[getPos()] == null) {
                    listItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(listItems2[getPos()][12]));
                }
                idArray = listItemIds[getPos()];
            } else {
                if (mainItemIds[getPos()] == null) {
                    mainItemIds[getPos()] = sm3MDNew.core.dataQuery.getTypeIds(Integer.parseInt(listItems1[getPos()][12]));
                }
                idArray = mainItemIds[getPos()];
            }
            if (idArray == null) return null;
            Vector<Integer> v_2 = new Vector<Integer>();
            int idCount = idArray.length;
            for (int i = indexFirst; i < idCount; i++) {
                int id = idArray[i];
                if (itemsById.containsKey(id)) {
                    String[] rows = itemsById.get(id);
                    int mainPos = Integer.parseInt(rows[rows.length - indexSecond]);
                    if (mainSelected[mainPos] && !v_2.contains(mainPos)) {
                        v_2.add(mainPos);
                    }
                }
            }
            if (v_2.size() > indexSecond) {
                return mixIcon;
            }
            return itemIcons[v_2.isEmpty() ? selectedMainIndex : v_2.get(indexFirst)];
        }

        /**
         * Sub-type markers return 0, which makes the renderer use getIconBitmap; others use the
         * type 2 icon for column 8 of the sub name row when grouped or of the info row when flat.
         */
        private int getIconRes() {
            if (isSubType()) return indexFirst;
            int nameID = Integer.parseInt(isBranchType() ? extra[8] : info[8]);
            return sm3MDNew.core.getIconResource(2, nameID);
        }

        /**
         * In playDir mode column 8 is appended on a new line.
         */
        private String buildSnippet() {
            if (sm3MDNew.playDir) {
                return sm3MDNew.core.dataQuery.getDisplayName(extra, info, indexSecond, languageIndex) + "\n" + info[8];
            }
            return sm3MDNew.core.dataQuery.getDisplayName(extra, info, indexSecond, languageIndex);
        }

        private String[][] getChildren() {
            // Null when no groups were loaded.
            int cnt = (lines != null) ? lines.size() : indexFirst;
            if (cnt < indexSecond) return null;
            String[][] data = new String[cnt][];
            for (int i = indexFirst; i < cnt; i++) {
                data[i] = lines.get(i);
            }
            return data;
        }

        /**
         * Text for the info window title: the merged names and numbers first, then each group's
         * name and numbers; loadGroups returns at once when already loaded.
         */
        private String buildDetail() {
            loadGroups();
            StringBuffer buf = new StringBuffer();
            if (detailData != null) {
                int[] ides = (int[]) detailData[indexFirst];
                String[] rows = (String[]) detailData[indexSecond];
                for (int id : ides) {
                    buf.append(sm3MDNew.core.getLocalizedName(itemsById.get(id), languageIndex) + "\n");
                }
                buf.append(joinAddresses(rows) + "\n");
            }
            if (lines != null) {
                int len = lines.size();
                if (len > indexFirst) {
                    for (int i = indexFirst; i < len; i++) {
                        buf.append(sm3MDNew.core.getLocalizedName(itemsById.get(ids.get(i)), languageIndex) + "\n");
                        buf.append(joinAddresses(lines.get(i)));
                        buf.append((i < len - indexSecond) ? "\n" : "");
                    }
                }
            }
            return buf.toString().trim();
        }

        /**
         * Joins the formatted numbers, field 2 of each parsed row, with commas.
         */
        private String joinAddresses(String[] rows) {
            int len = rows.length;
            StringBuffer buf = new StringBuffer();
            for (int i = indexFirst; i < len; i++) {
                String[] data = sm3MDNew.core.dataQuery.parsePhone(rows[i]);
                buf.append(sm3MDNew.core.formatPhone(data[2], true));
                buf.append((i < len - indexSecond) ? ", " : "");
            }
            return buf.toString().trim();
        }

        private int[] getIdArray() {
            // Null when no groups were loaded, matching getChildren.
            int cnt = (ids != null) ? ids.size() : indexFirst;
            if (cnt < indexSecond) return null;
            int[] idArray = new int[cnt];
            for (int i = indexFirst; i < cnt; i++) {
                idArray[i] = ids.get(i);
            }
            return idArray;
        }

        public Object[] getExtra() {
            return detailData;
        }

        public void setPos(int p1) {
            index = p1;
        }

        public void setType(int p1) {
            type = p1;
        }

        /**
         * Title and snippet stay null here; the renderer and the handler set them on the marker
         * itself.
         */
        @Override
        public String getSnippet() {
            return null;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        public String[] getDetail() {
            return info;
        }

        public int getPos() {
            return index;
        }

        public int getType() {
            return type;
        }

        public String[] getSubNamesRaw() {
            return extra;
        }

        public Vector<String[]> getSubs() {
            return lines;
        }

        public Vector<Integer> getIds() {
            return ids;
        }
    }

    /**
     * Created on the main thread in initFields, so its messages run there; worker threads use it
     * for every UI change. Messages after destruction are dropped, and each remaining message
     * first closes the wait dialog.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (isDestroyed()) return;
            dismissWaitDialog();
            switch (msg.what) {
                case messageMapReady:
                    // The panel drops to the half height so more of the map shows the new markers.
                    slidingPanel.setPanelHeight(panelHalfHeight);
                    showMarkersAt(searchCenter);
                    break;
                case messageShowDetail:
                    showInfoPanel();
                    // The info dialog is created on first use and reshown later.
                    if (progressDialog == null) showProgress();
                    else if (!progressDialog.isShowing()) progressDialog.show();
                    break;
                case messageHeader:
                    updateSponsor();
                    break;
                case messageNoData: {
                    // No data clears the old markers and circle so nothing from an earlier search
                    // remains, then shows the localized notice.
                    clearMap();
                    updateSponsor();
                    String m = getResources().getStringArray(R.array.NoDataAvailable)[languageIndex];
                    sm3MDNew.core.viewBuilder.showToast(MainCategoryNearest.this, m, indexFirst, false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);
                    break;
                }
                case messageInfoWindow: {
                    Bundle data = msg.getData();
                    String addr = data.getString(getResources().getString(R.string.IntentExtra_Address));
                    double lat = data.getDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude));
                    double lng = data.getDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude));
                    Marker marker = (Marker) msg.obj;
                    // The title holds the detail text and the snippet the name, plus coordinates
                    // in playDir mode and the address when known; InfoWindowAdapter shows both.
                    marker.setTitle(selectedItem.buildDetail());
                    marker.setSnippet(selectedItem.buildSnippet() + ((sm3MDNew.playDir) ? ("\n" + lat + ", " + lng) : "") + ((addr != null) ? ("\n" + addr) : ""));
                    marker.showInfoWindow();
                    Projection proj = mapController.getProjection();
                    Point pt = proj.toScreenLocation(selectedItem.getPosition());
                    // shift the camera so the opened info window stays in view
                    pt.y = (int) (pt.y - zoomLevel * 35.0F);
                    // At zoom 15 the point used is 525 px above the marker, so the marker ends up
                    // that far below the screen centre.
                    LatLng center = proj.fromScreenLocation(pt);
                    mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
                    break;
                }
                case messageLocation:
                    if (lastSearchCenter == null && !locationReady && hasLocationPermission()) {
                        try {
                            Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (loc != null) {
                                lastSearchCenter = new LatLng(loc.getLatitude(), loc.getLongitude());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (lastSearchCenter == null) break;
                    searchCenter = lastSearchCenter;
                    searchNearby(true);
                    break;
                case messageOpenDetail:
                    // A failed clone is only logged and nothing opens.
                    try {
                        openBranch(intentInfo.clone(), (String[]) msg.obj);
                    } catch (CloneNotSupportedException ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Background loader keyed by the first parameter. taskLoad fetches city categories, sponsor
     * and shortcut data and, in map layout, the sponsor pair and main categories; taskSync runs
     * the online sync; taskShortcut takes a shortcut position as second parameter and decides its
     * target with buildLoadResult.
     */
    private class LoadDataTask extends AsyncTask<Integer, Void, Message> {
        @Override
        protected Message doInBackground(Integer... p1) {
            Message msg = new Message();
            msg.what = p1[indexFirst];
            int mode = p1[indexFirst];
            switch (mode) {
                case taskLoad: {
                    int firstType = Integer.parseInt(currentItem[currentItem.length - indexSecond]);
                    mainItems = sm3MDNew.core.dataQuery.getCityCategories(firstType);
                    int[] ids = sm3MDNew.core.dataQuery.getSponsorPair(firstType);
                    if (ids != null) {
                        mainCategory = sm3MDNew.core.dataQuery.getSponsorRow(ids[indexFirst]);
                        intentInfo.setIcons(mainCategory);
                        intentInfo.setCount(ids[indexSecond]);
                    }
                    subItems = sm3MDNew.core.dataQuery.getShortcuts(firstType);
                    if (isMapLayout) {
                        loadSponsorData(firstType);
                        loadCategories();
                    }
                    break;
                }
                case taskSync:
                    sm3MDNew.core.feedUpdater.syncBusinessOnline(MainCategoryNearest.this);
                    sm3MDNew.core.feedUpdater.syncBusinessOnlineImages(MainCategoryNearest.this);
                    break;
                case taskShortcut: {
                    int itemPos = p1[indexSecond];
                    Message result = buildLoadResult(itemPos);
                    // For a shortcut, arg2 carries the target code and arg1 the type, because what
                    // must stay the task code.
                    msg.arg1 = result.arg1;
                    msg.arg2 = result.what;
                    msg.obj = result.obj;
                    break;
                }
                default:
                    break;
            }
            return msg;
        }

        @Override
        protected void onPostExecute(Message result) {
            super.onPostExecute(result);
            // Runs on the main thread; a destroyed activity ignores the result.
            if (isDestroyed()) return;
            dismissWaitDialog();
            int what = result.what;
            if (what == taskLoad) {
                // setupList and, in map layout, buildShortcuts and setupMapOverlay need the data
                // loaded above, so they run only here.
                setupList();
                if (isMapLayout) {
                    buildShortcuts();
                    setupMapOverlay();
                }
            } else if (what == taskShortcut) {
                int target = result.arg2;
                Intent intent;
                if (target == indexFirst) {
                    String[][] data = (String[][]) result.obj;
                    // The flag row from buildLoadResult becomes locShown when it holds "1".
                    openSubCategory(data[indexSecond], result.arg1, true, Integer.parseInt(data[indexFirst][indexFirst]) == indexSecond);
                    intent = null;
                } else if (target == indexSecond) {
                    intent = new Intent(MainCategoryNearest.this, CategorySplashScreen.class);
                } else if (target == 2) {
                    intent = new Intent(MainCategoryNearest.this, Business.class);
                } else {
                    intent = null;
                }
                if (intent != null) {
                    intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), intentInfo);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Serves two lists: with no arguments it shows mainItems in the main list, with rows it shows
     * the sub dialog's subcategory names.
     */
    private class ListAdapter2 extends BaseAdapter {
        private int modeMain = 1;
        private int modeSub = 2;
        private int mode;
        private String[][] rows;

        public ListAdapter2() {
            mode = 1;
        }

        public ListAdapter2(String[][] rw) {
            rows = rw;
            mode = 2;
        }

        /**
         * Language 0 shows column 0 and, unless flag is set, column 1 underneath; other languages
         * show the localized name over column 0. Rows alternate between the two list colours.
         */
        private View getRowView(int position, View cnv, ViewGroup par) {
            View v = cnv;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.row2, null);
                v.findViewById(R.id.r2_Rlbl).setVisibility(View.GONE);
                TextView t1 = (TextView) v.findViewById(R.id.r2_lbl1);
                TextView t2 = (TextView) v.findViewById(R.id.r2_lbl2);
                t1.setTextAppearance(MainCategoryNearest.this, R.style.MyTextStyleBlack);
                t2.setTextAppearance(MainCategoryNearest.this, R.style.MyTextStyleBlack);
                t1.setTypeface(iconFont);
                t2.setTypeface(iconFont);
            }
            TextView tv2 = (TextView) v.findViewById(R.id.r2_lbl2);
            if (languageIndex == indexFirst) {
                ((TextView) v.findViewById(R.id.r2_lbl1)).setText(TextFormatter.format(mainItems[position][indexFirst]));
                if (sm3MDNew.flag) {
                    tv2.setVisibility(View.GONE);
                } else {
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(TextFormatter.format(mainItems[position][indexSecond]));
                }
            } else {
                tv2.setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.r2_lbl1)).setText(TextFormatter.format(sm3MDNew.core.getLocalizedName(mainItems[position], languageIndex)));
                tv2.setText(TextFormatter.format(mainItems[position][indexFirst]));
            }
            if ((position % 2) == 0) {
                v.setBackgroundColor(colors[indexFirst]);
            } else {
                v.setBackgroundColor(colors[indexSecond]);
            }
            return v;
        }

        /**
         * Each label gets its position as tag and its own click listener, so the dialog does not
         * rely on onItemClick.
         */
        private View getSubRowView(int position, View cnv) {
            View v = cnv;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.row1, null);
                TextView tv = (TextView) v.findViewById(R.id.r1_Lbl);
                tv.setTextAppearance(MainCategoryNearest.this, R.style.MyTextStyleBlack);
                tv.setTypeface(iconFont);
                ((LinearLayout) v.findViewById(R.id.r1LlMain)).measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            TextView tv = (TextView) v.findViewById(R.id.r1_Lbl);
            tv.setText(TextFormatter.format(sm3MDNew.core.getLocalizedName(rows[position], languageIndex)));
            tv.setTag(Integer.valueOf(position));
            tv.setOnClickListener(p1 -> onRowClick(p1));
            if ((position % 2) == 0) {
                v.setBackgroundColor(colors[indexFirst]);
            } else {
                v.setBackgroundColor(colors[indexSecond]);
            }
            return v;
        }

        private void onRowClick(View p1) {
            openSubItem((Integer) p1.getTag());
        }

        /**
         * In favourite mode the tapped id is saved; otherwise the detail screen opens with just
         * that id and one row loaded for it, with the group data passed as null.
         */
        private void openSubItem(int index) {
            int[] ids = (int[]) subcategoryList.getTag(R.id.id_AroundMe_subcategory_lineNos);
            boolean isFavourite = (Boolean) favouriteLabel.getTag(R.id.id_AroundMe_onFavouriteClick);
            boolean isType2 = selectedItem.isBranchType();
            if (isFavourite) {
                addFavourite(ids[index]);
                return;
            }
            String[] data = selectedItem.getDetail();
            Intent intent = new Intent(MainCategoryNearest.this, BusinessDetailShowForMap.class);
            intent.putExtra(getResources().getString(R.string.IntentExtra_DetailShow), data);
            intent.putExtra(getResources().getString(R.string.IntentExtra_Arritem), selectedItem.getSubNamesRaw());
            intent.putExtra(getResources().getString(R.string.IntentExtra_ItemType), new int[] {ids[index]});
            intent.putExtra(getResources().getString(R.string.IntentExtra_CurrentLatitude), (String[]) null);
            intent.putExtra(getResources().getString(R.string.IntentExtra_ListItem), (int[]) null);
            intent.putExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo), isType2);
            int lineNo = Integer.parseInt(data[8]);
            String[] row = sm3MDNew.core.dataQuery.loadRow(lineNo, ids[index], false);
            intent.putExtra(getResources().getString(R.string.IntentExtra_ArrCount), 1);
            intent.putExtra(getResources().getString(R.string.IntentExtra_ItemPrefix) + "0", row);
            startActivity(intent);
        }

        @Override
        public int getCount() {
            if (mode == modeMain) {
                return (mainItems != null) ? mainItems.length : indexFirst;
            }
            return (rows != null) ? rows.length : indexFirst;
        }

        @Override
        public Object getItem(int p1) {
            return null;
        }

        @Override
        public long getItemId(int p1) {
            return 0L;
        }

        @Override
        public View getView(int position, View cnv, ViewGroup par) {
            if (mode == modeMain) {
                return getRowView(position, cnv, par);
            }
            return getSubRowView(position, cnv);
        }
    }

    /**
     * Draws markers with category icons: single items with their own icon, and clusters with up to
     * four icons combined plus the count.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<MarkerItem> {
        private IconGenerator iconGenerator;
        private ImageView multiIconView;
        private ImageView singleIconView;
        private int iconSize;
        private IconGenerator singleIconGenerator;

        public ClusterRenderer() {
            super(MainCategoryNearest.this, MainCategoryNearest.this.mapController, MainCategoryNearest.this.clusterManager);
            View v = MainCategoryNearest.this.getLayoutInflater().inflate(R.layout.custom_multi_icon, null);
            iconGenerator = new IconGenerator(MainCategoryNearest.this);
            iconGenerator.setContentView(v);
            multiIconView = (ImageView) v.findViewById(R.id.CustomMultiIconImgV);
            ((TextView) v.findViewById(R.id.text)).setTypeface(TextFormatter.getTypeface(MainCategoryNearest.this));
            singleIconView = new ImageView(MainCategoryNearest.this.getApplicationContext());
            iconSize = (int) MainCategoryNearest.this.getResources().getDimension(R.dimen.map_custom_icon_size);
            singleIconView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
            singleIconGenerator = new IconGenerator(MainCategoryNearest.this);
            singleIconGenerator.setContentView(singleIconView);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MarkerItem> cluster, MarkerOptions options) {
            // Up to four item icons are drawn in a square of iconSize; items without a resource
            // use their bitmap, or the default icon when that is null.
            List<Drawable> drLst = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
            int width = iconSize;
            for (MarkerItem item : cluster.getItems()) {
                if (drLst.size() == 4) break;
                int resId = item.getIconRes();
                Drawable drawable;
                if (resId == 0) {
                    Bitmap icn = item.getIconBitmap();
                    if (icn != null) {
                        drawable = new BitmapDrawable(MainCategoryNearest.this.getResources(), icn);
                    } else {
                        drawable = MainCategoryNearest.this.getResources().getDrawable(defaultMarkerIcon);
                    }
                } else {
                    drawable = MainCategoryNearest.this.getResources().getDrawable(resId);
                }
                drawable.setBounds(0, 0, width, width);
                drLst.add(drawable);
            }
            Drawable combined = new MultiDrawable(drLst);
            combined.setBounds(0, 0, width, width);
            multiIconView.setImageDrawable(combined);
            options.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MarkerItem> cluster) {
            // Groups of up to three markers stay separate; four or more are drawn as one cluster.
            return cluster.getSize() > 3;
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem mi, MarkerOptions options) {
            // Same icon choice as for clusters; the snippet is set as title so the marker has
            // text.
            int iconRes = mi.getIconRes();
            if (iconRes == 0) {
                Bitmap icn = mi.getIconBitmap();
                if (icn != null) {
                    singleIconView.setImageBitmap(icn);
                } else {
                    singleIconView.setImageResource(defaultMarkerIcon);
                }
            } else {
                singleIconView.setImageResource(iconRes);
            }
            options.icon(BitmapDescriptorFactory.fromBitmap(singleIconGenerator.makeIcon())).title(mi.buildSnippet());
        }
    }

    /**
     * Returning null from getInfoWindow keeps the default frame, filled by getInfoContents with
     * the snippet above the title set by the handler.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        public InfoWindowAdapter(Context cntx) {
        }

        @Override
        public View getInfoContents(Marker marker) {
            View v = MainCategoryNearest.this.getLayoutInflater().inflate(R.layout.row1, null);
            TextView lbl = (TextView) v.findViewById(R.id.r1_Lbl);
            lbl.setSingleLine(false);
            lbl.setText(TextFormatter.format(marker.getSnippet()) + "\n" + marker.getTitle());
            lbl.setTextAppearance(MainCategoryNearest.this, R.style.MyTextStyleBlack);
            lbl.setTypeface(iconFont);
            lbl.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            return v;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * One page per main category, each a SubCategoryFragment with its subcategory rows, flags,
     * position and language in the arguments; checkbox changes come back through onSubItemChecked.
     */
    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mainData.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // On notifyDataSetChanged the fragment of the selected main category receives its
            // current flags; the inherited result keeps the page in place rather than recreating
            // it.
            if (object instanceof SubCategoryFragment) {
                SubCategoryFragment frag = (SubCategoryFragment) object;
                int pos = frag.getArguments().getInt(MainCategoryNearest.this.getResources().getString(R.string.IntentExtra_ListItem));
                if (pos == selectedMainIndex) {
                    frag.setSelectedItems(subSelected[pos]);
                }
            }
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            SubCategoryFragment frag = new SubCategoryFragment();
            frag.setResultListener(new ResultListener() {
                    @Override
                    public void onResult(Object btn, boolean isChecked, boolean other) {
                        onSubItemChecked((CompoundButton) btn, isChecked);
                    }
                });
            frag.setTitle(sm3MDNew.core.getLocalizedName(mainData[position], languageIndex));
            Bundle bundle = new Bundle();
            int limit = subItemData[position].length;
            String pref = MainCategoryNearest.this.getResources().getString(R.string.IntentExtra_ItemPrefix);
            bundle.putInt(MainCategoryNearest.this.getResources().getString(R.string.IntentExtra_ArrCount), limit);
            // Rows go in one entry each under the item prefix plus index, with the count stored
            // alongside.
            for (int i = indexFirst; i < limit; i++) {
                bundle.putStringArray(pref + i, subItemData[position][i]);
            }
            bundle.putBooleanArray(MainCategoryNearest.this.getResources().getString(R.string.IntentExtra_Arritem), subSelected[position]);
            bundle.putInt(MainCategoryNearest.this.getResources().getString(R.string.IntentExtra_ListItem), position);
            bundle.putInt(MainCategoryNearest.this.getResources().getString(R.string.IntentExtra_ItemType), languageIndex);
            frag.setArguments(bundle);
            return frag;
        }
    }
}
