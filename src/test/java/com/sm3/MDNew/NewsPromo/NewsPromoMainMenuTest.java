/*
 * Clicks each of the online shops menu's four rows in turn and checks which activity class each
 * click starts. Row 1 must also pass the item type 6 that `UTBAHome` is opened with.
 */
package com.sm3.MDNew.NewsPromo;

import android.content.Intent;
import android.widget.ListView;

import com.sm3.MDNew.NewsPromo.utba.OnlineShops.OnlineShopList;
import com.sm3.MDNew.NewsPromo.utba.UTBAHome;
import com.sm3.MDNew.NewsPromo.utba.favourite.FavouriteTabActivity;
import com.sm3.MDNew.NewsPromo.utba.highlight.ProductHighlightActivity;
import com.sm3.MDNew.ygn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The online shops' menu: its four rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class NewsPromoMainMenuTest {
    @Test
    public void eachRowOpensItsScreen() {
        News_Promo_Main_Menu menu = Robolectric.buildActivity(News_Promo_Main_Menu.class).setup().get();
        ListView list = menu.findViewById(R.id.ListviewWithCustomTitleLstV);
        // Array order follows the row order, from row 0 to row 3.
        Class<?>[] screens = {OnlineShopList.class, UTBAHome.class, ProductHighlightActivity.class, FavouriteTabActivity.class};
        for (int row = 0; row < screens.length; row++) {
            list.performItemClick(null, row, row);
            // The Intent is taken right after each click, so one row's Intent is never checked
            // against another row's screen.
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[row].getName(), started.getComponent().getClassName());
            // The default 0 makes a missing extra fail instead of passing.
            if (row == 1) assertEquals("the shop's articles", 6, started.getIntExtra(menu.getString(R.string.intentExtraItemType), 0));
        }
    }
}
