/*
 * Robolectric tests of the market price screens against feed files written through a JUnit rule. A
 * helper opens the market menu, taps a row, builds the market screen from the started Intent and
 * dismisses the tutorial layer. It then polls until the ViewPager's page for that row shows an
 * expected text. The tests check the synced rates, a pull that syncs again after the rule's file
 * is rewritten, and the fuel city pin kept in the app's core.
 */
package com.sm3.MDNew.MarketData;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.evsato.FeedServerRule;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The market prices: a row of the market menu opens its tab with the rates synced from the feed. */
@RunWith(RobolectricTestRunner.class)
public class MarketDataTest {
    /**
     * The rule's write replaces the feed file that the next sync reads, as the pull test below
     * relies on.
     */
    @Rule
    public final FeedServerRule server = new FeedServerRule();


    /** The market menu's row tapped, its tab opened and the first-use notice dismissed: that tab's page once it shows the text. */
    private View openTab(int row, String shown) throws InterruptedException {
        Market_Main_Menu menu = Robolectric.buildActivity(Market_Main_Menu.class).setup().get();
        ListView rows = menu.findViewById(R.id.ListviewWithCustomTitleLstV);
        // The menu row index doubles as the market tab index, which is checked below against the
        // pager's current item.
        rows.performItemClick(null, row, row);
        MarketData market = Robolectric.buildActivity(MarketData.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        market.findViewById(R.id.TutorialLayerLblNextIcon).performClick();
        ViewPager pager = market.findViewById(R.id.PagerHolderMainPagerView);
        // Each poll finds the page again, because the fragment and its view exist only after the
        // pager has its adapter.
        waitFor(() -> pager.getAdapter() != null && page(market, row) != null && text(page(market, row)).contains(shown));
        assertEquals(row, pager.getCurrentItem());
        return page(market, row);
    }

    private static View page(MarketData market, int tab) {
        for (Fragment f : market.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by the item type in their arguments, not by pager position,
            // and one without a view yet is skipped.
            if (f.getArguments().getInt("IntentExtra_ItemType") == tab && f.getView() != null) return f.getView();
        }
        return null;
    }


    @Test
    public void internationalRowShowsTheSyncedRatesAndAPullSyncsAgain() throws Exception {
        View page = openTab(1, "EUR/USD");
        assertTrue(text(page), text(page).contains("EUR/USD\n") && text(page).contains("1.08\n") && text(page).contains("GBP/USD\n"));

        // The new file keeps only one pair, with a new rate, so after the sync the old rate and
        // the dropped pair both disappear.
        server.write("international_exrate.tsv", "currency\trate\tbase_unit\ttime\tsrc_short_code\tsrc_desc",
                "EUR/USD\t1.1\t1\tnow-1h\tFX\tInternational foreign exchange market");
        long t = SystemClock.uptimeMillis();
        // A down event, then a move half the page height lower 100 ms later, forms the pull
        // gesture; on an 800 px page, for example, the finger goes from y 10 to y 410.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 10 + page.getHeight() / 2f, 0));
        waitFor(() -> text(page).contains("1.1\n") && !text(page).contains("GBP/USD"));
    }

    @Test
    public void aFuelIsPinnedForTheCityChosenAmongItsStations() throws Exception {
        View page = openTab(3, "Octane 92");
        assertTrue(text(page), text(page).contains("Octane 92\n") && text(page).contains("Max Energy Yangon\n"));
        TextView pin = page.findViewById(R.id.MenuPoupuLbl);
        pin.performClick();

        Dialog chooser = ShadowDialog.getLatestDialog();
        ViewGroup cities = chooser.findViewById(R.id.FuelCityChoiceDialogLlListHolder);
        // The chooser lists the two cities as English/Myanmar names; (?s) lets the whitespace
        // between them include line breaks.
        assertTrue(text(cities), text(cities).matches("(?s)\\s*Yangon/ရန်ကုန်\\s+Mandalay/\\S+\\s*"));
        CheckBox yangon = cities.getChildAt(0).findViewById(R.id.Row1ChkBox1ChkBox);
        // Only the first checkbox, Yangon, is ticked before OK.
        yangon.performClick();
        chooser.findViewById(R.id.FuelCityChoiceDialogLblOK).performClick();

        // The first pinned entry is the pair of ids passed below as the first and third arguments
        // of isAllowed.
        assertArrayEquals(new String[]{"1", "4"}, sm3MDNew.core.getPinnedList()[0]);
        assertTrue("pinned with Yangon's first station", sm3MDNew.core.isAllowed("1", "7", "4"));
    }
}
