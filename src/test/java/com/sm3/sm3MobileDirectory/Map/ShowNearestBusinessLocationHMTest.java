/*
 * Runs the HMS "around me" map for the place kind given by the ItemType extra 2, with the position
 * set by onlineAt. At the starting radius a tap 765 m away finds no marker. After the 1-mile
 * option is chosen and its dialog has closed, the same tap shows the place's info window. The map
 * arrives through getMapAsync into a field, and mapView is kept so tapMapAt can send touches to
 * it.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.LatLng;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static app.evsato.FeedServerRule.onlineAt;
import static app.evsato.FeedServerRule.find;
import static app.evsato.FeedServerRule.tap;
import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Huawei "around me" map, started by its explicit Intent with the extras the Google one takes. */
@RunWith(RobolectricTestRunner.class)
public class ShowNearestBusinessLocationHMTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HuaweiMap map;
    private View mapView;

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void theRestaurantsWithinTheRadiusShow() throws Exception {
        // This sets the position every distance in the test is measured from.
        onlineAt(16.80, 96.15); // an online phone in the centre of Yangon
        Intent intent = new Intent(app, ShowNearestBusinessLocationHM.class) // "Hotels & Restaurants"
                .putExtra(app.getString(R.string.IntentExtra_Arritem), false)
                .putExtra(app.getString(R.string.IntentExtra_ListItem), R.mipmap.ic_default_icon)
                .putExtra(app.getString(R.string.IntentExtra_ItemType), 2);
        // setup() runs the screen up to its resumed state before the map is asked for.
        ShowNearestBusinessLocationHM screen = Robolectric.buildActivity(ShowNearestBusinessLocationHM.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ShowNearestLocationHMMapViewMapFrag);
        fragment.getMapAsync(m -> map = m);
        mapView = fragment.getView();
        // Unlike the Google screen, this wait also passes when no dialog was ever shown.
        waitFor(() -> map != null && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        LatLng shanYoeYar = new LatLng(16.8052, 96.1547); // 765 m away
        // 765 m is beyond a ¼ mile (402.336 m), so no marker lies under this tap yet.
        tapMapAt(shanYoeYar);
        assertEquals("", text(mapView)); // no marker there within ¼ mile
        tap(find(screen.getWindow().getDecorView(), "1")); // 1 mile
        // Changing the radius puts up a dialog, and the next tap waits until it has closed so the
        // markers are redrawn.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tapMapAt(shanYoeYar);
        // 765 m is within a mile (1609.344 m), so the marker now answers the tap.
        waitFor(() -> text(mapView).startsWith("Shan Yoe Yar\nNo. 169, Dhammazedi Road"));
    }

    /** A finger's tap on the map just above the point (a marker's icon stands on its point). */
    private void tapMapAt(LatLng point) {
        // Pixel position of the point within the map view.
        Point at = map.getProjection().toScreenLocation(point);
        long t = SystemClock.uptimeMillis();
        // Both events go to the same spot 5 pixels above the point, 100 ms apart, which is read as
        // a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
    }
}
