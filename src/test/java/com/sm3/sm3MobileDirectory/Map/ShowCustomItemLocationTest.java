/*
 * Shows two places on the Google map screen, with the GooglePlayDevice shadow applied through
 * @Config. The current latitude and longitude extras are set to the second place's coordinates.
 * The test taps just above the first place's marker, checks its info window, and checks that the
 * phone label is visible and dials that place's number through a chooser. As in the HMS version,
 * the map arrives through getMapAsync into a field that waitFor polls until the camera has zoomed
 * past 10.
 */
package com.sm3.sm3MobileDirectory.Map;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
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

import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A business's places on a map, as the branch list's "all locations" opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayDevice.class)
public class ShowCustomItemLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GoogleMap map;

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void aTappedPlaceShowsItsDetailAndThePhoneLabelCallsIt() throws Exception {
        BusinessIntentExtraInfo places = new BusinessIntentExtraInfo(); // two of KBZ Bank's branches, as Branch lists them
        // The second row's phone field holds two entries joined by ";", and the first row holds
        // one, so the test covers both forms.
        places.setAllItems(new String[][][]{{
                {"201", "Bahan Branch", "No. 51, Shwegondaing Road, Bahan Township, Yangon", "Tel|1|01-559311", "16.8118", "96.1561"},
                {"203", "Dagon Branch", "No. 8, Pyay Road, Dagon Township, Yangon", "Tel|1|01-381122;Tel|1|01-381123", "16.8012", "96.1462"}}});
        // The current position equals the second place's coordinates, yet the first place is the
        // one tapped below.
        Intent intent = new Intent(app, ShowCustomItemLocation.class)
                .putExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo), places)
                .putExtra(app.getString(R.string.IntentExtra_Arritem), true)
                .putExtra(app.getString(R.string.IntentExtra_CurrentLatitude), 16.8012)
                .putExtra(app.getString(R.string.IntentExtra_CurrentLongitude), 96.1462)
                .putExtra(app.getString(R.string.IntentExtra_ListItem), 0);
        ShowCustomItemLocation screen = Robolectric.buildActivity(ShowCustomItemLocation.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ShowMapViewMapFrag);
        fragment.getMapAsync(m -> map = m);
        waitFor(() -> map != null && map.getCameraPosition().zoom > 10); // fitted to the places once loaded

        // Pixel coordinates of the first place in the map view, where the touches are sent.
        Point bahan = map.getProjection().toScreenLocation(new LatLng(16.8118, 96.1561));
        long t = SystemClock.uptimeMillis(); // a finger on its marker (the icon stands on the point)
        // The touch is 5 pixels above the point, down then up 100 ms apart at the same spot, which
        // is read as a tap.
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bahan.x, bahan.y - 5, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bahan.x, bahan.y - 5, 0));
        // The Google info window orders the lines as address, number, then name, unlike the HMS
        // screen, which puts the name first.
        assertEquals("No. 51, Shwegondaing Road, Bahan Township, Yangon\n01-559311\nBahan Branch", text(fragment.getView()).trim());

        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        View phone = screen.findViewById(R.id.ShowMapViewLblPhCall);
        // performClick fires the listener even on a hidden view, so this check is what proves the
        // label is actually shown.
        assertEquals(View.VISIBLE, phone.getVisibility());
        phone.performClick();
        // Item 0 is the tapped place's only number, so it dials that one rather than a number of
        // the other place.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("tel:01-559311", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
