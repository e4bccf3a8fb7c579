/*
 * Opens a bank's branch list the way Business does: Business is built with
 * BusinessTest.commercialBanks's intent, its row is clicked, and Branch is built from the intent
 * Business recorded. The tests cover a branch's detail page and its call shortcut, another branch
 * chosen on the detail outliving a recreate, a load that ends after a recreate, and the menu's
 * favourite. Screens are read as text through the FeedServerRule helpers, waiting with shown until
 * a text appears. After each test the app's static controller fields are nulled, so the next setup
 * builds them again.
 */
package com.sm3.MDNew.Category;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sm3.MDNew.ygn.GooglePlayDevice;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** KBZ Bank's branches (Branch as Business opens it) and a branch's detail page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayDevice.class)
public class BranchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Branch branches;

    @Before
    public void openKbzBanksBranches() throws InterruptedException {
        // The list fills after setup, so the bank's name is awaited before its row is clicked.
        Business business = Robolectric.buildActivity(Business.class, BusinessTest.commercialBanks(app)).setup().get();
        shown(business, "KBZ Bank");
        shadowOf((ListView) business.findViewById(R.id.DIRBListLstV)).performItemClick(1);
        // Branch is built from the intent Business recorded, as a real launch would pass it.
        branches = Robolectric.buildActivity(Branch.class, shadowOf(business).getNextStartedActivity()).setup().get();
        shown(branches, "Bahan Branch");
    }

    @After
    public void forgetTheController() {
        // Otherwise the static fields would keep this test's controller for the next.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void aBranchShowsItsDetailAndItsCallShortcutCallsItsNumber() throws InterruptedException {
        ListView list = branches.findViewById(R.id.GalleryViewListParallaxLstV);
        // A ListView counts its header views first, so the first branch sits at position
        // getHeaderViewsCount().
        shadowOf(list).performItemClick(list.getHeaderViewsCount()); // the first branch, Bahan Branch
        Intent open = shadowOf(branches).getNextStartedActivity();
        assertEquals(BusinessDetailMain.class.getName(), open.getComponent().getClassName());
        BusinessDetailMain detail = Robolectric.buildActivity(BusinessDetailMain.class, open).setup().get();
        shown(detail, "KBZ Bank"); // the header, then the rows below it (scrolled to)
        ListView rows = detail.findViewById(R.id.GalleryViewListParallaxLstV);
        // Selecting the first row after the header brings the address rows into view, so their
        // views exist to be searched.
        rows.setSelection(rows.getHeaderViewsCount());
        shown(detail, "No. 51, Shwegondaing Road, Bahan Township, Yangon");
        String page = text(detail.getWindow().getDecorView());
        assertTrue(page, page.contains("KBZ Bank\n") && page.contains("Bahan Branch\n") && page.contains("01-559311\n"));
        assertTrue(page, page.contains("Mon-Fri\n09:30-15:00\n") && page.contains("https://www.kbzbank.com\n"));

        // Granted before the click, so the call shortcut proceeds to its number chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE); // the user lets the app call
        detail.findViewById(R.id.id_DIR_detailCall).performClick();
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog(); // its one number, to call or not
        // The adapter item's toString() is the label the chooser shows.
        assertEquals("Tel  01-559311", call.getListView().getAdapter().getItem(0).toString());
        call.getListView().performItemClick(null, 0, 0);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // ACTION_CALL places the call directly, which needs the permission granted above.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:01-559311", dial.getDataString());
    }

    /** The detail page of the first branch (Bahan Branch), as the branch list opens it. */
    private ActivityController<BusinessDetailMain> firstBranchsDetail() {
        ListView list = branches.findViewById(R.id.GalleryViewListParallaxLstV);
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        return Robolectric.buildActivity(BusinessDetailMain.class, shadowOf(branches).getNextStartedActivity()).setup();
    }

    @Test
    public void anotherBranchChosenOnTheDetailIsStillShownAfterARotation() throws InterruptedException {
        // Each AsyncTask then runs inside the call that starts it, so a load has ended before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a page's load reads the branch as it starts
        ActivityController<BusinessDetailMain> detail = firstBranchsDetail();
        shown(detail.get(), "KBZ Bank");
        detail.get().findViewById(R.id.id_DIR_detailBranches).performClick();
        // The branch chooser is the latest dialog. Its click sits on each row's label, so row 1's
        // view is built from the adapter and the label is clicked.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.ShareDialogLstV);
        choices.getAdapter().getView(1, null, choices).findViewById(R.id.r1_Lbl).performClick(); // Dagon Branch
        // Lets the work the choice posted run before the recreate.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The new instance must still show the chosen branch's address, not the first branch's.
        detail.recreate();
        ListView rows = detail.get().findViewById(R.id.GalleryViewListParallaxLstV);
        rows.setSelection(rows.getHeaderViewsCount());
        shown(detail.get(), "No. 8, Pyay Road, Dagon Township, Yangon");
    }

    @Test
    public void aDetailLoadEndingAfterARotationMadeThePageAgainIsDropped() throws InterruptedException {
        java.util.List<Runnable> later = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add); // the loads wait until the test runs them
        ActivityController<BusinessDetailMain> detail = firstBranchsDetail();
        detail.recreate(); // a rotation while the page loads
        while (!later.isEmpty()) later.remove(0).run();
        shown(detail.get(), "KBZ Bank"); // the left page's load ended after the rotation
    }

    @Test
    public void theMenusFavouriteKeepsTheBusinessOnce() {
        // The search label acts here as the menu's opener.
        TextView menu = branches.findViewById(R.id.GalleryViewListLblSearch);
        // The business is not yet a favourite under these two ids.
        assertNull(sm3MDNew.core.dataQuery.findFavourite("103", "23"));
        menu.performClick();                                                   // ⋮ opens: all locations, favourite
        branches.findViewById(R.id.GalleryViewListLblOption1).performClick(); // ♥
        assertEquals("Added to your favourites.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        String[] kept = sm3MDNew.core.dataQuery.findFavourite("103", "23"); // KBZ Bank in Commercial Banks
        // Both names of the business are kept in one cell, joined by "|".
        assertEquals("KBZ Bank|ကေမၻာဇဘဏ္", kept[2]);
        assertEquals("12", kept[6]);  // under Banks
        assertEquals("103", kept[9]); // what reopens it

        // A second tap on the same business fails, so it is kept only once.
        branches.findViewById(R.id.GalleryViewListLblOption1).performClick();
        assertEquals("Could not add it to your favourites.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
