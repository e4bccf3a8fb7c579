/*
 * Walks Yangon's directory inside one `Township` activity: townships, then a township's roads and
 * buildings, then a road's businesses. A business with branches opens `GroupBusiness`, and one of
 * its branches opens `BusinessDetail_GetLatlng`. The back key then returns the same list to
 * Kamayut's roads and buildings, and a business without branches opens its detail directly. The
 * helpers read rows through the adapter, by label `r2_lbl1`, so a lookup does not depend on which
 * rows are on screen. Each wait lets a list load before the test picks a row.
 */
package com.sm3.MDNew.Township;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.sm3.MDNew.Category.BusinessIntentExtraInfo;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The township walk of Yangon: townships, a township's roads and buildings, a road's businesses, a business. */
@RunWith(RobolectricTestRunner.class)
public class TownshipTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The extra key under which the directory screens pass their `BusinessIntentExtraInfo`.
     */
    private final String key = app.getString(R.string.IntentExtra_BusinessIntentInfo);

    @After
    public void forgetTheController() {
        // Clears the app's statics so the next test's start builds new ones.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view for the position and reads its first label.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.r2_lbl1)).getText().toString();
    }

    /** Taps the row showing the text once the list shows it. */
    private static void tap(ListView list, String text) throws InterruptedException {
        // Waits until the list has an adapter and some row shows the text, because each level
        // loads after the previous tap.
        waitFor(() -> list.getAdapter() != null && position(list, text) >= 0);
        list.performItemClick(null, position(list, text), 0);
    }

    private static int position(ListView list, String text) {
        // Linear search: returns the first matching position, or -1 when no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (row(list, i).equals(text)) return i;
        return -1;
    }

    @Test
    public void theWalkReachesABusinessAndItsBranchesAndBackWalksBack() throws Exception {
        BusinessIntentExtraInfo info = new BusinessIntentExtraInfo();
        // Row 0 of the cities list becomes the header row that `Township` starts from.
        info.setHeaders(sm3MDNew.core.dataQuery.getCities(0)[0]); // Yangon
        Township township = Robolectric.buildActivity(Township.class, new Intent(app, Township.class).putExtra(key, info))
                .setup().get();
        ListView list = township.findViewById(R.id.MainmenuLstV);
        tap(list, "Kamayut");
        tap(list, "Pyay Road");
        // Waits until Pyay Road lists its single business before clicking row 0.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0); // KBZ Bank has branches: their list
        Intent group = shadowOf(township).getNextStartedActivity();
        assertEquals(GroupBusiness.class.getName(), group.getComponent().getClassName());

        GroupBusiness branches = Robolectric.buildActivity(GroupBusiness.class, group).setup().get();
        ListView branchList = branches.findViewById(R.id.ListWithSearchLstV);
        // Five rows means a header plus four branches, so position 1 below is the first branch.
        waitFor(() -> branchList.getAdapter() != null && branchList.getAdapter().getCount() == 5); // header + 4
        branchList.performItemClick(null, 1, 0);
        Intent detail = shadowOf(branches).getNextStartedActivity();
        assertEquals(BusinessDetail_GetLatlng.class.getName(), detail.getComponent().getClassName());
        BusinessDetail_GetLatlng shown = Robolectric.buildActivity(BusinessDetail_GetLatlng.class, detail).setup().get();
        ListView rows = shown.findViewById(R.id.ListWithSearchLstV);
        assertEquals("KBZ Bank", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.r2_lbl1)).getText().toString());
        // Row 0 shows the business name and row 1 the branch's address.
        assertEquals("No. 51, Shwegondaing Road, Bahan Township, Yangon", ((TextView) rows.getAdapter().getView(1, null, rows)
                .findViewById(R.id.BranchItemLblAddress)).getText().toString());

        // The back key is handled inside `Township`, which returns the list to the previous level
        // instead of finishing.
        township.onKeyDown(KeyEvent.KEYCODE_BACK, null); // back to Kamayut's roads and buildings
        // Position 2 of Kamayut's list shows that the list returned to the earlier level.
        assertEquals("Junction Square", row(list, 2));
        tap(list, "U Wisara Road");
        tap(list, "AYA Bank"); // no branches: its detail
        // Peeks without taking the Intent off the queue, so the next line still receives it.
        waitFor(() -> shadowOf(township).peekNextStartedActivity() != null);
        Intent aya = shadowOf(township).getNextStartedActivity();
        assertEquals(BusinessDetail_GetLatlng.class.getName(), aya.getComponent().getClassName());
        // The parcel's phones row carries the address at index 13.
        assertEquals("No. 81, U Wisara Road, Kamayut Township, Yangon",
                ((BusinessIntentExtraInfo) aya.getParcelableExtra(key)).getPhones()[13]);
    }
}
