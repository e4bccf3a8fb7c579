/*
 * Syncs company 7's catalogue, reads its info from the repository and opens the category browser
 * with that info and its first field as the item type. Tapping the "Noodles" category must show
 * its two products and not a product from another category.
 */
package com.sm3.MDNew.NewsPromo.utba;

import android.app.Application;
import android.content.Intent;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.evsato.FeedServerRule;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.tap;
import static app.evsato.FeedServerRule.text;
import static org.junit.Assert.assertFalse;

/** A shop's category browser, as its shop page opens it. */
@RunWith(RobolectricTestRunner.class)
public class UTBABsnCategoryMainTest {
    @Rule
    public final FeedServerRule server = new FeedServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCategoryShowsItsProducts() throws Exception {
        // The company row must be synced first, or `getCompanyInfo` below has nothing to return.
        sm3MDNew.core.evsaTo.syncCompanyCatalog("7");
        String[] company = sm3MDNew.core.repository.getCompanyInfo(7);
        Intent intent = new Intent(app, UTBABsnCategoryMain.class)
                .putExtra(app.getString(R.string.intentExtraCompanyInfo), company)
                .putExtra(app.getString(R.string.intentExtraItemType), company[0]);
        UTBABsnCategoryMain browser = Robolectric.buildActivity(UTBABsnCategoryMain.class, intent).setup().get();
        tap(shown(browser, "Noodles"));
        shown(browser, "Shan Noodles with Chicken");
        shown(browser, "Mohinga");
        // A product outside the tapped category must not appear.
        assertFalse(text(browser.getWindow().getDecorView()).contains("Tea Leaf Salad"));
    }
}
