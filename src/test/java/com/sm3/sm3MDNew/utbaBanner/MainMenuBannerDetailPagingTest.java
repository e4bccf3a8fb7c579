/*
 * Opens the office page for shop id "7" the way the branch list does, under the intentExtraID key,
 * with a FeedServerRule set up around the test. The test passes once the catalogue item's name is
 * found on the page through the rule's shown helper. The @After hook clears the shared static
 * fields.
 */
package com.sm3.sm3MDNew.utbaBanner;

import android.app.Application;
import android.content.Intent;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.evsato.FeedServerRule;

import static app.evsato.FeedServerRule.shown;

/** A banner business's office page, as MainMenuBannerBranch opens it: the shop is synced and its catalogue shown. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuBannerDetailPagingTest {
    @Rule
    public final FeedServerRule server = new FeedServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    @Test
    public void theShopsCatalogueIsShown() throws InterruptedException {
        // The key and id match the extra that MainMenuBannerBranchTest expects the branch list to
        // send.
        Intent intent = new Intent(app, MainMenuBannerDetailPaging.class).putExtra(app.getString(R.string.intentExtraID), "7");
        MainMenuBannerDetailPaging page = Robolectric.buildActivity(MainMenuBannerDetailPaging.class, intent).setup().get();
        // The declared InterruptedException comes from this helper.
        shown(page, "Chicken Curry with Rice");
    }
}
