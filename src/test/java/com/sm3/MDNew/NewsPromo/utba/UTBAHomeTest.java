/*
 * Robolectric tests that walk through the shop's article list, an article's detail page, its map
 * and the favourites tab, with the feed supplied by FeedServerRule. Each test starts with
 * openArticle. It builds UTBAHome with an item-type extra, taps the article, checks that the
 * recorded intent targets ListItemDetail, and builds that page from the intent. Robolectric only
 * records started activities, so each later screen is built by hand: the map from the detail
 * page's next intent, and FavouriteTabActivity fresh after the favourite label is tapped. A fresh
 * tab screen reads whatever favourite the page stored.
 */
package com.sm3.MDNew.NewsPromo.utba;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sm3.MDNew.NewsPromo.utba.favourite.FavouriteTabActivity;
import com.sm3.MDNew.NewsPromo.utba.map.ShowCustomItemLocation;
import com.sm3.MDNew.ygn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.evsato.FeedServerRule;

import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The shop's articles (UTBAHome as the home screen opens it), their detail pages and the favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class UTBAHomeTest {
    /**
     * The article title the tests look for in the list, on the detail page, on the map screen and
     * in the favourites tab.
     */
    private static final String ARTICLE = "Our New Shop in Bahan";

    @Rule
    public final FeedServerRule server = new FeedServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** UTBAHome with the shop's synced articles; the article tapped: its detail page. */
    private ListItemDetail openArticle() throws InterruptedException {
        // The value 6 goes under the key named by intentExtraItemType; UTBAHome reads which items
        // to list from it.
        Intent intent = new Intent(app, UTBAHome.class).putExtra(app.getString(R.string.intentExtraItemType), 6);
        UTBAHome home = Robolectric.buildActivity(UTBAHome.class, intent).setup().get();
        shown(home, ARTICLE).performClick();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started, in which case the next assertion fails with a NullPointerException.
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ListItemDetail.class.getName(), detail.getComponent().getClassName());
        // The page is built from the very intent UTBAHome made, so it sees the same extras a real
        // start would pass.
        ListItemDetail page = Robolectric.buildActivity(ListItemDetail.class, detail).setup().get();
        shown(page, ARTICLE);
        return page;
    }

    @Test
    public void anArticleOpensWithItsPlaceOnTheMap() throws Exception {
        ListItemDetail page = openArticle();
        // The location image is waited for instead of being looked up at once, because it may only
        // appear after the page has filled in its content.
        waitFor(() -> page.findViewById(R.id.DetailListItemImgLoc) != null);
        page.findViewById(R.id.DetailListItemImgLoc).performClick();
        Intent map = shadowOf(page).getNextStartedActivity();
        ShowCustomItemLocation screen = Robolectric.buildActivity(ShowCustomItemLocation.class, map).setup().get();
        View mapView = screen.findViewById(R.id.ShowMapViewMapFrag);
        // Width stays 0 until layout has run, and the tap point is derived from the size, so
        // tapping earlier would land at (0, 0).
        waitFor(() -> mapView.getWidth() > 0);
        // Runs the tasks queued on the main looper, so work the map posted after layout is done
        // before the tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis(); // a tap on the marker, in the middle once the map fits it
        // A single ACTION_UP at the view's centre; for example, a 400 by 600 view is tapped at
        // (200, 300).
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        shown(screen, ARTICLE);
    }

    @Test
    public void anArticleMarkedFavouriteShowsInTheFavouritesTab() throws Exception {
        ListItemDetail page = openArticle();
        // The tab screen is built only after this tap, so it reads the stored favourite when it
        // starts.
        page.findViewById(R.id.ArticleDetailFragmentLblFav).performClick();

        FavouriteTabActivity tabs = Robolectric.buildActivity(FavouriteTabActivity.class).setup().get();
        shown(tabs, ARTICLE);
        // Only the marked article may be listed; another item from the same feed must not appear.
        assertFalse(text(tabs.getWindow().getDecorView()).contains("Mohinga Breakfast Set"));
    }

    @Test
    public void anArticlePageTheSystemMakesAgainStillMarksItsFavourite() throws Exception {
        // A second page is built from the first page's intent because recreate needs the
        // ActivityController, which openArticle does not return.
        ActivityController<ListItemDetail> page = Robolectric.buildActivity(ListItemDetail.class, openArticle().getIntent()).setup();
        page.recreate(); // a rotation: the system makes the page again
        // After recreate, get() returns the new instance, so the page is read through the
        // controller rather than from a kept reference.
        shown(page.get(), ARTICLE);
        page.get().findViewById(R.id.ArticleDetailFragmentLblFav).performClick();
        shown(Robolectric.buildActivity(FavouriteTabActivity.class).setup().get(), ARTICLE);
    }
}
