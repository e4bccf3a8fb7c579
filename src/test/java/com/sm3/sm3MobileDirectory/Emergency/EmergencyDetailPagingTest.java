/*
 * Opens the emergency menu and clicks position 1. It then builds the paging screen from the exact
 * Intent that click started, so the pages get the menu's own extras. After waiting for a station
 * name to appear, it finds the page fragment whose argument array has 0 at index 1. Tapping that
 * page's position 2 dials at once, while position 1 first shows a dialog of numbers whose second
 * item dials.
 */
package com.sm3.sm3MobileDirectory.Emergency;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The emergency numbers: a service of the emergency list opens its pages of numbers by city. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyDetailPagingTest {
    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void thePolicePageOfYangonListsItsStationsAndATapDialsOne() throws Exception {
        Emergency menu = Robolectric.buildActivity(Emergency.class).setup().get();
        ((ListView) menu.findViewById(R.id.ListviewWithCustomTitleLstV)).performItemClick(null, 1, 1);
        EmergencyDetailPaging pages = Robolectric.buildActivity(EmergencyDetailPaging.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        View yangon = pages.getWindow().getDecorView();
        // The pages fill in after setup returns, so the text is polled until the station appears.
        waitFor(() -> text(yangon).contains("Kamayut Township Police Station\n"));
        // The whole screen text is the failure message, so a failed check prints what was actually
        // shown.
        assertTrue(text(yangon), text(yangon).contains("Yangon Region Police Headquarters\n") && text(yangon).contains("199\n"));

        // This stays null if no fragment matches, and the click below then throws a
        // NullPointerException.
        ListView stations = null;
        for (Fragment f : pages.getSupportFragmentManager().getFragments()) {
            // Every added fragment is checked; if several have 0 at index 1 of their
            // IntentExtra_Arritem array, the last one wins.
            if (f.getArguments().getIntArray("IntentExtra_Arritem")[1] == 0) stations = f.getView().findViewById(R.id.DIRMainCategoryLstV);
        }
        // Position 2 starts the dial Intent directly, with no chooser.
        stations.performItemClick(null, 2, 0);
        assertEquals("tel:01-2301311", shadowOf(pages).getNextStartedActivity().getDataString());

        stations.performItemClick(null, 1, 0);
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second number in the dialog.
        shadowOf(numbers).clickOnItem(1);
        Intent call = shadowOf(pages).getNextStartedActivity();
        // ACTION_DIAL only opens the dialler with the number, so no CALL_PHONE permission is
        // granted here, unlike the call tests that expect ACTION_CALL.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:01-2301200", call.getDataString());
    }
}
