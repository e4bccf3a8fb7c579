/*
 * Opens the phone-call menu under Robolectric, taps its first row, starts the detail pager from
 * the intent that tap fires, and waits for the trunk-code list to fill. It then runs a search
 * through the pager's search bar and checks that the list narrows to one code. The static fields
 * on sm3MDNew are shared between tests, so they are reset after each one.
 */
package com.sm3.sm3MobileDirectory.PhoneCall;

import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The useful numbers: a list of the menu opens on its page, and a search narrows it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallDetailPagingTest {
    @After
    public void forgetTheController() {
        // These static fields outlive the activities Robolectric tears down; clearing them keeps
        // one test's objects out of the next.
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void aSearchNarrowsTheTrunkCodes() throws Exception {
        PhoneCall menu = Robolectric.buildActivity(PhoneCall.class).setup().get();
        ((ListView) menu.findViewById(R.id.ListviewWithCustomTitleLstV)).performItemClick(null, 0, 0);
        PhoneCallDetailPaging pages = Robolectric.buildActivity(PhoneCallDetailPaging.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // The list fills after the fragment loads its data, so the test polls rather than
        // asserting at once.
        waitFor(() -> trunkCodes(pages) != null && text(trunkCodes(pages)).contains("Mandalay - 02"));
        assertEquals(6, trunkCodes(pages).getAdapter().getCount() - 1);

        pages.findViewById(R.id.PagerHolderMainLblSearch).performClick();
        ((EditText) pages.findViewById(R.id.DirSearchBarTxtSearch)).setText("mandalay");
        pages.findViewById(R.id.DirSearchBarLblSearch).performClick();
        // The lowercase query still finds "Mandalay - 02", and two rows remain: the extra row
        // counted above plus the one match.
        waitFor(() -> trunkCodes(pages).getAdapter().getCount() == 2);
        assertEquals("Mandalay - 02\n", text(trunkCodes(pages).getAdapter().getView(1, null, trunkCodes(pages))));
    }

    private static ListView trunkCodes(PhoneCallDetailPaging pages) {
        for (Fragment f : pages.getSupportFragmentManager().getFragments()) {
            // Every fragment must carry arguments. This returns null until the item-type-0
            // fragment has a view, which is why the wait checks for null first.
            if (f.getArguments().getInt("IntentExtra_ItemType") == 0 && f.getView() != null) {
                return f.getView().findViewById(R.id.DIRMainCategoryLstV);
            }
        }
        return null;
    }
}
