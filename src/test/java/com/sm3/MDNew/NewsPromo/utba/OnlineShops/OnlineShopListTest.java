/*
 * Follows the online shops path screen by screen: a refresh of the shop list, a category, one of
 * its shops, and that shop's product page. `next` checks that each tap started the expected class
 * before building it with the tap's Intent.
 */
package com.sm3.MDNew.NewsPromo.utba.OnlineShops;

import android.app.Activity;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sm3.MDNew.ygn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.evsato.FeedServerRule;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The online shops from the menu: a category, its shops, a shop's page. */
@RunWith(RobolectricTestRunner.class)
public class OnlineShopListTest {
    @Rule
    public final FeedServerRule server = new FeedServerRule();

    /**
     * Asserts the started class first, so a wrong screen fails here and not at a later text
     * lookup.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aShopReachedFromTheListShowsItsSyncedProducts() throws Exception {
        OnlineShopList list = Robolectric.buildActivity(OnlineShopList.class).setup().get();
        SwipeRefreshLayout refresh = list.findViewById(R.id.RcVTopBannerRefreshLayout);
        // Calls the layout's private `mListener` directly, as a pull-down would, so the list syncs
        // without a drag gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh(); // pulled down
        tap(shown(list, "Food & Drinks"));
        OSCategoryBusinessList category = next(list, OSCategoryBusinessList.class);
        tap(shown(category, "Feel Myanmar Food"));
        ShopDetailPaging shop = next(category, ShopDetailPaging.class);
        // The product name appears only after the shop's products have been synced and shown.
        shown(shop, "Chicken Curry with Rice");
    }
}
