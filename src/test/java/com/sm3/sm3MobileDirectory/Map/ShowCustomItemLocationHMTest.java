/*
 * Starts the HMS maps version of the item map with one place packed into a
 * BusinessIntentExtraInfo. It waits for the map to be ready and zoomed in on the place, taps just
 * above its marker, and checks the info window text. It then checks that the phone label, through
 * a chooser, dials the place's number. The map object arrives through getMapAsync into a field
 * that waitFor polls.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.LatLng;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Huawei item map, started by its explicit Intent with one place, as the Google one is. */
@RunWith(RobolectricTestRunner.class)
public class ShowCustomItemLocationHMTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HuaweiMap map;

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void theGivenPlaceIsShownAndItsPhoneLabelCallsIt() throws Exception {
        BusinessIntentExtraInfo places = new BusinessIntentExtraInfo();
        // The levels are groups, rows and fields; each row holds an id, name, address, phone
        // field, latitude and longitude as strings. The phone field is split by "|" with the
        // number last, and the dial Intent carries only that number.
        places.setAllItems(new String[][][]{{
                {"201", "Bahan Branch", "No. 51, Shwegondaing Road, Bahan Township, Yangon", "Tel|1|01-559311", "16.8118", "96.1561"}}});
        Intent intent = new Intent(app, ShowCustomItemLocationHM.class)
                .putExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo), places)
                .putExtra(app.getString(R.string.IntentExtra_Arritem), true)
                .putExtra(app.getString(R.string.IntentExtra_ListItem), 0);
        ShowCustomItemLocationHM screen = Robolectric.buildActivity(ShowCustomItemLocationHM.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ShowHMapViewHMapFrag);
        // The callback may run after this call returns, so map stays null until then and the next
        // line polls for it.
        fragment.getMapAsync(m -> map = m);
        waitFor(() -> map != null && map.getCameraPosition().zoom > 10); // fitted to the place once loaded
        // The tolerance is 0.001 degrees, about 111 m of latitude, so the camera must be centred
        // on the place itself.
        assertEquals(16.8118, map.getCameraPosition().target.latitude, 1e-3);
        assertEquals(96.1561, map.getCameraPosition().target.longitude, 1e-3);

        // The projection turns the place's coordinates into pixel coordinates within the map view,
        // where the touches are sent.
        Point bahan = map.getProjection().toScreenLocation(new LatLng(16.8118, 96.1561));
        long t = SystemClock.uptimeMillis(); // a finger on its marker (the icon stands on the point)
        // The touch lands 5 pixels above the point. Down and up at the same spot, 100 ms apart,
        // make a tap rather than a drag or a long press.
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bahan.x, bahan.y - 5, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bahan.x, bahan.y - 5, 0));
        // This build's info window shows the name, the address and the number, each on its own
        // line; trim drops surrounding whitespace.
        assertEquals("Bahan Branch\nNo. 51, Shwegondaing Road, Bahan Township, Yangon\n01-559311", text(fragment.getView()).trim());

        // The permission is granted before the click, so the number chooser opens instead of a
        // permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.ShowHMapViewLblPhCall).performClick();
        // Item 0 is the place's only number.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("tel:01-559311", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
