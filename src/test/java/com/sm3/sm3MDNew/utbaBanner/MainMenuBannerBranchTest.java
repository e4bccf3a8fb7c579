/*
 * Seeds the repository with one company row, opens the banner branch list for it, and checks the
 * rows, item clicks and phone calls. The setup inserts the row and starts the screen with the same
 * id "31" as its extra. It then idles the main looper so work posted during start-up has run
 * before the list is looked up. Rows are built straight from the adapter, offset past the header
 * views. The two call tests grant CALL_PHONE before the tap in one case and answer the permission
 * request afterwards in the other.
 */
package com.sm3.sm3MDNew.utbaBanner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The UTBA banner business of a shop linked to KBZ Bank (line no 103): its offices, one opened, one called. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuBannerBranchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainMenuBannerBranch banner;
    private ListView list;

    @Before
    public void openTheBannerBusiness() {
        // The first field, "31", must match the extra passed below, and the fifth takes the
        // current time in milliseconds as a string.
        sm3MDNew.core.repository.insertMdCompany(new String[]{"31", "103", "", "", "" + System.currentTimeMillis(), ""});
        Intent intent = new Intent(app, MainMenuBannerBranch.class).putExtra(app.getString(R.string.intentExtraID), "31");
        banner = Robolectric.buildActivity(MainMenuBannerBranch.class, intent).setup().get();
        // Without this, tasks posted while the screen starts up would not have run yet when the
        // list and its adapter are read.
        ShadowLooper.idleMainLooper();
        list = banner.findViewById(R.id.GalleryViewListParallaxLstV);
    }

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    /**
     * Adapter positions count header views first, so a data index is shifted by
     * getHeaderViewsCount; with one header, row(1) asks for adapter position 2. Passing null as
     * the view to reuse asks for a newly built row.
     */
    private View row(int i) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(list.getHeaderViewsCount() + i, null, list);
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.BranchItemLblName)).getText().toString();
    }

    @Test
    public void listsTheBusinessAndItsBranchesAndAnOfficeOpensItsPage() {
        // Five data rows: the business itself at index 0, followed by its branches.
        assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals("KBZ Bank", name(0));
        assertEquals("Bahan Branch", name(1));
        assertEquals("Thingangyun Branch", name(4));
        // Header count plus 1 is the second data row, a branch, and clicking it starts the detail
        // paging screen with the shop's id.
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
        Intent open = shadowOf(banner).getNextStartedActivity();
        assertEquals(MainMenuBannerDetailPaging.class.getName(), open.getComponent().getClassName());
        assertEquals("31", open.getStringExtra(app.getString(R.string.intentExtraID)));
    }

    @Test
    public void aBranchsPhoneIconCallsItsNumber() {
        // The permission is granted before the tap, so the click goes straight to the number
        // chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        row(1).findViewById(R.id.BranchItemLblPhIcon).performClick(); // Bahan Branch, one number
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the chooser list is the branch's only number.
        call.getListView().performItemClick(null, 0, 0);
        Intent dial = shadowOf(banner).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:01-559311", dial.getDataString());
    }

    @Test
    public void aTapOnTheBusinessHeaderOpensNothing() {
        // Raw position 0 does not take the header offset; getNextStartedActivity gives null when
        // nothing was started.
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(banner).getNextStartedActivity());
    }

    @Test
    public void aBranchsPhoneIconCallsItsNumberOnceTheCallIsAllowed() {
        row(1).findViewById(R.id.BranchItemLblPhIcon).performClick(); // Bahan Branch, one number: the call is asked for
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The callback is called by hand with the request code the screen itself used, as the
        // system would after the call is allowed; only then does the chooser appear.
        banner.onRequestPermissionsResult(shadowOf(banner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        call.getListView().performItemClick(null, 0, 0);
        // The number dialled is the same whichever way the permission arrives.
        assertEquals("tel:01-559311", shadowOf(banner).getNextStartedActivity().getDataString());
    }
}
