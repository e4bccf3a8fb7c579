/*
 * Two tests. The first drives the Google "around me" map from a fixed online position: a place 765
 * m away has no marker at the starting radius but shows one at 1 mile, its info window opens the
 * map detail screen, and the options switch the map to satellite. The second calls DataQuery
 * directly with radii in metres. It shows that only places at or within the radius come back,
 * grouped by sub-category, and that null is returned when none do.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sm3.MDNew.ygn.GooglePlayDevice;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import data.DataQuery;

import java.util.Arrays;

import static app.evsato.FeedServerRule.onlineAt;
import static app.evsato.FeedServerRule.find;
import static app.evsato.FeedServerRule.tap;
import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map of the businesses around the user, as the home screen's "around me" row opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayDevice.class)
public class ShowNearestBusinessLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShowNearestBusinessLocation screen;
    private GoogleMap map;
    private View mapView;

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void theRestaurantsWithinTheRadiusShowAndOnesInfoWindowOpensItsDetail() throws Exception {
        onlineAt(16.80, 96.15); // an online phone in the centre of Yangon
        // Arritem false, the default icon as ListItem and ItemType 2 are the extras this screen
        // reads.
        Intent intent = new Intent(app, ShowNearestBusinessLocation.class) // as MainVerHzScroll.openNearest, "Hotels & Restaurants"
                .putExtra(app.getString(R.string.IntentExtra_Arritem), false)
                .putExtra(app.getString(R.string.IntentExtra_ListItem), R.mipmap.ic_default_icon)
                .putExtra(app.getString(R.string.IntentExtra_ItemType), 2);
        screen = Robolectric.buildActivity(ShowNearestBusinessLocation.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ShowNearestLocationMapViewMapFrag);
        fragment.getMapAsync(m -> map = m);
        mapView = fragment.getView();
        // Unlike the HMS version, this wait expects a dialog to exist and only waits for it to
        // close.
        waitFor(() -> map != null && !ShadowDialog.getLatestDialog().isShowing()); // it waits 5 s (wall clock) on start
        LatLng shanYoeYar = new LatLng(16.8052, 96.1547); // 765 m away
        // 765 m lies beyond the starting ¼ mile (402.336 m), so this tap should hit nothing.
        tapMapAt(shanYoeYar);
        assertEquals("", text(mapView)); // no marker there within ¼ mile
        tap(find(screen.getWindow().getDecorView(), "1")); // 1 mile
        // The radius change shows a dialog again, and the markers are only tapped once it has
        // closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tapMapAt(shanYoeYar);
        waitFor(() -> text(mapView).startsWith("Shan Yoe Yar\nNo. 169, Dhammazedi Road"));
        // The view whose text equals the whole info-window text is the window itself, and tapping
        // it starts the detail screen.
        tap(find(mapView, text(mapView).trim()));
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(BusinessDetailShowForMap.class.getName(), detail.getComponent().getClassName());
        // The detail screen is built from the started Intent, so it gets exactly the extras the
        // map sent.
        BusinessDetailShowForMap shown = Robolectric.buildActivity(BusinessDetailShowForMap.class, detail).setup().get();
        waitFor(() -> text(shown.getWindow().getDecorView()).contains("Shan Yoe Yar\n"));
        ((ListView) shown.findViewById(R.id.GalleryViewListParallaxLstV)).setSelection(1); // scrolled down to the details
        waitFor(() -> text(shown.getWindow().getDecorView()).contains("No. 169, Dhammazedi Road, Bahan Township, Yangon\n"));
        // The option label shows the map-type choices, and the satellite one sets the map type
        // checked below.
        screen.findViewById(R.id.ShowNearestLocationMapViewLblOption).performClick();
        screen.findViewById(R.id.ShowNearestLocationMapViewLblSatellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void aPlaceIsNearbyWhenItsMetresAreWithinTheRadius() {
        DataQuery query = new DataQuery(app); // from 16.80, 96.15: Feel Myanmar Food 179 m, Shan Yoe Yar 765 m,
        // Aung Mingalar Shan Noodle 925 m (sub-category 5), KBZ Bank's Dagon Branch 426 m (3)
        assertArrayEquals(new String[]{"Feel Myanmar Food"}, names(query.getNearbyGroups(new int[]{5}, 402.336, 16.80, 96.15)[0][0]));
        // 804.672 m is half a mile: the place at 765 m joins, and the one at 925 m is still
        // outside.
        assertArrayEquals(new String[]{"Feel Myanmar Food", "Shan Yoe Yar"}, names(query.getNearbyGroups(new int[]{5}, 804.672, 16.80, 96.15)[0][0]));
        // At 150 m even the nearest place (179 m) is outside, and the result is null rather than
        // empty.
        assertNull(query.getNearbyGroups(new int[]{5}, 150, 16.80, 96.15));
        // The sub-category 3 branch is 426 m away, just past 402.336 m, so nothing is found.
        assertNull(query.getNearbyGroupsFor(new int[]{3}, 402.336, 16.80, 96.15, 0));
        // At 804.672 m the 426 m branch is found. Block 0 holds the business row and block 1 holds
        // its branches within the radius.
        String[][][] branches = query.getNearbyGroupsFor(new int[]{3}, 804.672, 16.80, 96.15, 0)[0];
        assertArrayEquals(new String[]{"KBZ Bank"}, names(branches[0]));
        assertArrayEquals(new String[]{"Dagon Branch"}, names(branches[1]));
    }

    /**
     * Takes each row's first field in order, so the array checks above also check the order of the
     * places.
     */
    private static String[] names(String[][] rows) {
        return Arrays.stream(rows).map(row -> row[0]).toArray(String[]::new);
    }

    /** A finger's tap on the map just above the point (a marker's icon stands on its point). */
    private void tapMapAt(LatLng point) {
        // Pixel position of the point within the map view.
        Point at = map.getProjection().toScreenLocation(point);
        long t = SystemClock.uptimeMillis();
        // Down then up at the same spot 5 pixels above the point, 100 ms apart, makes the map read
        // a tap on the marker.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
    }
}
