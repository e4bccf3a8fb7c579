/*
 * Shows items passed in intent extras as clustered markers on a Google map. readIntentExtras turns
 * the extras into rows of five strings: id, label, latitude, longitude and icon. initViews then
 * asks for the map asynchronously, and onMapReady hands control to setupMap. setupMap wires the
 * cluster manager, renderer, info window and click listeners, then addMarkers adds each valid row
 * and collects bounds. Once the map has loaded, the camera is fitted to those bounds with padding
 * derived from the item count and screen height. The phone-call label is hidden when there are
 * several items; tapping a marker shows it and tapping the map hides it again.
 */
package com.sm3.MDNew.NewsPromo.utba.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.evsato.AppController;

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
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import graphics.MultiDrawable;
import phone.CallState;
import text.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class ShowCustomItemLocation extends FragmentActivity implements OnMapReadyCallback
{
    private GoogleMap googleMap;

    private ClusterManager<MapItem> clusterManager;

    /**
     * boundsBuilder collects each added item's position. hasBounds turns true only after at least
     * one point is included, because LatLngBounds.Builder.build throws IllegalStateException when
     * it is empty.
     */
    private LatLngBounds.Builder boundsBuilder;
    private boolean hasBounds;

    /**
     * Pixel sizes from dimension resources, set in initViews before the map is ready so the
     * renderer can size icons.
     */
    private int padding, iconSize;

    private CallState iconGenerator;

    private TextView phoneCallLabel;
    private boolean useSingleIcon, hasMultipleItems;

    /**
     * Centre from the extras; when both values are 0.0, addMarkers replaces them with the first
     * valid item's coordinates.
     */
    private double centerLat, centerLng;

    private String items[][];
    /**
     * Drawable resource used whenever an item's icon bitmap cannot be loaded.
     */
    private int defaultIconRes;


    /**
     * Minimum row length; addMarkers skips shorter rows.
     */
    private final int FIELD_COUNT = 5;

    private final int INDEX_ID = 0;
    private final int INDEX_LABEL = 1;
    private final int INDEX_LAT = 2;
    private final int INDEX_LNG = 3;
    private final int INDEX_ICON = 4;


    /**
     * Wraps one item row. The position is parsed once here: null or blank coordinates become 0.0,
     * and non-numeric text makes Double.parseDouble throw NumberFormatException.
     */
    private class MapItem implements ClusterItem
    {
        private LatLng position;

        private String[] data;
        
        public MapItem(String[] data)
        {
            this.data = data;

            double y = 0.0, x = 0.0;

            // Literal indices 2 and 3 match INDEX_LAT and INDEX_LNG.
            if (data[2] != null && data[2].trim().length() > 0)
                y = Double.parseDouble(data[2]);

            if (data[3] != null && data[3].trim().length() > 0)
                x = Double.parseDouble(data[3]);

            this.position = new LatLng(y, x);
        }

        private String getLabel()
        {
            return data[1];
        }

        private Bitmap getIcon()
        {
            // Loads a square bitmap of iconSize on every call; the renderer treats a null result
            // as missing and uses defaultIconRes.
            return sm3MDNew.core.loadBitmap(data[4], new int[]{iconSize, iconSize});
        }

        @Override
        public LatLng getPosition()
        {
            return this.position;
        }

        /**
         * Returns null because the renderer sets the marker title from the label instead.
         */
        @Override
        public String getTitle()
        {
            return null;
        }

        @Override
        public String getSnippet()
        {
            return null;
        }
    }

    /**
     * Draws groups of two or more items as one marker, combining up to four item icons with the
     * group size as text; single items get their own icon.
     */
    private class MultiIconRenderer extends DefaultClusterRenderer<MapItem>
    {
        private IconGenerator clusterIconGen;
        private IconGenerator singleIconGen;

        private ImageView clusterIcon;
        private ImageView singleIcon;


        public MultiIconRenderer()
        {
            // Reads googleMap and clusterManager, so it must be constructed after setupMap has
            // assigned both.
            super(ShowCustomItemLocation.this, googleMap, clusterManager);

            View multiProfile = getLayoutInflater().inflate(R.layout.custom_multi_icon, null);

            clusterIconGen = new IconGenerator(ShowCustomItemLocation.this);
            clusterIconGen.setContentView(multiProfile);
            clusterIcon = (ImageView) multiProfile.findViewById(R.id.CustomMultiIconImgV);

            TextView clsCount = (TextView) multiProfile.findViewById(R.id.text);

            // This one ImageView is reused for every single marker. Each render sets its image and
            // captures it with makeIcon before the next item is drawn.
            singleIcon = new ImageView(getApplicationContext());
            singleIcon.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));

            singleIconGen = new IconGenerator(ShowCustomItemLocation.this);
            singleIconGen.setContentView(singleIcon);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MapItem> cluster)
        {
            // A group of one is drawn as a plain item marker.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(MapItem item, MarkerOptions markerOptions)
        {
            Bitmap b = item.getIcon();
            if (b == null)
                singleIcon.setImageResource(defaultIconRes);
            else
                singleIcon.setImageBitmap(b);

            // The label becomes the marker title, which ItemInfoWindowAdapter reads back through
            // marker.getTitle.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(singleIconGen.makeIcon())).title(item.getLabel());
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions)
        {
            List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));

            Drawable pic = null;

            int width = iconSize;
            int height = iconSize;

            for (MapItem p : cluster.getItems())
            {
                // At most four icons are combined. A cluster of 7 shows four pictures, while its
                // text still reads 7, taken from cluster.getSize.
                if (profilePhotos.size() == 4)
                    break;

                Bitmap b = p.getIcon();

                if (b == null)
                    pic = getResources().getDrawable(defaultIconRes);
                else
                    pic = new BitmapDrawable(getResources(), b);

                if (pic == null)
                    continue;

                pic.setBounds(0, 0, width, height);
                profilePhotos.add(pic);
            }

            Drawable multiDrawable = new MultiDrawable(profilePhotos);

            multiDrawable.setBounds(0, 0, width, height);
            clusterIcon.setImageDrawable(multiDrawable);
            Bitmap icon = clusterIconGen.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }
    }

    /**
     * Supplies the whole info window as a reused row view, inflated on first use. Because
     * getInfoWindow returns a view, the map does not call getInfoContents.
     */
    private class ItemInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private View infoView;

        public ItemInfoWindowAdapter(Context context)
        {
            infoView = null;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            if (infoView == null)
            {
                infoView = getLayoutInflater().inflate(R.layout.row1, null);
                TextView tv = (TextView) infoView.findViewById(R.id.r1_Lbl);
            }

            TextView title = ((TextView) infoView.findViewById(R.id.r1_Lbl));
            title.setText(TextFormatter.format(marker.getTitle()));
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            return null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Extras are read before any view work so items and the centre exist before initViews
        // checks them; requestWindowFeature must still precede setContentView.
        readIntentExtras();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_map_view);

        initViews();
    }

    private void readIntentExtras()
    {
        Intent iin = getIntent();

        Bundle extras = iin.getExtras();
        // With no extras, items stays null and addMarkers adds nothing.
        if (extras != null)
        {
            useSingleIcon = extras.getBoolean(this.getResources().getString(R.string.intentExtraIsUseSingleIcon));
            centerLat = extras.getDouble(this.getResources().getString(R.string.intentExtraCurLat));
            centerLng = extras.getDouble(this.getResources().getString(R.string.intentExtraCurLng));

            defaultIconRes = extras.getInt(this.getResources().getString(R.string.intentExtraDefaultMapIcon));

            // Row i is stored under the prefix followed by i, for example prefix + "0" and prefix
            // + "1". A missing key yields a null row, which addMarkers skips.
            int iCount = extras.getInt(this.getResources().getString(R.string.intentExtraItemCount));

            items = new String[iCount][];

            String prefix = getResources().getString(R.string.intentExtraItemPrefix);

            for (int i = 0; i < iCount; i++)
            {
                items[i] = extras.getStringArray(prefix + i);
            }
        }
    }

    private void initViews()
    {
        // Ensures the shared core exists, because MapItem.getIcon calls loadBitmap on it.
        if (sm3MDNew.core == null)
            sm3MDNew.core = new AppController(this);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ShowMapViewMapFrag)).getMapAsync(this);

        padding = (int)getResources().getDimension(R.dimen.Padding10);
        iconSize = (int) getResources().getDimension(R.dimen.mapPinIconSize);

        iconGenerator = new CallState(this);

        phoneCallLabel = (TextView) findViewById(R.id.ShowMapViewLblPhCall);
        phoneCallLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        // With a single item the label stays visible; with several it stays hidden until a marker
        // is tapped.
        if (items != null && items.length > 1)
        {
            hasMultipleItems = true;
            phoneCallLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;

        setupMap();
    }

    private void setupMap()
    {
        // The order matters: the renderer needs clusterManager, and items are added and clustered
        // only after all listeners are set.
        clusterManager = new ClusterManager<>(this, this.googleMap);

        clusterManager.setRenderer(new MultiIconRenderer());

        // Lets the cluster manager regroup markers whenever the camera stops, for example after a
        // zoom.
        googleMap.setOnCameraIdleListener(clusterManager);

        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);

        googleMap.setInfoWindowAdapter(new ItemInfoWindowAdapter(this));

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapItem>() {
            @Override
            public boolean onClusterItemClick(MapItem item)
            {
                if (hasMultipleItems)
                    phoneCallLabel.setVisibility(View.VISIBLE);

                // Returning false keeps the map's default marker behaviour, so the info window
                // opens.
                return false;
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng)
            {
                if (hasMultipleItems)
                    phoneCallLabel.setVisibility(View.GONE);
            }
        });

        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (!hasBounds)
                    return;

                // numRow is the screen height in inches, rounded up. For example, 2000 px at 440
                // dpi gives 4 with remainder 240, so numRow is 5.
                int itemCount = items.length;

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int height = displayMetrics.heightPixels;

                int numRow = height / displayMetrics.densityDpi + (height % displayMetrics.densityDpi > 0 ? 1 : 0);

                int numPadding = 0;

                // With more than ten items the padding is padding × (itemCount / numRow); for 20
                // items, numRow 5 and padding 30 px, that is 30 × 4 = 120. Otherwise it is padding
                // × (itemCount + numRow); for 3 items that is 30 × 8 = 240.
                if (itemCount > 10)
                    numPadding = padding * (itemCount / numRow);
                else
                    numPadding = padding * (itemCount + numRow);

                LatLngBounds cameraBounds = boundsBuilder.build();
                // newLatLngBounds with padding needs a laid-out map, which is why this runs in the
                // map-loaded callback.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraBounds, numPadding));
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapItem>() {
            @Override
            public boolean onClusterClick(Cluster<MapItem> cluster)
            {
                // Returning true consumes cluster taps, so no camera move or info window follows.
                return true;
            }
        });

        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MapItem>() {
            @Override
            public void onClusterItemInfoWindowClick(MapItem item)
            {
            }
        });

        addMarkers();

        // Renders markers once every item has been added.
        clusterManager.cluster();
    }

    private void addMarkers()
    {
        // With null or empty items, no bounds builder is made and hasBounds stays false, so
        // onMapLoaded returns early.
        int itemCount = items != null ? items.length : 0;

        if (itemCount < 1)
            return;

        boundsBuilder = new LatLngBounds.Builder();

        MapItem item = null;

        double lat = 0, lng = 0;

        String[][] businesses = items;

        for (String[] data: businesses)
        {
            if (data == null || data.length < FIELD_COUNT)
                continue;

            String latTemp = data[INDEX_LAT];
            String lngTemp = data[INDEX_LNG];

            if (latTemp != null && latTemp.trim().length() > 0)
                lat = Double.parseDouble(latTemp);
            else
                lat = 0.0;

            if (lngTemp != null && lngTemp.trim().length() > 0)
                lng = Double.parseDouble(lngTemp);
            else
                lng = 0.0;

            // Only the first item parsed while the centre is still 0.0, 0.0 replaces it.
            if (centerLat == 0.0 && centerLng == 0.0)
            {
                centerLat = lat;
                centerLng = lng;
            }

            item = new MapItem(data);

            // The bounds use the same coordinates that MapItem parsed for its position.
            boundsBuilder.include(new LatLng(lat, lng));
            hasBounds = true;

            clusterManager.addItem(item);
        }
    }
}
