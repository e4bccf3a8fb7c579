/*
 * Opens the promotions list with info 0, taps a promotion and builds its detail from the Intent
 * the list started for a result. It starring the promotion stores it as a favourite in the
 * database. The detail's result is then handed back to the list, which must still count one
 * promotion not yet opened.
 */
package com.sm3.MDNew.NewsPromo;

import android.app.Activity;
import android.content.Intent;

import app.evsato.FeedServerRule;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The news and promotions: synced from the feed, a promotion's detail, its favourite mark, the new ones counted. */
@RunWith(RobolectricTestRunner.class)
public class NewsPromotionsTest {
    @Rule
    public final FeedServerRule server = new FeedServerRule();

    @Test
    public void aSyncedPromotionOpensItsDetailWhoseStarKeepsItAsFavourite() throws Exception {
        Activity list = Robolectric.buildActivity(News_Promotions.class, new Intent(RuntimeEnvironment.getApplication(),
                News_Promotions.class).putExtra("NewsPromoInfo", 0)).setup().get();
        tap(shown(list, "Mohinga breakfast set 20% off"));

        // The list starts the detail for a result, so the Intent comes from the for-result queue
        // and is kept to send the result back.
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity detail = Robolectric.buildActivity(NewsPromoBusinessDetail.class, opened).setup().get();
        tap(shown(detail, "★"));
        // Row 0 of the stored favourites holds the promotion's title in column 3.
        assertEquals("Mohinga breakfast set 20% off", sm3MDNew.core.database.getFavouritePromotions()[0][3]);

        detail.finish();
        // Passes the finished detail's result code and Intent back to the list, as Android would
        // on return.
        shadowOf(list).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        shown(list, "Promotions 1"); // the cake's promotion, not opened yet
    }
}
