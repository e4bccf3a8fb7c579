/*
 * Robolectric test of the product highlights: a search from the action bar, a product's detail
 * page with its price, and its order count. The detail intent recorded from the highlight screen
 * is reused for every page built afterwards. Putting the hide-order extra on that same Intent
 * object changes every later build, so the order page and the reopened page both show the order
 * controls.
 */
package com.sm3.MDNew.NewsPromo.utba.highlight;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sm3.MDNew.NewsPromo.utba.ListItemDetail;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.evsato.FeedServerRule;

import static app.evsato.FeedServerRule.find;
import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.tap;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The product highlights as the home screen opens them, a product's page and its order. */
@RunWith(RobolectricTestRunner.class)
public class ProductHighlightActivityTest {
    @Rule
    public final FeedServerRule server = new FeedServerRule();

    @Test
    public void aSearchedProductOpensWithItsPriceAndGoesInTheCart() throws Exception {
        // The search starts only once "Mohinga" is listed, that is, once the feed's products have
        // loaded.
        ProductHighlightActivity screen = Robolectric.buildActivity(ProductHighlightActivity.class).setup().get();
        shown(screen, "Mohinga");
        tap(screen.findViewById(R.id.CActionBarLblSearch));
        ((EditText) screen.findViewById(R.id.ActionBarSearchTxtSearch)).setText("Shan");
        tap(screen.findViewById(R.id.ActionBarSearchLblSearch));
        // find returns null once no view holds "Mohinga", which shows the "Shan" search has
        // replaced the list.
        waitFor(() -> find(screen.getWindow().getDecorView(), "Mohinga") == null);
        tap(shown(screen, "Shan Noodles with Chicken"));

        Intent detail = shadowOf(screen).getNextStartedActivity();
        ListItemDetail page = Robolectric.buildActivity(ListItemDetail.class, detail).setup().get();
        shown(page, "4,000 Ks");
        // A second page from the same intent, built through its controller so that it can be
        // recreated.
        ActivityController<ListItemDetail> turned = Robolectric.buildActivity(ListItemDetail.class, detail).setup();
        turned.recreate(); // a rotation: the system makes the page again
        shown(turned.get(), "4,000 Ks");

        // the order button shows when the product list opens the page (the highlights hide it)
        detail.putExtra(page.getString(R.string.intentExtraIsHideProductOrder), false);
        // From here on, `detail` carries the extra set to false, so this page and the reopened one
        // show the order controls.
        ListItemDetail orderPage = Robolectric.buildActivity(ListItemDetail.class, detail).setup().get();
        tap(shown(orderPage, orderPage.getString(R.string.lblAddToOrder)));
        // One tap shows a count of 1 on the page and stores 1 in the second entry of the order
        // record under "102".
        assertEquals("1", ((TextView) orderPage.findViewById(R.id.ArticleDetailFragmentLblOrderCount)).getText().toString());
        assertEquals("1", sm3MDNew.core.repository.getOrderInfo("102")[1]);

        tap(orderPage.findViewById(R.id.ArticleDetailFragmentLblReduce)); // none ordered again
        // A new page reads the stored count; with nothing ordered, it shows the add label and
        // hides the reduce label.
        ListItemDetail reopened = Robolectric.buildActivity(ListItemDetail.class, detail).setup().get();
        shown(reopened, reopened.getString(R.string.lblAddToOrder));
        assertEquals("no count, nothing to take off", View.GONE, reopened.findViewById(R.id.ArticleDetailFragmentLblReduce).getVisibility());
    }
}
