/*
 * Shows rows of item data as clustered markers on a Google Map and lets the user call the phone
 * numbers of the selected item. onCreate reads the intent extras into itemsData and the target
 * coordinates, then initViews prepares the views and requests the map asynchronously. onMapReady
 * hands the map to setupMap, which wires the ClusterManager, MarkerRenderer and InfoWindowAdapter
 * and then turns each valid row into a LocationItem. Selecting an item fills the shared detail
 * view and sets the phone label's tag, which decides whether a tap dials one number directly or
 * opens a dialog listing several. dialNumber keeps the number in pendingCallData so that the
 * runtime permission callback can continue the call.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3DIRApplication;
import com.sm3.MDNew.ygn.sm3MDNew;

import app.evsato.AppController;
import graphics.MultiDrawable;
import text.TextFormatter;
import util.StringSplitter;

import java.util.ArrayList;
import java.util.List;

public class ShowCustomItemLocation extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Parcelable read from the intent; only the first group returned by its getAllItems() becomes
     * itemsData.
     */
    private BusinessIntentExtraInfo intentInfo;
    /**
     * Each row holds type, title, description, address, latitude and longitude at indices 0 to 5;
     * addItemMarkers skips rows shorter than minFieldCount.
     */
    private String[][] itemsData;
    /**
     * When true, every item uses listItemIndex as its icon instead of looking one up from the
     * row's type field.
     */
    private boolean fromArrayItem;
    private int listItemIndex;
    /**
     * Set by initViews when there is more than one row; while true, marker clicks, map taps and
     * dialog dismissal show or hide phoneLabel.
     */
    private boolean hasMultipleItems;
    /**
     * Its tag under id_direct_call_phNo holds a single number to dial directly, or null, meaning a
     * tap opens the dialog with the number list.
     */
    private TextView phoneLabel;
    private View detailView;
    /**
     * Read from the intent; when both are 0, addItemMarkers adopts the first valid row's
     * coordinates, and every row at exactly these coordinates has its detail shown.
     */
    private double currentLat;
    private double currentLng;
    private GoogleMap map;
    private Typeface typeface;
    /**
     * Stays null until addItemMarkers sees at least one row, and onMapLoaded then skips moving the
     * camera.
     */
    private LatLngBounds.Builder boundsBuilder;
    private ClusterManager<LocationItem> clusterManager;
    /**
     * The last item passed to showItemDetail; dialNumber and the permission callback read its
     * label for the call dialog.
     */
    private LocationItem selectedItem;
    /**
     * Pixel size of the Padding10 dimension, used for margins and also as the unit of the camera
     * offset in onMapLoaded.
     */
    private int padding;
    /**
     * Created on the first phoneLabel tap that has no direct number, then shown again on later
     * taps.
     */
    private Dialog progressDialog;
    /**
     * Bitmap drawn for any item whose icon type is 0.
     */
    private Bitmap currentLocationIcon;
    private int localeIndex;
    /**
     * Kept in a field because, on a permission request, the call continues later in
     * onRequestPermissionsResult.
     */
    private String[] pendingCallData;
    /**
     * Equals lngIndex + 1, so rows that pass this check can be read at every index below without
     * going out of range.
     */
    private final int minFieldCount = 6;
    private final int typeIndex = 0;
    private final int titleIndex = 1;
    private final int descriptionIndex = 2;
    private final int addressIndex = 3;
    private final int latIndex = 4;
    private final int lngIndex = 5;
    private int permissionRequestCode = 10;

    /**
     * Set only when onPause finds the user leaving the app; onResume then checks whether the
     * session has expired.
     */
    private boolean wasPaused = false;


    /**
     * Draws markers to a Map.
     */
    private class MarkerRenderer extends DefaultClusterRenderer<LocationItem> {

        // Cluster
        private ImageView clusterImage;
        /**
         * Renders the inflated custom_multi_icon layout, holding the image collage and the item
         * count, into a single marker bitmap.
         */
        private IconGenerator clusterIconGenerator;

        // Item 
        private ImageView markerImage;
        /**
         * Wraps only markerImage, so a single item's marker is just its icon.
         */
        private IconGenerator markerIconGenerator;

        private int iconSize;


        public MarkerRenderer() {
            // The superclass needs both map and clusterManager, so this renderer can be built only
            // after setupMap has assigned them.
            super(ShowCustomItemLocation.this, map, clusterManager);
          
            // Cluster
            View clusterLayout = getLayoutInflater().inflate(R.layout.custom_multi_icon, null);
            clusterIconGenerator = new IconGenerator(ShowCustomItemLocation.this);
            clusterIconGenerator.setContentView(clusterLayout);
            clusterImage = (ImageView) clusterLayout.findViewById(R.id.CustomMultiIconImgV);
            ((TextView) clusterLayout.findViewById(R.id.text)).setTypeface(typeface);

            // Item
            markerImage = new ImageView(getApplicationContext());
            // The same dimension serves as both width and height, giving square icons.
            iconSize = (int) getResources().getDimension(R.dimen.map_custom_icon_size);
            markerImage.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
            markerIconGenerator = new IconGenerator(ShowCustomItemLocation.this);
            markerIconGenerator.setContentView(markerImage);

        }

        
        @Override
        protected void onBeforeClusterRendered(Cluster<LocationItem> cluster, MarkerOptions markerOptions) {
    
            List<Drawable> multiImages = new ArrayList<>(Math.min(4, cluster.getSize()));
            Drawable edition = null;
            int height = iconSize;

            // Take only first 4 image icons to show in multi drawable

            for (LocationItem item : cluster.getItems()) {
                // Collects at most four drawables; items whose drawable is null are skipped, so
                // the collage may hold fewer.
                if (multiImages.size() == 4) break;
                
                int itemType = item.getIconType();
                // Type 0 stands for the generated current-location bitmap; any other value is used
                // as a drawable resource id.
                if (itemType == 0) {
                    edition = new BitmapDrawable(getResources(), currentLocationIcon);
                }
                else {
                    edition = getResources().getDrawable(itemType);
                }
                
                if (edition == null) continue;
                
                // Each drawable gets the same square bounds so that MultiDrawable can arrange
                // them.
                edition.setBounds(0, 0, height, height);
                multiImages.add(edition);
            }

            Drawable mDrawable = new MultiDrawable(multiImages);
            mDrawable.setBounds(0, 0, height, height);

            clusterImage.setImageDrawable(mDrawable);
            // The text is the cluster size, so a cluster of 7 items shows "7" with the collage of
            // up to four icons.
            Bitmap placeIcon = clusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(placeIcon));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<LocationItem> cluster) {
            // Two or more items form a cluster, and a single item gets its own marker.
            return cluster.getSize() > 1;
        }

        

        @Override
        protected void onBeforeClusterItemRendered(LocationItem item, MarkerOptions options) {
            // Same icon rule as clusters: 0 gives the current-location bitmap, any other value is
            // a resource id.
            int icon = item.getIconType();
            
            if (icon == 0) {
                markerImage.setImageBitmap(currentLocationIcon);
            }
            else {
                markerImage.setImageResource(icon);
            }

            // The marker title gets the built description and the snippet gets the row's title;
            // InfoWindowAdapter shows the title in r2_lbl1 and the snippet below it in r2_lbl2.
            Bitmap placeIcon = markerIconGenerator.makeIcon();
            options.icon(BitmapDescriptorFactory.fromBitmap(placeIcon)).title(item.buildDescription());
            options.snippet(item.getLabel());
        }
    }


    // Map item built from one row of item data
    private class LocationItem implements ClusterItem {

        /**
         * The row array is kept as passed, so getAddress returns whatever the address field holds
         * at that moment.
         */
        private String[] fields;
        private LatLng position;

        public LocationItem(String[] fields) {
            this.fields = fields;
            String strLat = fields[latIndex];
            String strLng = fields[lngIndex];

            // A null or blank value becomes 0; any other text that is not a number makes
            // Double.parseDouble throw NumberFormatException.
            double lat = (strLat != null && strLat.trim().length() > 0) ? Double.parseDouble(strLat) : 0;
            double lng = (strLng != null && strLng.trim().length() > 0) ? Double.parseDouble(strLng) : 0;

            position = new LatLng(lat, lng);

        }
        
        /**
         * With fromArrayItem the icon is listItemIndex; otherwise the type field is parsed as an
         * integer and looked up through getIconResource with group 2, so a non-numeric type
         * throws.
         */
        private int getIconType() {
            int icon = 0;

            if (fromArrayItem)
                icon = listItemIndex;
            else            
                icon = sm3MDNew.core.getIconResource(2, Integer.parseInt(fields[typeIndex]));
           
           return icon;
            
        }

        private String getLabel() {
            String title = fields[titleIndex];
            return title;
        }

        /**
         * Builds the description line, if any, and then each address entry, which parsePhone
         * splits and whose element 2 is formatted and joined with ", ". For example, a description
         * "Shop" and two entries give "Shop\n<number1>, <number2>"; the final trim drops the
         * newline when no number follows.
         */
        private String buildDescription() {
            String description = "";
            StringBuffer sb = new StringBuffer();

            String info = fields[descriptionIndex];
            // A description of one character or only whitespace is left out.
            if (info != null && info.trim().length() > 1) {
                sb.append(fields[descriptionIndex] + "\n");
            } 

            String address = fields[addressIndex];

            // A null address is treated as empty before splitting.
            if (address == null) address = "";
            String[] addressFields = sm3MDNew.core.split(address, sm3MDNew.core.dataQuery.getDelimiter());
            int len = addressFields != null ? addressFields.length : 0;

            for (int i = 0; i < len; i++) {
                String[] detailedData = sm3MDNew.core.dataQuery.parsePhone(addressFields[i]);
                // Only element 2 of the parsed entry, the number text, appears in the description.
                sb.append(sm3MDNew.core.formatPhone(detailedData[2], false));

                if (i < len - 1) {
                    sb.append(", ");
                }
            }

            description = sb.toString().trim();
            return description;

        }

        private String getAddress() {
            return fields[addressIndex];
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

    }

    /**
     * Adds every item to the cluster manager and to the map bounds.
     */

    private void addItemMarkers() {
        // With no rows the method returns before creating boundsBuilder, so onMapLoaded will not
        // move the camera.
        int len = itemsData != null ? itemsData.length : 0;

        if (len < 1) return;

        boundsBuilder = new LatLngBounds.Builder();

        for (String[] data : itemsData) {
            // Null rows and rows with fewer than six fields are neither drawn nor included in the
            // bounds.
            if (data == null || data.length < minFieldCount) continue;
       
            String strLat = data[latIndex];
            String strLng = data[lngIndex];

            // Parses the coordinates the same way LocationItem does, so these values match the
            // item's position.
            double lat = (strLat != null && strLat.trim().length() > 0) ? Double.parseDouble(strLat) : 0;
            double lng = (strLng != null && strLng.trim().length() > 0) ? Double.parseDouble(strLng) : 0;

            // When the intent gave no coordinates, the first valid row becomes the target, so its
            // detail is prepared.
            if (currentLat == 0 && currentLng == 0) {
                currentLat = lat;
                currentLng = lng;
            }

            LocationItem offsetItem = new LocationItem(data);

            // If the point is passed, show its detail
            if ((currentLat == lat) && (currentLng == lng)) {
                showItemDetail(offsetItem);
            }

            // Rows with blank coordinates are included at 0,0, which widens the camera bounds.
            boundsBuilder.include(new LatLng(lat, lng));

            // Items are only queued here; setupMap calls cluster() afterwards to render them.
            clusterManager.addItem(offsetItem);

        }
    }


    /**
     * Draws a custom InfoWindow.
     */

    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated and styled once, then reused for every marker with only its texts replaced.
         */
        private View infoView;


        public InfoWindowAdapter(Context context) {
        }

        @Override
        public View getInfoContents(Marker marker) {


            if (infoView == null) {
            infoView = getLayoutInflater().inflate(R.layout.row2, null);
            View firstLbl = infoView.findViewById(R.id.r2_Rlbl);
            // Hides r2_Rlbl so that only the two text labels show.
            firstLbl.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Centers the label holder horizontally within the window.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            LinearLayout secondLblParent = (LinearLayout) infoView.findViewById(R.id.r2_LabelHolderLl);
            secondLblParent.setLayoutParams(params);

            // Apply styles to title
            TextView secondLbl = (TextView) infoView.findViewById(R.id.r2_lbl1);
            secondLbl.setTextAppearance(ShowCustomItemLocation.this, R.style.MyTextStyleBlackSmall);
            secondLbl.setTypeface(typeface);

            secondLbl.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            // Multi-line, because the title carries the description plus several comma-joined
            // numbers.
            secondLbl.setSingleLine(false);

            // Apply styles to description
            TextView thirdLbl = (TextView) infoView.findViewById(R.id.r2_lbl2);
            thirdLbl.setTextAppearance(ShowCustomItemLocation.this, R.style.MyTextStyleBlackSmall);
            thirdLbl.setTypeface(typeface);

            LinearLayout.LayoutParams fontParams = (LinearLayout.LayoutParams) thirdLbl.getLayoutParams();
            fontParams.width = LayoutParams.WRAP_CONTENT;
            // The Padding2 top margin separates the row title from the description above it.
            fontParams.topMargin = (int) getResources().getDimension(R.dimen.Padding2);
            thirdLbl.setSingleLine(false);
            thirdLbl.setLayoutParams(fontParams);
            }

            // Set label
            TextView secondLbl = (TextView) infoView.findViewById(R.id.r2_lbl1);
            // The marker title is the description built by LocationItem, and the snippet on the
            // next label is the row title.
            secondLbl.setText(TextFormatter.format(marker.getTitle()));
                    
            // Set Description
            TextView thirdLbl = (TextView) infoView.findViewById(R.id.r2_lbl2);
            thirdLbl.setText(TextFormatter.format(marker.getSnippet()));

            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Adds markers to the map and handles the clicks on markers.
     */
    private void setupMap() {
        // Must exist before MarkerRenderer is constructed, since the renderer's constructor passes
        // it to its superclass.
        clusterManager = new ClusterManager<LocationItem>(this, map);
        clusterManager.setRenderer(new MarkerRenderer());

        // Routing camera-idle, marker-click and info-window-click events through the cluster
        // manager lets it recluster on zoom and dispatch clicks to its own listeners.
        map.setOnCameraIdleListener(clusterManager);

        map.setOnMarkerClickListener(clusterManager);

        map.setOnInfoWindowClickListener(clusterManager);


        map.setInfoWindowAdapter(new InfoWindowAdapter(this));
        // Returning false keeps the map's default marker-click handling, so the info window still
        // opens after the detail view is filled.
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<LocationItem>() {
            @Override
            public boolean onClusterItemClick(final LocationItem item) {
                if (hasMultipleItems)
                    phoneLabel.setVisibility(View.VISIBLE);
                showItemDetail(item);      
                return false;
            }
        });


        // Tapping empty map hides the call label again while several items are shown.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (hasMultipleItems)
                    phoneLabel.setVisibility(View.GONE);
            }
        });
        

        // Moves the camera so that all the markers are shown
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // boundsBuilder is non-null only when itemsData had rows, so reading
                // itemsData.length below does not hit null.
                if (boundsBuilder == null) return;
                int offset = 0;
                int len = itemsData.length;
                // the offset depends on the number of markers
                DisplayMetrics metrics = sm3MDNew.core.getDisplayMetrics(ShowCustomItemLocation.this);

                int viewHeight = metrics.heightPixels;

                int dpdValue = metrics.densityDpi ;

                // Screen height in pixels divided by density dpi, rounded up; for example 1920 px
                // at 480 dpi gives 4, and 2000 px gives 5.
                int count = viewHeight / dpdValue;
                if ((viewHeight % dpdValue) > 0) {
                     count = count + 1;
                }

                // For more than 10 rows the offset is (len / count) * padding with integer
                // division, otherwise (len + count) * padding; with padding 30 and count 4, 3 rows
                // give 210 px and 20 rows give 150 px.
                if (len > 10) {
                    offset = (len / count) * padding;
                } else {
                    offset = (len + count) * padding;
                }
                // Runs in onMapLoaded because newLatLngBounds with padding needs the map view to
                // have its size already.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), offset));
            }
        });


        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<LocationItem>() {

            @Override
            public boolean onClusterClick(Cluster<LocationItem> cluster) {
                // Returning true consumes cluster clicks, so tapping a cluster neither zooms nor
                // opens anything.
                return true;
            }
        });



        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<LocationItem>() {
            @Override
            public void onClusterItemInfoWindowClick(LocationItem item) {
            }
        });
        // Markers are added only after the renderer and listeners are in place, and cluster() then
        // draws them.
        addItemMarkers();
        clusterManager.cluster();
       
    }


    /**
     * Shows list of phone numbers if multiple phone numbers exist
     */
    private void showDetailDialog() {


        // A ProgressDialog with a custom theme serves only as a container for detailView.
        progressDialog = new ProgressDialog(this, R.style.CustomDialogTheme);

        progressDialog.show();

        // Sets width to match_parent
        progressDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        // Detail view should not have any padding
        detailView.setPadding(0, 0, 0, 0);
      
        // The same detailView instance that fillDetailView refills, so a later show() displays the
        // latest selection's numbers.
        progressDialog.setContentView(detailView);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog also hides the call label while several items are shown.
                if (hasMultipleItems)
                    phoneLabel.setVisibility(View.GONE);
            }
        });



    }
    /**
     * Records the selection first, because dialNumber later reads the label of selectedItem.
     */
    private void showItemDetail(LocationItem item) {
        selectedItem = item;
        if (detailView == null) {
            detailView = createDetailView();  
        }
        fillDetailView(detailView, selectedItem.getAddress());
    }

    /**
     * Shows phone numbers in an item detail 
     */
    private void fillDetailView(View detailView, String phNumbers) {
 
        View phDetailParent = detailView.findViewById(R.id.BusinessDetailItemLlMain);
        // The main detail block stays hidden; only the number list container is shown below.
        phDetailParent.setVisibility(View.GONE);
        
        // With a null address nothing else changes, so phoneLabel keeps the tag from the previous
        // selection.
        if(phNumbers == null) return;

        String fieldDelimiter = sm3MDNew.core.dataQuery.getDelimiter();
        fieldDelimiter = new StringSplitter(fieldDelimiter).pattern(); //quote
        // The limit of -1 keeps trailing empty entries, so a trailing delimiter still counts as an
        // extra field.
        String[] addressFields = phNumbers.split(fieldDelimiter, -1);
        int fieldCount = addressFields != null ? addressFields.length : 0;
        
        // With a single entry there is no list: the raw text becomes the direct-call tag and a tap
        // on phoneLabel dials it.
        if (fieldCount < 2) {
            phoneLabel.setTag(R.id.id_direct_call_phNo, addressFields[0]);
            return;
        }
        // A null tag makes the next phoneLabel tap open the dialog with the list built below.
        phoneLabel.setTag(R.id.id_direct_call_phNo, null);

        LinearLayout contentContainer = (LinearLayout) detailView.findViewById(R.id.BusinessDetailItemLlRaw);
        contentContainer.removeAllViews();
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setVisibility(View.VISIBLE);

        // Set background for detail view
        
        contentContainer.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_dark);
        contentContainer.setPadding(padding, padding, padding, padding);

        // Each holder row collects up to two number cells side by side.
        LinearLayout holder = sm3MDNew.core.viewBuilder.createEmptyRow(this);
        int[] pre_PhNo = sm3MDNew.core.getContactIconSize();

        for (int i = 0; i < fieldCount; i++) {
            String strInput = addressFields[i];

            String[] detail = sm3MDNew.core.dataQuery.parsePhone(strInput);

            LinearLayout rowHolder = sm3MDNew.core.viewBuilder.createEmptyRow(this);

            // Add phone icon
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            btnParams.gravity = Gravity.CENTER_VERTICAL;

            View imgView;
            // When the parsed type in detail[1] is above 1, an icon from getIconResource group 0
            // is shown; otherwise a glyph is built from detail[0].
            if (Integer.parseInt(detail[1]) > 1) {
                int imgRes = sm3MDNew.core.getIconResource(0, Integer.parseInt(detail[1]));
                imgView = sm3MDNew.core.viewBuilder.createSizedImage(this, imgRes, pre_PhNo, ("android.widget.LinearLayout"));
                imgView.setPadding(padding, 0, 0, 0);
                rowHolder.addView(imgView);

            } else {

                TextView btnCall = sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyleRedNormal);

                CharSequence btnTxt = sm3MDNew.core.formatIconText(detail[0], 0, 1, 1.8f);

                btnCall.setText(btnTxt);
                btnCall.setPadding(padding, 0, 0, 0);
                rowHolder.addView(btnCall, btnParams);
            }

            // Label Text
            TextView lbl = sm3MDNew.core.viewBuilder.createStyledTextView(this, sm3MDNew.core.formatPhone(detail[2], false), R.style.MyTextStyleBlack);
            lbl.setPadding(padding, padding, padding, padding);

            rowHolder.addView(lbl, btnParams);        
            // The parsed entry is stored on the row so that its click handler can dial exactly
            // this number.
            rowHolder.setTag(detail);
            // Apply background for each number
            rowHolder.setBackgroundResource(R.drawable.rounded_square_md_business_yellow_light);
            rowHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] phData = (String[]) v.getTag();                
                    dialNumber(phData);
                }
            });

            // A width of 0 with weight 1 makes the two cells of a row share its width equally,
            // each DIR_DetailPhHeight tall.
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0,(int) (getResources().getDimension(R.dimen.DIR_DetailPhHeight)), 1);

            // Even indices are left cells and get a right margin as a gap; every entry but the
            // last gets a bottom margin.
            int remainder = i % 2;
            if (remainder == 0) {
                contentParams.rightMargin = padding;
            }

            if (i < fieldCount - 1) {
                contentParams.bottomMargin = padding;
            }
            holder.addView(rowHolder, contentParams);
            // When the count is odd, the last entry sits alone in a left cell, so an empty
            // weighted text view fills the right half to keep the cell at half width.
            if (remainder == 0 && ((fieldCount % 2) != 0) && (i >= (fieldCount - 1))) {
                TextView txt = sm3MDNew.core.viewBuilder.createStyledTextView(this, "", R.style.MyTextStyle);
                txt.setPadding(padding, padding, padding, padding);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, 1);
                holder.addView(txt, params);
            }
            int position = i;
            if (fieldCount < 2) {
                contentContainer.addView(holder);
                break;
            } else {
                // A row is added after each odd index and a new holder started; the last even
                // index adds its half-filled row. For 3 numbers, i=1 adds cells 0 and 1, and i=2
                // adds cell 2 with its filler.
                if (position > 0) {
                    if (remainder > 0) {
                        contentContainer.addView(holder);
                        holder = sm3MDNew.core.viewBuilder.createEmptyRow(this);
                    } else {
                        if (position == (fieldCount - 1))
                            contentContainer.addView(holder);
                    }
                }
            }
        }
    }


    /**
     * Creates the view to show selected item's details.
     */

    private View createDetailView() {
        View view = getLayoutInflater().inflate(R.layout.business_detail_item, null);
        // Only bottom padding is applied; showDetailDialog clears it again when the view goes into
        // the dialog.
        view.setPadding(0, 0, 0, padding);
        return view;
    }


    /**
     * Reads and prepares data to use on a map, buttons, etc.
     */
    private void initViews() {
        // Creates the shared controller if none exists yet, before any of its members are read
        // below.
        if(sm3MDNew.core == null) sm3MDNew.core = new AppController(this);
        localeIndex = sm3MDNew.core.getLanguageIndex(this);
        typeface = sm3MDNew.core.typeface;
        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ShowMapViewMapFrag);
        // The map arrives later through onMapReady, which runs setupMap.
        mapFrag.getMapAsync(this);
        padding = (int) getResources().getDimension(R.dimen.Padding10);
        detailView = createDetailView();
        int iconSize = (int) getResources().getDimension(R.dimen.map_custom_icon_size);
        // Builds the square current-location bitmap from a string resource and a color, at the
        // same size as marker icons.
        currentLocationIcon = sm3MDNew.core.viewBuilder.createPromoIconBitmap(this, getResources().getString(R.string.MapCurrentLocationIcon),
            iconSize, iconSize, getResources().getColor(R.color.MainMenuDirectory));
      
        phoneLabel = ((TextView) findViewById(R.id.ShowMapViewLblPhCall));
        phoneLabel.setTypeface(typeface);
        phoneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tag means one number, which is parsed and dialed; no tag opens the number
                // dialog, creating it on the first tap.
                String phData = (String) v.getTag(R.id.id_direct_call_phNo);
                if (phData != null) {
                    String[] dialData = sm3MDNew.core.dataQuery.parsePhone(phData);
                    dialNumber(dialData);
                } else {
                    if (progressDialog == null) {
                        showDetailDialog();
                    } else if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }
        });

        if (itemsData != null) {
            // With several rows the call label stays hidden until a marker is clicked.
            if (itemsData.length > 1) {
                hasMultipleItems = true;
                phoneLabel.setVisibility(View.GONE);
            } else {
                // For a single row, when findPhoneInfo yields null the address field is set to
                // null and the label hidden, so fillDetailView later returns early for that row.
                String phPreNumber = sm3MDNew.core.findPhoneInfo(itemsData[0][addressIndex]);
                if (phPreNumber == null) {                 
                    itemsData[0][addressIndex] = phPreNumber;
                    phoneLabel.setVisibility(View.GONE);
                }
            }
        } else {
            phoneLabel.setVisibility(View.GONE);
        }
        // When offline, a toast shows the message for the current language index for 6000 ms; the
        // map still loads.
        if (!sm3MDNew.core.isNetworkAvailable(this)) {
            String noConnectionMessages[] = getResources().getStringArray(R.array.NoInternetConnection);
            String msg = noConnectionMessages[localeIndex];
            sm3MDNew.core.viewBuilder.showToast(this, msg, 6000, false, R.drawable.transparent_rounded_rectangle_with_border, null, -1);
        }
    }
    private void readIntentExtras() {
        // Only the first item group is used, and itemsData stays null if the extra is absent.
        intentInfo = (BusinessIntentExtraInfo) getIntent().getParcelableExtra(getResources().getString(R.string.IntentExtra_BusinessIntentInfo));
        if (intentInfo != null) {
            itemsData = intentInfo.getAllItems()[0];
        }

        Bundle extras = getIntent().getExtras();
        // Missing keys give the Bundle defaults false, 0.0 and 0, so absent coordinates let
        // addItemMarkers adopt the first row.
        if (extras != null) {
            fromArrayItem = extras.getBoolean(getResources().getString(R.string.IntentExtra_Arritem));
            currentLat = extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLatitude));
            currentLng = extras.getDouble(getResources().getString(R.string.IntentExtra_CurrentLongitude));
            listItemIndex = extras.getInt(getResources().getString(R.string.IntentExtra_ListItem));
        }
    }
    /**
     * Dials demanded number.
     */
    private void dialNumber(String[] phNumberData) {
        // Stored before a possible permission request so that the callback can finish the call.
        pendingCallData = phNumberData;

        // From API 23 CALL_PHONE needs a runtime grant: without one the request is made and
        // onRequestPermissionsResult continues, otherwise the call dialog opens at once with the
        // current permission state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, permissionRequestCode);
            } else {
                sm3MDNew.core.viewBuilder.showDirectCallDialog(ShowCustomItemLocation.this, selectedItem.getLabel(), pendingCallData, localeIndex, null, "", null, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
            }
        } else {
            sm3MDNew.core.viewBuilder.showDirectCallDialog(ShowCustomItemLocation.this, selectedItem.getLabel(), pendingCallData, localeIndex, null, "", null, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));
        }
    }
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((sm3DIRApplication) getApplication()).getFirebaseAnalytics()
    			.setCurrentScreen(this, getResources().getString(R.string.ShowCustomItemLocationScreenName), null /* class override */);

        // Must run before initViews, which reads itemsData to set up the call label.
        readIntentExtras();
        // Called before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_map_view);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only leaving the app marks the session paused; moving within the app does not.
        if (sm3MDNew.core.isLeavingApp(this)) {
            sm3MDNew.core.markPaused(this);
            wasPaused = true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {

        // An empty result, as from an interrupted request, is ignored.
        if (grantResults == null || grantResults.length == 0) return;
        if (code == permissionRequestCode) {

            // Whether granted or not, the call dialog opens; a denial passes false as the
            // permission flag.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sm3MDNew.core.viewBuilder.showDirectCallDialog(ShowCustomItemLocation.this, selectedItem.getLabel(), pendingCallData, localeIndex, null, "", null, sm3MDNew.core.hasPermission(Manifest.permission.CALL_PHONE));  
            } else {
                sm3MDNew.core.viewBuilder.showDirectCallDialog(ShowCustomItemLocation.this, selectedItem.getLabel(), pendingCallData, localeIndex, null, "", null, false);
            }
        }
    }
   

    @Override
    protected void onResume() {
        super.onResume();
        // After returning from outside the app, the session restarts if the last recorded time is
        // at least 3 hours (10,800,000 ms) old.
        if (wasPaused) {
            wasPaused = false;
            long lastHit = sm3MDNew.core.getSessionTime(this);
            if (lastHit > 0) {
                long now = System.currentTimeMillis();
                if((now - lastHit) >= (3 * 60 * 60 * 1000))
                    sm3MDNew.core.restartSession(this);
            } 
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before setupMap, since the cluster manager and renderer are built with this map.
        map = googleMap;
        setupMap();

    }
}
