/*
 * Walks the directory the way its screens open one another. It goes from a city's categories to a
 * category's sub-categories, a sponsor's splash and a business list, plus the directory search.
 * Each screen is built with Robolectric from the intent the previous one recorded, which opened
 * checks. Rows are chosen with tapRow, which waits for a row's text and then clicks that row. One
 * test puts the phone online at a location, with the GooglePlayDevice shadow, so the map shows
 * under the categories. After each test the app's static controller fields are nulled.
 */
package com.sm3.MDNew.Category;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;

import com.sm3.MDNew.ygn.GooglePlayDevice;
import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.sm3MobileDirectory.search.CitySearch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import data.DataQuery;

import static app.evsato.FeedServerRule.joinThreadsOf;
import static app.evsato.FeedServerRule.onlineAt;
import static app.evsato.FeedServerRule.shown;
import static app.evsato.FeedServerRule.tap;
import static app.evsato.FeedServerRule.text;
import static app.evsato.FeedServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A city's categories, a category's sub-categories, a sponsor's splash and the directory search, as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheController() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
    }

    /** The next screen it opens, once it does. */
    private Intent opened(Activity screen, Class<?> target) throws InterruptedException {
        // peek waits without consuming; the get then takes the start for checking.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Fails when a different screen than the expected one was opened.
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A tap on the list's row that shows the text, once it shows. */
    private void tapRow(Activity screen, int list, String text) throws InterruptedException {
        // Searches the whole window through the view form below.
        tapRow(screen.getWindow().getDecorView(), list, text);
    }

    private void tapRow(View screen, int list, String text) throws InterruptedException {
        ListView rows = screen.findViewById(list);
        // The added newline matches only at the end of a TextView's text, so "Myanmar" would not
        // match a row reading "Myanmar Food".
        waitFor(() -> text(rows).contains(text + "\n"));
        // Only the children on screen are searched. getFirstVisiblePosition turns a child index
        // into an adapter position: child 2 with position 5 first visible is position 7.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i)).contains(text + "\n")) {
                // Passing the row view and its position lets the list's listener read the item as
                // a real tap would give it.
                rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The city screen of Yangon, as MainMenu.openCategory opens it (the city's row as the headers). */
    private MainCategoryNearest yangon() {
        // The first row of getCities(0) serves as the city and travels in the intent as the
        // parcelable info extra.
        BusinessIntentExtraInfo info = new BusinessIntentExtraInfo();
        info.setHeaders(new DataQuery(app).getCities(0)[0]);
        return start(MainCategoryNearest.class, new Intent(app, MainCategoryNearest.class)
                .putExtra(app.getString(R.string.IntentExtra_BusinessIntentInfo), info));
    }

    @Test
    public void aShortcutOfSeveralSubCategoriesListsThemAndOneOfASponsoredOneOpensItsSplash() throws Exception {
        MainCategoryNearest city = yangon();
        // The shortcut bar fills after a load; all three shortcuts are awaited before any is
        // clicked.
        waitFor(() -> ((ViewGroup) city.findViewById(R.id.SubcategoryBannerViewLlHzScrollHolder)).getChildCount() == 3);
        ViewGroup shortcuts = city.findViewById(R.id.SubcategoryBannerViewLlHzScrollHolder);
        shortcuts.getChildAt(0).performClick(); // Hospitals
        // A shortcut of several sub-categories opens a SubCategory list.
        SubCategory hospitals = start(SubCategory.class, opened(city, SubCategory.class));
        waitFor(() -> text(hospitals.getWindow().getDecorView()).contains("Private Hospitals\n"));
        assertTrue(text(hospitals.getWindow().getDecorView()).contains("General Hospitals\n"));
        // The city's views are still live after the hospital list started, so its next shortcut
        // can be clicked.
        shortcuts.getChildAt(1).performClick(); // Banks: one sub-category, sponsored
        // A single sponsored sub-category skips the list and opens the splash.
        opened(city, CategorySplashScreen.class);
    }

    @Test
    public void aShortcutsMoreCategoriesListsItsCategoryAndBackItsOwnAgain() throws Exception {
        MainCategoryNearest city = yangon();
        waitFor(() -> ((ViewGroup) city.findViewById(R.id.SubcategoryBannerViewLlHzScrollHolder)).getChildCount() == 3);
        ((ViewGroup) city.findViewById(R.id.SubcategoryBannerViewLlHzScrollHolder)).getChildAt(0).performClick(); // Hospitals
        SubCategory hospitals = start(SubCategory.class, opened(city, SubCategory.class));
        // tap climbs to the clickable row or button that holds the label.
        tap(shown(hospitals, "More categories"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its wait, as the category's list loads
        // True means the screen handled back itself, returning to its own sub-categories instead
        // of closing.
        assertTrue(hospitals.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitFor(() -> text(hospitals.getWindow().getDecorView()).contains("General Hospitals\n"));
    }

    @Test
    @Config(shadows = GooglePlayDevice.class)
    public void onlineTheCategoriesSlideOverTheCitysAroundMeMap() throws Exception {
        onlineAt(16.80, 96.15); // an online phone in the centre of Yangon
        MainCategoryNearest city = yangon();
        // Online, the panel sliding over the map is shown.
        assertEquals(View.VISIBLE, city.findViewById(R.id.MainCategoryNearestSlidingUpPanel).getVisibility());
        // Set from the map's callback; an array because the lambda cannot assign a local.
        boolean[] ready = {false};
        ((SupportMapFragment) city.getSupportFragmentManager().findFragmentById(R.id.ShowNearestLocationMapViewMapFrag))
                .getMapAsync(m -> ready[0] = true);
        // The map must be ready before its search label is clicked.
        waitFor(() -> ready[0]);
        city.findViewById(R.id.ShowNearestLocationMapViewLblSearch).performClick(); // the map's category choice
        ViewGroup icons = city.findViewById(R.id.MapMainCtrlBarLlHzScrollItemHolder);
        waitFor(() -> icons.getChildCount() == 3);
        icons.getChildAt(2).performClick(); // Hotels & Restaurants with all its sub-categories
        waitFor(() -> text(city.findViewById(R.id.MapMainCtrlBarVPager)).contains("Myanmar Food\n"));
        city.findViewById(R.id.MapMainCtrlBarLblSearch).performClick();
        // This label's visibility marks the state in which the category list below is tapped.
        waitFor(() -> city.findViewById(R.id.ShowNearestLocationMapViewLblMaximize).getVisibility() == View.VISIBLE);
        // Searches only the panel's list view, through tapRow's view form.
        tapRow(city.findViewById(R.id.MainCategoryNearestListDataV), R.id.DIRMainCategoryLstV, "Banks");
        opened(city, SubCategory.class);
    }

    @Test
    public void aCitysCategoryListsItsSubCategoriesWhoseSponsoredOneOpensTheSplash() throws Exception {
        MainCategoryNearest city = yangon();
        tapRow(city, R.id.DIRMainCategoryLstV, "Banks");

        SubCategory banks = start(SubCategory.class, opened(city, SubCategory.class));
        tapRow(banks, R.id.DIRMainCategoryLstV, "Commercial Banks");
        Intent splash = opened(banks, CategorySplashScreen.class); // KBZ Bank sponsors it
        // The first cell of the first row of the first nearby group holds the sponsor's name.
        assertEquals("KBZ Bank", ((BusinessIntentExtraInfo) splash.getParcelableExtra(
                app.getString(R.string.IntentExtra_BusinessIntentInfo))).getNearbyItems()[0][0][0]);

        CategorySplashScreen shown = start(CategorySplashScreen.class, splash);
        // The splash finishes itself after its wait, then opens the business list.
        waitFor(() -> shown.isFinishing());
        Intent list = opened(shown, Business.class);
        assertEquals("Commercial Banks", ((BusinessIntentExtraInfo) list.getParcelableExtra(
                app.getString(R.string.IntentExtra_BusinessIntentInfo))).getNotes()[0]);
        // A fresh splash for each path: the timer, a tap on its image, and leaving with back.
        CategorySplashScreen tapped = start(CategorySplashScreen.class, splash);
        tapped.findViewById(R.id.SplashImgV).performClick();
        opened(tapped, Branch.class); // the sponsor's branches
        CategorySplashScreen left = start(CategorySplashScreen.class, splash);
        left.onBackPressed(); // the user leaves during the splash: nothing opens
        // Joins the splash's own threads, up to 10 s each, so a timer that would open a screen has
        // ended before the check.
        joinThreadsOf(CategorySplashScreen.class);
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void aPlainSubCategoryOpensItsBusinessList() throws Exception {
        MainCategoryNearest city = yangon();
        tapRow(city, R.id.DIRMainCategoryLstV, "Hotels & Restaurants");
        SubCategory food = start(SubCategory.class, opened(city, SubCategory.class));
        tapRow(food, R.id.DIRMainCategoryLstV, "Myanmar Food");
        Business business = start(Business.class, opened(food, Business.class));
        // The business list loads in the background, so its name is awaited.
        waitFor(() -> text(business.getWindow().getDecorView()).contains("Shan Yoe Yar\n"));
    }

    @Test
    public void theSearchFindsEnglishAndMyanmarNamesAndOpensADetail() throws Exception {
        // The term travels as an intent extra and the search runs as the screen is created.
        CitySearch found = start(CitySearch.class, new Intent(app, CitySearch.class)
                .putExtra(app.getString(R.string.IntentExtra_Arritem), "Shan"));
        // Read straight after setup, so the results are already on screen.
        String shown = text(found.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Shan Yoe Yar\n") && shown.contains("Aung Mingalar Shan Noodle\n"));
        tapRow(found, R.id.ListviewWithCustomTitleLstV, "Shan Yoe Yar");
        opened(found, BusinessDetailMain.class);
        CitySearch myanmar = start(CitySearch.class, new Intent(app, CitySearch.class) // "ရှမ်း" typed in Unicode
                .putExtra(app.getString(R.string.IntentExtra_Arritem), "\u101B\u103E\u1019\u103A\u1038"));
        assertTrue(text(myanmar.getWindow().getDecorView()).contains("Shan Yoe Yar\n"));
    }
}
