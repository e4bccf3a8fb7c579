/*
 * Exercises the feed updater against FeedServerRule's server. The tests cover the currency sync
 * with its incremental fetch and deletions, exchange rates for each held currency that survive bad
 * or missing answers, and a business gallery built from synced banners and images. Each test
 * builds its own activity and AppController and reads the results back through core.database or
 * core.dataQuery.
 */
package app.evsato;

import android.app.Activity;

import analytics.AnalyticsKeys;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The feed's sync rules, against the feed server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedUpdaterTest {
    /**
     * The header line of currency.tsv, and the rows written below follow the same column order.
     */
    private static final String CURRENCY_KEYS = "ID\tname\tshort_code\tlogo\tdeleted\ttime_log\tbase_unit";

    @Rule
    public final FeedServerRule server = new FeedServerRule();
    private Activity activity;
    private AppController core;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        core = new AppController(activity);
        core.initialize();
    }


    private String ids(String table) {
        // deepToString of listIds gives e.g. "[[1], [2]]", one inner array for each row.
        return Arrays.deepToString(core.database.listIds(table));
    }

    @Test
    public void aSyncAsksForRowsChangedSinceTheNewestHeldAndDropsDeletedOnes() throws Exception {
        core.feedUpdater.syncCurrencies(activity, false);
        assertEquals("the live currencies, not the deleted id 9", "[[1], [2], [3], [4], [5]]", ids(AnalyticsKeys.CURRENCY_TABLE));

        // Whether a row is fetched depends on its time_log against the newest the app holds. As
        // the assertion below shows, INR's earlier time_log keeps it out, while EUR and JPY
        // arrive.
        server.write("currency.tsv", CURRENCY_KEYS,
                "2\tEuro\tEUR\teur.png\t0\t2026,12,05,09,00,00\t1",
                "6\tIndian Rupee\tINR\tinr.png\t1\t2026,11,01,09,00,00\t1",
                "7\tJapanese Yen\tJPY\tjpy.png\t1\t2026,12,05,09,00,00\t100");
        core.feedUpdater.syncCurrencies(activity, false);
        assertEquals("EUR deleted, JPY added, INR older than what the app holds not asked for",
                "[[1], [3], [4], [5], [7]]", ids(AnalyticsKeys.CURRENCY_TABLE));
    }

    @Test
    public void ratesComeForEachHeldParentAndStayWhenTheServerFails() throws Exception {
        core.feedUpdater.syncCurrencies(activity, false);
        core.feedUpdater.syncExchangeRates(activity);
        // Currency 1 gets four rates, and there are fourteen in all over the held currencies.
        assertEquals(4, core.database.countExchangeRates("1"));
        assertEquals(14, core.database.countRows(AnalyticsKeys.EXCHANGE_RATE_TABLE));

        // A body that is not in the feed's format must leave the stored rates at 14.
        server.write("exrate.tsv", "not the feed's data");
        core.feedUpdater.syncExchangeRates(activity);
        assertEquals("a server error answer keeps the rates", 14, core.database.countRows(AnalyticsKeys.EXCHANGE_RATE_TABLE));

        // With the server stopped the request fails outright, and the rates are still kept.
        server.stop();
        core.feedUpdater.syncExchangeRates(activity);
        assertEquals("no server keeps them too", 14, core.database.countRows(AnalyticsKeys.EXCHANGE_RATE_TABLE));
    }

    @Test
    public void aBusinessGalleryIsItsSyncedBannerOfTheSubCategoryWithItsPicturesByPriority() {
        core.feedUpdater.syncBusinessOnline(activity);
        core.feedUpdater.syncBusinessOnlineImages(activity);
        long now = System.currentTimeMillis();
        // The arguments are the business id, the sub-category id and the current time. gallery[0]
        // holds the banner rows and gallery[1] the pictures, ordered by priority, whose column 3
        // ends with the file path.
        String[][][] gallery = core.dataQuery.loadGalleryData("106", "25", now); // Shan Yoe Yar in Myanmar Food
        assertEquals(1, gallery[0].length);
        assertEquals(3, gallery[1].length);
        assertTrue(gallery[1][2][3].endsWith("/files/tea_leaf_salad.png"));
        // With a null sub-category no banner is found, and the whole result is null.
        assertNull("no banner for every sub-category", core.dataQuery.loadGalleryData("106", null, now));
    }
}
