/*
 * Robolectric tests of the business list screen opened on a sub-category that has no sponsors. A
 * package-visible builder, also used by CallGridAndQrTest, assembles the launch extras. Setup
 * builds the screen and waits for the list to fill. The tests then read the ListView's laid-out
 * children to check row order, the speed-dial icon, the Intent a row click starts, and the
 * floating search. The builder reads the app's static singletons, and each test clears them
 * afterwards.
 */
package com.sm3.MDNew.Category;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The businesses of a sub-category (Business as SubCategory opens it: "Banks" > "Commercial Banks", no sponsors). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayDevice.class)
public class BusinessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Business screen;
    private ListView list;

    /** The Intent SubCategory builds: its main category and sub-category rows, no sponsor groups. */
    static Intent commercialBanks(Application app) {
        // Headers are row 1 of getMainCategories(0) and notes are row 0 of getSubcategories(2, 0);
        // the first column of each row is its name, as the assertions on the Branch launch show.
        BusinessIntentExtraInfo info = new BusinessIntentExtraInfo();
        info.setHeaders(sm3MDNew.core.dataQuery.getMainCategories(0)[1]);
        info.setNotes(sm3MDNew.core.dataQuery.getSubcategories(2, 0)[0]);
        // Both sponsor groups are length-3 arrays whose slots are all null, matching a launch with
        // no sponsors.
        info.setNearbyItems(new String[3][][]);
        info.setFeaturedItems(new String[3][][]);
        return new Intent(app, Business.class).putExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo), info);
    }

    @Before
    public void openCommercialBanks() throws InterruptedException {
        // setup() runs the activity through create, start and resume; the list is looked up only
        // after shown has seen the second bank's name.
        screen = Robolectric.buildActivity(Business.class, commercialBanks(app)).setup().get();
        shown(screen, "KBZ Bank");
        list = screen.findViewById(R.id.DIRBListLstV);
    }

    @After
    public void forgetTheController() {
        // The chained assignment nulls every static helper on sm3MDNew in one statement, so no
        // later test reuses instances built against this test's application.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    private boolean speedDial(int row) {
        // getChildAt indexes laid-out children, not adapter positions, so a row number matches the
        // adapter only while the list is scrolled to the top; with three rows, all of them are on
        // screen.
        return list.getChildAt(row).findViewById(R.id.TopListItemLblPh).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theBanksAreListedDetailedOnesFirstAndKbzBankOpensItsBranches() {
        assertEquals(3, list.getCount()); // businesses with a detail page by name, then the free listing
        assertEquals("AYA Bank\n", text(list.getChildAt(0).findViewById(R.id.TopListItemLbl2)));
        assertEquals("KBZ Bank\n", text(list.getChildAt(1).findViewById(R.id.TopListItemLbl2)));
        assertEquals("Myanmar Citizens Bank\n", text(list.getChildAt(2).findViewById(R.id.TopListItemLbl2)));
        // Rows 0 and 1 have a detail page and show the speed-dial icon; row 2, the free listing,
        // hides it.
        assertTrue(speedDial(0) && speedDial(1));
        assertFalse(speedDial(2));

        // A click on row 1 starts Branch, and getNextStartedActivity takes that Intent off the
        // shadow's queue.
        shadowOf(list).performItemClick(1);
        Intent branch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Branch.class.getName(), branch.getComponent().getClassName());
        BusinessIntentExtraInfo info = branch.getParcelableExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo));
        assertEquals("103", info.getPhones()[8]); // KBZ Bank's row, its branch key set
        assertEquals("1", info.getPhones()[11]);
        // The launch's sub-category and category rows are passed on to Branch, each with its name
        // in column 0.
        assertEquals("Commercial Banks", info.getNotes()[0]);
        assertEquals("Banks", info.getHeaders()[0]);
        assertFalse(branch.getBooleanExtra(app.getString(R.string.IntentExtra_Arritem), true)); // not a free listing
        assertTrue(branch.getBooleanExtra(app.getString(R.string.IntentExtra_IsShowSpeedDial), false));
    }

    private String search(String words) throws InterruptedException {
        View label = screen.findViewById(R.id.DIRBListLblFolatingSearch); // a short list: the floating search
        // The first call opens the box; later calls find it already open, so the single tap below
        // submits instead of toggling it shut.
        if (screen.findViewById(R.id.DIRBListRlFloatingSearchBox).getVisibility() != View.VISIBLE) label.performClick();
        ((EditText) screen.findViewById(R.id.DIRBListTxtFloatingSearch)).setText(words);
        label.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the "please wait" while it searches
        // Idling the main looper runs pending main-thread work, such as the list's relayout,
        // before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        // Each name from text ends in a newline, so names come out in row order and an empty
        // result means no rows.
        for (int i = 0; i < list.getChildCount(); i++) names.append(text(list.getChildAt(i).findViewById(R.id.TopListItemLbl2)));
        return names.toString();
    }

    @Test
    public void theSearchKeepsTheBusinessesWhoseNameKeysHoldTheWords() throws InterruptedException {
        assertEquals("KBZ Bank\n", search("KBZ"));
        // Surrounding spaces and lower case still match all three names.
        assertEquals("AYA Bank\nKBZ Bank\nMyanmar Citizens Bank\n", search(" bank "));
        assertEquals("Myanmar Citizens Bank\n", search("citizens")); // the free listings too
        assertEquals("KBZ Bank\n", search("ကမ္ဘော")); // typed in Unicode, the keys kept in Zawgyi
        // No match leaves the list empty and raises the toast checked on the next line.
        assertEquals("", search("hospital"));
        assertEquals("No data found.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
